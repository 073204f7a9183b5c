/*
 * Declares an empty final class with no fields or methods.
 */
package com.zalneno.s0undtv;

public final class ReservedHolder {
}
