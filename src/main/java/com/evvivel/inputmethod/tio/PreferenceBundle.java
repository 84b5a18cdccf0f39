/*
 * Holds one typed setting parsed from an XML configuration element such as <int name="x"
 * value="5"/>. read takes the parser positioned on the element, picks the type from the tag name
 * and takes the name and value from the attributes. Any bundle it cannot complete gets dataType
 * UNKNOWN. The getValue methods then convert the stored text to the matching Java type.
 */
package com.evvivel.inputmethod.tio;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Store information about particular one attribute in configuration file
class PreferenceBundle
{
    static final int UNKNOWN = -1;
    // Name of attribute
    final String name;
    // Value of attribute as the text
    final String value;
    // Value can be integer, float, boolean or string
    final int dataType;

    static final int INT = 0;
    static final int FLOAT = 1;
    static final int BOOLEAN = 2;
    static final int STRING = 3;

    private PreferenceBundle(int dataType, String name, String value)
    {
        this.name = name;
        this.value = value;
        this.dataType = dataType;
    }

    /**
     * Expects the parser on a start tag; for string elements nextText moves it on to the matching
     * end tag.
     */
    static PreferenceBundle read(XmlPullParser parser)
    {
        int dataType;
        String tagName = parser.getName();// should always be not null
        if(tagName.equals("int"))
        {
            dataType = INT;
        }
        else if(tagName.equals("float"))
        {
            dataType = FLOAT;
        }
        else if(tagName.equals("boolean"))
        {
            dataType = BOOLEAN;
        }
        else if(tagName.equals("string"))
        {
            dataType = STRING;
        }
        else
        {
            // Unrecognized tags become UNKNOWN but still keep their name and value.
            dataType = UNKNOWN;
        }

        String name = null;
        String value = null;

        int i;
        for(i = 0; i < parser.getAttributeCount(); ++i)
        {
            String attrName = parser.getAttributeName(i);
            if(attrName.equals("name"))
            {
                name = parser.getAttributeValue(i);
            }
            else if(attrName.equals("value"))
            {
                value = parser.getAttributeValue(i);
            }
        }

        if(name == null)
        {
            dataType = UNKNOWN;
        }

        if(dataType == STRING)
        {
            // String values come from the element body, not the value attribute, so <string
            // name="s">hi</string> yields "hi"; a read failure leaves null and therefore UNKNOWN.
            value = null;
            try
            {
                value = parser.nextText();
            }
            catch (IOException | XmlPullParserException e)
            {
                // Ignore this exception
            }
        }

        // A missing name or value marks the bundle UNKNOWN, and its value may then be null, so
        // call the getters below only when dataType matches.
        if(value == null)
        {
            dataType = UNKNOWN;
        }

        return new PreferenceBundle(dataType, name, value);
    }

    boolean getValueBoolean()
    {
        // Only the exact text "true" gives true; "TRUE" or "1" give false.
        return value.equals("true");
    }

    float getValueFloat()
    {
        // Throws NumberFormatException when the text is not a number.
        return Float.parseFloat(value);
    }

    int getValueInt()
    {
        return Integer.parseInt(value);
    }
}
