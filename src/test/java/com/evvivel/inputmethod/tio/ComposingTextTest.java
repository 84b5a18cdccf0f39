package com.evvivel.inputmethod.tio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComposingTextTest {
    private final ComposingText mComposing = new ComposingText();

    // A space ends the word; the chosen alternative replaces the word only, and cycling works
    // because the word then equals the alternative.
    @Test
    public void alternativesReplaceTheWordBeforeTheDelimiter() {
        AlternativeList suggest = new AlternativeList(RuntimeEnvironment.getApplication(), mComposing);
        mComposing.append("hd");
        assertFalse(mComposing.hasEndDelimiterOrHyphen());
        mComposing.append(" ");
        assertTrue(mComposing.hasEndDelimiter());
        assertEquals("hd", mComposing.getWord());

        // The list holds "he" and then "is".
        suggest.apply(Arrays.asList(new AlternativeRecord("he"), new AlternativeRecord("is")), -2);
        suggest.syncToComposing();
        // Only "hd" is replaced; the space after it stays.
        assertEquals("he ", mComposing.getActive().toString());
        suggest.cycleToNextOrPrevAlternative(true);
        assertEquals("is ", mComposing.getActive().toString());
    }

    // Enter's virtual delimiter ends the word but is never shown or committed.
    @Test
    public void virtualDelimiterEndsTheWordUnseen() {
        mComposing.append("ok");
        mComposing.appendVirtualDelimiter();
        assertTrue(mComposing.hasEndDelimiter());
        assertEquals("ok", mComposing.getWord());
        assertEquals("ok", mComposing.getActive().toString());
    }

    // A trailing hyphen is part of the word (a key of the '.' column) but the next key starts a
    // new word.
    @Test
    public void hyphenKeepsTheWordOpenUntilTheNextKey() {
        mComposing.append("well-");
        assertFalse(mComposing.hasEndDelimiter());
        assertTrue(mComposing.hasEndDelimiterOrHyphen());
        assertEquals("well-", mComposing.getWord());
        // The hyphen counts as a Tio keyboard character.
        assertTrue(mComposing.isLastWordCharacterTioKeyboard());
    }

    // Password mode never commits: the dialog trims earlier words into the fixed block, an
    // arrow fixes the rest, and backspace on one active char brings the fixed text back.
    @Test
    public void passwordBlocks() {
        // Active "ab x": earlier words are "ab " and the current word is "x".
        mComposing.append("ab x");
        assertEquals("x", mComposing.getWord());
        mComposing.trimActiveBlock();
        assertEquals("ab ", mComposing.getFixed().toString());
        assertEquals("x", mComposing.getActive().toString());

        // The active "x" is dropped and "ab " becomes active, as password backspace uses it.
        mComposing.switchFixedToActive();
        assertEquals("ab ", mComposing.getActive().toString());
        assertFalse(mComposing.hasFixedBlock());

        // Moving the active block to the fixed one leaves no active block.
        mComposing.switchActiveToFixed();
        assertEquals("ab ", mComposing.getFixed().toString());
        assertFalse(mComposing.hasActiveBlock());
    }

    // With spaces ignored, a space left at the end of one table after the other is used up pairs
    // with nothing.
    @Test
    public void trailingSpacesOfACharTableNeedNoPartner() {
        assertEquals('y', new SparseCharArray("ab", "xy ", true).get('b'));
        assertEquals('y', new SparseCharArray("ab  ", "xy", true).get('b'));
    }

    // The word before the cursor is reopened only when the cursor sits at its end.
    @Test
    public void reopensOnlyAWordEndingAtTheCursor() {
        // The apostrophe is a word character, so "don't" is reopened whole.
        mComposing.setComposingFromExistingText("say don't", ' ');
        assertEquals("don't", mComposing.getActive().toString());
        // 'l' after the cursor means the cursor is inside the word.
        mComposing.setComposingFromExistingText("say hel", 'l');
        assertFalse(mComposing.hasActiveBlock());
        // A word ending in a hyphen is not reopened, even with nothing after it.
        mComposing.setComposingFromExistingText("well-", '\0');
        assertFalse(mComposing.hasActiveBlock());
    }
}
