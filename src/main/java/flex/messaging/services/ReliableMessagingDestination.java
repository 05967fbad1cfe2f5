package flex.messaging.services;

import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.MessageException;
import flex.messaging.client.FlexClient;
import flex.messaging.client.FlexClientListener;
import flex.messaging.config.ConfigMap;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.ReliabilityMessage;

/**
 * The destination <code>_DSRM</code> of {@link AdvancedMessagingSupport}: creates, registers and
 * closes the reliable sequences of clients, and sends a client the replies and pushes of its
 * sequence that it has not acknowledged.
 */
public class ReliableMessagingDestination extends Destination
{
    private static final long serialVersionUID = -1904937012637255218L;

    /**
     * Constructs an unmanaged destination.
     */
    public ReliableMessagingDestination()
    {
        super(false);
    }

    /**
     * Initializes the destination and gives it an adapter that answers nothing, as the
     * destination services its messages itself.
     *
     * @param id The id of the destination.
     * @param properties The properties of the service.
     */
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        setStubAdapter(this);
    }

    /**
     * Gives a destination of the service that has no adapter one that answers nothing, as the
     * destination services its messages itself (without an adapter it would not validate).
     *
     * @param destination The destination.
     */
    static void setStubAdapter(Destination destination)
    {
        if (destination.getAdapter() == null)
        {
            ServiceAdapter stubAdapter = new ServiceAdapter()
            {
                public Object invoke(Message message)
                {
                    return null;
                }
            };
            stubAdapter.setId("");
            destination.setAdapter(stubAdapter);
        }
    }

    /**
     * Carries out the operation of a reliability message for the FlexClient of the current
     * request.
     *
     * @param message The message.
     * @return For a create, an acknowledgement carrying the new sequence id; for a replay, one
     *         whose body is the array of unacknowledged messages; for a close, null.
     */
    public Object serviceMessage(ReliabilityMessage message)
    {
        final AdvancedMessagingSupport service = (AdvancedMessagingSupport)getService();
        int operation = message.getOperation();
        if (operation == ReliabilityMessage.CREATE_SEQUENCE_OPERATION)
        {
            FlexClient flexClient = FlexContext.getFlexClient();
            final ReliableSequence sequence = new ReliableSequence(service, flexClient.getId());
            service.registerReliableSequence(sequence.getId(), sequence);
            // The sequence goes with its client.
            flexClient.addClientDestroyedListener(new FlexClientListener()
            {
                public void clientCreated(FlexClient client)
                {
                    // Only the destruction matters.
                }

                public void clientDestroyed(FlexClient client)
                {
                    sequence.close();
                }
            });
            AcknowledgeMessage ack = new AcknowledgeMessage();
            ack.setHeader(ReliabilityMessage.SEQUENCE_ID_HEADER, sequence.getId());
            ack.setBody(sequence.getId());
            return ack;
        }

        ReliableSequence sequence = ReliableSequence.getForMessage(service, message);
        if (sequence == null)
        {
            MessageException me = new MessageException();
            me.setMessage(13751);
            throw me;
        }
        if (operation == ReliabilityMessage.CLOSE_SEQUENCE_OPERATION)
        {
            sequence.close();
            return null;
        }
        if (operation == ReliabilityMessage.REPLAY_OPERATION)
        {
            AcknowledgeMessage ack = new AcknowledgeMessage();
            ack.setHeader(ReliabilityMessage.SEQUENCE_ID_HEADER, sequence.getId());
            ack.setBody(sequence.getUnacknowledgedMessages().toArray());
            return ack;
        }
        MessageException me = new MessageException();
        me.setMessage(13753, new Object[] {operation});
        throw me;
    }
}
