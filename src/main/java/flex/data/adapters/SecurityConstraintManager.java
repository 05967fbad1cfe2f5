package flex.data.adapters;

import flex.data.messages.DataMessage;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.config.SecurityConstraint;

/**
 * The security constraints of a data destination, taken from the &lt;server&gt; properties of its
 * adapter and checked through the broker's LoginManager before each operation. A
 * &lt;security-constraint ref="..."/&gt; applies to every operation; &lt;read-security-constraint&gt;,
 * &lt;count-security-constraint&gt;, &lt;create-security-constraint&gt;,
 * &lt;update-security-constraint&gt; and &lt;delete-security-constraint&gt; (same form) apply to one
 * operation, in addition to the general one. Each ref names a security constraint defined in the
 * &lt;security&gt; section of services-config.xml.
 */
public class SecurityConstraintManager
{
    /** Property of a constraint that applies to reads (fill, get, paging). */
    public static final String READ_SECURITY_CONSTRAINT = "read-security-constraint";
    /** Property of a constraint that applies to counts. */
    public static final String COUNT_SECURITY_CONSTRAINT = "count-security-constraint";
    /** Property of a constraint that applies to creates. */
    public static final String CREATE_SECURITY_CONSTRAINT = "create-security-constraint";
    /** Property of a constraint that applies to updates and update collections. */
    public static final String UPDATE_SECURITY_CONSTRAINT = "update-security-constraint";
    /** Property of a constraint that applies to deletes. */
    public static final String DELETE_SECURITY_CONSTRAINT = "delete-security-constraint";

    private final MessageBroker broker;
    private SecurityConstraint constraint;
    private SecurityConstraint readConstraint;
    private SecurityConstraint countConstraint;
    private SecurityConstraint createConstraint;
    private SecurityConstraint updateConstraint;
    private SecurityConstraint deleteConstraint;

    /**
     * Creates a manager without constraints for the broker's security settings.
     */
    public SecurityConstraintManager(MessageBroker broker)
    {
        this.broker = broker;
    }

    /**
     * Reads the constraints of the &lt;server&gt; properties.
     */
    public void createConstraints(ConfigMap serverProperties)
    {
        constraint = lookup(serverProperties, JavaAdapterConstants.SECURITY_CONSTRAINT_ELEMENT);
        readConstraint = lookup(serverProperties, READ_SECURITY_CONSTRAINT);
        countConstraint = lookup(serverProperties, COUNT_SECURITY_CONSTRAINT);
        createConstraint = lookup(serverProperties, CREATE_SECURITY_CONSTRAINT);
        updateConstraint = lookup(serverProperties, UPDATE_SECURITY_CONSTRAINT);
        deleteConstraint = lookup(serverProperties, DELETE_SECURITY_CONSTRAINT);
    }

    private SecurityConstraint lookup(ConfigMap properties, String name)
    {
        Object value = properties.get(name);
        if (value == null)
            return null;
        String ref = value instanceof ConfigMap ?
                ((ConfigMap)value).getPropertyAsString(JavaAdapterConstants.SECURITY_REF_ATTR, null) : value.toString();
        if (ref == null)
            return null;
        SecurityConstraint sc = broker.getSecurityConstraint(ref.trim());
        if (sc == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage("The " + name + " ref '" + ref + "' names no security constraint of the <security> settings.");
            throw ce;
        }
        return sc;
    }

    private void check(SecurityConstraint specific)
    {
        if (constraint != null)
            broker.getLoginManager().checkConstraint(constraint);
        if (specific != null)
            broker.getLoginManager().checkConstraint(specific);
    }

    /**
     * Checks the constraints of reads; throws flex.messaging.security.SecurityException when they
     * are not met.
     */
    public void assertReadAuthorization(DataMessage message)
    {
        check(readConstraint);
    }

    /**
     * Checks the constraints of counts.
     */
    public void assertCountAuthorization(DataMessage message)
    {
        check(countConstraint);
    }

    /**
     * Checks the constraints of creates.
     */
    public void assertCreateAuthorization(DataMessage message)
    {
        check(createConstraint);
    }

    /**
     * Checks the constraints of updates.
     */
    public void assertUpdateAuthorization(DataMessage message)
    {
        check(updateConstraint);
    }

    /**
     * Checks the constraints of deletes.
     */
    public void assertDeleteAuthorization(DataMessage message)
    {
        check(deleteConstraint);
    }
}
