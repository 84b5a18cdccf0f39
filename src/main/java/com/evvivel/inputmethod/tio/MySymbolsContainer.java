/*
 * Keeps up to ten user-chosen symbol labels for each shift state, each state in its own table of
 * the private "tio" SQLite database and its own in-memory map keyed by keycode.
 * loadMySymbolsData(shifted) creates that state's table, seeds it when empty and refills only that
 * state's map. Each state therefore needs its own load before its labels can be read.
 * updateMySymbolsLabel writes one row and the matching map entry for the chosen state. Row keys
 * 1..10 translate to keycodes -280..-289 and back.
 */
package com.evvivel.inputmethod.tio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

// The class helps keep the MySymbols mappings
public class MySymbolsContainer
{
    public final static String LOG_TAG = "tio";
    private final Context context;

    private final static String tableName = "mysymbols";
    private final static String tableNameShifted = "mysymbols_shifted";

    /**
     * Unshifted and shifted labels are held apart; every method picks one of the pair from its
     * shifted flag.
     */
    private final SparseArray < String > keyToLabel = new SparseArray < String > ();
    private final SparseArray < String > keyToLabelShifted = new SparseArray < String > ();

    MySymbolsContainer(Context context)
    {
        this.context = context;
    }

    /**
     * Returns the live map for the chosen state, not a copy.
     */
    SparseArray < String > getKeyToLabelMap(boolean shifted)
    {
        return shifted ? keyToLabelShifted : keyToLabel;
    }

    public static String getMySymbolsTableName(boolean shifted)
    {
        return shifted ? tableNameShifted : tableName;
    }

    // Label of the key for the given shift state
    public String getKeyLabel(int keycode, boolean shifted)
    {
        // Returns null when the keycode has no label in that state's map, including before that
        // state has been loaded.
        return shifted ? keyToLabelShifted.get(keycode)
                       : keyToLabel.get(keycode);
    }

    public static int dbKeyToTioKeycode(int dbKey)
    {
        // Row key 1 becomes -280 and key 10 becomes -289; it is public so other code can compute
        // the same keycodes.
        return -279 - dbKey;
    }

    private static int tioKeycodeToDbKey(int keycode)
    {
        // Inverse mapping, so -280 gives 1; a keycode that TioKeycodes does not report as a
        // MySymbols code gives 0, which updateMySymbolsLabel rejects.
        return (TioKeycodes.isMySymbolsCode(keycode) ? -279 - keycode : 0);
    }

    public void loadMySymbolsData(boolean shifted)
    {
        // Each shift state has its own table with the same two-column layout.
        String tempTableName = (shifted ? tableNameShifted : tableName);
        SQLiteDatabase myDB = null;
        try
        {
            myDB = context.openOrCreateDatabase(LOG_TAG, Context.MODE_PRIVATE, null);
            myDB.execSQL("CREATE TABLE IF NOT EXISTS " + tempTableName
                    + " (key INT(3), label VARCHAR);");
            Cursor b = myDB.rawQuery("SELECT * FROM " + tempTableName, null);

            // if the table has no records - fill it with default values from resources
            if (b != null) 
            {
                if (b.getCount() <= 0)
                {
                    String [] labels = shifted ? context.getResources().getStringArray(R.array.mysymbols_labels_shifted) :
                                          context.getResources().getStringArray(R.array.mysymbols_labels);
                    // At most ten default labels are inserted, under keys 1 to len.
                    int len = Math.min(10, labels.length);
                    for(int j = 0; j < len; ++j)  // at most 10 default rows
                    {
                        labels[j] = labels[j].replace("'", "''"); // escape quotes for the SQL literal
                        String request = "INSERT INTO "
                                + tempTableName
                                + " (key, label)"
                                + " VALUES ("
                                + Integer.toString(j+1) + ", '"
                                + labels[j] + "');";
                        myDB.execSQL(request);
                    }
                }
                b.close();
            }

            Cursor c = myDB.rawQuery("SELECT * FROM " + tempTableName, null);

            // Indexes of columns
            int Column1 = c.getColumnIndex("key");
            int Column2 = c.getColumnIndex("label");
            // Check for null
            if (c != null)
            {
                // Only the requested state's map is cleared, so the other state keeps the labels
                // it already loaded.
                if (shifted)
                {
                    keyToLabelShifted.clear();
                }
                else
                {
                    keyToLabel.clear();
                }

                // Moving to the first record
                if (c.moveToFirst() == false)
                {
                    Log.e(LOG_TAG, "load my symbols is empty");
                } 

                // The current row is read before the cursor advances; j ends the loop after ten
                // rows, so a larger table contributes only its first ten rows in cursor order.
                for (int j = 0;;) // read up to 10 rows
                {
                    int tioKeycode = dbKeyToTioKeycode(c.getInt(Column1));
                    if (shifted)
                    {
                        keyToLabelShifted.put(tioKeycode, c.getString(Column2));
                    }
                    else
                    {
                        keyToLabel.put(tioKeycode, c.getString(Column2));
                    }
                    if ((++j) >= 10 || !c.moveToNext())
                    {
                        c.close();
                        break;
                    }
                }
            }
        }
        catch (Exception e) 
        {
            // Failures are only logged; the chosen map keeps whatever entries were added before
            // the failure.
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

    public void updateMySymbolsLabel(int keycode, String tag, boolean shifted) 
    {
        int dbKey = tioKeycodeToDbKey(keycode);
        String tempTableName = (shifted ? tableNameShifted : tableName);
        // An empty label, or a keycode outside the MySymbols range, returns without opening the
        // database.
        if(TextUtils.isEmpty(tag) || dbKey == 0)
        {
            return;
        }

        SQLiteDatabase myDB = null;
        try 
        {
            myDB = context.openOrCreateDatabase(LOG_TAG, Context.MODE_PRIVATE, null);

            ContentValues args = new ContentValues();
            args.put("label", tag);
            // The row is picked by dbKey, so keycode -283 updates key 3 in the chosen state's
            // table.
            myDB.update(tempTableName, args, "key=" + dbKey, null);

            // The map entry is set only after the update call returns, so a thrown database error
            // leaves the map unchanged.
            if (shifted)
            {
                keyToLabelShifted.put(keycode, tag);
            }
            else
            {
                keyToLabel.put(keycode, tag);
            }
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
};
