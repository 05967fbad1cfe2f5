package flex.messaging.io.tcchunk;

import flex.messaging.io.amf.AmfTypes;
import flex.messaging.util.Assert;
import flex.messaging.util.DoubleUtil;

import java.io.UnsupportedEncodingException;

/*
 * Place holder for IO functions to read AMF[0|3] data on the RTMP/TC API.
 */
public class TCDataParser extends ChunkCommon implements AmfTypes
{
    /**
     * len is the cursor for both reading and writing, and size is the capacity of buf.
     */
    protected byte[] buf = null;   // data buffer
    private int len = 0;    // length of buffer (high water mark)
    private int size = 0;   // size allocated for "buf" (low water mark)


    /** holds the tag code currently being generated (called between startTag() and finishTag() */
    private int tagCode = 0;

    // file offset where the tag being started is located
    private int tagPos = 0;

    /** flag indicating whether the tag being generated is big (4 bytes, >62 bytes) or small  */
    private boolean tagIsBig = false;

    /**
     * A read past size sets this flag and never clears it. The read still advances len by the
     * amount requested and returns 0, "", false or null. Callers must check the flag rather than
     * the value.
     */
    protected boolean underFlow = false;   // attempt to read past end of data buffer

    /**
     * If true, this parser is storing data into the buffer, else it is reading from it.
     * Used to make sure that we don't make the mistake of trying to get data from a
     * SWF write this.
     */
    protected boolean isStoring = false;

    /**
     * Constructs a new TCDataParser to construct data into a buffer.
     */
    public TCDataParser()
    {
        // Storing starts with no buffer. The first put allocates at least 256 bytes.
        this.isStoring = true;
    }

    /**
     * Constructs a new TCDataParser given a buffer of data and the original buffer length.
     * This constructor should also be used instead of startTag()/finishTag()
     */
    public TCDataParser(byte[] data, int dataLen)
    {
        // The array is shared, not copied, so set4ByteInt on getBuf() changes the caller's
        // message. Reads are bounded by data.length, and dataLen is not used.
        this.buf = data;
        this.size = data.length;
    }

    /**
     * Start writing a new TC tag. Only one tag may be written at a time. All write calls between
     * calls to startTag() and finishTag() must be written in the data buffer for the tag. The data
     * buffer may not be used until finishTag() is called.
     *
     * @param code The tag code of the tag to start.
     * @param isBig True if this tag is big, else false (to save space).
     */
    public void startTag(int code, boolean isBig)
    {
        // Reserves 2 header bytes, plus 4 more for a big tag, which finishTag fills in.
        Assert.testAssertion(tagCode == 0);
        Assert.testAssertion(isStoring);
        tagCode = code;

        tagPos = len; // mark file offset of new tag being started
        tagIsBig = isBig;

        // insert either the big tag header, or a record header whose tag length will be written later
        putWord((short)0);

        // is tag big bigger than the minimum 63 bytes needed to store tag length?
        if (isBig)
        {
            // reserve room for the 32-bit record length
            putDWord(0);
        }
    }

    /**
     * Completes writing a TC tag, setting its length field.
     */
    public void finishTag()
    {
        Assert.testAssertion(isStoring);
        // save the current file offset to return to
        int pos = len;

        // compute the tag length
        int iTagLen = pos - tagPos - (tagIsBig ? 6 : 2);
        Assert.testAssertion(iTagLen >= 0);

        // restore file offset to overwrite placeholder tag/length header
        len = tagPos;

        // is tag big and requires a dword to write its length?
        if (tagIsBig)
        {
            // mark this tag as big with the low 6 bits set, then write the record length
            putWord( (short)((tagCode << 6) | 0x3f) );

            putDWord(iTagLen);
        }
        else
        {
            // 0x3f in the low 6 bits marks a big tag, so a small tag body must be at most 62
            // bytes.
            Assert.testAssertion(iTagLen < 0x3f);

            // small tag: length is stored in the low 6 bits
            putWord( (short)((tagCode << 6) | iTagLen) );

        }

        // restore file offset to where it was before overwriting placeholder tag/header
        len = pos;

        tagCode = 0;
    }

    /**
     * Returns the 10-bit tag code and puts the length in tagLen[0]. For example, header 0x0105
     * gives code 4 and length 5. A low-6-bit value of 0x3f means the length follows as a dword.
     * Returns -1 if the header is past the end.
     */
    public int getTag(int tagLen[])
    {
        // Masking keeps the value in 0..0xffff so the shift cannot carry a sign bit into the code.
        int iTagCode = getWord() & 0xffff;

        if (underFlow)
            return -1;

        tagLen[0] = iTagCode & 0x3f;
        if (tagLen[0] == 0x3f)
            tagLen[0] = getDWord();

        return iTagCode >> 6;
    }

    public byte[] getBuf()
    {
        return buf;
    }

    public int getPos()
    {
        return len;
    }

    public int getSize()
    {
        return size;
    }

    public void setPos(int pos)
    {
        len = pos;
    }

    public void putByte(byte b)
    {
        Assert.testAssertion(isStoring);
        if(checkBufferSize(1))
            buf[len++] = b;
    }

    public byte getByte()
    {
        Assert.testAssertion(!isStoring);
        Assert.testAssertion(len < size);
        if (len >= size)
        {
            this.underFlow = true;
            len++;
            return 0;
        }
        return buf[len++];
    }

    public void putDouble(double d)
    {
        Assert.testAssertion(isStoring);
        if(checkBufferSize(8))
        {
            long bits = DoubleUtil.doubleToRawLongBits(d);

            putDWord((int)(bits >> 32));
            putDWord((int)bits);
        }
    }

    /**
     * The high dword comes first. The low dword is masked so sign extension does not overwrite the
     * high half.
     */
    public double getDouble()
    {
        Assert.testAssertion(!isStoring);
        Assert.testAssertion(len + 8 <= size);
        if (len + 8 > size)
        {
            this.underFlow = true;
            len+=8;
            return 0;
        }
        long bits = 0;

        bits = (((long)getDWord()) << 32);
        bits |= (((long)getDWord()) & 0xFFFFFFFFL);

        return Double.longBitsToDouble(bits);
    }

    /**
     * stores a 16-bit word into the output buffer
     * @param w word to store in big-endian order
     */
    public void putWord(short w)
    {
        Assert.testAssertion(isStoring);
        if(checkBufferSize(2))
        {
            buf[len++] = (byte)(w >> 8);
            buf[len++] = (byte)(w);
        }
    } // end putWord()

    /**
     * reads a 16-bit big-endian word from the input buffer
     */
    public short getWord()
    {
        Assert.testAssertion(!isStoring);
        Assert.testAssertion(len + 2 <= size);
        if (len + 2 > size)
        {
            this.underFlow = true;
            len+=2;
            return 0;
        }
        short result = 0;

        // Each byte is masked so a negative byte does not spread its sign into the other half.
        result = (short)((buf[len++] << 8) & 0xFF00);
        result |= (buf[len++] & 0xFF);

        return result;
    }

    /**
     * writes a 32-bit into the output buffer
     * @param d double word to store in big-endian order
     */
    public void putDWord(int d)
    {
        Assert.testAssertion(isStoring);
        if(checkBufferSize(4))
        {
            buf[len++] = (byte)(d >> 24);
            buf[len++] = (byte)(d >> 16);
            buf[len++] = (byte)(d >> 8);
            buf[len++] = (byte)(d);
        }
    } // end putDWord()

    /**
     * reads a 32-bit word from input buffer
     */
    public int getDWord()
    {
        Assert.testAssertion(!isStoring);
        Assert.testAssertion(len + 4 <= size);
        if (len + 4 > size)
        {
            this.underFlow = true;
            len+=4;
            return 0;
        }
        int result = 0;

        result = ((buf[len++] << 24) & 0xFF000000);
        result |= ((buf[len++] << 16) & 0x00FF0000);
        result |= ((buf[len++] << 8) & 0x0000FF00);
        result |= buf[len++] & 0xFF;

        return result;

    } // end getDWord()

    /**
     * puts a string into the buffer using a 16-bit length
     * @param string String to store UTF-8 encoded
     */
    public void putString(String string)
    {
        putString(string, kStringType);
    }

    /**
     * puts a string into the buffer using a specific string type (2: 16-bit length, 12: 32-bit length)
     * @param string String to store UTF-8 encoded
     */
    public void putString(String string, int type)
    {
        try
        {
            Assert.testAssertion(isStoring);
            byte[] sbytes = string.getBytes("UTF8");
            int count = sbytes.length;

            // The 65535 limit counts UTF-8 bytes, not characters.
            Assert.testAssertion((type != kStringType) || (count <= 0xFFFF));

            if (type == kLongStringType)
            {
                // write fixed 32-bit string length
                if(checkBufferSize(count + 4))
                {
                    putDWord(count);
                    System.arraycopy(sbytes, 0, buf, len, count);
                    len += count;
                }
            }
            else if (type == kStringType)
            {
                // write fixed 16-bit string length
                if(checkBufferSize(count + 2))
                {
                    putWord((short)count);
                    System.arraycopy(sbytes, 0, buf, len, count);
                    len += count;
                }
            }
            else
            {
                Assert.testAssertion(false);
            }
        }
        catch (UnsupportedEncodingException uex)
        {
            Assert.testAssertion(false);
        }
    }

    /**
     * reads a string from the buffer using a 16-bit length
     * @return String UTF-8 encoded string
     */
    public String getString()
    {
        return getString(kStringType);
    }

    /**
     * reads a string from the buffer using a specific string type (2: 16-bit length, otherwise 32-bit length)
     * @return String UTF-8 encoded string
     */
    public String getString(int type)
    {
        Assert.testAssertion(!isStoring);

        int count =
            (type == kStringType) ? (getWord() & 0xFFFF) : getDWord();

        // The length is checked before decoding. On overflow the cursor still moves by count and
        // "" is returned.
        Assert.testAssertion(len + count <= size);
        if (len + count > size)
        {
            this.underFlow = true;
            len+=count;
            return "";
        }
        try
        {
            return new String(buf, len, count, "UTF8");
        }
        catch (UnsupportedEncodingException uex)
        {
                Assert.testAssertion(false);
        }
        finally
        {
            len += count;
        }
        return null;
    }

    /**
     * skip the buffer using a 16-bit length
     */
    public boolean skipString()
    {
        return skipString(kStringType);
    }

    /**
     * skip the buffer using a specific string type (2: 16-bit length, otherwise 32-bit length)
     * @return boolean true - succeed, false - failed
     */
    public boolean skipString(int type)
    {
        Assert.testAssertion(!isStoring);

        int count =
            (type == kStringType) ? (getWord() & 0xFFFF) : getDWord();

        Assert.testAssertion(len + count <= size);
        if (len + count > size)
        {
            this.underFlow = true;
            len+=count;
            return false;
        }

        len += count;
        return true;
    }

    /**
     * adds binary data to the buffer
     */
    public void putData(byte[] data, int count)
    {
        Assert.testAssertion(isStoring);
        if (checkBufferSize(count))
        {
            System.arraycopy(data, 0, buf, len, count);
            len += count;
        }
    }

    /**
     * returns a byte array of the specified length from the buffer
     */
    public byte[] getData(int count)
    {
        Assert.testAssertion(!isStoring);
        Assert.testAssertion(len + count <= size);
        if (len + count > size)
        {
            this.underFlow = true;
            len+=count;
            return null;
        }
        byte[] bytes = new byte[count];
        System.arraycopy(buf, len, bytes, 0, count);
        len += count;
        return bytes;
    }

    // ensure there is "requestSize" bytes left in the buffer
    private boolean checkBufferSize(int requestSize)
    {
        // Always returns true. Below 64 KiB capacity the buffer doubles, and above that it grows
        // by 64 KiB, never below 256. If that is still short, it grows to the request plus 1024.
        // For example, capacity 256 with len 250 and a 20-byte request grows to 512. Only the
        // first len bytes are carried over.
        Assert.testAssertion(isStoring);

        requestSize += len;
        if (requestSize > size)
        {
            int newSize;

            if (size > 65536)
                newSize = size + 65536;
            else
                newSize = size * 2;

            if (newSize < 256)
                newSize = 256;

            if (newSize < requestSize)
                newSize = requestSize + 1024;

            byte[] newBuf = new byte[newSize];

            if (this.buf != null)
                System.arraycopy(this.buf, 0, newBuf, 0, this.len);
            this.buf = newBuf;
            this.size = newSize;
            return true;
        }

        return true;
    } // end checkBufferSize()

} // end class TCDataParser
