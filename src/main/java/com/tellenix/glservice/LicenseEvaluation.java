package com.tellenix.glservice;

import java.util.ArrayList;
import java.util.List;

/**
 * What the rules of a model did with one host, for the licensing log: each rule that was
 * applied, by name and matcher id, with its action.
 */
final class LicenseEvaluation {

    private final String modelName;

    private final HostMatchCriteria host;

    private final List<String> entries = new ArrayList<>();

    private LicenseEvaluation(String modelName, HostMatchCriteria host) {
        this.modelName = modelName;
        this.host = host;
    }

    static LicenseEvaluation create(String modelName, HostMatchCriteria host) {
        return new LicenseEvaluation(modelName, host);
    }

    void grant(String name, String id) {
        add(RuleAction.ALLOW, name, id);
    }

    void deny(String name, String id) {
        add(RuleAction.DENY, name, id);
    }

    void queue(String name, String id) {
        add(RuleAction.QUEUE, name, id);
    }

    boolean hasEntries() {
        return !entries.isEmpty();
    }

    private void add(RuleAction action, String name, String id) {
        entries.add(action + " " + name + " " + id);
    }

    @Override
    public String toString() {
        return modelName + " " + host.getHostIds() + " " + entries;
    }
}
