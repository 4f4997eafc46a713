package com.melledor.common.entity;

import java.util.HashMap;

/**
 * Holds the parameters of one ping run (ip, pingCount, pingWtime) and the statistics parsed from
 * it; mMap keeps one delay string per code.
 */
public class PingEntity {
    public String ip;
    public int pingWtime;
    public int pingCount;
    public HashMap<String, String> mMap = new HashMap<>();
    public StringBuffer resultBuffer;
    public boolean result;

    public int getNum;
    /**
     * Starts at 0, so an entity with no parsed output reports no loss.
     */
    public int packetLoss = 0;    //丢包率
    public float avgTime;     //平均耗时
    public float maxTime;
    public float minTime;
    public float mdevTime;


    /**
     * Statistics stay 0 and result stays false until the setters run; resultBuffer is kept by
     * reference, so the caller's appends show up here.
     */
    public PingEntity(String ip, int pingCount, int pingWtime, StringBuffer resultBuffer) {
        this.ip = ip;
        this.pingWtime = pingWtime;
        this.pingCount = pingCount;
        this.resultBuffer = resultBuffer;
    }

    /**
     * @return the avgTime
     */
    public float getAvgTime() {
        // Dividing by 1f leaves the stored value unchanged.
        return avgTime / 1f;
    }


    public String getDelayTime(String code) {
        // Falls back to the fixed string when code has no entry or maps to null; the map is read
        // twice.
        return mMap.get(code) != null ? mMap.get(code) : "\u65e0";
    }


    /**
     * @return the getNum
     */
    public int getGetNum() {
        return getNum;
    }


    /**
     * @return the ip
     */
    public String getIp() {
        return ip;
    }


    /**
     * @return the maxTime
     */
    public float getMaxTime() {
        return maxTime / 1f;
    }


    /**
     * @return the mdevTime
     */
    public float getMdevTime() {
        return mdevTime / 1f;
    }


    /**
     * @return the minTime
     */
    public float getMinTime() {
        return minTime / 1f;
    }

    /**
     * @return the packetLoss
     */
    public int getPacketLoss() {
        return packetLoss;
    }

    public int getPingCount() {
        return pingCount;
    }

    public int getPingWtime() {
        return pingWtime;
    }

    public boolean getResult() {
        return result;
    }

    public StringBuffer getResultBuffer() {
        return resultBuffer;
    }

    /**
     * @param getAvgTime the avgTime to set
     */
    public void setAvgTime(float getAvgTime) {
        this.avgTime = getAvgTime;
    }

    /**
     * @param getNum the getNum to set
     */
    public void setGetNum(int getNum) {
        this.getNum = getNum;
    }

    /**
     * @param ip the ip to set
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * @param getMaxTime the maxTime to set
     */
    public void setMaxTime(float getMaxTime) {
        this.maxTime = getMaxTime;
    }

    /**
     * @param getMdevTime the mdevTime to set
     */
    public void setMdevTime(float getMdevTime) {
        this.mdevTime = getMdevTime;
    }

    /**
     * @param getMinTime the minTime to set
     */
    public void setMinTime(float getMinTime) {
        this.minTime = getMinTime;
    }

    /**
     * @param packetLoss the packetLoss to set
     */
    public void setPacketLoss(Integer packetLoss) {
        // Unboxed into an int field, so passing null throws NullPointerException.
        this.packetLoss = packetLoss;
    }

    public void setPingCount(int pingCount) {
        this.pingCount = pingCount;
    }

    /**
     * A repeated code replaces the earlier delay.
     */
    public void setPingTime(String code, String delay) {
        this.mMap.put(code, delay);
    }

    public void setPingWtime(int pingWtime) {
        this.pingWtime = pingWtime;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setResultBuffer(StringBuffer resultBuffer) {
        this.resultBuffer = resultBuffer;
    }

}
