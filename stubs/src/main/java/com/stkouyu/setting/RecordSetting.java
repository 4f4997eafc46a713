// Stand-in for the 声通 (Shengtong) speech-scoring SDK (com.stkouyu, vendor AAR, not served here): what to
// evaluate (core type "word.eval"/"sent.eval" and the reference text) and where the recording goes.
package com.stkouyu.setting;

public class RecordSetting {

    private final String coreType;
    private final String refText;
    private boolean needSoundIntensity;
    private int agegroup;
    private String audioType;
    private String recordName;
    private String recordFilePath;
    private boolean autoRetry;

    public RecordSetting(String coreType, String refText) {
        this.coreType = coreType;
        this.refText = refText;
    }

    public String getCoreType() {
        return coreType;
    }

    public String getRefText() {
        return refText;
    }

    public void setNeedSoundIntensity(boolean needSoundIntensity) {
        this.needSoundIntensity = needSoundIntensity;
    }

    public void setAgegroup(int agegroup) {
        this.agegroup = agegroup;
    }

    public String getAudioType() {
        return audioType;
    }

    public void setAudioType(String audioType) {
        this.audioType = audioType;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public String getRecordFilePath() {
        return recordFilePath;
    }

    public void setRecordFilePath(String recordFilePath) {
        this.recordFilePath = recordFilePath;
    }

    public void setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
    }
}
