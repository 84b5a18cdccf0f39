package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Finds the URL at the cursor or the URL exactly selected in the connected editor and copies it to
 * the clipboard.
 */
class UrlFinder {
    private final Context mContext;
    private final ClipboardManager mClipboardManager;
    private final TioInputConnection mIC;

    UrlFinder(Context context, TioInputConnection ic) {
        mContext = context;
        mClipboardManager = (ClipboardManager) context.getSystemService(
                Context.CLIPBOARD_SERVICE);
        mIC = ic;
    }

    void copyUrlToClipboard() {
        assert !mIC.isDisconnectedMode();

        if (TextUtils.isEmpty(mIC.getText())) {
            return;
        }
        // The selection bounds are put in order because the anchor may come after the cursor.
        final int selStart = Math.min(mIC.getSelectionStart(), mIC.getSelectionEnd());
        final int selEnd = Math.max(mIC.getSelectionStart(), mIC.getSelectionEnd());
        final Spanned spanned = (Spanned) mIC.getText();
        final URLSpan[] existingUrls =
            spanned.getSpans(selStart, selEnd, URLSpan.class);
        // A single linkified span is copied as its URL. Zero spans, or more than one, fall through
        // to linkifying a plain copy of the text.
        if (existingUrls.length == 1) {
            // We have some URL already linkified, so copy it directly
            // and don't bother trying to linkify that.
            mClipboardManager.setText(existingUrls[0].getURL());
            return;
        }

        // Additional processing for URLs that are not linkified yet
        boolean urlFound = false;
        TextView tv = new TextView(mContext);
        tv.setAutoLinkMask(Linkify.ALL);
        // A throwaway TextView linkifies a plain string copy of the text, so span offsets match
        // the editor text and the editor itself is not changed.
        tv.setText(mIC.getText().toString(), TextView.BufferType.EDITABLE);
        Editable txt = (Editable) tv.getText();
        URLSpan[] urls = tv.getUrls();
        for (URLSpan span : urls) {
            int urlStrt = txt.getSpanStart(span);
            int urlEnd = txt.getSpanEnd(span);
            // With a caret, the URL must contain it, ends included. For example, a caret at 10
            // matches a URL spanning 5 to 10. With a selection, it must match the URL's bounds
            // exactly. The first URL that matches is the one copied.
            if (/* No selection. */ (selStart == selEnd  &&
                                     /* Position cursor within URL. */ selStart >= urlStrt &&
                                     selEnd <= urlEnd) ||
                    /* Selection matches URL. */ (selStart == urlStrt && selEnd == urlEnd)) {
                urlFound = true;
                try {
                    CharSequence url = txt.subSequence(urlStrt, urlEnd);
                    mClipboardManager.setText(url.toString());
                } catch (IndexOutOfBoundsException e) {
                    urlFound = false;
                }
                break;
            }
        }
        if (!urlFound) {
            Toast.makeText(
                    mContext,
                    mContext.getResources().getString(R.string.url_not_found),
                    Toast.LENGTH_LONG).show();
        }
    }
}
