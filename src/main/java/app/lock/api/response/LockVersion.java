/*
 * Maps a lock's version record of five integers (group id, org id, protocol type, protocol version
 * and scene) and renders it back to a JSON string. The TAG constants serve both as Gson's
 * @SerializedName keys and as the keys toString writes. Renaming one constant therefore changes
 * both the parsed and the written key together.
 */
package app.lock.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import services.singularity.smartlock.utils.AppUtils;

public class LockVersion {

  private static final String TAG_PROTOCOL_TYPE = "protocolType";
  private static final String TAG_PROTOCOL_VERSION = "protocolVersion";
  private static final String TAG_GROUP_ID = "groupId";
  private static final String TAG_ORG_ID = "orgId";
  private static final String TAG_SCENE = "scene";

  @Expose
  @SerializedName(TAG_GROUP_ID) private Integer groupId;
  @Expose
  @SerializedName(TAG_ORG_ID) private Integer orgId;
  @Expose
  @SerializedName(TAG_PROTOCOL_TYPE) private Integer protocolType;
  @Expose
  @SerializedName(TAG_PROTOCOL_VERSION) private Integer protocolVersion;
  @Expose
  @SerializedName(TAG_SCENE) private Integer scene;

  public Integer getGroupId() {
    return groupId;
  }

  public void setGroupId(Integer groupId) {
    this.groupId = groupId;
  }

  public Integer getOrgId() {
    return orgId;
  }

  public void setOrgId(Integer orgId) {
    this.orgId = orgId;
  }

  public Integer getProtocolType() {
    return protocolType;
  }

  public void setProtocolType(Integer protocolType) {
    this.protocolType = protocolType;
  }

  public Integer getProtocolVersion() {
    return protocolVersion;
  }

  public void setProtocolVersion(Integer protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  public Integer getScene() {
    return scene;
  }

  public void setScene(Integer scene) {
    this.scene = scene;
  }

  /**
   * Each getter returns an Integer, which selects JSONObject.put(String, Object), and a null value
   * removes the key. For example, with groupId 3 and the rest null, the result is {"groupId":3}.
   */
  @Override public String toString() {
    JSONObject parser = new JSONObject();
    try {
      parser.put(TAG_GROUP_ID, this.getGroupId());
      parser.put(TAG_PROTOCOL_VERSION, this.getProtocolVersion());
      parser.put(TAG_PROTOCOL_TYPE, this.getProtocolType());
      parser.put(TAG_ORG_ID, this.getOrgId());
      parser.put(TAG_SCENE, this.getScene());
      return parser.toString();
    } catch (JSONException e) {
      // On failure the message is logged and an empty string is returned instead of partial JSON.
      AppUtils.logDebug("JSONException while parsing lock version string");
    }
    return "";
  }
}
