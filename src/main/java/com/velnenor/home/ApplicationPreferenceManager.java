/*
 * Caches the application flags and two STK setup menu titles in memory. It moves them to and from
 * the private "home_application_preferences" SharedPreferences file. read loads every value, while
 * the setters and setValues change only the cache. store writes the whole cache back with a
 * synchronous commit, so changes are kept only if store follows them.
 */
package com.velnenor.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ApplicationPreferenceManager {

    private boolean mIsAppShareEnabled = true;
    private boolean mIsStkUSIMNameDisplayEnabled = true;
    /**
     * Fixed at two slots for SIM slot indexes 0 and 1. The length also sets the key suffixes used
     * by read and store.
     */
    private String[] mSetUpMenuTitles = new String[2];

    /**
     * Only used to log a debug message when isStkEnabled runs before read or setValues. The value
     * is returned either way.
     */
    private boolean mInitialized = false;
    private Context mContext;

    public ApplicationPreferenceManager(Context context) {
        mContext = context;
    }

    public void read() {
        SharedPreferences prefs = mContext.getSharedPreferences("home_application_preferences",
                Context.MODE_PRIVATE);
        mIsAppShareEnabled = prefs.getBoolean("appshare_preference", true);

        mIsStkUSIMNameDisplayEnabled = prefs.getBoolean("stk_preference", true);
        for (int ix = 0; ix < mSetUpMenuTitles.length; ix++) {
            // Keys are the prefix plus the index, giving title0 and title1. A missing key reads as
            // null.
            String setUpMenuTitle = prefs.getString("stk_preference_set_up_menu_title" + ix,
                    null);
            mSetUpMenuTitles[ix] = setUpMenuTitle;
        }

        mInitialized = true;
    }

    public void store() {
        SharedPreferences prefs = mContext.getSharedPreferences("home_application_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("appshare_preference", mIsAppShareEnabled);

        editor.putBoolean("stk_preference", mIsStkUSIMNameDisplayEnabled);
        for (int ix = 0; ix < mSetUpMenuTitles.length; ix++) {
            editor.putString("stk_preference_set_up_menu_title" + ix, mSetUpMenuTitles[ix]);
        }
        // commit writes synchronously, unlike apply.
        editor.commit();
    }

    public boolean isStkEnabled() {
        if (!mInitialized) {
            Log.d("Home preferences", "Asking for data but haven't read preferences");
        }
        return mIsStkUSIMNameDisplayEnabled;
    }

    /**
     * An index outside 0..1 returns null, the same result as a slot with no stored title.
     */
    public String getStkSetupMenuTitle(int simSlotIndex) {
        String setupMenuTitle = null;
        final int phoneCount = mSetUpMenuTitles.length;
        if (simSlotIndex >= 0 && simSlotIndex < phoneCount) {
            setupMenuTitle = mSetUpMenuTitles[simSlotIndex];
        }
        return setupMenuTitle;
    }

    /**
     * Returns a copy, so callers cannot change the cache through the returned array.
     */
    public String[] getStkSetupMenuTitles() {
        String[] titles = new String[mSetUpMenuTitles.length];
        for (int ix = 0; ix < titles.length; ix++) {
            titles[ix] = mSetUpMenuTitles[ix];
        }

        return titles;
    }

    /**
     * An out-of-range index is silently ignored.
     */
    public void setStkSetupMenuTitle(String stkSetupTitle, int simSlotIndex) {
        final int phoneCount = mSetUpMenuTitles.length;
        if (simSlotIndex >= 0 && simSlotIndex < phoneCount) {
            mSetUpMenuTitles[simSlotIndex] = stkSetupTitle;
        }
    }

    /**
     * setUpMenuTitles must hold at least two entries, or the copy loop throws
     * ArrayIndexOutOfBoundsException. Extra entries are ignored.
     */
    public void setValues(boolean isAppshareEnable, boolean isStkEnabled,
            String[] setUpMenuTitles) {
        mIsAppShareEnabled = isAppshareEnable;

        mIsStkUSIMNameDisplayEnabled = isStkEnabled;
        for (int ix = 0; ix < mSetUpMenuTitles.length; ix++) {
            mSetUpMenuTitles[ix] = setUpMenuTitles[ix];
        }

        mInitialized = true;
    }

}
