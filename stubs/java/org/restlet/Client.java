/*
 * STAND-IN for Restlet's org.restlet.Client (Restlet is served by none of the package registries
 * reached here). Only what liboffers names: the client connector type.
 */
package org.restlet;

public class Client {
}
