package com.evvivel.inputmethod.tio;

import static org.junit.Assert.assertEquals;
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
    private ComposingText mComposing;
    private AlternativeList mSuggest;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mEngine = new TioEngine(mContext);
        FileUtilities.recreateUserDictionary(mContext, mEngine, false);
        FileUtilities.copyPreLoadDictionary(mContext, mEngine, false);
        mComposing = new ComposingText();
        mSuggest = new AlternativeList(mContext, mComposing);
    }

    @After
    public void tearDown() {
        mEngine.close();
    }

    /** One key as updateAlternativeList handles it while the word goes on. */
    private void type(String key) {
        mComposing.append(key);
        if (mEngine.queryDictionary(mComposing.getWord(), false, mSuggest, false, true) == 0
                && mComposing.isLastWordCharacterTioKeyboard()) {
            mEngine.queryDictionary(mComposing.getWord(), false, mSuggest, false, false);
        }
        mSuggest.syncToComposing();
    }

    private int query(String word) {
        return mEngine.queryDictionary(word, false, mSuggest, false, true);
    }

    private List<String> alternatives() {
        List<String> list = new ArrayList<String>();
        for (AlternativeRecord r : mSuggest) {
            list.add(r.suggestion + "+" + r.autoComplete);
        }
        return list;
    }

    @Test
    public void homeRowKeysTypeAWord() {
        for (String key : new String[] { "h", "d", "l", "l", "l" }) {
            type(key);
        }
        assertEquals("hello", mComposing.getWord());
    }

    @Test
    public void ambiguousKeysGiveWordsInOrderWithCompletionsAndMark() {
        assertEquals(3, query("gdg"));
        assertEquals(List.of("bet+s", "get+s", "beg+an"), alternatives());
        assertEquals(List.of("@", "@", "@"), mEngine.alts_cons.subList(0, 3));

        assertEquals(3, query("Gdg"));
        assertEquals("Bet+s", alternatives().get(0));

        // The word has ended: no completions; one match: no mark.
        assertEquals(1, mEngine.queryDictionary("hdlll", true, mSuggest, false, true));
        assertEquals(List.of("hello+"), alternatives());
        assertEquals("", mEngine.alts_cons.get(0));

        assertEquals(0, query("hd1"));
    }

    @Test
    public void letterModeGivesTheLastKeysColumn() {
        assertEquals(3, mEngine.queryDictionary("hek", false, mSuggest, false, false));
        assertEquals(List.of("hek+", "hei+", "he,+"), alternatives());
        assertEquals(3, mEngine.queryDictionary("HEK", false, mSuggest, false, false));
        assertEquals(List.of("HEK+", "HEI+", "HE!+"), alternatives());
        assertEquals(0, mEngine.queryDictionary("he1", false, mSuggest, false, false));
    }

    @Test
    public void userWordIsSuggestedKeptAcrossCloseAndDeleted() throws Exception {
        mEngine.addUserWord("Tioword,");
        assertEquals("tioword added to the dictionary", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("tioword+"), queryAndList("gklslfd"));

        mEngine.close();
        File userDictionary = new File(mContext.getFilesDir(), "userdict.bin");
        assertEquals("tioword\n", new String(Files.readAllBytes(userDictionary.toPath())));
        assertEquals(List.of("tioword+"), queryAndList("gklslfd"));

        mEngine.addUserWord("tioword hello");
        assertEquals("tioword is already in the dictionary,\nhello is already in the dictionary",
                ShadowToast.getTextOfLatestToast());

        mEngine.deleteUserWord("tioword");
        assertEquals("tioword deleted from the dictionary", ShadowToast.getTextOfLatestToast());
        assertEquals(0, query("gklslfd"));
        mEngine.deleteUserWord("tioword");
        assertEquals("tioword is not in your dictionary", ShadowToast.getTextOfLatestToast());
    }

    private List<String> queryAndList(String word) {
        query(word);
        return alternatives();
    }

    @Test
    public void deletingAMainDictionaryWordIsRefused() {
        mEngine.deleteUserWord("hello");
        assertEquals("hello is in the main dictionary and cannot be deleted",
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, query("hdlll"));
    }

    @Test
    public void autoTextEntryChangesTheAlternatives() {
        Aot aot = new Aot(FileUtilities.getDictionaryFolderPath(mContext) + "/aot.xml");
        for (String key : new String[] { "d", "a", "h", "g" }) {
            type(key);
        }
        assertEquals("cant", mComposing.getWord());

        // The word ends as updateAlternativeList's end-of-word branch handles it.
        mComposing.append(" ");
        mEngine.queryDictionary(mComposing.getWord(), mComposing.hasEndDelimiter(), mSuggest, false, true);
        mSuggest.apply(aot.getAot(mComposing.getWord()));
        mSuggest.syncToComposing();
        assertEquals(List.of("can't+", "cant+"), alternatives());
        assertEquals("can't", mComposing.getWord());
    }

    @Test
    public void missingDictionaryAnswersNothingUntilItIsBack() {
        mEngine.close();
        File dictionary = new File(FileUtilities.getDictionaryFolderPath(mContext), "orkdict.bin");
        assertTrue(dictionary.delete());
        assertEquals(0, query("hdlll"));
        mEngine.deleteUserWord("hello");
        assertEquals("hello cannot be deleted", ShadowToast.getTextOfLatestToast());

        FileUtilities.copyPreLoadDictionary(mContext, mEngine, true);
        assertEquals(1, query("hdlll"));
    }
}
