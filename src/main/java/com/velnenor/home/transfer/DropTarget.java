package com.velnenor.home.transfer;

import com.velnenor.flix.components.Image;

/**
 * A DropTarget is a component that a {@link Transferable} can be dropped on.
 *
 */
public interface DropTarget {

    /**
     * TransferView passes result 1 for a completed drop and 0 for a canceled one. Other values
     * notify no DragSource.
     */
    public interface DropCallback {
        void dropFinished(int result, DropEvent dropEvent);
    }

    /**
     * When something is "over" the drop target it will be called regardless of if the transfer has entered before. This
     * make sure you are able to restore your dropzone if a transfer is canceled or if you come in from outside the drop
     * zone.
     */
    void over(Transferable transferable, Image image, TransferEvent transferEvent);

    /**
     * TransferView ignores the return value and calls over right after enter in the same pass.
     */
    boolean enter(Transferable transferable, Image image, TransferEvent transferEvent);

    void exit(Transferable transferable, Image image);

    /**
     * TransferView resets its transfer state only in dropFinished, so the callback must be called
     * for every drop.
     */
    void drop(Transferable transferable, int action, Image image, DropCallback callback);

    /**
     * TransferView reuses one instance and overwrites its fields on every draw, so receivers
     * should copy values rather than keep the object.
     */
    public class TransferEvent {
        public float xLocalItemPosition;
        public float yLocalItemPosition;
        public float xScreenItemPosition;
        public float yScreenItemPosition;

        public float xScreenTouchPosition;
        public float yScreenTouchPosition;

        @Override
        public String toString() {
            return toShortString() + " [x=" + xLocalItemPosition + ", y=" + yLocalItemPosition
                    + " x-world= " + xScreenItemPosition + ", y-world=" + yScreenItemPosition
                    + " x-screen=" + xScreenTouchPosition + ", y-screen=" + yScreenTouchPosition
                    + " ]";
        }

        /**
         * Nested class names keep the outer name, giving e.g. "DropTarget$TransferEvent@1b2c3d".
         */
        private String toShortString() {
            String string = getClass().getName();
            int i = string.lastIndexOf('.');
            if (i != -1) {
                string = string.substring(i + 1);
            }

            StringBuilder ret = new StringBuilder().append(string).append("@");
            ret.append(Integer.toHexString(hashCode()));

            return ret.toString();
        }
    }
}
