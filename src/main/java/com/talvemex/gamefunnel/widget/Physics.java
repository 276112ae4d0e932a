/*
 * Wraps a Box2D world with body-creation helpers, keeps scene2d actors placed over their bodies,
 * and records a replayable trace of how tracked bodies move. update() is called each frame: it
 * derives the world/screen scale from the parent actor's height, steps the world in fixed slices
 * while a simulation runs, copies body positions onto attached actors, and draws debug outlines.
 * startSimulation snapshots the bodies registered through simulateBody and installs a contact
 * listener that logs hit positions. updateSimulation then appends [step, x, y] samples until no
 * tracked body is both awake and active, or stopSimulation was called, and passes the trimmed JSON
 * to the callback. playAnimation replays such JSON as tweens on the attached actors and suspends
 * actor syncing until it finishes.
 */
package com.talvemex.gamefunnel.widget;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Linear;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;

import java.util.HashMap;
import java.util.Map;

public class Physics {
	public  static       float        SIMULATION_SCALE           = 2f;
	/**
	 * update consumes frame time in slices of this length, and playAnimation converts recorded
	 * step numbers back to seconds with it.
	 */
	public  static       float        SIMULATION_STEP_TIME       = 1f / 60f;
	/**
	 * Every fifth simulation iteration, the positions of bodies flagged as hit are sampled.
	 */
	public  static final int          SIMULATION_SAVE_STEPS      = 5;
	/**
	 * Recomputed in update as parent height divided by world height: a parent 800 px tall over a
	 * world 16 units high gives 50 px per unit, and 0.02 for screenToWorldScale.
	 */
	private float        worldToScreenScale = 1f;
	private float        screenToWorldScale = 1f;
	private float        worldWidth         = 1;
	private float        worldHeight        = 1;
	private float        worldRatio         = 1;
	/**
	 * Frame time not yet consumed by fixed steps, carried over between frames.
	 */
	private float        simulationAcc      = 0f;
	private boolean      simulating         = false;
	private boolean      endSimulation      = false;
	/**
	 * Cleared while playAnimation's tweens own the actor positions, so update does not overwrite
	 * them.
	 */
	private boolean      syncActors         = true;
	private boolean      animating          = false;
	/**
	 * Set while skipSimulation steps the world synchronously, so update does not step it as well.
	 */
	private boolean      skipSimulation     = false;
	private TweenManager tweens;
	private boolean         debug;
	private World           world;
	private Actor           parent;
	private SimulationCallback callback;
	/**
	 * One child array per tracked body index, each holding [step, x, y] samples.
	 */
	private JsonValue          simulationData;
	/**
	 * Fixed steps taken since startSimulation; it is the step value written into every sample.
	 */
	private int                simulationIteration;
	private ContactListener    listener;
	private Util.Callback      animationEndCallback;
	private Box2DDebugRenderer debugRenderer;
	private OrthographicCamera debugCamera;
	private Array<Tween>       animations;
	/**
	 * Last seen position and velocity per tracked index, aligned with simulateBodies;
	 * updateSimulation compares against them to spot a resting body that starts moving.
	 */
	private Array<Vector2>     simulateBodiesPos;
	private Array<Vector2>     simulateBodiesSpeed;
	
	/**
	 * Body to actor map, used both for per-frame syncing and for finding the actor to tween during
	 * replay.
	 */
	private final HashMap<Body, Actor> attachments;
	/**
	 * Traces are indexed both by position in this list and by the index given to simulateBody, so
	 * the two are expected to match and stay below the list size.
	 */
	private final Array<Body>          simulateBodies;
	
	public Physics (TweenManager t, Vector2 g) {this(t, g, null);}
	
	public Physics (TweenManager t, Vector2 g, Actor p) {this(t, g, p, false);}
	
	public Physics (TweenManager t, Vector2 g, Actor p, boolean d) {
		tweens = t;
		debug = d;
		// Box2D's global velocity threshold: collisions slower than 0.1 are resolved as inelastic.
		World.setVelocityThreshold(0.1f);
		// Sleeping is enabled, which the simulation relies on, since it ends once tracked bodies
		// fall asleep.
		world = new World(g, true);
		attachments = new HashMap<>();
		setParent(p);
		simulateBodies = new Array<>();
	}
	
	public void setWorldSize (float w, float h) {
		worldWidth = w;
		worldHeight = h;
		worldRatio = h / w;
	}
	
	public Body createChain (float x, float y, float[] s, BodyDef.BodyType t) {return createChain(x, y, s, t, 1f, 1f, 0f);}
	
	/**
	 * s holds flat x,y vertex pairs relative to the body position; the shape is disposed once the
	 * fixture has been created from it.
	 */
	public Body createChain (float x, float y, float[] s, BodyDef.BodyType t, float d, float f, float r) {
		ChainShape shape = new ChainShape();
		shape.createChain(s);
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = t;
		bodyDef.position.set(x, y);
		Body body = world.createBody(bodyDef);
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
		fixtureDef.density = d;
		fixtureDef.friction = f;
		fixtureDef.restitution = r;
		body.createFixture(fixtureDef);
		shape.dispose();
		return body;
	}
	
	public Body createPolygon (float x, float y, float[] s, BodyDef.BodyType t) {return createPolygon(x, y, s, t, 1f, 1f, 0f);}
	
	public Body createPolygon (float x, float y, float[] s, BodyDef.BodyType t, float d, float f, float r) {
		PolygonShape shape = new PolygonShape();
		shape.set(s);
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = t;
		bodyDef.position.set(x, y);
		Body body = world.createBody(bodyDef);
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
		fixtureDef.density = d;
		fixtureDef.friction = f;
		fixtureDef.restitution = r;
		body.createFixture(fixtureDef);
		shape.dispose();
		return body;
	}
	
	public Body createBox (float x, float y, float w, float h, BodyDef.BodyType t) {return createBox(x, y, w, h, t, 1f, 1f, 0f);}
	
	/**
	 * x and y give the bottom-left corner. setAsBox takes half extents around the body origin, so
	 * the body sits at the center: x=0, y=0, w=4, h=1 places it at (2, 0.5) with half extents 2
	 * and 0.5.
	 */
	public Body createBox (float x, float y, float w, float h, BodyDef.BodyType t, float d, float f, float r) {
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = t;
		bodyDef.position.set(x + w * 0.5f, y + h * 0.5f);
		Body body = world.createBody(bodyDef);
		PolygonShape shape = new PolygonShape();
		shape.setAsBox(w * 0.5f, h * 0.5f);
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
		fixtureDef.density = d;
		fixtureDef.friction = f;
		fixtureDef.restitution = r;
		body.createFixture(fixtureDef);
		shape.dispose();
		return body;
	}
	
	public Body createCircle (float x, float y, float r, BodyDef.BodyType t) {
		return createCircle(x, y, r, t, 1f, 1f, 0f, false, false, 0);
	}
	
	/**
	 * b is restitution, s makes a sensor, bul enables bullet collision handling, and group becomes
	 * the fixture's collision group index.
	 */
	public Body createCircle (float x, float y, float r, BodyDef.BodyType t, float d, float f, float b, boolean s, boolean bul, int group) {
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = t;
		bodyDef.position.set(x, y);
		Body body = world.createBody(bodyDef);
		body.setLinearDamping(1.25f);
		// Maximal angular damping keeps circles from rolling; linear damping bleeds off speed so
		// bodies settle and can sleep.
		body.setAngularDamping(Float.MAX_VALUE);
		body.setBullet(bul);
		CircleShape shape = new CircleShape();
		shape.setRadius(r);
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
		fixtureDef.density = d;
		fixtureDef.friction = f;
		fixtureDef.restitution = b;
		fixtureDef.filter.groupIndex = (short) group;
		if (s) fixtureDef.isSensor = true;
		body.createFixture(fixtureDef);
		shape.dispose();
		return body;
	}
	
	/**
	 * With bottomless true, four walls of thickness padding lie inside the world rectangle; in a
	 * 10x20 world with padding 1, they are a floor at y 0..1, a ceiling at 19..20, and side walls
	 * spanning y 1..19. Otherwise the walls sit just outside the rectangle and the wide top and
	 * bottom pieces cover the corners.
	 */
	public void createBoundaries (float padding, boolean bottomless) {
		if (bottomless) {
			createBox(0, 0, worldWidth, padding, BodyDef.BodyType.StaticBody);
			createBox(0, worldHeight - padding, worldWidth, padding, BodyDef.BodyType.StaticBody);
			createBox(0, padding, padding, worldHeight - 2 * padding, BodyDef.BodyType.StaticBody);
			createBox(worldWidth - padding, padding, padding, worldHeight - 2 * padding, BodyDef.BodyType.StaticBody);
		}
		else {
			createBox(-padding, -padding, worldWidth + 2 * padding, padding, BodyDef.BodyType.StaticBody);
			createBox(-padding, worldHeight, worldWidth + 2 * padding, padding, BodyDef.BodyType.StaticBody);
			createBox(-padding, 0, padding, worldHeight, BodyDef.BodyType.StaticBody);
			createBox(worldWidth, 0, padding, worldHeight, BodyDef.BodyType.StaticBody);
		}
	}
	
	/**
	 * Arguments give the parent's screen rectangle. The viewport grows by app size over rect size,
	 * so when the parent is half the app width, the camera shows twice worldWidth and the world
	 * fills that half. The camera position is shifted by the rect origin converted to world units.
	 */
	public void setDebug (float x, float y, float width, float height) {
		if (debugRenderer == null) debugRenderer = new Box2DDebugRenderer();
		if (debugCamera == null) debugCamera = new OrthographicCamera();
		float scaleWidth = width / UI.getAppWidth();
		float scaleHeight = height / UI.getAppHeight();
		debugCamera.setToOrtho(false, worldWidth / scaleWidth, worldHeight / scaleHeight);
		debugCamera.position.set(debugCamera.viewportWidth * 0.5f - x * screenToWorldScale,
								 debugCamera.viewportHeight * 0.5f - y * screenToWorldScale, 0f);
		debugCamera.update();
	}
	
	/**
	 * When debug drawing is active, this ends and restarts the batch, so it must be called between
	 * batch.begin and batch.end.
	 */
	public void update (SpriteBatch batch) {
		if (parent != null) {
			worldToScreenScale = parent.getHeight() / worldHeight;
			screenToWorldScale = worldHeight / parent.getHeight();
			if (debug) setDebug(Util.getRootX(parent, true), Util.getRootY(parent, true), parent.getWidth(), parent.getHeight());
		}
		
		if (simulating && !skipSimulation) {
			simulationAcc += Gdx.graphics.getDeltaTime();
			// simulating is checked again on each pass because updateSimulation can end the run
			// partway through a frame's backlog of steps.
			while (simulating && simulationAcc > SIMULATION_STEP_TIME) {
				// Six velocity iterations and two position iterations per step.
				world.step(SIMULATION_STEP_TIME, 6, 2);
				updateSimulation();
				simulationAcc -= SIMULATION_STEP_TIME;
			}
		}
		
		if (syncActors) for (Map.Entry<Body, Actor> entry : attachments.entrySet()) {
			Body body = entry.getKey();
			Actor actor = entry.getValue();
			setPositionFromBody(actor, body);
		}
		
		if (debugRenderer != null) {
			batch.end();
			debugRenderer.render(world, debugCamera.combined);
			batch.begin();
		}
	}
	
	/**
	 * Centers the actor on the body: for a body at (2,3), scale 50, a 40x40 actor and a parent at
	 * (100,0), the actor is placed at (180,130).
	 */
	public void setPositionFromBody (Actor actor, Body body) {
		Vector2 physicsPos = body.getPosition();
		actor.setPosition(physicsPos.x * worldToScreenScale - actor.getWidth() * 0.5f + (parent != null ? parent.getX() : 0),
						  physicsPos.y * worldToScreenScale - actor.getHeight() * 0.5f + (parent != null ? parent.getY() : 0));
	}
	
	/* SIMULATION */
	
	private class BodyData {
		int     id;
		boolean hit;
		
		public BodyData (int i) {this(i, false);}
		
		public BodyData (int i, boolean h) {
			id = i;
			hit = h;
		}
	}
	
	public interface SimulationCallback {
		void onSimulationEnd (JsonValue data);
	}
	
	/**
	 * Bodies must be registered with simulateBody before this call, since the snapshot arrays are
	 * sized from the current list.
	 */
	public void startSimulation (SimulationCallback c, ContactListener l) {
		simulating = true;
		endSimulation = false;
		callback = c;
		listener = l;
		int size = simulateBodies.size;
		simulateBodiesPos = new Array<>(size);
		simulateBodiesSpeed = new Array<>(size);
		// Arrays are filled with nulls first so that set(i) has a slot to replace even for null
		// entries.
		for (int i = 0; i < size; i++) {
			simulateBodiesPos.add(null);
			simulateBodiesSpeed.add(null);
		}
		for (int i = 0; i < size; i++) {
			Body body = simulateBodies.get(i);
			if (body != null) {
				simulateBodiesPos.set(i, new Vector2(body.getPosition()));
				simulateBodiesSpeed.set(i, new Vector2(body.getLinearVelocity()));
				if (body.getUserData() != null) ((BodyData) body.getUserData()).hit = false;
			}
		}
		
		// Every tracked body gets an initial sample at step 0, so each trace starts from its
		// origin.
		simulationData = initSimulationData(size);
		simulationIteration = 0;
		addSimulationState(true, false);
		
		// This replaces any contact listener already on the world; the caller's listener l still
		// receives each event after logging.
		world.setContactListener(new ContactListener() {
			@Override
			public void beginContact (Contact contact) {
				Body bodyA = contact.getFixtureA().getBody();
				Body bodyB = contact.getFixtureB().getBody();
				if (bodyA.getUserData() != null) {
					BodyData data = (BodyData) bodyA.getUserData();
					Vector2 pos = bodyA.getPosition();
					data.hit = true;
					// Contacts fire inside world.step, before updateSimulation increments the
					// counter, so the sample carries the previous iteration number.
					addSimulationData(data.id, pos.x, pos.y, simulationIteration);
				}
				if (bodyB.getUserData() != null) {
					BodyData data = (BodyData) bodyB.getUserData();
					Vector2 pos = bodyB.getPosition();
					data.hit = true;
					addSimulationData(data.id, pos.x, pos.y, simulationIteration);
				}
				if (listener != null) listener.beginContact(contact);
			}
			
			@Override
			public void endContact (Contact contact) {
				if (listener != null) listener.endContact(contact);
			}
			
			@Override
			public void preSolve (Contact contact, Manifold manifold) {
				if (listener != null) listener.preSolve(contact, manifold);
			}
			
			@Override
			public void postSolve (Contact contact, ContactImpulse contactImpulse) {
				if (listener != null) listener.postSolve(contact, contactImpulse);
			}
		});
	}
	
	/**
	 * Takes effect at the next updateSimulation call, which then ends the run.
	 */
	public void stopSimulation () {
		endSimulation = true;
	}
	
	private JsonValue initSimulationData (int maxBodyIndex) {
		JsonValue data = new JsonValue(JsonValue.ValueType.array);
		for (int i = 0; i < maxBodyIndex; i++) {
			data.addChild(new JsonValue(JsonValue.ValueType.array));
		}
		return data;
	}
	
	/**
	 * A sample is skipped when the body's last sample has the same step and the same coordinates,
	 * rounded to three places. This avoids duplicates when a contact and a periodic pass log the
	 * same moment.
	 */
	private void addSimulationData (int bodyId, float x, float y, int step) {
		JsonValue bodySteps = simulationData.get(bodyId);
		if (bodySteps.size > 0) {
			JsonValue lastStep = bodySteps.get(bodySteps.size - 1);
			if (lastStep.getInt(0) == step && lastStep.getFloat(1) == Util.roundToPlaces(x, 3) &&
				lastStep.getFloat(2) == Util.roundToPlaces(y, 3)) {
				return;
			}
		}
		
		JsonValue data = new JsonValue(JsonValue.ValueType.array);
		data.addChild(new JsonValue(step));
		data.addChild(new JsonValue(Util.roundToPlaces(x, 3)));
		data.addChild(new JsonValue(Util.roundToPlaces(y, 3)));
		bodySteps.addChild(data);
	}
	
	/**
	 * all samples every tracked body instead of only hit ones. filterDistinctFromOrigin skips
	 * bodies whose trace holds a single sample matching the current position. A sleeping body
	 * loses its hit flag before the check.
	 */
	private void addSimulationState (boolean all, boolean filterDistinctFromOrigin) {
		for (int i = 0; i < simulateBodies.size; i++) {
			Body body = simulateBodies.get(i);
			if (body == null) continue;
			Vector2 bodyPos = body.getPosition();
			BodyData oldData = (BodyData) body.getUserData();
			if (oldData != null) {
				if (!body.isAwake()) oldData.hit = false;
				if (all || oldData.hit) {
					if (filterDistinctFromOrigin) {
						JsonValue bodySteps = simulationData.get(i);
						if (bodySteps.size == 1 &&
							bodySteps.get(0).getFloat(1) == bodyPos.x &&
							bodySteps.get(0).getFloat(2) == bodyPos.y) {
							continue;
						}
					}
					addSimulationData(oldData.id, bodyPos.x, bodyPos.y, simulationIteration);
				}
			}
		}
	}
	
	/**
	 * Returns true while the run should continue.
	 */
	public boolean updateSimulation () {
		simulationIteration++;
		boolean stop = true;
		int size = simulateBodies.size;
		for (int i = 0; i < size; i++) {
			Body body = simulateBodies.get(i);
			if (body == null) continue;
			Vector2 newPos = body.getPosition();
			Vector2 oldPos = simulateBodiesPos.get(i);
			Vector2 newSpeed = body.getLinearVelocity();
			Vector2 oldSpeed = simulateBodiesSpeed.get(i);
			// When a body goes from zero velocity to moving, its pre-move position is logged at
			// the previous iteration. A body resting until iteration 9 and moving after step 10
			// gets a sample (9, old x, old y), so replay starts the motion at the right time.
			if (oldSpeed.x == 0 && oldSpeed.y == 0 && (newSpeed.x != 0 || newSpeed.y != 0)) {
				addSimulationData(i, oldPos.x, oldPos.y, simulationIteration - 1);
				if (body.getUserData() != null) ((BodyData) body.getUserData()).hit = true;
			}
			oldPos.set(newPos);
			oldSpeed.set(newSpeed);
		}
		// Runs at iterations 5, 10, 15 and so on.
		if (simulationIteration % SIMULATION_SAVE_STEPS == 0) {
			addSimulationState(false, false);
		}
		for (int i = 0; i < size; i++) {
			Body body = simulateBodies.get(i);
			if (body != null && body.isAwake() && body.isActive()) {
				stop = false;
				break;
			}
		}
		// A pending stopSimulation forces the end even while bodies are still awake.
		if (endSimulation) stop = true;
		if (stop) onSimulationEnd();
		return stop == false;
	}
	
	/**
	 * Detaches the internal listener, takes a final sample of every body that moved, trims the
	 * traces and passes them to the callback, then drops the callback and listener references.
	 */
	private void onSimulationEnd () {
		simulating = false;
		world.setContactListener(null);
		addSimulationState(true, true);
		if (callback != null) {
			callback.onSimulationEnd(cleanSimulationData(simulationData));
		}
		callback = null;
		listener = null;
	}
	
	/**
	 * Runs the rest of the simulation within this call; the flag blocks re-entry and stops update
	 * from stepping, and it is cleared when the loop ends.
	 */
	public void skipSimulation () {
		if (skipSimulation) return;
		skipSimulation = true;
		boolean updating = true;
		while (updating) {
			world.step(SIMULATION_STEP_TIME, 6, 2);
			updating = updateSimulation();
			if (!updating) skipSimulation = false;
		}
	}
	
	/**
	 * Removes trailing samples that repeat the position before them, in place. Samples 0:(1,1),
	 * 10:(2,2), 15:(2,2), 20:(2,2) reduce to steps 0 and 10, because the walk back stops at the
	 * first differing position.
	 */
	private JsonValue cleanSimulationData (JsonValue rawData) {
		for (int i = 0; i < rawData.size; i++) {
			JsonValue bodySteps = rawData.get(i);
			if (bodySteps.size <= 1) continue;
			float currentX, currentY;
			JsonValue step = bodySteps.get(bodySteps.size - 1);
			currentX = step.getFloat(1);
			currentY = step.getFloat(2);
			for (int j = bodySteps.size - 1; j > 0; j--) {
				JsonValue previousStep = bodySteps.get(j - 1);
				float previousX = previousStep.getFloat(1);
				float previousY = previousStep.getFloat(2);
				if (currentX == previousX && currentY == previousY) {
					bodySteps.remove(j);
				}
				else break;
			}
		}
		return rawData;
	}
	
	/* BODY ATTACHMENT */
	
	public void attachActor (Body body, Actor actor) {
		attachments.put(body, actor);
	}
	
	/**
	 * Each fixture gets group index -1, and fixtures that share a negative group never collide
	 * with each other. With stopRotation, both angular and linear velocity are zeroed.
	 */
	public void removeCollision (Body body, boolean stopRotation) {
		Filter f = new Filter();
		f.groupIndex = -1;
		for (Fixture fix : body.getFixtureList()) {
			fix.setFilterData(f);
		}
		if (stopRotation) {
			body.setAngularVelocity(0f);
			body.setLinearVelocity(0, 0);
		}
	}
	
	/**
	 * In each trace, the first sample snaps the actor into place, and every later sample adds x
	 * and y tweens that start at the previous sample's time and last for the gap. Samples at steps
	 * 30 and 90 give a delay of 0.5 s and a duration of 1 s.
	 */
	public void playAnimation (JsonValue animationData, Util.Callback c) {
		animationEndCallback = c;
		animations = new Array<>();
		syncActors = false;
		animating = true;
		int longestTime = 0;
		for (int i = 0; i < animationData.size; i++) {
			JsonValue bodySteps = animationData.get(i);
			if (i > simulateBodies.size - 1) return;
			Body body = simulateBodies.get(i);
			Actor actor = attachments.get(body);
			
			if (actor != null) for (int j = 0; j < bodySteps.size; j++) {
				JsonValue bodyStep = bodySteps.get(j);
				int step = bodyStep.getInt(0);
				float x = bodyStep.getFloat(1);
				float y = bodyStep.getFloat(2);
				if (step > longestTime) longestTime = step;
				if (j == 0) {
					actor.setPosition(x * worldToScreenScale - actor.getWidth() * 0.5f + (parent != null ? parent.getX() : 0),
									  y * worldToScreenScale - actor.getHeight() * 0.5f + (parent != null ? parent.getY() : 0));
				}
				else {
					JsonValue previousStep = bodySteps.get(j - 1);
					int previousTime = previousStep.getInt(0);
					float aDelay = previousTime * Physics.SIMULATION_STEP_TIME;
					float aDuration = (step - previousTime) * Physics.SIMULATION_STEP_TIME;
					// A two-sample trace whose endpoints match needs no movement.
					if (bodySteps.size == 2 && previousStep.getFloat(1) == x && previousStep.getFloat(2) == y) {
						// Equal point, do nothing
					}
					else {
						// Tween types 11 and 1 drive the actor's x and y
						animations.add(Tween.to(actor, 11, aDuration)
											.target(x * worldToScreenScale - actor.getWidth() * 0.5f + (parent != null ? parent.getX() : 0)).ease(Linear.INOUT)
											.delay(aDelay)
											.start(tweens));
						animations.add(Tween.to(actor, 1, aDuration)
											.target(
													y * worldToScreenScale - actor.getHeight() * 0.5f + (parent != null ? parent.getY() : 0))
											.ease(Linear.INOUT)
											.delay(aDelay)
											.start(tweens));
					}
				}
				if (j == bodySteps.size - 1) {
					// The body is placed at the final sample so the physics state matches where
					// the actor ends up.
					body.setTransform(x, y, body.getAngle());
				}
			}
		}
		// After the latest recorded step, restores actor syncing and fires the end callback.
		animations.add(Tween.call(new TweenCallback() {
			@Override
			public void onEvent (int type, BaseTween<?> source) {
				syncActors = true;
				animating = false;
				animationEndCallback = null;
				if (c != null) c.callback();
			}
		}).delay(longestTime * SIMULATION_STEP_TIME).start(tweens));
	}
	
	/**
	 * Killing the tweens also cancels the scheduled end tween, so the callback runs only here.
	 * Syncing resumes at once, snapping actors to their bodies, which playAnimation has already
	 * moved to their final positions.
	 */
	public void skipAnimation () {
		animating = false;
		syncActors = true;
		for (Tween t : animations) {
			t.kill();
		}
		if (animationEndCallback != null) {
			animationEndCallback.callback();
			animationEndCallback = null;
		}
	}
	
	/* CLEANUP */
	
	public void dispose () {
		listener = null;
		callback = null;
		animationEndCallback = null;
		if (animating) for (Tween tween : animations) {
			tween.kill();
		}
		if (simulating) stopSimulation();
		if (debugRenderer != null) {
			debugRenderer.dispose();
			debugRenderer = null;
		}
		if (world != null) {
			world.dispose();
			world = null;
		}
	}
	
	/* GETTERS / SETTERS */
	
	public World getWorld () {return world;}
	
	public boolean isAnimating () {return animating;}
	
	public boolean isSimulating () {return simulating;}
	
	public float getWorldWidth () {return worldWidth;}
	
	public float getWorldHeight () {return worldHeight;}
	
	public float getWorldToScreenScale () {return worldToScreenScale;}
	
	public float getScreenToWorldScale () {return screenToWorldScale;}
	
	public void setParent (Actor parent) {this.parent = parent;}
	
	/**
	 * Attaches the trace index as user data and appends the body; the index should equal the
	 * body's position in the list.
	 */
	public void simulateBody (Body body, int index) {
		body.setUserData(new BodyData(index));
		simulateBodies.add(body);
	}
}
