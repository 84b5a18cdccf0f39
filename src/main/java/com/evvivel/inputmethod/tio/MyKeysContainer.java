/*
 * Keeps up to ten user-defined keys, each with a short label and a substitute text, mirrored
 * between the "mytext" table of the private "tio" SQLite database and two in-memory maps keyed by
 * keyboard keycode. loadMyKeysData must run first: it creates the table, seeds it when empty and
 * fills both maps. updateMyKeysText then writes a new text for a key already in the label map and
 * refreshes the text map. Row keys 1..10 map to keycodes -191..-200 and back through the two
 * private conversion helpers. MyTextEdit edits the same table, so the maps reflect its edits only
 * after another load.
 */
package com.evvivel.inputmethod.tio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

class MyKeysContainer
{
    private final Context mContext;

    /**
     * Both maps are keyed by keycode (row key 1 becomes -191) and are cleared and refilled
     * together on each load.
     */
    private final SparseArray < String > mKeycodeToLabel = new SparseArray < String > ();
    private final SparseArray < String > mKeycodeToText = new SparseArray < String > ();

    public final static String LOG_TAG = "tio";
    private final static String gTableName = "mytext";

    MyKeysContainer(Context context)
    {
        mContext = context;
    }

    // Load my keys data, filling the table with defaults on first call
    void loadMyKeysData()
    {
        SQLiteDatabase myDB = null;
        try
        {
            // LOG_TAG doubles as the database name, so this opens the same "tio" database that
            // MySymbolsContainer and MyTextEdit use.
            myDB = mContext.openOrCreateDatabase(LOG_TAG, Context.MODE_PRIVATE, null);
            myDB.execSQL("CREATE TABLE IF NOT EXISTS " + gTableName
                    + " (key INT(3), abbr VARCHAR, subst VARCHAR);");
            Cursor b = myDB.rawQuery("SELECT * FROM " + gTableName, null);

            // if the table has no records - fill it with default values from resources
            if (b != null)
            {
                if (b.getCount() <= 0)
                {
                    String [] abbrs = mContext.getResources().getStringArray(R.array.mytext_abbreviations);
                    String [] substs = mContext.getResources().getStringArray(R.array.mytext_substitutes);

                    // Seeding stops at the shorter resource array and at ten rows; with 12 labels
                    // and 8 texts, only rows 1..8 are inserted.
                    int len = Math.min(10, Math.min(abbrs.length, substs.length));
                    for(int j = 0; j < len; ++j)  // at most 10 default rows
                    {
                        abbrs[j] = abbrs[j].replace("'", "''");   // escape quotes
                        substs[j] = substs[j].replace("'", "''"); // for the SQL literal
                        // Keys are numbered from 1, so array index j becomes row key j+1.
                        String request = "INSERT INTO "
                                + gTableName
                                + " (key, abbr, subst)"
                                + " VALUES ("
                                + Integer.toString(j+1) + ", '"
                                + abbrs[j] + "', '"
                                + substs[j] + "');";
                        myDB.execSQL(request);
                    }
                }
                b.close();
            }

            Cursor c = myDB.rawQuery("SELECT * FROM " + gTableName, null);

            // Indexes of columns
            int Column1 = c.getColumnIndex("key");
            int Column2 = c.getColumnIndex("abbr");
            int Column3 = c.getColumnIndex("subst");
            // Check for null
            if (c != null)
            {
                mKeycodeToLabel.clear();
                mKeycodeToText.clear();

                // Moving to the first record
                c.moveToFirst();
                // The current row is read before the cursor advances, and j counts rows read: a
                // table with 12 rows yields its first 10 in cursor order, and one with 3 rows
                // yields 3.
                for (int j = 0;;) // read up to 10 rows of data
                {
                    int tioKeycode = dbKeyToTioKeycode(c.getInt(Column1));
                    mKeycodeToLabel.put(tioKeycode, c.getString(Column2));
                    mKeycodeToText.put(tioKeycode, c.getString(Column3));

                    if ((++j) >= 10 || !c.moveToNext()) // read up to 10 rows of data
                    {
                        c.close();
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Database or resource failures are only logged; the maps then keep whatever entries
            // were added before the failure.
            Log.e("Error", "Error", e);
        }
        finally
        {
            if (myDB != null)
            {
                myDB.close();
            }
        }
    }

    void updateMyKeysText(int keycode, String text)
    {
        Log.d(LOG_TAG, "updateMyKeysText");
        // A keycode with no loaded label, an empty text, or a keycode outside the MyKeys range
        // (dbKey 0) returns without touching the database.
        String label = mKeycodeToLabel.get(keycode,"");
        int dbKey = tioKeycodeToDbKey(keycode);
        if(TextUtils.isEmpty(text) || TextUtils.isEmpty(label) || dbKey == 0)
        {
            return;
        }

        SQLiteDatabase myDB = null;
        try
        {
            myDB = mContext.openOrCreateDatabase(LOG_TAG, Context.MODE_PRIVATE, null);

            ContentValues args = new ContentValues();
            // The cached label is written back along with the new text, so the row's abbr matches
            // the label map.
            args.put("abbr", label);
            args.put("subst", text);
            myDB.update(gTableName, args, "key=" + dbKey, null);
            
            // The text map changes only if update returns without throwing; an update that matches
            // no row still changes the map.
            mKeycodeToText.put(keycode, text);
        }
        catch (Exception e)
        {
            Log.e("Error", "Error", e);
        }
        finally
        {
            if (myDB != null)
            {
                myDB.close();
            }
        }
    }

    /**
     * Returns the live map, so later loads and updates show through to the caller.
     */
    SparseArray < String > getKeycodeToLabelMap()
    {
        return mKeycodeToLabel;
    }

    String getText(int keycode)
    {
        return mKeycodeToText.get(keycode,null);
    }

    private static int dbKeyToTioKeycode(int dbKey)
    {
        // Row key 1 becomes -191 and key 10 becomes -200.
        return -190 - dbKey;
    }

    private static int tioKeycodeToDbKey(int keycode)
    {
        // Inverse of dbKeyToTioKeycode, so -191 gives 1; keycodes that TioKeycodes does not report
        // as MyKeys codes give 0, which updateMyKeysText rejects.
        return (TioKeycodes.isMyKeysCode(keycode) ? -190 - keycode : 0);
    }

}
