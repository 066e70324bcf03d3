/*
 * Pins the bytes of frames built by UMB_Request and checks how UMB_Response reads them back, using
 * a fixed two-channel request and the device's reply to it. Replies for other cases are made with
 * UMB_Request.generate by swapping the two addresses, so every such parse test also depends on the
 * builder. Other tests cover the checksum helpers and the rejection of damaged or foreign replies.
 * They also cover configuration values that convert between bytes and text, and the little-endian
 * unsigned types underneath.
 */
package raldavex.protocol;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import raldavex.protocol.datatypes.CheckSumCalculator;
import raldavex.protocol.datatypes.TypeConversion;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.datatypes.UInt32;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_ConfigDataType;
import raldavex.protocol.umb.UMB_ConfigurationParm;
import raldavex.protocol.umb.UMB_Frame;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Frames as the app's own UMB_Request builds and UMB_Response reads them (shared/UMB.md). */
public class UmbProtocolTest
{
    /**
     * Requests go to DEVICE from MASTER; replies reverse the pair.
     */
    private static final UMB_Address DEVICE = new UMB_Address(new UInt16(0xC001));
    private static final UMB_Address MASTER = new UMB_Address(new UInt16(0xF001));

    /**
     * Turns hex pairs separated by single spaces into bytes; pairs from 80 upward wrap to negative
     * bytes through the cast, and an empty string fails in parseInt.
     */
    private static byte[] hex(String s)
    {
        String[] parts = s.split(" ");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    /**
     * Built once and shared: one test compares its bytes, others match replies against it.
     */
    private static final UMB_Request STATUS_REQUEST = UMB_Request.Gen_ReadMultiChannelDataRequest(DEVICE, MASTER,
            new UInt16[] {new UInt16(4000), new UInt16(4001)});
    /**
     * The device's reply to STATUS_REQUEST, carrying values for both requested channels.
     */
    private static final byte[] STATUS_REPLY = hex("01 10 01 F0 01 C0 12 02 2F 10 00 02 06 00 A0 0F 12 00 00 06 00 A1 0F 12 00 00 03 1F EE 04");

    @Test
    public void requestFrameHasAddressesLengthAndCrc()
    {
        // The whole frame must match byte for byte, including the checksum UMB_Request computes,
        // so any change to header order or length counting breaks it.
        assertArrayEquals(hex("01 10 01 C0 01 F0 07 02 2F 10 02 A0 0F A1 0F 03 88 B7 04"), STATUS_REQUEST.RawFrame.array());
    }

    @Test
    public void crcIsCrc16Mcrf4xx()
    {
        CheckSumCalculator calc = new CheckSumCalculator();
        // The checksum starts from 0xFFFF and is fed one byte at a time; over the nine ASCII
        // digits the masked result must be 0x6F91.
        int crc = 0xFFFF;
        for (byte b : "123456789".getBytes(StandardCharsets.US_ASCII))
            crc = calc.UpdCRC16(b, crc);
        assertEquals(0x6F91, crc & 0xFFFF);
    }

    @Test
    public void multiChannelReplyIsReadPerChannel() throws Exception
    {
        UMB_Response r = UMB_Response.parse(STATUS_REPLY, UMB_Request.class);
        assertTrue(r.isValid());
        // The sender is read from the frame as DEVICE.
        assertEquals(0xC001, r.From.getRawAddressUInt16().intValue());
        List<L2PUMB_ChannelValue> values = r.getResponseData().getChannelValues();
        assertEquals(2, values.size());
        assertEquals(new UInt16(4001), values.get(1).ChannelID);
        // The second value belongs to channel 4001 and reads as integer 0.
        assertEquals(0, values.get(1).DataValue.getIntValue());
        // The reply answers this request; below, a request for another channel does not match it.
        assertTrue(UMB_Frame.verifyReqRespMatch(STATUS_REQUEST, r));
    }

    @Test
    public void damagedOrForeignRepliesAreRejected() throws Exception
    {
        byte[] badCrc = STATUS_REPLY.clone();
        // Flipping the lowest bit of the third-to-last byte makes parse return a response that is
        // not valid, rather than throwing.
        badCrc[badCrc.length - 3] ^= 1;
        assertFalse(UMB_Response.parse(badCrc, UMB_Request.class).isValid());

        byte[] badEtx = STATUS_REPLY.clone();
        // Zeroing the fourth-to-last byte makes sanityCheckRawFrame return 0.
        badEtx[badEtx.length - 4] = 0;
        assertEquals(0, L2PUMB_Frame.sanityCheckRawFrame(badEtx));

        // Same addresses, but a request for channel 610 alone does not match the two-channel
        // reply.
        UMB_Request other = UMB_Request.Gen_ReadMultiChannelDataRequest(DEVICE, MASTER, new UInt16[] {new UInt16(610)});
        assertFalse(UMB_Frame.verifyReqRespMatch(other, UMB_Response.parse(STATUS_REPLY, UMB_Request.class)));
    }

    @Test
    public void errorStatusKeepsReplyValidButUndecoded() throws Exception
    {
        // The payload starts with status 0x24; such a reply still parses as valid but yields no
        // channel values.
        UMB_Request reply = UMB_Request.generate(MASTER, DEVICE, (byte) 0x2F, (byte) 0x10, new byte[] {0x24, 0}, "", (byte) 0, UMB_Request.class);
        UMB_Response r = UMB_Response.parse(reply.RawFrame.array(), UMB_Request.class);
        assertTrue(r.isValid());
        assertEquals(0x24, r.getResponseStatus());
        assertTrue(r.getResponseData().getChannelValues().isEmpty());
    }

    @Test
    public void subCommandAndMonitorTextTravel() throws Exception
    {
        UMB_Request init = UMB_Request.Gen_FWUpdateInit(DEVICE, MASTER, new UInt32(0x01020304L), (byte) 23,
                new UInt32(0xA0B0C0D0L), new UInt16(0xBEEF), false, false);
        // Expected bytes follow the arguments in order after a leading 01: 0x01020304 as 04 03 02
        // 01, 23 as 17, 0xA0B0C0D0 as D0 C0 B0 A0, 0xBEEF as EF BE, and the two false flags as 00
        // 00.
        assertArrayEquals(hex("01 04 03 02 01 17 D0 C0 B0 A0 EF BE 00 00"), init.getPayload());

        byte[] text = "v 1.2".getBytes(StandardCharsets.ISO_8859_1);
        // The payload is a zero status byte, the text, then one extra zero byte; only the text
        // comes back from getMonitorResponse.
        byte[] payload = new byte[text.length + 2];
        System.arraycopy(text, 0, payload, 1, text.length);
        UMB_Request reply = UMB_Request.generate(MASTER, DEVICE, (byte) 0x2A, (byte) 0x10, payload, "", (byte) 0, UMB_Request.class);
        assertEquals("v 1.2", UMB_Response.parse(reply.RawFrame.array(), UMB_Request.class).getResponseData().getMonitorResponse());
    }

    @Test
    public void appendedCheckValuesPassTheirCheck()
    {
        CheckSumCalculator calc = new CheckSumCalculator();
        byte[] frame = {0x7F, 0x7F, 0x7F, 0x05, 0, 0};
        // AppendCRC writes two check bytes at offset 4, here 01 82, and CheckCRC then passes over
        // all six bytes.
        calc.AppendCRC(frame, 4);
        assertArrayEquals(new byte[] {0x01, (byte) 0x82}, Arrays.copyOfRange(frame, 4, 6));
        assertTrue(calc.CheckCRC(frame, 0, 6));
        // CheckCRC16 is called with its range arguments in the opposite order to CheckCRC; after
        // one bit of the first byte changes it fails.
        calc.AppendCRC16(frame, 4);
        assertTrue(calc.CheckCRC16(frame, 6, 0));
        frame[0] ^= 1;
        assertFalse(calc.CheckCRC16(frame, 6, 0));
    }

    @Test
    public void longAndWideValuesTravel() throws Exception
    {
        byte[] data = new byte[130];
        data[129] = 7;
        // A 130-byte value ending in 7: the frame length counts two bytes more than the payload,
        // and the value's last byte ends the payload.
        UMB_Request write = UMB_Request.Gen_WriteConfiguration(DEVICE, MASTER, new UInt16(0x4C), data);
        assertEquals(write.getPayloadLength() + 2, write.getFrameLength());
        assertEquals(7, write.getPayload()[write.getPayloadLength() - 1]);
        // The PIN variant puts the value five bytes further in, so data byte 129 sits at payload
        // index 134.
        assertEquals(7, UMB_Request.Gen_WriteConfigurationPIN(DEVICE, MASTER, new UInt16(0x4C), data).getPayload()[134]);

        byte[] config = new byte[134];
        // Byte 3 holds the value length, 130, so the value starts at payload byte 4 and its byte
        // 129 is payload byte 133.
        config[3] = (byte) 130;
        config[133] = 7;
        UMB_Request reply = UMB_Request.generate(MASTER, DEVICE, (byte) 0x21, (byte) 0x10, config, "", (byte) 0, UMB_Request.class);
        assertEquals(7, UMB_Response.parse(reply.RawFrame.array(), UMB_Request.class).getResponseData().getConfigValue().get(129));

        byte[] wide = hex("00 64 00 17 00 00 00 00 00 00 F8 3F");
        reply = UMB_Request.generate(MASTER, DEVICE, (byte) 0x23, (byte) 0x10, wide, "", (byte) 0, UMB_Request.class);
        // A reply with one channel value that getDoubleValue must read back as 1.5.
        assertEquals(1.5, UMB_Response.parse(reply.RawFrame.array(), UMB_Request.class).getResponseData().getChannelValues().get(0).DataValue.getDoubleValue(), 0);

        reply = UMB_Request.generate(MASTER, DEVICE, (byte) 0x2A, (byte) 0x10, new byte[1], "", (byte) 0, UMB_Request.class);
        // A monitor reply whose payload is only the status byte gives empty text.
        assertEquals("", UMB_Response.parse(reply.RawFrame.array(), UMB_Request.class).getResponseData().getMonitorResponse());
    }

    @Test
    public void unsignedValuesAreLittleEndianAndComparable()
    {
        // 4000 is 0x0FA0, stored low byte first as A0 0F.
        assertArrayEquals(new byte[] {(byte) 0xA0, 0x0F}, new UInt16(4000).getBytes());
        // The short -2 is read back unsigned as 0xFFFE, 65534.
        assertEquals(0xFFFE, new UInt16((short) -2).intValue());
        assertArrayEquals(new byte[] {4, 3, 2, (byte) 0xF1}, new UInt32(0xF1020304L).getBytes());
        // UInt16 compares by value, so a list finds an equal new instance, and the int and short
        // constructors of 4000 hash alike.
        assertTrue(Arrays.asList(new UInt16(700), new UInt16(4000)).contains(new UInt16(4000)));
        assertEquals(new UInt16(4000).hashCode(), new UInt16((short) 4000).hashCode());
        // Hex text comes out in upper case and is read back in either case.
        assertEquals("0AFF", TypeConversion.byteArrayToHexString(new byte[] {0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, TypeConversion.hexStringToByteArray("0aff"));
        // -1 read as unsigned 32-bit is 2^32 - 1.
        assertEquals(4294967295L, TypeConversion.intToUnsignedLong(-1));
    }

    @Test(expected = java.io.UnsupportedEncodingException.class)
    public void garbageIsNotParsed() throws Exception
    {
        // Twenty zero bytes are not a frame, so parse throws UnsupportedEncodingException instead
        // of returning an invalid response.
        UMB_Response.parse(new byte[20], UMB_Request.class);
    }

    @Test
    public void configValuesReadAsStringsPerTypeAndAreMarkedModifiedOnlyByLaterChanges()
    {
        UMB_ConfigurationParm pin = new UMB_ConfigurationParm(new UInt16(0x184), UMB_ConfigDataType.CFG_U16, 1, false, "BT_PIN");
        UMB_ConfigurationParm text = new UMB_ConfigurationParm(new UInt16(0x4C), UMB_ConfigDataType.CFG_STR, 8, false, "DEVICE_DESCRIPTION");
        UMB_ConfigurationParm peer = new UMB_ConfigurationParm(new UInt16(0x186), UMB_ConfigDataType.CFG_U8, 3, false, "BT_PEER_ADDR");
        // Before any data is set, the value text is UNKNOWN.
        assertEquals("UNKNOWN", pin.getValueString());
        // the device's reply is read as little-endian
        pin.setDataValue(ByteBuffer.wrap(new byte[] {(byte) 0xD2, 0x04}).order(ByteOrder.LITTLE_ENDIAN));
        // text is set twice and so counts as modified, while pin, set once, does not.
        text.setDataValue("Mast".getBytes(StandardCharsets.ISO_8859_1));
        text.setDataValue(Arrays.copyOf("Mast".getBytes(StandardCharsets.ISO_8859_1), 8));
        peer.setDataValue(new byte[] {0x00, 0x1A, (byte) 0xFE});
        assertFalse(pin.isModified());
        assertTrue(text.isModified());
        assertEquals("1234", pin.getValueString());
        assertEquals("Mast", text.getValueString());
        // The three U8 values are shown as one hex string of two digits each.
        assertEquals("001AFE", peer.getValueString());

        // Text that is not a number marks the parameter modified but leaves the value at 1234.
        pin.setValueString("12ab");
        assertTrue(pin.isModified());
        assertEquals("1234", pin.getValueString());
        pin.setValueString("4321");
        // 4321 is 0x10E1, written little-endian as E1 10.
        assertArrayEquals(new byte[] {(byte) 0xE1, 0x10}, pin.getDataValue().array());
        text.setValueString("Roofmast7");
        // With eight bytes for the string, only seven characters of Roofmast7 are kept.
        assertEquals("Roofmas", text.getValueString());
        UMB_ConfigurationParm led = new UMB_ConfigurationParm(new UInt16(0x190), UMB_ConfigDataType.CFG_U8, 1, false, "LED");
        led.setDataValue(new byte[] {(byte) 200});
        // The byte 200 shows as unsigned 200, and 201 is stored as (byte) 201.
        assertEquals("200", led.getValueString());
        led.setValueString("201");
        assertEquals((byte) 201, led.getDataValue().get(0));
        // Hex text is parsed back into the three bytes.
        peer.setValueString("0A0B0C");
        assertArrayEquals(new byte[] {0x0A, 0x0B, 0x0C}, peer.getDataValue().array());
    }
}
