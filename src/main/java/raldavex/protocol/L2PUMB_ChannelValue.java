/*
 * Immutable holder for one channel reading: a status byte, the channel's UInt16 identifier and its
 * typed data value.
 */
package raldavex.protocol;

import raldavex.protocol.datatypes.UInt16;

public class L2PUMB_ChannelValue {
    public final byte Status;
    public final UInt16 ChannelID;
    public final L2PUMB_DataValue DataValue;

    public L2PUMB_ChannelValue(byte status, UInt16 channelID, L2PUMB_DataValue dataValue) {
        Status = status;
        ChannelID = channelID;
        DataValue = dataValue;
    }
}
