/*
 * Shows the end user license agreement once for each app version and, on acceptance, hands off to
 * the welcome flow or, on refusal, shuts the input method down. Acceptance is stored in the
 * private "eula" preferences under a key ending in the package version code. The show() method
 * builds the dialog, fills it from an asset, and attaches it to the keyboard view's window. The
 * accept and refuse paths are shared by the buttons, the cancel listener and the already-accepted
 * case.
 */
package com.evvivel.inputmethod.tio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/*
 * EULA = End User License Agreement
 */
class EulaDialog extends TioDialog {
	private static final String ASSET_EULA = "EULA";
	private static final String PREFERENCES_EULA = "eula";
	/**
	 * Key prefix; the version code is appended, e.g. "eula.accepted.12", so a new version code
	 * asks for acceptance again.
	 */
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted.";

	private final TioHandler mHandler;

	EulaDialog(TioIMEService context, TioHandler handler) {
		super(context);
		mHandler = handler;
	}

	/**
	 * Returns true only when this version was already accepted, after running accept() at once;
	 * when the dialog is built or shown it returns false, and the user's later choice is handled
	 * by the listeners.
	 */
	boolean show() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		final int versionCode = packageInfo.versionCode;
		final SharedPreferences preferences = mContext
				.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);

		boolean result = false;
		if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED + versionCode,
				false)) {

			// An existing dialog is reused; the dismiss listener below clears mDialog, so the next
			// call after a dismissal builds a fresh one.
			if (mDialog == null) {
				final LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				final View layout = inflater
						.inflate(R.layout.eula_dialog, null);

				final TextView text = (TextView) layout.findViewById(R.id.text);
				text.setText(readEula());

				final AlertDialog.Builder builder = new AlertDialog.Builder(
						mContext);
				builder.setView(layout);
				builder.setTitle(R.string.eula_title);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.eula_accept,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The flag is written with commit() before accept() runs, so the
								// acceptance is already on disk when the welcome flow starts.
								preferences
										.edit()
										.putBoolean(
												PREFERENCE_EULA_ACCEPTED
														+ versionCode, true)
										.commit();
								accept();
							}
						});

				builder.setNegativeButton(R.string.eula_refuse,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								refuse();
							}
						});

				// With setCancelable(true), the back key cancels the dialog, and that is handled
				// exactly like pressing the refuse button.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						refuse();
					}
				});

				mDialog = builder.create();
				mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mDialog = null;
					}
				});
			}

			// The dialog borrows the keyboard view's window token and panel type so it can appear
			// from the service; with no keyboard view it is built but not shown, and the call
			// still returns false.
			if (getKeyboard() != null) {
				final Window window = mDialog.getWindow();
				final WindowManager.LayoutParams lp = window.getAttributes();
				lp.token = getKeyboard().getWindowToken();
				lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
				window.setAttributes(lp);
				mDialog.show();
			}
		} else {
			accept();
			result = true;
		}

		return result;
	}

	private void accept() {
		// The welcome is posted through the handler rather than shown here, and only when the
		// show-welcome setting is on.
		if (TioIMESettings.getShowWelcome(mContext)) {
			mHandler.postShowWelcome();
		}
	}

	private void refuse() {
		// Hides the input window, lets the keyboard view close, then stops the service, in that
		// order.
		mDialogsOwner.requestHideSelf(0);
		getKeyboard().closing();
		mDialogsOwner.stopSelf();
	}

	/**
	 * Joins the asset's lines with '\n' whatever their original line endings; if the asset cannot
	 * be opened or read, the dialog text is empty.
	 */
	private CharSequence readEula() {
		BufferedReader in = null;
		try {
			in = new BufferedReader(
					new InputStreamReader(mContext.getAssets().open(ASSET_EULA)));
			String line;
			final StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) {
				buffer.append(line).append('\n');
			}
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			closeStream(in);
		}
	}

	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}
}
