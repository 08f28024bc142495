package com.velnenor.flix.components;

import java.util.Iterator;

/**
 * Helper classes for making component hierarchies with simpler iteration over certain
 * children, adding only typed items etc.
 */
public class Typed {

    /**
     * A group which only accepts children of a specific type. If the type is null, any type
     * will be allowed.
     * <p>
     * The children can be iterated in a type safe way by using the group as an
     * {@link Iterable}.
     * </p>
     *
     * @param <T> The type of the group children
     */
    public static class Group<T extends Component>
            extends com.velnenor.flix.components.Group
            implements Iterable<T> {

        /**
         * Null means any component type is accepted and getChild casts without a runtime check.
         */
        private Class<T> mType;

        private ComponentIterator<T> mFastTypedIterator;
        /**
         * Never set in the code shown, so iterator() returns a fresh iterator on every call unless
         * something else enables it.
         */
        private boolean mFastIteration;

        /**
         * Create a new group.
         * 
         * @param type The class of the children in this group, or null for any children.
         */
        public Group(Scene scene, Class<T> type) {
            super(scene);
            mType = type;
        }

        @Override
        public void addChild(Component component) {
            // The same type check guards both add paths, so a group with a non-null type only ever
            // holds instances of T.
            if (mType != null && !mType.isInstance(component)) {
                throw new IllegalArgumentException("Only items of type " + mType.getName()
                        + " may be added to this group");
            }
            super.addChild(component);
        }

        @Override
        public void addChildAt(int index, Component component) {
            if (mType != null && !mType.isInstance(component)) {
                throw new IllegalArgumentException("Only items of type " + mType.getName()
                        + " may be added to this group");
            }
            super.addChildAt(index, component);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T getChild(int pos) {
            // This unchecked cast relies on the type checks in addChild and addChildAt; with a
            // null type a mismatched child fails only where the caller uses it as T.
            return (T) super.getChild(pos);
        }

        @Override
        public Iterator<T> iterator() {
            ComponentIterator<T> scroller;
            // Fast iteration reuses and resets one shared iterator, so nested or concurrent loops
            // over the same group would disturb each other.
            if (mFastIteration) {
                if (mFastTypedIterator == null) {
                    mFastTypedIterator = new ComponentIterator<T>();
                } else {
                    mFastTypedIterator.reset();
                }
                scroller = mFastTypedIterator;
            } else {
                scroller = new ComponentIterator<T>();
            }
            return scroller;
        }
    }
}
