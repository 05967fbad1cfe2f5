package flex.messaging.io.tcchunk;

import flex.messaging.MessageException;
import flex.messaging.util.URLEncoderUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A message type.
 */
public class TCMessage extends ChunkCommon implements Cloneable
{

    /**
     * Audio message type.
     */
    public static final int TYPE_AUDIO = 0x8;
    
    /**
     * Video message type.
     */
    public static final int TYPE_VIDEO = 0x9;
    
    /**
     * Data message type.
     */
    public static final int TYPE_DATA = 0x12;
    
    /**
     * Command message type.
     */
    public static final int TYPE_COMMAND = 0x14;

    /**
     * Message header length.
     */
    public static final int HDR_LENGTH = 11;
    
    /**
     * Buffer allocation length.
     */
    public static final int BUF_ALLOC_LEN = 1024;

    /**
     * Layout: [0] type, [1..3] 24-bit big-endian length, [4..6] low 24 bits of the timestamp, [7]
     * its high byte, [8..10] 24-bit stream ID.
     */
    private byte[] header = new byte[HDR_LENGTH];
    private byte[] data = new byte[0];

    /**
     * Creates a message.
     */
    public TCMessage()
    {
        super();
        setStreamID(0);
    }
    
    /**
     * Gets the type of message.
     * 
     * @return The type.
     */
    public int getType()
    {
        return getMsgID();
    }

    /**
     * Gets the time for the message.
     * 
     * @return The time for the message.
     */
    public double getTime()
    {
        // The header holds milliseconds: 1500 gives 1.5 seconds.
        return (double)getMsgTime() / 1000.0;
    }

    /**
     * Gets the data for the message.
     * 
     * @return The data for the message.
     */
    public byte[] getData()
    {
        return getMsgBuffer();
    }

    /**
     * Sets the type of message.
     * 
     * @param type Type of message.
     */
    public void setType(int type)
    {
        setMsgID(type);
    }

    /**
     * Sets the time for the message.
     * 
     * @param time The time for the message.
     */
    public void setTime(double time)
    {
        // Truncates to whole milliseconds: 1.2345 gives 1234. Only the low 32 bits are stored.
        setMsgTime((long) (time * 1000));
    }
    
    /**
     * Sets the data for the message.
     * 
     * @param buf The data for the message.
     */
    public void setData(byte buf[])
    {
        // The length header is left unchanged; it is set through setSize or setMsgLen.
        data = buf;
    }
    
    /**
     * Gets the message type ID.
     * 
     * @return The message type ID.
     */
    public byte getMsgID()
    {
        // Returned as a signed byte, so type codes above 127 come back negative.
        return header[0];
    }

    /**
     * Gets the message length.
     * 
     * @return The message length.
     */
    public int getMsgLen()
    {
        return getMsgLen(header);
    }

    /**
     * Gets the message length.
     * 
     * @return The message length.
     */
    public static int getMsgLen(byte[] head)
    {
        // The masks undo sign extension. Bytes 0x01 0x02 0x03 give 66051.
        return ((head[1] << 16) & 0xff0000) 
                | ((head[2] << 8) & 0xff00) 
                | (head[3] & 0xff);
    }

    /**
     * Gets the message timestamp.
     * 
     * @return The message timestamp.
     */
    public long getMsgTime()
    {
        return getMsgTime(header);
    }

    /**
     * Gets the message timestamp.
     * 
     * @param header The message header.
     * 
     * @return The message timestamp.
     */
    public static long getMsgTime(byte[] header)
    {
        // The high byte sits after the low three, in header[7].
        return ((header[7] << 24) & 0xff000000) 
                | ((header[4] << 16) & 0xff0000) 
                | ((header[5] << 8) & 0xff00) 
                | (header[6] & 0xff);
    }

    /**
     * Gets the stream ID.
     * 
     * @return The stream ID.
     */
    public int getStreamID()
    {
        return ((header[8] << 16) & 0xff0000) 
                | ((header[9] << 8) & 0xff00) 
                | (header[10] & 0xff);
    }

    /**
     * Sets the message type ID.
     * 
     * @param msg Message type ID.
     */
    public void setMsgID(int msg)
    {
        header[0] = (byte) msg;
    }

    /**
     * Sets the message length.
     * 
     * @param size Message length.
     */
    public void setMsgLen(int size)
    {
        // Only the low 24 bits are kept, so the largest length is 16777215.
        header[1] = (byte) (size >> 16);
        header[2] = (byte) (size >> 8);
        header[3] = (byte) size;
    }

    /**
     * Sets the message timestamp.
     * 
     * @param time Message timestamp.
     */
    public void setMsgTime(long time)
    {
        header[7] = (byte) (time >> 24);
        header[4] = (byte) (time >> 16);
        header[5] = (byte) (time >> 8);
        header[6] = (byte) time;
    }

    /** 
     * Sets the stream ID.
     * 
     * @param id Stream ID.
     */
    public void setStreamID(int id)
    {
        header[8] = (byte) (id >> 16);
        header[9] = (byte) (id >> 8);
        header[10] = (byte) id;
    }

    /**
     * Gets the message slot.
     * 
     * @return The message slot.
     */
    public int getMsgSlot()
    {
        // Video uses slot 1 and audio slot 0. Type 19 uses slot 3 only when TINCAN_SERVER is set;
        // everything else uses slot 2.
        int id = getMsgID();
        if (id == TCMessage.TYPE_VIDEO)
        {
            return 1;
        }
        else if (id == TCMessage.TYPE_AUDIO)
        {
            return 0;
        }
        else if (TINCAN_SERVER && id == 19)
        {
            return 3;
        }

        return 2;
    }

    public byte[] getMsgHdr()
    {
        return header;
    }

    public int getHdrLen()
    {
        return HDR_LENGTH;
    }

    public byte[] getMsgBuffer()
    {
        return data;
    }

    public boolean setSize(int s)
    {
        // The buffer grows but never shrinks, so it can be longer than the header length.
        if (data.length < s)
        {
            if (!reallocBuffer(s))
            {
                return false;
            }
        }

        setMsgLen(s);
        return true;
    }

    public boolean write(byte bytes[])
    {
        return write(bytes, 0, bytes.length);
    }

    public boolean write(byte bytes[], int length)
    {
        return write(bytes, 0, length);
    }

    public boolean write(byte bytes[], int offset, int length)
    {
        // store message size
        if (!setSize(getMsgLen() + length))
        {
            return false;
        }

        // actually copy string to message
        System.arraycopy(bytes, offset, data, getMsgLen() - length, length);
        return true;
    }

    /**
     * Writes a string to the buffer. Uses UTF8.
     * 
     * @param s The string to write.
     */
    public void writeString(String s)
    {
        try
        {
            write(s.getBytes("UTF8"));
        }
        catch (UnsupportedEncodingException uee)
        {
            throw new MessageException(uee.getMessage(), uee);
        }
    }

    /**
     * URL-encodes and writes a string to the buffer.
     * 
     * @param s The string to write.
     */
    public void encodeString(String s)
    {
        try
        {
            writeString(URLEncoderUtil.encode(s, "UTF8"));
        }
        catch (UnsupportedEncodingException uee)
        {
            throw new MessageException(uee.getMessage(), uee);
        }
    }

    /**
     * Null terminates the string in the buffer.
     */
    public void terminateString()
    {
        // append null-terminator
        if (data.length == 0 || data[data.length - 1] != 0)
        {
            write(new byte[]
            {
                0
            });
        }
    }

    /**
     * Allocates exactly size bytes with no slack, so each growing write copies the whole buffer.
     * It always returns true.
     */
    public boolean reallocBuffer(int size)
    {
        // allocate new buffer
        byte d[] = new byte[size];

        // copy old buffer
        System.arraycopy(data, 0, d, 0, d.length < data.length ? d.length : data.length);

        // substitute
        data = d;

        return true;
    }

    public int getBufferSize()
    {
        return data != null ? data.length : 0;
    }

    public void clearHeader()
    {
        Arrays.fill(header, (byte) 0);
    }
    
    public void copyHeader(byte[] head)
    {
        // A head longer than 11 bytes makes arraycopy throw.
        System.arraycopy(head, 0, header, 0, head.length);
    }

    public String toString()
    {
        StringBuilder stringBuffer = new StringBuilder(48);
        stringBuffer.append("TCMessage [ Type: ");
        switch (getType())
        {
            case TCMessage.TYPE_AUDIO:
                stringBuffer.append("MsgAudio");
                break;
            case TCMessage.TYPE_VIDEO:
                stringBuffer.append("MsgVideo");
                break;
            case 0xf:
                stringBuffer.append("MsgDataEx");
                break;
            case 0x10:
                stringBuffer.append("MsgContainerEx");
                break;
            case 0x11:
                stringBuffer.append("MsgCmdEx");
                break;
            case TCMessage.TYPE_DATA:
                stringBuffer.append("MsgData");
                break;
            case 0x13:
                stringBuffer.append("MsgContainer");
                break;
            case TCMessage.TYPE_COMMAND:
                stringBuffer.append("MsgCmd");
                break;
            case 0x15:
                stringBuffer.append("MsgMax");
                break;
            default:
                stringBuffer.append("MsgUnknown");
        }

        stringBuffer.append(", Stream ID: ");
        stringBuffer.append(getStreamID());
        stringBuffer.append(']');

        return stringBuffer.toString();
    }
}
