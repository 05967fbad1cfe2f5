package flex.messaging.endpoints.amf;

/**
 * An AMF filter chain whose processing of a request can be suspended by an endpoint and resumed
 * later. Endpoints that hold no suspended requests (the streaming NIO endpoints) refuse it.
 */
public abstract class SuspendableAMFFilter extends AsyncAMFFilter
{
}
