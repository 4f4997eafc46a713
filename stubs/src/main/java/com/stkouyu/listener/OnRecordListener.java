// Stand-in for the 声通 (Shengtong) speech-scoring SDK (com.stkouyu, vendor AAR, not served here): recording
// callbacks; onRecordEnd carries the evaluation result JSON.
package com.stkouyu.listener;

public interface OnRecordListener {
    void onRecordStart();

    void onRecording(int vadStatus, int soundIntensity);

    void onRecordEnd(String result);
}
