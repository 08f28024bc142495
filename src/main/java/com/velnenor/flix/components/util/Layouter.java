package com.velnenor.flix.components.util;

import android.graphics.RectF;

import com.velnenor.flix.components.Component;

/**
 * Manual layouting helpers.
 * <p>
 * Components are placed by matching a point on one component (given as a fraction 0-1 of its
 * size, optionally relative to an edge) with a point on another component or a world position.
 * A point value of {@link Float#MIN_VALUE} leaves that axis untouched.
 */
public class Layouter {
    /**
     * Places a component so that its pivot point matches a point on another component.
     * @param myComponent Component to place.
     * @param against Component to place against. Must not be null.
     * @param againstPointX Horizontal point on 'against' to place 'myComponent' against.
     * @param againstPointY Vertical point on 'against' to place 'myComponent' against.
     */
    public static void place(Component myComponent, Component against, float againstPointX, float againstPointY) {
        // Uses the component's pivot point and edge 0 for both components.
        place(myComponent, myComponent.getPivotPointX(), myComponent.getPivotPointY(), 0,
                against, againstPointX, againstPointY, 0);
    }

    /**
     * Places a component so that its pivot point matches a point on another component.
     * @param myComponent Component to place.
     * @param against Component to place against. Must not be null.
     * @param againstPointX Horizontal point on 'against' to place 'myComponent' against.
     * @param againstPointY Vertical point on 'against' to place 'myComponent' against.
     * @param againstEdge Edge of 'against' that the 'againstPoint' is relative to.
     */
    public static void place(Component myComponent, Component against, float againstPointX, float againstPointY,
            int againstEdge) {
        place(myComponent, myComponent.getPivotPointX(), myComponent.getPivotPointY(), 0,
                against, againstPointX, againstPointY, againstEdge);
    }

    /**
     * Places a component based on a point inside that component.
     * @param myComponent Component to place.
     * @param myPointX Horizontal point on 'myComponent' that should be placed at the
     *      'against' point on 'against'.
     * @param myPointY Vertical point on 'myComponent' that should be placed at the
     *      'against' point on 'against'.
     * @param against Component to place against. Must not be null.
     * @param againstPointX Horizontal point on 'against' to place 'myComponent' against.
     * @param againstPointY Vertical point on 'against' to place 'myComponent' against.
     */
    public static void place(Component myComponent, float myPointX, float myPointY,
            Component against, float againstPointX, float againstPointY) {
        place(myComponent, myPointX, myPointY, 0, against, againstPointX, againstPointY,
                0);
    }

    /**
     * Places a component based on a point inside that component.
     * @param myComponent Component to place.
     * @param myPointX Horizontal point on 'myComponent' that should be placed at the
     *      'against' point on 'against'.
     * @param myPointY Vertical point on 'myComponent' that should be placed at the
     *      'against' point on 'against'.
     * @param against Component to place against. Must not be null.
     * @param againstPointX Horizontal point on 'against' to place 'myComponent' against.
     * @param againstPointY Vertical point on 'against' to place 'myComponent' against.
     * @param againstEdge Edge of 'against' that the 'againstPoint' is relative to.
     */
    public static void place(Component myComponent, float myPointX, float myPointY,
            Component against, float againstPointX, float againstPointY, int againstEdge) {
        place(myComponent, myPointX, myPointY, 0, against, againstPointX, againstPointY,
                againstEdge);
    }

    /**
     * Places a component based on a point inside that component against a point of another
     * component.
     * @param myComponent Component to place.
     * @param myPointX Horizontal point on 'myComponent' that should be placed at the
     *      'against' point on 'against'.
     * @param myPointY Vertical point on 'myComponent' that should be placed at the
     *      'against' point on 'against'.
     * @param myEdge Edge of 'myComponent' that the 'myPoint' is relative to.
     * @param against Component to place against. Must not be null.
     * @param againstPointX Horizontal point on 'against' to place 'myComponent' against.
     * @param againstPointY Vertical point on 'against' to place 'myComponent' against.
     * @param againstEdge Edge of 'against' that the 'againstPoint' is relative to.
     */
    public static void place(Component myComponent, float myPointX, float myPointY,
            int myEdge, Component against, float againstPointX, float againstPointY,
            int againstEdge) {
        // Only 'against' is checked here; a null myComponent is rejected later in placeAt.
        if (against == null) {
            throw new IllegalArgumentException("Component to layout against must not be null.");
        }
        // Float.MIN_VALUE (the smallest positive float, not the most negative) is the sentinel, so
        // 0 is still a valid point.
        float againstX = Float.MIN_VALUE;
        float againstY = Float.MIN_VALUE;

        // An axis is skipped when either point is the sentinel; the sentinel destination then
        // makes placeAt leave that axis as it is.
        if (againstPointX != Float.MIN_VALUE && myPointX != Float.MIN_VALUE) {
            // World position of the target point, e.g. against at world X 100, width 50, point 0.5
            // and edge 0 gives 125 if getPointX returns a fraction of the width.
            againstX = against.getWorldX() + against.getPointX(againstPointX, againstEdge);
        }
        if (againstPointY != Float.MIN_VALUE && myPointY != Float.MIN_VALUE) {
            againstY = against.getWorldY() + against.getPointY(againstPointY, againstEdge);
        }
        placeAt(myComponent, myPointX, myPointY, myEdge, againstX, againstY);
    }

    /**
     * Places a component at a position interpolated between point 'aPoint' of component 'a'
     * and point 'bPoint' of component 'b'.
     * @param direction Direction of interpolation, 0 for horizontal or 1 for vertical.
     * @param betweenAB Interpolation factor between 'a' and 'b' which determines the final position.
     *      Set to 0 to place at 'a', set to 1 to place at 'b' and 0.5 to place
     *      in between.
     * @param myComponent Component to place.
     * @param myPoint Point on this component that will be placed 'between' A and B.
     * @param a Component to place between.
     * @param aPoint Point on 'a' to interpolate from.
     * @param b Component to place between.
     * @param bPoint Point on 'b' to interpolate to.
     */
    public static void placeBetween(int direction, float betweenAB,
            Component myComponent, float myPoint, Component a, float aPoint,
            Component b, float bPoint) {
        placeBetween(direction, betweenAB, myComponent, myPoint, 0, a, aPoint, 0,
                b, bPoint, 0);
    }

    /**
     * Places a component at a position interpolated between point 'aPoint' of component 'a'
     * and point 'bPoint' of component 'b'.
     * @param direction Direction of interpolation, 0 for horizontal or 1 for vertical.
     * @param betweenAB Interpolation factor between 'a' and 'b' which determines the final position.
     *      Set to 0 to place at 'a', set to 1 to place at 'b' and 0.5 to place
     *      in between.
     * @param myComponent Component to place.
     * @param myPoint Point on this component that will be placed 'between' A and B.
     * @param myEdge Edge of 'myComponent' that the 'myPoint' is relative to.
     * @param a Component to place between.
     * @param aPoint Point on 'a' to interpolate from.
     * @param aEdge Edge of 'a' that the 'aPoint' is relative to.
     * @param b Component to place between.
     * @param bPoint Point on 'b' to interpolate to.
     * @param bEdge Edge of 'b' that the 'bPoint' is relative to.
     */
    public static void placeBetween(int direction, float betweenAB,
            Component myComponent, float myPoint, int myEdge, Component a, float aPoint, int aEdge,
            Component b, float bPoint, int bEdge) {
        if (direction == 0) {
            // Place against horizontal point between the two components (myPoint along x-axis).
            float fromX = a.getWorldX() + a.getPointX(aPoint, aEdge);
            // Neither a nor b is null checked; a null one throws NullPointerException.
            float toX = b.getWorldX() + b.getPointX(bPoint, bEdge);

            // Plain linear interpolation: from 100 to 200 with betweenAB 0.25 gives 125. Values
            // outside 0-1 extrapolate past a or b.
            float partX = fromX + (toX - fromX) * betweenAB;

            // The sentinel on Y makes placeAt change only X.
            placeAt(myComponent, myPoint, Float.MIN_VALUE, myEdge, partX, Float.MIN_VALUE);
        } else if (direction == 1) {
            // Place against vertical point between the two components (myPoint along y-axis).
            float fromY = a.getWorldY() + a.getPointY(aPoint, aEdge);
            float toY = b.getWorldY() + b.getPointY(bPoint, bEdge);

            float partY = fromY + (toY - fromY) * betweenAB;

            placeAt(myComponent, Float.MIN_VALUE, myPoint, myEdge, Float.MIN_VALUE, partY);
        } else {
            // Any direction other than 0 or 1 throws, even though the message names constants.
            throw new IllegalArgumentException("direction must be HORIZONTAL or VERTICAL.");
        }
    }

    /**
     * Places a point of a component at a world position.
     * @param component The component to place
     * @param myPointX The point on the component that should be placed on the destination on the x-axis
     * @param myPointY The point on the component that should be placed on the destination on the y-axis
     * @param myEdge Edge of the component that the points are relative to.
     * @param destX The x-world value to place the point at
     * @param destY The y-world value to place the point at
     */
    public static void placeAt(Component component, float myPointX, float myPointY,
            int myEdge, float destX, float destY) {

        if (component == null) {
            throw new IllegalArgumentException("Component to layout must not be null.");
        }

        float x = component.getX();
        float y = component.getY();

        // Do not move the component along an axis where a value is Float.MIN_VALUE.
        if (destX != Float.MIN_VALUE && myPointX != Float.MIN_VALUE) {
            // The parent's world offset, found from the component's own world and local X so the
            // parent need not be looked up, e.g. world 130 minus local 30 gives 100.
            float parentX = component.getWorldX() - component.getX();

            // Local X that puts the chosen point at destX, e.g. destX 125, parent 100 and point
            // offset 10 gives 15.
            x = destX - parentX - component.getPointX(myPointX, myEdge);
        }

        if (destY != Float.MIN_VALUE && myPointY != Float.MIN_VALUE) {
            float parentY = component.getWorldY() - component.getY();

            y = destY - parentY - component.getPointY(myPointY, myEdge);
        }

        // Axes left out keep the X and Y read above, so setPosition never moves them.
        component.setPosition(x, y);
    }

    /**
     * Moves child components (see {@link Component#moveChildren(float, float)} for details)
     * so that a point within the bounds of the descendants matches a point on the component.
     *
     * @param descendantsPointX Horizontal point within the descendants' bounds.
     * @param descendantsPointY Vertical point within the descendants' bounds.
     * @param myComponent The component whose children are moved.
     * @param myPointX Horizontal point on 'myComponent'.
     * @param myPointY Vertical point on 'myComponent'.
     */
    public static void placeDescendants(float descendantsPointX, float descendantsPointY, Component myComponent, float myPointX, float myPointY) {
        placeDescendants(descendantsPointX, descendantsPointY, myComponent, myPointX, myPointY, 0);
    }

    /**
     * Moves child components (see {@link Component#moveChildren(float, float)} for details)
     * so that a point within the bounds of the descendants matches a point on the component.
     *
     * @param descendantsPointX Horizontal point within the descendants' bounds.
     * @param descendantsPointY Vertical point within the descendants' bounds.
     * @param myComponent The component whose children are moved.
     * @param myPointX Horizontal point on 'myComponent'.
     * @param myPointY Vertical point on 'myComponent'.
     * @param myEdge Edge of 'myComponent' that the 'myPoint' is relative to.
     */
    public static void placeDescendants(float descendantsPointX, float descendantsPointY, Component myComponent, float myPointX, float myPointY, int myEdge) {
        // The arguments to measureBounds are passed as they stand; box is taken as the
        // descendants' bounds in myComponent's space.
        RectF box = myComponent.measureBounds(false, true);
        float moveX = 0;
        float moveY = 0;

        if (descendantsPointX != Float.MIN_VALUE && myPointX != Float.MIN_VALUE) {
            // Moving by -left lines up the left edge of the bounds with zero, e.g. left -20 moves
            // by +20.
            float currentX = -box.left;

            // Offset by the point within the descendants' bounds
            currentX += -descendantsPointX * box.width();
            // Add my point
            currentX += myComponent.getPointX(myPointX, myEdge);

            // A skipped axis keeps a move of 0, so moveChildren never shifts it.
            moveX = currentX;
        }

        if (descendantsPointY != Float.MIN_VALUE && myPointY != Float.MIN_VALUE) {
            float currentY = -box.top;

            // Offset by the point within the descendants' bounds
            currentY += -descendantsPointY * box.height();
            // Add my point
            currentY += myComponent.getPointY(myPointY, myEdge);

            moveY = currentY;
        }
        myComponent.moveChildren(moveX, moveY);
    }

    /**
     * Sizes the component to its descendants and centers the descendants within it.
     */
    public static void envelopDescendants(Component myComponent) {
        // The size has to be set first, because the edge 1 points below are measured from the new
        // size.
        myComponent.setSizeToDescendants();
        placeDescendants(0.5f, 0.5f, myComponent, 0.5f, 0.5f, 1);
    }

    /**
     * Snaps a component to the pixel coordinates.
     * this should be used as a post effect.
     *
     * @param component
     */
    public static void snapToPixel(Component component) {
        // Point 0 of the component in world space. Only this point is rounded, not the size.
        float worldX = component.getWorldX() + component.getPointX(0);
        float worldY = component.getWorldY() + component.getPointY(0);

        // Snap to pixel
        worldX = Math.round(worldX);
        worldY = Math.round(worldY);

        // Translate back to parent space
        worldX -= component.getWorldX() + component.getPointX(0);
        worldY -= component.getWorldY() + component.getPointY(0);

        // Move current pivot point to align with pixel border
        component.move(worldX, worldY);
    }

    /**
     * Snaps a component to the pixel coordinates.
     * this should be used as a post effect.
     * @param corrx the x axis direction correction, added before flooring the position
     * @param corry the y axis direction correction, added before flooring the position
     *
     * @param component
     */
    public static void snapToPixel(Component component, float corrx, float corry) {
        // Same as the one-argument version, except it uses floor after adding a correction, e.g.
        // 10.6 plus corrx 0.5 floors to 11.
        float worldX = component.getWorldX() + component.getPointX(0);
        float worldY = component.getWorldY() + component.getPointY(0);

        // Snap to pixel
        worldX = (float) Math.floor(worldX + corrx);
        worldY = (float) Math.floor(worldY + corry);

        // Translate back to parent space
        worldX -= component.getWorldX() + component.getPointX(0);
        worldY -= component.getWorldY() + component.getPointY(0);

        // Move current pivot point to align with pixel border
        component.move(worldX, worldY);
    }

}
