package flex.messaging;

/**
 * Describes a MessageClient on one side of a gateway connection to the other side: the id of the
 * client, the destination it subscribes to and the endpoint its FlexClient connects through.
 * Sent as the body of gateway MessageClient created and destroyed operations.
 */
public class GatewayMessageClient
{
    private String clientId;
    private String destinationId;
    private String endpointId;

    /**
     * Returns the id of the MessageClient.
     *
     * @return The id of the MessageClient.
     */
    public String getClientId()
    {
        return clientId;
    }

    /**
     * Sets the id of the MessageClient.
     *
     * @param value The id of the MessageClient.
     */
    public void setClientId(String value)
    {
        clientId = value;
    }

    /**
     * Returns the id of the destination the MessageClient subscribes to.
     *
     * @return The destination id.
     */
    public String getDestinationId()
    {
        return destinationId;
    }

    /**
     * Sets the id of the destination the MessageClient subscribes to.
     *
     * @param value The destination id.
     */
    public void setDestinationId(String value)
    {
        destinationId = value;
    }

    /**
     * Returns the id of the endpoint the MessageClient's FlexClient connects through.
     *
     * @return The endpoint id.
     */
    public String getEndpointId()
    {
        return endpointId;
    }

    /**
     * Sets the id of the endpoint the MessageClient's FlexClient connects through.
     *
     * @param value The endpoint id.
     */
    public void setEndpointId(String value)
    {
        endpointId = value;
    }
}
