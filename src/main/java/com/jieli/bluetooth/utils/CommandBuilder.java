/*
 * Static factories that turn app actions into typed commands. Attribute queries and writes go
 * through GetSysInfoCmd and SetSysInfoCmd with a function code and an attribute bit mask. Function
 * actions go through FunctionCmd, built by the private function helper. File-browse, lyric and
 * custom commands wrap their parameters. Every call returns a new command, and none of them sends
 * anything.
 */
package com.jieli.bluetooth.utils;

import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.command.CustomCmd;
import com.jieli.bluetooth.bean.command.FunctionCmd;
import com.jieli.bluetooth.bean.command.GetSysInfoCmd;
import com.jieli.bluetooth.bean.command.SetSysInfoCmd;
import com.jieli.bluetooth.bean.command.StartFileBrowseCmd;
import com.jieli.bluetooth.bean.command.StartLrcGetCmd;
import com.jieli.bluetooth.bean.parameter.CustomParam;
import com.jieli.bluetooth.bean.parameter.DataParam;
import com.jieli.bluetooth.bean.parameter.FunctionParam;
import com.jieli.bluetooth.bean.parameter.GetSysInfoParam;
import com.jieli.bluetooth.bean.parameter.PathDataParam;
import com.jieli.bluetooth.bean.parameter.SetSysInfoParam;
import com.jieli.filebrowse.bean.PathData;

import java.util.Calendar;

/**
 * Builds the commands the app sends. Functions: 0 Bluetooth, 1 music, 2 RTC, 3 AUX, 4 FM,
 * 0xFF public. Public attributes: 0 battery, 1 volume, 2 storage online, 4 EQ, 5 file format,
 * 6 mode. Music attributes: 0 status, 1 name, 2 play mode. The function command codes below are
 * this project's own choice; the restore family acts on the device's remembered playback point.
 */
public class CommandBuilder {
    /**
     * FUN_PUBLIC is 0xFF cast to byte, which Java holds as -1.
     */
    public static final byte FUN_BT = 0, FUN_MUSIC = 1, FUN_RTC = 2, FUN_AUX = 3, FUN_FM = 4, FUN_PUBLIC = (byte) 0xFF;
    public static final byte ATTR_VOLUME = 1;
    /** music function commands */
    public static final byte MUSIC_PLAY_OR_PAUSE = 1, MUSIC_PREV = 2, MUSIC_NEXT = 3, MUSIC_NEXT_MODE = 4,
            RESTORE_MODE = 5, RESTORE_PREV = 6, RESTORE_NEXT = 7, RESTORE_PLAY = 8, RESTORE_PAUSE = 9;
    /** public: restore the default settings; AUX: play or pause; Bluetooth: dial; RTC: set the time */
    public static final byte PUBLIC_RESTORE = 1, AUX_PLAY_OR_PAUSE = 1, BT_DIAL = 1, RTC_SET_TIME = 1;

    public static GetSysInfoCmd buildGetPublicSysInfoCmd(byte mask) {
        // The byte is widened as unsigned, so a mask of (byte) 0x80 asks for attribute 7 instead
        // of becoming negative.
        return new GetSysInfoCmd(new GetSysInfoParam(FUN_PUBLIC, mask & 0xFF));
    }

    public static GetSysInfoCmd buildGetPublicSysInfoCmd() {
        // All 32 mask bits are set, asking for every public attribute.
        return new GetSysInfoCmd(new GetSysInfoParam(FUN_PUBLIC, 0xFFFFFFFF));
    }

    public static GetSysInfoCmd buildGetBrowseFileTypeCmd() {
        // Bit 5, value 32, selects the file format attribute.
        return new GetSysInfoCmd(new GetSysInfoParam(FUN_PUBLIC, 1 << 5));
    }

    public static GetSysInfoCmd buildGetEqValueCmd() {
        // Bit 4, value 16, selects the EQ attribute.
        return new GetSysInfoCmd(new GetSysInfoParam(FUN_PUBLIC, 1 << 4));
    }

    public static GetSysInfoCmd buildGetMusicSysInfoCmd(int mask) {
        return new GetSysInfoCmd(new GetSysInfoParam(FUN_MUSIC, mask));
    }

    public static GetSysInfoCmd buildGetMusicStatusInfoCmd() {
        // Mask 1 selects music attribute 0, the status.
        return new GetSysInfoCmd(new GetSysInfoParam(FUN_MUSIC, 1));
    }

    public static GetSysInfoCmd buildGetAuxPlayStatueCmd() {
        // Mask 1 selects attribute 0 of the AUX function.
        return new GetSysInfoCmd(new GetSysInfoParam(FUN_AUX, 1));
    }

    public static GetSysInfoCmd buildGetFmSysInfoCmd(byte mask) {
        return new GetSysInfoCmd(new GetSysInfoParam(FUN_FM, mask & 0xFF));
    }

    public static SetSysInfoCmd buildSetVolumeCmd(int volume) {
        AttrBean attr = new AttrBean();
        attr.setType(ATTR_VOLUME);
        // Only the low 8 bits of volume are sent, e.g. 300 becomes 44.
        attr.setAttrData(new byte[]{(byte) volume});
        return new SetSysInfoCmd(new SetSysInfoParam(FUN_PUBLIC, attr));
    }

    public static FunctionCmd buildPlayNextCmd() {
        return function(FUN_MUSIC, MUSIC_NEXT, null);
    }

    public static FunctionCmd buildPlayPrevCmd() {
        return function(FUN_MUSIC, MUSIC_PREV, null);
    }

    public static FunctionCmd buildPlayOrPauseCmd() {
        return function(FUN_MUSIC, MUSIC_PLAY_OR_PAUSE, null);
    }

    public static FunctionCmd buildNextPlaymodeCmd() {
        return function(FUN_MUSIC, MUSIC_NEXT_MODE, null);
    }

    public static FunctionCmd buildAuxPlayOrPauseCmd() {
        return function(FUN_AUX, AUX_PLAY_OR_PAUSE, null);
    }

    public static FunctionCmd buildPhoneCallCmd(String number) {
        // The number is encoded with the platform default charset; a null number passes a null
        // extend.
        return function(FUN_BT, BT_DIAL, number == null ? null : number.getBytes());
    }

    /**
     * Sets the device clock: [year, 2 bytes][month 1-12][day][hour][minute][second].
     */
    public static FunctionCmd buildSyncTimeCmd() {
        // Calendar.getInstance uses the default time zone, so the device is set to the phone's
        // local time.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // The year goes high byte first, and the month gets 1 added because Calendar counts months
        // from 0.
        return function(FUN_RTC, RTC_SET_TIME, new byte[]{(byte) (year >> 8), (byte) year, (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND)});
    }

    public static FunctionCmd buildRestoreCmd() {
        // Uses the public function with code 1, restoring default settings rather than music
        // playback.
        return function(FUN_PUBLIC, PUBLIC_RESTORE, null);
    }

    public static FunctionCmd buildRestoreModeCmd() {
        // The restore family shares FUN_MUSIC with the plain music commands and differs only in
        // codes 5 to 9.
        return function(FUN_MUSIC, RESTORE_MODE, null);
    }

    public static FunctionCmd buildRestorePlayPrevCmd() {
        return function(FUN_MUSIC, RESTORE_PREV, null);
    }

    public static FunctionCmd buildRestorePlayNextCmd() {
        return function(FUN_MUSIC, RESTORE_NEXT, null);
    }

    public static FunctionCmd buildRestorePlayCmd() {
        return function(FUN_MUSIC, RESTORE_PLAY, null);
    }

    public static FunctionCmd buildRestorePauseCmd() {
        return function(FUN_MUSIC, RESTORE_PAUSE, null);
    }

    public static CustomCmd buildCustomCmd(byte[] data) {
        return new CustomCmd(new CustomParam(data));
    }

    public static StartFileBrowseCmd buildSendPathDataCmd(PathData pathData) {
        // PathDataParam wraps the PathData; its type decides, in FileBrowseOperatorImpl, whether
        // failures are reported.
        return new StartFileBrowseCmd(new PathDataParam(pathData));
    }

    /**
     * Asks for the lyrics of the track at cluster on the storage with devHandler: [devHandler, 4][cluster, 4].
     */
    public static StartLrcGetCmd buildStartLrcGetCmd(int devHandler, int cluster) {
        // Both ints are split big-endian, e.g. devHandler 1 and cluster 0x100 give 00 00 00 01 00
        // 00 01 00.
        byte[] handler = CHexConver.intToBigBytes(devHandler);
        byte[] clusterBytes = CHexConver.intToBigBytes(cluster);
        byte[] data = new byte[8];
        System.arraycopy(handler, 0, data, 0, 4);
        System.arraycopy(clusterBytes, 0, data, 4, 4);
        return new StartLrcGetCmd(new DataParam(data));
    }

    /**
     * Shared by every function builder; extend is set even when it is null.
     */
    private static FunctionCmd function(byte function, byte cmd, byte[] extend) {
        FunctionParam param = new FunctionParam(function, cmd);
        param.setExtend(extend);
        return new FunctionCmd(param);
    }
}
