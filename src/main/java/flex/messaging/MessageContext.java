/*
 * Carries one request/reply exchange through a MessageHandler, holding the request, reply,
 * endpoint, current handler and an optional attribute map. doIn and doOut call the handler's in or
 * out and send any Throwable to the inbound or outbound error handler. The default inbound handler
 * turns the failure into an error reply and then runs the handler's out. The default outbound
 * handler does the same, chains any earlier error reply, and passes failures of its own recovery
 * to handleFatalError. Set the request before the reply, because setReplyMessage links the reply
 * to the request only at the moment it is set.
 */
package flex.messaging;

import flex.messaging.endpoints.BaseSocketServerEndpoint;
import flex.messaging.log.Log;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageContext
{
    //--------------------------------------------------------------------------
    //
    // Private Consts
    //
    //--------------------------------------------------------------------------

    private static final int ERRMSG_UNHANDLED = 10000;
    /**
     * Log prefixes used when a caller passes no prefix; the fatal one is used only when outbound
     * error handling itself throws.
     */
    private static final String DEFAULT_LOG_MESSAGE_INBOUND_ERROR = "Error processing an inbound message: ";
    private static final String DEFAULT_LOG_MESSAGE_OUTBOUND_ERROR = "Error processing an outbound message: ";
    private static final String DEFAULT_LOG_MESSAGE_FATAL_OUTBOUND_ERROR =
        "Fatal error processing an outbound message. Aborting further outbound processing: ";

    /**
     * Stays null until the first non-null setAttribute, so callers can get null from the getters
     * instead of an empty result.
     */
    private Map<String,Object> attributes;
    private BaseSocketServerEndpoint endpoint;
    /**
     * doIn and doOut call the matching handler inside their catch blocks, so neither handler may
     * be null when those methods run.
     */
    private MessageContextErrorHandler inErrorHandler;
    /**
     * Has no setter; only doIn and doOut record it, and each keeps the last handler passed in.
     */
    private MessageHandler messageHandler;
    private MessageContextErrorHandler outErrorHandler;
    private Message requestMessage;
    private AsyncMessage replyMessage;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    public MessageContext()
    {
        // Both defaults are inner classes tied to this context, so they read and replace this
        // context's request and reply.
        inErrorHandler = new DefaultInErrorHandler();
        outErrorHandler = new DefaultOutErrorHandler();
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    public BaseSocketServerEndpoint getEndpoint()
    {
        return endpoint;
    }

    public void setEndpoint(BaseSocketServerEndpoint endpoint)
    {
        this.endpoint = endpoint;
    }

    public MessageContextErrorHandler getInErrorHandler()
    {
        return inErrorHandler;
    }

    public void setInErrorHandler(MessageContextErrorHandler inErrorHandler)
    {
        this.inErrorHandler = inErrorHandler;
    }

    public MessageHandler getMessageHandler()
    {
        return messageHandler;
    }

    public MessageContextErrorHandler getOutErrorHandler()
    {
        return outErrorHandler;
    }

    public void setOutErrorHandler(MessageContextErrorHandler outErrorHandler)
    {
        this.outErrorHandler = outErrorHandler;
    }

    public Message getRequestMessage()
    {
        return requestMessage;
    }

    public void setRequestMessage(Message requestMessage)
    {
        this.requestMessage = requestMessage;
    }

    public AsyncMessage getReplyMessage()
    {
        return replyMessage;
    }

    public void setReplyMessage(AsyncMessage value)
    {
        replyMessage = value;
        // The link is copied only once, here: if the request is set afterwards, the reply is never
        // linked. For example, a request with id "m1" gives a reply whose correlation id is "m1".
        if (replyMessage != null && requestMessage != null)
        {
            replyMessage.setClientId(requestMessage.getClientId());
            replyMessage.setCorrelationId(requestMessage.getMessageId());
            replyMessage.setDestination(requestMessage.getDestination());
        }
    }

    public void doIn(MessageHandler messageHandler)
    {
        try
        {
            // Recorded before the call, so it stays current even when in() throws partway through.
            this.messageHandler = messageHandler;
            messageHandler.in(this);
        }
        catch (Throwable t)
        {
            // Catches Errors as well as exceptions and hands over the same handler so the error
            // handler can run its out.
            inErrorHandler.handleError(t, messageHandler, this);
        }
    }

    public void doOut(MessageHandler messageHandler)
    {
        try
        {
            this.messageHandler = messageHandler;
            messageHandler.out(this);
        }
        catch (Throwable t)
        {
            // The default outbound handler runs out() again with an error reply.
            outErrorHandler.handleError(t, messageHandler, this);
        }
    }

    public Object getAttribute(String name)
    {
        return attributes == null ? null : attributes.get(name);
    }

    public List<String> getAttributeNames()
    {
        // Returns a new list, so changing it does not touch the map. Returns null if no attribute
        // was ever set, but an empty list once every attribute has been removed.
        return attributes == null ? null : new ArrayList<String>(attributes.keySet());
    }

    public void setAttribute(String name, Object value)
    {
        // A null value means removal, so the map never holds null and getAttribute returning null
        // always means the attribute is absent.
        if (value == null)
        {
            removeAttribute(name);
            return;
        }
        if (attributes == null)
            attributes = new HashMap<String,Object>();
        attributes.put(name, value);
    }

    public void removeAttribute(String name)
    {
        if (attributes != null)
            attributes.remove(name);
    }

    //--------------------------------------------------------------------------
    //
    // Protected methods
    //
    //--------------------------------------------------------------------------

    protected void handleFatalError(Throwable t)
    {
        // Subclasses may override.
    }

    //--------------------------------------------------------------------------
    //
    // Inner Classes
    //
    //--------------------------------------------------------------------------

    public class DefaultInErrorHandler implements MessageContextErrorHandler
    {
        public void handleError(Throwable t, MessageHandler messageHandler, MessageContext messageContext)
        {
            // A null prefix selects the default inbound log prefix.
            handleError(t, messageHandler, messageContext, null);
        }

        public void handleError(Throwable t, MessageHandler messageHandler, MessageContext messageContext, String prefix)
        {
            MessageException me = null;
            // A MessageException is used as is; any other Throwable is wrapped, with its own
            // message as the format argument and itself as the root cause.
            if (t instanceof MessageException)
                me = (MessageException)t;
            else
            {
                me = new MessageException();
                me.setMessage(ERRMSG_UNHANDLED, new Object[]{t.getMessage()});
                me.setRootCause(t);
            }
            me.logAtHingePoint(getRequestMessage(), null, prefix != null ? prefix : DEFAULT_LOG_MESSAGE_INBOUND_ERROR);
            // The error reply replaces any reply the handler already set.
            setReplyMessage(me.createErrorMessage());
            // Calls out directly, not through doOut, so an exception here goes to the caller of
            // doIn and not to the outbound handler.
            messageHandler.out(messageContext);
        }
    }

    public class DefaultOutErrorHandler implements MessageContextErrorHandler
    {
        public void handleError(Throwable t, MessageHandler messageHandler, MessageContext messageContext)
        {
            handleError(t, messageHandler, messageContext, null);
        }

        public void handleError(Throwable t, MessageHandler messageHandler, MessageContext messageContext, String prefix)
        {
            try
            {
                MessageException me = null;
                if (t instanceof MessageException)
                    me = (MessageException) t;
                else
                {
                    me = new MessageException();
                    me.setMessage(ERRMSG_UNHANDLED, new Object[]{t.getMessage()});
                    me.setRootCause(t);
                }
                ErrorMessage err = me.createErrorMessage();
                AsyncMessage currentReply = getReplyMessage();
                // An existing error reply, such as one set by the inbound handler, is kept as the
                // root cause of the new one so neither failure is lost.
                if (currentReply instanceof ErrorMessage)
                    err.rootCause = currentReply;
                setReplyMessage(err);
                // Always uses the default outbound prefix; the prefix argument only changes the
                // log text in the fatal branch below.
                me.logAtHingePoint(getRequestMessage(), err, DEFAULT_LOG_MESSAGE_OUTBOUND_ERROR);
                // If out throws again, the catch below handles it once, without retrying, so
                // recovery cannot loop.
                messageHandler.out(messageContext);
            }
            catch (Throwable fatal)
            {
                // A MessageException logs itself together with the current reply when that reply
                // is an error message.
                if (fatal instanceof MessageException)
                {
                    AsyncMessage reply = getReplyMessage();
                    ((MessageException)fatal).logAtHingePoint(getRequestMessage(),
                                                              reply instanceof ErrorMessage ? (ErrorMessage)reply : null,
                                                              prefix != null ? prefix : DEFAULT_LOG_MESSAGE_FATAL_OUTBOUND_ERROR);
                }
                else if (Log.isError())
                    Log.getLogger("Message.General").error(prefix != null ? prefix : DEFAULT_LOG_MESSAGE_FATAL_OUTBOUND_ERROR, fatal);
                // Runs after logging whatever the failure type.
                handleFatalError(fatal);
            }
        }
    }
}
