/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.velnenor.flix.debug;

public class FpsCounter {
}
