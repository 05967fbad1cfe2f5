package flex.messaging;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web application once for the whole test run, the way {@code mvn jetty:run} does:
 * Jetty serves {@code src/main/webapp} at the root context and its {@code MessageBrokerServlet}
 * creates the broker from {@code WEB-INF/flex/services-config.xml}.
 */
public final class TestServer
{
    /** The HTTP port of the servlet container. */
    public static final int PORT = 8080;

    /** The url of the servlet AMF channel. */
    public static final String AMF_URL = "http://localhost:" + PORT + "/messagebroker/amf";

    private static Server server;

    private TestServer()
    {
    }

    /**
     * Starts the web application unless it runs already.
     *
     * @return the broker the servlet created
     * @throws Exception when Jetty fails to start
     */
    public static synchronized MessageBroker start() throws Exception
    {
        if (server == null)
        {
            Server jetty = new Server(PORT);
            // JNDI of the web app from WEB-INF/jetty-env.xml (java:comp/UserTransaction), as jetty:run has it
            Configuration.ClassList.setServerDefault(jetty).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
                    "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
            WebAppContext context = new WebAppContext("src/main/webapp", "/");
            context.setParentLoaderPriority(true);
            context.setThrowUnavailableOnStartupException(true);
            jetty.setHandler(context);
            jetty.start();
            server = jetty;
            Runtime.getRuntime().addShutdownHook(new Thread(TestServer::stopQuietly));
        }
        return MessageBroker.getMessageBroker(null);
    }

    private static void stopQuietly()
    {
        try
        {
            server.stop();
        }
        catch (Exception ignored)
        {
            // the JVM exits anyway
        }
    }
}
