package com.evvivel.inputmethod.tio;

import android.os.SystemClock;

class LastKeyContext {
	
	// Timeslice for quick press
	private static final int QUICK_PRESS = 200;
  
	private int mSameKeysCount;
	
	private long mLastKeyTime;
	
	private int mLastKeyCode;
	
	private long mTimeAfterPrev;
	
	public void reset() {
		mLastKeyCode = 0;
		mSameKeysCount = 0;
		mLastKeyTime = 0;
		mTimeAfterPrev = 0;
	}
	
	public void pushKey(int keycode) {
		
		long now = SystemClock.uptimeMillis();
		
		// if last press key was more than 200 ms ago
		// or if last key is different to current,
		// then we should reset sameKeysCount
		if (now > mLastKeyTime + QUICK_PRESS || keycode != mLastKeyCode) {
		  //count for same key
			mSameKeysCount = 0;
		}
		
		mLastKeyCode = keycode;
		// The first press of a run gets Integer.MAX_VALUE so it never counts as a quick repeat.
		mTimeAfterPrev = (mSameKeysCount == 0) ? Integer.MAX_VALUE: now - mLastKeyTime;
		
		++mSameKeysCount;
		
		mLastKeyTime = now;
	}
	
	public int getSameKeysCount() {
		return mSameKeysCount;
	}
	
	public long getLastKeyTime() {
		return mLastKeyTime;
	}
	
	public long getTimeAfterPrev() {
		return mTimeAfterPrev;
	}
	
	public boolean isLastKeyLongPress() {
		return TioKeycodes.isLongPressKeyCode(mLastKeyCode);
	}

}
