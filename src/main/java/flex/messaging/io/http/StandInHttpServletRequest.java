/*
 * Adapts a request read from a socket connection to the servlet request interface by delegating
 * headers, cookies, method, addresses and body to the wrapped HttpRequest. Query and form
 * parameters are parsed lazily on the first parameter call and cached for the life of the object.
 * The character encoding is either set explicitly or taken from the Content-Type charset, and the
 * same value drives the reader and parameter decoding. Server name and port come from the Host
 * header and fall back to the local socket address. Session, login, async, part and upgrade calls
 * return null or false, or throw.
 */
package flex.messaging.io.http;

import flex.messaging.FlexContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * Presents an <code>HttpRequest</code> read by the socket server as a servlet request, so code that
 * looks at <code>FlexContext.getHttpRequest()</code> sees its headers, body and attributes. There is
 * no servlet container behind it: no servlet session, no container login, no dispatching, no
 * asynchronous processing; the context path is empty.
 */
public class StandInHttpServletRequest implements HttpServletRequest
{
    /**
     * Used when no charset is known, both for the reader and for turning a form body's bytes into
     * text before its percent escapes are decoded.
     */
    private static final String DEFAULT_CHARACTER_ENCODING = "ISO-8859-1";

    private final HttpRequest request;
    /**
     * ConcurrentHashMap refuses null keys and values, so setAttribute turns a null value into a
     * removal and a null name throws NullPointerException.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    /**
     * Null until setCharacterEncoding succeeds; once set, it overrides any charset in the
     * Content-Type header.
     */
    private String characterEncoding;
    /**
     * Built once under the instance lock and unmodifiable afterwards, so changing the character
     * encoding later does not re-decode parameters that were already read.
     */
    private Map<String, String[]> parameters;

    /**
     * Wraps a request.
     *
     * @param request The request read from the connection.
     */
    public StandInHttpServletRequest(HttpRequest request)
    {
        this.request = request;
    }

    /**
     * @return The wrapped request.
     */
    public HttpRequest getRequest()
    {
        return request;
    }

    // ServletRequest

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public Enumeration<String> getAttributeNames()
    {
        // Copies the keys first, so the enumeration is a snapshot that later set or remove calls
        // do not change.
        return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
    }

    /**
     * Stores an attribute; a null value removes it.
     */
    public void setAttribute(String name, Object value)
    {
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    public void removeAttribute(String name)
    {
        attributes.remove(name);
    }

    /**
     * @return The charset of the Content-Type header, or the one set, or null.
     */
    public String getCharacterEncoding()
    {
        if (characterEncoding != null)
            return characterEncoding;
        String contentType = getContentType();
        if (contentType == null)
            return null;
        // The first charset parameter wins and the match ignores case; for example "text/html;
        // Charset=\"UTF-8\"" splits to " Charset=\"UTF-8\"", which trims, matches and yields
        // "UTF-8" once the quotes are stripped.
        for (String part : contentType.split(";"))
        {
            String p = part.trim();
            if (p.regionMatches(true, 0, "charset=", 0, 8))
                return p.substring(8).replace("\"", "").trim();
        }
        return null;
    }

    public void setCharacterEncoding(String env) throws UnsupportedEncodingException
    {
        "".getBytes(env);
        // Reached only if the getBytes call above accepted the name, which throws
        // UnsupportedEncodingException for an unknown charset, so a bad name leaves the previous
        // encoding unchanged.
        characterEncoding = env;
    }

    public int getContentLength()
    {
        // The length is that of the body already read into memory, not the value of the
        // Content-Length header.
        return request.getBody().length;
    }

    public long getContentLengthLong()
    {
        return request.getBody().length;
    }

    public String getContentType()
    {
        return request.getHeader(HttpConstants.HEADER_CONTENT_TYPE);
    }

    public ServletInputStream getInputStream()
    {
        // Each call wraps a fresh stream over the whole body, so a second call reads again from
        // the first byte.
        final ByteArrayInputStream in = new ByteArrayInputStream(request.getBody());
        return new ServletInputStream()
        {
            @Override
            public int read()
            {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len)
            {
                return in.read(b, off, len);
            }

            @Override
            public boolean isFinished()
            {
                // Becomes true once every byte has been read, and straight away for an empty body.
                return in.available() == 0;
            }

            @Override
            public boolean isReady()
            {
                // The body is already in memory, so a read never blocks.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener)
            {
                throw new IllegalStateException("The body of this request is already read.");
            }
        };
    }

    public BufferedReader getReader() throws UnsupportedEncodingException
    {
        // An unknown charset name taken from Content-Type makes the InputStreamReader constructor
        // throw UnsupportedEncodingException; each call returns a new reader positioned at the
        // start of the body.
        String encoding = getCharacterEncoding();
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(request.getBody()),
                encoding != null ? encoding : DEFAULT_CHARACTER_ENCODING));
    }

    public String getParameter(String name)
    {
        String[] values = getParameterMap().get(name);
        return values != null && values.length > 0 ? values[0] : null;
    }

    public Enumeration<String> getParameterNames()
    {
        // Names come in order of first appearance, with query string names before body names.
        return Collections.enumeration(getParameterMap().keySet());
    }

    public String[] getParameterValues(String name)
    {
        return getParameterMap().get(name);
    }

    /**
     * The parameters of the query string, then those of a form encoded body.
     */
    public synchronized Map<String, String[]> getParameterMap()
    {
        // The lock makes concurrent first callers build the map only once.
        if (parameters == null)
        {
            Map<String, List<String>> collected = new LinkedHashMap<String, List<String>>();
            String queryString = getQueryString();
            if (queryString != null)
                collectParameters(queryString, collected);
            String contentType = getContentType();
            // Lowercasing with a fixed locale makes the type test case-insensitive, and startsWith
            // still accepts a type followed by parameters such as "; charset=UTF-8".
            if (contentType != null && contentType.toLowerCase(Locale.ENGLISH).startsWith("application/x-www-form-urlencoded"))
            {
                try
                {
                    // ISO-8859-1 maps each byte to one char, so the percent escapes reach the
                    // decoder unchanged; the decoder then applies the real charset.
                    collectParameters(new String(request.getBody(), DEFAULT_CHARACTER_ENCODING), collected);
                }
                catch (UnsupportedEncodingException e)
                {
                    collectParameters(new String(request.getBody()), collected);
                }
            }
            Map<String, String[]> map = new LinkedHashMap<String, String[]>();
            for (Map.Entry<String, List<String>> e : collected.entrySet())
                map.put(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
            parameters = Collections.unmodifiableMap(map);
        }
        return parameters;
    }

    private void collectParameters(String encoded, Map<String, List<String>> collected)
    {
        // Percent escapes are decoded with the request charset, or UTF-8 when none is known.
        String encoding = getCharacterEncoding() != null ? getCharacterEncoding() : "UTF-8";
        for (String pair : encoded.split("&"))
        {
            // Empty pieces from "&&" or a trailing "&" add nothing.
            if (pair.length() == 0)
                continue;
            // Only the first '=' splits the pair, so "a=b=c" gives name "a" and value "b=c", while
            // "flag" with no '=' gives flag to [""]; URLDecoder also turns '+' into a space.
            int eq = pair.indexOf('=');
            try
            {
                String name = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), encoding);
                String value = eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), encoding);
                List<String> values = collected.get(name);
                if (values == null)
                {
                    values = new ArrayList<String>();
                    collected.put(name, values);
                }
                values.add(value);
            }
            catch (UnsupportedEncodingException | IllegalArgumentException e)
            {
                // A pair that does not decode is left out, as a container does.
                continue;
            }
        }
    }

    public String getProtocol()
    {
        return request.getHttpVersion();
    }

    public String getScheme()
    {
        return request.isSecure() ? "https" : "http";
    }

    /**
     * @return The host of the Host header, or the local host name.
     */
    public String getServerName()
    {
        String host = request.getHeader("Host");
        if (host != null && host.length() > 0)
        {
            if (host.startsWith("["))
                return host.substring(0, host.indexOf(']') + 1);
            int colon = host.indexOf(':');
            return colon == -1 ? host : host.substring(0, colon);
        }
        // A missing or empty Host header falls back to the local socket's host string, or null
        // when there is no local address.
        return getLocalName();
    }

    /**
     * @return The port of the Host header, the default port of the scheme, or the local port.
     */
    public int getServerPort()
    {
        String host = request.getHeader("Host");
        if (host != null)
        {
            int colon = host.lastIndexOf(':');
            // Only a colon after the closing bracket counts as the port separator. For example
            // "[::1]" gives colon 3 and ']' 4, so no port is read, while "[::1]:8080" gives 8080.
            if (colon != -1 && colon > host.lastIndexOf(']'))
            {
                try
                {
                    return Integer.parseInt(host.substring(colon + 1).trim());
                }
                catch (NumberFormatException ignore)
                {
                    // Fall back below.
                }
            }
            // A Host header without a numeric port gives the scheme's default. An empty Host
            // header lands here too, although getServerName falls back to the local name for it.
            return request.isSecure() ? 443 : 80;
        }
        // With no Host header the local port is used, which is -1 when there is no local address.
        return getLocalPort();
    }

    public String getRemoteAddr()
    {
        InetSocketAddress remote = request.getRemoteSocketAddress();
        // Null when there is no remote address or it is unresolved.
        return remote != null && remote.getAddress() != null ? remote.getAddress().getHostAddress() : null;
    }

    public String getRemoteHost()
    {
        // No reverse lookup is done: the remote host is the address text.
        return getRemoteAddr();
    }

    public int getRemotePort()
    {
        InetSocketAddress remote = request.getRemoteSocketAddress();
        return remote != null ? remote.getPort() : -1;
    }

    public String getLocalName()
    {
        InetSocketAddress local = request.getLocalSocketAddress();
        // getHostString returns the name or literal the address holds without doing a reverse
        // lookup.
        return local != null ? local.getHostString() : null;
    }

    public String getLocalAddr()
    {
        InetSocketAddress local = request.getLocalSocketAddress();
        return local != null && local.getAddress() != null ? local.getAddress().getHostAddress() : null;
    }

    public int getLocalPort()
    {
        InetSocketAddress local = request.getLocalSocketAddress();
        return local != null ? local.getPort() : -1;
    }

    /**
     * @return The first language of the Accept-Language header, or the default locale.
     */
    public Locale getLocale()
    {
        // getLocales always holds at least one element, so nextElement does not throw.
        return getLocales().nextElement();
    }

    public Enumeration<Locale> getLocales()
    {
        List<Locale> locales = new ArrayList<Locale>();
        String accept = request.getHeader("Accept-Language");
        if (accept != null)
        {
            for (String range : accept.split(","))
            {
                // Quality values are dropped and header order is kept rather than sorted by
                // weight; "fr;q=0.5, en" gives [fr, en], so getLocale returns fr.
                String tag = range.split(";")[0].trim();
                if (tag.length() > 0 && !tag.equals("*"))
                    locales.add(Locale.forLanguageTag(tag));
            }
        }
        // The default locale covers a missing header, or one that holds only "*".
        if (locales.isEmpty())
            locales.add(Locale.getDefault());
        return Collections.enumeration(locales);
    }

    public boolean isSecure()
    {
        return request.isSecure();
    }

    /**
     * @return null: there is no container to dispatch to.
     */
    public RequestDispatcher getRequestDispatcher(String path)
    {
        return null;
    }

    /**
     * @return null: the request is not served from a web application directory.
     */
    @Deprecated
    public String getRealPath(String path)
    {
        return null;
    }

    public ServletContext getServletContext()
    {
        // Taken from FlexContext, since the wrapped request has no servlet context of its own.
        return FlexContext.getServletContext();
    }

    public AsyncContext startAsync()
    {
        throw new IllegalStateException("Asynchronous processing is not supported by the socket server.");
    }

    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse)
    {
        throw new IllegalStateException("Asynchronous processing is not supported by the socket server.");
    }

    public boolean isAsyncStarted()
    {
        return false;
    }

    public boolean isAsyncSupported()
    {
        return false;
    }

    public AsyncContext getAsyncContext()
    {
        throw new IllegalStateException("Asynchronous processing was not started.");
    }

    public DispatcherType getDispatcherType()
    {
        // Nothing forwards or includes, so every call is a plain request.
        return DispatcherType.REQUEST;
    }

    // HttpServletRequest

    /**
     * @return null: no container authentication took place.
     */
    public String getAuthType()
    {
        return null;
    }

    public javax.servlet.http.Cookie[] getCookies()
    {
        // The wrapped list must be non-null here. No cookies gives null, but if every cookie is
        // refused by the servlet Cookie constructor the result is an empty array.
        List<Cookie> cookies = request.getCookies();
        if (cookies.isEmpty())
            return null;
        List<javax.servlet.http.Cookie> result = new ArrayList<javax.servlet.http.Cookie>();
        for (Cookie c : cookies)
        {
            try
            {
                result.add(new javax.servlet.http.Cookie(c.getName(), c.getValue()));
            }
            catch (IllegalArgumentException e)
            {
                // A name the servlet cookie refuses is left out.
                continue;
            }
        }
        return result.toArray(new javax.servlet.http.Cookie[result.size()]);
    }

    public long getDateHeader(String name)
    {
        // A missing header gives -1 and a malformed date throws IllegalArgumentException from
        // parseHttpDate.
        return HttpUtils.parseHttpDate(request.getHeader(name));
    }

    public String getHeader(String name)
    {
        return request.getHeader(name);
    }

    public Enumeration<String> getHeaders(String name)
    {
        return Collections.enumeration(request.getHeaders(name));
    }

    public Enumeration<String> getHeaderNames()
    {
        // Going through a LinkedHashMap lists a header repeated on several lines only once, in
        // first-seen order.
        return Collections.enumeration(new ArrayList<String>(namesMap().keySet()));
    }

    private Map<String, Boolean> namesMap()
    {
        Map<String, Boolean> names = new LinkedHashMap<String, Boolean>();
        for (String n : request.getHeaderNames())
            names.put(n, Boolean.TRUE);
        return names;
    }

    public int getIntHeader(String name)
    {
        String value = request.getHeader(name);
        // A missing header gives -1 and a non-numeric one throws NumberFormatException.
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    public String getMethod()
    {
        return request.getMethod();
    }

    public String getPathInfo()
    {
        // Null because the servlet path is the whole request URI.
        return null;
    }

    public String getPathTranslated()
    {
        return null;
    }

    /**
     * @return "": socket server endpoints are matched without a context root.
     */
    public String getContextPath()
    {
        return "";
    }

    public String getQueryString()
    {
        String uri = request.getRequestURI();
        if (uri == null)
            return null;
        int q = uri.indexOf('?');
        // "/a?x=1" gives "x=1" and "/a?" gives an empty string rather than null.
        return q == -1 ? null : uri.substring(q + 1);
    }

    /**
     * @return null: no container login took place.
     */
    public String getRemoteUser()
    {
        return null;
    }

    /**
     * @return false: roles come from a container login, which the socket server does not have.
     */
    public boolean isUserInRole(String role)
    {
        return false;
    }

    /**
     * @return null: no container login took place.
     */
    public Principal getUserPrincipal()
    {
        return null;
    }

    /**
     * @return null: the socket server keeps no servlet sessions.
     */
    public String getRequestedSessionId()
    {
        return null;
    }

    /**
     * @return The path of the request URI, without query string or path parameters.
     */
    public String getRequestURI()
    {
        String uri = request.getRequestURI();
        if (uri == null)
            return null;
        int scheme = uri.indexOf("://");
        if (scheme != -1 && !uri.startsWith("/"))
        {
            int slash = uri.indexOf('/', scheme + 3);
            uri = slash == -1 ? "/" : uri.substring(slash);
        }
        int end = uri.length();
        int q = uri.indexOf('?');
        if (q != -1)
            end = q;
        return uri.substring(0, end);
    }

    public StringBuffer getRequestURL()
    {
        StringBuffer url = new StringBuffer();
        url.append(getScheme()).append("://").append(getServerName());
        int port = getServerPort();
        if (port > 0 && port != (request.isSecure() ? 443 : 80))
            url.append(':').append(port);
        url.append(getRequestURI());
        return url;
    }

    public String getServletPath()
    {
        // With an empty context path and null path info, the servlet path is the full URI, so
        // joining the three parts rebuilds the URI.
        return getRequestURI();
    }

    /**
     * @return null when create is false; the socket server keeps no servlet sessions.
     * @throws IllegalStateException When create is true.
     */
    public HttpSession getSession(boolean create)
    {
        if (create)
            throw new IllegalStateException("The socket server keeps no servlet sessions.");
        return null;
    }

    public HttpSession getSession()
    {
        // Same as getSession(true), so this always throws IllegalStateException.
        return getSession(true);
    }

    public String changeSessionId()
    {
        throw new IllegalStateException("The socket server keeps no servlet sessions.");
    }

    public boolean isRequestedSessionIdValid()
    {
        return false;
    }

    public boolean isRequestedSessionIdFromCookie()
    {
        return false;
    }

    public boolean isRequestedSessionIdFromURL()
    {
        return false;
    }

    @Deprecated
    public boolean isRequestedSessionIdFromUrl()
    {
        return false;
    }

    /**
     * @return false: no container login is available.
     */
    public boolean authenticate(HttpServletResponse response)
    {
        return false;
    }

    public void login(String username, String password) throws javax.servlet.ServletException
    {
        throw new javax.servlet.ServletException("The socket server has no container login.");
    }

    public void logout() throws javax.servlet.ServletException
    {
        throw new javax.servlet.ServletException("The socket server has no container login.");
    }

    public Collection<Part> getParts() throws javax.servlet.ServletException
    {
        throw new javax.servlet.ServletException("The request is not multipart/form-data.");
    }

    public Part getPart(String name) throws javax.servlet.ServletException
    {
        throw new javax.servlet.ServletException("The request is not multipart/form-data.");
    }

    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException
    {
        throw new IOException("Upgrades are handled by the WebSocket endpoints of the socket server.");
    }
}
