/*
 * Stand-in for the Bluetooth link between the app and a UMB device, with Robolectric as the host.
 * It pairs a simulated device through Robolectric's Bluetooth shadows (bonded, with name, address
 * and the SPP UUID) and serves the socket streams from an UmbDeviceSimulator, both for the app's
 * outgoing connect and for a connection the device opens on the app's server socket. The shadows
 * below go into the Robolectric configuration (@Config(shadows = ...)).
 */
package simulator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Simulated devices are kept in a static map keyed by address, and pair fills it. Each
 * ShadowSocket builds its Link on first use by looking up its remote device's address in that map.
 * The Link's output stream cuts the app's bytes into frames: a frame starts at a byte of value 1,
 * and its length is the byte at offset 6 plus 12. Each frame goes to the simulator, whose answer
 * is queued for the input stream, which blocks until bytes arrive or the link closes.
 * connectIncoming polls for up to about five seconds for the socket that ShadowAdapter records,
 * and the static state persists until reset.
 */
public final class SimBluetooth
{
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final Map<String, UmbDeviceSimulator> devices = new ConcurrentHashMap<>();
    private static volatile BluetoothServerSocket serverSocket;

    private SimBluetooth() { }

    /** Switches the adapter on and bonds a device that the simulator answers for. */
    public static BluetoothDevice pair(String name, String address, UmbDeviceSimulator sim)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setUuids(new ParcelUuid[] {new ParcelUuid(SPP_UUID)});
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setCreatedBond(true);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        devices.put(address, sim);
        return device;
    }

    /** The device opens the link: the app's listening server socket accepts it. */
    public static BluetoothSocket connectIncoming(BluetoothDevice device) throws InterruptedException
    {
        for (int i = 0; i < 500 && serverSocket == null; i++)
            Thread.sleep(10);
        if (serverSocket == null)
            throw new IllegalStateException("the app does not listen");
        ShadowBluetoothServerSocket shadow = Shadow.extract(serverSocket);
        return shadow.deviceConnected(device);
    }

    /** Forgets every simulated device, as Robolectric forgets its Bluetooth state between tests. */
    public static void reset()
    {
        devices.clear();
        serverSocket = null;
    }

    /** Byte stream between the app and the simulator: frames written by the app get the simulator's answer. */
    private static final class Link
    {
        private final UmbDeviceSimulator mSim;
        private final ByteArrayOutputStream mFromApp = new ByteArrayOutputStream();
        private byte[] mToApp = new byte[0];
        private int mReadPos;
        private boolean mClosed;

        Link(UmbDeviceSimulator sim) { mSim = sim; }

        final InputStream in = new InputStream()
        {
            @Override public int available() { synchronized (Link.this) { return mToApp.length - mReadPos; } }

            @Override public int read() throws IOException
            {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override public int read(byte[] b, int off, int len) throws IOException
            {
                synchronized (Link.this) {
                    while (available() == 0 && !mClosed) {
                        try { Link.this.wait(); } catch (InterruptedException e) { throw new IOException(e); }
                    }
                    if (available() == 0) return -1;
                    int n = Math.min(len, available());
                    System.arraycopy(mToApp, mReadPos, b, off, n);
                    mReadPos += n;
                    return n;
                }
            }
        };

        final OutputStream out = new OutputStream()
        {
            @Override public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }

            @Override public void write(byte[] b, int off, int len) throws IOException
            {
                synchronized (Link.this) {
                    if (mClosed) throw new IOException("link closed");
                    mFromApp.write(b, off, len);
                    byte[] buf = mFromApp.toByteArray();
                    int pos = 0;
                    while (buf.length - pos >= 7) {
                        if (buf[pos] != 1) { pos++; continue; }
                        int frameLen = (buf[pos + 6] & 0xFF) + 12;
                        if (buf.length - pos < frameLen) break;
                        byte[] frame = new byte[frameLen];
                        System.arraycopy(buf, pos, frame, 0, frameLen);
                        pos += frameLen;
                        byte[] reply = mSim.answer(frame);
                        if (reply != null) {
                            byte[] all = new byte[mToApp.length - mReadPos + reply.length];
                            System.arraycopy(mToApp, mReadPos, all, 0, mToApp.length - mReadPos);
                            System.arraycopy(reply, 0, all, mToApp.length - mReadPos, reply.length);
                            mToApp = all;
                            mReadPos = 0;
                            Link.this.notifyAll();
                        }
                    }
                    mFromApp.reset();
                    mFromApp.write(buf, pos, buf.length - pos);
                }
            }
        };

        synchronized void close()
        {
            mClosed = true;
            notifyAll();
        }
    }

    @Implements(BluetoothAdapter.class)
    public static class ShadowAdapter extends ShadowBluetoothAdapter
    {
        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException
        {
            BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
            serverSocket = socket;
            return socket;
        }
    }

    @Implements(BluetoothDevice.class)
    public static class ShadowDevice extends ShadowBluetoothDevice
    {
        @RealObject private BluetoothDevice mDevice;

        /** A new socket for every call, bound to this device (the default shadow shares one socket without a device). */
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid)
        {
            BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                    ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, mDevice));
            ShadowSocket shadow = Shadow.extract(socket);
            shadow.mOutgoing = true;
            return socket;
        }
    }

    /** Outgoing sockets connect on connect(); sockets the server accepted are connected from the start. */
    @Implements(BluetoothSocket.class)
    public static class ShadowSocket extends ShadowBluetoothSocket
    {
        @RealObject private BluetoothSocket mSocket;
        private boolean mOutgoing;
        private Link mLink;
        private boolean mClosed;

        private synchronized Link link() throws IOException
        {
            if (mClosed) throw new IOException("socket closed");
            if (mLink == null) {
                UmbDeviceSimulator sim = devices.get(mSocket.getRemoteDevice().getAddress());
                if (sim == null) throw new IOException("no device at " + mSocket.getRemoteDevice().getAddress());
                mLink = new Link(sim);
            }
            return mLink;
        }

        @Implementation
        @Override
        protected synchronized void connect() throws IOException
        {
            UmbDeviceSimulator sim = devices.get(mSocket.getRemoteDevice().getAddress());
            if (sim != null && sim.silent) throw new IOException("no answer from " + mSocket.getRemoteDevice().getAddress());
            link();
        }

        @Implementation
        @Override
        protected synchronized boolean isConnected()
        {
            if (mClosed) return false;
            if (mOutgoing) return mLink != null;
            try {
                return link() != null;
            } catch (IOException e) {
                return false;
            }
        }

        @Implementation
        @Override
        protected InputStream getInputStream()
        {
            try { return link().in; } catch (IOException e) { return new java.io.ByteArrayInputStream(new byte[0]); }
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream()
        {
            try { return link().out; } catch (IOException e) { return OutputStream.nullOutputStream(); }
        }

        @Implementation
        @Override
        protected synchronized void close()
        {
            mClosed = true;
            if (mLink != null) mLink.close();
        }
    }
}
