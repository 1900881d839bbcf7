/*
 * Routes the device's voice to a single registered listener. Audio bytes go straight to onStream,
 * and device command packets with opcode 4, 5 or 210 become onSpeexState calls. Without a listener
 * both paths do nothing.
 */
package com.jieli.bluetooth.tool;

import com.jieli.bluetooth.bean.base.BasePacket;

/**
 * Hands the device's voice on: the data (data sub-op 4) as it comes, and the voice commands
 * (4 start, 5 stop, 210 end of speech) as states 1, 0 and 2.
 */
public class VoiceManager {
    public static final int STATE_STOP = 0, STATE_START = 1, STATE_VAD_END = 2;
    private static volatile VoiceManager instance;
    /**
     * Holds one listener at a time; setting a new one replaces the old, and null turns forwarding
     * off.
     */
    private SpeexHandler.OnSpeexHandlerListener listener;

    public static VoiceManager getInstance() {
        if (instance == null) {
            synchronized (VoiceManager.class) {
                if (instance == null) instance = new VoiceManager();
            }
        }
        return instance;
    }

    public void setOnSpeexHandlerListener(SpeexHandler.OnSpeexHandlerListener listener) {
        this.listener = listener;
    }

    public void onSpeexDataReceive(byte[] data) {
        if (listener != null) listener.onStream(data);
    }

    public void parseVoiceCmd(BasePacket packet) {
        // Replies (type 0) are ignored, so only commands the device sends change the state.
        if (listener == null || packet == null || packet.getType() != 1) return;
        switch (packet.getOpCode()) {
            case 4: listener.onSpeexState(STATE_START); break;
            case 5: listener.onSpeexState(STATE_STOP); break;
            case 210: listener.onSpeexState(STATE_VAD_END); break;
            default: break;
        }
    }
}
