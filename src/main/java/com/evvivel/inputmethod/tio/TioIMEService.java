/*
 * Android input method that turns on-screen key taps and hardware key events into one stream of
 * internal keycodes and applies each code to the focused editor. Hardware keys go through
 * onKeyDown and onKeyUp, which filter duplicate downs, track long presses and keep a bit set of
 * modifier flags before mapping the key with HardKeyHandler. Soft keys arrive through onKey. Both
 * paths end in handleTioKeycode, which dispatches commands, keyboard switches and character input.
 * Characters build up in a ComposingText, TioEngine dictionary queries fill the AlternativeList,
 * and TioInputConnection pushes the composed word into the editor. Components are built once in
 * onCreate, the view in onCreateInputView, and per-editor state in the onStartInput callbacks.
 */
package com.evvivel.inputmethod.tio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.inputmethodservice.AbstractInputMethodService;
import android.inputmethodservice.InputMethodService;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

/**
 * The service is its own keyboard-action listener, preference-change listener, input connection
 * provider and dialog owner, so the view, the settings store and the dialogs all call straight
 * back into this object.
 */
public class TioIMEService extends InputMethodService
        implements TioKeyboardView.OnKeyboardActionListener,
        SharedPreferences.OnSharedPreferenceChangeListener, InputConnectionProvider, DialogsOwner {
    /**
     * Subtracted from the configured timeout in onPreferencesChanged and added back in
     * getLongpressTimeout. The internal hardware long-press threshold is therefore 150 ms shorter
     * than the setting, while getLongpressTimeout still reports the setting: a setting of 500
     * gives mLongpressTimeout 350 and getLongpressTimeout 500.
     */
    private static final int HW_LONGPRESS_DELTA = 150;
    public static final String LOG_TAG = "tio";
    /**
     * onStartInputView opens the My Symbols composer keyboard, instead of choosing by input type,
     * only when an editor's privateImeOptions equals this exact string.
     */
    public static final String IME_OPTION_STR = "com.evvivel.inputmethod.tio.SpecialInputType=0";

    private static final boolean ENABLE_RECORDING = true;

    /**
     * Named values for the isPullWords argument of queryDictionary. Word queries run first, and
     * the character query is used only as a fallback when a word query returns zero results.
     */
    private static final boolean QUERY_WORDS = true;
    private static final boolean QUERY_CHARACTERS = false;
    /**
     * Named values for the breakInEntry argument. Only updateSuggestionsIfNeeded passes
     * BREAK_IN_ENTRY; the other queries pass NO_BREAK_IN_ENTRY.
     */
    private static final boolean BREAK_IN_ENTRY = true;
    private static final boolean NO_BREAK_IN_ENTRY = false;
    public static final int SW_KEYBOARD_VIRTUAL = 0;
    public static final int SW_KEYBOARD_KEYMAPS = 1;

    public static final int HW_KEYBOARD_MODE = 1;
    public static final int HW_KEYBOARD_QWERTY = 0;
    public static final int HW_KEYBOARD_TIO = 1;
    public static final int HW_KEYBOARD_KEYSTICK = 2;
    
    public static final int SW_KEYBOARD_MODE = 1;
    
    /**
     * Fetched lazily in updateAlternativeList the first time an '@' marker calls for a vibration.
     */
    private Vibrator mVibrator = null;
    /**
     * Vibration length in milliseconds, refreshed from the ambiguity-alert setting on every
     * preference change.
     */
    private int vibDuration = 50;
    /**
     * Single-bit flags combined in mNumSymShiftStatus. setKeyboardByNumSymShiftStatus matches only
     * exact combinations, so any unlisted mix such as MASK_NUM | MASK_SYM selects no keyboard and
     * leaves the current one in place.
     */
    private static final int MASK_NULL = 0;
    private static final int MASK_SHIFT = 1;
    private static final int MASK_NUM = 2;
    private static final int MASK_SYM = 4;
    private static final int MASK_TIO = 8;
    private static final int MASK_CTRL = 16;
    private static final int MASK_CMD = 32;
    /**
     * Set by the copy-to-My-Text, macro and Fn keys. While set, the status matches no case in
     * setKeyboardByNumSymShiftStatus, so releasing the modifier does not switch keyboards. The
     * next modifier key down clears it in toggleKeyboardPerNumSymShiftStatus.
     */
    private static final int MASK_DONT_SWITCH_UNTIL_KEY_DOWN = 64;
    /**
     * Set by the Ctrl select key. Unlike the flag above, toggleKeyboardPerNumSymShiftStatus never
     * clears it. It is cleared only where the whole status is reset (Back, close, My Text in hard
     * mode, task manager) or masked by return-to-ABC.
     */
    private static final int MASK_DONT_SWITCH = 128;

    /**
     * Stored per key code in mKeyDownReturnType on key down and read back by keyUpPerKeyDown, so a
     * key up gets the same treatment as its key down: TRUE consumes it, SUPER forwards it to the
     * framework, and FALSE leaves it unconsumed.
     */
    private static final int KEY_DOWN_TRUE = 1;
    private static final int KEY_DOWN_SUPER = -1;
    private static final int KEY_DOWN_FALSE = 0;

    // Broadcast Intent for My Symbols Composer
	public static final String MYSYMS_SERVICE_INTENT = "tio.mysyms.service.intent";
	// Signature permission a sender needs, so only this app's My Symbols composer reaches the receiver
	public static final String MYSYMS_PERMISSION = "com.evvivel.inputmethod.tio.permission.MYSYMS";
	
	/**
	 * Holds the My Symbols key labels. The broadcast receiver updates it, and
	 * TioKeycodes.getString reads it when a key is turned into text.
	 */
	private MySymbolsContainer mMySymbolsContainer;
    private MyKeysContainer mMyKeysContainer;

    public Typeface mTioAlphaDroidSansFont;
    public Typeface mTioSymbolDroidSansFont;

    String[] keyboards = new String[]{"Full (four row)", "Tap (three row)", "Flix (two row)", "Squiggle (line)"};

    /**
     * Gets every keycode pushed in handleTioKeycode and is reset for each new editor view. It
     * supplies the repeat count and interval used by postScrollUpDownIfNeeded, and the long-press
     * flag checked in updateAlternativeList.
     */
    private final LastKeyContext mLastKeyContext = new LastKeyContext();

    private TioKeyboardView mKeyboardView;
    private KeyboardSwitcher mKeyboardSwitcher;
    /**
     * Set in onConfigurationChanged. It is true only when the configuration reports a keyboard
     * that is not hidden, and showStatusIcon shows the icon only then.
     */
    private boolean mHasVisibleHardwareKeyboard;

    private ComposingText mComposing;
    private AlternativeList mSuggest;
    private UrlFinder mUrlFinder;

    private TioIMERuntimeSettings mRuntimeSettings;
    private KeyboardScaler mKeyboardScaler;

    private Aot mAot;

    private TioEngine mTioEngine;
    private TioInputConnection mIC;
    private TioAudioManager mAudioManager;
    
    /**
     * Last connection from the framework that was not the demo dialog's. It is kept so the demo's
     * connection never replaces it, and it is cleared in onFinishInput.
     */
    private InputConnection mMainIC = null;
    /**
     * Cleared at the start of each accepted hardware key down and set once a hardware key is
     * mapped to a keycode. handleCharacterKeycode reads it so that soft QWERTY keys skip
     * dictionary queries while hardware keys still run them.
     */
    public boolean mLastPressedKeyIsHW = false;

    private Toast mPreventTextDamageMsg;

    private DemoDialog mDemoDialog;
    private HelpDialog mHelpDialog;
    private PasswordDialog mPasswordDialog;
    private WelcomeDialog mWelcomeDialog;
    private ChoiceDialog mChoiceDialog;
    private ResizeDialog mResizeDialog;
    private EulaDialog mEulaDialog;
    public KeyboardSelectorDialog mKeyboardSelectorDialog;
    /**
     * Dismissed as one group on lifecycle events. The EULA dialog is not in the array, so these
     * group dismissals leave it open.
     */
    private TioDialog[] mAllDialogs;
    public boolean mCapsLock;
    /**
     * Maps a hardware key code to the KEY_DOWN_* value its last key down produced. Codes never
     * stored read back as KEY_DOWN_FALSE.
     */
    public SparseIntArray mKeyDownReturnType = new SparseIntArray();
    
    // Bit set of MASK_* flags for the hardware modifier keys currently in effect
    public int mNumSymShiftStatus = MASK_NULL;

    /**
     * Hardware key whose long press is being tracked; 0 means no key is pending.
     */
    private int mLongPressTrackingKeyCode;
    /**
     * Uptime in milliseconds when tracking of the current long-pressable key began.
     */
    private long mLongPressTrackingKeyDownTime;
    /**
     * Hardware long-press threshold in milliseconds, already reduced by HW_LONGPRESS_DELTA.
     */
    private int mLongpressTimeout;
    /**
     * Set after MSG_PREPARE_ALTERNATIVES has queried the dictionary for a held alpha key. The next
     * updateAlternativeList then skips its own short-press query once and clears the flag.
     */
    private boolean mLongPressTrackingIsAlternativesPrepared;
    /**
     * True once the long-press code for the tracked key has been sent. Neither the key up nor the
     * next key down then sends the key's short-press code.
     */
    private boolean mLongPressTrackingIsLongPressHappened;

    private TioGestureDetector mGestureDetector = null;
    private TioSquiggleDetector mSquiggleDetector = null;

    public KeyboardScaler getKeyboardScaler() {
        return mKeyboardScaler;
    }

    public KeyboardSwitcher getKeyboardSwitcher() {
        return mKeyboardSwitcher;
    }
    
    public TioSquiggleDetector getSquiggleDetector() {
        return mSquiggleDetector;
    }
    
    public TioGestureDetector getGestureDetector() {
    	return mGestureDetector;
    }

    @Override
    public TioKeyboardView getKeyboard() {
        return mKeyboardView;
    }
    
    /**
     * Delegates to the input connection wrapper, which tracks whether a text selection is in
     * progress.
     */
    public boolean isSelectingMode() {
        return mIC.isSelectingMode();
    }
    
    /**
     * While the demo dialog shows, every editor call goes to the dialog's own connection. Any
     * other connection from the framework is cached first, including null, since null is not an
     * instance of the demo type. Callers outside the demo therefore always get the newest real
     * connection.
     */
    @Override
    public InputConnection getCurrentInputConnection() {
        if (! (super.getCurrentInputConnection() instanceof DemoDialogInputConnection)) {
            mMainIC = super.getCurrentInputConnection();
        }
        return mDemoDialog.isShowing() ? mDemoDialog.getInputConnection() : mMainIC;
    }

    /**
     * Called after the EULA is accepted. The welcome dialog is posted through the handler, and
     * only when the show-welcome setting is on.
     */
    public void onEulaAccepted() {
        if (TioIMESettings.getShowWelcome(this)) {
            mHandler.postShowWelcome();
        }
    }
    
	 /**
	  * Receives requests from the My Symbols composer activity. It either flips the non-alpha
	  * shift or rewrites key labels, then refreshes the labels on the built keyboards. Delivery is
	  * limited to senders holding MYSYMS_PERMISSION by the registration in onCreate.
	  */
	 private BroadcastReceiver mysyms_receiver = new BroadcastReceiver() 
	 {     
		 @Override        
		 public void onReceive(Context context, Intent intent) 
		 {
			 int broadcast_code = intent.getIntExtra(MySymbolsEdit.BROADCAST_CODE, -1);
			 
			 switch(broadcast_code)
			 {
			 	case MySymbolsEdit.BROADCAST_TOGGLE_SHIFT:
			 		mKeyboardSwitcher.toggleNonAlphaShift();
			 		break;
			 	case MySymbolsEdit.BROADCAST_UPDATE_AND_SET_KEYBOARD:
			 	case MySymbolsEdit.BROADCAST_UPDATE_INACTIVE_KEYBOARD:
			 		boolean shift;
					int keyCode[] = intent.getIntArrayExtra(MySymbolsEdit.BROADCAST_KEYCODE_ARRAY);
					String keyLabel[] = intent.getStringArrayExtra(MySymbolsEdit.BROADCAST_KEYLABEL_ARRAY);
					// If either array extra is missing, the message is ignored and no label
					// changes.
					if (keyCode == null || keyLabel == null)
					{
						break;
					}
					// The update-and-set case writes labels to the shift level now shown. The
					// inactive case writes them to the opposite level, so the hidden page can be
					// edited without switching the keyboard.
					if(broadcast_code == MySymbolsEdit.BROADCAST_UPDATE_AND_SET_KEYBOARD)
			 		{
						shift = mKeyboardView.isShifted();
			 		}
			 		else 
			 		{
				 		if (mKeyboardView.isShifted())
				 		{
				 			shift = false;
				 		}
				 		else 
				 		{
				 			shift = true;
				 		}
			 		}
			 		// Pairs codes and labels up to the shorter array; 5 codes with 4 labels update
			 		// 4 keys.
			 		final int count = Math.min(keyCode.length, keyLabel.length);
			 		for (int k = 0; k < count; k++)
			 		{
			 			mMySymbolsContainer.updateMySymbolsLabel(keyCode[k], keyLabel[k], shift);
			 		}
					mKeyboardSwitcher.updateMySymbolsLabels();
			 		
			 		break;
			 	default: 
			 	      break;
			 }
		 } 
	 };

	 /**
	  * Runs deferred work on the service's message queue. Each message is handled only when
	  * mIC.update() returns true; otherwise it is dropped without a retry.
	  */
	 private final TioHandler mHandler = new TioHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (mIC.update()) {
                switch (msg.what) {
                case MSG_SHOW_WELCOME:
                    mWelcomeDialog.showIfNeeded();
                    break;
                case MSG_SCROLL_UP_DOWN: // cycle alternatives
                    // arg1 equal to 1 means scroll down, any other value means up.
                    handleV(msg.arg1 == 1);
                    break;
                case MSG_CONTEXT_MENU_ACTION:
                    mIC.performContextMenuAction(msg.arg1);
                    break;
                case MSG_POST_SIMULATED_KEYSTROKE: // play recorded keystroke
                    mKeyboardView.simulateKeyUpDown((RecordingItem.Keystroke) msg.obj);
                    break;
                case MSG_START_DEMO:
                    // Demo messages without a name string do nothing.
                    String name = Utils.AsString(msg.obj);
                    if (name != null) {
                        if (mHelpDialog.isShowing()) {
                            mHelpDialog.hide();
                        }

                        // Ignore all touch events during demo
                        mKeyboardView.setIgnoreTouchEvents(true);

                        startDemoOnUIThread(name);
                    }
                    break;
                case MSG_REQUEST_SELECTING_MODE: // selecting mode on/off
                    mIC.requestSelectingMode(msg.arg1 == 1);
                    break;
                // At the end of a demo, control returns to the welcome dialog or the help dialog.
                // The composition and suggestions left over from the demo are cleared, and touch
                // input, turned off when the demo started, is turned back on.
                case MSG_DEMO_COMPLETE:
                    if (mWelcomeDialog.isShowAfterDemo()) {
                        mWelcomeDialog.showIfNeeded();
                    }
                    else {
                        mHelpDialog.showAfterHide();
                    }
                    mComposing.clear();
                    mSuggest.invalidate();
                    mKeyboardView.setIgnoreTouchEvents(false);
                    break;
                case MSG_RESET_DEMO_STATE: // clear suggestions
                    mComposing.clear();
                    mSuggest.invalidate();
                    break;
                case MSG_SHOW_EULA:
                    mEulaDialog.show();
                    break;
                case MSG_UNHIDE_KEYBOARD:
                    if (mKeyboardView != null) {
                        mKeyboardView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Posted from onKeyDown when a long-pressable alpha key first goes down. The
                // dictionary is queried for the composed word plus that key's short-press
                // character, so alternatives exist before the key is released. The flag then tells
                // updateAlternativeList to skip its own query once.
                case MSG_PREPARE_ALTERNATIVES:
                    String word = Utils.AsString(msg.obj);
                    queryDictionary(word, NO_BREAK_IN_ENTRY, QUERY_WORDS);
                    mLongPressTrackingIsAlternativesPrepared = true;
                    break;
                    // Layout choices from the keyboard selector arrive as these messages.
                    case MSG_SET_SIMPLE_KEYBOARD:
                        setKeyboardByState(TioKeyboardView.STATE_SIMPLE);
                        break;
                    case MSG_SET_QWERTY_KEYBOARD:
                        setKeyboardByState(TioKeyboardView.STATE_QWERTY);
                        break;
                    case MSG_SET_FLICKS_KEYBOARD:
                        setKeyboardByState(TioKeyboardView.STATE_FLIX);
                        break;
                    case MSG_SET_SQUIGGLE_KEYBOARD:
                        setKeyboardByState(TioKeyboardView.STATE_SQUIGGLE);
                        break;
                }
            }
        }

        // Does nothing if a demo is already running. The composition is committed first so the
        // demo starts from an empty one. mIC.update() runs after show because
        // getCurrentInputConnection now routes to the demo's connection.
        private void startDemoOnUIThread(String name) {
            if (!mDemoDialog.isShowing()) {
                commitTyped();
                mDemoDialog.show(name);
                mIC.update();
            }
        }
    };
    
    /**
     * Marks the suggestion list invalid and locks the prefix before the layout changes. It then
     * sets the view's global mode before the switcher picks the keyboard for that state, and
     * refreshes the editor while keeping the selection.
     */
    private void setKeyboardByState(int state) {
        mSuggest.invalidate();
        mSuggest.lockPrefix();
        mKeyboardSwitcher.getKeyboardView().setGlobalMode(state);
        mKeyboardSwitcher.setKeyboardByGlobalState(state);
        updateEditor(true);
    }

    /**
     * Returns the subclass at the end of this class, so show and hide soft-input requests pass
     * through its overrides.
     */
    @Override
    public AbstractInputMethodService.AbstractInputMethodImpl onCreateInputMethodInterface() {
        return new TioInputMethodImpl();
    }

    /**
     * Adds back the delta removed in onPreferencesChanged, so callers see the configured value.
     */
    public int getLongpressTimeout() {
        return mLongpressTimeout + HW_LONGPRESS_DELTA;
    }

    /**
     * Main initialization of the input method component. Be sure to call to
     * super class.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Reads only settings, so it can run before any component exists. It fills
        // mLongpressTimeout and vibDuration.
        onPreferencesChanged();
        Debug.init(this);

        Debug.waitForDebuggerIfNeeded();

        mTioAlphaDroidSansFont = Typeface.createFromAsset(getAssets(),
                "fonts/TioAlphaDroidSans-Bold.ttf");
        mTioSymbolDroidSansFont = Typeface.createFromAsset(getAssets(),
                "fonts/TioSymbolDroidSans-Bold.ttf");

        mRuntimeSettings = new TioIMERuntimeSettings(this);
        
        mMyKeysContainer = new MyKeysContainer(this);
        mMySymbolsContainer = new MySymbolsContainer(this);
        
        // The scaler needs the runtime settings, and the switcher needs the scaler and both
        // containers, so these constructions must stay in this order.
        mKeyboardScaler = new KeyboardScaler(mRuntimeSettings);
        mKeyboardSwitcher = new KeyboardSwitcher(this, mMyKeysContainer, mKeyboardScaler, mMySymbolsContainer);

        // The suggestion list is built over the composing text, and the dialogs and mIC below take
        // both. They must be created after these two.
        mComposing = new ComposingText();
        mSuggest = new AlternativeList(this, mComposing);
        mTioEngine = new TioEngine(this);

        mPasswordDialog = new PasswordDialog(this, mComposing, mSuggest);
        mDemoDialog = new DemoDialog(this, mHandler, mKeyboardSwitcher);
        mHelpDialog = new HelpDialog(this, mHandler);
        mWelcomeDialog = new WelcomeDialog(this, mHandler, mHelpDialog);
        mChoiceDialog = new ChoiceDialog(this, mSuggest);
        mResizeDialog = new ResizeDialog(this, mRuntimeSettings, mKeyboardScaler);
        mEulaDialog = new EulaDialog(this, mHandler);
        mKeyboardSelectorDialog = new KeyboardSelectorDialog(this, keyboards, mHandler);

        // Built only after every dialog exists. It leaves out the EULA dialog.
        mAllDialogs = new TioDialog[] { mPasswordDialog, mDemoDialog, mHelpDialog,
                mWelcomeDialog, mChoiceDialog, mResizeDialog, mKeyboardSelectorDialog };

        // The connection wrapper takes the password dialog, composing text and suggestions, and
        // the URL finder takes the wrapper, so these two lines come last among the text
        // components.
        mIC = new TioInputConnection(this, mPasswordDialog, mComposing, mSuggest);
        mUrlFinder = new UrlFinder(this, mIC);

        mAudioManager = new TioAudioManager(this);

        TioIMESettings.initSettings(this);
        
        TioIMESettings.registerSharedPreferenceChangeListener(this);
        // The reset request is read and cleared in one step. The same value goes to both file
        // helpers, so one request wipes the user dictionary and recopies the preloaded one
        // together.
        boolean isResetRequested = TioIMESettings.consumeResetDictionaryRequest(this);
        FileUtilities.recreateUserDictionary(this, mTioEngine, isResetRequested);
        FileUtilities.copyPreLoadDictionary(this, mTioEngine, isResetRequested);
        // Loaded after the dictionary files are in place, from the dictionary folder those helpers
        // use.
        mAot = new Aot(FileUtilities.getDictionaryFolderPath(this) + "/aot.xml");
        
        mGestureDetector = new TioGestureDetector(this, mAudioManager);
        mSquiggleDetector = new TioSquiggleDetector(this, mGestureDetector);
        
        // Setup broadcast receiver for My Symbols composer touch interface.
		registerReceiver(mysyms_receiver, new IntentFilter(MYSYMS_SERVICE_INTENT), MYSYMS_PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        // Closes the engine, stops preference callbacks and dismisses dialogs before the receiver
        // is unregistered and the base class is torn down.
        mTioEngine.close();
        TioIMESettings.unregisterSharedPreferenceChangeListener(this);
        TioDialog.dismiss(mAllDialogs);
        
        unregisterReceiver(mysyms_receiver); // My Symbols composer UNREGISTER.
        
        super.onDestroy();
    }

    /**
     * Both values come straight from settings. With a configured timeout of 500 ms,
     * mLongpressTimeout becomes 350.
     */
    private void onPreferencesChanged() {
        mLongpressTimeout = TioIMESettings.getLongpressTimeout(this) - HW_LONGPRESS_DELTA;
        vibDuration = TioIMESettings.getAmbiguityAlert(this);
    }

    /**
     * Callback for whenever app preferences change.
     * 
     * @param sharedPreferences
     * @param key
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Split, scale, flicks-line and keyboard-mode changes mark the keyboards for a rebuild. A
        // dictionary reset recreates the files, and color keys recolor in place. Every change then
        // refreshes the cached values, the view and both detectors before any rebuild.
        boolean recreateKeyboards = false;
        if ("landscape_key_split".equals(key) ||
            "portrait_key_split".equals(key)) {

            recreateKeyboards = true;
        }
        else if ("reset_dictionary".equals(key)) {
            FileUtilities.recreateUserDictionary(this, mTioEngine, true);
            FileUtilities.copyPreLoadDictionary(this, mTioEngine, true);
            if(TioIMESettings.isTablet(this))
            {
            	PreferenceManager.setDefaultValues(this, R.xml.prefs_tablets, true);
            }
            else 
        	{
        		PreferenceManager.setDefaultValues(this, R.xml.prefs, true);
        	}
        }
        else if (TioIMESettings.isKeyboardScaleChanged(key)) {
            recreateKeyboards = true;
        }
        else if (key.equals("background_color") ||
                 key.equals("background_color_number") ||
                 key.equals("background_color_symbol")) {
            mKeyboardSwitcher.updateBackgroundColor();
        }
        else if (key.equals("flicks_layout_line")) {
            recreateKeyboards = true;
        }
        // Checked apart from the chain above, so a keyboard mode change always triggers a rebuild.
        if ("keyboard_mode".equals(key)) {
            recreateKeyboards = true;
        }

        // Runs for every key, so cached timeouts and vibration length follow any change.
        onPreferencesChanged();

        if (mKeyboardView != null) {
            mKeyboardView.onPreferencesChanged();
        }
        if (mSquiggleDetector != null) {
        	mSquiggleDetector.onPreferencesChanged();
        }
        if (mGestureDetector != null) {
        	mGestureDetector.onPreferencesChanged();
        }

        // The rebuild happens after the views have reread preferences. It resets the editor mode
        // to plain text with no IME options, so the layout for the current field is chosen again
        // only by the next onStartInputView.
        if (recreateKeyboards) {
            mKeyboardSwitcher.makeKeyboards();
            mKeyboardSwitcher.setEditorMode(KeyboardSwitcher.MODE_TEXT, 0);
            mKeyboardSwitcher.setKeyboardByEditorMode();
        }
    }

    /**
     * Callback for whenever the device configuration changes, e.g. the
     * screen orientation.
     * 
     * @param config
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        // Does nothing until an input view exists; in that case the base class is not called
        // either.
        if (mKeyboardView != null) {
            // Pending welcome and simulated-keystroke messages are cancelled because they were
            // queued for the old layout. The composition is committed and the keyboards are
            // rebuilt for the new orientation.
            if (mRuntimeSettings.isOrientationChanged()) {
                mHandler.removeMessages(TioHandler.MSG_SHOW_WELCOME);
                mHandler.removeMessages(TioHandler.MSG_POST_SIMULATED_KEYSTROKE);
                commitTyped();
                updateSoftShiftKeyState();

                mKeyboardSwitcher.makeKeyboards();
                mWelcomeDialog.setShowAfterDemo(false);
            }

            // Dialogs are closed on any configuration change, not only a rotation.
            TioDialog.dismiss(mAllDialogs);

            // True when the device has no keys or its hardware keyboard is hidden. Its negation
            // makes mHasVisibleHardwareKeyboard true only for a present, exposed hardware
            // keyboard.
            final boolean hasKeyboard = config.keyboard == Configuration.KEYBOARD_NOKEYS
                   || config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
            mHasVisibleHardwareKeyboard = !hasKeyboard;
            super.onConfigurationChanged(config);
        }
    }

    @Override
    public View onCreateInputView() {
        // Carries the previous view's global mode over to the new view so a recreated view keeps
        // the chosen layout. MODE_SOFT_SIMPLE is used only when no view existed before.
        int GlobalMode = TioKeyboardView.MODE_SOFT_SIMPLE;
        if(mKeyboardView != null){
            GlobalMode = mKeyboardView.getGlobalMode();
        }
        mKeyboardView = (TioKeyboardView)getLayoutInflater().inflate(R.layout.input, null);
        mKeyboardView.setGlobalMode(GlobalMode);
        // The view starts hidden. MSG_UNHIDE_KEYBOARD, posted below, makes it visible once layout,
        // scaling and keyboard selection are done.
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setOnKeyboardActionListener(this);
        mKeyboardView.onPreferencesChanged();
        
        mKeyboardScaler.update(mKeyboardView);

        // New views always start in text mode; onStartInputView then picks the mode for the actual
        // field.
        mKeyboardSwitcher.setEditorMode(KeyboardSwitcher.MODE_TEXT, 0);
        mKeyboardSwitcher.setKeyboardByEditorMode();
        mKeyboardSwitcher.updateBackgroundColor();

        // A reset request pending since onCreate is consumed here too, so it takes effect on the
        // next view creation.
        FileUtilities.recreateUserDictionary(this, mTioEngine,
                TioIMESettings.consumeResetDictionaryRequest(this));

        mHandler.postUnhideKeyboard();

    	// Both detectors get the new view each time it is recreated, so they never draw on a
    	// discarded one.
    	mGestureDetector.setKeyboardView(mKeyboardView);
        mSquiggleDetector.setKeyboardView(mKeyboardView);
        return mKeyboardView;
    }
    
    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        if (!finishingInput) {
            mKeyboardView.hardClosing();
            mKeyboardView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);

        TioDialog.dismiss(mAllDialogs);

        // mIC.getText() is checked as a Spanned to choose between the two restart paths.
        if (restarting) {
            Spanned spannedText = Utils.AsSpanned(mIC.getText());
            if (spannedText == null) {
                // Extract text from EditText
                final ExtractedText et = Utils.getExtractedText(getCurrentInputConnection());
                if (et != null) {
                    final int cursor = et.selectionStart;

                    if (cursor != (mComposing.getActive().length() + mIC.getComposingStart())) {
                        // Cursor is no longer at the end of the composing text
                        mIC.clearComposing();
                    }
                }
            } else {
                // for TextView commit text directly
                commitTyped();
            }
        } else {
            mIC.update();
            if (mIC.isCursorMode()) {
                mIC.markTextAsComposing();
            }
        }
    }

    @Override
    public void onFinishInput() {
        // Removes an autocomplete entry that was committed wrongly before the composition is
        // finished and the view is closed.
        mIC.removeIncorrectlyCommittedAutoComplete();

        commitTyped();

        // Only editors whose text is not Spanned also get their composing region cleared.
        Spanned spannedText = Utils.AsSpanned(mIC.getText());
        if (spannedText == null) {
            mIC.clearComposing();
        }

        TioDialog.dismiss(mAllDialogs);

        if (mKeyboardView != null) {
            mKeyboardView.closing();
        }
        
        // Cleared so getCurrentInputConnection caches the next editor's connection instead of this
        // one.
        mMainIC = null;
        
        hideStatusIcon();
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
    	// Without a view, only a log line is written, and the base class is not called.
    	if (mKeyboardView == null)
    		Log.v(LOG_TAG,"mKeyboardView == null");
    	else
    	{
    		super.onStartInputView(attribute, restarting);

    		// Repeat counts and long-press history do not carry over between editors.
    		mLastKeyContext.reset();

    		// Password mode starts off for every field. switchToPasswordModeIfNeeded turns it on
    		// when the first standard key is typed in a password field.
    		mKeyboardSwitcher.setPasswordMode(false);
    		// Fields with the special option string open the My Symbols composer, once, if it is
    		// not already open.
    		if(attribute.privateImeOptions != null && attribute.privateImeOptions.equals(IME_OPTION_STR)) {
    			if (!mKeyboardSwitcher.isModeMySymbolsComposer())
    				mKeyboardSwitcher.toggleMySymbolsComposer();
    		} else {
    			// Phone, date-time and number fields get the numbers mode, and all other classes
    			// get text mode plus an auto-shift check. In both cases the keyboard is left alone
    			// while the Tio layout is active.
    			switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
    			case InputType.TYPE_CLASS_PHONE:
    			case InputType.TYPE_CLASS_DATETIME:
    			case InputType.TYPE_CLASS_NUMBER:
    				mKeyboardSwitcher.setEditorMode(KeyboardSwitcher.MODE_NUMBERS, attribute.imeOptions);
    				if (!mKeyboardSwitcher.isModeTio()) {
    					mKeyboardSwitcher.setKeyboardByEditorMode();
    				}
    				break;
    			default:
    				mKeyboardSwitcher.setEditorMode(KeyboardSwitcher.MODE_TEXT, attribute.imeOptions);
    				if (!mKeyboardSwitcher.isModeTio()) {
    					mKeyboardSwitcher.setKeyboardByEditorMode();
    				}
    				updateSoftShiftKeyState();
    				break;
    			}
    		}

    		// Only text-class fields update the autocomplete setting. Other classes keep whatever
    		// the previous text field set.
    		switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
    		case InputType.TYPE_CLASS_TEXT:
    			final int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
    			// Autocomplete is suppressed for exact matches of these variations or when either
    			// flag is present; for example, a text field with the password variation is
    			// suppressed.
    			mSuggest.suppressAutoComplete(variation == InputType.TYPE_TEXT_VARIATION_URI
    					|| variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    					|| variation == InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
    					|| variation == InputType.TYPE_TEXT_VARIATION_FILTER
    					|| variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
    					|| variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
    					|| (attribute.inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0
    					|| (attribute.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0);
    			break;
    		}

    		// Closes view popups, hides the candidates view and dismisses dialogs for the new
    		// field.
    		mKeyboardView.closing();
    		setCandidatesViewShown(false);
    		TioDialog.dismiss(mAllDialogs);
    	}
    }

    @Override
    public boolean onEvaluateInputViewShown() {
        return super.onEvaluateInputViewShown();
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart,
                candidatesEnd);

        // Reports where only the composing region changes are ignored; work happens only when the
        // selection start or end actually moved.
        if (oldSelStart != newSelStart || oldSelEnd != newSelEnd) {
            mIC.update();

            // In password composing mode, any cursor move closes the password dialog.
            if (mIC.isPasswordComposingMode()) {
                mPasswordDialog.dismiss();
            } else {
                if (mIC.isComposingMode()) {
                    // With composing start 5 and "ab" active, the cursor should be at 7. If the
                    // editor reports another position, the user moved it, and Spanned text is
                    // committed.
                    if (mIC.getComposingStart() + mComposing.getActive().length() != mIC
                            .getCursorPosition()) {

                        // User has placed cursor elsewhere as update message
                        // arrives asynchronously
                        final Spanned spannedText = Utils.AsSpanned(mIC.getText());
                        if (spannedText != null) {
                            commitTyped();
                        }
                    }
                }

                // Once the composition is gone, cursor mode marks the text around the new position
                // as composing.
                if (mIC.isCursorMode()) {
                    mIC.markTextAsComposing();
                }
            }

            updateSoftShiftKeyState();
        }
    }

    @Override
    public void onWindowHidden() {
        // Hiding the window undoes a wrongly committed autocomplete entry, as onFinishInput does.
        mIC.removeIncorrectlyCommittedAutoComplete();
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        // Full screen is used only when the landscape setting allows it and the framework also
        // asks for it.
        return TioIMESettings.getLandscapeFullScreen(this) && super.onEvaluateFullscreenMode();
    }

    // Drops a repeated key down of the same key arriving 90..300 ms after the previous one.
    private boolean shouldRemoveExtraKeyEvent(final int keyCode, final KeyEvent event) {
        // The reference time moves only when a key down is accepted. With a previous accepted down
        // of the same key at 1000 ms, a down at 1150 is dropped, one at 1301 is accepted and
        // becomes the new reference, and one at 1050 is also accepted. onKeyUp zeroes the
        // reference, so only downs without an up in between can be dropped.
        boolean flush = false;
        final long keyDownTime = event.getEventTime();
        if (lastKeyCode == keyCode &&
            lastKeyCodeDownTime < keyDownTime - 90 &&
            keyDownTime <= lastKeyCodeDownTime + 300) {
            flush = true;
            Log.d(LOG_TAG, "flushing event");
        } else {
            lastKeyCode = keyCode;
            lastKeyCodeDownTime = event.getEventTime();
        }
        return flush;
    }
    /**
     * Static, so the filter state belongs to the class rather than one service instance.
     */
    private static int lastKeyCode = 0;
    private static long lastKeyCodeDownTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        android.util.Log.d(LOG_TAG, "onKeyDown");
    	
        // Read on every key down so HardKeyHandler maps keys with the current mode setting.
        String KeyboardMode = TioIMESettings.getKeyboardMode(this);
        
        boolean consumed;

        if (shouldRemoveExtraKeyEvent(keyCode, event)) {
            consumed = true;
        }
        else if (mIC.isDisconnectedMode() ||
                 mKeyboardView == null || mKeyboardView.getWindowVisibility() != View.VISIBLE) {
            
            // With no live connection or no visible view, the event is left to the framework.
            consumed = false;
        }

        else if (mChoiceDialog.isShowing() && keyCode != KeyEvent.KEYCODE_V && keyCode != KeyEvent.KEYCODE_ENTER) {
            // While the choice dialog shows, any key but V and Enter only closes it and is
            // consumed.
            mChoiceDialog.dismiss();
            consumed = true;
        }
        else {
        	// Cleared here and set again only when a hardware key is actually mapped to a keycode
        	// below.
        	mLastPressedKeyIsHW = false;
        	
            final int curKeyboardID = mKeyboardView.getKeyboard().getKeyboardID();
            // A non-long-pressable key arriving while a long-pressable key is still pending first
            // emits the pending key's short code, so both characters reach the editor in typing
            // order. Tracking then stops.
            final boolean keyIsLongPressable = HardKeyHandler.isLongPressableKey(keyCode, curKeyboardID);
            if (!keyIsLongPressable) {
                if (!mLongPressTrackingIsLongPressHappened &&
                    mLongPressTrackingKeyCode != 0) {

                    final int keyHandlerResult = HardKeyHandler.mapHardKey(mLongPressTrackingKeyCode, event, curKeyboardID, KeyboardMode);
                    handleTioKeycode(keyHandlerResult);
                }

                mLongPressTrackingKeyCode = 0;
                mLongPressTrackingKeyDownTime = 0;
                mLongPressTrackingIsLongPressHappened = false;
            }

            // Modifier keys update mNumSymShiftStatus, arrows go to handleArrow, and every other
            // key is mapped by HardKeyHandler.
            switch (keyCode) {

                case KeyEvent.KEYCODE_BACK:
                    // Back drops every modifier and is left to the framework.
                    mNumSymShiftStatus = MASK_NULL;
                    consumed = false;
                    break;

                case KeyEvent.KEYCODE_ESCAPE:
                    // Escape is sent as a Back press.
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_BACK);
                    consumed = true;
                    break;

                case KeyEvent.KEYCODE_C:
                    // C and Period pass true for both directions, so each press flips their bit.
                    // From NUM (2), C clears NUM and SYM and sets TIO, giving 8 and the Tio
                    // keyboard. Pressing C again clears TIO back to 0 and the alpha keyboard.
                    toggleKeyboardPerNumSymShiftStatus(MASK_TIO, MASK_NUM | MASK_SYM, true, true);
                    consumed = true;
                    break;

                case KeyEvent.KEYCODE_PERIOD:
                    toggleKeyboardPerNumSymShiftStatus(MASK_NUM, MASK_SYM | MASK_TIO, true, true);
                    consumed = true;
                    break;

                case KeyEvent.KEYCODE_X:
                    // X only sets CMD on key down; onKeyUp clears it, so the command keyboard
                    // lasts only while X is held.
                    toggleKeyboardPerNumSymShiftStatus(MASK_CMD, MASK_NUM | MASK_SYM | MASK_TIO | MASK_CTRL, true, false);
                    consumed = true;
                    break;

                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    // Shift is tracked for keyboard choice but not consumed, so the framework
                    // still sees it.
                    toggleKeyboardPerNumSymShiftStatus(MASK_SHIFT, MASK_NULL, true, false);
                    consumed = false;
                    break;

                case KeyEvent.KEYCODE_ENTER:
                	// In key-maps mode the on-screen Enter key is previewed. The key then goes
                	// through onKey, so an open keyboard selector is dismissed as with a soft
                	// Enter.
                	if (TioIMESettings.isKeyMapsMode(this)) {
                		mKeyboardView.showPreviewByKeycode(TioKeycodes.KEYCODE_ENTER);
                	}
                	onKey(TioKeycodes.KEYCODE_ENTER, null);
                	consumed = true;
                	break;

                case KeyEvent.KEYCODE_Z:
                case KeyEvent.KEYCODE_CTRL_LEFT:
                case KeyEvent.KEYCODE_CTRL_RIGHT:
                	// Z and the Ctrl keys set CTRL and clear NUM and SYM on key down; onKeyUp
                	// clears CTRL again.
                	toggleKeyboardPerNumSymShiftStatus(MASK_CTRL, MASK_NUM | MASK_SYM, true, false);
                    consumed = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // handleArrow also records how the key down was handled, so the matching key
                    // up is treated the same way.
                    consumed = handleArrow(keyCode, event);
                    break;
                    
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_ALT_RIGHT:
                    // Alt downs are never consumed, and the FALSE record makes keyUpPerKeyDown
                    // leave the Alt up unconsumed too.
                    mKeyDownReturnType.put(keyCode,KEY_DOWN_FALSE);
                    consumed = false;
                break;
                
                default:
                    // A first down of a long-pressable key leaves this IGNORE_KEY, so nothing is
                    // typed until its key up, a long press, or another key.
                    int keyHandlerResult = HardKeyHandler.IGNORE_KEY;
                    
                    if (keyIsLongPressable) {
                        // long pressable keys need a bit of extra work,
                        // to deal with long press
                        final long keyTime = SystemClock.uptimeMillis();
                        
                        // A different long-pressable key first flushes the pending key's short
                        // code if no long press fired, then becomes the tracked key.
                        if (keyCode != mLongPressTrackingKeyCode) {
                            // we have a new long-pressable key
                            // so we in fact have not sent the previous
                            // long-pressable key yet.
                            if (!mLongPressTrackingIsLongPressHappened &&
                                mLongPressTrackingKeyCode != 0) {
                                final int tmpTioKeycode = HardKeyHandler.mapHardKey(mLongPressTrackingKeyCode, event, curKeyboardID, KeyboardMode);
                                mLastPressedKeyIsHW = true;
                                handleTioKeycode(tmpTioKeycode);
                            }

                            // set up tracking for the new key
                            mLongPressTrackingKeyCode = keyCode;
                            mLongPressTrackingKeyDownTime = keyTime;
                            mLongPressTrackingIsLongPressHappened = false;
                            
                            // kick a call to prefill alternatives
                            final int tmpTioKeycode = HardKeyHandler.mapHardKey(keyCode, event, curKeyboardID, KeyboardMode);
                            // For alpha keys, alternatives for the word as it will read after the
                            // short press are prepared through the handler while the key is held.
                            if (HardKeyHandler.isLongPressableAlphaKey(keyCode, curKeyboardID)) {
                                // Shift counts only when the input view is shown.
                                final boolean curKeyShiftLocked = isInputViewShown() && 
                                    mKeyboardView.isShifted();
                                
                                final String word = mComposing.getWord()
                                        + TioKeycodes.getString(tmpTioKeycode, curKeyShiftLocked, mMyKeysContainer, mMySymbolsContainer);
                                mHandler.postPrepareAlternatives(word);
                            }
                        } else {
                            // the same key
                            // only generate a long-press keypress this long press hasn't yet happened.
                            if (!mLongPressTrackingIsLongPressHappened &&
                                (keyTime - mLongPressTrackingKeyDownTime) > mLongpressTimeout) {
                                
                                // Reached by a repeated down of the held key. With a threshold of
                                // 350 ms, a repeat at 300 ms emits nothing, and one at 400 ms
                                // sends the long-press code. The flag then suppresses later
                                // repeats and the short code on key up.
                                keyHandlerResult = HardKeyHandler.mapHardKey(keyCode, event, curKeyboardID, KeyboardMode);
                                keyHandlerResult = TioKeycodes.keycodeToLongPressKeycode(keyHandlerResult, mKeyboardView.getGlobalStateGroup());

                                mLongPressTrackingIsLongPressHappened = true;
                            }
                        }
                    } else {
                        keyHandlerResult = HardKeyHandler.mapHardKey(keyCode, event, curKeyboardID, KeyboardMode);
                    }

                    // DONT_INTERCEPT lets the framework handle the key, IGNORE_KEY swallows it,
                    // and any other result is a keycode for handleTioKeycode.
                    switch (keyHandlerResult) {
                        case HardKeyHandler.DONT_INTERCEPT:
                            // give the android framework a chance
                            // to handle the keyCode
                            consumed = super.onKeyDown(keyCode, event);
                            break;
                            
                        case HardKeyHandler.IGNORE_KEY:
                            consumed = true;
                            break;

                        default:
                            mLastPressedKeyIsHW = true;
                            handleTioKeycode(keyHandlerResult);
                            consumed = true;
                            break;
                    }
                    
                    break;
            }
        }

        return consumed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        android.util.Log.d(LOG_TAG, "onKeyUp");
    	
        // Any key up resets the duplicate-down filter, so the next down is always accepted.
        lastKeyCode = 0;
        lastKeyCodeDownTime = 0;
    	
        boolean consumed;
        
        // Same pass-through conditions as onKeyDown.
        if (mKeyboardView == null || mIC.isDisconnectedMode() || 
                mKeyboardView.getWindowVisibility() != View.VISIBLE) {
            consumed = false;
        }
        else {
            final int curKeyboardID = mKeyboardView.getKeyboard().getKeyboardID();
            final boolean keyIsLongPressable = HardKeyHandler.isLongPressableKey(keyCode, curKeyboardID);
            
            // Clears the key preview shown in key-maps mode.
            if (TioIMESettings.isKeyMapsMode(this)) {
                mKeyboardView.showPreview(TioKeyboardView.NOT_A_KEY);
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Dialogs and the view get the Back release first.
                    consumed = handleBack(event);
                    break;

                case KeyEvent.KEYCODE_X:
                    // Key up clears only the held modifier bit; the isDown false argument never
                    // sets anything.
                    toggleKeyboardPerNumSymShiftStatus(MASK_CMD, MASK_NULL, false, true);
                    consumed = true;
                    break;

                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    // Shift release is left unconsumed, matching its key down.
                    toggleKeyboardPerNumSymShiftStatus(MASK_SHIFT, MASK_NULL, false, true);
                    consumed = false;
                    break;

                case KeyEvent.KEYCODE_Z:
                case KeyEvent.KEYCODE_CTRL_LEFT:
                case KeyEvent.KEYCODE_CTRL_RIGHT:
                    // In copy-to-My-Text mode the CTRL bit stays set on release, so the keyboard
                    // does not switch back there.
                    if (!mKeyboardSwitcher.isModeCopyToMyText()) {
                    	toggleKeyboardPerNumSymShiftStatus(MASK_CTRL, MASK_NULL, false, true);
                    }
                    consumed = true;
                    break;
    
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_SEARCH:
                    // Menu and Search releases go to the framework.
                    consumed = super.onKeyUp(keyCode, event);
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Arrow and Alt releases repeat what their key down did, using the stored
                    // return type.
                    consumed = keyUpPerKeyDown(keyCode, event);
                    break;
                    
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_ALT_RIGHT:
                    consumed = keyUpPerKeyDown(keyCode, event);
                    break;

                default:
                    int keyHandlerResult = HardKeyHandler.IGNORE_KEY;
                    // A release of the tracked key sends its short code only if the long press
                    // never fired, and ends tracking either way. Releases of other keys send
                    // nothing but are still consumed, including keys whose downs went to the
                    // framework.
                    if (keyIsLongPressable) {
                        if (keyCode == mLongPressTrackingKeyCode) {
                            if (!mLongPressTrackingIsLongPressHappened) {
                                keyHandlerResult =HardKeyHandler.mapHardKey(
                                        mLongPressTrackingKeyCode, event, curKeyboardID, TioIMESettings.getKeyboardMode(this));
                            }
                            mLongPressTrackingKeyCode = 0;
                            mLongPressTrackingKeyDownTime = 0;
                            mLongPressTrackingIsLongPressHappened = false;
                        }
                    }

                    switch (keyHandlerResult) {
                        case HardKeyHandler.DONT_INTERCEPT:
                        case HardKeyHandler.IGNORE_KEY:
                            consumed = true;
                            break;

                        default:
                            handleTioKeycode(keyHandlerResult);
                            consumed = true;
                            break;
                    }

                    break;
            }
        }

        return consumed;
    }
    
    /**
     * Codes with no stored entry read as KEY_DOWN_FALSE, so their release is not consumed.
     */
    private boolean keyUpPerKeyDown(int keyCode, KeyEvent event) {
    	boolean res = false;
        switch (mKeyDownReturnType.get(keyCode, KEY_DOWN_FALSE)) {
        case KEY_DOWN_SUPER:
            res = super.onKeyUp(keyCode, event);
            break;
        // TRUE sets the result and then reaches the shared break.
        case KEY_DOWN_TRUE:
        	res = true;
        default:
            break;
        }
        return res;
    }

    public boolean isKeyboardSelectorShown() {    	
        return mKeyboardSelectorDialog != null && mKeyboardSelectorDialog.isShowing();
    }

    // Implementation of TioKeyboardView.OnKeyboardActionListener
    @Override
    public void onKey(int primaryCode, int[] notUsedKeyCodes) {
        // An open keyboard selector stays open only for the scroll and selector keys, which drive
        // it; any other soft key closes it before being handled.
        if (mKeyboardSelectorDialog != null && mKeyboardSelectorDialog.isShowing()) {
            if (primaryCode != TioKeycodes.KEYCODE_V_UP &&
                primaryCode != TioKeycodes.KEYCODE_V_DOWN &&
                primaryCode != TioKeycodes.KEYCODE_KEYBOARD_SELECT &&
                primaryCode != TioKeycodes.KEYCODE_KEYBOARD_SELECT_LONGPRESS) {
                
                mKeyboardSelectorDialog.dismiss();
            }
        }

        handleTioKeycode(primaryCode);
    }

    @Override
    public void onKeyTouchRelease(int keyIndex) {
    }

    @Override
    public void onRelease(int previousKey) {
    }

    // Stubs for swipe gestures.
    public void swipeDown() {
        return;
    }

    public void swipeUp() {
        return;
    }

    public void swipeRight() {
        return;
    }

    public void swipeLeft() {
        return;
    }

    @Override
    public void onPress(int primaryCode) {
        // Code 0 plays no click.
        if (primaryCode != 0) {
            mAudioManager.playKeyClick(primaryCode);
        }
    }

    @Override
    public void onText(CharSequence text) {
        // Ignore for the moment
    }

    // Implementation Hardware Keyboard Status Bar
    @Override
    public void showStatusIcon(int iconResId) {
        // The status icon shows only while a hardware keyboard is visible; otherwise any request
        // hides it.
        if (mHasVisibleHardwareKeyboard)
            super.showStatusIcon(iconResId);
        else
            super.hideStatusIcon();
    }

    // Implementation for prevent text damage.
    private boolean isSafeToUpdate() {
        // Returns false when text is selected and the view is in gesture mode. A toast then asks
        // for backspace or the Ctrl menu, and callers skip Enter and character input.
        boolean res = true;
        if (mIC.getSelectionText().length() > 0 && mKeyboardView.isGestureMode()) {
            res = false;
            // The toast is created once and shown again on each refusal.
            if (mPreventTextDamageMsg == null) {
                mPreventTextDamageMsg = Toast.makeText(
                        this, "Please press backspace to remove selected text or use Ctrl menu (↙)",
                        Toast.LENGTH_LONG);
            }
            mPreventTextDamageMsg.setGravity(Gravity.CENTER, 0, 0);
            mPreventTextDamageMsg.show();
        }
        return res;
    }

    public void hidePreventTextDamageMsg() {
        if (mPreventTextDamageMsg != null)
            mPreventTextDamageMsg.cancel();
    }

    // Implementation of DialogsOwner
    @Override
    public void updateEditor() {
        updateEditor(false);
    }

    /**
     * With keepSelection, the selection is collapsed to its start while the composition is pushed
     * and then restored: a selection of 4 to 9 becomes 4 to 4, the editor is updated, and it
     * becomes 4 to 9 again.
     */
    private void updateEditor(boolean keepSelection) {
        if (keepSelection) {
            final int selStart = mIC.getSelectionStart();
            final int selEnd = mIC.getSelectionEnd();
            mIC.setSelection(selStart, selStart);
            mIC.updateEditor();
            mIC.setSelection(selStart, selEnd);
        } else {
            mIC.updateEditor();
        }

        // In password composing, a shift that is on without caps lock is turned off after each
        // update, so shift applies to a single character. Outside password mode, the shift follows
        // the editor's caps mode.
        if (mIC.isPasswordComposingMode()) {
            if (mKeyboardView.isShifted() && !mCapsLock && mKeyboardSwitcher.isModeAlpha())
                mKeyboardSwitcher.toggleAlphaShift();
        } else
            updateSoftShiftKeyState();
    }

    private void startStopKeystrokeRecorder() {
        // Recording is on while the view holds a recorder. Each call toggles between starting and
        // stopping.
        final KeystrokeRecorder recorder = mKeyboardView.getKeystrokeRecorder();
        if (recorder == null) {
            mKeyboardView.setKeystrokeRecorder(new KeystrokeRecorder());
            // Recording starts from the text keyboard rather than the Tio layout.
            if (mKeyboardSwitcher.isModeTio()) {
                mKeyboardSwitcher.setEditorMode(KeyboardSwitcher.MODE_TEXT, 0);
                mKeyboardSwitcher.setKeyboardByEditorMode();
            }

            Toast toast = Toast.makeText(this, "Recording started", Toast.LENGTH_LONG);
            toast.show();
        } else {
            // The recorder is detached before export, so keys typed during the save are not
            // recorded.
            mKeyboardView.setKeystrokeRecorder(null);

            final String xml = recorder.exportStrokesAsXML();

            String message = "Saved keystroke recording";
            // Any exception while saving only changes the toast text; the recording is dropped.
            try {
                FileUtilities.createKeystrokeRecordingFile(this, xml.getBytes());
            } catch (Exception e) {
                message = "Stopped recording... couldn't save";
            }

            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void launchMyTextEdit(int selected, boolean putFocusOnAbbrev) {
        // Closes the engine and hides the keyboard before the editing activity opens.
        mTioEngine.close();
        handleClose();

        Intent intent = new Intent();
        intent.setClass(this, MyTextEdit.class);
        // The My Keys index goes under "abbrev" when the abbreviation should get focus, and under
        // "selected" otherwise.
        if (putFocusOnAbbrev) {
            intent.putExtra("abbrev", selected);
        } else {
            intent.putExtra("selected", selected);
        }
        // NEW_TASK is needed because the activity is started from a service rather than an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    private void launchSettings() {
        mTioEngine.close();
        handleClose();

        Intent intent = new Intent();
        intent.setClass(this, TioIMESettings.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    private void launchTaskManager() {
        android.util.Log.d(LOG_TAG, "launchTaskManager");
        
        // The modifier status is cleared before another activity takes focus.
        mNumSymShiftStatus = MASK_NULL;
        final Intent i = new Intent(Intent.ACTION_MAIN);
        // An explicit component by a fixed package and class name, so this works only where that
        // activity is installed.
        i.setClassName("com.sec.android.app.controlpanel", "com.sec.android.app.controlpanel.activity.JobManagerActivity");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void launchHomeActivity() {
        // Sends the user to the home screen through the standard home intent.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    private void switchKeyboard(int modeKeyCode) {
        // Any keyboard switch turns caps lock off.
        mCapsLock = false;

        // Outside the squiggle layout, leaving alpha mode invalidates the suggestion list and the
        // prefix is locked. In squiggle the suggestion list is left untouched.
        if (mKeyboardView.getGlobalStateGroup() != TioKeyboardView.STATE_SQUIGGLE) {
            if (mKeyboardSwitcher.isModeAlpha())
                mSuggest.invalidate();
            mSuggest.lockPrefix();
        }

        switch (modeKeyCode) {
            case TioKeycodes.KEYCODE_NUMLOCK:
            case TioKeycodes.KEYCODE_NUMLOCK_QWERTY:
                mKeyboardSwitcher.toggleNumbers();
                break;
            case TioKeycodes.KEYCODE_SYMLOCK:
            case TioKeycodes.KEYCODE_SYMLOCK_4ROW:
            case TioKeycodes.KEYCODE_SYMLOCK_4ROW_SHIFTED:
                mKeyboardSwitcher.toggleSymbols();
                break;
            case TioKeycodes.KEYCODE_MYSYM:
                mKeyboardSwitcher.toggleMySymbols();
                break;
            case TioKeycodes.KEYCODE_CURRENCY_SWITCH:
                mKeyboardSwitcher.toggleCurrency();
                break;
            case TioKeycodes.KEYCODE_MYTEXT:
                mKeyboardSwitcher.toggleMyText();
                break;
            // Only the listed mode keys may be passed; any other code throws.
            default:
                throw new IllegalArgumentException();
        }
        updateEditor(true);
    }

    /**
     * Finishes the editor's composing region and hides the candidates view. Most commands call
     * this first so they act on plain text.
     */
    private void commitTyped() {
        mIC.finishComposingText();
        setCandidatesViewShown(false);
    }

    /**
     * Ctrl+arrow targets: up and down go to the previous or next line edge, left and right to the
     * previous or next delimiter. An unexpected key hits Debug.fail and yields 0.
     */
    private int findCursorAfterArrow(int keyCode)
    {
        int charPosition = 0;
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            charPosition = mIC.findLineEdge(false, true);
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            charPosition = mIC.findLineEdge(true, true);
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            charPosition = mIC.findDelimiter(false);
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            charPosition = mIC.findDelimiter(true);
            break;
        default:
            Debug.fail();
            break;
        }
        return charPosition;
    }

    /**
     * Sends a code-only request to the My Symbols composer activity.
     */
    private void sendMySymbolsActivityBroadcast(int broadcastCode) {
        Intent intent = new Intent(MySymbolsEdit.MYSYMS_ACTIVITY_INTENT);
        intent.putExtra(MySymbolsEdit.BROADCAST_CODE, broadcastCode);
        sendBroadcast(intent);
    }

    private void handleTioKeycode(int keycode) {
        // Pushed before update, so the key history counts keys even when the connection is
        // unavailable.
        mLastKeyContext.pushKey(keycode);


        if (mIC.update()) {
            // The first standard key typed into a password field opens the password dialog before
            // the key is handled.
            if (TioKeycodes.isStandardKeycode(keycode)) {
                switchToPasswordModeIfNeeded();
            }

            // An open choice dialog is closed by any key that does not scroll suggestions, and
            // that key is otherwise dropped. A long press on a My Keys key opens it for editing.
            if (mChoiceDialog.isShowing() && !TioKeycodes.isSuggestionScroll(keycode)) {
                mChoiceDialog.dismiss();
            } else if (TioKeycodes.isLongMyKeysCode(keycode)) {
                launchMyTextEdit(TioKeycodes.getMyKeysIndex(keycode), false);
            } else if (TioKeycodes.isMyKeysCode(keycode) && mKeyboardSwitcher.isModeCopyToMyText()) {
                // In copy mode, the selected text is stored into the pressed My Keys slot, which
                // then opens with the abbreviation focused.
                mMyKeysContainer.updateMyKeysText(keycode, mIC.getSelectionText());
                launchMyTextEdit(TioKeycodes.getMyKeysIndex(keycode), true);
            } else {
                switch (keycode) {
                    // My Symbols composer requests
                    case TioKeycodes.KEYCODE_MYSYM_DELETE:
                        sendMySymbolsActivityBroadcast(MySymbolsEdit.BROADCAST_DELETE);
                        break;
                    case TioKeycodes.KEYCODE_MYSYM_SAVE:
                        sendMySymbolsActivityBroadcast(MySymbolsEdit.BROADCAST_SAVE);
                        break;
                    case TioKeycodes.KEYCODE_MYSYM_LOAD:
                        sendMySymbolsActivityBroadcast(MySymbolsEdit.BROADCAST_LOAD);
                        break;
                    case TioKeycodes.KEYCODE_MYSYM_SELECT:
                        sendMySymbolsActivityBroadcast(MySymbolsEdit.BROADCAST_SELECT);
                        break;

                    // Alpha layouts flip the letter shift and clear caps lock. Numbers, symbols,
                    // currency and Ctrl flix flip the non-alpha shift instead.
                    case TioKeycodes.KEYCODE_SHIFT:
                        if (!mKeyboardSwitcher.isModeNumbers() && !mKeyboardSwitcher.isModeSymbols()
                                && !mKeyboardSwitcher.isModeCurrency() && !mKeyboardSwitcher.isModeCtrlFlix()) {
                            mCapsLock = false;
                            mKeyboardSwitcher.toggleAlphaShift();
                        } else {
                            mKeyboardSwitcher.toggleNonAlphaShift();
                            // The composer is told about the shift so its grid matches the
                            // keyboard.
                            if (mKeyboardSwitcher.isModeMySymbolsComposer()) {
                                sendMySymbolsActivityBroadcast(MySymbolsEdit.BROADCAST_TOGGLE_SHIFT);
                            }
                        }
                        break;

                    case TioKeycodes.KEYCODE_TIO_COMMAND_REMOVE_WORD: // delete word from user dictionary
                        {
                            // An empty word skips the dictionary call, but the Tio layout is
                            // turned off either way.
                            String word = mIC.findWordForDictionary();
                            if (word.length() > 0) {
                                mTioEngine.deleteUserWord(word);
                            }
                            mKeyboardSwitcher.toggleTioOff();
                        }
                        break;

                    case TioKeycodes.KEYCODE_TIO_COMMAND_ADD_WORD: // add word to user dictionary
                        {
                            String word = mIC.findWordForDictionary();
                            if (word.length() > 0) {
                                mTioEngine.addUserWord(word);
                            }
                            // After adding, the word is locked in the suggestion list so it stays
                            // as typed.
                            mSuggest.lockWord();
                            mKeyboardSwitcher.toggleTioOff();
                        }
                        break;

                    case TioKeycodes.KEYCODE_MYSYM:
                    case TioKeycodes.KEYCODE_CURRENCY_SWITCH:
                    case TioKeycodes.KEYCODE_NUMLOCK_QWERTY:
                    case TioKeycodes.KEYCODE_NUMLOCK:
                        switchKeyboard(keycode);
                        break;

                    case TioKeycodes.KEYCODE_MYTEXT:
                        // In hard simple mode My Text is selected directly and all modifiers are
                        // cleared, instead of toggling.
                        if (mKeyboardView.getGlobalMode() == TioKeyboardView.MODE_HARD_SIMPLE) {
                            mKeyboardSwitcher.setKeyboard(KeyboardSwitcher.KBD_MAIN_MYTEXT);
                            mNumSymShiftStatus = MASK_NULL;
                        } else {
                            switchKeyboard(keycode);
                        }
                        break;

                    case TioKeycodes.KEYCODE_SYMLOCK_4ROW_SHIFTED:
                    case TioKeycodes.KEYCODE_SYMLOCK_4ROW:
                    case TioKeycodes.KEYCODE_SYMLOCK:
                        // In hard simple mode the symbol key acts like a SYM modifier press,
                        // clearing NUM and TIO.
                        if (mKeyboardView.getGlobalMode() == TioKeyboardView.MODE_HARD_SIMPLE) {
                            toggleKeyboardPerNumSymShiftStatus(MASK_SYM, MASK_NUM | MASK_TIO, true, true);
                        } else {
                            switchKeyboard(keycode);
                        }
                        break;

                    case TioKeycodes.KEYCODE_TIO_COMMAND_TIO:
                        mKeyboardSwitcher.toggleTio();
                        break;
                    case TioKeycodes.KEYCODE_TIO_COMMAND_ABOUT:
                        mHelpDialog.show(R.string.help_main_page);
                        break;
                    case TioKeycodes.KEYCODE_ENTER:
                        // Enter is skipped while text is selected in gesture mode.
                        if (isSafeToUpdate())
                            handleEnter();
                        break;
                    case TioKeycodes.KEYCODE_BACKSPACE:
                        handleBackspace();
                        break;

                    case TioKeycodes.KEYCODE_BACKSPACE_WORD:
                        handleBackspaceWord();
                        break;

                    case TioKeycodes.KEYCODE_FLICKS_RIGHT_MENU:
                        mKeyboardView.showRightGestureList();
                        break;

                    case TioKeycodes.KEYCODE_LABEL:
                        handleLabel();
                        break;

                    case TioKeycodes.KEYCODE_NEXT_LONGPRESS:
                        // Outside gesture mode the long press opens the choice window; in gesture
                        // mode it opens the left gesture list.
                        if (! mKeyboardView.isGestureMode()) 
                            showChoiceWindowIfNeeded();
                        else
                            mKeyboardView.showLeftGestureList();
                        break;
                    case TioKeycodes.KEYCODE_FLICKS_LEFT_MENU:
                        mKeyboardView.showLeftGestureList();
                        break;
                    case TioKeycodes.KEYCODE_PREV_LONGPRESS:
                        showChoiceWindowIfNeeded();
                        break;

                    case TioKeycodes.KEYCODE_TIO_COMMAND_HIDE_KEYS:
                        handleClose();
                        break;
                    case TioKeycodes.KEYCODE_TIO_COMMAND_RESIZE:
                        mResizeDialog.showIfNeeded();
                        break;
                    case TioKeycodes.KEYCODE_TIO_COMMAND_PWD:
                        switchToPasswordMode();
                        break;
                    case TioKeycodes.KEYCODE_TIO_COMMAND_SETTINGS:
                        launchSettings();
                        break;
                    case TioKeycodes.KEYCODE_TOGGLE_RECORDING:
                        startStopKeystrokeRecorder();
                        break;
                        
                    case TioKeycodes.KEYCODE_TIO_COMMAND_DOWN:
                        handleUpDownArrow(true);
                        break;

                    case TioKeycodes.KEYCODE_TIO_COMMAND_UP:
                        handleUpDownArrow(false);
                        break;

                    case TioKeycodes.KEYCODE_SELECT_LINE:
                    {
                        // Each selection command commits the composition first, so the synthetic
                        // keys act on plain text.
                        if (mIC.isComposingMode())
                            commitTyped();
                        InputConnection ic = getCurrentInputConnection();
                        // Sends Alt+Left, then holds Shift for Alt+Shift+Right. mIC.update()
                        // afterwards reads back the selection the editor produced.
                        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_RIGHT));
                        ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, KeyEvent.META_ALT_ON));
                        ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0, KeyEvent.META_ALT_ON));
                        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_RIGHT));
                        ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0, KeyEvent.META_ALT_ON | KeyEvent.META_SHIFT_ON));
                        ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0, KeyEvent.META_ALT_ON | KeyEvent.META_SHIFT_ON));
                        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_RIGHT));
                        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_RIGHT));
                        mIC.update();
                        }
                        break;
                    case TioKeycodes.KEYCODE_SELECT_RIGHT:
                    {
                        if (mIC.isComposingMode())
                            commitTyped();
                        InputConnection ic = getCurrentInputConnection();
                        // Alt+Shift+Right extends the selection to the right; the next block does
                        // the same to the left.
                        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_RIGHT));
                        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_RIGHT));
                        ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0, KeyEvent.META_ALT_ON | KeyEvent.META_SHIFT_ON));
                        ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0, KeyEvent.META_ALT_ON | KeyEvent.META_SHIFT_ON));
                        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_RIGHT));
                        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_RIGHT));
                        mIC.update();
                        }
                        break;
                    case TioKeycodes.KEYCODE_SELECT_LEFT:
                    {
                        if (mIC.isComposingMode())
                            commitTyped();
                        InputConnection ic = getCurrentInputConnection();
                        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_RIGHT));
                        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_RIGHT));
                        ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, KeyEvent.META_ALT_ON | KeyEvent.META_SHIFT_ON));
                        ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0, KeyEvent.META_ALT_ON | KeyEvent.META_SHIFT_ON));
                        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_RIGHT));
                        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_RIGHT));
                        mIC.update();
                        }
                        break;

                    // Selection to line/text edges

                    case TioKeycodes.KEYCODE_SELECT_PARAGRAPH:
                        if (mIC.isComposingMode())
                            commitTyped();
                        // Selects from one line edge to the other, as found by findLineEdge with
                        // the second argument false.
                        mIC.setSelection(
                                mIC.findLineEdge(false, false), mIC.findLineEdge(true, false));
                        mIC.update();
                        break;
                    case TioKeycodes.KEYCODE_SELECT_BELOW:
                        if (mIC.isComposingMode())
                            commitTyped();
                        // Moves only the selection end, to the end of the text here and to its
                        // start in the next case.
                        mIC.setSelectionEnd(mIC.findTextEdge(true));
                        mIC.update();
                        break;
                    case TioKeycodes.KEYCODE_SELECT_ABOVE:
                        if (mIC.isComposingMode())
                            commitTyped();
                        mIC.setSelectionEnd(mIC.findTextEdge(false));
                        mIC.update();
                        break;

                    // Line Home/End

                    case TioKeycodes.KEYCODE_TIO_COMMAND_HOME:
                        // Home and End move within the line; their long presses below move to the
                        // text edges.
                        commitTyped();
                        mIC.moveCursorToLineEdge(false);
                        // Needed after a cursor move so the editor shows the new position.
                        scrollToCursor();
                        break;
                    case TioKeycodes.KEYCODE_TIO_COMMAND_END:
                        commitTyped();
                        mIC.moveCursorToLineEdge(true);
                        scrollToCursor();
                        break;

                    // Text Home/End

                    case TioKeycodes.KEYCODE_TIO_COMMAND_HOME_LONGPRESS:
                        commitTyped();
                        mIC.moveCursorToTextEdge(false);
                        scrollToCursor();
                        break;
                    case TioKeycodes.KEYCODE_TIO_COMMAND_END_LONGPRESS:
                        commitTyped();
                        mIC.moveCursorToTextEdge(true);
                        scrollToCursor();
                        break;
                    case TioKeycodes.KEYCODE_TIO_COMMAND_COPY:
                        commitTyped();
                        // Copy, paste, cut and select all are posted to the handler as context
                        // menu actions and run after the commit.
                        mHandler.postContextMenuAction(android.R.id.copy);
                        break;
                    case TioKeycodes.KEYCODE_TIO_COMMAND_COPY_ALL:
                    	commitTyped();
                    	// Copy-all puts the whole editor text on the clipboard, not just the
                    	// selection.
                    	ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clip.setText(mIC.getText());
                    	break;
                    case TioKeycodes.KEYCODE_TIO_COMMAND_PASTE:
                        commitTyped();
                        mHandler.postContextMenuAction(android.R.id.paste);
                        break;
                    case TioKeycodes.KEYCODE_TIO_COMMAND_COPY_URL:
                        // Copying a URL does not commit the composition first.
                        mUrlFinder.copyUrlToClipboard();
                        break;
                    case TioKeycodes.KEYCODE_TIO_COMMAND_CUT:
                        commitTyped();
                        mHandler.postContextMenuAction(android.R.id.cut);
                        break;
                    case TioKeycodes.KEYCODE_TIO_COMMAND_SELECT_ALL:
                        commitTyped();
                        mHandler.postContextMenuAction(android.R.id.selectAll);
                        break;
                    case TioKeycodes.KEYCODE_TIO_COMMAND_SELECT_START:
                        if (mIC.isComposingMode())
                            commitTyped();
                        // Selecting starts only from cursor mode and ends only from selecting
                        // mode, both through the handler.
                        if (mIC.isCursorMode())
                            mHandler.postSelectingModeRequest(true);
                        break;
                    case TioKeycodes.KEYCODE_TIO_COMMAND_SELECT_END:
                        if (mIC.isSelectingMode())
                            mHandler.postSelectingModeRequest(false);
                        break;

                    case TioKeycodes.KEYCODE_LEFT:
                        handleArrow(false);
                        break;
                    case TioKeycodes.KEYCODE_RIGHT:
                        handleArrow(true);
                        break;

                    case TioKeycodes.KEYCODE_SHIFT_LONGPRESS: // caps lock
                        // Turning caps lock on while already shifted locks the shift. Otherwise
                        // the shift is flipped: from unshifted, caps on shifts the keyboard, and
                        // caps off unshifts it.
                        mCapsLock = !mCapsLock;
                        if (mCapsLock && mKeyboardView.isShifted()) {
                            mKeyboardView.getKeyboard().setShiftLocked(mCapsLock);
                        } else {
                            mKeyboardSwitcher.toggleAlphaShift();
                        }
                        break;

                    case TioKeycodes.KEYCODE_TAB:
                        handleTab();
                        break;
                       
                    case TioKeycodes.KEYCODE_V_UP: // scroll up
                        // The scroll keys have three targets: the composer gets a broadcast, the
                        // keyboard selector moves its choice by one, and otherwise a rate-limited
                        // alternative scroll is posted.
                        if (mKeyboardSwitcher.isModeMySymbolsComposer()) {
                            // Ask the My Symbols composer to scroll up.
                            Intent i = new Intent(MySymbolsEdit.MYSYMS_ACTIVITY_INTENT);
                            i.putExtra(MySymbolsEdit.BROADCAST_CODE, MySymbolsEdit.BROADCAST_SCROLL_MAIN_CELLS);
                            i.putExtra(MySymbolsEdit.BROADCAST_SCROLL_DIRECTION, "up");
                            sendBroadcast(i);
                        } else if (isKeyboardSelectorShown()) {
                            mKeyboardSelectorDialog.mKeyboardSelectorView.pickSuggestionManually(+1);
                        } else {
                            postScrollUpDownIfNeeded(false);
                        }
                        break;
                    case TioKeycodes.KEYCODE_V_DOWN: // scroll down
                        if (mKeyboardSwitcher.isModeMySymbolsComposer()) {
                            // Ask the My Symbols composer to scroll down.
                            Intent i = new Intent(MySymbolsEdit.MYSYMS_ACTIVITY_INTENT);
                            i.putExtra(MySymbolsEdit.BROADCAST_CODE, MySymbolsEdit.BROADCAST_SCROLL_MAIN_CELLS);
                            i.putExtra(MySymbolsEdit.BROADCAST_SCROLL_DIRECTION, "down");
                            sendBroadcast(i);
                        } else if (isKeyboardSelectorShown()) {
                            mKeyboardSelectorDialog.mKeyboardSelectorView.pickSuggestionManually(-1);
                        } else {
                            postScrollUpDownIfNeeded(true);
                        }
                        break;
                        
                    case TioKeycodes.KEYCODE_CMD_TASK_MANAGER:
                        launchTaskManager();
                        break;
                    case TioKeycodes.KEYCODE_CMD_SEARCH:
                        sendDownUpKeyEvents(KeyEvent.KEYCODE_SEARCH);
                        break;
                    case TioKeycodes.KEYCODE_CMD_BACK:
                        sendDownUpKeyEvents(KeyEvent.KEYCODE_BACK);
                        break;
                    case TioKeycodes.KEYCODE_CMD_HOME:
                        launchHomeActivity();
                        break;
                    case TioKeycodes.KEYCODE_CMD_MENU:
                        sendDownUpKeyEvents(KeyEvent.KEYCODE_MENU);
                        break;
                    case TioKeycodes.KEYCODE_KEYBOARD_NEXT:
                        // Cycles to the next layout the same way setKeyboardByState does, without
                        // naming a target state.
                        mSuggest.invalidate();
                        mSuggest.lockPrefix();
                        mKeyboardSwitcher.setKeyboardNextGlobalState();
                        updateEditor(true);
                        break;
                        
                    case TioKeycodes.KEYCODE_CTRL_MENU:
                        mKeyboardSwitcher.toggleCTRLMenu();
                        break;

                    case TioKeycodes.KEYCODE_RETURN_TO_ABC:
                        // Keeps only the shift bit: NUM | SHIFT (3) becomes SHIFT (1), which
                        // selects the shifted alpha keyboard.
                        mNumSymShiftStatus &= MASK_SHIFT;
                        setKeyboardByNumSymShiftStatus();
                        break;
                    case TioKeycodes.KEYCODE_CTRL_SELECT:
                        mKeyboardSwitcher.setKeyboard(KeyboardSwitcher.KBD_MAIN_SELECT);
                        // The select keyboard stays after Ctrl is released, because the
                        // DONT_SWITCH bit keeps the status from matching any case.
                        mNumSymShiftStatus |= MASK_DONT_SWITCH;
                        break;
                    case TioKeycodes.KEYCODE_CTRL_COPY_TO_MYTEXT:
                        mKeyboardSwitcher.setKeyboard(KeyboardSwitcher.KBD_MAIN_COPY_TO_MYTEXT);
                        // These keyboards stay after the modifier is released, until the next
                        // modifier key down clears the bit.
                        mNumSymShiftStatus |= MASK_DONT_SWITCH_UNTIL_KEY_DOWN;
                        break;
                    case TioKeycodes.KEYCODE_CMD_MACRO:
                        mKeyboardSwitcher.setKeyboard(KeyboardSwitcher.KBD_MAIN_MACRO);
                        mNumSymShiftStatus |= MASK_DONT_SWITCH_UNTIL_KEY_DOWN;
                        break;
                    case TioKeycodes.KEYCODE_CMD_FN:
                        mKeyboardSwitcher.setKeyboard(KeyboardSwitcher.KBD_MAIN_FN);
                        mNumSymShiftStatus |= MASK_DONT_SWITCH_UNTIL_KEY_DOWN;
                        break;
                        
                    case TioKeycodes.KEYCODE_FORWARD_DELETE: // delete right
                        // Forward delete moves right one character and then backspaces. At the end
                        // of the text nothing happens.
                        if (!mIC.isSelectingMode()) {
                            if (mIC.getCursorPosition() == mIC.getText().length()) {
                                break;
                            }
                            if (mIC.isComposingMode())
                                commitTyped();
                            InputConnection ic = getCurrentInputConnection();
                            // A hardware-style Right press over the connection moves the cursor
                            // past the character to delete.
                            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
                            mIC.update();
                        }
                        // In selecting mode the move is skipped, so the backspace acts on the
                        // selection, and selecting mode ends afterwards.
                        handleBackspace();
                        if (mIC.isSelectingMode()) {
                            mIC.requestSelectingMode(false);
                        }
                        break; 
                        
                    case TioKeycodes.KEYCODE_CMD_HIDE_KEYMAP: // toggle keyboard visibility
                        // Flips the view between shown and gone.
                        mKeyboardView.setVisibility(mKeyboardView.isShown() ? View.GONE : View.VISIBLE);
                        break;
                        
                    case TioKeycodes.KEYCODE_CAPS_LOCK:
                        // The caps-lock key flips the flag and recomputes the keyboard from the
                        // modifier status.
                        mCapsLock  = ! mCapsLock;
                        setKeyboardByNumSymShiftStatus();
                        break;
                        
                    case TioKeycodes.KEYCODE_KEYBOARD_SELECT:
                        // With the selector open, the highlighted choice is taken and the selector
                        // closes. Otherwise the selector opens starting at the current layout
                        // group.
                        if (isKeyboardSelectorShown()) {
                            mKeyboardSelectorDialog.mKeyboardSelectorView.pickSuggestionManually(0);
                            mKeyboardSelectorDialog.dismiss();
                        } else {
                        	KeyboardSelectorDialog.curKeyboard = mKeyboardView.getGlobalStateGroup();
                        	mKeyboardSelectorDialog.show();
                        }
                        break;
                    case TioKeycodes.KEYCODE_KEYBOARD_SELECT_LONGPRESS:
                        if (isKeyboardSelectorShown()) {
                            mKeyboardSelectorDialog.dismiss();
                        } else {
                        	KeyboardSelectorDialog.curKeyboard = mKeyboardView.getGlobalStateGroup();
                        	mKeyboardSelectorDialog.show();
                        }
                        break;
                    	
                    default:
                        // Character input is skipped while text is selected in gesture mode. A My
                        // Keys code still returns to the editor's keyboard unless key-maps mode is
                        // on.
                        if (isSafeToUpdate()) {
                            handleCharacterKeycode(keycode);
                        }
                        
                        // Switch back to the editor's keyboard after a My Keys input unless Key Maps is selected.
                        if (TioKeycodes.isMyKeysCode(keycode) && !TioIMESettings.isKeyMapsMode(this)) {
                        	mKeyboardSwitcher.setKeyboardByEditorMode();
                        }
                        break;
                }
            }
        }
    }

    private void scrollToCursor() {
        // Type and delete a space so the editor scrolls to the cursor.
        if (!mIC.isSelectingMode() && !isFullscreenMode()) {
            // The batch edit makes the space and its deletion one change for the editor. Selecting
            // mode and full screen skip it.
            InputConnection ic = getCurrentInputConnection();
            ic.beginBatchEdit();
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            ic.endBatchEdit();
        }
    }

    /**
     * Appends the key's text to the composition and refreshes the editor, querying the dictionary
     * only for predictive input.
     */
    private void handleCharacterKeycode(int keycode) {

        // A composition that already ends in a delimiter or hyphen is committed, so this key
        // starts a new word.
        if (mComposing.hasEndDelimiterOrHyphen()) {
            commitTyped();
        }

        // Shift counts only when the view is shown, so hardware keys with no visible keyboard type
        // unshifted text.
        final boolean isShifted = isInputViewShown() && mKeyboardView.isShifted();
        final String allpossibleWord = TioKeycodes.getString(keycode, isShifted, mMyKeysContainer, mMySymbolsContainer);
        
        mComposing.append(allpossibleWord);

        // My Keys text and soft QWERTY keys skip the dictionary; hardware keys on a QWERTY layout
        // still get suggestions.
        if (TioKeycodes.isMyKeysCode(keycode) ||
            (mKeyboardSwitcher.isModeQwerty() && !mLastPressedKeyIsHW)) {
            mSuggest.invalidate(); // otherwise the auto complete selection is
                                   // committed after we select a word from
                                   // suggestions
            mSuggest.lockPrefix();
            updateEditor();
        } else {
            updateSuggestions();
        }
    }

    /**
     * Handles hardware arrow keys and records a KEY_DOWN_* value for each path, so keyUpPerKeyDown
     * treats the release the same way.
     */
    private boolean handleArrow(final int keyCode, final KeyEvent event) {
        boolean consumed;
        // With an open composition, the arrow first commits it. Left and right are then consumed
        // without moving the cursor, while up and down go on to the framework.
        if (mIC.isComposingMode()) {
            commitTyped();
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                mKeyDownReturnType.put(keyCode, KEY_DOWN_TRUE);
                consumed = true;
            } else {
                mKeyDownReturnType.put(keyCode, KEY_DOWN_SUPER);
                consumed = super.onKeyDown(keyCode, event);
            }
        }

        else if ((mKeyboardView.getKeyboard().getKeyboardID() == KeyboardSwitcher.KBD_MAIN_SELECT) &&
                   mIC.isSelectingMode()) {
            InputConnection ic = getCurrentInputConnection();
            // On the select keyboard in selecting mode, the arrow is sent with Shift held so the
            // editor extends the selection.
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_RIGHT));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_RIGHT));
            
            mKeyDownReturnType.put(keyCode, KEY_DOWN_TRUE);
            consumed = true;
            
        } else if ((mNumSymShiftStatus & MASK_CTRL) != MASK_NULL) {
            // With Ctrl held, the arrow jumps to a delimiter or line edge. Shift extends the
            // selection instead of moving the cursor.
            if (event.isShiftPressed()) {
                mIC.setSelectionEnd(findCursorAfterArrow(keyCode));
            } else {
                mIC.setCursor(findCursorAfterArrow(keyCode));
            }
            
            mKeyDownReturnType.put(keyCode, KEY_DOWN_TRUE);
            consumed = true;
        } else if (isFullscreenMode()) {
            mKeyDownReturnType.put(keyCode, KEY_DOWN_FALSE);
            consumed = false;
        } else  {
            mKeyDownReturnType.put(keyCode, KEY_DOWN_SUPER);
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    /**
     * A non-empty composition is discarded whole; otherwise one character is deleted.
     */
    private void handleBackspaceWord() {
        if (mComposing.getActive().length() > 0) {
            mIC.discardComposing();
        } else {
            handleBackspace();
        }
    }

    /**
     * Composing and password modes edit the composition; otherwise a DEL key goes to the editor.
     */
    private void handleBackspace() {
        if (mIC.isComposingMode()) {
            handleBackspaceInlineComposing();
        } else if (mIC.isPasswordComposingMode()) {
            handleBackspacePasswordComposing();
        } else {
        	sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
        }
    }

    private void handleBackspacePasswordComposing() {
        // With nothing active and a fixed block present, the fixed text becomes active before
        // deleting.
        if (mComposing.getActive().length() == 0 && mComposing.hasFixedBlock()) {
            mComposing.switchFixedToActive();
        }

        // Deleting the last active character does not backspace it. With a fixed block the fixed
        // text becomes active again; without one the password dialog closes.
        if (mComposing.getActive().length() == 1) {
            if (mComposing.hasFixedBlock()) {
                mComposing.switchFixedToActive();
                mSuggest.invalidate();
                updateEditor();
            } else {
                mPasswordDialog.dismiss();
            }
        } else {
            mComposing.backspaceActiveBlock();
            mSuggest.invalidate();
            updateEditor();
        }
    }

    /**
     * Assumes an open inline composition with an active block.
     */
    private void handleBackspaceInlineComposing() {
        Debug.Assert(mIC.isComposingMode());
        Debug.Assert(mComposing.hasActiveBlock());

        // Deleting the only character clears the composition and resets suggestions completely.
        if (mComposing.getActive().length() == 1) {
            mComposing.clear();
            mSuggest.reset();
        } else {
            // With word jump on in the Tio layout, the whole composition is discarded. The method
            // returns before updateEditor, since discarding already edits the text.
            if (TioIMESettings.getWordJump(this) && 
                mKeyboardSwitcher.isModeTio()) {
                android.util.Log.v(LOG_TAG, "delete all word");
                mIC.discardComposing();
                return;
            }
            // Marked invalid before the composition shrinks, so the next query sees the shorter
            // word.
            mSuggest.invalidate();
            mComposing.backspaceActiveBlock();
        }

        updateEditor();
    }

    private void handleClose() {
        commitTyped();
        mNumSymShiftStatus = MASK_NULL;
        // Commits, drops all modifiers, asks the framework to hide the window and then closes the
        // view.
        requestHideSelf(0);
        mKeyboardView.hardClosing();
    }

    /**
     * Cycles either the word's alternatives or the last character. With no active block nothing
     * happens, and numbers mode falls into neither branch.
     */
    private void handleV(boolean isDown) {
        if (mComposing.hasActiveBlock()) {
            updateSuggestionsIfNeeded();

            // Alpha, My Text and Tio modes cycle dictionary alternatives, which needs a word in
            // the composition.
            if (!mKeyboardSwitcher.isModeSymbols() && !mKeyboardSwitcher.isModeCurrency()) {
                if (mKeyboardSwitcher.isModeAlpha() ||
                    mKeyboardSwitcher.isModeMyText() ||
                    mKeyboardSwitcher.isModeTio()) {
                    if (!mComposing.hasWord()) {
                        return;
                    }
                    mSuggest.cycleToNextOrPrevAlternative(!isDown);
                    updateEditor();
                }
            } else {
                // Symbols and currency modes replace the last character. The symbol-shift cycle is
                // tried first, then the plain cycle. A result of char 0 means no change, and '$'
                // in currency mode is never cycled.
                char newChar = (char) 0;
                final char oldChar = Utils.getLastChar(mComposing.getActive());
                if (! mKeyboardSwitcher.isModeCurrency() || oldChar != '$')
                {
                    newChar = CycleCharacter.getCycledCharSymShift(oldChar);
                    if (newChar == (char) 0) {
                        newChar = CycleCharacter.getCycledChar(oldChar, isDown, true, false);
                    }
                }

                if (newChar != (char) 0) {
                    mComposing.replaceLastChar(newChar);
                    mSuggest.invalidate();
                    mSuggest.lockPrefix();
                    updateSuggestionsIfNeeded();
                    updateEditor();
                }
            }
            // Keeps the choice dialog's highlight on the alternative now in use.
            mChoiceDialog.updateCurrentAlternativeIndex();
        }
    }

    /**
     * With an autocomplete pending, Tab accepts it into the composition and re-queries. Otherwise
     * a real Tab is sent.
     */
    private void handleTab() {
        if (mSuggest.hasCurrentAutoComplete()) {
            mSuggest.syncAltWithAutoCompleteToComposing();
            mSuggest.invalidate();
            mSuggest.lockPrefix();
            updateSuggestions();
        } else {
        	sendDownUpKeyEvents(KeyEvent.KEYCODE_TAB);
        }
    }

    /**
     * Picks one of four query strategies for the composed word. A preceding long press counts as
     * non-alphabet input.
     */
    private void updateAlternativeList() {
        if (mComposing.hasWord()) {
            final boolean isAlphabetMode =
                mKeyboardSwitcher.isModeAlpha() && !mLastKeyContext.isLastKeyLongPress();

            // A word made of a single Tio keyboard character is queried and then synced into the
            // composition.
            if (isAlphabetMode && mComposing.hasOneTioKeyboardCharacterWord()) {
                queryDictionary(NO_BREAK_IN_ENTRY, QUERY_WORDS);
                mSuggest.syncToComposing();
            } else if (!isAlphabetMode) {
                // Non-alphabet input locks the prefix and queries without syncing, so the typed
                // text stays as entered.
                mSuggest.lockPrefix();
                queryDictionary(NO_BREAK_IN_ENTRY, QUERY_WORDS);
            } else if (mComposing.hasEndDelimiter()) {
                Debug.Assert(isAlphabetMode);

                // A finished word also gets the Aot entries for that word applied. It is synced
                // unless it equals the locked prefix.
                queryDictionary(NO_BREAK_IN_ENTRY, QUERY_WORDS);
                mSuggest.apply(mAot.getAot(mComposing.getWord()));
                if (! mSuggest.isWordEqualToLockedPrefix(mComposing.getWord())) {
                    mSuggest.syncToComposing();
                }

                // Vibrate for each '@' marker of the alternative matching the typed word
                for (int i = 0; i < mTioEngine.alternatives.size(); i++) {
                  // Case-insensitive; every matching alternative contributes. An alts_cons entry
                  // with two '@' markers makes two vibrate calls.
                  if (mTioEngine.alternatives.get(i).equalsIgnoreCase(mComposing.getWord())) {
                      String s = mTioEngine.alts_cons.get(i);
                      for (int j = 0; j < s.length(); j++) {
                          if (s.charAt(j) == '@') {
                              if(mVibrator == null)
                              {
                                  mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                              }
                              mVibrator.vibrate(vibDuration);
                          }
                      }
                  }
                }
            } else {
                Debug.Assert(isAlphabetMode);
                Debug.Assert(!mComposing.hasEndDelimiter());

                // The short-press query is skipped once after a long-press preparation already
                // filled the list. An empty word result with a Tio keyboard last character falls
                // back to a character query.
                if (!mLongPressTrackingIsAlternativesPrepared) {
                    // Short press
                    int num =
                        queryDictionary(NO_BREAK_IN_ENTRY, QUERY_WORDS);
                    // No words found: query by characters as well.
                    if (num == 0 && mComposing.isLastWordCharacterTioKeyboard()) {
                        queryDictionary(NO_BREAK_IN_ENTRY, QUERY_CHARACTERS);
                    }
                }

                // Cleared on every pass, so a preparation covers only the next update.
                mLongPressTrackingIsAlternativesPrepared = false;
                mSuggest.syncToComposing();
            }
        }
    }

    private void updateSuggestions() {
        updateAlternativeList();
        updateEditor();
    }

    /**
     * Commits the current word, then starts a new composition with the pressed key's label,
     * without a dictionary query.
     */
    private void handleLabel() {
        commitTyped();
        mComposing.append(mKeyboardView.getCurrentKeyLabel());
        mSuggest.invalidate(); // otherwise the auto complete selection is committed after we select a word from suggestions
        mSuggest.lockPrefix();
        updateEditor();
    }

    /**
     * Commits an active composition before moving the cursor a line.
     */
    private void handleUpDownArrow(boolean isTioDown) {
        if (mComposing.hasActiveBlock()) {
            commitTyped();
        }
        
        mIC.moveCursorByArrow(isTioDown ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
    }

    /**
     * Soft arrow keys. Password mode fixes the active text, word-jump Tio mode moves by word, an
     * open composition is only committed, and otherwise the cursor moves one step.
     */
    private void handleArrow(boolean isRightTio) {
        if (mIC.isPasswordComposingMode()) {
            handleArrowPassword(isRightTio);
        } else if (TioIMESettings.getWordJump(this) &&
                   mKeyboardSwitcher.isModeTio()) {

            mIC.moveCursor(isRightTio, true);
        } else if (mIC.isComposingMode()) {
            commitTyped();
            updateEditor();
        } else {
            mIC.moveCursor(isRightTio, false);
        }
    }

    /**
     * Back goes to the demo, the choice dialog and the view, in that order. If none handles it,
     * the composition is committed and false lets the framework go on.
     */
    private boolean handleBack(KeyEvent event) {
        boolean res = false;
        
        if (!mDemoDialog.handleBack() && 
            !mChoiceDialog.handleBack() &&
            !mKeyboardView.handleBack()) {

            commitTyped();
        } else {
            // A handled Back is consumed only when its repeat count is 0.
            res = event.getRepeatCount() == 0;
        }
        return res;
    }

    private void handleArrowPassword(boolean isRightTio) {
        Debug.Assert(mIC.isPasswordComposingMode());

        // Both arrow directions do the same thing: the active block becomes fixed.
        mComposing.switchActiveToFixed();
        mSuggest.invalidate();
        updateEditor();
    }

    private void handleEnter() {
        if (mIC.isPasswordComposingMode()) {
            handleEnterPassword();
        } else {
            handleEnterInline();
        }
    }

    private void handleEnterPassword() {
        Debug.Assert(mIC.isPasswordComposingMode());

        // Text is read before dismissal, appended to the composition and pushed to the editor.
        // Password mode then ends.
        final String passwordText = mPasswordDialog.getText();
        mPasswordDialog.dismiss();
        mIC.update();
        mComposing.append(passwordText);
        mIC.updateEditor();

        mKeyboardSwitcher.setPasswordMode(false);
    }

    /**
     * Appends a virtual delimiter so the suggestion update takes the finished-word path, then
     * commits the word and types a newline.
     */
    private void handleEnterInline() {
        // Virtual delimiters have no character value (char 0); they end the
        // word before it is committed.
        mComposing.appendVirtualDelimiter();
        updateSuggestions();
        commitTyped();
        sendKeyChar('\n');
    }

    /**
     * Applies only with an editor, no hardware Shift held, a view, and an alpha layout.
     */
    private void updateSoftShiftKeyState() {
        if (getCurrentInputEditorInfo() != null &&
            !isShiftPressed() &&
            mKeyboardView != null &&
            mKeyboardSwitcher.isModeAlpha()) {

            // Shift should be on when caps lock is on or the editor requests caps. For example,
            // with caps lock off and the editor asking for a capital, an unshifted keyboard is
            // toggled to shifted.
            if ((mCapsLock || mIC.isEditorCapsMode()) != mKeyboardView.isShifted()) {
                mKeyboardSwitcher.toggleAlphaShift();
            }
        }
    }

    private void switchToPasswordModeIfNeeded() {
        if (!mIC.isPasswordComposingMode()) {
            // Only the variation bits are compared, and only the two text password variations open
            // the dialog.
            switch (getCurrentInputEditorInfo().inputType & InputType.TYPE_MASK_VARIATION) {
                case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                    switchToPasswordMode();
                    break;
            }
        }
    }

    /**
     * Commits first so the password dialog starts with an empty composition. mIC.update() runs
     * after the dialog opens so the wrapper sees the new mode.
     */
    private void switchToPasswordMode() {
        commitTyped();
        mPasswordDialog.show();
        mKeyboardSwitcher.setPasswordMode(true);
        mIC.update();
    }

    /**
     * The choice window opens only in alpha or Tio mode with a word present, after the list is
     * made current.
     */
    private void showChoiceWindowIfNeeded() {
        if (mKeyboardSwitcher.isModeAlpha() || mKeyboardSwitcher.isModeTio()) {
            if (mComposing.hasWord()) {
                updateSuggestionsIfNeeded();
                mChoiceDialog.show();
            }
        }
    }

    /**
     * Re-queries only when the list is invalid. With no word, the list is reset instead.
     */
    private void updateSuggestionsIfNeeded() {
        if (!mSuggest.isValid()) {
            if (!mComposing.hasWord()) {
                mSuggest.reset();
            } else {
                // The character query runs only when no words were found and the last character is
                // a Tio keyboard character.
                int num = queryDictionary(BREAK_IN_ENTRY, QUERY_WORDS);

                // If there are no suggestions, query dictionary with character theory too.
                if (num == 0 && mComposing.isLastWordCharacterTioKeyboard()) {
                    queryDictionary(BREAK_IN_ENTRY, QUERY_CHARACTERS);
                }
            }
        }
    }

    /**
     * Holding a scroll key speeds it up in steps. 120 repeats give a 250 ms interval, 50 give 500
     * ms, and past 200 repeats the interval is 75 ms. A step is posted only when at least that
     * long has passed since the previous key.
     */
    private void postScrollUpDownIfNeeded(boolean isDown) {
        // More keystrokes => lower delay between key repeats
        int sameKeysCount = mLastKeyContext.getSameKeysCount();
        int repeatDelay = 500;
        if (sameKeysCount > 200)
            repeatDelay = 75;
        else if (sameKeysCount > 150)
            repeatDelay = 125;
        else if (sameKeysCount > 100)
            repeatDelay = 250;

        if (mLastKeyContext.getTimeAfterPrev() >= repeatDelay) {
            mHandler.postScrollUpDown(isDown);
        }
    }

    // Return the number of words that were found.
    private int queryDictionary(final boolean breakInEntry, final boolean isPullWords) {
        // Uses the composition's own word and end-delimiter state, and returns the number of words
        // found.
        return mTioEngine.queryDictionary(mComposing.getWord(), mComposing.hasEndDelimiter(),
                mSuggest, breakInEntry, isPullWords);
    }

    // Queries for an explicitly given word, used for hardware key presses.
    private int queryDictionary(final String composingWord, final boolean breakInEntry, final boolean isPullWords) {
        // The end-delimiter flag is always false, since a held key's word is still being typed.
        return mTioEngine.queryDictionary(composingWord, false, mSuggest, breakInEntry, isPullWords);
    }

    /**
     * On a down, an unset check bit is set after the DONT_SWITCH_UNTIL_KEY_DOWN bit and the unset
     * bits are cleared. On an up, a set check bit is cleared. Passing true for both makes a single
     * key down flip the bit.
     */
    private void toggleKeyboardPerNumSymShiftStatus(int check, int unset, boolean isDown, boolean isUP)
    {
        if (isDown && (mNumSymShiftStatus & check) == MASK_NULL) {
            mNumSymShiftStatus &= ~MASK_DONT_SWITCH_UNTIL_KEY_DOWN;
            mNumSymShiftStatus &= ~unset;
            mNumSymShiftStatus |= check;
            setKeyboardByNumSymShiftStatus();
        } else if (isUP && (mNumSymShiftStatus & check) != MASK_NULL) {
            mNumSymShiftStatus &= ~check;
            setKeyboardByNumSymShiftStatus();
        }
    }
    
    /**
     * Reads the hardware Shift bit, not the soft keyboard's shift state.
     */
    private boolean isShiftPressed()
    {
        return (mNumSymShiftStatus & MASK_SHIFT) == MASK_SHIFT;
    }
    
    /**
     * Returns the alpha keyboard for the current layout group, or 0 when nothing should change.
     */
    private int getNewAlphaKeyboardIdByNumSymShiftStatus()
    {
        int newKeyboardID = 0;
        final int curKeyboardID = mKeyboardView.getKeyboard().getKeyboardID();

        // QWERTY never switches here, and an unknown group throws.
        switch (mKeyboardView.getGlobalStateGroup()) {
            case TioKeyboardView.STATE_QWERTY:
                break;
                
            case TioKeyboardView.STATE_SIMPLE:
                // The keyboard is shifted when exactly one of Shift-held and caps lock is true;
                // with both on it is unshifted.
                newKeyboardID = (isShiftPressed() != mCapsLock) ? KeyboardSwitcher.KBD_MAIN_ALPHA_SHIFTED : KeyboardSwitcher.KBD_MAIN_ALPHA;
                break;
            
            case TioKeyboardView.STATE_FLIX:
                // Flix and squiggle flip the current shift whatever the status is. Squiggle
                // returns 0 when a non-alpha keyboard is shown.
                if (curKeyboardID == KeyboardSwitcher.KBD_FLICKS_ALPHA_SHIFTED)
                    newKeyboardID = KeyboardSwitcher.KBD_FLICKS_ALPHA;
                else
                    newKeyboardID = KeyboardSwitcher.KBD_FLICKS_ALPHA_SHIFTED;
                break;
            
            case TioKeyboardView.STATE_SQUIGGLE:
                switch (curKeyboardID) {
                    case KeyboardSwitcher.KBD_SQUIGGLE_ALPHA:
                        newKeyboardID = KeyboardSwitcher.KBD_SQUIGGLE_ALPHA_SHIFTED;
                        break;
                        
                    case KeyboardSwitcher.KBD_SQUIGGLE_ALPHA_SHIFTED:
                        newKeyboardID = KeyboardSwitcher.KBD_SQUIGGLE_ALPHA;
                        break;
                }
                break;
                
            default:
                throw new IllegalArgumentException();
        }
        
        return newKeyboardID;
    }
    
    /**
     * Maps the exact modifier status to a keyboard id. Leaving alpha for numbers or symbols
     * invalidates the suggestions and locks the prefix.
     */
    private void setKeyboardByNumSymShiftStatus()
    {
        int newKeyboardID = 0;
        final int curKeyboardID = mKeyboardView.getKeyboard().getKeyboardID();
        boolean clearSuggestionsIfCurrentKbdAlpha = true;
        boolean lockPrefix = true;

        // Any unlisted status, including any with a DONT_SWITCH bit, yields 0 and keeps the
        // current keyboard.
        switch (mNumSymShiftStatus) {
            case MASK_NULL:
                newKeyboardID = getNewAlphaKeyboardIdByNumSymShiftStatus();
                lockPrefix = false;
                clearSuggestionsIfCurrentKbdAlpha = false;
                break;

            case MASK_SHIFT:
                newKeyboardID = getNewAlphaKeyboardIdByNumSymShiftStatus();
                lockPrefix = false;
                clearSuggestionsIfCurrentKbdAlpha = false;
                break;

            case MASK_NUM:
                newKeyboardID = KeyboardSwitcher.KBD_MAIN_NUM;
                break;

            case MASK_NUM | MASK_SHIFT:
                newKeyboardID = KeyboardSwitcher.KBD_MAIN_NUM_SHIFTED;
                break;

            case MASK_SYM:
                newKeyboardID = KeyboardSwitcher.KBD_MAIN_SYM;
                break;

            case MASK_SYM | MASK_SHIFT:
                newKeyboardID = KeyboardSwitcher.KBD_MAIN_SYM_SHIFTED;
                break;

            case MASK_TIO:
                newKeyboardID = KeyboardSwitcher.KBD_MAIN_TIO;
                lockPrefix = false;
                clearSuggestionsIfCurrentKbdAlpha = false;
                break;

            case MASK_CTRL:
                newKeyboardID = KeyboardSwitcher.KBD_MAIN_CTRL;
                lockPrefix = false;
                clearSuggestionsIfCurrentKbdAlpha = false;
                break;

            case MASK_CTRL | MASK_SHIFT:
                newKeyboardID = KeyboardSwitcher.KBD_MAIN_MYTEXT;
                break;

            case MASK_CMD:
                newKeyboardID = KeyboardSwitcher.KBD_MAIN_CMD;
                lockPrefix = false;
                clearSuggestionsIfCurrentKbdAlpha = false;
                break;

            case MASK_CMD | MASK_SHIFT:
                newKeyboardID = KeyboardSwitcher.KBD_MAIN_CMD_SHIFTED;
                clearSuggestionsIfCurrentKbdAlpha = false;
                break;

            default:
                break;
        }

        // Nothing happens when no keyboard was chosen or it is already shown.
        if (newKeyboardID != 0 &&
            newKeyboardID != curKeyboardID) {

            // Suggestions are invalidated only if the keyboard being left is alpha.
            if (clearSuggestionsIfCurrentKbdAlpha && mKeyboardSwitcher.isModeAlpha()) {
                mSuggest.invalidate();
            }
            
            if (lockPrefix) {
                mSuggest.lockPrefix();
            }
            
            mKeyboardSwitcher.setKeyboard(newKeyboardID);
        }
    }

    /** {@link InputMethodImpl} to override some firmware behaviors. */
    public class TioInputMethodImpl extends InputMethodService.InputMethodImpl {

        /**
         * After the framework shows the keyboard, a EULA request is posted.
         */
        @Override
        public void showSoftInput(int flags, ResultReceiver resultReceiver) {
            super.showSoftInput(flags, resultReceiver);
            mHandler.postShowEULA();
        }

        /**
         * Tears down transient UI before the framework hides the window.
         */
        @Override
        public void hideSoftInput(int flags, ResultReceiver resultReceiver) {
            // The Tio layout, dialogs and the touch block are cleared first.
            mKeyboardSwitcher.toggleTioOff();
            TioDialog.dismiss(mAllDialogs);
            if (mKeyboardView != null) {
                // Touches are turned back on because a demo turns them off and its completion
                // message, which restores them, may never run.
                mKeyboardView.setIgnoreTouchEvents(false);
            }
            mWelcomeDialog.resetWasShown();
            // Resets the welcome state and cancels a pending welcome, so it is not shown after the
            // keyboard is hidden.
            mHandler.removeMessages(TioHandler.MSG_SHOW_WELCOME);
            super.hideSoftInput(flags, resultReceiver);
        }
    }
}
