/*
 * Receives the search bar's visibility on the main thread after each preference read.
 */
package com.velnenor.home.search;

public interface SearchBarPresenterListener {
    void onSearchBarVisibilityChanged(boolean visible);
}
