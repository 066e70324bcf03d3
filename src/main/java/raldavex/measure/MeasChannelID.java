/*
 * Immutable key made of station, device and channel numbers, used to look up channels and values
 * in hash maps.
 */
package raldavex.measure;

/**
 * ID for a measuring-channel - used as key in HashMap&lt;MeasChannelID,MeasCHannel&gt;
 * @see raldavex.measure.MeasChannel
 */
public class MeasChannelID {

    public final int Station; //UMB-Address
    public final int Device;  //UMB-Address
    public final int Channel;

    private final int Hash;

    public MeasChannelID(int station, int device, int channel) {
        Station = station;
        Device = device;
        Channel = channel;
        // The station's low 16 bits form the low half, and device XOR channel forms the high half.
        // For example, station 1, device 0x7001 and channel 0x64 give 0x70650001. Swapping device
        // and channel gives the same hash, which equals() tells apart.
        Hash = (Station & 0x0000FFFF) | ((Device & 0x0000FFFF) ^ (Channel & 0x0000FFFF)) << 16;
    }

    @Override
    public boolean equals(Object o) {
        // Exact class check, so an instance of a subclass never equals a MeasChannelID.
        if (o == null || o.getClass() != MeasChannelID.class) {
            return false;
        }
        MeasChannelID obj = (MeasChannelID) o;
        return ((obj.Station == Station) && (obj.Device == Device) && (obj.Channel == Channel));
    }

    @Override
    public int hashCode() {
        return Hash;
    }

    @Override
    public String toString() {
        return "{ProfileID is: "
                + String.valueOf(Station)
                + String.valueOf(Device)
                + String.valueOf(Channel)
                +"}";
    }
}
