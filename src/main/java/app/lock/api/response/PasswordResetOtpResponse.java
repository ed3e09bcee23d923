/*
 * Adds no fields; only BaseResponse's success, error and flag fields apply.
 */
package app.lock.api.response;

public class PasswordResetOtpResponse extends BaseResponse {

}
