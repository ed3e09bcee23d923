/*
 * Holds one platform's versionCode and forceUpdate flag alongside BaseResponse's status fields.
 * PlatformVersions nests it under ANDROID, and both values stay null when their keys are absent.
 */
package app.lock.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppVersion extends BaseResponse {

  @Expose
  @SerializedName("forceUpdate") private Boolean forceUpdate;
  @Expose
  @SerializedName("versionCode") private Integer versionCode;

  public Boolean getForceUpdate() {
    return forceUpdate;
  }

  public void setForceUpdate(Boolean forceUpdate) {
    this.forceUpdate = forceUpdate;
  }

  public Integer getVersionCode() {
    return versionCode;
  }

  public void setVersionCode(Integer versionCode) {
    this.versionCode = versionCode;
  }

}
