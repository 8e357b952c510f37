/*
 * Builds an AlertDialog from a DialogData description and keeps the two in step. The constructor
 * creates one widget per DialogItem, stacks them in a vertical layout and records in itemMap the
 * widget that holds each item's value. Before each callback to an item or to the dialog data,
 * update() copies widget state back into the items. refresh() and dismiss(), the DialogShower
 * methods that dialogData receives through setShower, push item state and button enablement out to
 * the widgets or close the dialog. show() must be used rather than showing alertDialog directly,
 * because it registers this builder and runs the first refresh once the buttons exist.
 */
package com.callazo.backend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.callazo.bluemax.androidlib.R;
import com.callazo.graphics.TextStyle;
import com.callazo.ui.DialogData;
import com.callazo.ui.DialogItem;
import com.callazo.view.CViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogBuilder implements DialogData.DialogShower {
    /**
     * Maps each item to the widget holding its value (the EditText or Spinner, not its caption
     * row); update and refresh cast it back by style. If two items compare equal, the later widget
     * replaces the earlier one.
     */
    private HashMap<DialogItem, View> itemMap = new HashMap<>();
    private Activity activity;
    private DialogData dialogData;
    /**
     * Vertical container holding one row per item, in the order getItems returns them.
     */
    LinearLayout view;
    /**
     * Inner padding of the container in dp, converted to pixels for the screen density.
     */
    public static final int PADDING = 6;
    /**
     * Created at the end of the constructor; its buttons exist only after it is shown.
     */
    private AlertDialog alertDialog;

    public DialogBuilder(Activity activity, DialogData dialogData) {
        this.activity = activity;
        this.dialogData = dialogData;

        Resources resources = activity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Shared by all three buttons. Widget state is copied into the items first, so
        // onItemPressed sees current values. AlertDialog closes itself after a button click, which
        // then runs the dismiss listener.
        DialogInterface.OnClickListener onClicked = (dialog, which) -> {
            update();
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialogData.onItemPressed(dialogData.getNegative());
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    dialogData.onItemPressed(dialogData.getNeutral());
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    dialogData.onItemPressed(dialogData.getPositive());
                    break;
            }
        };

        builder.setTitle(dialogData.getTitle());
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        // Converts 6 dp to pixels, e.g. 12 px at density 2.0, truncated to int.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING, metrics);
        view.setPadding(padding, padding, padding, padding);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Value widgets get width 0 with weight 1, so they fill whatever the wrap-content caption
        // leaves in the row.
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        for (DialogItem item : dialogData.getItems()) {
            View v, choiceHolder;
            TextView tv;
            LinearLayout ll;
            // Each case sets v, the view added to the layout, and choiceHolder, the view whose
            // state represents the item; they differ only for captioned rows.
            switch (item.getStyle()) {
                case CVIEW:
                    CViewWrapper wrapper = new CViewWrapper(activity);
                    wrapper.setcView(item.getcView());
                    v = wrapper;
                    choiceHolder = wrapper;
                    break;
                case CHOICE:
                    tv = new TextView(activity);
                    tv.setText(item.getText());
                    // Outside a MULTICHOICE dialog, a choice works like a button: it reports the
                    // item and closes the dialog. In a MULTICHOICE dialog it gets no click
                    // handler.
                    if (dialogData.getType() != DialogData.Type.MULTICHOICE) {
                        tv.setOnClickListener(clickedView -> {
                            update();
                            dialogData.onItemPressed(item);
                            alertDialog.dismiss();
                        });
                    }
                    v = tv;
                    choiceHolder = tv;

                    break;
                case CHECKBOX:
                    CheckBox checkBox = new CheckBox(activity);
                    checkBox.setText(item.getText());
                    // The initial state is set before the listener is attached, so only later
                    // changes call onChanged.
                    checkBox.setChecked(item.isChecked());
                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        update();
                        item.onChanged();
                    });
                    v = checkBox;
                    choiceHolder = checkBox;
                    break;
                case PASSWORD:
                case SIGNEDINT:
                case DECIMAL:
                case EMAIL:
                case EDITTEXT:
                    EditText editText = new EditText(activity);
                    editText.setHint(item.getText());
                    // The starting value is also set before the text watcher is added, so it does
                    // not trigger onChanged.
                    editText.setText(item.getValue());
                    switch (item.getStyle()) {
                        case DECIMAL:
                            editText.setGravity(Gravity.RIGHT);
                            editText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                            // Decimal fields accept a sign and a decimal point and are
                            // right-aligned; SIGNEDINT below drops the decimal flag.
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                            break;
                        case EMAIL:
                            editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                            break;
                        case SIGNEDINT:
                            editText.setGravity(Gravity.RIGHT);
                            editText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                            break;

                        case PASSWORD:
                            editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            break;

                        default:
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            break;
                    }
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Fires on every edit, so each keystroke copies all widget state into
                            // the items and then notifies this item.
                            update();
                            item.onChanged();
                        }
                    });
                    choiceHolder = editText;
                    ll = new LinearLayout(activity);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    tv = new TextView(activity);
                    tv.setText(item.getText());
                    ll.addView(tv, captionParams);
                    ll.addView(choiceHolder, valueParams);
                    v = ll;
                    break;

                case SPINNER:
                    ArrayList<?> choices = item.getChoices();
                    Spinner spinner = new Spinner(activity);
                    // Choices become a fixed array; the initial selection is applied later by
                    // refresh, from getSelected.
                    ArrayAdapter<Object> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, item.getChoices().toArray(new Object[choices.size()]));
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    spinner.setGravity(Gravity.END);
                    spinner.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                    choiceHolder = spinner;
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Fires on user selection and also when refresh moves the position
                            // with setSelection, so onChanged can follow a refresh.
                            update();
                            item.onChanged();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    ll = new LinearLayout(activity);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    tv = new TextView(activity);
                    tv.setText(item.getText());
                    ll.addView(tv, captionParams);
                    ll.addView(choiceHolder, valueParams);
                    v = ll;
                    break;

                case VALUE:
                    TextView textView = new TextView(activity);
                    textView.setGravity(Gravity.RIGHT);
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                    textView.setText(item.getValue());
                    choiceHolder = textView;
                    ll = new LinearLayout(activity);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    tv = new TextView(activity);
                    tv.setText(item.getText());
                    ll.addView(tv, captionParams);
                    ll.addView(choiceHolder, valueParams);
                    v = ll;
                    break;

                case PROGRESS:
                    // Inflated with the container as parent for its layout params but not
                    // attached; it is added below with the other rows.
                    ProgressBar progressBar = (ProgressBar) activity.getLayoutInflater().inflate(R.layout.progressbar, view, false);
                    progressBar.setIndeterminate(false);
                    // The item's selected value doubles as the progress amount.
                    progressBar.setProgress(item.getSelected());
                    v = progressBar;
                    choiceHolder = progressBar;
                    break;

                case PLAIN:
                default:
                    tv = new TextView(activity);
                    tv.setText(item.getText());
                    v = tv;
                    choiceHolder = tv;
                    break;
            }
            // Every row spans the dialog width and wraps its height.
            v.setLayoutParams(params);
            // Text styling reaches only TextView-based holders (plain text, choices, checkboxes,
            // edit fields and values); spinners, progress bars and custom views keep their
            // defaults. Any font style not listed leaves the typeface as it is.
            if (choiceHolder instanceof TextView) {
                TextView tv2 = (TextView) choiceHolder;
                TextStyle textStyle = item.getTextStyle();
                // setTextSize reads the size in sp.
                tv2.setTextSize(textStyle.getSize());
                switch (textStyle.getFontStyle()) {
                    case bold:
                        tv2.setTypeface(tv2.getTypeface(), Typeface.BOLD);
                        break;
                    case italic:
                        tv2.setTypeface(tv2.getTypeface(), Typeface.ITALIC);
                        break;
                    case bold_italic:
                        tv2.setTypeface(tv2.getTypeface(), Typeface.BOLD_ITALIC);
                        break;
                }
            }
            view.addView(v);
            itemMap.put(item, choiceHolder);
        }
        builder.setView(view);
        // A button is added only for each role the data defines; refresh checks the same
        // conditions before calling getButton.
        if (dialogData.getPositive() != null) {
            builder.setPositiveButton(dialogData.getPositive().getText(), onClicked);
        }
        if (dialogData.getNegative() != null) {
            builder.setNegativeButton(dialogData.getNegative().getText(), onClicked);
        }
        if (dialogData.getNeutral() != null) {
            builder.setNeutralButton(dialogData.getNeutral().getText(), onClicked);
        }

        // Every way of closing (buttons, choice clicks, outside touch, dismiss()) reaches onClosed
        // through this listener.
        builder.setOnDismissListener(dialog -> dialogData.onClosed());

        alertDialog = builder.create();
        // Whether a touch outside closes the dialog comes from the dialog type.
        alertDialog.setCanceledOnTouchOutside(dialogData.getType().closeable);
    }

    /**
     * Reads live widget state into the items: checkbox state, edit text and spinner position.
     * Other styles hold no user input and are skipped. The casts rely on the constructor having
     * mapped each style to the same widget class.
     */
    private void update() {
        View child;
        for (DialogItem item : dialogData.getItems()) {
            child = itemMap.get(item);
            switch (item.getStyle()) {
                case CHECKBOX:
                    CheckBox checkBox = (CheckBox) child;
                    item.setChecked(checkBox.isChecked());
                    break;
                case PASSWORD:
                case SIGNEDINT:
                case DECIMAL:
                case EMAIL:
                case EDITTEXT:
                    EditText editText = (EditText) child;
                    item.setValue(editText.getText().toString());
                    break;
                case SPINNER:
                    Spinner spinner = (Spinner) child;
                    item.setSelected(spinner.getSelectedItemPosition());
                    break;
            }
        }
    }

    /**
     * Applies item state to the widgets. getButton returns null until the dialog is shown, so this
     * must run after alertDialog.show(). Enablement is set on the value widget only, not on its
     * caption.
     */
    @Override
    public void refresh() {
        if (dialogData.getNegative() != null) {
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(dialogData.getNegative().isEnabled());
        }
        if (dialogData.getNeutral() != null) {
            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(dialogData.getNeutral().isEnabled());
        }

        if (dialogData.getPositive() != null) {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(dialogData.getPositive().isEnabled());
        }

        // Edit fields, checkboxes and choices are not rewritten here, so refresh does not
        // overwrite text the user is typing.
        for (DialogItem item : itemMap.keySet()) {
            View child = itemMap.get(item);
            child.setEnabled(item.isEnabled());
            switch (item.getStyle()) {
                case CVIEW:
                    CViewWrapper wrapper = (CViewWrapper) child;
                    wrapper.refresh();
                    break;
                case PLAIN:
                    TextView tv = (TextView) child;
                    tv.setText(item.getText());
                    break;
                case VALUE:
                    tv = (TextView) child;
                    tv.setText(item.getValue());
                    break;
                case SPINNER:
                    Spinner spinner = (Spinner) child;
                    spinner.setSelection(item.getSelected());
                    break;
                case PROGRESS:
                    ProgressBar progressBar = (ProgressBar) child;
                    progressBar.setProgress(item.getSelected());
                    break;
            }
        }

    }

    /**
     * Registers this builder with dialogData before showing, then refreshes once the buttons
     * exist.
     */
    public void show() {
        dialogData.setShower(this);
        alertDialog.show();
        refresh();
    }

    /**
     * Calls onClosed directly; dismissing the dialog then also fires the dismiss listener, which
     * calls onClosed.
     */
    @Override
    public void dismiss() {
        dialogData.onClosed();
        alertDialog.dismiss();
    }

    /**
     * Delegates to the AlertDialog; AndroidBmService checks this before dismissing.
     */
    public boolean isShowing() {
        return alertDialog.isShowing();
    }

    public Activity getActivity() {
        return activity;
    }
}
