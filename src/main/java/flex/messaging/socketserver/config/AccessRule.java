package flex.messaging.socketserver.config;

import java.net.InetAddress;

/**
 * A rule of a socket server white list or black list: tells whether a client address matches.
 * Rules are kept in sets, so implementations define equals and hashCode.
 */
public interface AccessRule
{
    /**
     * @param address The address of a connecting client.
     * @return Whether the address matches this rule.
     */
    boolean execute(InetAddress address);
}
