/*
 * An empty subclass: Gson fills just the BaseResponse status fields.
 */
package app.lock.api.response;

public class ResetPasswordResponse extends BaseResponse {

}
