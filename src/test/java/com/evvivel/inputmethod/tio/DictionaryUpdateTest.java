package com.evvivel.inputmethod.tio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen's dictionary update, against stubs/dictionary_server.py started on the
 * loopback port that R.string.update_manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryUpdateTest {
    private Context ctx;
    private Process server;
    private File installed;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The shipped dictionary (revision 1), as TioIMEService.onCreate installs it.
        FileUtilities.copyPreLoadDictionary(ctx, new TioEngine(ctx), true);
        installed = new File(FileUtilities.getDictionaryFolderPath(ctx));
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            signal("CONT");
            server.destroy();
            server.waitFor();
        }
    }

    private void startServer() throws Exception {
        String port = String.valueOf(Uri.parse(ctx.getString(R.string.update_manifest)).getPort());
        server = new ProcessBuilder("python3", "stubs/dictionary_server.py", port)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("stub server did not start on port " + port, line != null && line.contains("serving"));
    }

    private void signal(String name) throws Exception {
        new ProcessBuilder("kill", "-" + name, String.valueOf(server.pid())).start().waitFor();
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no result within 10 s", done.getAsBoolean());
    }

    private static void press(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks "Check for updates", confirms, and waits for the dialog that ends the check. */
    private AlertDialog check() throws Exception {
        TioIMESettings a = Robolectric.buildActivity(TioIMESettings.class).setup().get();
        a.findPreference("check_updates").performClick(a.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        press((AlertDialog) ShadowDialog.getLatestDialog());
        return result();
    }

    /** The dialog after the spinner or progress bar, which may already have closed while idling. */
    private static AlertDialog result() throws Exception {
        idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(installed, name).toPath()), "UTF-8");
    }

    @Test
    public void offeredUpdateInstallsTheServedDictionaryAndRevision() throws Exception {
        startServer();
        AlertDialog offer = check();
        assertEquals(ctx.getString(R.string.updates_available), message(offer));
        press(offer);
        assertEquals(ctx.getString(R.string.installation_ok), message(result()));

        assertEquals(new String(Files.readAllBytes(new File("stubs/dictionary/tioDefault/info.xml").toPath()), "UTF-8"),
                read("info.xml"));
        List<String> words = List.of(read("orkdict.bin").split("\n"));
        assertTrue(words.containsAll(Files.readAllLines(new File("stubs/new_words.txt").toPath())));
        // The engine reads the new list once it opens again.
        TioEngine engine = new TioEngine(ctx);
        engine.close();
        engine.deleteUserWord("podcast");
        assertEquals("podcast " + ctx.getString(R.string.ork_dict_delete_in_main), ShadowToast.getTextOfLatestToast());
        engine.close();
    }

    @Test
    public void sameRevisionIsUpToDate() throws Exception {
        Files.copy(new File("stubs/dictionary/tioDefault/info.xml").toPath(), new File(installed, "info.xml").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        startServer();
        assertEquals(ctx.getString(R.string.updates_not_available), message(check()));
    }

    @Test
    public void serverThatDoesNotAnswerIsAFailure() throws Exception {
        assertEquals(ctx.getString(R.string.updates_check_failure), message(check()));
    }

    @Test
    public void errorStatusIsAFailureAndUnzipsNothing() throws Exception {
        startServer();
        List<Message> sent = new ArrayList<>();
        DictionaryLoader loader = new DictionaryLoader(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message m) {
                sent.add(Message.obtain(m));
            }
        }, ctx);
        loader.setUrl(ctx.getString(R.string.update_manifest).replace("update.xml", "missing.zip"));
        loader.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent.size());
        assertEquals(9, sent.get(0).what);
        assertFalse(sent.get(0).getData().getBoolean("status"));
    }

    @Test
    public void cancelledDownloadSaysSoAndInstallsNothing() throws Exception {
        startServer();
        AlertDialog offer = check();
        // The stopped server holds the download until the cancel has been handled.
        signal("STOP");
        press(offer);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        signal("CONT");
        String cancelled = ctx.getString(R.string.installation_cancelled);
        idleUntil(() -> cancelled.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertEquals("<dictionary revision=\"1\"/>", read("info.xml").trim());
    }
}
