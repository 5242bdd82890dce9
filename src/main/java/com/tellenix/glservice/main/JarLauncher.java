/*
 * Starts the packaged Spring Boot application. main goes through the inherited launch, while
 * winstop uses the overload here with the name held in entryMethodName and an empty argument
 * array. The overload registers the nested-jar URL handler and builds a class loader over the
 * archive's class path. It makes that loader the thread's context loader, maps the manifest main
 * class name through ClassNameConverter, and then invokes the named static method with a String[]
 * parameter by reflection.
 */
package com.tellenix.glservice.main;

import com.tellenix.glservice.ClassNameConverter;

import java.lang.reflect.Method;

import org.springframework.boot.loader.jar.JarFile;

public class JarLauncher extends org.springframework.boot.loader.JarLauncher {

	public static void main(String[] args) throws Exception {
		new JarLauncher().launch(args);
	}
	
	public static void winstop(String[] args) throws Exception {
		new JarLauncher().launch(entryMethodName);
	}
	
	protected void launch(String near, String... args) throws Exception {
		JarFile.registerUrlProtocolHandler();
		ClassLoader classLoader = createClassLoader(getClassPathArchivesIterator());
		// Setting the context loader before loading lets application code and libraries that
		// consult it see the nested jars' classes.
		Thread.currentThread().setContextClassLoader(classLoader);
		String classNames = ClassNameConverter.convert(getMainClass());
		Class<?> mainClass = Thread.currentThread().getContextClassLoader()
				.loadClass(classNames);
		// getDeclaredMethod finds only methods declared on the main class itself, and invoking
		// with a null target requires the method to be static.
		Method mainMethod = mainClass.getDeclaredMethod(near, String[].class);
		// Wrapping args in an Object[] passes the whole String[] as one argument instead of
		// spreading it across varargs.
		mainMethod.invoke(null, new Object[] { args });
	}
	
	private static final String entryMethodName;
	// decodes the stored method name
	static {
		final char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
			case 0:
				key = 79;
				break;
			case 1:
				key = 105;
				break;
			case 2:
				key = 107;
				break;
			case 3:
				key = 112;
				break;
			case 4:
				key = 60;
				break;
			case 5:
				key = 24;
				break;
			default:
				key = 5;
				break;
			}
			chars[i] = (char) (chars[i] ^ (56 ^ key));
		}
		entryMethodName = new String(chars).intern();
	}

}
