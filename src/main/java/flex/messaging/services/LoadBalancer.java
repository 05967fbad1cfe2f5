package flex.messaging.services;

import flex.messaging.config.ChannelSettings;
import flex.messaging.endpoints.GatewayEndpoint;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the urls of the GatewayEndpoints a GatewayService may connect to, the load each one last
 * reported and which ones are suspected to be down, and picks the url for a new connection. It is
 * used from request threads, the load probe timer and the connect thread, so every method is
 * synchronized.
 */
public class LoadBalancer
{
    /**
     * The known urls, in the order they were added, with the load each last reported.
     */
    private final Map<String, Double> loads = new LinkedHashMap<String, Double>();

    /**
     * The known urls whose last probe failed.
     */
    private final Set<String> suspectedDown = new HashSet<String>();

    /**
     * Returns the socket address of a GatewayEndpoint url such as <code>amfsocket://host:port</code>;
     * a url without a port gets the default port 9807.
     *
     * @param url The url of the GatewayEndpoint.
     * @return The address of the GatewayEndpoint.
     */
    public static InetSocketAddress getAddressForGatewayEndpoint(String url)
    {
        int port = ChannelSettings.parsePort(url);
        if (port <= 0)
            port = GatewayEndpoint.DEFAULT_AMF_SOCKET_PORT;
        return new InetSocketAddress(ChannelSettings.parseHost(url), port);
    }

    /**
     * Adds a GatewayEndpoint url with no load recorded; a url already known is kept as it is.
     *
     * @param url The url of the GatewayEndpoint.
     */
    public synchronized void addGatewayEndpoint(String url)
    {
        if (!loads.containsKey(url))
            loads.put(url, 0d);
    }

    /**
     * Forgets every url, its load and its suspected-down mark.
     */
    public synchronized void clear()
    {
        loads.clear();
        suspectedDown.clear();
    }

    /**
     * Returns a copy of the known urls.
     *
     * @return The known urls, in the order they were added.
     */
    public synchronized Iterable<String> getGatewayEndpointUrls()
    {
        return new ArrayList<String>(loads.keySet());
    }

    /**
     * Returns the address of the least loaded url that is not suspected down. When every url is
     * suspected down, the least loaded of them is tried all the same.
     *
     * @return The address to connect to, or null if no url is known.
     */
    public synchronized InetSocketAddress getNextGatewayEndpointAddress()
    {
        String best = null;
        boolean bestUp = false;
        double bestLoad = 0d;
        for (Map.Entry<String, Double> entry : loads.entrySet())
        {
            boolean up = !suspectedDown.contains(entry.getKey());
            double load = entry.getValue();
            if (best == null || (up && !bestUp) || (up == bestUp && load < bestLoad))
            {
                best = entry.getKey();
                bestUp = up;
                bestLoad = load;
            }
        }
        return best == null ? null : getAddressForGatewayEndpoint(best);
    }

    /**
     * Records the load a url reported; the url is no longer suspected down. Unknown urls are
     * ignored.
     *
     * @param url The url of the GatewayEndpoint.
     * @param load The load it reported.
     */
    public synchronized void recordGatewayEndpointLoad(String url, double load)
    {
        if (!loads.containsKey(url))
            return;
        loads.put(url, load);
        suspectedDown.remove(url);
    }

    /**
     * Marks a known url as suspected down, so it is not picked while another url is up.
     *
     * @param url The url of the GatewayEndpoint.
     */
    public synchronized void markAsSuspectedDown(String url)
    {
        if (loads.containsKey(url))
            suspectedDown.add(url);
    }
}
