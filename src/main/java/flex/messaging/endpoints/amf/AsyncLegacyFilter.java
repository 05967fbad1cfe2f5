package flex.messaging.endpoints.amf;

import flex.messaging.io.RecoverableSerializationException;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.MessageBody;
import flex.messaging.io.amf.MessageHeader;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.RemotingMessage;
import flex.messaging.security.LoginManager;
import flex.messaging.util.UUIDUtils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Lets clients that send plain AMF remoting calls instead of Flex messages (legacy clients) use an
 * NIO AMF endpoint. A request body whose data is not a single Flex message is turned into a
 * <code>RemotingMessage</code> to the destination and operation named by the body's target URI
 * ("destination.operation"), with the call's arguments as its body. Credentials sent in a
 * "Credentials" AMF header, or in the headers of an "Envelope" wrapped call, log the caller in.
 * On the way out, the replies to those bodies are unwrapped: a result is sent as the message
 * body, an error as an object with message, code, details and rootCause.
 */
public class AsyncLegacyFilter extends AsyncAMFFilter
{
    private static final String LEGACY_ENVELOPE_FLAG_KEY = "_flag";
    private static final String LEGACY_ENVELOPE_FLAG_VALUE = "Envelope";
    private static final String LEGACY_SECURITY_HEADER_NAME = "Credentials";
    private static final String LEGACY_SECURITY_PRINCIPAL = "userid";
    private static final String LEGACY_SECURITY_CREDENTIALS = "password";

    private final LoginManager loginManager;

    /**
     * The legacy bodies of the batches in progress, by action context. The map is weak so that a
     * batch whose connection went away without a response leaves nothing behind.
     */
    private final Map<ActionContext, boolean[]> legacyBodies =
        Collections.synchronizedMap(new WeakHashMap<ActionContext, boolean[]>());

    /**
     * Constructs the filter.
     *
     * @param loginManager The login manager that checks legacy credentials.
     */
    public AsyncLegacyFilter(LoginManager loginManager)
    {
        this.loginManager = loginManager;
    }

    /**
     * Wraps the data of every body in a list holding a Flex message, turning legacy calls into
     * remoting messages, then passes the batch on.
     *
     * @param context The context of the request batch.
     */
    @Override
    public void in(ActionContext context) throws IOException
    {
        ActionMessage request = context.getRequestMessage();
        int n = request.getBodyCount();
        boolean[] legacy = new boolean[n];
        boolean anyLegacy = false;
        boolean packetLoginDone = false;
        for (int i = 0; i < n; i++)
        {
            MessageBody body = request.getBody(i);
            if (body.getData() instanceof RecoverableSerializationException)
                continue;
            List<Object> params = toList(body.getData());
            if (params.size() == 1 && params.get(0) instanceof Message)
            {
                body.setData(params);
                continue;
            }

            legacy[i] = true;
            anyLegacy = true;
            if (!packetLoginDone)
            {
                packetCredentials(request.getHeaders());
                packetLoginDone = true;
            }
            body.setData(legacyRequest(body, params));
        }

        if (anyLegacy)
        {
            context.setLegacy(true);
            legacyBodies.put(context, legacy);
        }
        next.in(context);
    }

    /**
     * Unwraps the replies to legacy bodies, then runs the outbound pass of the earlier filters.
     *
     * @param context The context of the answered batch.
     */
    @Override
    public void out(ActionContext context)
    {
        boolean[] legacy = legacyBodies.remove(context);
        if (legacy != null)
        {
            ActionMessage response = context.getResponseMessage();
            int n = Math.min(legacy.length, response.getBodyCount());
            for (int i = 0; i < n; i++)
            {
                if (!legacy[i])
                    continue;
                MessageBody body = response.getBody(i);
                Object data = body.getData();
                if (data instanceof ErrorMessage)
                {
                    ErrorMessage error = (ErrorMessage)data;
                    ASObject fault = new ASObject();
                    fault.put("message", error.faultString);
                    fault.put("code", error.faultCode);
                    fault.put("details", error.faultDetail);
                    fault.put("rootCause", error.rootCause);
                    body.setData(fault);
                }
                else if (data instanceof Message)
                {
                    body.setData(((Message)data).getBody());
                }
            }
        }
        if (prev != null)
            prev.out(context);
    }

    private static List<Object> toList(Object data)
    {
        List<Object> list = new ArrayList<Object>();
        if (data != null && data.getClass().isArray())
        {
            for (int i = 0, n = Array.getLength(data); i < n; i++)
                list.add(Array.get(data, i));
        }
        else if (data instanceof List)
        {
            list.addAll((List<?>)data);
        }
        else
        {
            list.add(data);
        }
        return list;
    }

    /**
     * Builds the remoting message of a legacy call, reading the headers and credentials of an
     * "Envelope" wrapped call.
     */
    private List<Object> legacyRequest(MessageBody body, List<Object> params)
    {
        Map<String, Object> headers = new HashMap<String, Object>();
        Object callParams = params;
        if (params.size() == 1 && params.get(0) instanceof ASObject && isEnvelope((ASObject)params.get(0)))
        {
            ASObject envelope = (ASObject)params.get(0);
            callParams = envelope.get("data");
            Object envelopeHeaders = envelope.get("headers");
            if (envelopeHeaders instanceof List)
            {
                readEnvelopeHeaders((List<?>)envelopeHeaders, headers);
                envelopeCredentials(headers);
            }
        }

        RemotingMessage message = new RemotingMessage();
        message.setMessageId(UUIDUtils.createUUID());
        message.setBody(callParams);
        message.setHeaders(headers);
        String target = body.getTargetURI();
        if (target != null)
        {
            int dot = target.lastIndexOf('.');
            if (dot > 0)
            {
                message.setDestination(target.substring(0, dot));
                if (target.length() > dot + 1)
                    message.setOperation(target.substring(dot + 1));
            }
            else
            {
                message.setOperation(target);
            }
        }

        List<Object> wrapped = new ArrayList<Object>(1);
        wrapped.add(message);
        return wrapped;
    }

    private boolean isEnvelope(ASObject data)
    {
        Object flag = data.get(LEGACY_ENVELOPE_FLAG_KEY);
        return flag instanceof String && ((String)flag).equalsIgnoreCase(LEGACY_ENVELOPE_FLAG_VALUE);
    }

    /**
     * Envelope headers are [name, mustUnderstand, value] triples.
     */
    private void readEnvelopeHeaders(List<?> envelopeHeaders, Map<String, Object> headers)
    {
        for (Object item : envelopeHeaders)
        {
            if (item instanceof List)
            {
                List<?> header = (List<?>)item;
                if (header.size() == 3 && header.get(0) instanceof String)
                    headers.put((String)header.get(0), header.get(2));
            }
        }
    }

    private void envelopeCredentials(Map<String, Object> headers)
    {
        Object credentials = headers.get(LEGACY_SECURITY_HEADER_NAME);
        if (credentials instanceof ASObject)
        {
            ASObject values = (ASObject)credentials;
            String user = (String)values.get(LEGACY_SECURITY_PRINCIPAL);
            Object password = values.get(LEGACY_SECURITY_CREDENTIALS);
            loginManager.login(user, password == null ? null : password.toString());
            headers.remove(LEGACY_SECURITY_HEADER_NAME);
        }
    }

    private void packetCredentials(List<?> packetHeaders)
    {
        for (Object item : packetHeaders)
        {
            MessageHeader header = (MessageHeader)item;
            if (LEGACY_SECURITY_HEADER_NAME.equals(header.getName()) && header.getData() instanceof Map)
            {
                Map<?, ?> values = (Map<?, ?>)header.getData();
                Object user = values.get(LEGACY_SECURITY_PRINCIPAL);
                Object password = values.get(LEGACY_SECURITY_CREDENTIALS);
                loginManager.login(user == null ? null : user.toString(), password == null ? null : password.toString());
            }
        }
    }
}
