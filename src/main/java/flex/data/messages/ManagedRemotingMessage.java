package flex.data.messages;

import flex.data.ManagedRemotingDestination;
import flex.data.adapters.ManagedRemotingAdapter;
import flex.data.config.ManagedRemotingMethodInfo;
import flex.messaging.MessageException;
import flex.messaging.log.Log;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Carries a managed remoting call: an operation code, an optional method name, and a body that is
 * parsed lazily into client arguments and, for create and update, data messages.
 */
public class ManagedRemotingMessage extends AsyncMessage
{
    private static final long serialVersionUID = 1L;

    //--------------------------------------------------------------------------
    //
    // Private static const
    //
    //--------------------------------------------------------------------------

    /**
     * Log category
     */
    private static final String LOG_CATEGORY = "Message.Data";

    //--------------------------------------------------------------------------
    //
    // Public static const
    //
    //--------------------------------------------------------------------------

    /**
     * Create operation
     */
    public static final int CREATE_OPERATION = 0;

    /**
     * Fill operation
     */
    public static final int FILL_OPERATION = 1;

    /**
     * Get operation
     */
    public static final int GET_OPERATION = 2;

    /**
     * Update operation
     */
    public static final int UPDATE_OPERATION = 3;

    /**
     * Delete operation
     */
    public static final int DELETE_OPERATION = 4;

    /**
     * Find operation
     */
    public static final int FIND_ITEM_OPERATION = 5;

    /**
     * Include operation
     */
    public static final int INCLUDE_OPERATION = 6;

    /**
     * Fill association operation
     */
    public static final int FILL_ASSOCIATION_OPERATION = 7;

    /**
     * Names of the operations
     */
    static final String[] operationNames =
            {"create", "fill", "get", "update", "delete", "find_item", "include", "fill_association"};
    
    //--------------------------------------------------------------------------
    //
    // Private static const
    //
    //--------------------------------------------------------------------------

    /**
     * Bit position for operation flag.
     */
    private static final short OPERATION_FLAG = 0x01;

    /**
     * Bit position for operationMethodName flag.
     */
    private static final short OPERATION_METHOD_FLAG = 0x02;

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    /**
     * The managed remoting operation
     */
    private int operation;

    /**
     * The operationMethodName is an optional property of the managed remoting
     */
    private String operationMethodName;

    /**
     * Data messages pushed by the client
     */
    private ArrayList<DataMessage> dataMsgs;

    /**
     * Set to null until the message body has been parsed.
     * To access the client content use the getClientArray() method; it will parse the body
     * if necessary to fill in the bodyContent.
     */
    private List bodyContent = null;

    //--------------------------------------------------------------------------
    //
    // Public methods
    //
    //--------------------------------------------------------------------------

    /**
     * Default constructor
     */
	public ManagedRemotingMessage()
	{
		// Stamps the message with the current time in milliseconds since the epoch.
		timestamp = System.currentTimeMillis();
	}

    /**
     * Init the data messages pushed by the client
     */
    private void initDataMessages()
    {
        // A non-null bodyContent marks the body as parsed. Later calls reuse it, so changes to the
        // body or operation after the first call are not seen.
        if (bodyContent != null)
            return; //Already done
        Object msgParams = getBody();
        // The operation decides the body shape. Get and fill association expect a Map of
        // identifiers, create and update a two-element array, and every other operation a List or
        // Object[] that is copied as is.
        if (getOperation() == GET_OPERATION || getOperation() == FILL_ASSOCIATION_OPERATION)
        {
            // validate the body
            validateGetOrFillAssociationMessage(msgParams);
        }
        else if (getOperation() == UPDATE_OPERATION || getOperation() == CREATE_OPERATION)
        {
            // validate the body
            validateUpdateMessage(msgParams);
        }
        else
        {
            bodyContent = new ArrayList();
            if (msgParams instanceof List)
            {
                bodyContent.addAll((List) msgParams);
            }
            else
            {
                // A body that is neither a List nor an Object[] throws ClassCastException at this
                // cast.
                Object[] arguments = (Object[])msgParams;
                bodyContent.addAll(Arrays.asList(arguments));
            }
        }
    }

    /**
     * Parses and validates the messageBody of the get or fill association messages
     *
     * @param msgBody The message body
     */
    private void validateGetOrFillAssociationMessage(Object msgBody)
    {
        // bodyContent is set before the shape check, so even a rejected body leaves an empty list
        // behind and later calls skip parsing.
        bodyContent = new ArrayList();
        if (msgBody instanceof Map)
        {
            Map idMap = (Map)msgBody;
            // The destination's adapter supplies the method info for operationMethodName. Its
            // idProperties fix the order of the identifier values.
            ManagedRemotingDestination rdsDestination = ManagedRemotingDestination.getManagedRemotingDestination(destination);
            ManagedRemotingAdapter adapter = (ManagedRemotingAdapter)rdsDestination.getAdapter();
            ManagedRemotingMethodInfo info = adapter.getMethodInfo(operationMethodName);
            if (info.idProperties != null)
            {
                // Values follow idProperties order, and a key missing from the map adds null so
                // positions stay aligned. For example, idProperties ["a","b"] with map {b=2} gives
                // [null, 2].
                for (String key : info.idProperties)
                    bodyContent.add(idMap.get(key));
            }
            else
            {
                // Without idProperties the values come in the map's own iteration order.
                bodyContent.addAll(idMap.values());
            }
        }
        else
        {
            // Every body-shape failure in this class is reported with message code 14043.
            Log.getLogger(logCategory()).debug("For Get or FillAssociation, the msgBody of the ManagedRemotingMessage must be a Map containing the identifiers.  It is a : " + msgBody.getClass().getName());
            MessageException mex = new MessageException();
            mex.setMessage(14043);
            throw mex;
        }
    }
    
    /**
     * Parses and validates the messageBody of the update or create messages
     *
     * @param msgBody The message body
     */
    @SuppressWarnings("unchecked")
    private void validateUpdateMessage(Object msgBody)
    {
        // Expected shape: [argumentsArray, dataMessageArray].
        if (msgBody.getClass().isArray() && ((Object[])msgBody).length==2)
        {
            Object[] bodyArray = (Object[])msgBody;
            if (bodyArray[0].getClass().isArray() && bodyArray[1].getClass().isArray())
            {
                Object[] dataMessageArray = (Object[])bodyArray[1];
                // Only the first element is type-checked; the loop below silently drops later
                // elements that are not DataMessages. An empty array passes and yields no data
                // messages.
                if (dataMessageArray.length > 0 && !(dataMessageArray[0] instanceof DataMessage))
                {
                    Log.getLogger(logCategory()).debug("For Update, incorrect element type of the second element in the body of a ManagedRemotingMessage, expected DataMessage. type = " + (dataMessageArray[0] != null ? dataMessageArray[0].getClass() : "null"));
                    MessageException mex = new MessageException();
                    mex.setMessage(14043);
                    throw mex;
                }
                // Unlike the get path, bodyContent is assigned only after all checks pass, so a
                // rejected body is parsed again on the next call.
                bodyContent = new ArrayList();
                Object[] arguments = (Object[])bodyArray[0];
                bodyContent.addAll(Arrays.asList(arguments));
                dataMsgs = new ArrayList<DataMessage>();
                for (Object dm : dataMessageArray)
                {
                    if (dm instanceof DataMessage)
                        this.dataMsgs.add((DataMessage)dm);
                }
            }
            else
            {
                Log.getLogger(logCategory()).debug("For Update, incorrect type of element in the body of a ManagedRemotingMessage, expected array. body[0] = " + bodyArray[0].getClass() + ", body[1] = " +  bodyArray[1].getClass());
                MessageException mex = new MessageException();
                mex.setMessage(14043);
                throw mex;
            }
        }
        else
        {
            Log.getLogger(logCategory()).debug("For Update, the body of the ManagedRemotingMessage must be an Array with 2 elements.  It is a : " + msgBody.getClass().getName());
            MessageException mex = new MessageException();
            mex.setMessage(14043);
            throw mex;
        }
    }

    /**
     * Get the data messages pushed from the client
     */
    public List<DataMessage> getDataMessages()
    {
        initDataMessages();
        // Returns a read-only view, or an empty list for operations that carry no data messages.
        return dataMsgs != null ? Collections.unmodifiableList(dataMsgs) : Collections.<DataMessage>emptyList();
    }

    /**
     * Returns the List of arguments pushed by the client.
     * For create and update, this list contains the elements of the first array in the body;
     * the data messages are available through getDataMessages().
     *
     * For get and fill association, the list contains the identifier values.
     *
     * @return List of the client pushed bodyContent
     */
	public List getClientArray()
	{
        // The first call can throw MessageException when the body shape does not match the
        // operation.
        initDataMessages();
		return bodyContent;
	}

    /**
     * Operation getter
     */
    public int getOperation()
    {
        return operation;
    }

    /**
     * Operation setter
     */
    public void setOperation(int operation)
    {
        this.operation = operation;
    }

    /**
     * OperationMethodName getter
     */
    public String getOperationMethodName()
    {
        return operationMethodName;
    }

    /**
     * OperationMethodName setter
     */
    public void setOperationMethodName(String operationMethodName)
    {
        this.operationMethodName = operationMethodName;
    }

    /**
     * Small message implementation
     */
    public Message getSmallMessage()
    {
        // Only the exact class gets the compact wrapper; subclasses get null.
        if (getClass() == ManagedRemotingMessage.class)
            return new ManagedRemotingMessageExt(this);
        return null;
    }

    /**
     * Externalizable method to deserialize message.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
		// Flags come first, then field values in bit order, so writeExternal must emit values in
		// the same order.
		short[] flagsArray = readFlags(input);

		for (int i = 0; i < flagsArray.length; i++)
		{
			short flags = flagsArray[i];
            short reservedPosition = 0;

			// Only the first flags entry holds known bits (operation, method name);
			// reservedPosition moves past them.
			if (i == 0)
			{
                // A missing flag means operation 0, matching writeExternal, which leaves out a
                // zero operation.
                if ((flags & OPERATION_FLAG) != 0)
                    this.operation = ((Number) input.readObject()).intValue();
                else
                    this.operation = CREATE_OPERATION;
                if ((flags & OPERATION_METHOD_FLAG) != 0)
                    this.operationMethodName = (String) input.readObject();
                reservedPosition = 0x02;
			}

			// Higher bits stand for fields this class does not know. Their values are read and
			// dropped for bits reservedPosition through 5 to keep the stream aligned.
			if ((flags >> reservedPosition) != 0)
			{
				for (short j = reservedPosition; j < 6; j++)
				{
					if (((flags >> j) & 0x01) != 0)
					{
						input.readObject();
					}
				}
			}
		}
    }

    /**
     * Externalizable method to serialize the message.
	 *
	 * @param output the ObjectOutputStream instance passed in from serializing.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);
		int flags = 0;
        // Operation 0 (create) is not written; readExternal restores it from the missing flag.
        if (operation != CREATE_OPERATION)
            flags |= OPERATION_FLAG;
        if (operationMethodName != null)
            flags |= OPERATION_METHOD_FLAG;
        // A single flags byte precedes the values.
        output.writeByte(flags);
        if (operation != CREATE_OPERATION)
            output.writeObject(operation);
        if (operationMethodName != null)
            output.writeObject(operationMethodName);
    }
    
    //--------------------------------------------------------------------------
    //
    // Overriden toString methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the String representation of the fields of this message instance, used in the toString method.
     * <P>
     * Subclasses should override this method to return their local fields (and their superclass's fields).
     */
    @Override
    protected String toStringFields(int indentLevel)
    {
        String s = super.toStringFields(indentLevel);
        String sep = getFieldSeparator(indentLevel);
        StringBuilder buf = new StringBuilder(24);
        buf.append(sep);
        buf.append("operation = ");
        buf.append(operationToString(operation));
        buf.append(sep);
        buf.append("method = ");
        buf.append(operationMethodName);
        buf.append(sep);
        buf.append(s);
        return buf.toString();
    }

    /**
     * Codes outside 0..7 give "invalid" instead of throwing.
     */
    public static String operationToString(int operation)
    {
        if (operation >= CREATE_OPERATION && operation < operationNames.length)
            return operationNames[operation];
        else
            return "invalid";
    }

    /**
     * For example, operation 1 gives "Message.Data.fill".
     */
    public String logCategory()
    {
        return LOG_CATEGORY + "." + operationToString(operation);
    }

    public boolean isCreate()
    {
        return operation==CREATE_OPERATION;
    }
}
