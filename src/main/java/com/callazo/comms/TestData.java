package com.callazo.comms;

/**
 * The update server's answer to a serial-number report; its fields are not read here.
 */
public class TestData {
}
