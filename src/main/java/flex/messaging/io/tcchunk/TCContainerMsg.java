/*
 * Reads a container message laid out as a name string with a 16-bit length, three 32-bit fields
 * (version, flags, magic number) and then a run of events. Each event is a type byte, a 32-bit
 * payload size and that many payload bytes. The constructor parses the header and records where
 * the events begin, and every accessor then walks the events with a fresh TCDataParser over the
 * same buffer. The currEventPos cursor is shared state: getFirstEventType resets it,
 * getNextEventType advances it, and negative slot indexes read the event it points at. The two
 * static methods patch header fields in place.
 */
package flex.messaging.io.tcchunk;

public class TCContainerMsg extends ChunkCommon
{
    private byte[] buffer;
    private int bufferLen;

    private int firstEventPos;
    private int currEventPos;

    /**
     * Offset one past the last byte of the container; event walks stop here and event sizes are
     * checked against it.
     */
    private int containerEnd;

    /* container fields */
    private String containerName;
    private long containerVersion;
    private int uFlags;
    private int uMagicNum;



    /**
     * For an empty message the positions and version stay -1 and the name stays null.
     */
    public TCContainerMsg(TCMessage pMsg)
    {
        firstEventPos = currEventPos = -1;
        containerEnd = -1;
        containerVersion = -1;

        buffer = pMsg.getMsgBuffer();
        bufferLen = pMsg.getMsgLen();
        if (bufferLen > 0)
        {
            TCDataParser parser = new TCDataParser(buffer, bufferLen);

            // The new parser is still at offset 0, so containerEnd equals bufferLen.
            containerEnd = bufferLen + parser.getPos();

            /* we must have a container name in the message */
            containerName = parser.getString();

            // The mask keeps the version unsigned, so 0xFFFFFFFF reads as 4294967295 instead of
            // -1.
            containerVersion = parser.getDWord() & 0xffffffffL;
            uFlags = parser.getDWord();
            uMagicNum = parser.getDWord();

            // save the loc of first event
            firstEventPos = currEventPos = parser.getPos();
        }
    }

    public String getContainerName()
    {
        return containerName;
    }

    public long getVersion()
    {
        return containerVersion;
    }

    public int getFlags()
    {
        return uFlags;
    }

    public int getMagicNum()
    {
        return uMagicNum;
    }

    /**
     * Returns the type byte of the first event and rewinds the cursor so that getNextEventType
     * starts from it; the size field is read only to move past it.
     */
    public int getFirstEventType()
    {
        TCDataParser parser = new TCDataParser(buffer, bufferLen);

        // seek to first event
        parser.setPos(firstEventPos);
        int result = (int)parser.getByte() & 0xff;

        // skip size
        parser.getDWord();

        // init currEventPos
        currEventPos = firstEventPos;

        return result;
    }

    /**
     * Skips the event under the cursor using its size field and returns the next event's type. It
     * returns 0xff at the end, or when a size fails validation, and the cursor then stays at
     * containerEnd. Example: a cursor at 30 with size 10 reads the size at 31 to 34 and moves to
     * 35+10=45.
     */
    public int getNextEventType()
    {
        int result = 0xff;
        TCDataParser parser = new TCDataParser(buffer, bufferLen);

        if (currEventPos < containerEnd)
        {
            // seek to current event
            parser.setPos(currEventPos);
            // skip event type
            parser.getByte();

            int eventSize = parser.getDWord();
            if (!isValidEventSize(parser, eventSize))
            {
                currEventPos = containerEnd;
                return result;
            }
            currEventPos = eventSize + parser.getPos();

            parser.setPos(currEventPos);
            if (currEventPos < containerEnd)
                result = (int)parser.getByte() & 0xff;
        }

        return result;
    }

    /**
     * Counts events by hopping from one size field to the next, starting at the first event; an
     * invalid size ends the count, so only the events before it are counted.
     */
    public int getNumSlots()
    {
        int result = 0;
        TCDataParser parser = new TCDataParser(buffer, bufferLen);

        // seek to first event
        parser.setPos(firstEventPos);

        int eventSize;
        while (parser.getPos() < containerEnd) {
            // skip event type
            parser.getByte();
            eventSize = parser.getDWord();
            if (!isValidEventSize(parser, eventSize))
                break;
            result++;

            // skip past event
            parser.setPos(parser.getPos() + eventSize);
        }

        return result;
    }

    /**
     * The name is read as a string with a 16-bit length at the start of the event payload; a
     * negative index reads it from the event under the cursor without any size check.
     */
    public String getSlotName(int iSlot)
    {
        TCDataParser parser = new TCDataParser(buffer, bufferLen);
        int  slotCount = 0;
        int  eventSize;

        // seek to first event
        parser.setPos(firstEventPos);

        if (iSlot < 0)
        {
            // get current slot name
            parser.setPos(currEventPos);
            parser.getByte();
            parser.getDWord();
            return parser.getString();
        }
        else
        {
            while (parser.getPos() < containerEnd) {
                // skip event type
                parser.getByte();
                eventSize = parser.getDWord();
                if (!isValidEventSize(parser, eventSize))
                    break;

                if (slotCount == iSlot)
                    return parser.getString();
                slotCount++;

                // skip past event
                parser.setPos(parser.getPos() + eventSize);
            }
        }

        return null;
    }

    public byte[] getSlotBlob(int iSlot)
    {
        int[] range = getSlotBlobRange(iSlot);
        if (range != null)
        {
            byte[] blob = new byte[range[1]];
            System.arraycopy(buffer, range[0], blob, 0, blob.length);
            return blob;
        }

        return null;
    }

    // Return -1 if iSlot is out of bound, otherwise return a positive integer
    // indicate the slot blob's offset in the message buffer.
    public int getSlotBlobOffset(int iSlot)
    {
        int[] range = getSlotBlobRange(iSlot);
        if (range != null)
            return range[0];

        return -1;
    }

    /**
     * Returns 0 when no slot matches, whereas getSlotBlobOffset returns -1.
     */
    public long getSlotBlobSize(int iSlot)
    {
        int[] range = getSlotBlobRange(iSlot);
        if (range != null)
            return range[1];

        return 0;
    }

    /**
     * The range starts at the size field rather than the payload, and its length includes those 4
     * size bytes. An event whose type byte is at 20 and whose size is 10 gives {21, 14}. A
     * negative index uses the event under the cursor.
     */
    public int[] getSlotBlobRange(int iSlot)
    {
        TCDataParser parser = new TCDataParser(buffer, bufferLen);
        int  slotCount = 0;

        if (iSlot < 0)
        {
            // get current slot blob offset and range
            parser.setPos(currEventPos);
            parser.getByte();
            int bufPos = parser.getPos();
            int eventSize = parser.getDWord();
            if (!isValidEventSize(parser, eventSize))
                return null;

            return new int[] {bufPos, eventSize+4};
        }
        else
        {
            // seek to first event
            parser.setPos(firstEventPos);
            while (parser.getPos() < containerEnd)
            {
                // skip event type
                parser.getByte();
                int bufPos = parser.getPos(); // record current offset

                int eventSize = parser.getDWord();
                if (!isValidEventSize(parser, eventSize))
                    return null;
                if (slotCount == iSlot)
                    return new int[] {bufPos, eventSize+4};
                slotCount++;
                parser.setPos(parser.getPos() + eventSize);
            }
        }

        return null;
    }

    // an event must fit between the current position and the end of the container
    private boolean isValidEventSize(TCDataParser parser, int eventSize)
    {
        // Negative sizes, such as a size field with its top bit set, are rejected; with
        // containerEnd 100 and position 90, sizes 0 to 10 pass and 11 fails.
        return eventSize >= 0 && eventSize <= containerEnd - parser.getPos();
    }

    /**
     * Works directly on the message buffer: it skips the name and version, overwrites the flags,
     * and then calls getDWord only to advance the position before overwriting the magic number.
     */
    public static void updateProxyMsg(TCMessage pMsg, int uFlag, int uMagic)
    {
        // update Container flags section;
        TCDataParser parser = new TCDataParser(pMsg.getMsgBuffer(), pMsg.getMsgLen());

        // skip past proxy name
        parser.skipString();
        parser.getDWord();

        set4ByteInt(parser.getBuf(), parser.getPos(), uFlag);
        parser.getDWord();
        set4ByteInt(parser.getBuf(), parser.getPos(), uMagic);
    }

    /**
     * Only the low 32 bits of uVersion are written, into the field right after the name.
     */
    public static void updateVersion(TCMessage pMsg, long uVersion)
    {
        // update Container Version
        TCDataParser parser = new TCDataParser(pMsg.getMsgBuffer(), pMsg.getMsgLen());

        // skip past proxy name
        parser.skipString();
        set4ByteInt(parser.getBuf(), parser.getPos(), (int) uVersion);
    }
}
