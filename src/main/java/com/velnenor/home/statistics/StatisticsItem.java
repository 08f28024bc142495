package com.velnenor.home.statistics;

/**
 * A representation of a statistics item located in db.
 * For managing statistics items, use StatisticsManager.
 */
public class StatisticsItem {
    /**
     * Plain mutable holder; no validation, so package name and name may be null and the start
     * count may be any int, including negative.
     */
    private String mPackageName;
    private String mName;
    private int mStartCount;

    /**
     * Creates an item with a start count of zero.
     *
     * @param packageName
     *            Package name for component name
     * @param name
     *            ComponentName for statistic
     */
    public StatisticsItem(String packageName, String name) {
        // A freshly seen component starts at zero; callers increment after construction rather
        // than passing one.
        this(packageName, name, 0);
    }

    /**
     * Creates an item with the given start count.
     *
     * @param packageName
     *            Package name for component name
     * @param name
     *            ComponentName for statistic
     * @param startCount
     *            how many times items has been started
     */
    public StatisticsItem(String packageName, String name, int startCount) {
        mPackageName = packageName;
        mName = name;
        mStartCount = startCount;
    }

    /**
     * Item package name
     *
     * @return package name
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Get what activity item belongs to
     *
     * @return activity name
     */
    public String getName() {
        return mName;
    }

    /**
     * Number of times item has been started
     *
     * @return start count
     */
    public int getStartCount() {
        return mStartCount;
    }

    /**
     * Set the number of times the item has been started
     *
     * @param startCount
     *            how many time item is started
     */
    public void setStartCount(int startCount) {
        // Not synchronized; StatisticsManager mutates the same instance it keeps in its map, so
        // holders of that instance see the change.
        mStartCount = startCount;
    }
}
