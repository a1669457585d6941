package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

/**
 * Sprite that can draw rendered text using OpenGL ES
 */
public class SpriteTextOpenGLImpl extends SpriteOpenGLImpl {

    /**
     * SpriteTextOpenGLImpl object constructor
     *
     * @param context The context for which the sprite is being loaded
     * @param identifier Unique identifier for the sprite, used by consumer to make calls to the sprite via the sprite manager
     * @throws IllegalArgumentException
     */
    public SpriteTextOpenGLImpl(Context context, String identifier, String text, Point size, Paint.Align alignment, Typeface typeFace, float fontSize, int textColour, int backgroundColour) throws IllegalArgumentException {
        super(context);

        // Set identifier
        if(identifier == null || identifier.isEmpty()) {
            throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        }
        this.identifier = identifier;

        if(text == null || text.isEmpty() == true) {
            throw new IllegalArgumentException("Invalid text specified for Sprite");
        }

        if(fontSize <= 0.0f) {
            throw new IllegalArgumentException("Invalid font size specified for Sprite");
        }

        // This rejects the size when either dimension is non-positive.
        if(size.x <= 0 || size.y <= 0){
            throw new IllegalArgumentException("Invalid text dimensions specified for Sprite");
        }

        // Set initial alpha
        alphaMultiplier = 1.0f;

        // The order matters: the super(context) constructor made no GL objects, so the buffers,
        // shader and texture are all built here.
        setupVertexBuffer();
        setupIndexBuffer();
        setupShaderWithId(identifier);
        setupTextureText(identifier, text, size, alignment, typeFace, fontSize, textColour, backgroundColour);
    }

    /**
     * Set up the texture from rendered text to use for rendering the sprite
     *
     * @param identifier Unique identifier to identify the sprite
     */
    private void setupTextureText(String identifier, String text, Point size, Paint.Align alignment, Typeface typeFace, float fontSize, int textColour, int backgroundColour)
    {
        // See if a texture already exists
        Texture spriteTexture = TextureManager.getInstance().textureForKey(identifier);

        // Create the texture if it doesn't exist
        if(spriteTexture == null)
        {

            // The texture is cached under the identifier, so a later sprite with the same
            // identifier shows this text even if its own text is different.
            spriteTexture = new TextureTextOpenGLImpl(identifier, text, size, alignment, typeFace, fontSize, textColour, backgroundColour);
            TextureManager.getInstance().addTextureForKey(spriteTexture, identifier);
        }

        texture = spriteTexture;
    }
}
