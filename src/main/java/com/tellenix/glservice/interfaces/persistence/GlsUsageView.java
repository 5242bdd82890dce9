package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.logging.FormatLogger;

/**
 * This class is just a holder of the view defintions for usage.
 * The interfaces or classes that use in the views are the GlsUSage and 
 * inheritors.
 */
public final class GlsUsageView {

	/**
	 * Dummy class for defining the default view
	 */
	public static class UsageDefault {
	    /**
	     * Static and inherited, so all three view classes share this one array.
	     */
	    private static FormatLogger[] loggers;
	    
	    static {
	        // The field is still null at class initialization, so this always installs three empty
	        // slots; setLoggers can replace them later.
	        if (getLoggers() == null) {
	            setLoggers(new FormatLogger[3]);
	        }
	    }
	    
	    /**
	     * @param loggers the loggers to set. 
	     */
	    public static void setLoggers(FormatLogger[] loggers) {
	    	// Replaces the array for every view class at once.
	    	UsageDefault.loggers = loggers;
	    }

	    /**
	     * @return the loggers
	     */
	    public static FormatLogger[] getLoggers() {
	    	return loggers;
	    }

	}

	/**
	 * Dummy class for defining a view.
	 */
	public static class UsageWithClients extends UsageDefault {}

	/**
	 * Dummy class for defining a view.
	 */
	public static class UsageWithFeatures extends UsageDefault {}

	/**
	 * Dummy class for defining a view: usages with their features and the features' line items.
	 */
	public static class UsageWithLineItemInfo extends UsageWithFeatures {}

	/**
	 * Dummy class for defining a view: usages with their features and the features' line items,
	 * for the usage expiry listing.
	 */
	public static class UsageExpiryWithLineItemInfo extends UsageWithFeatures {}

}
