/*
 * Shows app tray search suggestions in a list, one row for each cursor row built by
 * AppTraySearchAdapterHelper. notifyQueryChanged trims the query, asks the helper for a cursor and
 * swaps it in. bindView then reads each row's label and icon through the helper and forwards
 * clicks on the row or its locate button to the registered listener, passing the row's suggestion
 * id. The Integer.MIN_VALUE row is drawn as a "no app found" message with its icon and locate
 * button hidden and clicks disabled.
 */
package com.velnenor.home.apptray;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.sahaab.home.R;

public class AppTraySearchCursorAdapter extends ResourceCursorAdapter {

    /**
     * Both callbacks receive the cursor's suggestion id, which AppTraySearchAdapterHelper.getItem
     * turns back into an item.
     */
    public interface SearchSuggestionEventListener {
        void onSuggestionClick(int suggestionId);

        void onLocateClick(int suggestionId);
    }

    private SearchSuggestionEventListener mSuggestionEventListener;
    private final String mNoMatchText;

    public AppTraySearchCursorAdapter(Context context, Cursor cursor) {
        super(context, R.layout.apptraydrawer_search_suggestion_item, cursor, true);
        mNoMatchText = context.getResources().
                getString(
                        R.string.app_tray_drawer_search_no_app_found);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // An id missing from the helper's map also comes back as Integer.MIN_VALUE, so such a row
        // is drawn as the no-match row.
        final int id = AppTraySearchAdapterHelper.getSearchSuggestionIdFromCursor(cursor);
        final boolean isNoMatchSuggestion = id == Integer.MIN_VALUE;
        final String label = AppTraySearchAdapterHelper.getLabelFromCursor(cursor);

        TextView title = (TextView) view.findViewById(R.id.search_suggestion_app_name);
        if (isNoMatchSuggestion) {
            title.setText(mNoMatchText);
        } else {
            if (label == null) {
                title.setText("");
            } else {
                title.setText(label);
            }
        }

        Bitmap icon = AppTraySearchAdapterHelper.getIconFromCursor(cursor);

        ImageView iconView = (ImageView) view.findViewById(R.id.search_suggestion_app_icon);
        View locateButton = view.findViewById(R.id.app_search_locate_button);

        iconView.setImageBitmap(icon);

        // INVISIBLE rather than GONE keeps the space of the icon and the button in the layout.
        iconView.setVisibility(isNoMatchSuggestion ? View.INVISIBLE : View.VISIBLE);
        locateButton.setVisibility(isNoMatchSuggestion ? View.INVISIBLE : View.VISIBLE);

        // The view variable is reused for the row's info area, which receives the suggestion
        // click.
        view = view.findViewById(R.id.search_suggestion_app_info);

        if (!isNoMatchSuggestion) {
            // Listeners are set or cleared on every bind because list rows are recycled; without
            // clearing, a reused no-match row would still fire an earlier row's id.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The listener field is read at click time, so a listener set after binding
                    // still receives clicks.
                    if (mSuggestionEventListener != null) {
                        mSuggestionEventListener.onSuggestionClick(id);
                    }
                }
            });
            locateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mSuggestionEventListener != null) {
                        mSuggestionEventListener.onLocateClick(id);
                    }
                }
            });
        } else {
            view.setOnClickListener(null);
            locateButton.setOnClickListener(null);
        }
    }

    /**
     * Only trailing whitespace is stripped, so "map " queries like "map" while leading spaces
     * stay. Empty or whitespace-only input shows no list, a cursor with no rows is replaced by
     * null, and changeCursor closes the previous cursor.
     */
    public void notifyQueryChanged(String searchString) {
        if (searchString != null) {
            searchString = searchString.replaceFirst("\\s+$", "");
        }
        if (TextUtils.isEmpty(searchString)) {
            changeCursor(null);
        } else {
            Cursor cursor = AppTraySearchAdapterHelper.getCursor(searchString);
            if (cursor.getCount() <= 0) {
                cursor = null;
            }
            changeCursor(cursor);
        }
    }

    public void setSearchSuggestionEventListener(SearchSuggestionEventListener listener) {
        mSuggestionEventListener = listener;
    }

}
