/*
 * Maps a reply describing one lock and a key for it: ids, names and MAC strings, key and lock data
 * strings, an electricQuantity number, dates, feature and special values, and a nested
 * LockVersion. Gson fills every field by its @SerializedName key, and the getters and setters only
 * pass values through. It does not extend BaseResponse, so its own success and timestamp have no
 * defaults.
 */
package app.lock.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LockInfo {

  /**
   * date, endDate, startDate, keyId, lockId and specialValue are Long and are null when their key
   * is absent, so unboxing them into long without a check throws NullPointerException.
   */
  @Expose
  @SerializedName("date") private Long date;
  /**
   * Integer, so this reads as null rather than zero when the reply leaves it out.
   */
  @Expose
  @SerializedName("electricQuantity") private Integer electricQuantity;
  @Expose
  @SerializedName("endDate") private Long endDate;
  /**
   * Kept as the raw string from the reply; no parsing happens here.
   */
  @Expose
  @SerializedName("featureValue") private String featureValue;
  @Expose
  @SerializedName("keyId") private Long keyId;
  @Expose
  @SerializedName("keyStatus") private String keyStatus;
  @Expose
  @SerializedName("keyboardPwdVersion") private Integer keyboardPwdVersion;
  @Expose
  @SerializedName("lockAlias") private String lockAlias;
  /**
   * lockData, lockKey and secretKey are stored exactly as received and only passed through by
   * their accessors.
   */
  @Expose
  @SerializedName("lockData") private String lockData;
  @Expose
  @SerializedName("lockId") private Long lockId;
  @Expose
  @SerializedName("lockKey") private String lockKey;
  /**
   * lockMac and the uppercase MAC below are separate keys read into separate fields; neither is
   * filled from the other.
   */
  @Expose
  @SerializedName("lockMac") private String lockMac;
  /**
   * lockAlias, lockName and name are likewise three independent keys.
   */
  @Expose
  @SerializedName("lockName") private String lockName;
  @Expose
  @SerializedName("lockType") private String lockType;
  /**
   * Parsed as a nested object; LockVersion.toString turns it back into a JSON string with the same
   * key names.
   */
  @Expose
  @SerializedName("lockVersion") private app.lock.api.response.LockVersion lockVersion;
  @Expose
  @SerializedName("MAC") private String mAC;
  @Expose
  @SerializedName("name") private String name;
  /**
   * An Integer, not a Boolean, so callers compare the number the reply sends.
   */
  @Expose
  @SerializedName("remoteEnable") private Integer remoteEnable;
  @Expose
  @SerializedName("secretKey") private String secretKey;
  @Expose
  @SerializedName("specialValue") private Long specialValue;
  @Expose
  @SerializedName("startDate") private Long startDate;
  /**
   * Unlike BaseResponse, there is no default here, so a missing success key gives null;
   * Boolean.TRUE.equals(getSuccess()) tests it without unboxing.
   */
  @Expose
  @SerializedName("success") private Boolean success;
  /**
   * Integer, so values above 2,147,483,647 cannot be read into it.
   */
  @Expose
  @SerializedName("timestamp") private Integer timestamp;

  public Long getDate() {
    return date;
  }

  public void setDate(Long date) {
    this.date = date;
  }

  public Integer getElectricQuantity() {
    return electricQuantity;
  }

  public void setElectricQuantity(Integer electricQuantity) {
    this.electricQuantity = electricQuantity;
  }

  public Long getEndDate() {
    return endDate;
  }

  public void setEndDate(Long endDate) {
    this.endDate = endDate;
  }

  public String getFeatureValue() {
    return featureValue;
  }

  public void setFeatureValue(String featureValue) {
    this.featureValue = featureValue;
  }

  public Long getKeyId() {
    return keyId;
  }

  public void setKeyId(Long keyId) {
    this.keyId = keyId;
  }

  public String getKeyStatus() {
    return keyStatus;
  }

  public void setKeyStatus(String keyStatus) {
    this.keyStatus = keyStatus;
  }

  public Integer getKeyboardPwdVersion() {
    return keyboardPwdVersion;
  }

  public void setKeyboardPwdVersion(Integer keyboardPwdVersion) {
    this.keyboardPwdVersion = keyboardPwdVersion;
  }

  public String getLockAlias() {
    return lockAlias;
  }

  public void setLockAlias(String lockAlias) {
    this.lockAlias = lockAlias;
  }

  public String getLockData() {
    return lockData;
  }

  public void setLockData(String lockData) {
    this.lockData = lockData;
  }

  public Long getLockId() {
    return lockId;
  }

  public void setLockId(Long lockId) {
    this.lockId = lockId;
  }

  public String getLockKey() {
    return lockKey;
  }

  public void setLockKey(String lockKey) {
    this.lockKey = lockKey;
  }

  public String getLockMac() {
    return lockMac;
  }

  public void setLockMac(String lockMac) {
    this.lockMac = lockMac;
  }

  public String getLockName() {
    return lockName;
  }

  public void setLockName(String lockName) {
    this.lockName = lockName;
  }

  public String getLockType() {
    return lockType;
  }

  public void setLockType(String lockType) {
    this.lockType = lockType;
  }

  public app.lock.api.response.LockVersion getLockVersion() {
    return lockVersion;
  }

  public void setLockVersion(app.lock.api.response.LockVersion lockVersion) {
    this.lockVersion = lockVersion;
  }

  public String getMAC() {
    return mAC;
  }

  public void setMAC(String mAC) {
    this.mAC = mAC;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Integer getRemoteEnable() {
    return remoteEnable;
  }

  public void setRemoteEnable(Integer remoteEnable) {
    this.remoteEnable = remoteEnable;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  public Long getSpecialValue() {
    return specialValue;
  }

  public void setSpecialValue(Long specialValue) {
    this.specialValue = specialValue;
  }

  public Long getStartDate() {
    return startDate;
  }

  public void setStartDate(Long startDate) {
    this.startDate = startDate;
  }

  public Boolean getSuccess() {
    return success;
  }

  public void setSuccess(Boolean success) {
    this.success = success;
  }

  public Integer getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Integer timestamp) {
    this.timestamp = timestamp;
  }

}
