/*
 * Shows a dialog with one checkbox for whether the search bar is visible, stored in shared
 * preferences. A single-thread executor, created in onCreate and shut down in onDestroy, does
 * every preference read and write off the UI thread in submission order. onViewCreated loads the
 * default from a boolean resource and then queues a read whose result is posted to the UI thread
 * to set the checkbox. The change listener is attached only after that initial setChecked, so
 * setting the stored value does not write it back or send an event. Each later toggle queues a
 * write of the new value and a tracking event.
 */
package com.velnenor.home.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.sahaab.home.R;
import com.velnenor.home.HomeDialogFragment;
import com.velnenor.home.statistics.TrackingUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The search bar settings fragment.
 */
public class SearchBarSettingsFragment extends HomeDialogFragment {

    /**
     * Fallback when nothing is stored; replaced by the resource value in onViewCreated and then by
     * the stored value.
     */
    private boolean mDefaultSearchBarVisibleSetting = true;
    private CheckBox mCheckBox;
    private ExecutorService mExecutorService;

    private final CompoundButton.OnCheckedChangeListener mOnCheckedListener =
            new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // The write and the tracking event run on the executor, not on the UI thread.
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sharedPref = getActivity().getSharedPreferences(
                            "SEARCH_BAR_SHARED_PREFERENCES_KEY",
                            Context.MODE_PRIVATE);
                    // The same string names both the preferences file and the key; commit blocks
                    // only the executor thread.
                    sharedPref.edit().putBoolean("SEARCH_BAR_SHARED_PREFERENCES_KEY",
                            isChecked).commit();
                    TrackingUtil.sendEvent("Settings",
                            isChecked ? "SearchBarShown" : "SearchBarHidden", null, 0);

                }
            });
        }
    };

    private final Runnable mCheckAndSetSearchBarPreferencesRunnable = new Runnable() {

        @Override
        public void run() {
            SharedPreferences sharedPref = getActivity().getSharedPreferences(
                    "SEARCH_BAR_SHARED_PREFERENCES_KEY",
                    Context.MODE_PRIVATE);
            // Uses the resource default set in onViewCreated, which runs before this task is
            // submitted.
            final boolean checked = sharedPref.getBoolean(
                    "SEARCH_BAR_SHARED_PREFERENCES_KEY",
                    mDefaultSearchBarVisibleSetting);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDefaultSearchBarVisibleSetting = checked;
                    // onDestroy clears mCheckBox, so this posted update can arrive after the view
                    // is gone.
                    if (mCheckBox != null) {
                        mCheckBox.setChecked(checked);
                        mCheckBox.setOnCheckedChangeListener(mOnCheckedListener);
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One thread runs the initial read and any later writes one at a time in the order
        // submitted.
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        setShowsDialog(true);
        View view = inflater.inflate(R.layout.settings_fragment_layout, container);

        mCheckBox = (CheckBox) view.findViewById(R.id.search_bar_visible_checkbox);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be set before the read is submitted, because that read uses it as its fallback.
        mDefaultSearchBarVisibleSetting = getActivity().getResources().getBoolean(
                R.bool.show_search_bar);

        mExecutorService.submit(mCheckAndSetSearchBarPreferencesRunnable);
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackingUtil.setScreen("Settings");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.SettingsSearchBarDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setContentView(R.layout.dialog_header);
        dialog.setTitle(R.string.settings_search_bar_dialog_title);
        dialog.show();
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.homescreen_application_launcher);

        return dialog;
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued reads and writes finish but accepts no new tasks.
        mExecutorService.shutdown();
        mCheckBox = null;
        super.onDestroy();
    }
}
