/*
 * Configures a streaming endpoint over the NIO HTTP base for the binary AMF format. It supplies
 * the AMF serializer and deserializer class names, the application/x-amf response type and its log
 * category. It also builds the chain of asynchronous filters that inbound requests pass through.
 * Pushed messages become AMF3 bytes in serializeMessage, which bumps the push count on the
 * management control that setupEndpointControl stores in the shared controller field.
 */
package flex.messaging.endpoints;

import flex.management.runtime.messaging.endpoints.StreamingNIOAMFEndpointControl;
import flex.messaging.MessageBroker;
import flex.messaging.endpoints.amf.AsyncAMFFilter;
import flex.messaging.endpoints.amf.AsyncBatchProcessFilter;
import flex.messaging.endpoints.amf.AsyncLegacyFilter;
import flex.messaging.endpoints.amf.AsyncNIOSessionFilter;
import flex.messaging.endpoints.amf.AsyncSerializationFilter;
import flex.messaging.io.TypeMarshallingContext;
import flex.messaging.io.amf.Amf3Output;
import flex.messaging.log.Log;
import flex.messaging.messages.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StreamingNIOAMFEndpoint extends BaseStreamingNIOHTTPEndpoint
{
    public static final String LOG_CATEGORY = "Endpoint.StreamingNIOAMF";

    public StreamingNIOAMFEndpoint()
    {
        // Management is off by default; the one-argument constructor is where it is turned on.
        this(false);
    }

    public StreamingNIOAMFEndpoint(boolean enableManagement)
    {
        super(enableManagement);
    }

    protected AsyncAMFFilter createAsyncFilterChain()
    {
        List<AsyncAMFFilter> members = new ArrayList<AsyncAMFFilter>();

        // The serialization filter goes first, so every later filter sees an already deserialized
        // ActionMessage; buildChain links the members in list order and returns this head.
        members.add(new AsyncSerializationFilter(this,
                                                 getLogCategory(),
                                                 getTypeMarshaller()));
        // The session filter is in the chain only when session rewriting is enabled.
        if (isSessionRewritingEnabled())
            members.add(new AsyncNIOSessionFilter(this));
        // Unlike the AMFX streaming endpoint, this chain also holds a legacy filter built with the
        // broker's login manager, placed before batch processing.
        members.add(new AsyncLegacyFilter(getMessageBroker().getLoginManager()));
        members.add(new AsyncBatchProcessFilter(this));

        return AsyncAMFFilter.buildChain(members);
    }

    protected String getResponseContentType()
    {
        return "application/x-amf";
    }

    protected String getLogCategory()
    {
        return LOG_CATEGORY;
    }

    protected long getMessageSizeForPerformanceInfo(Message message)
    {
        // Serializes the message into a throwaway in-memory buffer only to count its bytes for
        // performance info.
        Amf3Output amfOut = new Amf3Output(serializationContext);
        //TODO, don't use the ByteArrayOutputStream, create an OuputStream to get the amount
        //of bytes written into to it
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream dataOutStream = new DataOutputStream(outStream);

        amfOut.setOutputStream(dataOutStream);

        try
        {
            amfOut.writeObject(message);
        }
        catch (IOException e)
        {
            // A failed write is only logged; the method still returns the count of bytes written
            // up to the failure, which can be zero.
            if (Log.isWarn())
                log.warn("MPI exception while retrieving the size of the serialized message: " + e.toString());
        }

        return dataOutStream.size();
    }

    protected String getDeserializerClassName()
    {
        return "flex.messaging.io.amf.AmfMessageDeserializer";
    }

    protected String getSerializerClassName()
    {
        return "flex.messaging.io.amf.AmfMessageSerializer";
    }

    /**
     * Instantiates the StreamingNIOAMFEndpointControl for management.
     *
     * @param broker The MessageBroker the endpoint is associated with.
     */

    protected void setupEndpointControl( MessageBroker broker )
    {
        // The control is registered before being stored with setControl, and serializeMessage
        // later casts this same controller field back to the AMF control type.
        controller = new StreamingNIOAMFEndpointControl( this, broker.getControl() );
        controller.register();
        setControl( controller );
    }

    /**
     * Serializes the messages into byte arrays.
     */
    protected byte[] serializeMessage(Message message) throws IOException
    {
        if (Log.isDebug())
            log.debug("Endpoint with id '" + getId() + "' is streaming message: " + message);

        // The endpoint's type marshaller is placed in the thread-local marshalling context for the
        // write and set back to null once the bytes have been taken.
        TypeMarshallingContext.setTypeMarshaller(getTypeMarshaller());

        Amf3Output amfOut = new Amf3Output(serializationContext);
        // TODO, don't use the ByteArrayOutputStream, create an OuputStream to
        // get the amount of bytes written into to it
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream dataOutStream = new DataOutputStream(outStream);

        amfOut.setOutputStream(dataOutStream);
        amfOut.writeObject(message);
        // Flushing before toByteArray makes sure no written bytes are still held by the data
        // stream.
        dataOutStream.flush();

        byte[] messageBytes = outStream.toByteArray();
        // The push count grows only on managed endpoints, once per serialized message.
        if (isManaged())
        {
            ((StreamingNIOAMFEndpointControl)controller).incrementPushCount();
        }

        TypeMarshallingContext.setTypeMarshaller(null);

        return messageBytes;

    }
}
