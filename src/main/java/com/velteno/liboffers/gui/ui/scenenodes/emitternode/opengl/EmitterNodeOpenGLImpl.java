/*
 * Runs a particle emitter as a scene node. initialise reads the emitter settings from a map, and
 * update advances the emitter clock. While that clock is under the emitter duration, update spawns
 * sprite wrappers through emitSprite until the measured rate reaches the target rate or a cap is
 * hit. It then moves, fades, scales and rotates each live wrapper, and drops the ones whose own
 * lifetime has run out. draw renders every live sprite. The emitter position, radius, type and
 * objectProperties map are shared state read by emitSprite, so initialise or the setters must fill
 * them before the first update. Once emission time is over and no wrappers remain, the node
 * removes itself from the Scenegraph singleton.
 */
package com.velteno.liboffers.gui.ui.scenenodes.emitternode.opengl;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.FloatMath;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;

public class EmitterNodeOpenGLImpl implements SceneNode, EmitterNode {
	private static final String LOG_TAG = "OffersEmitterNode";
	
	private Context context = null;
	
	/**
	 * Live wrappers in emission order. draw renders them in this order, and removal keeps the
	 * order of the rest.
	 */
	private ArrayList<EmittedObjectWrapper> emittedObjects;
	/**
	 * Template read by emitSprite for every new object: "image", "identifier" and "duration" are
	 * required, and the other keys are optional with defaults.
	 */
	private HashMap<String, Object> objectProperties;
    
    private float diameter;                    ///< The diameter of the emitter
    private float radius;                      ///< The radius of the emitter
    
	private PointF position;
	private PointF direction;
	private float speed;

	private PointF scale;
    private PointF rotation;
    
    private float duration;
    /**
     * Emitter age in seconds, summed from update timesteps. Emission stops once it reaches
     * duration.
     */
    private float time;
    private float numberOfObjectsToEmitPerSecond;
    /**
     * Counts every object ever emitted and is never decremented, so it measures the lifetime cap
     * and the average emission rate.
     */
    private int totalNumberOfObjectsEmitted;
    private int maximumNumberOfObjectsToEmit;    ///< The maximum number of objects to emit (throughout life of emitter)
    private int maximumNumberOfObjectsActive;    ///< The maximum number of active objects at any time
    
    private EmitterType emitterType;
    
    /**
     * Per-object state for one emitted sprite. rotation.x holds its z angle in radians, and time
     * is its age checked against its own duration.
     */
    class EmittedObjectWrapper {
    	private Sprite object;
    	private PointF position;
    	private PointF rotation;
    	private PointF scale;
    	private PointF direction;
    	private float speed;
    	private float duration;
    	private float time;
    	
    	private float rotateZ;            ///< The radians to rotate the sprite every second
    	private float scaleFactor;        ///< The amount to multiply the scale by on each update
    	private float alphaMultiplier;    ///< The current alphaMultiplier value
    	
    	private float targetAlphaMultiplier;    ///< The final alphaMultiplier value
    	
    	public EmittedObjectWrapper() {
    		position = new PointF(0, 0);
    		rotation = new PointF(0, 0);
    		scale = new PointF(0, 0);
    		direction = new PointF(0, 0);
    	}
    	
    	public PointF direction() {
    		return direction;
    	}
    	
    	/**
    	 * Stores a unit-length copy, so (3, 4) becomes (0.6, 0.8). A zero vector leaves the
    	 * previous direction in place rather than dividing by zero.
    	 */
    	public void setDirection(PointF direction) {
    		float lengthSqr = (direction.x * direction.x) + (direction.y * direction.y);
    		if (lengthSqr > 0) {
    			float length = FloatMath.sqrt(lengthSqr);
    			float normalisedDirectionX = (direction.x / length);
    			float normalisedDirectionY = (direction.y / length);
    			this.direction = new PointF(normalisedDirectionX, normalisedDirectionY);
    		}
    	}
    	
    	/**
    	 * With Matrix post-multiplying, vertices are rotated first, then scaled, then translated
    	 * to position. The rotation is converted from radians to degrees because rotateM takes
    	 * degrees about the z axis.
    	 */
    	void updateMatrix() {
    		float[] objMat = new float[16];
    		
    		Matrix.setIdentityM(objMat, 0);
    			    		
    		Matrix.translateM(objMat, 0, position.x, position.y, 0);
    		Matrix.scaleM(objMat, 0, scale.x, scale.y, 1f);
    		Matrix.rotateM(objMat, 0, (float) Math.toDegrees(rotation.x), 0, 0, 1);
    		
    		object.setMatrix(objMat);
    	}
    	
    	public void recreateAssets() {
    		if (object != null) {
    			object.recreate();
    		}
    	}    	
    };
	
    
    /**
     * Keeps only the context. initialise must run before update, draw or shutdown, because the
     * list and settings are created there.
     */
    public EmitterNodeOpenGLImpl(Context context) {
    	this.context = context;
	}

    
	/**
	 * Reads "duration", "diameter" and "numberOfObjectsToEmitPerSecond" as Float, so each must be
	 * present or unboxing null throws. Both object limits default to 100 when absent. The radius
	 * is derived as half the diameter.
	 */
	@Override
	public void initialise(HashMap<String, Object> initData) {
    	OffersLog.d(LOG_TAG, "Emitter Initialisation Data: " + initData, false);
    	
    	duration = (Float) initData.get("duration");
    	position = (PointF) initData.get("position");
    	rotation = (PointF) initData.get("rotation");
    	scale = (PointF) initData.get("scale");
    	
    	diameter = (Float) initData.get("diameter");
    	radius = diameter / 2.0f;
    	
        time = 0.0f;
    	totalNumberOfObjectsEmitted = 0;
        maximumNumberOfObjectsToEmit = 100;
        if (initData.containsKey("maximumNumberOfObjectsToEmit"))
            maximumNumberOfObjectsToEmit = ((Integer) initData.get("maximumNumberOfObjectsToEmit")).intValue();
        
        maximumNumberOfObjectsActive = 100;
        if (initData.containsKey("maximumNumberOfObjectsActive"))
            maximumNumberOfObjectsActive = ((Integer) initData.get("maximumNumberOfObjectsActive")).intValue();

        numberOfObjectsToEmitPerSecond = (Float) initData.get("numberOfObjectsToEmitPerSecond");
        
        emittedObjects = new ArrayList<EmittedObjectWrapper>(maximumNumberOfObjectsToEmit);

        emitterType = (EmitterType) initData.get("type");
                
        objectProperties = (HashMap<String, Object>) initData.get("objectProperties");
	}

	/**
	 * Shuts down every live sprite and empties the list. The emitter itself stays in the scene
	 * graph.
	 */
	@Override
	public void shutdown() {
		for (EmittedObjectWrapper objectWrapper : emittedObjects) {
			objectWrapper.object.shutdown();
			objectWrapper.object = null;
		}
		
		emittedObjects.clear();
	}

	/**
	 * Only a "duration" entry is acted on. Raising it while time is still below the new value lets
	 * emission carry on.
	 */
	@Override
	public void processMessage(HashMap<String, Object> message) {
    	if (message.containsKey("duration")) {
    		this.duration = (Float) message.get("duration");
    	}
	}

	/**
	 * The timestep is in seconds and drives emitter age, object age, movement and rotation.
	 * nominalFramerateFactor scales only the alpha and scale steps.
	 */
	@Override
	public void update(double timestep, double nominalFramerateFactor) {
    	time += timestep;

        if (time < duration) {
            // Average rate since start. If time is still zero, 0/0 is NaN, the loop test fails and
            // nothing is emitted.
            float emissionRate = ((float) totalNumberOfObjectsEmitted / time);

            // Emits in bursts until the average catches up. For example, with a target of 10 per
            // second, time 0.5 and 3 emitted, the rate is 6, so two more are emitted to reach
            // 5/0.5 = 10.
            while (emissionRate < numberOfObjectsToEmitPerSecond &&
                   totalNumberOfObjectsEmitted < maximumNumberOfObjectsToEmit &&
                   emittedObjects.size() < maximumNumberOfObjectsActive) {
            	OffersLog.d(LOG_TAG, "Emission total: " + totalNumberOfObjectsEmitted, false);
            	OffersLog.d(LOG_TAG, "Number of objects active: " + emittedObjects.size(), false);
            	OffersLog.d(LOG_TAG, "Emitter emission rate: " + emissionRate, false);

                emitSprite();

            	emissionRate = ((float) totalNumberOfObjectsEmitted / time);
            }
        }

        // Expired wrappers are collected first and removed afterwards, since removing from
        // emittedObjects inside the for-each would throw ConcurrentModificationException.
        ArrayList<EmittedObjectWrapper> removeList = new ArrayList<EmittedObjectWrapper>(2);
        for (EmittedObjectWrapper objectWrapper : emittedObjects) {
        	objectWrapper.time += timestep;
        	
            if (objectWrapper.time < objectWrapper.duration) {
            	updateSprite(objectWrapper, timestep, nominalFramerateFactor);
            } else
                removeList.add(objectWrapper);
        }

        for (EmittedObjectWrapper objectWrapper : removeList) {
			objectWrapper.object.shutdown();
			objectWrapper.object = null;
			emittedObjects.remove(objectWrapper);
        }

        // Both conditions are needed: objects still alive after emission ends keep the node in
        // place until the last one expires.
        if ((time >= duration) && (emittedObjects.size() == 0))
            Scenegraph.getInstance().removeNode(this);
	}
    
    /**
     * Builds one wrapper from objectProperties and the emitter shape. It throws
     * IllegalArgumentException when image, identifier or duration is missing, and a missing key
     * for an optional property keeps its default.
     */
    void emitSprite() {
        String imageName = null;
        if (objectProperties.containsKey("image"))
        	imageName = (String) objectProperties.get("image");
        if ((imageName == null) || imageName.isEmpty())
        	throw new IllegalArgumentException("Invalid imageName for emitted object");

        String identifier = null;
        if (objectProperties.containsKey("identifier"))
        	identifier = (String) objectProperties.get("identifier");
        if ((identifier == null) || identifier.isEmpty())
        	throw new IllegalArgumentException("Invalid identifier for emitted object");
        
        // Always create a new instance of this sprite for each node that is emitted
        SpriteOpenGLImpl spriteInstance = new SpriteOpenGLImpl(getContext(), identifier, imageName);
        if (spriteInstance != null) {
            if (!objectProperties.containsKey("duration")) {
            	throw new IllegalArgumentException("No duration specified for emitter object");
            }
            
            float directionX = 0.0f;
            float directionY = 0.0f;
            
            EmittedObjectWrapper objectWrapper = new EmittedObjectWrapper();
            objectWrapper.object = spriteInstance;
            objectWrapper.duration = (Float) objectProperties.get("duration");
            
            if (objectProperties.containsKey("directionX"))
            	directionX = (Float) objectProperties.get("directionX");
            if (objectProperties.containsKey("directionY"))
            	directionY = (Float) objectProperties.get("directionY");
            // Stored as given and not normalised, so the vector length multiplies the speed in
            // updateSprite.
            objectWrapper.direction = new PointF(directionX, directionY);
            
            if (objectProperties.containsKey("speed"))
            	objectWrapper.speed = (Float) objectProperties.get("speed");
            
            float scaleX = 1.0f;
            float scaleY = 1.0f;
            if (objectProperties.containsKey("scaleX"))
            	scaleX = (Float) objectProperties.get("scaleX");
            if (objectProperties.containsKey("scaleY"))
            	scaleY = (Float) objectProperties.get("scaleY");
            objectWrapper.scale = new PointF(scaleX, scaleY);
            
            float rotateZ = 0.0f;
            if (objectProperties.containsKey("rotateZ"))
            	rotateZ = (Float) objectProperties.get("rotateZ");
            objectWrapper.rotateZ = rotateZ;
            
            float scaleFactor = 1.0f;
            if (objectProperties.containsKey("scaleFactor"))
            	scaleFactor = (Float) objectProperties.get("scaleFactor");
            objectWrapper.scaleFactor = scaleFactor;
            
            float alphaMult = 1.0f;
            if (objectProperties.containsKey("alphaMult"))
            	alphaMult = (Float) objectProperties.get("alphaMult");
            objectWrapper.alphaMultiplier = alphaMult;
            
            float targetAlphaMult = 1.0f;
            if (objectProperties.containsKey("targetAlphaMult"))
            	targetAlphaMult = (Float) objectProperties.get("targetAlphaMult");
            objectWrapper.targetAlphaMultiplier = targetAlphaMult;

            // A point emitter hands every object the emitter's own PointF. updateSprite replaces
            // the position rather than mutating it, so the emitter position does not move.
            if (emitterType == EmitterType.ET_POINT) {
                objectWrapper.position = position;
            } else if (emitterType == EmitterType.ET_AREA) {
                // Calculate a random point in the emission circle
                float rotZDegrees = (float) (Math.random() * 360.0);
                float rotZRadians = (float) Math.toRadians(rotZDegrees);

                float dirX = FloatMath.sin(rotZRadians);
                float dirY = FloatMath.cos(rotZRadians);

                // Vary the length percentage each time to places randomly within the possible circle
                float offsetX = dirX * ((((float) (Math.random() * 100.0)) / 100.0f) * radius);
                float offsetY = dirY * ((((float) (Math.random() * 100.0)) / 100.0f) * radius);
                
                // Now add the position offset to this number
                float posX = position.x + offsetX;
                float posY = position.y + offsetY;
                objectWrapper.position = new PointF(posX, posY);
            } else if (emitterType == EmitterType.ET_PERIMETER) {
                // At 0 degrees the direction is (0, 1). At 90 degrees it is (1, 0), the object
                // starts radius units to the right of the centre with rotation -π/2, and it moves
                // outward, replacing any configured direction.
                float rotZDegrees = (float) (Math.random() * 360.0);
                float rotZRadians = (float) Math.toRadians(rotZDegrees);

                float dirX = FloatMath.sin(rotZRadians);
                float dirY = FloatMath.cos(rotZRadians);

                objectWrapper.rotation = new PointF(-rotZRadians, 0.0f);
                objectWrapper.direction = new PointF(dirX, dirY);

                // Now calculate the perimeter position of the emitter
                float offsetX = dirX * radius;
                float offsetY = dirY * radius;
                float posX = position.x + offsetX;
                float posY = position.y + offsetY;
                objectWrapper.position = new PointF(posX, posY);
            }

            objectWrapper.updateMatrix();

            emittedObjects.add(objectWrapper);

            // Called once per emitted object, after the wrapper is in the list and before the
            // count is raised.
            createEmissionAudioNode();
            
            totalNumberOfObjectsEmitted++;                
        }
    }
    
    void createEmissionAudioNode() {
    }
    
    void emitObject(String classType) {
    }
    
    /**
     * Sets updateMatrix only when position, scale or rotation changed, so an object that only
     * fades keeps its existing matrix.
     */
    void updateSprite(EmittedObjectWrapper objectWrapper, double timestep, double nominalFramerateFactor) {
        boolean updateMatrix = false;
        
        // If it has a speed, update the position based on the timestep
        if (objectWrapper.speed > 0.0f) {
            // The velocity is in units per second, so it is multiplied by the timestep. With
            // direction (0, 1), speed 50 and a 0.02 step, the object moves 1 unit.
            float velocityX = objectWrapper.direction.x * objectWrapper.speed;
            float velocityY = objectWrapper.direction.y * objectWrapper.speed;
            
            float posX = objectWrapper.position.x + (velocityX * (float)timestep);
            float posY = objectWrapper.position.y + (velocityY * (float)timestep);
            objectWrapper.position = new PointF(posX, posY);
            
            updateMatrix = true;
        }
        
        // If the alphaMultiplier has changed gradually make it tend towards it's target
        float percentComplete = objectWrapper.time / objectWrapper.duration;
        float alphaMultiplierDiff = objectWrapper.targetAlphaMultiplier - objectWrapper.alphaMultiplier;
        if ((percentComplete > 0.60f) && (Math.abs(alphaMultiplierDiff) > 0.001f))
        {
            float lerpRate = percentComplete * 0.15f;
            objectWrapper.alphaMultiplier += (alphaMultiplierDiff * lerpRate) * (float)nominalFramerateFactor;
            objectWrapper.object.updateAlpha(objectWrapper.alphaMultiplier);
        }
        
        // If it's scaled
        if (objectWrapper.scaleFactor != 1) {
            // The net effect is scale × (1 + (scaleFactor − 1) × factor). With scaleFactor 1.02
            // the scale grows 2% per update at factor 1 and 4% at factor 2, compounding each
            // update.
            float targetScaleX = objectWrapper.scale.x * objectWrapper.scaleFactor;
            float targetScaleY = objectWrapper.scale.y * objectWrapper.scaleFactor;
            
            float scaleXDiff = targetScaleX - objectWrapper.scale.x;
            float scaleYDiff = targetScaleY - objectWrapper.scale.y;
            float scaleX = objectWrapper.scale.x + (scaleXDiff * (float)nominalFramerateFactor);
            float scaleY = objectWrapper.scale.y + (scaleYDiff * (float)nominalFramerateFactor);
            objectWrapper.scale = new PointF(scaleX, scaleY);
            
            updateMatrix = true;
        }
        
        if (objectWrapper.rotateZ != 0) {
            // rotateZ is in radians per second. For example, 3.14 with a 0.5 step adds about half
            // a turn.
            float rotZ = objectWrapper.rotation.x + (objectWrapper.rotateZ * (float)timestep);
            objectWrapper.rotation = new PointF(rotZ, objectWrapper.rotation.y);
            
            updateMatrix = true;
        }
        
        if (updateMatrix) {
            objectWrapper.updateMatrix();
        }
    }

	/**
	 * Sets standard alpha blending before drawing, so each sprite's alpha blends over what is
	 * already drawn. Later emissions are painted on top.
	 */
	@Override
	public void draw(float[] projectionMatrix) {
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		for (EmittedObjectWrapper objectWrapper : emittedObjects) {
			objectWrapper.object.drawWithProjectionMatrix(projectionMatrix);
		}
	}

	/**
	 * Reports no hit for any point. The radius overload below does the same.
	 */
	@Override
	public boolean hitTest(PointF point) {
		return false;
	}

	@Override
	public boolean hitTest(PointF testPoint, float radius) {
		return false;
	}

	@Override
	public Context getContext() {
		return context;
	}
	
    /**
     * Forwards to each wrapper, which recreates its sprite when it has one.
     */
    public void recreateAssets() {
    	for (EmittedObjectWrapper object : emittedObjects) {
    		object.recreateAssets();
    	}
    }

    public void setPosition(PointF position) {
    	this.position = position;
    }
    public PointF position() {
    	return position;
    }

    public void setSpeed(float speed) {
    	this.speed = speed;
    }
    public float speed() {
    	return speed; 
    }

    /**
     * Applies the same normalisation rule as the wrapper: a zero-length input is ignored.
     */
    public void setDirection(PointF direction) {
		float lengthSqr = (direction.x * direction.x) + (direction.y * direction.y);
		if (lengthSqr > 0) {
			float length = FloatMath.sqrt(lengthSqr);
			float normalisedDirectionX = (direction.x / length);
			float normalisedDirectionY = (direction.y / length);
			this.direction = new PointF(normalisedDirectionX, normalisedDirectionY);
		}
    }
    public PointF direction() {
    	return direction;
    }
    /**
     * Always the zero vector, whatever speed and direction hold.
     */
    public PointF velocity() {
    	return new PointF(0, 0);
    }

    public void setScale(PointF scale) {
    	this.scale = scale;
    }
    public PointF scale() {
    	return scale;
    }

    public void setRotation(PointF rotation) {
    	this.rotation = rotation;
    }
    public PointF rotation() {
    	return rotation;
    }
    
    /**
     * Returns 0 regardless of the radius field.
     */
    public float radius() {
    	return 0;
    }

    public void setCollisionEnabled(boolean enabled) {    	
    }
    public boolean collisionEnabled() {
    	return false;
    }

    public void setAllowCollisionChanges(boolean allow) {    	
    }
    public boolean allowCollisionChanges() {
    	return false;
    }
    
    /**
     * The argument is not stored, and alphaMultiplier below always reports 1.
     */
    public void setAlphaMultiplier(float alphaMultiplier) {
    }

    public float alphaMultiplier() {
    	return 1.0f;
    }
    
	public void setDuration(float duration) {
		this.duration = duration;
	}

	/**
	 * Takes effect on the next update, where it is compared against the lifetime average rate.
	 */
	public void setNumberOfObjectsToEmitPerSecond(float emit) {
        numberOfObjectsToEmitPerSecond = emit;
	}

	/**
	 * Lowering this does not remove live objects. It only blocks emission until enough of them
	 * expire.
	 */
	public void setMaximumNumberOfObjectsActive(int count) {
        maximumNumberOfObjectsActive = count;
	}

	/**
	 * A lifetime cap checked against totalNumberOfObjectsEmitted. Values at or below the current
	 * total stop further emission.
	 */
	public void setMaximumNumberOfObjectsToEmit(int count) {
        maximumNumberOfObjectsToEmit = count;
	}

	/**
	 * Keeps the radius in step, since emitSprite reads the radius rather than the diameter.
	 */
	public void setDiameter(float diameter) {
        this.diameter = diameter;
        this.radius = diameter / 2.0f;
	}

	/**
	 * Read on each emission, so switching type changes where new objects appear but not where
	 * existing ones are.
	 */
	public void setEmitterType(EmitterType type) {
		emitterType = type;
	}

}
