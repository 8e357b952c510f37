package com.callazo.graphics;

/**
 * An image of the platform, drawn by a GraphicsContext.
 */
public interface CImage {
}
