package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import static android.opengl.GLES20.GL_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_ELEMENT_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_STATIC_DRAW;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TRIANGLE_STRIP;
import static android.opengl.GLES20.GL_UNSIGNED_SHORT;

/**
 * Sprite that can draw using OpenGL ES from a texture map
 */
public class SpriteOpenGLImpl implements Sprite
{
    // Log tag
    private static final String LOG_TAG = "OffersSprite";

    // Simple vertex shader
    private static final String simpleVertexShader =
        "attribute vec4 Position;" +
        "attribute vec4 SourceColor;" +
        "" +
        "varying vec4 DestinationColor;" +
        "" +
        "uniform mat4 Projection;" +
        "uniform mat4 Modelview;" +
        "uniform float alphaMultiplier;" +
        "" +
        "attribute vec2 TexCoordIn;" +
        "varying vec2 TexCoordOut;" +
        "" +
        "void main(void) {" +
        "   DestinationColor = SourceColor * alphaMultiplier;" +
        "   gl_Position = Projection * Position;" +
        "   TexCoordOut = TexCoordIn;" +
        "}";

    // Simple fragment shader
    private static final String simpleFragmentShader =
        "varying lowp vec4 DestinationColor; "  +
        "varying lowp vec2 TexCoordOut;" +
        "" +
        "uniform sampler2D Texture;" +
        "" +
        "void main(void) {" +
        "   gl_FragColor = DestinationColor * texture2D(Texture, TexCoordOut);"  +
        "}";

    // Max tex coord constant
    private static int TEX_COORD_MAX = 4;

    // Vertex coord component count
    private static final int VERTEX_COORD_COMPONENT_COUNT = 3;

    // Vertex colour component count
    private static final int VERTEX_COLOUR_COMPONENT_COUNT = 4;

    // Vertex UV coord component count
    private static final int VERTEX_UVCOORD_COMPONENT_COUNT = 2;

    // Vertex offset
    private static final int VERTEX_COORD_OFFSET = 0;

    // Vertex offset
    private static final int VERTEX_COLOUR_OFFSET = VERTEX_COORD_COMPONENT_COUNT;

    // Vertex offset
    private static final int VERTEX_UVCOORD_OFFSET = VERTEX_COORD_COMPONENT_COUNT + VERTEX_COLOUR_COMPONENT_COUNT;

    // Vertex component count
    private static final int VERTEX_COMPONENT_COUNT = VERTEX_COORD_COMPONENT_COUNT + VERTEX_COLOUR_COMPONENT_COUNT + VERTEX_UVCOORD_COMPONENT_COUNT;

    // Number of vertices to render
    private static final int VERTEX_COUNT = 4;

    // Float size in bytes
    private static final int FLOAT_SIZE_BYTES = 4;

    // Int size in bytes
    private static final int INT_SIZE_BYTES = 4;

    // Short size in bytes
    private static final int SHORT_SIZE_BYTES = 2;

    // Stride for each vertex
    private static final int VERTEX_SIZE_BYTES = VERTEX_COMPONENT_COUNT * FLOAT_SIZE_BYTES;

    // Quad vertices (position, colour, uv per vertex)
    private static final float[] Vertices = {
        1.0f, -1.0f, 0.0f,
        1.0f, 1.0f, 1.0f, 1.0f,
        1.0f, 1.0f,
        1.0f, 1.0f, 0.0f,
        1.0f, 1.0f, 1.0f, 1.0f,
        1.0f, 0.0f,
        -1.0f, 1.0f, 0.0f,
        1.0f, 1.0f, 1.0f, 1.0f,
        0.0f, 0.0f,
        -1.0f, -1.0f, 0.0f,
        1.0f, 1.0f, 1.0f, 1.0f,
        0.0f, 1.0f
    };

    // Number of indices to render
    private static final int INDEX_COUNT = 4;

    // Quad indices (fixed) for use with a triangle strip
    private static final short[] Indices = {
       1, 0, 2, 3,
    };

    // Flag to enable sprite log messages
    private static final boolean ENABLE_SPRITE_LOG = false;

    // Flag to enable the new draw code
    private static final boolean USE_NEW_DRAW_CODE = false;

    // The context for which the sprite is being drawn
    private Context context;

    // Shader program
    private ShaderProgram shaderProgram;

    // Texture to draw as the sprite
    protected Texture texture;

    // Id to identify the sprite
    protected String identifier;

    // Alpha to apply when drawing the sprite
    protected float alphaMultiplier;

    // Matrix to apply when drawing the sprite
    private float[] matrix = new float[16];

    // Vertex buffer
    private IntBuffer _vertexBuffer;

    // Index buffer
    private IntBuffer _indexBuffer;

    // Vertices for use with the vertex buffer
    private FloatBuffer vertices;

    // Indices for use with the index buffer
    private ShortBuffer indices;


    // Image source filename, only set if sprite created from filename
    private String sourceImageFileName;

    /**
     * SpriteOpenGLImpl object constructor
     *
     * @param context The context for which the sprite is being loaded
     * @throws IllegalArgumentException
     */
    public SpriteOpenGLImpl(Context context) throws IllegalArgumentException {

        // Set context
        if(context == null) {
            throw new IllegalArgumentException("Invalid context specified for Sprite");
        }
        // This constructor leaves identifier, texture, alphaMultiplier and the GL buffers unset; a
        // subclass must set them and call the setup methods before drawWithProjectionMatrix, or
        // the buffer lookups there throw a NullPointerException.
        this.context = context;

        // Set matrix to identity
        Matrix.setIdentityM(matrix, 0);

        // Set up order of vertices (for use with vertex buffer)
        vertices = ByteBuffer.allocateDirect(Vertices.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinding to 0 matters: the upload in setupVertexBuffer reads from the buffer's current
        // position, so without it glBufferData would read past the data just written.
        vertices.put(Vertices).position(0);

        // Set up order of indices (for use with index buffer)
        indices = ByteBuffer.allocateDirect(Indices.length * SHORT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asShortBuffer();
        // Same reason as for the vertices: the position must be back at 0 before the indices are
        // copied into the GL buffer.
        indices.put(Indices).position(0);
    }

    /**
     * SpriteOpenGLImpl object constructor
     *
     * @param context The context for which the sprite is being loaded
     * @param identifier Unique identifier for the sprite, used by consumer to make calls to the sprite via the sprite manager
     * @param imageFile Name of the image file which contains the image data for the sprite
     * @throws IllegalArgumentException
     */
    public SpriteOpenGLImpl(Context context, String identifier, String imageFile) throws IllegalArgumentException {

        // Set context
        if(context == null) {
            throw new IllegalArgumentException("Invalid context specified for Sprite");
        }
        this.context = context;

        // Set identifier
        if(identifier == null || identifier.length() == 0) {
            throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        }
        this.identifier = identifier;

        // Set image file
        if(imageFile == null || imageFile.length() == 0) {
            throw new IllegalArgumentException("Invalid image file specified for Sprite");
        }
        // The stored file name is what lets recreate() with no arguments rebuild the texture after
        // the GL objects have been lost.
        sourceImageFileName = imageFile;

        // Set initial alpha 
        alphaMultiplier = 1.0f;

        // Set matrix to identity
        Matrix.setIdentityM(matrix, 0);

        // Set up order of vertices (for use with vertex buffer)
        vertices = ByteBuffer.allocateDirect(Vertices.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The vertex data is copied into a direct buffer in native byte order, since GL reads this
        // memory directly, and then rewound for the upload.
        vertices.put(Vertices).position(0);

        // Set up order of indices (for use with index buffer)
        indices = ByteBuffer.allocateDirect(Indices.length * SHORT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asShortBuffer();
        indices.put(Indices).position(0);

        // Create assets for opengl
        createOpenGLAssets(null, false);
    }

    /**
     * SpriteOpenGLImpl object constructor
     *
     * @param context The context for which the sprite is being loaded
     * @param identifier Unique identifier for the sprite, used by consumer to make calls to the sprite via the sprite manager
     * @param imageData Bitmap image data to create the sprite with
     * @param recycleBitmap Whether or not to recycle the bitmap after the sprite has been created from it
     * @throws IllegalArgumentException
     */
    public SpriteOpenGLImpl(Context context, String identifier, Bitmap imageData, boolean recycleBitmap) throws IllegalArgumentException {

        // Set context
        if(context == null) {
            throw new IllegalArgumentException("Invalid context specified for Sprite");
        }
        this.context = context;

        // Set identifier
        if(identifier == null || identifier.length() == 0) {
            throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        }
        this.identifier = identifier;

        // Make sure we have valid image data
        if(imageData == null) {
            throw new IllegalArgumentException("Trying to create sprite with invalid image data");
        }

        // Set initial alpha
        alphaMultiplier = 1.0f;

        // Set matrix to identity
        Matrix.setIdentityM(matrix, 0);

        // Set up order of vertices (for use with vertex buffer)
        vertices = ByteBuffer.allocateDirect(Vertices.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The bitmap is not stored; recreate() with no arguments on a sprite built this way finds
        // no file name and only logs a warning.
        vertices.put(Vertices).position(0);

        // Set up order of indices (for use with index buffer)
        indices = ByteBuffer.allocateDirect(Indices.length * SHORT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asShortBuffer();
        indices.put(Indices).position(0);

        // Create assets for opengl
        createOpenGLAssets(imageData, recycleBitmap);
    }

    /**
     * Recreate the opengl specific assets/objects associated with the sprite using the stored image filename
     */
    public void recreate() {

        // Re-create assets for opengl
        createOpenGLAssets(null, false);
    }

    /**
     * Recreate the opengl specific assets/objects associated with the sprite using the imageData specified
     *
     * @param imageData Bitmap image data to create the sprite with
     * @param recycleBitmap Whether or not to recycle the bitmap after the sprite has been created from it
     */
    public void recreate(Bitmap imageData, boolean recycleBitmap) {

        // Re-create assets for opengl
        createOpenGLAssets(imageData, recycleBitmap);
    }

    // Get the id associated with the sprite
    public String getIdentifier() {
        // This is the key under which the shader and texture are shared through the managers, so
        // sprites with equal identifiers draw with the same texture.
        return identifier;
    }

    // Shutdown the sprite
    public void shutdown() {
        // Only the vertex and index buffers are deleted; the texture and shader stay owned by
        // their managers under this identifier.
        deleteBuffers();
    }

    // Set the position of the sprite
    public void setPosition(PointF position) {
    }

    // Set the frame (size and position) of the sprite
    public void setFrame(RectF frame) {
    }

    // Set the sprite matrix (determines how to draw the sprite) [16 element array]
    public void setMatrix(float[] matrix) {

        // Set matrix
        for(int idx=0; idx < 16; idx++) {
            // Copies, rather than keeping the caller's array, so later changes to that array have
            // no effect; the argument must have at least 16 elements.
            this.matrix[idx] = matrix[idx];
        }
    }

    // Update the alpha of the sprite
    public void updateAlpha(float alpha) {

        // Set alpha to be used for rendering the sprite
        alphaMultiplier = alpha;
    }

    // Set the scale of the sprite
    public void setScale(float scaleX, float scaleY) {
        // not supported by Offers
    }

    // Set the width of the sprite
    public void setWidth(int width) {
        // not supported by Offers
    }

    // Set the height of the sprite
    public void setHeight(int height) {
        // not supported by Offers
    }

    // Set the rotation of the sprite
    public void setRotation(PointF rotation) {
        // not supported by Offers
    }

    // Draw the sprite with a projection matrix
    public void drawWithProjectionMatrix(float[] projectionMatrix) {

        // Push debug group marker for this group of instructions
        OpenGLExtensions.pushGroupMarker("Offers Render - Sprite");

        // bind arrays for sprite
        GLES20.glBindBuffer(GL_ARRAY_BUFFER, _vertexBuffer.get(0));
        GLES20.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, _indexBuffer.get(0));

        // use sprite shader program
        shaderProgram.use();

        // set up mvp matrix for the sprite
        float[] MVPMatrix = new float[16];
        // The sprite matrix is applied first and the projection second, as in projection * matrix;
        // the vertex shader then uses this product as its "Projection" uniform and ignores
        // "Modelview".
        Matrix.multiplyMM(MVPMatrix, 0, projectionMatrix, 0, matrix, 0);
        shaderProgram.setUniformForModelViewProjectionMatrix(MVPMatrix);

        // set the alpha to the sprite manager provided value
        shaderProgram.setUniformForAlphaMultiplier(alphaMultiplier);

        // Each vertex is 9 floats (36 bytes): position at byte 0, colour at byte 12, UV at byte
        // 28. These are byte offsets into the bound GL array buffer, not into the Java array.
        int offset = VERTEX_COORD_OFFSET;
        GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal(), VERTEX_COORD_COMPONENT_COUNT, GL_FLOAT, false, VERTEX_SIZE_BYTES, offset);
        GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal());

        // 3 position floats * 4 bytes = 12, so the colour attribute starts at byte 12.
        offset += VERTEX_COORD_COMPONENT_COUNT * FLOAT_SIZE_BYTES;
        GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal(), VERTEX_COLOUR_COMPONENT_COUNT, GL_FLOAT, false, VERTEX_SIZE_BYTES, offset);
        GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal());

        // 12 + 4 colour floats * 4 bytes = 28, so the UV attribute starts at byte 28.
        offset += VERTEX_COLOUR_COMPONENT_COUNT * FLOAT_SIZE_BYTES;
        GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal(), VERTEX_UVCOORD_COMPONENT_COUNT, GL_FLOAT, false, VERTEX_SIZE_BYTES, offset);
        GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal());

        // set active texture
        if (texture != null) {
            texture.use();
        } else {
            // Binding texture 0 when no texture loaded keeps a texture left bound by earlier
            // drawing from being sampled for this sprite.
            GLES20.glBindTexture(GL_TEXTURE_2D, 0);
        }

        // The four indices 1, 0, 2, 3 form a strip of two triangles covering the quad from -1 to
        // 1; the last argument is a byte offset into the bound index buffer.
        GLES20.glDrawElements(GL_TRIANGLE_STRIP, INDEX_COUNT, GL_UNSIGNED_SHORT, 0);

        OpenGLExtensions.popGroupMarker();
    }

    /**
     * Create all opengl specific assets/objects associated with the sprite
     */
    private void createOpenGLAssets(Bitmap imageData, boolean recycleBitmap) {

        // create new vertex and index buffer
        setupVertexBuffer();
        // New buffer ids are generated on every call, and the previous ids are not deleted here,
        // so after a context loss recreate() gets fresh buffers.
        setupIndexBuffer();

        // set up the shader for the sprite
        setupShaderWithId(identifier);

        // Set up the texture for the sprite
        if(imageData != null) {

            // Set up the texture for the sprite using the image data specified
            setupTextureWithId(identifier, imageData, recycleBitmap);

        } else if(sourceImageFileName != null) {

            // Set up the texture for the sprite using the image file stored from when the sprite was originally created
            setupTextureWithId(identifier, sourceImageFileName);

        } else {
            // The sprite then draws with texture 0 bound, or with any texture already set on an
            // earlier call.
            OffersLog.w(LOG_TAG, "No assets with which to recreate sprite");
        }
    }

    /**
     * Setup vertex buffer
     */
    protected void setupVertexBuffer() {

        // Create vertex buffer
        OffersLog.d(LOG_TAG, "Generating vertex buffer", ENABLE_SPRITE_LOG);

        _vertexBuffer = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, _vertexBuffer);
        GLES20.glBindBuffer(GL_ARRAY_BUFFER, _vertexBuffer.get(0));
        // The size comes from the static array length: 36 floats * 4 bytes = 144 bytes.
        GLES20.glBufferData(GL_ARRAY_BUFFER, Vertices.length * FLOAT_SIZE_BYTES, vertices, GL_STATIC_DRAW);

        OffersLog.d(LOG_TAG, "Generated vertex buffer with Id: " + _vertexBuffer.get(0), ENABLE_SPRITE_LOG);
    }

    /**
     * Setup index buffer
     */
    protected void setupIndexBuffer() {

        // Create index buffer
        OffersLog.d(LOG_TAG, "Generating index buffer", ENABLE_SPRITE_LOG);

        _indexBuffer = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, _indexBuffer);
        GLES20.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, _indexBuffer.get(0));
        // 4 indices * 2 bytes = 8 bytes, which matches GL_UNSIGNED_SHORT in glDrawElements.
        GLES20.glBufferData(GL_ELEMENT_ARRAY_BUFFER, Indices.length * SHORT_SIZE_BYTES, indices, GL_STATIC_DRAW);

        OffersLog.d(LOG_TAG, "Generated index buffer with Id: " + _indexBuffer.get(0), ENABLE_SPRITE_LOG);
    }

    /**
     * Set up the shader to use for rendering the sprite
     *
     * @param identifier Unique identifier to identify the sprite
     */
    protected void setupShaderWithId(String identifier) {

        // See if a shader already exists
        ShaderProgram shaderProg = ShaderProgramManager.getInstance().programForKey(identifier);

        // Create the shader if it doesn't exist
        if(shaderProg == null) {

            // Create simple shader for the sprite
            shaderProg = new ShaderProgram(SpriteOpenGLImpl.simpleVertexShader, SpriteOpenGLImpl.simpleFragmentShader);
            shaderProg.addAttributeAtIndex(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal(), "Position");
            shaderProg.addAttributeAtIndex(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal(), "SourceColor");
            shaderProg.addAttributeAtIndex(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal(), "TexCoordIn");
            // The attribute locations are set before link(), since GL applies attribute bindings
            // only when linking; the uniforms are looked up after link.
            shaderProg.link();

            // Add uniforms
            shaderProg.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_MODELVIEWPROJECTION_MATRIX.ordinal(), "Projection");
            shaderProg.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_MODELVIEW_MATRIX.ordinal(), "Modelview");
            shaderProg.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_TEXTURE.ordinal(), "Texture");
            shaderProg.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_ALPHA_MULT.ordinal(), "alphaMultiplier");

            // Add shader to the shader manager for the specified id
            ShaderProgramManager.getInstance().addProgramForKey(shaderProg, identifier);
        }

        shaderProgram = shaderProg;
    }

    /**
     * Delete vertex and index buffers (should be called when shutting down the sprite)
     */
    protected void deleteBuffers() {

        // Delete buffers
        OffersLog.d(LOG_TAG, "Deleting vertex and index buffers", ENABLE_SPRITE_LOG);

        if(_vertexBuffer != null)
        {
            OffersLog.d(LOG_TAG, "Deleting vertex buffer with Id: " + _vertexBuffer.get(0), ENABLE_SPRITE_LOG);

            GLES20.glDeleteBuffers(1, _vertexBuffer);
            // These are set to null so that a second shutdown call does not delete the ids again.
            _vertexBuffer = null;
        }

        if(_indexBuffer != null)
        {
            OffersLog.d(LOG_TAG, "Deleting index buffer with Id: " + _indexBuffer.get(0), ENABLE_SPRITE_LOG);

            GLES20.glDeleteBuffers(1, _indexBuffer);
            _indexBuffer = null;
        }
    }

    /**
     * Set up the texture from an image file to use for rendering the sprite
     *
     * @param identifier Unique identifier to identify the sprite
     * @param imageFileName Name of the image file which holds the image data to create a texture from
     */
    protected void setupTextureWithId(String identifier, String imageFileName)
    {
        // See if a texture already exists
        Texture spriteTexture = TextureManager.getInstance().textureForKey(identifier);

        // Create the texture if it doesn't exist
        if(spriteTexture == null)
        {
            Bitmap spriteBitmap = null;
            try 
            {
                // Both the null-stream case and a missing asset end up in the catch clauses below;
                // the texture then stays null and is not cached.
                InputStream is = ThemeManager.getInstance().activeTheme().openAsset(imageFileName, context, "images");
                try {
                    spriteBitmap = BitmapFactory.decodeStream(is);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }

            } catch (NullPointerException e) {
                OffersLog.e(LOG_TAG, "Failed to create sprite " + imageFileName);
                OffersLog.e(LOG_TAG, "Error: " + e.getLocalizedMessage());
            } catch(IOException e) {
                OffersLog.e(LOG_TAG, "Failed to create sprite " + imageFileName);
                OffersLog.e(LOG_TAG, "Error: " + e.getLocalizedMessage());
            }

            if(spriteBitmap != null)
            {
                // Passing true recycles the decoded bitmap once it has been uploaded, since
                // nothing else holds it.
                spriteTexture = new Texture(spriteBitmap, true);
                TextureManager.getInstance().addTextureForKey(spriteTexture, identifier);
            }
        }

        // If the bitmap could not be loaded, this clears any previous texture, and the sprite
        // draws with texture 0.
        texture = spriteTexture;
    }

    /**
     * Set up the texture from a bitmap to use for rendering the sprite
     *
     * @param identifier Unique identifier to identify the sprite
     * @param imageData Bitmap image data to create the sprite with
     * @param recycleBitmap Whether or not to recycle the bitmap after the sprite has been created from it
     */
    protected void setupTextureWithId(String identifier, Bitmap imageData, boolean recycleBitmap)
    {
        // See if a texture already exists
        Texture spriteTexture = TextureManager.getInstance().textureForKey(identifier);

        // Create the texture if it doesn't exist
        if(spriteTexture == null)
        {
            // An existing texture found under this identifier wins; in that case imageData is
            // ignored and it is not recycled even when recycleBitmap is true.
            spriteTexture = new Texture(imageData, recycleBitmap);
            TextureManager.getInstance().addTextureForKey(spriteTexture, identifier);
        }

        texture = spriteTexture;
    }
}
