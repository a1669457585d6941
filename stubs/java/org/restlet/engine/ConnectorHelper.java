/*
 * STAND-IN for Restlet's org.restlet.engine.ConnectorHelper: a connector and the protocols it
 * speaks.
 */
package org.restlet.engine;

import java.util.ArrayList;
import java.util.List;

public abstract class ConnectorHelper<T> {
    private final List<String> protocols = new ArrayList<String>();

    public List<String> getProtocols() {
        return protocols;
    }
}
