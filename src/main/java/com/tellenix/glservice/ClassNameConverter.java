package com.tellenix.glservice;

/**
 * Turns a class name as a jar manifest or a path gives it into the binary name a class loader takes.
 */
public final class ClassNameConverter {

	private ClassNameConverter() {
	}

	/**
	 * @param className a class name, with '/' or '.' as separator, with or without ".class"
	 * @return the binary class name
	 */
	public static String convert(String className) {
		String name = className.trim();
		if (name.endsWith(".class")) {
			name = name.substring(0, name.length() - ".class".length());
		}
		return name.replace('/', '.');
	}
}
