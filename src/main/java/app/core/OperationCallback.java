package app.core;

public interface OperationCallback {

    void onStart2();
    void onFinish();

    /**
     * Reports the upload percent of the current image, and which image of how many it is.
     */
    void onProgress(int currentImage, int totalImages, int percent);

    void onError(int error, String message) ;
}
