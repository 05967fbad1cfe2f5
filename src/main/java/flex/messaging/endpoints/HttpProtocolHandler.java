/*
 * Serves HTTP over a socket connection. doRead feeds bytes into the parser, and
 * parseAndProcessRequest takes one complete request at a time and routes it by path to a
 * BaseNIOHTTPEndpoint, to the cross-domain policy handler in HttpProtocolSettings, or to a 404.
 * Responses return through the inner DefaultHttpResponseHandler: writeRequested stores
 * currentResponse and asks the connection for a write, doWrite streams it, and completed notifies
 * listeners and parses the next buffered request. The processingRequest flag, guarded by the
 * parser's monitor, keeps at most one request in flight per connection. An HttpException sends its
 * status code and then closes the connection.
 */
package flex.messaging.endpoints;

import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.MessageException;
import flex.messaging.io.http.HttpException;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpRequestParser;
import flex.messaging.io.http.HttpResponse;
import flex.messaging.io.http.HttpResponseHandler;
import flex.messaging.io.http.StandInHttpServletRequest;
import flex.messaging.log.Log;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.ProtocolHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Class that implements <code>ProtocolHandler</code> for communicating with clients via Http.
 * Parsed requests are dispatched to the matching NIO HTTP endpoint, or answered with the
 * cross domain policy file or a 404.
 */
public class HttpProtocolHandler extends ProtocolHandler<HttpProtocolHandler, HttpProtocolHandlerListener>
{
    
    /**
     * This name is matched anywhere in the request path with contains, before the exact path check
     * in HttpProtocolSettings.
     */
    protected static final String CROSS_DOMAIN_POLICY_FILENAME = "crossdomain.xml";
    
    protected static final String FOR_CONN = " for Connection '";
    
    protected static final String SHORT_LOGGING_NAME = "HttpProtocolHandler";
    
    /**
     * Set by writeRequested and cleared by completed. A null value means doWrite has no HTTP
     * response to emit.
     */
    protected volatile HttpResponse currentResponse;
    
    protected final MessageBroker broker;
    protected final HttpProtocolSettings httpProtocolSettings;
    protected String logCategory;
    
    /**
     * True from the moment a request is taken for processing until its response completes. It is
     * read and written only while holding the parser's monitor.
     */
    protected boolean processingRequest;
    /**
     * The parser doubles as the lock object for processingRequest and for all parser access.
     */
    protected HttpRequestParser parser;
    
    protected HttpResponseHandler responseHandler;
    protected String shortClassNameForLogging;
    
    
    /**
     * Creates a new <code>HttpProtocolHandler</code>.
     * 
     * @param connection The underlying Connection for the handler.
     * @param broker The MessageBroker that this handler will use for Endpoint lookups.
     * @param httpProtocolSettings The protocol settings containing configuration parameters for this handler.
     */
    public HttpProtocolHandler(Connection connection, MessageBroker broker, HttpProtocolSettings httpProtocolSettings)
    {
        super(connection);
        this.broker = broker;
        this.httpProtocolSettings = httpProtocolSettings;
        responseHandler = new DefaultHttpResponseHandler();
        // Size limits come from the settings. The same responseHandler is given to the parser, so
        // writes on responses to parsed requests come back to this handler.
        parser = new HttpRequestParser(httpProtocolSettings.getMaxRequestLineSize(),
                                       httpProtocolSettings.getMaxRequestBodySize(),
                                       responseHandler,
                                       connection.getLocalSocketAddress(),
                                       null);
        logCategory = "Protocol.HTTP";
        shortClassNameForLogging =  SHORT_LOGGING_NAME;
    }
    
    /**
     * @return whether the underlying connection has closed.
     */
    public boolean isClosed()
    {
        return connection.isClosed();
    }
    
    @Override
    public void closed()
    {
        if (Log.isDebug())
            Log.getLogger(logCategory).debug(shortClassNameForLogging + FOR_CONN + connection.getId() + "' closed.");
        super.closed();
    }
    
    @Override
    public void connected()
    {
        if (Log.isDebug())
            Log.getLogger(logCategory).debug(shortClassNameForLogging + FOR_CONN + connection.getId() + "' connected and initialized.");
        super.connected();
    }
    
    /**
     * Adds the incoming bytes to the parser and processes any complete request.
     * 
     * @param input The buffer containing the data read from the connection.
     */
    @Override
    public void doRead(ByteBuffer input)
    {
        // Adding bytes under the parser lock keeps it from overlapping a parse running in
        // parseAndProcessRequest.
        synchronized (parser)
        {
            if (Log.isDebug())
                Log.getLogger(logCategory).debug(shortClassNameForLogging + FOR_CONN + connection.getId() + "' adding " +
                                                 input.remaining() + " incoming bytes to its parser.");
            parser.addRequestBytes(input);    
        }
        // This runs outside the lock and returns at once if a request is already in flight. In
        // that case the new bytes stay buffered until completed() parses again.
        parseAndProcessRequest();
    }
    
    /**
     * Writes the current response through the <code>HttpResponseHandler</code>, or defers to the
     * superclass when there is no current response.
     */
    @Override
    public void doWrite(ByteBuffer output)
    {
        try
        {
            if (currentResponse != null)
            {
                // False means the output buffer filled before the response was fully written, so
                // another write is requested and doWrite will be called again.
                boolean doneWriting = responseHandler.doWrite(currentResponse, output);
                if (!doneWriting)
                {
                    if (Log.isDebug())
                        Log.getLogger(logCategory).debug(shortClassNameForLogging + FOR_CONN + connection.getId() +
                            "' wrote response bytes but has not completed response. Requesting another write.");
                    connection.requestWrite();
                }    
            }
            else
            {
                super.doWrite(output);
            }
        }
        catch (RuntimeException re)
        {
            // The volatile field is read once so that the null check and the listener calls use
            // the same response.
            HttpResponse response = currentResponse;
            if (response != null && !listeners.isEmpty())
            {
                for (HttpProtocolHandlerListener listener : listeners)
                {
                    listener.responseFailed(this, response.getRequest(), re);
                }
            }    
            // Listeners are told about the failure before the exception is rethrown to the caller.
            throw re;
        }
    }
    
    
    @Override
    protected HttpProtocolHandler getThis()
    {
        // Supplies the concrete type for the self-typed generic superclass.
        return this;    
    }
    
    /**
     * Handles HttpExceptions encountered during request processing by sending the
     * exception's Http status code to the client and closing the connection.
     * 
     * @param request The <code>HttpRequest</code> being processed at the time of the exception.
     * @param e The <code>HttpException</code> encountered.
     */
    public void handleHttpException(HttpRequest request, HttpException e)
    {
        if (Log.isDebug())
            Log.getLogger(logCategory).debug(shortClassNameForLogging + FOR_CONN + connection.getId() +
                "' handling an HttpException. Sending an Http status code " + e.getHttpStatusCode() +
                " to the client and closing the connection.");
        // The request is null when the parser itself threw. In that case no status can be sent,
        // and the connection is simply closed.
        if (request != null)
        {
            HttpResponse response = request.getResponse();
            response.setStatusCode(e.getHttpStatusCode());
            try 
            {
                // Flushing writes the status response. An IOException is ignored because shutdown
                // follows regardless.
                response.flush();
            } 
            catch (IOException ignore) 
            {
                // Ignore.  Channel will be closed anyway.
            }
        }
        // This closes gracefully, after pending data such as the status response has been written.
        shutdown();
    }
    
    /**
     * Closes the connection once all pending data has been written.
     */
    public void shutdown()
    {
        if (Log.isDebug())
            Log.getLogger(logCategory).debug(shortClassNameForLogging + FOR_CONN + connection.getId() +
                "' is shutting down and requesting that the underlying connection close once any pending data has been written.");
        connection.close();    
    }
    
    /**
     * Closes the connection.
     */
    public void shutdownImmediate()
    {
        if (Log.isDebug())
            Log.getLogger(logCategory).debug(shortClassNameForLogging + FOR_CONN + connection.getId() +
                "' is shutting down and closing the underlying connection immediately.");
        connection.closeImmediate();    
    }
    
    /**
     * This is a nop for this handler.
     */
    @Override
    public void writeComplete()
    {
        // nop
    }
    
    /**
     * Processes a parsed HTTP request.
     * 
     * @param request A complete HTTP request ready for further processing.
     * @throws HttpException if a 404 needs to be returned for an undefined resource.
     */
    protected void processRequest(HttpRequest request) throws HttpException
    {
        if (Log.isDebug())
            Log.getLogger(logCategory).debug(shortClassNameForLogging + FOR_CONN + connection.getId() +
                "' has parsed a complete Http request (request " + request.getSequenceId() +
                " for this connection) and will dispatch it to an endpoint for further processing.");

        if (connection.isSecure())
            request.setSecure(true);        
        boolean return404 = false;
        Endpoint endpoint = null;
        String requestURI = request.getRequestURI();
        try
        {
            // Strip the scheme and host of absolute URIs as well as any query
            // params, so that only the path is used for the endpoint lookup.
            int index = requestURI.indexOf("://");
            
            if (index != -1 && !requestURI.startsWith("/"))
            {
                index = requestURI.indexOf('/', index + 3);
                if (index != -1)
                {
                    requestURI = requestURI.substring(index);
                }
            }
            index = requestURI.indexOf('?');
            if (index != -1)
            {
                requestURI = requestURI.substring(0, index);
            }
            // also handle SessionIDs added to the url
            index = requestURI.indexOf(';');
            if (index != -1)
            {
                requestURI = requestURI.substring(0, index);
            }

            // A MessageException from the lookup marks a 404, but a cross-domain path can still
            // override it below.
            endpoint = broker.getEndpoint(requestURI, "");
        }
        catch (MessageException e)
        {
            return404 = true;
        }
        // Only NIO HTTP endpoints are serviced here. Any other endpoint type falls through to the
        // cross-domain or 404 branches.
        if (endpoint != null && endpoint instanceof BaseNIOHTTPEndpoint)
        {
            try
            {
                // The request is exposed through FlexContext's thread-local while the endpoint
                // runs. The finally block clears it so that later work on this thread does not see
                // it.
                FlexContext.setThreadLocalHttpRequest(new StandInHttpServletRequest(request));
                ((BaseNIOHTTPEndpoint) endpoint).serviceHttpRequest(request, this);
            }
            finally
            {
                FlexContext.setThreadLocalHttpRequest(null);
            }
        }
        else if (requestURI.contains(CROSS_DOMAIN_POLICY_FILENAME))
        {
            // This resets the flag a failed lookup may have set, because HttpProtocolSettings
            // answers this path itself, including with its own 404 when the path does not equal
            // the configured cross-domain path.
            return404 = false;
            httpProtocolSettings.handleCrossDomainRequest(requestURI, request, this, broker);
        }
        else
        {
            return404 = true;
        }
        if (return404)
        {
            if (Log.isInfo())
                Log.getLogger(logCategory).debug(shortClassNameForLogging + FOR_CONN + connection.getId() +
                    "' received a request for an undefined resource: " + request.getRequestURI() + ". Returning 404.");
            // Caught in parseAndProcessRequest, which sends the 404 through handleHttpException
            // and then closes the connection.
            throw new HttpException(404);
        }
    }
    
    private void parseAndProcessRequest()
    {
        HttpRequest request;
        synchronized (parser)
        {
            // A request is already in flight, so this returns; any buffered bytes are parsed later
            // from completed().
            if (processingRequest)
                return;
            processingRequest = true;
            request = null;
        }   
        try
        {
            synchronized (parser) 
            {
                // parse returns null while the buffered bytes do not yet form a complete request.
                request = parser.parse();
            }
            if (request != null)
            {
                request.setRemoteSocketAddress((InetSocketAddress)connection.getRemoteSocketAddress());
                processRequest(request);
            }
            else
            {
                synchronized (parser)
                {
                    // The flag is cleared only when nothing was parsed. After a request is
                    // processed, it stays set until the response's completed() callback.
                    processingRequest = false; 
                }
            }    
        }
        catch (HttpException e)
        {
            // request is still null here if parse threw, so handleHttpException skips the status
            // and only closes.
            handleHttpException(request, e);        
        }
        catch (RuntimeException re)
        {
            if (request != null && !listeners.isEmpty())
            {
                for (HttpProtocolHandlerListener listener : listeners)
                {
                    listener.responseFailed(this, request, re);
                }
            }    
            throw re;
        }
        
    }
    
    /**
     * Bridges response events from HttpResponse objects back to this handler's connection,
     * listeners and request flag.
     */
    class DefaultHttpResponseHandler extends HttpResponseHandler
    {
        @Override
        public void writeRequested(HttpResponse response) throws IOException
        {
            // Stored first so that the doWrite triggered by requestWrite finds the response. On a
            // closed connection, listeners are told and an IOException is thrown instead.
            currentResponse = response;
            if (isClosed())
            {
                IOException ioe =   new IOException(shortClassNameForLogging + " is closed.");
                if (!listeners.isEmpty())
                {
                    for (HttpProtocolHandlerListener listener : listeners)
                    {
                        listener.responseFailed(HttpProtocolHandler.this, response.getRequest(), ioe);
                    }
                }    
                throw ioe;
            }
            connection.requestWrite();
        }
        
        @Override
        public void completed(HttpResponse response)
        {
            if (Log.isDebug())
                Log.getLogger(logCategory).debug(shortClassNameForLogging + FOR_CONN + connection.getId() +
                    "' has finished writing an Http response (response " + response.getSequenceId() +
                    " for this connection).");
            if (!listeners.isEmpty())
            {
                for (HttpProtocolHandlerListener listener : listeners)
                {
                    listener.responseSucceeded(HttpProtocolHandler.this, response.getRequest());
                }
            }    
            // The response is cleared before the flag so that doWrite falls back to the
            // superclass, and then the next request may start.
            currentResponse = null;
            synchronized (parser)
            {
                processingRequest = false;
            }
            // This picks up a pipelined request whose bytes already arrived, because doRead will
            // not run again for data already received.
            parseAndProcessRequest();    
        }
    }
    
}
