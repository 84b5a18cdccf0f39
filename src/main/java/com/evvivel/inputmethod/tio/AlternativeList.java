package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Keep the list of all suggestions and provide operations to cycle through.
 */
public class AlternativeList implements Iterable<AlternativeRecord> {
    public static final String LOG_TAG = "tio";

    private static final int MAX_ENGINE_ALTS = 10;
    private static final int MAX_AOT_ALTS = 2;
    private static final int MAX_AOT = 4;
    private static final int MAX_FINAL_ALTS = 12;

    private final Context mContext;
    private final ComposingText mComposing;

    // pointer to the current alt that should show up
    private int mCurAlt;

    // locked prefix of the composing word, or null if nothing is locked
    private String mLocked;
    private boolean mSuppressAutoComplete;
    private boolean mIsWholeWordLocked;

    // the list of suggestions
    private final List<AlternativeRecord> mAlts;

    private boolean mIsValid;

    private static final int NO_CURRENT_ALT = -1;

    public AlternativeList(Context context, ComposingText composing) {
        mCurAlt = NO_CURRENT_ALT;
        mSuppressAutoComplete = false;
        mIsValid = false;
        mIsWholeWordLocked = false;
        mAlts = new ArrayList<AlternativeRecord>(16);
        mContext = context;
        mComposing = composing;
    }

    /**
     * Replaces the entirety of this alternatives list with a new list, keeping
     * at most {@link #MAX_FINAL_ALTS} items, and selects an alternative that
     * respects the locked prefix. The list is valid afterwards.
     * 
     * @param alternatives new alternatives
     * @param selectedIndex new selection index
     */
    public void apply(List<AlternativeRecord> alternatives, int selectedIndex) {
        clearList();

        for (AlternativeRecord alt : alternatives) {
            mAlts.add(alt);
            // The check follows the add, so at most MAX_FINAL_ALTS (12) items are kept; a 20-item
            // input stops after the twelfth.
            if (mAlts.size() >= MAX_FINAL_ALTS) {
                break;
            }
        }

        // A locked prefix that differs from the composing word means the user typed past the lock,
        // so a whole-word lock no longer applies and prefix matching is used instead.
        boolean hasCriteriaMatched = hasLockedPrefix() && !mLocked.equals(mComposing.getWord());
        if (hasCriteriaMatched) {
            mIsWholeWordLocked = false;
        }

        // selectAlt asserts there is no current alternative, which clearList above guarantees.
        selectAlt(selectedIndex);

        mIsValid = true;

        return;
    }

    /**
     * Updates AOT items in the alternatives list.
     */
    public void apply(List<AotItem> aot) {
        if (Utils.isEmpty(aot)) {
            return;
        }

        // move alternatives to position specified in AOT
        for (AotItem item : aot) {
            int newPos = item.position;
            // Removing first shifts later indices down by one, so newPos is clamped against the
            // shortened list; an out-of-range position appends at the end.
            int oldPos = findAltAndRemove(item.suggestion);
            if (newPos > mAlts.size() || newPos < 0) {
                newPos = mAlts.size();
            }

            // Keeps mCurAlt pointing at the same record after the move. Example: current 5, item
            // moved from 2 to 7: removal makes it 4, and since 4 is below 7 it stays 4.
            if (oldPos >= 0) {
                if (mCurAlt == oldPos) {
                    mCurAlt = newPos;
                } else {
                    if (mCurAlt > oldPos) {
                        mCurAlt--;
                    }
                    if (mCurAlt >= newPos) {
                        mCurAlt++;
                    }
                }
            } else {
                // A newly inserted item at or before the current one pushes the current one right
                // by one; with NO_CURRENT_ALT (-1) and newPos 0 this stays -1.
                if (mCurAlt >= newPos) {
                    mCurAlt++;
                }
            }

            mAlts.add(newPos, new AlternativeRecord(item));
        }

        // After all moves the selection is recomputed, so the index tracking above only matters
        // while the loop runs; with a lock and no matching item, mCurAlt keeps its tracked value.
        if (hasLockedPrefix()) {
            cycleToFirstItemWithMatchedLockedPart();
        } else if (size() > 0) {
            mCurAlt = 0;
        }
    }

    public Iterator<AlternativeRecord> iterator() {
        return mAlts.iterator();
    }

    /** @return the size of alternatives. */
    public int size() {
        return mAlts.size();
    }

    /** @return the index of the current alternative. */
    public int getCurIndex() {
        return mCurAlt;
    }

    public String getCurrentAutoComplete() {
        return hasCurrentAutoComplete() ? mAlts.get(mCurAlt).autoComplete : "";
    }

    /**
     * Check whether a non-trivial auto complete exists at a position.
     * 
     * @return true if auto complete string exists. Otherwise, false is
     *         returned.
     */
    public boolean hasCurrentAutoComplete() {
        // Auto-complete shows only when the current record has a non-empty tail, it is not
        // suppressed, and the user setting allows it.
        return hasCurrentAlternative() && mAlts.get(mCurAlt).hasAutoComplete() && !mSuppressAutoComplete
                && TioIMESettings.getAutoComplete(mContext);
    }

    ///////////////////////////////////////////////////////////
    // Cycling functions
    // These functions change the current alternative and sync
    // it into the composing text.
    //

    /** Set the current alternative to a position. */
    public void cycleToAlt(int position) {
        if (isIndexValid(position)) {
            mCurAlt = position;
            // Choosing an alternative locks its text as the new prefix and clears any whole-word
            // lock.
            lockPrefix(getCurrentAlt());
        }

        syncToComposing();
    }

    /**
     * Cycles to the next or the previous alternative, wrapping around the
     * list. Nothing changes if the composing word differs from the current
     * alternative.
     * 
     * @param next true to cycle to the next alternative, false for the
     *        previous one
     */
    public void cycleToNextOrPrevAlternative(boolean next) {
        // When the user has edited the composing word away from the current alternative, cycling
        // does nothing and the composing text is only re-synced.
        if (size() <= 0 || (hasCurrentAlternative() && !mComposing.getWord().equals(getCurrentAlt()))) {
            // the composing input has changed, keep the current alternative
        } else {
            // Going backwards with no selection starts from 0, so the first step lands on the last
            // item.
            if (mCurAlt == NO_CURRENT_ALT && !next) {
                mCurAlt = 0;
            }
            // Adding size-1 and then taking the remainder steps back one without going negative;
            // with 3 items, index 0 becomes (0+2)%3 = 2. Going forward from NO_CURRENT_ALT (-1)
            // gives 0.
            mCurAlt += next ? 1 : (size() - 1);
            mCurAlt %= size();
            lockPrefix(getCurrentAlt());
        }

        syncToComposing();
    }

    /**
     * Locks the current composing word as prefix. An empty composing word
     * clears the lock.
     */
    public void lockPrefix() {
        String locked = mComposing.getWord();

        if (TextUtils.isEmpty(locked)) {
            locked = null;
        }

        lockPrefix(locked);
    }

    /** Lock whole word */
    public void lockWord() {
        // lockPrefix clears the whole-word flag, so it must be set after the call.
        lockPrefix();
        mIsWholeWordLocked = true;
    }

    public boolean hasLockedPrefix() {
        return mLocked != null;
    }

    /**
     * Clear all alternatives and reset current alternative. The valid flag is
     * true after this function call.
     */
    public void reset() {
        // Resets the lock and whole-word flag as well as the list and selection.
        lockPrefix(null);
        clearList();
        mIsValid = true;
    }

    public void invalidate() {
        reset();
        // reset sets the flag to true, so it is cleared afterwards.
        mIsValid = false;
    }

    /**
     * Check whether this alternative list is valid. The valid flag indicated
     * whether it's initialized by apply() call or not.
     * 
     * @return the valid flag
     */
    public boolean isValid() {
        return mIsValid;
    }

    public boolean isEmpty() {
        return mAlts.isEmpty();
    }

    /**
     * Suppress auto complete if {@code true} is given. Enable it if {@code false}
     * is given.
     */
    public void suppressAutoComplete(boolean value) {
        mSuppressAutoComplete = value;
    }

    //
    // Sync functions
    // Use one of the following sync function to flush the current
    // alternatives. The auto-complete string is not appended for
    // syncToComposing().
    //

    public void syncToComposing() {
        if (hasCurrentAlternative()) {
            mComposing.replaceWord(getCurrentAlt());
        }
    }

    public void syncAltWithAutoCompleteToComposing() {
        if (hasCurrentAlternative()) {
            mComposing.replaceWord(getCurrentAltWithAutoComplete());
        }
    }

    private boolean hasCurrentAlternative() {
        return !isEmpty() && mCurAlt != NO_CURRENT_ALT;
    }

    private String getCurrentAlt() {
        return hasCurrentAlternative() ? mAlts.get(mCurAlt).suggestion : "";
    }

    private String getCurrentAltWithAutoComplete() {
        return hasCurrentAlternative() ? mAlts.get(mCurAlt).getSuggestionWithAc() : "";
    }

    private void clearList() {
        mAlts.clear();
        mCurAlt = NO_CURRENT_ALT;
    }

    /**
     * Any new lock, including null, drops the whole-word lock.
     */
    private void lockPrefix(String locked) {
        mLocked = locked;
        mIsWholeWordLocked = false;
    }

    /**
     * Check whether current word equals to locked prefix.
     */
    public boolean isWordEqualToLockedPrefix(String word) {
        return mLocked != null && mLocked.equals(word);
    }

    /**
     * Find first item in current candidates list that matches the given string
     * and remove it.
     * 
     * @param str Candidate string to find
     * @return Index of removed item, or -1 if item was not found.
     */
    private int findAltAndRemove(String str) {
        for (ListIterator<AlternativeRecord> i = mAlts.listIterator(); i.hasNext();) {
            int pos = i.nextIndex();
            // Only the first matching suggestion is removed; later duplicates stay.
            if (i.next().suggestion.equals(str)) {
                i.remove();
                return pos;
            }
        }
        return -1;
    }

    /**
     * Select an alternative that matches the locked prefix. If no prefix is
     * locked and the expected index is invalid, the first one is chosen.
     * 
     * @param expected alternative index that is expected to be selected
     */
    private void selectAlt(int expected) {
        assert mCurAlt == NO_CURRENT_ALT;

        if (size() == 0) {
            // do nothing...
        } else if (isIndexValid(expected) && (!hasLockedPrefix() || isItemMatchedToLockedPart(expected))) {
            mCurAlt = expected;
        } else if (hasLockedPrefix()) {
            cycleToFirstItemWithMatchedLockedPart();
        } else {
            // fallback to 0-th if the expected is out of range or invalid
            mCurAlt = 0;
        }
    }

    private void cycleToFirstItemWithMatchedLockedPart() {
        assert hasLockedPrefix();

        // If no item matches, mCurAlt is left unchanged.
        for (int i = 0; i < size(); ++i) {
            if (isItemMatchedToLockedPart(i)) {
                mCurAlt = i;
                break;
            }
        }
    }

    private boolean isItemMatchedToLockedPart(int alt) {
        assert hasLockedPrefix();
        assert isIndexValid(alt);

        String trigWord = mAlts.get(alt).triggerWord;
        // Matching uses the trigger word, not the suggestion, so AOT items are matched by the word
        // that triggers them.
        return mIsWholeWordLocked ? trigWord.equals(mLocked) : trigWord.startsWith(mLocked);
    }

    private boolean isIndexValid(int alt) {
        return alt >= 0 && alt < size();
    }
}
