/*
 * Receives the position of the page that becomes selected.
 */
package com.velnenor.home.ui.pageview;

public interface PageViewSelectionListener {

    void onPageViewSelected(int position);
}
