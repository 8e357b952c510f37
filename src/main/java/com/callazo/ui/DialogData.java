/*
 * Holds a dialog's content (items, up to three buttons, title and type) and turns the user's
 * answer into an RxJava Single. show() asks the app delegate to display it, and subscribe stores
 * the emitter. That emitter then receives the pressed item, CANCEL on close or dismiss, or a
 * CancellationException from onError, each only while it is set and not disposed. A DialogShower
 * attached by the display side receives dismiss and refresh calls until a press, close or error
 * clears it.
 */
package com.callazo.ui;

import com.callazo.logging.CJLog;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;

public class DialogData implements SingleOnSubscribe<DialogItem> {
    public static final DialogItem OK = new DialogItem(DialogItem.Style.BUTTON, "OK");
    public static final DialogItem CANCEL = new DialogItem(DialogItem.Style.BUTTON, "Cancel");

    /**
     * closeable is true for ALERT and PROGRESS and false for the two choice types.
     */
    public enum Type {
        ALERT(true),
        PROGRESS(true),
        CHOICE(false),
        MULTICHOICE(false);
        public boolean closeable;

        Type(boolean b) {
            closeable = b;
        }
    }

    /**
     * Set by subscribe; isShowing and every result path check it.
     */
    private SingleEmitter<DialogItem> emitter;
    private boolean chime;
    private ArrayList<DialogItem> items = new ArrayList<>();
    private DialogItem positive, negative, neutral;
    private DialogShower shower;
    private final Type type;
    private String title;

    public DialogData(Type type, String title, DialogItem... buttons) {
        this.type = type;
        this.title = title;
        switch (buttons.length) {
            case 0:
                break;
            case 1: {
                setPositive(buttons[0]);
                break;
            }
            case 2: {
                setPositive(buttons[0]);
                setNegative(buttons[1]);
                break;
            }
            // More than three buttons logs a message and falls through to the three-button case,
            // so only the first three are used.
            default:
                CJLog.logMsg("Invalid number of buttons");
            case 3: {
                setPositive(buttons[0]);
                setNeutral(buttons[1]);
                setNegative(buttons[2]);
                break;
            }
        }
    }

    @Override
    public void subscribe(SingleEmitter<DialogItem> e) throws Exception {
        emitter = e;
    }

    public interface DialogShower {
        void dismiss();
        void refresh();
    }

    public boolean isChime() {
        return chime;
    }

    public void setChime(boolean chime) {
        this.chime = chime;
    }

    public ArrayList<DialogItem> getItems() {
        return items;
    }

    public void setItems(DialogItem... items) {
        this.items.clear();
        this.items.addAll(Arrays.asList(items));
    }

    public boolean isComplete() {
        return true;
    }

    public void addItem(DialogItem item) {
        items.add(item);
    }

    public DialogItem getPositive() {
        return positive;
    }

    public void setPositive(DialogItem positive) {
        this.positive = positive;
    }

    public DialogItem getNegative() {
        return negative;
    }

    public void setNegative(DialogItem negative) {
        this.negative = negative;
    }

    public DialogItem getNeutral() {
        return neutral;
    }

    public void setNeutral(DialogItem neutral) {
        this.neutral = neutral;
    }

    public void setShower(DialogShower shower) {
        this.shower = shower;
    }

    /* Default chainer for DialogItem. Note, run can be overridden if a handler is needed */
    public void onItemPressed(DialogItem dialogItem) {
        // If run() returns false, the dialog stays open, the shower is kept and no result is sent.
        if (dialogItem.run()) {
            shower = null;
            if (emitter != null && !emitter.isDisposed()) {
                emitter.onSuccess(dialogItem);
            }
        }
    }

    public void onClosed() {
        shower = null;
        if (emitter != null && !emitter.isDisposed()) {
            emitter.onSuccess(CANCEL);
        }
    }

    public void onError(String s) {
        shower = null;
        if (emitter != null && !emitter.isDisposed()) {
            emitter.onError(new CancellationException(s));
        }
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Closes the display, then completes with CANCEL if no result has been sent; unlike the other
     * result paths, it keeps the shower.
     */
    public void dismiss() {
        if (shower != null)
            shower.dismiss();
        if (emitter != null && !emitter.isDisposed()) {
            emitter.onSuccess(CANCEL);
        }
    }

    public void refresh() {
        if (shower != null)
            shower.refresh();
    }

    public boolean isShowing() {
        return (emitter != null && !emitter.isDisposed());
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A dialog that is already showing is not shown twice; the second caller gets CANCEL at once.
     * Disposing the returned Single dismisses the dialog.
     */
    public Single<DialogItem> show() {
        Single<DialogItem> single;
        if (isShowing())
            single = Single.just(DialogData.CANCEL);
        else {
            BlueMAXAppDelegate delegate = BlueMAXAppDelegate.getDelegate();
            single = delegate
                    .showDialog(DialogData.this)
                    .subscribeOn(delegate.getMainScheduler())
                    .observeOn(delegate.getMainScheduler())
                    .doOnDispose(() -> DialogData.this.dismiss());
        }
        return single;
    }
}
