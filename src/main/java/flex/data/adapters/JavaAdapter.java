/*
 * Serves data-management messages for one destination by routing them to an assembler object
 * obtained from the destination's factory. invoke dispatches on the operation code. Reads (count,
 * fill, paged fill, find, fill ids, get, sync fill and refresh checks) mostly assert authorization
 * through the SecurityConstraintManager first. They then call either a reflectively configured
 * method whose argument types match the client's parameters or, failing that, the Assembler
 * interface. Writes arrive as batches and go either to a configured sync method as one change
 * list, with pre- and post-processing that turn failures into ErrorMessages, or to per-message
 * Assembler calls inside the current DataServiceTransaction. Method settings given before start
 * are buffered as ConfigMaps and merged into the "server" properties during validate, which needs
 * the destination already set.
 */
package flex.data.adapters;

import flex.data.ChangeObject;
import flex.data.ChangedItems;
import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.DataServiceException;
import flex.data.DataServiceTransaction;
import flex.data.DataSyncException;
import flex.data.ItemIdentity;
import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionChanges;
import flex.data.UpdateCollectionException;
import flex.data.UpdateCollectionRange;
import flex.data.assemblers.AbstractAssembler;
import flex.data.assemblers.Assembler;
import flex.data.assemblers.SynchronizedAssembler;
import flex.data.config.AssociationSetting;
import flex.data.config.DataNetworkSettings;
import flex.data.config.MetadataSettings;
import flex.data.messages.DataMessage;
import flex.data.messages.SyncFillRequest;
import flex.data.messages.UpdateCollectionMessage;
import flex.management.runtime.data.adapters.JavaAdapterControl;
import flex.messaging.Destination;
import flex.messaging.FlexComponent;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.AbstractProxy;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.io.TypeMarshallingContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.log.Log;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.security.MessagingSecurity;
import flex.messaging.services.messaging.Subtopic;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Also acts as the MessagingSecurity for the destination by forwarding subtopic checks to the
 * assembler when the assembler implements that interface.
 */
public class JavaAdapter extends BaseDataAdapter implements JavaAdapterConstants, MessagingSecurity
{
    /**
     * Category used for this adapter's log output and returned by getLogCategory; the custom
     * paged-fill debug message in invokeFillPageOperation names the same category as a literal
     * instead.
     */
    public String LOG_CATEGORY = "Service.Data.General";
    /**
     * Error code set when addCountMethod or addFillMethod, called after start, meets an existing
     * method with an equal argument-type list.
     */
    private final static int MULTIPLE_METHOD_SAME_ARGS = 10514;

    /**
     * Return values of invokeRefreshFillOperation. With a fill-contains method, a true answer
     * gives EXECUTE_FILL for ordered fills and APPEND_TO_FILL for unordered ones, and a false
     * answer gives REMOVE_FROM_FILL. Without one, auto-refresh selects EXECUTE_FILL or
     * DO_NOT_EXECUTE_FILL.
     */
    protected final static Integer DO_NOT_EXECUTE_FILL = Integer.valueOf(0);
    protected final static Integer EXECUTE_FILL = Integer.valueOf(1);
    protected final static Integer APPEND_TO_FILL = Integer.valueOf(2);
    protected final static Integer REMOVE_FROM_FILL = Integer.valueOf(3);

    /**
     * Fragments joined into the before/after debug lines for create and update calls.
     */
    private static final String RIGHT_ARRW = ") -> ";
    private static final String BEFORE = "Before ";
    private static final String AFTER = "After ";
    private static final String CREATE_ITM = "createItem (";
    private static final String UPDT_ITM = "updateItem (";

    /**
     * Checked on the read and write paths before the assembler is called; built in validate from
     * the message broker unless one was injected through setSecurityConstraintManager first.
     */
    protected SecurityConstraintManager constraintManager;
    /**
     * Reflective count, fill and paged-fill methods; null until initMethodFactory generates them
     * or, for count and fill, until the first add call after start.
     */
    private List countMethods;
    private List fillMethods;
    private List pagedFillMethods;
    /**
     * Configured get and sync methods. With no get method, gets fall back to Assembler.getItem;
     * with no sync method and an Assembler, write batches go to per-message Assembler calls.
     */
    private GetMethod getMethod;
    private Method syncMethod;
    protected DataDestination dataDestination;

    /**
     * The "server" sub-map of the configuration; initMethods adds buffered method settings to it
     * and creates an empty map when none was configured.
     */
    protected ConfigMap serverProperties;
    /**
     * Built lazily against the assembler class; see getMethodFactory.
     */
    private JavaAdapterMethodFactory methodFactory;
    /**
     * Taken from TypeMarshallingContext at construction and used to convert incoming items and
     * identity values.
     */
    private TypeMarshaller typeMarshaller;
    /**
     * Method settings recorded by the add and set methods before start; initMethods copies them
     * into serverProperties so they are generated together with configured ones.
     */
    protected List countMethodProperties;
    protected List fillMethodProperties;
    protected ConfigMap getMethodProperty;
    protected ConfigMap syncMethodProperty;
    /**
     * Read from server/update-configuration/update-with-timestamp; when true, doUpdateItem calls
     * the four-argument updateItem with the message timestamp.
     */
    protected boolean updateWithTimestamp = false;

    /**
     * Set by the first non-null fill result or by any get, recording whether returned items were
     * Maps; checkIncomingType compares incoming write items against this.
     */
    private boolean hasReturnedAnything = false;
    private boolean hasReturnedWeakTypes = false;
    /**
     * Static, so the one-time weak-type check is shared by all JavaAdapter instances of this
     * loaded class; once true, no adapter repeats it.
     */
    private static boolean hasCheckedIncomingType = false;

    /**
     * Management control created and registered by setupAdapterControl.
     */
    private JavaAdapterControl controller;

    public JavaAdapter()
    {
        this(false);
    }

    /**
     * Lists are allocated here so the add methods can buffer settings before initialize or start.
     */
    public JavaAdapter(boolean enableManagement)
    {
        super(enableManagement);
        typeMarshaller = TypeMarshallingContext.getTypeMarshaller();
        countMethodProperties = new ArrayList();
        fillMethodProperties = new ArrayList();
    }

    /**
     * An early return on null or empty properties skips reading settings and creating the factory
     * instance.
     */
    @Override
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);

        if (properties == null || properties.size() == 0)
            return;
        
        // SetupServerProperties
        serverProperties = properties.getPropertyAsMap("server", serverProperties);
        // serverProperties was just read with its current value as the default, so a map set
        // earlier survives a configuration that lacks a "server" entry.
        ConfigMap network = properties.getPropertyAsMap("network", null);
        if (network != null)
        {
            // Declares "fetch" as an allowed property of the network/reconnect map when that map
            // exists.
            ConfigMap reconnect = network.getPropertyAsMap("reconnect", null);
            if (reconnect != null)            
                reconnect.allowProperty("fetch");
        }

        if (serverProperties != null)
        {
            ConfigMap updateConfigProperties = serverProperties.getPropertyAsMap("update-configuration", null);
            if (updateConfigProperties != null)
            {
                updateWithTimestamp = updateConfigProperties.getPropertyAsBoolean("update-with-timestamp", false);
            }
        }

        // Runs after the settings are read; any failure in creating the factory instance is
        // swallowed by initializeFactoryInstance.
        initializeFactoryInstance();
    }

    /**
     * Asks the destination for its factory instance so it is created during initialize. Any
     * exception, including one from a destination not yet set, is ignored here;
     * validateInstanceSettings and getAssemblerObject make the same call again later.
     */
    protected void initializeFactoryInstance()
    {
        try
        {
            dataDestination.getFactoryInstance();
        }
        catch (Exception ignore)
        {
            
        }
    }

    /**
     * Runs once per adapter because of the isValid guard. An injected constraint manager is kept,
     * and createConstraints is applied only to a manager built here.
     */
    protected void validate()
    {
        if (isValid()) return;

        super.validate();
        // Fill in fill methods, count methods, etc.
        if (constraintManager == null)
        {
            constraintManager = new SecurityConstraintManager(getDestination().getService().getMessageBroker());
            if (serverProperties != null)
                constraintManager.createConstraints(serverProperties);
        }

        // Creates the factory instance and resolves the configured methods through initMethods.
        validateInstanceSettings();
    }

    /**
     * For application scope the assembler is looked up at start. getAssemblerObject also starts it
     * when it is an unstarted FlexComponent and the adapter reports itself started.
     */
    public void start()
    {
        if (isStarted()) return;

        super.start();

        if ("application".equals(dataDestination.getScope()))
        {
            // Have the assembler factory create assembler instance.
            getAssemblerObject();
        }
    }

    /**
     * Stops an application-scoped assembler that is a FlexComponent; any Throwable is logged as a
     * warning so the adapter stop still completes.
     */
    public void stop()
    {
        super.stop();

        if ("application".equals(dataDestination.getScope()))
        {
            try
            {
                // We need to "get" the assembler to start the factory in case the adapter is stopped before it is started.
                Object assembler = getAssemblerObject();
                if (assembler != null && (assembler instanceof FlexComponent))
                    ((FlexComponent)assembler).stop();
            }
            catch (Throwable t)
            {
                if (Log.isWarn())
                    Log.getLogger(LOG_CATEGORY).warn("Destination: " + dataDestination.getId() + " exception stopping destination : " + ExceptionUtil.toString(t));
            }
        }
    }

    /**
     * Returns the live list, or null when no count methods exist yet.
     */
    public List getCountMethods()
    {
        return countMethods;
    }

    public void addCountMethod(String name)
    {
        addCountMethod(name, null);
    }

    /**
     * After start, the method is generated at once and rejected if another count method has an
     * equal argument-type list; this is exact list equality, not the looser argumentsMatch used at
     * dispatch. Before start, only a ConfigMap is recorded: ("countByState", null) stores just the
     * name, while (null, null) gives an empty map that is dropped.
     */
    public void addCountMethod(String name, String params)
    {
        if (isStarted())
        {
            DataServiceMethod countMethod = getMethodFactory().generateCountMethod(name, params);

            if (countMethods != null)
            {
                Iterator iter = countMethods.iterator();
                while (iter.hasNext())
                {
                    DataServiceMethod qm = (DataServiceMethod) iter.next();

                    if (qm.argTypes.equals(countMethod.argTypes))
                    {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(MULTIPLE_METHOD_SAME_ARGS, new Object[] {"count", getDestination().getId()});
                        throw aex;
                    }
                }
            }
            else
                countMethods = new ArrayList();

            countMethods.add(countMethod);
        }
        else
        {
            ConfigMap countMethodProperty = new ConfigMap();
            if (name != null)
                countMethodProperty.addProperty("name", name);
            if (params != null)
                countMethodProperty.addProperty("params", params);
            if (countMethodProperty.size() > 0)
                countMethodProperties.add(countMethodProperty);
        }
    }

    /**
     * Must run before validate and start, which read dataDestination; a destination that is not a
     * DataDestination fails the cast with ClassCastException.
     */
    public void setDestination(Destination destination)
    {
        super.setDestination(destination);
        dataDestination = (DataDestination) destination;
    }

    public List getFillMethods()
    {
        return fillMethods;
    }

    public void addFillMethod(String name)
    {
        addFillMethod(name, null);
    }

    /**
     * Defaults to an auto-refreshing, ordered fill with no fill-contains method.
     */
    public void addFillMethod(String name, String params)
    {
        addFillMethod(name, params, true, true, null);
    }

    /**
     * Same two modes as addCountMethod. Before start, auto-refresh and ordered are recorded only
     * when false, as the string "false". A fill-contains name becomes a nested map holding only
     * that name.
     */
    public void addFillMethod(String name, String params, boolean autoRefresh, boolean ordered, String fillContainsName)
    {
        if (isStarted())
        {
            BaseDataAdapter.FillMethod fillMethod = getMethodFactory().generateFillMethod(name, params, autoRefresh, ordered, fillContainsName);

            if (fillMethods != null)
            {
                for (Object fillMethodObj : fillMethods)
                {
                    BaseDataAdapter.FillMethod fm = (BaseDataAdapter.FillMethod) fillMethodObj;

                    if (fm.getArgTypes().equals(fillMethod.getArgTypes()))
                    {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(MULTIPLE_METHOD_SAME_ARGS, new Object[] {"fill", getDestination().getId()});
                        throw aex;
                    }
                }
            }
            else
                fillMethods = new ArrayList();

            fillMethods.add(fillMethod);
        }
        else
        {
            ConfigMap fillMethodProperty = new ConfigMap();
            if (name != null)
                fillMethodProperty.addProperty("name", name);
            if (params != null)
                fillMethodProperty.addProperty("params", params);
            if (!autoRefresh)
                fillMethodProperty.addProperty("auto-refresh", "false");
            if (!ordered)
                fillMethodProperty.addProperty("ordered", "false");
            if (fillContainsName != null)
            {
                ConfigMap fillContainsMethodProperties = new ConfigMap();
                fillContainsMethodProperties.addProperty("name", fillContainsName);
                fillMethodProperty.addProperty("fill-contains-method", fillContainsMethodProperties);
            }
            if (fillMethodProperty.size() > 0)
                fillMethodProperties.add(fillMethodProperty);
        }
    }

    /**
     * Obtains the getItem method for this adapter.
     * 
     * @return Configured get item method.
     */
    public GetMethod getGetMethod()
    {
        return getMethod;
    }

    /**
     * After start the get method is generated immediately; before start a fresh map replaces any
     * earlier buffered get setting, so only the last name is kept.
     */
    public void setGetMethod(String name)
    {
        if (isStarted())
            getMethod = getMethodFactory().generateGetMethod(name);
        else
        {
            getMethodProperty = new ConfigMap();
            if (name != null)
                getMethodProperty.addProperty("name", name);
        }
    }

    public SecurityConstraintManager getSecurityConstraintManager()
    {
        return constraintManager;
    }

    /**
     * Takes effect only when called before validate, since validate builds its own manager only
     * while this is still null.
     */
    public void setSecurityConstraintManager(SecurityConstraintManager constraintManager)
    {
        this.constraintManager = constraintManager;
    }

    public Method getSyncMethod()
    {
        return syncMethod;
    }

    /**
     * Same two modes as setGetMethod for the sync method; the buffered map is replaced on each
     * call.
     */
    public void setSyncMethod(String name)
    {
        if (isStarted())
            syncMethod = getMethodFactory().generateSyncMethod(name);
        else
        {
            syncMethodProperty = new ConfigMap();
            if (name != null)
                syncMethodProperty.put("name", name);
        }
    }

    /**
     * Only Assembler implementations support paged association properties; for any other assembler
     * an error is logged and null is returned.
     */
    public Collection getPagedCollectionProperty(Map parentIdentity, String propName, int start, int num, PropertySpecifier ps)
    {
        Object assemblerObject = getAssemblerObject();
        if (assemblerObject instanceof Assembler)
        {
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Destination: " + dataDestination.getId() + " getPagedCollectionProperty(parentIdentity: " + parentIdentity + ", property: " + propName +
                        ", start: " + start + ", num: " + num + ", " + ps + ")");
            return ((Assembler) assemblerObject).getPagedCollectionProperty(parentIdentity, propName, start, num, ps);
        }
        else
        {
            if (Log.isError())
                Log.getLogger(LOG_CATEGORY).error("Paged-collection attribute enabled on destination which is not using the assembler interface: " + dataDestination.getId() +
                        " property: " +
                        propName);
        }

        return null;
    }

    /**
     * Returns -1 instead of a count when the assembler is not an Assembler.
     */
    public int getPagedCollectionSize(Map parentIdentity, String propName)
    {
        Object assemblerObject = getAssemblerObject();
        if (assemblerObject instanceof Assembler)
        {
            int ct = ((Assembler) assemblerObject).getPagedCollectionSize(parentIdentity, propName);
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Destination: " + dataDestination.getId() + " getPagedCollectionSize(parentIdentity: " + parentIdentity + ", property: " + propName + ")" + " -> " + ct);
            return ct;
        }
        else
        {
            if (Log.isError())
                Log.getLogger(LOG_CATEGORY).error("Paged-collection attribute enabled on destination which is not using the assembler interface: " + dataDestination.getId() +
                        " property: " +
                        propName);
        }
        return -1;
    }

    /**
     * Operations other than the read kinds tested below are treated as writes and handled as a
     * batch.
     */
    public Object invoke(Message message)
    {
        Object assemblerObject = getAssemblerObject();
        DataMessage dmsg = (DataMessage) message;
        Object result;
        List messageBatch;
        Map commonHeaders = null;

        if (dmsg.getOperation() == DataMessage.COUNT_OPERATION)
        {
            result = invokeCountOperation(dmsg, assemblerObject);
        }
        else if (dmsg.getOperation() == DataMessage.FILL_OPERATION)
        {
            // Paging applies only when the destination's network settings enable it; otherwise a
            // fill runs unpaged.
            boolean pagingEnabled = false;
            if (getDestination() != null && getDestination().getNetworkSettings() != null)
                pagingEnabled = ((DataNetworkSettings) getDestination().getNetworkSettings()).isPagingEnabled();

            if (pagingEnabled)
                result = invokeFillPageOperation(dmsg, assemblerObject);
            else
                result = invokeFillOperation(dmsg, assemblerObject, false);
        }
        else if (dmsg.getOperation() == DataMessage.SYNCHRONIZE_FILL_OPERATION)
        {
            result = invokeSyncFillOperation(dmsg, assemblerObject);
        }
        else if (dmsg.getOperation() == DataMessage.FIND_ITEM_OPERATION)
        {
            // Find-item reuses the fill path with singleValue set, which rejects a collection
            // result.
            result = invokeFillOperation(dmsg, assemblerObject, true);
        }
        else if (dmsg.getOperation() == DataMessage.REFRESH_FILL_OPERATION)
        {
            result = invokeRefreshFillOperation(dmsg, assemblerObject);
        }
        else if (dmsg.getOperation() == DataMessage.FILLIDS_OPERATION)
        {
            // Fill-ids runs an ordinary fill and replaces each item with its identity map in the
            // same order; a null result stays null.
            result = invokeFillOperation(dmsg, assemblerObject, false);
            if (result != null)
            {
                List resultList = (List) result;
                ArrayList ids = new ArrayList(resultList.size());
                for (Object resultItem : resultList)
                {
                    ids.add(getIdentityFromItem(resultItem));
                }
                result = ids;
            }
        }
        else if (dmsg.getOperation() == DataMessage.GET_OPERATION)
        {
            result = invokeGetOperation(dmsg, assemblerObject);
        }
        else
        {
            // A batched message carries its sub-messages as a list body, and its headers are later
            // applied to every sub-message. A single write is wrapped in a one-element list with
            // no common headers.
            if (dmsg.getOperation() == DataMessage.BATCHED_OPERATION)
            {
                messageBatch = (List) dmsg.getBody();
                commonHeaders = dmsg.getHeaders();
            }
            else
            {
                messageBatch = new ArrayList();
                messageBatch.add(dmsg);
            }

            result = invokeBatchOperation(messageBatch, assemblerObject, commonHeaders, dmsg.getTimestamp(), dmsg.getClientId());
        }

        return result;
    }

    /**
     * Map arguments return false without any method lookup. Otherwise the matching configured
     * fill's autoRefresh flag decides; failing that, Assembler.autoRefreshFill decides, and any
     * other assembler gives false.
     */
    public boolean fillNeedsAutoRefresh(Object args)
    {
        if (args instanceof Map)
            return false;

        List params = getParamsFromClientArray(args);
        FillMethod fillMethod = findFillMethod(params);
        if (fillMethod == null)
        {
            Object assemblerObject = getAssemblerObject();
            if (assemblerObject instanceof Assembler)
            {
                return ((Assembler) assemblerObject).autoRefreshFill(params);
            }
            return false;
        }
        else
            return fillMethod.autoRefresh;
    }

    /**
     * Set after the first missing-MessagingSecurity warning so later subscribes skip it.
     */
    private boolean securityWarned = false;

    /**
     * Subscribes are allowed unless an assembler implementing MessagingSecurity refuses them;
     * other assemblers cause a one-time warning instead.
     */
    public boolean allowSubscribe(Subtopic subtopic)
    {
        Object assembler = getAssemblerObject();
        boolean allowed = true;
        if (assembler instanceof MessagingSecurity)
            allowed = ((MessagingSecurity) assembler).allowSubscribe(subtopic);
        else if (!securityWarned && Log.isWarn())
        {
            Log.getLogger(LOG_CATEGORY).warn("Warning: assembler class: " + assembler.getClass() + " does not implement flex.messaging.security.MessagingSecurity but manualSync is being used on destination: " +
                    dataDestination.getId());
            securityWarned = true;
        }

        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug("Destination: " + dataDestination.getId() + " subscribe for subtopic: " + subtopic + " allowed=" + allowed);
        return allowed;
    }

    /**
     * Same delegation as allowSubscribe, but without the warning.
     */
    public boolean allowSend(Subtopic subtopic)
    {
        Object assembler = getAssemblerObject();
        boolean allowed = true;
        if (assembler instanceof MessagingSecurity)
            allowed = ((MessagingSecurity) assembler).allowSend(subtopic);

        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug("Destination: " + dataDestination.getId() + " send to subtopic: " + subtopic + " allowed=" + allowed);
        return allowed;
    }

    /**
     * Merges buffered settings into serverProperties. Count and fill settings are added under
     * their keys next to configured ones, while get and sync settings replace configured ones
     * through put. When there is anything to generate, the assembler class comes from the
     * factory's instance class or, failing that, from the looked-up instance.
     */
    protected void initMethods()
    {
        if (serverProperties == null)
            serverProperties = new ConfigMap();

        for (Object countMethodPropertyObj : countMethodProperties)
        {
            ConfigMap countMethodProperty = (ConfigMap) countMethodPropertyObj;
            serverProperties.addProperty("count-method", countMethodProperty);
        }

        for (Object fillMethodPropertyObj : fillMethodProperties)
        {
            ConfigMap fillMethodProperty = (ConfigMap) fillMethodPropertyObj;
            serverProperties.addProperty("fill-method", fillMethodProperty);
        }

        if (getMethodProperty != null)
            serverProperties.put("get-method", getMethodProperty);

        // Sync property
        if (syncMethodProperty != null)
            serverProperties.put("sync-method", syncMethodProperty);

        // Only init methods if there is some to init.
        if (serverProperties.size() != 0)
        {
            // Look for the instance class first, then fall back to looking up an instance.
            Class assemblerClass = dataDestination.getFactoryInstance().getInstanceClass();
            if (assemblerClass == null)
            {
                Object inst = dataDestination.getFactoryInstance().lookup();
                if (inst != null)
                    assemblerClass = inst.getClass();
            }

            // With a class known, initMethodFactory generates the methods now.
            if (assemblerClass != null)
            {
                initMethodFactory(assemblerClass);
            }
            else
            {
                // No assembler class yet; just mark the method properties as allowed.
                ConfigMap sub = serverProperties.getPropertyAsMap("count-method", null);
                // No methods are generated in this branch; getMethodFactory builds them later, the
                // first time the factory reports an instance class.
                if (sub != null)
                {
                    allowMethodProperties(sub);
                }
                sub = serverProperties.getPropertyAsMap("fill-method", null);
                if (sub != null)
                {
                    allowMethodProperties(sub);
                }
                sub = serverProperties.getPropertyAsMap("get-method", null);
                if (sub != null)
                {
                    allowMethodProperties(sub);
                }
                sub = serverProperties.getPropertyAsMap("sync-method", null);
                if (sub != null)
                {
                    allowMethodProperties(sub);
                }
            }
        }
    }

    protected void validateInstanceSettings()
    {
        // Make sure the factory instance exists before the methods are set up.
        dataDestination.getFactoryInstance();
        initMethods();
    }

    /**
     * Synchronized on the adapter like invokeSyncOperation, so regeneration cannot overlap a sync
     * method call on this adapter. Each call discards the previous factory and replaces the count,
     * fill, get and sync methods. Paged-fill methods are replaced only when paging and custom
     * paged fills are both enabled; otherwise the earlier list, null by default, is kept.
     */
    protected synchronized void initMethodFactory(Class assemblerClass)
    {
        methodFactory = new JavaAdapterMethodFactory(this);
        methodFactory.setAssemblerClass(assemblerClass);
        if (serverProperties != null && serverProperties.size() != 0)
        {
            countMethods = methodFactory.generateCountMethods(serverProperties);
            fillMethods = methodFactory.generateFillMethods(serverProperties);

            dataDestination.getNetworkSettings();
            DataNetworkSettings dns = (DataNetworkSettings) dataDestination.getNetworkSettings();
            if (dns.isPagingEnabled() && dns.isCustomPagedFills())
            {
                pagedFillMethods = methodFactory.generatePagedFillMethods(serverProperties);
            }

            getMethod = methodFactory.generateGetMethod(serverProperties);
            syncMethod = methodFactory.generateSyncMethod(serverProperties);
        }
    }

    /**
     * Asserts count authorization first. The first configured count method whose argument types
     * match wins; with none, an Assembler's count is used, and any other assembler raises an
     * AdapterException. Every exception in the try, including that one, goes to
     * handleAdapterException, and 0 is returned if that call does not throw.
     */
    protected Integer invokeCountOperation(DataMessage message, Object assemblerObj)
    {
        constraintManager.assertCountAuthorization(message);

        Integer result = Integer.valueOf(0);
        try
        {
            List params = getParamsFromClientArray(message.getBody());
            DataServiceMethod countMethod = null;

            // Null parameters are recorded as the string "null" rather than a class; for example
            // ("CA", null) yields [String.class, "null"] for argumentsMatch.
            List incomingArgTypes = new ArrayList();
            for (Object param : params)
            {
                if (param == null)
                    incomingArgTypes.add("null");
                else
                    incomingArgTypes.add(param.getClass());
            }

            if(this.countMethods != null)
            {
                Iterator iter = countMethods.iterator();
                while (iter.hasNext())
                {
                    Object countMethodObj = iter.next();
                    DataServiceMethod fm = (DataServiceMethod)countMethodObj;
                    if (argumentsMatch(fm.argTypes, incomingArgTypes))
                    {
                        countMethod = fm;
                        break;
                    }
                }
            }
            if (countMethod == null)
            {
                try
                {
                    // If this is an assembler, we can still call its count method.
                    if (assemblerObj instanceof Assembler)
                    {
                        // Returns straight from the assembler; an UnsupportedOperationException is
                        // only logged, and the missing-method error follows.
                        return ((Assembler)assemblerObj).count(params);
                    }
                }
                catch (UnsupportedOperationException exc)
                {
                    if (Log.isWarn())
                        Log.getLogger(LOG_CATEGORY).warn("invokeCountOperation(): " + message.getDestination() + "\n" + exc.getMessage());
                }
                
                AdapterException aex = new AdapterException();
                aex.setMessage(10508, new Object[] {getDestination().getId(), incomingArgTypes});
                throw aex;
            }

            // The configured method must return an Integer; any other type fails the cast and is
            // handled like any other exception.
            result = (Integer) countMethod.method.invoke(assemblerObj, params.toArray());
            
        }
        catch (Exception e)
        {
            handleAdapterException(message, e, 10509);
        }

        return result;
    }

    /**
     * Body layout: [0] fill parameters, [1] the changed item, [2] a Boolean create flag, [3] the
     * previous item, [4] changed property names or null, and optionally [5] the originating
     * destination name. Without a matching configured fill, an Assembler decides through
     * refreshFill and any other assembler raises an error. Errors go to handleAdapterException,
     * and DO_NOT_EXECUTE_FILL is returned if that call returns.
     */
    protected Integer invokeRefreshFillOperation(DataMessage message, Object assemblerObj)
    {
        try
        {

            Object[] args = (Object[])message.getBody();
            List params = getParamsFromClientArray(args[0]);
            Object theTestObj = dataDestination.getTypedItem(args[1], typeMarshaller);
            Boolean isCreate = (Boolean)args[2];
            Object prevItem = dataDestination.getTypedItem(args[3], typeMarshaller);
            List changes = args[4] == null? null : getParamsFromClientArray(args[4]);
            String originalDestinationName = args.length > 5 ? (String)args[5] : null;

            FillMethod fillMethod = findFillMethod(params);
            if (fillMethod == null)
            {
                if (assemblerObj instanceof Assembler)
                {
                    Integer rstat = ((Assembler)assemblerObj).refreshFill(params, theTestObj, isCreate, prevItem, changes, originalDestinationName);
                    if (Log.isDebug())
                            Log.getLogger(LOG_CATEGORY).debug("refreshFill for destination: " + dataDestination.getId() + " params: " + DataDestination.itemToString(params, null, 0) + " returns: " + AbstractAssembler.refreshFillStatusToName(rstat.intValue()));
                    return rstat;
                }
                AdapterException aex = new AdapterException();
                aex.setMessage(10510, new Object[] {getDestination().getId(), params});
                throw aex;
            }
            else if (fillMethod.fillContains != null)
            {
                Object res;
                // The fill-contains method takes two arguments: the fill parameters as one
                // Object[] and the item to test.
                Object[] fillContainsArgs = new Object[2];
                fillContainsArgs[0] = params.toArray();
                fillContainsArgs[1] = theTestObj;

                res = fillMethod.fillContains.invoke(assemblerObj, fillContainsArgs);
                // A non-Boolean result, including null, raises an error naming the assembler class
                // and the returned type.
                if (!(res instanceof Boolean))
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10535, new Object[] {assemblerObj.getClass(), res == null? "null" : res.getClass().getName()});
                    throw aex;
                }
                if (Log.isDebug())
                        Log.getLogger(LOG_CATEGORY).debug("fillContains for destination: " + getDestination().getId() + " params: " + DataDestination.itemToString(params, null, 0) + " returns: " + String.valueOf((Boolean)res));

                // Example: an ordered fill whose fill-contains returns true gives EXECUTE_FILL
                // (1), an unordered one gives APPEND_TO_FILL (2), and a false answer gives
                // REMOVE_FROM_FILL (3) either way.
                if (((Boolean)res).booleanValue())
                {
                    if (fillMethod.ordered)
                        return EXECUTE_FILL;
                    else
                        return APPEND_TO_FILL;
                }
                else
                {
                    return REMOVE_FROM_FILL;
                }
            }
            else
            {
                // Without a fill-contains method, the auto-refresh flag alone decides between
                // re-running the fill and leaving it.
                if (Log.isDebug())
                        Log.getLogger(LOG_CATEGORY).debug("autoRefresh fill for destination: " + getDestination().getId() + " params: " + DataDestination.itemToString(params, null, 0) + " is: " + (fillMethod.autoRefresh ? "true" : "false"));
                if (fillMethod.autoRefresh)
                    return EXECUTE_FILL;
                else
                    return DO_NOT_EXECUTE_FILL;
            }
        }
        catch (Exception e)
        {
            handleAdapterException(message, e, 10536);
        }
        return DO_NOT_EXECUTE_FILL;
    }

    /**
     * Shared by fill, find-item, fill-ids, the unpaged fallbacks of paged fills and timestamp-less
     * sync fills. A configured fill matching the parameter types is invoked reflectively.
     * Otherwise an Assembler's findItem or fill runs, and any other assembler, or an
     * UnsupportedOperationException, raises an AdapterException.
     */
    protected Object invokeFillOperation(DataMessage message, Object assemblerObj, boolean singleValue)
    {
        constraintManager.assertReadAuthorization(message);

        Object result = null;
        PropertySpecifier ps = dataDestination.getIncomingPropertySpecifier(message);
        try
        {
            List params = getParamsFromClientArray(message.getBody());

            FillMethod fillMethod = findFillMethod(params);
            if (fillMethod == null)
            {
                try
                {
                    if (assemblerObj instanceof Assembler)
                    {
                        if (singleValue)
                            result = ((Assembler) assemblerObj).findItem(params, ps);
                        else
                            result = ((Assembler) assemblerObj).fill(params, ps);
                    }
                    else
                    {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10510, new Object[] {getDestination().getId(), params});
                        throw aex;
                    }
                }
                catch (UnsupportedOperationException exc)
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10510, new Object[] {getDestination().getId(), params});
                    throw aex;
                }
            }
            else
                result = fillMethod.getMethod().invoke(assemblerObj, params.toArray());

            // The result shape is enforced. findItem may return null or a single object but no
            // Collection. fill must return a Collection, so a null fill result also raises an
            // error.
            if (singleValue && result instanceof Collection)
            {
                if (Log.isError())
                    Log.getLogger(LOG_CATEGORY).error("Collection returned from findItem method - must return single object.  " +
                            "destination: " + getDestination().getId() + "(" + DataDestination.itemToString(params, null, 0) + ")");
                AdapterException aex = new AdapterException();
                aex.setMessage(11208, new Object[] {getDestination().getId(), DataDestination.itemToString(params, null, 0)});
                throw aex;
            }
            else if (!singleValue && !(result instanceof Collection))
            {
                if (Log.isError())
                    Log.getLogger(LOG_CATEGORY).error("Non-collection returned from fill method - must return java.util.Collection " +
                            "destination: " + getDestination().getId() + "(" + DataDestination.itemToString(params, null, 0) + ")");
                AdapterException aex = new AdapterException();
                aex.setMessage(11207, new Object[] {getDestination().getId(), DataDestination.itemToString(params, null, 0)});
                throw aex;
            }

            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug(getDestination().getId() + "." + (singleValue ? "findItem (" : "fill (") +
                        DataDestination.itemToString(params, null, 0) + RIGHT_ARRW +
                        (singleValue ? DataDestination.itemToString(result, dataDestination, 0, ps) : DataDestination.collectionToString((Collection) result, dataDestination, 0, ps)));
        }
        catch (Exception e)
        {
            handleAdapterException(message, e, 10511);
        }

        // Only the first non-null result is recorded. A non-empty collection whose first element
        // is a Map, or a Map itself, marks weak types; an empty collection counts as returned
        // without weak types.
        if (!hasReturnedAnything && result != null)
        {
            if (result instanceof Collection)
            {
                Collection resultColl = (Collection) result;
                if ((resultColl.size() > 0) && (resultColl.iterator().next() instanceof java.util.Map))
                    hasReturnedWeakTypes = true;
            }
            else if (result instanceof Map)
                hasReturnedWeakTypes = true;
            hasReturnedAnything = true;
        }

        return result;
    }

    // Support paged Collections, i.e. for collections to be broken into pages
    // with user parameters to set the pageSize and pageIndex
    protected Collection invokeFillPageOperation(DataMessage message, Object assemblerObj)
    {
        // Requests without a pageSize header fall back to an ordinary fill, and a missing
        // pageIndex means page 0.
        constraintManager.assertReadAuthorization(message);

        PropertySpecifier ps;
        Collection result = null;

        ps = dataDestination.getIncomingPropertySpecifier(message);
        try
        {
            List params = getParamsFromClientArray(message.getBody());
            // get a separate list to attach extra params to search for custom paged fill
            List lookupParams = getParamsFromClientArray(message.getBody());

            Integer pageSize = (Integer) message.getHeader("pageSize");
            Integer pageIndex = (Integer) message.getHeader("pageIndex");
            if (pageIndex == null)
                pageIndex = Integer.valueOf(0);

            if (pageSize == null)
            {
                return (Collection) invokeFillOperation(message, assemblerObj, false);
            }
            else
            {
                if (pageSize.intValue() == -1) // use the page size defined in the destination configuration
                    pageSize = ((DataNetworkSettings) getDestination().getNetworkSettings()).getPageSize();

                // Example: pageIndex 2 and pageSize 20 give startingRecord 40, and 21 items are
                // requested, one more than the page.
                Integer startingRecord = Integer.valueOf(pageIndex.intValue() * pageSize.intValue());
                // ask for one more item than the page size
                pageSize = Integer.valueOf(pageSize.intValue() + 1);

                // Add the starting record and page size to the list for custom paged-fill
                lookupParams.add(startingRecord);
                // The custom paged-fill lookup therefore matches the client parameters followed by
                // two Integers, start and count.
                lookupParams.add(pageSize);

                FillMethod fillMethod = findFillMethod(lookupParams, true);

                // With no custom paged fill, an Assembler's useFillPage chooses between its paged
                // fill overload, which marks the message with the pageFill header, and an ordinary
                // fill.
                if (fillMethod == null)
                {
                    try
                    {
                        if (assemblerObj instanceof Assembler)
                        {
                            Assembler assembler = (Assembler) assemblerObj;
                            if (assembler.useFillPage(params)) // determine if you are to do a paged fetch or not
                            {
                                result = assembler.fill(params, ps, startingRecord.intValue(), pageSize.intValue());

                                message.setHeader("pageFill", "pagedFill");

                                if (Log.isDebug())
                                    Log.getLogger(LOG_CATEGORY).debug(getDestination().getId() + "." + "fill (" + DataDestination.itemToString(params, null, 0) + "," + startingRecord.intValue() +
                                            "," + pageSize.intValue() + ") -> " +
                                            DataDestination.collectionToString(result, dataDestination, 0, ps));
                            }
                            else
                            // otherwise, it's a regular non-paged fill
                            {
                                result = (Collection) invokeFillOperation(message, assemblerObj, false);
                            }
                        }
                        else
                        // otherwise, it's a POJO without page support
                        {
                            result = (Collection) invokeFillOperation(message, assemblerObj, false);
                        }
                    }
                    catch (UnsupportedOperationException exc) // Didn't find a method, throw an exception
                    {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10510, new Object[] {getDestination().getId(), params});
                        throw aex;
                    }
                }
                // For custom Paged fill, the declared return type is still a collection. Casting it here.
                else if (fillMethod.getMethod() != null) 
                {
                    result = (Collection) fillMethod.getMethod().invoke(assemblerObj, lookupParams.toArray());
                    message.setHeader("pageFill", "pagedFill");
                }
                else 
                {
                    // A configured paged fill without a resolved Method is logged and served by an
                    // ordinary fill.
                    if (Log.isDebug())
                        Log.getLogger("Service.Data.General").debug("Custom paged-fill method " + fillMethod.getName() + " with parameters " + fillMethod.getArgTypes().toString()
                                + " is specified in configuration file but does not exist in Assembler.  Resorting to" + " using non-paged fill method.");

                    result = (Collection) invokeFillOperation(message, assemblerObj, false);
                }

            }
        }
        catch (Exception e)
        {
            handleAdapterException(message, e, 10511);
        }

        // Unlike invokeFillOperation, an empty page does not count as a returned result for the
        // weak-type check.
        if (!hasReturnedAnything && (result != null) && (result.size() > 0))
        {
            if (result.iterator().next() instanceof java.util.Map)
                hasReturnedWeakTypes = true;
            hasReturnedAnything = true;
        }

        return result;
    }

    /**
     * Needs a SynchronizedAssembler. Any other assembler, or none, raises an error carrying its
     * class name or null, and this happens before authorization is checked.
     */
    protected Object invokeSyncFillOperation(DataMessage message, Object assemblerObj)
    {
        SynchronizedAssembler assembler = null;
        if (assemblerObj instanceof SynchronizedAssembler)
        {
            assembler = (SynchronizedAssembler) assemblerObj;
        }
        else
        {
            AdapterException aex = new AdapterException();
            String[] args = {assemblerObj == null? null : assemblerObj.getClass().getName()};
            aex.setMessage(11211, args);
            throw aex;
        }

        constraintManager.assertReadAuthorization(message);

        // resultTimestamp is taken before the assembler is queried and is returned alongside the
        // changes.
        SyncFillRequest request = (SyncFillRequest) message.getBody();

        ChangedItems result = new ChangedItems();
        result.fillParameters = request.fillParameters;
        result.createdItems = new ArrayList();
        result.updatedItems = new ArrayList();
        result.deletedItemIds = new ArrayList();
        result.resultTimestamp = new Date(System.currentTimeMillis());

        // With a timestamp, the assembler fills the created, updated and deleted lists of result
        // itself. Without one, the full fill is copied into updatedItems and the other lists stay
        // empty.
        if (request.sinceTimestamp != null)
        {
            result.sinceTimestamp = request.sinceTimestamp;
            assembler.getChangedItems(result.sinceTimestamp, request.fillParameters, result);
        }
        else // no timestamp: return the whole fill as updated items
        {
            result.updatedItems = new ArrayList((Collection) invokeFillOperation(message, assemblerObj, false));
        }

        return result;
    }

    protected Object invokeGetOperation(DataMessage message, Object assemblerObj)
    {
        constraintManager.assertReadAuthorization(message);

        Object result = null;

        // The identity is converted and checked against the destination's metadata before either
        // path runs.
        Map identity = convertAndValidateIdentity(message.getIdentity());
        getParamsFromClientArray(message.getBody());

        // Without a configured get method, an Assembler's getItem is called with the incoming
        // property specifier; any other assembler raises an error.
        if (getMethod == null)
        {
            if (assemblerObj instanceof Assembler)
            {
                PropertySpecifier ps = dataDestination.getIncomingPropertySpecifier(message);
                try
                {
                    if (Log.isDebug())
                        Log.getLogger(LOG_CATEGORY).debug(BEFORE + getDestination().getId() + "." + "getItem (" + StringUtils.NEWLINE +
                                DataDestination.itemToString(identity, null, 1) + "," + ps + ")");

                    result = ((Assembler) assemblerObj).getItem(identity, ps);

                    if (Log.isDebug())
                        Log.getLogger(LOG_CATEGORY).debug(AFTER + getDestination().getId() + "." + "getItem (" + StringUtils.NEWLINE + DataDestination.itemToString(identity, null, 1) +
                                "," + ps +
                                ") -> " + StringUtils.NEWLINE + DataDestination.itemToString(result, dataDestination, 1, ps));
                }
                catch (RuntimeException exc)
                {
                    handleAdapterException(message, exc, 10513);
                }
            }
            else
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10512, new Object[] {getDestination().getId()});
                throw aex;
            }
        }
        else
        {
            try
            {
                // A configured get method receives exactly one argument, the identity map.
                Object[] param = {identity};

                result = getMethod.getMethod().invoke(assemblerObj, param);

                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug(getDestination().getId() + "." + "getItem (" + StringUtils.NEWLINE + DataDestination.itemToString(param, null, 1) + ") -> " +
                            StringUtils.NEWLINE +
                            DataDestination.itemToString(result, dataDestination, 1));
            }
            catch (Exception e)
            {
                handleAdapterException(message, e, 10513);
            }
        }

        // Every get that reaches here counts as a returned result for the weak-type check, even a
        // null one; a Map result marks weak types.
        if (result instanceof Map)
            hasReturnedWeakTypes = true;
        hasReturnedAnything = true;

        return result;
    }

    public List getMultipleItemInstances(List itemIds, PropertySpecifier ps)
    {
        return invokeGetItemsOperation(itemIds, ps);
    }

    /**
     * Only Assembler implementations can load several items at once; null is returned otherwise. A
     * RuntimeException from getItems is wrapped in an AdapterException that keeps it as root
     * cause.
     */
    protected List invokeGetItemsOperation(List identityList, PropertySpecifier ps)
    {
        Object assemblerObj = getAssemblerObject();
        if (!(assemblerObj instanceof Assembler))
            return null;

        try
        {
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug(BEFORE + getDestination().getId() + "." + "getItems(" + identityList.get(0) + "..." + identityList.get(identityList.size() - 1) + "," + ps + ")");

            List result = ((Assembler) assemblerObj).getItems(identityList, ps);

            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug(AFTER + getDestination().getId() + "." + "getItems(), retrieved " + result.size() + " items.");

            return result;
        }
        catch (RuntimeException exc)
        {
            AdapterException aex = new AdapterException();
            aex.setMessage(11212, new Object[] {getDestination().getId(), exc.toString()});
            aex.setRootCause(exc);
            throw aex;
        }
    }

    /**
     * Every configured identity property must be present in the map, though its value may be null;
     * otherwise an error names the missing property. Types are paired with names by position, and
     * conversion is tried only when the value's class is not assignable to the declared one.
     * Example: an id declared Integer but sent as the String "42" is replaced by the marshaller's
     * converted value in a TreeMap copy, so the caller's map is left alone; with nothing to
     * convert, the original map is returned.
     */
    protected Map convertAndValidateIdentity(Map identity)
    {
        if (identity == null)
            return null;

        List identityNames = dataDestination.getMetadataSettings().getIdentityPropertyNames();
        List identityTypes = dataDestination.getMetadataSettings().getIdentityPropertyTypes();

        Map newIdentityMap = null;
        // With no declared identity types, only the presence check runs.
        boolean hasTypes = identityTypes.size() > 0;
        int i = 0;
        Class propClass;
        Object propValue;
        for (Iterator iter = identityNames.iterator(); iter.hasNext();)
        {
            String propName = (String) iter.next();
            if (!identity.containsKey(propName))
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10546, new Object[] {getDestination().getId(), propName});
                throw aex;
            }
            else
            {
                propValue = identity.get(propName);
                if (hasTypes && propValue != null)
                {
                    propClass = (Class) identityTypes.get(i);
                    if ((propClass != null) && (!propClass.isAssignableFrom(propValue.getClass())))
                    {
                        try
                        {
                            propValue = typeMarshaller.convert(propValue, propClass);
                            if (newIdentityMap == null)
                                newIdentityMap = new TreeMap(identity);
                            newIdentityMap.put(propName, propValue);
                        }
                        catch (Exception exc)
                        {
                            AdapterException aex = new AdapterException();
                            aex.setMessage(10547, new Object[] {getDestination().getId(), identity, identityTypes});
                            throw aex;
                        }
                    }
                }
            }
            i++;
        }
        if (newIdentityMap != null)
            return newIdentityMap;
        else
            return identity;
    }

    protected FillMethod findFillMethod(List params)
    {
        return findFillMethod(params, false);
    }

    /**
     * Builds the same type list as invokeCountOperation and searches the paged or unpaged list.
     * Unlike count, every candidate is tested, and a second match raises an error naming both
     * methods instead of taking the first. Null params give an empty type list.
     */
    protected FillMethod findFillMethod(List params, boolean pagedFill)
    {
        List incomingArgTypes = new ArrayList();
        FillMethod fillMethod = null;
        if (params != null)
        {
            for (int i = 0; i < params.size(); i++)
            {
                Object param = params.get(i);
                if (param == null)
                    incomingArgTypes.add("null");
                else
                    incomingArgTypes.add(param.getClass());
            }
        }

        List searchMethods;
        if (pagedFill)
            searchMethods = pagedFillMethods;
        else
            searchMethods = fillMethods;

        if (searchMethods != null)
        {
            for (Iterator iter = searchMethods.iterator(); iter.hasNext();)
            {
                FillMethod fm = (FillMethod) iter.next();
                if (argumentsMatch(fm.getArgTypes(), incomingArgTypes))
                {
                    if (fillMethod != null)
                    {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10549, new Object[] {incomingArgTypes, fm, fillMethod});
                        throw aex;
                    }
                    else
                    {
                        fillMethod = fm;
                    }
                }
            }
        }
        return fillMethod;
    }

    /**
     * A configured sync method is required; the whole change list is passed as its single
     * argument.
     */
    protected synchronized void invokeSyncOperation(Object assemblerObj, List changeList) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        if (syncMethod == null)
        {
            AdapterException aex = new AdapterException();
            aex.setMessage(10501, new Object[] {getDestination().getId()});
            throw aex;
        }

        syncMethod.invoke(assemblerObj, changeList);
    }

    protected Map getIdentityFromItem(Object item)
    {
        return ItemIdentity.getIdentityFor(item, dataDestination);
    }

    /**
     * Sets the correlation id to the id of the message behind the change and copies its
     * destination. The server object is wrapped only when the destination needs serialization
     * descriptors, while referenced ids are computed from the unwrapped object.
     */
    protected ErrorMessage buildSyncErrorMessage(DataSyncException syncError, ChangeObject co)
    {
        boolean needsSerializationDescriptor = dataDestination.getNeedsSerializationDescriptor();
        boolean needsReferencedIds = dataDestination.getNeedsReferencedIds();
        Message msg = co.getMessage();
        Object serverObject = syncError.getServerObject();

        PropertySpecifier ps = dataDestination.getOperationPropertySpecifier((DataMessage) msg);

        if (needsSerializationDescriptor && serverObject != null)
        {
            syncError.setServerObject(dataDestination.wrapItem(serverObject, ps));
        }

        ErrorMessage errMsg = syncError.createErrorMessage();
        errMsg.setCorrelationId(msg.getMessageId());
        errMsg.setDestination(msg.getDestination());

        if (needsReferencedIds && serverObject != null)
        {
            errMsg.setHeader("referencedIds", dataDestination.getReferencedIds(serverObject, ps));
        }
        return errMsg;
    }

    protected Object getAssemblerObject()
    {
        // Looks the assembler up on every call, and starts an unstarted FlexComponent assembler
        // only while the adapter itself is started.
        Object assemblerObj = dataDestination.getFactoryInstance().lookup();
        // Start the assembler if the adapter is started but the assembler is not.
        if (assemblerObj != null && isStarted() && assemblerObj instanceof FlexComponent &&
                !(((FlexComponent)assemblerObj).isStarted()))
        {
            ((FlexComponent)assemblerObj).start();
        }
        return assemblerObj;
    }

    protected String getLogCategory()
    {
        return LOG_CATEGORY;
    }

    protected void setupAdapterControl(Destination destination)
    {
        // Registers a JavaAdapterControl under the destination's control and installs it as this
        // adapter's control.
        controller = new JavaAdapterControl(this, destination.getControl());
        controller.register();
        setControl(controller);
    }

    private void allowMethodProperties(ConfigMap sub)
    {
        // Marks each key that a method setting may carry as allowed on the given sub-map.
        sub.allowProperty("params");
        sub.allowProperty("get-method");
        sub.allowProperty("auto-refresh");
        sub.allowProperty("ordered");
        sub.allowProperty("fill-contains-method");
        sub.allowProperty("name");
    }

    protected List invokeBatchOperation(List batchedMessages, Object assemblerObject, Map commonHeaders, long timestamp, Object clientId)
    {
        List syncMessages = new ArrayList(), ucmsgs = new ArrayList();
        List result;

        // There are two paths. With a configured sync method or an assembler that is not an
        // Assembler, create, update and delete messages go through preprocessSyncOperation as one
        // change list, and any other operation code raises an AdapterException. Otherwise
        // invokeAssemblerSync handles each message with Assembler calls.
        if (syncMethod != null || !(assemblerObject instanceof Assembler))
        {
            result = new ArrayList();
            Iterator iter = batchedMessages.iterator();
            while (iter.hasNext())
            {
                Object o = iter.next();
                // Null entries are skipped. Each message receives the batch's common headers, and
                // a zero timestamp or null client id is filled from the enclosing message.
                if (o == null)
                    continue;
                DataMessage m = (DataMessage) o;
                if (commonHeaders != null)
                    m.setHeaders(commonHeaders);

                if (m.getTimestamp() == 0)
                    m.setTimestamp(timestamp);
                if (m.getClientId() == null)
                    m.setClientId(clientId);

                switch (m.getOperation())
                {
                    case DataMessage.CREATE_OPERATION:
                    case DataMessage.UPDATE_OPERATION:
                    case DataMessage.DELETE_OPERATION:
                    case DataMessage.CREATE_AND_SEQUENCE_OPERATION:
                        syncMessages.add(m);
                        break;
                    // A nested batch is processed recursively, and its whole result list, or null,
                    // is added as one element.
                    case DataMessage.BATCHED_OPERATION:
                        result.add(invokeBatchOperation((List) m.getBody(), assemblerObject, m.getHeaders(), timestamp, clientId));
                        break;
                    // On this path update-collection messages are only collected and echoed in the
                    // result; doUpdateCollection is not called for them.
                    case DataMessage.UPDATE_COLLECTION_OPERATION:
                        ucmsgs.add(m);
                        break;
                    default:
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10504, new Object[] {Integer.valueOf(m.getOperation())});
                        throw aex;
                }
            }
            // The sync results follow any nested-batch entries already in the result.
            if (syncMessages.size() > 0)
            {
                result.addAll(preprocessSyncOperation(syncMessages, assemblerObject));
            }
        }
        else
        {
            result = invokeAssemblerSync(batchedMessages, (Assembler) assemblerObject, commonHeaders, timestamp, clientId, ucmsgs);
        }

        // Update-collection messages are appended only when the result holds no ErrorMessage; an
        // empty result becomes null.
        if (ucmsgs.size() > 0)
        {
            boolean resultContainsError = false;
            if (result != null)
            {
                for (Iterator iter = result.iterator(); iter.hasNext();)
                {
                    if (iter.next() instanceof ErrorMessage)
                    {
                        resultContainsError = true;
                        break;
                    }
                }
            }
            if (!resultContainsError)
            {
                if (result == null)
                    result = new ArrayList();

                result.addAll(ucmsgs);
            }
        }
        return result != null && result.size() > 0 ? result : null;
    }

    private List invokeAssemblerSync(final List batchedMessages, final Assembler assembler, Map commonHeaders, long timestamp, Object clientId, List ucmsgs)
    {
        // Requires a current DataServiceTransaction; its current message is set for each message
        // and cleared after the loop. Processing stops at the first failure: results so far are
        // kept, an ErrorMessage for the failing message is added, and later messages are not run.
        // Example: [create A, update B throwing IllegalStateException, delete C] returns A's
        // message and an error for B, and C is skipped.
        Object o;
        ArrayList result = new ArrayList(batchedMessages.size());
        DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();
        for (Iterator iter = batchedMessages.iterator(); iter.hasNext();)
        {
            o = iter.next();
            DataMessage m = (DataMessage) o;
            Throwable assemblerError = null;
            // The error destination starts as the message's own and becomes the parent destination
            // when an update-collection failure names one.
            String errorDestination = m.getDestination();
            dtx.setCurrentMessage(m);
            if (commonHeaders != null)
                m.setHeaders(commonHeaders);

            if (m.getTimestamp() == 0)
                m.setTimestamp(timestamp);

            if (m.getClientId() == null)
                m.setClientId(clientId);

            try
            {
                switch (m.getOperation())
                {
                    case DataMessage.CREATE_OPERATION:
                    case DataMessage.CREATE_AND_SEQUENCE_OPERATION:
                        result.add(doCreateItem(assembler, m));
                        break;
                    case DataMessage.DELETE_OPERATION:
                        result.add(doDeleteItem(assembler, m));
                        break;
                    case DataMessage.UPDATE_OPERATION:
                        result.add(doUpdateItem(assembler, m));
                        break;
                    case DataMessage.UPDATE_COLLECTION_OPERATION:
                        try
                        {
                            // Processed update-collection messages go to ucmsgs, not to result, so
                            // invokeBatchOperation can append them later.
                            ucmsgs.add(doUpdateCollection(assembler, (UpdateCollectionMessage) m, batchedMessages, dtx));
                        }
                        catch (UpdateCollectionException e)
                        {
                            errorDestination = e.getParentDestinationId();
                            // The wrapped RuntimeException is rethrown so the catches below treat
                            // it like a direct failure, now addressed to the parent destination.
                            throw (RuntimeException) e.getCause();
                        }
                        break;
                    default:
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10504, new Object[] {Integer.valueOf(m.getOperation())});
                        throw aex;
                }
            }
            catch (DataSyncException exc)
            {
                // A conflict becomes an ErrorMessage built like buildSyncErrorMessage but
                // addressed to errorDestination, and the batch stops.
                boolean needSerializationDescriptor = dataDestination.getNeedsSerializationDescriptor();
                boolean needsReferencedIds = dataDestination.getNeedsReferencedIds();

                // The conflict cause may already be set, so only set it if it's missing
                if (exc.getConflictCause() == null)
                    exc.setConflictCause(m);

                PropertySpecifier ps = dataDestination.getOperationPropertySpecifier(m);
                Object serverObject = exc.getServerObject();
                if (needSerializationDescriptor && serverObject != null)
                {
                    exc.setServerObject(dataDestination.wrapItem(serverObject, ps));
                }
                ErrorMessage errMsg = exc.createErrorMessage();
                errMsg.setCorrelationId(m.getMessageId());
                errMsg.setDestination(errorDestination);

                if (needsReferencedIds && serverObject != null)
                {
                    errMsg.setHeader("referencedIds", dataDestination.getReferencedIds(serverObject, ps));
                }
                result.add(errMsg);

                if (Log.isWarn())
                    Log.getLogger(LOG_CATEGORY).warn("DataSyncException processing message: " + m + StringUtils.NEWLINE + "   exception: " + ExceptionUtil.toString(exc));

                break;
            }
            catch (flex.messaging.security.SecurityException exc)
            {
                // We haven't yet set the failingMessage property
                if (exc.getFailingMessage() == null)
                {
                    exc.setFailingMessage(m);
                }
                // Security failures carry only the correlation id, not a destination, and also
                // stop the batch.
                ErrorMessage errMsg = exc.createErrorMessage();
                errMsg.setCorrelationId(m.getMessageId());
                result.add(errMsg);
                break;
            }
            catch (MessageException me)
            {
                // Other message exceptions propagate out of the whole batch without an error
                // entry.
                throw me;
            }
            catch (RuntimeException e2)
            {
                // Recorded rather than rethrown; the finally block turns it into a generic
                // ErrorMessage whose fault string is the exception's toString.
                assemblerError = e2;

                break;
            }
            finally
            {
                if (assemblerError != null)
                {
                    if (Log.isWarn())
                        Log.getLogger(LOG_CATEGORY).warn("Exception during processing of message: " + m + StringUtils.NEWLINE + ExceptionUtil.toString(assemblerError));

                    ErrorMessage msg = new ErrorMessage();
                    msg.faultString = assemblerError.toString();
                    msg.setCorrelationId(m.getMessageId());
                    msg.setDestination(errorDestination);
                    result.add(msg);
                }
            }
        }
        dtx.setCurrentMessage(null);
        return result.size() > 0 ? result : null;
    }

    protected DataMessage doCreateItem(Assembler assembler, DataMessage m)
    {
        // The identity is read from the item after createItem, so values the assembler sets during
        // creation are included. When the body was a proxy whose default instance is a different
        // ASObject, that instance is also given the identity through the sequence manager. The
        // message itself is returned with its identity set.
        constraintManager.assertCreateAuthorization(m);

        final Object itemToCreate = dataDestination.getTypedItem(m.getBody(), typeMarshaller);

        if (!hasCheckedIncomingType)
            checkIncomingType(itemToCreate);

        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug(BEFORE + getDestination().getId() + "." + CREATE_ITM + StringUtils.NEWLINE +
                    DataDestination.itemToString(itemToCreate, dataDestination, 1) + ")");

        assembler.createItem(itemToCreate);

        Map identityMap = getIdentityFromItem(itemToCreate);
        m.setIdentity(identityMap);

        Object messageBody = m.getBody();
        if (messageBody instanceof AbstractProxy)
        {
            Object passedInObject = ((AbstractProxy) messageBody).getDefaultInstance();
            if ((passedInObject != itemToCreate) && (passedInObject instanceof ASObject))
                dataDestination.getSequenceManager().setIdentityForInstance(passedInObject, identityMap);
        }

        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug(AFTER + getDestination().getId() + "." + CREATE_ITM + StringUtils.NEWLINE +
                    DataDestination.itemToString(itemToCreate, dataDestination, 1) + ")");
        return m;
    }

    protected DataMessage doUpdateItem(Assembler assembler, DataMessage m)
    {
        constraintManager.assertUpdateAuthorization(m);

        // The update body holds [changes, previous item, new item]. An empty change list is a
        // no-op that returns the message untouched, while null changes means no list was sent and
        // the update goes ahead.
        Object[] updateArtifacts = DataService.getUpdateBody(m);
        Object changesObj = updateArtifacts[0];
        List changes = changesObj == null ? null : getParamsFromClientArray(changesObj);

        // Ignore if noop:
        if ((changes != null) && (changes.size() == 0))
            return m;

        if (changes != null)
        {
            MetadataSettings mds = dataDestination.getMetadataSettings();
            // Changing an identity property is only logged as an error; the update still runs.
            for (Iterator iterator = changes.iterator(); iterator.hasNext();)
            {
                Object value = iterator.next();
                if (value instanceof String && mds.isIdentityProperty((String) value))
                {
                    if (Log.isError())
                    {
                        Log.getLogger(LOG_CATEGORY).error("Attempting to update a UID property '" + value + "' which is not supported.");
                    }
                }
            }
        }

        Object prevItem = dataDestination.getTypedItem(updateArtifacts[1], typeMarshaller);
        Object newItem = dataDestination.getTypedItem(updateArtifacts[2], typeMarshaller);

        if (!hasCheckedIncomingType)
            checkIncomingType(newItem);

        // The property specifier is resolved only for debug logging and stays null otherwise.
        PropertySpecifier ps = null;
        if (Log.isDebug())
        {
            ps = dataDestination.getOperationPropertySpecifier(m);
            Log.getLogger(LOG_CATEGORY).debug(BEFORE + getDestination().getId() + "." + UPDT_ITM + StringUtils.NEWLINE +
                    DataDestination.itemToString(newItem, dataDestination, 1, ps) + ", " + StringUtils.NEWLINE +
                    DataDestination.itemToString(prevItem, dataDestination, 1, ps) + ", " +
                    changes + (updateWithTimestamp ? ", " + m.getTimestamp() : "") + ")");
        }
        if (updateWithTimestamp)
        {
            assembler.updateItem(newItem, prevItem, changes, m.getTimestamp());
        }
        else
        {
            assembler.updateItem(newItem, prevItem, changes);
        }
        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug(AFTER + getDestination().getId() + "." + UPDT_ITM + StringUtils.NEWLINE +
                    DataDestination.itemToString(newItem, dataDestination, 1, ps) + ", " + StringUtils.NEWLINE +
                    DataDestination.itemToString(prevItem, dataDestination, 1, ps) + ", " +
                    changes + (updateWithTimestamp ? ", " + m.getTimestamp() : "") + ")");
        // Writes the changes back into slot 0 as an array, so the list ["name"] becomes
        // Object[]{"name"}; null changes stay null.
        DataService.setUpdateBody(m, 0, changes == null ? null : changes.toArray());
        return m;
    }

    protected DataMessage doDeleteItem(Assembler assembler, DataMessage m)
    {
        // Uses the item in the body or, when there is none, loads it through the adapter by the
        // message identity; a missing identity or a missing item raises a DataServiceException.
        // The identity set on the returned message is recomputed from the deleted item.
        constraintManager.assertDeleteAuthorization(m);

        Object item = dataDestination.getTypedItem(m.getBody(), typeMarshaller);
        if (item == null)
        {
            Map id = m.getIdentity();
            if (id == null)
            {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(10503, new Object[0]);
                throw dse;
            }

            PropertySpecifier ps = PropertySpecifier.getPropertySpecifier(dataDestination, new ArrayList(), true);
            item = dataDestination.getItemFromAdapter(id, ps);

            if (item == null)
            {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(10192, new Object[] {"delete", id});
                throw dse;
            }
        }

        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug(getDestination().getId() + "." + "deleteItem (" + StringUtils.NEWLINE +
                    DataDestination.itemToString(item, dataDestination, 1) + ")");

        assembler.deleteItem(item);
        Map identityMap = getIdentityFromItem(item);
        m.setIdentity(identityMap);

        return m;
    }

    protected DataMessage doUpdateCollection(Assembler assembler, UpdateCollectionMessage ucmsg, List currentBatch, DataServiceTransaction dtx)
    {
        // Update-collection messages change fills and associations, so they need update
        // authorization.
        constraintManager.assertUpdateAuthorization(ucmsg);

        // The collection id takes two forms. A Map names an association: "parent" is the parent
        // destination, "prop" the property, and "id" the parent identity or, as a String, the
        // message id of a create in this batch. An Object[] holds fill parameters, and the body's
        // ranges add or remove identities in that fill. Any other id leaves the message unchanged.
        Object collectionId = ucmsg.getCollectionId();
        if (collectionId instanceof java.util.Map)
        {
            Map assocCollectionId = (Map) collectionId;
            Object parentId = assocCollectionId.get("id");
            String parentDestinationName = (String) assocCollectionId.get("parent");
            DataDestination parentDestination = dataDestination.getDestination(parentDestinationName);
            JavaAdapter parentAdapter = (JavaAdapter) parentDestination.getAdapter();
            Map parentIdentity;
            if (parentId instanceof String)
            {
                // The resolved identity is written back into the collection id map, so the
                // returned message carries the real identity.
                parentIdentity = parentAdapter.findNewObjectsId((String) parentId, currentBatch);
                assocCollectionId.put("id", parentIdentity);
            }
            else
            {
                parentIdentity = (Map) parentId;
            }

            try
            {
                // The parent item is read through the transaction, and the association is looked
                // up on the destination that matches that item.
                Object parentItem = dtx.getItem(parentDestination.getId(), parentIdentity, null);
                String propName = (String) assocCollectionId.get("prop");

                AssociationSetting assoc = parentDestination.getItemDestination(parentItem).getAssociation(propName);
                if (assoc == null)
                {
                    DataServiceException dse = new DataServiceException();
                    dse.setMessage(10182, new Object[] {parentDestinationName, propName});
                    throw dse;
                }

                // The parent destination's adapter is cast to JavaAdapter and its assembler to
                // Assembler, and the change is applied there.
                UpdateCollectionChanges ucc = new UpdateCollectionChanges(ucmsg, dtx, dataDestination, currentBatch);
                ((Assembler) parentAdapter.getAssemblerObject()).updateCollectionProperty(parentIdentity, propName, ucc);
            }
            catch (RuntimeException rte)
            {
                // Wrapping records the parent destination so invokeAssemblerSync addresses the
                // resulting error to it.
                UpdateCollectionException uce = new UpdateCollectionException(rte);
                uce.setParentDestinationId(parentDestinationName);
                throw uce;
            }
        }
        else if (collectionId instanceof Object[])
        {
            Object rangesObj = ucmsg.getBody();
            // Ranges may arrive as a List or an array.
            if (rangesObj instanceof List)
                rangesObj = ((List) rangesObj).toArray();
            Object[] ranges = (Object[]) rangesObj;
            for (int i = 0; i < ranges.length; i++)
            {
                UpdateCollectionRange range = (UpdateCollectionRange) ranges[i];

                for (int j = 0; j < range.identities.length; j++)
                {
                    Object identityObj = range.identities[j];

                    Map identity;
                    if (identityObj instanceof String)
                    {
                        identity = findNewObjectsId((String) identityObj, currentBatch);
                    }
                    else
                    {
                        identity = (Map) identityObj;
                    }

                    List fillParams = Arrays.asList((Object[]) collectionId);
                    // Inserts use position + j, so a range at position 3 with two identities adds
                    // them at 3 and 4; removals pass range.position for every identity, giving 3
                    // and 3.
                    if (range.updateType == UpdateCollectionRange.INSERT_INTO_COLLECTION)
                    {
                        int pos = range.position + j;
                        if (Log.isDebug())
                            Log.getLogger(LOG_CATEGORY).debug(getDestination().getId() + "." + "addItemToFill (" + StringUtils.NEWLINE + DataDestination.itemToString(fillParams, null, 1) +
                                    "," + pos + ","
                                    + DataDestination.itemToString(identity, null, 0) + ")");

                        assembler.addItemToFill(fillParams, pos, identity);
                    }
                    else
                    {
                        if (Log.isDebug())
                            Log.getLogger(LOG_CATEGORY).debug(getDestination().getId() + "." + "removeItemFromFill (" + StringUtils.NEWLINE + DataDestination.itemToString(fillParams, null, 1) +
                                    "," + range.position +
                                    "," + DataDestination.itemToString(identity, null, 0) + ")");
                        assembler.removeItemFromFill(fillParams, range.position, identity);
                    }
                }
            }
        }

        return ucmsg;
    }

    private Map findNewObjectsId(String messageId, List currentBatch)
    {
        // A String identity stands for a create message id. The identity comes from that message's
        // unwrapped body, or null with an error log when no such create is found.
        DataMessage dmsg = findCreateDataMessage(messageId, currentBatch);
        if (dmsg != null)
        {
            return getIdentityFromItem(dmsg.unwrapBody());
        }
        if (Log.isError())
        {
            Log.getLogger(LOG_CATEGORY).error("Can't find create message for newly created item with message id: " + messageId + " for destination: " + dataDestination.getId());
        }
        return null;
    }

    private DataMessage findCreateDataMessage(String messageId, List currentBatch)
    {
        // Searches the current batch for a create or create-and-sequence message with that id,
        // skipping non-DataMessage entries, before falling back to
        // DataService.findCurrentCreateDataMessage.
        for (int i = 0; i < currentBatch.size(); i++)
        {
            Object o = currentBatch.get(i);
            if ((o instanceof DataMessage))
            {
                DataMessage m = (DataMessage) o;
                if (((m.getOperation() == DataMessage.CREATE_OPERATION)
                      || (m.getOperation() == DataMessage.CREATE_AND_SEQUENCE_OPERATION))
                      && (m.getMessageId().equals(messageId)))
                    return m;
            }
        }
        return DataService.findCurrentCreateDataMessage(messageId);
    }

    /**
     * Obtains the JavaAdapterMethodFactory for this adapter, which will be
     * initialized based on the destination's instance class the first time it
     * is used.
     * 
     * @return Method factory to attach fill methods and other server side
     *         call backs.
     */
    private JavaAdapterMethodFactory getMethodFactory()
    {
        // Returns null while no factory exists and the instance class is unknown. The first known
        // class builds the factory and generates the methods from serverProperties; a changed
        // class only swaps the factory's class and keeps the methods already generated.
        Class assemblerClass = dataDestination.getFactoryInstance().getInstanceClass();
        if (assemblerClass != null)
        {
            if (methodFactory == null)
                initMethodFactory(assemblerClass);
            else if (methodFactory.getAssemblerClass() != assemblerClass)
            {
                // If the assembler class changes, update the method factory to
                // use that class.
                methodFactory.setAssemblerClass(assemblerClass);
            }
        }

        return methodFactory;
    }

    private List preprocessSyncOperation(List incomingMessages, Object assemblerObj)
    {
        // Converts each message to a change object, authorizes it and loads its versions, stopping
        // at the first invalid one. It then calls the sync method once under the change list's
        // write lock and hands the outcome to postprocessSyncOperation. MessageExceptions
        // propagate; any other exception is wrapped in an AdapterException naming the first
        // message's destination and the cause's message.
        try
        {
            ChangeObjectList changeList = new ChangeObjectList();

            // After converting the incoming messages to ChangeObjects, verify
            // that they are authorized.
            ChangeObjectImpl invalidChange = null;
            RuntimeException e = null;
            for (Iterator iter = incomingMessages.iterator(); iter.hasNext();)
            {
                DataMessage message = (DataMessage) iter.next();
                ChangeObjectImpl co = new ChangeObjectImpl(message);
                // Updates and deletes need an identity from the message, while creates may have
                // none yet.
                co.setObjectId(dataDestination.getIdentityFromMessage(message));

                try
                {
                    if (co.isCreate())
                    {
                        constraintManager.assertCreateAuthorization(message);
                    }
                    else if (co.isUpdate())
                    {
                        constraintManager.assertUpdateAuthorization(message);
                        if (co.getObjectId() == null)
                        {
                            e = new AdapterException();
                            ((MessageException) e).setMessage(10505);
                        }
                    }
                    else if (co.isDelete())
                    {
                        constraintManager.assertDeleteAuthorization(message);
                        if (co.getObjectId() == null)
                        {
                            e = new AdapterException();
                            ((MessageException) e).setMessage(10503);
                        }
                    }
                    else
                    {
                        e = new AdapterException();
                        ((MessageException) e).setMessage(10504, new Object[] {Integer.valueOf(message.getOperation())});
                    }
                }
                catch (flex.messaging.security.SecurityException se)
                {
                    e = se;
                }

                if (e != null)
                {
                    // Inside a user transaction the error is thrown; otherwise
                    // remember the invalid change and stop collecting changes.
                    if (DataServiceTransaction.getCurrentUserTransaction() != null)
                    {
                        throw e;
                    }

                    // Changes converted before the invalid one still go to the sync method;
                    // messages after it are neither converted nor reported.
                    invalidChange = co;
                    break;
                }

                if (co.isCreate())
                {
                    co.setNewVersion(dataDestination.getTypedItem(message.getBody(), typeMarshaller));

                    if (!hasCheckedIncomingType)
                        checkIncomingType(co.getNewVersion());

                    if (Log.isDebug())
                        Log.getLogger(LOG_CATEGORY).debug(BEFORE + getDestination().getId() + "." + CREATE_ITM + StringUtils.NEWLINE +
                                DataDestination.itemToString(co.getNewVersion(), dataDestination, 1) + ")");
                }
                else if (co.isUpdate())
                {
                    Object[] updateArtifacts = DataService.getUpdateBody(message);

                    prepareUpdateOperation(message, co, updateArtifacts);
                    if (Log.isDebug())
                        Log.getLogger(LOG_CATEGORY).debug(BEFORE + getDestination().getId() + "." + UPDT_ITM + StringUtils.NEWLINE +
                                DataDestination.itemToString(co.getNewVersion(), dataDestination, 1) + ", " + StringUtils.NEWLINE +
                                DataDestination.itemToString(co.getPreviousVersion(), dataDestination, 1) + ", " +
                                (co.getChanges() == null ? "null" : Arrays.asList(co.getChanges()).toString()) + ")");
                }
                else if (co.isDelete())
                {
                    co.setPreviousVersion(dataDestination.getTypedItem(message.getBody(), typeMarshaller));
                    if (Log.isDebug())
                        Log.getLogger(LOG_CATEGORY).debug(getDestination().getId() + "." + "deleteItem (" + StringUtils.NEWLINE +
                                DataDestination.itemToString(co.getPreviousVersion(), dataDestination, 1) + ")");
                }

                changeList.add(co);
            }

            Throwable assemblerError = null;
            try
            {
                try
                {
                    // The write lock is set only around the sync call and is released in finally
                    // even when the call throws.
                    changeList.setWriteLock(true);

                    if (changeList.size() > 0)
                    {
                        invokeSyncOperation(assemblerObj, changeList);
                    }
                }
                catch (flex.messaging.security.SecurityException assemblerEx)
                {
                    assemblerError = assemblerEx;
                }
                catch (DataSyncException assemblerEx)
                {
                    assemblerError = assemblerEx;
                }
                catch (InvocationTargetException assemblerEx)
                {
                    // Reflection wraps exceptions thrown by the sync method, so the cause is
                    // reported. Runtime exceptions other than security and sync errors propagate
                    // to the outer catch.
                    assemblerError = assemblerEx.getCause();
                }
                catch (IllegalAccessException assemblerEx)
                {
                    assemblerError = assemblerEx;
                }
            }
            finally
            {
                changeList.setWriteLock(false);
            }

            Throwable syncError;
            // An assembler failure takes precedence. The rejected change is appended only when the
            // sync itself succeeded, so postprocessSyncOperation can attach the rejection to it.
            // Example: [create A, update B without identity, delete C] syncs A, appends B for the
            // error and returns nothing for C.
            if (assemblerError != null)
            {
                if (Log.isWarn())
                    Log.getLogger(LOG_CATEGORY).warn("Exception during sync of: " + assemblerObj.getClass() + StringUtils.NEWLINE +
                            ExceptionUtil.toString(assemblerError));

                syncError = assemblerError;
            }
            else if (e != null)
            {
                // A change was rejected before the sync; report it back with
                // an error message.
                changeList.add(invalidChange);
                syncError = e;
            }
            else
            {
                syncError = null;
            }

            return postprocessSyncOperation(changeList, syncError, assemblerObj);
        }
        catch (MessageException messageException)
        {
            throw messageException;
        }
        catch (Exception e)
        {
            AdapterException aex = new AdapterException();
            String destination = null;

            if (incomingMessages.size() > 0)
            {
                Message msg = (Message) incomingMessages.get(0);
                destination = msg.getDestination();
            }
            if (e.getMessage() != null)
            {
                aex.setMessage(10500, new Object[] {destination, e.getMessage()});
            }
            else
            {
                aex.setMessage(10500, new Object[] {destination, e.toString()});
            }
            if (Log.isWarn())
                Log.getLogger(LOG_CATEGORY).warn("Exception during sync of: " + assemblerObj.getClass() + StringUtils.NEWLINE +
                        ExceptionUtil.toString(e));

            aex.setRootCause(e);
            throw aex;
        }
    }

    private void checkIncomingType(Object type)
    {
        // Warns once when reads have returned strongly typed items but a write brings a Map.
        // Before any read result exists the flag stays false so a later call can check; once
        // anything was returned, the flag is set with or without a warning.
        if (!hasCheckedIncomingType && hasReturnedAnything && !hasReturnedWeakTypes)
        {
            if (type instanceof java.util.Map)
            {
                if (Log.isWarn())
                    Log.getLogger(LOG_CATEGORY).warn(
                          "Your sync, create, or update method is being called with a weak typed object (flex.messaging.io.amf.ASObject - a subclass of java.util.Map) " +
                                "even though you did not return a weak type from your get/fill method.  To use strong types on both client and server " +
                                "make sure you 1) define actionscript classes for your java classes, 2) mark your actionscript classes " +
                                "with RemoteClass metadata, and 3) make sure your actionscript class is referenced by code linked into your application.  " +
                                "If you do want to use only weak types on the client and you have no associations you might consider setting an item-class " +
                                "in the destination to have the server convert the Map to your class automatically.");

            }
            hasCheckedIncomingType = true;
        }
        else if (hasReturnedAnything)
        {
            hasCheckedIncomingType = true;
        }
    }

    private List postprocessSyncOperation(List changeList, Throwable syncError, Object assemblerObj)
    {
        // Builds one result per change according to its status. A successful change echoes its
        // message with the new version, unless a DataSyncException's conflict cause has the same
        // message id, which yields that conflict instead. Conflict statuses become sync errors
        // from the server version, and other processed failures use the change's own error
        // message. The first unprocessed change receives any pending sync error and ends the loop;
        // unprocessed changes with no pending error produce only a warning.
        List resultList = new ArrayList();
        for (Iterator iter = changeList.iterator(); iter.hasNext();)
        {
            ChangeObjectImpl co = (ChangeObjectImpl) iter.next();
            if (co.getStatus() == ChangeObjectImpl.STATUS_OK)
            {
                Message outputMessage = null;
                if (syncError != null && syncError instanceof DataSyncException)
                {
                    DataSyncException ds = (DataSyncException) syncError;
                    if (ds.getConflictCause().getMessageId().equals(co.getMessage().getMessageId()))
                    {
                        // Ok, we should use the conflict for this message.
                        outputMessage = buildSyncErrorMessage(ds, co);
                        syncError = null; // Indicate that the thrown
                        // exception is associated with a
                        // specific ChangeObject.
                    }
                }
                if (outputMessage == null)
                {
                    // No conflict for this change; send back the original
                    // message with the new version.
                    outputMessage = co.getMessage();
                    if (co.getNewVersion() != null)
                    {
                        if (co.isCreate())
                        {
                            // A create echoes the full new item, wrapped with the include-all
                            // property specifier, and sets its identity.
                            outputMessage.setBody(dataDestination.wrapItem(co.getNewVersion(), dataDestination.getSequenceManager().getIncludeAllSpecifier()));
                            Map identityMap = getIdentityFromItem(co.getNewVersion());
                            ((DataMessage) outputMessage).setIdentity(identityMap);
                            if (Log.isDebug())
                                Log.getLogger(LOG_CATEGORY).debug(AFTER + getDestination().getId() + "." + CREATE_ITM + StringUtils.NEWLINE +
                                        DataDestination.itemToString(co.getNewVersion(), dataDestination, 1) + ")");
                        }
                        else if (co.isUpdate())
                        {
                            // Only send the changed properties for an update.
                            PropertySpecifier ps;
                            // An update echoes both versions in slots 2 and 1, wrapped with a
                            // specifier built from the changed properties, or with the include-all
                            // specifier when no change list was sent.
                            if (co.getChanges() == null)
                                ps = dataDestination.getSequenceManager().getIncludeAllSpecifier();
                            else
                                ps = PropertySpecifier.getPropertySpecifier(dataDestination, Arrays.asList(co.getChanges()), true);

                            DataService.setUpdateBody((DataMessage) outputMessage, 2, dataDestination.wrapItem(co.getNewVersion(), ps));
                            DataService.setUpdateBody((DataMessage) outputMessage, 1, dataDestination.wrapItem(co.getPreviousVersion(), ps));
                            if (Log.isDebug())
                                Log.getLogger(LOG_CATEGORY).debug(AFTER + getDestination().getId() + "." + UPDT_ITM + StringUtils.NEWLINE +
                                        DataDestination.itemToString(co.getNewVersion(), dataDestination, 1) + ", " + StringUtils.NEWLINE +
                                        DataDestination.itemToString(co.getPreviousVersion(), dataDestination, 1) + ", " +
                                        (co.getChanges() == null ? "null" : Arrays.asList(co.getChanges()).toString()) + ")");
                        }
                    }
                }

                resultList.add(outputMessage);
            }
            else if (co.getStatus() != ChangeObjectImpl.STATUS_UNPROCESSED)
            {
                if ((co.getStatus() == ChangeObjectImpl.STATUS_CONFLICT_OBJECT) || (co.getStatus() == ChangeObjectImpl.STATUS_CONFLICT_PROPERTY))
                {
                    // Conflicted change: build a sync error from the server version.
                    DataSyncException syncExc = new DataSyncException(co, co.getServerVersion());

                    ErrorMessage errMsg = buildSyncErrorMessage(syncExc, co);
                    resultList.add(errMsg);
                }
                else
                {
                    resultList.add(co.createErrorMessage());
                }
            }
            else if (syncError == null)
            {
                // Orphaned change record. Check to see if a sync method was
                // defined.
                if (Log.isWarn())
                    if (assemblerObj != null && syncMethod != null)
                        Log.getLogger(LOG_CATEGORY).warn("Sync method " + assemblerObj.getClass().getName() + "." + syncMethod.getName() + " Didn't process any changes. " +
                                "No messages will be processed.");
                    else
                        Log.getLogger(LOG_CATEGORY).warn("Adapter class: " + this.getClass() + " didn't process any changes");

            }
            else
            {
                if (syncError instanceof DataSyncException)
                {
                    ErrorMessage errMsg = buildSyncErrorMessage((DataSyncException) syncError, co);
                    resultList.add(errMsg);
                }
                else if (syncError instanceof flex.messaging.security.SecurityException)
                {
                    ErrorMessage errMsg = ((flex.messaging.security.SecurityException) syncError).createErrorMessage();
                    resultList.add(errMsg);
                }
                else
                {
                    // Ok, this is a non-conflict error.
                    co.fail(syncError.toString());
                    resultList.add(co.createErrorMessage());
                }
                // The error has been reported on this change; stop here so it
                // is not assigned to more than one change.
                syncError = null;
                // Example: an IllegalStateException thrown inside the sync method, with changes [A
                // ok, B unprocessed, C unprocessed], returns A's message and B's failure, and C
                // gets no result.
                break;
            }
        }

        // An error that matched no change is thrown: MessageExceptions as they are, anything else
        // wrapped in a MessageException with the same message.
        if (syncError != null)
        {
            if (syncError instanceof MessageException)
                throw ((MessageException) syncError);

            throw new MessageException(syncError.getMessage(), syncError);
        }
        return resultList;
    }

    private void prepareUpdateOperation(DataMessage message, ChangeObjectImpl co, Object[] updateArtifacts)
    {
        // Splits the update body into the changes (a List converted to Object[]), the previous
        // item from slot 1 and the new item from slot 2, and stores them on the change object.
        Object changesObj = updateArtifacts[0];
        if (changesObj instanceof List)
            changesObj = ((List) changesObj).toArray();
        Object[] changes = (Object[]) changesObj;
        co.setChanges(changes);

        Object clientPreviousVersion = dataDestination.getTypedItem(updateArtifacts[1], typeMarshaller);
        Object clientCurrentVersion = dataDestination.getTypedItem(updateArtifacts[2], typeMarshaller);
        if (!hasCheckedIncomingType)
            checkIncomingType(clientCurrentVersion);

        co.setPreviousVersion(clientPreviousVersion);
        co.setNewVersion(clientCurrentVersion);
    }
}
