/*
 * Shows a settings-import dialog preference that lists the .tio files at the root of external
 * storage, with their extension hidden, and imports the one the user checks. onBindDialogView
 * builds the single-choice list and its adapter. showDialog disables the import button, and the
 * item click listener enables it once a row is checked. onDialogClosed passes the checked file's
 * path and the TioIMESettings object given through setSettingsParent to FileUtilities, and reports
 * success or any exception with a long toast.
 */
package com.evvivel.inputmethod.tio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Custom dialog to list all .tio files in the root of the sdcard.
 *
 */
public class PreferencesImportDialog extends DialogPreference {
    private ListView mFileList;
    private LayoutInflater mInflater;
    /**
     * Passed to the import in onDialogClosed; it stays null unless setSettingsParent is called
     * before the dialog closes.
     */
    private TioIMESettings mSettingsParent;
    protected Resources mResources;

    public PreferencesImportDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        mResources = context.getResources();

        setDialogTitle(R.string.import_settings);
        setDialogMessage(R.string.import_settings_summary);
        setDialogLayoutResource(R.layout.import_file_dialog);

        setPositiveButtonText(R.string.import_button);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        mInflater = LayoutInflater.from(getContext());
        mFileList = (ListView) view.findViewById(R.id.file_list);
        // Single-choice mode makes the list track the checked row, which the click listener and
        // onDialogClosed read back.
        mFileList.setItemsCanFocus(false);
        mFileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Button b;
                // Enables import when a row is checked and disables it when the checked position
                // is INVALID_POSITION.
                if (mFileList.getCheckedItemPosition() != AdapterView.INVALID_POSITION) {
                    Dialog dialog = getDialog();
                    if (dialog instanceof AlertDialog) {
                        AlertDialog d = (AlertDialog) dialog;
                        b = d.getButton(DialogInterface.BUTTON_POSITIVE);
                        b.setEnabled(true);
                    }
                } else {
                    Dialog dialog = getDialog();
                    if (dialog instanceof AlertDialog) {
                        AlertDialog d = (AlertDialog) dialog;
                        b = d.getButton(DialogInterface.BUTTON_POSITIVE);
                        b.setEnabled(false);
                    }
                }
            }
        });

        File root = Environment.getExternalStorageDirectory();
        // Keeps only names ending in .tio, so getView can always find that suffix to strip.
        File[] list = root.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".tio");
            }
        });
        // listFiles returns null when the storage cannot be read
        if (list == null) {
            list = new File[0];
        }
        // An empty array gives an empty list, so the import button stays disabled because there is
        // nothing to check.
        mFileList.setAdapter(new ArrayAdapter<File>(getContext(),
                android.R.layout.simple_list_item_checked, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row;
                // Reuses a recycled row when one is offered and inflates a new checked row
                // otherwise.
                if (convertView == null) {
                    row = mInflater.inflate(android.R.layout.simple_list_item_checked, null);  
                } else {
                    row = convertView;
                }

                TextView view = (TextView) row.findViewById(android.R.id.text1);
                String name = getItem(position).getName();
                // Cuts at the last ".tio", so "backup.tio" shows as "backup".
                name = name.substring(0, name.lastIndexOf(".tio"));
                view.setText(name);
                return row;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // The import button is enabled only after a row is checked, so the checked position
            // names the file to read.
            File file = (File) mFileList.getItemAtPosition(mFileList.getCheckedItemPosition());
            try {
                FileUtilities.importSettings(getContext(), mSettingsParent,
                        file.getAbsolutePath());

                Toast toast = Toast.makeText(getContext(), R.string.import_success, Toast.LENGTH_LONG);
                toast.show();
            } catch (Exception e) {
                Toast toast = Toast.makeText(getContext(), R.string.import_failed, Toast.LENGTH_LONG);
                toast.show();

                // TODO: log exception
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        // The import button starts disabled because no row is checked when the dialog opens.
        super.showDialog(state);
        // disable OK button by default
        Button b;
        Dialog dialog = getDialog();
        if (dialog instanceof AlertDialog) {
            AlertDialog d = (AlertDialog) dialog;
            b = d.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setEnabled(false);
        }
    }

    public void setSettingsParent(TioIMESettings parent) {
        mSettingsParent = parent;
    }
}
