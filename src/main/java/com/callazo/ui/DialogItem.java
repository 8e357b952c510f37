/*
 * Describes one dialog entry: a display style, a label, value text, enabled and checked flags, a
 * selection index with its choice list, and an optional custom view. Subclasses react to selection
 * changes by overriding onChanged. run() tells DialogData whether a press should close the dialog.
 */
package com.callazo.ui;

import com.callazo.graphics.TextStyle;
import com.callazo.widget.CView;

import java.util.ArrayList;
import java.util.Collection;

public class DialogItem {
    public enum Style {
        PLAIN,
        VALUE,
        EDITTEXT,
        PASSWORD,
        EMAIL,
        CHECKBOX,
        SPINNER,
        RADIO,
        CHOICE,
        PROGRESS,
        BUTTON,
        SIGNEDINT,
        DECIMAL,
        CVIEW
    }
    private boolean checked;
    private TextStyle textStyle = TextStyle.DEFAULT;
    /**
     * This is a raw list. setChoices keeps the caller's list itself, so later changes on either
     * side are shared.
     */
    private ArrayList choices = new ArrayList();
    private boolean enabled = true;
    private Style style;
    private String text;
    private CView cView;
    /**
     * These are only stored; nothing in this class checks values against them.
     */
    private double maxval, minval;
    /**
     * Starts at 0, so selecting 0 on a new item does not call onChanged.
     */
    private int selected;
    private String value;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }

    public void setTextStyle(TextStyle textStyle) {
        this.textStyle = textStyle;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public CView getcView() {
        return cView;
    }

    public void setcView(CView cView) {
        this.cView = cView;
    }

    public DialogItem(Style style, String text) {
        this.style = style;
        this.text = text;
    }

    public DialogItem(Style style, String text, TextStyle textStyle) {
        this(style, text);
        this.textStyle = textStyle;
    }

    public DialogItem(Style style) {
        this(style, "");
    }

    public DialogItem(String text) {
        this(Style.PLAIN, text);
    }

    /**
     * text stays null here, so toString returns null for a custom-view item.
     */
    public DialogItem(CView cView) {
        style = Style.CVIEW;
        this.cView = cView;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public ArrayList getChoices() {
        return choices;
    }

    public void setChoices(ArrayList choices) {
        this.choices = choices;
    }

    public void addChoice(Object choice) {
        choices.add(choice);
    }

    public void addChoices(Collection<?> choices) {
        for (Object c : choices) addChoice(c);
    }

    public int getSelected() {
        return selected;
    }

    /**
     * onChanged runs only when the index actually changes, and after the new value is stored, so
     * it can read getSelected().
     */
    public void setSelected(int selected) {
        if (this.selected != selected) {
            this.selected = selected;
            onChanged();
        }
    }

    /**
     * Default answer for DialogData.onItemPressed: true closes the dialog with this item as the
     * result.
     */
    public boolean run() {
        return true;
    }

    public void onChanged() {
    }

    public String toString() {
        return text;
    }

    /**
     * The value is null until setValue is called, and setValue does not call onChanged.
     */
    public String getValue() {
        return value;
    }

    public double getMaxval() {
        return maxval;
    }

    public void setMaxval(double maxval) {
        this.maxval = maxval;
    }

    public double getMinval() {
        return minval;
    }

    public void setMinval(double minval) {
        this.minval = minval;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
