/*
 * Holds the record types of a recording as plain objects with public fields: a message text, a
 * pause in milliseconds, and a keystroke with its key index, its hold time and an optional latch.
 */
package com.evvivel.inputmethod.tio;

import java.util.concurrent.CountDownLatch;

/**
 * Class that contains all known recording record types.
 *
 */
public class RecordingItem {

    public static class Message {
        public String message;
        public Message(String message) {
            this.message = message;
        }
    }

    public static class Pause {
        public long milliseconds;

        public Pause(long milliseconds) {
            this.milliseconds = milliseconds;
        }
    }

    public static class Keystroke {
        public int keyIndex;
        public long millisecondsDown;
        /**
         * Null until setSignal attaches a latch.
         */
        public CountDownLatch signal;

        public Keystroke(int keyIndex, long millisecondsDown) {
            this.keyIndex = keyIndex;
            this.millisecondsDown = millisecondsDown;
            this.signal = null;
        }

        public void setSignal(CountDownLatch signal) {
            this.signal = signal;
        }
    }

}
