/*
 * Holds one compile-time int handle, 2131689472, named preference, for an XML resource.
 */
package com.alvevik.tuneannouncerlib;

public final class xml {
    public static final int preference = 2131689472;
}
