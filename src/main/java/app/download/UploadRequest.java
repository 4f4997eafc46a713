/*
 * Describes one file to upload and derives its storage object key. The key is built on the first
 * getObjectKey call from the file type, the current user id, the local date and time, an optional
 * suffix for tape uploads and the file's extension, then cached so later calls return the same
 * key.
 */
package app.download;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.config.UserSession;

public class UploadRequest {

    public static final int TYPE_LOG = 0;
    public static final int TYPE_AVATAR = 1;
    public static final int TYPE_TAPE = 2;

    public String filePath;
    /**
     * Empty means not built yet; getObjectKey fills it in on demand.
     */
    public String objectKey = "";
    public int fileType = 0;
    public String suffix = "";

    public UploadRequest(String filePath, int fileType) {
        this.filePath = filePath;
        this.fileType = fileType;
    }

    public UploadRequest(String filePath, int fileType, String suffix) {
        this.filePath = filePath;
        this.fileType = fileType;
        this.suffix = suffix;
    }

    private void buildObjectKey() {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat time = new SimpleDateFormat("HH-mm-ss", Locale.getDefault());
        Date date = new Date();
        date.setTime(System.currentTimeMillis());
        String dayName = day.format(date);
        String timeName = time.format(date);
        // Example: TYPE_TAPE, user 42, suffix "a", path "rec.m4a" gives
        // "hp/hp_tape_resource/42/<day>/Android/<HH-mm-ss>_a.m4a"; with one-second resolution, two
        // requests of the same type and user in one second share a key.
        if (getType() == TYPE_LOG) {
            String uid = "hp/hp_log_resource/Unlogged";
            // A user id of 0 counts as not logged in, and logs go under Unlogged; avatar and tape
            // keys use the id as is, even 0.
            if (UserSession.coinManager.getUserId() != 0) {
                uid = "hp/hp_log_resource/" + UserSession.coinManager.getUserId();
            }
            objectKey = uid + "/" + dayName + "/Android/" + timeName;
        } else if (getType() == TYPE_AVATAR) {
            String uid = UserSession.coinManager.getUserId() + "";
            objectKey = "hp/hp_user_avatar_resource/" + uid + "/" + dayName + "/Android/" + timeName;
        } else if (getType() == TYPE_TAPE) {
            String uid = UserSession.coinManager.getUserId() + "";
            objectKey = "hp/hp_tape_resource/" + uid + "/" + dayName + "/Android/" + timeName + "_" + suffix;
        }
        // 追加文件扩展名
        if (!TextUtils.isEmpty(getFilePath()) && getFilePath().contains(".")) {
            // lastIndexOf keeps the dot, so "a.b.jpg" adds ".jpg".
            String exName = getFilePath().substring(getFilePath().lastIndexOf("."));
            objectKey += exName;
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public String getObjectKey() {
        // For a type outside the three constants no prefix is set, so the key is just the
        // extension, or stays empty and is rebuilt on every call.
        if (TextUtils.isEmpty(objectKey)) {
            buildObjectKey();
        }
        return objectKey;
    }

    public int getType() {
        return fileType;
    }

    public void setType(int ty) {
        fileType = ty;
    }

}
