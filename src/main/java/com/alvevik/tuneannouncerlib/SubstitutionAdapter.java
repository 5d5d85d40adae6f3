/*
 * Shows each substitution's replace and with text in a row with delete, edit and speak icons, and
 * those icons call back into the SubstitutionFragment.
 */
package com.alvevik.tuneannouncerlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvevik.tuneannouncer.Substitution;

import java.util.List;

class SubstitutionAdapter extends ArrayAdapter<Substitution> {
	final SubstitutionFragment fragment;

	SubstitutionAdapter(SubstitutionFragment fragment, Context context, int resource, List<Substitution> objects) {
		super(context, resource, objects);
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A recycled row is reused as it is; only a null row is inflated.
		if (v == null) {
			v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_sub_layout, null);
		}

		final Substitution item = getItem(position);

		// Listeners are set on every call because a recycled row may now show another item. Each
		// listener stores its item as fragment.selectedSubstitution before calling the fragment.
		v.findViewById(R.id.icon_del).setOnClickListener(view -> {
            fragment.selectedSubstitution = item;
            fragment.showDeleteConfirmation();
        });

		v.findViewById(R.id.icon_edit).setOnClickListener(view -> {
            fragment.selectedSubstitution = item;
            fragment.showAddEditDialog(false);
        });

		v.findViewById(R.id.icon_speak).setOnClickListener(view -> {
            fragment.selectedSubstitution = item;
            fragment.speakSelected();
        });

		((TextView)v.findViewById(android.R.id.text1)).setText(item.getReplace());
        ((TextView)v.findViewById(android.R.id.text2)).setText(item.getWith());

		return v;
	}
}
