/*
 * An on-screen keyboard view that types into the EditText fields of an activity in place of the
 * system soft keyboard. Calling attach hides the system input method and registers this view as
 * the focus listener of each EditText under the given view. The keyboard is shown only if at least
 * one such field is found. Focus changes set currentEditText, and each key press becomes a
 * KeyEvent dispatched to that field. After every key, the shift state is recomputed from the
 * field's input type and text. Both constructors wrap the context so the keyboard can also render
 * in layout edit mode.
 */
package com.callazo.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.callazo.Utilities.R;

import java.util.ArrayList;

public class CJKeyboardView extends KeyboardView implements View.OnFocusChangeListener {
    public static final int COLON = -1; // custom key code that types a colon
    private EditText currentEditText;
    /**
     * caps is the shift state for the next key, and allCaps marks a field that wants capitals
     * throughout; updateCaps sets both from the focused field.
     */
    private boolean caps = false;
    private boolean allCaps = false;

    public CJKeyboardView(Context context, AttributeSet attrs) {
        // The context is wrapped before it reaches KeyboardView, so the keyboard's service lookups
        // go through ContextWrapperInner from construction on.
        super(new ContextWrapperInner(context), attrs);
        init(attrs, 0);

    }

    public CJKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(new ContextWrapperInner(context), attrs, defStyle);
        init(attrs, defStyle);
    }


    private void init(AttributeSet attrs, int defStyle) {
        // Reads the layoutResource attribute and falls back to R.xml.qwerty; the TypedArray is
        // recycled in finally even if reading fails.
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CJKeyboardView, defStyle, 0);
        int layout;
        try {
            layout = a.getResourceId(R.styleable.CJKeyboardView_layoutResource, R.xml.qwerty);
        } finally {
            a.recycle();
        }
        setPreviewEnabled(true);
        setOnKeyboardActionListener(new OnKeyboardActionListener() {
            @Override
            public void onPress(int i) {
            }

            @Override
            public void onRelease(int i) {

            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                // Keys are ignored while no EditText of this keyboard has focus.
                if (currentEditText != null) {
                    if (primaryCode == KeyEvent.KEYCODE_SHIFT_LEFT) {
                        // Shift toggles caps unless the field is all-caps, where it stays on: caps
                        // true, allCaps false gives false; allCaps true always gives true.
                        caps = !caps || allCaps;
                        setShifted(caps);
                    } else {
                        KeyEvent event;
                        if (primaryCode == COLON) {
                            // The colon key is sent as a shifted semicolon key code.
                            event = new KeyEvent(System.currentTimeMillis(), System.currentTimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEMICOLON, 0, KeyEvent.META_SHIFT_LEFT_ON);
                        } else {
                            // Any other code is taken as an Android key code, with caps lock meta
                            // set while shifted; only the ACTION_DOWN event is dispatched.
                            event = new KeyEvent(System.currentTimeMillis(), System.currentTimeMillis(), KeyEvent.ACTION_DOWN, primaryCode, 0, caps || allCaps ? KeyEvent.META_CAPS_LOCK_ON : 0);
                        }
			            currentEditText.dispatchKeyEvent(event);
                        // Recomputing after each key turns shift off after a letter in a cap-words
                        // field and back on after a space.
                        updateCaps();
                    }
                }
            }

            @Override
            public void onText(CharSequence charSequence) {

            }

            @Override
            public void swipeLeft() {

            }

            @Override
            public void swipeRight() {

            }

            @Override
            public void swipeDown() {

            }

            @Override
            public void swipeUp() {

            }
        });
        Keyboard keyboard = new Keyboard(getContext(), layout);

        setKeyboard(keyboard);
    }

    public void attach(Activity activity, View view) {



        // Hides any open system keyboard and flags the window so the system input method is not
        // shown for these fields.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ArrayList<View> focusables = view.getFocusables(View.FOCUS_FORWARD);
        // The keyboard stays GONE unless at least one EditText is found among the focusables.
        int vis = GONE;
        for (View v : focusables) {
            if (v instanceof EditText) {
                vis = VISIBLE;
                EditText tv = (EditText) v;
                int type = tv.getInputType();
                // TYPE_NULL is set first, then the original type is restored with setRawInputType.
                // That call sets the type without the rest of setInputType's reconfiguration, so
                // getInputType still reports the capitalisation flags that updateCaps reads.
                tv.setInputType(InputType.TYPE_NULL);
                tv.setRawInputType(type);

                tv.setTextIsSelectable(true);
                tv.setOnFocusChangeListener(this);

            }
        }
        // No field has focus yet at attach time, so this clears caps and unshifts the keyboard.
        updateCaps();
        setVisibility(vis);
    }

    private void updateCaps() {
        if (currentEditText == null) {
            caps = false;
        } else {
            int type = currentEditText.getInputType();
            allCaps = false;
            caps = false;
            // Cap-characters forces allCaps; with cap-words, shift is on for empty text or after a
            // non-identifier character, e.g. "ab " gives caps true and "ab" gives false.
            if ((type & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0) {
                allCaps = caps = true;
            } else if ((type & InputType.TYPE_TEXT_FLAG_CAP_WORDS) != 0) {
                CharSequence seq = currentEditText.getText();
                if (seq.length() == 0) {
                    caps = true;
                } else {
                    char c = seq.charAt(seq.length() - 1);
                    caps = !Character.isJavaIdentifierPart(c);
                }
            }
        }
        setShifted(caps);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus && view instanceof EditText) {
            currentEditText = (EditText) view;
            updateCaps();
        } else {
            // Losing focus clears the target, so onKey ignores keys until another field gains
            // focus.
            currentEditText = null;
        }
    }


    /**
     * Context wrapper whose only change is the getSystemService override below; the View v exists
     * only to ask isInEditMode, and setV replaces it.
     */
    public static class ContextWrapperInner extends ContextWrapper {

        public void setV(View v) {
            this.v = v;
        }

        View v;
        public ContextWrapperInner(Context base) {
            super(base);
            v = new View(base);
        }


        // in edit mode, report no audio service so the layout preview can render
        @Override
        public Object getSystemService(String name) {
            if (v.isInEditMode() && Context.AUDIO_SERVICE.equals(name)) {
                return null;
            } else {
                return super.getSystemService(name);
            }
        }
    }
}
