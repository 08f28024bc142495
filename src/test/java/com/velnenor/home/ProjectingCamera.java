package com.velnenor.home;

import android.graphics.Camera;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayDeque;

/**
 * Test host: Robolectric's android.graphics.Camera leaves every matrix at identity, so the flix
 * scene, which places each component through the Camera, would draw all of it at the origin.
 * This does the platform's 3D view projection (points in inches of 72 units, y up) for the
 * members the scene calls.
 */
@Implements(Camera.class)
public class ProjectingCamera {
    @RealObject
    private Camera mReal;
    /** Rows of a 3x4 affine transform: rotation in columns 0-2, translation in column 3. */
    private double[] mMatrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};
    private final ArrayDeque<double[]> mStack = new ArrayDeque<double[]>();
    private double mLocationX;
    private double mLocationY;
    /**
     * 8 inches from the scene, at 72 units an inch: -576.
     */
    private double mLocationZ = -8 * 72;

    /**
     * All state lives in this object's fields, so there is nothing native to create or free.
     */
    @Implementation
    protected void nativeConstructor() {
    }

    @Implementation
    protected void nativeDestructor() {
    }

    @Implementation
    protected void save() {
        mStack.push(mMatrix.clone());
    }

    @Implementation
    protected void restore() {
        // A restore with no matching save throws NoSuchElementException.
        mMatrix = mStack.pop();
    }

    @Implementation
    protected void setLocation(float x, float y, float z) {
        // Inches to units: setLocation(0, 0, -8) gives -576, the field's starting value.
        mLocationX = x * 72.0;
        mLocationY = y * 72.0;
        mLocationZ = z * 72.0;
    }

    @Implementation
    protected void translate(float x, float y, float z) {
        preConcat(new double[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z});
    }

    @Implementation
    protected void rotateX(float degrees) {
        double c = Math.cos(Math.toRadians(degrees));
        double s = Math.sin(Math.toRadians(degrees));
        preConcat(new double[] {1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0});
    }

    @Implementation
    protected void rotateY(float degrees) {
        double c = Math.cos(Math.toRadians(degrees));
        // The sine here is of minus the angle, unlike in rotateX and rotateZ.
        double s = Math.sin(Math.toRadians(-degrees));
        preConcat(new double[] {c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0});
    }

    @Implementation
    protected void rotateZ(float degrees) {
        double c = Math.cos(Math.toRadians(degrees));
        double s = Math.sin(Math.toRadians(degrees));
        preConcat(new double[] {c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0});
    }

    /**
     * mMatrix becomes mMatrix × b, each with an implied bottom row (0 0 0 1), so b acts on points
     * before all earlier transforms. The new translation is a's rotation times b's translation,
     * plus a's translation.
     */
    private void preConcat(double[] b) {
        double[] a = mMatrix;
        double[] r = new double[12];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                double v = col == 3 ? a[row * 4 + 3] : 0;
                for (int k = 0; k < 3; k++) {
                    v += a[row * 4 + k] * b[k * 4 + col];
                }
                r[row * 4 + col] = v;
            }
        }
        mMatrix = r;
    }

    /** Projects the unit patch (u = x axis, v = -y axis, origin) seen by the observer. */
    @Implementation
    protected void getMatrix(Matrix matrix) {
        double[] m = mMatrix;
        double[] u = {m[0], m[4], m[8]};
        double[] v = {-m[1], -m[5], -m[9]};
        double[] diff = {m[3] - mLocationX, m[7] - mLocationY, m[11] - mLocationZ};
        double z = mLocationZ;
        double[] row0 = {-z, 0, mLocationX};
        double[] row1 = {0, z, mLocationY};
        double[] row2 = {0, 0, 1};
        // The depth of the patch origin from the observer. At rest (identity, location 0, 0, -576)
        // it is 576 and u·row0 is 576, so the scale is 1. Translating by 576 in z doubles the
        // depth and halves the scale. A depth of 0 makes the entries infinite or NaN.
        double dot = dot(diff, row2);
        matrix.setValues(new float[] {
                (float) (dot(u, row0) / dot), (float) (dot(v, row0) / dot),
                (float) (dot(diff, row0) / dot),
                (float) (dot(u, row1) / dot), (float) (dot(v, row1) / dot),
                (float) (dot(diff, row1) / dot),
                (float) (dot(u, row2) / dot), (float) (dot(v, row2) / dot), 1f});
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
