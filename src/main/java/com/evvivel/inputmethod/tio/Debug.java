/*
 * Debug helpers that act only when the app is built debuggable. init must run first: until then
 * gIsDebugMode is false and every helper does nothing.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.content.pm.ApplicationInfo;

class Debug {

    static void init(Context context) {
        gContext = context;
        gIsDebugMode = ((gContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        gDoTrace = false;
    }

    /**
     * In a debuggable build this blocks until a debugger attaches.
     */
    static void waitForDebuggerIfNeeded() {
        if(gIsDebugMode) {
            android.os.Debug.waitForDebugger();
        }
        if(gDoTrace) {
            android.os.Debug.startMethodTracing("goat");
        }
    }

    /**
     * Throws AssertionError on a false flag only in debuggable builds; otherwise it returns
     * without checking.
     */
    static void Assert(boolean flag) {
        if(!gIsDebugMode) {
            return;
        }
        if(!flag) {
            throw new AssertionError();
        }
    }

    static void fail() {
        Assert(false);
    }

    private Debug() {
    }

    private static final boolean __TRACE__ = false;

    private static boolean gIsDebugMode = false;
    private static boolean gDoTrace = false;

    private static Context gContext = null;
}
