/*
 * Acts as a crash report sender that writes only each report's stack trace to the app log through
 * CJLog, rather than sending it anywhere.
 */
package com.callazo.backend;

import android.content.Context;
import android.support.annotation.NonNull;

import com.callazo.logging.CJLog;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Class to provide a local crash report solution.
 */
public class LocalCrashReporter implements ReportSender {

    @Override
    public void send(@NonNull Context context, @NonNull CrashReportData errorContent) throws ReportSenderException {
        StringBuilder dbgMsg = new StringBuilder();
        for (ReportField key : errorContent.keySet()) {
            // Keys are matched by name; every other field is skipped, so a report without a stack
            // trace logs only the header.
            if (key.toString().equals("STACK_TRACE")) {
                dbgMsg.append(key.toString()).append(": ").append("   ").append(errorContent.get(key)).append('\n');

            }
        }
        CJLog.logMsg("Crash report:\n%s", dbgMsg.toString());

    }

}
