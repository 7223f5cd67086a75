/*
 * Keeps a short rolling log of diagnostic codes in shared preferences, stored as one JSON array
 * string. recordEntry reads the stored string and the app's version code, then passes them to
 * appendEntry. appendEntry rebuilds the array with the oldest surplus entries dropped and a
 * timestamped entry added. The result is written back. Any failure, from the package manager, JSON
 * or preferences, is swallowed, so recording never disturbs the caller.
 */
package app.reminder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectDiagnostics {
    public static final ConnectDiagnostics INSTANCE = new ConnectDiagnostics();
    public static final Set errorCodes = kotlin.collections.SetsKt.setOf(new String[] { "application_error", "startup_failed",
            "meeting_save_failed", "permission_setup_failed", "update_check_failed", "update_download_failed",
            "update_install_failed", "backup_create_failed", "backup_import_failed" });

    // Appends a new entry to the stored JSON log, keeping at most the last 99 older entries.
    public static String appendEntry(String stored, String code, long versionCode) throws JSONException {
        JSONArray oldEntries;
        try {
            // A missing or unparseable stored string starts a fresh empty log rather than failing.
            oldEntries = new JSONArray(stored == null ? "[]" : stored);
        } catch (Throwable th) {
            oldEntries = new JSONArray();
        }
        JSONArray arr = new JSONArray();
        // The start index keeps only the last 99 old entries. For example, 150 stored entries
        // start at 51 and copy 99; with the new entry the log holds 100.
        int i = oldEntries.length() - 99;
        if (i < 0) {
            i = 0;
        }
        int length = oldEntries.length();
        while (i < length) {
            // If an element is not a JSON object, getJSONObject throws JSONException; recordEntry
            // swallows it, so nothing is written.
            arr.put(oldEntries.getJSONObject(i));
            i++;
        }
        JSONObject entry = new JSONObject();
        entry.put("time", System.currentTimeMillis());
        entry.put("build", versionCode);
        entry.put("code", code);
        arr.put(entry);
        return arr.toString();
    }

    /**
     * Synchronized so two threads using this instance can't interleave the read and write and lose
     * an entry.
     */
    public final synchronized void recordEntry(Context context, String code) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("connect_diagnostics", Context.MODE_PRIVATE);
            String stored = prefs.getString("entries", null);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appendedLog = appendEntry(stored, code,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? compat.PackageVersion.longVersionCode(packageInfo) : packageInfo.versionCode);
            // apply commits to memory at once and writes to disk in the background.
            prefs.edit().putString("entries", appendedLog).apply();
        } catch (Throwable th) {
            // Recording diagnostics is best-effort; failures are ignored.
        }
    }
}
