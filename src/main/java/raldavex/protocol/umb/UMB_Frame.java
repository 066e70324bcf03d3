/*
 * Base for UMB request and response frames, each holding its target and source addresses, plus the
 * serial exchange that sends a request and reads the reply. UMBQuery writes the request's raw
 * bytes, polls the input for a 7-byte header, reads the length byte, waits for the rest of the
 * frame and hands the bytes to UMB_Response.parse. It retries while parsing yields null.
 * verifyReqRespMatch then checks that a response answers its request, by command and by channel
 * numbers.
 */
package raldavex.protocol.umb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import raldavex.protocol.L2PUMB_ChannelValue;
import raldavex.protocol.L2PUMB_Frame;
import raldavex.protocol.L2PUMB_FrameType;
import raldavex.protocol.L2PUMB_Protocol;
import raldavex.protocol.datatypes.TypeConversion;
import raldavex.protocol.datatypes.UInt16;

public abstract class UMB_Frame extends L2PUMB_Frame  {
    private static final String TAG = "UMB_Frame";

    /**
     * Byte offsets inside the raw frame; getSubCommand reads at SUBCMD_IDX.
     */
    protected static final int UMB_TO_ADDR_LB = 2;
    protected static final int UMB_TO_ADDR_HB = 3;
    protected static final int UMB_FROM_ADDR_LB = 4;
    protected static final int UMB_FROM_ADDR_HB = 5;
    protected static final int SUBCMD_IDX = 11;

    protected static final byte UMB_FRAMEV_V1 = 0x10;
    protected static final byte UMB_FRAMEV_V2 = 0x20;

    public static final int UMB_TIMEOUT_DEFAULT = 60;
    public static final int UMB_TIMEOUT_LONG = 510;
    public static final int UMB_TIMEOUT_LONG_4X = 2040;

    public final UMB_Address To, From;

    protected UMB_Frame(UMB_Address To, UMB_Address From, ByteBuffer frameBuffer,
                        L2PUMB_FrameType type)
    {
        super(frameBuffer, L2PUMB_Protocol.Protocol_UMB, type);
        this.To = To;
        this.From = From;
    }

    public byte getSubCommand()
    {
        return (RawFrame.get(SUBCMD_IDX));
    }

    /**
     * Returns true when either side is null; otherwise it starts from command equality and narrows
     * the result for channel requests.
     */
    public static boolean verifyReqRespMatch(UMB_Request req, UMB_Response resp)
    {
        boolean matches = true;

        if(resp == null || req == null)
            return matches;

        try
        {
            matches = (resp.getCommand() == req.getCommand());

            ByteBuffer respPayload = ByteBuffer.wrap(resp.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer reqPayload = ByteBuffer.wrap(req.getPayload()).order(ByteOrder.LITTLE_ENDIAN);

            if((resp.getCommand() == UMB_Command.UMB_CMD_GETCHANNEL) &&
                    (respPayload.limit() >= 5) && (reqPayload.limit() >= 4))
            {
                // Single-channel requests carry the channel at payload offset 2 and responses at
                // offset 3, both little-endian.
                UInt16 respChannel = new UInt16(respPayload.getShort(3));
                UInt16 reqChannel = new UInt16(reqPayload.getShort(2));

                matches &= reqChannel.equals(respChannel);

            }


            if((resp.getCommand() == UMB_Command.UMB_CMD_GETCHANNEL_MULTI) &&
                    (respPayload.limit() >= 2) && (reqPayload.limit() >= 1))
            {
                byte stat = respPayload.get(0);

                // A nonzero status byte ends the check with the command result alone.
                if(stat != 0)
                    return matches; // negative response


                // The request holds a count byte, then that many 16-bit channel IDs at offsets 1,
                // 3, 5 and so on; every returned channel must be among them.
                byte numChannels = reqPayload.get(0);

                ArrayList<UInt16> channelList = new ArrayList<UInt16>();

                ArrayList<L2PUMB_ChannelValue> retChannels = resp.getResponseData().getChannelValues();

                for(int i = 0; i < numChannels; i++)
                {
                    UInt16 currChannel = new UInt16(reqPayload.getShort(1 + (i*2)));
                    channelList.add(currChannel);
                }


                for(L2PUMB_ChannelValue i : retChannels)
                {
                    if(!channelList.contains(i.ChannelID))
                        matches = false;
                }

            }


        }
        catch(Exception e)
        {
            // If an exception is thrown, the result reached so far is returned.
            e.printStackTrace();
        }
        return matches;
    }


    /**
     * One static buffer, shared by every UMBQuery call, that holds the header and the rest of each
     * reply.
     */
    private final static byte mByInBuf[] = new byte[255];

    /**
     * The timeout is counted in milliseconds through 10 ms sleeps, and one budget covers both
     * waits of an attempt.
     */
    public static UMB_Response UMBQuery(UMB_Request CmdFrame, int timeout, int retryCount, InputStream bufReader, OutputStream bufWriter) throws IOException, InterruptedException, TimeoutException
    {
        byte[] CmdBuffer = CmdFrame.RawFrame.array();

        UMB_Response resFrame = null;

        int bytesRead = 0;

        // A retryCount of 2 allows three attempts; the loop also stops on a parsed frame or at end
        // of stream.
        while(retryCount >= 0 && resFrame == null && bytesRead != -1)
        {
            int quantity;
            int respLength;
            int timeLeft = timeout;


            // Drops stale input so that the header read belongs to this request.
            bufReader.skip(bufReader.available());

            bufWriter.flush();
            bufWriter.write(CmdBuffer, 0, CmdBuffer.length);

            // check the serial port for the expected data
            while((bufReader.available() < 7) && (timeLeft >= 0))
            {
                Thread.sleep(10);
                timeLeft -= 10;
            }


            // A timeout throws instead of using up a retry.
            if(timeLeft < 0)
            {
                throw new TimeoutException("Timeout waiting for basic response data");
            }


            bufReader.read(mByInBuf, 0, 7);


            // check the start-of-header byte
            if(mByInBuf[0] != 1)
            {
                // error stream not properly aligned
                return(null);
            }

            // Byte 6 is the payload length; with a value of 10, the code waits for 15 more bytes.
            respLength = TypeConversion.byteToUnsignedInt(mByInBuf[6]);

            if(respLength > 250)
            {
                // the payload is too big, frame cannot be valid
                return(null);
            }

            respLength += 5; // header stuff

            // check the serial port for the expected data
            while((bufReader.available() < (respLength))  && (timeLeft >= 0))
            {
                Thread.sleep(10);
                timeLeft -= 10;
            }


            if(timeLeft < 0)
            {
                throw new TimeoutException("Timeout waiting for complete response data");
            }

            // Reads whatever is available, capped so that index 7 plus quantity stays inside the
            // 255-byte buffer.
            quantity = Math.min(bufReader.available(), mByInBuf.length - 7);


            bytesRead = bufReader.read(mByInBuf, 7, quantity);

            resFrame = UMB_Response.parse(mByInBuf, CmdFrame.getClass());

            retryCount--;
        }

        return resFrame;
    }

}
