/*
 * Runs a precompiled MVEL expression against checkout selectors and returns its result, or
 * CheckoutResult.ACCEPT or REJECT when there is nothing to run. evaluate copies the caller's
 * Dictionary into a String map. Only a non-empty map with a non-null expression reaches
 * evaluateExpression, which also copies the feature's own selectors and binds both, plus the
 * feature, as script variables. Script failures are logged; a StringIndexOutOfBoundsException
 * becomes a CheckoutScriptException and any other failure yields null.
 */
package com.tellenix.glservice.checkout.script;

import com.tellenix.glservice.checkout.CheckoutGlsFeature;
import com.tellenix.glservice.checkout.CheckoutResult;
import com.tellenix.glservice.checkout.CheckoutSelectorUtil;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.binary.Dictionary;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.mvel2.integration.VariableResolverFactory;
import org.mvel2.integration.impl.MapVariableResolverFactory;

public class CheckoutScriptEvaluator {



    private final static FormatLogger logger;

    private static int[] keys;

    private static final String[] strings;

	// Decodes the string table: two parts of length-prefixed chunks, each XOR-masked
	// with the part's key and a repeating 7-value cycle.
	static
	{
		String[] stringValues = new String[5];
		int localIndex = 0;
		// The keys array must be non-null before copyDictionary runs, because a null array makes
		// it return an empty map.
		setKeys(new int[5]);
		String encoded = "";
		int length = "".length();
		char chunkLength = '\'';
		int mask = 113;
		int localPosition = -1;
		boolean lastPart = false;
		while (true)
		{
			// Each chunk's length is given by the character just before it, which is why position
			// starts at -1 and is pre-incremented.
			if (encoded.isEmpty()) break;
			localPosition++;
			char[] chars = encoded.substring(localPosition, localPosition + chunkLength).toCharArray();
			for (int t = 0; t < chars.length; t++)
			{
				int cycle;
				switch (t % 7)
				{
					case 0:
						cycle = 104;
						break;
					case 1:
						cycle = 70;
						break;
					case 2:
						cycle = 116;
						break;
					case 3:
						cycle = 58;
						break;
					case 4:
						cycle = 91;
						break;
					case 5:
						cycle = 59;
						break;
					default:
						cycle = 103;
						break;
				}
				// Each character is XORed with mask ^ cycle; for example, with mask 113 and t = 0
				// it is XORed with 113 ^ 104 = 25.
				chars[t] = (char) (chars[t] ^ (mask ^ cycle));
			}
			stringValues[localIndex++] = new String(chars).intern();
			// This advances past the chunk; if data remains, the next character is read as the
			// following chunk length.
			if ((localPosition += chunkLength) < length)
			{
				chunkLength = encoded.charAt(localPosition);
				continue;
			}
			if (lastPart)
			{
				break;
			}
			// The first part is done, so this switches to the second part with mask 45; lastPart
			// makes the loop end after that part.
			encoded = "";
			length = "".length();
			chunkLength = '\u0010';
			localPosition = -1;
			mask = 45;
			lastPart = true;
		}
		strings = stringValues;
		logger = FormatLogger.getLogger(CheckoutScriptEvaluator.class);
	}

	public static Object evaluate(Dictionary selectorsDictionary, CheckoutGlsFeature feature, Serializable booleanExpression, ParserContext ctx)
	{
		// A null dictionary gives an empty map, so it follows the empty-map branch below.
		Map<String, String> dictionary = copyDictionary(selectorsDictionary);
		try
		{
			// With an empty map, the result is ACCEPT when there is no expression and REJECT
			// otherwise.
			if (dictionary.size() > 0)
			{
				if (booleanExpression != null)
				{
					return evaluateExpression(dictionary, feature, booleanExpression, ctx);
				}
				return CheckoutResult.ACCEPT;
			}
			if (booleanExpression == null)
			{
				return CheckoutResult.ACCEPT;
			}
			return CheckoutResult.REJECT;
		}
		catch (RuntimeException e)
		{
			throw wrapError(e);
		}
	}

	private static VariableResolverFactory createResolverFactory(Map<String, String> selectorsDictionary, final CheckoutGlsFeature feature, Map<String, String> lowerCase)
	{
		VariableResolverFactory factory = new MapVariableResolverFactory();
		// The variable names come from the string table at indices 3, 2 and 4.
		factory.createVariable(strings[3], lowerCase);
		factory.createVariable(strings[2],
				new CheckoutSelectorUtil(selectorsDictionary), CheckoutSelectorUtil.class);
		factory.createVariable(strings[4], feature);
		return factory;
	}

	private static Object executeScript(Serializable expression,VariableResolverFactory factory)
	{
		try{
		// The caller's copied selectors go to CheckoutSelectorUtil, while the feature's selectors
		// are bound as a separate map.
		return MVEL.executeExpression(expression, factory);
		}
		catch (RuntimeException e)
		{
			// This logs with strings[1] as the format and the expression and exception text as
			// arguments.
			logger.fmtError(strings[1], new Object[]{expression, ExceptionUtil.toString(e)});
			if (e instanceof StringIndexOutOfBoundsException)
			{
				throw new CheckoutScriptException(strings[0]);
			}
		}
		return null;
	}

	/**
	 * evaluate MVEL script using {@link VariableResolverFactory}
	 **/
	private static Object evaluateExpression(Map<String, String> dictionary, CheckoutGlsFeature feature, Serializable expression, ParserContext context)
	{
		Map<String, String> lowerMap = new HashMap<>();
		Dictionary selectorsDictionary = feature.getSelectorsDictionary();
		lowerMap = copyDictionary(selectorsDictionary);
		VariableResolverFactory factory = createResolverFactory(dictionary, feature, lowerMap);
		try{
		if (expression != null)
		{
			return executeScript(expression,factory);
		}
		}
		catch (RuntimeException e)
		{
			throw wrapError(e);
		}
		// This is reached only for a null expression, which evaluate already filters out.
		return CheckoutResult.REJECT;
	}



	@SuppressWarnings("unchecked")
	private static Map<String, String> copyDictionary(Dictionary selectorsDictionary)
	{
		int[] currentKeys = getKeys();
		Map<String, String> result = new HashMap<>();
		if (null != selectorsDictionary)
		{
			for (String selector : (Set<String>) (Set) selectorsDictionary.keySet())
			{
				if (currentKeys == null)
				{
					return result;
				}
				// Each value is stored through toString(), so the copy holds only text.
				result.put(selector, selectorsDictionary.getValue(selector).toString());
				if (currentKeys == null)
				{
					break;
				}
			}
		}
		return result;
	}

	public static void setKeys(int[] key)
	{
		keys = key;
	}

	public static int[] getKeys()
	{
		return keys;
	}

	private static RuntimeException wrapError(RuntimeException error)
	{
		// The exception is returned unchanged, so callers rethrow the original.
		return error;
	}
}
