/*
 * Acts as the head of an asynchronous AMF filter chain. in deserializes the stored HTTP request
 * body into a request ActionMessage and passes the context to the next filter, while out
 * serializes the response ActionMessage into the context's response output. Both install the
 * filter's type marshaller in the thread-local context and clear it afterwards. When reading
 * fails, in calls out and then the endpoint's sendHttpResponse, so the error response goes back
 * without reaching later filters. Text clients and non-binary websockets get their bytes converted
 * to and from UTF-8 text.
 */
package flex.messaging.endpoints.amf;

import flex.messaging.FlexContext;
import flex.messaging.endpoints.BaseNIOHTTPEndpoint;
import flex.messaging.endpoints.websocket.BaseWebSocketNIOHTTPEndpoint;
import flex.messaging.io.MessageDeserializer;
import flex.messaging.io.MessageSerializer;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.io.TypeMarshallingContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.AmfTrace;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.StandInHttpServletRequest;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.messages.MessagePerformanceInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class AsyncSerializationFilter extends AsyncAMFFilter
{
    //Expecting utf-8 byte characters
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * The endpoint is used only to send the HTTP response when deserialization fails.
     */
    private BaseNIOHTTPEndpoint endpoint;
    private Logger logger;
    private TypeMarshaller typeMarshaller;

    public AsyncSerializationFilter(BaseNIOHTTPEndpoint endpoint, String logCategory, TypeMarshaller typeMarshaller)
    {
        this.endpoint = endpoint;
        // A null category falls back to the general endpoint category.
        if (logCategory == null)
             logCategory = "Endpoint.General";
        this.logger = Log.getLogger(logCategory);
        this.typeMarshaller = typeMarshaller;
    }

    @Override
    public void in(ActionContext context) throws IOException
    {
        // The response message is created up front so the failure path always has a message to
        // serialize.
        context.setResponseMessage(new ActionMessage());

        SerializationContext sc = SerializationContext.getSerializationContext();
        // A trace is gathered only when debug logging is on and this logger has a target; it is
        // logged in finally whether or not reading succeeded.
        AmfTrace debugTrace = Log.isDebug() && logger.hasTarget() ?  new AmfTrace() : null;

        boolean success = false;
        try
        {
            // Let's get the posted bytes.
            TypeMarshallingContext.setTypeMarshaller(typeMarshaller);
            MessageDeserializer deserializer = sc.newMessageDeserializer();
            // The current request must be a StandInHttpServletRequest; a failed cast is caught
            // below and handled like any deserialization error.
            StandInHttpServletRequest servletRequest   = (StandInHttpServletRequest) FlexContext.getHttpRequest();
            HttpRequest       request         = servletRequest.getRequest();
            InputStream       input           = new ByteArrayInputStream(request.getBody());
            String contentType = servletRequest.getContentType();
            // A text/plain content type marks a client that sends the AMF bytes as UTF-8 text.
            boolean jsClient = contentType != null && contentType.startsWith("text/plain");
            // If we are receiving binary data over the websocket, assume that we don't need to
            // invoke the binarystring to utf conversion again
            boolean supportsBinaryCommunication = context instanceof BaseWebSocketNIOHTTPEndpoint.AsyncWebSocketActionContext
                && ((BaseWebSocketNIOHTTPEndpoint.AsyncWebSocketActionContext) context).getSupportsBinaryCommunication();
            // Text is decoded back to bytes only when a websocket context has not already agreed
            // on binary frames.
            if (jsClient && !supportsBinaryCommunication)
            {
                // Decode the UTF8 text into bytes...
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Wrap the inputstream
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, UTF8_CHARSET));
                int currentByte = -1;
                // Each decoded character is written as one byte, and ByteArrayOutputStream keeps
                // only its low eight bits; the text 'A' followed by U+0100 becomes the bytes 0x41,
                // 0x00.
                while ((currentByte = reader.read()) != -1)
                {
                    // Strip null bytes from AFX, due to placeholders
                    // such as Undefined
                    if (currentByte == 0x0100)
                    {
                        currentByte = 0x00;
                    }
                    outputStream.write(currentByte);
                }

                // If decoding yields nothing, the original input stream stays in place.
                if (outputStream.size() > 0)
                    input = new ByteArrayInputStream(outputStream.toByteArray());
            }
            deserializer.initialize(sc, input, debugTrace);

            // The request's content length, not the size of any decoded body, is recorded as
            // deserialized bytes and as the performance info message size.
            int reqLen = servletRequest.getContentLength();
            context.setDeserializedBytes(reqLen);

            // Performance info is created only when enabled on the context, and receive time and
            // size are filled in only for the kinds of recording switched on.
            if (context.isMPIenabled())
            {
                MessagePerformanceInfo mpi = new MessagePerformanceInfo();
                mpi.recordMessageSizes = context.isRecordMessageSizes();
                mpi.recordMessageTimes = context.isRecordMessageTimes();
                if (context.isRecordMessageTimes())
                {
                    mpi.receiveTime = System.currentTimeMillis();
                }
                if (context.isRecordMessageSizes())
                {
                    mpi.messageSize = reqLen;
                }
                context.setMPII(mpi);
            }

            // The request message is stored on the context before reading so it is reachable while
            // the deserializer fills it.
            ActionMessage requestMessage = new ActionMessage();
            context.setRequestMessage(requestMessage);
            deserializer.readMessage(requestMessage, context);
            success = true;
        }
        // Special handling for deserialization exceptions
        catch (Throwable t)
        {
            // Any throwable, including a failed cast or runtime error, leaves success false and is
            // turned into an error response on the context.
            SerializationFilter.handleDeserializationException(context, t, logger);
        }
        finally
        {
            TypeMarshallingContext.setTypeMarshaller(null);

            // The response carries the same AMF version as the request that was read.
            context.getResponseMessage().setVersion(context.getVersion());

            if (debugTrace != null)
                logger.debug(debugTrace.toString());

            // On success control moves down the chain after the marshaller has already been
            // cleared; on failure the chain is skipped and the error response is serialized and
            // sent at once.
            if (success)
                next.in(context);
            else
            {
                out(context);
                endpoint.sendHttpResponse((BaseNIOHTTPEndpoint.AsyncActionContext)context);
            }
        }
    }

    @Override
    public void out(ActionContext context)
    {
        // A context whose status is 2 is left untouched: nothing is serialized or stored.
        if (context.getStatus() == 2)
            return;
        ByteArrayOutputStream outBuffer  = new ByteArrayOutputStream();
        ActionMessage         respMesg   = context.getResponseMessage();
        SerializationContext  sc         = SerializationContext.getSerializationContext();
        AmfTrace              debugTrace = Log.isDebug() && logger.hasTarget() ?  new AmfTrace() : null;
        try
        {
            TypeMarshallingContext.setTypeMarshaller(typeMarshaller);
            // serializationOverhead first holds a start timestamp and becomes an elapsed time only
            // when both times and sizes are recorded.
            long serializationOverhead = 0;
            if (context.isRecordMessageTimes())
            {
                context.getMPIO().sendTime = System.currentTimeMillis();
                // Start calculate the overhead for serialization
                if (context.isRecordMessageSizes())
                {
                    serializationOverhead = System.currentTimeMillis();
                }
            }
            MessageSerializer serializer = sc.newMessageSerializer();
            serializer.initialize(sc, outBuffer, debugTrace);
            serializer.writeMessage(respMesg);
            // If we are serializing binary data over the websocket, assume that we don't need to
            // invoke the string to utf conversion
            if (context instanceof BaseWebSocketNIOHTTPEndpoint.AsyncWebSocketActionContext
                && !((BaseWebSocketNIOHTTPEndpoint.AsyncWebSocketActionContext)context).getSupportsBinaryCommunication())
            {
                // Encode as UTF8...
                byte[] outBufferArray = outBuffer.toByteArray();
                // Each serialized byte is passed to the writer as one character and encoded as
                // UTF-8, replacing the buffer with its text form.
                outBuffer  = new ByteArrayOutputStream();
                BufferedWriter writer  = new BufferedWriter(new OutputStreamWriter(outBuffer, UTF8_CHARSET));
                for (int i = 0; i < outBufferArray.length; i++)
                {
                    writer.write(outBufferArray[i]);
                }
                writer.flush();
            }
            // The serialized byte count is taken from the first pass, after any UTF-8 encoding.
            context.setSerializedBytes(outBuffer.size());
            if (context.isRecordMessageSizes())
            {
                try
                {
                    // The first pass's size goes into the outgoing performance info and the
                    // message is then written again so the output carries it; if the first pass
                    // started at 1000 ms and ended at 1015 ms, 15 ms is added to the overhead and
                    // sendTime is reset.
                    context.getMPIO().messageSize = outBuffer.size();
                    if (context.isRecordMessageTimes())
                    {
                        // Calculate actual overhead for serialization and
                        // compensate the send time
                        serializationOverhead = System.currentTimeMillis()
                                - serializationOverhead;
                        context.getMPIO().addToOverhead(serializationOverhead);
                        context.getMPIO().sendTime = System.currentTimeMillis();
                    }

                    // Serialize again with the MPI information.
                    outBuffer = new ByteArrayOutputStream();
                    respMesg = context.getResponseMessage();
                    serializer.initialize(sc, outBuffer, debugTrace);
                    serializer.writeMessage(respMesg);
                }
                catch (Exception e)
                {
                    // MPI problems are logged and otherwise ignored.
                    if (Log.isWarn())
                    {
                        logger.warn("MPI set up error: " + e.toString());
                    }
                }
            }
            // Only a completed serialization reaches this point; on a throwable the response is
            // left to SerializationFilter.handleSerializationException.
            context.setResponseOutput(outBuffer);
        }
        catch (Throwable t)
        {
            SerializationFilter.handleSerializationException(sc, context, t, logger);
        }
        finally
        {
            // The marshaller is cleared and the trace logged whether serialization succeeded or
            // not.
            TypeMarshallingContext.setTypeMarshaller(null);
            if (debugTrace != null)
                logger.debug(debugTrace.toString());
        }
    }

}
