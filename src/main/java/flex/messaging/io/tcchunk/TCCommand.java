/*
 * Represents one RTMP command message in both directions. readMessage decodes an incoming buffer
 * into a command name, a transaction id, a command-data object and trailing arguments.
 * getCommandResponse encodes those same fields into a new TCMessage. The name is also mapped to an
 * integer id through the static g_cmdMap table. Outgoing commands are built with the setters
 * before getCommandResponse is called, and the AMF version that readMessage stores on the
 * ActionContext decides how that response is encoded.
 */
package flex.messaging.io.tcchunk;

import flex.messaging.MessageException;
import flex.messaging.io.MessageDeserializer;
import flex.messaging.io.MessageSerializer;
import flex.messaging.io.RecoverableSerializationException;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.SerializationException;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.AmfTrace;
import flex.messaging.log.Log;
import flex.messaging.util.Assert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fixed fields are written with the inherited putByte and encodeVar into the inherited buffer,
 * which is read back through getBuf and getPos; readMessage decodes from the inherited buf.
 */
public class TCCommand extends TCJavaSerializer
{
    /* valid commands */
    public static final int cmdUnknown = 0;
    public static final int cmdCloseStream = 1;
    public static final int cmdConnectRequest = 2;
    public static final int cmdCreateStream = 3;
    public static final int cmdDeleteStream = 4;
    public static final int cmdOnStatus = 5;
    public static final int cmdPause = 6;
    public static final int cmdPlay = 7;
    public static final int cmdPublish = 8;
    public static final int cmdReceiveAudio = 9;
    public static final int cmdReceiveVideo = 10;
    public static final int cmdSeek = 11;

    /* map of commands to type */
    static final Map g_cmdMap = new HashMap();
    /**
     * Any name absent from this table maps to cmdUnknown in mapCommand; the "a" entry also maps to
     * cmdUnknown, so it yields the same id as an unmapped name.
     */
    static
    {
        g_cmdMap.put("a", cmdUnknown);
        g_cmdMap.put("closeStream", cmdCloseStream);
        g_cmdMap.put("connect", cmdConnectRequest);
        g_cmdMap.put("createStream", cmdCreateStream);
        g_cmdMap.put("deleteStream", cmdDeleteStream);
        g_cmdMap.put("onStatus", cmdOnStatus);
        g_cmdMap.put("pause", cmdPause);
        g_cmdMap.put("play", cmdPlay);
        g_cmdMap.put("publish", cmdPublish);
        g_cmdMap.put("receiveAudio", cmdReceiveAudio);
        g_cmdMap.put("receiveVideo", cmdReceiveVideo);
        g_cmdMap.put("seek", cmdSeek);
    }

    private static final String LOG_CATEGORY = "Endpoint.RTMP";

    /* command fields */
    private int iCmd;
    /**
     * Holds the command name: whatever readMessage decoded first, or _result by default for a
     * command built with the no-argument constructor.
     */
    private Object cmd;
    private Object trxID;
    private Object cmdData; //name value pairs

    /**
     * Holds every value after the third one read by readMessage, plus anything added by setUserArg
     * or setInfoProperty; it is serialized in list order after cmdData.
     */
    private List args = new ArrayList();

    /**
     * Message type id of the source TCMessage; 0x11 means the body starts with a one-byte encoding
     * marker followed by AMF3 data.
     */
    private byte messageType;

    private MessageDeserializer messageDeserializer;
    private MessageSerializer messageSerializer;

    /**
     * This form is for outgoing messages: the name defaults to _result, and trxID, cmdData and
     * messageType stay unset.
     */
    public TCCommand()
    {
        this.iCmd = cmdUnknown; // unknown
        setResponseSuccess();
    }

    /**
     * Wraps the body of a received message for readMessage; cmd and iCmd keep their defaults (null
     * and 0) until readMessage runs.
     */
    public TCCommand(TCMessage pMsg)
    {
        super(pMsg.getMsgBuffer(), pMsg.getMsgLen() );
        this.messageType = pMsg.getMsgID();
    }

    public void readMessage(ActionContext context)
    {
        AmfTrace debugTrace = null;
        try
        {
            int version = 0; // AMF0

            SerializationContext sc = SerializationContext.getSerializationContext();

            ByteArrayInputStream inStream = new ByteArrayInputStream(this.buf);

            // For message type 0x11 the first byte selects the encoding: only 0 is accepted and
            // switches to AMF3, and any other value fails with
            // NetConnection.connect.InvalidObjectEncoding. Other types consume no marker byte and
            // stay on AMF0.
            if (this.messageType == 0x11)
            {
                int dataFormat = inStream.read();
                switch ((byte) dataFormat)
                {
                case 0:
                    version = 3; // AMF3
                    break;
                default:
                    SerializationException ex = new SerializationException();
                    ex.setMessage(10309, new Object[] { new Byte((byte) dataFormat)});
                    ex.setCode("NetConnection.connect.InvalidObjectEncoding");
                    throw ex;
                }
            }

            // Recorded on the context so that getCommandResponse later answers in the same AMF
            // version.
            context.setVersion(version);

            debugTrace = context.isDebug
                    && Log.getLogger(LOG_CATEGORY).hasTarget() ?
                    new AmfTrace() : null;
            if (debugTrace != null)
            {
                debugTrace.startRequest("Deserializing AMF/RTMP request");
                debugTrace.version(version);
            }

            this.messageDeserializer = sc.newMessageDeserializer();
            this.messageDeserializer.initialize(sc, inStream, debugTrace);

            // iCmd is reset first so it reads cmdUnknown if decoding the name throws; a name that
            // is not a String raises ClassCastException, which the generic catch wraps in a
            // MessageException.
            this.iCmd = cmdUnknown;
            this.cmd = messageDeserializer.readObject();
            this.iCmd = mapCommand((String) this.cmd);

            this.trxID = this.messageDeserializer.readObject();
            if (debugTrace != null)
                debugTrace.startCommand(cmd, iCmd, trxID);

            this.cmdData = this.messageDeserializer.readObject();

            // Everything after the first three values is collected as positional arguments until
            // the stream is drained; an EOFException in the middle of a value ends the loop and
            // keeps the arguments read so far.
            while (inStream.available() > 0)
            {
                try
                {
                    this.args.add(messageDeserializer.readObject());
                }
                catch (EOFException eof)
                {
                    break;
                }
            }
        }
        catch (RecoverableSerializationException re)
        {
            // A recoverable failure is stored as an argument instead of being thrown, so the
            // caller finds it among the arguments while the values already read stay set.
            this.args.add(re);
        }
        catch (Exception e)
        {
            // MessageExceptions pass through unchanged; any other failure is wrapped, so callers
            // only need to handle MessageException.
            if (e instanceof MessageException)
                throw (MessageException) e;

            throw new MessageException(e.getMessage(), e);
        }
        finally
        {
            // The trace is closed and logged whether or not decoding failed, so partial traces are
            // logged too.
            if (debugTrace != null)
            {
                debugTrace.endCommand();
                Log.getLogger(LOG_CATEGORY).debug(debugTrace.toString());
            }
        }
    }

    // Accessor methods

    /**
     * Returns the integer id of this Command.
     */
    public int getCmd()
    {
        return (iCmd);
    }

    /**
     * Returns the name of this Command.
     */
    public String getMethodName()
    {
        return (String) cmd;
    }

    /**
     * Returns the transaction id of this Command.
     */
    public Object getTrxID()
    {
        return trxID;
    }

    /**
     * Returns the object containing name-value pairs associated with this command.
     * These pairs are Map objects.
     */
    public Object getCmdData()
    {
        return cmdData;
    }

    /**
     * Set the command data
     */
    public void setCmdData(Object cmd)
    {
        cmdData = cmd;
    }

    /**
     * Returns the argument at the location <tt>iArg<tt>.
     */
    public Object getArg(int iArg)
    {
        try
        {
            return args.get(iArg);
        }
        catch (IndexOutOfBoundsException aioobx)
        {
            // An out-of-range index, for example getArg(2) with two arguments, reaches a failing
            // assertion; if that call returns, null is returned.
            Assert.testAssertion(false);
        }

        return null;
    }

    /**
     * Returns the number of arguments contained in the command.
     */
    public int getNumArgs()
    {
        return this.args.size();
    }

    /* methods for outgoing Message */

    public void setResponseSuccess()
    {
        this.cmd = "_result";
    }

    public void setResponseFailure()
    {
        this.cmd = "_error";
    }

    public void setMethodName(String strCommand)
    {
        this.cmd = strCommand;
    }

    public void setTrxID(Object id)
    {
        this.trxID = id;
    }

    /**
     * Sets a key in cmdData and creates a HashMap on first use; cmdData must be a Map or null,
     * otherwise the cast throws ClassCastException.
     */
    public void setResponseData(String strName, Object strValue)
    {
        // lazy allocate properties
        Map map = (Map) cmdData;
        if (map == null)
            cmdData = map = new HashMap();
        map.put(strName, strValue);
    }

    public void setUserArg(Object strValue)
    {
        this.args.add(strValue);
    }

    public void setInfoObj(String strClass, String strCode, String strMsg)
    {
        this.setInfoObj(strClass, strCode, strMsg, null);
    }

    /**
     * The four keys go into the Map at argument index 0 through setInfoProperty; details is stored
     * even when it is null.
     */
    public void setInfoObj(String strClass, String strCode, String strMsg,
            byte[] pstrDetails)
    {
        this.setInfoProperty("level", strClass);
        this.setInfoProperty("code", strCode);
        this.setInfoProperty("description", strMsg);
        this.setInfoProperty("details", pstrDetails);
    }

    /**
     * The info object is always the first argument. It is created and appended only when the list
     * is empty, so a call made after setUserArg writes into that first argument, which must then
     * be a Map.
     */
    public void setInfoProperty(String strName, Object val)
    {
        Map map;
        if (this.args.isEmpty())
        {
            map = new HashMap();
            this.args.add(map);
        }
        else
            map = (Map) this.args.get(0);

        map.put(strName, val);
    }

    /**
     * Picks the message type from the context version: 0 gives TYPE_COMMAND and any other value
     * gives 0x11, matching how readMessage treats type 0x11.
     */
    public TCMessage getCommandResponse(ActionContext context)
    {
        int version = context.getVersion();

        TCMessage tcMsg = new TCMessage();
        if (version == 0)
            tcMsg.setMsgID(TCMessage.TYPE_COMMAND); // AMF0 default
        else
            tcMsg.setMsgID(0x11);

        tcMsg.setStreamID(0);

        AmfTrace debugTrace = context.isDebug
                && Log.getLogger(LOG_CATEGORY).hasTarget() ?
                new AmfTrace() : null;

        SerializationContext sc = SerializationContext.getSerializationContext();

        this.messageSerializer = sc.newMessageSerializer();
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream dataOutStream = new DataOutputStream(outStream);

        // setVersion is called only for AMF3 and higher; for lower versions it is not called at
        // all.
        if (version >= 3)
        {
            this.messageSerializer.setVersion(version);
        }

        this.messageSerializer.initialize(sc, dataOutStream, debugTrace);

        if (debugTrace != null)
        {
        if (context.isPush)
            debugTrace.startResponse("Serializing AMF/RTMP push");
        else
            debugTrace.startResponse("Serializing AMF/RTMP response");

        debugTrace.version(version);
            debugTrace.startCommand(cmd, iCmd, trxID);
        }

        try
        {
            // Writes the encoding marker that readMessage expects at the start of a 0x11 message.
            if (version >= 3)
            {
                // U8 marker byte for amf3
                putByte((byte) 0);
            }

            // The name, transaction id and cmdData go into the inherited buffer through encodeVar,
            // while the args go through messageSerializer into outStream. The two parts are joined
            // below, inherited buffer first.
            encodeVar(this.cmd, false);
            encodeVar(this.trxID, false);
            encodeVar(this.cmdData, false);

            Iterator iter = this.args.iterator();

            while (iter.hasNext())
            {
                Object o = iter.next();
                this.messageSerializer.writeObject(o);
            }

            // The flush is needed so that toByteArray below sees every byte the serializer wrote
            // through the DataOutputStream.
            dataOutStream.flush();

            tcMsg.write(this.getBuf(), this.getPos());

            byte[] writtenBytes = outStream.toByteArray();
            int msgLen = writtenBytes.length;
            // The size limit is checked against the argument bytes alone; by this point the header
            // bytes have already been written to tcMsg.
            if (msgLen >= ChunkCommon.MAX_MESSAGE_SIZE)
            {
                TCMessageTooLargeException tooLarge = new TCMessageTooLargeException();
                tooLarge.setSize(msgLen);
                tooLarge.setInboundMessage(false);
                throw tooLarge;
            }

            tcMsg.write(writtenBytes, 0, writtenBytes.length);
        }
        catch (IOException e)
        {
            throw new MessageException(e.getMessage(), e);
        }
        finally
        {
            if (debugTrace != null)
            {
                Log.getLogger(LOG_CATEGORY).debug(debugTrace.toString());
            }
        }

        return tcMsg;
    }

    /**
     * A null or unregistered name yields cmdUnknown; for example, "_result" gives 0 and "play"
     * gives 7.
     */
    private int mapCommand(String pstrCmd)
    {
        Integer cmdId = (Integer) g_cmdMap.get(pstrCmd);

        return (cmdId == null) ? cmdUnknown : cmdId;
    }

    public String toString()
    {
        StringBuilder stringBuffer = new StringBuilder(60);

        stringBuffer.append("TCCommand [ ");
        stringBuffer.append("Cmd: ");
        stringBuffer.append(iCmd);
        stringBuffer.append(", MethodName: ");
        stringBuffer.append(cmd);
        stringBuffer.append(", TrxID: ");
        stringBuffer.append(trxID);
        stringBuffer.append(']');

        return stringBuffer.toString();
    }
}
