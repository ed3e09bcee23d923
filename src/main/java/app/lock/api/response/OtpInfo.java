/*
 * Carries an OTP, an OAC and an end time, all as strings, plus BaseResponse's fields. Without
 * @SerializedName, Gson reads each one under its field name as written.
 */
package app.lock.api.response;

public class OtpInfo extends BaseResponse {

  private String endTime;
  private String OAC;
  private String OTP;

  public String getEndTime() {
    return endTime;
  }

  public void setEndTime(String endTime) {
    this.endTime = endTime;
  }

  public String getOAC() {
    return OAC;
  }

  public void setOAC(String OAC) {
    this.OAC = OAC;
  }

  public String getOTP() {
    return OTP;
  }

  public void setOTP(String OTP) {
    this.OTP = OTP;
  }

}
