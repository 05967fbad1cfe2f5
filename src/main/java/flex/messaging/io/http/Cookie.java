package flex.messaging.io.http;

import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP cookie: read from the Cookie header of a request, or sent in the Set-Cookie header of a
 * response, whose value is this cookie's <code>toString()</code>.
 */
public class Cookie
{
    private final String name;
    private final String value;
    private String domain;
    private String path;
    private long maxAge = -1;
    private boolean httpOnly;
    private boolean secure;

    /**
     * Creates a cookie.
     *
     * @param name The cookie name.
     * @param value The cookie value.
     */
    public Cookie(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * @return The cookie name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return The cookie value.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @return The domain the cookie is sent to, or null for the host that set it.
     */
    public String getDomain()
    {
        return domain;
    }

    /**
     * @param domain The domain the cookie is sent to; null leaves the attribute out.
     */
    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    /**
     * @return The path the cookie is sent for, or null.
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @param path The path the cookie is sent for; null leaves the attribute out.
     */
    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * @return The lifetime in seconds; negative for a cookie that lasts as long as the browser.
     */
    public long getMaxAge()
    {
        return maxAge;
    }

    /**
     * @param maxAge The lifetime in seconds; negative for a browser session cookie, 0 to delete it.
     */
    public void setMaxAge(long maxAge)
    {
        this.maxAge = maxAge;
    }

    /**
     * @return Whether scripts are denied access to the cookie.
     */
    public boolean isHttpOnly()
    {
        return httpOnly;
    }

    /**
     * @param httpOnly Whether scripts are denied access to the cookie.
     */
    public void setHttpOnly(boolean httpOnly)
    {
        this.httpOnly = httpOnly;
    }

    /**
     * @return Whether the cookie is only sent over secure connections.
     */
    public boolean isSecure()
    {
        return secure;
    }

    /**
     * @param secure Whether the cookie is only sent over secure connections.
     */
    public void setSecure(boolean secure)
    {
        this.secure = secure;
    }

    /**
     * Returns the Set-Cookie value: <code>name=value</code> followed by the attributes that are set,
     * for example <code>AMFSessionId=abc; Path=/; HttpOnly</code>.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append('=').append(value == null ? "" : value);
        if (domain != null)
            sb.append("; Domain=").append(domain);
        if (path != null)
            sb.append("; Path=").append(path);
        if (maxAge >= 0)
        {
            sb.append("; Max-Age=").append(maxAge);
            sb.append("; Expires=").append(HttpUtils.toHttpDate(System.currentTimeMillis() + maxAge * 1000L));
        }
        if (secure)
            sb.append("; Secure");
        if (httpOnly)
            sb.append("; HttpOnly");
        return sb.toString();
    }

    /**
     * Parses the value of a request Cookie header, <code>a=1; b="2"</code>. Quotes around a value
     * are removed; the RFC 2109 attributes that start with '$' and pairs without a name are skipped.
     *
     * @param header The header value; null gives an empty list.
     * @return The cookies in header order.
     */
    public static List<Cookie> parse(String header)
    {
        List<Cookie> cookies = new ArrayList<Cookie>();
        if (header == null)
            return cookies;
        for (String pair : header.split("[;,]"))
        {
            int eq = pair.indexOf('=');
            String n = (eq == -1 ? pair : pair.substring(0, eq)).trim();
            if (n.length() == 0 || n.charAt(0) == '$')
                continue;
            String v = eq == -1 ? "" : pair.substring(eq + 1).trim();
            if (v.length() >= 2 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"')
                v = v.substring(1, v.length() - 1);
            cookies.add(new Cookie(n, v));
        }
        return cookies;
    }
}
