package com.evvivel.inputmethod.tio;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class Aot {
    /** Maps each lowercase key character to the digit of its key column. */
    private static final SparseCharArray gSignatureTable = new SparseCharArray(
        "qazwsxedcrfvtgbyhnujmik,ol.p;'", // from
        "000111222333444555666777888999"  // to
    );

    /** The signature of the word is mapped to the list of matching AOT data. */
    private final HashMap<String, ArrayList<AotItem>> mLowercaseTable;

    /** Same as above but for words in all caps */
    private final HashMap<String, ArrayList<AotItem>> mUppercaseTable;

    /** A handler for the XML entries in the AOT file. */
    private final ContentHandler mXMLHandler = new DefaultHandler() {
        /** These instance variables are set at <item> */
        String nSignature;
        ArrayList<AotItem> nLowercaseList;
        ArrayList<AotItem> nUppercaseList;

        @Override
        public void startElement(String uri, String localName,
                String qName, Attributes attributes) throws SAXException {
            if (localName.equals("item")){ //NON-NLS
                // reset all instance variables
                nSignature = attributes.getValue("signature"); //NON-NLS
                // With nGrps of 1 or less there is no uppercase list, so group "1" words are
                // dropped and all-caps lookups fall back to the lowercase table.
                int nGrps = Integer.parseInt(attributes.getValue("nGrps")); //NON-NLS
                nLowercaseList = new ArrayList<AotItem>();
                nUppercaseList = (nGrps > 1) ? new ArrayList<AotItem>() : null;
            } else if (localName.equals("word")) { //NON-NLS
                // <word> entries
                String suggestion   = attributes.getValue("name"); //NON-NLS
                String trigger      = attributes.getValue("controlword"); //NON-NLS
                int position        = Integer.parseInt(attributes.getValue("altpos")); //NON-NLS
                String group        = attributes.getValue("group"); //NON-NLS
                boolean fixCaps     = Boolean.parseBoolean(attributes.getValue("fixCaps")); //NON-NLS

                AotItem aotItem = new AotItem(trigger, suggestion, position, fixCaps);

                // Words in any group other than "0" or "1" are ignored.
                if (group.equals("0")) //NON-NLS
                    nLowercaseList.add(aotItem);
                else if (nUppercaseList != null && group.equals("1")) //NON-NLS
                    nUppercaseList.add(aotItem);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equals("item")) { //NON-NLS
                // Add the list to the table
                // Sort the lists according to AotItem's comparator
                
                Collections.sort(nLowercaseList, AotItem.comparator);

                if (nUppercaseList != null)
                    Collections.sort(nUppercaseList, AotItem.comparator);
                
                mLowercaseTable.put(nSignature, nLowercaseList);

                if (nUppercaseList!= null)
                    mUppercaseTable.put(nSignature, nUppercaseList);
            }
        }
    };

    /**
     * Initializes the tables.
     * 
     * @param filename the XML filename with the table data
     */
    Aot(String filename){
        mLowercaseTable = new HashMap<String, ArrayList<AotItem>>();
        mUppercaseTable = new HashMap<String, ArrayList<AotItem>>();

        // Parse and I/O failures are swallowed, leaving the tables empty or partly filled, so
        // every lookup then returns null. The reader is closed in finally either way.
        FileReader reader = null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(mXMLHandler);
            reader = new FileReader(filename);
            xr.parse(new InputSource(reader));
        } catch (ParserConfigurationException e) {
        } catch (SAXException e) {
        } catch (java.io.IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns an ArrayList containing the AOT entries for a given word.
     * 
     * @param word the word that needs possible alternatives
     * @return an ArrayList containing a AotItem for each suggestion, or null
     *   if there is none. The ArrayList is sorted using the AotItem's
     *   comparator method
     */
    ArrayList<AotItem> getAot(String word){
        String sig = makeSignature(word);
        ArrayList<AotItem> list = null;
        
        // Only the last character of the word decides whether the uppercase table is tried; if it
        // has no entry, the lowercase table is used.
        if (CycleCharacter.isUpperKeyboard(Utils.getLastChar(word)))
            list = mUppercaseTable.get(sig);

        if (list == null)
            list = mLowercaseTable.get(sig);

        if(Utils.isEmpty(list))
            return null;

        // A new list is built so the capitalized copies never change the stored table entries.
        ArrayList<AotItem> nlist = new ArrayList<AotItem>(list.size());

        for(AotItem s : list) {
            nlist.add(adjustAltCapitalization(word, s));
        }

        return nlist;
    }

    /**
     * Creates a signature based on the table above.
     * 
     * @param query the input string, lowercased per character
     * @return the signature
     */
    private static String makeSignature(String query){
        int n = query.length();
        StringBuilder sig = new StringBuilder(n);

        char c;
        for(int i = 0; i < n; i++){
            c = query.charAt(i);
            sig.append(gSignatureTable.get(CycleCharacter.toLowerCase(c)));
        }

        return sig.toString();
    }

    /**
     * Returns a capitalized version of an AotItem. This takes into account only
     * the <b>user's input</b> to determine case.
     * 
     * @param word the user's input
     * @param s an AotItem with the suggestion that might be capitalized
     * @return s itself, or a new AotItem identical to s but with capital letters if
     *   {@link AotItem#fixCaps} is true.
     */
    private static AotItem adjustAltCapitalization(String word, AotItem s) {
        if (s.fixCaps){
            // Construct a new string where the caps match the word's caps
            StringBuilder trig = new StringBuilder();
            StringBuilder sugg = new StringBuilder();

            int n = s.suggestion.length();
            char c;
            int wordIdx = 0;
            for (int i=0; i<n; i++){
                c = s.suggestion.charAt(i);

                if (c == '\''){ //NON-NLS
                    sugg.append(c); // Apostrophes can't be capitalized
                } else {
                    // wordIdx moves only on non-apostrophe characters, so the suggestion without
                    // apostrophes must not be longer than the word, or charAt throws.
                    if (CycleCharacter.isUpperKeyboard(word.charAt(wordIdx)))
                        c = CycleCharacter.toUpperCase(c);

                    sugg.append(c);
                    wordIdx++; // apostrophes of the suggestion have no counterpart in the input
                }
            }

            n = s.trigger.length();
            for (int i=0; i<n; i++){
                c = s.trigger.charAt(i);
                // The trigger is matched to the word index by index, so it must not be longer than
                // the word.
                if (CycleCharacter.isUpperKeyboard(word.charAt(i)))
                    c = CycleCharacter.toUpperCase(c);

                trig.append(c);
            }

            return new AotItem(trig.toString(), sugg.toString(), s.position, true);
        } else
            return s;
    }
}
