package com.velnenor.home.storage;

/**
 * Class to hold the information to add a badge for an ActivityItem to the local database.
 */
public class BadgeData {

    /**
     * Every field is final, so a BadgeData cannot change once it is built.
     */
    private final String mBadgeString;

    private final String mPackageName;

    private final String mActivityName;

    /**
     * Constructor.
     *
     * @param badgeString A String representation of a badge.
     * @param packageName The Package part of the componentName which the count belongs to.
     * @param activityName The Activity part of the componentName which the count belongs to.
     */
    public BadgeData(String badgeString, String packageName, String activityName) {
        // The badge is kept as a String exactly as given and is not parsed here.
        mBadgeString = badgeString;
        mPackageName = packageName;
        mActivityName = activityName;
    }

    /**
     * @return A String representation of a badge.
     */
    public String getBadgeString() {
        return mBadgeString;
    }

    /**
     * @return The Package part of the componentName.
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * @return The Activity part of the componentName.
     */
    public String getActivityName() {
        return mActivityName;
    }
}
