/*
 * Exercises TioEngine against the real dictionary files. setUp installs a fresh user dictionary
 * and the preloaded one, queries fill an AlternativeList and the engine's own lists, and tearDown
 * closes the engine after every test. The tests cover the order of ambiguous key matches,
 * completions and their marker, letter mode, adding and deleting user words with their toasts, the
 * typing simulator's thread, and recovery when the main dictionary file is missing.
 */
package com.evvivel.inputmethod.tio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The word engine as TioIMEService drives it, on the dictionary files onCreate installs. */
@RunWith(RobolectricTestRunner.class)
public class TioEngineTest {
    private Context mContext;
    private TioEngine mEngine;
    /**
     * Reused by every query in a test; after "hdlll" it holds one entry, following earlier
     * three-entry queries.
     */
    private AlternativeList mSuggest;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mEngine = new TioEngine(mContext);
        // Both dictionaries are set up before any query. The tests rely on "hello", "get", "bet"
        // and "beg" being found.
        FileUtilities.recreateUserDictionary(mContext, mEngine, false);
        FileUtilities.copyPreLoadDictionary(mContext, mEngine, false);
        mSuggest = new AlternativeList(mContext, new ComposingText());
    }

    @After
    public void tearDown() {
        mEngine.close();
    }

    /**
     * Queries the keys as an unfinished word in word mode, so completions come back.
     */
    private int query(String word) {
        return mEngine.queryDictionary(word, false, mSuggest, false, true);
    }

    /**
     * Joins each suggestion and its completion with "+", so an empty completion shows as a
     * trailing "+".
     */
    private List<String> alternatives() {
        List<String> list = new ArrayList<String>();
        for (AlternativeRecord r : mSuggest) {
            list.add(r.suggestion + "+" + r.autoComplete);
        }
        return list;
    }

    @Test
    public void ambiguousKeysGiveWordsInOrderWithCompletionsAndMark() {
        assertEquals(3, query("gdg"));
        assertEquals(List.of("get+ting", "bet+ter", "beg+inning"), alternatives());
        // Each of the three matches is marked "@".
        assertEquals(List.of("@", "@", "@"), mEngine.alts_cons.subList(0, 3));

        // A capital first key capitalises the first alternative.
        assertEquals(3, query("Gdg"));
        assertEquals("Get+ting", alternatives().get(0));

        // The word has ended: no completions; one match: no mark.
        assertEquals(1, mEngine.queryDictionary("hdlll", true, mSuggest, false, true));
        assertEquals(List.of("hello+"), alternatives());
        assertEquals("", mEngine.alts_cons.get(0));

        // A sequence containing "1" matches nothing.
        assertEquals(0, query("hd1"));
    }

    @Test
    public void engineListsHoldOnlyTheQueriedEntries() {
        assertEquals(3, query("gdg"));
        // The engine's own lists hold exactly three entries each, with nothing left from earlier
        // queries. alternatives_ac holds whole words, while AlternativeRecord holds only the added
        // ending.
        assertEquals(List.of("get", "bet", "beg"), mEngine.alternatives);
        assertEquals(List.of("getting", "better", "beginning"), mEngine.alternatives_ac);
        assertEquals(List.of("@", "@", "@"), mEngine.alts_cons);
    }

    @Test
    public void letterModeGivesTheLastKeysColumn() {
        // With the last flag false, the earlier keys stay as typed and the alternatives run
        // through the last key's characters. Upper-case keys give upper-case letters and a
        // different symbol.
        assertEquals(3, mEngine.queryDictionary("hek", false, mSuggest, false, false));
        assertEquals(List.of("hek+", "hei+", "he,+"), alternatives());
        assertEquals(3, mEngine.queryDictionary("HEK", false, mSuggest, false, false));
        assertEquals(List.of("HEK+", "HEI+", "HE!+"), alternatives());
        assertEquals(0, mEngine.queryDictionary("he1", false, mSuggest, false, false));
    }

    @Test
    public void userWordIsWrittenAtCloseSuggestedAfterAndRefusedTwice() throws Exception {
        // The word is stored in lowercase without its comma, and it reaches userdict.bin only when
        // the engine closes.
        mEngine.addUserWord("Tioword,");
        mEngine.close();
        File userDictionary = new File(mContext.getFilesDir(), "userdict.bin");
        assertEquals("tioword\n", new String(Files.readAllBytes(userDictionary.toPath())));
        // The engine still answers queries after close.
        assertEquals(List.of("tioword+"), queryAndList("gklslfd"));

        // Two words already present give one toast with a line for each, joined by ",\n".
        mEngine.addUserWord("tioword hello");
        assertEquals("tioword is already in the dictionary,\nhello is already in the dictionary",
                ShadowToast.getTextOfLatestToast());

        mEngine.deleteUserWord("tioword");
        assertEquals(0, query("gklslfd"));
        // Deleting the same word a second time gives the not-in-dictionary toast.
        mEngine.deleteUserWord("tioword");
        assertEquals("tioword is not in your dictionary", ShadowToast.getTextOfLatestToast());
    }

    private List<String> queryAndList(String word) {
        query(word);
        return alternatives();
    }

    @Test
    public void typingSimulatorPressesItsTextWordByWordAndEnds() throws Exception {
        StringBuilder pressed = new StringBuilder();
        // The accessor records each pressed character, ignores long presses and supplies no
        // KeyboardSwitcher.
        TypingSimulator simulator = new TypingSimulator(mContext, new TypingSimulator.KeyboardAccessor() {
            public void simulateKeyPress(int charCode) {
                pressed.append((char) charCode);
            }
            public void simulateKeyLongPress(int charCode) {
            }
            public TioEngine getTioEngine() {
                return mEngine;
            }
            public KeyboardSwitcher getKeyboardSwitcher() {
                return null;
            }
        }, "tioword, 42 hello");
        // The simulator runs on its own thread. Waiting up to 10 seconds and then checking isAlive
        // makes a hang fail the test instead of blocking it.
        simulator.join(10000);
        assertFalse("ended", simulator.isAlive());
        assertEquals("tioword, 42 hello", pressed.toString());
        // The engine offers "hello" whole, so it was typed as one fragment, the last one queried.
        assertEquals("hello", simulator.composingText.getWord());
    }

    @Test
    public void deletingAMainDictionaryWordIsRefused() {
        // Main dictionary words cannot be deleted, and they keep matching afterwards.
        mEngine.deleteUserWord("hello");
        assertEquals("hello is in the main dictionary and cannot be deleted",
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, query("hdlll"));
    }

    @Test
    public void missingDictionaryAnswersNothingUntilItIsBack() {
        // The engine is closed before the file is deleted. Afterwards queries find nothing, and a
        // delete gets a shorter refusal.
        mEngine.close();
        File dictionary = new File(FileUtilities.getDictionaryFolderPath(mContext), "orkdict.bin");
        assertTrue(dictionary.delete());
        assertEquals(0, query("hdlll"));
        mEngine.deleteUserWord("hello");
        assertEquals("hello cannot be deleted", ShadowToast.getTextOfLatestToast());

        // Copying again with the flag true brings the dictionary back, and the same query matches
        // again.
        FileUtilities.copyPreLoadDictionary(mContext, mEngine, true);
        assertEquals(1, query("hdlll"));
    }
}
