/*
 * STAND-IN for Restlet's org.restlet.engine.Engine: the process-wide registry of converters and
 * client connectors. ClientResource uses the first registered client connector.
 */
package org.restlet.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Client;

public class Engine {
    private static final Engine INSTANCE = new Engine();

    private final List<Object> registeredConverters = new CopyOnWriteArrayList<Object>();
    private final List<ConnectorHelper<Client>> registeredClients = new CopyOnWriteArrayList<ConnectorHelper<Client>>();

    public static Engine getInstance() {
        return INSTANCE;
    }

    public List<Object> getRegisteredConverters() {
        return registeredConverters;
    }

    public List<ConnectorHelper<Client>> getRegisteredClients() {
        return registeredClients;
    }
}
