package flex.messaging.endpoints;

import flex.messaging.io.http.HttpResponse;

/**
 * A single-method callback through which implementers receive a cross-domain HttpResponse.
 */
public interface CrossDomainResponseHandler
{
    /**
     * Endpoints that need to read cross domain responses can implement this interface.
     * @param response
     */
    public void handleCrossDomainResponse(HttpResponse response);

}
