/*
 * Holds a tail, a description and a key, all set in the constructor and only read back; toString
 * joins the tail and the description with one space.
 */
package com.callazo.data;

public class SavvyAircraft {
    private String tail;
    private String description;
    private String key;

    public SavvyAircraft(String tail, String description, String key) {
        this.tail = tail;
        this.description = description;
        this.key = key;
    }

    public String getTail() {
        return tail;
    }

    public String getDescription() {
        return description;
    }

    public String getKey() {
        return key;
    }

    public String toString() {
        return tail + " " + description;
    }
}
