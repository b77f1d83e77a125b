/*
 * Reports whether the process looks debugged by combining two signals: the app's debuggable flag
 * and a nonzero TracerPid in /proc/self/status. Each check appends "1" or "0", and any "1" makes
 * the result true. A check that throws counts as "0".
 */
package app.face.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public final class DebugDetector {

    public static final DebugDetector INSTANCE = new DebugDetector();

    public final boolean isBeingDebugged(Context context) {
        StringBuilder flags = new StringBuilder();

        String debuggable;
        try {
            boolean isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            debuggable = "" + (isDebuggable?1:0);
        } catch (Throwable ignored) {
            debuggable = "0";
        }
        flags.append(debuggable);

        String traced = "0";
        // The reader is closed however the loop ends.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/self/status")), 1000)) {
            final String TracerPid = "TracerPid";
            String line;
            while ((line = br.readLine()) != null) {
                if (line.length() > TracerPid.length() && line.substring(0, TracerPid.length()).equalsIgnoreCase(TracerPid)) {
                    // Skipping the name plus one character drops the colon, so "TracerPid:\t1234"
                    // yields 1234, which is above 0 and means a tracer is attached. Non-numeric
                    // text throws and leaves "0".
                    if (Integer.decode(line.substring(TracerPid.length() + 1).trim()) > 0) {
                        traced = "1";
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        flags.append(traced);
        return flags.toString().contains("1");
    }

}
