package com.tellenix.glservice.events;

/**
 * Tells the {@link EventManager}'s subscribers that a configuration setting was changed.
 */
public class ConfigEvent {

    private final String name;

    public ConfigEvent(String name) {
        this.name = name;
    }

    /**
     * @return the name of the setting
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + name + ']';
    }
}
