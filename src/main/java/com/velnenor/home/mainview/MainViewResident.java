/*
 * Contract for a view hosted by the main view. Implementations receive activity-style lifecycle
 * callbacks from create to destroy, plus window attach and detach. They also handle layout,
 * position, touch, back, home and search input. Other calls refresh content, configuration and
 * resources, and take focus.
 */
package com.velnenor.home.mainview;

import android.os.Bundle;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;

public interface MainViewResident {

    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onAttachedToWindow();

    void onDetach();

    void refreshViewContent();

    Component getView();

    void layout(MainViewResident resident);

    void setPosition(float x, float y);

    boolean onTouchEvent(MotionEvent motionEvent);

    boolean onBackButtonPressed();

    void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData);

    void onHomeButtonPressed(boolean showPanel);

    Component getSpecialCaseFocusComponent(int specialCase);

    void updateConfiguration();

    void updateResources();

    boolean focusView();
}
