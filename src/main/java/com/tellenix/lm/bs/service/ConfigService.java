package com.tellenix.lm.bs.service;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.bs.Factory;
import com.tellenix.lm.bs.domain.ConfigMeta;
import com.tellenix.lm.bs.domain.ConfigSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server's settings service: the named settings (items) the server knows, in groups, with
 * their type, default value and allowed values, the validators that may refuse an item's value
 * (run by {@link ConfigItem#validate}) and the listeners to tell of its changes.
 * <p>
 * The items come from the {@link ConfigSource}s found by {@link ServiceLoader} (the resource
 * {@code META-INF/services/com.tellenix.lm.bs.service.ConfigService$ConfigSource}); each adds its
 * groups and items when this class is loaded.
 * <p>
 * The service also caches the service-wide configuration set ({@link #defaultSet}), read through
 * the provider's DAOs, together with the modification time of the configuration's metadata
 * record at that read, so that a server sharing the database with others can tell when the
 * database's configuration has changed since.
 */
public final class ConfigService {

    /**
     * Name of the service-wide configuration set: the values that apply where a set and its
     * parents hold none.
     */
    public static final String SERVICE_SCOPE = "service";

    /**
     * Resource key of the error for an item id that no source added; its argument is the id.
     */
    private static final String UNKNOWN_ITEM = "flxErr.config.unknownItem";

    /**
     * Suffix that turns a node's id into the resource key of its name.
     */
    private static final String NAME_SUFFIX = ".name";

    /**
     * Suffix that turns a node's id into the resource key of its description.
     */
    private static final String DESCRIPTION_SUFFIX = ".description";

    /**
     * The service-wide configuration set ({@link #SERVICE_SCOPE}) as last read by
     * {@link #clearCache(Factory.Provider)}; {@code null} before that or if the database holds no
     * such set.
     */
    public static ConfigSet defaultSet;

    /**
     * The groups, in the order they were added.
     */
    private static final List<ConfigGroup> groups = new CopyOnWriteArrayList<ConfigGroup>();

    /**
     * All items by id, in the order they were added.
     */
    private static final Map<String, ConfigItem> items = new LinkedHashMap<String, ConfigItem>();

    /**
     * Whether the cache has been read since the class was loaded.
     */
    private static boolean cacheLoaded;

    /**
     * Modification time of the metadata record when the cache was read; {@code null} if there
     * was no record.
     */
    private static Timestamp cacheModificationTime;

    // Must stay after the fields above: the sources call back into this class while it loads.
    static {
        for (ConfigSource source : ServiceLoader.load(ConfigSource.class)) {
            source.addConfigItems();
        }
    }

    private ConfigService() {
    }

    /**
     * Adds a group, after the groups added so far.
     *
     * @param id the group's id
     * @return the new group, to add items to
     */
    public static ConfigGroup addGroup(String id) {
        synchronized (groups) {
            ConfigGroup group = new ConfigGroup(id, groups.size());
            groups.add(group);
            return group;
        }
    }

    /**
     * @param id an item's id
     * @return the item with this id
     * @throws FlxException no source added an item with this id
     */
    public static ConfigItem findItem(String id) throws FlxException {
        ConfigItem item;
        synchronized (items) {
            item = items.get(id);
        }
        if (item == null) {
            throw new FlxException(UNKNOWN_ITEM, id);
        }
        return item;
    }

    /**
     * @return all groups, in the order they were added
     */
    public static List<ConfigGroup> getGroups() {
        return Collections.unmodifiableList(groups);
    }

    /**
     * @return all items of all groups, in the order they were added
     */
    public static List<ConfigItem> getItems() {
        synchronized (items) {
            return new ArrayList<ConfigItem>(items.values());
        }
    }

    /**
     * @param set a configuration set
     * @return the set's name
     */
    public static String getSetName(ConfigSet set) {
        return set.getName();
    }

    /**
     * Drops the cached configuration and reads it again through the provider's DAOs: the
     * service-wide set and the metadata record's modification time.
     *
     * @param provider the provider whose DAOs to read with
     * @throws FlxException the database could not be read
     */
    public static synchronized void clearCache(Factory.Provider provider) throws FlxException {
        readCache(provider, provider.getConfigMetaDao().get());
    }

    /**
     * Reads the configuration again, as {@link #clearCache(Factory.Provider)} does, if it has not
     * been read yet or if the metadata record's modification time is no longer the one seen at
     * the last read, that is when the configuration in the database has changed since.
     *
     * @param provider the provider whose DAOs to read with
     * @throws FlxException the database could not be read
     */
    public static synchronized void clearCacheIfStale(Factory.Provider provider) throws FlxException {
        ConfigMeta meta = provider.getConfigMetaDao().get();
        if (!cacheLoaded || !Objects.equals(modificationTime(meta), cacheModificationTime)) {
            readCache(provider, meta);
        }
    }

    private static void readCache(Factory.Provider provider, ConfigMeta meta) throws FlxException {
        defaultSet = provider.getConfigSetDao().getByName(SERVICE_SCOPE);
        cacheModificationTime = modificationTime(meta);
        cacheLoaded = true;
    }

    private static Timestamp modificationTime(ConfigMeta meta) {
        return meta == null ? null : meta.getModificationTime();
    }

    private static void addItem(ConfigItem item) {
        synchronized (items) {
            items.put(item.getId(), item);
        }
    }

    /**
     * Adds its groups and items to the service when the service is loaded. Implementations are
     * found by {@link ServiceLoader} and need a public constructor without arguments.
     */
    public interface ConfigSource {

        /**
         * Adds the source's groups and items, through {@link ConfigService#addGroup(String)}.
         */
        void addConfigItems();
    }

    /**
     * What groups and items have in common: an id, and the resource keys of a name and a
     * description made from it.
     */
    public abstract static class ConfigNode {

        private final String id;

        ConfigNode(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * @return the resource key of the node's name: its id followed by {@code .name}
         */
        public String getName() {
            return id + NAME_SUFFIX;
        }

        /**
         * @return the resource key of the node's description: its id followed by
         *         {@code .description}
         */
        public String getDescription() {
            return id + DESCRIPTION_SUFFIX;
        }
    }

    /**
     * A group of items, shown together.
     * <p>
     * Each add method takes the new item's id, optionally followed by its default value.
     */
    public static class ConfigGroup extends ConfigNode {

        private final int order;

        private final List<ConfigItem> groupItems = new CopyOnWriteArrayList<ConfigItem>();

        ConfigGroup(String id, int order) {
            super(id);
            this.order = order;
        }

        /**
         * @return the group's place among the groups, counted from 0 in the order they were added
         */
        public int getOrder() {
            return order;
        }

        /**
         * @return the group's items, in the order they were added
         */
        public List<ConfigItem> getItems() {
            return Collections.unmodifiableList(groupItems);
        }

        public ConfigItem addBoolean(String... idAndDefault) {
            return add(ConfigItem.Type.BOOLEAN, idAndDefault);
        }

        public ConfigItem addDuration(String... idAndDefault) {
            return add(ConfigItem.Type.DURATION, idAndDefault);
        }

        public ConfigItem addUnsigned(String... idAndDefault) {
            return add(ConfigItem.Type.UNSIGNED, idAndDefault);
        }

        public ConfigItem addInteger(String... idAndDefault) {
            return add(ConfigItem.Type.INTEGER, idAndDefault);
        }

        public ConfigItem addString(String... idAndDefault) {
            return add(ConfigItem.Type.STRING, idAndDefault);
        }

        /**
         * Adds an item whose value is one of an enum's constants.
         *
         * @param id the item's id
         * @param defaultValue the default value, or {@code null} for none
         * @param values the allowed values
         * @return the new item
         */
        public ConfigItem addEnum(String id, String defaultValue, Enum<?>[] values) {
            ConfigEnum[] enumValues = new ConfigEnum[values.length];
            for (int i = 0; i < values.length; i++) {
                enumValues[i] = new ConfigEnum(values[i], id + '.' + values[i].name());
            }
            return add(new ConfigItem(id, ConfigItem.Type.ENUM, defaultValue, enumValues));
        }

        private ConfigItem add(ConfigItem.Type type, String[] idAndDefault) {
            String defaultValue = idAndDefault.length > 1 ? idAndDefault[1] : null;
            return add(new ConfigItem(idAndDefault[0], type, defaultValue, null));
        }

        private ConfigItem add(ConfigItem item) {
            groupItems.add(item);
            addItem(item);
            return item;
        }
    }

    /**
     * A setting: its type, its default value, the allowed values of an enum item, and the
     * validator and listeners set on it.
     * <p>
     * The add methods declare no item hidden, required or multi-valued and no bounds beyond the
     * one the type implies (an unsigned item's minimum of 0).
     */
    public static class ConfigItem extends ConfigNode {

        /**
         * The kind of value an item holds.
         */
        public enum Type {
            BOOLEAN,
            DURATION,
            UNSIGNED,
            INTEGER,
            STRING,
            ENUM
        }

        private final Type type;

        private final String defaultValue;

        private final ConfigEnum[] enumValues;

        private volatile Validator<?> validator;

        private final List<Listener<?>> listeners = new CopyOnWriteArrayList<Listener<?>>();

        ConfigItem(String id, Type type, String defaultValue, ConfigEnum[] enumValues) {
            super(id);
            this.type = type;
            this.defaultValue = defaultValue;
            this.enumValues = enumValues;
        }

        public Type getType() {
            return type;
        }

        /**
         * @return the allowed values of an enum item, or {@code null} for any other item
         */
        public ConfigEnum[] getEnumValues() {
            return enumValues == null ? null : enumValues.clone();
        }

        /**
         * @return the default value, or {@code null} if the item was added without one
         */
        public String getDefaultValue() {
            return defaultValue;
        }

        /**
         * @return 0 for an unsigned item, {@code null} (no bound) for any other
         */
        public Object getMinimumValue() {
            return type == Type.UNSIGNED ? Integer.valueOf(0) : null;
        }

        /**
         * @return {@code null}: no item has an upper bound
         */
        public Object getMaximumValue() {
            return null;
        }

        public boolean isHidden() {
            return false;
        }

        public boolean isRequired() {
            return false;
        }

        public boolean isMultiValued() {
            return false;
        }

        /**
         * Sets the validator that may refuse the item's new values, in place of any set before.
         *
         * @param validator the validator
         * @return this item
         */
        public ConfigItem setValidator(Validator<?> validator) {
            this.validator = validator;
            return this;
        }

        /**
         * Has the item's validator, where one is set, check the item's new values in a set.
         *
         * @param provider the provider in use
         * @param set the set the values are for
         * @param values the new values
         * @throws FlxException the validator refuses the values
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public void validate(Factory.Provider provider, ConfigSet set, List<Object> values) throws FlxException {
            Validator current = validator;
            if (current != null) {
                current.validate(provider, set, this, values);
            }
        }

        /**
         * Adds a listener to tell of the item's changes.
         *
         * @param listener the listener
         * @return this item
         */
        public ConfigItem addListener(Listener<?> listener) {
            listeners.add(listener);
            return this;
        }
    }

    /**
     * One allowed value of an enum item, with the resource key of its text: the item's id, a dot
     * and the constant's name.
     */
    public static class ConfigEnum {

        private final Enum<?> value;

        private final String key;

        ConfigEnum(Enum<?> value, String key) {
            this.value = value;
            this.key = key;
        }

        public Enum<?> getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }

        /**
         * @return {@code false}: every constant of the enum is offered
         */
        public boolean isHidden() {
            return false;
        }
    }

    /**
     * Told when an item's values in a configuration set have changed.
     *
     * @param <P> the provider type the listener works with
     */
    public abstract static class Listener<P extends Factory.Provider> {

        /**
         * @param provider the provider in use
         * @param set the set whose values changed
         * @param item the item that changed
         * @param values the item's new values
         * @throws FlxException the listener could not act on the change
         */
        public abstract void onConfigItemChanged(P provider, ConfigSet set, ConfigItem item, List<Object> values)
                throws FlxException;
    }

    /**
     * Checks an item's new values in a configuration set before they are stored, and refuses
     * them by throwing.
     *
     * @param <P> the provider type the validator works with
     */
    public abstract static class Validator<P extends Factory.Provider> {

        /**
         * @param provider the provider in use
         * @param set the set the values are for
         * @param item the item the values are for
         * @param values the new values
         * @throws FlxException the values are refused
         */
        public abstract void validate(P provider, ConfigSet set, ConfigItem item, List<Object> values)
                throws FlxException;
    }
}
