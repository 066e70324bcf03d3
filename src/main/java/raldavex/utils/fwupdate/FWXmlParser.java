/*
 * Reads a firmware feed from an XML stream into a list of FirmwareFileInformation. parse() creates
 * a pull parser and moves to the root element. readFeed() walks the root's children and gives each
 * FirmwareFileInformation element to readEntry(). readEntry() sends each known child tag to its
 * own reader and passes over unknown ones with skip(). Each reader checks its start tag, reads the
 * text with readText() and checks that it stops on the matching end tag. The input stream is
 * closed whether or not parsing succeeds.
 */
package raldavex.utils.fwupdate;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FWXmlParser
{
    // We don't use namespaces
    private static final String ns = null;

    private static final String TAG_ENTRY_FILE_LIST = "FirmwareFileInformation";
    private static final String TAG_UMB_DEVICE_CLASS = "UmbDeviceClass";
    private static final String TAG_PROJECT_NUMBER = "ProjectNumber";
    private static final String TAG_DEVICE_VERSION = "DeviceVersion";
    private static final String TAG_SW_VERSION = "SoftwareVersion";
    private static final String TAG_SW_BUILD_TIME = "SoftwareBuildTime";
    private static final String TAG_RELEASE_NOTES = "ReleaseNotes";
    private static final String TAG_FILE_URL = "FileURL";

    public ArrayList<FirmwareFileInformation> parse(InputStream in, String rootElement) throws XmlPullParserException, IOException
    {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work out the encoding from the stream.
            parser.setInput(in, null);
            // Moves past the prolog and whitespace to the root start tag, and throws if something
            // else comes first.
            parser.nextTag();
            return readFeed(parser, rootElement);
        } finally {
            in.close();
        }
    }

    private ArrayList<FirmwareFileInformation> readFeed(XmlPullParser parser, String rootElement) throws XmlPullParserException, IOException
    {
        ArrayList<FirmwareFileInformation> fwFiles = new ArrayList<FirmwareFileInformation>();

        // Throws XmlPullParserException if the root element has a different name.
        parser.require(XmlPullParser.START_TAG, ns, rootElement);
        while (true)
        {
            int tag = parser.next();
            // Child elements are consumed in full by readEntry or skip, so the first END_TAG seen
            // here is the root's own.
            if (tag == XmlPullParser.END_TAG)
                break;

            // Text and whitespace between the entries are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            // Starts by looking for the entry tag
            if (parser.getName().equals(TAG_ENTRY_FILE_LIST))
                fwFiles.add(readEntry(parser));
            else
                skip(parser);
        }
        return fwFiles;
    }

    // Parses the contents of an entry.
    private FirmwareFileInformation readEntry(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, ns, TAG_ENTRY_FILE_LIST);

        // A tag that is missing leaves its field at 0 or null.
        int UMBDeviceClass = 0;
        int ProjectNumber = 0;
        int DeviceVersion = 0;
        int SWVersion = 0;
        String SWBuildTime = null;
        String RNFileURI = null;
        String FWFileURI = null;

        while (true)
        {
            int tag = parser.next();
            if (tag == XmlPullParser.END_TAG)
                break;

            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            // If a tag repeats, the last value wins.
            switch (parser.getName())
            {
                case TAG_UMB_DEVICE_CLASS:
                    UMBDeviceClass = readUMBDeviceClass(parser);
                    break;
                case TAG_PROJECT_NUMBER:
                    ProjectNumber = readProjectNumber(parser);
                    break;
                case TAG_DEVICE_VERSION:
                    DeviceVersion = readDeviceVersion(parser);
                    break;
                case TAG_SW_VERSION:
                    SWVersion = readSWVersion(parser);
                    break;
                case TAG_SW_BUILD_TIME:
                    SWBuildTime = readSWBuildTime(parser);
                    break;
                case TAG_RELEASE_NOTES:
                    RNFileURI = readReleaseNotes(parser);
                    break;
                case TAG_FILE_URL:
                    FWFileURI = readFileURL(parser);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        return new FirmwareFileInformation(UMBDeviceClass, ProjectNumber, DeviceVersion, SWVersion, SWBuildTime, RNFileURI, FWFileURI);
    }

    private int readUMBDeviceClass(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, ns, TAG_UMB_DEVICE_CLASS);
        // An empty or non-numeric element makes parseInt throw NumberFormatException.
        int umbDevClass = Integer.parseInt(readText(parser));
        // Moves the class up four bits: 7 is stored as 112.
        umbDevClass <<= 4;
        parser.require(XmlPullParser.END_TAG, ns, TAG_UMB_DEVICE_CLASS);
        return umbDevClass;
    }

    private int readDeviceVersion(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, ns, TAG_DEVICE_VERSION);
        int deviceVersion = Integer.parseInt(readText(parser));
        parser.require(XmlPullParser.END_TAG, ns, TAG_DEVICE_VERSION);
        return deviceVersion;
    }

    private int readProjectNumber(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, ns, TAG_PROJECT_NUMBER);
        int projNumber = Integer.parseInt(readText(parser));
        parser.require(XmlPullParser.END_TAG, ns, TAG_PROJECT_NUMBER);
        return projNumber;
    }

    private int readSWVersion(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, ns, TAG_SW_VERSION);
        float version = Float.parseFloat(readText(parser));
        parser.require(XmlPullParser.END_TAG, ns, TAG_SW_VERSION);
        // The decimal version becomes an integer with one digit kept: "1.5" gives 15. Further
        // digits are cut off.
        return (int)(version * 10);
    }

    private String readSWBuildTime(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, ns, TAG_SW_BUILD_TIME);
        String buildTime = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_SW_BUILD_TIME);
        return buildTime;
    }

    private String readReleaseNotes(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, ns, TAG_RELEASE_NOTES);
        String RNFileURI = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_RELEASE_NOTES);
        return RNFileURI;
    }

    private String readFileURL(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, ns, TAG_FILE_URL);
        String FWFileURI = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, TAG_FILE_URL);
        return FWFileURI;
    }


    /**
     * When the element is empty, next() is already on its end tag and "" is returned. When there
     * is text, nextTag() moves on to the end tag. Either way the caller's END_TAG check is
     * satisfied.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT)
        {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the current element and everything under it, leaving the parser on its end tag.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        if (parser.getEventType() != XmlPullParser.START_TAG)
            throw new IllegalStateException();

        // Starts at 1 for the start tag already read. For <a><b/></a> the depth goes 2, 1, 0 and
        // stops on </a>.
        int depth = 1;
        while (depth != 0)
        {
            switch (parser.next())
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
