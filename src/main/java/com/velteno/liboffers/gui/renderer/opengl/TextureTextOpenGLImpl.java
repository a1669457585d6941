package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * A texture whose image is a single line of text, rendered into a bitmap of fixed size.
 */
public class TextureTextOpenGLImpl extends Texture
{
    private static final String LOG_TAG = "OffersTextureText";

    /**
     * Constructor
     * @param identifier Unique human-readable name of the Sprite
     * @param string The text to draw
     * @param dimensions The size of the allocated area for the text. The text is drawn centered in the middle of this area
     * @param alignment The alignment of the text
     * @param typeFace The typeface to use
     * @param fontSize The size to draw the text at
     * @param textColour The colour of the text
     * @param backgroundColour The background colour of the allocated area
     * @throws IllegalArgumentException If invalid parameters are passed in
     */
    public TextureTextOpenGLImpl(String identifier, String string, Point dimensions, Paint.Align alignment, Typeface typeFace, float fontSize, int textColour, int backgroundColour) throws IllegalArgumentException
    {
        if (identifier == null || identifier.isEmpty()) {
            throw new IllegalArgumentException("Invalid identifier specified for TextureText");
        }

        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException("Invalid text specified for TextureText");
        }

        if (fontSize <= 0.0f) {
            throw new IllegalArgumentException("Invalid font size specified for TextureText");
        }

        // Rejects the size when either side is non-positive.
        if (dimensions.x <= 0 || dimensions.y <= 0) {
            throw new IllegalArgumentException("Invalid text dimensions specified for TextureText");
        }

        try
        {
            // Create the image to contain the text
            Paint paint = new Paint();
            paint.setTextSize(fontSize);
            paint.setColor(textColour);
            paint.setAntiAlias(true);
            paint.setTextAlign(alignment);
            paint.setTypeface(typeFace);
            // ascent() is negative, so leading and baseline are negative, and bottom ends up near
            // descent minus the ascent magnitude. For example, ascent -20 and descent 5 give
            // baseline -19 and bottom -14.
            float leading = (paint.ascent() + 0.5f);
            int baseline = (int)leading;
            int bottom = (int)(baseline + paint.descent() + 0.5f);

            Bitmap image = null;
            // Create the text
            int width = dimensions.x;
            int height = dimensions.y;

            float xPos = 0.0f;
            float yPos = 0.0f;

            if (width > 0 && height > 0)
            {
                image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(image);
                c.drawColor(backgroundColour);

                xPos = (width / 2);
                // Centres the text vertically using the Paint metrics. With height 100 and bottom
                // -14 this is (100 - 14) / 2 + 14 = 57, using integer division.
                yPos = (height + bottom) / 2 + Math.abs(bottom);

                c.drawText(string, xPos, yPos, paint);
            }
            else
            {
                throw new IllegalStateException("SpriteText dimensions are invalid");
            }

            if (image != null)
            {
                HashMap<String, Object> dictionary = new HashMap<String, Object>(2);
                dictionary.put("image", image);
                // Tells createTextureWithDictionary that the bitmap may be recycled once it has
                // been uploaded.
                dictionary.put("recycle", true);
                createTextureWithDictionary(dictionary, multiThreadingEnabled);
            }
            else
            {
                throw new IllegalStateException("Failed to generate sprite text image");
            }
        }
        catch (Throwable e)
        {
            OffersLog.e(LOG_TAG, "Error creating text for Sprite");
            throw e;
        }
    }
}
