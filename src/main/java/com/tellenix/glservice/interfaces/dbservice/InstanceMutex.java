package com.tellenix.glservice.interfaces.dbservice;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

/**
 * Controls database access with respect to
 * GLS server states, i.e. DAO methods are not
 * executed during master-initiated synchronization,
 * server export, etc. 
 */
public interface InstanceMutex {

	/**
	 * Locks caller thread until state of the instance is acquired lock type
	 *
	 * @param glsInstance the server instance
	 * @param lockType the lock type
	 * @return true, if lock successfully acquired
	 */
	public boolean acquire(GlsServerInstance glsInstance, long lockType);
	
	/**
	 * Releases locked instance state.
	 *
	 * @param glsInstance the server instance
	 * @return true, if instance was previously locked
	 */
	public boolean release(GlsServerInstance glsInstance);


	/**
	 * Checks if this mutex handles the given type of lock.
	 *
	 * @param mutexType the type of mutex
	 * @return true, if comply
	 */
	public boolean supports(MutexType mutexType);
}
