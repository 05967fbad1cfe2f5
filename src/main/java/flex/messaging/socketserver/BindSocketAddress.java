package flex.messaging.socketserver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * An address and port a socket server listens on. The address defaults to the wildcard address
 * (every local interface) and the port to -1, meaning no port is assigned yet.
 */
public class BindSocketAddress
{
    private InetAddress address = new InetSocketAddress(0).getAddress();
    private int port = -1;

    /**
     * Creates a wildcard address without a port.
     */
    public BindSocketAddress()
    {
    }

    /**
     * @return The address to bind, never null.
     */
    public InetAddress getAddress()
    {
        return address;
    }

    /**
     * Sets the address to bind from a host name or literal; null or an empty text selects the
     * wildcard address.
     *
     * @param value The host name or literal address.
     * @throws IllegalArgumentException When the host can not be resolved.
     */
    public void setAddress(String value)
    {
        if (value == null || value.trim().length() == 0)
        {
            address = new InetSocketAddress(0).getAddress();
            return;
        }
        try
        {
            address = InetAddress.getByName(value.trim());
        }
        catch (UnknownHostException e)
        {
            throw new IllegalArgumentException("Unknown bind address: " + value, e);
        }
    }

    /**
     * @return The port, or -1 when none is assigned.
     */
    public int getPort()
    {
        return port;
    }

    /**
     * @param value The port; 0 asks for an ephemeral port.
     */
    public void setPort(int value)
    {
        port = value;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof BindSocketAddress))
            return false;
        BindSocketAddress other = (BindSocketAddress)o;
        return port == other.port && address.equals(other.address);
    }

    @Override
    public int hashCode()
    {
        return address.hashCode() * 31 + port;
    }

    @Override
    public String toString()
    {
        return address.getHostAddress() + ":" + port;
    }
}
