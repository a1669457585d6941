/*
 * STAND-IN for Restlet's org.restlet.resource.ClientResource: a URI that is set, and that segments and query
 * parameters are added to, and a GET of it through the registered HTTP client connector, with the
 * headers of the request attribute "org.restlet.http.headers". It makes no retries of its own.
 */
package org.restlet.resource;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.restlet.Client;
import org.restlet.data.Status;
import org.restlet.engine.ConnectorHelper;
import org.restlet.engine.Engine;
import org.restlet.engine.header.Header;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;

public class ClientResource {
    private final StringBuilder path;
    private final StringBuilder query = new StringBuilder();
    private final Map<String, Object> requestAttributes = new ConcurrentHashMap<String, Object>();

    public ClientResource(String uri) {
        this.path = new StringBuilder(uri);
    }

    public void setReference(String uri) {
        path.setLength(0);
        path.append(uri);
        query.setLength(0);
    }

    public void addSegment(String segment) {
        if (path.length() == 0 || path.charAt(path.length() - 1) != '/') {
            path.append('/');
        }
        path.append(segment);
    }

    public void addQueryParameter(String name, String value) {
        query.append(query.length() == 0 ? '?' : '&').append(encode(name)).append('=').append(encode(value));
    }

    public Map<String, Object> getRequestAttributes() {
        return requestAttributes;
    }

    /**
     * Fixed at 0, like the delay below, whereas Restlet's ClientResource defaults to 2 retry
     * attempts 2000 ms apart.
     */
    public int getRetryAttempts() {
        return 0;
    }

    public long getRetryDelay() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> resultClass) throws ResourceException {
        String body = client().get(path.toString() + query, (List<Header>) requestAttributes.get("org.restlet.http.headers"));
        if (resultClass == String.class) {
            return (T) body;
        }
        if (body.isEmpty()) {
            return null;
        }
        try {
            return new JacksonConverter().toObject(body, resultClass);
        } catch (IOException e) {
            throw new ResourceException(Status.CONNECTOR_ERROR_CONNECTION, "Conversion failed: " + e, e);
        }
    }

    private static HttpClientHelper client() {
        for (ConnectorHelper<Client> helper : Engine.getInstance().getRegisteredClients()) {
            if (helper instanceof HttpClientHelper) {
                return (HttpClientHelper) helper;
            }
        }
        return new HttpClientHelper(null);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
