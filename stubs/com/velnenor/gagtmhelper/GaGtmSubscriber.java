/*
 * Stand-in for the maker's analytics helper library (GA/GTM helper) GaGtmSubscriber: watches the
 * local analytics opt-in preference and re-applies it on change. It sends nothing.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Re-applies the analytics opt-in whenever it changes while subscribed.
 */
public class GaGtmSubscriber implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Context mContext;
    private final SharedPreferences mPrefs;

    /**
     * @param context The context to read the opt-in with.
     */
    public GaGtmSubscriber(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(GaGtmUtils.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Starts watching the opt-in.
     */
    public void subscribeGaSettingChanges() {
        mPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Stops watching the opt-in.
     */
    public void unsubscribeGaSettingChanges() {
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (GaGtmUtils.KEY_GA_ENABLED.equals(key)) {
            GaGtmUtils.readAndSetGaEnabled(mContext);
        }
    }
}
