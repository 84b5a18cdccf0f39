/*
 * Drives the service through ImeHarness and Robolectric shadows. Each test opens a dialog from the
 * welcome screen or with an onKey code, clicks its views, runs the main looper with idle, and
 * checks what shows, the stored settings and the text in the harness's editor. Most tests first
 * accept the EULA and dismiss the welcome dialog that follows it. h is set per test and the
 * helpers read it; the player-only test never sets it.
 */
package com.evvivel.inputmethod.tio;

import static com.evvivel.inputmethod.tio.ImeHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** The dialogs over the keyboard, on the service as the system starts it. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private ImeHarness h;

    private TioIMEService s() {
        return h.service;
    }

    private int keyboardId() {
        // The id of the keyboard the switcher has loaded, used to tell keyboard types apart.
        return s().getKeyboardSwitcher().getKeyboard().getKeyboardID();
    }

    /**
     * The most recently shown dialog, which may since have been dismissed.
     */
    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        // Throws ClassCastException when the id is not a TextView in that dialog.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Runs the looper on while a player thread works, until done or 30 s have passed. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // idle drains the main looper so the player's messages are handled, and the short sleep
        // gives the player thread time to run; the final assert fails the test instead of letting
        // it hang.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void showAgain() {
        // Hiding and showing the soft input starts the input view again, which is where these
        // tests see the first-run dialogs appear; 600 ms of looper time lets them show.
        h.ime.hideSoftInput(0, null);
        h.ime.showSoftInput(0, null);
        idle(600);
    }

    /**
     * Refusing stops the service, and the next start asks again with a new dialog; accepting
     * stores the flag, and the welcome dialog, the one with button_help_3, follows.
     */
    @Test
    public void eulaRefuseStopsTheServiceAndAsksAgainAcceptIsKept() {
        h = ImeHarness.startText();
        AlertDialog d = h.eula();
        assertTrue(d.isShowing());
        assertTrue(text(d, R.id.text).startsWith("END USER LICENSE AGREEMENT"));
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(shadowOf(s()).isStoppedBySelf());
        showAgain();
        AlertDialog again = h.eula();
        assertNotSame(d, again);
        assertTrue("refused: asked again", again.isShowing());
        h.acceptEula();
        assertTrue(s().getSharedPreferences("eula", 0).getBoolean("eula.accepted.1", false));
        assertNotNull("welcome follows", latest().findViewById(R.id.button_help_3));
        latest().dismiss();
        showAgain();
        // No new alert dialog is shown after acceptance, so the latest one is the accepted dialog,
        // now closed.
        assertFalse("accepted: not asked again", ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void welcomeButtonsOpenHelpPagesWhoseDemoLinkWorks() throws Exception {
        h = ImeHarness.startText().acceptEula();
        Dialog w = latest();
        CheckBox show = w.findViewById(R.id.checkbox_show_welcome_screen);
        assertTrue(show.isChecked());
        // Unticking the box writes the setting at once, while the dialog stays open.
        show.performClick();
        assertFalse(TioIMESettings.getShowWelcome(s()));
        w.findViewById(R.id.button_help_1).performClick();
        // A help button replaces the welcome dialog with the help dialog loading that page.
        assertFalse(w.isShowing());
        WebView web = latest().findViewById(R.id.help_view);
        assertEquals(s().getString(R.string.quick_start_tips), shadowOf(web).getLastLoadedUrl());
        for (int page : new int[] {R.string.quick_start_tips, R.string.help_main_page}) {
            String asset = s().getString(page).replace("file:///android_asset/", "");
            String html = new String(s().getAssets().open(asset).readAllBytes(), "UTF-8");
            // Both pages must call the keyboard demo through the JavaScript interface named Tio.
            assertTrue(asset, html.contains("Tio.startDemo('keyboard_demo')"));
        }

        // Turned back on so showAgain brings the welcome dialog once more.
        TioIMESettings.setShowWelcome(s(), true);
        showAgain();
        latest().findViewById(R.id.button_help_2).performClick();
        Dialog help = latest();
        web = help.findViewById(R.id.help_view);
        assertEquals(s().getString(R.string.help_main_page), shadowOf(web).getLastLoadedUrl());
        // The pages' own links stay in the help; an outside page goes to the browser.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, s().getString(R.string.quick_start_tips));
        // After a page of the help itself the WebView's last loaded URL is that page; after an
        // outside address it is unchanged and an activity is started for the address instead.
        assertEquals(s().getString(R.string.quick_start_tips), shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/");
        assertEquals(s().getString(R.string.quick_start_tips), shadowOf(web).getLastLoadedUrl());
        assertEquals("https://example.com/", shadowOf(s()).getNextStartedActivity().getDataString());

        // The page's demo link: help hides while the demo plays and comes back when it closes.
        Object tio = shadowOf(web).getJavascriptInterface("Tio");
        // The method is called by reflection, as the page's script would call it; setAccessible
        // lets the call through whatever the class's access is.
        Method startDemo = tio.getClass().getMethod("startDemo", String.class);
        startDemo.setAccessible(true);
        startDemo.invoke(tio, "keyboard_demo");
        idle(100);
        Dialog demo = latest();
        assertFalse(help.isShowing());
        assertTrue(demo.isShowing());
        // Play, then close: the hidden help dialog must show again.
        demo.findViewById(R.id.play_pause_button).performClick();
        demo.findViewById(R.id.close_button).performClick();
        idle(100);
        assertTrue(help.isShowing());
    }

    @Test
    public void demoTypesItsSentenceAndClosingRestoresTheKeyboard() throws Exception {
        h = ImeHarness.startText().acceptEula();
        Dialog w = latest();
        // Mode "1" and group 0 give a known keyboard to compare against after the demo, which
        // switches to mode "2" and the main alpha keyboard while it runs.
        TioIMESettings.setKeyboardMode(s(), "1");
        h.view.setGlobalMode(0);
        s().getKeyboardSwitcher().setKeyboardByGlobalState(0);
        int before = keyboardId();
        w.findViewById(R.id.button_help_3).performClick();
        idle(100);
        Dialog demo = latest();
        assertEquals("2", TioIMESettings.getKeyboardMode(s()));
        assertEquals(KeyboardSwitcher.KBD_MAIN_ALPHA, keyboardId());
        ToggleButton play = demo.findViewById(R.id.play_pause_button);
        // The play button turns disabled once the whole recording has been typed.
        waitFor(() -> !play.isEnabled());
        assertTrue(text(demo, R.id.message).length() > 0);
        assertEquals("hello world ", text(demo, R.id.input));
        // The demo types into its own field, so the editor behind stays empty.
        assertEquals("", h.text());

        // Restart empties the field, and one step types just the first character.
        demo.findViewById(R.id.restart_button).performClick();
        assertEquals("", text(demo, R.id.input));
        demo.findViewById(R.id.step_button).performClick();
        waitFor(() -> text(demo, R.id.input).length() > 0);
        assertEquals('h', text(demo, R.id.input).charAt(0));

        demo.findViewById(R.id.close_button).performClick();
        idle(300);
        assertFalse(demo.isShowing());
        // Closing restores the mode, the group and the keyboard, and brings back the welcome
        // dialog the demo was started from.
        assertEquals("1", TioIMESettings.getKeyboardMode(s()));
        assertEquals(0, h.view.getGlobalStateGroup());
        assertEquals(before, keyboardId());
        assertNotNull("welcome back after its demo", latest().findViewById(R.id.button_help_3));
    }

    @Test
    public void recordingPlayedBackTypesWhatWasRecorded() throws Exception {
        h = ImeHarness.startText().acceptEula();
        latest().dismiss();
        s().onKey(-214, null);
        // h d l l l space on the Tap keys. The second l is held long and the next tap comes sooner,
        // so the recorder writes a pause shorter than the hold before it.
        int[] keys = {'h', 'd', 'l', 'l', 'l', ' '};
        for (int i = 0; i < keys.length; i++) {
            h.press(h.key(keys[i]), i == 3 ? 450 : 100);
        }
        s().onKey(-214, null);
        // Five letter taps and a space commit one word followed by a space.
        assertEquals("hello ", h.text());
        // The typed keys stay in the app's own files, out of other apps' reach.
        File[] saved = s().getFilesDir().listFiles((d, n) -> n.startsWith("keystroke_recording_"));
        assertEquals(1, saved.length);

        // KeystrokePlayer reads the saved file as it reads a demo, and its keys go to the keyboard
        // as DemoDialog sends them.
        Resources r = s().getResources();
        // Any raw resource opened through this context is the saved recording file, so the player
        // given the demo's name plays the recording instead.
        ContextWrapper recording = new ContextWrapper(s()) {
            @Override
            public Resources getResources() {
                return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        try {
                            return new FileInputStream(saved[0]);
                        } catch (FileNotFoundException e) {
                            throw new NotFoundException(e.getMessage());
                        }
                    }
                };
            }
        };
        boolean[] done = {false};
        // Message 0 carries a keystroke to press on the keyboard view; message 1 marks the end of
        // playback.
        KeystrokePlayer player = new KeystrokePlayer(recording, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) h.view.simulateKeyUpDown((RecordingItem.Keystroke) msg.obj);
                if (msg.what == 1) done[0] = true;
            }
        }, h.view, "keyboard_demo");
        player.play();
        waitFor(() -> done[0]);
        // The replay appends a second copy after the recorded text in the same editor.
        assertEquals("hello hello ", h.text());
    }

    @Test
    public void playerPlayedAtItsEndReportsTheEndAgainAndOneWithoutARecordingIgnoresPlay() throws Exception {
        // Needs no service or keyboard view: the handler counts down each keystroke's latch and
        // counts end reports.
        Context ctx = RuntimeEnvironment.getApplication();
        int[] ends = {0};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) ((RecordingItem.Keystroke) msg.obj).signal.countDown();
                if (msg.what == 1) ends[0]++;
            }
        };
        // With no such recording, play and step return without an end report; ends stays 0 until
        // the real demo ends.
        KeystrokePlayer missing = new KeystrokePlayer(ctx, handler, null, "no_such_recording");
        missing.play();
        missing.step();

        KeystrokePlayer player = new KeystrokePlayer(ctx, handler, null, "keyboard_demo");
        player.play();
        waitFor(() -> ends[0] == 1);
        // Playing again from the end reports the end a second time rather than waiting forever;
        // cancel then stops the player.
        player.play();
        waitFor(() -> ends[0] == 2);
        player.cancel();
    }

    @Test
    public void passwordDialogShowsTheTypingAndEnterPutsItInTheField() {
        // In a password field the typing goes to the dialog's field, shown grey, and reaches the
        // editor only when the Enter tap closes the dialog.
        h = new ImeHarness(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0).acceptEula();
        latest().dismiss();
        h.view.setGlobalMode(0);
        s().getKeyboardSwitcher().setKeyboardByGlobalState(0);
        h.type("ab");
        Dialog d = latest();
        TextView field = d.findViewById(R.id.password_field);
        assertTrue(d.isShowing());
        assertEquals("ab", field.getText().toString());
        assertEquals(Color.GRAY, field.getCurrentTextColor());
        assertEquals("", h.text());
        h.tap(10);
        assertFalse(d.isShowing());
        assertEquals("ab", h.text());
    }

    @Test
    public void resizeSlidersRelayTheKeyboardOkSavesCancelRestores() {
        h = ImeHarness.startText().acceptEula();
        latest().dismiss();
        int width = h.key('h').width;
        float saved = TioIMESettings.getHorizontalScale(s(), false, true);
        s().onKey(-142, null);
        Dialog d = latest();
        SeekBar bar = d.findViewById(R.id.horizontal_scale);
        // The slider shows the saved scale as a percentage: 0.2 shows as 20, and progress 20 saved
        // through OK reads back as 0.2.
        assertEquals((int) (saved * 100), bar.getProgress());
        bar.setProgress(0);
        // The keyboard is relaid while the slider moves; cancel brings back the old width and
        // leaves the setting untouched.
        assertTrue("relaid live", h.key('h').width < width);
        d.findViewById(R.id.cancel).performClick();
        assertFalse(d.isShowing());
        assertEquals(width, h.key('h').width);
        assertEquals(saved, TioIMESettings.getHorizontalScale(s(), false, true), 0);

        s().onKey(-142, null);
        d = latest();
        ((SeekBar) d.findViewById(R.id.horizontal_scale)).setProgress(20);
        d.findViewById(R.id.ok).performClick();
        assertEquals(0.2f, TioIMESettings.getHorizontalScale(s(), false, true), 0.001);
    }

    @Test
    public void rotationRelaysTheKeyboardAfterTheResizeDialogReadIt() {
        h = ImeHarness.startText().acceptEula();
        latest().dismiss();
        int width = h.key('h').width;
        // The landscape qualifiers apply before the service hears of the change, so the dialog
        // reads the landscape settings first; the key must still change width after the
        // configuration change and the restart of the input view.
        RuntimeEnvironment.setQualifiers("+land");
        // the resize dialog reads the settings of the new orientation before the service hears of it
        s().onKey(-142, null);
        s().onConfigurationChanged(s().getResources().getConfiguration());
        s().onStartInputView(h.editorInfo, false);
        assertNotEquals(width, h.key('h').width);
    }

    @Test
    public void selectorSwitchesToEachTypeByTouchAndByTheVKeys() {
        h = ImeHarness.startText().acceptEula();
        latest().dismiss();
        int[] alpha = {KeyboardSwitcher.KBD_4ROW_ALPHA, KeyboardSwitcher.KBD_MAIN_ALPHA,
                KeyboardSwitcher.KBD_FLICKS_ALPHA, KeyboardSwitcher.KBD_SQUIGGLE_ALPHA};
        // Four equal rows, tested from the last to the first: a touch at the middle of row type
        // has y = height * (type + 0.5) / 4, so with height 400, type 2 gives y = 250.
        for (int type = 3; type >= 0; type--) {
            s().onKey(-273, null);
            KeyboardSelectorView list = s().mKeyboardSelectorDialog.mKeyboardSelectorView;
            float y = list.getMeasuredHeight() * (type + 0.5f) / 4;
            list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
            assertFalse(s().isKeyboardSelectorShown());
            assertEquals(type, h.view.getGlobalStateGroup());
            assertEquals(alpha[type], keyboardId());
        }
        // Driven by key codes alone, the selector ends closed on group 2 and the flicks keyboard.
        s().onKey(-273, null);
        s().onKey(-108, null);
        s().onKey(-108, null);
        s().onKey(-273, null);
        assertFalse(s().isKeyboardSelectorShown());
        assertEquals(2, h.view.getGlobalStateGroup());
        assertEquals(KeyboardSwitcher.KBD_FLICKS_ALPHA, keyboardId());
    }

    @Test
    public void selectorDragPastTheListKeepsToItsRowsAndShowsAgain() {
        h = ImeHarness.startText().acceptEula();
        latest().dismiss();
        s().onKey(-273, null);
        KeyboardSelectorView list = s().mKeyboardSelectorDialog.mKeyboardSelectorView;
        // A touch below the list picks its last row, 3, the squiggle keyboard, instead of a row
        // past the end; showing twice in a row still leaves it showing.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, list.getMeasuredHeight() + 20, 0));
        assertEquals(3, KeyboardSelectorDialog.curKeyboard);
        assertEquals(KeyboardSwitcher.KBD_SQUIGGLE_ALPHA, keyboardId());

        s().mKeyboardSelectorDialog.show();
        s().mKeyboardSelectorDialog.show();
        assertTrue(s().isKeyboardSelectorShown());
    }
}
