package com.velnenor.home.deletearea;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;

/**
 * DeleteAreaViewBase is the base of the view of the
 * delete area that is shown only while dragging objects
 */
public abstract class DeleteAreaViewBase extends Component {

    /**
     * This child receives the drops. Subclasses size and place it, and it may be larger than this
     * component.
     */
    protected Component mDropArea;

    public DeleteAreaViewBase(Scene scene) {
        super(scene);
        mDropArea = new Component(scene);
        mDropArea.setId(R.id.delete_droparea);
        setId(R.id.trashcan);
        addChild(mDropArea);
    }

    public Component getDropArea() {
        return mDropArea;
    }

    public abstract void enter();

    /**
     * The presenter finishes a drop only when the listener's onFinish runs, so implementations
     * should call it when one is given.
     */
    public abstract void exit(Animation.Listener listener);

    public abstract void dropItem(Image dropView, Animation.Listener listener);

    /**
     * called when content/display change occurred.
     */
    public void updateConfiguration() {

    }

}
