/*
 * Robolectric tests of the two list editors, substitutions and exception rules, which open as
 * dialogs from preferences of the settings screen. Each test opens a list, presses its buttons and
 * row icons, types into the add or edit dialog, and reads the texts the rows show. Closing a list
 * through its negative button stores it, and stored() reads that value back with
 * SerializationUtil. The last test exercises SerializationUtil's letter encoding directly.
 */
package com.alvevik.tuneannouncerlib;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvevik.tuneannouncer.ExceptionRule;
import com.alvevik.tuneannouncer.Substitution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static com.alvevik.tuneannouncer.Host.preferences;
import static com.alvevik.tuneannouncer.Host.startScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
    /**
     * Set by the first open call in a test, so every list a test opens belongs to the same screen.
     */
    private PreferenceFragment settings;

    @Test
    public void substitutionsAreListedAddedEditedDeletedSpokenAndSaved() throws IOException {
        AlertDialog list = open("ta.word_subs");
        // Each substitution row shows two texts, replace then with, so the five default pairs give
        // ten entries, with " & " first.
        assertEquals("[ & ,  and , ft\\.{0,1}|feat\\.{0,1}, featuring, rmx, remix, vol\\.{0,1}, volume, vs\\.{0,1}, versus]", texts(list).toString());

        AlertDialog add = pressNew(list);
        // "colou?r(" leaves a group unclosed, so it does not compile as a regular expression.
        type(add, R.id.sub_replace_text, "colou?r(");
        type(add, R.id.sub_with_text, "colour");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A refused phrase keeps the add dialog open and shows the message in it.
        assertTrue(add.isShowing());
        assertTrue(shows(add.getWindow().getDecorView(), "The phrase is not a valid regular expression"));
        type(add, R.id.sub_replace_text, "colou?r");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Entry 2 is the second row's replace text, so the new pair sorts after " & " and before
        // "ft\.{0,1}|feat\.{0,1}".
        assertEquals("colou?r", texts(list).get(2));

        // The edit dialog opens filled from row 1, the pair just added.
        AlertDialog edit = press(list, 1, R.id.icon_edit);
        assertEquals("colou?r", ((EditText) edit.findViewById(R.id.sub_replace_text)).getText().toString());
        type(edit, R.id.sub_with_text, "color");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("color", texts(list).get(3));

        // The speak icon speaks the row's with text, here "color", through TextToSpeech.
        press(list, 1, R.id.icon_speak);
        assertEquals("color", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // Deleting asks for confirmation first; the positive button removes row 0, " & ", and
        // closing the list stores what is left.
        press(list, 0, R.id.icon_del).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        close(list);
        assertEquals("[colou?r, ft\\.{0,1}|feat\\.{0,1}, rmx, vol\\.{0,1}, vs\\.{0,1}]", replaces(stored("ta.subs")));
    }

    @Test
    public void exceptionsAreListedAddedEditedDeletedAndSaved() throws IOException {
        // A single stored rule; the edit dialog later shows its track box checked.
        preferences().edit().putString("ta.exceptions", SerializationUtil.serialize(
                new TreeSet<>(Collections.singleton(new ExceptionRule(1, "Karaoke", false, false, true, true, false))))).commit();
        AlertDialog list = open("ta.exceptions");
        assertEquals("[Karaoke]", texts(list).toString());

        AlertDialog add = pressNew(list);
        type(add, R.id.input_exception_phrase, "Live(");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shows(add.getWindow().getDecorView(), "The phrase is not a valid regular expression"));
        type(add, R.id.input_exception_phrase, "Live");
        ((CheckBox) add.findViewById(R.id.exception_in_album)).setChecked(true);
        ((CheckBox) add.findViewById(R.id.exception_no_toast)).setChecked(true);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Exception rows show one text each, in sorted order.
        assertEquals("[Karaoke, Live]", texts(list).toString());

        // Renaming Karaoke to Cover keeps it as the first row.
        AlertDialog edit = press(list, 0, R.id.icon_edit);
        assertEquals("Karaoke", ((EditText) edit.findViewById(R.id.input_exception_phrase)).getText().toString());
        assertTrue(((CheckBox) edit.findViewById(R.id.exception_in_track)).isChecked());
        type(edit, R.id.input_exception_phrase, "Cover");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("[Cover, Live]", texts(list).toString());

        // Cover is deleted, so only Live is stored, and its flags show which getters the album and
        // no-toast boxes set.
        press(list, 0, R.id.icon_del).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        close(list);
        Set<ExceptionRule> saved = stored("ta.exceptions");
        assertEquals(1, saved.size());
        ExceptionRule live = saved.iterator().next();
        assertEquals("Live", live.getText());
        assertTrue(live.isInAlbum() && live.isNoToast() && !live.isInArtist() && !live.isInTrack() && !live.isNoAnnouncement());
    }

    @Test
    public void unreadableStoredListsOpenEmpty() {
        // Stored values that cannot be deserialized make both lists open empty rather than fail.
        preferences().edit().putBoolean("ta.has.run", true).putString("ta.subs", "nonsense").putString("ta.exceptions", "nonsense").commit();
        assertEquals(0, texts(open("ta.word_subs")).size());
        assertEquals(0, texts(open("ta.exceptions")).size());
    }

    @Test
    public void equalEntriesAreSavedOnceAndEmptyPhraseAddsNothing() throws IOException {
        AlertDialog list = open("ta.exceptions");
        // The list shows "Live" and "live" as two rows, while the blank phrase adds nothing.
        for (String phrase : new String[]{"Live", "live", "   "}) {
            AlertDialog add = pressNew(list);
            type(add, R.id.input_exception_phrase, phrase);
            add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertEquals(2, texts(list).size());
        close(list);
        // Only one of the two is stored, so the saved set counts them as equal.
        assertEquals(1, stored("ta.exceptions").size());

        list = open("ta.word_subs");
        // Two texts per row, so half the count is the number of pairs already present.
        int defaults = texts(list).size() / 2;
        // Two pairs with the same replace text but different with texts add a single stored entry.
        for (String with : new String[]{"one", "two"}) {
            AlertDialog add = pressNew(list);
            type(add, R.id.sub_replace_text, "same");
            type(add, R.id.sub_with_text, with);
            add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        close(list);
        assertEquals(defaults + 1, stored("ta.subs").size());
    }

    @Test
    public void serializationRoundTripsInLettersAndRefusesForeignText() throws IOException {
        // The single byte 0x3F turns into the two letters "dp", and lettersToBytes turns them
        // back.
        assertEquals("dp", SerializationUtil.bytesToLetters(new byte[]{0x3F}));
        assertEquals(0x3F, SerializationUtil.lettersToBytes("dp")[0]);
        TreeSet<Substitution> subs = new TreeSet<>(Collections.singleton(new Substitution("a", "b")));
        // A set survives serialize then deserialize with its contents intact.
        assertEquals("[a]", replaces((Set<?>) SerializationUtil.deserialize(SerializationUtil.serialize(subs))));
        try {
            // Text not in the letter form throws an IOException whose message starts with
            // "Deserialization error".
            SerializationUtil.deserialize("not letters");
            throw new AssertionError("foreign text was read");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("Deserialization error"));
        }
    }

    private AlertDialog open(String key) {
        if (settings == null) {
            settings = (PreferenceFragment) startScreen().getFragmentManager().findFragmentById(R.id.fragment_prefs);
        }
        // Any preference other than SubstitutionFragment is cast to ExceptionsFragment, so a key
        // of another type throws ClassCastException.
        DialogPreference preference = (DialogPreference) settings.findPreference(key);
        if (preference instanceof SubstitutionFragment) {
            ((SubstitutionFragment) preference).showDialog(null);
        } else {
            ((ExceptionsFragment) preference).showDialog(null);
        }
        // Idling lets the dialog show before latest() picks it up.
        idle();
        return latest();
    }

    private static AlertDialog pressNew(AlertDialog list) {
        // The list's positive button opens an empty add dialog.
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return latest();
    }

    /** Closes the list with its OK button, which saves it. */
    private static void close(AlertDialog list) {
        list.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /**
     * The newest dialog from any code; callers idle first so that it is the one just opened.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses an icon on a row of the list and returns the dialog that opens. */
    private static AlertDialog press(AlertDialog list, int position, int icon) {
        // The row is a new view from the adapter, not one on screen, so the click reaches whatever
        // listener getView wired into it.
        row(list, position).findViewById(icon).performClick();
        idle();
        return latest();
    }

    private static View row(AlertDialog list, int position) {
        ListView rows = list.findViewById(android.R.id.list);
        // A null convertView makes getView build a fresh row each call.
        return rows.getAdapter().getView(position, null, rows);
    }

    /** The texts the list's rows show, in order. */
    private static List<String> texts(AlertDialog list) {
        // Rows without text2 add one entry, so substitution rows give two texts and exception rows
        // one.
        idle();
        ListView rows = list.findViewById(android.R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = row(list, i);
            texts.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            TextView second = row.findViewById(android.R.id.text2);
            if (second != null) {
                texts.add(second.getText().toString());
            }
        }
        return texts;
    }

    private static boolean shows(View view, String text) {
        // Depth-first search for a TextView whose text equals the given string; contentEquals
        // compares characters only, so spans do not matter.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T> Set<T> stored(String key) throws IOException {
        // The cast is unchecked, so a wrong element type only fails when an element is used.
        return (Set<T>) SerializationUtil.deserialize(preferences().getString(key, null));
    }

    private static String replaces(Set<?> subs) {
        List<String> replaces = new ArrayList<>();
        for (Object sub : subs) {
            // Each element is cast to Substitution, and the set's iteration order is kept.
            replaces.add(((Substitution) sub).getReplace());
        }
        return replaces.toString();
    }
}
