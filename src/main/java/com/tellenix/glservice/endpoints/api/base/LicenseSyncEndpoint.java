/*
 * Gathers the license and sync collaborators that subclass endpoints use, injected through setters
 * rather than a constructor. Only the license requestor and the request bean are mandatory; every
 * other field is optional and stays null when no matching bean exists, so subclasses must check
 * before use. The two SyncTimerTask fields share one type and are told apart only by the qualifier
 * names on their setters.
 */
package com.tellenix.glservice.endpoints.api.base;

import com.tellenix.glservice.GlsRequest;
import com.tellenix.glservice.interfaces.LicenseRequestor;
import com.tellenix.glservice.interfaces.ClientExpiryScheduler;
import com.tellenix.glservice.interfaces.OfflineSync;
import com.tellenix.glservice.interfaces.SyncTimerTask;
import com.tellenix.glservice.interfaces.SyncThrottle;
import com.tellenix.glservice.interfaces.SyncRequestor;
import com.tellenix.glservice.interfaces.JsonOfflineSync;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for license sync endpoints; autowires the requestors, offline sync and sync schedulers.
 *
 *
 */
public class LicenseSyncEndpoint extends BaseEndpoint {

	protected  LicenseRequestor licenseRequestor;
	protected  SyncRequestor syncRequestor;
	protected  OfflineSync offlineSyncInstance;
	protected  JsonOfflineSync jsonOfflineSync;
	/**
	 * Filled by name from the bean called glsrequest, not by type.
	 */
	protected GlsRequest requestBean;
	protected  SyncThrottle syncThrottle;
	protected SyncTimerTask syncScheduler;
	protected ClientExpiryScheduler clientExpiryScheduler;
	protected SyncTimerTask jsonSyncTimerTask;
	
	/**
	 * @param licenseRequestor the licenseRequestor to set
	 */
    @Autowired
	public void setLicenseRequestor(LicenseRequestor licenseRequestor) {
		// Default required autowiring: startup fails without a LicenseRequestor bean.
		this.licenseRequestor = licenseRequestor;
	}
	/**
	 * @param syncRequestor the syncRequestor to set
	 */
    @Autowired(required=false)
	public void setSyncRequestor(SyncRequestor syncRequestor) {
		// With required=false Spring skips this setter when no bean exists, leaving the field
		// null.
		this.syncRequestor = syncRequestor;
	}
	/**
	 * @param offlineSyncInstance the offlineSyncInstance to set
	 */
    @Autowired(required=false)
	public void setOfflineSyncInstance(OfflineSync offlineSyncInstance) {
		this.offlineSyncInstance = offlineSyncInstance;
	}
    /**
	 * @param jsonOfflineSync the JsonOfflineSync to set
	 */
    @Autowired(required=false)
	public void setJsonOfflineSyncInstance(JsonOfflineSync jsonOfflineSync) {
		this.jsonOfflineSync = jsonOfflineSync;
	}
	/**
	 * @param requestBean the requestBean to set
	 */
	@Resource(name = "glsrequest")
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
	@Autowired(required=false) @Qualifier("synctimer") 
	  public void setSyncScheduler(SyncTimerTask syncScheduler) {
		// The qualifier binds the synctimer bean; without it, injection by type would be ambiguous
		// when both timer beans exist.
		this.syncScheduler = syncScheduler;
	} 
	 /**
	 * @param clientExpiryScheduler the clientExpiryScheduler to set
	 */
	@Autowired(required=false) 
	  public void setClientExpiryScheduler(ClientExpiryScheduler clientExpiryScheduler) {
		this.clientExpiryScheduler = clientExpiryScheduler;
	}
	
	/**
	 * @param jsonSyncTimerTask the jsonSyncTimerTask to set
	 */
	@Autowired(required=false) @Qualifier("jsonsynctimer") 
	public void setJsonSyncTimerTask(SyncTimerTask jsonSyncTimerTask) {
		// Same type as syncScheduler; the jsonsynctimer qualifier keeps the two fields bound to
		// different beans.
		this.jsonSyncTimerTask = jsonSyncTimerTask;
	}
	
	
}
