package flex.messaging;

import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.MessageBody;

/**
 * The state of one body of an AMF (or AMFX) batch while it travels through the message handler
 * pipeline: the batch's <code>ActionContext</code> and the response body the reply goes into.
 */
public class AmfMessageContext extends MessageContext
{
    private ActionContext actionContext;
    private MessageBody responseMessageBody;

    /**
     * Constructs an empty context.
     */
    public AmfMessageContext()
    {
        super();
    }

    /**
     * Returns the action context of the batch this body belongs to.
     *
     * @return The action context.
     */
    public ActionContext getActionContext()
    {
        return actionContext;
    }

    /**
     * Sets the action context of the batch this body belongs to.
     *
     * @param actionContext The action context.
     */
    public void setActionContext(ActionContext actionContext)
    {
        this.actionContext = actionContext;
    }

    /**
     * Returns the response body that receives the reply to this body.
     *
     * @return The response body.
     */
    public MessageBody getResponseMessageBody()
    {
        return responseMessageBody;
    }

    /**
     * Sets the response body that receives the reply to this body.
     *
     * @param responseMessageBody The response body.
     */
    public void setResponseMessageBody(MessageBody responseMessageBody)
    {
        this.responseMessageBody = responseMessageBody;
    }
}
