/*
 * Maps a user-account reply: names, mobile number, user and platform ids, and two token strings
 * under the keys AT and RT, on top of BaseResponse's status fields. Gson fills them by
 * @SerializedName, and the accessors only pass values through.
 */
package app.lock.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserInfo extends BaseResponse {

  /**
   * The key is uppercase AT while the field is aT; getAT and setAT follow the key's spelling, and
   * RT below works the same way.
   */
  @Expose
  @SerializedName("AT") private String aT;
  @Expose
  @SerializedName("firstName") private String firstName;
  @Expose
  @SerializedName("lastName") private String lastName;
  @Expose
  @SerializedName("mobileNo") private String mobileNo;
  /**
   * platformUID and userId are Integer and stay null when their keys are missing.
   */
  @Expose
  @SerializedName("platformUID") private Integer platformUID;
  @Expose
  @SerializedName("RT") private String rT;
  @Expose
  @SerializedName("userId") private Integer userId;

  public String getAT() {
    return aT;
  }

  public void setAT(String aT) {
    this.aT = aT;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getMobileNo() {
    return mobileNo;
  }

  public void setMobileNo(String mobileNo) {
    this.mobileNo = mobileNo;
  }

  public Integer getPlatformUID() {
    return platformUID;
  }

  public void setPlatformUID(Integer platformUID) {
    this.platformUID = platformUID;
  }

  public String getRT() {
    return rT;
  }

  public void setRT(String rT) {
    this.rT = rT;
  }

  public Integer getUserId() {
    return userId;
  }

  public void setUserId(Integer userId) {
    this.userId = userId;
  }

}
