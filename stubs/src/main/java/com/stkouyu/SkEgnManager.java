// Stand-in for the 声通 (Shengtong) speech-scoring SDK's SkEgnManager (com.stkouyu, vendor AAR, not served
// here). It hears and scores nothing: initEngine reports success at once; startRecord reports
// onRecordStart; stopRecord writes a silent MP3 (as long as the take lasted) to the RecordSetting's
// recordFilePath/recordName and reports onRecordEnd with a result JSON shaped as the app parses it:
// {"refText":..., "result":{"overall":N, "words":[{"word":w, "scores":{"overall":N}}...]}}, where N is a
// fixed stand-in score (system property "stkouyu.overall", default 80). cancel() ends a take without a
// result; playback() plays nothing. Callbacks of a take arrive on the main thread.
package com.stkouyu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.stkouyu.listener.OnInitEngineListener;
import com.stkouyu.listener.OnRecordListener;
import com.stkouyu.setting.EngineSetting;
import com.stkouyu.setting.RecordSetting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SkEgnManager {

    /** One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, mono, 417 bytes, 1152 samples (~26 ms). */
    private static final int FRAME_BYTES = 417;
    private static final long FRAME_MS = 26;

    private static SkEgnManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RecordSetting setting;
    private OnRecordListener listener;
    private long startedAt = -1;

    private SkEgnManager() {
    }

    public static synchronized SkEgnManager getInstance(Context context) {
        if (instance == null) {
            instance = new SkEgnManager();
        }
        return instance;
    }

    public void initEngine(String appKey, String secretKey, String userId, EngineSetting engineSetting) {
        OnInitEngineListener l = engineSetting.getOnInitEngineListener();
        if (l != null) {
            l.onStartInitEngine();
            l.onInitEngineSuccess();
        }
    }

    public void startRecord(RecordSetting recordSetting, final OnRecordListener recordListener) {
        setting = recordSetting;
        listener = recordListener;
        startedAt = SystemClock.elapsedRealtime();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (recordListener != null) {
                    recordListener.onRecordStart();
                }
            }
        });
    }

    public void stopRecord() {
        if (startedAt < 0) {
            return;
        }
        long duration = SystemClock.elapsedRealtime() - startedAt;
        startedAt = -1;
        writeSilence(setting, duration);
        final String result = resultJson(setting);
        final OnRecordListener l = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onRecordEnd(result);
                }
            }
        });
    }

    public void cancel() {
        startedAt = -1;
    }

    public void playback() {
    }

    public void recycle() {
        startedAt = -1;
        listener = null;
        setting = null;
    }

    private static void writeSilence(RecordSetting s, long durationMs) {
        if (s == null || s.getRecordFilePath() == null || s.getRecordName() == null) {
            return;
        }
        File dir = new File(s.getRecordFilePath());
        dir.mkdirs();
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        long frames = Math.max(1, durationMs / FRAME_MS);
        try (FileOutputStream out = new FileOutputStream(new File(dir, s.getRecordName()))) {
            for (long i = 0; i < frames; i++) {
                out.write(frame);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String resultJson(RecordSetting s) {
        int overall = Integer.getInteger("stkouyu.overall", 80);
        String refText = s == null || s.getRefText() == null ? "" : s.getRefText();
        try {
            JSONArray words = new JSONArray();
            for (String w : refText.trim().split("\\s+")) {
                if (!w.isEmpty()) {
                    words.put(new JSONObject().put("word", w)
                            .put("scores", new JSONObject().put("overall", overall)));
                }
            }
            JSONObject result = new JSONObject().put("overall", overall).put("words", words);
            return new JSONObject().put("refText", refText).put("result", result).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
