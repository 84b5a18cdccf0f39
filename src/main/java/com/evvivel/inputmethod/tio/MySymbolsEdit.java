/*
 * Runs an on-screen editor for ten custom symbol keys, each with a normal and a shifted label,
 * kept in SQLite tables and in saved files. Each of five ViewPager pages shows a 10-row by
 * 7-column grid. Column 0 shows the current key labels and columns 1 to 6 offer candidate symbols,
 * with every cell addressed by the flat position row*7+column. Commands (codes 1 to 7) arrive as
 * broadcasts, and grid taps and checkboxes add to them; all of these drive the highlight state
 * kept in previousMainCellPosition, previousResourceCellPosition and previousCheckbox. Choices go
 * back to the input-method service as parallel label and keycode arrays. The receiver only listens
 * between onResume and onPause, and the labels must be loaded before the pager builds any page.
 */
package com.evvivel.inputmethod.tio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivel.inputmethod.tio.adapters.ComposerCellAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * State is split: SHIFT_ON, previousCheckbox and mostRecentSymbolFileName are static and so shared
 * by every instance, while labels, positions and adapters belong to the instance.
 */
public class MySymbolsEdit extends Activity {

    /**
     * Action the receiver registers for in onResume; broadcasts meant for this activity must carry
     * it.
     */
    public static final String MYSYMS_ACTIVITY_INTENT = "tio.mysyms.activity.intent";
    
    /**
     * Whether the shifted label set is the one shown and edited; read by getShiftState and flipped
     * only in handleShiftChange.
     */
    public static boolean SHIFT_ON = false;
    /**
     * One cell adapter per page, filled lazily by ComposerPagerAdapter.instantiateItem; entries
     * stay null for pages not yet built, so loops over all pages check for null, while methods
     * indexing currentViewPagerPosition need that page to exist.
     */
    public ComposerCellAdapter[] adapters = new ComposerCellAdapter[SYMBOL_PAGE_COUNT];
    public static final String LOG_TAG = "tio";
        
    public int currentViewPagerPosition;
    /**
     * Flat grid position of the highlighted main cell, a multiple of 7 from 0 to 63; divided by
     * TOTAL_COLUMNS it gives the key row, e.g. 21 is row 3.
     */
    public  int previousMainCellPosition;
    /**
     * Flat position of the highlighted candidate cell in columns 1 to 6; reset to 1 (row 0, column
     * 1) on every page change.
     */
    public  int previousResourceCellPosition;
    /**
     * Labels of the ten keys indexed by key row; replaced by loadData at create time and
     * overwritten by file loads and selections.
     */
    private String[] mainKeylabels = new String[MY_SYMBOLS_COUNT];
    private String[] mainKeylabelsShifted = new String[MY_SYMBOLS_COUNT];
    /**
     * Per-page label arrays as shown in the grids; getFullResourceGrid replaces a page's row with
     * the resource array and writes the key labels into its column 0.
     */
    private String[][] resourceGridLabels = new String[SYMBOL_PAGE_COUNT][TOTAL_COLUMNS * MY_SYMBOLS_COUNT];
    /**
     * Checkbox of the column currently selected as a whole, or null when no column was ever
     * checked.
     */
    public static CheckBox previousCheckbox = null;
    
    public ImageButton shiftButton;
    
 	/**
 	 * Ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog refreshes the
 	 * load and delete lists on every show.
 	 */
 	static final int DIALOG_SAVE_SYMBOLS_CONFIRM = 1;
 	static final int DIALOG_LOAD_SYMBOLS = 2;
 	static final int DIALOG_DELETE_SYMBOLS = 3;
 	
 	public static final int SYMBOL_PAGE_COUNT = 5;
 	public static final int RESOURCE_GRID_NUM_OF_COLUMNS = 6;
 	/**
 	 * Grid width: column 0 for key labels plus RESOURCE_GRID_NUM_OF_COLUMNS candidate columns.
 	 */
 	public static final int TOTAL_COLUMNS = 7;
 	/**
 	 * Number of custom keys, which is also the row count of every grid page.
 	 */
 	public static final int MY_SYMBOLS_COUNT = 10;
 	/**
 	 * File name waiting for overwrite confirmation; set before DIALOG_SAVE_SYMBOLS_CONFIRM is
 	 * shown and read by its positive button.
 	 */
 	public static String mostRecentSymbolFileName;
    /**
     * Keycode per key row, so the index is the main cell position divided by TOTAL_COLUMNS; sent
     * next to the labels so each label lines up with its key.
     */
    private static final int[] keyCodes = new int[]{TioKeycodes.KEYCODE_MYSYM_0, TioKeycodes.KEYCODE_MYSYM_1,
            TioKeycodes.KEYCODE_MYSYM_2, TioKeycodes.KEYCODE_MYSYM_3, TioKeycodes.KEYCODE_MYSYM_4,
            TioKeycodes.KEYCODE_MYSYM_5, TioKeycodes.KEYCODE_MYSYM_6, TioKeycodes.KEYCODE_MYSYM_7,
            TioKeycodes.KEYCODE_MYSYM_8, TioKeycodes.KEYCODE_MYSYM_9};

 	//Broadcast Codes
 	public static final String BROADCAST_CODE = "broadcast_code";
 	/**
 	 * Extra names for outgoing broadcasts: the keycode array and the label array travel in
 	 * parallel, entry i of one matching entry i of the other.
 	 */
 	public static final String BROADCAST_KEYCODE_ARRAY = "keyCode";
 	public static final String BROADCAST_KEYLABEL_ARRAY = "keyLabel";
 	public static final String BROADCAST_SCROLL_DIRECTION = "scroll_direction";
 	/**
 	 * Codes 1 to 7 are handled by this activity's receiver; codes 8 and 9 are only sent, asking
 	 * the service to apply labels to the active keyboard or to the one for the other shift state.
 	 */
 	public static final int BROADCAST_SCROLL_MAIN_CELLS = 1;
 	public static final int BROADCAST_SCROLL_RESOURCE_CELLS = 2;
 	public static final int BROADCAST_SELECT = 3;
 	public static final int BROADCAST_TOGGLE_SHIFT = 4;
 	public static final int BROADCAST_SAVE = 5;
 	public static final int BROADCAST_LOAD = 6;
 	public static final int BROADCAST_DELETE = 7;
 	public static final int BROADCAST_UPDATE_AND_SET_KEYBOARD = 8;
 	public static final int BROADCAST_UPDATE_INACTIVE_KEYBOARD = 9;
 	
 	/**
 	 * Page indicator that owns the page-change listener; page moves made from code go through its
 	 * setCurrentItem.
 	 */
 	CirclePageIndicator circleIndicator;
 	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_symbols_activity);
        shiftButton = (ImageButton) findViewById(R.id.composer_shift_key);
        
        // Labels must be loaded before initViewPager, because building a page copies mainKeylabels
        // or mainKeylabelsShifted into its column 0.
        initResourceFormVariables();
        initViewPager();
    }
    
    @Override
    protected void onResume() {
  		super.onResume();
  		// Checkbox listeners are attached on every resume; each call sets the same listener again
  		// rather than adding another.
  		setupListeners();
  		registerReceiver(receiver, new IntentFilter(MYSYMS_ACTIVITY_INTENT));
    }
  	// When Activity is no longer in front; onResume registers it again
  	@Override
  	protected void onPause() {
  		super.onPause();
  		unregisterReceiver(receiver);
  	}
  	
  	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		  super.onConfigurationChanged(newConfig);
		  Log.d(LOG_TAG, "onConfigurationChanged");
		  ViewPager viewPager = (ViewPager) findViewById(R.id.grid_view_pager);
		  // Resets the pager view's own scroll offset to the origin after a configuration change.
		  viewPager.scrollTo(0, 0);
	
	}
    
    /**
     * Lets other classes read the shared shift flag without an instance.
     */
    public static boolean getShiftState() {
    	return MySymbolsEdit.SHIFT_ON;
    }
    
    private void initResourceFormVariables() {
        // Static fields can keep values from an earlier instance, so shift and column selection
        // are reset on every create.
        MySymbolsEdit.SHIFT_ON = false;
        MySymbolsEdit.previousCheckbox = null;
        mainKeylabels = loadData(false);
        mainKeylabelsShifted = loadData(true);
        this.currentViewPagerPosition = 0;
        this.previousMainCellPosition = 0;
        // The candidate cursor starts on row 0, column 1, because position 0 is the first main
        // cell.
        this.previousResourceCellPosition = 1;
    }
           
    private void initViewPager () {
        ComposerPagerAdapter pagerAdapter = new ComposerPagerAdapter();
      	ViewPager viewPager = (ViewPager) findViewById(R.id.grid_view_pager);
      	viewPager.setAdapter(pagerAdapter);
      	
      	// Bind the circle indicator to the view pager
      	circleIndicator = (CirclePageIndicator)findViewById(R.id.my_symbols_circle_indicator);        
        // The indicator takes over page-change callbacks, so the listener below is set on the
        // indicator rather than on the ViewPager.
        circleIndicator.setViewPager(viewPager);
        circleIndicator.setCurrentItem(currentViewPagerPosition);
        circleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener () {
        	
        	@Override
    		public void onPageSelected(int position) {
            	// clearForm runs before currentViewPagerPosition changes so it clears the page
            	// being left; initForm then highlights the new page, keeping the main-cell row but
            	// moving the cursor back to position 1.
            	clearForm();
            	currentViewPagerPosition = position;
            	previousResourceCellPosition = 1;
            	initForm();
        	}

    		@Override
    		public void onPageScrollStateChanged(int arg0) {
    		}

    		@Override
    		public void onPageScrolled(int arg0, float arg1, int arg2) {

    		}
        	
        });
    }
    
    private void setupListeners () {
    	CheckBox cb;
    	String checkBoxName;
    	// Checkboxes are found by resource name, composer_checkbox_1 to composer_checkbox_6, one
    	// per candidate column.
    	for (int i = 0; i < RESOURCE_GRID_NUM_OF_COLUMNS; i++) {
    		checkBoxName = "composer_checkbox_" + (i+1);
    		cb = (CheckBox) findViewById(getResources().getIdentifier(checkBoxName, "id", getPackageName()));
    		cb.setOnCheckedChangeListener(checkedListener);	
    	}
    }
    
    /**
     * Reads the SQLite database and returns the saved symbols.
     * If the symbols table is empty, it is filled with the default symbols first.
     */
    private String[] loadData (boolean isShiftedSymbols) {
    	//Open or create database 
        SQLiteDatabase myDB = null;
    	// The table name depends on the shift flag, so the normal and shifted sets are stored and
    	// defaulted separately.
    	String myMySymsTable = MySymbolsContainer.getMySymbolsTableName(isShiftedSymbols);
    	String label;
    	String[] labels = new String[MY_SYMBOLS_COUNT];

    	try {
    		int arrayId;
    		if (isShiftedSymbols) {
    			arrayId = R.array.mysymbols_labels_shifted;
    		} else {
    			arrayId = R.array.mysymbols_labels;
    		}
    		
    		int columnIndex;
    	    String columns[] = new String[]{"key", "label"};
    	    String sql;
      		// The database is closed in the finally block whichever path the reads take.
      		myDB = this.openOrCreateDatabase("tio", SQLiteDatabase.OPEN_READWRITE, null);
      		
      		//Create Table
      		myDB.execSQL("CREATE TABLE IF NOT EXISTS " + myMySymsTable + " (key INT(3), label VARCHAR);");
      		    		
      		/* Check if Table is empty - if true update with defaults */
      		Cursor c = myDB.rawQuery("SELECT * FROM "+ myMySymsTable + "", null);

          	if (c != null) {
          		// Defaults are only inserted into an empty table; a table that already has rows is
          		// read as it is.
          		if  (c.getCount() <= 0) {	
          			String defaultLabels[] = getResources().getStringArray(arrayId);
          			// Inserts at most MY_SYMBOLS_COUNT rows, or fewer if the resource array is
          			// shorter.
          			int max = Math.min(MY_SYMBOLS_COUNT, defaultLabels.length);
          			for (int i = 0; i < max; i++) {
          				// Doubling single quotes keeps a label containing ' from ending the SQL
          				// string literal; a lone ' is stored as ''.
          				defaultLabels[i] = defaultLabels[i].replace("'", "''");
          				// Keys are numbered from 1, so the first default label gets key 1.
          				sql = "INSERT INTO " + myMySymsTable + " (key, label)" +
          						" VALUES (" + Integer.toString(i+1) + ", '" + defaultLabels[i] + "');";
          				
          				myDB.execSQL(sql);
          			}	
          		}
          		c.close();
      	    }
          	
          	/**Retrieve Keylabels from the database**/
          	c = myDB.rawQuery("SELECT * FROM "+ myMySymsTable + "", null);
          	columnIndex = c.getColumnIndex(columns[1]);
      	    
          	// Check if our result was valid.
          	if (c != null) {
          		// Check if at least one Result
          		if (c.moveToFirst()) {
          			int index = 0;
          			// Rows are taken in the order the query returns them and at most ten are kept;
          			// with fewer rows the remaining entries stay null.
          			do {
          				label = c.getString(columnIndex);
          				labels[index++] = label;
          		    } while (c.moveToNext() && index < MY_SYMBOLS_COUNT);	    
          		} else {
          			Log.e(LOG_TAG, "load my symbols is empty");
          		}
          		// Close the cursor
          		c.close();
          	}
          	
    	} catch (Exception e) {
    		// Any failure is only logged, so the caller can receive an array that is partly or
    		// wholly null.
    		Log.e("Error", "Error", e);
    	} finally {
    		if (myDB != null)
    			myDB.close();
    	}
    	
    	return labels;
    }
    
    @Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		ListView dialogListView;

		// Runs on every showDialog, so the file list is read again each time and reflects saves
		// and deletes made since the dialog was built.
		switch(id) {
			case DIALOG_LOAD_SYMBOLS:
				ArrayList<String> savedSymbolFileNames = FileUtilities.getSavedMySymbolsFileNames(this);
				// A placeholder entry keeps the list from showing up empty when no file is saved.
				if (savedSymbolFileNames.isEmpty()) {
					savedSymbolFileNames.add(getResources().getString(R.string.load_symbols_empty));
				}
				
				dialogListView = ((AlertDialog)dialog).getListView();
				// Replaces the items given in onCreateDialog with a fresh adapter; clicks then
				// reach the item listener below instead of the builder's listener.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.mysymbols_dialog, savedSymbolFileNames);
				dialogListView.setAdapter(adapter);
				
				dialogListView.setOnItemClickListener (onLoadDialogClickListener);
				break;
				
			case DIALOG_DELETE_SYMBOLS:
			
				ArrayList<String> savedSymbolFileNames2 = FileUtilities.getSavedMySymbolsFileNames(this);
				if (savedSymbolFileNames2.isEmpty()) {
					savedSymbolFileNames2.add(getResources().getString(R.string.load_symbols_empty));
				}
				
				dialogListView = ((AlertDialog)dialog).getListView();
				ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.mysymbols_dialog, savedSymbolFileNames2);
				dialogListView.setAdapter(adapter2);
				
				dialogListView.setOnItemClickListener (onDeleteDialogClickListener);
				break;
			}
	}
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        AlertDialog dialog = null;

        switch(id) {

        	case DIALOG_SAVE_SYMBOLS_CONFIRM:
        		// Create the Confirm Overwrite alert builder and alert dialog
        		AlertDialog.Builder overwriteBuilder = new AlertDialog.Builder(this);
        		overwriteBuilder.setTitle(R.string.symbol_filename_exists)
        		       .setMessage(R.string.do_you_overwrite)
        		       .setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
        		           public void onClick(DialogInterface dialog, int id) {
        		        	   // Reads the static name stored by showSaveSymbolsDialog, since this
        		        	   // listener is built once and cannot capture names typed later.
        		        	   saveMySymbolsFile(mostRecentSymbolFileName);
        		           }
        		       })
        		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        		           public void onClick(DialogInterface dialog, int id) {
        		                dialog.cancel();
        		           }
        		       });
        		dialog = overwriteBuilder.create();
        		break;
        		
        	case DIALOG_LOAD_SYMBOLS:
        		// Create load file dialog
        		ArrayList<String> savedSymbolFileNames = FileUtilities.getSavedMySymbolsFileNames(this);
        		AlertDialog.Builder loadBuilder = new AlertDialog.Builder(this);
        		loadBuilder.setTitle(R.string.load_symbols);
        		// Giving items makes the dialog contain a ListView, which onPrepareDialog fetches
        		// and fills; the listener here does nothing.
        		loadBuilder.setItems(savedSymbolFileNames.toArray(new CharSequence[savedSymbolFileNames.size()]), new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int item) {
        		        // User clicked on a filename - will be handled later
        		    }
        		});

        		dialog = loadBuilder.create();
        		break;
        		
        	case DIALOG_DELETE_SYMBOLS:
        		// Create delete file dialog
        		List<String> deleteFileNames = FileUtilities.getSavedMySymbolsFileNames(this);
        		builder = new AlertDialog.Builder(this);
        		builder.setTitle(R.string.delete_symbols);
        		builder.setItems(deleteFileNames.toArray(new CharSequence[deleteFileNames.size()]), new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int item) {
        		        // User clicked on a filename - will be handled later
        		    }
        		});

        		dialog = builder.create();
        		break;
        }

        return dialog;
    }
    
	/**
	 * Builds a new dialog on each call instead of going through showDialog, so a fresh text-entry
	 * layout is inflated every time.
	 */
	private void showSaveSymbolsDialog() {
		
		AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);
		
		//Capture text provided when saving symbols
		LayoutInflater inflater = LayoutInflater.from(this);
		final View textEntryView = inflater.inflate(R.layout.save_mysymbols_dialog, null);
		saveDialog.setTitle(R.string.save_symbols)
				  .setMessage(R.string.save_symbols_instruction)
			      .setView(textEntryView)
				  .setPositiveButton(R.string.capital_save, new DialogInterface.OnClickListener() {
				  		public void onClick(DialogInterface dialog, int id) {
						    String newSymbolFileName;
				  			TextView tv = (TextView)textEntryView.findViewById(R.id.save_symbols_filename);
				            // Trimming makes a name of only spaces count as empty.
				            newSymbolFileName = tv.getText().toString().trim();
				            				            
				            if (TextUtils.isEmpty(newSymbolFileName)) {
				                  showToastMessage(getResources().getString(R.string.file_name_empty));
				                  // Reopens the dialog so another name can be entered.
				                  showSaveSymbolsDialog();
				            } else {
				            	// Check if a file with that name exists.  If not, save it.
				            	if (FileUtilities.doesSymbolFileNameExist(getApplicationContext(), newSymbolFileName)) {
				            		mostRecentSymbolFileName = newSymbolFileName;
				            	    showDialog(DIALOG_SAVE_SYMBOLS_CONFIRM);
				            	} else {
				            		saveMySymbolsFile(newSymbolFileName);
				            	}
				            }
				  		}
				  })
				  .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
				             dialog.cancel();
				        }
				   });
		
		saveDialog.show();
	}
	
	private void showToastMessage(String message) {
        Toast toast = Toast.makeText(MySymbolsEdit.this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
	}
	
	private void saveMySymbolsFile(String newSymbolFileName) {
		// Passes both label sets, so a saved file holds the normal and shifted symbols together.
		boolean result = FileUtilities.saveMySymbolsFile(getApplicationContext(), 
				                    newSymbolFileName,
				                    mainKeylabels,
				                    mainKeylabelsShifted);
        
        if (result) {
            showToastMessage(getResources().getString(R.string.success_writing_symbols));
        } else {
            showToastMessage(getResources().getString(R.string.error_writing_symbols));
        }
	}
	
	private AdapterView.OnItemClickListener onLoadDialogClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> dialog, View view, int position, long rowId) {
    		// Dismissed before loading, so the list closes whether or not the load succeeds.
    		dismissDialog(DIALOG_LOAD_SYMBOLS);
			TextView tv = (TextView)view;
			String fileName = tv.getText().toString();
			// A non-null result is read as twenty entries: 0 to 9 are the normal labels and 10 to
			// 19 the shifted ones, e.g. labels[12] becomes mainKeylabelsShifted[2].
			String labels[] = FileUtilities.getSymbolsInFile(getApplicationContext(), fileName);
			
			if (labels != null) {
				for (int i = 0; i < MY_SYMBOLS_COUNT; i++) {
					mainKeylabels[i] = labels[i];
					mainKeylabelsShifted[i] = labels[i + MY_SYMBOLS_COUNT];
				}
				// Only column 0 of each built page is redrawn; the candidate columns are
				// unchanged.
				updateMainCellLabels();
				
					/**Setting keyboards in main app**/
	    	    	//Arciving data for keyLabel and keyCode
	    	        Intent intent1 = new Intent(TioIMEService.MYSYMS_SERVICE_INTENT);
	    	        // The shown set goes out with UPDATE_AND_SET and the other set with
	    	        // UPDATE_INACTIVE, so the service receives both halves of the loaded file,
	    	        // each with the full keycode array.
	    	        intent1.putExtra(BROADCAST_CODE, BROADCAST_UPDATE_AND_SET_KEYBOARD);
	    	        intent1.putExtra(BROADCAST_KEYLABEL_ARRAY, SHIFT_ON ? mainKeylabelsShifted : mainKeylabels);
	    	        intent1.putExtra(BROADCAST_KEYCODE_ARRAY, keyCodes);
	    	        MySymbolsEdit.this.sendBroadcast(intent1);

	     	    	//Arciving data for keyLabel and keyCode
	    	        intent1 = new Intent(TioIMEService.MYSYMS_SERVICE_INTENT);
	    	        intent1.putExtra(BROADCAST_CODE, BROADCAST_UPDATE_INACTIVE_KEYBOARD);
	    	        intent1.putExtra(BROADCAST_KEYLABEL_ARRAY, SHIFT_ON ? mainKeylabels : mainKeylabelsShifted);
	    	        intent1.putExtra(BROADCAST_KEYCODE_ARRAY, keyCodes);
	    	        MySymbolsEdit.this.sendBroadcast(intent1);
	    	        
	    	        
			} else {
				String error = getResources().getString(R.string.error_loading_symbols);
				showToastMessage(error);
			}
		}
	};
	
	private AdapterView.OnItemClickListener onDeleteDialogClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> dialog, View view, int position, long rowId) {
			TextView tv = (TextView)view;
			String fileName = tv.getText().toString();
			// The file name is the clicked row's own text.
			boolean result = FileUtilities.deleteFile(getApplicationContext(), fileName);
	    	
	    	String message;
	    	if (result) {
	    		message = getResources().getString(R.string.delete_success);
	    	} else {
	    		message = getResources().getString(R.string.delete_error);
	    	}
	    	showToastMessage(message);
	    	// Dismissed after the toast, whatever the result.
	    	dismissDialog(DIALOG_DELETE_SYMBOLS);
		}
	};

    /**
     * Loads the candidate array for a page, named composer_arrays_page1 to composer_arrays_page5
     * for pages 0 to 4, and overwrites every seventh entry with the shown key labels. The array
     * needs at least 64 entries, because row 9 writes index 63; for i = 2, index 14 receives the
     * third key label.
     */
    private String[] getFullResourceGrid(int currentPage) {
    	String arrName = "composer_arrays_page" + (currentPage + 1);
    	// The same array object is stored here and returned to be handed to the page's adapter.
    	resourceGridLabels[currentPage] = getResources().getStringArray(getResources().getIdentifier(arrName,"array",getPackageName()));
    	for (int i = 0; i < MY_SYMBOLS_COUNT; i++) {
    		resourceGridLabels[currentPage][i*TOTAL_COLUMNS] = SHIFT_ON ? mainKeylabelsShifted[i] : mainKeylabels[i];
    	}
    	return resourceGridLabels[currentPage];
 	
    }
    
    /**
     * Performs the first initialization of the form, to set the correct background 
     * colors for the previousResourceCellPosition and previousMainCellPosition.
     */
    private void initForm() {
		//Set all main cell colors to white, then highlight the selected key
		for (int i = 0; i < MY_SYMBOLS_COUNT; i++) {
			// Needs adapters[currentViewPagerPosition] to be built; column 0 is reset to white
			// before the stored cursor and main cell are highlighted.
			adapters[currentViewPagerPosition].updateColor((i*TOTAL_COLUMNS), R.color.white);
		}
		adapters[currentViewPagerPosition].updateColor(previousResourceCellPosition, R.color.mysymbols_cursor_highlight);
		adapters[currentViewPagerPosition].updateColor(previousMainCellPosition, R.color.mysymbols_main_key_highlight);
    }
    
    /**
     * Reverts the current page's cursor and main cell to plain colors and ends any column
     * selection, so the page can be left without leftover highlights.
     */
    private void clearForm() {
        adapters[currentViewPagerPosition].updateColor(previousResourceCellPosition, R.color.mysymbols_background);
        adapters[currentViewPagerPosition].updateColor(previousMainCellPosition, R.color.white);
        
        if (previousCheckbox != null && previousCheckbox.isChecked()) {
        	toggleSelectedColumn(getCheckboxColumnNumber(previousCheckbox), false);
        	// Unchecking also fires checkedListener, which clears the columns again and calls
        	// initForm.
        	previousCheckbox.setChecked(false);
        }
    }
    
    /**
     * Moves the candidate cursor to a flat position; any column selection is cancelled first, so a
     * checked column and a single cursor are not shown together.
     */
    private void scrollResourceCell(int gridResourceCellPosition) {
  
        if (previousCheckbox != null && previousCheckbox.isChecked()) {
        	toggleSelectedColumn(getCheckboxColumnNumber(previousCheckbox), false);
        	previousCheckbox.setChecked(false);
        }

        // Only recolors when the cursor actually moves to another cell.
        if (previousResourceCellPosition != gridResourceCellPosition) {
	        adapters[currentViewPagerPosition].updateColor(previousResourceCellPosition, R.color.mysymbols_background);
	        adapters[currentViewPagerPosition].updateColor(gridResourceCellPosition, R.color.mysymbols_cursor_highlight);
        }
        previousResourceCellPosition = gridResourceCellPosition;
        
        if (adapters[currentViewPagerPosition].isGridCellShown(previousResourceCellPosition) == false) 
        	Log.d(LOG_TAG, "gridCell not shown");
    }

    /**
     * Same pattern as scrollResourceCell for column 0: the old main cell turns white and the new
     * one gets the main-key highlight.
     */
    private void scrollMainResourceCell(int gridMainCellPosition) {

    	if (previousMainCellPosition != gridMainCellPosition) {
    		adapters[currentViewPagerPosition].updateColor(previousMainCellPosition, R.color.white);
    		adapters[currentViewPagerPosition].updateColor(gridMainCellPosition, R.color.mysymbols_main_key_highlight);
    	}
    	previousMainCellPosition = gridMainCellPosition;
    }
    
	/**
	 * Reads the column from the last character of the checkbox tag, so only one trailing digit is
	 * supported; a tag ending in 4 gives column 4.
	 */
	private int getCheckboxColumnNumber(CompoundButton buttonView) {
		String checkBoxTag = buttonView.getTag().toString();
		return Integer.parseInt(checkBoxTag.substring(checkBoxTag.length() - 1));
	}
	
	private boolean isEntireColumnSelected() {
		if (previousCheckbox == null) {
			return false;
		} else {
			return previousCheckbox.isChecked();
		}
	}
	
	/**
	 * @param columnNumber - The number of the column, 0 for the main column and 1 to 6 for the resource columns.
	 * @param toggleOn - If method should highlight the column.  If false, the column is cleared to background colors.
	 */
	private void toggleSelectedColumn(int columnNumber, boolean toggleOn) {
		
		int color;
		if (toggleOn) {
			color = R.color.mysymbols_cursor_highlight;
		} else {
			color = R.color.mysymbols_background;
		}
		
		for (int i = 0; i < MY_SYMBOLS_COUNT; i++) {
			// Row i of a column is at flat position i*7+column, e.g. column 2 visits 2, 9, 16 and
			// on to 65.
			adapters[currentViewPagerPosition].updateColor((i*TOTAL_COLUMNS)+columnNumber, color);
		}
	}
	
	/**
	 * Same as toggleSelectedColumn for column 0, but using the main-key highlight and white.
	 */
	private void toggleSelectedMainColumn(boolean toggleOn) {
		
		int color;
		if (toggleOn) {
			color = R.color.mysymbols_main_key_highlight;
		} else {
			color = R.color.white;
		}
		
		for (int i = 0; i < MY_SYMBOLS_COUNT; i++) {
			adapters[currentViewPagerPosition].updateColor((i*TOTAL_COLUMNS), color);
		}
	}
	
	/**
	 * Colors the cell at previousResourceCellPosition; checking a column calls it to remove the
	 * single-cell cursor.
	 */
	private void toggleResourceCellHighlight(int position, boolean toggleOn) {
		//If checkbox is selected, the method just turns off highlight in case previous position had highlight.
		int color;
		if (toggleOn) {
			color = R.color.mysymbols_cursor_highlight;
		} else {
			color = R.color.mysymbols_background;
		}
		
		adapters[currentViewPagerPosition].updateColor(previousResourceCellPosition, color);
	}
	
	/**
	 * Moves a checked column: up does nothing, down puts the single cursor on row 0 of that column
	 * and unchecks the box, and left or right shift the checked column by one, crossing to the
	 * neighbouring page at the edges.
	 */
	private void scrollResourceColumnHighlight(String scrollDirection) {
		 
		if (scrollDirection.equalsIgnoreCase("up")) {
		} else if (scrollDirection.equalsIgnoreCase("down")) {
			 // The column number doubles as the flat position of that column's row-0 cell, e.g.
			 // column 3 is position 3.
			 previousResourceCellPosition = getCheckboxColumnNumber(previousCheckbox);
			 previousCheckbox.setChecked(false);
		} else if (scrollDirection.equalsIgnoreCase("right")) {
			int currentColNum = getCheckboxColumnNumber(previousCheckbox);
			// Column 6 on the last page is the right edge, so nothing happens.
			if ((currentColNum == MySymbolsEdit.TOTAL_COLUMNS - 1) && 
				(currentViewPagerPosition == MySymbolsEdit.SYMBOL_PAGE_COUNT - 1)) {
				 	
			} else {
				int nextColumnNumber;
				// From column 6 the next page is selected and nextColumnNumber 0 leads to checkbox
				// 1, which is column 1 of the new page.
				if (currentColNum == MySymbolsEdit.TOTAL_COLUMNS - 1) {
					circleIndicator.setCurrentItem(currentViewPagerPosition + 1);
					nextColumnNumber = 0;
				} else {
					previousCheckbox.setChecked(false);
					toggleSelectedColumn(currentColNum, false);
					// Keeps the current column so the +1 below reaches the next one, e.g. 3 gives
					// checkbox 4 and column 4.
					nextColumnNumber = currentColNum;
				}
				String checkBoxName = "composer_checkbox_" + (nextColumnNumber + 1);
				// previousCheckbox is set before checking, so checkedListener sees the same box
				// and does not uncheck it.
				previousCheckbox = (CheckBox) findViewById(getResources().getIdentifier(checkBoxName, "id", getPackageName()));
				previousCheckbox.setChecked(true);			
                toggleSelectedColumn(nextColumnNumber+1, true);
			 } 
		} else if (scrollDirection.equalsIgnoreCase("left")) {
			int currentColNum = getCheckboxColumnNumber(previousCheckbox);
			// Column 1 on page 0 is the left edge, so nothing happens.
			if ((currentColNum == 1) && (currentViewPagerPosition == 0)) {
				 	
			} else {
				int nextColumnNumber;
				if (currentColNum == 1) {
					circleIndicator.setCurrentItem(currentViewPagerPosition - 1);
					// TOTAL_COLUMNS (7) minus 1 gives checkbox 6, the last column of the previous
					// page.
					nextColumnNumber = TOTAL_COLUMNS;
				} else {
					previousCheckbox.setChecked(false);
					toggleSelectedColumn(currentColNum, false);
					nextColumnNumber = currentColNum;
				}
				String checkBoxName = "composer_checkbox_" + (nextColumnNumber - 1);
				previousCheckbox =  (CheckBox) findViewById(getResources().getIdentifier(checkBoxName, "id", getPackageName()));
				previousCheckbox.setChecked(true);
				toggleSelectedColumn(nextColumnNumber-1, true);
			 }
		}		
	}
	
	/**
	 * Moves the single cursor one cell, stepping 7 per row vertically and wrapping horizontally
	 * between column 6 of one page and column 1 of the next.
	 */
	private void scrollResourceCellHighlight(String scrollDirection) {
		// Stays 1 when the direction matches none of the four words, which moves the cursor to row
		// 0, column 1.
		int newResourceCellPosition = 1;
		
		if (scrollDirection.equalsIgnoreCase("up")) {		
			 	// Positions up to 6 are on row 0, so up stops there.
			 	if (previousResourceCellPosition <= 6) {
			 		return;
			 	} else {
			 		newResourceCellPosition = previousResourceCellPosition - TOTAL_COLUMNS;
		     	}
		} else if (scrollDirection.equalsIgnoreCase("down")) {
		 		// Row 9 starts at 63, so 64 to 69 are its candidate cells and down stops there.
		 		if (previousResourceCellPosition >= 64) {
			 		return;
			 	} else {
		     		newResourceCellPosition = previousResourceCellPosition + TOTAL_COLUMNS;
		     	}
		} else if (scrollDirection.equalsIgnoreCase("left")) {
			 	 // (p-1)%7 == 0 means column 1; adding 5 lands on column 6 of the same row on the
			 	 // previous page, e.g. 8 becomes 13.
			 	 if ((previousResourceCellPosition - 1) % TOTAL_COLUMNS == 0) {
			 		if (currentViewPagerPosition <= 0) {
			 			return;
			 		} else {
			 			newResourceCellPosition = previousResourceCellPosition + 5;
			 		    circleIndicator.setCurrentItem(currentViewPagerPosition - 1);
			 		}
			 	 } else {
			 		 newResourceCellPosition = previousResourceCellPosition - 1;
			     }
		} else if (scrollDirection.equalsIgnoreCase("right")){
				// (p+1)%7 == 0 means column 6; subtracting 5 lands on column 1 of the next page,
				// e.g. 13 becomes 8.
				if ((previousResourceCellPosition + 1) % TOTAL_COLUMNS == 0) {
			 		if (currentViewPagerPosition >= MySymbolsEdit.SYMBOL_PAGE_COUNT - 1) {
			 			return;
			 		} else {
			 			newResourceCellPosition = previousResourceCellPosition - 5;
				    	circleIndicator.setCurrentItem(currentViewPagerPosition + 1);
			 		}
				} else {
					newResourceCellPosition = previousResourceCellPosition + 1;
				}
			}
		scrollResourceCell(newResourceCellPosition);
		previousResourceCellPosition = newResourceCellPosition;
	}
	
	/**
	 * Moves the main-cell highlight one row with wrap-around: up adds 7 and goes from 63 back to
	 * 0, and any other direction subtracts 7 and goes from 0 to 63.
	 */
	private void scrollMainCellHighlight(String scrollDirection) {
		int newMainCellPosition;
		
		if (scrollDirection.equalsIgnoreCase("up")) {
		
		 	if (previousMainCellPosition == (MY_SYMBOLS_COUNT * TOTAL_COLUMNS) - TOTAL_COLUMNS) {
		 		newMainCellPosition = 0;
		 	} else {
		 		newMainCellPosition = previousMainCellPosition + TOTAL_COLUMNS;
			}
		} else {	
		
			if (previousMainCellPosition == 0) {
		 		newMainCellPosition = (MY_SYMBOLS_COUNT * TOTAL_COLUMNS) - TOTAL_COLUMNS;
		 	 } else {
		 		newMainCellPosition = previousMainCellPosition - TOTAL_COLUMNS;
		     }
		}
		
		scrollMainResourceCell(newMainCellPosition);
		previousMainCellPosition = newMainCellPosition;
		
	}
	
	/**
	 * Sends one label and one keycode: the candidate under the cursor for the key in the
	 * highlighted row, e.g. main cell 21 uses keyCodes[3].
	 */
	private void updateSingleKeyboardKey( ) {
		String label[] = new String[1];
		int keycode[] = new int[1];
		label[0] = resourceGridLabels[currentViewPagerPosition][previousResourceCellPosition];
		keycode[0] = keyCodes[previousMainCellPosition / TOTAL_COLUMNS];
/**Setting keyboards in main app**/
    	//Arciving data for keyLabel and keyCode
        Intent intent1 = new Intent(TioIMEService.MYSYMS_SERVICE_INTENT);
        intent1.putExtra(MySymbolsEdit.BROADCAST_CODE, BROADCAST_UPDATE_AND_SET_KEYBOARD);
        intent1.putExtra(MySymbolsEdit.BROADCAST_KEYCODE_ARRAY, keycode);
        intent1.putExtra(MySymbolsEdit.BROADCAST_KEYLABEL_ARRAY, label);
        MySymbolsEdit.this.sendBroadcast(intent1);
	}
	
	/**
	 * Sends all ten labels of the shown set together with all ten keycodes.
	 */
	private void updateAllKeyBoardKeys( ) {
		/**Setting keyboards in main app**/
    	//Arciving data for keyLabel and keyCode
        Intent intent1 = new Intent(TioIMEService.MYSYMS_SERVICE_INTENT);
        intent1.putExtra(MySymbolsEdit.BROADCAST_CODE, MySymbolsEdit.BROADCAST_UPDATE_AND_SET_KEYBOARD);
        intent1.putExtra(MySymbolsEdit.BROADCAST_KEYLABEL_ARRAY, MySymbolsEdit.SHIFT_ON ? mainKeylabelsShifted : mainKeylabels);
        intent1.putExtra(MySymbolsEdit.BROADCAST_KEYCODE_ARRAY, keyCodes);
        MySymbolsEdit.this.sendBroadcast(intent1);	
	}
	
	/**
	 * Writes the candidate under the cursor into the shown label set at the highlighted row and
	 * updates that main cell's text on every built page.
	 */
	private void updateSingleMainCellLabel() {
		
		String newText = resourceGridLabels[currentViewPagerPosition][previousResourceCellPosition];
		int mainCellId = previousMainCellPosition;
		
        if (MySymbolsEdit.SHIFT_ON) {
            mainKeylabelsShifted[mainCellId/TOTAL_COLUMNS] = newText;
        } else {
            mainKeylabels[mainCellId/TOTAL_COLUMNS] = newText;
        }
        
        for (int i = 0; i < SYMBOL_PAGE_COUNT; i++) {
            if (adapters[i] != null) {
                adapters[i].updateText(mainCellId, newText);
            }
        }
    }
	
	/**
	 * Copies a candidate column into the shown label set row by row, e.g. column 2 takes positions
	 * 2, 9, 16 and so on.
	 */
	private void updateMainCellsForColumnSelect(int columnNumber) {
		for (int i = 0; i < MY_SYMBOLS_COUNT; i++) {
			int resourcePosition = columnNumber + (i * TOTAL_COLUMNS);
			if (MySymbolsEdit.SHIFT_ON) {
				mainKeylabelsShifted[i] = resourceGridLabels[currentViewPagerPosition][resourcePosition];	
			} else {
				mainKeylabels[i] = resourceGridLabels[currentViewPagerPosition][resourcePosition];
			}
		}
		updateMainCellLabels();
	}
	
	/**
	 * Redraws column 0 on every built page from the set SHIFT_ON selects; pages built later get
	 * the labels from getFullResourceGrid.
	 */
	private void updateMainCellLabels() {
		for (int i = 0; i < MY_SYMBOLS_COUNT; i++) {
			String newText;
	        if (MySymbolsEdit.SHIFT_ON) {
	           	newText = mainKeylabelsShifted[i];
	        } else {
	            newText = mainKeylabels[i];
	        }
	        for (int j = 0; j < SYMBOL_PAGE_COUNT; j++) {
	        	if (adapters[j] != null) {
		            adapters[j].updateText((i*TOTAL_COLUMNS), newText);
		        }	
	        }      
		}
	}
	
	 /**
	  * Flips the shared shift flag, swaps the shift icon and shows the other label set; it sends
	  * nothing, so a toggle received from the service is not echoed back.
	  */
	 private void handleShiftChange() {
		 MySymbolsEdit.SHIFT_ON = !MySymbolsEdit.SHIFT_ON;
		    
	        if (MySymbolsEdit.SHIFT_ON) {
	        	 shiftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_key_ctrl_shift_down));
	        } else {
	        	 shiftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_key_ctrl_shift_up));
	        }
	        
            updateMainCellLabels();
	 }
	 
    /**
     * Handles the on-screen shift key: a local toggle followed by a TOGGLE_SHIFT broadcast to the
     * service.
     */
    public void onShiftButtonClick (View view) {
        /**This method is called when the shift button is clicked on the form**/
    	handleShiftChange();
   	
        //Arciving data for shift state
        Intent intent = new Intent(TioIMEService.MYSYMS_SERVICE_INTENT);
        intent.putExtra(BROADCAST_CODE, BROADCAST_TOGGLE_SHIFT);
        this.sendBroadcast(intent);      
    }
	
    
    /* Highlights or clears a resource column when its checkbox changes. */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        /* Handles checkbox state changes */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	if (isChecked) {
        		// A different box that is still checked is unchecked first; its own callback
        		// clears its column and runs initForm before this column is highlighted.
        		if (previousCheckbox != null && previousCheckbox != (CheckBox)buttonView && previousCheckbox.isChecked()) {
	        		previousCheckbox.setChecked(false);
	        	}
	        	toggleResourceCellHighlight(previousResourceCellPosition, false);
	        	previousCheckbox = (CheckBox) buttonView;
                toggleSelectedColumn(getCheckboxColumnNumber(buttonView), true);
                toggleSelectedMainColumn(true);
        	} else {
        		toggleSelectedColumn(getCheckboxColumnNumber(buttonView), false);
        		toggleSelectedMainColumn(false);
        		// initForm restores the single cursor and main-cell highlights that the column
        		// view had replaced.
        		initForm();
        	}
        }
    };
    
    /**
     * Pager adapter for the symbol grid pages.
     */
    public class ComposerPagerAdapter extends PagerAdapter {

    	public ComposerPagerAdapter() {
            super();
        }
    	
    	@Override
    	public int getCount() {
    		return SYMBOL_PAGE_COUNT;
    	}

    	@Override
        public Object instantiateItem(View collection, int position) {
    		LayoutInflater inflater = (LayoutInflater) collection.getContext()
		      		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View view = inflater.inflate(R.layout.tio_composer_gridview, null);
    		
		    GridView gridView = (GridView)view.findViewById(R.id.gridview_my_symbols);
		    String[] gridTextLabels = getFullResourceGrid(position);
		    adapters[position] = new ComposerCellAdapter(collection.getContext(), position, getCount(), gridTextLabels);
            gridView.setAdapter(adapters[position]);   
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 	            /**
 	             * User clicked on a cell.  This is only for touch screen devices - they can't use the dPad 
 	             * to change position.
 	             */
 	        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
 	        		// Taps in column 0 move the main-cell highlight; all other taps move the
 	        		// candidate cursor.
 	        		if ((position % MySymbolsEdit.TOTAL_COLUMNS) == 0) {
 	        			scrollMainResourceCell(position);
 	        		} else {
 	        	        scrollResourceCell(position);
 	        		}
 	        	}
 	        	
 	        });
            ((ViewPager) collection).addView(view, 0);
            return view;
        }

    	@Override
    	public void destroyItem(View container, int position, Object object) {
    	    ((ViewPager) container).removeView((View) object);
    	}
    	
        @Override
        public void finishUpdate(View arg0) {}
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}

        @Override
        public Parcelable saveState() {
            // Returns null, so no pager state is saved.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {}
        
    }
	
	/* Create a broadcast receiver as an anonymous class. */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing code reads as -1 and falls to the default branch.
			int broadcastReceived = intent.getIntExtra(BROADCAST_CODE, -1);

			switch(broadcastReceived) {
				case BROADCAST_SCROLL_MAIN_CELLS:
					String scrollMainDirection = intent.getStringExtra(BROADCAST_SCROLL_DIRECTION);
					if (!TextUtils.isEmpty(scrollMainDirection)) {
						scrollMainCellHighlight(scrollMainDirection);
					}
					break;
	
				case BROADCAST_SCROLL_RESOURCE_CELLS:
					String scrollResourceDirection = intent.getStringExtra(BROADCAST_SCROLL_DIRECTION);
					if (!TextUtils.isEmpty(scrollResourceDirection)) {
						// With a checked column the direction moves the whole column, otherwise
						// the single cursor.
						if (isEntireColumnSelected()) {
							scrollResourceColumnHighlight(scrollResourceDirection);
						} else {
							scrollResourceCellHighlight(scrollResourceDirection);
						}
					}
					break;
					
				case BROADCAST_SELECT:
			    	// SELECT applies either the checked column to all ten keys or the cursor cell
			    	// to the highlighted key, then tells the service; unchecking afterwards ends
			    	// the column view.
			    	if (isEntireColumnSelected()) {
			    		updateMainCellsForColumnSelect(getCheckboxColumnNumber(previousCheckbox));
			    		updateAllKeyBoardKeys();
			    		previousCheckbox.setChecked(false);
			    	} else {
			    		updateSingleMainCellLabel();
			    		updateSingleKeyboardKey();
			    	}
			    	break;
			    	
				case BROADCAST_TOGGLE_SHIFT:
					handleShiftChange();
					break;
					
				case BROADCAST_SAVE:
					showSaveSymbolsDialog();
					break;
									    	
				case BROADCAST_LOAD:
					MySymbolsEdit.this.showDialog(DIALOG_LOAD_SYMBOLS);
					break;
					
				case BROADCAST_DELETE:
					MySymbolsEdit.this.showDialog(DIALOG_DELETE_SYMBOLS);
					break;
					
				default: //unknown broadcast
					Log.d(LOG_TAG, "MySymbolsEdit received unknown broadcast code from TioIMEService");
					break;
			}
		}
	};   
}
