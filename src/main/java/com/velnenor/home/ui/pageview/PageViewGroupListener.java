/*
 * Receives page scroll updates with position and velocity, and page-count changes with a start
 * position.
 */
package com.velnenor.home.ui.pageview;

public interface PageViewGroupListener {

    void onScroll(float position, float velocity, float shearForce);

    void onNbrPagesChanged(int nbrPages, float startPosition);
}
