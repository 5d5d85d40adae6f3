/*
 * Multi-select list preference whose setValues hands the parent a separate copy of the caller's
 * set.
 */
package com.alvevik.tuneannouncerlib;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.Set;

public class MyMultiSelectListPreference extends MultiSelectListPreference {
	public MyMultiSelectListPreference(Context context) {
		super(context);
	}

	public MyMultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Stores a fresh copy of the given set
	@Override
	public void setValues(Set<String> values) {
		// Later changes to the caller's set therefore cannot alter the stored selection; a null
		// set throws from addAll.
		Set<String> temp = new HashSet<>();
		temp.addAll(values);

		super.setValues(temp);
	}
}
