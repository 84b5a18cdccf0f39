/*
 * Loads a recorded script of keystrokes, pauses and text messages from an XML raw resource found
 * by name, then replays it on a background thread. Items go to the handler as what codes: 0 for a
 * keystroke, 2 for message text, and 1 when the end is reached. The thread starts paused, and
 * pause, play, step, restart and cancel work by setting volatile flags and interrupting the thread
 * to wake it. Each keystroke blocks the thread on a CountDownLatch until the handler side counts
 * it down. If the lookup or parsing fails, no thread is started and running stays false, so play
 * and step do nothing.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.evvivel.inputmethod.tio.RecordingItem.Keystroke;
import com.evvivel.inputmethod.tio.RecordingItem.Message;
import com.evvivel.inputmethod.tio.RecordingItem.Pause;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class KeystrokePlayer{
  
  private static final String LOG_TAG = "KeystrokePlayer";
  
  private volatile boolean running = false;
  private List<Object> items = new ArrayList<Object>();
  /**
   * The thread starts out waiting; play() or step() must clear this before any item after a
   * leading message is sent.
   */
  private volatile boolean paused = true;
  private volatile boolean stepping = false;
  /**
   * Next item to play, shared by the playback thread and restart().
   */
  private volatile int index = 0;
  /**
   * True only while the thread sleeps in its paused wait, so step() knows an interrupt is needed
   * to wake it.
   */
  private volatile boolean betweenKeys = false;
  private Thread mThread = null;
  private final Handler mHandler;
  
  public KeystrokePlayer(Context context, Handler handler, final TioKeyboardView keyboard, String filename) {
    this.mHandler = handler;
    
    int resId;
    try {
      // Looks up the R.raw field with the given name by reflection; if that fails, the player is
      // left with no items and no thread.
      Field f = R.raw.class.getField(filename);
      resId = (Integer) f.get(null);
      
    } catch (Exception e) {
      e.printStackTrace();
      return;
    } 
    InputStream xmlFileStream = context.getResources().openRawResource(resId);
    
    try {
      XmlPullParserFactory pullParserFactory;
      pullParserFactory = XmlPullParserFactory.newInstance();
      pullParserFactory.setValidating(false);
      XmlPullParser parser = pullParserFactory.newPullParser();
      // A null encoding lets the parser work out the encoding from the stream.
      parser.setInput(xmlFileStream, null);

      int event = parser.getEventType();
      while (event != XmlPullParser.END_DOCUMENT) {
        switch (event) {
        case XmlPullParser.START_TAG:
          if (parser.getName().equals("stroke")) {
            int keyIndex = -1;
            long millisecondsDown = -1;
            for (int i = 0 ; i < parser.getAttributeCount(); ++i) {
              if (parser.getAttributeName(i).equals("keyIndex")) {
                keyIndex = Integer.parseInt(parser
                    .getAttributeValue(i));
              } else if (parser.getAttributeName(i).equals(
              "millisecondsDown")) {
                millisecondsDown = Long.parseLong(parser
                    .getAttributeValue(i));
              }
            }

            // -1 marks a missing attribute, so a stroke lacking either value is skipped.
            if (keyIndex != -1 && millisecondsDown != -1) {
              items.add(new Keystroke(keyIndex, millisecondsDown));
            }
          } else if (parser.getName().equals("pause")) {
            long milliseconds = -1;
            for (int i = 0 ; i < parser.getAttributeCount(); ++i) {
              if (parser.getAttributeName(i).equals("milliseconds")) {
                milliseconds = Long.parseLong(parser
                    .getAttributeValue(i));
              }
            }

            if (milliseconds != -1) {
              items.add(new Pause(milliseconds));
            }
          } else if (parser.getName().equals("message")) {
            String value = null;
            for (int i = 0 ; i < parser.getAttributeCount(); ++i) {
              if (parser.getAttributeName(i).equals("value")) {
                value = parser
                .getAttributeValue(i);
              }
            }

            if (value != null) {
              items.add(new Message(value));
            }
          }
          break;
        }
        event = parser.next();
      }

      // The thread is only created once the whole document parses without an XML or IO error.
      createThread();
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        xmlFileStream.close();
      } catch (IOException e) {
      }
    }
  }
  
  private void createThread(){
    running = true;
    mThread = new Thread() {
      public void run() {
        long lastMillisecondsDown = 0;
        // start with an initial instruction, if there is one
        if (!items.isEmpty()) {
          // A leading message is sent right away, before the first wait, so it is shown while
          // playback is still paused.
          if (items.get(index) instanceof Message) {
            Message message = (Message)items.get(index++);
            Utils.postMsg(mHandler, 2, message.message);
          }
        }

        while (running && !items.isEmpty()) {
          if (paused) {
            // wait to be resumed, a long time 
            try {
              betweenKeys = true;
              // Sleeps in one-minute chunks, looping while paused, until play(), step() or
              // cancel() interrupts it.
              sleep(60000);
            } catch (InterruptedException e) {
            }
            betweenKeys = false;
          } else {
            if (stepping) {
              // Setting paused before handling the item means a step runs exactly one item and
              // then waits again.
              paused = true;
            }
            // continue, or resume after pause/step            
            if (index < items.size()) {
              Object item = items.get(index++);

              if (item != null) {
                if (item instanceof Keystroke) {
                  Keystroke keystroke = (Keystroke)item;
                  Log.v(LOG_TAG, "Keystroke [" + keystroke.keyIndex + "]");
                  lastMillisecondsDown = keystroke.millisecondsDown;
                  
                  CountDownLatch signal = new CountDownLatch(1);
                  
                  // send the key
                  keystroke.signal = signal;
                  Utils.postMsg(mHandler, 0, keystroke);
                  
                  // wait till done processing
                  try {
                    // The thread stays here until the handler counts down keystroke.signal, or the
                    // thread is interrupted.
                    signal.await();
                  } catch (InterruptedException e1) {
                  }
                  
                } else if (item instanceof Pause) {
                  // when stepping, skip the pause and go on with the next item
                  if (stepping) {
                    // Skipping a pause in step mode falls through to the next item in the same
                    // step, which sets paused again.
                    paused = false;
                    continue;
                  }
                  
                  // sleep during the pause
                  Pause pause = (Pause)item;
                  try {
                    // The recorded gap includes the previous key's hold time, so it is subtracted:
                    // a 500 ms pause after a 120 ms press sleeps 380 ms, and never less than 0.
                    sleep(Math.max(0, pause.milliseconds - lastMillisecondsDown));
                  } catch (InterruptedException e) {
                  }
                } else if (item instanceof Message) {
                  Message message = (Message)item;
                  Utils.postMsg(mHandler, 2, message.message);
                }

              }

              if (index == items.size()) {
                // After the last item it stops and reports the end once with what 1.
                paused = true; // done everything
                mHandler.sendEmptyMessage(1);
              }
            } else {
              // Played or stepped on at the end: nothing is left, so it pauses and reports the end
              // again.
              paused = true;
              mHandler.sendEmptyMessage(1);
            }
          }
        }
      }
    };
    
    mThread.start();
  }
  
  public void cancel() {
    // Clearing running ends the loop, and the interrupt breaks out of a sleep or latch wait so the
    // loop sees it.
    running = false;
    if (mThread != null) {
      mThread.interrupt();
      mThread = null;
    }
  }
  
  public void pause() {
    paused = true;
  }
  
  public void play() {
    // Only acts while the player is paused and still running; the interrupt cuts short the
    // one-minute wait.
    if (paused && running) {
      paused = false;
      stepping = false;
      mThread.interrupt();
    }
  }
  
  public void step() {
    if (running) {
      stepping = true;
      paused = false;
      // Only interrupts during the paused wait, so a pause sleep already under way is not cut
      // short.
      if (betweenKeys) {
        mThread.interrupt();
      }
    }
  }
  
  /**
   * Rewinds to the start without changing paused, and sends a leading message again just as the
   * thread does at start.
   */
  public void restart() {
    index = 0;
    if (!items.isEmpty()) {
      if (items.get(index) instanceof Message) {
        Message message = (Message)items.get(index++);
        Utils.postMsg(mHandler, 2, message.message);
      }
    }
  }
}
