/*
 * Dialog preference that keeps the list of exception rules, saved as a serialized set under
 * "ta.exceptions" in the default shared preferences. onCreateDialogView loads the set into an
 * adapter. The add, edit and delete dialogs change only that adapter, and onDialogClosed writes
 * the whole adapter back. The field selected carries the rule that edit and delete act on between
 * these dialogs. The main dialog's positive button is rewired to open the add form, so the dialog
 * closes only through its OK button, which is the negative one.
 */
package com.alvevik.tuneannouncerlib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.annotation.IdRes;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.alvevik.tuneannouncer.ExceptionRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.PatternSyntaxException;

public class ExceptionsFragment extends DialogPreference implements TextToSpeech.OnInitListener {
    private ArrayAdapter<ExceptionRule> adapter;
    private ListView listView;
    /**
     * The rule that edit and delete act on. Null means none; it is cleared after a removal and by
     * onInit.
     */
    ExceptionRule selected;

    public ExceptionsFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.exceptions);
        setPositiveButtonText(R.string.new_button);
        setNegativeButtonText(android.R.string.ok);
        setDialogIcon(null);
    }

    private void removeSelected() {
        if (selected != null) {
            adapter.remove(selected);
            selected = null;
            sortExceptions();
        }
    }

    private void sortExceptions() {
        // Uses ExceptionRule's own compareTo, the same ordering the TreeSet applies when the list
        // is saved.
        adapter.sort((o1, o2) -> o1.compareTo(o2));
    }

    @Override
    protected View onCreateDialogView() {
        Set<ExceptionRule> exceptions = null;

        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String serialized = sharedPrefs.getString("ta.exceptions", null);
            exceptions = (Set<ExceptionRule>) SerializationUtil.deserialize(serialized);
        } catch (IOException e) {
            Log.w("TuneAnnouncer", "Cannot serialise exceptions " + e.getMessage());
            e.printStackTrace();
        }

        // A failed read, or a null result from deserialize, starts from an empty set.
        if (exceptions ==  null) {
            exceptions = new TreeSet<>();
        }
        View view = super.onCreateDialogView();
        setTitle(R.string.title_exceptions);
        listView = view.findViewById(android.R.id.list);
        // The set is copied into an ArrayList, which keeps its sorted order, so the adapter can
        // add and remove rules without changing the loaded set.
        adapter = new ExceptionAdapter(this, getContext(), 0, new ArrayList<>(exceptions));
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The list is saved whichever button closed the dialog, since OK is the negative button.
        super.onDialogClosed(positiveResult);
        int count = adapter.getCount();
        // Collecting into a TreeSet sorts the rules and merges any that compareTo reports as
        // equal.
        TreeSet<ExceptionRule> ex = new TreeSet<>();
        for (int i = 0; i < count; i++) {
            ex.add(adapter.getItem(i));
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = sharedPrefs.edit();

        try {
            edit.putString("ta.exceptions", SerializationUtil.serialize(ex));
        } catch (IOException e) {
            // If serialising fails, nothing is put for the key, and apply leaves the previous
            // value stored.
            Log.w("TuneAnnouncer", "Cannot serialise substitutions " + e.getMessage());
        }
        edit.apply();
    }

    @Override
    public void onInit(int status) {
        selected = null;
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        final AlertDialog dialog = (AlertDialog) getDialog();
        // Back presses and taps outside cannot close the dialog, so it closes only through its
        // buttons.
        dialog.setCancelable(false);
        // The positive button's listener is replaced after super.showDialog has created the
        // buttons. That button then no longer dismisses the dialog and opens a blank add form
        // instead.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> showAddEditDialog(true));
    }

    void showAddEditDialog(boolean fromNew) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.add_exceptions, null);

        // A new rule, or an edit with nothing selected, gets a blank form; otherwise the form is
        // filled from selected.
        if (fromNew || selected == null) {
            builder.setTitle(R.string.exception_title_add);
        } else {
            ((AppCompatEditText)view.findViewById(R.id.input_exception_phrase)).setText(selected.getText());
            setCheckbox(view, R.id.exception_in_album, selected.isInAlbum());
            setCheckbox(view, R.id.exception_in_artist, selected.isInArtist());
            setCheckbox(view, R.id.exception_in_track, selected.isInTrack());
            setCheckbox(view, R.id.exception_no_announce, selected.isNoAnnouncement());
            setCheckbox(view, R.id.exception_no_toast, selected.isNoToast());
            builder.setTitle(R.string.exception_title_edit);
        }

        builder
            .setView(view)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel_button, (dialog, which) -> dialog.dismiss())
            .setPositiveButton(R.string.add_button, null);

        Dialog alertDialog = builder.create();
        // The positive listener is attached when the dialog is shown rather than in the builder,
        // so an invalid phrase leaves the dialog open with a message.
        alertDialog.setOnShowListener(dialog -> {
            Button okButton = ((AlertDialog) alertDialog).getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setOnClickListener(button -> {
                String phrase = ((AppCompatEditText)view.findViewById(R.id.input_exception_phrase)).getText().toString().trim();
                if (isValidRegex(phrase)) {
                    // An edit replaces the selected rule: the old one is removed and a new one is
                    // added. An edit whose phrase is left empty keeps the old rule.
                    if (!fromNew && phrase.length() > 0) {
                        adapter.remove(selected);
                    }
                    // saveException reads the form again and adds nothing for an empty phrase, so
                    // an empty new phrase just closes the dialog.
                    saveException(view);
                    dialog.dismiss();
                } else {
                    Snackbar.make(view, "The phrase is not a valid regular expression", Snackbar.LENGTH_LONG).show();
                }
            });
        });
        alertDialog.show();
    }

    private void setCheckbox(View view, int id, boolean state) {
        ((AppCompatCheckBox)view.findViewById(id)).setChecked(state);
    }

    /**
     * Builds a rule from the form and adds it in sorted place; a phrase that is empty after
     * trimming adds nothing. The constructor takes its flags in the order artist, album, track.
     */
    private void saveException(View theView) {
        String phrase = ((AppCompatEditText)theView.findViewById(R.id.input_exception_phrase)).getText().toString().trim();
        isValidRegex(phrase);
        if (phrase.length() <= 0) {
            return;
        }
        boolean inTrack = isCheckboxChecked(theView, R.id.exception_in_track);
        boolean inAlbum = isCheckboxChecked(theView, R.id.exception_in_album);
        boolean inArtist = isCheckboxChecked(theView, R.id.exception_in_artist);
        boolean noAnnounce = isCheckboxChecked(theView, R.id.exception_no_announce);
        boolean noToast = isCheckboxChecked(theView, R.id.exception_no_toast);
        adapter.add(new ExceptionRule(phrase, inArtist, inAlbum, inTrack, noAnnounce, noToast));
        sortExceptions();
    }

    private boolean isCheckboxChecked(View theView, @IdRes int checkboxId) {
        return ((AppCompatCheckBox) theView.findViewById(checkboxId)).isChecked();
    }

    private boolean isValidRegex(String text) {
        // Validity is tested by matching a fixed string, which compiles the phrase: "a.*" passes,
        // while "(" throws PatternSyntaxException and fails. An empty phrase compiles and passes.
        try {
            "fred".matches(text);
            return true;
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

    final void showDeleteConfirm() {
        // The rule is removed only when the delete button is pressed; cancel leaves the rule and
        // the selection as they are.
        new AlertDialog.Builder(getContext())
            .setTitle(R.string.exception_title_delete)
            .setMessage(R.string.exception_description_delete)
            .setPositiveButton(R.string.delete_button, (dialog, which) -> removeSelected())
            .setNegativeButton(R.string.cancel_button, null)
            .show();
    }
}
