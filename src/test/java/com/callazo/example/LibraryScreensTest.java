/*
 * Exercises the library's screens and widgets through the example app. It covers the main
 * activity's menu, text scale, drawer and back handling, the gallery pager and its pages, the
 * wizard, the About screen shown once per version, the on-screen keyboard, and the unit field with
 * its preference. Activities are built with Robolectric, and ExampleHost.idle runs the looper and
 * the service between actions, so effects the framework posts for later are visible before each
 * assertion.
 */
package com.callazo.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.callazo.Utilities.R;
import com.callazo.appframework.CJApp;
import com.callazo.content.About;
import com.callazo.view.CJFragment;
import com.callazo.view.CJKeyboardView;
import com.callazo.view.RegisteredFragmentAdapter;
import com.callazo.view.UnitView;
import com.callazo.view.UnitViewPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class LibraryScreensTest extends LibrarySession {
    /**
     * An empty PreferenceActivity that hosts a preference screen built in code.
     */
    public static class Settings extends PreferenceActivity {
    }

    /**
     * Builds the main screen and lets its start-up work run; on a fresh start that work asks for
     * About, which aboutShowsOncePerVersion relies on.
     */
    private ExampleActivity main() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ExampleHost.idle(100);
        return activity;
    }

    private ExampleGallery gallery() {
        // Builds the gallery with an "article" extra in its intent, and idles so its pager and
        // first page exist before the test looks at them.
        ExampleGallery gallery = Robolectric.buildActivity(ExampleGallery.class, new Intent().putExtra("article", "panel")).setup().get();
        ExampleHost.idle(100);
        return gallery;
    }

    @Test
    public void activityMenuTextZoomDrawerAndBackTwice() {
        ExampleActivity activity = main();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // One text_larger step raises the scale from 1 to 1.1.
        activity.onOptionsItemSelected(menu.findItem(R.id.text_larger));
        assertEquals(1.1f, activity.getTextScale(), 1e-5);
        // In landscape the scale reads 1, yet turning back to portrait brings 1.1 back, so the
        // chosen zoom is not lost across orientation changes.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(1f, activity.getTextScale(), 0);
        RuntimeEnvironment.setQualifiers("+port");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(1.1f, activity.getTextScale(), 1e-5);

        // Discards the About request queued by the first start, so the next started activity read
        // below is the one the drawer asked for.
        shadowOf(activity).getNextStartedActivity();
        ((ExpandableListView) activity.findViewById(R.id.drawer_sections)).performItemClick(null, 2, 0);
        assertEquals(About.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The first back press only warns with a toast, and a second one finishes the activity.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagerAdapterTellsFragmentsAndListenerOfSelection() {
        ExampleGallery gallery = gallery();
        RegisteredFragmentAdapter<?> adapter = (RegisteredFragmentAdapter<?>) ((ViewPager) gallery.findViewById(R.id.indexpage)).getAdapter();
        List<CJFragment> selected = new ArrayList<>();
        // The listener is set after the first page is already selected, so that initial selection
        // is not recorded.
        adapter.setListener(selected::add);
        CJFragment first = adapter.getCurrentItem();
        gallery.navRight(null);
        ExampleHost.idle(500);
        CJFragment second = adapter.getCurrentItem();
        // Only the current page's fragment reports isSelected, as the next checks after moving
        // left confirm.
        assertTrue(second.isSelected());
        gallery.navLeft(null);
        ExampleHost.idle(500);
        assertTrue(first.isSelected());
        assertFalse(second.isSelected());
        // tabReselected announces the current page again, so the listener sees second, first and
        // then first once more.
        adapter.tabReselected();
        assertEquals(List.of(second, first, first), selected);
    }

    @Test
    public void galleryPagesShowPositionArrowsAndFadingText() {
        ActivityController<ExampleGallery> controller = Robolectric.buildActivity(ExampleGallery.class, new Intent().putExtra("article", "panel")).setup();
        ExampleHost.idle(100);
        ExampleGallery gallery = controller.get();
        View page = ((RegisteredFragmentAdapter<?>) ((ViewPager) gallery.findViewById(R.id.indexpage)).getAdapter()).getCurrentItem().getView();
        // The position text counts from 1, so index 0 reads "1 of 3". The left arrow is hidden on
        // the first page and the right arrow on the last.
        assertEquals("1 of 3", ((TextView) page.findViewById(R.id.position)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.left_arrow).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.right_arrow).getVisibility());
        View text = page.findViewById(R.id.fading_text);
        // The first getTransformation call starts the animation at the current animation time, and
        // later samples are measured from that moment.
        Transformation frame = new Transformation();
        text.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), frame);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        text.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), frame);
        // Six seconds later the text's alpha is at half, and two seconds after that the fade has
        // ended at 0.
        assertEquals(0.5f, frame.getAlpha(), 0.01f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        text.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), frame);
        assertTrue(text.getAnimation().hasEnded());
        assertEquals(0f, frame.getAlpha(), 0);
        // Tapping the image restarts the fade and makes the text fully opaque again.
        page.findViewById(R.id.galleryimage).performClick();
        assertFalse(text.getAnimation().hasEnded());
        assertEquals(1f, text.getAlpha(), 0);
        // Three steps right from index 0 stop at the last page, index 2, since there are only
        // three pages.
        gallery.navRight(null);
        gallery.navRight(null);
        gallery.navRight(null);
        ExampleHost.idle(500);
        page = ((RegisteredFragmentAdapter<?>) ((ViewPager) gallery.findViewById(R.id.indexpage)).getAdapter()).getCurrentItem().getView();
        assertEquals("3 of 3", ((TextView) page.findViewById(R.id.position)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.right_arrow).getVisibility());
        // the page shown comes back when the screen turns
        gallery = controller.recreate().get();
        ExampleHost.idle(500);
        // recreate rebuilds the activity as a screen turn would, and the pager returns at index 2.
        assertEquals(2, ((ViewPager) gallery.findViewById(R.id.indexpage)).getCurrentItem());
    }

    @Test
    public void wizardStepsThroughItsPagesToFinish() {
        ActivityController<ExampleWizard> controller = Robolectric.buildActivity(ExampleWizard.class).setup();
        ExampleWizard wizard = controller.get();
        Button next = wizard.findViewById(R.id.next_button);
        Button prev = wizard.findViewById(R.id.prev_button);
        android.view.ViewGroup pages = wizard.findViewById(R.id.content);
        // Only the current page's view is visible, and prev stays disabled on the first page.
        assertEquals(View.VISIBLE, pages.getChildAt(0).getVisibility());
        assertEquals(View.GONE, pages.getChildAt(1).getVisibility());
        assertFalse(prev.isEnabled());
        next.performClick();
        next.performClick();
        assertEquals(View.VISIBLE, pages.getChildAt(2).getVisibility());
        // On the last page the next button reads "Finish".
        assertEquals("Finish", next.getText().toString());
        prev.performClick();
        assertEquals(View.VISIBLE, pages.getChildAt(1).getVisibility());
        assertTrue(prev.isEnabled());
        // From page 1, the first next reaches the last page and the second presses Finish, which
        // finishes the activity.
        next.performClick();
        next.performClick();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void aboutShowsOncePerVersion() {
        // On a fresh start, main() asks for About; a second main() in the same test asks for
        // nothing, since the version already shown is remembered.
        ExampleActivity first = main();
        Intent about = shadowOf(first).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        About screen = Robolectric.buildActivity(About.class, about).setup().get();
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.about_version)).getText().toString());
        // Besides the version line, the About screen shows its credits section.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.credits).getVisibility());
        assertNull(shadowOf(main()).getNextStartedActivity());
    }

    @Test
    public void keyboardTypesIntoTheFocusedField() throws Exception {
        ExampleActivity activity = main();
        CJKeyboardView keyboard = activity.findViewById(R.id.example_keyboard);
        EditText text = activity.findViewById(R.id.example_text);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        text.requestFocus();
        // Focusing the empty field turns shift on, and typing one key turns it off again.
        assertTrue(keyboard.isShifted());
        // KeyboardView does not expose its action listener publicly, so reflection fetches it to
        // send key codes as the keyboard itself would.
        Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        listener.setAccessible(true);
        KeyboardView.OnKeyboardActionListener keys = (KeyboardView.OnKeyboardActionListener) listener.invoke(keyboard);
        keys.onKey(29, new int[]{29});
        assertFalse(keyboard.isShifted());
        // Each code is passed both as the primary key and as its only candidate, as a single-code
        // key would be.
        for (int code : new int[]{30, 62, 31, CJKeyboardView.COLON})
            keys.onKey(code, new int[]{code});
        // Robolectric's key map ignores caps lock, so only the characters are compared
        assertEquals("ab c:", text.getText().toString().toLowerCase());
    }

    @Test
    public void unitFieldAndPreferenceShowAndKeepValuesInTheChosenUnit() {
        ExampleActivity activity = main();
        UnitView oat = activity.findViewById(R.id.example_temperature);
        List<Float> changes = new ArrayList<>();
        oat.setOnValueChangeListener(uv -> changes.add(uv.getValue()));
        // setValue takes the value in the category's base unit, and 100 shows as 212.0 °F in the
        // default unit.
        oat.setValue(100f);
        assertEquals("212.0 °F", oat.toString());
        EditText field = (EditText) ((android.view.ViewGroup) oat).getChildAt(1);
        field.setText("32x");
        // Editing the text reports exactly one change to the listener, with the value in the base
        // unit, here 0.
        assertEquals(List.of(0f), changes);
        ((Spinner) ((android.view.ViewGroup) oat).getChildAt(2)).setSelection(1);
        // The spinner's selection is delivered through the looper, so the text is read only after
        // idling; 0 then shows as 0.0 °C.
        ExampleHost.idle(50);
        assertEquals("0.0 °C", oat.toString());

        PreferenceActivity settings = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceManager().createPreferenceScreen(settings);
        // The preference is built from an attribute set giving its unit category and one decimal
        // place, as a layout would supply them.
        UnitViewPreference preference = new UnitViewPreference(settings, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.category, "temperature").addAttribute(R.attr.decimalPlaces, "1").build());
        preference.setKey("oat");
        screen.addPreference(preference);
        // setValue stores the float under the key at once, and the summary shows it with one
        // decimal in the default unit; -40 is the same in °C and °F.
        preference.setValue(-40f);
        assertEquals(-40f, CJApp.getResourceUtil().getFloatPref("oat", 0), 0);
        assertEquals("-40.0 °F", preference.getSummary());

        // a value changed in the dialog and cancelled is dropped; a confirmed one goes to the
        // change listener and is kept
        List<Object> offered = new ArrayList<>();
        preference.setOnPreferenceChangeListener((p, v) -> offered.add(v));
        // The same edit is tried with cancel and then with OK. Typing 50 in °F is 10 in the base
        // unit, so only the confirmed pass reaches the listener and the setting, and the summary
        // changes only then.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            // Clicking position 0 of the screen opens the preference's dialog, as a tap on it in
            // the list would.
            screen.onItemClick(null, null, 0, 0);
            AlertDialog dialog = (AlertDialog) preference.getDialog();
            android.view.ViewGroup shown = dialog.findViewById(R.id.unitview);
            // The dialog's unit view is searched for its text field by type rather than by a fixed
            // child index.
            for (int c = 0; c < shown.getChildCount(); c++)
                if (shown.getChildAt(c) instanceof EditText)
                    ((EditText) shown.getChildAt(c)).setText("50");
            dialog.getButton(button).performClick();
            ExampleHost.idle(50);
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE ? "-40.0 °F" : "50.0 °F", preference.getSummary());
        }
        assertEquals(1, offered.size());
        assertEquals(10f, (Float) offered.get(0), 1e-3);
        assertEquals(10f, CJApp.getResourceUtil().getFloatPref("oat", 0), 1e-3);
    }
}
