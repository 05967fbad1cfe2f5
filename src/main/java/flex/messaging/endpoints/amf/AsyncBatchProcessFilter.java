package flex.messaging.endpoints.amf;

import flex.messaging.AmfMessageContext;
import flex.messaging.endpoints.BaseNIOHTTPEndpoint;
import flex.messaging.io.RecoverableSerializationException;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.MessageBody;

/**
 * The last filter of an NIO HTTP endpoint's AMF filter chain. It hands every body of the request
 * batch to the endpoint as its own <code>AmfMessageContext</code>, so each body travels through the
 * broker on its own and may be answered later (a parked long-poll) or on another thread. Replies
 * come back through <code>out(AmfMessageContext)</code>; once every body is answered, the
 * outbound pass of the earlier filters runs and one HTTP response carries the whole batch.
 */
public class AsyncBatchProcessFilter extends AsyncAMFFilter
{
    private final BaseNIOHTTPEndpoint endpoint;

    /**
     * Constructs the filter for an endpoint.
     *
     * @param endpoint The endpoint the bodies are handed to and that sends the response.
     */
    public AsyncBatchProcessFilter(BaseNIOHTTPEndpoint endpoint)
    {
        this.endpoint = endpoint;
    }

    /**
     * Creates a response body for every request body, then dispatches the bodies in order. A body
     * that failed to deserialize is answered at once with its error.
     *
     * @param context The context of the request batch; an <code>AsyncActionContext</code>.
     */
    @Override
    public void in(ActionContext context)
    {
        BaseNIOHTTPEndpoint.AsyncActionContext asyncContext = (BaseNIOHTTPEndpoint.AsyncActionContext)context;
        ActionMessage request = context.getRequestMessage();
        ActionMessage response = context.getResponseMessage();
        int n = request.getBodyCount();

        // All response bodies and the count are in place before the first dispatch, because a
        // reply may complete on another thread while later bodies are still being dispatched.
        MessageBody[] responseBodies = new MessageBody[n];
        for (int i = 0; i < n; i++)
        {
            responseBodies[i] = new MessageBody();
            responseBodies[i].setTargetURI(request.getBody(i).getResponseURI());
            response.addBody(responseBodies[i]);
        }
        asyncContext.setMessageCount(n);

        if (n == 0)
        {
            complete(asyncContext);
            return;
        }

        for (int i = 0; i < n; i++)
        {
            // The endpoint reads its request body through the message number while dispatching.
            context.setMessageNumber(i);
            Object data = context.getRequestMessageBody().getData();
            if (data instanceof RecoverableSerializationException)
            {
                responseBodies[i].setData(((RecoverableSerializationException)data).createErrorMessage());
                responseBodies[i].setReplyMethod("/onStatus");
                bodyComplete(asyncContext);
                continue;
            }

            AmfMessageContext messageContext = new AmfMessageContext();
            messageContext.setActionContext(context);
            messageContext.setEndpoint(endpoint);
            messageContext.setResponseMessageBody(responseBodies[i]);
            messageContext.doIn(endpoint);
        }
    }

    /**
     * Runs the outbound pass of the filters before this one.
     *
     * @param context The context of the answered batch.
     */
    @Override
    public void out(ActionContext context)
    {
        if (prev != null)
            prev.out(context);
    }

    /**
     * Records that one body of a batch has its reply in its response body. The reply to the last
     * outstanding body completes the batch and sends the HTTP response.
     *
     * @param messageContext The context of the answered body.
     */
    public void out(AmfMessageContext messageContext)
    {
        bodyComplete((BaseNIOHTTPEndpoint.AsyncActionContext)messageContext.getActionContext());
    }

    private void bodyComplete(BaseNIOHTTPEndpoint.AsyncActionContext context)
    {
        boolean done;
        synchronized (context)
        {
            context.decrementMessageCount();
            done = context.getMessageCount() == 0;
        }
        if (done)
            complete(context);
    }

    private void complete(BaseNIOHTTPEndpoint.AsyncActionContext context)
    {
        out(context);
        endpoint.sendHttpResponse(context);
    }
}
