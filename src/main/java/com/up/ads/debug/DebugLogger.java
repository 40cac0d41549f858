/*
 * Every public log method passes its own name and arguments to write, which joins them with '|'
 * and sends the line to the writer set through setWriter or, when none is set, to the Android
 * debug log under one tag. write and setWriter share the class lock, so lines from several threads
 * do not interleave and a writer change takes effect between lines. The methods differ only in the
 * name prefix and the number and order of fields.
 */
package com.up.ads.debug;

import android.util.Log;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * The debug log: every call writes one line, "name|field|field...", into one writer (the
 * Android log until setWriter is called).
 */
public class DebugLogger {
    private static final String TAG = "AdsSdkDebug";
    private static PrintWriter sWriter;

    public static synchronized void setWriter(Writer writer) {
        // The PrintWriter is built with autoflush, so each println is flushed at once; passing
        // null sends output back to the Android log.
        sWriter = writer == null ? null : new PrintWriter(writer, true);
    }

    private static synchronized void write(String name, Object... fields) {
        StringBuilder sb = new StringBuilder(name);
        for (Object field : fields) {
            // Fields go through String.valueOf, so null prints as "null" and booleans as "true" or
            // "false", e.g. logResult(true, "main", "a1", "ok", "r9") writes
            // "logResult|true|main|a1|ok|r9".
            sb.append('|').append(field);
        }
        if (sWriter != null) {
            // PrintWriter does not throw on write errors, so a failing writer loses lines without
            // any exception reaching the caller.
            sWriter.println(sb);
        } else {
            Log.d(TAG, sb.toString());
        }
    }

    public static void logDebug(String msg) {
        // One field only, so the line is "logDebug|" followed by the message.
        write("logDebug", msg);
    }

    public static void logPlacement(String msg, String placement) {
        // Message comes before placement here, the reverse of the four-field methods below.
        write("logPlacement", msg, placement);
    }

    public static void logConfig(String msg, String placement) {
        write("logConfig", msg, placement);
    }

    public static void logResult(boolean success, String placement, String id, String msg, String requestId) {
        write("logResult", success, placement, id, msg, requestId);
    }

    public static void logLoadFailure(boolean failed, String placement, String id, String msg, String requestId) {
        // Same layout as logResult, with the boolean first and the request id last.
        write("logLoadFailure", failed, placement, id, msg, requestId);
    }

    public static void logPlay(String placement, String id, String msg, String requestId) {
        // Each four-field method writes placement, id, msg and requestId in that order after its
        // name, so log parsers can split all of them the same way.
        write("logPlay", placement, id, msg, requestId);
    }

    public static void logAdOpenEvent(String placement, String id, String msg, String requestId) {
        write("logAdOpenEvent", placement, id, msg, requestId);
    }

    public static void logAdClosed(String placement, String id, String msg, String requestId) {
        write("logAdClosed", placement, id, msg, requestId);
    }

    public static void logAdClicked(String placement, String id, String msg, String requestId) {
        write("logAdClicked", placement, id, msg, requestId);
    }

    public static void logShow(String placement, String id, String msg, String requestId) {
        write("logShow", placement, id, msg, requestId);
    }

    public static void logClick(String placement, String id, String msg, String requestId) {
        write("logClick", placement, id, msg, requestId);
    }

    public static void logClose(String placement, String id, String msg, String requestId) {
        write("logClose", placement, id, msg, requestId);
    }

    public static void logPluginShow(String placement, String id, String msg, String requestId) {
        write("logPluginShow", placement, id, msg, requestId);
    }

    public static void logPluginShowDid(String placement, String id, String msg, String requestId) {
        write("logPluginShowDid", placement, id, msg, requestId);
    }

    public static void logRewardGiven(String placement, String id, String msg, String requestId) {
        write("logRewardGiven", placement, id, msg, requestId);
    }

    public static void logRewardCancel(String placement, String id, String msg, String requestId) {
        write("logRewardCancel", placement, id, msg, requestId);
    }

    public static void logRewardClick(String placement, String id, String msg, String requestId) {
        write("logRewardClick", placement, id, msg, requestId);
    }

    public static void logRewardClose(String placement, String id, String msg, String requestId) {
        write("logRewardClose", placement, id, msg, requestId);
    }

    public static void logOpened(String placement, String id, String msg, String requestId) {
        write("logOpened", placement, id, msg, requestId);
    }

    public static void logReward(String placement, String id, String msg, String requestId) {
        write("logReward", placement, id, msg, requestId);
    }

    public static void logNotReward(String placement, String id, String msg, String requestId) {
        write("logNotReward", placement, id, msg, requestId);
    }

    public static void logClosed(String placement, String id, String msg, String requestId) {
        write("logClosed", placement, id, msg, requestId);
    }

    public static void logClicked(String placement, String id, String msg, String requestId) {
        write("logClicked", placement, id, msg, requestId);
    }

    public static void logError(String placement, String id, String msg, String requestId) {
        write("logError", placement, id, msg, requestId);
    }

    public static void logLoaded(String placement, String id, String msg, String requestId) {
        write("logLoaded", placement, id, msg, requestId);
    }

    public static void logRequest(String placement, String id, String msg, String requestId) {
        write("logRequest", placement, id, msg, requestId);
    }

    public static void logShown(String placement, String id, String msg, String requestId) {
        // Like the other event methods, the line starts with the method's own name, which is the
        // only thing telling these events apart.
        write("logShown", placement, id, msg, requestId);
    }
}
