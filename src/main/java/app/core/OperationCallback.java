package app.core;

public interface OperationCallback {

    void onStart2();
    void onFinish();

    /**
     * Reports a state together with the current and total image counts.
     */
    void onProgress(int state, int totalImages, int currentImage);

    void onError(int error, String message) ;
}
