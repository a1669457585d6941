/*
 * STAND-IN for Restlet's org.restlet.util.Series, for headers only: an ordered list in which
 * set() replaces the entry of the same name (ignoring case) or adds one.
 */
package org.restlet.util;

import java.util.ArrayList;

import org.restlet.engine.header.Header;

public class Series<T extends Header> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Ignores entryClass, which Restlet instantiates entries from.
     */
    public Series(Class<T> entryClass) {
    }

    @SuppressWarnings("unchecked")
    public T set(String name, String value) {
        T entry = (T) new Header(name, value);
        for (int i = 0; i < size(); i++) {
            if (get(i).getName().equalsIgnoreCase(name)) {
                return set(i, entry);
            }
        }
        add(entry);
        return null;
    }
}
