/*
 * Exposes a SequenceManager's counters as management attributes. Each getter reads the wrapped
 * manager on every call, so values are live and nothing is cached. Once registration completes,
 * the five counter attribute names are handed to the registrar for polling under this control's
 * canonical object name.
 */
package flex.management.runtime.data;

import flex.data.SequenceManager;
import flex.management.BaseControl;

import java.io.IOException;

public class SequenceManagerControl extends BaseControl implements SequenceManagerControlMBean {

	/**
	 * Set once in the constructor. The id and every counter getter delegate to it.
	 */
	private SequenceManager sequenceManager;
	
	public SequenceManagerControl(SequenceManager manager, BaseControl parent) {
		super(parent);
		
		sequenceManager = manager;
	}

	@Override
	protected void onRegistrationComplete() {
		// Register the counters for polling
		String name = getObjectName().getCanonicalName();
		// This must run after registration, because it needs the object name. The value 151 is
		// passed unchanged to the registrar. Each attribute name must match a getter without its
		// get prefix, e.g. AssociationCount for getAssociationCount.
		getRegistrar().registerObjects(151, name, new String[] {
				"AssociationCount", "ClientCount", "FillCount",
	            "ItemCount", "SMOSequenceCount"
		});
	}
	
	@Override
	public String getId() {
		return sequenceManager.getId();
	}
	
	@Override
	public String getType() {
		return "SequenceManager";
	}
	
	@Override
	public Integer getAssociationCount() throws IOException {
		return sequenceManager.getAssociationCount();
	}

	@Override
	public Integer getClientCount() throws IOException {
		return sequenceManager.getClientCount();
	}

	@Override
	public Integer getFillCount() throws IOException {
		return sequenceManager.getFillCount();
	}

	@Override
	public Integer getItemCount() throws IOException {
		return sequenceManager.getItemCount();
	}

	@Override
	public Integer getSMOSequenceCount() throws IOException {
		return sequenceManager.getSMOSequenceCount();
	}

}
