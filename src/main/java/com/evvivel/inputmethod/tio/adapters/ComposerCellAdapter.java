/*
 * Supplies a grid with one TextView per label. Each view is built on the first getView call for
 * its position, cached in an array that runs parallel to the labels, and returned on every later
 * call, so convertView is never used. Callers then restyle or relabel a cell by position, which
 * refreshes the grid, and can query whether a cell is shown and where it sits. These queries
 * return false or -1 until getView has built that cell.
 */
package com.evvivel.inputmethod.tio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvivel.inputmethod.tio.R;

public class ComposerCellAdapter extends BaseAdapter {

    /**
     * Cell texts; their count fixes the number of cells and the size of the view cache.
     */
    private String[] labels;
    private Context context;
    /**
     * Views cached by position; an entry stays null until getView first asks for that position.
     */
    private TextView[] gridCells;

        // Constructor
    public ComposerCellAdapter(Context c, int currentPage, int number_of_pages, String[] cellText) {
        context = c;
        labels = cellText;
        gridCells = new TextView[labels.length];
    }

        /**
         * Returns the cached view, or null if it is not built yet; a position outside the label
         * range throws.
         */
        public Object getItem(int position) {
        	return gridCells[position];
        }

        public int getCount() {
        return labels.length;
        }

        public long getItemId(int position) {
        return 0;
        }

        // creates the TextView for an item once and reuses it afterwards
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            boolean isNew = (gridCells[position] == null);
            
            if (isNew) {
            	gridCells[position] = new TextView(context);
            	textView = gridCells[position];
            	textView.setText(labels[position]);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(22);
            	// Position 0 is tested before the modulo rule, so it gets the main-key highlight
            	// even though 0%7 is 0; positions 7, 14, 21 and so on get a white background with
            	// black text.
            	if (position == 0){
            		textView.setBackgroundColor(context.getResources().getColor(R.color.mysymbols_main_key_highlight));
            		textView.setTextColor(Color.BLACK);
            	}else if (position == 1){
            		textView.setBackgroundColor(context.getResources().getColor(R.color.mysymbols_cursor_highlight));
            	}else if (position%7 == 0){
            		textView.setBackgroundColor(Color.WHITE);
            		textView.setTextColor(Color.BLACK);
            	}else{
            		textView.setTextColor(Color.WHITE);
            	}
            } else {
            	textView = gridCells[position];
            }
            return textView;
        }
        
        /**
         * color is a color resource id that is resolved through the context; a cell that is not
         * built yet is left alone.
         */
        public void updateColor(int position, int color){
        	TextView gridCell = (TextView) getItem(position);
        	if (gridCell!=null){
        		gridCell.setBackgroundColor(context.getResources().getColor(color)); 
        		notifyDataSetChanged();
        	}
        }

        public void updateText(int position, String text){
        	TextView gridCell = (TextView) getItem(position);
        	if (gridCell!=null){
        		gridCell.setText(text); 
        		notifyDataSetChanged();
        	}
        }
     
        public boolean isGridCellShown(int position){
        	boolean isShown = false;
        	TextView gridCell = (TextView) getItem(position);
        	if (gridCell!=null){
        		isShown = gridCell.isShown();
        	}
        	
        	return isShown;
        }
        
        public int getGridCellTop(int position){
        	int top = -1;
        	TextView gridCell = (TextView) getItem(position);
        	if (gridCell!=null){
        		top = gridCell.getTop();
        	}
        	
        	return top;
        }
        
        /**
         * Derived from layout bounds, so top 40 and bottom 100 give 60; -1 means the cell has not
         * been built.
         */
        public int getGridCellHeight(int position){
        	int height = -1;
        	TextView gridCell = (TextView) getItem(position);
        	if (gridCell!=null){
        		height = gridCell.getBottom() - gridCell.getTop();
        	}
        	
        	return height;
        }
        

        
}
