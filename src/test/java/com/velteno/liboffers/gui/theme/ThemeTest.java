/*
 * Parses bubble.xml from data/layout under the default theme and checks the map's entry count and
 * three values of different types.
 */
package com.velteno.liboffers.gui.theme;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    @Test
    public void indentedLayoutFileIsReadWhole() {
        HashMap<String, Object> layout = new Theme("default").hashMapWithContentsOfXMLFile("bubble.xml", RuntimeEnvironment.getApplication(), "data/layout");

        assertEquals(26, layout.size());
        assertEquals("bubble_bg.png", layout.get("image"));
        // Compared as Objects, this passes only for a Float, not a Double or a String.
        assertEquals(128f, layout.get("size"));
        assertEquals(1, layout.get("floatingPopMethod"));
    }
}
