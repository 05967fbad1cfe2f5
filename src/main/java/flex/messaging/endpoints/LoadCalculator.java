package flex.messaging.endpoints;

import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;

/**
 * Computes the load a <code>GatewayEndpoint</code> reports in reply to a load probe. An
 * implementation is named by class in the endpoint's <code>load-calculator</code> property, so it
 * needs a public no-argument constructor.
 */
public interface LoadCalculator
{
    /**
     * Initializes the calculator.
     *
     * @param broker The broker of the endpoint that uses this calculator.
     * @param properties The <code>properties</code> of the <code>load-calculator</code> configuration,
     * empty when none are given.
     */
    void initialize(MessageBroker broker, ConfigMap properties);

    /**
     * Returns the current load; edge servers prefer the back end with the lowest load.
     *
     * @return The current load.
     */
    double getCurrentLoad();
}
