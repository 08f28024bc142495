/*
 * Callbacks for a full content change or a change to one position's view.
 */
package com.velnenor.home.cui;

public interface CuiGridViewObserver {

    void onChanged();

    void onViewChanged(int position);
}
