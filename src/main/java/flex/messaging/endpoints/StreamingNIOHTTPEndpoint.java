/*
 * Configures a streaming endpoint over the NIO HTTP base that speaks AMFX, the XML form of AMF. It
 * names the AMFX serializer and deserializer classes, answers with application/xml, and builds the
 * asynchronous filter chain for inbound requests. Each pushed message is written to bytes with
 * AmfxOutput in serializeMessage, which counts pushes on the management control that
 * setupEndpointControl registers.
 */
package flex.messaging.endpoints;

import flex.management.runtime.messaging.endpoints.StreamingNIOHTTPEndpointControl;
import flex.messaging.MessageBroker;
import flex.messaging.endpoints.amf.AsyncAMFFilter;
import flex.messaging.endpoints.amf.AsyncBatchProcessFilter;
import flex.messaging.endpoints.amf.AsyncNIOSessionFilter;
import flex.messaging.endpoints.amf.AsyncSerializationFilter;
import flex.messaging.io.TypeMarshallingContext;
import flex.messaging.io.amfx.AmfxOutput;
import flex.messaging.log.Log;
import flex.messaging.messages.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StreamingNIOHTTPEndpoint extends BaseStreamingNIOHTTPEndpoint
{
    public static final String LOG_CATEGORY = "Endpoint.StreamingNIOHTTP";

    public StreamingNIOHTTPEndpoint()
    {
        // Management defaults to off.
        this(false);
    }

    public StreamingNIOHTTPEndpoint(boolean enableManagement)
    {
        super(enableManagement);
    }

    protected AsyncAMFFilter createAsyncFilterChain()
    {
        List<AsyncAMFFilter> members = new ArrayList<AsyncAMFFilter>();

        // The chain runs serialization first, then the optional session filter, then batch
        // processing; unlike the AMF streaming endpoint it has no legacy login filter.
        members.add(new AsyncSerializationFilter(this,
                                                 getLogCategory(),
                                                 getTypeMarshaller()));
        if (isSessionRewritingEnabled())
            members.add(new AsyncNIOSessionFilter(this));
        members.add(new AsyncBatchProcessFilter(this));

        return AsyncAMFFilter.buildChain(members);
    }

    protected String getLogCategory()
    {
        return LOG_CATEGORY;
    }

    protected String getResponseContentType()
    {
        return "application/xml";
    }

    protected String getDeserializerClassName()
    {
        return "flex.messaging.io.amfx.AmfxMessageDeserializer";
    }

    protected String getSerializerClassName()
    {
        return "flex.messaging.io.amfx.AmfxMessageSerializer";
    }

    /**
     * Instantiates the StreamingNIOHTTPEndpointControl for management.
     *
     * @param broker The MessageBroker the endpoint is associated with.
     */

    protected void setupEndpointControl( MessageBroker broker )
    {
        // Registering the control and keeping it in controller is what lets serializeMessage cast
        // the field to the HTTP control type when the endpoint is managed.
        controller = new StreamingNIOHTTPEndpointControl( this, broker.getControl() );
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

        // The type marshaller lives in a thread-local context; it is installed for the write and
        // reset to null after the bytes are taken.
        TypeMarshallingContext.setTypeMarshaller(getTypeMarshaller());

        AmfxOutput amfxOut = new AmfxOutput(serializationContext);
        // TODO, don't use the ByteArrayOutputStream, create an OuputStream to
        // get the amount of bytes written into to it
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream dataOutStream = new DataOutputStream(outStream);

        amfxOut.setOutputStream(dataOutStream);
        // The output targets a fresh in-memory buffer, so the returned array holds exactly one
        // serialized message.
        amfxOut.writeObject(message);
        dataOutStream.flush();

        byte[] messageBytes = outStream.toByteArray();
        // Pushes are counted only on managed endpoints.
        if (isManaged())
        {
            ((StreamingNIOHTTPEndpointControl)controller).incrementPushCount();
        }

        TypeMarshallingContext.setTypeMarshaller(null);

        return messageBytes;

    }
}
