/*
 * Records keystrokes, adding before each one after the first a Pause holding the wall-clock gap
 * since the previous keystroke. exportStrokesAsXML turns the list into the items, stroke and pause
 * elements that KeystrokePlayer reads. Message elements are never produced here.
 */
package com.evvivel.inputmethod.tio;

import android.util.Xml;

import com.evvivel.inputmethod.tio.RecordingItem.Keystroke;
import com.evvivel.inputmethod.tio.RecordingItem.Pause;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class KeystrokeRecorder {

  private List<Object> items = new ArrayList<Object>();
  /**
   * -1 means nothing recorded yet, so the first keystroke gets no pause before it.
   */
  private long sinceLast = -1;
  
  public void record(int keyIndex, long millisecondsDown) {
    
    if (sinceLast != -1) {
      // The gap runs from the previous call, so calls at 1000 and 1450 ms record a 450 ms pause.
      items.add(new Pause(System.currentTimeMillis() - sinceLast));
    }
    
    sinceLast = System.currentTimeMillis();
    
    items.add(new Keystroke(keyIndex, millisecondsDown));
  }
  
  /**
   * Adds a pause without updating sinceLast, so the next keystroke's own gap is still counted from
   * the previous keystroke.
   */
  public void addPause(long milliseconds) {
    items.add(new Pause(milliseconds));
  }
  
  public String exportStrokesAsXML() {
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();
    try {
      serializer.setOutput(writer);
      serializer.startDocument("UTF-8", true);
      serializer.startTag("", "items");
      for(Object i : items)
      { 
        if (i instanceof Keystroke) {
          Keystroke stroke = (Keystroke)i;

          serializer.startTag("", "stroke");

          serializer.attribute("", "keyIndex", Integer.toString(stroke.keyIndex));
          serializer.attribute("", "millisecondsDown", Long.toString(stroke.millisecondsDown));

          serializer.endTag("", "stroke");
        } else if (i instanceof Pause) {
          Pause pause = (Pause)i;
          
          serializer.startTag("", "pause");
          
          serializer.attribute("", "milliseconds", Long.toString(pause.milliseconds));
          
          serializer.endTag("", "pause");
        }
      }
      serializer.endTag("", "items");
      serializer.endDocument();

    } catch (Exception e) {
      // On an exception, whatever was written so far is returned.
      e.printStackTrace();
    } 
    
    return writer.toString();
  }
}
