/*
 * Draws a nine-patch framed search bar holding two touch targets: a search button that wraps a
 * provider icon image, and a voice search image button that is hidden whenever it is given a null
 * icon. updateConfiguration reads margins, breadth, icon padding, pressed tint and the bar's
 * direction from resources, and the constructor calls it before building the buttons because the
 * voice button copies the icon padding when created. layout then sizes and places the frame and
 * both buttons for that direction. Press and release tint an icon with the shared lighting filter,
 * while clicks and long presses go to the registered listener, and show and hide fade the bar and
 * its descendants.
 */
package com.velnenor.home.search;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;

import com.sahaab.home.R;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.util.LayoutUtils;

/**
 * The default search widget.
 */
public class SearchBarView extends NinePatchImage {

    /**
     * Receives events regarding changes in the search bar view.
     */
    public interface SearchBarViewListener {

        /**
         * Search icon button has been clicked.
         */
        void onSearchClicked();

        /**
         * Search icon button has been long pressed.
         */
        void onSearchLongPressed();

        /**
         * Voice search icon button has been clicked.
         */
        void onVoiceSearchClicked();

    }

    /**
     * Set by updateConfiguration to 1 only in landscape on a screen that is not large, otherwise
     * 0; layout and both maximum icon size getters branch on it.
     */
    private int mLayout;
    /**
     * Thickness of the bar across its run: its height in the horizontal layout, its width in the
     * vertical one.
     */
    private int mBreadth;
    /**
     * Horizontal layout subtracts left and right from the given width, vertical layout subtracts
     * top and bottom from the given height.
     */
    private Rect mMargin = new Rect();
    /**
     * Added on both sides of an icon when sizing its button, and also used as voice button touch
     * padding and search button inner margin.
     */
    private float mIconPadding;
    /**
     * Kept so the next show or hide can remove this fade from the scene before starting its own.
     */
    private ComponentAnimation mAnimation;
    /**
     * Target state, flipped as soon as a fade starts rather than when it finishes, so repeated
     * show or hide calls are ignored.
     */
    private boolean mShowing = true;
    private SearchBarViewListener mSearchBarListener;
    private AccessibleImageButton mVoiceSearchButton;
    /**
     * Multiplies each color channel of a pressed icon by the pressed color; cleared again on
     * release.
     */
    private ColorFilter mColorFilter;
    private Image mSearchIconImage;
    private AccessibleButton mSearchButton;
    private boolean mUseTabletLayout;

    public SearchBarView(Scene scene) {
        super(scene);
        // Must be read before updateConfiguration, which uses it to choose the layout direction.
        mUseTabletLayout = scene.getContext().getResources().getBoolean(R.bool.is_large_screen);
        updateConfiguration();

        mSearchButton = createSearchButton(scene);
        addChild(mSearchButton);
        mVoiceSearchButton = createVoiceSearchButton(scene);
        addChild(mVoiceSearchButton);
    }

    private AccessibleImageButton createVoiceSearchButton(final Scene scene) {
        AccessibleImageButton voiceSearchButton = new AccessibleImageButton(scene);
        // Padding is copied once here, so a later updateConfiguration does not change this touch
        // padding.
        voiceSearchButton.setTouchPadding(mIconPadding);
        voiceSearchButton.getButton().setLongPressEnabled(true);
        voiceSearchButton.getButton().setReleaseOnLongPress(true);
        final AccessibleImageButton voiceButton =  voiceSearchButton;
        voiceButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button b, float x, float y) {
                if (mSearchBarListener != null) {
                    mSearchBarListener.onVoiceSearchClicked();
                }
            }

            @Override
            public void onPress(Button b, float x, float y) {
                // The filter is set on the pressed image's paint, then the image is invalidated so
                // the scene redraws it with the tint; onRelease undoes both.
                voiceButton.getPressedImage().getPaint().setColorFilter(mColorFilter);
                mScene.invalidateComponent(mVoiceSearchButton.getPressedImage());
            }

            @Override
            public void onRelease(Button b, float x, float y) {
                voiceButton.getPressedImage().getPaint().setColorFilter(null);
                mScene.invalidateComponent(mVoiceSearchButton.getPressedImage());
            }

            // Reports a search long press, the same callback the search button uses, since the
            // listener has no voice-specific long press.
            @Override
            public void onLongPress(Button b, float x, float y) {
                if (mSearchBarListener != null) {
                    mSearchBarListener.onSearchLongPressed();
                }
            }
        });
        return voiceSearchButton;
    }

    private AccessibleButton createSearchButton(Scene scene) {
        AccessibleButton searchButton = new AccessibleButton(scene);
        searchButton.setLongPressEnabled(true);
        searchButton.setReleaseOnLongPress(true);
        searchButton.addButtonListener(new ButtonListener.Adapter() {

            @Override
            public void onClick(Button b, float x, float y) {
                if (mSearchBarListener != null) {
                    mSearchBarListener.onSearchClicked();
                }
            }

            @Override
            public void onPress(Button b, float x, float y) {
                // mSearchIconImage is assigned after this listener is registered, but touches only
                // arrive once construction has finished.
                mSearchIconImage.getPaint().setColorFilter(mColorFilter);
                mScene.invalidateComponent(mSearchIconImage);
            }

            @Override
            public void onRelease(Button b, float x, float y) {
                mSearchIconImage.getPaint().setColorFilter(null);
                mScene.invalidateComponent(mSearchIconImage);
            }

            @Override
            public void onLongPress(Button b, float x, float y) {
                if (mSearchBarListener != null) {
                    mSearchBarListener.onSearchLongPressed();
                }
            }
        });
        // The icon is a child of the search button so the layouts can place it relative to that
        // button.
        mSearchIconImage = new Image(scene);
        searchButton.addChild(mSearchIconImage);
        return searchButton;
    }

    /**
     * Sets a listener to receive events regarding the icon buttons.
     *
     * @param listener The listener.
     */
    public void setListener(SearchBarViewListener listener) {
        mSearchBarListener = listener;
    }

    /**
     * Sets a providers search icon.
     *
     * @param icon The icon.
     */
    public void setSearchIcon(Bitmap icon) {
        mSearchIconImage.setBitmap(icon);
    }

    /**
     * Sets a providers voice search icon.
     *
     * @param icon The icon.
     */
    public void setVoiceSearchIcon(Bitmap icon) {
        // Hiding the button also makes both layouts skip sizing and placing it.
        if (icon == null) {
            mVoiceSearchButton.setVisible(false);
        } else {
            mVoiceSearchButton.setVisible(true);
        }
        mVoiceSearchButton.setBitmap(icon);
    }

    /**
     * Icon sizes come from the current bitmaps, so call this again after changing an icon or
     * calling updateConfiguration.
     */
    public void layout(float width, float height) {
        // 0 is the horizontal layout, 1 the vertical one
        if (mLayout == 0) {
            doHorizontalLayout(width);
        } else {
            doVerticalLayout(height);
        }
    }

    private void doHorizontalLayout(float width) {
        // For example width 1080 with 16 pixel side margins gives a 1048 wide frame, mBreadth
        // tall, offset by the margins with no bottom padding.
        setSize(width - mMargin.left - mMargin.right, mBreadth);
        setOuterPadding(mMargin.left, mMargin.top, mMargin.right, 0);
        if (mVoiceSearchButton.isSetToVisible()) {
            float iconWidth = mVoiceSearchButton.getReleasedImage().getWidth();
            // Icon width plus padding each side, e.g. a 48 pixel icon with 12 padding gives 72, at
            // the full bar height.
            mVoiceSearchButton.setSize(iconWidth + 2 * mIconPadding, getHeight());
            // Pins the voice button's right-center to the bar's right-center.
            Layouter.place(mVoiceSearchButton, 1.0f, 0.5f, this, 1.0f, 0.5f, 2);
        }
        // The search button takes what the voice button leaves, e.g. 1080 - 72 = 1008.
        mSearchButton.setSize(width - mVoiceSearchButton.getWidth(), getHeight());
        mSearchButton.setInnerMargin(mIconPadding);
        // The icon sits at the button's left edge, vertically centered, and the button sits at the
        // bar's left edge.
        Layouter.place(mSearchIconImage, 0.0f, 0.5f, mSearchButton, 0.0f, 0.5f, 2);
        Layouter.place(mSearchButton, 0.0f, 0.5f, this, 0.0f, 0.5f, 2);
    }

    private void doVerticalLayout(float height) {
        // The frame is mBreadth wide and its height minus the top and bottom margins, with no
        // outer padding.
        setSize(mBreadth, height - mMargin.top - mMargin.bottom);
        setOuterPadding(0);
        // As tall as the icon plus padding above and below, e.g. 40 + 2 * 12 = 64, with the icon
        // centered and the button at the bar's top-left.
        mSearchButton.setSize(mBreadth, mSearchIconImage.getHeight() + (2 * mIconPadding));
        Layouter.place(mSearchIconImage, 0.5f, 0.5f, mSearchButton, 0.5f, 0.5f);
        Layouter.place(mSearchButton, 0.0f, 0.0f, this, 0.0f, 0.0f);

        if (mVoiceSearchButton.isSetToVisible()) {
            float iconHeight = mVoiceSearchButton.getReleasedImage().getHeight();
            mVoiceSearchButton.setSize(mBreadth, iconHeight + (2 * mIconPadding));
            // Stacks the voice button directly below the search button by joining its top-center
            // to the search button's bottom-center.
            Layouter.place(mVoiceSearchButton, 0.5f, 0.0f, mSearchButton, 0.5f, 1.0f);
        }
    }

    /**
     * Gets the maximum potential width of the icons.
     */
    public int getMaxIconWidth() {
        // A horizontal bar lets an icon span half the scene width; a vertical one limits its width
        // to the bar breadth.
        if (mLayout == 0) {
            return (int) (mScene.getWidth() / 2.0f);
        }
        return mBreadth;
    }

    /**
     * Gets the maximum potential height of the icons.
     */
    public int getMaxIconHeight() {
        // A horizontal bar limits icon height to its breadth; a vertical one allows a third of the
        // scene height.
        if (mLayout == 0) {
            return mBreadth;
        }
        return (int) (mScene.getHeight() / 3.0f);
    }

    /**
     * Gets the search Icon component.
     */
    public Component getSearchIconComponent() {
        return mSearchIconImage;
    }

    /**
     * Gets the voice search Icon component.
     */
    public Component getVoiceSearchIconComponent() {
        return mVoiceSearchButton;
    }

    /**
     * Makes the search bar visible if it isn't already visible.
     */
    public void show() {
        if (!mShowing) {
            if (mAnimation != null) {
                // Removing the running fade first keeps two animations from driving the alpha at
                // once.
                mScene.removeTask(mAnimation);
            }

            mAnimation = new ComponentAnimation(this, 150);
            mAnimation.setAlpha(0.0f, 1.0f);
            mAnimation.setDescendantAlpha(true);
            // Made visible at the start so the fade-in can be seen; hide instead makes it
            // invisible once fully transparent.
            mAnimation.setVisibleOnStart(true);

            mScene.addTask(mAnimation);

            mShowing = true;
        }
    }

    /**
     * Makes the search bar hidden if it isn't already hidden.
     */
    public void hide() {
        if (mShowing) {
            if (mAnimation != null) {
                mScene.removeTask(mAnimation);
            }

            mAnimation = new ComponentAnimation(this, 150);
            mAnimation.setAlpha(1.0f, 0.0f);
            mAnimation.setDescendantAlpha(true);
            mAnimation.setInvisibleOnEnd(true);

            mScene.addTask(mAnimation);

            mShowing = false;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        // If there is an animation, it will eventually have the same final state as single value.
        mShowing = visible;
    }

    /**
     * Updates all resources.
     */
    public void updateConfiguration() {
        // Only stores values and resets the frame; the buttons' new sizes apply on the next layout
        // call.
        Resources res = mScene.getContext().getResources();
        mMargin.left = res.getDimensionPixelSize(R.dimen.desktop_search_bar_margin_left);
        mMargin.right = res.getDimensionPixelSize(R.dimen.desktop_search_bar_margin_right);
        mMargin.top = res.getDimensionPixelSize(R.dimen.desktop_search_bar_margin_top);
        mMargin.bottom = res.getDimensionPixelSize(R.dimen.desktop_search_bar_margin_bottom);
        mBreadth = res.getDimensionPixelSize(R.dimen.desktop_search_bar_breadth);
        mIconPadding = res.getDimensionPixelSize(R.dimen.desktop_search_bar_icon_padding);
        int pressedColor = res.getColor(R.color.pressed_state_color);
        // Multiplies by the pressed color and adds nothing, e.g. a pressed color of 0x808080
        // roughly halves each channel.
        mColorFilter = new LightingColorFilter(pressedColor, 0x000000);

        mLayout = 0;
        // Large screens keep the horizontal bar even in landscape.
        if (LayoutUtils.useLandscapeLayout(mScene) && !mUseTabletLayout) {
            mLayout = 1;
        }

        setNinePatch(R.drawable.search_frame);
    }
}
