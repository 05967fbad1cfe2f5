package flex.messaging.endpoints.amf;

import flex.messaging.endpoints.BaseNIOHTTPEndpoint;
import flex.messaging.endpoints.NIOHTTPFlexSession;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.MessageHeader;
import flex.messaging.io.http.Cookie;
import flex.messaging.io.http.HttpRequest;

import java.io.IOException;

/**
 * Supports clients that cannot keep the session cookie of an NIO HTTP endpoint. When the session
 * of a request did not come from the session cookie and the request URL does not carry the session
 * id yet, the response gets an "AppendToGatewayUrl" AMF header holding
 * <code>;&lt;cookie name&gt;=&lt;session id&gt;</code>. The client appends it to the endpoint URL,
 * and the endpoint finds the session from the URL on later requests.
 */
public class AsyncNIOSessionFilter extends AsyncAMFFilter
{
    private static final String APPEND_TO_GATEWAY_URL = "AppendToGatewayUrl";

    private final BaseNIOHTTPEndpoint endpoint;

    /**
     * Constructs the filter.
     *
     * @param endpoint The endpoint whose session cookie settings apply.
     */
    public AsyncNIOSessionFilter(BaseNIOHTTPEndpoint endpoint)
    {
        this.endpoint = endpoint;
    }

    /**
     * Passes the batch on.
     *
     * @param context The context of the request batch.
     */
    @Override
    public void in(ActionContext context) throws IOException
    {
        next.in(context);
    }

    /**
     * Adds the URL rewriting header when needed, then runs the outbound pass of the earlier filters.
     *
     * @param context The context of the answered batch.
     */
    @Override
    public void out(ActionContext context)
    {
        if (context instanceof BaseNIOHTTPEndpoint.AsyncHttpActionContext)
        {
            BaseNIOHTTPEndpoint.AsyncHttpActionContext httpContext = (BaseNIOHTTPEndpoint.AsyncHttpActionContext)context;
            NIOHTTPFlexSession session = httpContext.getNIOHTTPFlexSession();
            HttpRequest request = httpContext.getRequest();
            if (session != null && session.isValid() && request != null && context.getResponseMessage() != null)
            {
                String cookieName = endpoint.getProtocolSettings().getSessionCookieName();
                String token = ";" + cookieName + "=";
                String uri = request.getRequestURI();
                if (!hasSessionCookie(request, cookieName, session.getId()) && (uri == null || uri.indexOf(token) == -1))
                    context.getResponseMessage().addHeader(new MessageHeader(APPEND_TO_GATEWAY_URL, true, token + session.getId()));
            }
        }
        if (prev != null)
            prev.out(context);
    }

    private boolean hasSessionCookie(HttpRequest request, String cookieName, String sessionId)
    {
        for (Cookie cookie : request.getCookies())
        {
            if (cookie.getName().equals(cookieName) && sessionId.equals(cookie.getValue()))
                return true;
        }
        return false;
    }
}
