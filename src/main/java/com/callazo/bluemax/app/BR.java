/*
 * Declares one int constant, _all, set to zero, and nothing else.
 */
package com.callazo.bluemax.app;

@SuppressWarnings("unused")
public class BR {
        public final static int _all = 0;
}
