package com.callazo.logging;

/**
 * Destination for outbound log
 */
public interface Destination {
    /**
     * Send a message on the destination channel
     */
    void sendMessage(String tag, String buffer);

    String retrieveMessages(int totalReadTime);
    void close();
}
