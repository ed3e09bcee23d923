package app.network.client;

public interface ErrorListener {

    /**
     * @param error        error code:
     *                     1   error or timeout during request or response processing
     *                     2   no active internet connection
     *                     6   the api considers this request an error and has sent a reason
     *                     8   The user is locked out for this request due to device restrictions
     *                     9   The access token could not be refreshed
     * @param requestCode  request code sent at the time of request
     */
    void onError(int error, int requestCode, String message);

    /**
     * For request code 9, BaseCallback casts data to AccessToken, so that code must carry only
     * refresh results.
     */
    void onSuccess(Object data, int requestCode);
}
