/*
 * Maps size names to constants; get matches a name ignoring case and falls back to MEDIUM.
 */
package com.alvevik.tuneannouncerlib;

public enum ArtSize {
	MEDIUM("medium"), LARGE("large"), SMALL("small"), EXTRALARGE("extralarge"), MEGA("mega");

	private String size;

	ArtSize(String size) {
		this.size = size;
	}

	/**
	 * For example, "Large" gives LARGE, while "huge" or null gives MEDIUM because equalsIgnoreCase
	 * returns false for null.
	 */
	public static ArtSize get(String size) {
		ArtSize art = MEDIUM;
		for (ArtSize artSize : values()) {
			if (artSize.size.equalsIgnoreCase(size)) {
				art = artSize;
				break;
			}
		}
		return art;
	}

	public String getSize() {
		return size;
	}

}
