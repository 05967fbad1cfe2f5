/*
 * Adapts the base WebSocket NIO HTTP endpoint to AMF by naming its log category and content type,
 * choosing the AMF serializer and deserializer classes by name, and registering a management
 * control; the secure subclass changes only isSecure.
 */
package flex.messaging.endpoints.websocket;

import flex.management.runtime.messaging.endpoints.websocket.amf.WebSocketNIOAMFEndpointControl;
import flex.messaging.MessageBroker;
import flex.messaging.io.amf.AmfMessageDeserializer;
import flex.messaging.io.amf.AmfMessageSerializer;

/**
 * Non-blocking IO, WebSocket AMF Endpoint implementation.
 */
public class WebSocketNIOAMFEndpoint extends BaseWebSocketNIOHTTPEndpoint
{
    @Override
    protected String getLogCategory()
    {
        return "Endpoint.WebSocketNIOAMF";
    }

    @Override
    protected String getResponseContentType()
    {
        return "application/x-amf";
    }

    protected String getDeserializerClassName()
    {
        return AmfMessageDeserializer.class.getName();
    }

    protected String getSerializerClassName()
    {
        return AmfMessageSerializer.class.getName();
    }

    @Override
    protected void setupEndpointControl(MessageBroker broker)
    {
        // The control wraps this endpoint under the broker's control, is registered, then
        // attached.
        controller = new WebSocketNIOAMFEndpointControl(this, broker.getControl());
        controller.register();
        setControl(controller);
    }
}
