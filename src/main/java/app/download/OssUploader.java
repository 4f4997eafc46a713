/*
 * Uploads local files to an OSS bucket in the background and reports progress, success or failure
 * to one listener per object key. A single shared instance lazily builds one OSSClient whose
 * requests are signed by asking the app server to sign each content string. upload registers the
 * listener under the request's object key, then a new thread creates the client if needed and
 * starts an asynchronous put; the running task is stored under the same key so cancel and
 * cancelAll can stop it. Completion callbacks look up the listener, notify it, and then drop both
 * the task and the listener for that key.
 */
package app.download;

import android.net.Uri;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.melledor.common.ACZApplication;
import com.melledor.common.entity.OSSSignBean;

import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import app.config.AppEndpoint;
import app.config.ServerConfig;
import app.net.ACZRetrofitClient;
import com.melledor.utils.logger.Logger;

/**
 * 阿里云OSS上传工具类
 */
public class OssUploader {

    /**
     * Service endpoint, passed through ServerConfig.localize before use; its host is also given to
     * the client configuration.
     */
    public static final String ENDPOINT = ServerConfig.localize("https://oss-cn-hangzhou.aliyuncs.com");
    public OSSCustomSignerCredentialProvider signer =
            new OSSCustomSignerCredentialProvider() {
                @Override
                public String signContent(String content) {
                    // Sends the content as JSON {"content": ...} to the sign endpoint and waits
                    // for the reply; returns the reply's data field, or null when the body is
                    // empty or any exception is thrown.
                    String data = null;
                    try {
                        JSONObject object = new JSONObject();
                        object.put("content", content);
                        okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");
                        RequestBody body = RequestBody.create(JSON, object.toString());
                        OSSSignBean result = ACZRetrofitClient.getIApiService2().requestOssSign(body).execute().body();
                        if (result != null) {
                            data = result.getData();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return data;
                }
            };

    /**
     * Created on the first upload's worker thread and reused afterwards.
     */
    public OSSClient client;
    /**
     * Both maps are keyed by object key and are read and changed only while holding this
     * instance's lock.
     */
    public HashMap<String, OSSAsyncTask> tasks = new HashMap<>();
    public HashMap<String, UploadListener> listeners = new HashMap<>();

    public static OssUploader instance;

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public synchronized static OssUploader getInstance() {
        if (instance == null) {
            instance = new OssUploader();
        }
        return instance;
    }

    /**
     * Callers override either the *2 methods or the plain ones; the *2 defaults forward to the
     * plain ones.
     */
    public interface UploadListener {
        /**
         * Every method has an empty default, so a listener may implement only the callbacks it
         * needs.
         */
        default void onSuccess2(String url) { onSuccess(url); }

        default void onFailure2(String msg) { onFailure(msg); }

        default void onProgress2(int progress) { onProgress(progress); }

        default void onSuccess(String url) {}

        default void onFailure(String msg) {}

        default void onProgress(int progress) {}
    }

    /** The same listener under the name uploadFile callers use. */
    public interface OnUploadListener extends UploadListener {
    }

    /**
     * Same as upload; accepts an OnUploadListener.
     */
    public void uploadFile(final UploadRequest request, OnUploadListener listener) {
        upload(request, listener);
    }

    public synchronized void upload(final UploadRequest request, UploadListener listener) {
        // getObjectKey builds the key here on the calling thread, so it is fixed before the worker
        // starts; a second upload with the same key replaces the first one's listener.
        listeners.put(request.getObjectKey(), listener);
        new Thread() {
            @Override
            public void run() {
                // Built on the first upload only; later uploads reuse it, so the settings below
                // apply to all of them.
                if (client == null) {
                    ClientConfiguration conf = new ClientConfiguration();
                    conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
                    conf.setSocketTimeout(15 * 1000); // socket超时15秒
                    conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
                    conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
                    conf.setIpWithHeader(Uri.parse(ENDPOINT).getHost()); // 仅在 endpoint 为 IP（本地服务）时使用
                    OSSLog.enableLog();
                    client = new OSSClient(ACZApplication.context, ENDPOINT, signer, conf);
                }
                // Bucket name comes from AppEndpoint; the object key is also the lookup key for
                // the listener and task maps.
                PutObjectRequest put = new PutObjectRequest(AppEndpoint.OSS_BUCKET.getValue(), request.getObjectKey(), request.getFilePath());
                put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                    @Override
                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                        UploadListener listener;
                        // The listener is read under the lock but called outside it, so a slow
                        // listener does not hold up upload or cancel.
                        synchronized (OssUploader.this) {
                            listener = listeners.get(request.getObjectKey());
                        }
                        // totalSize > 0 avoids division by zero; e.g. 512 of 2048 bytes gives 512
                        // * 100 / 2048 = 25, and multiplying before dividing in long keeps whole
                        // percentages.
                        if (listener != null && totalSize > 0) {
                            listener.onProgress2((int) (currentSize * 100 / totalSize));
                        }
                    }
                });

                OSSAsyncTask task = client.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        // Public URL is the configured OSS base URL and the object key joined with
                        // no separator added.
                        String path = AppEndpoint.OSS_URL.getValue() + request.getObjectKey();
                        Logger.info("----> onSuccess " + path);
                        UploadListener listener;
                        synchronized (OssUploader.this) {
                            listener = listeners.get(request.getObjectKey());
                        }
                        if (listener != null) {
                            listener.onSuccess2(path);
                        }
                        // Cleanup happens after the listener runs, so the same key can later be
                        // used by a new upload.
                        synchronized (OssUploader.this) {
                            tasks.remove(request.getObjectKey());
                            listeners.remove(request.getObjectKey());
                        }
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        if (clientException != null) {
                            // 本地异常如网络异常等
                            clientException.printStackTrace();
                        }
                        if (serviceException != null) {
                            // 服务异常
                            serviceException.printStackTrace();
                        }
                        UploadListener listener;
                        synchronized (OssUploader.this) {
                            listener = listeners.get(request.getObjectKey());
                        }
                        if (listener != null) {
                            // The listener gets a fixed message; exception details go only to the
                            // log.
                            listener.onFailure2("OSSClient Failed");
                        }
                        synchronized (OssUploader.this) {
                            tasks.remove(request.getObjectKey());
                            listeners.remove(request.getObjectKey());
                        }
                    }
                });
                // The task is recorded only after asyncPutObject returns; until then cancel finds
                // no task for the key and only removes the listener.
                synchronized (OssUploader.this) {
                    tasks.put(request.getObjectKey(), task);
                }
            }
        }.start();
    }

    /**
     * Cancels every stored task and drops all listeners, so callbacks that still arrive find no
     * listener and report nothing.
     */
    public synchronized void cancelAll() {
        if (tasks != null) {
            for (String key : tasks.keySet()) {
                OSSAsyncTask task = tasks.get(key);
                if (task != null) {
                    task.cancel();
                }
            }
            tasks.clear();
        }
        if (listeners != null) {
            listeners.clear();
        }
    }

    /**
     * The listener is removed even when no task is stored, so later callbacks for this key reach
     * no one.
     */
    public synchronized void cancel(UploadRequest request) {
        if (request != null) {
            OSSAsyncTask task = tasks.get(request.getObjectKey());
            if (task != null) {
                task.cancel();
            }
            tasks.remove(request.getObjectKey());
            listeners.remove(request.getObjectKey());
        }
    }

}
