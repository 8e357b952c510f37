/*
 * Shows incoming serial data as a scrolling text log. onStart subscribes to the current
 * EmaxSource's serial observable on the main scheduler, but only if a source exists; onStop
 * disposes that subscription. Each received packet becomes one line, prefixed with the time since
 * the last onStart, with non-printable bytes shown as hex. The text is capped at MAXTEXT
 * characters by dropping the oldest text, and the view then scrolls to keep the last line visible.
 */
package com.callazo.bluemax.app;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;

import com.callazo.bluemax.app.databinding.FragmentSerialBinding;
import com.callazo.data.CharacteristicData;
import com.callazo.data.EmaxSource;
import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;

import io.reactivex.disposables.Disposable;

import java.util.Locale;

public class SerialActivity extends AppCompatActivity {
    private FragmentSerialBinding binding;
    boolean running;
    long startTime;
    boolean startLine;
    Disposable disposable;

    /**
     * Character limit for the log; once it is passed, text is removed from the front.
     */
    static final int MAXTEXT = 10000;

    /**
     * Belongs to the activity instance, so the log keeps growing across onStop and onStart.
     */
    StringBuilder stringBuilder = new StringBuilder();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.fragment_serial);
        binding.text.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    public void onStart() {
        super.onStart();
        EmaxSource dev = BlueMAXAppDelegate.getDelegate().getEmaxSource();
        if (dev != null) {
            startLine = true;
            // Reset on every start, so timestamps after a restart begin again at 000.00.
            startTime = SystemClock.elapsedRealtime();
            disposable = dev.getSerialObservable()
                    .observeOn(BlueMAXAppDelegate.getDelegate().getMainScheduler())
                    .subscribe(this::receiveData, CJLog::logException
                    );
        }
    }

    @Override
    public void onStop() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onStop();
    }

    private void receiveData(CharacteristicData data) {
        // Elapsed time in hundredths of a second: 12345 ms gives 1234, which prints as "012.34:".
        // Past 999 seconds, %03d simply prints more digits.
        long millis = (SystemClock.elapsedRealtime() - startTime) / 10;
        stringBuilder.append(String.format(Locale.US,"%03d.%02d:", millis / 100, millis % 100));
        for (byte b : data.data) {
            // Java bytes are signed, so 0x80 to 0xFF are negative and also take this branch;
            // masking with 0xFF prints them unsigned, so -1 shows as <FF>. Only 32 to 126 are
            // appended as characters.
            if (b < 32 || b >= 127) {
                stringBuilder.append(String.format(Locale.US, "<%02X>", b & 0xFF));
            } else {
                stringBuilder.append((char) b);
            }
        }
        stringBuilder.append('\n');
        if (stringBuilder.length() > MAXTEXT) {
            // Keeps only the last MAXTEXT characters, which can cut the oldest line partway
            // through.
            stringBuilder.delete(0, stringBuilder.length() - MAXTEXT);
        }
        binding.text.setText(stringBuilder);
        Layout layout = binding.text.getLayout();
        // getLayout is null until the view has been laid out; scrolling is then skipped for this
        // packet.
        if (layout != null) {
            // Distance by which the last line's bottom lies below the visible area; the view only
            // ever scrolls down.
            int scrollDelta = layout.getLineBottom(binding.text.getLineCount() - 1)
                    - binding.text.getScrollY() - binding.text.getHeight();
            if (scrollDelta > 0) {
                binding.text.scrollBy(0, scrollDelta);
            }
        }
    }
}
