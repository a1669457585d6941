/*
 * Wraps one GLES 2.0 shader program. The constructor compiles the vertex and fragment sources and
 * attaches both to a new program. Attribute bindings from addAttributeAtIndex must come before
 * link(), since GL applies them when linking. Uniform locations cached by addUniformAtIndex sit in
 * an array indexed by UNIFORMS ordinals and feed the typed setters, which act on the program made
 * current by use(). A program id of 0 marks one that failed or was deleted. cleanUp detaches and
 * deletes the shaders, while shutdown deletes shaders and program.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

import java.nio.IntBuffer;

public class ShaderProgram
{
    private static final String LOG_TAG = "OffersShaderProgram";
    private static final boolean ENABLE_SHADER_LOG = false;

    // constants -------------------------------------------------------------------------------------
    // uniform index
    public enum UNIFORMS
    {
        UNIFORM_MODELVIEWPROJECTION_MATRIX,
        UNIFORM_MODELVIEW_MATRIX,
        UNIFORM_TEXTURE,
        UNIFORM_ALPHA_MULT,
        /**
         * This is a count, not a uniform: its ordinal, 4, sizes _uniforms, so valid uniform
         * indices are 0 to 3.
         */
        NUM_UNIFORMS
    }

    // attribute index
    public enum ATTRIBUTES
    {
        ATTRIB_POSITION,
        ATTRIB_COLOR,
        ATTRIB_TEXCOORD,
        /**
         * A count with ordinal 3, one past the last attribute.
         */
        NUM_ATTRIBUTES
    }

    // fields ----------------------------------------------------------------------------------------
    private int[] _uniforms = new int[UNIFORMS.NUM_UNIFORMS.ordinal()];
    /**
     * Each shader id sits in a one-element IntBuffer; null means not compiled or already deleted,
     * and the detach and delete paths check for that.
     */
    private IntBuffer _vertShader;
    private IntBuffer _fragShader;
    /**
     * Becomes 0 after a compile failure or deletion; link and addAttributeAtIndex then treat the
     * program as absent.
     */
    private int _program;

    // constructors ----------------------------------------------------------------------------------
    public ShaderProgram(String vertexShaderSource, String fragmentShaderSource)
    {
        initialise(vertexShaderSource, fragmentShaderSource);
    }

    // initialisation --------------------------------------------------------------------------------
    private boolean initialise(String vertexShaderSource, String fragmentShaderSource) throws IllegalArgumentException
    {
        // Null or empty sources are rejected before any GL object is created.
        if(vertexShaderSource == null || vertexShaderSource.length() == 0)
        {
            throw new IllegalArgumentException("Trying to create shader program with invalid vertex shader data");
        }

        if(fragmentShaderSource == null || fragmentShaderSource.length() == 0)
        {
            throw new IllegalArgumentException("Trying to create shader program with invalid fragment shader data");
        }

        // Create shader program.
        _program = GLES20.glCreateProgram();
        OffersLog.d(LOG_TAG, "Created shader program with Id: " + _program, ENABLE_SHADER_LOG);

        // A compile failure is caught rather than thrown. The program is deleted and _program
        // drops to 0, so a later link() returns false, and the fragment step below still runs.
        try
        {
            _vertShader = compileShaderWithByteArray(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
            if(_vertShader == null)
            {
                throw new IllegalStateException("Failed to compile vertex shader");
            }

            GLES20.glAttachShader(_program, _vertShader.get(0));
        }
        catch (Throwable e)
        {
            OffersLog.e(LOG_TAG, "Failed to compile vertex shader");
            deleteProgram();
        }

        try
        {
            // Create and compile fragment shader.
            _fragShader = compileShaderWithByteArray(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
            if(_fragShader == null)
            {
                throw new IllegalStateException("Failed to compile fragment shader");
            }

            // Attach fragment shader to program.
            GLES20.glAttachShader(_program, _fragShader.get(0));
        }
        catch (Throwable e)
        {
            OffersLog.e(LOG_TAG, "Failed to compile fragment shader");
            deleteProgram();
        }

        return _program != 0;
    }

    // cleanup ---------------------------------------------------------------------------------------
    public void shutdown()
    {
        OffersLog.d(LOG_TAG, "shutdown", ENABLE_SHADER_LOG);
        deleteShaders();
        deleteProgram();
    }

    /**
     * Returns GL's link status, or false when no program exists. A failed link status leaves
     * program and shaders in place; an IllegalArgumentException deletes both.
     */
    public boolean link()
    {
        boolean result = false;

        // Link program.
        if(_program != 0)
        {
            try
            {
                result = linkProgram(_program);
            }
            catch (IllegalArgumentException e)
            {
                OffersLog.e(LOG_TAG, "Failed to link program: %d" + _program);
                e.printStackTrace();
                deleteShaders();
                deleteProgram();
            }
        }

        return result;
    }

    // usage -----------------------------------------------------------------------------------------
    public void use()
    {
        // Use compiled shader program.
        GLES20.glUseProgram(_program);
    }

    public void cleanUp()
    {
        OffersLog.d(LOG_TAG, "cleanUp", ENABLE_SHADER_LOG);
        // Detaching before deleting lets GL free the shader objects at once, since a shader still
        // attached is only flagged for deletion. The linked program keeps working without them.
        if(_vertShader != null)
        {
            GLES20.glDetachShader(_program, _vertShader.get(0));
        }
        
        if(_fragShader != null)
        {
            GLES20.glDetachShader(_program, _fragShader.get(0));
        }
        
        deleteShaders();
    }

    // methods ---------------------------------------------------------------------------------------
    public void addAttributeAtIndex(int index, String attribute)
    {
        // Bindings only take effect at the next link.
        if(_program != 0)
        {
            GLES20.glBindAttribLocation(_program, index, attribute);
        }
    }

    /**
     * index must be below 4 or the array write throws. GL returns -1 for a name that is not an
     * active uniform, and uniform calls at location -1 are ignored.
     */
    public void addUniformAtIndex(int index, String uniform)
    {
        _uniforms[index] = GLES20.glGetUniformLocation(_program, uniform);
    }

    public void setUniformForModelViewProjectionMatrix(float[] matrix)
    {
        // These setters act on whichever program is current, so use() must come first. Each reads
        // a location cached by addUniformAtIndex, and that location stays 0 if never set.
        GLES20.glUniformMatrix4fv(_uniforms[UNIFORMS.UNIFORM_MODELVIEWPROJECTION_MATRIX.ordinal()], 1, false, matrix, 0);
    }

    public void setUniformForModelViewMatrix(float[] matrix)
    {
        GLES20.glUniformMatrix4fv(_uniforms[UNIFORMS.UNIFORM_MODELVIEW_MATRIX.ordinal()], 1, false, matrix, 0);
    }

    public void setUniformForTexture(int texture)
    {
        GLES20.glUniform1i(_uniforms[UNIFORMS.UNIFORM_TEXTURE.ordinal()], texture);
    }

    public void setUniformForAlphaMultiplier(float alphaMult)
    {
        GLES20.glUniform1f(_uniforms[UNIFORMS.UNIFORM_ALPHA_MULT.ordinal()], alphaMult);
    }

    public int getAttributeLocation(String attribute)
    {
        return GLES20.glGetAttribLocation(_program, attribute);
    }

    // internals -------------------------------------------------------------------------------------
    private void deleteShaders()
    {
        OffersLog.d(LOG_TAG, "deleteShaders", ENABLE_SHADER_LOG);
        // The null checks and the nulling afterwards make repeated calls, as from cleanUp then
        // shutdown, do nothing the second time.
        if(_vertShader != null)
        {
            OffersLog.d(LOG_TAG, "Deleting vertex shader with with Id: " + _vertShader.get(0), ENABLE_SHADER_LOG);
            GLES20.glDeleteShader(_vertShader.get(0));
            _vertShader = null;
        }

        if(_fragShader != null)
        {
            OffersLog.d(LOG_TAG, "Deleting fragment shader with with Id: " + _fragShader.get(0), ENABLE_SHADER_LOG);
            GLES20.glDeleteShader(_fragShader.get(0));
            _fragShader = null;
        }
    }

    private void deleteProgram()
    {
        OffersLog.d(LOG_TAG, "deleteProgram", ENABLE_SHADER_LOG);
        // Resetting to 0 keeps a second call from deleting the id again.
        if(_program != 0)
        {
            OffersLog.d(LOG_TAG, "Deleting program with with Id: " + _program, ENABLE_SHADER_LOG);
            GLES20.glDeleteProgram(_program);
            _program = 0;
        }
    }

    private IntBuffer compileShader(int type, String file)
    {
        String source = null;

        if(source == null)
        {
            OffersLog.e(LOG_TAG, "Failed to load vertex shader");
            return null;
        }

        return compileShaderWithByteArray(type, source);
    }

    /**
     * Compiles one shader. On a zero compile status the shader is deleted and null returned;
     * otherwise the id is wrapped in a one-element buffer. put advances the position, but readers
     * use absolute get(0), so they still get the id.
     */
    private IntBuffer compileShaderWithByteArray(int type, String shaderSource)
    {
        int identifier = GLES20.glCreateShader(type);

        OffersLog.d(LOG_TAG, "Created shader with Id: " + identifier, ENABLE_SHADER_LOG);

        GLES20.glShaderSource(identifier, shaderSource);
        GLES20.glCompileShader(identifier);

        IntBuffer status = IntBuffer.allocate(1);
        GLES20.glGetShaderiv(identifier, GLES20.GL_COMPILE_STATUS, status);

        if(status.get(0) == 0)
        {
            GLES20.glDeleteShader(identifier);
            return null;
        }

        IntBuffer shader = IntBuffer.allocate(1);
        shader.put(identifier);

        return shader;
    }

    private boolean linkProgram(int prog)
    {
        // Link program
        GLES20.glLinkProgram(prog);

        // Check to see if link was successful.
        IntBuffer status = IntBuffer.allocate(1);
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, status);
        if(status.get(0) == 0)
        {
            return false;
        }

        return true;
    }

    private boolean validateProgram(int prog)
    {
        GLES20.glValidateProgram(prog);

        IntBuffer status = IntBuffer.allocate(1);
        GLES20.glGetProgramiv(prog, GLES20.GL_VALIDATE_STATUS, status);
        if(status.get(0) == 0)
        {
            return false;
        }

        return true;
    }
}
