/*
 * Lists exception rules for the exceptions fragment, one row per rule showing its text next to
 * delete and edit icons. Tapping either icon stores that row's rule in the fragment's selected
 * field and then calls showDeleteConfirm or showAddEditDialog(false).
 */
package com.alvevik.tuneannouncerlib;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.alvevik.tuneannouncer.ExceptionRule;

import java.util.List;

class ExceptionAdapter
        extends ArrayAdapter<ExceptionRule> {

    final ExceptionsFragment fragment;

    ExceptionAdapter(ExceptionsFragment fragment, Context context, int layoutResourceId,
                     List<ExceptionRule> list) {

        super(context, layoutResourceId, list);
        this.fragment = fragment;
    }

    @Override
    public View getView(final int position,
                        View convertView,
                        ViewGroup parent) {

        // Reuses a recycled row when one is given; otherwise it inflates a new row with no parent.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_item_exception_layout, null);
        }

        final ExceptionRule item = getItem(position);
        AppCompatTextView title = (AppCompatTextView) convertView.findViewById(android.R.id.text1);
        title.setText(item.getText());

        // The row is tagged with the rule id as a boxed long.
        convertView.setTag(item.getId());

        // Listeners are set again on every bind, so a recycled row acts on its current rule and
        // not on the one it showed before.
        convertView.findViewById(R.id.icon_del).setOnClickListener(v -> {
            fragment.selected = item;
            fragment.showDeleteConfirm();
        });

        convertView.findViewById(R.id.icon_edit).setOnClickListener(v -> {
            fragment.selected = item;
            fragment.showAddEditDialog(false);
        });

        return convertView;
    }

}
