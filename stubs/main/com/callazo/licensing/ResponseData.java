/*
 * Stand-in for the licence-check library's ResponseData (outside code, served by no registry):
 * what a licensed answer carries.
 */
package com.callazo.licensing;

public class ResponseData {
    public String userId;
}
