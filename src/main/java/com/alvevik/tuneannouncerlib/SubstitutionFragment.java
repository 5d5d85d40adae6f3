package com.alvevik.tuneannouncerlib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alvevik.tuneannouncer.Substitution;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * Display Substitutions Fragment in a Dialog Preference.
 */
public class SubstitutionFragment extends DialogPreference implements TextToSpeech.OnInitListener {
    private ArrayAdapter<Substitution> adapter;
    private ListView listView;
    Substitution selectedSubstitution;

    private TextToSpeech tts;

    public SubstitutionFragment(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setDialogLayoutResource(R.layout.substitutions);
        setPositiveButtonText(R.string.new_button);
        setNegativeButtonText(android.R.string.ok);
        setDialogIcon(null);
    }

    /**
     * Created on first use. This object receives onInit.
     */
    private TextToSpeech getTts() {
        if (tts == null) {
            tts = new TextToSpeech(getContext(), this);
        }
        return tts;
    }

    /**
     * Confirm deletion.
     */
    final void showDeleteConfirmation() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.substitutions_title_delete)
                .setMessage(R.string.substitutions_description_delete)
                .setPositiveButton(R.string.delete_button, (dialogInterface, i) -> deleteSelected())
                .setNegativeButton(R.string.cancel_button, null)
                .show();
    }

    private void deleteSelected() {
        // Does nothing when no item is selected.
        if (selectedSubstitution != null) {
            adapter.remove(selectedSubstitution);
            selectedSubstitution = null;
            sortSubstitutions();
        }
    }

    /**
     * Keeps the displayed order the same as the TreeSet order used when saving.
     */
    private void sortSubstitutions() {
        adapter.sort((s1, s2) -> s1.compareTo(s2));
    }

    /**
     * Create the dialog view from substitutions from preference settings.
     *
     * @return the dialog view.
     */
    @Override
    protected View onCreateDialogView() {
        Set<Substitution> s;
        Context ctx = getContext();
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            // Uses the same key that onDialogClosed writes to.
            s = (Set<Substitution>) SerializationUtil.deserialize(preferences.getString("ta.subs", ""));
        } catch (IOException e) {
            Log.w("TuneAnnouncer", "Cannot serialise substitutions " + e.getMessage());
            e.printStackTrace();
            // If the stored value cannot be read, the list starts empty.
            s = new TreeSet<>();
        }
        View v = super.onCreateDialogView();
        setTitle(R.string.word_substitutions);
        listView = v.findViewById(android.R.id.list);
        // The set is copied into an ArrayList because the adapter adds and removes items in the
        // list it is given.
        adapter = new SubstitutionAdapter(this, getContext(), 0, new ArrayList<Substitution>(s));
        listView.setAdapter(adapter);
        return v;
    }

    /**
     * Save substitutions to preferences.
     *
     * @param positiveResult true if the dialog was closed with the positive button.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Changes are saved whatever the result, because the negative button is labelled OK and is
        // the normal way to close.
        super.onDialogClosed(positiveResult);
        final int itemCount = adapter.getCount();
        // TreeSet orders entries by compareTo and keeps only one of any entries that compare
        // equal.
        TreeSet<Substitution> subs = new TreeSet<>();
        for (int i = 0; i < itemCount; ++i) {
            subs.add(adapter.getItem(i));
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();
        try {
            editor.putString("ta.subs", SerializationUtil.serialize(subs));
        } catch (IOException e) {
            Log.w("TuneAnnouncer", "Cannot deserialise substitutions " + e.getMessage());
        }
        // If serialising fails, nothing was put, so apply leaves the stored value unchanged.
        editor.apply();
        // The speech engine is made again the next time a substitution is spoken.
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }

    @Override
    public void onInit(int status) {
        // Text-to-speech starts up asynchronously, so a phrase requested before the engine is
        // ready is spoken here once it is. The selection is cleared in every case, so nothing
        // stays selected after start-up.
        if (selectedSubstitution != null) {
            tts.speak(selectedSubstitution.getWith(), TextToSpeech.QUEUE_FLUSH, null);
        }
        selectedSubstitution = null;
    }

    /**
     * Override to disable auto dismiss on add button.
     *
     * @param state the current state of the dialog.
     */
    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        AlertDialog alertDialog = (AlertDialog) getDialog();
        // The button exists only once super.showDialog has shown the dialog. Replacing its
        // listener stops "New" from closing the preference dialog, so it opens the add dialog
        // instead.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                view -> showAddEditDialog(true)
        );
    }

    /**
     * Show edit or add substitution dialog.
     *
     * @param add true if adding.
     */
    void showAddEditDialog(boolean add) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        LayoutInflater dialogInflater = LayoutInflater.from(getContext());
        final View dialogView = dialogInflater.inflate(R.layout.add_substitutions, null);

        if (!add && selectedSubstitution != null) {
            // Initialise dialog view with existing values for edit.
            ((EditText) dialogView.findViewById(R.id.sub_replace_text)).setText(selectedSubstitution.getReplace());
            ((EditText) dialogView.findViewById(R.id.sub_with_text)).setText(selectedSubstitution.getWith());
            alertDialog.setTitle(R.string.sub_edit);
        } else {
            alertDialog.setTitle(R.string.sub_add);
        }

        alertDialog.setView(dialogView)
                .setCancelable(false)
                // Add action buttons
                .setNegativeButton(R.string.cancel_button, (dialog, id) -> dialog.dismiss())
                .setPositiveButton(R.string.add_button, null);   // Just set up the button here. Handle clicks in onShow() to prevent auto dismiss.
        final Dialog dialog = alertDialog.create();

        // The positive listener is attached on show, not through the builder, so invalid input
        // keeps the dialog open and shows the message instead of closing it.
        dialog.setOnShowListener(dialogInterface -> {
            Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(v -> {
                String replace = ((AppCompatEditText) dialogView.findViewById(R.id.sub_replace_text)).getText().toString().trim();
                String with = ((AppCompatEditText) dialogView.findViewById(R.id.sub_with_text)).getText().toString().trim();
                if (isValidPattern(replace, with)) {
                    // In edit mode the old entry is removed before the edited values are added
                    // back; an edit left empty keeps it.
                    if (!add && replace.length() > 0 && with.length() > 0) {
                        // remove the subsitution
                        adapter.remove(selectedSubstitution);
                    }
                    addSubstitutionFromView(dialogView);
                    dialog.dismiss();
                } else {
                    Snackbar.make(dialogView, "The phrase is not a valid regular expression", Snackbar.LENGTH_LONG).show();
                }
            });
        });

        dialog.show();
    }

    private void addSubstitutionFromView(View dialogView) {
        String replace = ((EditText) dialogView.findViewById(R.id.sub_replace_text)).getText().toString().trim();
        String with = ((EditText) dialogView.findViewById(R.id.sub_with_text)).getText().toString().trim();

        isValidPattern(replace, with);
        // Entries whose text is empty after trimming are not added.
        if (replace.length() > 0 && with.length() > 0) {
            adapter.add(new Substitution(replace, with));
            sortSubstitutions();
        }
    }

    /**
     * Check if a replacement string is a valid regular expression.
     *
     * @param replace the regex to check.
     * @param with    the substitution.
     * @return true if valid expression.
     */
    private boolean isValidPattern(String replace, String with) {
        boolean isValid = false;
        try {
            "fred".replaceAll("\\b(" + replace + ")\\b", with);
            isValid = true;
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            // A bad pattern, or a replacement with a stray $ or \ or a missing group
        }
        return isValid;
    }

    /**
     * Speak example of substitution.
     */
    public void speakSelected() {
        isValidPattern(selectedSubstitution.getReplace(), selectedSubstitution.getWith());
        getTts().speak(selectedSubstitution.getWith(), TextToSpeech.QUEUE_FLUSH, null);
    }
}
