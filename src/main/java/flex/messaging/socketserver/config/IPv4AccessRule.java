package flex.messaging.socketserver.config;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Matches one IPv4 address, given in dotted decimal form such as <code>10.1.2.3</code>.
 */
public class IPv4AccessRule implements AccessRule
{
    private final byte[] address;
    private final String text;

    /**
     * Creates the rule.
     *
     * @param ip The address in dotted decimal form.
     * @throws IllegalArgumentException When the text is not four decimal octets of 0 to 255.
     */
    public IPv4AccessRule(String ip)
    {
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4)
            throw new IllegalArgumentException("Not an IPv4 address: " + ip);
        address = new byte[4];
        for (int i = 0; i < 4; i++)
        {
            String part = parts[i];
            if (part.length() == 0 || part.length() > 3)
                throw new IllegalArgumentException("Not an IPv4 address: " + ip);
            for (int j = 0; j < part.length(); j++)
            {
                if (!Character.isDigit(part.charAt(j)) || part.charAt(j) > '9')
                    throw new IllegalArgumentException("Not an IPv4 address: " + ip);
            }
            int octet = Integer.parseInt(part);
            if (octet > 255)
                throw new IllegalArgumentException("Not an IPv4 address: " + ip);
            address[i] = (byte)octet;
        }
        text = (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff);
    }

    /**
     * @return Whether the address is this IPv4 address.
     */
    public boolean execute(InetAddress candidate)
    {
        return candidate instanceof Inet4Address && Arrays.equals(address, candidate.getAddress());
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof IPv4AccessRule && Arrays.equals(address, ((IPv4AccessRule)o).address);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(address);
    }

    @Override
    public String toString()
    {
        return "IPv4AccessRule[" + text + "]";
    }
}
