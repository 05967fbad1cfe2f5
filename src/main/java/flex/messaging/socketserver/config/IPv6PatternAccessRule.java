package flex.messaging.socketserver.config;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.regex.Pattern;

/**
 * Matches IPv6 addresses by a regular expression. The expression is tried on the full form
 * (<code>0:0:0:0:0:0:0:1</code>) and on the compressed form (<code>::1</code>) of the address, both
 * without a zone id; a match of either counts.
 */
public class IPv6PatternAccessRule implements AccessRule
{
    private final Pattern pattern;

    /**
     * Creates the rule.
     *
     * @param regex The regular expression the whole address must match.
     * @throws java.util.regex.PatternSyntaxException When the expression is invalid.
     */
    public IPv6PatternAccessRule(String regex)
    {
        pattern = Pattern.compile(regex.trim());
    }

    /**
     * @return Whether the address is an IPv6 address whose full or compressed form matches.
     */
    public boolean execute(InetAddress candidate)
    {
        if (!(candidate instanceof Inet6Address))
            return false;
        String full = candidate.getHostAddress();
        int zone = full.indexOf('%');
        if (zone != -1)
            full = full.substring(0, zone);
        return pattern.matcher(full).matches() || pattern.matcher(compress(full)).matches();
    }

    /**
     * Replaces the longest run of two or more zero groups by "::" and drops leading zeros.
     */
    static String compress(String full)
    {
        String[] groups = full.split(":");
        int bestStart = -1;
        int bestLength = 1;
        for (int i = 0; i < groups.length; )
        {
            if (Integer.parseInt(groups[i], 16) != 0)
            {
                i++;
                continue;
            }
            int j = i;
            while (j < groups.length && Integer.parseInt(groups[j], 16) == 0)
                j++;
            if (j - i > bestLength)
            {
                bestStart = i;
                bestLength = j - i;
            }
            i = j;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < groups.length; i++)
        {
            if (i == bestStart)
            {
                sb.append("::");
                i += bestLength - 1;
                continue;
            }
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':')
                sb.append(':');
            sb.append(Integer.toHexString(Integer.parseInt(groups[i], 16)));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof IPv6PatternAccessRule && pattern.pattern().equals(((IPv6PatternAccessRule)o).pattern.pattern());
    }

    @Override
    public int hashCode()
    {
        return pattern.pattern().hashCode();
    }

    @Override
    public String toString()
    {
        return "IPv6PatternAccessRule[" + pattern.pattern() + "]";
    }
}
