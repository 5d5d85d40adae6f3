/*
 * Three constants with no fields or methods: STANDARD, GOOGLE and EXTERNAL.
 */
package com.alvevik.tuneannouncerlib;

public enum LookupSource {
	STANDARD, GOOGLE, EXTERNAL
}
