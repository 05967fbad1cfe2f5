/*
 * Converts Java values to and from a typed binary script format. It walks each value tree through
 * processScriptObject and processScriptVar, which pick a type tag and pass control to a per-type
 * handler. Each handler writes or reads depending on the inherited isStoring flag, so its write
 * and read branches must handle bytes in the same order. Objects, strict arrays and maps are
 * numbered in the order they are met and kept in two tables, so a repeated instance can be written
 * as a reference and resolved on reading. The tables and counter persist across calls until a
 * caller passes clearRefs, and skipVar walks the same layout without building values.
 */
package flex.messaging.io.tcchunk;

import flex.messaging.util.Assert;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A conversion/serialization class that can convert Java objects to and from serialized script data.
 */
public class TCJavaSerializer extends TCDataParser
{

    /**
     * Creates a serializer.
     */
    public TCJavaSerializer()
    {
        super();
    }

    /**
     * Creates a serializer.
     * @param boolCheckEcma boolean, not used
     */
    public TCJavaSerializer(boolean boolCheckEcma)
    {
        super();
    }

    /**
     * Creates a serializer over the given bytes.
     * @param data the bytes to parse
     * @param dataLen the number of bytes
     */
    public TCJavaSerializer(byte[] data, int dataLen)
    {
        super(data, dataLen);
    }

    /**
     * Encodes the variable.
     *
     * @param strName the name of the variable being encoded
     * @param v the variable
     */
    public void encodeVar(String strName, Object v, boolean clearRefs)
    {
        // The value and name go in one-element arrays because the shared process methods pass
        // values in and out through such holders; a null name writes no name.
        processScriptObject(new Object[]{v}, new String[]{strName});

        // Keeping the tables lets a later encodeVar call write a reference to an object written by
        // an earlier call; true makes the next call start with empty tables and counter zero.
        if (clearRefs)
        {
            cleanDirtyFlags();
        }
    }

    /**
     * Encodes the variable.
     *
     * @param v the variable
     */
    public void encodeVar(Object v, boolean clearRefs)
    {
        encodeVar(null, v, clearRefs);
    }

    /**
     * Decodes a variable.
     *
     * @return the variable being decoded
     */
    public Object decodeVar(boolean clearRefs)
    {
        return decodeVar(null, clearRefs);
    }

    /**
     * Decodes a variable.
     *
     * @param strName a one-element array which represents the variable name of the variable
     *                  being decoded
     * @return the variable being decoded
     */
    public Object decodeVar(String[] strName, boolean clearRefs)
    {
        // Decoding only works on a parser that is reading, so one instance cannot mix reading and
        // writing.
        Assert.testAssertion(!isStoring);
        Object[] v = new Object[1];

        // type 9 marks the end of an object or of the data
        if (processScriptObject(v, strName) == kObjectEndType)
        {
            // An underflow also comes back as the end type, so callers compare against END_MARKER
            // by identity to tell "no more values" from a decoded null.
            v[0] = END_MARKER;
        }

        if (clearRefs)
        {
            cleanDirtyFlags();
        }

        return v[0];
    }

    /**
     * refTable maps index to object for decoding, and refIndex maps object to index for encoding.
     * refIndex compares identities, so only the same object counts as stored.
     */
    private Map refTable = new HashMap();
    private Map refIndex = new IdentityHashMap();
    /**
     * The next index to assign. Reader and writer must increment it at the same points: a map
     * holding an array gets 0 and the array 1 on both sides.
     */
    private int serializeId = 0;

    /**
     * A sentinel compared by identity; it is never written to the stream.
     */
    public static final Object END_MARKER = new Object();

    /**
     * Skips over the next variable in the bytes.
     *
     * @return the type of the variable which was skipped
     */
    public int skipVar()
    {
        // Reaching the end of the data counts as an end marker, which also stops the name loops
        // below.
        if (getPos() >= getSize())
        {
            return kObjectEndType;
        }

        int varType = getByte(); // type

        switch (varType)
        {
            case kNumberType :
            {
                setPos(getPos() + 8);
                break;
            }
            case kBooleanType :
            case kReferenceType :
            {
                setPos(getPos() + 1);
                break;
            }
            case kStringType :
            case kMovieClipType :
            {
                // Masking with 0xFFFF keeps lengths above 32767 from turning negative; a word of
                // -1 becomes 65535.
                int iSize = getWord() & 0xFFFF; // Size
                setPos(getPos() + iSize);
                break;
            }
            case kTypedObjectType :
            {
                // A typed object first carries its type name, then falls through to skip its named
                // fields like a plain object.
                int iSize = getWord() & 0xFFFF;
                setPos(getPos() + iSize);
                // drop-thru
            }
            case kObjectType :
            {
                // Each field is a length-prefixed name followed by a value; the empty name written
                // before the end byte is consumed here, then the recursive skip returns the end
                // type.
                do
                {
                    int iSize = getWord() & 0xFFFF; // Name Len
                    setPos(getPos() + iSize); // Name
                }
                while (skipVar() != kObjectEndType);
                break;
            }
            case kECMAArrayType :
            {
                // The entry count is read and ignored; entries end with the same empty-name end
                // marker as an object.
                getDWord();
                do
                {
                    int iSize = getWord() & 0xFFFF; // Name Len
                    setPos(getPos() + iSize); // Name
                }
                while (skipVar() != kObjectEndType);
                break;
            }
            case kStrictArrayType :
            {
                // A strict array has no names and no end marker, so exactly its stored count of
                // values is skipped.
                int length = getDWord();
                for (int i = 0; i < length; i++)
                {
                    skipVar();
                }
                break;
            }
            case kDateType :
            {
                // The 8-byte double time plus the 2-byte offset word written by processDateType.
                setPos(getPos() + 10);
                break;
            }
            case kLongStringType :
            {
                // Long strings use a 32-bit length instead of the 16-bit one above.
                int iSize = getDWord();
                setPos(getPos() + iSize);
                break;
            }

            // Types with no payload, such as null, consume only their type byte.
            default :
                {
                }
        }

        return varType;
    }

    private void addObjectToTable(Object object, int index)
    {
        // Both maps are filled together so reading can go from index to object and writing from
        // object to index.
        Integer iIndex = Integer.valueOf(index);
        refTable.put(iIndex, object);
        refIndex.put(object, iIndex);
    }

    private void cleanDirtyFlags()
    {
        // Resetting the counter with the tables keeps new indices starting at zero on both sides.
        refTable.clear();
        refIndex.clear();
        serializeId = 0;
    }

    private void processName(String[] strName)
    {
        if (isStoring)
        {
            putString(strName[0]);
        }
        else
        {
            strName[0] = getString();
        }
    }

    private void processNumberType(Object[] v)
    {
        if (isStoring)
        {
            // Every Number is widened to a double, so an Integer 5 is read back as the Double 5.0.
            putDouble(((Number)v[0]).doubleValue());
        }
        else
        {
            v[0] = new Double(getDouble());
        }
    }

    private void processBooleanType(Object[] v)
    {
        if (isStoring)
        {
            putByte((byte)(((Boolean)v[0]).booleanValue() ? 1 : 0));
        }
        else
        {
            // Any nonzero byte reads as true.
            v[0] = getByte() != 0 ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    private void processStringType(Object[] v, int type)
    {
        if (isStoring)
        {
            // The type chosen in processScriptVar is passed on so the string uses the matching
            // short or long form.
            putString((String)v[0], type);
        }
        else
        {
            v[0] = getString(type);
        }
    }

    private void processDateType(Object[] v)
    {
        if (isStoring)
        {
            // A Calendar in the default time zone supplies the zone and daylight offsets for this
            // date; the time itself is written as epoch milliseconds.
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date)v[0]);
            putDouble(cal.getTime().getTime());
            putWord((short)(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)));
        }
        else
        {
            double dateValue = getDouble();
            // The offset is read only to advance past it, so a decoded Date depends only on the
            // millisecond value.
            getWord(); // time zone offset, not used
            v[0] = new Date((long)dateValue);
        }
    }

    private void processObjectType(Object[] v, int iType)
    {
        if (isStoring)
        {
            // The object is numbered before its fields, so a field that points back to it is
            // written as a reference instead of recursing again.
            addObjectToTable(v[0], serializeId++);
            // getFields returns only public fields, inherited ones included; non-public state is
            // not written.
            Field[] fields = v[0].getClass().getFields();
            //JAVA: need to write the data objects public fields
            //TODO: Do we want to recurse up the tree of public fields?
            for (int i = 0; i < fields.length; i++)
            {
                try
                {
                    if (kObjectEndType
                            == processScriptObject(new Object[]{fields[i].get(v[0])}, new String[]{fields[i].getName()}))
                    {
                        break;
                    }
                }
                catch (IllegalAccessException iax)
                {
                }
            }

            // end object
            putString("");
            // Together with the empty name before it, this forms the end marker that the reading
            // loop and skipVar expect.
            putByte((byte)kObjectEndType);
        }
        else
        {
            Object[] vv = new Object[1];
            String[] strName = new String[1];
            if (iType == kTypedObjectType)
            {
                // The type name is dropped, so a typed object decodes to the same HashMap as a
                // plain one.
                getString(); // object name
                iType = kObjectType; // now same as object
            }

            if (iType == kObjectType)
            {
                v[0] = new HashMap();
                // The map is registered before its fields are read, so a reference inside it can
                // resolve to the map itself.
                addObjectToTable(v[0], serializeId++);
                // Names and values are read in pairs until the end marker or an underflow; a
                // repeated name keeps the last value.
                while (processScriptObject(vv, strName) != kObjectEndType)
                {
                    ((Map)v[0]).put(strName[0], vv[0]);
                }
            }
        }
    }

    private void processStrictArrayType(Object[] v)
    {
        if (isStoring)
        {
            // Registered before its elements, matching the arrayId taken first on the reading
            // side.
            addObjectToTable(v[0], serializeId++);
            // length
            int iLen = Array.getLength(v[0]);
            putDWord(iLen);

            // data
            Object[] vv = new Object[1];
            for (int i = 0; i < iLen; i++)
            {
                // Array.get boxes primitive elements, so an int[] is written as a series of
                // numbers.
                vv[0] = Array.get(v[0], i);
                if (kObjectEndType == processScriptObject(vv, null))
                {
                    break;
                }
            }
        }
        else
        {
            // The array's index is taken before its elements', in the order the writer numbers them.
            int arrayId = serializeId++;
            // length; every element takes at least one byte of the remaining data
            int length = getDWord();
            // Clamping the count to the bytes left limits the temporary allocation: a count of one
            // million with 20 bytes left gives 20 slots.
            int remaining = getSize() - getPos();
            if (length < 0 || remaining < 0)
            {
                length = 0;
            }
            else if (length > remaining)
            {
                length = remaining;
            }

            Class elemcls = null;
            Object[] vv = new Object[1];
            Object[] tmpArray = new Object[length];

            // data
            for (int i = 0; i < length; i++)
            {
                // Stopping on an end marker or underflow leaves the remaining slots null.
                if (kObjectEndType == processScriptObject(vv, null))
                {
                    break;
                }
                tmpArray[i] = vv[0];
                // The first non-null element sets the running class; a null or a different class
                // sets Object.class, which stays because no element's class equals it. Double,
                // Double, String ends as Object.class.
                if (vv[0] != null && elemcls == null)
                {
                    elemcls = vv[0].getClass(); // Save the running type
                }
                else if (vv[0] == null || elemcls != vv[0].getClass())
                {
                    elemcls = Object.class; // No running type
                }
            }

            // Only arrays of one class among Boolean, Double, String or Date are narrowed; three
            // Doubles become a double[] of length three.
            if (elemcls != null && elemcls != Object.class)
            {
                // do we have a type
                if (elemcls == Boolean.class)
                {
                    boolean[] boolArray = (boolean[])Array.newInstance(Boolean.TYPE, length);
                    for (int i = 0; i < length; i++)
                    {
                        boolArray[i] = ((Boolean)tmpArray[i]).booleanValue();
                    }
                    v[0] = boolArray;
                }

                else if (elemcls == Double.class)
                {
                    double[] dblArray = (double[])Array.newInstance(Double.TYPE, length);
                    for (int i = 0; i < length; i++)
                    {
                        dblArray[i] = ((Double)tmpArray[i]).doubleValue();
                    }
                    v[0] = dblArray;
                }

                else if (elemcls == String.class)
                {
                    String[] strArray = (String[])Array.newInstance(String.class, length);
                    for (int i = 0; i < length; i++)
                    {
                        strArray[i] = (String)tmpArray[i];
                    }
                    v[0] = strArray;
                }
                else if (elemcls == Date.class)
                {
                    Date[] dateArray = (Date[])Array.newInstance(Date.class, length);
                    for (int i = 0; i < length; i++)
                    {
                        dateArray[i] = (Date)tmpArray[i];
                    }
                    v[0] = dateArray;
                }
                else
                { // we have a type but no one we are optimizing for
                    v[0] = tmpArray;
                }
            }
            else
            { // don't have a type
                v[0] = tmpArray;
            }
            // The index reserved at the start is used, so references resolve to the same array the
            // caller receives.
            addObjectToTable(v[0], arrayId);
        }
    }

    private void processECMAArrayType(Object[] v)
    {
        if (isStoring)
        {
            // Keys become names through toString, so an Integer key 3 is read back as the String
            // "3".
            Map map = (Map)v[0];
            addObjectToTable(map, serializeId++);

            // need to write number of indices
            putDWord(map.size());

            for (Iterator it = map.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry me = (Map.Entry)it.next();
                String[] strName = {me.getKey().toString()};
                Object[] vv = {me.getValue()};
                if (kObjectEndType == processScriptObject(vv, strName))
                {
                    break;
                }
            }

            // end object
            putString("");
            // The same empty-name end marker as an object.
            putByte((byte)kObjectEndType);
        }
        else
        {
            Map map = new HashMap();
            v[0] = map;
            addObjectToTable(map, serializeId++);
            // The stored count is skipped; entries are read until the end marker.
            getDWord(); // ecma array length
            String[] strName = new String[1];
            Object[] objValue = new Object[1];
            while (processScriptObject(objValue, strName) != kObjectEndType)
            {
                map.put(strName[0], objValue[0]);
            }
        }
    }

    private void processNullType(Object[] v)
    {
        if (!isStoring)
        {
            // Null has no payload and reads back as null.
            v[0] = null;
        }
    }

    private void processUndefinedType(Object[] v)
    {
        // XXX: do something special for undefined
        if (!isStoring)
        {
            // Undefined and unsupported values both decode to null with nothing after the type
            // byte.
            v[0] = null;
        }
    }

    private void processReferenceType(Object[] v)
    {
        if (isStoring)
        {
            // processScriptVar only picks the reference type when isReference is true, so the
            // object is already stored here.
            Assert.testAssertion(refIndex.containsKey(v[0]));
            putWord((short)getRefId(v[0]));
        }
        else
        {
            int id = getWord();
            // The word is looked up by its boxed index; an index never registered gives null.
            v[0] = refTable.get(id);
        }
    }

    private int processScriptObject(Object[] v, String[] strName)
    {
        int varType;
        if (isStoring)
        {
            varType = processScriptVar(v, strName);
        }
        else
        {
            varType = processScriptVar(v, strName);
            // Turning an underflow into the end type makes every loop over fields, entries or
            // elements stop on exhausted data.
            if (underFlow)
            {
                return kObjectEndType;
            }
        }

        return varType;
    }

    private int processScriptVar(Object[] v, String[] strName)
    {
        // LEAVE AS A LINEAR PROCESS. ANY EXEPTIONS SHOULD BE FOR SPECIAL CASES
        // ONLY !!!
        int varType;
        if (isStoring)
        {
            // Strings, numbers and booleans are tested before the reference check, so they are
            // always written in full; dates are never registered, so only arrays, maps and other
            // objects already seen become references.
            if (v[0] == null)
            { // its null type
                varType = kNullType;
            }
            else if (v[0] instanceof String)
            {
                String jStr = (String)v[0];
                byte[] sbytes;
                try
                {
                    // The UTF-8 length decides the tag: a 70000-byte string needs the long form
                    // because the short prefix holds at most 65535.
                    sbytes = jStr.getBytes("UTF8");
                }
                catch (UnsupportedEncodingException uex)
                {
                    Assert.testAssertion(false);
                    sbytes = new byte[0];
                }

                // Figure out whether to send a short string or long string
                if (sbytes.length > 65535)
                {
                    varType = kLongStringType;
                }
                else
                {
                    varType = kStringType;
                }
            }
            else if (v[0] instanceof java.lang.Number)
            { // its number type
                varType = kNumberType;
            }
            else if (v[0] instanceof java.lang.Boolean)
            { // is it boolean type
                varType = kBooleanType;
            }
            else if (isReference(v[0]))
            {
                varType = kReferenceType;
            }
            else if (v[0].getClass().isArray())
            {
                varType = kStrictArrayType; // its array type
            }
            else if (v[0] instanceof java.util.Date)
            {
                varType = kDateType;
            }
            else if (v[0] instanceof Map)
            { // its ecma type
                varType = kECMAArrayType;
            }
            else if (v[0] instanceof java.lang.Object)
            { // its object type
                // Every remaining non-null value matches here, so writing never chooses the
                // unsupported type.
                varType = kObjectType;
            }
            else
            {
                varType = kUnsupportedType;
            }

            // write name
            if (strName != null && strName[0] != null)
            {
                // A null holder or name writes no name, as for array elements and unnamed
                // top-level values; reading reads a name whenever the holder array is non-null.
                processName(strName);
            }

            // write type
            putByte((byte)varType);
        }
        else
        {
            // read name
            if (strName != null)
            {
                processName(strName);
            }
            // read type
            varType = getByte();
        }

        // process rest
        switch (varType)
        {
            case kNumberType :
            {
                processNumberType(v);
                break;
            }

            case kBooleanType :
            {
                processBooleanType(v);
                break;
            }

            case kStringType :
            case kLongStringType :
            {
                processStringType(v, varType); // handles long string
                break;
            }

            case kObjectType :
            case kTypedObjectType :
            {
                processObjectType(v, varType);
                break;
            }

            case kMovieClipType :
            {
                // Movie-clip values are read as plain short strings.
                processStringType(v, kStringType);
                break;
            }

            case kNullType :
            {
                processNullType(v);
                break;
            }

            case kUndefinedType :
            case kUnsupportedType :
            {
                processUndefinedType(v);
                break;
            }

            case kReferenceType :
            {
                processReferenceType(v);
                break;
            }

            case kECMAArrayType :
            {
                processECMAArrayType(v);
                break;
            }

            case kObjectEndType :
            {
                // The end type has no payload; returning it lets the caller's loop stop.
                break;
            }

            case kStrictArrayType :
            {
                processStrictArrayType(v);
                break;
            }

            case kDateType :
            {
                processDateType(v);
                break;
            }

            default :
                {
                    // Any other type byte reaches the assertion, and nothing more is read.
                    Assert.testAssertion(false);
                }
        }

        return varType;
    }

    private boolean isReference(Object obj)
    {
        // refIndex compares identity, so an equal but distinct object is written in full.
        return refIndex.containsKey(obj);
    }

    private int getRefId(Object obj)
    {
        if (refIndex.containsKey(obj))
        {
            return ((Integer)refIndex.get(obj)).intValue();
        }
        else
        {
            // -1 means the object has no index yet.
            return -1;
        }
    }

}
