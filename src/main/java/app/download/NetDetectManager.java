/*
 * Runs a one-shot network check on a background thread. probeHosts fetches the public IP text and
 * a DNS result, pings four configured server hosts and folds their ratings into one LEVEL_ value.
 * startDetect then adds delay and heartbeat figures from an optional RoomInfoListener, writes the
 * full text report with writeLogFile to a netlog folder under the app base path, uploads it
 * through OssUploader and hands it, with the level and IP text, to an optional LogListener. A
 * report file is deleted only when its upload succeeds, and clearOldLogs sends whatever is left in
 * that folder. One shared instance holds the listeners, the running flag and the last IP text.
 */
package app.download;

import android.net.Uri;

import app.config.AppEndpoint;
import app.config.AppUrls;
import app.config.UserSession;
import app.log.ErrorLogUtil;
import app.utils2.DeviceUtil;
import app.utils2.FileUtil;
import com.melledor.utils.logger.Logger;

import com.melledor.common.entity.PingEntity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NetDetectManager {

    /**
     * Set at the start of a detection thread and cleared when the run finishes or throws; a run
     * that finds it already set logs and returns without probing.
     */
    private boolean running = false;

    /**
     * Network quality ratings, where a larger value is worse; pingHost rates each host with them
     * and probeHosts reports the worst one seen.
     */
    public static final int LEVEL_GOOD = 1;
    public static final int LEVEL_FAIR = 2;
    public static final int LEVEL_BAD = 3;
    /**
     * Created lazily by getInstance; all callers share it, its listeners and its state.
     */
    private static NetDetectManager instance;
    private NetDetectManager.LogListener logListener;
    private RoomInfoListener socketInfo;
    /**
     * Public IP text from the latest probeHosts run, passed to LogListener.onLogReady; empty until
     * the first run.
     */
    private String ipInfo = "";

    /**
     * Timestamp for the report header, rendered in the fixed GMT+08:00 zone rather than the device
     * zone, so reports from different devices share one clock.
     */
    private String formatTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:SSSS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * File name is the user id, an underscore and a compact timestamp in the same fixed zone;
     * writeLogFile adds the .txt suffix.
     */
    private String buildLogFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm_SSSS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        String time = sdf.format(new Date(System.currentTimeMillis()));
        return UserSession.INSTANCE.getUserId() + "_" + time;
    }

    /**
     * synchronized stops two first callers from each creating their own instance.
     */
    public synchronized static NetDetectManager getInstance() {
        if (instance == null) {
            instance = new NetDetectManager();
        }
        return instance;
    }

    /**
     * Replaces any earlier listener; null turns off the onLogReady callback.
     */
    public void setLogListener(NetDetectManager.LogListener logListener) {
        this.logListener = logListener;
    }

    /**
     * When this is null, startDetect leaves the delay and heartbeat section out of the report.
     */
    public void setRoomInfoListener(RoomInfoListener socketInfo) {
        this.socketInfo = socketInfo;
    }

    /**
     * All work, including pings and HTTP calls, runs on a new thread, so this returns at once.
     * courseDetailId is only forwarded to the error-log upload; roomId is not used.
     */
    public void startDetect(final int roomId, final int courseDetailId) {
        new Thread() {
            @Override
            public void run() {
                // The busy check runs on the new thread, so startDetect never blocks and never
                // tells its caller that a run was skipped.
                if (running) {
                    Logger.info("----------->NetDetectManager进行中<-----------");
                    return;
                } else {
                    running = true;
                }
                try {
                    Logger.info("----------->NetDetectManager开始<-----------");
                    // txtLog is the multi-line report that goes to the file and the listener;
                    // logInfo gathers the same facts as one comma-separated line.
                    StringBuffer txtLog = new StringBuffer();
                    txtLog.append("日志时间：");
                    txtLog.append(formatTime());
                    txtLog.append("\n");
                    txtLog.append("用户ID：");
                    txtLog.append(UserSession.INSTANCE.getUserId());
                    txtLog.append("\n");
                    txtLog.append("用户手机号：");
                    txtLog.append(UserSession.INSTANCE.getPhone());
                    txtLog.append("\n");
                    txtLog.append("------------------------------------------------------------------------------------\n");

                    StringBuffer logInfo = new StringBuffer();
                    logInfo.append("日志时间：");
                    logInfo.append(formatTime());
                    logInfo.append(", ");
                    logInfo.append("用户ID：");
                    logInfo.append(UserSession.INSTANCE.getUserId());
                    logInfo.append(", ");
                    logInfo.append("用户手机号：");
                    logInfo.append(UserSession.INSTANCE.getPhone());
                    logInfo.append(", ");

                    // Runs before the socketInfo section so IP, DNS and ping results come first in
                    // the report; it also sets ipInfo, which is passed to the listener below.
                    int level = probeHosts(txtLog, logInfo);

                    if (socketInfo != null) {
                        txtLog.append("------------------------------------------------------------------------------------\n");
                        // Both delay lists must be present; if either is null, only the heartbeat
                        // line is added.
                        if (socketInfo.getUploadDelays() != null&&socketInfo.getDownloadDelays() != null) {

                            ArrayList<Integer> upDelays = socketInfo.getUploadDelays();
                            ArrayList<Integer> downDelays = socketInfo.getDownloadDelays();
                            txtLog.append("声网：");
                            txtLog.append("\n");
                            txtLog.append("上行：");
                            txtLog.append(upDelays.toString());
                            txtLog.append("\n");
                            txtLog.append("下行：");
                            txtLog.append(downDelays.toString());
                            txtLog.append("\n");

                            //取最差
                            int upDelay = 1;
                            int downDelay = 1;
                            // Each worst value is the largest entry in its list, starting from 1.
                            // An empty list therefore reports 1, and [30, 80, 45] gives 80.
                            for (int v : upDelays) {
                                if (v > upDelay) {
                                    upDelay = v;
                                }
                            }
                            for (int v : downDelays) {
                                if (v > downDelay) {
                                    downDelay = v;
                                }
                            }
                            logInfo.append("声网：");
                            logInfo.append("上行最差");
                            logInfo.append(upDelay);
                            logInfo.append(" ");
                            logInfo.append("下行最差");
                            logInfo.append(downDelay);
                            logInfo.append(", ");
                        }

                        txtLog.append("socket 上一次心跳间隔：");
                        txtLog.append(socketInfo.getHeartbeatInterval());
                        txtLog.append("ms");
                        txtLog.append("\n");
                        logInfo.append("socket 上一次心跳间隔：");
                        logInfo.append(socketInfo.getHeartbeatInterval());
                        logInfo.append("ms");
                        logInfo.append(", ");
                    }
                    // The report is saved to disk before the upload, so if the upload fails the
                    // file stays for clearOldLogs to send later.
                    File file = writeLogFile(txtLog);
                    UploadRequest request = new UploadRequest(file.getPath(), 0);
                    // The local file is removed only in onSuccess2; the progress and failure
                    // callbacks do nothing, so on failure the file stays in place.
                    OssUploader.getInstance().upload(request, new OssUploader.UploadListener() {
                        @Override
                        public void onSuccess2(String absoluteUrl) {
                            file.delete();
                            // On success the uploaded file URL is reported through the error-log
                            // channel, together with courseDetailId and the device info.
                            ErrorLogUtil.INSTANCE.uploadErrorLog(
                                    7, 0,
                                    "网络监测日志 " + absoluteUrl,
                                    Long.valueOf(System.currentTimeMillis()),
                                    Integer.valueOf(courseDetailId),
                                    DeviceUtil.Companion.getDeviceInfo()
                            );
                        }

                        @Override
                        public void onProgress2(int progress) {

                        }

                        @Override
                        public void onFailure2(String msg) {

                        }
                    });

                    // Called as soon as upload() returns, without waiting for onSuccess2.
                    if (logListener != null) {
                        logListener.onLogReady(level, ipInfo, txtLog.toString());
                    }
                    Logger.debug("---------> txtLog "+txtLog);
                    // Cleared here and in the catch block, so a run that throws does not stop
                    // later calls.
                    running = false;
                    Logger.info("----------->NetDetectManager结束<-----------");
                } catch (Exception e) {
                    running = false;
                    e.printStackTrace();
                    Logger.info("----------->NetDetectManager出错<-----------");
                }
            }
        }.start();
    }

    /**
     * mkdir creates only the last level, so the base path must already exist. The whole buffer is
     * written to a new file in that folder.
     */
    private File writeLogFile(StringBuffer buffer) {
        File file = new File(FileUtil.Companion.getBasePath() + "/netlog");
        file.mkdir();
        File logFile = new File(FileUtil.Companion.getBasePath() + "/netlog/" + buildLogFileName() + ".txt");
        FileWriter writer = null;
        try {
            writer = new FileWriter(logFile);
            writer.append(buffer);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != writer) {
                    writer.flush();
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
        // Returned even if writing failed, so the caller always gets a path to upload.
        return logFile;
    }

    /**
     * Appends to both buffers in a fixed order: the public IP text, the DNS result, then one ping
     * section per host. Returns the combined LEVEL_ rating.
     */
    private int probeHosts(StringBuffer txtLog, StringBuffer logInfo) {

        // 公网IP
        ipInfo = NetTools.fetchPublicIp();
        Logger.info("NetDetectManager "+ipInfo);
        txtLog.append(ipInfo);
        txtLog.append("\n");
        logInfo.append(ipInfo);
        logInfo.append(", ");

        // DNS 解析结果
        String dnsInfo = NetTools.fetchDnsResult();
        txtLog.append(dnsInfo);
        txtLog.append("\n");
        logInfo.append(dnsInfo);
        logInfo.append(", ");

        List<Integer> result = new ArrayList<>();
        int status;
        // Hosts are pinged one after another, and each call blocks until its ping ends. The order
        // is socket server, API server, OSS endpoint, then the host of the base app URL.
        status = pingHost(Uri.parse(AppEndpoint.SOCKET_SERVER.getCurrent()).getHost(), txtLog, logInfo);
        result.add(status);
        status = pingHost(Uri.parse(AppEndpoint.API_SERVER.getCurrent()).getHost(), txtLog, logInfo);
        result.add(status);
        status = pingHost(Uri.parse(AppEndpoint.OSS_URL.getCurrent()).getHost(), txtLog, logInfo);
        result.add(status);
        status = pingHost(Uri.parse(AppUrls.INSTANCE.buildUrl("")).getHost(), txtLog, logInfo);
        result.add(status);

        // The worst rating wins: any LEVEL_BAD makes the result bad, otherwise any LEVEL_FAIR
        // makes it fair. For example, [1, 2, 1, 1] gives LEVEL_FAIR and [1, 3, 2, 1] gives
        // LEVEL_BAD.
        int level = LEVEL_GOOD;
        boolean pingImproved = true;
        boolean pingFailed = false;
        for (int statusCode : result) {
            if (statusCode == LEVEL_BAD || statusCode == LEVEL_FAIR) {
                pingImproved = false;
            }
            if(statusCode == LEVEL_BAD){
                pingFailed = true;
            }
        }
        if (pingFailed) {
            level = LEVEL_BAD;
        } else if (!pingImproved) {
            level = LEVEL_FAIR;
        }
        return level;
    }

    private int pingHost(String host, StringBuffer txtLog, StringBuffer logInfo) {
        txtLog.append("------------------------------------------------------------------------------------\n");
        PingEntity pe = new PingEntity(host, 5, 20, new StringBuffer());
        NetTools.runPing(pe);
        // 有丢包或平均延时 > 100ms 为差，> 50ms 为一般，否则为好
        int status = LEVEL_BAD;
        // For example, no loss with a 60 ms average gives LEVEL_FAIR and no loss with 40 ms gives
        // LEVEL_GOOD, while 20% loss gives LEVEL_BAD whatever the average.
        if (pe.getPacketLoss() == 0 && !(pe.getAvgTime() > 100)) {
            status = pe.getAvgTime() > 50 ? LEVEL_FAIR : LEVEL_GOOD;
        }

        txtLog.append("ping ");
        txtLog.append(pe.getIp());
        txtLog.append("\n");

        txtLog.append("延时：");
        txtLog.append("\n");

        // Per-reply delays are looked up by icmp_seq as a string, the key parseReplyTime stores,
        // so only sequence numbers 1 to 5 are listed.
        txtLog.append("1 ");
        txtLog.append(pe.getDelayTime("1"));
        txtLog.append("\n");

        txtLog.append("2 ");
        txtLog.append(pe.getDelayTime("2"));
        txtLog.append("\n");

        txtLog.append("3 ");
        txtLog.append(pe.getDelayTime("3"));
        txtLog.append("\n");

        txtLog.append("4 ");
        txtLog.append(pe.getDelayTime("4"));
        txtLog.append("\n");

        txtLog.append("5 ");
        txtLog.append(pe.getDelayTime("5"));
        txtLog.append("\n");

        txtLog.append("丢包率：");
        txtLog.append(pe.getPacketLoss());
        txtLog.append("%");
        txtLog.append("\n");

        logInfo.append("ping ");
        logInfo.append(pe.getIp());
        logInfo.append(", ");
        // The average and the loss go into the one-line summary only when the ping command exited
        // with status 0.
        if (pe.getResult()) {
            logInfo.append("延时：");
            logInfo.append(pe.getAvgTime());
            logInfo.append("ms");
            logInfo.append(", ");

            logInfo.append("丢包率：");
            logInfo.append(pe.getPacketLoss());
            logInfo.append("%");
            logInfo.append(", ");
        }
        return status;
    }

    /**
     * 上传残留的日志文件，上传成功后删除
     */
    public void clearOldLogs() {
        File file = new File(FileUtil.Companion.getBasePath() + "/netlog");
        // Returns quietly when the folder has never been created.
        if (!file.exists()) {
            return;
        }
        String[] items = file.list();
        // Every entry in the folder is sent, with no filter on its name or type.
        for (String item : items) {
            File logFile = new File(file.getPath() + "/" + item);
            UploadRequest request = new UploadRequest(logFile.getPath(), 0);
            OssUploader.getInstance().upload(request, new OssUploader.UploadListener() {
                @Override
                public void onSuccess2(String absoluteUrl) {
                    logFile.delete();
                }

                @Override
                public void onProgress2(int progress) {

                }

                @Override
                public void onFailure2(String msg) {

                }
            });
        }
    }

    /**
     * Receives the combined LEVEL_ rating, the public IP text and the full multi-line report at
     * the end of a run that completes.
     */
    public interface LogListener {
        void onLogReady(int level, String ip, String log);
    }

    /**
     * Supplies room connection figures: the last heartbeat interval, logged in ms, and the upload
     * and download delay lists, whose largest values go into the summary.
     */
    public interface RoomInfoListener {
        int getHeartbeatInterval();

        ArrayList<Integer> getUploadDelays();

        ArrayList<Integer> getDownloadDelays();
    }

}
