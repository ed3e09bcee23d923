/*
 * Wraps a list of KeyGrant records under the key data, together with BaseResponse's status fields.
 */
package app.lock.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KeyGrantListResponse extends BaseResponse {

  /**
   * Null, not empty, when the reply has no data key.
   */
  @Expose
  @SerializedName("data") private List<app.lock.api.KeyGrant> data = null;

  public List<app.lock.api.KeyGrant> getData() {
    return data;
  }

  public void setData(List<app.lock.api.KeyGrant> data) {
    this.data = data;
  }

}
