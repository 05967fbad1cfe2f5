package flex.data.messages;

import flex.messaging.messages.Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A SequencedMessage holding one page of a collection: the body is the page, pageIndex its index
 * and pageCount the number of pages of the collection.
 */
public class PagedMessage extends SequencedMessage
{
    static final long serialVersionUID = -1953720181417201754L;

    private static final short PAGE_INDEX_FLAG = 0x01;
    private static final short PAGE_COUNT_FLAG = 0x02;

    private int pageIndex;
    private int pageCount;

    /** Index of the page. */
    public int getPageIndex()
    {
        return pageIndex;
    }

    /** Sets the index of the page. */
    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    /** Number of pages of the collection. */
    public int getPageCount()
    {
        return pageCount;
    }

    /** Sets the number of pages of the collection. */
    public void setPageCount(int pageCount)
    {
        this.pageCount = pageCount;
    }

    /**
     * Only the exact class gets the compact wrapper.
     */
    @Override
    public Message getSmallMessage()
    {
        if (getClass() == PagedMessage.class)
            return new PagedMessageExt(this);
        return null;
    }

    /**
     * Externalizable method to deserialize message.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
        short[] flagsArray = readFlags(input);
        for (int i = 0; i < flagsArray.length; i++)
        {
            short flags = flagsArray[i];
            short reservedPosition = 0;
            if (i == 0)
            {
                if ((flags & PAGE_INDEX_FLAG) != 0)
                    pageIndex = ((Number)input.readObject()).intValue();
                if ((flags & PAGE_COUNT_FLAG) != 0)
                    pageCount = ((Number)input.readObject()).intValue();
                reservedPosition = 2;
            }
            // Values of unknown bits are read and dropped to keep the stream aligned.
            if ((flags >> reservedPosition) != 0)
            {
                for (short j = reservedPosition; j < 6; j++)
                {
                    if (((flags >> j) & 0x01) != 0)
                        input.readObject();
                }
            }
        }
    }

    /**
     * Externalizable method to serialize the message; zero values are left out.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);
        int flags = 0;
        if (pageIndex != 0)
            flags |= PAGE_INDEX_FLAG;
        if (pageCount != 0)
            flags |= PAGE_COUNT_FLAG;
        output.writeByte(flags);
        if (pageIndex != 0)
            output.writeObject(pageIndex);
        if (pageCount != 0)
            output.writeObject(pageCount);
    }

    @Override
    protected String toStringFields(int indentLevel)
    {
        String sep = getFieldSeparator(indentLevel);
        return super.toStringFields(indentLevel) + sep + "pageIndex = " + pageIndex + sep + "pageCount = " + pageCount;
    }
}
