/*
 * Forwards each logging event to its child appenders, and drops some children at attach time based
 * on JVM system properties. addAppender checks console appenders against one property and all
 * other appenders against a second, then stores the kept ones in a shared AppenderAttachableImpl.
 * The append and lookup methods delegate to that store. Properties are checked only when an
 * appender is added, so later changes leave existing children attached.
 */
package com.tellenix.glservice.logging;

import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.spi.AppenderAttachable;
import ch.qos.logback.core.spi.AppenderAttachableImpl;

import java.util.Iterator;

/**
 * A wrapper appender that forwards events to its attached appenders. Console appenders, or all other appenders,
 * are not attached when the matching system property is set.
 */
public class FilteringAppender<E> extends UnsynchronizedAppenderBase<E> implements AppenderAttachable<E> {
	/**
	 * Single store read and written by append, addAppender, the lookup methods and the detach
	 * methods.
	 */
	protected AppenderAttachableImpl<E> appenders = new AppenderAttachableImpl<E>();

	@Override
	protected void append(E eo) {
		// Each attached appender gets the event in turn; with none attached, the event is dropped.
		appenders.appendLoopOnAppenders(eo);
	}

	@Override
	public void addAppender(Appender<E> newAppender) {
		if (newAppender instanceof ConsoleAppender) {
			// Boolean.getBoolean is true only if the named system property is set to "true",
			// ignoring case.
			if (Boolean.getBoolean(constants[0])) {
				return;
			}
		} else {
			if (Boolean.getBoolean(constants[1])) {
				return;
			}
		}

		// Reached only when the property matching this appender's kind is not true.
		appenders.addAppender(newAppender);
	}

	@Override
	public Iterator<Appender<E>> iteratorForAppenders() {
		return appenders.iteratorForAppenders();
	}

	@Override
	public Appender<E> getAppender(String name) {
		return appenders.getAppender(name);
	}

	@Override
	public boolean isAttached(Appender<E> appender) {
		return appenders.isAttached(appender);
	}

	@Override
	public void detachAndStopAllAppenders() {
		// Unlike the detachAppender variants, this also stops each removed appender.
		appenders.detachAndStopAllAppenders();
	}

	@Override
	public boolean detachAppender(Appender<E> appender) {
		return appenders.detachAppender(appender);
	}

	@Override
	public boolean detachAppender(String name) {
		return appenders.detachAppender(name);
	}

	/**
	 * Holds two system property names: index 0 guards console appenders and index 1 guards all
	 * others.
	 */
	private static final String[] constants;

	// decodes the packed string table
	static {
		// Runs once at class initialization, so the table is filled before addAppender can read
		// it.
		String[] strings = new String[2];
		String s = "";
		int j = 0;
		char c = '\u0018';
		int k = "".length();
		int l = -1;
		if (k == 0) constants = strings; else
		while (true) {
			l++;
			char[] chars = s.substring(l, l + c).toCharArray();
			int key2 = 51;
			int m = 0;
			while (chars.length > m) {
				char current = chars[m];
				char modifier;
				switch (m % 7) {
				case 0:
					modifier = '\u005a';
					break;
				case 1:
					modifier = 'P';
					break;
				case 2:
					modifier = 'i';
					break;
				case 3:
					modifier = '\\';
					break;
				case 4:
					modifier = '<';
					break;
				case 5:
					modifier = 'S';
					break;
				default:
					modifier = 'f';
				}
				chars[m] = (char) (current ^ (key2 ^ modifier));
				m++;
			}
			strings[j++] = new String(chars).intern();
			l += c;
			if (l < k) {
				c = s.charAt(l);
				continue;
			}
			constants = strings;
			break;
		}
	}
}
