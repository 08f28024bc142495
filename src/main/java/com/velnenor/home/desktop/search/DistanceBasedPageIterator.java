package com.velnenor.home.desktop.search;

/**
 * A PageIterator that for each call of {@link #next} latches on to the page id closest to the one
 * in the previous page. The search expands in both directions from the initial page id until it
 * has covered all page ids from the given input array.
 *
 */
public final class DistanceBasedPageIterator extends PageIterator {

    private final int mInitSign;
    /** The current value for the sign of the index delta. */
    private int mSign;
    /** The current logic distance to the start index. */
    private int mIndexDelta;

    /**
     * Constructs a PageIterator that expands outwards from the initial index.
     *
     * @param initIndex the index at which to start
     * @param pageIds the available pages
     * @param initSign the initial sign of the search, negative for searching downwards and
     *                 positive for searching upwards
     */
    public DistanceBasedPageIterator(int initIndex, int[] pageIds, int initSign) {
        super(initIndex, pageIds);

        mInitSign = initSign;
        mSign = initSign;
        mIndexDelta = 0;
    }

    @Override
    public int next() {

        // Offsets alternate around the start index: 0, then -1 and +1, then -2 and +2 for a
        // negative initial sign. For example, with a start index of 2, the indexes visited are 2,
        // 1, 3, 0, 4.
        if (mIndexDelta > 0) {
            mCurrentIndex += mSign * mIndexDelta;

            mSign = -mSign;

            // Incrementing the mIndexDelta ensures that the page will not be checked again.
            if (!isInValidRange(mCurrentIndex)) {
                ++mIndexDelta;
                mCurrentIndex += mSign * mIndexDelta;

                mSign = -mSign;
            }
        }

        ++mNumberOfPagesIterated;
        // The delta grows on every call, so the next step moves across the start index to the
        // mirrored position.
        ++mIndexDelta;

        return mPageArray[mCurrentIndex];
    }

    @Override
    public void reset() {
        super.reset();
        mSign = mInitSign;
        mIndexDelta = 0;
    }
}
