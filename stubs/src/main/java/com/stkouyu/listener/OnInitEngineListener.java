// Stand-in for the 声通 (Shengtong) speech-scoring SDK (com.stkouyu, vendor AAR, not served here): engine
// start-up callbacks.
package com.stkouyu.listener;

public interface OnInitEngineListener {
    void onStartInitEngine();

    void onInitEngineSuccess();

    void onInitEngineFailed();
}
