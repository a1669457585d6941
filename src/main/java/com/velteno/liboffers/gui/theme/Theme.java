package com.velteno.liboffers.gui.theme;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Theme settings
 *
 */
public class Theme
{
    private String name;
    private ArrayList<String> capabilities;

    private static final String LOG_TAG = "Theme";
    private static final boolean ENABLE_PARSE_OUTPUT = false;

    /**
     * @param name  Name of selected theme
     * @throws IllegalArgumentException
     */
    public Theme(String name) throws IllegalArgumentException
    {
        if (name == null) {
            throw new IllegalArgumentException("Offers Error: Invalid theme name specified");
        }

        if (name.isEmpty()) {
            throw new IllegalArgumentException("Offers Error: Empty theme name specified");
        }

        this.name = name;
        capabilities = new ArrayList<String>(2);
        determineCapabilities();
    }

    /**
     * @param assetName  The filename of the asset.
     * @param context  The context to get the assets from.
     * @return Input stream with contents of asset passed.
     * @throws IOException
     */
    public InputStream openAsset(String assetName, Context context) throws IOException
    {
        return openAsset(assetName, context, null);
    }

    /**
     * @param assetName  The filename of the asset.
     * @param context  The context to get the assets from.
     * @param subdirectory  The subdirectory
     * @return Input stream with contents of asset passed.
     * @throws IOException
     */
    public InputStream openAsset(String assetName, Context context, String subdirectory) throws IOException
    {
        InputStream is = null;

        String path = name;
        if (subdirectory != null) {
            path = name + "/" + subdirectory;
        }

        AssetManager assetManager = context.getAssets();

        // If this device has a retina display, check if an @2x key exists for the requested
        // asset and if so, use it instead
        if (DeviceUtils.isRetinaDisplay(context) && assetName.lastIndexOf('.') != -1)
        {
            // An asset name without a '.' has no @2x variant and stays as it is; a leading '.'
            // gives an empty name and reaches the check below.
            int lastPeriod = assetName.lastIndexOf('.');
            String baseName = assetName.substring(0, lastPeriod);
            String extension = assetName.substring(lastPeriod);

            if (baseName == null || baseName.length() == 0) {
                throw new IllegalStateException("Failed to obtain name from asset string");
            }
            else if (extension == null || extension.length() == 0) {
                throw new IllegalStateException("Failed to obtain extension from asset string");
            }

            String assetName2x = baseName + "@2x" + extension;
            // The @2x variant is used only when it is actually listed in the same theme directory,
            // so the plain asset stays the fallback.
            List<String> assetArray = Arrays.asList(assetManager.list(path));
            if (assetArray.contains(assetName2x))
            {
                assetName = assetName2x;
            }
        }

        // Assets resolve as "<theme>/<subdirectory>/<asset>", or "<theme>/<asset>" when there is
        // no subdirectory.
        String finalAssetName = path + "/" + assetName;

        try
        {
            is = assetManager.open(finalAssetName);
        }
        catch (IOException e)
        {
            OffersLog.e("Offers", "Failed to access theme asset - Is the theme setup correctly?");
            throw e;
        }

        return is;
    }

    /**
     * @param assetName  A name of a raw asset. Note: remove, any extension for e.g. strings.xml should be "strings"
     * @param context  The context in which to search for the raw resource.
     * @return Input stream with contents of raw asset passed.
     */
    public InputStream openRawResource(String assetName, Context context)
    {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        InputStream is = null;

        // A key of 0 means no raw resource was found, and in that case null is returned rather
        // than an exception.
        int key = getIdentifierForAsset(assetName, resources, packageName);
        if (key != 0) {
            try {
                is = resources.openRawResource(key);
            }
            catch (Resources.NotFoundException e)
            {
                OffersLog.e("Offers", "Failed to access theme asset - Is the theme setup correctly?");
                throw e;
            }
        }

        return is;
    }

    /**
     * @param assetName  The filename of the asset.
     * @param context  The context to get the assets from.
     * @param subdirectory  The subdirectory from which to read the asset.
     * @return A HashMap with contents read from asset XML.
     */
    public HashMap<String, Object> hashMapWithContentsOfXMLFile(String assetName, Context context, String subdirectory)
    {
        HashMap<String, Object> data = null;
        InputStream is = null;

        if (assetName == null || assetName.isEmpty())
            throw new IllegalArgumentException("Invalid assetName specified");

        if (context == null)
            throw new IllegalArgumentException("Invalid context specified");

        try
        {
            data = new HashMap<String, Object>(10);

            // Add key and object pairs to the hash map with a simple XML pull parser
            is = openAsset(assetName, context, subdirectory);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new InputStreamReader(is));

            int eventType = parser.getEventType();
            String currentParseKey = null;
            Object currentParseObject = null;
            String currentParseTag = null;
            // Input is expected as alternating <key> and typed value elements. Only text events
            // that follow a non-key tag store an entry.
            boolean isKey = false;

            OffersLog.d(LOG_TAG, "Begin parsing document: " + assetName, ENABLE_PARSE_OUTPUT);
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    OffersLog.d(LOG_TAG, "Start document", ENABLE_PARSE_OUTPUT);
                } else if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("key")) {
                        isKey = true;
                    } else {
                        isKey = false;
                        currentParseTag = parser.getName();
                    }
                    OffersLog.d(LOG_TAG, "Start tag: " + parser.getName(), ENABLE_PARSE_OUTPUT);
                } else if (eventType == XmlPullParser.END_TAG) {
                    OffersLog.d(LOG_TAG, "End tag: " + parser.getName(), ENABLE_PARSE_OUTPUT);
                } else if (eventType == XmlPullParser.TEXT) {
                    if (parser.isWhitespace()) {
                        // Indentation between elements carries no key or value.
                    } else if (isKey) {
                        currentParseKey = parser.getText();
                    } else {
                        // Anything that is not string, integer, float or boolean throws.
                        if (currentParseTag.equals("string")) {
                            currentParseObject = parser.getText();
                        } else if (currentParseTag.equals("integer")) {
                            currentParseObject = Integer.valueOf(parser.getText());
                        } else if (currentParseTag.equals("float")) {
                            currentParseObject = Float.valueOf(parser.getText());
                        } else if (currentParseTag.equals("boolean")) {
                            currentParseObject = Boolean.valueOf(parser.getText());
                        } else {
                            throw new IllegalStateException("Invalid type found when parsing document - " + currentParseTag);
                        }
                        OffersLog.d(LOG_TAG, "Parsed key '" + currentParseKey + "' and object '" + currentParseObject.toString() + "' (type = " + currentParseTag + ")", ENABLE_PARSE_OUTPUT);
                        // Each value is stored under the most recent key and the key is then
                        // reset, so a value with no preceding key is stored under null.
                        data.put(currentParseKey, currentParseObject);
                        currentParseKey = null;
                        currentParseObject = null;
                    }
                } else {
                    OffersLog.e(LOG_TAG, "Unknown type");
                }
                eventType = parser.next();
            }
            OffersLog.d(LOG_TAG, "Finished parsing document", ENABLE_PARSE_OUTPUT);
        }
        catch (Throwable e)
        {
            OffersLog.e("Offers", "Failed to access theme asset - Is the theme setup correctly?");
            if (e.getLocalizedMessage() != null) {
                // Every failure is rethrown as IllegalStateException with the original's cause,
                // not the original itself.
                throw new IllegalStateException(e.getLocalizedMessage(), e.getCause());
            }
            else {
                throw new IllegalStateException(e.getCause());
            }
        }
        finally
        {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    // Nothing more to do with a stream that fails to close
                }
            }
        }

        return data;
    }

    /**
     * @param key  Name of asset
     * @param resources  Resources to get identifier from
     * @param packageName  The package name of the asset
     * @return The identifier found
     */
    int getIdentifierForAsset(String key, Resources resources, String packageName)
    {
        // The theme name and key are joined with an underscore, since raw resource names hold
        // only letters, digits and underscores, and the result is looked up in the "raw" type.
        String finalAssetName = name + "_" + key;
        return resources.getIdentifier(finalAssetName, "raw", packageName);
    }

    /**
     * Work out Theme capabilities
     */
    void determineCapabilities() {
    }

    /**
     * Returns true if capability is present
     * @param capability  A unique capability string
     */
    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    /**
     * Get the name of this Theme
     * @return Theme name
     */
    public String name() {
        return name;
    }

    /**
     * Add a capability to this theme
     * @param capability  A unique capability string
     */
    void addCapability(String capability) {
        capabilities.add(capability);
    }
}
