package com.callazo.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.callazo.Utilities.R;
import com.callazo.content.About;
import com.callazo.content.MenuEntry;
import com.callazo.view.CJActivity;
import com.callazo.view.CJKeyboardView;

/**
 * The example's main screen: a CJActivity with the drawer (the gallery, the wizard and About), a
 * temperature field and the on-screen keyboard. About shows first once per new version.
 */
public class ExampleActivity extends CJActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example_main);
        toolBar = findViewById(R.id.toolbar);
        addDrawer();
        MenuEntry screens = new MenuEntry("Screens");
        screens.add(new Starter("Gallery", ExampleGallery.class));
        screens.add(new Starter("Wizard", ExampleWizard.class));
        getDrawerContent().add(screens);
        getDrawerContent().add(new Starter("About", About.class));
        ((CJKeyboardView) findViewById(R.id.example_keyboard)).attach(this, findViewById(R.id.example_content));
        About.showIfNew(this);
    }

    /**
     * A drawer entry that opens a screen, handing it the entry's name as the gallery to show.
     */
    static class Starter extends MenuEntry {
        private final Class<? extends Activity> screen;

        Starter(String label, Class<? extends Activity> screen) {
            super(label);
            this.screen = screen;
        }

        @Override
        public boolean invoke(CJActivity activity) {
            activity.startActivity(new Intent(activity, screen).putExtra("article", toString()));
            return true;
        }
    }
}
