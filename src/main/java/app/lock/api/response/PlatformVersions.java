package app.lock.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Holds the Android version entry under the key ANDROID, read as an AppVersion; getANDROID returns
 * null when the reply lacks that key.
 */
public class PlatformVersions extends BaseResponse {

  @Expose
  @SerializedName("ANDROID") private app.lock.api.response.AppVersion android;

  public app.lock.api.response.AppVersion getANDROID() {
    return android;
  }

  public void setANDROID(app.lock.api.response.AppVersion android) {
    this.android = android;
  }

}
