/*
 * Keeps a local LitePal table of the device card's file entries and answers category, age, name
 * and parent queries against it. Entries arrive in one of two ways: by walking the card folder by
 * folder through FileBrowseManager, or by asking the device, over custom Bluetooth command 0x18,
 * for a compressed JSON list. Only the second way is selected by the field way. On that path,
 * startReadFile sends the stored checksum; if the device reports a change, chunks pushed back
 * through onDeviceCommand are gathered and closed by an end marker, then checked, inflated, parsed
 * and saved. The flags reading and isReaded, the chunk buffer and one loading dialog are shared by
 * the Bluetooth callback, the file observer and the command callbacks.
 */
package com.jieli.bjbsstorybox.utils;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jieli.bjbsstorybox.R;
import com.jieli.bjbsstorybox.base.BaseActivity;
import com.jieli.bjbsstorybox.bean.FileBean;
import com.jieli.bjbsstorybox.bean.FileList;
import com.jieli.bjbsstorybox.bean.FileListItem;
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient;
import com.jieli.bjbsstorybox.bluetooth.BluetoothEventCallbackImpl;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.command.CustomCmd;
import com.jieli.bluetooth.bean.parameter.CustomParam;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.utils.CHexConver;
import com.jieli.bluetooth.utils.JL_Log;
import com.jieli.component.ActivityManager;
import com.jieli.component.Logcat;
import com.jieli.component.utils.PreferencesHelper;
import com.jieli.component.utils.ToastUtil;
import com.jieli.filebrowse.FileBrowseManager;
import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.SDCardBean;
import com.jieli.filebrowse.interfaces.FileObserver;
import com.jieli.jl_dialog.Jl_Dialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.Inflater;

import org.litepal.LitePal;
import org.litepal.crud.callback.FindMultiCallback;
import org.litepal.crud.callback.SaveCallback;
import org.litepal.crud.callback.UpdateOrDeleteCallback;

public class FileReadManger {

    /**
     * Preference key for the checksum of the last saved list; it is read at start-up and written
     * after each save.
     */
    private static final String KEY_CRC = "FileReadMangerkEY_CRC";
    /**
     * Last accepted checksum, kept in 0..0xFFFF; it is 0 when none has been stored.
     */
    private int crc = 0;

    /**
     * Payload bytes of 0x01 chunks since the last request; cleared on a connection change, a card
     * change and each new list request.
     */
    private List<Byte> fileListBuffer = new ArrayList<>();

    /**
     * Volatile so the double-checked lock in getInstance never hands out a partly built instance.
     */
    private static volatile FileReadManger mInstance;
    /**
     * Preference key marking that a folder-by-folder walk finished and was saved.
     */
    private static final String KEY_READ = "FileReadMangerkEY_READ";

    /**
     * Field initializers run before this body, so callback, fileObserver and way are already set
     * when they are used here.
     */
    private FileReadManger() {
        BluetoothClient.getInstance().registerEventListener(callback);
        // Takes the first online card; with none, sdCardBean stays null until onSdCardStatusChange
        // sets one, and reads end at once.
        if (FileBrowseManager.getInstance().getOnlineDev().size() > 0) {
            sdCardBean = FileBrowseManager.getInstance().getOnlineDev().get(0);
        }
        if (way == NORMAL_WAY) {
            initForNormalWay();
        } else {
            initForFileListWay();
        }
    }

    private static final int NORMAL_WAY = 0;
    private static final int FILE_LIST_WAY = 1;
    /**
     * No code here reassigns way, so the normal-way branches and the observer's collection steps
     * stay idle.
     */
    private int way = FILE_LIST_WAY;

    /**
     * isReaded: the table holds a current list. reading: a read is underway, which blocks
     * overlapping startReadFile calls.
     */
    private boolean isReaded;
    private boolean reading;

    public boolean isReaded() {
        return isReaded;
    }


    /**
     * If an earlier walk never finished, its partial rows are deleted and the observer is attached
     * so the walk can run again.
     */
    private void initForNormalWay() {

        isReaded = PreferencesHelper.getSharedPreferences(ContextUtil.getContext())
                .getBoolean(KEY_READ, false);
        if (!isReaded) {
            deleteHistory();
            FileBrowseManager.getInstance().addFileObserver(fileObserver);
        }
    }

    /**
     * Restores the saved checksum; the observer is attached so card changes trigger checkCrc.
     */
    private void initForFileListWay() {
        crc = PreferencesHelper.getSharedPreferences(ContextUtil.getContext())
                .getInt(KEY_CRC, 0);
        FileBrowseManager.getInstance().addFileObserver(fileObserver);
    }


    /**
     * Removes every FileBean row asynchronously; only the row count is logged.
     */
    private void deleteHistory() {
        LitePal.deleteAllAsync(FileBean.class).listen(new UpdateOrDeleteCallback() {
            @Override
            public void onFinish(int rowsAffected) {
                Logcat.e("sen", "delete file finish--" + rowsAffected);
            }
        });
    }

    public static FileReadManger getInstance() {
        if (mInstance == null) {
            synchronized (FileReadManger.class) {
                if (mInstance == null) {
                    mInstance = new FileReadManger();
                }
            }
        }
        return mInstance;
    }


    /**
     * Resets state on any connection change and gathers file-list chunks pushed by the device.
     */
    private BluetoothEventCallbackImpl callback = new BluetoothEventCallbackImpl() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // Any connection status change drops partial chunks and clears both flags, so the next
            // startReadFile starts again from the checksum check.
            fileListBuffer.clear();
            isReaded = false;
            reading = false;
            dismissDialog();
        }

        @Override
        public void onDeviceCommand(BluetoothDevice device, CommandBase cmd) {
            super.onDeviceCommand(device, cmd);
            // 0xFF is taken as the custom command id, which the cast to CustomCmd relies on.
            if (cmd.getId() == 0xFF) {
                CustomCmd customCmd = (CustomCmd) cmd;
                if (customCmd.getParam() == null) {
                    return;
                }


                byte[] data = customCmd.getParam().getData();

                // At least four bytes are needed before the subcommand byte at index 3 can be
                // read.
                if (data.length < 4) {
                    return;
                }
                // Byte 2 equal to 0x18 marks file-list traffic, the same value the requests in
                // checkCrc and readFileByFileListWay send.
                if (data[2] != 0x18) {
                    return;
                }

                // Chunk 0x01 appends everything after the four-byte prefix; a 20-byte packet adds
                // 16 bytes.
                if (data[3] == 0x01) {
                    for (int i = 4; i < data.length; i++) {
                        fileListBuffer.add(data[i]);
                    }
                    Logcat.d("sen", "receive file data-->" + fileListBuffer.size());
                } else if (data[3] == 0x02) {
                    byte[] buf = new byte[fileListBuffer.size()];
                    for (int i = 0; i < buf.length; i++) {
                        buf[i] = fileListBuffer.get(i);
                    }
                    parseData(buf);
                    Logcat.e("sen", "stop receive file data-->" + CHexConver.byte2HexStr(buf, buf.length));
                }
                // Only type 2 commands get a reply, sent back with an empty payload.
                if (customCmd.getType() == 2) {
                    customCmd.getParam().setData(null);
                    BluetoothClient.getInstance().tryToResponse(customCmd);
                }
            }

        }
    };


    /**
     * Frame layout (big-endian): bytes 0-1 checksum, 2 version, 3 zip flag, 4-7 payload length,
     * 8-15 time in ms, 16+ payload. Fewer than 16 bytes means no full header, so the frame is
     * dropped, which ends the read and closes the loading dialog.
     */
    private void parseData(byte[] buf) {
        if (buf == null || buf.length < 16) {
            reading = false;
            dismissDialog();
            return;
        }

        // Checksum is the sum of the unsigned bytes from index 2 to the end, cut to 16 bits; a sum
        // of 0x12345 becomes 0x2345.
        int origin = 0;
        for (int i = 2; i < buf.length; i++) {
            origin = origin + (buf[i] & 0xff);
        }
        origin = origin & 0xffff;

        // Stored checksum, high byte first, from bytes 0 and 1.
        int crc = ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
        // Version and zip flag are only logged.
        long version = buf[2];
        long zip = buf[3];

        byte[] bufLen = new byte[4];
        System.arraycopy(buf, 4, bufLen, 0, 4);
        long len = CHexConver.bytesToInt(bufLen);


        byte[] bufTime = new byte[8];
        System.arraycopy(buf, 8, bufTime, 0, 8);
        // Eight-byte timestamp read high byte first; it is used only in the log line.
        long time = bytes2Long(bufTime);


        Logcat.e("sen", " crc--> " + crc + "\tlen=" + len + "\tzip=" + zip + "\tver=" + version + "\ttime=" + new Date(time).toString());

        // Payload size is the total less the 16-byte header; a 116-byte frame holds 100 payload
        // bytes.
        byte[] dataBuf = new byte[buf.length - 16];
        Logcat.i("sen", " data len--> " + dataBuf.length);


        // A frame is rejected unless the declared length equals the bytes after the header and the
        // checksum matches; a rejected one ends the read and closes the loading dialog. The field
        // crc is updated only on success, but it is persisted later, in the save callback.
        if (dataBuf.length != len || crc != origin) {
            JL_Log.e("sen", " data len is error or crc is error ");
            reading = false;
            dismissDialog();
            return;
        } else {
            this.crc = crc;
        }

        System.arraycopy(buf, 16, dataBuf, 0, dataBuf.length);

        decoder(dataBuf);

    }

    /**
     * Folds eight bytes high byte first: each step shifts left 8 and ORs the next unsigned byte,
     * so 00 00 00 00 00 00 01 00 gives 256. It needs at least eight bytes.
     */
    private long bytes2Long(byte[] buf) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value <<= 8;
            value |= (buf[i] & 0xff);
        }
        return value;
    }


    /**
     * The inflated payload is a JSON array. Wrapping it as {"root": ...} lets Gson fill FileList's
     * root list. The bytes are decoded with the platform default charset.
     */
    private void decoder(byte[] buf) {

        try {
            byte[] bb = uncompress(buf);
            String s = "{\"root\":" + new String(bb) + "}";

            Gson gson = new Gson();
            FileList list = gson.fromJson(s, FileList.class);
            for (FileListItem item : list.getRoot()) {
                Logcat.e("sen", "FileListItem  -" + item.toString());
            }

            // The save callback runs for either outcome. It stores the checksum accepted in
            // parseData, marks the list read, clears reading and closes the dialog.
            LitePal.saveAllAsync(fileListToFileBeans(list)).listen(new SaveCallback() {
                @Override
                public void onFinish(boolean success) {
                    Logcat.e("sen", "save file finish by file list way--" + success);
                    PreferencesHelper.putIntValue(
                            ContextUtil.getContext(), KEY_CRC, crc);
                    isReaded = true;
                    reading = false;
                    dismissDialog();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * A null list or null root gives an empty list, so the save gets no rows. Each item's cluster,
     * name, parent and type are copied.
     */
    private List<FileBean> fileListToFileBeans(FileList list) {
        if (list == null || list.getRoot() == null)
            return new ArrayList<>();

        List<FileBean> beans = new ArrayList<>();
        for (FileListItem item : list.getRoot()) {
            FileBean bean = new FileBean();
            bean.setCluster(item.getCluster());
            bean.setName(item.getName());
            bean.setParent(item.getParent());
            bean.setType(item.getType());
            beans.add(bean);
        }

        return beans;

    }

    /**
     * The default Inflater expects zlib-wrapped data. Output is taken 1 KB at a time until the
     * stream ends, or until inflate returns 0 because it needs more input or a dictionary.
     */
    private static byte[] uncompress(byte[] bytes) throws IOException {
        Inflater inflater = new Inflater();
        inflater.reset();
        inflater.setInput(bytes);

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buf = new byte[1024];
        int n;
        try {
            while (!inflater.finished()) {
                n = inflater.inflate(buf);
                if (n == 0)
                    break;
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            // Inflation errors are printed and the bytes inflated so far are returned; end()
            // releases the inflater's native memory.
            e.printStackTrace();
        } finally {
            inflater.end();
            out.close();
        }

        return out.toByteArray();
    }

    /**
     * Does nothing while a read is underway. The file-list way starts with the checksum check, not
     * with a transfer.
     */
    public void startReadFile() {

        if (reading) {
            return;
        }
        reading = true;

        if (way == NORMAL_WAY) {
            readFileByNormalWay();

        } else {
            checkCrc();
        }

    }

    /**
     * The page size of 1024*1024-1 lets each folder's listing arrive as one page. currentRead
     * holds the card's current folder so onFileReadStop can match the queue head against it. With
     * no card, reading is cleared at once.
     */
    private void readFileByNormalWay() {
        if (sdCardBean != null) {

            FileBrowseManager.getInstance().addFileObserver(fileObserver);
            showLoadingDialog();

            FileBrowseManager.getInstance().setPageSize(1024 * 1024 - 1);
            FileBrowseManager.getInstance().loadMore(sdCardBean);

            currentRead = FileBrowseManager.getInstance().getCurrentReadFile(sdCardBean).getFileStruct();


        } else {
            reading = false;
        }
    }


    /**
     * Clears stored rows and the chunk buffer, then asks the device to send its list. The chunks
     * come back through onDeviceCommand. The loading dialog opens only on response status 0.
     */
    private void readFileByFileListWay() {
        if (sdCardBean != null) {
            deleteHistory();
            CustomParam customParam = new CustomParam();
            fileListBuffer.clear();
            // Subcommand 0x00 asks for the transfer. The device answers with 0x01 chunks and a
            // 0x02 end marker, while 0x03 is the checksum check.
            customParam.setData(new byte[]{0x00, 0x01, 0x18, 0x00});
            CustomCmd customCmd = new CustomCmd(customParam);

            BluetoothClient.getInstance().sendCommandAsync(customCmd, new CommandCallback() {
                @Override
                public void onErrCode(BaseError baseError) {
                    ToastUtil.showToastShort("歌曲信息同步失败");
                    reading = false;
                }

                @Override
                public void onCommandResponse(CommandBase commandBase) {
                    Logcat.e("sen", " start readFileByFileListWay-->" + customCmd.toString());
                    if (commandBase.getStatus() != 0) {
                        ToastUtil.showToastShort("歌曲信息同步失败");
                        reading = false;
                    } else {
                        showLoadingDialog();
                    }
                }
            });


        }

    }

    /**
     * Sends the last stored checksum (high byte first). Status 0 means the device list is
     * unchanged, and the cached database stays valid. Status 1 triggers a full re-read. Any other
     * status or an error ends reading with a toast; without an online card nothing is sent and the
     * read ends.
     */
    private void checkCrc() {
        Logcat.e("sen", "check-------check crc---status-->");
        Thread.dumpStack();
        if (sdCardBean != null) {
            CustomParam customParam = new CustomParam();

            byte[] data = new byte[6];
            data[0] = 0;
            data[1] = 1;
            data[2] = 0x18;
            data[3] = 3;
            // The checksum goes out high byte first; 0x1A2B becomes 0x1A, 0x2B.
            data[4] = (byte) ((crc >> 8) & 0xFF);
            data[5] = (byte) (crc & 0xFF);

            customParam.setData(data);
            CustomCmd customCmd = new CustomCmd(customParam);
            BluetoothClient.getInstance().sendCommandAsync(customCmd, new CommandCallback() {
                @Override
                public void onErrCode(BaseError baseError) {
                    reading = false;
                    ToastUtil.showToastShort("歌曲信息同步失败");
                }

                @Override
                public void onCommandResponse(CommandBase commandBase) {
                    Logcat.e("sen", "check-------filelist crc---status-->" + commandBase.getStatus());
                    if (commandBase.getStatus() == 0) {
                        isReaded = true;
                        reading = false;
                    } else if (commandBase.getStatus() == 1) {
                        readFileByFileListWay();
                    } else {
                        reading = false;
                        ToastUtil.showToastShort("歌曲信息同步失败");
                    }

                }
            });


        } else {
            reading = false;
        }
    }

    /**
     * Folder being listed on the normal way; incoming files are tagged with its name as parent.
     */
    private FileStruct currentRead;
    /**
     * Folders still to list, in discovery order; the head is the one being listed.
     */
    private Queue<FileStruct> buffer = new LinkedBlockingQueue<>();
    /**
     * File entries gathered over the whole walk, saved in one batch when the queue empties.
     */
    private List<FileBean> cache = new ArrayList<>();


    private FileObserver fileObserver = new FileObserver() {
        @Override
        public void OnFlayCallback(boolean needConfirm) {

        }

        @Override
        public void onFileReceiver(List<FileStruct> fileStructs) {
            // Only the normal way's own read is collected; other browses are left alone.
            if (way != NORMAL_WAY || !reading || fileStructs == null || fileStructs.size() < 1) {
                return;
            }
            // folders: queue the wanted ones and save them as root entries
            List<FileBean> parent = new ArrayList<>();
            // A page counts as folders when its first entry is not a file, so a page is taken to
            // hold only one kind.
            if (!fileStructs.get(0).isFile()) {
                for (FileStruct fileStruct : fileStructs) {
                    if (isNeedRead(fileStruct)) {
                        buffer.add(fileStruct);
                        // Wanted folders are saved with parent "root", so findByParent("root")
                        // returns the top-level categories.
                        parent.add(FileBean.build(fileStruct, "root"));
                    }
                }
                LitePal.saveAllAsync(parent).listen(new SaveCallback() {
                    @Override
                    public void onFinish(boolean success) {
                        Logcat.e("sen", "save parent finish--" + success);
                    }
                });

            } else {
                List<FileBean> beans = FileBean.toFileBean(fileStructs, currentRead.getName());
                cache.addAll(beans);

            }
        }

        @Override
        public void onFileReadStop(boolean success) {
            if (way != NORMAL_WAY || !reading) {
                return;
            }
            // The head of the queue is removed once it is the folder just finished (the root
            // listing's stop leaves it). The browser then steps back up a level before the next
            // folder is opened.
            if (buffer.peek() == currentRead) {
                buffer.poll();
            }
            if (success && FileBrowseManager.getInstance().getCurrentReadFile(sdCardBean).getParent() != null) {
                FileBrowseManager.getInstance().backBrowse(sdCardBean, false);
            }
            // currentRead is set before appenBrowse, so the pages and stop event that follow are
            // credited to the new head.
            if (buffer.peek() != null) {

                currentRead = buffer.peek();

                FileBrowseManager.getInstance().appenBrowse(buffer.peek(), sdCardBean);
            } else {
                // An empty queue ends the walk. The cache is saved and KEY_READ is persisted, so
                // later launches skip initForNormalWay's cleanup and observer.
                LitePal.saveAllAsync(cache).listen(new SaveCallback() {
                    @Override
                    public void onFinish(boolean success) {
                        Logcat.e("sen", "save file finish--" + success);
                        isReaded = true;
                        reading = false;
                        PreferencesHelper.putBooleanValue(
                                ContextUtil.getContext(), KEY_READ, isReaded);
                        dismissDialog();
                    }
                });
            }
        }

        @Override
        public void onFileReadStart() {

        }

        // Card changes also call this with -1, which ends the read with a toast and closes the
        // dialog.
        @Override
        public void onFileReadFailed(int reason) {
            dismissDialog();
            ToastUtil.showToastShort("文件读取失败...");
            reading = false;
        }


        // Any card change drops chunk data and the card reference. A running read is failed and
        // its cached entries are discarded. If a card is still online, its checksum is checked
        // again; unlike startReadFile, this path does not set reading first.
        @Override
        public void onSdCardStatusChange(List<SDCardBean> onlineDev) {
            fileListBuffer.clear();
            sdCardBean = null;
            if (reading) {
                cache.clear();
                onFileReadFailed(-1);
            }
            dismissDialog();
            if (onlineDev != null && onlineDev.size() > 0) {
                sdCardBean = onlineDev.get(0);
                checkCrc();
            }


        }
    };
    private SDCardBean sdCardBean;


    /**
     * Finds the files whose name matches one of the category folder names at the given index.
     */
    public void getType(int index, FindMultiCallback<FileBean> callback) {
        List<String[]> list = new ArrayList<>();
        list.add(Constant.CHINESE_FOLDERS);
        list.add(Constant.MUSIC_FOLDERS);
        list.add(Constant.POEM_FOLDERS);
        list.add(Constant.ENGLISH_FOLDERS);
        list.add(Constant.BAIKE_FOLDERS);
        list.add(Constant.CHILD_MUSIC_FOLDERS);
        list.add(Constant.WEST_CLASS_FOLDERS);
        list.add(Constant.KEWEN_FOLDERS);

        Logcat.e("sen", "getType-->" + index);
        if (index < list.size()) {
            String sql = buildSql(list.get(index));
            find(sql, callback);
        }
    }


    /**
     * Same lookup as getType over four age groups, so only index 0 to 3 returns results.
     */
    public void getAge(int index, FindMultiCallback<FileBean> callback) {
        List<String[]> list = new ArrayList<>();
        list.add(Constant.AGE_TWO);
        list.add(Constant.AGE_THREE);
        list.add(Constant.AGE_SIX);
        list.add(Constant.AGE_THIRTY);
        if (index < list.size()) {
            String sql = buildSql(list.get(index));
            find(sql, callback);
        }
    }

    /**
     * Matches rows with type 1 whose name contains the text anywhere. Any % or _ in the text acts
     * as a LIKE wildcard.
     */
    public void findByName(String name, FindMultiCallback<FileBean> callback) {
        LitePal.where(" type == 1 and name  LIKE ?", "%" + name + "%")
                .findAsync(FileBean.class)
                .listen(new FindMultiCallback<FileBean>() {
                    @Override
                    public void onFinish(List<FileBean> list) {
                        if (callback != null) {
                            callback.onFinish(list);
                        }

                    }
                });
    }

    /**
     * Exact match on the parent column; "root" returns the folders saved during a walk.
     */
    public void findByParent(String parent, FindMultiCallback<FileBean> callback) {
        Logcat.d("sen", "parent=" + parent);
        LitePal.where("parent == ?", String.valueOf(parent))
                .findAsync(FileBean.class)
                .listen(new FindMultiCallback<FileBean>() {
                    @Override
                    public void onFinish(List<FileBean> list) {
                        if (callback != null) {
                            callback.onFinish(list);
                        }

                    }
                });
    }


    /**
     * Joins exact name tests with "or"; {"a","b"} gives name == 'a' or name == 'b', and an empty
     * array gives an empty string.
     */
    private String buildSql(String[] names) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            builder.append("name == ");
            builder.append("'").append(names[i]).append("'");
            if (i != names.length - 1) {
                builder.append(" or ");
            }
        }
        return builder.toString();
    }


    /**
     * Runs the where clause asynchronously and forwards the rows only when a callback was given.
     */
    private void find(String sql, FindMultiCallback<FileBean> callback) {

        Logcat.d("sen", "sql=" + sql);
        LitePal.where(sql)
                .findAsync(FileBean.class)
                .listen(new FindMultiCallback<FileBean>() {
                    @Override
                    public void onFinish(List<FileBean> list) {
                        if (callback != null) {
                            callback.onFinish(list);
                        }

                    }
                });
    }


    /**
     * Logs the first category's entries and then every stored row; nothing is returned or changed.
     */
    public void readCache() {

        getType(0, new FindMultiCallback<FileBean>() {
            @Override
            public void onFinish(List<FileBean> list) {
                for (int i = 0; i < list.size(); i++) {
                    Logcat.e("sen", "age1- -->" + i + "\t" + list.get(i).toString());
                }

            }
        });


        LitePal.findAllAsync(FileBean.class).listen(new FindMultiCallback<FileBean>() {
            @Override
            public void onFinish(List<FileBean> list) {

                for (int i = 0; i < list.size(); i++) {
                    Logcat.e("sen", "cache-->index=" + i + "\t" + list.get(i).toString());
                }
            }
        });

    }


    // only folders whose name appears in the known content list are read
    public boolean isNeedRead(FileStruct fileStruct) {


        // Null entries, empty names and files all return false; only named folders found in
        // Constant.ALL_FOLDER pass.
        if (fileStruct != null && !TextUtils.isEmpty(fileStruct.getName()) && !fileStruct.isFile()) {

            return Constant.ALL_FOLDER.contains(fileStruct.getName());
        }


        return false;
    }


    /**
     * Built once on first use and reused for every later read.
     */
    private Jl_Dialog loadingDialog;

    private void showLoadingDialog() {


        if (loadingDialog == null) {
            loadingDialog = Jl_Dialog.builder()
                    .title(ContextUtil.getContext().getString(R.string.tips))
                    .showProgressBar(true)
                    .content("正在准备资源，请稍后...")
                    .cancel(false)
                    .width(0.8f)
                    .build();
        }

        // Showing the dialog also marks a read as underway, since the list request calls this only
        // after a status 0 reply.
        reading = true;
        // Shown only when the top activity is a BaseActivity, whose fragment manager hosts the
        // dialog; otherwise the read goes on with no dialog.
        if (!loadingDialog.isShow() && ActivityManager.getInstance().getTopActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) ActivityManager.getInstance().getTopActivity();
            loadingDialog.show(baseActivity.getSupportFragmentManager(), "fileread");
        }
    }

    /**
     * Does nothing if the dialog was never built or is already hidden, so every end path can call
     * it.
     */
    private void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShow()) {
            loadingDialog.dismiss();
        }
    }

}
