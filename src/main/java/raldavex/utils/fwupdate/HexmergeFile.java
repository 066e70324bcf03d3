/*
 * Reads a firmware binary whose first little-endian int holds the offset where the firmware data
 * begins. Open() reads that offset, loads the header up to it, and builds a BINFileInfo from fixed
 * header positions. It keeps the info only when the file is long enough to hold the declared
 * firmware size. Check() then returns the info or null, and getFWData() reads bytes relative to
 * the firmware start. Call Open() first, then Close() to release the file.
 */
package raldavex.utils.fwupdate;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HexmergeFile
{
    /**
     * Holds the header values that Open() reads from the file.
     */
    public class BINFileInfo
    {
        final int m_FWSize;
        final int m_FWCrc;
        final int m_Project;
        final int m_DevVariant;
        final int m_Version;
        final int m_SWTime;

        public BINFileInfo(int FWSize, int FWCrc, int Project, int DevVariant, int Version, int SWTime) {
            super();
            m_FWSize = FWSize;
            m_FWCrc = FWCrc;
            m_Project = Project;
            m_DevVariant = DevVariant;
            m_Version = Version;
            m_SWTime = SWTime;
        }

        public int getFWSize() {
            return m_FWSize;
        }

        public int getFWCRC() {
            return m_FWCrc;
        }

        public int getProjectNr() {
            return m_Project;
        }

        public int getDevVariant() {
            return m_DevVariant;
        }

        public int getSWVersion() {
            return m_Version;
        }

        public int getSWTime() { return m_SWTime; }
    }

    private final String TAG = "HexmergeFile";

    public final int HEADER_SIZE = 36;
    public final int MAX_FW_SIZE = 1024 * 1024; // 1M

    final File m_FWFile;
    RandomAccessFile m_FWFileAccess;
    BINFileInfo m_FileInfo;
    int m_FWOffset;
    int m_CDOffset;
    ByteBuffer m_FileHeader;
    final byte[] m_CDData;

    public HexmergeFile(File file) {
        m_FWFile = file;
        m_FWFileAccess = null;
        m_FileInfo = null;
        // Defaults of 34 and 44 apply only until Open() reads the real offset.
        m_FWOffset = HEADER_SIZE - 2;
        m_CDOffset = m_FWOffset + 10;
        m_FileHeader = null;
        m_CDData = null;
    }

    public int getOffset() { return m_FWOffset; }

    public boolean Open() throws IOException, OutOfMemoryError
    {
        m_FWFileAccess = new RandomAccessFile(m_FWFile, "r");
        long fileSize = m_FWFileAccess.length();
        // An empty file, or one of 1 MiB or more, leaves the info null so Check() returns null.
        // The file stays open until Close().
        if ((fileSize <= 0) || (fileSize >= MAX_FW_SIZE))
            return true;

        // The first header word holds the offset of the firmware data
        ByteBuffer data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        m_FWFileAccess.seek(0);
        m_FWFileAccess.read(data.array(), 0, 4);

        // A first word of 64 means the firmware starts at byte 64, and m_CDOffset becomes 76.
        m_FWOffset = data.getInt(0);
        m_CDOffset = m_FWOffset + 12;

        if (m_FWOffset < m_FWFileAccess.length())
        {
            m_FileHeader = ByteBuffer.allocate(m_FWOffset).order(ByteOrder.LITTLE_ENDIAN);
            m_FWFileAccess.seek(0);
            m_FWFileAccess.read(m_FileHeader.array(), 0, m_FWOffset);

            // Reads little-endian ints at bytes 4, 8, 12, 16, 24 and 28, so the header must be at
            // least 32 bytes long.
            m_FileInfo = new BINFileInfo(m_FileHeader.getInt(24), m_FileHeader.getInt(28),
                    m_FileHeader.getInt(4), m_FileHeader.getInt(8),
                    m_FileHeader.getInt(12), m_FileHeader.getInt(16));

            // With offset 64 and size 1000, the file must hold at least 1064 bytes or the info is
            // dropped.
            if (m_FWFileAccess.length() < m_FWOffset + m_FileInfo.getFWSize())
                m_FileInfo = null;
        }

        return true;
    }

    /**
     * Logs any IOException and always returns true.
     */
    public boolean Close()
    {
        try {
            if (m_FWFileAccess != null)
                m_FWFileAccess.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The offset counts from the firmware start. Before Open() an empty array is returned.
     */
    public byte[] getFWData(int offset, int size) throws IOException
    {
        if (m_FWFileAccess != null)
        {
            byte[] fwdata = new byte[size];
            m_FWFileAccess.seek(m_FWOffset + offset);
            // Near the end of the file fewer bytes may be read, and the rest of the array stays
            // zero.
            m_FWFileAccess.read(fwdata, 0, size);
            return fwdata;
        }
        return new byte[0];
    }

    public BINFileInfo Check() { return m_FileInfo; }
}
