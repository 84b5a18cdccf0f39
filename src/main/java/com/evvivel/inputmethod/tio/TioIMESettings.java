/*
 * Runs the input method's settings screen and holds the static helpers that read and write its
 * options in the default SharedPreferences. onCreate picks a tablet or phone preference layout
 * from the screen diagonal, which is cached in static fields, and hooks click listeners that open
 * confirmation dialogs. A confirmed dialog posts a message to mHandler. The handler starts a
 * contact loader, a dictionary download or an update check on a worker thread, then drives one
 * shared progress dialog from the progress and completion messages those workers post back. The
 * static getters fall back to the constants declared here when a key is absent, and several of
 * them choose a key from split and portrait flags. Importing settings first writes the defaults
 * with resetPrefs and then applies the values parsed from XML.
 */
package com.evvivel.inputmethod.tio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Settings activity of the Tio input method, also holding the static
 * accessors for its preferences.
 */
public class TioIMESettings extends PreferenceActivity
        implements OnSharedPreferenceChangeListener {

    /**
     * isTablet() tests the cached diagonal against this value, so a 7.0 inch screen counts as a
     * tablet and a 5.5 inch one does not.
     */
    private final static double TABLET_MIN_SCREEN_INCH_SIZE = 6.0;
	private static final String OPT_EXPORT_SETTINGS_KEY = "export_settings";
	private static final String OPT_IMPORT_SETTINGS_KEY = "import_settings";
	/**
	 * The keyboard mode is stored as a string, not an int. isHWKeyboardMode treats "0" and "1" as
	 * hardware modes, and "2" is the software mode that serves as the default.
	 */
	public static final  String OPT_KEYBOARD_MODE_KEY = "keyboard_mode";
	public static final  String OPT_KEYBOARD_MODE_HW_KEYSTICK = "0";
	public static final  String OPT_KEYBOARD_MODE_HW_TIO = "1";
	public static final  String OPT_KEYBOARD_MODE_SW = "2";

    /**
* Default keyboard mode.
*/
public static final  String OPT_KEYBOARD_MODE_DEF = OPT_KEYBOARD_MODE_SW;
    /**
     * Boolean read by isFlicksLayoutLine and reset to true by resetPrefs.
     */
    public static final String OPT_FLICKS_LAYOUT_LINE_KEY = "flicks_layout_line";
    private static final boolean OPT_FLICKS_LAYOUT_LINE_DEF = true;
    public static final String OPT_SQUIGGLE_LONG_PRESS_KEY = "squiggle_long_press";
    /**
     * This option is stored as a string and parsed back to one of the int values below by
     * getSquiggleCtrlIconsMode, so any stored value must be a decimal number.
     */
    public static final String OPT_SQUIGGLE_CTRL_ICONS_KEY = "squiggle_ctrl_icons";
    public static final int OPT_SQUIGGLE_CTRL_ICONS_DEF = 0;
    public static final int OPT_SQUIGGLE_CTRL_ICONS_VISIBLE = 0;
    public static final int OPT_SQUIGGLE_CTRL_ICONS_VISIBLE_BOT = 2;
    public static final int OPT_SQUIGGLE_CTRL_ICONS_HIDDEN = 1;
    /**
     * Unlike the control-icons option, the center-line icons mode is stored directly as an int
     * through putInt and getInt.
     */
    public static final String OPT_SQUIGGLE_CNTR_ICONS_KEY = "squiggle_cntr_icons";
    public static final int OPT_SQUIGGLE_CNTR_ICONS_DEF = 0;
    public static final int OPT_SQUIGGLE_CNTR_ICONS_TOP = 0;
    public static final int OPT_SQUIGGLE_CNTR_ICONS_CENTER = 1;
    public static final int OPT_SQUIGGLE_CNTR_ICONS_BOTTOM = 2;
    /**
     * Colours in this class are stored as packed int colour values with putInt and read back with
     * getInt.
     */
    public static final int OPT_SQUIGGLE_CNTR_FONT_COLOR_DEF = 0xff000000;
    public static final String OPT_SQUIGGLE_CNTR_FONT_COLOR_KEY = "squiggle_cntr_font_color";
    /**
     * Fading time is an int, written by setSquiggleTraceFadingTime and by resetPrefs.
     */
    public static final String OPT_SQUIGGLE_TRACE_FADING_TIME_KEY = "squiggle_trace_fading";
    public static final int OPT_SQUIGGLE_TRACE_FADING_TIME_DEF = 5;
    public static final int OPT_SQUIGGLE_TRACE_COLOR_DEF = 0xff00bec6;
    public static final String OPT_SQUIGGLE_TRACE_COLOR_KEY = "squiggle_trace_color";
    public static final int OPT_SQUIGGLE_TRACE_DOTS_COLOR_DEF = 0xff000000;
    public static final String OPT_SQUIGGLE_TRACE_DOTS_COLOR_KEY = "squiggle_trace_dots_color";
    public static final String OPT_SQUIGGLE_TRACE_SHOW_DOTS_KEY = "squiggle_trace_show_dots";
    public static final boolean OPT_SQUIGGLE_TRACE_SHOW_DOTS_DEF = false;
    private static final boolean OPT_SQUIGGLE_LONG_PRESS_DEF = false;
    /**
     * Each scale key starts with "scale_", which is the test isKeyboardScaleChanged applies. A new
     * key needs that prefix to be detected as a layout scale change.
     */
    private static final float OPT_SCALE_LANDSCAPE_HOR_DEF = 1.0f;
    public static final String OPT_SCALE_LANDSCAPE_HOR = "scale_land_hor";
    private static final float OPT_SCALE_LANDSCAPE_VERT_DEF = 0.5f;
    public static final String OPT_SCALE_LANDSCAPE_VERT = "scale_land_vert";
    private static final float OPT_SCALE_LANDSCAPE_PAD_DEF = 0.0f;
    public static final String OPT_SCALE_LANDSCAPE_PAD = "scale_land_pad";
    private static final float OPT_SCALE_LANDSCAPE_SQUIGGLE_DEF = 1.0f;
    public static final String OPT_SCALE_LANDSCAPE_SQUIGGLE = "scale_land_squiggle";
    private static final float OPT_SCALE_PORTRAIT_HOR_DEF = 1.0f;
    public static final String OPT_SCALE_PORTRAIT_HOR = "scale_portrait_hor";
    private static final float OPT_SCALE_PORTRAIT_VERT_DEF = 0.5f;
    public static final String OPT_SCALE_PORTRAIT_VERT = "scale_portrait_vert";
    private static final float OPT_SCALE_PORTRAIT_PAD_DEF = 0.0f;
    public static final String OPT_SCALE_PORTRAIT_PAD = "scale_portrait_pad";
    private static final float OPT_SCALE_PORTRAIT_SQUIGGLE_DEF = 1.0f;
    public static final String OPT_SCALE_PORTRAIT_SQUIGGLE = "scale_portrait_squiggle";
    /**
     * Holds the minimum gesture movement length. A stored value equal to
     * OPT_KEY_GESTURE_UNUSED_DEF is treated as unset and is replaced by the device default.
     */
    public static final String OPT_KEY_GESTURE_SENSITIVITY = "flicks_sensitivity";
    public static final String OPT_ACTIVATE_KEYBOARD_KEY = "keyboard_activation";
    public static final String OPT_SQUIGGLE_TRACE_KEY = "squiggle_trace";
    public static final boolean OPT_SQUIGGLE_TRACE_DEF = true;
    private static final String OPT_WORD_JUMP = "wordjump";
	/**
	 * Clicking this preference asks for confirmation and then posts MSG_CHECK_UPDATES.
	 */
	private static final String OPT_CHECK_UPDATES_KEY = "check_updates";

	/**
* Default value of the reset_dictionary setting.
*/
public static final String OPT_RESET_DICTIONARY_KEY_DEF = "0";

	/**
	 * resetDictionary writes this value to mark a pending reset. consumeResetDictionaryRequest and
	 * getResetDict compare against it.
	 */
	private static final String OPT_RESET_DICTIONARY_KEY_ON = "1";

	/**
	 * getGrayOut returns true only when the stored password mode equals this string. It is also
	 * the value resetPrefs restores.
	 */
	private static final String OPT_PASSWORD_MODE_KEY_GRAYOUT = "0";

    /**
     * Import skips this key, so importing a settings file never triggers a dictionary reset.
     */
    public static final String OPT_RESET_DICTIONARY_KEY = "reset_dictionary";

	/**
	 * The value is a percentage scale of the system long-press timeout, not a time. The default of
	 * 100 leaves the system timeout unchanged.
	 */
	private static final String OPT_KEYS_LONG_PRESS_TIMEOUT = "key_longpress_timeout";

	private static final String OPT_KEYS_AMBIGUITY_ALERT = "Ambiguity_Alert_Sensitivity";

	/**
	 * Marker value that getGestureSensitivity treats as an unset gesture sensitivity.
	 */
	public static final int OPT_KEY_GESTURE_UNUSED_DEF = 9;

	private static final int OPT_KEYS_LONG_PRESS_TIMEOUT_DEF = 100;

	private static final int OPT_KEYS_AMBIGUITY_ALERT_DEF = 50;

	private static final int OPT_KEY_FONT_SIZE_DEF = 16;

	private static final boolean OPT_SHOW_WELCOME_DEF = true;

	private static final boolean OPT_WORD_JUMP_DEF = false;

	private static final boolean OPT_KEY_PREVIEW_KEY_DEF = true;

	 private static final boolean OPT_KEY_LANDSCAPE_FULL_SCREEN_DEF = true;

	private static final boolean OPT_KEY_SOUND_KEY_DEF = true;

	private static final boolean OPT_KEY_VIBRATE_KEY_DEF = false;

	private static final boolean OPT_AUTO_COMPLETE_KEY_DEF = true; 

	private static final boolean OPT_MULTI_TOUCH_KEY_DEF = false;

	/*
	 * Messages START
	 */
	private static final int MSG_RESET_DICTIONARY = 0;

    /**
* Load the contacts command message.
*/
    public static final int MSG_LOAD_CONTACTS = 1;

	/**
	 * One above MSG_LOAD_CONTACTS; the later codes each add one, so every message code stays
	 * distinct as long as this chain is kept.
	 */
	public static final int MSG_LOAD_CONTACTS_PROGRESS = MSG_LOAD_CONTACTS + 1;

	/**
	 * Sent by the contact loader with the item count in the "max" bundle entry. The handler resets
	 * its counter when this arrives.
	 */
	public static final int MSG_LOAD_CONTACTS_SET_MAX = MSG_LOAD_CONTACTS_PROGRESS + 1;

	public static final int MSG_LOAD_CANCEL = MSG_LOAD_CONTACTS_SET_MAX + 1;

	public static final int MSG_LOAD_CONTACTS_COMPLETE = MSG_LOAD_CANCEL + 1;

	public static final int MSG_NO_CONTACTS_TO_LOAD = MSG_LOAD_CONTACTS_COMPLETE + 1;
	public static final int MSG_DOWNLOAD_START = MSG_NO_CONTACTS_TO_LOAD + 1;
	/**
	 * The download and install phases share a single progress bar, because the handler maps them
	 * to 0 to 50 and 50 to 100.
	 */
	public static final int MSG_INSTALL_START = MSG_DOWNLOAD_START + 1;

	public static final int MSG_INSTALL_COMPLETE = MSG_INSTALL_START + 1;
	public static final int MSG_DOWNLOAD_CANCEL = MSG_INSTALL_COMPLETE + 1;
	public static final int MSG_CHECK_UPDATES = MSG_DOWNLOAD_CANCEL + 1;
	public static final int MSG_CHECK_UPDATES_CANCEL = MSG_CHECK_UPDATES + 1;
	public static final int MSG_CHECK_UPDATES_COMPLETE = MSG_CHECK_UPDATES_CANCEL + 1;
	/**
	 * Both progress codes carry a "progress" double, and the handler halves it before placing it
	 * on the bar.
	 */
	public static final int MSG_DOWNLOAD_PROGRESS = MSG_CHECK_UPDATES_COMPLETE + 1;
	public static final int MSG_INSTALL_PROGRESS = MSG_DOWNLOAD_PROGRESS + 1;
	/*
	 * Messages END
	 */

	public static final String OPT_SHOW_WELCOME_KEY = "key_show_welcome";
	/**
	 * Clicking this preference asks for confirmation and then posts MSG_LOAD_CONTACTS.
	 */
	public static final String OPT_LOAD_CONTACTS_KEY = "load_contacts";

	/**
* Key of the auto-completion setting.
*/
    public static final String OPT_AUTO_COMPLETE_KEY = "auto_complete";

	/**
	 * The string value "0" means gray out. Other values make getGrayOut return false.
	 */
	public static final String OPT_PASSWORD_MODE_KEY = "password_mode";

	public static final String OPT_KEY_SOUND_KEY = "key_sound";

	public static final String OPT_KEY_VIBRATE_KEY = "key_vibrate";

	public static final String OPT_KEY_PREVIEW_KEY = "key_preview";

	public static final String OPT_MULTI_TOUCH_KEY = "multi_touch";

	public static final String OPT_KEY_FONT_SIZE_KEY = "key_fontsize";

	public static final String OPT_KEYS_LONG_PRESS_INDICATORS_KEY = "keys_long_press_indicators";

	/**
	 * Fallback used by getKeysLongPressIndicators. resetPrefs does not write this key.
	 */
	private static final boolean OPT_KEYS_LONG_PRESS_INDICATORS_DEF = true;

	public static final String OPT_KEY_LANDSCAPE_SPLIT_KEY = "landscape_key_split";

	/**
	 * resetPrefs writes true instead of this default when the cached screen size is below the
	 * tablet threshold.
	 */
	private static final boolean OPT_KEY_LANDSCAPE_SPLIT_DEF = false;

	public static final String OPT_KEY_LANDSCAPE_FULL_SCREEN_KEY = "landscape_full_screen";

	public static final String OPT_KEY_PORTRAIT_SPLIT_KEY = "portrait_key_split";

	private static final boolean OPT_KEY_PORTRAIT_SPLIT_DEF = false;

	/**
	 * One default shared by the main, number and symbol background colour keys, both in the
	 * getters and in resetPrefs.
	 */
	private static final int OPT_BACKGROUND_COLOR_DEF = 0xff0b3d52;

	public static final String OPT_SCALE_LANDSCAPE_SPLIT_HOR = "scale_land_split_hor";

	private static final float OPT_SCALE_LANDSCAPE_SPLIT_HOR_DEF = 0.5f;

	public static final String OPT_SCALE_LANDSCAPE_SPLIT_VERT = "scale_land_split_vert";

	private static final float OPT_SCALE_LANDSCAPE_SPLIT_VERT_DEF = 0.5f;

	public static final String OPT_SCALE_LANDSCAPE_SPLIT_PAD = "scale_land_split_pad";

	private static final float OPT_SCALE_LANDSCAPE_SPLIT_PAD_DEF = 0.0f;

	public static final String OPT_SCALE_PORTRAIT_SPLIT_PAD = "scale_portrait_split_pad";

	private static final float OPT_SCALE_PORTRAIT_SPLIT_PAD_DEF = 0.0f;

	public static final String OPT_SCALE_PORTRAIT_SPLIT_HOR = "scale_portrait_split_hor";

	private static final float OPT_SCALE_PORTRAIT_SPLIT_HOR_DEF = 0.5f;

	public static final String OPT_SCALE_PORTRAIT_SPLIT_VERT = "scale_portrait_split_vert";

	private static final float OPT_SCALE_PORTRAIT_SPLIT_VERT_DEF = 0.5f;

	public static final String OPT_SCALE_PORTRAIT_SPLIT_SIZE = "scale_portrait_split_size";

	private static final float OPT_SCALE_PORTRAIT_SPLIT_SIZE_DEF = 1f;

	public static final String OPT_SCALE_LANDSCAPE_SPLIT_SIZE = "scale_land_split_size";

	private static final float OPT_SCALE_LANDSCAPE_SPLIT_SIZE_DEF = 1f;

	public static final String OPT_BACKGROUND_COLOR = "background_color";

    public static final String OPT_BACKGROUND_COLOR_NUMBER = "background_color_number";
    public static final String OPT_BACKGROUND_COLOR_SYMBOL = "background_color_symbol";

	/**
	 * Key of the category that onCreate looks up as mCategoryKeyboardOptions.
	 */
	public static final String CAT_KEYBOARD_OPTIONS_KEY = "keyboard_options"; 

	/**
	 * Worker threads created by mHandler when their start message arrives. Cancelling one calls
	 * setState(0) on it.
	 */
	private ContactLoader mProgressThread;
	private DictionaryLoader mDownloadThread;
	private UpdateChecker mCheckThread;
	/**
	 * A single dialog field is reused by all three flows. Each start message replaces it, and
	 * later progress or completion messages act on whichever dialog was created last.
	 */
	private ProgressDialog mProgressDialog;
	private PreferenceCategory mCategoryKeyboardOptions;
	/**
	 * These preference fields are filled by key lookups in onCreate.
	 */
	private Preference mPreferenceKeyboardMode;
	private Preference mPreferenceKeyPreview;

	private Preference mPreferenceKeySound;

	private Preference mPreferenceKeyVibrate;

	private Preference mPreferenceActivateKeyboard;
	private Preference mPreferenceLandscapeSplit;
	private Preference mPreferencePortraitSplit;

	/**
	 * Cleared when a download or update check starts and set by MSG_DOWNLOAD_CANCEL.
	 * MSG_INSTALL_COMPLETE reads it to show a cancel toast instead of a result dialog.
	 */
	private boolean downloadCancelled;

	private String[] mKeyboardModes;
	/**
	 * Static cache shared by every caller in the process and filled lazily by initDisplayMetrics.
	 * The Double is unboxed for the comparisons with 0 and with the tablet threshold.
	 */
	private static Double mScreenSizeInInches = 0.0;
	private static DisplayMetrics mDisplayMetrics = null;

	/**
	 * Loads the cache if needed and returns the diagonal in inches.
	 */
	public static double getDisplaySizeInInches(Context context) {
		initDisplayMetrics(context);
		return mScreenSizeInInches;
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		initDisplayMetrics(context);
		return mDisplayMetrics;
	}

	/**
	 * Loads the cache before testing it, unlike the no-argument overload.
	 */
	public static boolean isTablet(Context context) {
		initDisplayMetrics(context);
		return isTablet();
	}

	/**
	 * Reads the cache without loading it. Until some caller with a Context has filled it, the size
	 * is 0.0 and this returns false. resetPrefs and initSettings depend on that earlier call.
	 */
	private static boolean isTablet() {
		return ! (mScreenSizeInInches < TABLET_MIN_SCREEN_INCH_SIZE);
	}

	/**
	 * Recomputes when the metrics object is missing or the size is still 0, so a computed diagonal
	 * is reused by all later calls.
	 */
	public static void initDisplayMetrics(Context context) {
		if(mDisplayMetrics == null || mScreenSizeInInches == 0) {
			mDisplayMetrics = new DisplayMetrics();
			WindowManager window =
				(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			// Fills the metrics from the default display of the window manager obtained through
			// the given context.
			window.getDefaultDisplay().getMetrics(mDisplayMetrics);

			// Calculate how many inches is the screen
			double x = Math.pow(mDisplayMetrics.widthPixels/mDisplayMetrics.xdpi, 2);
			double y = Math.pow(mDisplayMetrics.heightPixels/mDisplayMetrics.ydpi, 2);
			// Pixels divided by dots per inch gives inches per side, and the diagonal follows from
			// Pythagoras. For example, 1080 by 1920 pixels at 480 dpi gives 2.25 and 4.0 inches,
			// and sqrt(5.0625 + 16) is about 4.59, which is below the tablet threshold.
			mScreenSizeInInches = Math.sqrt(x+y);
		}
	}

	/**
	 * Built with the no-argument constructor, so it handles messages on the thread that created
	 * the activity. Workers post to it and all dialog work happens here.
	 */
	private Handler mHandler = new Handler() {
		// Contact progress counter, zeroed by MSG_LOAD_CONTACTS_SET_MAX and advanced by each
		// MSG_LOAD_CONTACTS_PROGRESS.
		int total;
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESET_DICTIONARY:
				resetDictionary();
				break;
			case MSG_LOAD_CONTACTS:
				// The dialog is built before the loader starts, so later messages from the loader
				// find a dialog to update.
				mProgressDialog = new ProgressDialog(TioIMESettings.this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMessage(
					getResources().getString(R.string.loading_contacts));
				mProgressDialog.setCancelable(true);
				// Cancelling the dialog, for example with the back key, sends MSG_LOAD_CANCEL back
				// to this handler.
				mProgressDialog.setCancelMessage(mHandler.obtainMessage(MSG_LOAD_CANCEL));
				mProgressThread = new ContactLoader(mHandler, TioIMESettings.this);
				mProgressThread.start();
				mProgressDialog.show();
				break;
			case MSG_LOAD_CONTACTS_SET_MAX:
				total = 0;
				mProgressDialog.setProgress(total);
				// The maximum comes from the "max" int in the message bundle.
				mProgressDialog.setMax(msg.getData().getInt("max"));
				break;
			case MSG_LOAD_CANCEL:
				mProgressThread.setState(0);
				break;
			case MSG_LOAD_CONTACTS_PROGRESS:
				// Post-increment means the first progress message shows 0 and the n-th shows n -
				// 1. With three messages the bar goes 0, 1, 2.
				mProgressDialog.setProgress(total++);
				break;
			case MSG_LOAD_CONTACTS_COMPLETE:
				mProgressDialog.dismiss();
				createInfoDialog(R.string.contacts_loaded, android.R.drawable.ic_dialog_info);
				break;
			case MSG_NO_CONTACTS_TO_LOAD:
				// The toast is shown before the dialog is dismissed, and no info dialog follows in
				// this case.
				Toast.makeText(TioIMESettings.this, R.string.no_contacts_to_load,
				Toast.LENGTH_LONG).show();
				mProgressDialog.dismiss();
				break;
			case MSG_DOWNLOAD_START:
				mProgressDialog = new ProgressDialog(TioIMESettings.this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMessage(
					getResources().getString(R.string.downloading_dictionary_update));
				mProgressDialog.setCancelable(true);
				// Cancelling posts MSG_DOWNLOAD_CANCEL, which stops the loader and sets
				// downloadCancelled.
				mProgressDialog.setCancelMessage(mHandler.obtainMessage(MSG_DOWNLOAD_CANCEL));
				mProgressDialog.setProgress(0);
				mProgressDialog.setMax(100);
				mProgressDialog.show();
				// The flag is cleared before the thread starts, so a stale cancel from an earlier
				// run cannot affect this one.
				downloadCancelled = false;
				mDownloadThread = new DictionaryLoader(mHandler, TioIMESettings.this);
				// The URL is the "url" bundle entry that createInstallConfirmDialog put into the
				// message.
				mDownloadThread.setUrl(msg.getData().getString("url"));
				mDownloadThread.start();
				break;
			case MSG_DOWNLOAD_CANCEL:
				mDownloadThread.setState(0);
				downloadCancelled = true;
				break;
			case MSG_CHECK_UPDATES:
				// The update check has no known length, so it uses an indeterminate spinner
				// instead of a bar.
				mProgressDialog = new ProgressDialog(TioIMESettings.this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setMessage(
					getResources().getString(R.string.checking_updates));
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCancelMessage(mHandler.obtainMessage(MSG_CHECK_UPDATES_CANCEL));

				mProgressDialog.show();
				downloadCancelled = false;
				mCheckThread = new UpdateChecker(mHandler, TioIMESettings.this);
				// The manifest address comes from a string resource, not from the message.
				mCheckThread.setUrl(getResources().getString(R.string.update_manifest));
				mCheckThread.start();
				break;
			case MSG_DOWNLOAD_PROGRESS:
			case MSG_INSTALL_PROGRESS:
				// Progress is only applied while the dialog is showing, so messages that arrive
				// after dismissal are ignored.
				if (mProgressDialog.isShowing()) {
					//Note: this assumes download part takes 50% and install part 50% of the progress bar
					int multiplier = 0;
					switch (msg.what) {
					case MSG_DOWNLOAD_PROGRESS:
						multiplier = 0;
						break;
					case MSG_INSTALL_PROGRESS:
						multiplier = 50;
						break;
					}
					// The cast applies before the division. A progress of 73.9 becomes 73 and then
					// 36 by integer division, and the install phase adds 50 for a bar value of 86.
					final int progress = (int) msg.getData().getDouble("progress") / 2;
					final int progressInt = multiplier + progress;
					Log.v("tio", Integer.toString(progress));
					mProgressDialog.setProgress(progressInt);
				}
				break;
			case MSG_CHECK_UPDATES_CANCEL:
				// No action is taken here. The completion message still arrives and dismisses the
				// dialog.
				break;
			case MSG_CHECK_UPDATES_COMPLETE:
				mProgressDialog.dismiss();
				// With a successful check, an install dialog appears only when the "available" int
				// is greater than "installed". Equal or lower values report that no update is
				// available.
				if(msg.getData().getBoolean("status") == true) { 
					if (msg.getData().getInt("available") > msg.getData().getInt("installed")) {
						// The "codebase" string becomes the download URL through
						// createInstallConfirmDialog.
						createInstallConfirmDialog(msg.getData().getString("codebase"));
					} else {
						createInfoDialog(R.string.updates_not_available, android.R.drawable.ic_dialog_info);
					}
				} else {
					createInfoDialog(R.string.updates_check_failure, android.R.drawable.ic_dialog_alert);
				}
				break;
			case MSG_INSTALL_COMPLETE:
				mProgressDialog.dismiss();
				// A cancelled download shows a toast whatever status the install reports.
				if(downloadCancelled == false) {
					if(msg.getData().getBoolean("status") == true) {
						createInfoDialog(R.string.installation_ok, android.R.drawable.ic_dialog_info);
					} else {
						createInfoDialog(R.string.updates_check_failure, android.R.drawable.ic_dialog_alert);
					}
				} else {
					Toast.makeText(TioIMESettings.this, R.string.installation_cancelled,
						Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		// isTablet(this) below also fills the static display cache that the context-free
		// isTablet() used by resetPrefs and initSettings relies on.
		super.onCreate(icicle);

		if(TioIMESettings.isTablet(this)) {
			addPreferencesFromResource(R.xml.prefs_tablets);
		} else {
			addPreferencesFromResource(R.xml.prefs);
		}

        // This registration is paired with the unregister in onDestroy.
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);

        Preference resetDict = findPreference(OPT_RESET_DICTIONARY_KEY);
        Preference loadContacts = findPreference(OPT_LOAD_CONTACTS_KEY);

        Preference importSettings = findPreference(OPT_IMPORT_SETTINGS_KEY);
		// Hands this activity to the import dialog preference. Returning false leaves the click
		// unhandled, so the preference still runs its own click behaviour.
		Preference.OnPreferenceClickListener importSettingsListener = new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if ( preference instanceof PreferencesImportDialog ) {
					PreferencesImportDialog dlg = (PreferencesImportDialog) preference;
					dlg.setSettingsParent(TioIMESettings.this);
				}
				return false;
			}
		};
		importSettings.setOnPreferenceClickListener(importSettingsListener);

		mPreferenceActivateKeyboard = findPreference(OPT_ACTIVATE_KEYBOARD_KEY);
		// Shows the activation dialog and returns true, which marks the click as handled.
		OnPreferenceClickListener activateKeyboardListener = new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				KeyboardActivationDialog kaDialog = new KeyboardActivationDialog(TioIMESettings.this);
				kaDialog.show();
				return true;
			}
		};
		mPreferenceActivateKeyboard.setOnPreferenceClickListener(activateKeyboardListener);

		// Each confirmation posts its message code only after OK. The handler then runs the
		// matching flow.
		OnPreferenceClickListener resetPrefsListener = createConfirmation(MSG_RESET_DICTIONARY, R.string.reset_dictionary, R.string.reset_dictionary_warning);
		OnPreferenceClickListener loadContactsListener = createConfirmation(MSG_LOAD_CONTACTS, R.string.load_contacts, R.string.load_contacts_warning);
		resetDict.setOnPreferenceClickListener(resetPrefsListener);
		loadContacts.setOnPreferenceClickListener(loadContactsListener);
		findPreference(OPT_CHECK_UPDATES_KEY).setOnPreferenceClickListener(createConfirmation(MSG_CHECK_UPDATES, R.string.check_updates, R.string.check_updates_summary));

		// On read-only storage only export is disabled. If storage is not mounted at all, both
		// export and import are disabled.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			Preference export = findPreference(OPT_EXPORT_SETTINGS_KEY);
			export.setEnabled(false);
			export.setSummary(R.string.export_settings_summary_disabled);
		} else if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Preference pref;
			pref = findPreference(OPT_EXPORT_SETTINGS_KEY);
			pref.setEnabled(false);
			pref.setSummary(R.string.export_settings_summary_disabled);
			pref = findPreference(OPT_IMPORT_SETTINGS_KEY);
			pref.setEnabled(false);
			pref.setSummary(R.string.import_settings_summary_disabled);
		}

		// Appends a version category at the end of the screen. Its title is this package's
		// versionName, and the title stays unset if the lookup throws.
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(R.string.version);

		Preference versionPref = new Preference(this);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
				0);
			versionPref.setTitle(info.versionName);
		} catch (PackageManager.NameNotFoundException pnfe) {
			// This will never happen as PackageMagager queried object is this
			// package itself
		}
		getPreferenceScreen().addPreference(category);
		category.addPreference(versionPref);

        mCategoryKeyboardOptions = (PreferenceCategory) findPreference(CAT_KEYBOARD_OPTIONS_KEY);
        mPreferenceKeyboardMode = findPreference(OPT_KEYBOARD_MODE_KEY);

		mPreferenceKeyPreview = findPreference(OPT_KEY_PREVIEW_KEY);
		mPreferenceKeySound = findPreference(OPT_KEY_SOUND_KEY);
		mPreferenceKeyVibrate = findPreference(OPT_KEY_VIBRATE_KEY);

		mPreferenceLandscapeSplit = findPreference(OPT_KEY_LANDSCAPE_SPLIT_KEY);
		mPreferencePortraitSplit = findPreference(OPT_KEY_PORTRAIT_SPLIT_KEY);

		// Labels for the keyboard modes, loaded from a string array resource.
		mKeyboardModes = getResources().getStringArray(R.array.keyboard_mode_types);

		// Called with firstInitialization true here. onSharedPreferenceChanged calls it with false
		// when the keyboard mode changes.
		hideOrShowSettingsPerKeyboardMode(prefs, true);
	}

	private void hideOrShowSettingsPerKeyboardMode(
		SharedPreferences prefs,
		boolean firstInitialization) {
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy, so no change callbacks reach the activity after it
		// is torn down.
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Rebuilt each time the window regains focus, so the summary reflects changes made in system
	 * settings. Enabled and selected gives "Enabled (activated and selected)". Enabled only gives
	 * "Not enabled (activated, but not selected)". Neither gives "Not enabled (not activated, not
	 * selected)".
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if ( hasFocus ) {
			String selected;
			String summary;
			boolean val = KeyboardActivationDialog.isTioInputMethodSelected(getBaseContext());
			if(val == true) {
				selected = " and selected)";
				summary = "Enabled";
			} else {
				selected = ", but not selected)";
				summary = "Not enabled";
			}
			String activated;
			if(KeyboardActivationDialog.isTioInputMethodEnabled(getBaseContext())) {
				activated = " (activated";
			} else {
				activated = " (not activated, not selected)";
				// Clears the selection part, because the "not activated" text already covers it.
				selected = "";
			}
			mPreferenceActivateKeyboard.setSummary(summary + activated + selected);
		}
	}

	/**
	 * Builds a click listener that shows an OK/Cancel alert with the given title and message, and
	 * posts msg to mHandler only on OK.
	 */
	private OnPreferenceClickListener createConfirmation(final int msg, final int titleId, final int messageId) {
		return new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// One listener serves both buttons, so it checks which button was pressed.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only OK sends the message. Cancel and dismissing the dialog do nothing.
						if ( whichButton == DialogInterface.BUTTON_POSITIVE) {
							mHandler.sendMessage(mHandler.obtainMessage(msg));
						}
					}
				};
				// The builder uses the preference's own context cast to PreferenceActivity. A
				// preference hosted elsewhere would fail this cast.
				AlertDialog.Builder builder = new AlertDialog.Builder((PreferenceActivity) preference.getContext())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(titleId)
					.setMessage(messageId)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener);
				AlertDialog dialog = builder.create();
				dialog.show();
				// Returning true marks the click as handled, so the preference does nothing
				// further.
				return true;
			}
		};
	};

	/**
	 * Shows a single-button alert. The title is always R.string.check_updates, whatever message is
	 * shown. The OK listener is empty, so pressing it only closes the dialog.
	 */
	private void createInfoDialog(final int messageId, final int iconId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setIcon(iconId)
			.setTitle(R.string.check_updates)
			.setMessage(messageId)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Asks whether to install. OK wraps the url in a bundle under "url" and posts
	 * MSG_DOWNLOAD_START, which starts the dictionary loader.
	 */
	private void createInstallConfirmDialog(final String url) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if ( whichButton == DialogInterface.BUTTON_POSITIVE) {
                    Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_START);
					Bundle b = new Bundle();
					b.putString("url", url);
					msg.setData(b);
					mHandler.sendMessage(msg);
				
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.check_updates)
			.setMessage(R.string.updates_available)
			.setPositiveButton(R.string.install, listener)
			.setNegativeButton(android.R.string.cancel, listener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Writes default values for the listed keys in a single commit. Keys not listed, such as
	 * keyboard mode, multi-touch, gesture sensitivity and the squiggle colours, keep their current
	 * values.
	 */
	public void resetPrefs() {
		boolean landscapeSplitDef = TioIMESettings.OPT_KEY_LANDSCAPE_SPLIT_DEF;
		// Uses the cached screen size. A phone-sized screen, or an empty cache, gets landscape
		// split turned on by default.
		if(TioIMESettings.isTablet() == false) {
			landscapeSplitDef = true;
		}
		getPreferenceManager().getSharedPreferences().edit()
			.putBoolean(OPT_WORD_JUMP, OPT_WORD_JUMP_DEF)
			.putBoolean(OPT_KEY_LANDSCAPE_FULL_SCREEN_KEY, OPT_KEY_LANDSCAPE_FULL_SCREEN_DEF)
			.putBoolean(OPT_KEY_LANDSCAPE_SPLIT_KEY, landscapeSplitDef)
			.putBoolean(OPT_KEY_PORTRAIT_SPLIT_KEY, TioIMESettings.OPT_KEY_PORTRAIT_SPLIT_DEF)
			.putBoolean(OPT_AUTO_COMPLETE_KEY, OPT_AUTO_COMPLETE_KEY_DEF)
			.putBoolean(OPT_KEY_PREVIEW_KEY, OPT_KEY_PREVIEW_KEY_DEF)
			.putBoolean(OPT_KEY_SOUND_KEY, OPT_KEY_SOUND_KEY_DEF)
			.putBoolean(OPT_KEY_VIBRATE_KEY, OPT_KEY_VIBRATE_KEY_DEF)
			.putBoolean(OPT_SHOW_WELCOME_KEY, OPT_SHOW_WELCOME_DEF)
            .putBoolean(OPT_SQUIGGLE_TRACE_KEY, OPT_SQUIGGLE_TRACE_DEF)

            .putFloat(OPT_SCALE_LANDSCAPE_SPLIT_VERT, OPT_SCALE_LANDSCAPE_SPLIT_VERT_DEF)
            .putFloat(OPT_SCALE_LANDSCAPE_SPLIT_HOR, OPT_SCALE_LANDSCAPE_SPLIT_HOR_DEF)
            .putFloat(OPT_SCALE_LANDSCAPE_SPLIT_SIZE, OPT_SCALE_LANDSCAPE_SPLIT_SIZE_DEF)
            .putFloat(OPT_SCALE_LANDSCAPE_SPLIT_PAD, OPT_SCALE_LANDSCAPE_SPLIT_PAD_DEF)

            .putFloat(OPT_SCALE_LANDSCAPE_VERT, OPT_SCALE_LANDSCAPE_VERT_DEF)
            .putFloat(OPT_SCALE_LANDSCAPE_HOR, OPT_SCALE_LANDSCAPE_HOR_DEF)
            .putFloat(OPT_SCALE_LANDSCAPE_PAD, OPT_SCALE_LANDSCAPE_PAD_DEF)
            .putFloat(OPT_SCALE_LANDSCAPE_SQUIGGLE, OPT_SCALE_LANDSCAPE_SQUIGGLE_DEF)

            .putFloat(OPT_SCALE_PORTRAIT_SPLIT_VERT, OPT_SCALE_PORTRAIT_SPLIT_VERT_DEF)
            .putFloat(OPT_SCALE_PORTRAIT_SPLIT_HOR, OPT_SCALE_PORTRAIT_SPLIT_HOR_DEF)
            .putFloat(OPT_SCALE_PORTRAIT_SPLIT_SIZE, OPT_SCALE_PORTRAIT_SPLIT_SIZE_DEF)
            .putFloat(OPT_SCALE_PORTRAIT_SPLIT_PAD, OPT_SCALE_PORTRAIT_SPLIT_PAD_DEF)
            .putFloat(OPT_SCALE_PORTRAIT_VERT, OPT_SCALE_PORTRAIT_VERT_DEF)
            .putFloat(OPT_SCALE_PORTRAIT_HOR, OPT_SCALE_PORTRAIT_HOR_DEF)
            .putFloat(OPT_SCALE_PORTRAIT_PAD, OPT_SCALE_PORTRAIT_PAD_DEF)
            .putFloat(OPT_SCALE_PORTRAIT_SQUIGGLE, OPT_SCALE_PORTRAIT_SQUIGGLE_DEF)

            .putString(OPT_PASSWORD_MODE_KEY, OPT_PASSWORD_MODE_KEY_GRAYOUT)

            .putInt(OPT_KEY_FONT_SIZE_KEY, OPT_KEY_FONT_SIZE_DEF)
            .putInt(OPT_BACKGROUND_COLOR, OPT_BACKGROUND_COLOR_DEF)
			.putInt(OPT_BACKGROUND_COLOR_NUMBER, OPT_BACKGROUND_COLOR_DEF)
			.putInt(OPT_BACKGROUND_COLOR_SYMBOL, OPT_BACKGROUND_COLOR_DEF)
            .putInt(OPT_KEYS_LONG_PRESS_TIMEOUT, OPT_KEYS_LONG_PRESS_TIMEOUT_DEF)
            .putInt(OPT_KEYS_AMBIGUITY_ALERT, OPT_KEYS_AMBIGUITY_ALERT_DEF)
            .putInt(OPT_SQUIGGLE_TRACE_FADING_TIME_KEY, OPT_SQUIGGLE_TRACE_FADING_TIME_DEF)
            .putBoolean(OPT_FLICKS_LAYOUT_LINE_KEY, OPT_FLICKS_LAYOUT_LINE_DEF)
            .commit();
	}

    private void resetDictionary() {
        // Set the value to "0" first, so that setting it to "1" always fires a change event.
        getPreferenceManager().getSharedPreferences().edit().
                putString(OPT_RESET_DICTIONARY_KEY, OPT_RESET_DICTIONARY_KEY_DEF).commit();
        // This second commit is the one that leaves "1" stored, so a later
        // consumeResetDictionaryRequest sees a pending reset.
        getPreferenceManager().getSharedPreferences().edit().
                putString(OPT_RESET_DICTIONARY_KEY, OPT_RESET_DICTIONARY_KEY_ON).commit();
    }

	/**
	 * setDefaultValues with readAgain false applies the XML defaults only once, and never
	 * overwrites values that are already set. The layout choice uses the cached screen size, so an
	 * empty cache picks the phone layout.
	 */
	public static void initSettings(Context context) {
		if(isTablet() == false) {
			PreferenceManager.setDefaultValues(context, R.xml.prefs, false);
		} else {
			PreferenceManager.setDefaultValues(context, R.xml.prefs_tablets, false);
		}
	}

	/**
	 * Reads and clears the request in one step, so each reset request returns true once and later
	 * calls return false until resetDictionary runs again.
	 */
	public static boolean consumeResetDictionaryRequest(Context context) {
		SharedPreferences prefs = getPrefs(context);
		boolean isResetRequested = prefs.getString(OPT_RESET_DICTIONARY_KEY, OPT_RESET_DICTIONARY_KEY_DEF).equals(OPT_RESET_DICTIONARY_KEY_ON); 
		if(isResetRequested) {
			prefs.edit().putString(OPT_RESET_DICTIONARY_KEY,
                    OPT_RESET_DICTIONARY_KEY_DEF).commit();
		}
		return isResetRequested;
	}

	/**
	 * Lets the input method service follow preference changes. Each register call is matched by
	 * this unregister.
	 */
	public static void unregisterSharedPreferenceChangeListener(TioIMEService context) {
		getPrefs(context).unregisterOnSharedPreferenceChangeListener(context);
	}

	public static void registerSharedPreferenceChangeListener(TioIMEService context) {
		getPrefs(context).registerOnSharedPreferenceChangeListener(context);
	}

	// OnSharedPreferenceChangeListener
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Shows a toast for every change to this key. That includes the "0" write in
		// resetDictionary and the clear done by consumeResetDictionaryRequest while the activity
		// is registered.
		if (key.equals(OPT_RESET_DICTIONARY_KEY)) {
			Toast.makeText(this, R.string.reset_dictionary_message,
    		Toast.LENGTH_LONG).show();
		}
		if (key.equals(OPT_KEYBOARD_MODE_KEY)) {
			hideOrShowSettingsPerKeyboardMode(prefs, false);
		}
	}

	public static boolean getMultiTouch(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean(TioIMESettings.OPT_MULTI_TOUCH_KEY, OPT_MULTI_TOUCH_KEY_DEF);
	}

	/**
	 * Same result as isHWKeyboardMode.
	 */
	public static boolean isKeyMapsMode(Context context) {
		return isHWKeyboardMode(context);
	}

	public static String getKeyboardMode(Context context) {
		return getKeyboardMode(PreferenceManager
			.getDefaultSharedPreferences(context));
	}

	/**
	 * Stores the value as given. Only "0", "1" and "2" have a meaning in isHWKeyboardMode.
	 */
	public static void setKeyboardMode(Context context, String value) {
		SharedPreferences sp = PreferenceManager .getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putString(TioIMESettings.OPT_KEYBOARD_MODE_KEY, value);
		editor.commit();
	}

	private static String getKeyboardMode(
		SharedPreferences prefs) {
		return prefs.getString(
			TioIMESettings.OPT_KEYBOARD_MODE_KEY,
				TioIMESettings.OPT_KEYBOARD_MODE_DEF);
	}

	/**
	 * True for the two hardware modes "1" and "0". Any other stored string counts as software
	 * mode.
	 */
	public static boolean isHWKeyboardMode(Context context) {
		String mode = getKeyboardMode(context);
		return mode.equalsIgnoreCase(OPT_KEYBOARD_MODE_HW_TIO) 
			|| mode.equalsIgnoreCase(OPT_KEYBOARD_MODE_HW_KEYSTICK);
	}

	public static boolean isFlicksLayoutLine(Context context) {
		return getFlicksLayout(PreferenceManager
			.getDefaultSharedPreferences(context));
	}

	private static boolean getFlicksLayout(SharedPreferences prefs) {
		return prefs.getBoolean(TioIMESettings.OPT_FLICKS_LAYOUT_LINE_KEY, TioIMESettings.OPT_FLICKS_LAYOUT_LINE_DEF);
	}

	public static boolean getAutoComplete(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean(OPT_AUTO_COMPLETE_KEY, OPT_AUTO_COMPLETE_KEY_DEF);
	}

	/**
	 * In hardware keyboard mode this returns false regardless of the stored value, and the sound,
	 * vibrate and split getters follow the same rule.
	 */
	public static boolean getKeyPreview(Context context) {
		return (!isHWKeyboardMode(context)) &&  PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean(OPT_KEY_PREVIEW_KEY, OPT_KEY_PREVIEW_KEY_DEF);
	}

	public static boolean getKeySound(Context context) {
		return (!isHWKeyboardMode(context)) && PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean(OPT_KEY_SOUND_KEY, OPT_KEY_SOUND_KEY_DEF);
	}

	public static boolean getKeyVibrate(Context context) {
		return (!isHWKeyboardMode(context)) && PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean(OPT_KEY_VIBRATE_KEY, OPT_KEY_VIBRATE_KEY_DEF);
	}

	public static boolean getKeysLongPressIndicators(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean(OPT_KEYS_LONG_PRESS_INDICATORS_KEY, OPT_KEYS_LONG_PRESS_INDICATORS_DEF);
	}

	public static int getLongpressTimeoutScale(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getInt(OPT_KEYS_LONG_PRESS_TIMEOUT,
				OPT_KEYS_LONG_PRESS_TIMEOUT_DEF);
	}

	/**
	 * Scales the system long-press timeout by a percentage and rounds the result. If the system
	 * timeout is 500 ms, a scale of 100 gives 500 and a scale of 150 gives 750.
	 */
	public static int calcLongpressTimeout(int scale) {
		return Math.round(ViewConfiguration.getLongPressTimeout() * (scale / 100.0f)); 
	}

	public static int getLongpressTimeout(Context context) {
		return calcLongpressTimeout(getLongpressTimeoutScale(context));
	}

	/**
	 * True when the stored password mode equals "0", and also when the key is absent, because "0"
	 * is the fallback.
	 */
	public static boolean getGrayOut(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getString(OPT_PASSWORD_MODE_KEY, OPT_PASSWORD_MODE_KEY_GRAYOUT)
				.equals(OPT_PASSWORD_MODE_KEY_GRAYOUT);
	}

	/**
	 * Reads the reset flag without clearing it, unlike consumeResetDictionaryRequest.
	 */
	public static boolean getResetDict(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getString(OPT_RESET_DICTIONARY_KEY,
				OPT_RESET_DICTIONARY_KEY_DEF).equals(OPT_RESET_DICTIONARY_KEY_ON);
	}

	public static boolean getWordJump(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean(OPT_WORD_JUMP, OPT_WORD_JUMP_DEF);
	}

	public static boolean getShowWelcome(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean(OPT_SHOW_WELCOME_KEY, OPT_SHOW_WELCOME_DEF);
	}

	public static int getFontSize(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getInt(OPT_KEY_FONT_SIZE_KEY, OPT_KEY_FONT_SIZE_DEF);
	}

	public static int getAmbiguityAlert(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getInt(OPT_KEYS_AMBIGUITY_ALERT, OPT_KEYS_AMBIGUITY_ALERT_DEF);
	}

	/**
	 * Returns the constant and does not use the context.
	 */
	public static int getBackgroundColorDefault(Context context) {
		return OPT_BACKGROUND_COLOR_DEF;
	}

	public static int getBackgroundColorMain(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getInt(OPT_BACKGROUND_COLOR, OPT_BACKGROUND_COLOR_DEF);
	}
	
	public static int getBackgroundColorNumber(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getInt(OPT_BACKGROUND_COLOR_NUMBER, OPT_BACKGROUND_COLOR_DEF);
	}
	
	public static int getBackgroundColorSymbol(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getInt(OPT_BACKGROUND_COLOR_SYMBOL, OPT_BACKGROUND_COLOR_DEF);
	}

	/**
	 * Writes all three background colours in one commit, so readers never see only some of them
	 * updated.
	 */
	public static void setBackgroundColor(final Context context, final int main, 
			final int number, final int symbol) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putInt(OPT_BACKGROUND_COLOR, main)
				.putInt(OPT_BACKGROUND_COLOR_NUMBER, number)
				.putInt(OPT_BACKGROUND_COLOR_SYMBOL, symbol)
				.commit();
	}

	public static boolean getLandscapeFullScreen(
		Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean(OPT_KEY_LANDSCAPE_FULL_SCREEN_KEY,
				OPT_KEY_LANDSCAPE_FULL_SCREEN_DEF);
	}

	/**
	 * The fallback is false, but resetPrefs may already have stored true on phone-sized screens.
	 */
	public static boolean getLandscapeSplit(Context context) {
		return (!isHWKeyboardMode(context)) && PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean(TioIMESettings.OPT_KEY_LANDSCAPE_SPLIT_KEY,
				TioIMESettings.OPT_KEY_LANDSCAPE_SPLIT_DEF);
	}

	public static boolean getPortraitSplit(Context context) {
		return (!isHWKeyboardMode(context)) && PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean(TioIMESettings.OPT_KEY_PORTRAIT_SPLIT_KEY,
				TioIMESettings.OPT_KEY_PORTRAIT_SPLIT_DEF);
	}

	public static void setWordJump(
		Context context, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit().putBoolean(OPT_WORD_JUMP, value).commit();
	}

	public static void setGestureSensitivity(Context context,
			int minMovementLength) {
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit().putInt(OPT_KEY_GESTURE_SENSITIVITY, minMovementLength).commit();
	}

	public static void setSquiggleTraceFadingTime(Context context,
			int fadingTime) {
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit().putInt(OPT_SQUIGGLE_TRACE_FADING_TIME_KEY, fadingTime).commit();
	}

	public static void setSquiggleCntrLineFontColor(Context context, int color) {
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit().putInt(OPT_SQUIGGLE_CNTR_FONT_COLOR_KEY, color).commit();
	}

	public static void setSquiggleTraceColors(Context context, int traceColor,
			int dotsColor) {
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit().putInt(OPT_SQUIGGLE_TRACE_COLOR_KEY, traceColor)
			.putInt(OPT_SQUIGGLE_TRACE_DOTS_COLOR_KEY, dotsColor).commit();
	}

    public static void setSquiggleTrace(Context context, boolean turnOn) {
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit().putBoolean(OPT_SQUIGGLE_TRACE_KEY, turnOn).commit();
    }

    public static void setSquiggleTraceShowDots(Context context, boolean turnOn) {
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit().putBoolean(OPT_SQUIGGLE_TRACE_SHOW_DOTS_KEY, turnOn).commit();
    }

    public static boolean getSquiggleLongPress(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(OPT_SQUIGGLE_LONG_PRESS_KEY, OPT_SQUIGGLE_LONG_PRESS_DEF);
    }

	/**
	 * Computes the device default from TioGestureDetector, stores it and returns it, so later
	 * reads find a real value.
	 */
	public static int setDefaultGestureSensitivity(Context context) {
		int sensitivity = TioGestureDetector.getDefaultMinMovementLength(context);
		TioIMESettings.setGestureSensitivity(context, sensitivity);
		return sensitivity;
	}

	public static int getGestureSensitivity(Context context) {
		// A stored "unused" marker value is replaced by the device default.
		int gSensitivity = PreferenceManager.getDefaultSharedPreferences(context).getInt(
				OPT_KEY_GESTURE_SENSITIVITY, TioGestureDetector.getDefaultMinMovementLength(context));
		// A stored 9 is replaced by the device default and written back, while a stored 12 is
		// returned as is. A missing key returns the device default without storing it, unless that
		// default is itself 9.
		if (gSensitivity == OPT_KEY_GESTURE_UNUSED_DEF) {
			gSensitivity = TioIMESettings.setDefaultGestureSensitivity(context);
		}
		return gSensitivity;
	}

	public static int getSquiggleCntrLineFontColor(Context context) {
		return PreferenceManager .getDefaultSharedPreferences(context)
				.getInt(OPT_SQUIGGLE_CNTR_FONT_COLOR_KEY,
        				OPT_SQUIGGLE_CNTR_FONT_COLOR_DEF);
	}

	public static int getSquiggleTraceColor(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(OPT_SQUIGGLE_TRACE_COLOR_KEY,
				OPT_SQUIGGLE_TRACE_COLOR_DEF);
	}

	public static int getSquiggleDotsColor(Context context) {
		return PreferenceManager .getDefaultSharedPreferences(context)
				.getInt(OPT_SQUIGGLE_TRACE_DOTS_COLOR_KEY,
				OPT_SQUIGGLE_TRACE_DOTS_COLOR_DEF);
	}

	public static int getSquiggleTraceFadingTime(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(OPT_SQUIGGLE_TRACE_FADING_TIME_KEY,
						OPT_SQUIGGLE_TRACE_FADING_TIME_DEF);
    }

    public static boolean getSquiggleTrace(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(OPT_SQUIGGLE_TRACE_KEY, OPT_SQUIGGLE_TRACE_DEF);
    }

    public static boolean getSquiggleTraceShowDots(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(OPT_SQUIGGLE_TRACE_SHOW_DOTS_KEY, OPT_SQUIGGLE_TRACE_SHOW_DOTS_DEF);
    }

    /**
     * The option is stored as a string. A stored value that is not a decimal number makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static int getSquiggleCtrlIconsMode(Context context) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(OPT_SQUIGGLE_CTRL_ICONS_KEY,
                            Integer.toString(OPT_SQUIGGLE_CTRL_ICONS_DEF)));
    }

	public static int getSquiggleCenterLineIconsMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(OPT_SQUIGGLE_CNTR_ICONS_KEY,
				OPT_SQUIGGLE_CNTR_ICONS_DEF);
	}

	public static void setShowWelcome(Context context, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit().putBoolean(OPT_SHOW_WELCOME_KEY, value).commit();
	}

	/**
	 * The start values are the landscape split key and default. Split in landscape keeps them,
	 * split in portrait switches to the portrait split key, and non-split picks the portrait or
	 * landscape plain key. For example, isSplit false and isPortrait true reads scale_portrait_hor
	 * with a fallback of 1.0.
	 */
	public static float getHorizontalScale(Context context, boolean isSplit, boolean isPortrait) {
		String key = OPT_SCALE_LANDSCAPE_SPLIT_HOR;
		float val = OPT_SCALE_LANDSCAPE_SPLIT_HOR_DEF;
		if (isSplit) {
			if (isPortrait) {
				key = OPT_SCALE_PORTRAIT_SPLIT_HOR;
				val = OPT_SCALE_PORTRAIT_SPLIT_HOR_DEF;
			}
		} else {
			if (isPortrait) {
				key = OPT_SCALE_PORTRAIT_HOR;
				val = OPT_SCALE_PORTRAIT_HOR_DEF;
			} else {
                key = OPT_SCALE_LANDSCAPE_HOR;
				val = OPT_SCALE_LANDSCAPE_HOR_DEF;
			}
		}
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getFloat(key, val);
	}

	/**
	 * Picks the key the same way as getHorizontalScale, so both scales read the same layout case.
	 */
	public static float getVerticalScale(Context context, boolean isSplit, boolean isPortrait) {
		String key = OPT_SCALE_LANDSCAPE_SPLIT_VERT;
		float val = OPT_SCALE_LANDSCAPE_SPLIT_VERT_DEF;
		if (isSplit) {
			if (isPortrait) {
				key = OPT_SCALE_PORTRAIT_SPLIT_VERT;
				val = OPT_SCALE_PORTRAIT_SPLIT_VERT_DEF;
			}
		} else {
			if (isPortrait) {
				key = OPT_SCALE_PORTRAIT_VERT;
				val = OPT_SCALE_PORTRAIT_VERT_DEF;
			} else {
				key = OPT_SCALE_LANDSCAPE_VERT;
				val = OPT_SCALE_LANDSCAPE_VERT_DEF;
			}
		}
		return PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, val);
	}

	/**
	 * Bottom padding uses the same four-way choice. Every fallback is 0.0, so the padding starts
	 * at none.
	 */
	public static float getBottomPadding(Context context, boolean isSplit, boolean isPortrait) {
		String key = OPT_SCALE_LANDSCAPE_SPLIT_PAD;
		float val = OPT_SCALE_LANDSCAPE_SPLIT_PAD_DEF;
		if (isSplit) {
			if (isPortrait) {
				key = OPT_SCALE_PORTRAIT_SPLIT_PAD;
				val = OPT_SCALE_PORTRAIT_SPLIT_PAD_DEF;
			}
		} else {
			if (isPortrait) {
				key = OPT_SCALE_PORTRAIT_PAD;
				val = OPT_SCALE_PORTRAIT_PAD_DEF;
			} else {
				key = OPT_SCALE_LANDSCAPE_PAD;
				val = OPT_SCALE_LANDSCAPE_PAD_DEF;
			}
		}
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getFloat(key, val);
	}

	/**
	 * Both branches assign the key, so the start values only satisfy definite assignment.
	 */
	public static float getSquiggleSpaceSize(Context context, boolean isPortrait) {
		String key = OPT_SCALE_LANDSCAPE_SQUIGGLE;
		float val = OPT_SCALE_LANDSCAPE_SQUIGGLE_DEF;
		if (isPortrait) {
			key = OPT_SCALE_PORTRAIT_SQUIGGLE;
			val = OPT_SCALE_PORTRAIT_SQUIGGLE_DEF;
		} else {
			key = OPT_SCALE_LANDSCAPE_SQUIGGLE;
			val = OPT_SCALE_LANDSCAPE_SQUIGGLE_DEF;
		}
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getFloat(key, val);
	}

	/**
	 * Split size exists only in split layouts, so only the orientation selects the key.
	 */
	public static float getSplitSize(Context context, boolean isPortrait) {
		String key = OPT_SCALE_LANDSCAPE_SPLIT_SIZE;
		float val = OPT_SCALE_LANDSCAPE_SPLIT_SIZE_DEF;
		if (isPortrait) {
			key = OPT_SCALE_PORTRAIT_SPLIT_SIZE;
			val = OPT_SCALE_PORTRAIT_SPLIT_SIZE_DEF;
		}
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getFloat(key, val);
	}

	/**
	 * Selects the key exactly as getSplitSize does, so a value written here is read back for the
	 * same orientation.
	 */
	public static void setSplitSize(Context context, boolean isPortrait, float splitSize) {
		String key = OPT_SCALE_LANDSCAPE_SPLIT_SIZE;
		if (isPortrait) {
			key = OPT_SCALE_PORTRAIT_SPLIT_SIZE;
		}
		PreferenceManager.getDefaultSharedPreferences(context)
		.edit().putFloat(key, splitSize).commit();
	}

	/**
	 * Mirrors the key choice of getBottomPadding.
	 */
	public static void setBottomPadding(Context context, boolean isSplit, boolean isPortrait, float pad) {
		String key = OPT_SCALE_LANDSCAPE_SPLIT_PAD;
		if (isSplit) {
			if (isPortrait) {
				key = OPT_SCALE_PORTRAIT_SPLIT_PAD;
			} 
		} else {
			if (isPortrait) {
				key = OPT_SCALE_PORTRAIT_PAD;
			} else {
				key = OPT_SCALE_LANDSCAPE_PAD;
			}
		}
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit().putFloat(key, pad).commit();
	}

	public static void setSquiggleCenterLineIconsMode(Context context, int mode) {
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit().putInt(OPT_SQUIGGLE_CNTR_ICONS_KEY,
		mode).commit();
	}

	public static void setSquiggleSpaceSize(Context context, boolean isPortrait, float spaceSize) {
		String key = OPT_SCALE_LANDSCAPE_SQUIGGLE;
		if (isPortrait) {
			key = OPT_SCALE_PORTRAIT_SQUIGGLE;
		} 
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit().putFloat(key, spaceSize).commit();
	}

	/**
	 * Mirrors the key choice of the scale getters and writes both axes in one commit.
	 */
	public static void setScale(Context context, boolean isSplit, boolean isPortrait, float horizScale, float vertScale) {
		String vertKey = OPT_SCALE_LANDSCAPE_SPLIT_VERT;
		String horizKey = OPT_SCALE_LANDSCAPE_SPLIT_HOR;
		if (isSplit) {
			if (isPortrait) {
				vertKey = OPT_SCALE_PORTRAIT_SPLIT_VERT;
				horizKey = OPT_SCALE_PORTRAIT_SPLIT_HOR;
			} 
		} else {
			if (isPortrait) {
				vertKey = OPT_SCALE_PORTRAIT_VERT;
				horizKey = OPT_SCALE_PORTRAIT_HOR;
			} else {
				vertKey = OPT_SCALE_LANDSCAPE_VERT;
				horizKey = OPT_SCALE_LANDSCAPE_HOR;
			}
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putFloat(vertKey, vertScale)
			.putFloat(horizKey, horizScale)
			.commit();
	}

	/**
	 * Detects layout scale changes by the "scale_" prefix that every scale key shares. A null key
	 * would throw here.
	 */
	public static boolean isKeyboardScaleChanged(String key) {
		return key.startsWith("scale_");
	}

	/**
	 * The defaults from resetPrefs are committed before parsing starts. If parsing throws, those
	 * defaults stay and the editor's values are not committed, while values already set through
	 * CheckBoxPreference or ListPreference have been persisted by those preferences.
	 */
	public void parseSettingsFromXMLBuffer(
		InputStream inputStream)
		throws XmlPullParserException, IOException {
		// Start from the default settings, then apply the imported ones.
		resetPrefs();
		SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, null);
		// Walks pull-parser events until END_DOCUMENT and reads one PreferenceBundle at each start
		// tag. The type in the bundle decides which editor put is used.
		while (true) {
			final int eventType = parser.getEventType();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			if (eventType == XmlPullParser.START_TAG) {
				final PreferenceBundle bundle = PreferenceBundle.read(parser);
				Log.v("tio", "Putting setting [" + bundle.name + "," + bundle.value + "]");
				switch (bundle.dataType) {
				case PreferenceBundle.INT:
					editor.putInt(bundle.name, bundle.getValueInt());
					break;
				case PreferenceBundle.FLOAT:
					editor.putFloat(bundle.name, bundle.getValueFloat());
					break;
				case PreferenceBundle.BOOLEAN:
					// A matching checkbox is updated so the screen shows the imported state, and
					// the value also goes into the editor.
					final Preference booleanPref = findPreference(bundle.name);
					if (booleanPref instanceof CheckBoxPreference) {
						((CheckBoxPreference)booleanPref).setChecked(bundle.getValueBoolean());
					}
					editor.putBoolean(bundle.name, bundle.getValueBoolean());
					break;
				case PreferenceBundle.STRING:
					// The reset-dictionary flag is never imported, so an exported pending reset is
					// not replayed.
					if (!bundle.name.equals(OPT_RESET_DICTIONARY_KEY)) {
						final Preference stringPref = findPreference(bundle.name);
						// ListPreference.setValue stores the value itself and updates the list, so
						// only strings without a list preference go through the editor.
						if (stringPref instanceof ListPreference) {
							((ListPreference)stringPref).setValue(bundle.value);
						} else {
							editor.putString(bundle.name, bundle.value);
						}
					}
					break;
				}
			}
			parser.next();
		}
		// One commit at the end stores all editor values together.
		editor.commit();
	}

	/**
	 * Every static accessor in this class uses the default shared preferences for the given
	 * context.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
