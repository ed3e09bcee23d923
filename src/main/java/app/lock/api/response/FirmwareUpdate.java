/*
 * Maps a firmware-update reply: whether an update is needed, the version to update to, and an app
 * URL and a bootloader URL. These sit on top of BaseResponse's status fields.
 */
package app.lock.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FirmwareUpdate extends BaseResponse {

  @Expose
  @SerializedName("updateTo") private String updateTo;
  /**
   * Defaults to false, so a reply without updateNeeded reads as no update; the two URLs stay null
   * when absent.
   */
  @Expose
  @SerializedName("updateNeeded") private Boolean updateNeeded = false;
  @Expose
  @SerializedName("appUrl") private String appUrl = null;
  @Expose
  @SerializedName("bootloaderUrl") private String bootloaderUrl = null;

  public String getAppUrl() {
    return appUrl;
  }

  public void setAppUrl(String appUrl) {
    this.appUrl = appUrl;
  }

  public String getBootloaderUrl() {
    return bootloaderUrl;
  }

  public void setBootloaderUrl(String bootloaderUrl) {
    this.bootloaderUrl = bootloaderUrl;
  }

  public Boolean getUpdateNeeded() {
    return updateNeeded;
  }

  public void setUpdateNeeded(Boolean updateNeeded) {
    this.updateNeeded = updateNeeded;
  }

  public String getUpdateTo() {
    return updateTo;
  }

  public void setUpdateTo(String updateTo) {
    this.updateTo = updateTo;
  }

}
