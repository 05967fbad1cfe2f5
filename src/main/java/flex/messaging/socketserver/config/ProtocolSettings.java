package flex.messaging.socketserver.config;

/**
 * Settings of one protocol served by a socket server, registered under the protocol name.
 */
public abstract class ProtocolSettings
{
    /**
     * The name the settings are registered under.
     */
    protected String protocolName;

    /**
     * @return The protocol name, for example "http".
     */
    public String getProtocolName()
    {
        return protocolName;
    }

    /**
     * @param value The protocol name.
     */
    public void setProtocolName(String value)
    {
        protocolName = value;
    }
}
