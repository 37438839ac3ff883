/*
 * One lazily created instance reads and writes settings in SharedPreferences and caches fetched
 * package pages in memory. init must be called first, as VoiceApplication does, before any setting
 * is read or written.
 */
package com.calroren.voice.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings live in the "config" preferences file; the fetched package pages live in memory, keyed
 * by category and page.
 */
public class DataManager {
    private static DataManager instance;
    private SharedPreferences sp;
    private final Map<String, List<PackageEntity>> packagePages = new HashMap<>();

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is used, so the singleton holds no Activity.
        sp = context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public boolean isConfigShowFloatDialog() {
        // Defaults apply until a value is saved: no float dialog and no delay.
        return sp.getBoolean("show_float_dialog", false);
    }

    public void saveConfigFloatDialog(boolean show) {
        // apply writes to disk in the background, and the new value is readable at once.
        sp.edit().putBoolean("show_float_dialog", show).apply();
    }

    public int getConfigDelaySecond() {
        return sp.getInt("delay_second", 0);
    }

    public void saveConfigDelaySecond(int second) {
        sp.edit().putInt("delay_second", second).apply();
    }

    public void setPrivacyPopupDialogAllowed() {
        sp.edit().putBoolean("privacy_allowed", true).apply();
    }

    public synchronized void savePackageListPage(int categoryId, int page, List<PackageEntity> list) {
        // Keys join category and page, so category 3 page 2 is "3_2". Fetching the same page again
        // replaces its list, and nothing survives the process.
        packagePages.put(categoryId + "_" + page, list);
    }

    /**
     * Null when the page has not been fetched.
     */
    public synchronized List<PackageEntity> getPackageListPage(int categoryId, int page) {
        return packagePages.get(categoryId + "_" + page);
    }
}
