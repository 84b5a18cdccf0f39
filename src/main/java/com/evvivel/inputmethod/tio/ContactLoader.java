/*
 * Runs on its own thread. It queries the display names, sends the handler the row count under
 * "max", then sends one progress message per contact and a completion message. When there is
 * nothing to read it sends only MSG_NO_CONTACTS_TO_LOAD. Other code stops it early through
 * setState.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

/**
 * Adds the words of every contact's display name to the user dictionary, reporting its progress
 * to the settings screen's handler.
 */
public class ContactLoader extends Thread {
    static final int STATE_DONE = 0;
    static final int STATE_RUNNING = 1;
    private Handler mHandler;
    private Context mContext;
    int mState;

    ContactLoader(Handler handler, Context context) {
        mHandler = handler;
        mContext = context;
    }

    public void run() {
        mState = STATE_RUNNING;
        Cursor c = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
        // A null cursor and an empty one are both reported as no contacts, and the cursor is
        // closed whenever it exists.
        if (c == null || c.getCount() == 0) {
            if (c != null)
                c.close();
            mHandler.sendEmptyMessage(TioIMESettings.MSG_NO_CONTACTS_TO_LOAD);
            return;
        }
        Message msg = mHandler.obtainMessage(TioIMESettings.MSG_LOAD_CONTACTS_SET_MAX);
        Bundle b = new Bundle();
        b.putInt("max", c.getCount());
        msg.setData(b);
        mHandler.sendMessage(msg);
        TioEngine engine = new TioEngine(mContext);
        // mState is checked before each row, so STATE_DONE stops the loop after the current
        // contact; the completion message is still sent.
        while (mState == STATE_RUNNING && c.moveToNext()) {
            String name = c.getString(0);
            // Blank names are skipped by the length check, since splitting an empty string gives
            // one empty word; " ab  cd " becomes "ab" and "cd".
            if (name != null)
                for (String word : name.trim().split("\\s+"))
                    if (word.length() > 0)
                        engine.addWordSafe(word);
            mHandler.sendEmptyMessage(TioIMESettings.MSG_LOAD_CONTACTS_PROGRESS);
        }
        c.close();
        mHandler.sendEmptyMessage(TioIMESettings.MSG_LOAD_CONTACTS_COMPLETE);
    }

    public void setState(int state) {
        mState = state;
    }
}
