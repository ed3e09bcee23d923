/*
 * Adds a token string to BaseResponse; its JSON key is the field name AT.
 */
package app.lock.api.response;

public class AccessToken extends BaseResponse {

  private String AT;

  public String getAT() {
    return AT;
  }

  public void setAT(String AT) {
    this.AT = AT;
  }
}
