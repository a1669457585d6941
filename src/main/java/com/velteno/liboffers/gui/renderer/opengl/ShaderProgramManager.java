/*
 * Keeps shader programs in a process-wide singleton map keyed by non-empty strings.
 * removeAllPrograms shuts each program down, deleting its GL objects, and empties the map.
 * releaseInstance does that, drops the map and discards the instance, so the next getInstance
 * builds a fresh one with a new map.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

public class ShaderProgramManager
{
    private static final String LOG_TAG = "OffersShaderProgramManager";

    private static final boolean ENABLE_SHADERPROGRAMMANAGER_LOG = false;

    // fields ----------------------------------------------------------------------------------------
    private HashMap<String, ShaderProgram> programs = new HashMap<String, ShaderProgram>(2);

    // singleton -------------------------------------------------------------------------------------
    private static ShaderProgramManager ourInstance = new ShaderProgramManager();

    public static ShaderProgramManager getInstance()
    {
        if(ourInstance == null)
        {
            ourInstance = new ShaderProgramManager();
        }
        return ourInstance;
    }

    public static void releaseInstance()
    {
        if(ourInstance != null)
        {
            ourInstance.shutdown();
            ourInstance = null;
        }
    }

    private ShaderProgramManager() {
    }

    // methods ---------------------------------------------------------------------------------------
    public ShaderProgram programForKey(String key)
    {
        // Returns null when nothing is stored under the key.
        if(key == null || key.length() == 0)
        {
            throw new IllegalArgumentException("Trying to retrieve program with invalid key from shader program manager");
        }
        else
        {
            return programs.get(key);
        }
    }

    public void addProgramForKey(ShaderProgram program, String key)
    {
        if(program == null)
        {
            throw new IllegalArgumentException("Trying to add invalid program to shader program manager");
        }
        else if(key == null || key.length() == 0)
        {
            throw new IllegalArgumentException("Trying to add program with invalid key from shader program manager");
        }
        else
        {
            // A later add under the same key replaces the stored program in the map.
            programs.put(key, program);
        }
    }

    public void removeAllPrograms() {
        doRemoveAllPrograms();
    }

    void shutdown()
    {
        OffersLog.d(LOG_TAG, "ShaderProgramManager shutdown", ENABLE_SHADERPROGRAMMANAGER_LOG);
        removeAllPrograms();
        // After this the instance has no map, so it must be discarded, as releaseInstance does.
        programs = null;
    }

    // internals -------------------------------------------------------------------------------------
    private void doRemoveAllPrograms()
    {
        // Each program's shutdown deletes its shaders and GL program before the map is cleared.
        for(ShaderProgram program: programs.values())
        {
            program.shutdown();
        }
        
        programs.clear();
    }
}
