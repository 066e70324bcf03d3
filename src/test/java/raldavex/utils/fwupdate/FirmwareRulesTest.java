/*
 * Covers the three stages a firmware offer passes through. FWXmlParser reads the list, and
 * HexmergeFile reads and validates an image laid out by FirmwareServer.image.
 * FirmwareFileInformation saves, restores and acknowledges an offer in the default shared
 * preferences. The last test's steps must run in order, since each reads what the one before
 * stored.
 */
package raldavex.utils.fwupdate;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import simulator.FirmwareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The firmware list, the image header and the acknowledgement that the offer rests on. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRulesTest
{
    @Test
    public void listIsReadUnderTheGivenRootSkippingUnknownElements() throws Exception
    {
        // Comment, with its nested element, and Extra belong to no known field and must be passed
        // over; the second entry has only a device class.
        String xml = "<FirmwareFileList><Comment><b>x</b></Comment>"
                + "<FirmwareFileInformation><UmbDeviceClass>12</UmbDeviceClass><Extra>1</Extra><ProjectNumber>2003</ProjectNumber>"
                + "<SoftwareVersion>2.4</SoftwareVersion><FileURL>http://127.0.0.1/a.bin</FileURL></FirmwareFileInformation>"
                + "<FirmwareFileInformation><UmbDeviceClass>10</UmbDeviceClass></FirmwareFileInformation></FirmwareFileList>";
        List<FirmwareFileInformation> list = new FWXmlParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "FirmwareFileList");
        assertEquals(2, list.size());
        // Class 12 is kept shifted left by four bits, 0xC0.
        assertEquals(0xC0, list.get(0).UMBDeviceClass);
        assertEquals(2003, list.get(0).ProjectNumber);
        // Version 2.4 is kept in tenths, 24.
        assertEquals(24, list.get(0).SWVersion);
        assertEquals("http://127.0.0.1/a.bin", list.get(0).FWFileURI);
        // A missing FileURL stays null instead of failing the parse.
        assertNull(list.get(1).FWFileURI);
        try {
            // The same document read under another root name throws XmlPullParserException.
            new FWXmlParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "OtherList");
            throw new AssertionError("a list under another root was read");
        } catch (org.xmlpull.v1.XmlPullParserException expected) {
        }
    }

    @Test
    public void imageHeaderIsReadAndATruncatedImageRefused() throws Exception
    {
        // Project 1503, variant 12, version 13 and five data bytes, written after the 36-byte
        // header that image() builds.
        byte[] image = FirmwareServer.image(1503, 12, 13, 1760000000, new byte[] {1, 2, 3, 4, 5});
        File file = File.createTempFile("image", ".bin");
        Files.write(file.toPath(), image);
        HexmergeFile hex = new HexmergeFile(file);
        hex.Open();
        HexmergeFile.BINFileInfo info = hex.Check();
        assertNotNull(info);
        assertEquals(1503, info.getProjectNr());
        assertEquals(13, info.getSWVersion());
        assertEquals(5, info.getFWSize());
        assertEquals(1760000000, info.getSWTime());
        // The offset counts from the start of the data, not the file, so 2 picks its third byte,
        // 3.
        assertEquals(3, hex.getFWData(2, 1)[0]);
        hex.Close();

        // With the file one byte shorter than the header's size claims, Check returns null.
        Files.write(file.toPath(), Arrays.copyOf(image, image.length - 1));
        hex = new HexmergeFile(file);
        hex.Open();
        assertNull(hex.Check());
        hex.Close();
    }

    @Test
    public void acknowledgementHoldsUntilAHigherVersionIsSaved() throws Exception
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        File fw = File.createTempFile("image", ".bin"), rn = File.createTempFile("notes", ".html");
        FirmwareFileInformation v13 = new FirmwareFileInformation(0xC0, 1503, 1, 13, "today", "rn", "fw");
        // save refuses a record until both local files are set.
        assertFalse(v13.save(prefs));
        v13.setLocalFWFile(fw);
        v13.setLocalRNFile(rn);
        assertTrue(v13.save(prefs));
        // A saved record is not acknowledged until setAcknowledge is called.
        assertFalse(v13.isAcknowledged(prefs));
        v13.setAcknowledge(prefs);

        // after a restart the stored record comes back, still acknowledged when saved again
        FirmwareFileInformation restored = FirmwareFileInformation.createFromPreferences(prefs);
        assertEquals(13, restored.SWVersion);
        // Saving the same version again keeps its acknowledgement.
        assertTrue(restored.save(prefs));
        assertTrue(restored.isAcknowledged(prefs));
        FirmwareFileInformation v14 = new FirmwareFileInformation(0xC0, 1503, 1, 14, "later", "rn", "fw");
        v14.setLocalFWFile(fw);
        v14.setLocalRNFile(rn);
        v14.save(prefs);
        // Saving a higher version clears the acknowledgement and keeps 13 as the previous version.
        assertFalse(v14.isAcknowledged(prefs));
        assertEquals(13, v14.getPrevSWVersion(prefs));
        // Once the release notes file is gone, no record is restored.
        rn.delete();
        assertNull(FirmwareFileInformation.createFromPreferences(prefs));
    }
}
