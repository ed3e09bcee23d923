/*
 * Maps a JSON reply that bundles per-platform app versions, a success flag, a timestamp and a list
 * of Membership records; Gson fills each field by its @SerializedName key.
 */
package app.lock.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppInfoResponse {

  @Expose
  @SerializedName("appVersions") private app.lock.api.response.PlatformVersions appVersions;
  /**
   * This class does not extend BaseResponse, so this flag has no default and stays null when the
   * key is missing.
   */
  @Expose
  @SerializedName("success") private Boolean success;
  @Expose
  @SerializedName("timestamp") private Integer timestamp;
  /**
   * Starts as null, so a reply without a data key gives null from getData rather than an empty
   * list.
   */
  @Expose
  @SerializedName("data") private List<app.lock.api.response.Membership> data = null;

  public app.lock.api.response.PlatformVersions getAppVersions() {
    return appVersions;
  }

  public void setAppVersions(app.lock.api.response.PlatformVersions appVersions) {
    this.appVersions = appVersions;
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

  public List<app.lock.api.response.Membership> getData() {
    return data;
  }

  public void setData(List<app.lock.api.response.Membership> data) {
    this.data = data;
  }

}
