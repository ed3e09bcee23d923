/*
 * Maps one key-grant record from JSON: who granted it and to whom, an OAC string with its id and
 * type, a reason, start and end times and a timestamp. Gson fills the fields by their
 * @SerializedName keys and reads the nested granter and grantee objects into their own types. It
 * does not extend BaseResponse, so it carries no success or error fields.
 */
package app.lock.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KeyGrant {

  /**
   * Times here are Integer, so values above 2,147,483,647 cannot be read into them; OacSchedule
   * holds its start and end times as Long, and changing one class does not change the other.
   */
  @Expose
  @SerializedName("endTime") private Integer endTime;
  @Expose
  @SerializedName("grantedBy") private app.lock.api.Granter grantedBy;
  @Expose
  @SerializedName("grantedTo") private app.lock.api.Grantee grantedTo;
  /**
   * The keys OAC, OACId and OACType are uppercase and are matched case-sensitively.
   */
  @Expose
  @SerializedName("OAC") private String oAC;
  @Expose
  @SerializedName("OACId") private Integer oACId;
  @Expose
  @SerializedName("OACType") private Integer oACType;
  @Expose
  @SerializedName("reason") private String reason;
  @Expose
  @SerializedName("startTime") private Integer startTime;
  @Expose
  @SerializedName("timestamp") private Integer timestamp;

  public Integer getEndTime() {
    return endTime;
  }

  public void setEndTime(Integer endTime) {
    this.endTime = endTime;
  }

  public app.lock.api.Granter getGrantedBy() {
    return grantedBy;
  }

  public void setGrantedBy(app.lock.api.Granter grantedBy) {
    this.grantedBy = grantedBy;
  }

  public app.lock.api.Grantee getGrantedTo() {
    return grantedTo;
  }

  public void setGrantedTo(app.lock.api.Grantee grantedTo) {
    this.grantedTo = grantedTo;
  }

  public String getOAC() {
    return oAC;
  }

  public void setOAC(String oAC) {
    this.oAC = oAC;
  }

  public Integer getOACId() {
    return oACId;
  }

  public void setOACId(Integer oACId) {
    this.oACId = oACId;
  }

  public Integer getOACType() {
    return oACType;
  }

  public void setOACType(Integer oACType) {
    this.oACType = oACType;
  }

  public String getReason() {
    return reason;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }

  public Integer getStartTime() {
    return startTime;
  }

  public void setStartTime(Integer startTime) {
    this.startTime = startTime;
  }

  public Integer getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Integer timestamp) {
    this.timestamp = timestamp;
  }

}
