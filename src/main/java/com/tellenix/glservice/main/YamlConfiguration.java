package com.tellenix.glservice.main;

/**
 * Holds the start's control flag that the configuration-file readers and the usage text consult.
 */
public final class YamlConfiguration {

	private static volatile boolean controlFlag = true;

	private YamlConfiguration() {
	}

	public static boolean controlFlag() {
		return controlFlag;
	}

	public static void setControlFlag(boolean flag) {
		controlFlag = flag;
	}

	public static boolean isFlagSet() {
		return controlFlag;
	}
}
