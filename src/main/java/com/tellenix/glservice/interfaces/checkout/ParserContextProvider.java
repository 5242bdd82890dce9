package com.tellenix.glservice.interfaces.checkout;

import org.mvel2.ParserContext;

/**
 * Provides the MVEL parser context.
 */
public interface ParserContextProvider {
	/**
	 * Takes no instance argument, unlike most lookups in this package.
	 */
	ParserContext getParserContext();
}
