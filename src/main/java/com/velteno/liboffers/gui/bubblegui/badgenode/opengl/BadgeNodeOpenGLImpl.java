/*
 * Draws an offers badge in OpenGL: a badge sprite scaled and placed in a screen corner, with a
 * text sprite drawn on top of it. initialise reads "text" and an optional "corner" from its map,
 * builds both sprites and starts fully transparent with a target alpha of 1. Each update eases
 * alpha, scale and position toward their targets, and draw renders with the model matrices that
 * updateMatrices sets. processMessage "update" swaps the text and retargets scale and position,
 * while "shutdown" fades the badge out, after which the node removes itself from the Scenegraph.
 */
package com.velteno.liboffers.gui.bubblegui.badgenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.badgenode.BadgeNode;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.renderer.opengl.SpriteTextOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
    <h3>Description</h3>
    OpenGL implementation for the node that handles drawing of the number of available offers and offer chain badges.
 */

public class BadgeNodeOpenGLImpl implements SceneNode, BadgeNode
{
    private static final String LOG_TAG = "OffersBadgeNode";
    /**
     * Fraction of the remaining alpha gap closed per update at a nominal timestep factor of 1;
     * fading from 0 toward 1 gives 0.4, then 0.64, then 0.784.
     */
    private static final float FADE_INTERP_RATE = 0.4f;
    /**
     * Scale easing rate; with a width of 16 and a target of 40 (a gap of 24), one update at factor
     * 1 moves the width to 16 + 24 * 0.7 = 32.8.
     */
    private static final float SCALE_INTERP_RATE = 0.7f;
    /**
     * Position easing rate, used like the scale rate but without a clamp at the target.
     */
    private static final float POSITION_INTERP_RATE = 0.7f;

    private Context context;
    private Sprite badgeSprite;
    private Sprite badgeTextSprite;
    private String textString;
    private Point textDimensions;
    private PointF textOffset;
    private float textScale;
    /**
     * Font size handed to the text sprite; how large the text appears on screen comes from
     * textScale in updateMatrices.
     */
    private float fontSize;

    private int textColour;
    private int textBackgroundColour;
    private Typeface typeface;

    private PointF position;
    private PointF targetPosition;
    private PointF scale;
    private PointF targetScale;
    private float alphaMultiplier;
    private float targetAlphaMultiplier;
    /**
     * Set only by the "shutdown" message; update then removes the node once alpha is within 0.001
     * of its target.
     */
    private boolean shutdownWhenTargetAlphaMultiplierReached;
    private OfferSession.OffersCorner corner;

    /**
     * Only the context and placeholder points are set here; the sprites and targets are created in
     * initialise, which must run before update, draw or updateMatrices.
     */
    public BadgeNodeOpenGLImpl(final Context appContext)
    {
        this.context = appContext;
        this.position = new PointF();
        this.scale = new PointF();

        this.textDimensions = new Point();
        this.textOffset = new PointF();
    }

    @Override
    public void initialise(final HashMap<String, Object> initialisationData)
    {
        OffersLog.d( BadgeNodeOpenGLImpl.LOG_TAG, "Badge Node Initialisation Data: " + initialisationData, false);
        this.shutdownWhenTargetAlphaMultiplierReached = false;
        this.textString = (String)initialisationData.get("text");

        // Bottom right is used unless the map has a "corner" entry.
        this.corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        if (initialisationData.containsKey("corner"))
        {
            this.corner = (OfferSession.OffersCorner)initialisationData.get("corner");
        }

        final float density = DeviceUtils.contentScaleFactor( this.context);

        // Badge quad size in pixels, e.g. a density of 2 gives 32 x 32.
        final float badgeScale = 16 * density;
        this.scale = new PointF( badgeScale, badgeScale);
        // Target and current scale are the same PointF object here, so their difference stays zero
        // and update leaves the scale alone until processMessage assigns a new target.
        this.targetScale = this.scale;

        final PointF pos = this.determinePositionFromCorner( this.corner);
        this.setPosition( pos);
        // Same aliasing as scale: the badge holds still until a message sets a new target
        // position.
        this.targetPosition = this.position;

        this.textScale = 8 * density;
        // The text is placed 1 unit off the badge position in y.
        this.textOffset = new PointF( 0.0f, 1);
        this.textDimensions = new Point( 32, 32);
        this.typeface = Typeface.DEFAULT_BOLD;

        // White text on a transparent background.
        this.textColour = 0xffffffff;
        this.textBackgroundColour = 0x00000000;

        final String badgeImageName = "badge.png";
        this.badgeSprite = new SpriteOpenGLImpl( this.getContext(), "badge", badgeImageName);
        this.fontSize = 34;
        this.badgeTextSprite = new SpriteTextOpenGLImpl( this.getContext(), this.textString, this.textString, this.textDimensions, Paint.Align.CENTER, this.typeface, this.fontSize, this.textColour, this.textBackgroundColour);

        // Starting at 0 with a target of 1 makes the badge fade in over the first updates.
        this.alphaMultiplier = 0.0f;
        this.targetAlphaMultiplier = 1.0f;

        // Builds the model matrices once so a draw before the first update has them.
        this.updateMatrices();
    }

    @Override
    public void shutdown()
    {
        if (this.badgeSprite != null)
        {
            this.badgeSprite.shutdown();
            this.badgeSprite = null;
        }
        if (this.badgeTextSprite != null)
        {
            this.badgeTextSprite.shutdown();
            this.badgeTextSprite = null;
        }
    }

    //
    // Messaging Methods
    //

    @Override
    public void processMessage(final HashMap<String, Object> message)
    {
        OffersLog.d( BadgeNodeOpenGLImpl.LOG_TAG, "Badge Node received message: " + message);

        final String identifier = (String)message.get("identifier");
        if (identifier.equals("update"))
        {
            final String badgeTextString = (String)message.get("text");
            if (badgeTextString != null)
            {
                // The old text sprite is shut down before a new one is built from the new string
                // with the same style.
                this.badgeTextSprite.shutdown();
                this.badgeTextSprite = null;
                this.textString = badgeTextString;
                this.badgeTextSprite = new SpriteTextOpenGLImpl( this.getContext(), this.textString, this.textString, this.textDimensions, Paint.Align.CENTER, this.typeface, this.fontSize, this.textColour, this.textBackgroundColour);

                // Calculate scale we want for the new text exactly.
                this.targetScale = new PointF( 8 + this.textString.length()*8, 16.0f);
                // Recomputed from the current screen bounds; the new width target above is 8 plus
                // 8 per character, unscaled by density, e.g. "12" gives 24 x 16.
                this.targetPosition = this.determinePositionFromCorner( this.corner);
            }
        }
        else if (identifier.equals("shutdown"))
        {
            // Removal does not happen here; update removes the node once the fade reaches 0.
            this.targetAlphaMultiplier = 0.0f;
            this.shutdownWhenTargetAlphaMultiplierReached = true;
        }
    }

    //
    // Per-Frame Update Methods
    //

    @Override
    public void update(double timestep, double nominalTimestepFactor)
    {
        // Matrices are built from the values left by the previous update, so what draw shows lags
        // the easing below by one frame.
        this.updateMatrices();

        final float alphaMultDiff = this.targetAlphaMultiplier - this.alphaMultiplier;
        // Within 0.001 the fade stops, so alpha ends close to its target rather than exactly on
        // it.
        if (Math.abs(alphaMultDiff) > 0.001f)
        {
            // Alpha 0, target 1: factor 1 gives 0.4 and factor 2 gives 0.8; the result is clamped
            // to the range 0 to 1.
            float newAlphaMultipler = this.alphaMultiplier + alphaMultDiff * BadgeNodeOpenGLImpl.FADE_INTERP_RATE * (float)nominalTimestepFactor;
            newAlphaMultipler = Math.max( newAlphaMultipler, 0.0f);
            this.setAlphaMultiplier( Math.min( newAlphaMultipler, 1.0f));
        }
        else if (this.shutdownWhenTargetAlphaMultiplierReached)
        {
            this.removeFromScene();
        }

        // newScale is the same object as this.scale, so the axis values are written in place.
        PointF newScale = this.scale;
        final float scaleXDiff = this.targetScale.x - this.scale.x;
        if (Math.abs(scaleXDiff) > 0.001f)
        {
            float scaleX = this.scale.x + scaleXDiff * BadgeNodeOpenGLImpl.SCALE_INTERP_RATE * (float)nominalTimestepFactor;
            scaleX = Math.max( scaleX, 0.0f);
            // The clamp keeps the eased scale from passing the target, growing or shrinking.
            newScale.x = (scaleXDiff > 0) ? Math.min( scaleX, this.targetScale.x) : Math.max( scaleX, this.targetScale.x);
        }
        final float scaleYDiff = this.targetScale.y - this.scale.y;
        if (Math.abs(scaleYDiff) > 0.001f)
        {
            float scaleY = this.scale.y + scaleYDiff * BadgeNodeOpenGLImpl.SCALE_INTERP_RATE * (float)nominalTimestepFactor;
            scaleY = Math.max( scaleY, 0.0f);
            // Same easing and clamp as the x axis.
            newScale.y = (scaleYDiff > 0) ? Math.min( scaleY, this.targetScale.y) : Math.max( scaleY, this.targetScale.y);
        }
        this.setScale( newScale);

        // Unlike scale, the eased position has no clamp, so when rate times factor exceeds 1 a
        // step passes the target.
        PointF newPosition = this.position;
        final float posXDiff = this.targetPosition.x - this.position.x;
        if (Math.abs(posXDiff) > 0.001f)
        {
            float posX = this.position.x + posXDiff * BadgeNodeOpenGLImpl.POSITION_INTERP_RATE * (float)nominalTimestepFactor;
            newPosition.x = posX;
        }
        final float posYDiff = this.targetPosition.y - this.position.y;
        if (Math.abs(posYDiff) > 0.001f)
        {
            float posY = this.position.y + posYDiff * BadgeNodeOpenGLImpl.POSITION_INTERP_RATE * (float)nominalTimestepFactor;
            newPosition.y = posY;
        }
        this.setPosition( newPosition);
    }

    //
    // Drawing Methods
    //

    @Override
    public void draw(float[] projectionMatrix)
    {
        // Re-enable alpha blending.
        GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // The badge draws first so the text lands over it.
        this.badgeSprite.drawWithProjectionMatrix( projectionMatrix);
        this.badgeTextSprite.drawWithProjectionMatrix( projectionMatrix);
    }

    //
    // Collision Methods
    //

    @Override
    public boolean hitTest(PointF point)
    {
        // Both hit tests return false, so the badge never takes touches.
        return false;
    }

    @Override
    public boolean hitTest(PointF testPoint, float testRadius)
    {
        return false;
    }

    //
    // Property Setter Methods
    //

    @Override
    public void setPosition(PointF position)
    {
        this.position = position;
    }

    @Override
    public PointF position()
    {
        return this.position;
    }

    /**
     * The speed, direction, rotation and collision members are no-ops: setters ignore their input
     * and getters return 0, false or null.
     */
    @Override
    public void setSpeed(float speed)
    {

    }

    @Override
    public float speed()
    {
        return 0.0f;
    }

    @Override
    public void setDirection(final PointF direction)
    {

    }

    @Override
    public PointF direction()
    {
        return null;
    }

    @Override
    public PointF velocity()
    {
        return null;
    }

    @Override
    public void setScale(PointF scale)
    {
        this.scale = scale;
    }

    @Override
    public PointF scale()
    {
        return this.scale;
    }

    @Override
    public void setRotation(PointF rotation)
    {

    }

    @Override
    public PointF rotation()
    {
        return null;
    }

    @Override
    public float radius()
    {
        return 0.0f;
    }

    @Override
    public void setCollisionEnabled(boolean collisionEnabled)
    {

    }

    @Override
    public boolean collisionEnabled()
    {
        return false;
    }

    @Override
    public void setAllowCollisionChanges(boolean allowCollisionChanges)
    {

    }

    @Override
    public boolean allowCollisionChanges()
    {
        return false;
    }

    /**
     * Called by update during fades; it pushes the same alpha to both sprites that exist.
     */
    @Override
    public void setAlphaMultiplier(float opacity)
    {
        this.alphaMultiplier = opacity;
        if (this.badgeSprite != null)
        {
            this.badgeSprite.updateAlpha(opacity);
        }
        if (this.badgeTextSprite != null)
        {
            this.badgeTextSprite.updateAlpha(opacity);
        }
    }

    @Override
    public float alphaMultiplier()
    {
        return this.alphaMultiplier;
    }

    @Override
    public Context getContext()
    {
        return this.context;
    }

    /**
     * The badge sprite is recreated in place, while the text sprite is replaced by a new one built
     * from the stored text and style.
     */
    @Override
    public void recreateAssets()
    {
        if (this.badgeSprite != null)
        {
            this.badgeSprite.recreate();
        }
        this.badgeTextSprite = new SpriteTextOpenGLImpl( this.getContext(), this.textString, this.textString, this.textDimensions, Paint.Align.CENTER, this.typeface, this.fontSize, this.textColour, this.textBackgroundColour);
    }

    /**
     * Removes the badge at once, without the fade that "shutdown" uses.
     */
    @Override
    public void offerReleased(final Intent offerClickIntent)
    {
        this.removeFromScene();
    }

    @Override
    public void removeFromScene()
    {
        Scenegraph.getInstance().removeNode( this);
    }

    //
    // Private Methods
    //

    void updateMatrices()
    {
        float[] modelMatrix = new float[16];

        Matrix.setIdentityM( modelMatrix, 0);
        // Translate then scale, so the quad grows about the position: with position (100, 30) and
        // scale 16, a unit vertex (1, 0) maps to (116, 30).
        Matrix.translateM( modelMatrix, 0, this.position.x, this.position.y, 0.0f);
        Matrix.scaleM( modelMatrix, 0, this.scale.x, this.scale.y, 1.0f);
        this.badgeSprite.setMatrix( modelMatrix);

        Matrix.setIdentityM( modelMatrix, 0);
        Matrix.translateM( modelMatrix, 0, this.position.x + this.textOffset.x, this.position.y + this.textOffset.y, 0.0f);
        // The text uses the fixed textScale rather than the eased badge scale, so its size stays
        // the same when the badge width changes.
        Matrix.scaleM( modelMatrix, 0, this.textScale, this.textScale, 1.0f);
        this.badgeTextSprite.setMatrix( modelMatrix);
    }

    private PointF determinePositionFromCorner( final OfferSession.OffersCorner corner)
    {
        final float density = DeviceUtils.contentScaleFactor( this.context);
        // Inset from the screen edges, e.g. (32, 30) at a density of 2.
        final PointF offset = new PointF( 16 * density, 15 * density);
        // Both tweak values are 0, so they leave the corner positions unchanged.
        float topTweak = 0;

        float textScaleOffsetX = 0;

        // Depending upon the corner we select we have to tweak the position of the icon.
        final RectF bounds = DeviceUtils.screenbounds( this.getContext());

        // Get the corner location.
        PointF pos;
        // Bottom corners use y = offset.y and top corners height minus offset.y, so y grows
        // upward; for 1080 x 1920 bounds at density 2, bottom right is (1048, 30) and top left is
        // (32, 1890).
        switch (corner)
        {
            case OFFERS_CORNER_BOTTOM_RIGHT:
            {
                pos = new PointF( bounds.width() - offset.x - textScaleOffsetX, offset.y);
                break;
            }
            case OFFERS_CORNER_BOTTOM_LEFT:
            {
                // The offset object is created fresh on each call, so returning it shares no state
                // with other positions.
                pos = offset;
                break;
            }
            case OFFERS_CORNER_TOP_LEFT:
            {
                pos = new PointF( offset.x, bounds.height() - offset.y - topTweak);
                break;
            }
            case OFFERS_CORNER_TOP_RIGHT:
            // Top right is also the fallback for any value not matched above.
            default:
            {
                pos = new PointF( bounds.width() - offset.x - textScaleOffsetX, bounds.height() - offset.y - topTweak);
                break;
            }
        }

        return pos;
    }
}
