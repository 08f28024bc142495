package com.velnenor.flix.test;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;

/**
 * A ViewGroup that creates and removes proxy views representing each Component in a Scene
 * created using Flix. The proxy views can be used for testing.
 * See {@link TestProxy}
 *
 * This FrameLayout can be added to an existing ViewGroup.
 */
public class ProxyViewRoot extends FrameLayout {

    protected final int mComponentTypes;

    public ProxyViewRoot(Context context, Scene scene) {
        this(context, scene,
             // Creates proxy views for components with an id and text components
            0x10 | 0x100);
    }

    public ProxyViewRoot(Context context, Scene scene, int componentTypes) {
        super(context);

        mComponentTypes = componentTypes;

        scene.getListeners().addHierarchyChangeListener(
            new ComponentListeners.HierarchyChangeListener() {
                @Override
                public void onComponentAdded(Component component, Component parent) {
                    ProxyViewRoot.this.addProxyViewsForTree(component);
                }

                @Override
                public void onComponentRemoved(Component component, Component parent) {
                    ProxyViewRoot.this.removeProxyViewsForTree(component);
                }
            });

        // Adds proxies for components already in the scene; the listener only covers later
        // changes.
        addProxyViewsForTree(scene);
        setWillNotCacheDrawing(true);
        setWillNotDraw(true);
    }

    /*
     * Goes through the list of children and if any is a TestProxy compares if that Component is
     * the c given.
     */
    protected View findProxyView(Component c) {
        final int nbrChildren = getChildCount();
        View v = null;
        // Linear search over direct children, matched by component identity.
        for (int i = 0; i < nbrChildren; i++) {
            v = getChildAt(i);
            if (v instanceof TestProxy) {
                Component component = ((TestProxy)v).getComponent();
                if (component == c) {
                    return v;
                }
            }
        }
        return null;
    }

    protected View addProxyView(Component c) {
        View v = onCreateProxyView(getContext(), c);
        if (v != null) {
            // Copies the id at creation; later changes arrive through ProxyViewChangeHandler.
            v.setId(c.getId());
            ((TestProxy)v).onAddedForComponent(c);
            addView(v);
        }
        return v;
    }

    protected View removeProxyView(Component c) {
        View v = findProxyView(c);
        if (v != null) {
            removeView(v);
        }
        return v;
    }

    /**
     * Depth-first, parent before children; components that get no proxy are skipped but their
     * children are still visited.
     */
    protected void addProxyViewsForTree(Component root) {
        addProxyView(root);
        final int nbrChildren = root.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            addProxyViewsForTree(root.getChild(i));
        }
    }

    protected void removeProxyViewsForTree(Component root) {
        removeProxyView(root);
        final int nbrChildren = root.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            removeProxyViewsForTree(root.getChild(i));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        return;
    }

    @Override
    public void draw(Canvas canvas) {
        return;
    }

    protected View onCreateProxyView(Context context, Component component) {
        View v = null;

        // Text components are tested first, so a text component with an id only gets a proxy when
        // 0x100 is set, never through 0x10.
        if (component instanceof Component.TextComponent) {
            if ((mComponentTypes & 0x100) != 0) {
                v = new ProxyTextView(context, component);
            }
        } else if (component.getId() != -1) {
            if ((mComponentTypes & 0x10) != 0) {
                v = new ProxyView(context, component);
            }
        } else if ((mComponentTypes & 1) != 0) {
            // ProxyView for components without an id
            v = new ProxyView(context, component);
        }
        return v;
    }

}
