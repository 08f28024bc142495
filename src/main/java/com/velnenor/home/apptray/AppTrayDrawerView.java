package com.velnenor.home.apptray;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.DisplayData;
import com.velnenor.home.presenter.view.HasViewWrapper;
import com.velnenor.home.statistics.TrackingUtil;

/**
 * The Application drawer view.
 */
public class AppTrayDrawerView extends Component implements KeyboardFocusManager.Focusable, HasViewWrapper {

    private AppTrayDrawerListener mListener;

    private ViewWrapper mViewWrapper;

    private ListView mListView;

    private AppTrayDrawerAdapter mAdapter;

    public AppTrayDrawerView(Scene scene) {
        super(scene);
        setId(R.id.app_tray_drawer);
        setCullingEnabled(true);
        setProperty("KeyboardFocusGroup", "AppTrayDrawerViewGroup");
    }

    /**
     * Sets the open state of the drawer.
     *
     * @param open The open state.
     * @param openByScrolling True if opened by scrolling else false.
     */
    public void setOpen(boolean open, boolean openByScrolling) {
        // Acts only on a real state change, so repeated calls neither resend tracking events nor
        // notify the listener twice. Requires initialize() first, since mViewWrapper is created
        // there.
        if (open != isOpen()) {
            mViewWrapper.setVisible(open);
            if (open) {
                TrackingUtil.sendEvent("ApptrayDrawer",
                        "Opened",
                        openByScrolling ? "scroll" : "pagination", 0L);
                notifyOpened();
            } else {
                TrackingUtil.sendEvent("ApptrayDrawer",
                        "Closed",
                        "", 0L);
                notifyClosed();
            }
        }
    }

    /**
     * Gets the open state of the drawer.
     *
     * @return True if open.
     */
    public boolean isOpen() {
        // The open state is the wrapper's visibility flag, so this is only valid after
        // initialize().
        return mViewWrapper.isSetToVisible();
    }

    /**
     * Clean up references.
     */
    public void onDestroy() {
        mListener = null;
        mAdapter = null;
    }

    /**
     * Sets the listener for drawer events.
     *
     * @param listener The listener.
     */
    public void setListener(AppTrayDrawerListener listener) {
        mListener = listener;
    }

    /**
     * Sets the adapter to be used for the list.
     *
     * @param adapter The adapter.
     */
    public void setAdapter(AppTrayDrawerAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Initializes the drawer.
     *
     * @param widthOfParent Width of parent.
     * @param heightOfParent Height of parent.
     * @param drawerWidth Width of drawer.
     */
    public void initialize(float widthOfParent, float heightOfParent, float drawerWidth) {
        setSize(widthOfParent, heightOfParent);
        Context context = getScene().getContext();
        Drawable listDivider = context.getResources().getDrawable(R.drawable.drawer_list_divider);

        // The listener hears about data changes only after the ListView has updated its own state.
        // It may be null after onDestroy().
        mListView = new ListView(context) {
            @Override
            protected void handleDataChanged() {
                super.handleDataChanged();
                if (mListener != null) {
                    mListener.onAppTrayDrawerDataChanged();
                }
            }
        };
        mListView.setBackgroundResource(R.drawable.apptray_drawer_background);
        mListView.setDivider(listDivider);
        // The left padding pushes list content into the drawer's strip at the far side. For
        // example, a parent of 1080 and a drawer of 720 give a padding of 360. The top padding
        // keeps items below the top offset.
        mListView.setPadding(Math.round(widthOfParent - drawerWidth), DisplayData.getTopOffset(), 0, 0);
        mListView.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        // Uses whatever adapter was set before this call; a later setAdapter() does not reach the
        // list.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long duration) {
                // The adapter and listener can be null after onDestroy() while clicks still
                // arrive.
                if (mAdapter != null) {
                    Object item = mAdapter.getItem(position);
                    if (mListener != null && (item instanceof AppTrayDrawerAdapter.AppTrayDrawerItemData)) {
                        mListener.onAppTrayDrawerItemClicked((AppTrayDrawerAdapter.AppTrayDrawerItemData) item);
                    }
                }
            }
        });

        FrameLayout dummyWrapperView = new FrameLayout(context);
        dummyWrapperView.addView(mListView);
        mViewWrapper = new ViewWrapper(getScene(), dummyWrapperView, widthOfParent, heightOfParent) {
            @Override
            public boolean onTouch(int type, boolean inside, float x, float y, MotionEvent event) {
                super.onTouch(type, inside, x, y, event);
                // Only a type 0 event outside the list that stayed within touch slop counts as a
                // click outside the drawer.
                if (type == 0 && !inside) {
                    if (isWithinTouchSlop() && mListener != null) {
                        mListener.onClickedOutsideAppTrayDrawer();
                    }
                }

                // Prevents touch event from being propagate further
                return true;
            }
        };

        mViewWrapper.setAutoUpdateViewBounds(true);
        // The outside-click check above depends on touches with inside set to false reaching this
        // wrapper.
        mViewWrapper.setTrackTouchFromOutside(true);
        // The drawer starts closed, so isOpen() is false until setOpen(true).
        mViewWrapper.setVisible(false);
        addChild(mViewWrapper);
    }

    /**
     * Called when drawer has changed size.
     *
     * @param widthOfParent Parent's width.
     * @param heightOfParent Parent's height.
     * @param drawerWidth Width of drawer.
     */
    public void onDrawerSizeChanged(float widthOfParent, float heightOfParent, float drawerWidth) {
        // Must run after initialize(). The padding uses the same formula as initialize() so the
        // list stays aligned to the new drawer width.
        setSize(widthOfParent, heightOfParent);
        mListView.setPadding(Math.round(widthOfParent - drawerWidth), DisplayData.getTopOffset(), 0, 0);
        mViewWrapper.setSize(widthOfParent, heightOfParent);
        // The pivot and the wrapper position use the same anchor, so the wrapper stays aligned
        // with this component.
        setPivotPoint(-0.5f, 0.5f);
        mViewWrapper.setPosition(0, 0, -0.5f, 0.5f);
    }

    @Override
    public boolean onKeyboardFocusEvent(KeyboardFocusManager kfm, int type, Component previouslyFocused,
            int direction) {
        // This view never handles keyboard focus events itself.
        return false;
    }

    @Override
    public ViewWrapper getViewWrapper() {
        return mViewWrapper;
    }

    /**
     * Called when drawer visibility has changed.
     *
     * @param revealFactor Visibility of drawer in a range [0.0, 1.0].
     */
    public void notifyVisibilityChanged(float revealFactor) {
        if (mListener != null) {
            mListener.onAppTrayDrawerVisibilityChanged(revealFactor);
        }
    }

    /**
     * Notifies that app tray drawer was opened.
     */
    public void notifyOpened() {
        if (mListener != null) {
            mListener.onAppTrayDrawerOpened();
        }
    }

    /**
     * Notifies that app tray drawer was closed.
     */
    public void notifyClosed() {
        if (mListener != null) {
            mListener.onAppTrayDrawerClosed();
        }
    }
}
