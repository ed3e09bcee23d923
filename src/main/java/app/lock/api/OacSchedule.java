/*
 * Maps an OAC schedule reply: the OAC string, its id and type, and a start and end time. It also
 * carries the success, error and flag fields it inherits from BaseResponse. Gson reaches the
 * uppercase field names through their @SerializedName keys.
 */
package app.lock.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.lock.api.response.BaseResponse;

public class OacSchedule extends BaseResponse {

  @Expose
  @SerializedName("OAC") private String OAC;
  @Expose
  @SerializedName("OACId") private Integer OACId;
  @Expose
  @SerializedName("OACType") private Integer OACType;
  /**
   * Both times are Long, so values beyond the Integer range still parse.
   */
  @Expose
  @SerializedName("endTime") private Long endTime;
  @Expose
  @SerializedName("startTime") private Long startTime;

  public Long getEndTime() {
    return endTime;
  }

  public void setEndTime(Long endTime) {
    this.endTime = endTime;
  }

  public String getOAC() {
    return OAC;
  }

  public void setOAC(String OAC) {
    this.OAC = OAC;
  }

  public Integer getOACId() {
    return OACId;
  }

  public void setOACId(Integer OACId) {
    this.OACId = OACId;
  }

  public Integer getOACType() {
    return OACType;
  }

  public void setOACType(Integer OACType) {
    this.OACType = OACType;
  }

  public Long getStartTime() {
    return startTime;
  }

  public void setStartTime(Long startTime) {
    this.startTime = startTime;
  }
}
