/*
 * Keeps the latest value per channel for one station, and at construction groups the channels by
 * device and builds one multi-channel read request per device. `DeviceQuerySet` is built once from
 * the channel map given to the constructor, so a changed channel list needs a new instance.
 * `Values` fills later through `putValues` as responses arrive, and `Meta` is replaced before each
 * publish.
 */
package raldavex.measure;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.HashMap;

import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Request;

public class MeasValueSet {

    public MeasValueMeta Meta;
    /**
     * Keyed by channel ID, so a new reading for a channel replaces the older one and the map holds
     * only the latest value per channel.
     */
    public final HashMap<MeasChannelID, MeasValue> Values;
    public final HashMap<MeasChannelID, MeasChannel> Channels;
    private final UMB_Address mStationAddr;

    public final ArrayMap<Integer, MeasQuerySet> DeviceQuerySet;


    public MeasValueSet(HashMap<MeasChannelID, MeasChannel> channels, UMB_Address station_addr) {
        this.mStationAddr = station_addr;
        this.Values = new HashMap<>();
        this.Channels = channels;

        // `getQueryChannels` reads `Channels` and `mStationAddr`, so both must be assigned before
        // this call.
        this.DeviceQuerySet = getQueryChannels();
    }

    public void updateMeta(MeasValueMeta meta){
        this.Meta = meta;
    }
    
    public void putValues(MeasValue measVal) {
        this.Values.put(measVal.MeasChannel_ID, measVal);
    }

    public MeasValue findByChannelID(MeasChannelID measChannelID) {
        return this.Values.get(measChannelID);
    }

    /**
     * Works in two passes: first it buckets the channels by device number, then for each device it
     * builds a request listing that device's channel numbers in bucket order. For example,
     * channels (device 8, ch 100), (8, 200) and (9, 100) give device 8 a request for [100, 200]
     * and device 9 a request for [100]. An empty channel map yields an empty result.
     */
    private ArrayMap<Integer, MeasQuerySet> getQueryChannels() {
        ArrayMap<Integer, MeasQuerySet> DeviceQuerySet = new ArrayMap<>();

        for (MeasChannel ch : MeasChannel.toArrayList(this.Channels)) {
            if (!DeviceQuerySet.containsKey(ch.MeasChannel_ID.Device)) {
                DeviceQuerySet.put(ch.MeasChannel_ID.Device, new MeasQuerySet());
            }
            DeviceQuerySet.get(ch.MeasChannel_ID.Device).MeasChannels.add(ch);
        }

        for (Integer deviceID : DeviceQuerySet.keySet()) {
            MeasQuerySet mq = DeviceQuerySet.get(deviceID);

            // The request goes to the device's address and carries the station's own address as
            // its sender.
            UMB_Address target_addr = new UMB_Address(new UInt16(deviceID.intValue()));
            UInt16[] channels = new UInt16[mq.MeasChannels.size()];

            int idx = 0;
            for (MeasChannel mc : mq.MeasChannels) {
                channels[idx] = new UInt16(mc.MeasChannel_ID.Channel);
                idx++;
            }

            mq.UMBRequest = UMB_Request.Gen_ReadMultiChannelDataRequest(target_addr, this.mStationAddr, channels);
        }

        return DeviceQuerySet;
    }


    /**
     * `UMBRequest` stays null until `getQueryChannels` fills it in the second pass.
     */
    public class MeasQuerySet{
         public UMB_Request UMBRequest = null;
         public final ArrayList<MeasChannel> MeasChannels = new ArrayList<>();
    }


}
