/*
 * Runs as a background thread that reads the installed dictionary revision from an info.xml file
 * in the dictionary folder, then downloads an update manifest from mUrl, and reports both to the
 * caller's handler in one Bundle. Each lookup parses XML with a SAX handler that records
 * attributes of one element, then stores the results in fields of this object for run to read.
 * setUrl must be called before start, because the download uses mUrl. A failure in either lookup
 * is printed and swallowed, and that lookup's revision stays at zero.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements methods to get available version of installed language dictionary and version of
 * available update. 
 */
class UpdateChecker extends Thread {
    static final int STATE_RUNNING = 1;
    static final int STATE_DONE = 0;

    /** Context of the caller. */
    private final Context mContext;
    private final Handler mHandler;
    int mState;
    String mUrl;

    /**
     * Zero means the revision is unknown. It stays zero when the file or manifest is missing,
     * unreadable or lacks the expected element, and that makes the reported status false.
     */
    private  int nCurrentRevision = 0;
    private int nUpdateRevision = 0;
    private String sUpdateUrl;
    
    /**
     * Runs on its own thread when started and posts one MSG_CHECK_UPDATES_COMPLETE message to the
     * given handler when both lookups are done.
     */
    UpdateChecker(Handler handler, Context context) {
        this.mHandler = handler;
        this.mContext = context;
    }
    
    void setUrl(String url) {
        mUrl = url;
    }

    public void run() {
        getInstalledDictionaryVersion(
                FileUtilities.getDictionaryFolderPath(mContext) + "/info.xml");
        getAvailableDictionaryVersion(mUrl);
        Bundle b = new Bundle();
        // Status only says that both lookups succeeded; it does not compare revisions. For
        // example, installed 3, available 5 and a codebase give true, and so do installed 5 and
        // available 3, while a failed download leaves available at 0 and gives false.
        b.putBoolean("status",nCurrentRevision > 0 && nUpdateRevision > 0 && sUpdateUrl != null);
        b.putInt("installed", nCurrentRevision);
        b.putInt("available", nUpdateRevision);
        b.putString("codebase", sUpdateUrl);
        // The handler delivers the message on its own thread, so the receiver reads the Bundle
        // there and not on this worker thread.
        Message msg = mHandler.obtainMessage(TioIMESettings.MSG_CHECK_UPDATES_COMPLETE);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }
    public void setState(int state) {
        mState = state;
    }
    
    private void getInstalledDictionaryVersion(String fileName) {
        FileReader reader = null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill in localName, which both handlers compare against
            // element names.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            DictionaryVersionHandler myXMLHandler = new DictionaryVersionHandler();
            xr.setContentHandler(myXMLHandler);
            reader = new FileReader(fileName);
            xr.parse(new InputSource(reader));
            // Read only after parse returns normally; a parse error jumps to the catch and keeps
            // the previous value, which is zero at start.
            nCurrentRevision = myXMLHandler.getRevision();
        } catch (Exception e) {
            System.out.println("XML Pasing Exception = " + e);
        } finally {
            if (reader != null) {
                try {
                    // Closing in finally releases the file handle even when parsing failed
                    // partway.
                    reader.close();
                } catch (IOException e) {
                    System.out.println("XML Pasing Exception = " + e);
                }
            }
        }
    }

    /**
     * Keeps the revision attribute of the last dictionary element seen. A missing or non-numeric
     * attribute makes parseInt throw, which aborts the parse and reaches the caller's catch.
     */
    private class DictionaryVersionHandler extends DefaultHandler {
        private int nRevision;

        public int getRevision() {
            return nRevision;
        }

        @Override
        public void startElement(String namespaceURI, String localName,
                String qName, Attributes atts) throws SAXException {
            if (localName.equals("dictionary")) {
                nRevision = Integer.parseInt(atts.getValue("revision"));
            }
        }
    }

    
    
    /**
     * Works like DictionaryVersionHandler but for the updatecheck element, and also keeps its
     * codebase attribute, which is null when the attribute is absent.
     */
    private class UpdateManifestHandler extends DefaultHandler
    {
        private int nRevision;
        private String sCodebase;
        public int getRevision()
        {
            return nRevision;
        }
        public String getCodebase()
        {
            return sCodebase;
        }
        public void startElement(String namespaceURI,String localName,String qName,
            Attributes atts) throws SAXException
        {
            if(localName.equals("updatecheck"))
            {
                nRevision = Integer.parseInt(atts.getValue("revision"));
                sCodebase = atts.getValue("codebase");
            }
        }
    }

    /**
     * Downloads the manifest from mUrl with a new DefaultHttpClient on each call and parses the
     * response body as it streams in.
     */
    private void getAvailableDictionaryVersion(String fileName) {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // The manifest comes from the network, so external entities are not resolved
            try {
                // A parser that rejects either feature throws SAXException, which is ignored so
                // that the parse still runs with the parser's defaults.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }

            //we need to create our connection
            HttpGet conn;
            HttpClient client = new DefaultHttpClient();
            conn = new HttpGet(mUrl);

            //get our response
            HttpResponse response = client.execute(conn);
            InputSource is = new InputSource(response.getEntity().getContent());
            UpdateManifestHandler myXMLHandler = new UpdateManifestHandler();
            xr.setContentHandler(myXMLHandler);
            // Shutting the connection manager down also closes the response entity stream.
            try {
                xr.parse(is); //parse the XML file just fetched off the system
            } finally {
                client.getConnectionManager().shutdown();
            }
            // Both fields are assigned only after a successful parse. On failure the shutdown in
            // finally runs first, the exception then reaches the catch, and the fields stay at
            // zero and null.
            nUpdateRevision = myXMLHandler.getRevision();
            sUpdateUrl = myXMLHandler.getCodebase();
        }
        catch(Exception e)
        {
            System.out.println("XML Pasing Excpetion = " + e);
        }
}
}
