package app.listeners;

/**
 * Delivers one string, and failures come through the inherited onResult.
 */
public interface TitleListener extends ResultListener {
    void onTitle(String str);
}
