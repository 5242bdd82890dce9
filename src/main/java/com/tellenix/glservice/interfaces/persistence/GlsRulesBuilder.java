/*
 * Creates GlsRules for an instance from source and compiled script bytes.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsRulesBuilder {

    GlsRules build(GlsServerInstance glsServerInstance, final byte[] ruleScript, final byte[] compiledScript);

}
