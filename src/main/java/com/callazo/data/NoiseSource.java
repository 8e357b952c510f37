package com.callazo.data;

// Noise data source interface
public interface NoiseSource {
    /**
     * Implementations supply the value. Nothing here fixes its range or unit.
     */
    float getNoise();
}
