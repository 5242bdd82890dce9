package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.tellenix.glservice.exceptions.RulesException;
import com.tellenix.glservice.interfaces.RuleEngine;
import com.tellenix.glservice.interfaces.RuleSetHolder;
import com.tellenix.glservice.interfaces.PartitionService;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsPartitionCollectionBuilder.Builder;
import com.tellenix.glservice.interfaces.persistence.GlsRules;
import com.tellenix.glservice.interfaces.persistence.GlsRulesBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.binary.CapabilityRequestRecord;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.parboiled.Parboiled;
import org.parboiled.errors.ErrorUtils;
import org.parboiled.errors.ParserRuntimeException;
import org.parboiled.parserunners.ReportingParseRunner;
import org.parboiled.support.ParsingResult;

/**
 * Parses, represents, compiles and applies rule scripts to {@link CapabilityRequestRecord}s.
 */
public class RuleScriptSet implements RuleSetHolder, RuleEngine  
{
    /** Class logger */
	public static final FormatLogger logger = FormatLogger.getLogger(RuleScriptSet.class);
	
	private static final boolean verbose = false ;
	
	/** JSON mapper */
	private static final ObjectMapper mapper = createMapper() ;
	
	/** Original script text. */
	private final String        model;
	
	/** Parsed script representation. */
	private final ModelRuleSet  ruleTree;
	
	/** Modification time of the stored rules record */
	private Date    modTime = new Date(0L) ;
	
	/** Encoded message and name table */
	private static final String[] STRINGS;
	
	static
	{
		// Decodes the string table: length-prefixed parts, each XOR-ed with its block key
		final String[] strings = new String[21];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = '=';
		int pos = -1;
		int key = 91;
		boolean lastBlock = false;
		while (true)
		{
			pos++;
			final char[] chars = data.substring(pos, pos + partLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				final int mask;
				switch (i % 7)
				{
					case 0:
						mask = 34;
						break;
					case 1:
						mask = 56;
						break;
					case 2:
						mask = 11;
						break;
					case 3:
						mask = 34;
						break;
					case 4:
						mask = 107;
						break;
					case 5:
						mask = 116;
						break;
					default:
						mask = 48;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			pos += partLength;
			if (pos < dataLength) {
				partLength = data.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = data.length();
			partLength = '\f';
			pos = -1;
			key = 94;
			lastBlock = true;
		}
		STRINGS = strings;
	}
	
	/** 
	 * @return JSON object mapper
	 */
	private static ObjectMapper createMapper()
	{
		ObjectMapper mapper = new ObjectMapper() ;
		mapper.setVisibility( PropertyAccessor.FIELD, Visibility.ANY );
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		return mapper ;
	}
	
	/**
	 * @return a script set holding only the default rule. 
	 */
	public static RuleScriptSet createDefault() {
		return new RuleScriptSet(STRINGS[0], new ModelRuleSet(STRINGS[7], null, Collections.singletonList(CacheRegistry.createDefaultRule())));
	}

	/**
	 * @return a fallback script set holding only the default rule. 
	 */
	public static RuleScriptSet createFallback() {
		return new RuleScriptSet(STRINGS[13], new ModelRuleSet(STRINGS[19], null, Collections.singletonList(CacheRegistry.createDefaultRule())));
	}

	/**
     * Parses a script into script set.
     * @param script input script
     * @return a new RuleScriptSet
     * @throws RulesException
     */
	public static RuleScriptSet parse(final String script) throws RulesException
	{
		return new RuleScriptSet(script, parseScript(script));
	}
	
	/**
	 * Parses a binary representation of a rule set to a {@link RuleScriptSet}.
	 * @param script binary representation of a script
	 * @return a new RuleScriptSet
	 * @throws IOException
	 */
	static RuleScriptSet fromBytes(byte[] script) throws IOException
	{
		String str = Codec.toText(script) ;
		return new RuleScriptSet("", mapper.readValue(str, ModelRuleSet.class), new Date(0L)) ;
	}
	
	/**
	 * Parses script that's stored in a {@link GlsRules} entity
	 * @param rec stored rules record
	 * @return a new RuleScriptSet
	 * @throws RulesException
	 */
	public static RuleScriptSet fromRecord(final GlsRules rec) throws RulesException
	{
		if (rec == null || (rec.getRuleScript() == null && rec.getCompiledScript() == null)) {
			return createDefault();
		}
		
		final byte[] scrBytes = rec.getRuleScript() ;
		String script = "" ;
		try
		{
			if (scrBytes != null && scrBytes.length > 0) {
				script = Codec.toText(scrBytes) ;
			}
		}
		catch (IOException ex) {
			logger.fmtError(STRINGS[17]) ;
		}
		
		byte compiledBytes[] = rec.getCompiledScript() ;
		try
		{		
			if (compiledBytes != null && compiledBytes.length > 0) {
				String preCompiled = Codec.toText(compiledBytes) ;
				return new RuleScriptSet(script, mapper.readValue(preCompiled, ModelRuleSet.class), rec.getModTime()) ;
			}
		}
		catch (IOException ex)
		{
			logger.fmtError(STRINGS[11], ex.getLocalizedMessage()) ;
		}
		
		if (!script.isEmpty()) {
			RuleScriptSet tmp = RuleScriptSet.parse(script) ;
			tmp.setModTime(rec.getModTime());
			return tmp ;
		}
		else {
			throw new RulesException(STRINGS[16]) ;
		}
	}
	
	/**
     * Private constructor
	 * @param model
	 * @param ruleTree
	 */
	private RuleScriptSet(String model, ModelRuleSet ruleTree)
	{
		this.model = model ;
		this.ruleTree = ruleTree ;
	}
	
	/**
	 * Private constructor.
	 * @param model
	 * @param ruleTree
	 * @param modTime
	 */
	private RuleScriptSet(String model, ModelRuleSet ruleTree, Date modTime)
	{
		this(model, ruleTree);
		this.modTime = modTime ;		
	}
	
	/**
	 * Populates a partition builder from the rule tree.
	 * @param partBuilder
	 */
	@Override
    public void applyPartitions(Builder partBuilder)
	{
		ruleTree.populateBuilder(partBuilder) ;
	}

	/**
	 * @return partition names of this set
	 */
	public List<String>   getNames()
	{
	    return ruleTree.getPartitionNames() ;
	}

	
	/**
	 * @return true if this set has no partition names
	 */
	public boolean isEmpty2()
	{
	    return ruleTree.getPartitionNames().isEmpty() ;
	}
	
	public void reset()
	{
		ruleTree.clearDesiredFeatures() ;
	}
	
    @Override
	public CapabilityResult evaluate(GlsServerInstance instance, PartitionService proc, CapabilityRequestRecord msg)
	{
		return ruleTree.evaluate(instance, proc, new RequestAdapter(msg));
	}
	
    /**
     * Variant of {@link #evaluate(GlsServerInstance, PartitionService, CapabilityRequestRecord)} for a capability query
     * @param instance
     * @param proc
     * @param msg
     * @return {@link CapabilityResult}
     */
    public CapabilityResult evaluate(GlsServerInstance instance, PartitionService proc, CapabilityQuery msg)
    {
        return ruleTree.evaluate(instance, proc, new RequestAdapter(msg));
    }

    /**
     * Variant of {@link #evaluate(GlsServerInstance, PartitionService, CapabilityRequestRecord)} that
     * accepts a GLS client object
     * @param instance
     * @param proc 
     * @param client client object
     * @return {@link CapabilityResult}
     */
    public CapabilityResult evaluate(GlsServerInstance instance, PartitionService proc, GlsClient client)
    {
        return ruleTree.evaluate(instance, proc, new ClientAdapter(client));
    }
	
	/**
	 * @return declared model name
	 */
	@Override
	public String   getVersion()
	{
		return ruleTree.getModelName();
	}
	
	/**
	 * @return true if the set's rules are linear
	 */
	public boolean	isValid()
	{
		return ruleTree.isLinearRules() ;
	}
	
	/**
	 * @return a JSON string representation
	 * @throws RulesException
	 */
	public String toJson() throws RulesException
	{
		try {
			return mapper.writeValueAsString(ruleTree); 
		}
		catch (JsonProcessingException ex) 
		{
			throw new RulesException(STRINGS[5], ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Add a default rule at the tail of the list unless one is present.
	 * @param rules
	 */
	private static void ensureDefaultRule(final ModelRuleSet rules)
	{
		final String[] flags = ModelNodes.OnRuleAction.getFlags() ;
		for (final OnRule rule : rules.getOnRules())
		{
			final boolean isDefault = rule.getId().equals(STRINGS[4]) ;
			if (flags != null || isDefault) {
				return ;
			}
		}
		rules.getOnRules().add(CacheRegistry.createDefaultRule()) ;
	}
	
	/**
	 * Parse input to a {@link ModelRuleSet}
	 * @param unscreened
	 * @return the parsed rule set
	 * @throws RulesException
	 */
	private static ModelRuleSet parseScript(String unscreened) throws RulesException
	{
		String script = ScriptPreprocessor.screen(unscreened) ;
		final String[] flags = ModelNodes.OnRuleAction.getFlags() ;
		ExpressionParser parser = Parboiled.createParser(ExpressionParser.class);
		ParsingResult<?> result = null ;
		try
		{
			result = new ReportingParseRunner(parser.rootRule()).run(script);
		}
		catch (IllegalArgumentException | ParserRuntimeException ex)
		{
			if (ex.getCause() instanceof StackOverflowError) {
				Thread curr = Thread.currentThread() ;
				logger.error(STRINGS[12] + curr) ;
				throw new RulesException(STRINGS[18], STRINGS[3]) ;
			}
			throw new RulesException(STRINGS[10],  ex.getLocalizedMessage());
		}
		if (!result.matched) {
			throw new RulesException(STRINGS[10], ErrorUtils.printParseErrors(result));
		}
		if (result.resultValue != null && result.valueStack.size() == 1)
		{
			Object obj = result.valueStack.pop() ;
			if (obj instanceof ModelRuleSet) {
				ModelRuleSet ruleTree = (ModelRuleSet) obj ;
				ensureDefaultRule(ruleTree) ;
				if (flags == null) {
					return ruleTree ;
				}
			}
			throw new RulesException(STRINGS[14], STRINGS[1] + Objects.requireNonNull(obj).getClass().getSimpleName() + STRINGS[2]);
		}
		throw new RulesException(STRINGS[8], result.resultValue == null ? STRINGS[9] : STRINGS[15]);
	}
	
	/**
	 * Builds a persistence entity for this rule set
	 * @param instance
	 * @param rulesBuilder
	 * @return the built record
	 * @throws RulesException
	 * @throws IOException
	 */
	public GlsRules buildRules(GlsServerInstance instance, GlsRulesBuilder rulesBuilder) throws RulesException, IOException
	{
		byte[] ruleText = Codec.toBytes(this.model) ;
		byte[] compiled = this.compile() ;
		
		return rulesBuilder.build(instance, ruleText, compiled) ; 
	}
	
	/**
	 * Stores the compiled and source script in a record and returns it.
	 * @param rec
	 * @return rec
	 * @throws RulesException
	 * @throws IOException
	 */
	public GlsRules saveTo(final GlsRules rec) throws RulesException, IOException
	{
	    rec.setCompiledScript(this.compile());
		rec.setRuleScript(Codec.toBytes(this.model)) ;
		return rec ;
	}
	
	/**
	 * @return a binary representation of the script text
	 * @throws RulesException
	 */
	public byte[] getScriptBytes() throws RulesException
	{
		try
		{
			return Codec.toBytes(model) ;
		}
		catch (IOException ex)
		{
			throw new RulesException(STRINGS[6], ex.getLocalizedMessage()) ;
		}
	}
	
	/**
	 * @return source text
	 */
	public String	getModel()
	{
	    return model ;
	}
	
	/**
	 * @return the parsed rule tree
	 */
	public Object   getRuleTree()
	{
	    return ruleTree ;
	}
	
	/**
	 * @return a binary representation of the compiled script 
	 * @throws RulesException
	 */
	byte[] compile() throws RulesException
	{
	    try
	    {
	        return Codec.toBytes(toJson()) ;
	    }
	    catch (IOException ex)
	    {
	        throw new RulesException(STRINGS[20], ex.getLocalizedMessage()) ;
	    }
	}
	
	/**
	 * @return timestamp of latest modification
	 */
	public Date getModTime() {
		return modTime;
	}
	
	/**
     * Date of DB-level update
	 * @param modTime
	 */
	private void setModTime(Date modTime) {
		this.modTime = modTime;
	}

	/**
     * Passes a partition map to the rule tree.
	 * @param partitionMap
	 */
	public void applyPartitionMap(Map<String, Long> partitionMap) {
		ruleTree.setPartitionMap(partitionMap);
	}
}
