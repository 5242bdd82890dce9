package com.tellenix.glservice.db;

import com.tellenix.glservice.ij;

public class ai {
    
    private static ClassLoader loader = null;

    public static void setLoader(ClassLoader l) {

        loader = l;
    }

    /* Loads the class with the configured loader if one was set,
     * otherwise with the default one.
     */
    public static Class<?> loadClass(String name) throws ClassNotFoundException {
	// Convert slash-separated class names to dotted ones
	name = name.replace('/', '.');
        try {
            if (loader != null) {
                ClassLoader emLoader = loader;
                return(Class.forName(ij.a(name), true, emLoader));
            } else {
                return(Class.forName(ij.a(name)));
            }
        } catch (ClassNotFoundException e) {
            throw e;
        }

    }

}
