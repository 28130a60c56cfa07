// Stand-in written for this app: the cloud speech SDK's constants that the app names.
package com.alibaba.idst.nui;

public class Constants {
    public enum ModeType { MODE_TTS }

    public enum LogLevel { LOG_LEVEL_VERBOSE }

    public enum VadMode { TYPE_P2T }

    public enum NuiEvent { EVENT_ASR_RESULT, EVENT_ASR_ERROR }

    public enum AudioState { STATE_OPEN, STATE_PAUSE, STATE_CLOSE }

    public enum NuiVprEvent {}
}
