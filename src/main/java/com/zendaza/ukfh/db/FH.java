/*
 * Holds one stored record as a plain Serializable object, together with the table and column names
 * that DBHelper and DBManager use to build SQL. Each stored field has a matching COL_ constant and
 * a getter and setter. DBManager fills an FH from a cursor and copies it back into ContentValues.
 * progress and progress_size are not part of the table DBHelper creates and are not copied by
 * DBManager, so they live only in the object.
 */
package com.zendaza.ukfh.db;

import java.io.Serializable;

public class FH implements Serializable {

    public static final String TABLE_NAME = "fh";
    /**
     * The key column, filled by SQLite's autoincrement on insert and never written by insertFH.
     */
    public static final String COL_ID = "_id";
    public static final String COL_SERVER_ID = "server_id";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_STATUS = "status";
    public static final String COL_MOVEMENT = "movement";
    /**
     * Named week here but mapped to pregnancyDays by DBManager, so both names refer to the same
     * stored value.
     */
    public static final String COL_WEEK = "week";
    public static final String COL_FH_BASELINE = "fh_baseline";
    public static final String COL_AMPLITUDE_VARIATION = "amplitude_variation";
    public static final String COL_CYCLIC_VARIATION = "cyclic_variation";
    public static final String COL_ACCELERATE = "accelerate";
    public static final String COL_SMALL_ACCELERATION = "small_acceleration";
    public static final String COL_SLOW_DOWN = "slow_down";
    public static final String COL_SVD = "svd";
    public static final String COL_MVD = "mvd";
    public static final String COL_TOTAL_SCORE = "total_score";
    public static final String COL_FH_AVG = "fh_avg";
    public static final String COL_START_TIMESTAMP = "start_timestamp";
    public static final String COL_END_TIMESTAMP = "end_timestamp";
    public static final String COL_DEVICE_ID = "device_id";
    public static final String COL_MOVEMENT_DATA = "movement_data";
    public static final String COL_VOICE_URL = "voice_url";
    public static final String COL_DATA_URL = "data_url";
    public static final String COL_7NIU_TOKEN = "niu7_token";
    public static final String COL_UUID = "uuid";
    /**
     * Neither name is a column of the fh table, and neither is listed in ALL_COL. A query that
     * names them against that table gets an unknown-column error from SQLite.
     */
    public static final String COL_PROGRESS = "progress";
    public static final String COL_PROGRESS_SIZE = "progress_size";
    /**
     * The projection used by queryFHList. It must contain every column that method reads, because
     * a missing name makes getColumnIndex return -1 and the following get call throw. Order does
     * not matter, since values are looked up by name.
     */
    public static final String[] ALL_COL = {COL_ID, COL_SERVER_ID, COL_USER_ID, COL_DEVICE_ID,
            COL_START_TIMESTAMP, COL_END_TIMESTAMP, COL_STATUS, COL_MOVEMENT, COL_MOVEMENT_DATA,
            COL_FH_AVG, COL_VOICE_URL, COL_WEEK, COL_FH_BASELINE, COL_AMPLITUDE_VARIATION,
            COL_CYCLIC_VARIATION, COL_ACCELERATE, COL_SMALL_ACCELERATION, COL_SLOW_DOWN, COL_SVD,
            COL_MVD, COL_TOTAL_SCORE, COL_DATA_URL, COL_7NIU_TOKEN, COL_UUID};

    /**
     * Stays 0 until it is set from a stored row. insertFH ignores it, and updateFH pairs it with
     * userId to find the row to overwrite.
     */
    private int id;
    /**
     * Numeric fields start at 0 so that a new object already has a value for each not null integer
     * column without every setter being called.
     */
    private int serverId = 0;
    private int status = 0;
    private int movement = 0;
    private int fhBaseline = 0;
    private int amplitudeVariation = 0;
    private int cyclicVariation = 0;
    private int accelerate = 0;
    private int smallAcceleration = 0;
    private int slowDown = 0;
    private int svd = 0;
    private int mvd = 0;
    private int totalScore = 0;
    private int pregnancyDays = 0;
    private int fhAvg = 0;
    private long startTimestamp = 0;
    private long endTimestamp = 0;
    /**
     * Kept as a String even though the column is declared integer. DBManager writes and reads it
     * as a string and binds it as text in its where clauses.
     */
    private String userId = "";
    private String deviceId = "";
    /**
     * Text fields start non-null so that insertFH can store a new object in the not null text
     * columns as it stands.
     */
    private String movementData = "";
    private String voiceUrl = "";
    private String dataUrl = "";
    private String niu7Token = "";
    private String uuid = "";
    /**
     * Both start at -1. Because neither is stored, a record read back through queryFHList always
     * has -1 here, whatever was set before it was inserted.
     */
    private int progress = -1;
    private int progress_size = -1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * A null passed here reaches insertFH and updateFH unchanged, and the not null user_id column
     * then rejects the write.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMovement() {
        return movement;
    }

    public void setMovement(int movement) {
        this.movement = movement;
    }

    /**
     * Reads the value stored under COL_WEEK.
     */
    public int getPregnancyDays() {
        return pregnancyDays;
    }

    public void setPregnancyDays(int pregnancyDays) {
        this.pregnancyDays = pregnancyDays;
    }

    public int getFhBaseline() {
        return fhBaseline;
    }

    public void setFhBaseline(int fhBaseline) {
        this.fhBaseline = fhBaseline;
    }

    public int getAmplitudeVariation() {
        return amplitudeVariation;
    }

    public void setAmplitudeVariation(int amplitudeVariation) {
        this.amplitudeVariation = amplitudeVariation;
    }

    public int getCyclicVariation() {
        return cyclicVariation;
    }

    public void setCyclicVariation(int cyclicVariation) {
        this.cyclicVariation = cyclicVariation;
    }

    public int getAccelerate() {
        return accelerate;
    }

    public void setAccelerate(int accelerate) {
        this.accelerate = accelerate;
    }

    public int getSmallAcceleration() {
        return smallAcceleration;
    }

    public void setSmallAcceleration(int smallAcceleration) {
        this.smallAcceleration = smallAcceleration;
    }

    public int getSlowDown() {
        return slowDown;
    }

    public void setSlowDown(int slowDown) {
        this.slowDown = slowDown;
    }

    public int getSvd() {
        return svd;
    }

    public void setSvd(int svd) {
        this.svd = svd;
    }

    public int getMvd() {
        return mvd;
    }

    public void setMvd(int mvd) {
        this.mvd = mvd;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public int getFhAvg() {
        return fhAvg;
    }

    public void setFhAvg(int fhAvg) {
        this.fhAvg = fhAvg;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public String getMovementData() {
        return movementData;
    }

    public void setMovementData(String movementData) {
        this.movementData = movementData;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public String getNiu7Token() {
        return niu7Token;
    }

    public void setNiu7Token(String niu7Token) {
        this.niu7Token = niu7Token;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Used by existsFH to look up a row and rewritten by updateFH, so changing it on a loaded
     * record moves that row to the new uuid.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Changes only this object, because DBManager never saves this value.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress_size() {
        return progress_size;
    }

    public void setProgress_size(int progress_size) {
        this.progress_size = progress_size;
    }

    /**
     * Prints every field, including progress and progress_size, so a logged object shows values
     * that are never saved to the table.
     */
    @Override
    public String toString() {
        return "FH{" +
                "id=" + id +
                ", serverId=" + serverId +
                ", status=" + status +
                ", movement=" + movement +
                ", fhBaseline=" + fhBaseline +
                ", amplitudeVariation=" + amplitudeVariation +
                ", cyclicVariation=" + cyclicVariation +
                ", accelerate=" + accelerate +
                ", smallAcceleration=" + smallAcceleration +
                ", slowDown=" + slowDown +
                ", svd=" + svd +
                ", mvd=" + mvd +
                ", totalScore=" + totalScore +
                ", pregnancyDays=" + pregnancyDays +
                ", fhAvg=" + fhAvg +
                ", startTimestamp=" + startTimestamp +
                ", endTimestamp=" + endTimestamp +
                ", userId='" + userId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", movementData='" + movementData + '\'' +
                ", voiceUrl='" + voiceUrl + '\'' +
                ", dataUrl='" + dataUrl + '\'' +
                ", niu7Token='" + niu7Token + '\'' +
                ", uuid='" + uuid + '\'' +
                ", progress='" + progress + '\'' +
                ", progress_size='" + progress_size + '\'' +
                '}';
    }
}
