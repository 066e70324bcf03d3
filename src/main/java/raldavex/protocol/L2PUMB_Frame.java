/*
 * Base for frames laid out as SOH, version, two-byte destination and source addresses, a length
 * byte, STX, command, command version, payload, ETX, a two-byte CRC and EOT, all held
 * little-endian in one ByteBuffer. Getters read fields at fixed offsets. genBasicRawFrame lays out
 * an empty frame, which putPayload then fills and updateCRC seals. sanityCheckRawFrame screens
 * incoming bytes.
 */
package raldavex.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import raldavex.protocol.datatypes.CheckSumCalculator;
import raldavex.protocol.datatypes.TypeConversion;

public abstract class L2PUMB_Frame {

	public static final String FrameCharset = "ISO-8859-1";

	// Fixed Value Fields
	protected static final byte SOH_VAL = 0x01;
	protected static final byte STX_VAL = 0x02;
	protected static final byte EOT_VAL = 0x04;
	protected static final byte ETX_VAL = 0x03;

	protected static final int MAX_FRAMELENGTH = 255;

	// Fixed Positions
	protected static final int SOH_IDX = 0;
	protected static final int VER_IDX = 1;
	protected static final int TO_ADDR_IDX = 2;
	protected static final int FROM_ADDR_IDX = 4;
	protected static final int LEN_IDX = 6;
	protected static final int STX_IDX = 7;
	protected static final int CMD_IDX = 8;
	protected static final int CMDV_IDX = 9;
	/**
	 * Status shares offset 10 with the start of the payload, so in a response the status is the
	 * first payload byte and data follows at 11.
	 */
	protected static final int DATA_IDX = 11;
	protected static final int STATUS_IDX = 10;
	protected static final int PAYL_IDX = 10;

	public final L2PUMB_FrameType FrameType;
	public final L2PUMB_Protocol Protocol;
	public final ByteBuffer RawFrame;

        public abstract String getName();
        public abstract boolean isValid();
        
	public L2PUMB_Frame (ByteBuffer rawFrame, L2PUMB_Protocol protocol, L2PUMB_FrameType frameType){
		RawFrame = rawFrame;
		FrameType = frameType;
		Protocol = protocol;
	}

	public int getCommand() {
		// The signed byte is widened to int, so command bytes of 0x80 and above come back
		// negative.
		return RawFrame.get(CMD_IDX);
	}

	public int getCommandVersion() {
		return RawFrame.get(CMDV_IDX);
	}

	public byte[] getPayload() {

		byte[] ret = null;

		if (null != RawFrame) {
			int payloadLen = getPayloadLength();
			ret = new byte[payloadLen];
			System.arraycopy(RawFrame.array(), PAYL_IDX, ret, 0, payloadLen);
		}

		return ret;
	}

	public int getRawFrameSize() {
		return (null != RawFrame) ? RawFrame.limit() : 0;
	}

	public int getFrameLength() {
		return TypeConversion.byteToUnsignedInt(RawFrame.get(LEN_IDX));
	}

	public int getPayloadLength() {

		// The length byte counts the command, the command version and the payload, hence the minus
		// 2; e.g. a length of 5 means 3 payload bytes.
		return (null != RawFrame && RawFrame.limit() >= LEN_IDX) ? TypeConversion.byteToUnsignedInt(RawFrame.get(LEN_IDX))
				- 2 : 0;
	}

	public byte getResponseStatus() {
		return RawFrame.get(STATUS_IDX);
	}

	public byte[] getCRC() {
		// The CRC sits between ETX and EOT, starting 3 bytes from the end, and is stored low byte
		// first.
		int CRC_POS = CRC_IDX(RawFrame.limit());
		return new byte[] { RawFrame.get(CRC_POS), RawFrame.get(CRC_POS + 1) };
	}

	public boolean checkCRC(){
		byte[] crcCalc = calcCRC(RawFrame);
		byte[] crcFrame = getCRC();
		return crcCalc[0] == crcFrame[0] && crcCalc[1] == crcFrame[1];
	}

	private byte[] calcCRC(ByteBuffer rawFrame) {
		// Calculate CRC
		CheckSumCalculator crcCalc = new CheckSumCalculator();
		int crc16 = 0xFFFF;
		// The CRC register starts at 0xFFFF and takes every byte from SOH through ETX, stopping
		// before the CRC bytes themselves.
		for (int i = 0, size = rawFrame.limit() - 3; i < size; ++i) {
			crc16 = crcCalc.UpdCRC16(rawFrame.array()[i], crc16);
		}

		byte crcLsb, crcMsb;
		// The register is split low byte first, e.g. 0x1234 gives {0x34, 0x12}, the same order
		// getCRC reads.
		crcLsb = (byte) (crc16 & 0xFF);
		crcMsb = (byte) ((crc16 & 0xFF00) >> 8);
		return new byte[] { crcLsb, crcMsb };
	}

	protected void updateCRC(){
		byte[] crc = calcCRC(RawFrame);
		RawFrame.position(CRC_IDX(this.getRawFrameSize()));
		RawFrame.put(crc[0]);
		RawFrame.put(crc[1]);
	}

	protected boolean putPayload(int relIndex, byte val) {
		boolean ret = false;
		// Writes only when the index falls inside the declared payload length and returns false
		// otherwise; this overload leaves the buffer position unchanged.
		if (relIndex + 1 <= getPayloadLength()) {
			RawFrame.put(PAYL_IDX + relIndex, val);
			ret = true;
		}
		return ret;
	}

	protected boolean putPayload(int relIndex, byte[] val) {
		boolean ret = false;
		if(relIndex + val.length <= getPayloadLength()) {
			RawFrame.position(PAYL_IDX + relIndex);
			RawFrame.put(val);
			ret = true;
		}	
		return ret;
	}

	
	// Frame creating
	protected static ByteBuffer genBasicRawFrame(final byte VERSION, final byte[] toAddr, final byte[] fromAddr,
			final byte cmd, final byte cmdVersion, int payloadLen) {
		// header 10, payload, CRC 2, ETX 1, EOT 1
		int totalSize = payloadLen + PAYL_IDX + 2 + 1 + 1;
		// A 3-byte payload gives 17 bytes in total, a length byte of 5, ETX at 13, the CRC at
		// 14-15 and EOT at 16.
		int frmLen = payloadLen + 2;

		ByteBuffer rawFrame = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN);

		rawFrame.put(SOH_IDX, SOH_VAL);
		rawFrame.put(VER_IDX, VERSION);
		// Address arrays shorter than two bytes are skipped and that field stays zero from
		// allocate; longer arrays contribute only their first two bytes.
		if (toAddr.length >= 2) {
			rawFrame.position(TO_ADDR_IDX);
			rawFrame.put(toAddr, 0, 2);
		}
		if (fromAddr.length >= 2) {
			rawFrame.position(FROM_ADDR_IDX);
			rawFrame.put(fromAddr, 0, 2);
		}
		rawFrame.put(LEN_IDX, (byte) frmLen);
		rawFrame.put(STX_IDX, STX_VAL);
		rawFrame.put(CMD_IDX, cmd);
		rawFrame.put(CMDV_IDX, cmdVersion);
		// The payload and CRC are left zero here; checkCRC only matches once the payload has been
		// written and updateCRC has run.
		rawFrame.put(ETX_IDX(totalSize), ETX_VAL);
		rawFrame.put(EOT_IDX(totalSize), EOT_VAL);

		return rawFrame;
	}

	/**
	 * this is just some sanity check like length and fixed values
	 * @param frame
	 * @return length of frame when plausible or 0 when suspicious
	 */
	public static int sanityCheckRawFrame(byte[] frame) {
		// Rebuilds the total size as the length byte plus 12 and needs at least seven input bytes
		// to read it; the ETX and EOT checks run only after the length test passes, so their
		// indexes stay in range.
		int frameLen = TypeConversion.byteToUnsignedInt(frame[LEN_IDX]) + 12;

		return (frame.length >= frameLen && frameLen < MAX_FRAMELENGTH && frame[SOH_IDX] == SOH_VAL && frame[STX_IDX] == STX_VAL && frame[ETX_IDX(frameLen)] == ETX_VAL && frame[EOT_IDX(frameLen)] == EOT_VAL) ? frameLen : 0;
	}

	// Functions that calculate the position of these depending on hole frame length
	protected static int ETX_IDX(int frameLen) {
		return frameLen - 4;
	}

	protected static int EOT_IDX(int frameLen) {
		return frameLen - 1;
	}

	protected static int CRC_IDX(int frameLen) {
		return frameLen - 3;
	}

}
