/*
 * Supplies the crash-reporting library with its report sender; each create call ignores the
 * context and configuration and returns a new LocalCrashReporter.
 */
package com.callazo.backend;

import android.content.Context;
import android.support.annotation.NonNull;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class MyReportSenderFactory implements ReportSenderFactory {

    @Override
    @NonNull
    public ReportSender create(@NonNull Context context, @NonNull ACRAConfiguration config) {
        return new LocalCrashReporter();
    }
}
