/*
 * Static helpers shared across the input method: null-safe text access and casts, in-place
 * trimming of StringBuilders, Handler messaging that keeps one queued message per type, distance
 * math for touch moves, and a timer that logs the milliseconds between ticks. The class holds no
 * state and cannot be instantiated.
 */
package com.evvivel.inputmethod.tio;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.util.List;

final class Utils {
    private Utils() {
    }

    /**
     * Directions are stored as booleans: RIGHT and DOWN share true, and LEFT and UP share false,
     * so a value alone does not tell which axis it belongs to.
     */
    static final boolean RIGHT = true;
    static final boolean LEFT = false;
    static final boolean UP = false;
    static final boolean DOWN = true;

    static void setWholeStringSpan(Spannable string, Object what, int flags) {
        // An empty Spannable is skipped, so it gets no span.
        if (string.length() > 0) {
            string.setSpan(what, 0, string.length(), flags);
        }
    }

    static ExtractedText getExtractedText(InputConnection ic) {
        if (ic == null) return null;
        ExtractedTextRequest etr = new ExtractedTextRequest();
        // The styles flag keeps spans in the returned text, and flags 0 asks for a one-time
        // snapshot instead of ongoing monitor updates.
        etr.flags = InputConnection.GET_TEXT_WITH_STYLES;
        return ic.getExtractedText(etr, 0);
    }

    static char getLastChar(CharSequence charSequence) {
        // '\0' stands for "no character" when the sequence is null or empty; getLastCharAsString
        // uses an empty string the same way.
        return TextUtils.isEmpty(charSequence) ? '\0' : charSequence.charAt(charSequence.length() - 1);
    }

    static String getLastCharAsString(CharSequence charSequence) {
        return TextUtils.isEmpty(charSequence) ? "" : Character.toString(charSequence.charAt(charSequence.length() - 1));
    }

    static boolean replaceLastChar(StringBuilder stringBuilder, char c) {
        if (TextUtils.isEmpty(stringBuilder)) {
            return false;
        } else {
            stringBuilder.setCharAt(stringBuilder.length() - 1, c);
            return true;
        }
    }

    static void trimLeft(StringBuilder sb) {
        int i = 0;
        // Only the space character is stripped, not tabs or other whitespace. For example, "  ab "
        // becomes "ab " here and "ab" after trimRight.
        while (i < sb.length() && sb.charAt(i) == ' ') {
            ++i;
        }
        sb.delete(0, i);
    }

    static void trimRight(StringBuilder sb) {
        int i = sb.length();
        while (i > 0 && sb.charAt(i - 1) == ' ') {
            --i;
        }
        sb.delete(i, sb.length());
    }

    static String trimLastPathPart(String path) {
        // Drops the last slash and everything after it, so "a/b/c" gives "a/b". For a path with no
        // slash, lastIndexOf returns -1 and substring throws.
        return path.substring(0, path.lastIndexOf('/'));
    }

    static void cropText(EditText edit, int length) {
        Editable cs = edit.getText();
        if (cs.length() > length) edit.setText(cs.subSequence(0, length));
    }

    static void replaceMsg(Handler handler, int messageType) {
        // Removing first leaves only the new message of this type in the queue, so repeated calls
        // before the handler runs end in a single delivery.
        handler.removeMessages(messageType);
        handler.sendEmptyMessage(messageType);
    }

    static void replaceMsg(Handler handler, int messageType, int arg1) {
        handler.removeMessages(messageType);
        Message msg = handler.obtainMessage(messageType);
        msg.arg1 = arg1;
        handler.sendMessage(msg);
    }

    static void replaceMsg(Handler handler, int messageType, Object obj) {
        handler.removeMessages(messageType);
        postMsg(handler, messageType, obj);
    }

    static void replaceMsgDelayed(Handler handler, int messageType, int delayMillis) {
        handler.removeMessages(messageType);
        handler.sendMessageDelayed(handler.obtainMessage(messageType), delayMillis);
    }

    static boolean consumeMsg(Handler handler, int messageType) {
        // Reports whether any message of this type was queued and removes all of them, so the
        // caller can act once in place of the pending message.
        boolean had = handler.hasMessages(messageType);
        if (had) handler.removeMessages(messageType);
        return had;
    }

    static void postMsg(Handler handler, int messageType, Object obj) {
        handler.sendMessage(handler.obtainMessage(messageType, obj));
    }

    @SuppressWarnings("unchecked")
	static boolean isEmpty(List list) {
        return (list == null || list.isEmpty());
    }

    static Spanned AsSpanned(CharSequence object) {
        return object instanceof Spanned ? (Spanned) object : null;
    }

    static Spannable AsSpannable(CharSequence object) {
        return object instanceof Spannable ? (Spannable) object : null;
    }

    static String AsString(Object object) {
        return object instanceof String ? (String) object : null;
    }

    static boolean equals(Object a, Object b) {
        // Two nulls are equal, and a null a against a non-null b is unequal; otherwise a's own
        // equals decides, even when b is null.
        return (a == null && b == null) || (a != null && a.equals(b));
    }
    
    static boolean isLowerCaseEx(char c){
	// Comma and period count as lowercase, so they pass checks that accept lowercase letters.
	if(c==',' || c=='.'){
	    return true;
	}
	return Character.isLowerCase(c);
    }
    
    static boolean isAlphaChar(String a){
	char c = a.toCharArray()[0];
	// Only the first char is tested. The ranges between '`' and '{' and between '@' and '[' are
	// exactly 'a' to 'z' and 'A' to 'Z'. An empty string throws.
	return (c > '`' && c < '{') || (c > '@' && c < '[');
    }
    
    static float getMoveLength(float xLengthMov,float yLengthMov){
	// Euclidean length of a move; for example, 3 and 4 give 5.
	return (float)Math.sqrt(xLengthMov*xLengthMov+yLengthMov*yLengthMov);
    }

    /**
     * The squared length can be compared against a squared threshold without taking a square root.
     */
    static int getSqrMoveLength(int xLengthMov,int yLengthMov){
        return xLengthMov*xLengthMov+yLengthMov*yLengthMov;
    }
    
    static int getSqrMoveLength(float xLengthMov,float yLengthMov){
      // Each component is truncated toward zero before squaring, so 2.9 and -1.5 give 2*2 + 1*1 =
      // 5.
      return getSqrMoveLength((int)xLengthMov, (int)yLengthMov);
    }

    public static class TimeLog {
        private final String mLogTag;
        private long mTimePrev = 0;
        private long mTimeCur;
        public TimeLog(final String logTag) {
            mLogTag = logTag;
            mTimeCur = System.currentTimeMillis();
            Log.v(mLogTag, "* TimeLog ctor.");
        }

        /**
         * Logs the milliseconds since the previous tick, or since construction for the first tick.
         */
        public void tick(final String subTag) {
            mTimePrev = mTimeCur;
            mTimeCur = System.currentTimeMillis();
            Log.v(mLogTag, "* TimeLog " + subTag + " " + (mTimeCur - mTimePrev));
        }
    }
}
