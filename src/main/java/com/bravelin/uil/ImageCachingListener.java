package com.bravelin.uil;

@SuppressWarnings("unused")
public interface ImageCachingListener {

    /** Is called when cacheing operation succesfully completed */
    void onCachingComplete(String uri);

    /**
     * Called when the download or the disk save fails, including when an exception is thrown.
     */
    void onCachingFailed(String uri);
}
