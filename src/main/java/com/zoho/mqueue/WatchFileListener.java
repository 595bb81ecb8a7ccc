package com.zoho.mqueue;

/**
 * Told by WatchFile when the watched file is created or deleted.
 */
public interface WatchFileListener {

    void onCreate();

    void onDelete();
}
