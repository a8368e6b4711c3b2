/*
 * Describes one cloud backup record of a novel and converts it to and from org.json objects.
 * toJson writes only the fields that are non-null, and fromJson sets only the keys that are
 * present. As a result, a record round-trips without gaining values it never had, and absent keys
 * keep the field defaults. The backup time travels as a local-time string with second precision,
 * so milliseconds are dropped on a round trip. Two helpers turn the size and time into display
 * strings, and toString uses them.
 */
package com.welvalia.generator.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云备份实体类
 */
public class CloudBackup {

    private Long id;
    private Long userId;
    private String deviceHash;
    private String novelName;
    private String backupUrl;
    private Long backupSize;
    private String backupMd5;
    /**
     * These two fields are initialised here rather than in a constructor, so both constructors and
     * fromJson start from version 1 and not deleted. A JSON object without the matching key
     * therefore keeps those defaults.
     */
    private Integer backupVersion = 1;
    private Integer fileCount;
    private Date backupTime;
    private Boolean isDeleted = false;

    // Getters and Setters
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getDeviceHash() {
        return deviceHash;
    }

    public void setDeviceHash(String deviceHash) {
        this.deviceHash = deviceHash;
    }

    public String getNovelName() {
        return novelName;
    }

    public void setNovelName(String novelName) {
        this.novelName = novelName;
    }

    public String getBackupUrl() {
        return backupUrl;
    }

    public void setBackupUrl(String backupUrl) {
        this.backupUrl = backupUrl;
    }

    public Long getBackupSize() {
        return backupSize;
    }

    public void setBackupSize(Long backupSize) {
        this.backupSize = backupSize;
    }

    public String getBackupMd5() {
        return backupMd5;
    }

    public void setBackupMd5(String backupMd5) {
        this.backupMd5 = backupMd5;
    }

    public Integer getBackupVersion() {
        return backupVersion;
    }

    public void setBackupVersion(Integer backupVersion) {
        this.backupVersion = backupVersion;
    }

    public Integer getFileCount() {
        return fileCount;
    }

    public void setFileCount(Integer fileCount) {
        this.fileCount = fileCount;
    }

    public Date getBackupTime() {
        return backupTime;
    }

    public void setBackupTime(Date backupTime) {
        this.backupTime = backupTime;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    // 构造函数
    public CloudBackup() {
    }

    /**
     * The call to this() runs the empty constructor. The field initialisers for version and
     * deleted flag run either way, so the other fields stay null until set.
     */
    public CloudBackup(String novelName, String backupUrl, Long backupSize) {
        this();
        this.novelName = novelName;
        this.backupUrl = backupUrl;
        this.backupSize = backupSize;
    }

    // JSON序列化
    public JSONObject toJson() throws JSONException {
        // Each field is checked for null before being put, so missing values are left out of the
        // object entirely rather than written as JSON null. This matches fromJson, which only
        // reads keys that exist.
        JSONObject json = new JSONObject();
        if (id != null)
            json.put("id", id);
        if (userId != null)
            json.put("userId", userId);
        if (deviceHash != null)
            json.put("deviceHash", deviceHash);
        if (novelName != null)
            json.put("novelName", novelName);
        if (backupUrl != null)
            json.put("backupUrl", backupUrl);
        if (backupSize != null)
            json.put("backupSize", backupSize);
        if (backupMd5 != null)
            json.put("backupMd5", backupMd5);
        if (backupVersion != null)
            json.put("backupVersion", backupVersion);
        if (fileCount != null)
            json.put("fileCount", fileCount);
        if (backupTime != null) {
            // The pattern has no time zone or milliseconds, so the text means wall-clock time in
            // the JVM's default zone. For example, 12:30:45.678 is written as "…T12:30:45".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            json.put("backupTime", sdf.format(backupTime));
        }
        if (isDeleted != null)
            json.put("isDeleted", isDeleted);

        return json;
    }

    // JSON反序列化
    public static CloudBackup fromJson(JSONObject json) throws JSONException {
        // Starts from a fresh default instance and copies each present key. If a key holds a value
        // that cannot be converted, org.json's typed getters throw JSONException, which propagates
        // to the caller.
        CloudBackup backup = new CloudBackup();
        if (json.has("id"))
            backup.setId(json.getLong("id"));
        if (json.has("userId"))
            backup.setUserId(json.getLong("userId"));
        if (json.has("deviceHash"))
            backup.setDeviceHash(json.getString("deviceHash"));
        if (json.has("novelName"))
            backup.setNovelName(json.getString("novelName"));
        if (json.has("backupUrl"))
            backup.setBackupUrl(json.getString("backupUrl"));
        if (json.has("backupSize"))
            backup.setBackupSize(json.getLong("backupSize"));
        if (json.has("backupMd5"))
            backup.setBackupMd5(json.getString("backupMd5"));
        if (json.has("backupVersion"))
            backup.setBackupVersion(json.getInt("backupVersion"));
        if (json.has("fileCount"))
            backup.setFileCount(json.getInt("fileCount"));
        if (json.has("backupTime")) {
            try {
                // Parsing uses the same pattern as toJson, so strings produced by toJson parse
                // back to the same second. Any parse failure, or a non-string value, falls into
                // the catch below.
                String timeStr = json.getString("backupTime");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                Date date = sdf.parse(timeStr);
                backup.setBackupTime(date);
            } catch (Exception e) {
                // 如果解析失败，使用当前时间
                backup.setBackupTime(new Date());
            }
        }
        if (json.has("isDeleted"))
            backup.setIsDeleted(json.getBoolean("isDeleted"));

        return backup;
    }

    // 格式化文件大小
    public String getFormattedFileSize() {
        // A missing size is shown as zero bytes rather than throwing on unboxing.
        if (backupSize == null)
            return "0 B";

        long size = backupSize;
        // Each unit uses a strict upper bound of 1024 of the unit below. For example, 1536 bytes
        // gives 1536 / 1024.0 = 1.5, shown as "1.50 KB". Exactly 1048576 bytes moves to the MB
        // branch as "1.00 MB".
        if (size < 1024)
            return size + " B";
        if (size < 1024 * 1024)
            return String.format(Locale.getDefault(), "%.2f KB", size / 1024.0);
        // 1024 * 1024 * 1024 is 1073741824, which still fits in an int, so this comparison does
        // not overflow.
        if (size < 1024 * 1024 * 1024)
            return String.format(Locale.getDefault(), "%.2f MB", size / (1024.0 * 1024));
        return String.format(Locale.getDefault(), "%.2f GB", size / (1024.0 * 1024 * 1024));
    }

    // 格式化备份时间
    public String getFormattedBackupTime() {
        // Returns an empty string when no time is set, so toString and display code never see
        // null.
        if (backupTime == null)
            return "";
        // Uses a display pattern with a space instead of 'T', so this string is not the format
        // that fromJson parses.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(backupTime);
    }

    @Override
    public String toString() {
        return "CloudBackup{" +
                "id=" + id +
                ", novelName='" + novelName + '\'' +
                ", backupSize=" + getFormattedFileSize() +
                ", backupTime=" + getFormattedBackupTime() +
                '}';
    }
}
