/*
 * Wraps a server instance's original and compiled rule bytes in a new GlsRulesEntity, stamped with
 * the current time in milliseconds since the epoch at the moment build runs.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsRules;
import com.tellenix.glservice.interfaces.persistence.GlsRulesBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.Date;

public class GlsRulesBuilderImpl implements GlsRulesBuilder {


	@Override
	public GlsRules build(GlsServerInstance glsServerInstance, byte[] originalRules, byte[] compiledRules) {
		return new GlsRulesEntity( glsServerInstance, originalRules, compiledRules, new Date().getTime());
	}
}
