package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Reads layout settings for the current orientation, looking it up on every call.
 */
class TioIMERuntimeSettings {
   private int mOrientationCached;
   private final Context mContext;

   TioIMERuntimeSettings(Context context) {
      mContext = context;
      mOrientationCached = getOrientation();
   }

   boolean isOrientationPortrait() {
      return (getOrientation() == Configuration.ORIENTATION_PORTRAIT);
   }

   /**
    * Compares against the orientation stored by the last call (or at construction) and then stores
    * the new one, so a change is reported once and a second call returns false.
    */
   boolean isOrientationChanged() {
      final int oldOrientation = mOrientationCached;
      mOrientationCached = getOrientation();
      return (mOrientationCached != oldOrientation);
   }

   boolean isSplitted() {
      // The key maps mode always turns split off, whatever the orientation settings are.
      return !TioIMESettings.isKeyMapsMode(mContext)
            && (isOrientationPortrait() ? TioIMESettings
                  .getPortraitSplit(mContext) : TioIMESettings
                  .getLandscapeSplit(mContext));
   }

   float getHorizontalScale() {
      return TioIMESettings.getHorizontalScale(mContext, isSplitted(),
    		  isOrientationPortrait());
   }

   float getVerticalScale() {
      return TioIMESettings.getVerticalScale(mContext, isSplitted(),
    		  isOrientationPortrait());
   }

   float getBottomPadding() {
      return TioIMESettings.getBottomPadding(mContext, isSplitted(),
    		  isOrientationPortrait());
   }

   float getSquiggleSpaceSize() {
      return TioIMESettings.getSquiggleSpaceSize(mContext,
    		  isOrientationPortrait());
   }

   float getSplitSize() {
      return TioIMESettings.getSplitSize(mContext, isOrientationPortrait());
   }

   int getDisplayWidth() {
      return mContext.getResources().getDisplayMetrics().widthPixels;
   }

   int getDisplayHeight() {
      return mContext.getResources().getDisplayMetrics().heightPixels;
   }

   private int getOrientation() {
      // Only isOrientationChanged updates the cache, so other queries between changes do not hide
      // a change from it.
      return mContext.getResources().getConfiguration().orientation;
   }
}
