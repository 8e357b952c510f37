/*
 * A compound input widget that pairs a number field with a unit spinner. The number is kept
 * unconverted in value, shown through Units.convertTo for the selected unit, and typed input is
 * turned back with Units.convertFrom. The constructor reads the styled attributes, picks the
 * read-only or editable layout, installs a character filter, and fills the spinner from a string
 * array named by the category. Choosing a unit reformats the shown text without changing value,
 * while typed text updates value and notifies the OnValueChangeListener. The updating counter
 * keeps programmatic setText calls from being read back as typing, and the unit and value are
 * saved in a Bundle across instance-state saves.
 */
package com.callazo.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.callazo.Utilities.R;
import com.callazo.appframework.CJApp;
import com.callazo.utility.Units;

import java.text.NumberFormat;
import java.util.Arrays;

public class UnitView extends LinearLayout
        implements AdapterView.OnItemSelectedListener, TextWatcher {
    /**
     * Called only from afterTextChanged, when typed text yields a stored value different from the
     * current one; setValue and unit changes never call it.
     */
    public interface OnValueChangeListener {
        public void onValueChanged(UnitView uv);
    }

    private OnValueChangeListener onValueChangeListener;

    /**
     * Kept so setValue knows whether to reselect the whole text after replacing it.
     */
    private boolean selectAllOnFocus;
    /**
     * Base count of fraction digits, shifted by the rounded power of ten of the unit ratio in
     * setFormatter.
     */
    private int decimalPlaces;
    /**
     * Doubles as the name of the string-array resource listing the units and as the key for the
     * default unit; null or empty leaves the spinner without an adapter.
     */
    private String category;

    private TextView valueText;
    private Spinner selector;
    private ArrayAdapter<String> adapter;

    private NumberFormat formatter;

    /**
     * Label of the selected spinner item; while null, values are shown and parsed without any
     * conversion.
     */
    private String currentUnit;
    private float value = 0.0F;

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    public static final String SUPER_STATE = "superState";
    public static final String CURRENT_UNIT = "current_unit";
    public static final String CURRENT_VALUE = "current_value";

    public UnitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ViewGroup view;

        TypedArray a = context.getTheme()
                              .obtainStyledAttributes( attrs, R.styleable.UnitView, defStyle, 0 );

        if (a.getBoolean(R.styleable.UnitView_readOnly, false)) {
            // Inflating with this as root attaches the layout and returns this view, so the
            // children read below are this layout's own children.
            view = (ViewGroup) inflate(context, R.layout.unitview_readonly, this);
        } else {
            view = (ViewGroup) inflate(context, R.layout.unitview_edit, this);
        }

        // Both children are fetched before the optional caption is inserted at index 0, which
        // would otherwise shift these positions.
        valueText = (TextView) view.getChildAt(0);
        selector = (Spinner) getChildAt(1);

        formatter = NumberFormat.getNumberInstance();
        // Grouping is off because parseFloat in afterTextChanged would reject text such as
        // "1,000".
        formatter.setGroupingUsed(false);

        String caption = a.getString(R.styleable.UnitView_label);
        if (caption != null) {
            TextView t = new TextView(context, attrs, defStyle);
            t.setText(caption);
            t.setGravity(Gravity.RIGHT);
            addView(t, 0);
        }

        try {
            selectAllOnFocus = a.getBoolean(R.styleable.UnitView_selectAllOnFocus, false);
            setSelectAllOnFocus(selectAllOnFocus);
            if (a.getBoolean(R.styleable.UnitView_flagNoFullscreen, false)) {
                final int ime_fullscreen = 0x02000000; // ime flag to prevent full screen option
                valueText.setImeOptions(valueText.getImeOptions() | ime_fullscreen);
            }
            // currentUnit is still null here, so setFormatter leaves the formatter alone until the
            // unit is taken from the spinner below.
            setDecimalPlaces(a.getInt(R.styleable.UnitView_decimalPlaces, 0));
            setCategory(a.getString(R.styleable.UnitView_category));
        } finally {
            a.recycle();
        }


        // The new filter is appended, so any filters set by the layout stay active.
        InputFilter[] filters = valueText.getFilters();
        filters = Arrays.copyOf(filters, filters.length + 1);
        filters[filters.length - 1] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence charSequence,
                                       int start,
                                       int end,
                                       Spanned spanned,
                                       int dstart, int dend) {
                // Returning null accepts the proposed text as is; only when a character is dropped
                // is the reduced text returned, so typing "1a2" inserts "12".
                if (start > end) return null;
                boolean noChange = true;
                StringBuilder builder = new StringBuilder();
                for (int i = start; i != end; i++) {
                    char c = charSequence.charAt(i);
                    if (c == '-') {
                        builder.append(c);
                    } else if (c == '.') {
                        builder.append(c);
                    } else if (Character.isDigit(c)) {
                        builder.append(c);
                    } else {
                        noChange = false;
                    }
                }
                if (noChange)
                    return null;

                // The source's spans are copied onto the reduced text so styled input keeps its
                // spans.
                if (charSequence instanceof Spanned) {
                    SpannableString sp = new SpannableString(builder);
                    TextUtils.copySpansFrom((Spanned) charSequence, start, end, null, sp, 0);
                    return sp;
                } else {
                    return builder;
                }
            }
        };
        valueText.setFilters(filters);

        selector.setOnItemSelectedListener(this);
        valueText.addTextChangedListener(this);
        // setCategory has already filled the spinner, so its selected item gives the starting
        // unit; without a category there is none and currentUnit stays null.
        Object o = selector.getSelectedItem();
        if (o != null) {
            currentUnit = selector.getSelectedItem().toString();
            setFormatter();
        }
        setValue(0.0f);
    }

    public UnitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setDecimalPlaces(int value) {
        this.decimalPlaces = value;
        setFormatter();
    }

    private void setFormatter() {
        if (currentUnit != null) {
            Units.Unit unit = Units.getUnit(currentUnit);
            // With decimalPlaces 2 and a unit ratio of 100, log10 gives 2 and the field shows 4
            // fraction digits; a ratio of 0.001 gives 2 - 3 = -1, clamped to 0. Minimum equals
            // maximum, so trailing zeros are always shown.
            int dp = decimalPlaces + (int) Math.round(Math.log10(unit.getRatio()));
            if (dp < 0) {
                dp = 0;
            }
            formatter.setMaximumFractionDigits(dp);
            formatter.setMinimumFractionDigits(dp);
        }
    }

    public String getCategory() {
        return category;
    }

    @Override
    public String toString() {
        // Appends the unit label only when a unit is selected, so the text reads like the field
        // plus its spinner.
        if (currentUnit == null || currentUnit.isEmpty()) {
            return formatter.format(getValue());
        } else {
            float newValue = Units.convertTo(getValue(), currentUnit);
            return formatter.format(newValue) + " " + currentUnit;
        }
    }

    private static final String[] testValues = new String[]{"ft", "m"};

    public void setCategory(String category) {
        this.category = category;
        if (this.category == null || this.category.isEmpty()) {
            return;
        }

        Resources res = getContext().getResources();
        String[] values;
        String defaultUnit;
        // isInEditMode is true in layout-editor previews; there the fixed list testValues is used
        // with its first entry as default, instead of the app's resource lookup.
        if (isInEditMode()) {
            values = testValues;
            defaultUnit = testValues[0];
        } else {
            defaultUnit = CJApp.getResourceUtil().getDefaultUnit(category);
            // Looks up an array resource in the app package whose name is exactly the category
            // string.
            int id = res.getIdentifier(category, "array", getContext().getPackageName());
            values = res.getStringArray(id);
        }
        if (values == null) {
            return;
        }
        adapter = new ArrayAdapter<String>(getContext(), R.layout.unitview_spinner_view, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selector.setAdapter(adapter);
        selector.setSelection(adapter.getPosition(defaultUnit));
    }

    public void setSelectAllOnFocus(boolean val) {
        valueText.setSelectAllOnFocus(val);
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        // Equal values are ignored, so the text and its selection are only touched when the stored
        // value really changes; the listener is not called here.
        if (this.value != value) {
            this.value = value;
            setValueText();
            if (selectAllOnFocus) {
                if (valueText instanceof EditText) {
                    ((EditText) valueText).selectAll();
                }
            }
        }
    }

    private void setValueText() {
        // Text is always rebuilt from value in the selected unit, so formatter rounding affects
        // only what is shown, never value itself.
        float fvalue = value;
        if (currentUnit != null) {
            fvalue = Units.convertTo(value, currentUnit);
        }
        // Raising updating makes afterTextChanged skip this setText; otherwise the rounded text
        // would be parsed back, overwrite value and fire the listener. A counter also copes with
        // nested calls.
        updating++;
        valueText.setText(formatter.format(fvalue));
        updating--;
    }

    @Override
    public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {
        // value is not touched, so switching units only redisplays the same stored quantity with
        // the new unit's conversion and fraction digits.
        currentUnit = adapterView.getSelectedItem().toString();
        setFormatter();
        setValueText();
    }


    @Override
    public void onNothingSelected( AdapterView<?> adapterView ) {

    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the parent's state together with unit and value, using the same keys that
        // onRestoreInstanceState reads back.
        Bundle bundle = new Bundle();
        bundle.putParcelable(SUPER_STATE, super.onSaveInstanceState());
        bundle.putString(CURRENT_UNIT, currentUnit);
        bundle.putFloat(CURRENT_VALUE, value);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            state = bundle.getParcelable(SUPER_STATE);
            currentUnit = bundle.getString(CURRENT_UNIT);
            // Selection is restored before the value. A later onItemSelected then redraws using
            // the restored value. Without a category there is no unit list to select from.
            if (adapter != null)
                selector.setSelection(adapter.getPosition(currentUnit));
            value = bundle.getFloat(CURRENT_VALUE);
            setValueText();
        }
        // The parent always gets its own state, unwrapped from the Bundle when this view saved
        // one.
        super.onRestoreInstanceState(state);
    }

    // non-zero while the text is being set programmatically
    private int updating = 0;

    @Override
    public void beforeTextChanged( CharSequence charSequence, int start, int count, int after ) {

    }

    @Override
    public void onTextChanged( CharSequence charSequence, int start, int before, int count ) {

    }

    @Override
    public void afterTextChanged( Editable editable ) {
        // Empty text and strings such as "-" or "." that parseFloat rejects leave value and the
        // listener untouched.
        if (updating == 0) {
            final String text = editable.toString();
            if (!text.isEmpty()) {
                try {
                    float f = Float.parseFloat(valueText.getText().toString());
                    if (currentUnit != null) {
                        f = Units.convertFrom(f, currentUnit);
                    }
                    // The listener fires only when the converted input differs from the stored
                    // value.
                    if (value != f) {
                        value = f;
                        if (onValueChangeListener != null) {
                            onValueChangeListener.onValueChanged(this);
                        }
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
    }

}
