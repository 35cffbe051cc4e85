/*
 * Holds one int constant, a fixed drawable identifier referenced by name.
 */
package app.res;

public final class DrawableRes {
    public static final int toast = 2130837504;
}
