/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.dormezo.thirdsdk;

public class DoubanShare {
}
