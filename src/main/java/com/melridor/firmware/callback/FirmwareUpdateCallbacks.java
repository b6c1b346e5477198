package com.melridor.firmware.callback;

/**
 * The listener of a firmware update.
 */
public class FirmwareUpdateCallbacks {

    public interface Listener {
        // 0 to 100, or -1 while connecting.
        void onProgress(int percent);

        void onCompleted();

        void onError(int code);

        void onErrorWithMessage(int code, String message);
    }
}
