/*
 * Turns drops on the delete area into deletions. It builds a DropTarget that tints the dragged
 * image and the area on enter, restores them on exit, and on drop either deletes at once or, for a
 * folder dropped without action flag 8, first asks through a folder-delete dialog. A confirmed
 * deletion is announced for accessibility, then plays the view's drop animation and its exit, and
 * only after both reports the drop as finished to the callback. The enter, drop and exit callbacks
 * share mIsDropped and mFolderDeleteDialogFragment, so their order matters.
 */
package com.velnenor.home.deletearea;

import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.view.accessibility.AccessibilityEvent;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.folder.FolderDeleteDialogFragment;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;

/**
 * DeleteAreaPresenter has the responsibility to handle objects being
 * dropped on the trash/delete area
 */
public class DeleteAreaPresenter {

    private final DeleteAreaViewBase mDeleteAreaView;
    /**
     * Set true when a drop arrives and false on each enter. Exit uses it to leave the area alone
     * after a drop, because the drop path runs the view's exit itself once its animation or the
     * dialog is done.
     */
    private boolean mIsDropped;
    /**
     * Holds the folder dialog only while it is open. Both dialog answers and exit clear it, so a
     * non-null value means a confirmation is still pending.
     */
    private FolderDeleteDialogFragment mFolderDeleteDialogFragment;
    private final DropTarget mDropTarget;
    private DeleteAreaListener mDeleteAreaListener;

    public DeleteAreaPresenter(DeleteAreaViewBase deleteAreaView, final DialogHandler dialogHandler) {
        mDeleteAreaView = deleteAreaView;

        mDropTarget = new DropTarget() {

            @Override
            public void drop(Transferable transferable, int action, final Image transferImage,
                    final DropCallback dropCallback) {
                final Component dropped = transferable.getComponent();
                mIsDropped = true;
                // Action flag 8: the folder content is deleted without asking
                boolean deleteContent = (action & 8) == 8;
                boolean isFolder = transferable.getItem() instanceof FolderItem;

                // Only folders ask first. Any other item, or a folder dropped with flag 8 set,
                // goes straight to deletion.
                if (isFolder && deleteContent == false) {
                    FolderDeleteDialogFragment.DialogListener deleteDialogFragmentListener =
                                                    new FolderDeleteDialogFragment.DialogListener() {

                        @Override
                        public void onOk() {
                            finishDeleteDrop(transferImage, dropCallback, dropped);
                            mFolderDeleteDialogFragment = null;
                        }

                        @Override
                        public void onCancel() {
                            // On cancel nothing is animated. The callback is told the drop
                            // finished with 0 and no event, and the area goes back to its idle
                            // look.
                            dropCallback.dropFinished(0, null);
                            mDeleteAreaView.exit(null);
                            mFolderDeleteDialogFragment = null;
                        }
                    };
                    mFolderDeleteDialogFragment = FolderDeleteDialogFragment.newInstance(
                                                    deleteDialogFragmentListener, dialogHandler);
                    DialogFactory.showDialog(DialogFactory.Action.DELETE_FOLDER.getTag(), mFolderDeleteDialogFragment);
                } else {
                    finishDeleteDrop(transferImage, dropCallback, dropped);
                }
            }

            private void finishDeleteDrop(final Image transferImage, final DropCallback dropCallback, final Component dropped) {
                // The announcement is made only for page item views; other components still get
                // the drop animation below.
                if (dropped instanceof PageItemView) {
                    Scene scene = mDeleteAreaView.getScene();
                    Accessibility accessibility = scene.getAccessibility();
                    if (accessibility.isEnabled()) {
                        accessibility.sendEvent(
                                AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                String.format(
                                        scene.getContext().getString(R.string.home_accessibility_item_trashed),
                                        dropped.getName()));
                    }
                if (mDeleteAreaListener != null) {
                    mDeleteAreaListener.onDroppedOnDeleteArea((PageItemView)dropped);
                }
            }
                // The steps are chained through listeners. The drop animation ends, then the
                // area's exit runs, and only after that exit finishes is the drop reported with
                // result 1. The callback never hears of the drop before both have completed.
                mDeleteAreaView.dropItem(transferImage, new Animation.Listener() {

                    @Override
                    public void onStart(Animation animation) {
                    }

                    @Override
                    public void onFinish(Animation animation) {
                        mDeleteAreaView.exit(new Animation.Listener() {

                            @Override
                            public void onStart(Animation animation) {
                            }

                            @Override
                            public void onFinish(Animation animation) {
                                dropCallback.dropFinished(1, new DropEvent(false, 1));
                            }
                        });

                    }
                });
            }

            @Override
            public void over(Transferable transferable, Image transferImage, TransferEvent transferEvent) {
            }

            @Override
            public boolean enter(Transferable transferable, Image transferImage, TransferEvent transferEvent) {
                // Marks the dragged image as being over the trash by lowering its alpha and
                // tinting it. LightingColorFilter multiplies each pixel by the first colour and
                // adds the second, which keeps only red and lifts every channel by 0x44. A filter
                // that is already present is left in place.
                Paint paint = transferImage.getPaint();
                paint.setAlpha(136);
                if (paint.getColorFilter() == null) {
                    paint.setColorFilter(new LightingColorFilter(0xFFFF0000, 0xFF444444));
                }
                mDeleteAreaView.enter();
                // Clears the flag that a previous drop left set, so that leaving this time resets
                // the area again.
                mIsDropped = false;
                Scene scene = mDeleteAreaView.getScene();
                Accessibility accessibility = scene.getAccessibility();
                if (accessibility.isEnabled()) {
                    accessibility.sendEvent(
                            AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            scene.getContext().getString(R.string.home_accessibility_Drop_to_delete));
                }
                return true;
            }

            @Override
            public void exit(Transferable transferable, Image transferImage) {
                // Leaving while the folder question is still open closes the dialog and forgets
                // it.
                if (mFolderDeleteDialogFragment != null) {
                    mFolderDeleteDialogFragment.dismiss();
                    mFolderDeleteDialogFragment = null;
                }
                // Undoes what enter did to the dragged image: full alpha and no colour filter.
                Paint paint = transferImage.getPaint();
                paint.setAlpha(255);
                if (paint.getColorFilter() != null) {
                    paint.setColorFilter(null);
                }
                if (!mIsDropped) {
                          mDeleteAreaView.exit(null);
                }
            }
        };

        // Attaches the target to the drop-area child created by DeleteAreaViewBase, whose size and
        // place each subclass sets.
        mDeleteAreaView.getDropArea().setProperty("DropTarget.DropTarget", mDropTarget);

    }
}
