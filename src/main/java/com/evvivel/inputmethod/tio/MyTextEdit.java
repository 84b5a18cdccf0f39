/*
 * Activity that lets the user edit the ten label and substitute-text pairs stored in the "mytext"
 * table of the "tio" database. onCreate loads up to ten rows into the parallel key, abbr and subst
 * arrays and copies them into ten pairs of EditText fields. It also links the fields into one
 * up/down focus chain and can focus a row chosen through intent extras. onPause reads every field
 * back, trims labels and cuts them to four characters, then updates the rows by key. Label fields
 * show overlong input in red while typing and are cropped when they lose focus.
 */
package com.evvivel.inputmethod.tio;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class MyTextEdit extends Activity
{
    /**
     * Index i of these arrays, and of the two view-id arrays below, holds the pair stored under
     * database key i+1.
     */
    private final String [] key = new String [MY_TEXTS_COUNT];
    private final String [] abbr = new String [MY_TEXTS_COUNT];
    private final String [] subst = new String [MY_TEXTS_COUNT];
    /**
     * View ids of the label fields (abbrs) and text fields (substs) in row order; each array needs
     * exactly MY_TEXTS_COUNT entries.
     */
    private final int [] abbrs = {R.id.a_1, R.id.a_2, R.id.a_3, R.id.a_4, R.id.a_5, R.id.a_6, R.id.a_7, R.id.a_8, R.id.a_9, R.id.a_10};
    private final int [] substs = {R.id.t_1, R.id.t_2, R.id.t_3, R.id.t_4, R.id.t_5, R.id.t_6, R.id.t_7, R.id.t_8, R.id.t_9, R.id.t_10};

    /**
     * Labels are limited to four characters, so "hello" is saved as "hell".
     */
    private final static int MAX_LABEL_LENGTH = 4;

    public final static int MY_TEXTS_COUNT = 10;
    public final static String SELECTED_ITEM = "selected";
    /**
     * These extras carry a row index 0..9: SELECTED_ITEM focuses that row's text field and
     * SELECTED_ITEM_ABBREV focuses its label field.
     */
    public final static String SELECTED_ITEM_ABBREV = "abbrev";

    /**
     * One span object is shared by all the label fields.
     */
    private final static ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
    private final TextWatcher mWatcher = new TextWatcher() 
    {
        @Override
        public void afterTextChanged(Editable s) 
        {
            // nothing
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) 
        {
            // nothing
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Only SpannableStringBuilder text gets the span; when the text runs past four
            // characters, the first four are colored red, so typing "hello" marks "hell".
            if(s instanceof SpannableStringBuilder)
            {
                if(s.length() > MAX_LABEL_LENGTH)
                {
                    SpannableStringBuilder ssb = (SpannableStringBuilder) s;
                    ssb.setSpan(redSpan, 0, MAX_LABEL_LENGTH, Spanned.SPAN_COMPOSING);
                }
            }
        }
    };

    private final View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View view, boolean hasFocus)
        {
            // Runs when a label field loses focus, so text longer than the limit is cut before the
            // user moves on.
            if(!hasFocus)
            {
                Utils.cropText((EditText)view, MAX_LABEL_LENGTH);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.table_layout_10);

        // The arrays must be filled before the loop below copies them into the fields.
        loadData();
        for (int i = 0; i < MY_TEXTS_COUNT; i++) 
        {
            EditText et = (EditText) findViewById(abbrs[i]);
            // Limit maximum length of my text label
            et.addTextChangedListener(mWatcher);
            // Crop is needed if length of text label was changed in auto-correction mode
            et.setOnFocusChangeListener(mFocusChangeListener);
            // Adds the no-suggestions flag to the field's existing input type instead of replacing
            // it.
            int inputType = et.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            et.setInputType(inputType);
            et.setText(abbr[i]);
            // Moving down goes from label i to text i and then to label i+1, and moving up goes
            // back; text 3 leads down to label 4 and up to label 3. The first label has no up
            // target and the last text has no down target.
            et.setNextFocusDownId(substs[i]);
            if(i > 0)
            {
                et.setNextFocusUpId(substs[i - 1]);
            }
            EditText et1 = (EditText) findViewById(substs[i]);
            et1.setText(subst[i]);
            if(i < MY_TEXTS_COUNT - 1)
            {
                et1.setNextFocusDownId(abbrs[i + 1]);
            }
            et1.setNextFocusUpId(abbrs[i]);
        }

        if(getIntent() != null)
        {
            Intent intent = getIntent();
            // SELECTED_ITEM is checked first, so it wins when both extras are present; an index
            // outside 0..9 is ignored and focus stays where it was.
            if(intent.hasExtra(SELECTED_ITEM))
            {
                int selected = intent.getIntExtra(SELECTED_ITEM, 0);
                if(selected >=0 && selected < MY_TEXTS_COUNT)
                {
                    EditText et = (EditText) findViewById(substs[selected]);
                    et.requestFocus();
                }
            }
            else if(intent.hasExtra(SELECTED_ITEM_ABBREV))
            {
                int selected = intent.getIntExtra(SELECTED_ITEM_ABBREV, 0);
                if(selected >=0 && selected < MY_TEXTS_COUNT)
                {
                    EditText et = (EditText) findViewById(abbrs[selected]);
                    et.requestFocus();
                }
            }
        }
    }

    /**
     * Saves every row when the activity is paused. Each row is updated in place by key, so rows
     * missing from the table are not written.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        SQLiteDatabase myDB = null;
        String TableName = "mytext";
        for (int i = 0; i < MY_TEXTS_COUNT; i++) 
        {
            EditText et = (EditText) findViewById(abbrs[i]);
            // Labels are trimmed and then cut to four characters, so " abcdef" becomes "abcd";
            // texts are kept as typed.
            abbr[i] = et.getText().toString().trim();
            if(abbr[i].length() > MAX_LABEL_LENGTH)
            {
                abbr[i] = abbr[i].substring(0, MAX_LABEL_LENGTH);
            }
            EditText et1 = (EditText) findViewById(substs[i]);
            subst[i] = et1.getText().toString();
        }     

        // Store data from UI in the DB
        try 
        {
            myDB = this.openOrCreateDatabase("tio", MODE_PRIVATE, null);

            for (int i = 0; i < MY_TEXTS_COUNT; i++)
            {
                ContentValues args = new ContentValues();
                args.put("abbr", abbr[i]);
                args.put("subst", subst[i]);
                // Row i is written to key i+1, matching the keys loadData gives to seeded rows.
                myDB.update(TableName, args, "key=" + Integer.toString(i+1), null);
            }
        }
        catch (Exception e)
        {
            // Failures are only logged, and the edited content is then not saved.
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

    private void loadData() 
    {
        SQLiteDatabase myDB = null;
        String TableName = "mytext";
        try
        {
            myDB = this.openOrCreateDatabase("tio", MODE_PRIVATE, null);
            myDB.execSQL("CREATE TABLE IF NOT EXISTS "
                    + TableName
                    + " (key INT(3), abbr VARCHAR, subst VARCHAR);");
            Cursor b = myDB.rawQuery("SELECT * FROM " + TableName, null);

            // if the table has no records - fill it with default values from resources
            if (b != null) 
            {
                // Defaults are inserted only when the table is empty, keyed from 1 upward in
                // resource order.
                if (b.getCount() <= 0)
                {
                    String [] defaultAbbrs = getResources().getStringArray(R.array.mytext_abbreviations);
                    String [] defaultSubsts = getResources().getStringArray(R.array.mytext_substitutes);

                    // Every default pair up to the shorter array is inserted here, with no ten-row
                    // cap; only the first ten rows are read back below.
                    int len = Math.min(defaultAbbrs.length, defaultSubsts.length);
                    for(int j = 0; j < len; ++j)
                    {
                        defaultAbbrs[j] = defaultAbbrs[j].replace("'", "''");
                        defaultSubsts[j] = defaultSubsts[j].replace("'", "''");
                        String request = "INSERT INTO "
                                + TableName 
                                + " (key, abbr, subst)"
                                + " VALUES ("
                                + Integer.toString(j+1) + ", '"
                                + defaultAbbrs[j] + "', '"
                                + defaultSubsts[j] + "');";
                        myDB.execSQL(request);
                    }
                }
                b.close();
            }

            Cursor c = myDB.rawQuery("SELECT * FROM " + TableName, null);

            // Indexes of columns
            int Column1 = c.getColumnIndex("key");
            int Column2 = c.getColumnIndex("abbr");
            int Column3 = c.getColumnIndex("subst");
            // Check for null
            if (c != null) 
            {
                // Moving to the first record
                c.moveToFirst();

                // Rows fill array slots in cursor order, not by their key value; reading stops
                // after MY_TEXTS_COUNT rows or at the last row, and slots that are not filled stay
                // null.
                for (int j = 0;;)
                {
                    key[j] = Integer.toString(c.getInt(Column1));
                    abbr[j] = c.getString(Column2);
                    subst[j] = c.getString(Column3);
                    if ((++j) >= MY_TEXTS_COUNT || !c.moveToNext())
                    {
                        c.close();
                        break;
                    }
                }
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

}
