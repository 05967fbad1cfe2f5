/*
 * Holds what an RTMP connection knew when it connected: the connect command map, the connect
 * CommandMessage, the client IP and whether the link is secure. Plain setters and getters share
 * these fields, and header lookups read through the stored connect message.
 */
package flex.messaging.endpoints.rtmp;

import flex.messaging.messages.CommandMessage;

import java.util.Map;

public class ClientInfo
{
    private Map connectCommandMap;
    private CommandMessage connectMessage;
    private String ip;
    private boolean secure;

    public Map getConnectCommandMap()
    {
        return connectCommandMap;
    }
    public void setConnectCommandMap(Map value)
    {
        connectCommandMap = value;
    }

    /**
     * Returns null, not an exception, when no connect message has been set. The same holds for
     * getConnectHeaders.
     */
    public Object getConnectHeader(String headerName)
    {
        return connectMessage != null ? connectMessage.getHeader(headerName) : null;
    }
    
    public Map getConnectHeaders()
    {
        return connectMessage != null ? connectMessage.getHeaders() : null;
    }

    public CommandMessage getConnectMessage()
    {
        return connectMessage;
    }
    public void setConnectMessage(CommandMessage value)
    {
        connectMessage = value;
    }

    public String getIp()
    {
        return ip;
    }
    public void setIp(String value)
    {
        ip = value;
    }

    public boolean isSecure()
    {
        return secure;
    }
    public void setSecure(boolean value)
    {
        secure = value;
    }
}
