/*
 * STAND-IN for Restlet's org.restlet.ext.httpclient.HttpClientHelper: the HTTP client connector,
 * here a plain HttpURLConnection GET.
 */
package org.restlet.ext.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.restlet.Client;
import org.restlet.data.Status;
import org.restlet.engine.ConnectorHelper;
import org.restlet.engine.header.Header;
import org.restlet.resource.ResourceException;

public class HttpClientHelper extends ConnectorHelper<Client> {

    /**
     * Ignores the client and lists only HTTP, whereas Restlet's helper hands the client to its
     * superclass and lists HTTPS too.
     */
    public HttpClientHelper(Client client) {
        getProtocols().add("HTTP");
    }

    /** GETs the URI with the headers; returns the body of a 2xx answer, else throws with the status. */
    public String get(String uri, List<Header> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (headers != null) {
                for (Header header : headers) {
                    connection.setRequestProperty(header.getName(), header.getValue());
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new ResourceException(code, connection.getResponseMessage(), null);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            throw new ResourceException(Status.CONNECTOR_ERROR_CONNECTION, "Connection failed: " + e, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
