package com.velnenor.flix.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps three listener lists with matching counters. The notify loops iterate up to the counter,
 * not the list size, so each add and remove must keep the counter in step with its list.
 */
public class ComponentListeners {

    /**
     * Listener interface for component state changes.
     */
    public interface ChangeListener {
        
        /**
         * A property has been set on the component.
         * 
         * @param comp the component target
         * @param property the property key set
         * @param value the new value of the property
         */
        void onPropertySet(Component comp, String property, Object value);
        
        /**
         * A property has been removed from the component.
         * 
         * @param comp the component target
         * @param property the property key removed
         * @param prevValue the value before it was removed
         */
        void onPropertyRemoved(Component comp, String property, Object prevValue);
        
        /**
         * The name of the component has been changed.
         * 
         * @param comp the changed component
         * @param newName the new name of the component
         */
        void onNameChanged(Component comp, String newName);
        
        /**
         * The id of the component has been changed.
         * 
         * @param comp the changed component
         * @param newId the new id of the component
         */
        void onIdChanged(Component comp, int newId);
        
        /**
         * The order value of the component has been changed.
         * 
         * @param component the changed component
         * @param order the new order of the component
         */
        void onOrderChanged(Component component, float order);
        
        /**
         * The alpha value of the component has been changed.
         * 
         * @param component the changed component
         * @param alpha the new alpha of the component
         */
        void onAlphaChanged(Component component, float alpha);
        
        /**
         * The visibility of the component has been changed.
         * 
         * @param component the changed component
         * @param visible {@code true} if visible, {@code false} otherwise
         */
        void onVisibilityChanged(Component component, boolean visible);
        
        /**
         * The culling of the component has been changed.
         * 
         * @param component the changed component
         * @param culled {@code true} if culled, {@code false} otherwise
         */
        void onCullingChanged(Component component, boolean culled);
    }
    
    /**
     * Listener interface for components being added to or removed from the hierarchy.
     */
    public interface HierarchyChangeListener {
        
        /**
         * A component has been added into the hierarchy.
         * 
         * @param component the added component
         * @param addedTo the component it was added to
         */
        void onComponentAdded(Component component, Component addedTo);
        
        /**
         * A component has been removed from the hierarchy.
         * 
         * @param component the removed component
         * @param removedFrom the component it was removed from
         */
        void onComponentRemoved(Component component, Component removedFrom);
        
        /**
         * Marks a listener that is also notified for all descendants of an added or
         * removed component.
         */
        interface Recursive extends HierarchyChangeListener {
        }
    }
    
    /**
     * Empty implementation of {@link ChangeListener} for convenience.
     */
    public static class ChangeListenerAdapter implements ChangeListener {

        @Override
        public void onPropertySet(Component comp, String property, Object value) {
        }

        @Override
        public void onPropertyRemoved(Component comp, String property, Object prevValue) {
        }

        @Override
        public void onNameChanged(Component comp, String newName) {
        }

        @Override
        public void onIdChanged(Component comp, int newId) {
        }

        @Override
        public void onOrderChanged(Component comp, float order) {
        }

        @Override
        public void onAlphaChanged(Component comp, float alpha) {
        }

        @Override
        public void onVisibilityChanged(Component comp, boolean visible) {
        }

        @Override
        public void onCullingChanged(Component comp, boolean culled) {
        }
    }
    
    public interface BoundsChangeListener {

        /**
         * The size of a component has been changed.
         */
        void onSizeChanged(Component component, float newWidth, float newHeight);
    }

    /**
     * Change listeners can be added here but have no remove method, so mNbrChangeListeners only
     * ever goes up.
     */
    protected final List<ChangeListener> mChangeListeners = new ArrayList<>();
    protected final List<HierarchyChangeListener> mHierarchyChangeListeners = new ArrayList<>();
    protected final List<BoundsChangeListener> mBoundsChangeListeners = new ArrayList<>();
    protected int mNbrChangeListeners;
    protected int mNbrHierarchyChangeListeners;
    protected int mNbrBoundsChangeListeners;

    /**
     * Adds a change listener. It will be notified about changes of name, id, properties,
     * order, alpha, visibility and culling.
     */
    public void addChangeListener(ChangeListener listener) {
        mChangeListeners.add(listener);
        // The counter is raised after the add, so a listener added during a notify loop is
        // included if the loop re-reads the counter.
        mNbrChangeListeners++;
    }

    /**
     * Adds a hierarchy change listener. It will be notified when components are
     * added and removed, directly or recursively (depending on the listener type).
     * 
     * @see #removeHierarchyChangeListener(HierarchyChangeListener)
     */
    public void addHierarchyChangeListener(HierarchyChangeListener listener) {
        mHierarchyChangeListeners.add(listener);
        mNbrHierarchyChangeListeners++;
    }

    /**
     * Removes a hierarchy change listener.
     * 
     * @see #addHierarchyChangeListener(HierarchyChangeListener)
     */
    public void removeHierarchyChangeListener(HierarchyChangeListener listener) {
        // The counter goes down only when a listener was actually removed, so removing an unknown
        // listener leaves the count unchanged.
        if (mHierarchyChangeListeners.remove(listener)) {
            mNbrHierarchyChangeListeners--;
        }
    }
    
    /**
     * Adds a bounds change listener. It will be notified when the
     * size of the component is changed.
     * 
     * @see #removeBoundsChangeListener(BoundsChangeListener)
     */
    public void addBoundsChangeListener(BoundsChangeListener listener) {
        mBoundsChangeListeners.add(listener);
        mNbrBoundsChangeListeners++;
    }

    /**
     * Removes a bounds change listener.
     * 
     * @see #addBoundsChangeListener(BoundsChangeListener)
     */
    public void removeBoundsChangeListener(BoundsChangeListener listener) {
        // Same rule as for hierarchy listeners: the counter drops only when the list really
        // shrank.
        if (mBoundsChangeListeners.remove(listener)) {
            mNbrBoundsChangeListeners--;
        }
    }

    void notifyNameChanged(Component comp, String newName) {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i).onNameChanged(comp, newName);
        }
    }
    
    void notifyIdChanged(Component comp, int newId) {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i).onIdChanged(comp, newId);
        }
    }

    void notifyPropertySet(Component comp, String property, Object value) {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i).onPropertySet(comp, property, value);
        }
    }

    void notifyPropertyRemoved(Component comp, String property, Object prevValue) {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i).onPropertyRemoved(comp, property, prevValue);
        }
    }

    void notifyOrderSet(Component component, float order) {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i).onOrderChanged(component, order);
        }
    }

    void notifyAlphaChanged(Component component, float alpha) {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i).onAlphaChanged(component, alpha);
        }
    }

    void notifyVisibilityChanged(Component component, boolean visible) {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i).onVisibilityChanged(component, visible);
        }
    }

    void notifyCullingChanged(Component component, boolean culled) {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i).onCullingChanged(component, culled);
        }
    }

    /**
     * Recursive listeners get one callback for the component and one for each descendant, all
     * reporting the same addedTo parent. Other listeners get a single callback.
     */
    protected void notifyComponentAdded(Component component, Component addedTo) {
        for (int i = 0; i < mNbrHierarchyChangeListeners; i++) {
            HierarchyChangeListener listener = mHierarchyChangeListeners.get(i);
            if (listener instanceof HierarchyChangeListener.Recursive) {
                notifyComponentAddedRecursive((HierarchyChangeListener.Recursive) listener,
                        component, addedTo);
            } else {
                listener.onComponentAdded(component, addedTo);
            }
        }
    }

    protected void notifyComponentRemoved(Component component, Component removedFrom) {
        for (int i = 0; i < mNbrHierarchyChangeListeners; i++) {
            HierarchyChangeListener listener = mHierarchyChangeListeners.get(i);
            if (listener instanceof HierarchyChangeListener.Recursive) {
                notifyComponentRemovedRecursive((HierarchyChangeListener.Recursive) listener,
                        component, removedFrom);
            } else {
                listener.onComponentRemoved(component, removedFrom);
            }
        }
    }

    /**
     * This walk is depth first and pre-order: the parent is reported before its children, and the
     * children in index order.
     */
    protected void notifyComponentAddedRecursive(HierarchyChangeListener.Recursive listener,
            Component component, Component addedTo) {
        listener.onComponentAdded(component, addedTo);
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            notifyComponentAddedRecursive(listener, component.getChild(i), addedTo);
        }
    }

    protected void notifyComponentRemovedRecursive(HierarchyChangeListener.Recursive listener,
            Component component, Component removedFrom) {
        // The removed component is reported before its subtree. Children are still read from the
        // component, so they must remain attached while this runs.
        listener.onComponentRemoved(component, removedFrom);
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            notifyComponentRemovedRecursive(listener, component.getChild(i), removedFrom);
        }
    }
    
    void notifySizeChanged(Component component, float newWidth, float newHeight) {
        for (int i = 0; i < mNbrBoundsChangeListeners; i++) {
            mBoundsChangeListeners.get(i).onSizeChanged(component, newWidth, newHeight);
        }
    }
}
