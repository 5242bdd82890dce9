/*
 * Lists direct children as pairs of relative name and the class name of each bound object, without
 * handing out the object itself.
 */
package com.tellenix.glservice.db;

import javax.naming.NameClassPair;
import javax.naming.NamingException;

/**
 * Iterator over the javax.naming.NameClassPair objects
 */
final class ah extends af<NameClassPair> {
    
    ah(ae naming, String base) throws NamingException {
        super(naming, base);
    }
    
    @Override
    protected NameClassPair wrap(String name, Object o) {
        return new NameClassPair(name, o.getClass().getName());
    }
}
