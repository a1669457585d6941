package com.velteno.liboffers.gui.renderer.opengl;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * Singleton for managing texture objects
 *
 * Note: It will hold onto each created texture until it is removed or the manager is shutdown
 */
public class TextureManager {

    // class singleton instance
    private static TextureManager ourInstance = null;

    // Log tag
    private static final String LOG_TAG = "OffersTextureManager";

    // Flag to enable texture manager log messages
    private static final boolean ENABLE_TEXTUREMANAGER_LOG = false;

    // Store texture objects using the specified key
    private HashMap<String, Texture> textures = new HashMap<String, Texture>(2);

    /**
     * Method for getting the singleton instance
     *
     * @return TextureManager singleton from the class static instance
     */
    public static TextureManager getInstance()
    {
        // The lazy creation is not synchronized, so the first call must come from one thread, such
        // as the GL thread.
        if (ourInstance == null)
            ourInstance = new TextureManager();

        return ourInstance;
    }

    /**
     * Method for releasing the singleton instance
     */
    public static void releaseInstance()
    {
        if (ourInstance != null)
        {
            ourInstance.shutdown();
            // After this, getInstance builds a new, empty manager.
            ourInstance = null;
        }
    }

    // Private constructor to enforce singleton pattern
    private TextureManager() {}

    /**
     * Retrieve the texture for the specified key
     *
     * @param key to use for retrieving the texture
     * @return the texture for the specified key; null if texture with the specified key doesn't exist
     */
    public Texture textureForKey(String key) {

        if(key == null || key.length() == 0) {
            // Null and empty keys are rejected with an exception, not by returning null, so
            // callers need a non-empty sprite identifier.
            throw new IllegalArgumentException("Trying to retrieve texture from texture manager with invalid key");
        }

        // return null if key doesn't exist
        return textures.get(key);
    }

    /**
     * Add the texture to the texture manager using the key specified, if the key exists, then the texture with that key will be overwritten
     *
     * @param texture the texture to add
     * @param key for the texture
     */
    public void addTextureForKey(Texture texture, String key) {

        if(texture == null) {
            throw new IllegalArgumentException("Trying to add invalid texture to texture manager");
        }

        if(key == null || key.length() == 0) {
            throw new IllegalArgumentException("Trying to add texture with invalid key");
        }

        // add texture with key, replacing any existing texture for that key
        textures.put(key, texture);
    }

    /**
     * Remove the texture for the specified key
     *
     * @param key for the texture we want to remove
     */
    public void removeTextureForKey(String key) {

        if(key == null || key.length() == 0) {
            throw new IllegalArgumentException("Trying to add texture with invalid key");
        }

        // The removed texture is not shut down either; only removeAllTextures frees the GL
        // textures.
        textures.remove(key);
    }

    /**
     * Remove all the textures
     */
    public void removeAllTextures() {
        doRemoveAllTextures();
    }

    public void parseProperties(HashMap<String, String> properties) {
        // no properties to parse
    }

    /**
     * Shutdown and cleanup texture references
     */
    public void shutdown() {
        OffersLog.d(LOG_TAG, "TextureManager shutdown", ENABLE_TEXTUREMANAGER_LOG);
        removeAllTextures();
        // After this the manager is unusable, and any further call throws a NullPointerException;
        // releaseInstance also drops the instance itself.
        textures = null;
    }

    /**
     * Internal common method to remove all textures
     */
    private void doRemoveAllTextures() {

        for (Texture texture: textures.values()) {
            // Deleting GL textures needs the GL context that created them to be current on this
            // thread.
            texture.shutdown();
        }
        textures.clear();
    }
}
