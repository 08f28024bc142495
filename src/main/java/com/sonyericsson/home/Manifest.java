package com.sonyericsson.home;

/**
 * Home specific permission definitions.
 */
public final class Manifest {

    /**
     * Holds permissions which grant certain privileges to use Home.
     */
    public static final class permission {
    }

}
