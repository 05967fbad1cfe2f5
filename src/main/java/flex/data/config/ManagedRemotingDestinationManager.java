package flex.data.config;

import flex.data.ManagedRemotingDestination;
import flex.data.ManagedRemotingService;
import flex.data.adapters.ManagedRemotingAdapter;
import flex.data.annotations.ManagedRemoteService;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;

import java.lang.annotation.Annotation;
import java.util.Set;

/**
 * The Managed RemotingDestination Manager class is used to configure RDS destinations based on source
 * code annotations.
 */
public class ManagedRemotingDestinationManager
{
    /** Id of the internal adapter created for each annotation-configured destination. */
    public static final String INTERNAL_MANAGED_REMOTING_ADAPTER                = "__internal_ManagedRemote_Adapter";
	
	private static final String LOG_CATEGORY = "Service.ManagedRemoting.Config";

    /**
     * The flex.data.ManagedRemotingService that owns this utility
     */
    private ManagedRemotingService managedRemotingService;

	private Logger log;

    /**
     * Constructs the ManagedRemotingDestinationManager instance.
     *
     * @param managedRemotingService the parent flex.data.ManagedRemotingService that owns this manager
     */
    public ManagedRemotingDestinationManager(ManagedRemotingService managedRemotingService)
    {
        this.managedRemotingService = managedRemotingService;

        log = Log.getLogger(LOG_CATEGORY);
    }
    
    /**
     * Returns the existing destination when one with the same id was already built from this
     * class. A destination with that id but another source class, or none, throws
     * ConfigurationException 14026.
     */
    public ManagedRemotingDestination createManagedRemotingDestinationFromClass(String className) {
    	
		Class serviceClass = managedRemotingService.createAndValidateServiceClass(className);
		String destinationId = AnnotationConfigureUtil.getDestinationIdFromClass(serviceClass);
	    	   
	    ManagedRemotingDestination destination = (ManagedRemotingDestination) managedRemotingService.getDestination(destinationId);
	    if(destination != null) {
	        if(destination.getSourceClass() != null && destination.getSourceClass().getName().equals(className)) {
	            log.debug("ManagedRemotingDestinationManager: Found destination " + destinationId + " already configured in Remote Data Service.");
	            return destination;
	        } else {
	            ConfigurationException ce = new ConfigurationException();
	            ce.setMessage(14026, new Object[]{destinationId, className});
	            throw ce;
	        }
	    } 
	    
	    ConfigMap config;            
	    // Annotations are read before the destination is created, so a failure here leaves nothing
	    // registered to undo.
	    try
        {
            config = AnnotationConfigureUtil.getConfigurationFromAnnotations(serviceClass);
        }
        catch (RuntimeException e)
        {
            // If an error occurs at this point, something faulty has occured with the annotatations.. percolate up the exception 
        	// and caught by server to log error and continue.
            log.debug("ManagedRemotingDestinationManager: An error occurred while configuring the annotations for destination " + destinationId);
            throw e;
        }
	
	    // This is a new remote service destination.  Set it and its adapter up in the managedRemotingService.
	    log.debug("ManagedRemotingDestinationManager: Creating ManagedRemotingDestination " + destinationId + " for class " + className);
	
	    // From here on, any RuntimeException removes the destination again before rethrowing, so a
	    // half-configured destination never stays registered.
	    destination = (ManagedRemotingDestination) managedRemotingService.createDestination(destinationId);
	    try
        {
    	    // Set up security and channels before initializing the destination
    	    addSecurityConfigurationToDestination(destination, serviceClass);
    	    addChannelConfigurationToDestination(destination, serviceClass);
    
    	    // The annotation configuration is set before the destination is initialized.
    	    destination.setAnnotationConfiguration(config);
    	
    	    // Initialize the destination
    	    destination.initialize(destinationId, null);
    	
    	    // Initialize an adapter for this destination
    	    ManagedRemotingAdapter adapter = new ManagedRemotingAdapter();
    	    adapter.setId(ManagedRemotingDestinationManager.INTERNAL_MANAGED_REMOTING_ADAPTER);
    	    adapter.setDestination(destination);
    		
    	    // add property to ensure autocreate of managed entity destinations does not kick in, as we handle that ourselves
    	    config.addProperty("do-not-create-managed-entity-destinations", "true");
		
    	    // The property must be added before this call so the adapter sees it while
    	    // initializing.
    	    adapter.initialize(ManagedRemotingDestinationManager.INTERNAL_MANAGED_REMOTING_ADAPTER, config);
	    }
	    catch (RuntimeException e)
	    {
	    	// destination was created above but failing anywhere below the destination should not register with server.
	    	// So undo and destroy that destination 
	    	managedRemotingService.removeDestination(destinationId);
	    	// Rethrow the exception.
	    	throw e;
	    }    
	    return destination;
    }
    /**
     * Each class is handled on its own: a load or creation failure is logged and the next class is
     * tried. ManagedEntity destinations are created, and association settings validated, only
     * after every class has been processed. An empty set logs and returns before either step.
     */
    public void createManagedRemotingServiceDestinations(Set<String> classNames) {    	
    	
    	if (classNames.size() == 0)
    	{
       		log.info("ManagedRemotingDestinationManager: No annotated classes found");
    		return;
    	}
    	else
    	{
    		log.debug("ManagedRemotingDestinationManager: Annotated Classes found: " + classNames.toString());
    	}

    	// helper class used to map ManagedEntity destinations to association keys
    	ManagedEntityDestinationCreator destinationCreator =  new ManagedEntityDestinationCreator(managedRemotingService);

    	// Create a destination for each annotated class before creating the ManagedEntity destinations.
    	for (String serviceClassName : classNames)
    	{
    		Class c;
			try {
				// Class.forName(String) loads with the defining class loader of this class.
				c = Class.forName(serviceClassName);
			} catch (ClassNotFoundException e) {
	        	// represents an internal error, ignore and continue
	        	log.error("ManagedRemotingDestinationManager: Unable to load class " + serviceClassName, e);    			
	        	continue; // continue with next class		
	        }
			
            if (Log.isDebug())
            {     
            	Annotation rdsAnnotation = c.getAnnotation(ManagedRemoteService.class);
            	log.debug("ManagedRemotingDestinationManager: For class " + serviceClassName + ": " + rdsAnnotation.toString());
            }
	    		    
	        try {    		
	    		ManagedRemotingDestination dest = createManagedRemotingDestinationFromClass(serviceClassName); 
	    		
		        // now search for all ManagedEntity annotations in each ManagedRemotingService class and add to destinationCreator for later
	    		// destination creation.
	    		
	    		destinationCreator.addManagedEntitiesForService(c, (ManagedRemotingAdapter) dest.getAdapter());
	            
	        } catch (Exception e) { 
	        	// Log and keep going, do not cause failure here
	        	log.error("ManagedRemotingDestinationManager: Unable to create destination for @ManagedRemoteService class '" + serviceClassName + "': " + e.getMessage(), e);        	
	        }
    	}
    	
        // create any missing ManagedEntity destinations discovered during ManagedRemotingService processing at this point.
    	destinationCreator.createManagedEntityDestinations();
    	
        // association settings must match the fill-association properties
    	destinationCreator.validateAssociationSettingMatchesFillAssociationProperties(managedRemotingService);
    }

    /**
     * Adds security info to the configured destination.
     */
    private void addSecurityConfigurationToDestination(ManagedRemotingDestination destination, Class serviceClass)
    {
        // Set security constraints.  Only set from the annotation if the destination
        // has no security constraint yet.
        if (destination.getSecurityConstraint() == null)
        {
            ManagedRemoteService rdsAnnotation = (ManagedRemoteService) serviceClass.getAnnotation(ManagedRemoteService.class);
            String constraintRef = rdsAnnotation.securityConstraint();
            // An empty securityConstraint value leaves the destination without a constraint.
            if (constraintRef != null && constraintRef.length() > 0)
                destination.setSecurityConstraint(constraintRef);
        }
    }

	/**
	 * Adds channel info to the configured destination.
	 */
	private void addChannelConfigurationToDestination(ManagedRemotingDestination destination, Class serviceClass)
	{
		// Add channels.  Only add if the destination has no channels yet.
		if (destination.getChannels() == null || destination.getChannels().size() == 0)
		{
			ManagedRemoteService rdsAnnotation = (ManagedRemoteService)serviceClass.getAnnotation(ManagedRemoteService.class);

	        // Channels from configuration win; annotation channels are added only when none exist,
	        // in annotation order.
	        if (rdsAnnotation.channels().length > 0)
	        {
				for(String channelName : rdsAnnotation.channels())
					destination.addChannel(channelName);
			}
		}
	}     
    
}
