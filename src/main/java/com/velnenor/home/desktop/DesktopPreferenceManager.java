package com.velnenor.home.desktop;

import android.content.Context;
import android.content.SharedPreferences;

import com.sahaab.home.R;

import java.util.concurrent.atomic.AtomicBoolean;

/** Class for storing data into DesktopPreferences */
public class DesktopPreferenceManager {
    /**
     * Dirty flag shared by the setters and store(); atomic so clearing and re-marking it are
     * single operations.
     */
    private AtomicBoolean mChanged = new AtomicBoolean(false);
    private Context mContext;
    private int mNumberOfPages;
    private int mLeftmostPageId;
    private int mHomePageId;

    /**
     * Constructor
     * @param context android context
     */
    public DesktopPreferenceManager(Context context) {
        mContext = context;
    }

    /**
     * Reads DesktopPreferences and store it locally
     */
    public void read() {
        int numDefault = mContext.getResources().getInteger(R.integer.number_of_desktop_pages);
        int homePageDefault = mContext.getResources().getInteger(R.integer.default_desktop_home_page);
        SharedPreferences prefs = mContext.getSharedPreferences("home_desktop_preferences",
                Context.MODE_PRIVATE);
        // Stored values win; resource defaults apply only when a key was never written. The
        // leftmost page defaults to 0.
        mNumberOfPages = prefs.getInt("desktop_number_of_pages", numDefault);
        mHomePageId = prefs.getInt("desktop_home_page", homePageDefault);
        mLeftmostPageId = prefs.getInt("desktop_left_most_page", 0);
    }

    /**
     * Writes locally stored preferences to the persistent storage
     */
    public void store() {
        // Desktop preferences.
        SharedPreferences prefs = mContext.getSharedPreferences("home_desktop_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Nothing is written unless a setter changed a value; getAndSet clears the flag before
        // writing.
        if (mChanged.getAndSet(false)) {
            editor.putInt("desktop_home_page", mHomePageId);
            editor.putInt("desktop_left_most_page", mLeftmostPageId);
            editor.putInt("desktop_number_of_pages", mNumberOfPages);

            // If commit fails the flag is set again so the next store() retries all three values.
            if (!editor.commit()) {
                mChanged.set(true);
            }
        }
    }

    /**
     * Gets the max number of allowed desktop pages
     * @return max number of desktop pages allowed
     */
    public int getMaxNumberOfPages() {
        // Fixed limit, independent of the resource default page count.
        return 7;
    }

    /**
     * Gets the current number of pages
     * @return Number of desktop pages
     */
    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    /**
     * Sets the current number of pages
     * @param nbrOfPages Number of desktop pages
     */
    public void setNumberOfPages(int nbrOfPages) {
        // ORs in the change so an earlier unsaved change is not lost when the value is set back.
        mChanged.set(mChanged.get() | (mNumberOfPages != nbrOfPages));
        mNumberOfPages = nbrOfPages;
    }

    /**
     * Gets the leftmost page
     * @return leftmost page id
     */
    public int getLeftPageId() {
        return mLeftmostPageId;
    }

    /**
     * Gets the rightmost page
     * @return rightmost page id
     */
    public int getRightPageId() {
        // Page ids are contiguous from the leftmost page, e.g. leftmost -2 with 5 pages gives
        // rightmost 2.
        return mLeftmostPageId + mNumberOfPages - 1;
    }

    /**
     * Sets the leftmost page
     * @param leftPageId set the leftmost page id
     */
    public void setLeftPageId(int leftPageId) {
        mChanged.set(mChanged.get() | (mLeftmostPageId != leftPageId));
        mLeftmostPageId = leftPageId;
    }

    /**
     * Gets the home page
     * @return home page id
     */
    public int getHomePageId() {
        return mHomePageId;
    }

    /**
     * Sets the home page using a page id
     * @param homePageId the home page id
     */
    public void setHomePageId(int homePageId) {
        mChanged.set(mChanged.get() | (mHomePageId != homePageId));
        mHomePageId = homePageId;
    }

    /**
     * Gets the default home page id
     * @return the default home page
     */
    public int getDefaultHomePage() {
        return mContext.getResources().getInteger(R.integer.default_desktop_home_page);
    }

    /**
     * Gets the default number of desktop pages
     * @return default number of pages
     */
    public int getDefaultNbrOfPages() {
        return mContext.getResources().getInteger(R.integer.number_of_desktop_pages);
    }

    /**
     * Clears all the stored preferences
     * @param context application context
     */
    public static void clearAll(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("home_desktop_preferences",
                Context.MODE_PRIVATE);
        // Clears only the stored file; an existing manager keeps its in-memory values until read()
        // is called again.
        prefs.edit().clear().commit();
    }
}
