/*
 * Lets a callback resend its request once a new access token is stored.
 */
package app.network.client;

public interface TokenRefreshListener {
    void onTokenRefreshed();
}
