package com.tellenix.glservice.db;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Iterator over the direct children of a context name
 *
 * @param <T> target type (Binding or NameClassPair)
 */
abstract class af<T> implements NamingEnumeration<T> {
    
    private final Iterator<T> iterator;
    
    af(ae naming, String base) throws NamingException {
        base = base.isEmpty() || base.endsWith(prefix) ? base : base + prefix;
        Map<String, T> result = new HashMap<>();
        String oid = naming.a + base;
        for (String key : naming.b.keySet()) {
            if (key.startsWith(oid)) {
                // keep only the first path segment below the base name
                String child = key.substring(oid.length());
                int idx = child.indexOf('/');
                if (idx != -1) {
                    child = child.substring(0, idx);
                }
                if (!result.containsKey(child)) {
                    try {
                        result.put(child, wrap(child, naming.lookup(base + child)));
                    } catch (NameNotFoundException e) {
                        // names that cannot be looked up are skipped
                    }
                }
            }
        }
        if (result.size() == 0) {
            throw new NamingException("" + naming.a + base + "");
        }
        this.iterator = result.values().iterator();
    }
    
    /**
     * Wrap the object and add the name
     *
     * @param name name relative to the base
     * @param o the bound object
     * @return the wrapped entry
     */
    protected abstract T wrap(String name, Object o);
    
    @Override
    public boolean hasMore() {
        return iterator.hasNext();
    }
    
    @Override
    public T next() {
        return iterator.next();
    }
    
    @Override
    public boolean hasMoreElements() {
        return iterator.hasNext();
    }
    
    @Override
    public T nextElement() {
        return iterator.next();
    }
    
    @Override
    public void close() {
    }

    private final static String prefix = "";
}
