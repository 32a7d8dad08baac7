/*
 * Loads one boolean debug-log switch from an XML config file on the system partition and exposes
 * it through a static getter. init keeps the context and runs the parse, which first skips to the
 * root settings element. It then walks each start tag, and for every tag that has a non-empty
 * name, a non-empty first attribute and an immediate text child, passes the three values to
 * onGotValue. The flag is static and shared; it starts true and stays true unless the file sets it
 * to something other than "true".
 */
package com.android.providers.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.android.providers.contacts.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactsConfig {
	private final static String TAG = "ContactsConfig";
	private final static String CONFIG_FILE_PATH ="/system/etc/custom_config/app/contact/contacts_config.xml";
	private static Context mContext = null;
    /**
     * Starts true, so logging is on before init runs and whenever the file is absent or lacks the
     * entry.
     */
    private static boolean config_show_debug_log = true;
	
    public static void init(Context context) {
        mContext = context;
        // ReadXmlForConfig returns -1 only when the file does not exist; parse failures still
        // return 0 and keep any value set before the failure.
        if(-1 == ReadXmlForConfig())
            config_show_debug_log = true;   // default show debug log
    }
    
    public static boolean getConfigShowDebugLog(){
        return config_show_debug_log;
    }
    
    // Returns -1 when the config file does not exist, 0 otherwise.
    private static int ReadXmlForConfig() {
      Log.e(TAG, "ReadXmlForConfig() 1");
      File confFile = new File(CONFIG_FILE_PATH);
      FileReader confReader = null;
      if (!confFile.exists()) {
        Log.e(TAG, "ReadXmlForConfig() confFile not exists");
        return -1;
      }
      // Stays null if opening the reader or creating the parser throws, which skips the element
      // loop. If beginDocument throws after setInput, the loop still runs from wherever the parser
      // stopped.
      XmlPullParser confParser = null;
      try {
        confReader = new FileReader(confFile);
        confParser = Xml.newPullParser();
        confParser.setInput(confReader);
        // Skip till the first <settings> tag.
        beginDocument(confParser, "settings");
        Log.e(TAG, "ReadXmlForConfig() 3");
      } catch (FileNotFoundException e) {
        Log.e(TAG, "settingsConfParse() File not found: '" + confFile.getAbsolutePath() + "'");
      } catch (Exception e) {
        Log.e(TAG, "settingsConfParse() Exception while parsing '" + confFile.getAbsolutePath() + "'", e);
      }
      if (confParser != null) {
        try {
          while (true) {
            nextElement(confParser);
            if (confParser.getEventType() == XmlPullParser.END_DOCUMENT) {
              break;
            }
            // Elements without attributes, such as the settings root, are passed over; only the
            // first attribute is read, whatever its name.
            if (confParser.getAttributeCount() < 1) {
              continue;
            }
            String tag = confParser.getName();
            String name = confParser.getAttributeValue(0);
            Log.d(TAG, "getName = " + confParser.getName());
            Log.d(TAG, "getAttributeName(0) = " + confParser.getAttributeName(0));
            Log.d(TAG, "AttributeValue = " + confParser.getAttributeValue(0));
            if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(tag)){
              // The value must be the very next event after the start tag: an empty element gives
              // END_TAG and is ignored, and text is taken as-is, so surrounding whitespace becomes
              // part of it.
              if (confParser.next() == XmlPullParser.TEXT) {
                String text = confParser.getText();
                Log.d(TAG, "getText = " + text);
                onGotValue(tag, name, text);
              }
            }
          }
        } catch (XmlPullParserException e) {
          Log.e(TAG, "settingsConfParse() catch XmlPullParserException");
        } catch (IOException e) {
          Log.e(TAG, "settingsConfParse() catch IOException e");
        }
      }
      // The reader is closed here, after both parse stages, and close errors are swallowed.
      if (confReader != null) {
        try {
          confReader.close();
        } catch (IOException e) {
          // Ignore
        }
      }
      
      return 0;
    }
    
    /**
     * Advances to the first start tag and throws unless one exists with the expected name, so the
     * caller's loop begins just inside that root element.
     */
    private static final void beginDocument(XmlPullParser parser, String firstElementName) throws XmlPullParserException, IOException {
      while (true) {
        // Advance to the next start tag or the end of the document.
        final int type = parser.next();
        if (type == XmlPullParser.START_TAG || type == XmlPullParser.END_DOCUMENT) {
          break;
        }
      }
      final int type = parser.getEventType();
      if (type != XmlPullParser.START_TAG) {
        throw new XmlPullParserException("No start tag found");
      }
      if (!parser.getName().equals(firstElementName)) {
        throw new XmlPullParserException("Unexpected start tag: found " + parser.getName()
            + ", expected " + firstElementName);
      }
    }

    /**
     * Skips text, end tags and other events; the caller checks which of START_TAG or END_DOCUMENT
     * it stopped on.
     */
    private static final void nextElement(XmlPullParser parser) throws XmlPullParserException, IOException {
      while (true) {
        final int type = parser.next();
        if (type == XmlPullParser.START_TAG || type == XmlPullParser.END_DOCUMENT) {
          break;
        }
      }
    }

    /**
     * Only tag "boolean" with name config_show_debug_log has effect; any text other than exactly
     * "true" (case-sensitive, no padding) sets the flag false.
     */
    private static void onGotValue(String tag, String name, String text) {
      if (tag.equals("boolean") && name.equals("config_show_debug_log")) {
        if (text.equals("true")) {
          config_show_debug_log = true;
        } else {
          config_show_debug_log = false;
        }
      } 
    }
    
}
