/*
 * Shows a settings-export dialog preference that asks for a file name, keeps '/' out of it and
 * writes the settings to a .tio file at the root of external storage. onBindDialogView wires the
 * name field, and both showDialog and a text watcher keep the export button enabled only while the
 * name is non-empty. onDialogClosed builds the full path, asks before overwriting an existing file
 * and hands the path to performExport. performExport delegates the write to FileUtilities and
 * reports success, or an IOException, with a long toast.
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Custom dialog to ask for a filename, then write out the settings.
 *
 */
public class PreferencesExportDialog extends DialogPreference {
    /**
     * Name field from the dialog layout; it is set anew in each onBindDialogView and read by the
     * watcher, by showDialog and by onDialogClosed.
     */
    private EditText mFileName;

    protected Resources mResources;

    /**
     * Sets the title, message, layout and button texts once; DialogPreference builds the dialog
     * itself later, on each show.
     */
    public PreferencesExportDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        mResources = context.getResources();


        setDialogTitle(R.string.export_settings);
        setDialogMessage(R.string.export_settings_summary);
        setDialogLayoutResource(R.layout.filename_dialog);

        setPositiveButtonText(R.string.export_button);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        mFileName = (EditText) view.findViewById(R.id.filename);

        // The following code exclude / from input
        InputFilter filter = new InputFilter() {
          // Returns null, which keeps the typed text unchanged, when the inserted range has no
          // '/'; otherwise it returns a copy without them. For example, inserting "a/b" copies "a"
          // on reaching the slash, skips the slash, appends "b" and returns "ab"; inserting "/"
          // alone gives the empty string.
          public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
          {
            String filtered = null;
            for (int i=start; i<end; i++) {
              if (source.charAt(i) == '/') {
                // The first slash starts the copy with everything before it, or with an empty
                // string if the slash comes first.
                if (filtered == null) {
                  if (i > start) {
                    char[] temp = new char[i-start];
                    TextUtils.getChars(source, start, i, temp, 0);
                    filtered = new String(temp);
                  } else {
                    filtered = new String();
                  }
                }
              } else {
                // Characters before the first slash need no appending here, because the prefix
                // taken at the first slash already holds them.
                if (filtered != null) {
                  filtered += source.charAt(i);
                }
              }
            }
            return filtered;
          }
        };
        // Appends to the filters the layout already set rather than replacing them, so any length
        // or other filter on the field stays in force.
        ArrayList<InputFilter>filters=new ArrayList<InputFilter>(Arrays.asList(mFileName.getFilters()));
        filters.add(filter);
        InputFilter[] filtersArray=new InputFilter[filters.size()];
        InputFilter[] outputFilters=filters.toArray(filtersArray);
        mFileName.setFilters(outputFilters);
        mFileName.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable arg0) {
                
            }

            public void beforeTextChanged(CharSequence arg0, int arg1,
                    int arg2, int arg3) {
                
            }

            // Runs on every edit and enables the export button only while the field holds at least
            // one character; the instanceof check skips the case where no AlertDialog is showing.
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
                Button b;
                Dialog dialog = getDialog();
                if (dialog instanceof AlertDialog) {
                    AlertDialog d = (AlertDialog) dialog;
                    b = d.getButton(DialogInterface.BUTTON_POSITIVE);
                    b.setEnabled(mFileName.getText().length() > 0);
                }
            }
            
        });
    }

    @Override
    protected void showDialog(Bundle state) {
        // super.showDialog builds the dialog and binds its view, so mFileName is set before the
        // next lines read it.
        super.showDialog(state);
        // The export button starts as the name watcher would set it: disabled while it is empty.
        if (getDialog() instanceof AlertDialog)
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(mFileName.getText().length() > 0);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Only the export button writes anything; Cancel or any other dismissal leaves storage
        // untouched.
        if (positiveResult) {
            String filename = mFileName.getText().toString();
            // Adds the extension unless it is already there: "backup" becomes "backup.tio", while
            // "backup.tio" stays as typed.
            if (!filename.endsWith(".tio")) {
                filename += ".tio";
            }
            // The name is resolved against the external storage root, which is the same directory
            // the import dialog lists.
            filename = Environment.getExternalStorageDirectory().getPath() + "/" + filename;

            File file = new File(filename);
            // An existing file is overwritten only after a second, non-cancelable confirmation
            // whose Cancel closes the prompt without exporting; finalFilename exists because the
            // anonymous listener needs an effectively final copy.
            if (file.exists()) {
                final String finalFilename = filename;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.confirm_overwrite)
                       .setCancelable(false)
                       .setPositiveButton(R.string.overwrite,
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                       performExport(finalFilename);
                                   }
                               })
                       .setNegativeButton(R.string.cancel,
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                       dialog.cancel();
                                   }
                               });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                performExport(filename);
            }
        }
    }

    /**
     * Try to export settings to the file.
     * @param filename The file to write to.
     */
    private void performExport(String filename) {
        // Both outcomes end in a long toast; only IOException is caught, so any other exception
        // from the export propagates to the caller.
        try {
            FileUtilities.exportSettings(getContext(), filename);

            Context context = getContext();
            CharSequence text = context.getText(R.string.export_success);
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
        catch (IOException e) {
            Context context = getContext();
            CharSequence text = context.getText(R.string.export_failed);
            int duration = Toast.LENGTH_LONG;
            
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
    }
}
