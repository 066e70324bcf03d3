/*
 * Builds and parses request frames: each static generator lays out a little-endian payload and
 * hands it to generate, which asks L2PUMB_Frame for a basic raw frame sized for the payload. It
 * then picks the concrete class from the given type, writes an optional sub-command byte followed
 * by the payload, and updates the CRC last. parse goes the other way, copying a raw byte array and
 * reading both addresses back out of it. Both paths keep the raw frame in a little-endian
 * ByteBuffer shared with the UMB_Frame base.
 */
package raldavex.protocol.umb;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

import raldavex.protocol.L2PUMB_Frame;
import raldavex.protocol.L2PUMB_FrameType;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.datatypes.UInt32;
import raldavex.protocol.umb.chsim.UMB_Request_CHSIM;
import raldavex.protocol.umb.marwis.UMB_Request_MARWIS;

public class UMB_Request extends UMB_Frame {
    /**
     * Empty payload shared by the generators whose requests carry no data beyond the optional
     * sub-command byte.
     */
    public static final byte[] DummyByte = new byte[0];
    
    /**
     * Label returned by getName; generators pass a readable label, while parse stores an empty
     * string.
     */
    private final String m_Name;


    /**
     * Protected, so instances come only from subclasses or from the factories here; the frame type
     * is always fixed to request.
     */
    protected UMB_Request(UMB_Address target, UMB_Address source, ByteBuffer rawFrame, String name) {
        super(target, source, rawFrame, L2PUMB_FrameType.Frametype_Request);
        m_Name = name;
    }
    
    
    /**
     * Every failure, including a zero length from the sanity check or a copy past the end of
     * frameData, reaches the caller as UnsupportedEncodingException.
     */
    public static UMB_Request parse(byte[] frameData) throws UnsupportedEncodingException
    {
        try {
            final int Length = sanityCheckRawFrame(frameData);

            if (Length == 0) {
                throw new UnsupportedEncodingException();
            }

            // Only the checked length is copied, so any bytes after it in frameData are left out
            // of the frame.
            ByteBuffer rawFrame = ByteBuffer.allocate(Length).order(ByteOrder.LITTLE_ENDIAN);
            rawFrame.put(frameData, 0, Length);
            
            // For each address, the byte at the higher offset is passed first: bytes 3 and 2 form
            // the target, bytes 5 and 4 the source.
            final UMB_Address target_ = new UMB_Address(
                    rawFrame.get(3),
                    rawFrame.get(2)
                    );

            final UMB_Address source_ = new UMB_Address(
                    rawFrame.get(5),
                    rawFrame.get(4) 
                    );

            // Parsed frames carry no label, so getName returns an empty string for them.
            final String Name = "";
            
            UMB_Request request_ = new UMB_Request(target_, source_, rawFrame, Name);
            return request_;
        }
        catch(Exception e)  {
            throw new UnsupportedEncodingException();
        }
    }
    
    
    /**
     * Only the exact classes UMB_Request_MARWIS and UMB_Request_CHSIM are matched; any other type,
     * including a subclass of them, yields a plain UMB_Request.
     */
    public static UMB_Request generate(
            UMB_Address target, 
            UMB_Address source, 
            byte command, 
            byte option, 
            byte[] payload, 
            String frameName, 
            byte payloadSubCmd, 
            Class<?> type)
    {
        // a non-zero sub command occupies the first payload byte
        final int PayloadSize = (payloadSubCmd == 0) ? payload.length : (payload.length + 1);
        
        // The size passed here must already include the sub-command byte, because the payload
        // writes below rely on that room. Example: a 2-byte payload with a sub command gives 3.
        final ByteBuffer rawFrame = L2PUMB_Frame.genBasicRawFrame(
                UMB_FRAMEV_V1, 
                target.getRawAddress(), 
                source.getRawAddress(), 
                command, 
                option, 
                PayloadSize);
        
        
        UMB_Request request;
        if (type.equals(UMB_Request_MARWIS.class)) {
            request = new UMB_Request_MARWIS(target, source, rawFrame, frameName);
        } else if (type.equals(UMB_Request_CHSIM.class)) {
            request = new UMB_Request_CHSIM(target, source, rawFrame, frameName);
        } else {
            request = new UMB_Request(target, source, rawFrame, frameName);
        }
        
        // With a sub command, it takes offset 0 and the payload moves to offset 1; a sub command
        // of zero means no extra byte at all.
        if (payloadSubCmd != 0) {
            request.putPayload(0, payloadSubCmd);
            request.putPayload(1, payload);
        } else {
            request.putPayload(0, payload);
        }
        // Runs after every payload write; a later change to the payload would need another call.
        request.updateCRC();
        
        return request;
    }
    
    
    @Override
    public String getName() { return m_Name; }
    
//-----------------------------------------------------------------------------------------------------------------
// queries
    
      
    public static UMB_Request Gen_StatusRequest(UMB_Address target_, UMB_Address source_) {
        // Empty payload and no sub command give a zero-length payload.
        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_STATUS, UMB_Command.UMB_CMDVER_10, DummyByte, "Status Request", UMB_Command.UMB_SUBCMD_NONE, UMB_Request.class);
    }

    public static UMB_Request Gen_ResetRequest(UMB_Address target_, UMB_Address source_) {
        // With no mode given, the device gets a software reset.
        return Gen_ResetRequest(target_, source_, UMB_Command.UMB_SUBCMD_RESET_SW);
    }

    public static UMB_Request Gen_ResetRequest(UMB_Address target_, UMB_Address source_, byte ResetMode) {
        // ResetMode travels as the sub-command byte, so a mode of zero would send no mode byte.
        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_RESET, UMB_Command.UMB_CMDVER_10, DummyByte, "Reset Command", ResetMode, UMB_Request.class);
    }
       
    public static UMB_Request Gen_ReadChannelDataRequest(UMB_Address target_, UMB_Address source_, UInt16 channelID_) {
        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_GETCHANNEL, UMB_Command.UMB_CMDVER_10, channelID_.getBytes(), "Read Channel", UMB_Command.UMB_SUBCMD_NONE, UMB_Request.class);
    }
    
    /**
     * Example: three IDs give 7 bytes, with the count 3 at offset 0 and the IDs at offsets 1, 3
     * and 5.
     */
    public static UMB_Request Gen_ReadMultiChannelDataRequest(UMB_Address target_, UMB_Address source_, UInt16[] channelIDs) {
        final int PayloadSize = 1 + channelIDs.length * 2;
        
        final byte[] payload = new byte[PayloadSize];
        // The count is stored in one byte, so only its low 8 bits are sent.
        payload[0] = (byte)channelIDs.length;
        for (int i = 0; i < channelIDs.length; i++) {
            final byte[] idBytes = channelIDs[i].getBytes();
            System.arraycopy(idBytes, 0, payload, 1+i*2, 2);
        }
        
        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_GETCHANNEL_MULTI, UMB_Command.UMB_CMDVER_10, payload, "Read Multi Channel", UMB_Command.UMB_SUBCMD_NONE, UMB_Request.class);
    }

    public static UMB_Request Gen_ReadChannelInfo(UMB_Address target_, UMB_Address source_, UInt16 channelID_) {
        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_GETDEVINFO, UMB_Command.UMB_CMDVER_10, channelID_.getBytes(), "Read Channel", UMB_Command.UMB_SUBCMD_GETDEVINFO_GETCHANNEL_INFO, UMB_Request.class);
    }
    
    public static UMB_Request Gen_ReadBLVersion(UMB_Address target_, UMB_Address source_) {
        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_GETDEVINFO, UMB_Command.UMB_CMDVER_10, DummyByte, "Read Bootloader Version", UMB_Command.UMB_SUBCMD_GETDEVINFO_BLVERSION, UMB_Request.class);
    }

    public static UMB_Request Gen_ReadDeviceName(UMB_Address target_, UMB_Address source_) {
        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_GETDEVINFO, UMB_Command.UMB_CMDVER_10, DummyByte, "Read DeviceName", UMB_Command.UMB_SUBCMD_GETDEVINFO_DEVNAME, UMB_Request.class);
    }
    
    public static UMB_Request Gen_ReadSwHwVersion(UMB_Address target_, UMB_Address source_) {
        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_GET_FWSW_VERSION, UMB_Command.UMB_CMDVER_10, DummyByte, "Read HW/FW Version", UMB_Command.UMB_SUBCMD_NONE, UMB_Request.class);
    }

    /**
     * The boxed byte is unboxed as the sub command, so it must not be null.
     */
    public static UMB_Request Gen_ReadDeviceInfo(UMB_Address target_, UMB_Address source_, Byte DeviceInformation_) {
        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_GETDEVINFO, UMB_Command.UMB_CMDVER_10, DummyByte, "Read Device Information", DeviceInformation_, UMB_Request.class);
    }
    
    public static UMB_Request Gen_ReadAvailableChannelsRequest(UMB_Address target_, UMB_Address source_) {
        // After the sub command one zero byte follows, making a 2-byte payload.
        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_GETDEVINFO, UMB_Command.UMB_CMDVER_10, new byte[]{0}, "Read Available Channels", UMB_Command.UMB_SUBCMD_GETDEVINFO_GETCHANNELS, UMB_Request.class);
    }

    public static UMB_Request Gen_ReadConfiguration(UMB_Address target_, UMB_Address source_, UInt16 configID_, byte Index_) {
        // Layout is 3 bytes: the ID at offsets 0 and 1 and the index at offset 2.
        ByteBuffer payload = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);
        final byte[] ID = configID_.getBytes();
        payload.put(ID, 0, 2);
        // Absolute put, so it does not depend on the buffer position left by the put above.
        payload.put(2, Index_);
        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_E2_READ, UMB_Command.UMB_CMDVER_10, payload.array(), "Read Configuration", UMB_Command.UMB_SUBCMD_NONE, UMB_Request.class);
    }

    public static UMB_Request Gen_WriteConfiguration(UMB_Address target_, UMB_Address source_, UInt16 configID_, byte[] data_) {
        final int DataLength = data_.length;
        // Layout is ID, length byte, data. Example: 4 data bytes give a 7-byte payload with 4 at
        // offset 2 and the data at offsets 3 to 6.
        byte[] payload = new byte[3 + DataLength];
        final byte[] ID = configID_.getBytes();
        System.arraycopy(ID, 0, payload, 0, 2);
        // Only the low 8 bits of the data length fit in this byte.
        payload[2] = (byte)DataLength;
        System.arraycopy(data_, 0, payload, 3, DataLength);
        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_E2_WRITE, UMB_Command.UMB_CMDVER_10, payload, "Write Configuratio", UMB_Command.UMB_SUBCMD_NONE, UMB_Request.class);
    }
    
    public static UMB_Request Gen_WriteConfigurationPIN(UMB_Address target_, UMB_Address source_, UInt16 configID_, byte[] data_) {
        final UMB_PinCode pin = new UMB_PinCode(UMB_PinCode.UMB_PINCODE_E2_WRITE);
        final int DataLength = data_.length;
        // Same layout as the plain write but preceded by the 2-byte PIN: PIN at 0-1, ID at 2-3,
        // length at 4, data from 5.
        byte[] payload = new byte[5 + DataLength];
        System.arraycopy(pin.ByteArray(), 0, payload, 0, 2);
        final byte[] ID = configID_.getBytes();
        System.arraycopy(ID, 0, payload, 2, 2);
        payload[4] = (byte)DataLength;
        System.arraycopy(data_, 0, payload, 5, DataLength);
        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_E2_WRITE_PIN, UMB_Command.UMB_CMDVER_10, payload, "Write Configuration", UMB_Command.UMB_SUBCMD_NONE, UMB_Request.class);
    }
    
    public static UMB_Request Gen_FWUpdateInit(
        UMB_Address target_, 
        UMB_Address source_, 
        UInt32 FileSize_, 
        byte FileType_, 
        UInt32 CRC_, 
        UInt16 BlockSize_, 
        final boolean DoVerification, 
        final boolean DoReboot) {
        
        // Fixed 13 bytes: size at 0-3, file type at 4, CRC at 5-8, block size at 9-10, then one
        // flag byte each for verification and reboot.
        final byte[] payload = new byte[13];
        final byte[] FileSize = FileSize_.getBytes();
        System.arraycopy(FileSize, 0, payload, 0, 4);
        payload[4] = FileType_;
        System.arraycopy(CRC_.getBytes(), 0, payload, 5, 4);
        System.arraycopy(BlockSize_.getBytes(), 0, payload, 9, 2);
        payload[11] = DoVerification ? (byte)0x01 : (byte)0x00;
        payload[12] = DoReboot       ? (byte)0x01 : (byte)0x00;
        
        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_FWUPDATE, UMB_Command.UMB_CMDVER_10, payload, "Initialize FW Update", UMB_Command.UMB_SUBCMD_FWUPDATE_INIT, UMB_Request.class);
    }
        
    /**
     * Layout is a 2-byte block length, a 4-byte offset and the data. Example: 100 data bytes give
     * a 106-byte payload with the data starting at offset 6.
     */
    public static UMB_Request Gen_FWUpdateData(UMB_Address target_, UMB_Address source_, byte[] data_, UInt32 offset_) {
        final UInt16 len = new UInt16(data_.length);
        byte[] payload = new byte[2 + 4 + data_.length];
        System.arraycopy(len.getBytes(), 0, payload, 0, 2);
        System.arraycopy(offset_.getBytes(), 0, payload, 2, 4);
        System.arraycopy(data_, 0, payload, 6, data_.length);
        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_FWUPDATE, UMB_Command.UMB_CMDVER_10, payload, "Transfer FW Data", UMB_Command.UMB_SUBCMD_FWUPDATE_TX, UMB_Request.class);
    }
    
    public static UMB_Request Gen_MonitorRequest(UMB_Address target_, UMB_Address source_, String s) {
        // Trimming happens before sizing, so leading and trailing whitespace is never sent.
        s = s.trim();
        // Sized by char count; ISO-8859-1 encodes one byte per char for text in that charset, so
        // the copy fills the array exactly.
        final byte[] payload = new byte[s.length()];
        final byte[] asciiBytes = s.getBytes(Charset.forName("ISO-8859-1"));
        System.arraycopy(asciiBytes, 0, payload, 0, asciiBytes.length);

        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_MONITOR, UMB_Command.UMB_CMDVER_10, payload, "Monitor Request", UMB_Command.UMB_SUBCMD_NONE, UMB_Request.class);
    }
    
    /**
     * The payload is the 2-byte PIN, then CommandByte at offset 2, then the caller's bytes from
     * offset 3.
     */
    public static UMB_Request Gen_TestAdjust(UMB_Address target_, UMB_Address source_, byte CommandByte, byte[] payload) {
        final UMB_PinCode pin = new UMB_PinCode(UMB_PinCode.UMB_PINCODE_TESTCMD);
        byte[] data = new byte[payload.length + 3];
        System.arraycopy(pin.ByteArray(), 0, data, 0, 2);
        data[2] = CommandByte;
        System.arraycopy(payload, 0, data, 3, payload.length);
        return UMB_Request.generate(target_, source_, UMB_Command.UMB_CMD_TEST, UMB_Command.UMB_CMDVER_10, data, "Test Mode", UMB_Command.UMB_SUBCMD_NONE, UMB_Request.class);
    }

    
    @Override
    public boolean isValid() {
        // Returns true for every request without examining the frame.
        return true;
    }

}
