// Stand-in for the 声通 (Shengtong) speech-scoring SDK (com.stkouyu, vendor AAR, not served here): the
// engine settings the app sets before initEngine (one per process, as getInstance suggests).
package com.stkouyu.setting;

import android.content.Context;

import com.stkouyu.listener.OnInitEngineListener;

public class EngineSetting {

    private static EngineSetting instance;

    private OnInitEngineListener onInitEngineListener;
    private String engineType;
    private boolean vadEnabled;
    private boolean autoDetectNetwork;

    private EngineSetting() {
    }

    public static synchronized EngineSetting getInstance(Context context) {
        if (instance == null) {
            instance = new EngineSetting();
        }
        return instance;
    }

    public OnInitEngineListener getOnInitEngineListener() {
        return onInitEngineListener;
    }

    public void setOnInitEngineListener(OnInitEngineListener onInitEngineListener) {
        this.onInitEngineListener = onInitEngineListener;
    }

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    public void setVADEnabled(boolean vadEnabled) {
        this.vadEnabled = vadEnabled;
    }

    public void setAutoDetectNetwork(boolean autoDetectNetwork) {
        this.autoDetectNetwork = autoDetectNetwork;
    }
}
