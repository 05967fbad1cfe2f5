package flex.messaging.socketserver.config;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.regex.Pattern;

/**
 * Matches IPv4 addresses whose dotted decimal form matches a regular expression, for example
 * <code>10\.1\..*</code>.
 */
public class IPv4PatternAccessRule implements AccessRule
{
    private final Pattern pattern;

    /**
     * Creates the rule.
     *
     * @param regex The regular expression the whole address must match.
     * @throws java.util.regex.PatternSyntaxException When the expression is invalid.
     */
    public IPv4PatternAccessRule(String regex)
    {
        pattern = Pattern.compile(regex.trim());
    }

    /**
     * @return Whether the address is an IPv4 address whose dotted form matches.
     */
    public boolean execute(InetAddress candidate)
    {
        return candidate instanceof Inet4Address && pattern.matcher(candidate.getHostAddress()).matches();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof IPv4PatternAccessRule && pattern.pattern().equals(((IPv4PatternAccessRule)o).pattern.pattern());
    }

    @Override
    public int hashCode()
    {
        return pattern.pattern().hashCode();
    }

    @Override
    public String toString()
    {
        return "IPv4PatternAccessRule[" + pattern.pattern() + "]";
    }
}
