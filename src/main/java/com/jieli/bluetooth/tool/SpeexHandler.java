package com.jieli.bluetooth.tool;

import com.jieli.bluetooth.bean.base.BaseError;

/**
 * Voice from the device: nothing in the app plays it, so it is handed on as it comes.
 */
public class SpeexHandler {

    /**
     * State values are VoiceManager's STATE_ constants.
     */
    public interface OnSpeexHandlerListener {
        void onAsrStart(String path);

        void onStream(byte[] data);

        void onAsrError(BaseError error);

        void onSpeexState(int state);
    }
}
