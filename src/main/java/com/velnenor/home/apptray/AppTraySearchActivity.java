/*
 * Shows a SearchView in the action bar whose suggestions come from AppTraySearchCursorAdapter, fed
 * by query text changes and by SEARCH intents. Choosing a suggestion, pressing its locate button
 * or submitting the query finishes with RESULT_OK and an intent whose action is launch or locate
 * and whose extra carries the suggestion id; collapsing the search view finishes with
 * RESULT_CANCELED. The configuration at creation is kept in instance state, and an instance
 * recreated after a non-orientation configuration change finishes at once instead of expanding the
 * search.
 */
package com.velnenor.home.apptray;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.sahaab.home.R;

/**
 * Activity that handles searching.
 */
public class AppTraySearchActivity extends Activity {

    private SearchView mSearchView;
    private AppTraySearchCursorAdapter mSearchAdapter;
    /**
     * Main-looper handler used to defer finishing until the current callback returns; its queue is
     * cleared in onDestroy.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Snapshot of the configuration at creation; saved in onSaveInstanceState so the next instance
     * can compare against it.
     */
    private final Configuration mCurrentConfiguration = new Configuration();
    private boolean mFinishActivityDueToConfigChange = false;

    /**
     * Handles buttons inside suggestion rows; these already supply the suggestion id, so no cursor
     * lookup is needed.
     */
    private AppTraySearchCursorAdapter.SearchSuggestionEventListener mSuggestionButtonEventListener = new AppTraySearchCursorAdapter.SearchSuggestionEventListener() {
        @Override
        public void onSuggestionClick(int searchSuggestionId) {
            handleClickEvent(searchSuggestionId, "com.velnenor.home.apptray.intent.action.LAUNCH_ITEM");
        }

        @Override
        public void onLocateClick(int searchSuggestionId) {
            handleClickEvent(searchSuggestionId, "com.velnenor.home.apptray.intent.action.LOCATE_ITEM");
        }
    };

    private SearchView.OnSuggestionListener mSuggestionItemEventListener = new SearchView.OnSuggestionListener() {
        @Override
        public boolean onSuggestionSelect(int position) {
            // Not in use
            return false;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            // Returns false when there is no cursor or the position is out of range, so the
            // SearchView falls back to its default handling.
            boolean consumeEvent = true;
            Cursor cursor = mSearchAdapter.getCursor();
            if (cursor != null && cursor.moveToPosition(position)) {
                handleClickEvent(cursor, "com.velnenor.home.apptray.intent.action.LAUNCH_ITEM", true);
            } else {
                consumeEvent = false;
            }
            return consumeEvent;
        }
    };

    private MenuItem.OnActionExpandListener mOnActionExpandListener = new MenuItem.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Not in use
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // Collapsing the search view cancels the whole activity.
            finishWithResult(RESULT_CANCELED, new Intent());
            return true;
        }
    };

    private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            if (mSearchAdapter != null) {
                Cursor cursor = mSearchAdapter.getCursor();
                // Submitting locates the first suggestion; with no results nothing happens, but
                // true is still returned so the submit is consumed.
                if (cursor != null && cursor.moveToFirst()) {
                    handleClickEvent(cursor, "com.velnenor.home.apptray.intent.action.LOCATE_ITEM", true);
                }
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            startSearchQuery(newText);
            // Returning false lets the SearchView also apply its default behaviour for the text
            // change.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setIcon(R.drawable.ab_search_apptray);

        // setTo copies the values, so the snapshot keeps the configuration this instance started
        // with.
        mCurrentConfiguration.setTo(getResources().getConfiguration());
        if (savedInstanceState != null) {
            Configuration stateConfiguration = savedInstanceState.getParcelable("instance_state_configuration");
            mFinishActivityDueToConfigChange = checkIfActivityShouldBeFinishedDueToConfigChange(stateConfiguration);
        }

        mSearchAdapter = new AppTraySearchCursorAdapter(this, null);
        mSearchAdapter.setSearchSuggestionEventListener(mSuggestionButtonEventListener);

        // Default result, so any finish not going through a click reports cancellation.
        setResult(RESULT_CANCELED, null);
    }

    @Override
    protected void onDestroy() {
        if (mSearchAdapter != null) {
            // Detaches the cursor and listener before dropping the adapter, so no further
            // suggestion callbacks reach this finished activity.
            mSearchAdapter.changeCursor(null);
            mSearchAdapter.setSearchSuggestionEventListener(null);
            mSearchAdapter = null;
        }

        if (mSearchView != null) {
            // Releasing references to avoid leaks
            mSearchView.setSuggestionsAdapter(null);
            mSearchView.setOnQueryTextListener(null);
            mSearchView.setOnSuggestionListener(null);
            mSearchView = null;
        }

        // Discards posted finish or click runnables that have not run yet.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // SEARCH intents delivered to this running instance rerun the query with their text.
        if ("android.intent.action.SEARCH".equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            startSearchQuery(query);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.apptray_search_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.apptray_search_menu_item);
        mSearchView = (SearchView) menuItem.getActionView();
        // Searchable configuration is looked up for this activity's own component.
        mSearchView.setSearchableInfo(getApplicationSearchableInfo(this));
        mSearchView.setSuggestionsAdapter(mSearchAdapter);

        mSearchView.setOnQueryTextListener(mOnQueryTextListener);
        mSearchView.setOnSuggestionListener(mSuggestionItemEventListener);

        if (mFinishActivityDueToConfigChange) {
            // Finish posted so that it runs after the view hierarchy has been set up
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishWithResult(RESULT_CANCELED, new Intent());
                }
            });
        } else {
            // Expanding at once puts the user straight into the search field; a later collapse
            // cancels through mOnActionExpandListener.
            menuItem.setOnActionExpandListener(mOnActionExpandListener);
            menuItem.expandActionView();
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("instance_state_configuration", mCurrentConfiguration);
    }

    private void handleClickEvent(Cursor cursor, final String action, boolean postEvent) {
        // Integer.MIN_VALUE marks a row without a usable id, and such clicks are ignored.
        final int searchSuggestionId = AppTraySearchAdapterHelper.getSearchSuggestionIdFromCursor(cursor);

        if (searchSuggestionId != Integer.MIN_VALUE) {
            if (postEvent) {
                // Posted so the activity finishes after the SearchView's suggestion or submit
                // callback has returned.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleClickEvent(searchSuggestionId, action);
                    }
                });
            } else {
                handleClickEvent(searchSuggestionId, action);
            }
        }
    }

    private void handleClickEvent(final int searchSuggestionId, String action) {
        Intent intent = new Intent(action);
        // The caller reads the chosen suggestion from this extra.
        intent.putExtra("com.velnenor.home.apptray.intent.extra.SEARCH_SUGGESTION_UNIQUE_ID", searchSuggestionId);
        finishWithResult(RESULT_OK, intent);
    }

    private void finishWithResult(int resultCode, Intent intent) {

        // Clear the focus of the search view before finishing
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }

        // A check to avoid finishing twice
        if (!isFinishing()) {
            // Because of the isFinishing check, a later call keeps the first result code and
            // intent.
            setResult(resultCode, intent);
            finish();
        }
    }

    private static SearchableInfo getApplicationSearchableInfo(Activity activity) {
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        return searchManager.getSearchableInfo(activity.getComponentName());
    }

    private void startSearchQuery(String query) {
        if (mSearchAdapter != null) {
            mSearchAdapter.notifyQueryChanged(query);
        }
    }

    /**
     * Check if the activity should be finished, (i.e. it is recreated due to an config change)
     * @param previousConfiguration The old configuration from before the change
     * @return true if activity should be finished, false if not
     */
    private boolean checkIfActivityShouldBeFinishedDueToConfigChange(Configuration previousConfiguration) {
        boolean activityShouldBeFinished = false;

        // No saved configuration means nothing to compare, so the activity is kept.
        if (previousConfiguration != null) {
            // diff gives a bit mask of changed fields; e.g. a locale-only change is non-zero
            // without the orientation bit, so the activity finishes, while a rotation sets the
            // orientation bit and the activity is kept.
            int configDiffs = previousConfiguration.diff(mCurrentConfiguration);
            boolean hasConfigChanged = configDiffs != 0;
            boolean isConfigChangeDueToOrientation = (configDiffs & ActivityInfo.CONFIG_ORIENTATION) ==
                        ActivityInfo.CONFIG_ORIENTATION;

            activityShouldBeFinished = hasConfigChanged && !isConfigChangeDueToOrientation;
        }

        return activityShouldBeFinished;
    }
}
