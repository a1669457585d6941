/*
 * Declares a drawable image element: callers set its matrix, frame, alpha, scale, size, position
 * and rotation, rebuild it from a bitmap, and draw it with a projection matrix.
 */
package com.velteno.liboffers.gui.renderer;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

public interface Sprite {

	void setMatrix(float[] matrix);
	void setFrame(RectF rect);
	void updateAlpha(float alpha);

	void setScale(float x, float y);
	void setWidth(int width);
	void setHeight(int height);

	String getIdentifier();
	void recreate();
	void recreate(Bitmap imageData, boolean recycleBitmap);

	void drawWithProjectionMatrix(float[] projectionMatrix);
	void setPosition(PointF position);
	void setRotation(PointF rotation);
	void shutdown();

}
