// Stand-in for the servlet container's sign-in, for which BlazeDS ships no login command under
// Jetty; it accepts only the users of a small file in the web app (see the class comment and the
// README's Stand-ins section).
package flex.messaging.security;

import flex.messaging.log.Log;
import flex.messaging.log.LogCategories;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletConfig;

/**
 * Stand-in for the login of the servlet container the web app runs in. BlazeDS finds its login
 * command by the server it runs in and has none for Jetty, so this one checks users against
 * {@value #USERS_FILE}, read when the broker starts: each line is
 * <code>name=password,role,role...</code>. Every other user, and a wrong password, is refused.
 */
public class UsersFileLoginCommand implements LoginCommand
{
    /** The file of users, in the web app. */
    public static final String USERS_FILE = "/WEB-INF/flex/users.properties";

    private final Properties users = new Properties();

    /**
     * Reads the users of the web app.
     *
     * @param config the configuration of the broker's servlet
     */
    public void start(ServletConfig config)
    {
        try (InputStream in = config.getServletContext().getResourceAsStream(USERS_FILE))
        {
            if (in != null)
                users.load(in);
        }
        catch (IOException e)
        {
            Log.getLogger(LogCategories.SECURITY).error("The users file " + USERS_FILE + " could not be read.", e);
        }
    }

    /**
     * Nothing to release.
     */
    public void stop()
    {
    }

    /**
     * Accepts a user of the file whose password matches.
     *
     * @param username the user's name
     * @param credentials the password
     * @return the user's principal, or null when the user or password is refused
     */
    public Principal doAuthentication(final String username, Object credentials)
    {
        List<String> entry = entry(username);
        if (entry == null || !entry.get(0).equals(credentials))
            return null;
        return new Principal()
        {
            public String getName()
            {
                return username;
            }
        };
    }

    /**
     * Tells whether the user has one of the roles.
     *
     * @param principal the principal of a logged in user
     * @param roles the roles of a security constraint
     * @return true when the user's line lists one of the roles
     */
    public boolean doAuthorization(Principal principal, List roles)
    {
        List<String> entry = principal != null ? entry(principal.getName()) : null;
        return entry != null && !Collections.disjoint(entry.subList(1, entry.size()), roles);
    }

    /**
     * Logs the user out; nothing is kept per user.
     *
     * @param principal the principal of the user
     * @return true
     */
    public boolean logout(Principal principal)
    {
        return true;
    }

    private List<String> entry(String username)
    {
        String line = username != null ? users.getProperty(username) : null;
        return line != null ? Arrays.asList(line.split(",")) : null;
    }
}
