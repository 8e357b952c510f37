package com.callazo.example;

import android.content.Context;

import com.callazo.license.UseManager;

import java.util.Collections;

/**
 * The example's licence, trial and purchase manager: a 72-hour trial, unlocked by the product
 * "unlock".
 */
public class ExampleLicensor extends UseManager {
    static {
        SALT = new byte[]{12, -7, 33, 101, -64, 5, 88, -12, 47, 0, -99, 21, 64, -3, 77, 9, -41, 18, 120, -6};
        BASE64_PUBLIC_KEY = "EXAMPLE_PUBLIC_KEY_PLACEHOLDER";
    }

    public ExampleLicensor(Context context) {
        super(context, 72, Collections.singletonList("unlock"));
    }
}
