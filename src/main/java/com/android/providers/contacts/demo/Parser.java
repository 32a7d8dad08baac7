/*
 * Reads the demo XML asset into a list of Contact objects, one for each Contact element in the
 * document. parse must be called before getContacts, which returns null until then. Each call to
 * parse replaces the list. I/O and parse failures are logged, and the list keeps whatever contacts
 * were built before the failure.
 */
package com.android.providers.contacts.demo;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses a demo XML file containing contact information
 */
public class Parser {

    private static final String TAG = Parser.class.getName();
    private List<Contact> mContacts;

    /**
     * The directory name that contains both the demo.xml and image directory
     */
    static final String DEMO_CONTENT_DIRECTORY = "demofiles";

    public void parse(Resources resources, String demoFile) {

        mContacts = new LinkedList<Contact>();

        final AssetManager assets = resources.getAssets();

        // try-with-resources closes the asset stream on every path, including the failures caught
        // below.
        try (final InputStream stream = assets.open(DEMO_CONTENT_DIRECTORY + "/" + demoFile)) {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Asks for secure XML processing. If the factory rejects the feature, a warning is
                // logged and the builder is created without it.
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            } catch (Exception e) {
                Log.w(TAG, "Exception building parser", e);
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            final Document dom = builder.parse(stream);

            // getElementsByTagName matches Contact elements at any depth and returns them in
            // document order.
            NodeList items = dom.getElementsByTagName(Contact.getTagName());
            Log.d(TAG, String.format("Parsed %s %s items", items.getLength(), Contact.getTagName()));
            for (int i = 0; i < items.getLength(); i++) {
                mContacts.add(new Contact(items.item(i), resources));
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to parse " + demoFile, e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "Failed to parse " + demoFile, e);
        } catch (SAXException e) {
            Log.e(TAG, "Failed to parse " + demoFile, e);
        }
    }

    public List<Contact> getContacts() {
        return mContacts;
    }
}
