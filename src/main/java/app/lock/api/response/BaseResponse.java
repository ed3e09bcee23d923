/*
 * Holds the status fields that many reply types here extend: a success flag, an error message, and
 * flags for an expired access token and a restricted device.
 */
package app.lock.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResponse {

  /**
   * Gson keeps these initial values when a key is absent, so a reply with no flags reads as
   * success true, ATExpired false and deviceRestricted false; an explicit JSON null still sets
   * null.
   */
  @Expose
  @SerializedName("ATExpired") private Boolean ATExpired = false;
  @Expose
  @SerializedName("deviceRestricted") private Boolean deviceRestricted = false;
  @Expose
  @SerializedName("error") private String error;
  @Expose
  @SerializedName("success") private Boolean success = true;

  public Boolean getATExpired() {
    return ATExpired;
  }

  public void setATExpired(Boolean ATExpired) {
    this.ATExpired = ATExpired;
  }

  public Boolean getDeviceRestricted() {
    return deviceRestricted;
  }

  public void setDeviceRestricted(Boolean deviceRestricted) {
    this.deviceRestricted = deviceRestricted;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public Boolean getSuccess() {
    return success;
  }

  public void setSuccess(Boolean success) {
    this.success = success;
  }
}
