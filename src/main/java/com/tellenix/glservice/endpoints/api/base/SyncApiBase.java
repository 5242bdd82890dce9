package com.tellenix.glservice.endpoints.api.base;

import com.tellenix.glservice.interfaces.licensing.ClientExpiryController;
import com.tellenix.glservice.interfaces.outgoing.LicenseRequestor;
import com.tellenix.glservice.interfaces.outgoing.SyncRequestor;
import com.tellenix.glservice.interfaces.sync.OfflineSyncInstance;
import com.tellenix.glservice.interfaces.sync.SyncController;
import com.tellenix.glservice.interfaces.sync.SyncThrottle;
import com.tellenix.glservice.request.GlsRequest;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared sync support.
 */
public class SyncApiBase extends ApiBase {

	/** sync throttle service ** @see SyncApiBase#setSyncThrottle */
	protected SyncThrottle syncThrottle;
	/** sync scheduler ** @see SyncApiBase#setSyncScheduler */
	protected SyncController syncScheduler;
	/** client expiry scheduler ** @see SyncApiBase#setClientExpiryScheduler */
	protected ClientExpiryController clientExpiryScheduler;
	/** sync requestor (optional) ** @see SyncApiBase#setSyncRequestor */
	protected SyncRequestor syncRequestor;
	/** license requestor ** @see SyncApiBase#setLicenseRequestor */
	protected LicenseRequestor licenseRequestor;
	/** (optional) offline sync ** @see SyncApiBase#setOfflineSyncInstance */
	protected OfflineSyncInstance offlineSyncInstance;
	/** request bean ** @see SyncApiBase#setRequestBean */
	protected GlsRequest requestBean;
	
	/**
	 * Injected property.
	 * @param requestor requestor service
	 */
	@Autowired
	public void setLicenseRequestor(LicenseRequestor requestor) {
		this.licenseRequestor = requestor;
	}

	/**
	 * @param syncRequestor the syncRequestor to set
	 */
	@Autowired(required=false)
	public void setSyncRequestor(SyncRequestor syncRequestor) {
		this.syncRequestor = syncRequestor;
	}

	/**
	 * @param offlineSyncInstance the offlineSyncInstance to set
	 */
	@Autowired(required=false)
	public void setOfflineSyncInstance(OfflineSyncInstance offlineSyncInstance) {
		this.offlineSyncInstance = offlineSyncInstance;
	}

	/** @param requestBean request bean */
	@Resource(name="glsrequest")
	public void setRequestBean(GlsRequest requestBean) {
		this.requestBean = requestBean;
	}
	
	/**
	 * @param syncThrottle the syncThrottle to set
	 */
	@Autowired(required=false)
	public void setSyncThrottle(SyncThrottle syncThrottle) {
		this.syncThrottle = syncThrottle;
	}

	/**
	 * @param syncScheduler the syncScheduler to set
	 */
	@Autowired(required=false)
	public void setSyncScheduler(SyncController syncScheduler) {
		this.syncScheduler = syncScheduler;
	}

	/**
	 * @param clientExpiryScheduler the clientExpiryScheduler to set
	 */
	@Autowired(required=false)
	public void setClientExpiryScheduler(ClientExpiryController clientExpiryScheduler) {
		this.clientExpiryScheduler = clientExpiryScheduler;
	}

}
