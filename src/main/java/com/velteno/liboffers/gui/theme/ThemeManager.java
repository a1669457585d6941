package com.velteno.liboffers.gui.theme;

import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Lazily created singleton with no synchronisation, so getInstance must be called from a single
 * thread.
 */
public class ThemeManager
{
    // Singleton data
    private static ThemeManager ourInstance = null;

    /**
     * This is a singleton
     */
    public static ThemeManager getInstance()
    {
        if (ourInstance == null) {
            ourInstance = new ThemeManager();
        }
        return ourInstance;
    }

    /**
     * Release the shared instance
     */
    public static void releaseInstance()
    {
        if (ourInstance != null) {
            ourInstance.shutdown();
            ourInstance = null;
        }
    }

    /**
     * Return whether the instance exists or not
     * @return True if the instance exists
     */
    public static boolean hasSharedInstance() {
        return (ourInstance != null);
    }

    // Class data
    private static final String LOG_TAG = "OffersThemeManager";

    // Enables ThemeManager log
    private static final boolean ENABLE_THEMEMANAGER_LOG = false;

    // Active theme
    private WeakReference<Theme> activeTheme = new WeakReference<Theme>(null);
    /**
     * Themes are held strongly here, so the weak active reference stays valid until shutdown
     * clears this cache.
     */
    private ArrayList<Theme> themeCache;

    ThemeManager()
    {
        themeCache = new ArrayList<Theme>(2);
    }

    /**
     * Shutdown the ThemeManager
     */
    public void shutdown()
    {
        OffersLog.d(LOG_TAG, "ThemeManager shutdown", ENABLE_THEMEMANAGER_LOG);
        themeCache.clear();
        themeCache = null;
        // After shutdown, activeTheme is null, so activeThemeHasCapability and activeTheme would
        // throw; use releaseInstance, which drops the instance.
        activeTheme = null;
    }

    /**
     * Set the active theme.
     * @param themeName Name of theme.
     */
    public void setTheme(String themeName) throws IllegalArgumentException, IllegalStateException
    {
        if (themeName == null || themeName.isEmpty()) {
            throw new IllegalArgumentException("Invalid theme name specified");
        }

        Theme newActiveTheme = null;

        // Try to locate theme in cache first
        for (Theme tempTheme : themeCache)
        {
            if (tempTheme.name().equals(themeName))
            {
                newActiveTheme = tempTheme;
                break;
            }
        }

        // Not in cache? Try to create it
        if (newActiveTheme == null)
        {
            try
            {
                newActiveTheme = new Theme(themeName);
                // Only themes that construct successfully are cached; lookups compare names
                // exactly.
                themeCache.add(newActiveTheme);
            }
            catch (IllegalArgumentException e)
            {
                throw new IllegalStateException("Failed to create theme " + themeName);
            }
        }

        setActiveTheme(newActiveTheme);
        checkThemeVersion();
    }

    /**
     * Check the version of the active theme. Does nothing by default.
     */
    void checkThemeVersion() {
    }

    /**
     * Returns whether the active theme has the given capability
     * @param capability The capability to query for
     * @return whether the active theme has the given capability
     */
    public boolean activeThemeHasCapability(String capability)
    {
        if (activeTheme.get() == null) {
            return false;
        }

        return activeTheme.get().hasCapability(capability);
    }

    /**
     * Sets the given theme as active
     * @param theme The theme to set as active
     */
    void setActiveTheme(Theme theme) {
        activeTheme = new WeakReference<Theme>(theme);
    }

    /**
     * @return The active theme.
     */
    public Theme activeTheme() {
        return activeTheme.get();
    }
}
