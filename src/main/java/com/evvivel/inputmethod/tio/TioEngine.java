/*
 * Wraps a native dictionary library that returns word and letter suggestions and adds or deletes
 * user words. The library is loaded once per class, and the native side is opened lazily by
 * openIfNeeded. The static gSemaphore records whether it is open, is shared by every instance, and
 * is cleared by close so the next call reopens it. queryDictionary passes fixed byte buffers to
 * getSuggestions and splits the results on carriage returns into the public lists. It also turns
 * them into AlternativeRecord lists for the caller. Add and delete calls report their native
 * status codes as Toasts through errorMessageResourceId.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

class TioEngine{
    private native boolean native_init();
    private native boolean native_open();
    private native int getSuggestions(String cur_text, boolean add_words, boolean non_ru, boolean is_continuar,
            boolean moo_complete, boolean last_word, byte[] report_table, byte[] report_table_ac,
            byte[] report_table_con, byte[] report_table_con_ac, Integer status);
    private native int setRegionalDictionary(String path);
    private native boolean native_close();
    private native int addWord(String word, int[] codeArray, byte[] errorWords);
    private native int deleteWord(String word);
    private native int addWord1(String word);
    private native boolean native_set_folder(String folder);

    /**
     * True only after native_init, native_set_folder and native_open all succeeded; being static,
     * one open native session serves all instances until close succeeds.
     */
    private static boolean gSemaphore = false;
    public ArrayList<String> alts_cons = new ArrayList<String>();
    public ArrayList<String> alts_ac_cons = new ArrayList<String>();
    public ArrayList<String> alternatives = new ArrayList<String>();
    public ArrayList<String> alternatives_ac = new ArrayList<String>();

    private final Context mContext;
    private final String mPrefix;

    /**
     * Shared by addUserWord, getCons, createWordsList and createLettersList, each of which resets
     * its string first, so these calls must not interleave.
     */
    private final TextUtils.SimpleStringSplitter mSplitter = new TextUtils.SimpleStringSplitter('\r');
    private final TextUtils.SimpleStringSplitter mAcSplitter = new TextUtils.SimpleStringSplitter('\r');

    static {
        // Runs once at class load; a missing library is only logged, so later native calls throw
        // UnsatisfiedLinkError instead of the class failing to load.
        try {
            System.loadLibrary("tioengine");
            Log.v("tio", "tioengine loaded");
        } catch(UnsatisfiedLinkError e) {
            Log.e("tio", "tioengine load failure: " + e.getMessage());
        }
    }

    TioEngine(Context context) {
        mContext = context.getApplicationContext();
        mPrefix = FileUtilities.getDictionaryFolderPath(mContext) + "/";
    }

    synchronized void close() {
        Log.v("tio engine", "close()");
        // The flag stays true if native_close fails, so a failed close is not followed by a
        // reopen.
        if(gSemaphore) {
            Log.v("tio engine", "native_close()");
            final boolean deinit_success = native_close();
            Runtime.getRuntime().gc();
            if (deinit_success) {
                gSemaphore = false;
            } else {
                Log.e("tio", "deinit NDK part failed");
            }
        }
    }

    /**
     * Unlike addUserWord, this silently drops the word when opening failed and ignores the native
     * result.
     */
    synchronized void addWordSafe(String word) {
        openIfNeeded();
        if (gSemaphore) {
            addWord1(word);
        } else
            Log.e("tio", "Die!!!!!!!!!!!");
    }

    void addUserWord(String word) {
        Debug.Assert(!TextUtils.isEmpty(word));

        openIfNeeded();
        // Room for 64 status codes and 64 * 5 bytes of carriage-return-separated words; the native
        // call returns how many codes it wrote.
        final int[] codeArray = new int[64];
        final byte[] errorWords = new byte[64 * 5];
        final int codeCount = addWord(word, codeArray, errorWords);
        // Decoded with the platform charset; the bytes after the last word stay in the text, but
        // only codeCount pieces are read.
        mSplitter.setString(new String(errorWords));

        final ArrayList<String> resultStrings = new ArrayList<String>();
        int i = 0;
        /* Previous reported word, used to skip consecutive repeats. */
        String prev = "";
        // The i-th piece is paired with the i-th code. For example, pieces "Cat", "cat", "dog"
        // with codes 0, 2, 0 give "cat" with the success message, skip the second as a
        // case-insensitive repeat, and then give "dog".
        for (String t : mSplitter) {
            if (i >= codeCount) {
                break;
            }

            final int code = codeArray[i++];
            final int resId = errorMessageResourceId(code);
            if (resId == R.string.ork_dict_unknown) {
                /* Unknown status codes are not reported. */
                continue;
            }
            if (t.equalsIgnoreCase(prev)) {
                continue;
            }
            resultStrings.add(t.toLowerCase() + " " + errorMessage(code));
            prev = t;
        }

        // Shown even when every piece was filtered out, in which case the Toast text is empty.
        Toast.makeText(mContext, TextUtils.join(",\n", resultStrings), Toast.LENGTH_LONG).show();
    }

    void deleteUserWord(String word) {
        openIfNeeded();
        final int status = deleteWord(word);
        Toast.makeText(mContext, word.toLowerCase() + " " + errorMessage(status),
                Toast.LENGTH_LONG).show();
    }

    int queryDictionary(String entry, boolean tio_continuar, AlternativeList caller,
            boolean addwords, boolean pullWords) {
        openIfNeeded();

        // Word mode (pullWords) sends the whole entry; letter mode sends only its last character
        // and expects letter alternatives back.
        final boolean non_ru = !pullWords;

        final String last_letters;
        if (pullWords) {
            last_letters = entry;
        } else {
            last_letters = Utils.getLastCharAsString(entry);
        }

        /**
         * Buffers for all possible results, values and statuses
         **/
        final byte[] report_table = new byte[256];
        final byte[] report_table_ac = new byte[256];
        final byte[] report_table_con = new byte[1024];
        final byte[] report_table_con_ac = new byte[1024];
        Integer wasFound = -2;
        int alternativesCount = getSuggestions(last_letters, addwords, false, tio_continuar, non_ru, true,
                    report_table, report_table_ac, report_table_con, report_table_con_ac, wasFound);

        // The native side fills each buffer only up to its last entry; the NULs after it are cut.
        String simpleAlternatives = new String(report_table).split("\0", 2)[0];
        String autoCompleteAlternatives = new String(report_table_ac).split("\0", 2)[0];
        String consequences = new String(report_table_con).split("\0", 2)[0];
        String autoCompleteConsequences = new String(report_table_con_ac).split("\0", 2)[0];
        alts_cons = getCons(consequences);
        alts_ac_cons = getCons(autoCompleteConsequences);
        alternatives = getCons(simpleAlternatives);
        alternatives_ac = getCons(autoCompleteAlternatives);

        // createLettersList cuts the last character of entry, so letter mode needs a non-empty
        // entry.
        final List<AlternativeRecord> newAlternatives = pullWords
                ? createWordsList(simpleAlternatives, autoCompleteAlternatives, alternativesCount)
                : createLettersList(entry, simpleAlternatives, alternativesCount);
        caller.apply(newAlternatives, wasFound);

        return alternativesCount;
    }

    /**
     * A trailing carriage return adds no empty piece, and an empty buffer gives an empty list.
     */
    private ArrayList<String> getCons(String consequences) {

        ArrayList<String> res = new ArrayList<String>();
        mSplitter.setString(consequences);
        while(mSplitter.hasNext()) {
            res.add(mSplitter.next());
        }
        return res;
    }

    private List<AlternativeRecord> createWordsList(String alts, String acAlts,
            int alternativesCount) {
        mSplitter.setString(alts);
        mAcSplitter.setString(acAlts);
        final ArrayList<AlternativeRecord> newAlternatives =
                new ArrayList<AlternativeRecord>(alternativesCount);
        // Stops at the shorter of the count and either buffer, so a mismatch between the count and the
        // text yields fewer records, never an exception.
        for(int i = 0; i < alternativesCount && mSplitter.hasNext() && mAcSplitter.hasNext(); i++) {
            final String word = mSplitter.next();
            final String acWord = mAcSplitter.next();
            newAlternatives.add(new AlternativeRecord(word, acWord));
        }
        return newAlternatives;
    }

    private List<AlternativeRecord> createLettersList(String entry, String alts, int count) {
        mSplitter.setString(alts);
        final ArrayList<AlternativeRecord> newAlternatives = new ArrayList<AlternativeRecord>(count);
        for(int i = 0; i < count && mSplitter.hasNext(); i++) {
            final String letter = mSplitter.next();
            // Replaces the last character of entry with each letter; for example, "cat" with
            // letters "r" and "b" gives "car" and "cab".
            newAlternatives.add(new AlternativeRecord(
                    entry.substring(0, entry.length() - 1) + letter));
        }
        return newAlternatives;
    }

    private synchronized void openIfNeeded() {
        if (!gSemaphore) {
            // Short-circuits, so a failing step skips the rest and the whole sequence is retried
            // from native_init on the next call.
            final boolean isOpen = native_init() && native_set_folder(mPrefix) && native_open();
            if (isOpen) {
                Log.v("tio", "native part loaded");
                gSemaphore = true;
            } else {
                Log.e("tio", "native part load failure");
            }
        }
    }

    private String errorMessage(int errorCode) {
        return mContext.getResources().getString(errorMessageResourceId(errorCode));
    }

    /**
     * Codes outside 0 and 2 to 7 map to the unknown message, which addUserWord drops from its
     * report.
     */
    private static int errorMessageResourceId(int errorCode) {
        /* Maps status codes of the native dictionary to message resources. */
        switch (errorCode) {
        case 0:
            return R.string.ork_dict_success;
        case 2:
            return R.string.ork_dict_present;
        case 3:
            return R.string.ork_dict_not_present;
        case 4:
            return R.string.ork_dict_delete_success;
        case 5:
            return R.string.ork_dict_delete_not_present;
        case 6:
            return R.string.ork_dict_delete_in_main;
        case 7:
            return R.string.ork_dict_cannot_delete;
        default:
            return R.string.ork_dict_unknown;
        }
    }
}
