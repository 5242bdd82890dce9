package com.tellenix.glservice;

/**
 * The head of a rule script as it is parsed: the name the model is declared under.
 */
class RuleBody extends ConfigElement {

    private final String rules;

    RuleBody(String rules) {
        this.rules = rules;
    }

    /**
     * @return the model name; empty when the script declares none
     */
    String getRules() {
        return rules;
    }
}
