/*
 * Drives the TioIMESettings preference activity inside Robolectric and checks that its
 * preferences, dialogs and background work change stored settings, files, the keyboard view and
 * the word engine as expected. Each test opens the activity through open(), clicks preferences by
 * key with click() or confirm(), and then works dialog views by id. The click, confirm and press
 * helpers idle the main looper afterwards, so posted handlers and dialog updates have run before
 * the assertions. Tests share the application context and its default shared preferences, which
 * the TioIMESettings getters read back. Tests that start the IME harness or query TioEngine rely
 * on closeEngine running after each test.
 */
package com.evvivel.inputmethod.tio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Application context, used both to build preferences and to read settings back through
     * TioIMESettings' static getters.
     */
    private Context ctx;
    /**
     * Default shared preferences of the application. Tests write keys here directly to seed or
     * change values that the settings screen and its getters then see, as the export and import
     * test does with key_sound.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Runs the activity through Robolectric's full create, start, resume and visible sequence, so
     * its preference screen is built before any findPreference call.
     */
    private TioIMESettings open() {
        return Robolectric.buildActivity(TioIMESettings.class).setup().get();
    }

    /**
     * Clicks the preference with this key as the screen would, then drains the main looper so that
     * a dialog shown by the click exists. It returns the most recent dialog, which is one from an
     * earlier click if this click showed none.
     */
    private Dialog click(TioIMESettings a, String key) {
        a.findPreference(key).performClick(a.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Opens the preference's confirmation dialog and presses its positive button. The cast fails
     * if the click does not show an AlertDialog.
     */
    private void confirm(TioIMESettings a, String key) {
        ((AlertDialog) click(a, key)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the view with this id inside the dialog, then idles so the click's effects on
     * preferences, toasts and the dialog itself are done. An id missing from the dialog ends in a
     * NullPointerException.
     */
    private void press(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a worker thread's messages reach the screen until its progress dialog has closed. */
    private static Dialog afterProgress() throws InterruptedException {
        // Polls every 20 ms for at most 3000 rounds, about 60 seconds, while the latest dialog is
        // a ProgressDialog that is still showing. Each idle lets the worker's posted messages
        // update or dismiss it. On time-out the still-showing dialog is returned, so the caller's
        // assertions fail.
        for (int i = 0; i < 3000 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static void touch(View v) {
        // A single ACTION_DOWN at the view's top-left corner, with zero times and no meta state,
        // is the only event sent. The colour tests rely on this down event alone to pick a colour.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** The colour a dialog previews on its root, the scroller two levels above its radio group. */
    private static int background(Dialog d, int radioGroup) {
        // Fails with a ClassCastException if the root's background is not a plain ColorDrawable.
        return ((ColorDrawable) ((View) d.findViewById(radioGroup).getParent().getParent()).getBackground()).getColor();
    }

    @Test
    public void opensOnPhoneWithEveryPreferenceTheCodeFindsTheMySymbolsEntryAndTheVersionLast() throws Exception {
        TioIMESettings a = open();
        // Each key must map to a preference. The key is passed as the assertion message, so a
        // failure names the missing one.
        for (String key : new String[] { "reset_dictionary", "load_contacts", "check_updates",
                "keyboard_activation", "export_settings", "keyboard_mode", "key_preview", "key_sound",
                "key_vibrate", "landscape_key_split", "portrait_key_split" })
            assertTrue(key, a.findPreference(key) != null);
        // The import entry must be the PreferencesImportDialog type, which later tests open as an
        // AlertDialog.
        assertTrue(a.findPreference("import_settings") instanceof PreferencesImportDialog);
        assertTrue(a.findPreference("keyboard_options") instanceof PreferenceCategory);
        PreferenceScreen screen = a.getPreferenceScreen();
        // The last top-level item must be the version category, whose first child is titled with
        // the package's versionName.
        PreferenceCategory version = (PreferenceCategory) screen.getPreference(screen.getPreferenceCount() - 1);
        assertEquals(ctx.getString(R.string.version), version.getTitle());
        assertEquals(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName,
                version.getPreference(0).getTitle());
        // Position 1 of the top-level screen is expected to be the My Symbols entry. Clicking it
        // must queue a start of MySymbolsEdit, which Robolectric records instead of launching.
        screen.getPreference(1).performClick(screen);
        assertEquals(MySymbolsEdit.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensOnTabletFromTheTabletScreen() {
        // Qualifiers for a 1280x800 dp extra-large screen, under which isTablet must report true.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-mdpi");
        // The static screen size is zeroed before opening and again in finally, so a value left by
        // this or another test does not carry over in the same process.
        ReflectionHelpers.setStaticField(TioIMESettings.class, "mScreenSizeInInches", 0d);
        try {
            TioIMESettings a = open();
            assertTrue(TioIMESettings.isTablet(a));
            // On tablets the landscape split opens unchecked, unlike the phone default checked in
            // the next test.
            assertFalse(((CheckBoxPreference) a.findPreference("landscape_key_split")).isChecked());
            assertTrue(a.findPreference("check_updates") != null);
        } finally {
            ReflectionHelpers.setStaticField(TioIMESettings.class, "mScreenSizeInInches", 0d);
        }
    }

    @Test
    public void xmlDefaultsOfBothScreensAreTheReadersDefaults() {
        for (int xml : new int[] { R.xml.prefs, R.xml.prefs_tablets }) {
            // Clearing first makes each pass read the getters' own fallbacks. Without it, the
            // second pass would see values the first pass wrote.
            prefs.edit().clear().commit();
            List<Object> before = readAll();
            // With readAgain true and the store empty, every default in the XML is written. Equal
            // lists before and after mean each XML default matches its getter's fallback.
            PreferenceManager.setDefaultValues(ctx, xml, true);
            assertEquals(before, readAll());
            // The one key whose default follows the screen: split in landscape on phones only.
            assertEquals(xml == R.xml.prefs, prefs.getBoolean("landscape_key_split", false));
            // key_fontsize is only checked for presence, proving the XML sets it; its value is
            // compared through getFontSize in readAll.
            assertTrue(prefs.contains("key_fontsize"));
        }
    }

    /**
     * Reads settings through their public getters in a fixed order, so two snapshots compare
     * element by element. A getter left out here is not covered by the defaults check.
     */
    private List<Object> readAll() {
        return Arrays.<Object>asList(TioIMESettings.getKeyboardMode(ctx), TioIMESettings.getKeyPreview(ctx),
                TioIMESettings.getKeySound(ctx), TioIMESettings.getKeyVibrate(ctx), TioIMESettings.getMultiTouch(ctx),
                TioIMESettings.getAutoComplete(ctx), TioIMESettings.getWordJump(ctx), TioIMESettings.getGrayOut(ctx),
                TioIMESettings.getKeysLongPressIndicators(ctx), TioIMESettings.getLongpressTimeoutScale(ctx),
                TioIMESettings.getAmbiguityAlert(ctx), TioIMESettings.getFontSize(ctx),
                TioIMESettings.isFlicksLayoutLine(ctx), TioIMESettings.getGestureSensitivity(ctx),
                TioIMESettings.getSquiggleTraceFadingTime(ctx), TioIMESettings.getSquiggleCtrlIconsMode(ctx),
                TioIMESettings.getSquiggleLongPress(ctx), TioIMESettings.getLandscapeFullScreen(ctx),
                TioIMESettings.getPortraitSplit(ctx), TioIMESettings.getShowWelcome(ctx),
                TioIMESettings.getSquiggleCenterLineIconsMode(ctx), TioIMESettings.getBackgroundColorMain(ctx));
    }

    @Test
    public void sliderShowsItsValueAndOkStoresMinPlusProgress() {
        TioIMESettings a = open();
        AlertDialog d = (AlertDialog) click(a, "key_longpress_timeout");
        ((SeekBar) d.findViewById(R.id.seekbar)).setProgress(100);
        // Progress 100 must show and store 150, so the slider's minimum is 50. The preview text is
        // calcLongpressTimeout of that scale followed by " ms".
        assertEquals(TioIMESettings.calcLongpressTimeout(150) + " ms",
                ((TextView) d.findViewById(R.id.time_out_preview)).getText().toString());
        // The value is saved only by the positive button, and it is read back after idling.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(150, TioIMESettings.getLongpressTimeoutScale(ctx));
    }

    @Test
    public void flickSliderStartsAtTheDeviceDefaultAndTreatsZeroAsOne() {
        TioIMESettings a = open();
        AlertDialog d = (AlertDialog) click(a, "flicks_sensitivity");
        TextView value = (TextView) d.findViewById(R.id.flicksSensIndicator);
        // The slider opens on the gesture detector's default movement length, with the graphical
        // indicator hidden.
        assertEquals(String.valueOf(TioGestureDetector.getDefaultMinMovementLength(ctx)), value.getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.flicksSensGraphicalIndicator).getVisibility());
        ((SeekBar) d.findViewById(R.id.seekbar)).setProgress(0);
        // Progress 0 is shown and saved as 1 rather than 0.
        assertEquals("1", value.getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TioIMESettings.getGestureSensitivity(ctx));
    }

    @Test
    public void pickedColourIsSavedBySaveDroppedByCancelAndDefaultsRestore() {
        TioIMESettings a = open();
        int def = TioIMESettings.getBackgroundColorDefault(ctx);
        Dialog d = click(a, "background_color");
        // A touch on the picker followed by Cancel must leave the main colour at its default.
        touch(d.findViewById(R.id.bg_color_picker));
        press(d, R.id.button_cancel);
        assertEquals(def, TioIMESettings.getBackgroundColorMain(ctx));

        d = click(a, "background_color");
        View picker = d.findViewById(R.id.bg_color_picker);
        ((RadioGroup) d.findViewById(R.id.bg_color_radioGroup)).check(R.id.bg_color_radioButton_symbol);
        // With the symbol radio button checked, the touch changes the symbol colour while the main
        // colour stays at its default.
        touch(picker);
        // The picked colour is read from the dialog's preview, not from storage, so the later
        // assertion checks that Save stores what was shown.
        int picked = background(d, R.id.bg_color_radioGroup);
        assertNotEquals(def, picked);
        press(d, R.id.button_save);
        assertEquals(picked, TioIMESettings.getBackgroundColorSymbol(ctx));
        assertEquals(def, TioIMESettings.getBackgroundColorMain(ctx));

        d = click(a, "background_color");
        // Defaults resets the dialog's values, and Save both stores them and dismisses the dialog.
        press(d, R.id.button_defaults);
        press(d, R.id.button_save);
        assertEquals(def, TioIMESettings.getBackgroundColorSymbol(ctx));
        assertFalse(d.isShowing());
    }

    @Test
    public void squiggleDialogsSaveWhatTheyShow() {
        TioIMESettings a = open();
        Dialog d = click(a, "squiggle_trace_fading");
        ((SeekBar) d.findViewById(R.id.seekbar)).setProgress(19);
        // Progress 19 shows 5.1 and is saved as 20, so the stored fading time is the progress plus
        // one.
        assertEquals("5.1", ((TextView) d.findViewById(R.id.squiggleTraceIndicator)).getText().toString());
        // Turns dots on. With the dots radio checked, the picker touch colours the dots, so the
        // trace colour must still equal the expected 0xff00bec6 and only the dots colour moves off
        // black.
        d.findViewById(R.id.squigglTraceDots).performClick();
        ((RadioGroup) d.findViewById(R.id.squiggle_prefs_radioGroup)).check(R.id.squiggle_prefs_radioButton_dots);
        touch(d.findViewById(R.id.squiggle_trace_color_picker));
        press(d, R.id.squiggle_prefs_btn_save);
        assertEquals(20, TioIMESettings.getSquiggleTraceFadingTime(ctx));
        assertTrue(TioIMESettings.getSquiggleTraceShowDots(ctx));
        assertEquals(0xff00bec6, TioIMESettings.getSquiggleTraceColor(ctx));
        assertNotEquals(0xff000000, TioIMESettings.getSquiggleDotsColor(ctx));

        d = click(a, "squiggle_cntr_icons");
        ((RadioGroup) d.findViewById(R.id.squiggle_line_prefs_radioGroup))
                .check(R.id.squiggle_line_prefs_radioButton_bottom);
        press(d, R.id.squiggle_line_prefs_btn_save);
        // The bottom radio button is stored as mode 2.
        assertEquals(2, TioIMESettings.getSquiggleCenterLineIconsMode(ctx));
    }

    @Test
    public void exportThenImportBringsBackASettingAndTheUserDictionary() throws Exception {
        // The shadow storage state is set to mounted, so export and import see usable external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TioIMESettings a = open();
        // The dictionary file and key_sound are set before export, so the backup holds known
        // values.
        writeUserDictionary("words");
        prefs.edit().putBoolean("key_sound", false).commit();
        // Export runs on the dialog's positive button. It must end with the success toast and
        // tio_backup.tio at the root of external storage.
        AlertDialog d = (AlertDialog) click(a, "export_settings");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "tio_backup.tio").exists());

        // Both values are changed after export, so the import has something to undo. "other" has
        // the same five-byte length as "words", so only a real restore passes the dictionary
        // check.
        prefs.edit().putBoolean("key_sound", true).commit();
        writeUserDictionary("other");
        d = (AlertDialog) click(a, "import_settings");
        Button importButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
        // The import button stays disabled until a file is chosen. The test takes item 0 as the
        // backup just written.
        assertFalse(importButton.isEnabled());
        ((ListView) d.findViewById(R.id.file_list)).performItemClick(null, 0, 0);
        assertTrue(importButton.isEnabled());
        importButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
        // The import must change both the stored value and the checkbox already on screen.
        assertFalse(TioIMESettings.getKeySound(ctx));
        assertFalse(((CheckBoxPreference) a.findPreference("key_sound")).isChecked());
        // Reading five bytes covers exactly the length of "words".
        byte[] dict = new byte[5];
        ctx.openFileInput("userdict.bin").read(dict);
        assertEquals("words", new String(dict, "UTF-8"));
    }

    @Test
    public void importOfADamagedBackupSaysItFailed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TioIMESettings a = open();
        writeUserDictionary("words");
        ((AlertDialog) click(a, "export_settings")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cut short inside the user dictionary, the first entry, as a copy broken off would be.
        RandomAccessFile backup = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "tio_backup.tio"), "rw");
        backup.setLength(45);
        backup.close();

        AlertDialog d = (AlertDialog) click(a, "import_settings");
        ((ListView) d.findViewById(R.id.file_list)).performItemClick(null, 0, 0);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shortened file must end in the failure toast rather than a success message.
        assertEquals(ctx.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Replaces the private userdict.bin in the app's files folder with exactly these UTF-8 bytes.
     */
    private void writeUserDictionary(String content) throws Exception {
        OutputStream out = ctx.openFileOutput("userdict.bin", Context.MODE_PRIVATE);
        out.write(content.getBytes("UTF-8"));
        out.close();
    }

    /** The native engine is one per process: each test that opens it closes it. */
    @After
    public void closeEngine() {
        new TioEngine(ctx).close();
    }

    /** What the engine offers for these Tio keys, as the keyboard's word list gets it. */
    private List<String> suggestions(String keys) {
        // A fresh list over an empty ComposingText receives the engine's answers.
        AlternativeList list = new AlternativeList(ctx, new ComposingText());
        // Uses the same flags as TioEngineTest's query: the word is not ended and word mode is on,
        // so completions are included.
        new TioEngine(ctx).queryDictionary(keys, false, list, false, true);
        List<String> words = new ArrayList<String>();
        // Only each record's suggestion is kept; completions are ignored.
        for (AlternativeRecord r : list)
            words.add(r.suggestion);
        return words;
    }

    @Test
    public void backgroundColourSavedReachesTheKeyboard() {
        // The harness starts the IME with the EULA accepted before the settings open, so a
        // keyboard view exists to receive the saved colour.
        ImeHarness h = ImeHarness.startText().acceptEula();
        Dialog d = click(open(), "background_color");
        touch(d.findViewById(R.id.bg_color_picker));
        int picked = background(d, R.id.bg_color_radioGroup);
        press(d, R.id.button_save);
        // The keyboard view keeps the colour it paints its buffer with.
        assertEquals(picked, (int) ReflectionHelpers.getField(h.view, "mBackgroundColor"));
    }

    @Test
    public void resetAsksThenTheServiceEmptiesTheUserDictionary() {
        // The service is started first because, as the test's name says, it does the emptying. The
        // user word must be suggested before the reset for the final check to mean anything.
        ImeHarness.startText().acceptEula();
        new TioEngine(ctx).addUserWord("tioword");
        assertTrue(suggestions("gklslfd").contains("tioword"));
        TioIMESettings a = open();
        // Shows the reset dialog and accepts it; the toast and the missing suggestion are then
        // checked.
        confirm(a, "reset_dictionary");
        assertEquals(ctx.getString(R.string.reset_dictionary_message), ShadowToast.getTextOfLatestToast());
        assertFalse(suggestions("gklslfd").contains("tioword"));
    }

    /**
     * Contacts provider for these tests. Every query returns one row holding a single name,
     * whatever the URI, selection or order, and the other operations do nothing.
     */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor rejects a row whose length differs from the column count, so this works
            // only for queries projecting one column.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] { "Ann Tioword" });
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void loadedContactsBecomeSuggestions() throws Exception {
        // Registering under ContactsContract.AUTHORITY routes the settings' contact queries to the
        // provider above.
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(Contacts.class).create(info);
        ImeHarness.startText().acceptEula();
        confirm(open(), "load_contacts");
        assertEquals(ctx.getString(R.string.contacts_loaded),
                shadowOf((AlertDialog) afterProgress()).getMessage().toString());
        // The name "Ann Tioword" must yield the lowercase word tioword as a suggestion.
        assertTrue(suggestions("gklslfd").contains("tioword"));
    }

    @Test
    public void noContactsToLoadSaysSoAndEndsTheProgress() throws Exception {
        // With no provider registered, loading finds no contacts. The progress dialog must close
        // and a toast must say so.
        confirm(open(), "load_contacts");
        assertFalse(afterProgress().isShowing());
        assertEquals(ctx.getString(R.string.no_contacts_to_load), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activationSummaryFollowsTheSystemInputMethodSettings() {
        TioIMESettings a = open();
        // The service id in the form the system settings use to list input methods: the package, a
        // slash, then the class name relative to that package.
        String tio = ctx.getPackageName() + "/.TioIMEService";
        // ENABLED_INPUT_METHODS is a colon-separated list. Here Tio is enabled, but another method
        // is the default.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS,
                "com.example/.Other:" + tio);
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.example/.Other");
        // The test calls this after each change, relying on focus gain to refresh the summary from
        // these settings.
        a.onWindowFocusChanged(true);
        Preference p = a.findPreference("keyboard_activation");
        assertEquals("Not enabled (activated, but not selected)", p.getSummary().toString());
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, tio);
        a.onWindowFocusChanged(true);
        assertEquals("Enabled (activated and selected)", p.getSummary().toString());

        // The activation dialog's button must open the system input method settings.
        Dialog d = click(a, "keyboard_activation");
        press(d, R.id.activate_tio);
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());
    }
}
