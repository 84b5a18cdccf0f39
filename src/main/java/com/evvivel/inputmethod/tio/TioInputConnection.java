/*
 * Wraps the current InputConnection of an input method and sorts the editor into one of five
 * modes: disconnected, cursor, selecting, composing or password composing. Each update() takes a
 * fresh ExtractedText snapshot, and the query, search and cursor methods read from that snapshot.
 * Several editing methods call update() before acting so they see the latest state, and some call
 * it again afterwards. The shared ComposingText and AlternativeList are kept in step with the
 * editor's composing span and are cleared when the field changes or the span disappears. Cursor
 * moves search the snapshot for delimiters, line breaks or text ends, then set the cursor or
 * extend the selection.
 */
package com.evvivel.inputmethod.tio;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputConnection;

class TioInputConnection {
	/**
	 * Set only by update() and reset(), so the is*Mode queries report the state as of the last
	 * update.
	 */
	private EditorMode mMode;

	private InputConnection mIC = null;
	private ExtractedText mExtractedText = null;
	/**
	 * Integer.MAX_VALUE means no composing region is known.
	 */
	private int mComposingStart = Integer.MAX_VALUE;
	/**
	 * When set, update() picks SELECTING even for an empty selection, and
	 * setCursorOrExtendSelection extends the selection instead of moving the cursor.
	 */
	private boolean mIsSelectingModeRequested = false;
	private final InputConnectionProvider mInputConnectionProvider;
	private final PasswordDialog mPasswordDialog;
	private final ComposingText mComposing;
	private final AlternativeList mSuggest;

	/**
	 * Last seen EditorInfo.fieldName; a change means input has moved to another field.
	 */
	private String mCurrentFieldName;

	/**
	 * All four collaborators are required; any null throws IllegalArgumentException. The object
	 * starts in DISCONNECTED mode.
	 */
	TioInputConnection(final InputConnectionProvider inputConnectionProvider,
			final PasswordDialog passwordDialog,
			final ComposingText composing,
			final AlternativeList suggest) {
		if (inputConnectionProvider == null
				|| passwordDialog == null
				|| composing == null
				|| suggest == null) {
			throw new IllegalArgumentException();
		}

		mInputConnectionProvider = inputConnectionProvider;
		mPasswordDialog = passwordDialog;
		mComposing = composing;
		mSuggest = suggest;

		reset();
	}

	/**
	 * Returns false, leaving the mode DISCONNECTED, when there is no connection or no extracted
	 * text.
	 */
	boolean update() {
		// Resetting first means a failed fetch leaves no stale connection or snapshot behind.
		reset();
		boolean valid = true;

		mIC = mInputConnectionProvider.getCurrentInputConnection();
		if(mIC == null){
			mIsSelectingModeRequested = false;
			valid = false;
		}else{
			mExtractedText = Utils.getExtractedText(mIC);
			if (mExtractedText == null){
				reset();
				mIsSelectingModeRequested = false;
				valid = false;
			}else
			if (mPasswordDialog.isShowing()) {
				mMode = EditorMode.PASSWORD_COMPOSING;
				mIsSelectingModeRequested = false;
			} else {
				final String newFieldName = mInputConnectionProvider.getCurrentInputEditorInfo().fieldName;
				// On a field switch, any composing text is committed to the old field and the
				// composing and suggestion state is dropped, so it does not leak into the new
				// field.
				if (!Utils.equals(newFieldName, mCurrentFieldName)) {
					mIC.finishComposingText();
					mComposing.clear();
					mSuggest.reset();
					mCurrentFieldName = newFieldName;
				}

				mComposingStart = calcComposingStart();

				// An active block while the editor reports FLAG_SELECTING, or while no composing
				// span is found, means the editor has lost the composing region, so the internal
				// state is cleared to match.
				if (mComposing.hasActiveBlock()) {
					if ((mExtractedText.flags & ExtractedText.FLAG_SELECTING) != 0) {
						Debug.Assert(mComposingStart == Integer.MAX_VALUE);

						mComposing.clear();
						mSuggest.reset();
					}else if (mComposingStart == Integer.MAX_VALUE) {
						mComposing.clear();
						mSuggest.reset();
					}
				} else {
					// Without an active block, a position kept by setComposingStart for unspanned
					// text is stale.
					if (mComposingStart != Integer.MAX_VALUE
							&& Utils.AsSpanned(getText()) == null) {
						mComposingStart = Integer.MAX_VALUE;
					}
				}

				if (mComposingStart != Integer.MAX_VALUE) {
					Debug.Assert(mComposing.hasActiveBlock());
				}

				// Priority: composing, then the editor's selecting flag, then a non-empty
				// selection, then an explicit request, else cursor.
				if (mComposing.hasActiveBlock()) {
					Debug.Assert(!TextUtils.isEmpty(getText()));
					mMode = EditorMode.COMPOSING;
					mIsSelectingModeRequested = false;
				} else if((mExtractedText.flags & ExtractedText.FLAG_SELECTING) != 0){
					mMode = EditorMode.SELECTING;
				} else if (mExtractedText.selectionStart != mExtractedText.selectionEnd) {
					mMode = EditorMode.SELECTING;
				} else {
					if (mIsSelectingModeRequested) {
						mMode = EditorMode.SELECTING;
					}else{
						mMode = EditorMode.CURSOR;
					}
				}
			}
		}

		return valid;
	}

	boolean isDisconnectedMode(){
		return mMode == EditorMode.DISCONNECTED;
	}

	boolean isCursorMode() {
		return mMode == EditorMode.CURSOR;
	}

	boolean isSelectingMode() {
		return mMode == EditorMode.SELECTING;
	}

	boolean isComposingMode() {
		return mMode == EditorMode.COMPOSING;
	}

	boolean isPasswordComposingMode() {
		return mMode == EditorMode.PASSWORD_COMPOSING;
	}

	int getComposingStart() {
		return mComposingStart;
	}

	/**
	 * Needs a successful update(); with no snapshot, this getter and the selection getters throw.
	 */
	int getCursorPosition() {
		return mExtractedText.selectionStart;
	}

	CharSequence getText() { // mExtractedText.text may be null.
		return mExtractedText != null ? mExtractedText.text : null;
	}

	int getSelectionStart() { // TODO: consider FLAG_SELECTING as well.
		return mExtractedText.selectionStart;
	}

	int getSelectionEnd() { // TODO: consider FLAG_SELECTING as well.
		return mExtractedText.selectionEnd;
	}

	/**
	 * Orders the ends first, so a backward selection with start 7 and end 3 yields the characters
	 * 3 to 6.
	 */
	String getSelectionText() {
		final int start = Math.min(getSelectionStart(), getSelectionEnd());
		final int end = Math.max(getSelectionStart(), getSelectionEnd());
		return getText().subSequence(start, end).toString();
	}

	/**
	 * The commit replaces the whole composing region, auto-complete tail included, with only the
	 * active text. A cursor inside the active text is put back where it was. A cursor past the
	 * tail shifts left by the tail length. Example: start 10, active "abc", tail "def": a cursor
	 * at 11 stays at 11, and a cursor at 20 moves to 17.
	 */
	void finishComposingText() {
		update();
		if (mMode != EditorMode.COMPOSING) {
			return;
		}
		mIC.beginBatchEdit();
		final int pos = getCursorPosition();
		Log.v("tio", "finishComposingText "+pos);

		mIC.commitText(mComposing.getActive(), 1);

		if (pos < mComposingStart + mComposing.getActive().length()) {
			setCursor(pos);
		} else {
			final int autoCompleteLength = mSuggest.getCurrentAutoComplete().length();
			if (pos > mComposingStart + mComposing.getActive().length() + autoCompleteLength) {
				setCursor(pos - autoCompleteLength);
			}
		}

		mIC.endBatchEdit();

		// For unspanned text this records that no composing region remains.
		setComposingStart(false);
		mComposing.clear();
		mSuggest.reset();
		update();
	}

	void discardComposing() { // Committing the cleared composing text removes it from the editor.
		update();
		if (mMode != EditorMode.COMPOSING) {
			return;
		}
		mComposing.clear();
		mIC.commitText(mComposing.getActive(), 1);
		mSuggest.reset();
		setComposingStart(false);
		update();
	}

	/**
	 * Deletes as many characters after the cursor as the current auto-complete has; for example, a
	 * tail of "ing" removes 3 characters.
	 */
	void removeIncorrectlyCommittedAutoComplete() {
		update();
		if (mMode == EditorMode.DISCONNECTED) {
			return;
		}
		if (!mSuggest.hasCurrentAutoComplete()) {
			return;
		}
		mIC.deleteSurroundingText(0, mSuggest.getCurrentAutoComplete().length());
		mSuggest.reset();
	}

	void moveCursorToTextEdge(boolean isRightOrDown) {
		Debug.Assert(mMode != EditorMode.DISCONNECTED);
		setCursorOrExtendSelection(findTextEdge(isRightOrDown));
	}

	int findTextEdge(boolean isSearchToRight) {
		Debug.Assert(mMode != EditorMode.DISCONNECTED);
		return isSearchToRight ? getText().length() : 0;
	}

	/**
	 * Starts one step past the selection end and stops where the previous character differs from
	 * the current one, is not a space, and the current one is a space, a CycleCharacter delimiter
	 * or '-'. Returns the boundary if no stop is found. Example: "ab cd" searched right from 0
	 * stops at 2.
	 */
	int findDelimiter(boolean isSearchToRight) {
		final CharSequence text = getText();
		final int delta = isSearchToRight ? 1 : -1;
		final int boundary = isSearchToRight ? text.length() : 0;

		int pos = getSelectionEnd();

		if (pos != boundary) {
			pos += delta;
		}
		while (pos != boundary) {
			final char c0 = text.charAt(pos - 1);
			final char c1 = text.charAt(pos);
			if (c0 != c1 && c0 != ' ') {
				if (CycleCharacter.isSpaceChar(c1) || CycleCharacter.isDelimiter(c1) || c1 == '-') {
					break;
				}
			}
			pos += delta;
		}
		return pos;
	}

	/**
	 * Uses the same stepping, but CycleCharacter.isTioKeyboardDelimiterPair decides where to stop.
	 * When asLineBreakCharToo is false and pos is before the selection start, the pair is tested
	 * in reverse order.
	 */
	int findDelimiter(boolean isSearchToRight, boolean asLineBreakCharToo) {
		Debug.Assert(mMode != EditorMode.DISCONNECTED);
		final CharSequence text = getText();
		final int delta = isSearchToRight ? 1 : -1;
		final int boundary = isSearchToRight ? text.length() : 0;

		final int selectionStart = getSelectionStart();
		final int selectionEnd = getSelectionEnd();
		int pos = selectionEnd;
		if (pos != boundary) {
			pos += delta;
		}
		while (pos != boundary) {
			char c0 = text.charAt(pos - 1);
			char c1 = text.charAt(pos);
			if (asLineBreakCharToo == false) {
				if (pos < selectionStart) {
					final char tmp = c0;
					c0 = c1;
					c1 = tmp;
				}
			}
			if(CycleCharacter.isTioKeyboardDelimiterPair(c0, c1)){
				break;
			}
			pos += delta;
		}
		return pos;
	}

	/**
	 * leadingCursorOffset picks the character the cursor would cross: the one at pos when moving
	 * right and the one at pos-1 when moving left. Example: in "ab\ncd", searching right from 2
	 * stops at 2; with ignoreLineBreakUnderCursor set, it steps over the break and reaches 5.
	 */
	int findLineEdge(boolean isSearchToRight, boolean ignoreLineBreakUnderCursor) {
		Debug.Assert(mMode != EditorMode.DISCONNECTED);
		final int delta = isSearchToRight ? 1 : -1;
		final int leadingCursorOffset = isSearchToRight ? 0 : -1;
		final int boundary = isSearchToRight ? getText().length() : 0;
		int pos = getSelectionEnd();

		if (ignoreLineBreakUnderCursor
				&& pos != boundary
				&& getText().charAt(pos + leadingCursorOffset) == '\n') {
			pos += delta;
		}

		while (pos != boundary) {
			if (getText().charAt(pos + leadingCursorOffset) == '\n') {
				break;
			}
			pos += delta;
		}
		return pos;

	}

	void moveCursorToLineEdge(boolean isSearchToRight) {
		setCursorOrExtendSelection(findLineEdge(isSearchToRight, false));
	}

	void setSelection(int start, int end) {
		mIC.setSelection(start, end);
	}

	/**
	 * Keeps the anchor at the selection start and moves only the end.
	 */
	void setSelectionEnd(int end) {
		mIC.setSelection(getSelectionStart(), end);
	}

	void setCursor(int pos) {
		mIC.setSelection(pos, pos);
	}

	/**
	 * ComposingText picks its active word from the text before the cursor and the next character.
	 * That many characters before the cursor are deleted and reinserted as underlined composing
	 * text in one batch edit.
	 */
	void markTextAsComposing() {
		Debug.Assert(mMode == EditorMode.CURSOR);
		final CharSequence sequence = getTextBeforeCursor();
		char c1 = getCharAfterCursor();

		mComposing.setComposingFromExistingText(sequence, c1);
		mSuggest.invalidate();
		mSuggest.lockWord();

		final SpannableStringBuilder composing = new SpannableStringBuilder(mComposing.getActive());
		Utils.setWholeStringSpan(composing, UL_SPAN, Spanned.SPAN_COMPOSING);

		mIC.beginBatchEdit();
		mIC.deleteSurroundingText(mComposing.getActive().length(), 0);
		mIC.setComposingText(composing, 1);
		mIC.endBatchEdit();

		setComposingStart(true);
		update();
	}

	/**
	 * Skips trailing spaces, then walks back to the previous space; "foo bar  " gives "bar", and
	 * empty or all-space text gives "".
	 */
	String findWordForDictionary() {
		final CharSequence s = getTextBeforeCursor();
		int end = s.length();
		while (end > 0) {
			if (!CycleCharacter.isSpaceChar(s.charAt(end - 1))) {
				break;
			}
			end--;
		}
		int start = end;
		while (start > 0) {
			if (CycleCharacter.isSpaceChar(s.charAt(start - 1))) {
				break;
			}
			start--;
		}

		return s.subSequence(start, end).toString();
	}

	/**
	 * selectAll and paste leave selecting mode before acting. cut and copy act on the live
	 * selection first, and leaving selecting mode then collapses the cursor to the selection end.
	 * Any other id throws.
	 */
	void performContextMenuAction(int id) {
		Debug.Assert(mMode != EditorMode.DISCONNECTED);
		switch (id) {
		case android.R.id.selectAll:
		case android.R.id.paste:
			requestSelectingMode(false);
			mIC.performContextMenuAction(id);
			break;
		case android.R.id.cut:
		case android.R.id.copy:
			mIC.performContextMenuAction(id);
			requestSelectingMode(false);
			break;

		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Pushes composing state to the editor inline or to the password dialog; DISCONNECTED does
	 * nothing.
	 */
	void updateEditor() {
		switch (mMode) {
		case COMPOSING:
		case CURSOR:
		case SELECTING:
			updateEditorInlineComposingMode();
			break;
		case PASSWORD_COMPOSING:
			mPasswordDialog.updateFromComposingText();
			break;
		default:
			break;
		}
	}

	/**
	 * True only with non-null EditorInfo, an inputType other than TYPE_NULL, and a non-zero cursor
	 * caps mode.
	 */
	boolean isEditorCapsMode() {
		final EditorInfo editorInfo = mInputConnectionProvider.getCurrentInputEditorInfo();
		if (editorInfo != null) {
			if (editorInfo.inputType != EditorInfo.TYPE_NULL) {
				if (getEditorCapsMode(editorInfo.inputType) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Turning the request off also collapses any selection to its end, read after the refresh.
	 */
	void requestSelectingMode(boolean requested) {
		mIsSelectingModeRequested = requested;
		update();
		if(!requested){
			setCursor(getSelectionEnd());
		}
	}

	/**
	 * When write is set, the cursor jumps to a delimiter, extending the selection in selecting
	 * mode; otherwise it moves one arrow step.
	 */
	void moveCursor(boolean isRight, boolean write){
		Debug.Assert(!isDisconnectedMode());
		if(write){
			if(isSelectingMode()){
				setSelectionEnd(findDelimiter(isRight, false));
			}else{
				setCursor(findDelimiter(isRight, true));
			}
		}else{
			moveCursorByArrow(isRight ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
		}
	}

	/**
	 * In selecting mode with a non-empty selection, Shift is held around the arrow so the editor
	 * extends the selection. With an empty selection, the arrow moves the cursor and the selection
	 * is rebuilt from the old start to the new end, read fresh from the connection.
	 */
	void moveCursorByArrow(int keyEventArrowCode) {
		Debug.Assert(mMode != EditorMode.DISCONNECTED);
		switch (keyEventArrowCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			break;
		default:
			throw new IllegalArgumentException();
		}
		final long eventTime = SystemClock.uptimeMillis();

		final boolean isSelectingMode = isSelectingMode();
		final int start = getSelectionStart();
		final int end = getSelectionEnd();

		if (isSelectingMode) {
			if (start != end) {
				sendKeyEvent(KeyEvent.KEYCODE_SHIFT_LEFT, true);
			}

			sendKeyEvent(keyEventArrowCode, true);
			sendKeyEvent(keyEventArrowCode, false);

			if (end == start) {

				setSelection(start, Utils.getExtractedText(mIC).selectionEnd);
			} else {
				sendKeyEvent(KeyEvent.KEYCODE_SHIFT_LEFT, false);
			}

		} else {
			sendKeyEventEx(keyEventArrowCode, true, eventTime, false);
			sendKeyEventEx(keyEventArrowCode, false, eventTime, false);
		}
	}

	/**
	 * when becomes the event's down time, so a down/up pair passed the same value reads as one
	 * press.
	 */
	protected void sendKeyEventEx(int keyEventCode, boolean isDown, long when, boolean isShiftDown) {
		mIC.sendKeyEvent(new KeyEvent(
				SystemClock.uptimeMillis(),
				when,
				isDown ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
				keyEventCode,
				0,
				isShiftDown ? KeyEvent.META_SHIFT_ON : 0,
				0,
				0,
				KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
	}

	/**
	 * The active text is followed by the gray auto-complete tail and the whole string is
	 * underlined as composing. With a tail, the cursor is pulled back before it: 12 characters
	 * before the cursor and a 4-character tail put the cursor at 8.
	 */
	private void updateEditorInlineComposingMode() {
		SpannableStringBuilder composing = new SpannableStringBuilder();
		composing.append(mComposing.getActive());
		if (mSuggest.hasCurrentAutoComplete()) {
			SpannableStringBuilder autoComplete = new SpannableStringBuilder();
			autoComplete.append(mSuggest.getCurrentAutoComplete());
			Utils.setWholeStringSpan(autoComplete, GRAY_SPAN, Spanned.SPAN_COMPOSING);
			composing.append(autoComplete);
		}
		Utils.setWholeStringSpan(composing, UL_SPAN, Spanned.SPAN_COMPOSING);

		mIC.beginBatchEdit();
		mIC.setComposingText(composing, 1);
		if (mSuggest.hasCurrentAutoComplete()) {
			final CharSequence textBefore = mIC.getTextBeforeCursor(Integer.MAX_VALUE, 0);
			setCursor(textBefore.length()
					- mSuggest.getCurrentAutoComplete().length());
		}
		mIC.endBatchEdit();
		setComposingStart(true);
	}

	/**
	 * Returns 0 when there is no connection.
	 */
	private int getEditorCapsMode(int inputType){
		final InputConnection ic = mInputConnectionProvider.getCurrentInputConnection();
		return ic == null ? 0 : ic.getCursorCapsMode(inputType);
	}

	/**
	 * Returns the smallest start of any SPAN_COMPOSING span, or MAX_VALUE if there is none. Text
	 * that is not Spanned keeps the previous value, since it carries no span information.
	 */
	private int calcComposingStart() {
		Debug.Assert(mExtractedText != null);
		int composingStart = Integer.MAX_VALUE;
		final Spanned spanned = Utils.AsSpanned(getText());
		if(spanned == null){
			composingStart = mComposingStart;
		}else{
			final Object[] spans = spanned.getSpans(0, Integer.MAX_VALUE, Object.class);
			for (Object span : spans) {
				if (spanned.getSpanStart(span) == spanned.getSpanEnd(span)) {
					Log.d("tio", "Attention: Span start and Span end is identical");
				}
				if ((spanned.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) {
					composingStart = Math.min(composingStart, spanned.getSpanStart(span));
				}
			}
		}

		return composingStart;
	}

	/**
	 * Acts only on unspanned text, reading the cursor fresh from the connection. When marked, the
	 * start is the cursor minus the active length: cursor 15 with 5 active characters gives 10.
	 * Otherwise, or with the cursor at 0, it is MAX_VALUE.
	 */
	private void setComposingStart(boolean marked) {
		if (Utils.AsSpanned(getText()) == null) {
			if (marked) {
				try {
					Thread.sleep(20);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			final int cursorPosition = Utils.getExtractedText(mIC).selectionStart;
			mComposingStart =
					marked && cursorPosition > 0 ? cursorPosition - mComposing.getActive().length()
							: Integer.MAX_VALUE;
		}
	}

	private CharSequence getTextBeforeCursor() {
		Debug.Assert(mMode != EditorMode.DISCONNECTED);
		Debug.Assert(mMode != EditorMode.SELECTING);
		return mIC.getTextBeforeCursor(1073741823, 0);
	}

	/**
	 * Returns '\0' when nothing follows the cursor.
	 */
	private char getCharAfterCursor() {
		final CharSequence cs = mIC.getTextAfterCursor(1, 0);
		return !TextUtils.isEmpty(cs) ? cs.charAt(0) : '\0';
	}

	/**
	 * Under a selecting request, the selection start stays as the anchor.
	 */
	private void setCursorOrExtendSelection(int pos) {
		if (mIsSelectingModeRequested) {
			setSelection(getSelectionStart(), pos);
		} else {
			setCursor(pos);
		}
	}

	private void sendKeyEvent(int keyEventCode, boolean isDown){
		mIC.sendKeyEvent(new KeyEvent(
				isDown ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
				keyEventCode));
	}

	/**
	 * Leaves suggestions and the editor's text untouched.
	 */
	public void clearComposing() {
		mComposing.clear();
		mComposingStart = Integer.MAX_VALUE;
	}

	private enum EditorMode {
		DISCONNECTED,
		CURSOR,
		SELECTING,
		COMPOSING,
		PASSWORD_COMPOSING
	}

	private static final Object UL_SPAN = new UnderlineSpan();
	private static final Object GRAY_SPAN = new ForegroundColorSpan(Color.GRAY);

	/**
	 * Leaves the selecting request and composing state alone; callers clear those where needed.
	 */
	private void reset(){
		mMode = EditorMode.DISCONNECTED;
		mIC = null;
		mExtractedText = null;
	}

}
