/*
 * Contract for locking a server instance: acquire with a timeout, release, and process a
 * LockRequest, each reporting its outcome as a boolean.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

public interface ServerInstanceLock {

  boolean acquire(GlsServerInstance si, long timeout);

  boolean release(GlsServerInstance si);

  boolean processLockRequest(LockRequest request);

}
