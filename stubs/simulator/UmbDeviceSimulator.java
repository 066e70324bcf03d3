/*
 * Stand-in for the UMB device on the far end of the Bluetooth link (a device is not rebuilt):
 * either the cloud-height simulator (class 0xC0, project 1503 for 15 km or 2003 for 8 km) or a
 * MARWIS road sensor (class 0xA0, project 1007). It answers the request frames of shared/UMB.md
 * from its own state: configuration memory, channels, status words, cloud settings, test and
 * free-run modes, resets, firmware update and monitor text. Frames are read and built with the
 * app's own protocol classes.
 */
package simulator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import raldavex.protocol.datatypes.CheckSumCalculator;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Request;

/**
 * A request goes through answer, which drops it if it cannot be parsed, has a bad CRC, is sent to
 * another address or arrives while silent. Otherwise the command byte picks a handler, which
 * writes a status byte first into a 250-byte little-endian buffer. That buffer is wrapped in a
 * reply frame addressed back to the sender. A reset runs only after its reply is built. The
 * 1100-byte configuration memory is shared by the read, write and factory-default paths. Firmware
 * state carries over between calls: start, blocks, a CRC check on the last block, and adoption on
 * reset. The address is the class shifted left by 8, plus 1, so class 0xC0 answers at 0xC001.
 */
public class UmbDeviceSimulator
{
    public static final int CLASS_CHSIM = 0xC0;
    public static final int CLASS_MARWIS = 0xA0;
    public static final int MAX_FW_BLOCK = 200;
    public static final int TM_ACTIVE = 0x2000, FREERUN_ACTIVE = 0x4000;

    private static final int ST_OK = 0x00, ST_UNKNOWN_CMD = 0x10, ST_INVALID_PARM = 0x11, ST_PASSWORD = 0x14,
            ST_TOO_LONG = 0x22, ST_INVALID_ADDR = 0x23, ST_INVALID_CHANNEL = 0x24, ST_FLASH_CRC = 0x60;

    /** A measuring channel: its info and where its value comes from. */
    private static final class Channel
    {
        final String name, unit;
        final int dataType;
        final Number min, max;
        final Supplier<Number> value;

        Channel(String name, String unit, int dataType, Number min, Number max, Supplier<Number> value)
        {
            this.name = name; this.unit = unit; this.dataType = dataType; this.min = min; this.max = max; this.value = value;
        }
    }

    public final int deviceClass;
    public final int address;
    public final int projectNr;
    public final String name;
    private final long startMillis = System.currentTimeMillis();
    private final byte[] e2 = new byte[1100];
    private final Map<Integer, Channel> channels = new LinkedHashMap<>();

    /** While set the device gives no answer at all, as one that is switched off. */
    public volatile boolean silent;
    public volatile int deviceStatus, measureStatus;
    public volatile int hwVersion = 11, swVersion, blVersion = 5;
    public volatile int cloudHeight = 3000, cloudThickness = 1000;
    public final boolean[] backlight = new boolean[3];
    public volatile int savedHeight, savedThickness;
    public volatile int resets, factoryResets;

    // MARWIS state
    public final String[] adjProfileNames = {"Factory", "User 1", "User 2"};
    public final boolean[] adjProfileValid = {true, true, false};
    public volatile int calibratedProfile, calibrationStatus, calibratedEmissivity;
    public volatile float pyroOffset;

    // firmware update state
    private byte[] fwImage;
    private int fwVersion, fwCrc;
    private boolean fwComplete;
    /** Time the device takes to write one firmware block to its flash before it answers. */
    public volatile int flashWriteMillis;

    public static UmbDeviceSimulator cloudHeightSimulator(int project, int swVersion)
    {
        return new UmbDeviceSimulator(CLASS_CHSIM, project, "CHS cloud simulator", swVersion);
    }

    public static UmbDeviceSimulator marwis(int swVersion)
    {
        return new UmbDeviceSimulator(CLASS_MARWIS, 1007, "MARWIS", swVersion);
    }

    private UmbDeviceSimulator(int deviceClass, int projectNr, String name, int swVersion)
    {
        this.deviceClass = deviceClass;
        this.address = (deviceClass << 8) | 1;
        this.projectNr = projectNr;
        this.name = name;
        this.swVersion = swVersion;
        factoryDefaults();
        if (deviceClass == CLASS_CHSIM) {
            channels.put(4000, new Channel("Device status", "", 0x12, 0, 65535, () -> deviceStatus));
            channels.put(4001, new Channel("Measure status", "", 0x12, 0, 65535, () -> measureStatus));
            channels.put(10300, new Channel("Pulse frequency", "Hz", 0x16, 0f, 1e6f, () -> 1.5e8f / Math.max(cloudHeight, 1)));
            channels.put(4021, new Channel("Temperature", "degC", 0x16, -40f, 80f, () -> 21.5f + seconds() % 10 / 10f));
            channels.put(4005, new Channel("Attended time", "s", 0x14, 0, Integer.MAX_VALUE, () -> 36000 + seconds()));
            channels.put(610, new Channel("Cloud height", "m", 0x12, 0, 15000, () -> cloudHeight));
            channels.put(615, new Channel("Cloud thickness", "m", 0x12, 0, 15000, () -> cloudThickness));
            for (int i = 0; i < 3; i++) {
                final int led = i;
                channels.put(701 + i, new Channel("Backlight LED " + (i + 1), "", 0x10, 0, 1, () -> backlight[led] ? 1 : 0));
            }
        } else {
            channels.put(4000, new Channel("Device status", "", 0x12, 0, 65535, () -> deviceStatus));
            channels.put(4001, new Channel("Measure status", "", 0x12, 0, 65535, () -> measureStatus));
            channels.put(4021, new Channel("LED temperature", "degC", 0x16, -40f, 80f, () -> 35f + seconds() % 5));
            channels.put(4011, new Channel("Body temperature", "degC", 0x16, -40f, 80f, () -> 30f + seconds() % 3));
            channels.put(100, new Channel("Road temperature", "degC", 0x16, -40f, 80f, () -> 4.0f + seconds() % 60 / 10f + pyroOffset));
            channels.put(900, new Channel("Road condition", "", 0x10, 0, 99, () -> (int) (seconds() / 2 % 3)));
            channels.put(820, new Channel("Water film height", "um", 0x16, 0f, 6000f, () -> seconds() % 100 * 1.5f));
        }
    }

    private long seconds()
    {
        return (System.currentTimeMillis() - startMillis) / 1000;
    }

    /** Configuration memory as the factory sets it. */
    private synchronized void factoryDefaults()
    {
        Arrays.fill(e2, (byte) 0);
        e2[0x0F] = 1;
        putText(0x4C, 40, name + " at the test bench");
        e2[0x7F] = 1;
        if (deviceClass == CLASS_CHSIM) {
            e2[0x180] = 1;
            e2[0x182] = 2;
            putShort(0x184, 1234);
            byte[] peer = {0x00, 0x1A, 0x7D, (byte) 0xDA, 0x71, 0x13};
            System.arraycopy(peer, 0, e2, 0x186, 6);
            putText(0x18C, 64, "Service phone");
        } else {
            e2[302] = 1;
            putFloat(304, -20f); putFloat(308, 70f); putFloat(312, -30f); putFloat(316, 60f);
            putShort(320, 0x00FF); putShort(351, 20); putShort(353, 200);
            putShort(507, 1000);
            e2[509] = 1; e2[374] = 1; e2[1001] = 1; e2[1077] = 0;
            putFloat(601, 0.95f); putFloat(605, 0f);
            e2[510] = 10;
        }
    }

    private void putText(int addr, int len, String text)
    {
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, e2, addr, Math.min(len, b.length));
    }

    private void putShort(int addr, int v) { ByteBuffer.wrap(e2).order(ByteOrder.LITTLE_ENDIAN).putShort(addr, (short) v); }

    private void putFloat(int addr, float v) { ByteBuffer.wrap(e2).order(ByteOrder.LITTLE_ENDIAN).putFloat(addr, v); }

    public synchronized byte[] readConfig(int addr, int len) { return Arrays.copyOfRange(e2, addr, addr + len); }

    public synchronized float configFloat(int addr) { return ByteBuffer.wrap(e2).order(ByteOrder.LITTLE_ENDIAN).getFloat(addr); }

    /** CRC-16 of the protocol (CheckSumCalculator.UpdCRC16 from 0xFFFF), as a firmware image carries it. */
    public static int crc16(byte[] data)
    {
        CheckSumCalculator calc = new CheckSumCalculator();
        int crc = 0xFFFF;
        for (byte b : data)
            crc = calc.UpdCRC16(b, crc);
        return crc & 0xFFFF;
    }

    /**
     * Answers one request frame. Returns null for a frame that is not for this device, has a bad
     * CRC, or while the device is silent.
     */
    public synchronized byte[] answer(byte[] frame)
    {
        UMB_Request req;
        try {
            req = UMB_Request.parse(frame);
        } catch (Exception e) {
            return null;
        }
        if (silent || !req.checkCRC() || req.To.getRawAddressUInt16().intValue() != address)
            return null;
        ByteBuffer p = ByteBuffer.wrap(req.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.allocate(250).order(ByteOrder.LITTLE_ENDIAN);
        int cmd = req.getCommand() & 0xFF;
        Runnable after = null;
        switch (cmd) {
            case 0x26:
                out.put((byte) ST_OK).put((byte) 0);
                break;
            case 0x25: {
                final int mode = p.get(0);
                out.put((byte) ST_OK).put((byte) mode);
                after = () -> reset(mode == 0x11);
                break;
            }
            case 0x2D:
                deviceInfo(p, out);
                break;
            case 0x21: {
                int addr = p.getShort(0) & 0xFFFF, len = p.get(2) & 0xFF;
                if (addr + len > e2.length) { out.put((byte) ST_INVALID_ADDR); break; }
                out.put((byte) ST_OK).putShort((short) addr).put((byte) len).put(e2, addr, len);
                break;
            }
            case 0x22:
                out.put((byte) writeConfig(p, 0));
                break;
            case 0xF0:
                out.put((byte) ((p.getShort(0) & 0xFFFF) != 0x2209 ? ST_PASSWORD : writeConfig(p, 2)));
                break;
            case 0x23: {
                int ch = p.getShort(0) & 0xFFFF;
                Channel c = channels.get(ch);
                if (c == null) { out.put((byte) ST_INVALID_CHANNEL).putShort((short) ch); break; }
                out.put((byte) ST_OK).putShort((short) ch).put((byte) c.dataType);
                putValue(out, c.dataType, c.value.get());
                break;
            }
            case 0x2F: {
                int n = p.get(0) & 0xFF;
                out.put((byte) ST_OK).put((byte) n);
                for (int i = 0; i < n; i++) {
                    int ch = p.getShort(1 + 2 * i) & 0xFFFF;
                    Channel c = channels.get(ch);
                    if (c == null) {
                        out.put((byte) 3).put((byte) ST_INVALID_CHANNEL).putShort((short) ch);
                    } else {
                        out.put((byte) (4 + size(c.dataType))).put((byte) ST_OK).putShort((short) ch).put((byte) c.dataType);
                        putValue(out, c.dataType, c.value.get());
                    }
                }
                break;
            }
            case 0x2A: {
                String text = monitor(new String(req.getPayload(), StandardCharsets.ISO_8859_1).trim());
                out.put((byte) ST_OK).put(text.getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0);
                break;
            }
            case 0x29:
                out.put((byte) test(p));
                break;
            case 0x37:
                firmware(p, out);
                break;
            default:
                if (deviceClass == CLASS_CHSIM) cloudCommand(cmd, p, out);
                else marwisCommand(cmd, p, out);
        }
        byte[] payload = Arrays.copyOf(out.array(), out.position());
        UMB_Request reply = UMB_Request.generate(req.From, new UMB_Address(new UInt16(address)), (byte) cmd, (byte) 0x10,
                payload, "", (byte) 0, UMB_Request.class);
        if (after != null)
            after.run();
        return reply.RawFrame.array();
    }

    private void deviceInfo(ByteBuffer p, ByteBuffer out)
    {
        int sub = p.get(0);
        switch (sub) {
            case 0x10:
                out.put((byte) ST_OK).put((byte) sub).put(Arrays.copyOf(name.getBytes(StandardCharsets.ISO_8859_1), 40));
                break;
            case 0x12:
                out.put((byte) ST_OK).put((byte) sub).put((byte) hwVersion).put((byte) swVersion).put((byte) 0);
                break;
            case 0x13:
                out.put((byte) ST_OK).put((byte) sub).putShort((short) 42).putShort((short) 1524).putShort((short) projectNr)
                        .put((byte) 3).put((byte) 2).put((byte) hwVersion).put((byte) swVersion).put((byte) 1).putShort((short) 1);
                break;
            case 0x16:
                out.put((byte) ST_OK).put((byte) sub).put((byte) 0).put((byte) channels.size());
                for (int ch : channels.keySet())
                    out.putShort((short) ch);
                break;
            case 0x30: {
                int ch = p.getShort(1) & 0xFFFF;
                Channel c = channels.get(ch);
                if (c == null) { out.put((byte) ST_INVALID_CHANNEL).put((byte) sub); break; }
                out.put((byte) ST_OK).put((byte) sub).putShort((short) ch)
                        .put(Arrays.copyOf(c.name.getBytes(StandardCharsets.ISO_8859_1), 20))
                        .put(Arrays.copyOf(c.unit.getBytes(StandardCharsets.ISO_8859_1), 15))
                        .put((byte) 0x10).put((byte) c.dataType);
                putValue(out, c.dataType, c.min);
                putValue(out, c.dataType, c.max);
                break;
            }
            case 0x40:
                out.put((byte) ST_OK).put((byte) sub).put((byte) blVersion);
                break;
            default:
                out.put((byte) ST_UNKNOWN_CMD).put((byte) sub);
        }
    }

    private int writeConfig(ByteBuffer p, int at)
    {
        int addr = p.getShort(at) & 0xFFFF, len = p.get(at + 2) & 0xFF;
        if (addr + len > e2.length) return ST_INVALID_ADDR;
        p.position(at + 3);
        p.get(e2, addr, len);
        return ST_OK;
    }

    private static int size(int dataType)
    {
        switch (dataType) {
            case 0x10: case 0x11: return 1;
            case 0x12: case 0x13: return 2;
            default: return 4;
        }
    }

    private static void putValue(ByteBuffer out, int dataType, Number v)
    {
        switch (dataType) {
            case 0x10: case 0x11: out.put(v.byteValue()); break;
            case 0x12: case 0x13: out.putShort(v.shortValue()); break;
            case 0x16: out.putFloat(v.floatValue()); break;
            default: out.putInt(v.intValue());
        }
    }

    private String monitor(String cmd)
    {
        switch (cmd.toLowerCase()) {
            case "?":
                return "commands: ? info status cloud";
            case "info":
                return String.format("%s project %d SW %d.%d", name, projectNr, swVersion / 10, swVersion % 10);
            case "status":
                return String.format("device status 0x%04X measure status 0x%04X", deviceStatus, measureStatus);
            case "cloud":
                return String.format("height %d m thickness %d m", cloudHeight, cloudThickness);
            default:
                return "unknown command '" + cmd + "'";
        }
    }

    private int test(ByteBuffer p)
    {
        if ((p.getShort(0) & 0xFFFF) != 0x7322) return ST_PASSWORD;
        switch (p.get(2)) {
            case 0x10: deviceStatus |= TM_ACTIVE; return ST_OK;
            case 0x11: deviceStatus &= ~TM_ACTIVE; return ST_OK;
            case 0x33: deviceStatus |= FREERUN_ACTIVE; return ST_OK;
            case 0x34: deviceStatus &= ~FREERUN_ACTIVE; return ST_OK;
            default: return ST_INVALID_PARM;
        }
    }

    private void firmware(ByteBuffer p, ByteBuffer out)
    {
        int sub = p.get(0);
        if (sub == 0x01) {
            fwImage = new byte[p.getInt(1)];
            fwVersion = p.get(5) & 0xFF;
            fwCrc = p.getShort(10) & 0xFFFF;
            fwComplete = false;
            out.put((byte) ST_OK).put((byte) sub).putShort((short) MAX_FW_BLOCK);
        } else if (sub == 0x10 && fwImage != null) {
            int len = p.getShort(1) & 0xFFFF, offset = p.getInt(3);
            if (len > MAX_FW_BLOCK || offset + len > fwImage.length) { out.put((byte) ST_TOO_LONG).put((byte) sub); return; }
            p.position(7);
            p.get(fwImage, offset, len);
            try { Thread.sleep(flashWriteMillis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            int status = ST_OK;
            if (offset + len == fwImage.length) {
                fwComplete = crc16(fwImage) == fwCrc;
                if (!fwComplete) status = ST_FLASH_CRC;
            }
            out.put((byte) status).put((byte) sub);
        } else {
            out.put((byte) ST_INVALID_PARM).put((byte) sub);
        }
    }

    /** A reset starts a received firmware and, in factory mode, brings back the default configuration. */
    private synchronized void reset(boolean factory)
    {
        resets++;
        if (factory) {
            factoryResets++;
            factoryDefaults();
        }
        if (fwComplete)
            swVersion = fwVersion;
        fwImage = null;
        fwComplete = false;
        deviceStatus &= ~(TM_ACTIVE | FREERUN_ACTIVE);
    }

    private void cloudCommand(int cmd, ByteBuffer p, ByteBuffer out)
    {
        int max = projectNr == 2003 ? 8000 : 15000;
        switch (cmd) {
            case 0x40: case 0x41: {
                int v = p.getShort(0) & 0xFFFF;
                int height = cmd == 0x40 ? v : cloudHeight, thickness = cmd == 0x41 ? v : cloudThickness;
                if (height + thickness > max) { out.put((byte) ST_INVALID_PARM); return; }
                cloudHeight = height;
                cloudThickness = thickness;
                break;
            }
            case 0x42: {
                int led = p.get(0);
                if (led < 1 || led > 3) { out.put((byte) ST_INVALID_PARM); return; }
                backlight[led - 1] = p.get(1) != 0;
                break;
            }
            case 0x50:
                savedHeight = cloudHeight;
                savedThickness = cloudThickness;
                break;
            default:
                out.put((byte) ST_UNKNOWN_CMD);
                return;
        }
        out.put((byte) ST_OK);
    }

    private void marwisCommand(int cmd, ByteBuffer p, ByteBuffer out)
    {
        int sub = p.limit() > 0 ? p.get(0) : 0;
        if (cmd == 0x40) {
            switch (sub) {
                case 0x34:
                    out.put((byte) ST_OK).put((byte) sub).put((byte) adjProfileNames.length);
                    return;
                case 0x35: {
                    int id = p.get(1);
                    if (id < 1 || id > adjProfileNames.length) { out.put((byte) ST_INVALID_PARM).put((byte) sub); return; }
                    out.put((byte) ST_OK).put((byte) sub).put((byte) id).put((byte) (adjProfileValid[id - 1] ? 1 : 0))
                            .put((byte) (id > 1 ? 1 : 0)).put(Arrays.copyOf(adjProfileNames[id - 1].getBytes(StandardCharsets.ISO_8859_1), 16));
                    return;
                }
                case 0x37: {
                    int id = p.get(1);
                    if (id < 2 || id > adjProfileNames.length) { out.put((byte) ST_INVALID_PARM).put((byte) sub); return; }
                    byte[] n = Arrays.copyOfRange(p.array(), 4, Math.min(p.limit(), 20));
                    adjProfileNames[id - 1] = new String(n, StandardCharsets.ISO_8859_1).trim();
                    adjProfileValid[id - 1] = true;
                    calibratedProfile = id;
                    calibratedEmissivity = p.get(2) & 0xFF;
                    calibrationStatus = 3;
                    out.put((byte) ST_OK).put((byte) sub);
                    return;
                }
                case 0x38:
                    out.put((byte) ST_OK).put((byte) sub).put((byte) calibratedProfile).put((byte) calibrationStatus).put((byte) 0);
                    return;
            }
        } else if (cmd == 0x41 && sub >= 0x34 && sub <= 0x39) {
            float[] step = {0.1f, 1.0f, -0.1f, -1.0f};
            if (sub <= 0x37) pyroOffset += step[sub - 0x34];
            else if (sub == 0x38) putFloat(605, pyroOffset);
            else { pyroOffset = 0f; putFloat(605, 0f); }
            out.put((byte) ST_OK).put((byte) sub);
            return;
        }
        out.put((byte) ST_UNKNOWN_CMD).put((byte) sub);
    }
}
