package com.velnenor.flix.components;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Transform helpers for points, rectangles and components, including projection of
 * screen points onto components and calculation of bounding rectangles.
 */
public class ComponentTransform {

    /**
     * These are shared scratch buffers. Each use is wrapped in synchronized on the buffer, so
     * calls from several threads do not overwrite each other.
     */
    private static float[] TEMP_FLOATS_8 = new float[8];
    private static float[] TEMP_FLOATS_9 = new float[9];
    private static float[] TEMP_FLOATS_2 = new float[2];    
    private static RectF TEMP_RECT1 = new RectF();
    private static RectF TEMP_RECT2 = new RectF();

    /**
     * Transforms the corners of the provided rectangle using the provided matrix.
     * The outPoints float array must be at least 8 long and will be filled with 4 x,y
     * pairs in the following order:
     * <ul>
     * <li>left, top</li>
     * <li>left, bottom</li>
     * <li>right, top</li>
     * <li>right, bottom</li>
     * </ul>
     */
    public static void transformRectangle(float left, float top, float right, float bottom,
            Matrix matrix, float[] outPoints) {
        // Corner order is LT, LB, RT, RB. Callers rely on index pairs 0-1, 2-3 and 4-5 being the
        // corner, its down neighbour and its right neighbour.
        outPoints[0] = left;
        outPoints[1] = top;
        outPoints[2] = left;
        outPoints[3] = bottom;
        outPoints[4] = right;
        outPoints[5] = top;
        outPoints[6] = right;
        outPoints[7] = bottom;
        transformPoints(outPoints, 0, 8, matrix, outPoints);
    }

    /**
     * Transforms a single point using the provided matrix.
     *
     * @param outPoints array of at least 2 elements receiving the transformed x and y
     */
    public static void transformPoint(float x, float y, Matrix matrix, float[] outPoints) {
        outPoints[0] = x;
        outPoints[1] = y;
        transformPoints(outPoints, 0, 2, matrix, outPoints);
    }
    
    /**
     * Transforms a list of points using the provided matrix, including perspective division.
     * 
     * @param points list of x,y pairs to transform
     * @param offset the index of the first coordinate to transform
     * @param count the number of coordinates (two per point) to transform
     * @param matrix the matrix to apply
     * @param outPoints array receiving the results at the same indices, can be
     * the same array as {@code points}
     */
    public static void transformPoints(float[] points, int offset, int count,
            Matrix matrix, float[] outPoints) {
        // Locks on the scratch matrix buffer because getValues writes into it.
        synchronized (TEMP_FLOATS_9) {
            float matrixValues[] = TEMP_FLOATS_9;
            matrix.getValues(matrixValues);
            int end = offset + count;
            for (int i = offset; i < end; i += 2) {
                float x = points[i];
                float y = points[i + 1];
                // Matrix values come in row-major 3x3 order, so 2 and 5 are the translation and 6,
                // 7 and 8 form the perspective row.
                float transformedX = matrixValues[0] * x + matrixValues[1] * y
                        + matrixValues[2];
                float transformedY = matrixValues[4] * y + matrixValues[3] * x
                        + matrixValues[5];
                float transformedZ = matrixValues[6] * x + matrixValues[7] * y
                        + matrixValues[8];
                // When z is 0 the perspective divide is skipped and the raw x,y are written out
                // instead of producing infinities.
                if (transformedZ != 0) {
                    // Example: with z = 2 the point (10, 4) becomes (5, 2).
                    float invZ = 1.0f / transformedZ;
                    transformedX = transformedX * invZ;
                    transformedY = transformedY * invZ;
                }
                outPoints[i] = transformedX;
                outPoints[i + 1] = transformedY;
            }
        }
    }

    /**
     * Computes the barycentric coordinates of point {@code p} in the triangle a, b, c.
     * 
     * @param uvCoords optional array of length 2 receiving u (along a to c) and v (along a to b)
     * @return if the point landed inside the triangle
     */
    public static boolean projectPointOnTriangle(float px, float py,
            float ax, float ay, float bx, float by, float cx, float cy, float[] uvCoords) {
        // Vectors from A to C and from A to B
        float v0x = cx - ax;
        float v0y = cy - ay;
        float v1x = bx - ax;
        float v1y = by - ay;
        // Vector from A to the point
        float v2x = px - ax;
        float v2y = py - ay;
        
        // Calculate inner products.
        float dot00 = v0x * v0x + v0y * v0y;
        float dot01 = v0x * v1x + v0y * v1y;
        float dot02 = v0x * v2x + v0y * v2y;
        float dot11 = v1x * v1x + v1y * v1y;
        float dot12 = v1x * v2x + v1y * v2y;
        
        // Calculate the inverse denominator.
        float invDenom = 1 / (dot00 * dot11 - dot01 * dot01);
        
        // Compute the barycentric coordinates.
        float u = (dot11 * dot02 - dot01 * dot12) * invDenom;
        float v = (dot00 * dot12 - dot01 * dot02) * invDenom;
        
        // Write result to output.
        if (uvCoords != null) {
            uvCoords[0] = u;
            uvCoords[1] = v;
        }
        
        // Check if point is within bounds of the triangle.
        return (u >= 0 && v >= 0 && (u + v) < 1);
    }
    
    /**
     * Computes the coordinates of point {@code p} in the parallelogram with corner a and
     * the adjacent corners b and c.
     * 
     * @param uvCoords optional array of length 2 receiving u (along a to c) and v (along a to b),
     * both in 0-1 range inside the rectangle
     * @return if the point landed inside the rectangle
     */
    public static boolean projectPointOnRectangle(float p1x, float p1y,
            float ax, float ay, float bx, float by, float cx, float cy, float[] uvCoords) {
        // Uses the shared buffer when the caller passes no output array. The lock is held only
        // while that buffer is written, and the reads of u and v below happen after it is
        // released.
        synchronized (TEMP_FLOATS_2) {
            if (uvCoords == null) {
                uvCoords = TEMP_FLOATS_2;
            }
            // The triangle test's own return value is ignored. Only u and v are used, and each is
            // checked to lie in [0,1), which treats the triangle as a parallelogram. Example: u =
            // 0.6 and v = 0.6 is inside here, although u + v ≥ 1.
            projectPointOnTriangle(p1x, p1y, ax, ay, bx, by, cx, cy, uvCoords);
        }
        float u = uvCoords[0];
        float v = uvCoords[1];
        if (u >= 0 && v >= 0
                && u < 1 && v < 1) {
            // We know point is inside rectangle now.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calculates the bounding rect of {@code points} and writes the result to the specified
     * rectangle.
     * 
     * @param points list of x,y pairs
     * @param offset the index of the first coordinate to read
     * @param count the number of coordinates (two per point) to read
     * @param outRect rectangle receiving the bounds
     */
    public static void calculateBoundingRect(float[] points, int offset, int count,
            RectF outRect) {
        // With count 0 the loop does not run, so outRect keeps these inverted infinite bounds.
        float boundsLeft = Float.POSITIVE_INFINITY;
        float boundsTop = Float.POSITIVE_INFINITY;
        float boundsRight = Float.NEGATIVE_INFINITY;
        float boundsBottom = Float.NEGATIVE_INFINITY;
        int end = offset + count;
        for (int i = offset; i < end; i += 2) {
            float x = points[i];
            float y = points[i + 1];
            if (x < boundsLeft) {
                boundsLeft = x;
            }
            if (x > boundsRight) {
                boundsRight = x;
            }
            if (y < boundsTop) {
                boundsTop = y;
            }
            if (y > boundsBottom) {
                boundsBottom = y;
            }
        }
        outRect.left = boundsLeft;
        outRect.top = boundsTop;
        outRect.right = boundsRight;
        outRect.bottom = boundsBottom;
    }
    
    /**
     * Finds out if a point falls within the bounding box of the specified points.
     * 
     * @param points list of x,y pairs
     * @param offset the index of the first coordinate to read
     * @param count the number of coordinates (two per point) to read
     */
    public static boolean intersectPointWithBoundingRect(float x, float y,
            float[] points, int offset, int count) {
        // With count 0 the bounds stay inverted, so the method returns false.
        float boundsLeft = Float.POSITIVE_INFINITY;
        float boundsTop = Float.POSITIVE_INFINITY;
        float boundsRight = Float.NEGATIVE_INFINITY;
        float boundsBottom = Float.NEGATIVE_INFINITY;
        int end = offset + count;
        for (int i = offset; i < end; i += 2) {
            float pointX = points[i];
            float pointY = points[i + 1];
            if (pointX < boundsLeft) {
                boundsLeft = pointX;
            }
            if (pointX > boundsRight) {
                boundsRight = pointX;
            }
            if (pointY < boundsTop) {
                boundsTop = pointY;
            }
            if (pointY > boundsBottom) {
                boundsBottom = pointY;
            }
        }
        return (x >= boundsLeft && x <= boundsRight && y >= boundsTop && y <= boundsBottom);
    }

    /**
     * Projects a screen point {@code x,y} onto {@code component}, also writing the
     * local coordinates when the point is outside the component.
     * 
     * @param component component to project onto
     * @param x the x coordinate of the screen point
     * @param y the y coordinate of the screen point
     * @param outCoords optional array receiving the local coordinates
     * @return if the point is inside the component
     */
    public static boolean projectScreenPointOnComponent(Component component,
            float x, float y, float[] outCoords) {
        return projectScreenPointOnComponent(component, x, y, true, outCoords);
    }

    /**
     * Projects a screen point {@code x,y} onto {@code component}.
     * 
     * @param component component to project onto
     * @param x the x coordinate of the screen point
     * @param y the y coordinate of the screen point
     * @param projectIfOutside if {@code true} the local coordinates are written even when the
     * point is outside the component
     * @param outCoords optional array receiving the local coordinates
     * @return if the point is inside the component
     */
    public static boolean projectScreenPointOnComponent(Component component,
            float x, float y, boolean projectIfOutside, float[] outCoords) {

        // A null matrix means the component is axis aligned at its drawn position, so a simple box
        // test is enough.
        Matrix transform = component.getTransformMatrix();
        boolean hit;
        if (transform == null) {
            float boundLeft = component.mDrawnLeft;
            float boundRight = component.mDrawnLeft + component.mWidth;
            float boundTop = component.mDrawnTop;
            float boundBottom = component.mDrawnTop + component.mHeight;
            hit = (x >= boundLeft && y >= boundTop && x <= boundRight && y <= boundBottom);

            // Project point on plane.
            if (outCoords != null && (projectIfOutside || hit)) {
                // The local coordinates are the offset from the drawn top-left corner. Example: a
                // screen point (110, 50) on a component drawn at (100, 40) gives (10, 10).
                outCoords[0] = x - boundLeft;
                outCoords[1] = y - boundTop;
            }
        } else {
            synchronized (TEMP_FLOATS_8) {
                float[] points = TEMP_FLOATS_8;
                ComponentTransform.transformRectangle(0, 0, component.mWidth, component.mHeight,
                        transform, points);

                // The bounding box check lets most misses skip the projection, but only when the
                // caller does not ask for coordinates outside the component.
                if (projectIfOutside && outCoords != null
                        || intersectPointWithBoundingRect(x, y, points, 0, 8)) {
                    // Corner 0 is local (0,0), corner 2 is local (0,height) and corner 4 is local
                    // (width,0). This matches the u/v axes of projectPointOnRectangle.
                    hit = projectPointOnRectangle(x, y,
                            points[0], points[1],
                            points[2], points[3],
                            points[4], points[5],
                            outCoords);

                    // Scale the 0-1 coordinates to local pixels.
                    if (outCoords != null && (projectIfOutside || hit)) {
                        // Example: u = 0.5 on a component 200 wide gives local x = 100.
                        outCoords[0] *= component.mWidth;
                        outCoords[1] *= component.mHeight;
                    }
                } else {
                    hit = false;
                }
            }
        }
        return hit;
    }
    
    /**
     * Transforms a point given as fractions of the component's width and height to
     * screen coordinates.
     */
    public static void transformComponentPointToScreen(Component component, float pointX, float pointY, float[] outCoords) {
        Matrix transform = component.getTransformMatrix();
        if (transform == null) {
            // pointX and pointY are fractions of the size. Example: 0.5 and 0.5 give the center of
            // the component.
            outCoords[0] = component.mDrawnLeft + component.mWidth * pointX;
            outCoords[1] = component.mDrawnTop + component.mHeight * pointY;
        } else {
            transformPoint(component.mWidth * pointX, component.mHeight * pointY, transform, outCoords);
        }
    }

    /**
     * Calculates the screen bounding rect of {@code component} and writes the result to
     * the provided rectangle. The rectangle is set empty if the component has not been drawn.
     */
    public static void calculateBoundingRect(Component component, RectF outRect) {
        Matrix transform = component.getTransformMatrix();
        if (transform == null) {
            // Integer.MIN_VALUE in mDrawnLeft marks a component that has not been drawn yet.
            if (component.mDrawnLeft != Integer.MIN_VALUE) {
                outRect.left = component.mDrawnLeft;
                outRect.top = component.mDrawnTop;
                outRect.right = outRect.left + component.mWidth;
                outRect.bottom = outRect.top + component.mHeight;
            } else {
                outRect.setEmpty();
            }
        } else {
            synchronized (TEMP_FLOATS_8) {
                float[] transformed = TEMP_FLOATS_8;
                ComponentTransform.transformRectangle(0, 0, component.mWidth, component.mHeight,
                        transform, transformed);
                ComponentTransform.calculateBoundingRect(transformed, 0, 8, outRect);
            }
        }
    }
}
