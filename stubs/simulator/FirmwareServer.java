/*
 * Stand-in for the firmware download server: the JDK's HttpServer on 127.0.0.1. It serves the
 * firmware list (/FirmwareFileList.xml, root element FirmwareFileList, one FirmwareFileInformation
 * entry per offered firmware, as FWXmlParser reads it), each firmware's release notes as HTML and
 * its image laid out as HexmergeFile reads it. List, notes and images are built from what it is
 * given with offer(), not from fixed bytes. Port 8765 is the app's default list URL.
 */
package simulator;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public final class FirmwareServer implements Closeable
{
    public static final int DEFAULT_PORT = 8765;
    public static final String LIST = "/FirmwareFileList.xml";
    private static final int HEADER_SIZE = 36;

    private final HttpServer mServer;
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final StringBuilder mEntries = new StringBuilder();

    public FirmwareServer(int port) throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals(LIST) ? list() : mFiles.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        mServer.start();
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    private synchronized byte[] list()
    {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<FirmwareFileList>\n" + mEntries + "</FirmwareFileList>\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Publishes a firmware for devices of the UMB class (e.g. 0xC0) and project; version in tenths (13 is 1.3). */
    public synchronized void offer(int umbClass, int project, int version, int buildTime, byte[] data)
    {
        String name = project + "_" + version;
        String time = buildTimeText(buildTime);
        mFiles.put("/notes_" + name + ".html", ("<html><body><h1>Version " + version / 10 + "." + version % 10
                + "</h1><p>Built " + time + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        mFiles.put("/fw_" + name + ".bin", image(project, umbClass >> 4, version, buildTime, data));
        mEntries.append("  <FirmwareFileInformation>\n")
                .append("    <UmbDeviceClass>").append(umbClass >> 4).append("</UmbDeviceClass>\n")
                .append("    <ProjectNumber>").append(project).append("</ProjectNumber>\n")
                .append("    <DeviceVersion>1</DeviceVersion>\n")
                .append("    <SoftwareVersion>").append(version / 10).append('.').append(version % 10).append("</SoftwareVersion>\n")
                .append("    <SoftwareBuildTime>").append(time).append("</SoftwareBuildTime>\n")
                .append("    <ReleaseNotes>").append(url("/notes_" + name + ".html")).append("</ReleaseNotes>\n")
                .append("    <FileURL>").append(url("/fw_" + name + ".bin")).append("</FileURL>\n")
                .append("  </FirmwareFileInformation>\n");
    }

    /** The build time (seconds since 1970) as the list shows it. */
    public static String buildTimeText(int buildTime)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(buildTime * 1000L));
    }

    /** Header (data offset, project, variant, version, build time, size, CRC-16), then the data. */
    public static byte[] image(int project, int variant, int version, int buildTime, byte[] data)
    {
        ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, HEADER_SIZE).putInt(4, project).putInt(8, variant).putInt(12, version).putInt(16, buildTime)
                .putInt(24, data.length).putInt(28, UmbDeviceSimulator.crc16(data));
        b.position(HEADER_SIZE);
        b.put(data);
        return b.array();
    }

    @Override
    public void close()
    {
        mServer.stop(0);
    }
}
