package flex.messaging.socketserver.config;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Matches one IPv6 address, given in any textual form such as <code>::1</code> or
 * <code>[fe80::1]</code>. A zone id in the rule or the client address is ignored.
 */
public class IPv6AccessRule implements AccessRule
{
    private final byte[] address;
    private final String text;

    /**
     * Creates the rule.
     *
     * @param ip The address.
     * @throws IllegalArgumentException When the text is not an IPv6 address.
     */
    public IPv6AccessRule(String ip)
    {
        String literal = ip.trim();
        if (literal.startsWith("[") && literal.endsWith("]"))
            literal = literal.substring(1, literal.length() - 1);
        int zone = literal.indexOf('%');
        if (zone != -1)
            literal = literal.substring(0, zone);
        // A text with a colon is parsed as a literal, never looked up by name.
        if (literal.indexOf(':') == -1)
            throw new IllegalArgumentException("Not an IPv6 address: " + ip);
        InetAddress parsed;
        try
        {
            parsed = InetAddress.getByName(literal);
        }
        catch (UnknownHostException e)
        {
            throw new IllegalArgumentException("Not an IPv6 address: " + ip, e);
        }
        address = parsed.getAddress();
        text = parsed.getHostAddress();
    }

    /**
     * @return Whether the address is this IPv6 address; an IPv4 mapped rule also matches its IPv4
     * address.
     */
    public boolean execute(InetAddress candidate)
    {
        if (candidate == null)
            return false;
        if (address.length == 4)
            return Arrays.equals(address, candidate.getAddress());
        return candidate instanceof Inet6Address && Arrays.equals(address, candidate.getAddress());
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof IPv6AccessRule && Arrays.equals(address, ((IPv6AccessRule)o).address);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(address);
    }

    @Override
    public String toString()
    {
        return "IPv6AccessRule[" + text + "]";
    }
}
