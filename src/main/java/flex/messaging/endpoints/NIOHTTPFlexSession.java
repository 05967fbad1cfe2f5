/*
 * A FlexSession for NIO HTTP clients that keeps a list of its in-flight HTTP requests, each paired
 * with the protocol handler carrying it and, once parked, a timeout handle. registerHttpRequest
 * adds a request and subscribes the session to that handler's events. responseSucceeded and
 * responseFailed remove the request again and unsubscribe. protocolHandlerClosed drops the
 * requests of one handler, and invalidate drops them all. In both cases parked requests are
 * collected under the inherited lock and timed out only after the lock is released.
 */
package flex.messaging.endpoints;

import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.MessageBroker;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.log.Log;
import flex.messaging.util.TimeoutAbstractObject;
import flex.messaging.util.UUIDUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NIOHTTPFlexSession extends FlexSession implements HttpProtocolHandlerListener
{
    NIOHTTPFlexSession(NIOHTTPFlexSessionProvider sessionProvider)
    {
        super(sessionProvider);
        
        MessageBroker messageBroker = FlexContext.getMessageBroker();
        // The id comes from the broker bound to the current thread when there is one, and from
        // UUIDUtils otherwise; it is final and set only here.
        id = messageBroker != null ? messageBroker.createUUID() : UUIDUtils.createUUID();
        
        if (Log.isDebug())
            Log.getLogger("Endpoint.FlexSession").debug("FlexSession created with id '" + getId() + "' for a NIO HTTP client session.");  
    }    
    
    //--------------------------------------------------------------------------
    //
    // Private members
    //
    //--------------------------------------------------------------------------    

    private final List<RequestContext> activeRequests = new ArrayList<RequestContext>();
    private final String id;
    /**
     * The provider sets this to true when it creates the session and to false on each later lookup
     * by id; it is read and written only under lock.
     */
    private boolean isNewSession;
    
    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns this FlexSession's id. This value uniquely identifies the FlexSession
     * for a particular client.
     * 
     * @return this FlexSession's id.
     */
    public String getId()
    {
        return id;
    }
    
    /**
     * Indicates whether this session has not yet been seen by the client.
     *  
     * @return <code>true</code> if it's a new session it hasn't been seen by the client.
     */
    public boolean isNew()
    {
        synchronized (lock)
        {
            return isNewSession;
        }
    }
        
    /**
     * Sets whether this session has been seen by the client.
     * 
     * @param value <code>true</code> if it's a new session and has not yet been seen by the client.
     */
    void setNew(boolean value)
    {
        synchronized (lock)
        {
            isNewSession = value;
        }
    }    
    
    /**
     * Returns the last time this object was used in milliseconds.
     * 
     * @return The last time this object was used in milliseconds.
     * @exclude
     */
    public long getLastUse()
    {
        synchronized(lock)
        {
            // While any request is outstanding, each call first refreshes the last-use time, so a
            // session holding a parked request reports itself as just used.
            if (!activeRequests.isEmpty())
                updateLastUse();
        }
        return super.getLastUse();
    }
        
    public void invalidate()
    {
        // A replacement is made only when the invalidated session is the one bound to the current
        // thread, so that thread continues with a fresh session.
        boolean recreate = FlexContext.getFlexSession() == this;
        invalidate(recreate);
    }
    
    /**
     * Invalidate this session. Outstanding requests will be terminated and the session's data
     * cleaned up.
     */
    public void invalidate(boolean recreate)
    {
        super.invalidate();
            
        List<TimeoutAbstractObject> suspendedRequests = null;
        synchronized (lock)
        {
            // The list is emptied under the lock while the handles of parked requests are
            // gathered; requests without a handle are simply dropped.
            if (!activeRequests.isEmpty())
            {
                Iterator<RequestContext> iter = activeRequests.iterator();
                while (iter.hasNext())
                {
                    RequestContext reqContext = iter.next();
                    iter.remove();
                    if (reqContext.suspendHandle != null)
                    {
                        if (suspendedRequests == null)
                            suspendedRequests = new ArrayList<TimeoutAbstractObject>();
                        suspendedRequests.add(reqContext.suspendHandle);
                    }
                }
            }
        }
        // Timeouts run after the lock is released, so handle code never runs while this session's
        // lock is held.
        if (suspendedRequests != null)
        {
            for (TimeoutAbstractObject suspended : suspendedRequests)
            {
                // The scheduled timer is cancelled first, so the handle is not timed out a second
                // time later, and then it is timed out at once.
                suspended.cancelTimeout();
                suspended.timeout();
            }
        }
        
        // Recreate the session related data for this invalidated session.
        if (recreate)
        {
            // The period in milliseconds is cut to whole minutes, which createSession turns back
            // into milliseconds; 1,800,000 ms gives 30, while 90,000 ms gives 1, so a fractional
            // minute is lost.
            int sessionTimeoutPeriod = (int) (getTimeoutPeriod() / 60 / 1000);
            NIOHTTPFlexSession newSession = ((NIOHTTPFlexSessionProvider) getFlexSessionProvider()).createSession(sessionTimeoutPeriod);
            // The new session is bound to the thread, so later code in the same request sees it
            // instead of the invalidated one.
            FlexContext.setThreadLocalSession(newSession);
        }
    }

    public boolean isPushSupported()
    {
        return false;
    }
    
    //--------------------------------------------------------------------------
    //
    // HttpProtocolHandlerListener Implementation
    //
    //--------------------------------------------------------------------------    
    
    /**
     * Perform connection shutdown / cleanup for this session.
     * 
     * @param handler The handler for whom the connection has been closed.
     */
    public void protocolHandlerClosed(HttpProtocolHandler handler)
    {
        List<TimeoutAbstractObject> suspendedRequestsForHandler = null;
        synchronized (lock)
        {
            if (!activeRequests.isEmpty())
            {
                Iterator<RequestContext> iter = activeRequests.iterator();
                while (iter.hasNext())
                {
                    RequestContext reqContext = iter.next();
                    // Only requests carried by the closed handler are removed; requests on other
                    // connections stay active.
                    if (reqContext.handler.equals(handler))
                    {
                        iter.remove();
                        if (reqContext.suspendHandle != null)
                        {
                            if (suspendedRequestsForHandler == null)
                                suspendedRequestsForHandler = new ArrayList<TimeoutAbstractObject>();
                            suspendedRequestsForHandler.add(reqContext.suspendHandle);
                        }
                    }
                }
            }
        }
        if (suspendedRequestsForHandler != null)
        {
            for (TimeoutAbstractObject suspended : suspendedRequestsForHandler)
            {
                suspended.cancelTimeout();
                suspended.timeout();
            }
        }
    }
    
    /**
     * NOOP - not used by this session.
     */
    public void protocolHandlerConnected(HttpProtocolHandler handler)
    {
        // NOOP
    }
    
    /**
     * NOOP - not used by this session.
     */
    public void protocolHandlerConnectionEstablished(HttpProtocolHandler handler)
    {
        // NOOP
    }
    
    public void protocolHandlerConnectionFailed(HttpProtocolHandler handler, Exception reason)
    {
        // NOOP
    }
    
    /**
     * Unregisters the failed request from this session.
     */
    public void responseFailed(HttpProtocolHandler handler, HttpRequest request, Exception reason)
    {
        // A failed response is treated like a successful one: the request is removed and the
        // listener is detached.
        handleRequestCompletion(handler, request);
    }
    
    /**
     * Unregisters the completed request from this session.
     */
    public void responseSucceeded(HttpProtocolHandler handler, HttpRequest request)
    {
        handleRequestCompletion(handler, request);
    }
    
    //--------------------------------------------------------------------------
    //
    // Other Methods
    //
    //--------------------------------------------------------------------------
    
    protected void handleRequestCompletion(HttpProtocolHandler handler, HttpRequest request)
    {
        // Each registerHttpRequest adds this session as a listener once per request, and this call
        // removes it again.
        unregisterHttpRequest(request);
        handler.removeListener(this);
    }
    
    protected void internalInvalidate()
    {
        if (Log.isDebug())
            Log.getLogger("Endpoint.FlexSession").debug("FlexSession with id '" + getId() + "' for a NIO HTTP client session has been invalidated.");
    }
    
    protected void legacyNotifyCreated()
    {
        // The provider calls this after it has stored and registered the session in createSession,
        // so listeners only hear of a session that is already registered.
        super.notifyCreated();
    }
    
    protected void markRequestSuspended(HttpRequest request, TimeoutAbstractObject suspendHandle)
    {
        synchronized (lock)
        {
            // The first context whose request is equal gets the handle; if the request was never
            // registered, nothing is stored, so registerHttpRequest must come first.
            int n = activeRequests.size();
            for (int i = 0; i < n; i++)
            {
                RequestContext requestContext = activeRequests.get(i);
                if (requestContext.request.equals(request))
                {
                    requestContext.suspendHandle = suspendHandle;
                    break;
                }
            }
        }
    }
    
    protected void registerHttpRequest(HttpRequest request, HttpProtocolHandler handler)
    {
        synchronized (lock)
        {
            RequestContext assoc = new RequestContext(request, handler);
            // contains relies on RequestContext.equals, which compares only the request, so
            // registering the same request again, even through another handler, adds no second
            // entry or listener.
            if (!activeRequests.contains(assoc))
            {
               activeRequests.add(assoc);
               handler.addListener(this);
               updateLastUse();    
            }
        }
    }
    
    protected void unregisterHttpRequest(HttpRequest request)
    {
        synchronized (lock)
        {
            int n = activeRequests.size();
            for (int i = 0; i < n; i++)
            {
                // Only the first match is removed; the break also avoids indexing past the list,
                // which has shrunk below n after the removal.
                if (activeRequests.get(i).request.equals(request))
                {
                    activeRequests.remove(i);
                    break;
                }
            }
        }
    }
    
    //--------------------------------------------------------------------------
    //
    // Private Classes
    //
    //--------------------------------------------------------------------------

    private static class RequestContext
    {
        public final HttpRequest request;
        public final HttpProtocolHandler handler;
        /**
         * The handle stays null until markRequestSuspended sets it, and only contexts with a
         * non-null handle are timed out on close or invalidate.
         */
        public TimeoutAbstractObject suspendHandle;
        
        public RequestContext(HttpRequest request, HttpProtocolHandler handler)
        {
            this.request = request;
            this.handler = handler;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof RequestContext))
                return false;
            RequestContext other = (RequestContext) obj;
            // Two contexts are equal when their requests are equal, whatever their handler or
            // handle; hashCode uses the request alone to match.
            return other.request.equals(request);
        }
        
        @Override
        public int hashCode()
        {
            return request.hashCode();
        }
    }
}
