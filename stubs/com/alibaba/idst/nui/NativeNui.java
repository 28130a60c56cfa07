// Stand-in written for this app: cloud speech recognition and synthesis without the cloud; recognition answers the text handed to setRecognizedText, synthesis sends silence as long as the text.
package com.alibaba.idst.nui;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeNui {

    /** Returned by a call made before initialization or in the wrong state. */
    private static final int ERROR = -1;
    /** 20 ms of 16-bit mono audio at 16 kHz. */
    private static final int FRAME_BYTES = 640;
    private static final int FRAME_MS = 20;
    /** How long the synthesized audio lasts for each character of text. */
    private static final int MS_PER_CHAR = 100;

    private static volatile String recognizedText = "";

    private final boolean ttsMode;
    private volatile INativeNuiCallback callback;
    private volatile boolean dialogRunning;
    private volatile INativeTtsCallback ttsCallback;
    private final Map<String, String> ttsParams = new HashMap<>();
    private ExecutorService ttsExecutor;

    public NativeNui() {
        this(null);
    }

    public NativeNui(Constants.ModeType mode) {
        ttsMode = mode == Constants.ModeType.MODE_TTS;
    }

    /** The text every later recognition dialog reports as recognized; null or "" makes it report empty text. */
    public static void setRecognizedText(String text) {
        recognizedText = text == null ? "" : text;
    }

    public synchronized int initialize(INativeNuiCallback callback, String parameters, Constants.LogLevel level, boolean saveLog) {
        if (ttsMode || callback == null) {
            return ERROR;
        }
        this.callback = callback;
        return 0;
    }

    public int setParams(String params) {
        return callback == null ? ERROR : 0;
    }

    /**
     * Opens the audio, then asks the app for audio frame by frame on a background thread until
     * {@link #stopDialog} is called.
     */
    public synchronized int startDialog(Constants.VadMode vadMode, String dialogParams) {
        final INativeNuiCallback cb = callback;
        if (cb == null || dialogRunning) {
            return ERROR;
        }
        dialogRunning = true;
        Thread thread = new Thread(() -> runDialog(cb), "nui-dialog");
        thread.setDaemon(true);
        thread.start();
        return 0;
    }

    /** Ends the running dialog, which then pauses the audio and reports the final result. */
    public synchronized int stopDialog() {
        if (!dialogRunning) {
            return ERROR;
        }
        dialogRunning = false;
        return 0;
    }

    /** Ends any running dialog and drops the callback; initialize must run again before the next dialog. */
    public synchronized int release() {
        dialogRunning = false;
        callback = null;
        return 0;
    }

    private void runDialog(INativeNuiCallback cb) {
        cb.onNuiAudioStateChanged(Constants.AudioState.STATE_OPEN);
        byte[] buffer = new byte[FRAME_BYTES];
        long start = System.currentTimeMillis();
        long frames = 0;
        while (dialogRunning) {
            cb.onNuiNeedAudioData(buffer, buffer.length);
            frames++;
            // Frames are taken no faster than they are spoken.
            long wait = start + frames * FRAME_MS - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        cb.onNuiAudioStateChanged(Constants.AudioState.STATE_PAUSE);
        cb.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_RESULT, 0, 0, null, new AsrResult(resultJson(recognizedText)));
    }

    private static String resultJson(String text) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("result", text);
            JSONObject result = new JSONObject();
            result.put("payload", payload);
            return result.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized int tts_initialize(INativeTtsCallback callback, String ticket, Constants.LogLevel level, boolean saveLog) {
        if (!ttsMode || callback == null) {
            return ERROR;
        }
        ttsCallback = callback;
        if (ttsExecutor == null) {
            ttsExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "nui-tts");
                t.setDaemon(true);
                return t;
            });
        }
        return 0;
    }

    public synchronized int setparamTts(String key, String value) {
        if (ttsCallback == null) {
            return ERROR;
        }
        ttsParams.put(key, value);
        return 0;
    }

    /**
     * Sends TTS_EVENT_START, then silent PCM as long as the text takes to say in 100 ms chunks, then
     * TTS_EVENT_END, all on a background thread, one text after another.
     */
    public synchronized int startTts(String priority, String taskId, String text) {
        final INativeTtsCallback cb = ttsCallback;
        if (cb == null || text == null || text.isEmpty()) {
            return ERROR;
        }
        final String id = taskId == null ? "" : taskId;
        final int sampleRate = sampleRate();
        final int length = text.length();
        ttsExecutor.execute(() -> {
            if (ttsCallback != cb) {
                return;
            }
            cb.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_START, id, 0);
            int chunk = sampleRate * 2 / 10;
            int total = chunk * length * MS_PER_CHAR / 100;
            for (int sent = 0; sent < total; sent += chunk) {
                // A release in the middle ends the synthesis without further events.
                if (ttsCallback != cb) {
                    return;
                }
                cb.onTtsDataCallback("", 0, new byte[Math.min(chunk, total - sent)]);
            }
            cb.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_END, id, 0);
        });
        return 0;
    }

    private int sampleRate() {
        try {
            return Integer.parseInt(ttsParams.get("sample_rate"));
        } catch (NumberFormatException e) {
            return 16000;
        }
    }

    public synchronized int tts_release() {
        if (ttsCallback == null) {
            return ERROR;
        }
        ttsCallback = null;
        ttsParams.clear();
        return 0;
    }
}
