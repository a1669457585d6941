/*
 * STAND-IN for Restlet's org.restlet.resource.ResourceException: an unchecked failure carrying
 * the status of the request.
 */
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final Status status;

    public ResourceException(int code, String message, Throwable cause) {
        super(message + " (" + code + ")", cause);
        this.status = new Status(code);
    }

    public Status getStatus() {
        return status;
    }
}
