// Stand-in written for this app: what a speech recognition dialog asks of and reports to the app.
package com.alibaba.idst.nui;

public interface INativeNuiCallback {
    void onNuiEventCallback(Constants.NuiEvent event, int resultCode, int arg2, KwsResult kwsResult, AsrResult asrResult);

    /** Fills buffer with up to len bytes of 16-bit mono PCM and returns how many it wrote, or -1 when there is none. */
    int onNuiNeedAudioData(byte[] buffer, int len);

    void onNuiAudioStateChanged(Constants.AudioState state);

    void onNuiAudioRMSChanged(float rms);

    void onNuiVprEventCallback(Constants.NuiVprEvent event);
}
