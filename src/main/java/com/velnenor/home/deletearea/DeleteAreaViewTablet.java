/*
 * Tablet version of the delete area: a strip the width of the scene holding a background image,
 * with the trash icon and a text label laid out on it. updateConfiguration lays everything out
 * from resources and records the background's resting Y. enter and exit use that Y as the base for
 * one shared animation that lifts, enlarges and brightens the background and later returns it.
 * showDeleteAreaDropZone and hideDeleteAreaDropZone slide the whole view up into the scene or down
 * out of it using a caller-supplied animation.
 */
package com.velnenor.home.deletearea;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.DisplayData;

/**
 * This is the tablet implementation of the delete area view.
 */
public class DeleteAreaViewTablet extends DeleteAreaViewBase {

    private final Image mBackground;
    private final Component mContent;
    private final Image mIcon;
    private final TextView mTextView;
    private final ViewWrapper mTextViewWrapper;
    /**
     * Resting Y of the background after layout. enter moves up from it and exit returns to it, so
     * it must be recorded again after each relayout.
     */
    private float mBackgroundOriginYPos = 0f;
    /**
     * One animation object serves both enter and exit on mBackground. Each removes it from the
     * scene before reconfiguring it, so the two never run at once.
     */
    private final ComponentAnimation mEnterExitAnimation;
    private static final Interpolator ENTER_ANIMATION_INTERPOLATOR = new OvershootInterpolator(2);
    private static final Interpolator EXIT_ANIMATION_INTERPOLATOR = new DecelerateInterpolator();

    public DeleteAreaViewTablet(Scene scene) {
        super(scene);

        mBackground = new Image(scene);
        mContent = new Component(scene);
        mIcon = new Image(scene);
        mTextView = new TextView(getScene().getContext());
        mTextViewWrapper = new ViewWrapper(scene, mTextView);
        mEnterExitAnimation = new ComponentAnimation(mBackground);

        addChild(mBackground);
        mBackground.addChild(mContent);
        mContent.addChild(mIcon);
        mContent.addChild(mTextViewWrapper);
    }

    @Override
    public void onAddedTo(Component parent) {
        // 0.7 is the resting alpha that enter starts from and exit ends at.
        mBackground.setAlpha(0.7f);
        updateConfiguration();
    }

    @Override
    public void updateConfiguration() {
        Resources res = getScene().getContext().getResources();
        Scene scene = getScene();

        // For example, a dimension of 80 px gives a view of scene width by 80 and a drop area of
        // the same width and 320 tall.
        setSize(scene.getWidth(), res.getDimension(R.dimen.trashcan_dropzone_height));
        mDropArea.setSize(getWidth(), getHeight() * 4f);

        mBackground.setBitmap(BitmapFactory.decodeResource(res, R.drawable.home_desktop_remove_dropzone));

        mIcon.setBitmap(R.drawable.home_remove);
        mIcon.setOuterPadding(0, 0, mIcon.getWidth() * 0.25f, 0);

        mTextView.setSingleLine(true);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setText(R.string.home_trashcan_dropzone_txt);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.dropzone_text_size));
        // The label may use the background width left over after the icon. The bitmaps are set
        // above, so these widths are read from the new images.
        mTextView.setMaxWidth((int)(mBackground.getWidth() - mIcon.getWidth()));
        mTextView.setMaxHeight((int)mBackground.getHeight());

        mTextViewWrapper.setSize(-1f, -1f);
        mTextViewWrapper.setPivotPoint(0f, 0.5f);
        Layouter.place(mTextViewWrapper, 0f, 0.5f, mIcon, 1f, 0.525f);

        Layouter.envelopDescendants(mContent);
        Layouter.place(mContent, Float.MIN_VALUE, 0.5f, mBackground, Float.MIN_VALUE, 0.5f);
        Layouter.place(mBackground, 0.5f, 0f, this, 0.5f, 0f);
        // In landscape the drop area is anchored at a different vertical point of this view than
        // in portrait.
        if (scene.getWidth() > scene.getHeight()) {
            Layouter.place(mDropArea, 0.5f, 0f, this, 0.5f, 0.5f);
        } else {
            Layouter.place(mDropArea, 0.5f, 0f, this, 0.5f, 0f);
        }

        // Read last, after the background has been placed, so enter and exit use the laid-out
        // position.
        mBackgroundOriginYPos = mBackground.getY();
    }

    @Override
    public void enter() {
        Scene scene = getScene();
        scene.removeTask(mEnterExitAnimation);
        mEnterExitAnimation.reset();
        mEnterExitAnimation.setDuration(200);
        mEnterExitAnimation.setInterpolator(ENTER_ANIMATION_INTERPOLATOR);
        mEnterExitAnimation.setAlpha(0.7f, 1f);
        mEnterExitAnimation.setScaling(1f, 1.2f);
        // Runs for 200 ms with overshoot: alpha goes from 0.7 to 1, scale from 1 to 1.2, and the
        // background moves 6 units up from its resting Y.
        mEnterExitAnimation.setY(mBackgroundOriginYPos, mBackgroundOriginYPos - 6f);
        scene.addTask(mEnterExitAnimation);
    }

    @Override
    public void exit(Animation.Listener listener) {
        Scene scene = getScene();
        scene.removeTask(mEnterExitAnimation);
        mEnterExitAnimation.reset();
        mEnterExitAnimation.setDuration(200);
        mEnterExitAnimation.setInterpolator(EXIT_ANIMATION_INTERPOLATOR);
        mEnterExitAnimation.setAlpha(1f, 0.7f);
        mEnterExitAnimation.setScaling(1.2f, 1f);
        // Starts from the background's current Y rather than the lifted one, so an exit that
        // interrupts enter midway returns smoothly. The listener is called right away, not when
        // this animation ends, so the presenter's drop finishes without waiting for it.
        mEnterExitAnimation.setY(mBackground.getY(), mBackgroundOriginYPos);
        scene.addTask(mEnterExitAnimation);
        if (listener != null) {
            listener.onFinish(null);
        }
    }

    @Override
    public void dropItem(Image source, Animation.Listener listener) {
        // There is no drop animation on tablet. With a bitmap the listener finishes at once;
        // without one it is never called.
        if (source.getBitmap() != null) {
            if (listener != null) {
                listener.onFinish(null);
            }
        }
    }

    public void showDeleteAreaDropZone(ComponentAnimation deleteAreaAnimation) {
        deleteAreaAnimation.reset();
        // Clearing listeners first stops the hide listener, which hides the view at the end, from
        // firing on a show that reuses the same animation.
        deleteAreaAnimation.clearListeners();
        deleteAreaAnimation.setDuration(300);
        Layouter.place(this, 0.5f, 0f, mScene, 0.5f, 1f);
        // Slides up by the view's height plus the bottom offset. With a height of 80 and an offset
        // of 48, it rises 128 units.
        deleteAreaAnimation.setY(getY(), getY() - getHeight() - DisplayData.getBottomOffset());
        deleteAreaAnimation.addListener(new Animation.Listener() {

            @Override
            public void onStart(Animation animation) {
                setVisible(true);
            }

            @Override
            public void onFinish(Animation animation) {
                // do nothing
            }
        });
        deleteAreaAnimation.setInterpolator(new OvershootInterpolator());
        mScene.addTask(deleteAreaAnimation);
    }

    public void hideDeleteAreaDropZone(ComponentAnimation deleteAreaAnimation) {
        deleteAreaAnimation.reset();
        deleteAreaAnimation.clearListeners();
        deleteAreaAnimation.setDuration(200);
        // Moves down by the same distance that show raised it, starting wherever the view
        // currently is, since it is not re-placed first.
        deleteAreaAnimation.setY(getY(), getY() + getHeight() + DisplayData.getBottomOffset());
        deleteAreaAnimation.addListener(new Animation.Listener() {

            @Override
            public void onStart(Animation animation) {
                setVisible(true);
            }

            @Override
            public void onFinish(Animation animation) {
                setVisible(false);
            }
        });
        deleteAreaAnimation.setInterpolator(new DecelerateInterpolator());
        mScene.addTask(deleteAreaAnimation);
    }
}
