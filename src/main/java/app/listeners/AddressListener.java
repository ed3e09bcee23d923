package app.listeners;

/**
 * Delivers one string, and failures come through the inherited onResult.
 */
public interface AddressListener extends ResultListener {
    void onAddress(String str);
}
