/*
 * Decodes a raw UMB response frame into a typed response object and the data it carries. parse
 * checks the frame, copies it into a little-endian buffer, reads the two addresses, picks a
 * response class from the request class and runs CheckAndParse. CheckAndParse checks the CRC and
 * status, offers the frame to a subclass hook, then decodes the payload by command and sub-command
 * into the object's UMB_ResponseData. Validity and a display name are set as a side effect, and
 * readers then use isValid, getName and getResponseData.
 */
package raldavex.protocol.umb;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import raldavex.protocol.L2PUMB_ChannelValue;
import raldavex.protocol.L2PUMB_DataType;
import raldavex.protocol.L2PUMB_DataValue;
import raldavex.protocol.L2PUMB_FrameType;
import raldavex.protocol.datatypes.TypeConversion;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.chsim.UMB_Request_CHSIM;
import raldavex.protocol.umb.chsim.UMB_Response_CHSIM;
import raldavex.protocol.umb.marwis.UMB_Request_MARWIS;
import raldavex.protocol.umb.marwis.UMB_Response_MARWIS;

public class UMB_Response extends UMB_Frame {
	
	/**
	 * Set only by CheckAndParse or a subclass hook. It stays null when the frame fails the CRC or
	 * status check, or when the base switch meets a sub-command that has no case.
	 */
	protected String m_Name;
	@Override
	public String getName(){ return m_Name; }
	
	/**
	 * Plain holder filled by the channel-info sub-command; toString returns Name, so a list of
	 * these shows channel names.
	 */
	public static class UMB_ChannelInfo{
		public String Name;
		public String UnitName;
		public byte ChannelType;
		public byte DataType;
		public L2PUMB_DataValue MinValue;
		public L2PUMB_DataValue MaxValue;
		/**
		 * The parser always sets this to 0.
		 */
		public byte ChannelGroup;
		public UInt16 Channel;
		@Override
		public String toString(){
			return Name;
		}
	}

	/**
	 * Decoded payload of one response. Each field is written only by the case for its command, so
	 * after parsing only that command's fields differ from their defaults.
	 */
	public static class UMB_ResponseData {
		private String m_DeviceDescription;

		public UMB_ExtDeviceInfo getExtDeviceInfo(){
			return this.m_ExtVersionInfo;
		}
		
		private UMB_ExtDeviceInfo m_ExtVersionInfo;
		
		private String m_MonitorResponse;
		private UInt16[] m_ChannelList;
		public UInt16[] getChannelList(){ return m_ChannelList; }
		private UMB_ChannelInfo m_ChannelInfo;
		private String m_DeviceName;
		private ByteBuffer m_ConfigValue;
		private ByteBuffer m_FWMaxSize;
		/**
		 * Filled by the single- and multi-channel cases; getChannelValues hands out this same
		 * list, not a copy.
		 */
		private final ArrayList<L2PUMB_ChannelValue> m_ChannelValues;
		private Byte m_HWVersion;
		private Byte m_SWVersion;
		private Byte m_BLVersion;

		/**
		 * Most fields start empty or zero so callers can read them for any command.
		 * m_DeviceDescription, m_MonitorResponse and m_ExtVersionInfo stay null until their
		 * response is decoded.
		 */
		public UMB_ResponseData() {
			m_ChannelList = new UInt16[0];
			m_ChannelInfo = new UMB_ChannelInfo();
			m_DeviceName = "";
			m_ConfigValue = ByteBuffer.allocate(0);
			m_FWMaxSize = ByteBuffer.allocate(0);
			m_ChannelValues = new ArrayList<>();
			m_HWVersion = 0x00;
			m_SWVersion = 0x00;
			m_BLVersion = 0x00;
		}
		
		public Byte getSWVersion(){
			return m_SWVersion;
		}
		public Byte getHWVersion(){
			return m_HWVersion;
		}
		public Byte getBLVersion(){
			return m_BLVersion;
		}

		public String getDeviceName() {
			return m_DeviceName;
		}
		
		public String getDeviceDescription() {
			return m_DeviceDescription;
		}
		public UMB_ChannelInfo getChannelInfo() {
			return m_ChannelInfo;
		}
		public ArrayList<L2PUMB_ChannelValue> getChannelValues() {
			return m_ChannelValues;
		}
		
		public String getMonitorResponse(){
			return m_MonitorResponse;
		}

		public ByteBuffer getConfigValue() {
			return m_ConfigValue;
		}
		
		/**
		 * getShort(0) is an absolute read, unaffected by the buffer position. The two bytes are
		 * little-endian, so 0x00 then 0x02 gives 512.
		 */
		public int getFWMaxSize(){
			return m_FWMaxSize!=null?m_FWMaxSize.getShort(0):0;
		}
	}
	

	/**
	 * One per response, created with the object and filled in place by CheckAndParse.
	 */
	private final UMB_ResponseData mResponseData = new UMB_ResponseData();
	public UMB_ResponseData getResponseData(){return mResponseData;}
	
	/**
	 * Stays false until CheckAndParse runs, and parse is its only caller.
	 */
	protected boolean m_Valid = false;

	@Override
	public boolean isValid() {
		return m_Valid;
	}

	/**
	 * Instances come from parse or from the MARWIS and CHSIM subclasses.
	 */
	protected UMB_Response(UMB_Address destDevice, UMB_Address srcDevice, ByteBuffer data) {
		super(destDevice, srcDevice, data, L2PUMB_FrameType.Frametype_Response);
	}

	/**
	 * rq is the class of the request that was sent, and it picks the class that decodes the reply.
	 * Any exception while checking or decoding is caught and turned into
	 * UnsupportedEncodingException, so callers handle one exception type; this includes an
	 * out-of-range read on a short frame and a null rq. A frame that fails only its CRC does not
	 * throw: it comes back with isValid false.
	 */
	public static UMB_Response parse(byte[] data, Class<?> rq) throws UnsupportedEncodingException {

		try {
			// A return of 0 marks a frame that failed the check; a positive value is how many
			// leading bytes of data form the frame.
			final int datalength = UMB_Frame.sanityCheckRawFrame(data);
			if (datalength == 0) {
				throw new UnsupportedEncodingException();
			}
			// The frame is copied into its own buffer, so later changes to the caller's array do
			// not affect the response.
			ByteBuffer DataBuf = ByteBuffer.allocate(datalength);

			DataBuf.put(data, 0, datalength);
			// Little-endian order governs every getShort below, such as the channel numbers.
			DataBuf.order(ByteOrder.LITTLE_ENDIAN);

			// Bytes 2 and 3 hold the destination address and bytes 4 and 5 the source. Each
			// address is built with the higher-index byte as the first argument.
			UMB_Address to = new UMB_Address(DataBuf.get(3), DataBuf.get(2));
			UMB_Address from = new UMB_Address(DataBuf.get(5), DataBuf.get(4));
			UMB_Response rp;
			// The exact class is matched with equals, so a subclass of either request type gets
			// the base response.
			if(rq.equals(UMB_Request_MARWIS.class)){
				rp = new UMB_Response_MARWIS(to, from, DataBuf);
			}else if(rq.equals(UMB_Request_CHSIM.class)){
				rp = new UMB_Response_CHSIM(to, from, DataBuf);
			}else{
				rp = new UMB_Response(to, from, DataBuf);
			}
			rp.CheckAndParse();
			return rp;
		} catch (Exception e) {
			// do nothing
		}

		throw new UnsupportedEncodingException();
	}
	
	/**
	 * Subclasses override this to decode their own commands. Returning true ends parsing with
	 * m_Valid still true from the CRC check; this version returns false so the generic switch
	 * runs.
	 */
	protected boolean CheckAndParse_Hook(final int payLoadLength, final int cmd, final int subcmd) throws UnsupportedEncodingException{
		return false;
	}

	/**
	 * The steps run in this order: CRC, response status, subclass hook, then the command switch. A
	 * good CRC with a non-OK status returns true without decoding, leaving m_Name null and the
	 * data at its defaults. So isValid alone does not show that the device reported success.
	 */
	private boolean CheckAndParse() throws UnsupportedEncodingException {

		final int payLoadLength = this.getPayloadLength();
		final int cmd = this.getCommand();
		final int subcmd = this.getSubCommand();

		m_Valid = this.checkCRC();
		if (!m_Valid) {
			return m_Valid;
		}
		byte stat = this.getResponseStatus();
		if (stat != UMB_Status.UMB_STATUS_OK) {
			return m_Valid;
		}

		if (CheckAndParse_Hook(payLoadLength, cmd, subcmd)){
			return m_Valid;
		}
		
		// From here on, validity depends only on the payload test of the matching case, and
		// unknown commands stay false.
		m_Valid = false;

		switch (cmd) {
		case UMB_Command.UMB_CMD_STATUS:
			m_Name = "Status Frame Response";
			if (payLoadLength == 2) {
				m_Valid = true;
			}
			break;
		case UMB_Command.UMB_CMD_TEST:
			m_Name ="Test command";
			m_Valid = true; // Nothing to check
			break;
		case UMB_Command.UMB_CMD_MONITOR:
			m_Name = "Monitor Response";
			if (payLoadLength >= 1) {
				m_Valid = true;
			}
			// The text length is payload minus 2; a payload of 1 carries no text.
			final int stringLen = Math.max(0, payLoadLength - 2);
			byte[] monitorText = new byte[stringLen];
			// The text starts at offset 11. With a payload of 6, the four bytes at offsets 11 to
			// 14 are copied; trim then drops spaces and control characters at both ends.
			System.arraycopy(RawFrame.array(), 11, monitorText, 0, stringLen);
			mResponseData.m_MonitorResponse = new String(monitorText, "ISO-8859-1").trim();
			break;
		case UMB_Command.UMB_CMD_RESET:
			m_Name = "Reset Response";
			if (payLoadLength == 2) {
				m_Valid = true;
			}
			break;
		case UMB_Command.UMB_CMD_E2_READ:
			m_Name = "Read Configuration Response";
			if (payLoadLength >= 4) {
				m_Valid = true;
			}
			if (m_Valid) {
				// The length byte is unsigned, up to 255 configuration bytes.
				final int cfgLen = TypeConversion.byteToUnsignedInt(RawFrame.get(13));
				byte[] tmp = new byte[cfgLen];
				System.arraycopy(RawFrame.array(), 14, tmp, 0, cfgLen);
				mResponseData.m_ConfigValue = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN);
			}
			break;
		case UMB_Command.UMB_CMD_GETDEVINFO: // information requests, selected by sub-command
			if (payLoadLength >= 3) {
				m_Valid = true;
			}
			// Sub-command data starts at offset 12, one byte later than plain-command data such as
			// the monitor text at offset 11.
			switch (subcmd) {
			case UMB_Command.UMB_SUBCMD_GETDEVINFO_GETCHANNEL_INFO:
				m_Name = "Get Channel-Info Request";
				if (m_Valid) {
					// The channel number is at 12 to 13, the 20-byte name at 14 to 33, the 15-byte
					// unit at 34 to 48, the channel type at 49 and the data type at 50. The
					// minimum and then the maximum follow, each as wide as the data type. For a
					// type of size 4, the minimum is read from 51 to 54 and the maximum from 55 to
					// 58.
					UInt16 chan = new UInt16(RawFrame.getShort(12));
					mResponseData.m_ChannelInfo = new UMB_ChannelInfo();
					mResponseData.m_ChannelInfo.Channel = chan;
					mResponseData.m_ChannelInfo.ChannelGroup = 0;

					byte[] tmp = new byte[20];
					System.arraycopy(RawFrame.array(), 14, tmp, 0, 20);
					mResponseData.m_ChannelInfo.Name = new String(tmp, "ISO-8859-1").trim();

					tmp = new byte[15];
					System.arraycopy(RawFrame.array(), 34, tmp, 0, 15);
					mResponseData.m_ChannelInfo.UnitName = new String(tmp, "ISO-8859-1").trim();

					mResponseData.m_ChannelInfo.ChannelType = RawFrame.get(49);

					byte dataType = RawFrame.get(50);
					mResponseData.m_ChannelInfo.DataType = dataType;
					int offset = 51;
					tmp = new byte[L2PUMB_DataType.GetSize(dataType)];
					System.arraycopy(RawFrame.array(), offset, tmp, 0, L2PUMB_DataType.GetSize(dataType));
					mResponseData.m_ChannelInfo.MinValue = new L2PUMB_DataValue(dataType, tmp);
					offset += L2PUMB_DataType.GetSize(dataType);

					tmp = new byte[L2PUMB_DataType.GetSize(dataType)];
					System.arraycopy(RawFrame.array(), offset, tmp, 0, L2PUMB_DataType.GetSize(dataType));
					mResponseData.m_ChannelInfo.MaxValue = new L2PUMB_DataValue(dataType, tmp);
					offset += L2PUMB_DataType.GetSize(dataType);
				}
				break;
			case UMB_Command.UMB_SUBCMD_GETDEVINFO_GETGROUPS:
				m_Name = "Get Channel Groups";
				break;
			case UMB_Command.UMB_SUBCMD_GETDEVINFO_GETCHANNELS:
				m_Name = "Get Available Channels Response";
				if (m_Valid) {
					// The count is at offset 13, and entries follow as little-endian 16-bit
					// numbers. 12 + (i + 1) * 2 gives 14 for the first entry and 16 for the
					// second.
					byte chanCount = RawFrame.get(13);
					mResponseData.m_ChannelList = new UInt16[chanCount];
					for (int i = 0; i < chanCount; i++) {
						mResponseData.m_ChannelList[i] = new UInt16(RawFrame.getShort(12 + (i + 1) * 2));
					}
				}
				break;
			case UMB_Command.UMB_SUBCMD_GETDEVINFO_DEVNAME:
				m_Name = "Get Device-Name Request";
				if (m_Valid) {
						byte[] tmp = new byte[40];
						System.arraycopy(RawFrame.array(), 12, tmp, 0, 40);
						mResponseData.m_DeviceName = new String(tmp, "ISO-8859-1").trim();
				}
				break;
			case UMB_Command.UMB_SUBCMD_GETDEVINFO_DESCRIPTION:
				m_Name = "Get Device-Description Request";
				if (m_Valid) {
						byte[] tmp = new byte[40];
						System.arraycopy(RawFrame.array(), 12, tmp, 0, 40);
						mResponseData.m_DeviceDescription = new String(tmp, "ISO-8859-1").trim();
				}
				break;
				case UMB_Command.UMB_SUBCMD_GETDEVINFO_BLVERSION:
					m_Name = "Get Bootloader Verison Response";
					mResponseData.m_BLVersion = RawFrame.get(12); 
				break;	
			case UMB_Command.UMB_SUBCMD_GETDEVINFO_HWSW_VERSION:
				m_Name = "Get HW/SW-Version Request";
				if (payLoadLength == 5) {
					m_Valid = true;
				}
				if (m_Valid) {
					mResponseData.m_HWVersion = RawFrame.get(12);
					mResponseData.m_SWVersion = RawFrame.get(13);
				}
				break;
			case UMB_Command.UMB_SUBCMD_GETDEVINFO_EXTINFO:
				m_Name = "Get Extended Version Information";
				if (payLoadLength == 15) {
					m_Valid = true;
				}
				if (m_Valid) {
					byte[] tmp = new byte[13];
					System.arraycopy(RawFrame.array(), 12, tmp, 0, 13);
					// The 13 bytes from offset 12 are passed whole to UMB_ExtDeviceInfo.
					mResponseData.m_ExtVersionInfo = new UMB_ExtDeviceInfo(tmp);
				}
			// The extended-info case falls through into default, which only breaks, so the missing break is
			// harmless.
			default:
				break;
			}
			break;
		// The constant is the byte -16. This case matches only if getCommand returns the
		// sign-extended value.
		case UMB_Command.UMB_CMD_E2_WRITE_PIN:
			m_Name = "Write Configuration (with PIN) Response";
			m_Valid = true; // There is no payload to check
			break;
		case UMB_Command.UMB_CMD_E2_WRITE:
			m_Name = "Write Configuration Response";
			if (payLoadLength == 1) {
				m_Valid = true;
			}
			break;
		case UMB_Command.UMB_CMD_FWUPDATE:
			// Sub-commands without a case leave m_Valid false and m_Name unset here.
			switch (subcmd) {
			case UMB_Command.UMB_SUBCMD_FWUPDATE_INIT:
				m_Name = "Firmware Update-Init Response";
				if (payLoadLength == 4) {
					// The two-byte size at offsets 12 and 13 is stored little-endian and read back
					// by getFWMaxSize.
					mResponseData.m_FWMaxSize = ByteBuffer.wrap(new byte[2]);
					System.arraycopy(RawFrame.array(), 12, mResponseData.m_FWMaxSize.array(), 0, 2);
					mResponseData.m_FWMaxSize.order(ByteOrder.LITTLE_ENDIAN);
					m_Valid = true;
				}
				break;
			case UMB_Command.UMB_SUBCMD_FWUPDATE_TX:
				m_Name = "Firmware Update-TX Response";
				if (payLoadLength == 2) {
					m_Valid = true;
				}
				break;
			}
			break;
		case UMB_Command.UMB_CMD_GET_FWSW_VERSION:
			m_Name = "Get HW/SW-Version Request";
			if (payLoadLength == 5) {
				m_Valid = true;
			}
			if (m_Valid) {
				// These are the same two version bytes as in the GETDEVINFO variant, read one byte
				// earlier.
				mResponseData.m_HWVersion = RawFrame.get(11);
				mResponseData.m_SWVersion = RawFrame.get(12);
			}
			break;
		case UMB_Command.UMB_CMD_GETCHANNEL:
			m_Name ="Get Channel Data Response";
			if(payLoadLength > 2) m_Valid = true;
			if(m_Valid){
				// The channel is at 11 to 12 and the data type at 13, with the value from 14
				// taking as many bytes as the type needs. The status stored with it is the frame's
				// status, which is OK here because other statuses returned earlier.
				UInt16 ch = new UInt16(RawFrame.getShort(11));
				byte dt = RawFrame.get(13);
				byte[] data = new byte[L2PUMB_DataType.GetSize(dt)];
				System.arraycopy(RawFrame.array(), 14, data, 0, L2PUMB_DataType.GetSize(dt)); // Only used so much as required
				mResponseData.m_ChannelValues.add(new L2PUMB_ChannelValue(this.getResponseStatus(), ch, new L2PUMB_DataValue(dt, data)));
			}
			break;
		case UMB_Command.UMB_CMD_GETCHANNEL_MULTI:
			m_Name ="Get Multi Channel Data Response";
			if(payLoadLength > 2) m_Valid = true;
			if (m_Valid) {
				// Entries follow from offset 12, each starting with a class byte and a status
				// byte. Class 3 adds a 16-bit channel, a class above 3 adds a data type and value
				// as well, and a class below 3 has only the two bytes and is skipped. For example,
				// a class-4 entry at offset 12 with a 4-byte type uses 2 + 2 + 1 + 4 bytes, so the
				// next entry starts at 21.
				byte chanCount = RawFrame.get(11);
				int offset = 12;
				
				for(int i = 0; i < chanCount; i++){
					byte chanClass = RawFrame.get(offset++);
					byte chanStatus = RawFrame.get(offset++); 
					if(chanClass >= 0x03){
						UInt16 ch = new UInt16(RawFrame.getShort(offset));
						offset+=2;
						byte dt;
						byte[] data;
						if(chanClass >3 ){ // complete channel
							dt = RawFrame.get(offset++);
							data = new byte[L2PUMB_DataType.GetSize(dt)]; 
							System.arraycopy(RawFrame.array(), offset, data, 0, L2PUMB_DataType.GetSize(dt)); // Only used so much as required
							offset += L2PUMB_DataType.GetSize(dt);
						}else{	// chanclass == 3
							data = new byte[1];
							dt = 0x10; // Non existent. UNKNOWN
						}
						
						// Each value keeps its own per-channel status, unlike the single-channel
						// case.
						mResponseData.m_ChannelValues.add(new L2PUMB_ChannelValue(chanStatus, ch, new L2PUMB_DataValue(dt, data)));
					}
				}
			}
			break;			
		default:
			m_Name = "UNKNOWN Response";
			break;
		}

		return m_Valid;
	}

}
