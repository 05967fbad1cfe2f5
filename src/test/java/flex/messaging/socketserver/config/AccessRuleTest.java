/*
 * Checks each kind of access rule by building it from text and calling execute on a resolved
 * address. Bad text is refused in the constructor: IllegalArgumentException for addresses and
 * PatternSyntaxException for patterns. Rules are also compared by equality inside a hash set.
 */
package flex.messaging.socketserver.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import org.junit.Test;

/**
 * Rules of the socket server's white and black list entries: exact IPv4 and IPv6 addresses and
 * address patterns, the family each matches, invalid entries, and equality in a rule set.
 */
public class AccessRuleTest
{
    /**
     * Given an address literal, getByName parses it and does no name lookup.
     */
    private static InetAddress ip(String literal) throws Exception
    {
        return InetAddress.getByName(literal);
    }

    @Test
    public void addressRulesMatchOnlyTheirAddressAndFamily() throws Exception
    {
        IPv4AccessRule v4 = new IPv4AccessRule("10.1.2.3");
        assertTrue(v4.execute(ip("10.1.2.3")));
        assertFalse(v4.execute(ip("10.1.2.4")));
        IPv6AccessRule v6 = new IPv6AccessRule("[0:0:0:0:0:0:0:1]");
        assertTrue(v6.execute(ip("::1")));
        assertFalse(v6.execute(ip("127.0.0.1")));
        // The rule's zone "%1" is not what refuses fe80::2; the next line shows that the same rule
        // still matches fe80::1 given without a zone.
        assertFalse(new IPv6AccessRule("fe80::1%1").execute(ip("fe80::2")));
        assertTrue(new IPv6AccessRule("fe80::1%1").execute(ip("fe80::1")));
    }

    @Test
    public void invalidAddressesAndPatternsAreRefused()
    {
        // Each string fails for its own reason: too few parts, an octet over 255, too many parts,
        // letters, an empty part, a negative number.
        for (String bad : new String[]{"10.1.2", "10.1.2.256", "10.1.2.3.4", "a.b.c.d", "10..2.3", "-1.2.3.4"})
        {
            try
            {
                new IPv4AccessRule(bad);
                fail("accepted " + bad);
            }
            catch (IllegalArgumentException expected)
            {
                // refused
            }
        }
        // A group of five hex digits, three groups with no "::", and a host name, which is not
        // resolved.
        for (String bad : new String[]{"12345::1", "1:2:3", "localhost"})
        {
            try
            {
                new IPv6AccessRule(bad);
                fail("accepted " + bad);
            }
            catch (IllegalArgumentException expected)
            {
                // refused
            }
        }
        try
        {
            new IPv4PatternAccessRule("10.(");
            fail("accepted a broken pattern");
        }
        catch (PatternSyntaxException expected)
        {
            // the socket server turns this into a configuration error
        }
    }

    @Test
    public void patternsMatchTheWholeAddressOfTheirFamily() throws Exception
    {
        IPv4PatternAccessRule v4 = new IPv4PatternAccessRule("10\\.1\\..*");
        assertTrue(v4.execute(ip("10.1.200.3")));
        assertFalse(v4.execute(ip("110.1.2.3")));
        // Even a match-all pattern refuses an IPv6 address, so the address family is checked
        // before the pattern.
        assertFalse(new IPv4PatternAccessRule(".*").execute(ip("::1")));

        IPv6PatternAccessRule compressed = new IPv6PatternAccessRule("fe80::.*");
        assertTrue(compressed.execute(ip("fe80::1:2")));
        // Both the full and the compressed spelling of the pattern match ::1.
        assertTrue(new IPv6PatternAccessRule("0:0:0:0:0:0:0:1").execute(ip("::1")));
        assertTrue(new IPv6PatternAccessRule("::1").execute(ip("::1")));
        assertFalse(new IPv6PatternAccessRule(".*").execute(ip("127.0.0.1")));
        // The run of four zero groups becomes "::", while the lone zero in the second group stays.
        assertEquals("1:0:2::3", IPv6PatternAccessRule.compress("1:0:2:0:0:0:0:3"));
    }

    @Test
    public void equalRulesCollapseInARuleSet()
    {
        Set<AccessRule> rules = new HashSet<AccessRule>();
        rules.add(new IPv4AccessRule("10.0.0.1"));
        rules.add(new IPv4AccessRule(" 10.0.0.1 "));
        rules.add(new IPv6AccessRule("::1"));
        rules.add(new IPv6AccessRule("0:0::1"));
        rules.add(new IPv4PatternAccessRule("10\\..*"));
        rules.add(new IPv4PatternAccessRule("10\\..*"));
        rules.add(new IPv6PatternAccessRule("10\\..*"));
        // There are four rules: the trimmed IPv4 address, the two equal spellings of ::1, the
        // repeated IPv4 pattern, and an IPv6 pattern with the same text, which stays separate
        // because it is a different rule type.
        assertEquals(4, rules.size());
    }
}
