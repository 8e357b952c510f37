/*
 * Shows the library's wizard with the example_wizard layout, and sets its header text once that
 * layout is in place.
 */
package com.callazo.example;

import android.os.Bundle;

import com.callazo.Utilities.R;
import com.callazo.appframework.Wizard;

/**
 * The example's three-step wizard.
 */
public class ExampleWizard extends Wizard {
    @Override
    public void onCreate(Bundle icicle) {
        onCreate(icicle, R.layout.example_wizard);
        headerText.setText("Set up");
    }
}
