/*
 * Turns each direct child found by the base constructor into a Binding holding its relative name
 * and bound object.
 */
package com.tellenix.glservice.db;

import javax.naming.Binding;
import javax.naming.NamingException;

/**
 * Iterator over the javax.naming.Binding objects
 */
final class ag extends af<Binding> {
    
    ag(ae naming, String base) throws NamingException {
        super(naming, base);
    }
    
    @Override
    protected Binding wrap(String name, Object o) {
        return new Binding(name, o);
    }
}
