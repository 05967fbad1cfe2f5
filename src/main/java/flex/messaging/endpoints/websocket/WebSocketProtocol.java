package flex.messaging.endpoints.websocket;

/**
 * Enumeration of supported WebSocket protocols.
 */
public enum WebSocketProtocol
{
    /**
     * Unknown has a null version. It matches only a null lookup and is left out of the supported
     * list.
     */
    Unknown(null),
    Hixie76(0),
    Hybi10(8),
    RFC6455(13);

    private Integer version;
    public static final String SUPPORTED_PROTOCOLS_STRING; // Comma delimited string of supported protocols

    static
    {
        // Built in declaration order, skipping Unknown, giving "0, 8, 13".
        StringBuilder builder = new StringBuilder();
        boolean pastFirstValue = false;
        for (WebSocketProtocol protocol : WebSocketProtocol.values())
        {
            // don't include this in the list of supported protocols
            if (protocol != Unknown)
            {
                if (pastFirstValue)
                {
                    builder.append(", ");
                }
                else
                {
                    pastFirstValue = true;
                }
                builder.append(protocol.getVersion());
            }
        }

        SUPPORTED_PROTOCOLS_STRING = builder.toString();
    }

    WebSocketProtocol(Integer version)
    {
        this.version = version;
    }

    public Integer getVersion()
    {
        return version;
    }

    /**
     * Find the protocol with the specified version
     *
     * @param version the protocol version
     * @return associated WebSocketProtocol with the version, or 'Unknown' if no matches
     */
    public static WebSocketProtocol valueOf(Integer version)
    {
        // Overloads the generated valueOf(String). A null version matches Unknown first, so the
        // result is never null.
        for (WebSocketProtocol val : WebSocketProtocol.values())
        {
            if (safeEquals(val.version, version))
            {
                return val;
            }
        }
        return Unknown;
    }

    /**
     * Compare two potentially null objects for equality
     *
     * @return true if both are null or both equal, false otherwise
     */
    public static boolean safeEquals(Object object1, Object object2)
    {
        // The identity check also covers the case where both values are null.
        if (object1 == object2)
        {
            return true;
        }
        else if (object1 == null || object2 == null)
        {
            return false;
        }
        else
        {
            return object1.equals(object2);
        }
    }
}
