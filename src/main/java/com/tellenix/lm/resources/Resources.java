package com.tellenix.lm.resources;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns resource keys into text.
 *
 * <p>
 * A key is looked up first in the custom sources (the one added last first), then in the
 * library's own bundle {@code com.tellenix.lm.resources.Resources} if such properties files are on
 * the class path, then in the sources added with {@link #addLast(String)} in the order they were
 * added. A source is a bundle base name or a {@link ResourceBundle}. A key that no source holds
 * stands for itself in {@link #getString(String)} and {@link #format(String, Object...)}.
 */
public class Resources {

    /**
     * Base name of the library's own bundle. It is read as properties files only: a class of this
     * name is this class, not a bundle.
     */
    private static final String BUNDLE_NAME = "com.tellenix.lm.resources.Resources";

    /**
     * Sources searched before the library's bundle, the latest first.
     */
    private static final List<Object> customSources = new CopyOnWriteArrayList<Object>();

    /**
     * Sources searched after the library's bundle, in the order they were added.
     */
    private static final List<Object> lastSources = new CopyOnWriteArrayList<Object>();

    private Resources() {
    }

    /**
     * Returns the text of a key in the default locale.
     *
     * @param key resource key
     * @return text, or the key itself if no source holds it
     */
    public static String getString(String key) {
        return getString(key, Locale.getDefault());
    }

    /**
     * Returns the text of a key in the given locale.
     *
     * @param key resource key
     * @param locale locale, {@code null} for the default locale
     * @return text, or the key itself if no source holds it
     */
    public static String getString(String key, Locale locale) {
        String text = lookup(key, locale);
        return text == null ? key : text;
    }

    /**
     * Returns the text of a key in the default locale, or {@code null} if no source holds it.
     *
     * @param key resource key
     * @return text or {@code null}
     */
    public static String getStringNull(String key) {
        return lookup(key, Locale.getDefault());
    }

    /**
     * Returns the text of a key, or the key itself if no source holds it, with the arguments
     * filled in by {@link MessageFormat}. Without arguments the text is returned as it is; a text
     * that is not a valid pattern is also returned as it is.
     *
     * @param key resource key
     * @param arguments values for the placeholders {@code {0}}, {@code {1}}, ...
     * @return formatted text
     */
    public static String format(String key, Object... arguments) {
        String text = getString(key);
        if (text == null || arguments == null || arguments.length == 0) {
            return text;
        }
        try {
            return new MessageFormat(text, Locale.getDefault()).format(arguments);
        }
        catch (IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * Adds a bundle base name that is searched before the library's bundle and before the custom
     * sources added earlier. A {@code null} or empty name, or one already added, is ignored.
     *
     * @param baseName bundle base name
     */
    public static void addCustom(String baseName) {
        if (baseName != null && baseName.length() > 0 && !customSources.contains(baseName)) {
            customSources.add(0, baseName);
        }
    }

    /**
     * Adds a bundle that is searched before the library's bundle and before the custom sources
     * added earlier. {@code null}, or a bundle already added, is ignored.
     *
     * @param bundle bundle
     */
    public static void addCustom(ResourceBundle bundle) {
        if (bundle != null && !customSources.contains(bundle)) {
            customSources.add(0, bundle);
        }
    }

    /**
     * Adds a bundle base name that is searched after the library's bundle and after the sources
     * added earlier with this method. A {@code null} or empty name, or one already added, is
     * ignored.
     *
     * @param baseName bundle base name
     */
    public static void addLast(String baseName) {
        if (baseName != null && baseName.length() > 0 && !lastSources.contains(baseName)) {
            lastSources.add(baseName);
        }
    }

    /**
     * Looks a key up in all sources in search order.
     *
     * @param key resource key
     * @param locale locale, {@code null} for the default locale
     * @return text, or {@code null} if no source holds the key
     */
    private static String lookup(String key, Locale locale) {
        if (key == null) {
            return null;
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        for (Object source : customSources) {
            String text = find(source, key, locale);
            if (text != null) {
                return text;
            }
        }
        String text = find(loadBundle(BUNDLE_NAME, locale, ResourceBundle.Control.FORMAT_PROPERTIES), key);
        if (text != null) {
            return text;
        }
        for (Object source : lastSources) {
            text = find(source, key, locale);
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /**
     * Looks a key up in one source.
     *
     * @param source bundle base name or bundle
     * @param key resource key
     * @param locale locale
     * @return text, or {@code null} if the source does not hold the key
     */
    private static String find(Object source, String key, Locale locale) {
        ResourceBundle bundle = source instanceof ResourceBundle
                ? (ResourceBundle) source
                : loadBundle((String) source, locale, ResourceBundle.Control.FORMAT_DEFAULT);
        return find(bundle, key);
    }

    /**
     * Looks a key up in a bundle.
     *
     * @param bundle bundle, may be {@code null}
     * @param key resource key
     * @return text, or {@code null} if the bundle is {@code null} or does not hold the key
     */
    private static String find(ResourceBundle bundle, String key) {
        if (bundle == null) {
            return null;
        }
        try {
            Object value = bundle.getObject(key);
            return value == null ? null : value.toString();
        }
        catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * Loads a bundle; {@link ResourceBundle} caches bundles, found or not.
     *
     * @param baseName bundle base name
     * @param locale locale
     * @param formats bundle formats to try, see {@link ResourceBundle.Control}
     * @return bundle, or {@code null} if there is none
     */
    private static ResourceBundle loadBundle(String baseName, Locale locale, List<String> formats) {
        try {
            return ResourceBundle.getBundle(baseName, locale, Resources.class.getClassLoader(),
                    ResourceBundle.Control.getControl(formats));
        }
        catch (RuntimeException e) {
            // Missing bundle, or a class of that name that is no bundle.
            return null;
        }
    }

}
