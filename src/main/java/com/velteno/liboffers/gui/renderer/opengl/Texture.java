package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;

import static android.opengl.GLES20.GL_ACTIVE_TEXTURE;
import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;

/**
 * Texture that can be used by OpenGL ES
 *
 */
public class Texture {

    // Log tag
    private static final String LOG_TAG = "OffersTexture";

    /// ID of texture
    private int _texture;

    /// Width of texture
    private int _width;

    /// Height of texture
    private int _height;

    /// Texture format
    private int _format;

    // Pixel data copied from the source image
    private ByteBuffer spriteData;

    // Flag to choose background creation of textures in the Texture constructor
    protected static boolean multiThreadingEnabled = false;

    // Flag to indicate if the texture is ready for use
    private boolean isReady;

    // Flag to enable texture log messages
    private static final boolean ENABLE_TEXTURE_LOG = false;

    // Protected (must be subclassed) default constructor
    protected Texture() {
        // Subclasses must set isReady themselves; until they do, use() binds nothing and
        // shutdown() deletes nothing.
        isReady = false;
    }

    /**
     * Texture object constructor
     *
     * @param imageData Bitmap image data to create the texture with
     * @param recycle Whether the image data should be recycled after the texture has been created from it
     * @throws IllegalArgumentException
     */
    public Texture(android.graphics.Bitmap imageData, boolean recycle) throws IllegalArgumentException {

        // Make sure we have valid image data
        if(imageData == null) {
            throw new IllegalArgumentException("Tried to create texture with invalid image data");
        }

        isReady = false;

        // Stash the texture data in a dictionary for the texture creation methods
        HashMap<String,Object> data = new HashMap<String,Object>(2);
        data.put("image", imageData);
        data.put("recycle", Boolean.valueOf(recycle));

        // If multiThreadingEnabled is true, the work goes through
        // createTextureInBackgroundWithDictionary, which subclasses may override; the default
        // still creates the texture on the calling thread.
        createTextureWithDictionary(data, multiThreadingEnabled);
    }

    public void shutdown() {
        destroyTexture();
    }

    public void use() {

        // Bind our texture to the active texture ID so that it can be used by the shader for texturing
        if(isReady == true) {

            // Set the active texture
            IntBuffer currentActiveTexture = IntBuffer.allocate(1);
            // Querying first avoids a glActiveTexture call when unit 0 is already active; the
            // texture is always bound on unit 0.
            GLES20.glGetIntegerv(GL_ACTIVE_TEXTURE, currentActiveTexture);
            if(currentActiveTexture.get(0) != GL_TEXTURE0) {
                GLES20.glActiveTexture(GL_TEXTURE0);
            }

            // Bind our texture id to the currently active texture
            GLES20.glBindTexture(GL_TEXTURE_2D, _texture);
        }
    }

    /**
     * Internal method to create texture, either directly or via the background creation method
     *
     * @param data Dictionary containing the image data to create the texture with and whether or not to recycle the data
     * @param inBackground Flag to indicate whether the background creation method should be used
     */
    protected void createTextureWithDictionary(HashMap<String,Object> data, boolean inBackground) {

        if(inBackground == true) {

            // create background task
            createTextureInBackgroundWithDictionary(data);

        } else {
            createTextureWithDictionary(data);
        }
    }

    /**
     * Internal method for background creation, subclasses may override it
     *
     * @param data Dictionary containing the image data to create the texture with
     */
    protected void createTextureInBackgroundWithDictionary(HashMap<String,Object> data) {

        // Default creates the texture in the calling thread
        createTextureWithDictionary(data);
    }

    /**
     * Internal method to create a texture with the dictionary of values passed in
     * NOTE: Data dictionary uses generic objects (some of which are only valid in certain situations)
     *
     */
    private void createTextureWithDictionary(HashMap<String, Object> data) {

        OffersLog.d(LOG_TAG, "Creating texture in the background", ENABLE_TEXTURE_LOG);

        // retrieve image data
        Bitmap imageData = (Bitmap)data.get("image");
        if((imageData == null) || (imageData.isRecycled() == true)) {
            // A recycled bitmap has no pixels to copy, so the texture is never created from one; a
            // bitmap recycled by an earlier texture that shares it ends up here.
            throw new IllegalStateException("Invalid image data for texture creation");
        }

        // Create texture
        _texture = createTextureWithImage(imageData);
        OffersLog.d(LOG_TAG, "Created texture with Id: " + _texture, ENABLE_TEXTURE_LOG);

        // recycle bitmap
        if(data.containsKey("recycle") == true) {
            boolean recycle = (Boolean)data.get("recycle");
            if(recycle == true) {
                OffersLog.d(LOG_TAG, "Recycling image data", ENABLE_TEXTURE_LOG);
                imageData.recycle();
            }
        }

        // This is set only after a successful upload, so use() and destroyTexture() ignore a
        // texture whose creation threw.
        isReady = true;
    }

    /**
     * Create opengl texture with the image data specified
     */
    private int createTextureWithImage(Bitmap imageData) {

        // Make sure we have data associated with the image
        Bitmap.Config bmpConfig = imageData.getConfig();
        if(bmpConfig != Bitmap.Config.ARGB_8888) {
            // Only ARGB_8888 is accepted, so that each pixel is 4 bytes and the buffer size
            // computed below is exact; a null config throws a NullPointerException here instead.
            throw new IllegalStateException("Invalid bitmap image format (" + bmpConfig.toString() +") when trying to create texture");
        }

        // Set width, height, format etc...
        _width = imageData.getWidth();
        _height = imageData.getHeight();
        _format = GL_RGBA;

        // Get bitmap data for the image
        int bitsPerPixel = 32;  // ARGB_8888
        int bitsPerComponent = 8; // eg. R, G, B or A
        int componentCount = (bitsPerPixel / bitsPerComponent);
        int componentFormat = GL_UNSIGNED_BYTE;
        // For example, a 64x32 bitmap needs 64 * 32 * 4 = 8192 bytes.
        int imagesize = (_width * _height * componentCount);
        spriteData = ByteBuffer.allocate(imagesize).order(ByteOrder.nativeOrder());
        imageData.copyPixelsToBuffer(spriteData);
        // The buffer is rewound to 0 because glTexImage2D reads from its current position, and the
        // copy leaves it at the end.
        spriteData.position(0);

        // prepare OpenGL texture and bind data
        IntBuffer texName = IntBuffer.allocate(1);
        GLES20.glGenTextures(1, texName);
        GLES20.glBindTexture(GL_TEXTURE_2D, texName.get(0));

        // set fixed parameters for texture
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        // CLAMP_TO_EDGE together with a non-mipmapped LINEAR min filter lets GLES2 sample textures
        // whose sizes are not powers of two.
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

        // upload bitmap data
        GLES20.glTexImage2D(GL_TEXTURE_2D, 0, _format, _width, _height, 0, _format, componentFormat, spriteData);

        return texName.get(0);
    }

    /**
     * Delete opengl texture
     */
    private void destroyTexture() {

        if(isReady == true) {

            OffersLog.d(LOG_TAG, "Deleting texture with Id: " + _texture, ENABLE_TEXTURE_LOG);

            IntBuffer texName = IntBuffer.allocate(1);
            texName.put(_texture).position(0);
            // isReady is not cleared here, so calling shutdown twice deletes the same id again.
            GLES20.glDeleteTextures(1, texName);
        }
    }
}
