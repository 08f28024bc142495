/*
 * Turns template items into new, independent home-screen items. The asynchronous methods return
 * true when a result will be posted later. That result, or a failure, is always delivered by
 * posting to the caller's Handler, even when the work finished at once, so listener callbacks run
 * on that handler's thread. Folder and shortcut work runs on fresh threads, and widget
 * registration and loading go through the widget managers, which call back on the main-thread
 * handler. createItemsSync and destroyItem work on the calling thread. Folder contents are stored
 * through the folder manager before the listener hears about the new folder.
 */
package com.velnenor.home.model;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;

import com.sahaab.home.R;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ItemCreatorImpl implements ItemCreator {

    private final ShortcutManager mShortcutManager;
    private final FolderManager mFolderManager;
    /**
     * Label given to every folder built by createFolder.
     */
    private final String mDefaultFolderLabel;
    /**
     * Given to the shortcut and widget managers for their own callbacks; it is separate from the
     * per-call handler that delivers results to listeners.
     */
    private final Handler mMainThreadHandler;
    /**
     * Set by the first createFolder call on its worker thread, so the temp folder is cleared at
     * most once per instance.
     */
    private boolean mHasCleanupTempStorage = false;

    /**
     * Creates an instance that is able to create items.
     *
     * @param resources The resources to use.
     * @param mainThreadHandler The handler to use for main thread callbacks.
     * @param shortcutManager The shortcut manager to use.
     * @param folderManager The folder manager to use.
     */
    public ItemCreatorImpl(Resources resources, Handler mainThreadHandler,
            ShortcutManager shortcutManager, FolderManager folderManager) {
        mMainThreadHandler = mainThreadHandler;
        mShortcutManager = shortcutManager;
        mFolderManager = folderManager;
        String[] defaultFolderLabels =
                resources.getStringArray(R.array.home_folder_name_default_txt);
        // The first entry of the resource array becomes the label, for example {"Folder", "Group"}
        // gives "Folder". An empty array gives an empty label.
        mDefaultFolderLabel = defaultFolderLabels.length > 0 ? defaultFolderLabels[0] : "";
    }

    /**
     * Returns false, with no callback ever posted, for unsupported types (such as folders or tips)
     * or when the needed widget manager is missing. Otherwise it returns true, and exactly one
     * onResult or onFailure is posted to the handler later.
     */
    @Override
    public boolean create(final Item item, final ResultListener listener, final Handler handler) {
        // Check if arguments are valid.
        if (item == null || listener == null || handler == null) {
            // Checked up front because every path posts to the handler and calls the listener.
            throw new NullPointerException("Can't create item");
        }

        if (item instanceof ActivityItem) {
            // If the item is an application we simply need to create a copy of it before as the
            // passed item may be shared.
            ActivityItem storeItem = new ActivityItem((ActivityItem) item);
            // The copy is still delivered through the handler rather than returned, so callers see
            // the same asynchronous contract for every type.
            notifyListener(handler, listener, storeItem);

        } else if (item instanceof ShortcutItem) {
            final ShortcutItem shortcutItem = (ShortcutItem) item;
            final Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            // The item's label is passed as the class name of the shortcut's target component.
            shortcutIntent.setClassName(shortcutItem.getPackageName(), shortcutItem.getLabel());
            mShortcutManager.launchShortcutIntent(shortcutIntent,
                    new ShortcutManager.OnShortcutCreatedListener() {
                        public void onShortcutCreated(ShortcutItem item) {
                            // A null shortcut from the manager is reported as a failure with id 0.
                            if (item != null) {
                                notifyListener(handler, listener, item);
                            } else {
                                notifyFailure(handler, listener, 0);
                            }
                        }

                        public void onShortcutFailed() {
                            notifyFailure(handler, listener, 0);
                        }
                    }, mMainThreadHandler);

        } else if (item instanceof AdvWidgetItem) {
            // Load the adv widget.
            final HomeAdvWidgetManager advWidgetManager =
                    HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
            // Returns false without posting anything, so the caller must handle the missing
            // manager itself.
            if (advWidgetManager == null) {
                return false;
            }
            AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
            try {
                // A fresh random UUID identifies the new widget instance being loaded.
                advWidgetManager.loadWidgetAsync(advWidgetItem.getPackageName(),
                        advWidgetItem.getClassName(), UUID.randomUUID(),
                        new HomeAdvWidgetManager.OnLoadListener() {
                            @Override
                            public void onAdvWidgetLoaded(HomeAdvWidget newAdvWidget) {
                                // The new item takes package, class and id from the loaded widget,
                                // but keeps the template's customization, a copy of its location
                                // and its page name.
                                AdvWidgetItem newItem = new AdvWidgetItem(
                                        newAdvWidget.getPackageName(),
                                        newAdvWidget.getClassName(), newAdvWidget.getId(),
                                        ((AdvWidgetItem) item).getCustomization());
                                newItem.setLocation(ItemLocation.copy(item.getLocation()));
                                newItem.setPageViewName(item.getPageViewName());
                                notifyListener(handler, listener, newItem);
                            }

                            @Override
                            public void onAdvWidgetLoadingFailed() {
                                notifyFailure(handler, listener, 0);
                            }
                        }, mMainThreadHandler);
            } catch (IllegalArgumentException e) {
                // A rejected load request is reported through the handler as well, and create
                // still returns true.
                notifyFailure(handler, listener, 0);
            }

        } else if (item instanceof WidgetItem) {
            HomeAppWidgetManager appWidgetManager =
                    HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
            if (appWidgetManager == null) {
                return false;
            }
            final String packageName = ((WidgetItem) item).getPackageName();
            final String className = ((WidgetItem) item).getClassName();
            appWidgetManager.registerAppWidgetAsync(packageName, className,
                    new HomeAppWidgetManager.AppWidgetRegisteredCallback() {

                        @Override
                        public void onAppWidgetRegistered(ComponentName cmp, int appWidgetId) {
                            // The new widget item carries the freshly registered id, with the
                            // template's location copied and its page name kept.
                            WidgetItem newItem = new WidgetItem(appWidgetId, className,
                                    packageName);
                            newItem.setLocation(ItemLocation.copy(item.getLocation()));
                            newItem.setPageViewName(item.getPageViewName());
                            notifyListener(handler, listener, newItem);
                        }

                        @Override
                        public void onAppWidgetRegistrationFailed(boolean userInterrupted) {
                            // Don't show the error message when the user intentionally cancels the
                            // operation.
                            int errorStringId = userInterrupted ? 0 : R.string.home_error_loading_widget;
                            // For example, userInterrupted true posts 0, which shows no message,
                            // and false posts the widget loading error string.
                            notifyFailure(handler, listener, errorStringId);
                        }
                    }, mMainThreadHandler);

        } else {
            return false;
        }

        return true;
    }

    /**
     * Always returns true. On a new thread it builds a folder with the default label and a random
     * UUID, copies each shortcut and activity into it, stores folder and contents, then posts the
     * folder. Items of other types are dropped.
     */
    @Override
    public boolean createFolder(final List<Item> items, final ResultListener listener,
            final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FolderItem folderItem = new FolderItem(mDefaultFolderLabel,
                        UUID.randomUUID().toString());
                // Counts only the copied items, so slots stay contiguous. For example, [activity,
                // widget, shortcut] gives positions (0,0) and (0,1), and the widget is skipped.
                int index = 0;
                List<Item> folderItems = new ArrayList<>();
                // Empty temp folder if it has not been done so far

                if (!mHasCleanupTempStorage) {
                    // Set before clearing, so later calls skip the clear.
                    mHasCleanupTempStorage = true;
                    mFolderManager.clearTempFolder();
                }
                // New folders always start at (0,0) on the "temp_folder" page.
                folderItem.setLocation(new ItemLocation(0, 0));
                folderItem.setPageViewName("temp_folder");
                for (Item item : items) {
                    Item newItem = null;
                    if (item instanceof ShortcutItem) {
                        newItem = new ShortcutItem((ShortcutItem) item);
                    } else if (item instanceof ActivityItem) {
                        newItem = new ActivityItem((ActivityItem) item);
                    }
                    if (newItem != null) {
                        // Copies are placed on the "folder" page, ordered by their index in the
                        // folder.
                        newItem.setPageViewName("folder");
                        newItem.setLocation(new ItemLocation(0, index));
                        folderItems.add(newItem);
                        index++;
                    }
                }
                // Stored before notifying, so the listener gets a folder whose contents already
                // exist.
                mFolderManager.insertFolder(folderItem, folderItems);
                notifyListener(handler, listener, folderItem);
            }
        }).start();
        return true;
    }

    /**
     * Only an activity or shortcut can be added to a folder; any other pair returns false with no
     * callback. A copy of the added item is stored on a worker thread, and the listener then
     * receives the original folder item, not a copy.
     */
    @Override
    public boolean add(final Item item, final Item addedItem, final ResultListener listener,
            final Handler handler) {
        if ((item instanceof FolderItem) && (addedItem instanceof ActivityItem
                || addedItem instanceof ShortcutItem)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FolderItem folderItem = (FolderItem) item;
                    Item itemToBeAdded = null;
                    if (addedItem instanceof ActivityItem) {
                        itemToBeAdded = new ActivityItem((ActivityItem) addedItem);
                    } else {
                        itemToBeAdded = new ShortcutItem((ShortcutItem) addedItem);
                    }
                    if (itemToBeAdded != null) {
                        mFolderManager.addItem(folderItem, itemToBeAdded);
                    }
                    // The same folder instance passed in is handed back.
                    notifyListener(handler, listener, item);
                }
            }).start();
            return true;
        }
        return false;
    }

    /**
     * Activities are copied on the calling thread, but the copy is still posted. Shortcuts are
     * copied on a worker thread. Folders are deep-copied: their contents are read from the folder
     * manager, copied, and stored with a new folder. Other types return false with no callback.
     */
    @Override
    public boolean copy(final Item item, final ResultListener listener, final Handler handler) {
        if (item instanceof ActivityItem) {
            // If the item is an application we simply need to create a copy of it before as the
            // passed item may be shared.
            ActivityItem newItem = new ActivityItem((ActivityItem) item);
            notifyListener(handler, listener, newItem);
            return true;

        } else if (item instanceof ShortcutItem) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ShortcutItem newItem = new ShortcutItem((ShortcutItem) item);
                    notifyListener(handler, listener, newItem);
                }
            }).start();
            return true;

        } else if (item instanceof FolderItem) {
            final FolderItem folderItem = (FolderItem) item;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Item> newItems = new ArrayList<>();
                    // Only shortcuts and activities among the stored contents are carried into the
                    // copy; other entries are left out.
                    List<Item> oldItems = mFolderManager.getFolderItems(folderItem);
                    for (Item oldItem : oldItems) {
                        if (oldItem instanceof ShortcutItem) {
                            ShortcutItem newItem = new ShortcutItem((ShortcutItem) oldItem);
                            newItems.add(newItem);
                        } else if (oldItem instanceof ActivityItem) {
                            newItems.add(new ActivityItem((ActivityItem) oldItem));
                        }
                    }

                    FolderItem newFolder = new FolderItem(folderItem);
                    // The copied folder and its contents are stored before the listener is told.
                    mFolderManager.insertFolder(newFolder, newItems);
                    notifyListener(handler, listener, newFolder);
                }
            }).start();
            return true;
        }
        return false;
    }

    private void notifyListener(final Handler handler, final ResultListener listener,
            final Item newItem) {
        // Always posted, even when already on the handler's thread, so onResult runs on a later
        // turn of that thread's loop.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(newItem);
            }
        });
    }

    /**
     * An id of 0 means no message should be shown, as used for user-cancelled widget registration.
     */
    private void notifyFailure(final Handler handler, final ResultListener listener, final int
            errorTextResId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(errorTextResId);
            }
        });
    }

    /**
     * Runs on the calling thread. Items whose creation yields null, because a widget manager is
     * missing or registration gave an invalid id, are left out, so the result can be shorter than
     * the input. Any unsupported type, such as a folder, throws from createItem and aborts the
     * whole list.
     */
    @Override
    public List<Item> createItemsSync(List<Item> items) {
        ArrayList<Item> newItems = new ArrayList<Item>(items.size());
        for (Item item : items) {
            Item newItem = createItem(item);
            if (newItem != null) {
                newItems.add(newItem);
            }
        }
        return newItems;
    }

    /**
     * Only activity, shortcut, widget and adv-widget templates are accepted; anything else throws
     * IllegalArgumentException.
     */
    public Item createItem(Item item) {
        Item newItem;
        if (item instanceof ActivityItem) {
            newItem = createActivityItem((ActivityItem) item);
        } else if (item instanceof ShortcutItem) {
            newItem = createShortcutItem((ShortcutItem) item);
        } else if (item instanceof WidgetItem) {
            newItem = createWidgetItem((WidgetItem) item);
        } else if (item instanceof AdvWidgetItem) {
            newItem = createAdvWidgetItem((AdvWidgetItem) item);
        } else {
            throw new IllegalArgumentException("Unsupported item type : "
                    + item.getClass().getSimpleName());
        }
        return newItem;
    }

    /**
     * Only widget and folder items hold resources to release. A widget's registered id is deleted,
     * and a folder is removed from the folder manager's cache. Types not listed throw
     * IllegalArgumentException.
     */
    @Override
    public void destroyItem(Item item) {
        // Destroy all items that are stored by ItemCreator
        if (item instanceof ActivityItem) {
            // Nothing to destroy
        } else if (item instanceof TipItem) {
            // Nothing to destroy
        } else if (item instanceof ShortcutItem) {
            // Nothing to destroy
        } else if (item instanceof WidgetItem) {
            destroyWidgetItem((WidgetItem) item);
        } else if (item instanceof AdvWidgetItem) {
            // Nothing to destroy
        } else if (item instanceof FolderItem) {
            destroyFolderItem((FolderItem) item);
        } else {
            throw new IllegalArgumentException("Unsupported item type : "
                    + item.getClass().getSimpleName());
        }
    }

    private Item createActivityItem(ActivityItem activityItem) {
        return new ActivityItem(activityItem);
    }

    private Item createShortcutItem(ShortcutItem shortcutItem) {
        return new ShortcutItem(shortcutItem);
    }

    /**
     * Registers a widget id synchronously. It returns null when the manager is missing or
     * registration returns INVALID_APPWIDGET_ID.
     */
    private Item createWidgetItem(WidgetItem widgetItem) {
        HomeAppWidgetManager appWidgetManager =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (appWidgetManager == null) {
            return null;
        }

        String packageName = widgetItem.getPackageName();
        String className = widgetItem.getClassName();
        int appWidgetId = appWidgetManager.registerAppWidgetIdSync(packageName, className);
        // Only a valid id produces an item; otherwise the template is dropped from the sync
        // result.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            WidgetItem newItem = new WidgetItem(appWidgetId, className, packageName);
            newItem.setLocation(ItemLocation.copy(widgetItem.getLocation()));
            newItem.setPageViewName(widgetItem.getPageViewName());
            return newItem;
        }
        return null;
    }

    /**
     * When the manager is missing, nothing is deleted and no error is raised.
     */
    private void destroyWidgetItem(WidgetItem widgetItem) {
        HomeAppWidgetManager appWidgetManager =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (appWidgetManager != null) {
            appWidgetManager.deleteAppWidgetId(widgetItem.getAppWidgetId());
        }
    }

    /**
     * Unlike create, this does not load the widget. It only assigns a new random UUID and copies
     * customization, location and page name.
     */
    private Item createAdvWidgetItem(AdvWidgetItem advWidgetItem) {
        HomeAdvWidgetManager advWidgetManager =
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (advWidgetManager == null) {
            return null;
        }

        AdvWidgetItem newItem = new AdvWidgetItem(advWidgetItem.getPackageName(),
                advWidgetItem.getClassName(), UUID.randomUUID(),
                advWidgetItem.getCustomization());
        newItem.setLocation(ItemLocation.copy(advWidgetItem.getLocation()));
        newItem.setPageViewName(advWidgetItem.getPageViewName());
        return newItem;
    }

    private void destroyFolderItem(FolderItem item) {
        // Only the cached folder is dropped here.
        mFolderManager.removeCachedFolder(item);
    }
}
