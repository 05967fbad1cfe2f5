package flex.data;

import flex.data.messages.DataMessage;
import flex.messaging.TestServer;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;
import flex.messaging.validators.ClassDeserializationValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * An AMF client of the web app for the assembler and managed remoting tests: one FlexClient (DSId
 * kept from the first reply) and one message client id; server errors come back as the
 * ErrorMessage instead of an exception.
 */
public final class AssemblersClient implements AutoCloseable
{
    private final AMFConnection amf = new AMFConnection();
    private final String clientId = UUIDUtils.createUUID();
    private final SerializationContext context = new SerializationContext();
    private String dsId;

    /**
     * Starts the web app if needed, connects to the AMF channel at the given path and pings it
     * for a FlexClient id.
     */
    public AssemblersClient(String path) throws Exception
    {
        TestServer.start();
        ClassDeserializationValidator validator = new ClassDeserializationValidator();
        validator.addAllowClassPattern("flex\\.(messaging|data)\\..*");
        validator.addAllowClassPattern("samples\\.data\\..*");
        context.setDeserializationValidator(validator);
        amf.connect("http://localhost:" + TestServer.PORT + path, context);
        send(new CommandMessage(CommandMessage.CLIENT_PING_OPERATION));
    }

    /**
     * Sends a message; returns the reply, or the ErrorMessage the server answered with.
     */
    public Object send(Message m) throws Exception
    {
        m.setMessageId(UUIDUtils.createUUID());
        if (m.getClientId() == null && !(m instanceof CommandMessage))
            m.setClientId(clientId);
        m.setHeader("DSId", dsId != null ? dsId : "nil");
        Object reply;
        try
        {
            // The reply is read on this thread, whose context decides which classes it may create.
            SerializationContext.setSerializationContext(context);
            reply = amf.call(null, m);
        }
        catch (ServerStatusException e)
        {
            reply = e.getData();
        }
        if (dsId == null && reply instanceof Message && ((Message)reply).getHeader("DSId") != null)
            dsId = (String)((Message)reply).getHeader("DSId");
        return reply;
    }

    /**
     * A data message to a destination of the data-service.
     */
    public static DataMessage data(String destination, int operation, Object body)
    {
        DataMessage m = new DataMessage();
        m.setDestination(destination);
        m.setOperation(operation);
        m.setBody(body);
        return m;
    }

    /**
     * The items of a reply body that is an array or a collection, unwrapped when they are maps
     * wrapped in a property proxy.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> items(Object reply)
    {
        Object body = reply instanceof Message ? ((Message)reply).getBody() : reply;
        if (body instanceof Object[])
            return new ArrayList<Object>(Arrays.asList((Object[])body));
        if (body instanceof Collection)
            return new ArrayList<Object>((Collection<Object>)body);
        throw new AssertionError("no items in " + reply);
    }

    /**
     * The value of a property of an item that arrived as a map.
     */
    public static Object prop(Object item, String name)
    {
        if (item instanceof Map)
            return ((Map<?, ?>)item).get(name);
        return PropertyProxyRegistry.getProxy(item).getValue(item, name);
    }

    @Override
    public void close()
    {
        amf.close();
    }
}
