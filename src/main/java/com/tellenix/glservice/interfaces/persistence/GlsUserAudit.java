package com.tellenix.glservice.interfaces.persistence;

/**
 * An audit record of a change to a user of a server instance.
 */
public interface GlsUserAudit
{
}
