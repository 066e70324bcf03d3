/*
 * Maps one-byte channel type codes to three-letter labels such as CUR or AVG. The codes are public
 * constants. At class load a static block registers each code with its label in the shared Values
 * list. GetName scans that list so that a code read from a frame can be turned into text.
 */
package raldavex.protocol;

import java.util.ArrayList;

public class L2PUMB_ChannelType {
    /**
     * Current value
     */
    public static final byte L2PUMB_ChannelType_CUR = (byte) 0x10;
    /**
     * Average value
     */
    public static final byte L2PUMB_ChannelType_AVG = (byte) 0x13;
    /**
     * Maximum value
     */
    public static final byte L2PUMB_ChannelType_MAX  = (byte) 0x12;
    /**
     * Minimum value
     */
    public static final byte L2PUMB_ChannelType_MIN  = (byte) 0x11;
    /**
     * Sum value
     */
    public static final byte L2PUMB_ChannelType_SUM  = (byte) 0x14;
    /**
     * Vector parts
     */
    public static final byte L2PUMB_ChannelType_VCT  = (byte) 0x15;

    public static class ChannelTypeCollection {
        public final byte ChannelType;
        public final String Name;

        public ChannelTypeCollection(byte channelType, String name) {
            ChannelType = channelType;
            Name = name;
        }
    }

    /**
     * All available channel types
     */
    public static final ArrayList<ChannelTypeCollection> Values = new ArrayList<>();

    static {
        // The list order is CUR, AVG, MAX, MIN, SUM, VCT, which is not code order; GetName does
        // not depend on it because it checks every entry.
        Values.add(new ChannelTypeCollection(L2PUMB_ChannelType_CUR, "CUR"));
        Values.add(new ChannelTypeCollection(L2PUMB_ChannelType_AVG, "AVG"));
        Values.add(new ChannelTypeCollection(L2PUMB_ChannelType_MAX, "MAX"));
        Values.add(new ChannelTypeCollection(L2PUMB_ChannelType_MIN, "MIN"));
        Values.add(new ChannelTypeCollection(L2PUMB_ChannelType_SUM, "SUM"));
        Values.add(new ChannelTypeCollection(L2PUMB_ChannelType_VCT, "VCT"));
    }

    public static String GetName(byte channelType) {
        // Returned when nothing matches, e.g. GetName((byte)0x20); the loop does not stop at a
        // hit, so if a code were registered twice the later label would win.
        String Value = "UNKNOWN";

        for(ChannelTypeCollection c : Values) {
            if(c.ChannelType == channelType) {
                Value = c.Name;
            }

        }

        return Value;
    }
}
