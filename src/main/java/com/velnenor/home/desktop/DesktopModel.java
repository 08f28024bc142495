package com.velnenor.home.desktop;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.sahaab.home.R;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.RemoveSyncable;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.SyncHelper;
import com.velnenor.home.replacements.ReplacementManager;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The model for the desktop.
 */
public class DesktopModel extends Model {

    private final int mColSpan;

    private final int mRowSpan;

    private Context mContext;

    private final DesktopPreferenceManager mPreferences;

    private final ShortcutManager.OnShortcutEventListener mOnShortcutEventListener;

    private final ShortcutManager mShortcutManager;

    private final TipManager mTipManager;

    private ResourceHandler.LoadRequest mPendingLoadRequest;

    private boolean mNeedsResourceUpdate = false;

    private final ResourceHandler.OnResourceBatchLoadedCallback mOnResourceBatchLoadedCallback
            = new ResourceHandler.OnResourceBatchLoadedCallback() {

        @Override
        public void onResourceBatchLoaded() {
            // Cleared before the deferred update runs, so updateResources can start a new request
            // instead of deferring again.
            mPendingLoadRequest = null;
            // Several updateResources calls made while a batch was loading are merged into this
            // one follow-up update.
            if (mNeedsResourceUpdate) {
                mNeedsResourceUpdate = false;
                updateResources();
            }
        }
    };

    /**
     * Sync removal skips every item whose package is "com.android.stk", so those items always stay
     * in the model. Other items report whether they were actually in mItems.
     */
    private final RemoveSyncable mRemoveSyncable = new RemoveSyncable() {
        @Override
        public boolean removeDuringSync(Item item) {
            if ("com.android.stk".equals(item.getPackageName())) { //TODO: make correct check or clean up STK widget
                return false;
            } else {
                return mItems.remove(item);
            }
        }
    };

    /**
     * Constructs a new desktop model.
     *
     * @param context the context.
     * @param mainThreadHandler a handler attached to the main thread.
     * @param storage the object used for persisting data.
     * @param packageHandler the cache of package data.
     * @param resourceHandler the cache of resources.
     * @param badgeManager used to save badges for items.
     * @param folderManager used to resolve items belonging to folders.
     * @param shortcutManager used to observe shortcuts being added and removed.
     * @param tipManager used to register tip items.
     * @param resourceManager used for getting the number of rows and columns of the grid
     * @param itemCreator used for asynchronously creating items.
     */
    public DesktopModel(Context context, Handler mainThreadHandler, Storage storage,
            PackageHandler packageHandler, ResourceHandler resourceHandler,
            BadgeManager badgeManager, FolderManager folderManager, ShortcutManager shortcutManager,
            TipManager tipManager, ResourceManager resourceManager, ItemCreator itemCreator) {
        super("desktop", mainThreadHandler, storage, packageHandler,
                resourceHandler, badgeManager, folderManager, itemCreator);
        mPreferences = new DesktopPreferenceManager(context);
        mContext = context;
        mShortcutManager = shortcutManager;
        mTipManager = tipManager;
        mOnPackagesLoadedListener = createOnPackagesLoadedListener();
        mOnPackageChangedListener = createOnPackageChangeListener();
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
        mOnShortcutEventListener = createOnShortcutEventListener();
        // The main-thread handler comes from the superclass constructor, so it is set by the time
        // this registration runs.
        mShortcutManager.addOnShortcutEventListener(mOnShortcutEventListener, mMainThreadHandler);
        mRowSpan = resourceManager.getInteger(R.integer.desktop_grid_rows);
        mColSpan = resourceManager.getInteger(R.integer.desktop_grid_columns);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in the constructor. Without it the shortcut manager keeps
        // calling into a destroyed model.
        mShortcutManager.removeOnShortcutEventListener(mOnShortcutEventListener);
    }

    public int getMaxNumberOfPages() {
        return mPreferences.getMaxNumberOfPages();
    }

    public static int getMinimumNumberOfPages() {
        return 1;
    }

    public int[] getPages() {
        return isLoaded() ? getPages(mPreferences) : null;
    }

    public int getLeftPageId() {
        return mPreferences.getLeftPageId();
    }

    public int getRightPageId() {
        return mPreferences.getRightPageId();
    }

    public int getColumnSpan() {
        return mColSpan;
    }

    public int getRowSpan() {
        return mRowSpan;
    }

    /**
     * Page ids are contiguous, starting at the left page id. There is always at least one entry,
     * even when the stored count is zero or negative. Example: left -1 and count 3 give [-1, 0,
     * 1].
     */
    public static int[] getPages(DesktopPreferenceManager preferences) {
        int leftMostPageId = preferences.getLeftPageId();
        int pageCount = preferences.getNumberOfPages();
        int numPages = Math.max(1, pageCount);
        int[] ids = new int[numPages];
        ids[0] = leftMostPageId;
        for (int i = 1; i < numPages; i++) {
            int prevPageId = ids[i - 1];
            ids[i] = prevPageId + 1;
        }
        return ids;
    }

    public void setHomePageId(int pageId) {
        mPreferences.setHomePageId(pageId);
        storePreferencesAsync();
    }

    public int getHomePageId() {
        return mPreferences.getHomePageId();
    }

    public int getPageCount() {
        return mPreferences.getNumberOfPages();
    }

    /**
     * Stores the provided number of pages in preferences and notifies the listeners that model
     * have been changed. The store preferences process is done asynchronously but the
     * notification of model changed is done on the callers thread.
     *
     * @param nbrOfPages number of pages on the desktop
     */
    public void setPageCount(int nbrOfPages) {
        // Counts outside 1..max are ignored silently, and the current pages are kept.
        if (nbrOfPages <= 0 || nbrOfPages > mPreferences.getMaxNumberOfPages()) {
            return;
        }
        mPreferences.setNumberOfPages(nbrOfPages);
        // Resets the range to start at 0 and puts home in the middle. Example: 5 pages give ids
        // 0..4 and home 2, and 4 pages give home 2.
        mPreferences.setLeftPageId(0);
        mPreferences.setHomePageId(nbrOfPages / 2);
        notifyOnModelChanged();
        storePreferencesAsync();
    }

    /**
     * Append a blank page to the currently show desktop pages.
     *
     * @return the id of the appended page or {@link Integer#MAX_VALUE} if no page was appended.
     */
    public int appendPage() {
        final int numberOfPages = mPreferences.getNumberOfPages() + 1;
        int appendedPage = Integer.MAX_VALUE;
        if (numberOfPages <= mPreferences.getMaxNumberOfPages()) {

            mPreferences.setNumberOfPages(numberOfPages);

            // Read after the count is raised, so it reflects the new right edge.
            appendedPage = mPreferences.getRightPageId();

            notifyOnModelChanged();

            storePreferencesAsync();
        }
        return appendedPage;
    }

    /**
     * Prepends a blank page to the currently show desktop pages.
     *
     * @return the id of the prepended page or {@link Integer#MAX_VALUE} if no page was prepended.
     */
    public int prependPage() {
        final int numberOfPages = mPreferences.getNumberOfPages() + 1;
        int prependedPage = Integer.MAX_VALUE;
        if (numberOfPages <= mPreferences.getMaxNumberOfPages()) {
            // Prepending lowers the left id rather than renumbering items, so page ids can go
            // negative.
            prependedPage = mPreferences.getLeftPageId() - 1;

            mPreferences.setLeftPageId(prependedPage);
            mPreferences.setNumberOfPages(numberOfPages);

            notifyOnModelChanged();

            storePreferencesAsync();
        }
        return prependedPage;
    }

    protected void readPreferences() {
        mPreferences.read();
    }

    protected void storePreferences() {
        mPreferences.store();
    }

    /**
     * Stores the user preferences asynchronously.
     */
    public void storePreferencesAsync() {
        // Only the preference write runs in the background. Callers update the in-memory values
        // first and notify on their own thread.
        AsyncTask<Void, Void, Void> writePreferencesTask
                = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                storePreferences();
                return null;
            }
        };
        writePreferencesTask.execute();
    }

    /**
     * Widens the stored page range so every item's page lies inside it, and recenters home if it
     * falls outside. With no items, curMin stays MAX_VALUE and curMax stays MIN_VALUE, so nothing
     * widens. Example: range 0..2 with an item on page 4 gives a count 2 larger and range 0..4. A
     * home of 7 then becomes (0 + 4) / 2 = 2.
     */
    private boolean syncPreferences() {
        int min = mPreferences.getLeftPageId();
        int max = mPreferences.getRightPageId();
        int curMin = Integer.MAX_VALUE;
        int curMax = Integer.MIN_VALUE;
        boolean stored = false;
        for (Item item : mItems) {
            int page = item.getLocation().page;
            if (page < curMin) {
                curMin = page;
            }
            if (page > curMax) {
                curMax = page;
            }
        }
        if (curMin < min) {
            mPreferences.setLeftPageId(curMin);
            mPreferences.setNumberOfPages(mPreferences.getNumberOfPages() + min - curMin);
            min = curMin;
            stored = true;
        }
        if (curMax > max) {
            mPreferences.setNumberOfPages(mPreferences.getNumberOfPages() + curMax - max);
            max = curMax;
            stored = true;
        }
        int homePageId = mPreferences.getHomePageId();
        if (homePageId < min || homePageId > max) {
            mPreferences.setHomePageId((min + max) / 2);
            stored = true;
        }
        return stored;
    }

    protected ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        return new ResourceHandler.OnResourceLoadedCallback() {
            @Override
            public void onResourceLoaded(Item item, ResourceItem resource) {
                notifyOnModelItemChanged(item);
            }
        };
    }

    protected PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new DesktopOnPackagesLoadedListener();
    }

    /**
     * Replace the list of replaceable items, if there exist any replaceable.
     * All found replacements will be added to the model and the replaced items will be removed.
     *
     * @param itemsRemovedFromModel Items that have been removed from the current model data set.
     */
    private void replaceItemsIfNeededAsync(final List<Item> itemsRemovedFromModel) {
        List<Item> replaceableItems = new ArrayList<Item>();

        // After destroy nothing is replaced, and an empty list skips creating a replacement
        // manager.
        if (!itemsRemovedFromModel.isEmpty() && !mIsDestroyed) {
            for (Item itemRemoved : itemsRemovedFromModel) {
                if (DesktopReplacementManager.isItemReplaceable(itemRemoved)) {
                    replaceableItems.add(itemRemoved);
                }
            }
        }

        if (!replaceableItems.isEmpty()) {
            final DesktopReplacementManager replacementManager
                    = createReplacementManager(mContext, mPackageHandler);

            if (replacementManager != null) {
                replacementManager.findReplacingItemsAsync(replaceableItems,
                        R.xml.default_replacements_desktop,
                        new ReplacementManager.ReplacementListener() {
                    @Override
                    public void onReplacingItemsFound(List<Item> replacingItems) {
                        // The search is asynchronous, so destroy is checked again here. Found
                        // items the model does not keep are unregistered from the replacement
                        // manager.
                        if (mIsDestroyed) {
                            replacementManager.unregisterItems(replacingItems);
                        } else {
                            List<Item> notAddedItems = addItems(replacingItems);
                            if (!notAddedItems.isEmpty()) {
                                replacingItems.removeAll(notAddedItems);
                                replacementManager.unregisterItems(notAddedItems);
                            }

                            if (!replacingItems.isEmpty()) {
                                if (mResourceHandler != null) {
                                    mResourceHandler.loadResources(new ArrayList<Item>(
                                            replacingItems));
                                }
                                notifyOnModelChanged();
                                writeModelToStorage("desktop");
                            }
                        }
                    }
                });

                // Called right after the request is queued. The manager shuts down once this
                // search completes.
                replacementManager.shutdownWhenFinished();
            }
        }
    }

    /**
     * Returns null when either widget manager instance is unavailable, and the caller then skips
     * replacement altogether.
     */
    private DesktopReplacementManager createReplacementManager(Context context,
            PackageHandler packageHandler) {
        DesktopReplacementManager replacementManager = null;

        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory
                .getHomeAppWidgetManagerInstance();
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory
                .getHomeAdvWidgetManagerInstance();

        if (appWidgetManager != null && advWidgetManager != null) {

            DesktopReplacementsXmlParser xmlParser
                    = new DesktopReplacementsXmlParser(context);

            replacementManager
                    = new DesktopReplacementManager(packageHandler, xmlParser, appWidgetManager,
                    advWidgetManager);
        }
        return replacementManager;
    }

    protected OnPackageChangeListener createOnPackageChangeListener() {
        return new DesktopOnPackageChangeListener();
    }

    private ShortcutManager.OnShortcutEventListener createOnShortcutEventListener() {
        return new DesktopOnShortcutEventListener();
    }

    public void setResourceHandler(ResourceHandler resourceHandler) {
        if (mResourceHandler != null) {
            mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        }
        // Before the model is loaded nothing is requested, because onPackagesLoaded loads
        // resources itself. The callback is moved so the old handler no longer reports into this
        // model.
        if (resourceHandler != null && isLoaded()) {
            resourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback,
                    mMainThreadHandler);
            // A copy is passed so the handler does not see later changes to mItems.
            mPendingLoadRequest = resourceHandler.loadResources(new ArrayList<Item>(mItems),
                    mOnResourceBatchLoadedCallback, mMainThreadHandler);

        }
        mResourceHandler = resourceHandler;
    }

    /**
     * Update resources for all items belonging to this model, that is not activity items.
     */
    public void updateResources() {
        if (isLoaded() && !mIsDestroyed && mResourceHandler != null) {
            if (mPendingLoadRequest == null) {
                List<Item> items = new ArrayList<Item>();
                // Activity items are left out of resource updates, and an empty result starts no
                // request.
                for (Item item : mItems) {
                    // activity items are skipped
                    if (!(item instanceof ActivityItem)) {
                        items.add(item);
                    }
                }
                if (!items.isEmpty()) {
                    mPendingLoadRequest = mResourceHandler.updateResources(items,
                            mOnResourceBatchLoadedCallback, mMainThreadHandler);
                }
            } else {
                // A request is already in flight, so one update is deferred until its batch-loaded
                // callback runs.
                mNeedsResourceUpdate = true;
            }
        }

    }

    /**
     * Writes the provided shortcut item to the provided storage if it does not exist in the
     * provided storage and there is space for the new item on the desktop.
     *
     * @param itemToAdd the shortcut to be added to storage.
     * @param isDuplicateAllowed if duplication of shortcuts is allowed or not, true of it is
     *        allowed.
     * @param storage where the item is written.
     * @param context the context
     * @param grid the desktop grid
     * @param handler is used when creating a toast
     * @return if the shortcut item did not already exist and it was added to the storage or not.
     */
    public static boolean writeShortcutToStorage(final ShortcutItem itemToAdd,
            boolean isDuplicateAllowed, Storage storage, final Context context,
            Grid grid, Handler handler) {
        // Works on storage directly, not on the in-memory mItems. Preferences are read fresh, so a
        // model instance is not needed.
        List<Item> itemsInStorage = storage.getPageViewItems("desktop");
        boolean wasAdded = false;
        if (isDuplicateAllowed || !contains(itemToAdd, itemsInStorage)) {
            DesktopPreferenceManager preferences = new DesktopPreferenceManager(context);
            preferences.read();
            int homePageId = preferences.getHomePageId();
            int[] pageIds = DesktopModel.getPages(preferences);
            // Looks for a free 1x1 cell, starting the search at the home page.
            ItemLocation emptyLocation = SearchUtil.getFirstVacantLocation(1, 1, itemsInStorage,
                    homePageId, pageIds, grid);
            if (emptyLocation != null) {
                itemToAdd.setLocation(emptyLocation);
                itemToAdd.setPageViewName("desktop");
                List<Item> items = new ArrayList<Item>(1);
                items.add(itemToAdd);
                storage.insertPageViewItems("desktop", items);
                wasAdded = true;
            }

            // Exactly one toast is posted per call: desktop full, already exists, or created. It
            // is posted through the handler, so this method can run off the thread that shows
            // toasts.
            if (!wasAdded) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.home_error_desktop_full_txt,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    String text = context.getString(R.string.home_shortcut_already_exists_txt,
                            itemToAdd.getLabel());
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (wasAdded) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String text = context.getString(
                            R.string.home_shortcut_created_txt,
                            itemToAdd.getLabel());
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }

        return wasAdded;
    }

    /**
     * Checks if the supplied shortcut can be found in the list of items either as a shortcut
     * item or activity item.
     *
     * @param shortcutItem the shortcut item.
     * @param modelItems list of items.
     * @return true if a similar shortcut item is found in the list of items.
     */
    private static boolean contains(ShortcutItem shortcutItem, List<Item> modelItems) {
        // TODO How to extract this to shortcut util?
        if (shortcutItem == null || shortcutItem.getIntent() == null) {
            return false;
        }

        for (Item item: modelItems) {
            if (item instanceof ShortcutItem && ((ShortcutItem) item).hasSameIntent(shortcutItem)) {
                return true;
            }
            // An activity item counts as the same shortcut only when the shortcut intent carries
            // no extras and the action, component and categories all match.
            if (item instanceof ActivityItem) {
                final Intent intent = item.getIntent();
                final Intent shortcutIntent = shortcutItem.getIntent();
                if (intent != null
                        && shortcutIntent.getExtras() == null
                        && Utils.equals(intent.getAction(), shortcutIntent.getAction())
                        && Utils.equals(intent.getComponent(), shortcutIntent.getComponent())
                        && Utils.equals(intent.getCategories(), shortcutIntent.getCategories())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if there is an available space for an item on the current model.
     *
     * @param grid the desktop grid.
     * @param colSpan the column span of the item.
     * @param rowSpan the row span of the item.
     * @return true if there exist an empty grid location on the desktop for the provided item,
     *         otherwise false.
     */
    public boolean isSpaceAvailable(Grid grid, int colSpan, int rowSpan) {
        ItemLocation location = null;
        // Returns false before the model is loaded, because getPages() is null then. The search
        // starts at the leftmost page.
        int[] pages = getPages();
        if (pages != null) {
            location = SearchUtil.getFirstVacantLocation(colSpan, rowSpan, mItems, pages[0], pages,
                    grid);
        }
        return location != null;
    }

    /**
     * Deletes the provided shortcut item in the provided storage.
     *
     * @param itemToDelete the shortcut to be deleted from storage, if it exists in storage.
     * @param storage the storage to use.
     * @return if the shortcut item did exist and it was removed from the storage.
     */
    public static boolean deleteShortcutFromStorage(ShortcutItem itemToDelete, Storage storage) {
        List<Item> itemsInStorage = storage.getPageViewItems("desktop");
        boolean wasAtLeastOneRemoved = false;
        for (Item item : itemsInStorage) {
            // Every stored entry equal to the shortcut is deleted, not just the first one.
            if (item.equals(itemToDelete)) {
                int count = storage.deletePageViewItem(item);
                wasAtLeastOneRemoved |= count > 0;
            }
        }
        return wasAtLeastOneRemoved;
    }

    /**
     * Add the item to the desktop if its requested {@link ItemLocation} is within the bounds
     * of the desktop.
     *
     * @param itemToAdd the {@link Item} to add
     * @return true if the item could be added to the desktop.
     */
    public boolean addItemToDesktop(Item itemToAdd) {
        boolean addItemResult = false;

        // Out-of-bounds items are rejected without a model-changed notification or a write.
        if (isWithinBounds(itemToAdd.getLocation())) {
            addItemResult = addItem(itemToAdd);
        }

        if (addItemResult) {
            notifyOnModelChanged();
            writeModelToStorage("desktop");
        }
        return addItemResult;
    }

    /**
     * Add a group of items to the desktop.
     *
     * @param items a group of {@link Item}s to add
     * @param writeCallback callback that will be called when items have been stored in DB
     * @return true if at least one item was added to the desktop, otherwise false.
     */
    private boolean addItemsToDesktop(List<Item> items,
            OnWriteCompletedCallback writeCallback) {
        boolean addItemResult = false;
        for (Item item : items) {
            if (isWithinBounds(item.getLocation())) {
                addItemResult |= addItem(item);
            }
        }
        // Notifies and writes once for the whole batch. When nothing is added, writeCallback is
        // not called here, so the caller must complete it.
        if (addItemResult) {
            notifyOnModelChanged();
            writeModelToStorage("desktop", writeCallback);
        }
        return addItemResult;
    }

    /**
     * Deletes a page from the desktop.
     *
     * @param deletedPage the id of the page to be deleted.
     */
    public void deletePage(int deletedPage) {
        // Items are collected first, so deleteItem is never called while mItems is being iterated.
        List<Item> removedItems = new ArrayList<Item>();

        Iterator<Item> iterator = mItems.iterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            int itemPage = item.getLocation().page;
            if (itemPage == deletedPage) {
                removedItems.add(item);
            }
        }

        iterator = removedItems.iterator();
        while (iterator.hasNext()) {
            Item itemToRemove = iterator.next();
            deleteItem(itemToRemove);
        }

        // only move follow-up pages
        if (deletedPage != getLeftPageId() && deletedPage != getRightPageId()) {
            iterator = mItems.iterator();
            while (iterator.hasNext()) {
                Item item = iterator.next();
                int itemPageId = item.getLocation().page;
                if (itemPageId > deletedPage) {
                    item.getLocation().page = itemPageId - 1;
                }
            }
        }

        // TODO: Move the below logic to Desktop Preference manager?
        int leftmostPage = getLeftPageId();
        int currentHomePage = getHomePageId();
        // When the leftmost page is deleted and it was home, home moves to the new leftmost page.
        // Otherwise home moves left by one if it was at or right of the deleted page, keeping it
        // on the same shifted page.
        if (deletedPage == leftmostPage) {
            mPreferences.setLeftPageId(leftmostPage + 1);
            if (deletedPage == currentHomePage) {
                setHomePageId(currentHomePage + 1);
            }
        } else {
            if (currentHomePage >= deletedPage) {
                setHomePageId(currentHomePage - 1);
            }
        }

        // Decremented last, so getRightPageId() above still reflects the page range from before
        // the deletion.
        mPreferences.setNumberOfPages(mPreferences.getNumberOfPages() - 1);

        notifyOnModelChanged();

        writeModelToStorage("desktop", removedItems);
    }

    /**
     * Check whether a page is empty or not
     * @param page the id to check
     * @return true if the page is empty
     */
    public boolean isPageEmpty(int page) {
        boolean isEmpty = true;
        for (Item item : mItems) {
            int itemPage = item.getLocation().page;
            if (itemPage == page) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * Checks whether a location is within bounds of the desktop grid.
     *
     * @param loc the location.
     * @return {@code true} if the item with the supplied location is within bounds of the desktop grid.
     */
    private boolean isWithinBounds(ItemLocation loc) {
        // Spans must be at least 1, and the item must end inside the grid. Example with 5 rows:
        // row 3 with row span 2 ends at 5 and fits, while row 4 with row span 2 does not. The page
        // must lie between the left and right page ids.
        return loc.grid.row >= 0
                && loc.grid.col >= 0
                && loc.grid.rowSpan >= 1
                && loc.grid.colSpan >= 1
                && (loc.grid.row + loc.grid.rowSpan <= mRowSpan)
                && (loc.grid.col + loc.grid.colSpan <= mColSpan)
                && loc.page >= mPreferences.getLeftPageId()
                && loc.page <= mPreferences.getRightPageId();

    }

    @Override
    protected List<Item> doLoadModel() {
        // Preferences are read before items are returned, so the page range used by the later sync
        // and bounds checks is current.
        readPreferences();
        return mStorage.getPageViewItems(mPageViewName);
    }

    /**
     * Pulls every item that fails isWithinBounds out of mItems, then tries to place each one again
     * in widening passes. Returns true whenever any item was out of bounds, even if every such
     * item ends up dropped into removedItems.
     */
    private boolean compressItemsIfNeeded(List<Item> removedItems) {
        boolean stored = false;
        List<Item> outOfBoundsItems = new ArrayList<Item>();
        Iterator<Item> i = mItems.iterator();
        while (i.hasNext()) {
            Item item = i.next();
            if (!isWithinBounds(item.getLocation())) {
                outOfBoundsItems.add(item);
                i.remove();
            }
        }
        if (!outOfBoundsItems.isEmpty()) {
            stored = true;
            Grid grid = DesktopPresenter
                    .createDesktopGrid(HomeApplication.getResourceManager(mContext));
            int[] center = new int[1];
            i = outOfBoundsItems.iterator();
            while (i.hasNext()) {
                Item item = i.next();
                ItemLocation location = item.getLocation();
                // First pass searches only the item's own page, so an item that only overflowed
                // the grid edge stays on its page if there is room.
                center[0] = location.page;
                ItemLocation closest = SearchUtil.getFirstVacantLocation((location.grid.colSpan),
                        location.grid.rowSpan, mItems, center[0], center, grid);
                if (closest != null) {
                    item.setLocation(closest);
                    mItems.add(item);
                    i.remove();
                }
            }
            i =  outOfBoundsItems.iterator();
            // Second pass searches every current page, starting from the leftmost page id.
            center = getPages(mPreferences);
            while (i.hasNext()) {
                Item item = i.next();
                ItemLocation location = item.getLocation();
                ItemLocation closest = SearchUtil.getFirstVacantLocation((location.grid.colSpan),
                        location.grid.rowSpan, mItems, center[0], center, grid);
                if (closest != null) {
                    item.setLocation(closest);
                    mItems.add(item);
                    i.remove();
                }
            }
            center = new int[1];
            // Third pass appends one page at a time, up to the maximum page count, and searches
            // only the new rightmost page.
            while (!outOfBoundsItems.isEmpty()) {
                final int numberOfPages = mPreferences.getNumberOfPages() + 1;
                if (numberOfPages <= mPreferences.getMaxNumberOfPages()) {

                    mPreferences.setNumberOfPages(numberOfPages);

                    center[0] = mPreferences.getRightPageId();

                    i = outOfBoundsItems.iterator();
                    while (i.hasNext()) {
                        Item item = i.next();
                        ItemLocation location = item.getLocation();
                        ItemLocation closest
                                = SearchUtil.getFirstVacantLocation(
                                location.grid.colSpan, location.grid.rowSpan, mItems, center[0],
                                center, grid);
                        if (closest != null) {
                            item.setLocation(closest);
                            mItems.add(item);
                            i.remove();
                        } else if (isPageEmpty(center[0])) {
                            removedItems.add(item);
                            i.remove();
                        }
                    }
                } else {
                    break;
                }
            }
            // Items still unplaced once the page limit is reached are dropped too. The caller
            // passes removedItems to writeModelToStorage.
            if (!outOfBoundsItems.isEmpty()) {
                i = outOfBoundsItems.iterator();
                while (i.hasNext()) {
                    Item item = i.next();
                    removedItems.add(item);
                    i.remove();
                }
            }
        }
        return stored;
    }

    @Override
    protected void doStoreModel(List<Item> itemsToAdd, List<Item> itemsToDelete) {
        // Preferences are written on the same thread as the items, so page ids and item locations
        // are stored together.
        storePreferences();
        mStorage.syncPageViewItems(mPageViewName, itemsToAdd, itemsToDelete);
    }

    /**
     * Clears the desktop and creates the configured items on it. If the {@link DesktopConfig}
     * does not contain any items an empty desktop is created.
     *
     * @param desktopConfig the desktop configuration.
     * @param writeCallback callback that will be called when items have been stored in DB.
     */
    public void configureDesktop(DesktopConfig desktopConfig, final OnWriteCompletedCallback
            writeCallback) {
        // setPageCount ignores a configured count outside 1..max, and the current pages are then
        // kept.
        clear();

        setPageCount(desktopConfig.getNumberOfPages());

        final List<Item> items = desktopConfig.getItems();
        AsyncTask<Void, Void, List<Item>> itemsTask = new AsyncTask<Void, Void, List<Item>>() {

            @Override
            protected List<Item> doInBackground(Void... params) {
                // Items are created in the background. onPostExecute adds them on the main thread.
                return mItemCreator.createItemsSync(items);
            }

            @Override
            protected void onPostExecute(List<Item> newItems) {
                boolean itemsAdded = addItemsToDesktop(newItems, writeCallback);
                // Ensures writeCallback is called exactly once, either after the write or right
                // away when nothing was added.
                if (!itemsAdded) {
                    writeCallback.onWriteCompleted();
                }
            }
        };
        itemsTask.execute();
    }

    private class DesktopOnPackageChangeListener implements OnPackageChangeListener {

        @Override
        public void onPackageAdded(String packageName) {
            // No need to do anything here
        }

        @Override
        public void onPackageChanged(String packageName) {
            final Set<ActivityItem> activities = mPackageHandler.getActivityItemSet(packageName);
            final Collection<String> unavailable = mPackageHandler.getUnavailableApps();
            final Set<ComponentName> widgets = mPackageHandler.getWidgets();
            final Set<ComponentName> advancedWidgets = mPackageHandler.getAdvancedWidgets();
            final List<Item> itemsRemovedFromModel = new ArrayList<Item>();
            final boolean stored = SyncHelper.syncPackageChanged(mRemoveSyncable, null, mItems,
                    activities, unavailable, widgets, advancedWidgets, packageName,
                    itemsRemovedFromModel);
            // Listeners are always notified, but storage is written only when the sync reports a
            // change.
            notifyOnModelChanged();
            if (stored) {
                writeModelToStorage("desktop", itemsRemovedFromModel);
            }
        }

        @Override
        public void onPackageRemoved(String packageName) {
            final List<Item> itemsRemovedFromModel = new ArrayList<Item>();
            boolean stored = SyncHelper.syncPackageRemoved(mRemoveSyncable, mItems, packageName,
                    itemsRemovedFromModel);
            notifyOnModelChanged();
            if (stored) {
                writeModelToStorage("desktop", itemsRemovedFromModel);
            }
        }
    }

    private class DesktopOnPackagesLoadedListener implements PackageHandler.OnPackagesLoadedListener {

        @Override
        public void onPackagesLoaded() {
            List<Item> itemsRemovedFromModel = new ArrayList<Item>();
            List<Item> notReplacableItemsRemovedFromModel = new ArrayList<Item>();

            // The first sync widens the page range to cover every stored item's page before
            // compressItemsIfNeeded runs. After that, only items outside the row/column grid or
            // with bad spans are moved.
            boolean storePreferences = syncPreferences();
            storePreferences |= compressItemsIfNeeded(notReplacableItemsRemovedFromModel);

            boolean stored = storePreferences | SyncHelper.sync(mRemoveSyncable, null, mItems,
                    mPackageHandler, mFolderManager, itemsRemovedFromModel);

            // Run again because SyncHelper.sync may have changed mItems. Its result only matters
            // for the write decision.
            stored |= syncPreferences();

            // Only items removed by SyncHelper are offered for replacement. Items dropped by
            // compression are merged in afterwards, so they are deleted from storage but never
            // replaced.
            if (!itemsRemovedFromModel.isEmpty()) {
                replaceItemsIfNeededAsync(itemsRemovedFromModel);
            }

            itemsRemovedFromModel.addAll(notReplacableItemsRemovedFromModel);
            notReplacableItemsRemovedFromModel.clear();

            // Resources are requested only here, after syncing, so no request is made for items
            // the sync removed. Before the model is loaded, setResourceHandler skips this request.
            if (mResourceHandler != null) {
                mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback,
                        mMainThreadHandler);
                mPendingLoadRequest = mResourceHandler.loadResources(new ArrayList<Item>(mItems),
                        mOnResourceBatchLoadedCallback, mMainThreadHandler);
            }

            for (Item item : mItems) {
                if (item instanceof TipItem) {
                    TipItem tipItem = (TipItem) item;
                    mTipManager.registerTipItem(tipItem.getTipId(), tipItem);
                }
            }

            // Marked loaded before the folder listener is added and listeners are notified, so
            // getPages() no longer returns null for them.
            setModelLoaded();

            mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);

            notifyOnModelChanged();

            if (stored) {
                writeModelToStorage("desktop", itemsRemovedFromModel);
            }
        }
    }

    private class DesktopOnShortcutEventListener implements ShortcutManager.OnShortcutEventListener {
        @Override
        public void onShortcutAdded(ShortcutItem item) {
            // Only the in-memory model changes here, and nothing is written to storage.
            boolean added = addItem(item);
            if (added) {
                notifyOnModelChanged();
            }
        }

        @Override
        public void onShortcutRemoved(ShortcutItem item) {
            boolean removed = removeAllItems(item);
            if (removed) {
                notifyOnModelChanged();
            }
        }
    }

}
