/*
 * STAND-IN for Restlet's org.restlet.ext.jackson.JacksonConverter: binds a JSON body to a class
 * with Jackson 1's ObjectMapper.
 */
package org.restlet.ext.jackson;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class JacksonConverter {
    private final ObjectMapper mapper = new ObjectMapper();

    public <T> T toObject(String json, Class<T> target) throws IOException {
        return mapper.readValue(json, target);
    }
}
