/*
 * Stand-in for the licence-check library's Policy (outside code, served by no registry): decides
 * from the licence service's last response (256 licensed, 291 retry, 561 not licensed).
 */
package com.callazo.licensing;

public interface Policy {
    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();
}
