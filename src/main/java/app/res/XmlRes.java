/*
 * Holds a single compile-time int constant identifying one XML resource.
 */
package app.res;

public final class XmlRes {
    public static final int preferences_backuprestore = 2131820546;
}
