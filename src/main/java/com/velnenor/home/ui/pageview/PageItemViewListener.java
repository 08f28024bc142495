/*
 * Receives the click and long-press events that PageItemView raises through doClick and
 * doLongPress.
 */
package com.velnenor.home.ui.pageview;

public interface PageItemViewListener {

    void onClicked(PageItemView pageItemView);

    void onLongPress(PageItemView pageItemView);
}
