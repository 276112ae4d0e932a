/*
 * Runs one turn of a sliding-stone game in which a zero-gravity Box2D world holds static walls and
 * goal dividers plus one dynamic circle per stone, and images on a board group mirror those bodies
 * on screen. init rebuilds the world from each stone's last recorded position, and onShown replays
 * the recorded paths as tweens before offering the next stone to drag past the bar. A fast enough
 * upward drag creates a body, pushes it and starts a fixed-step simulation that draw or touchDown
 * advances, sampling [iteration, x, y] records per stone until every active body sleeps.
 * onSimulationEnd sends those records through game.sendData and applies the reply's scored, out
 * and scores data. When gameData holds an opponent's stones, onShow first shows that board without
 * a throwable stone, with a button leading on.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Linear;
import aurelienribon.tweenengine.equations.Quad;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.tween.Back;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

/**
 * Game logic whose geometry is defined once in world units by the static constants; createWorld
 * builds the physics from them and createBoard draws the same shapes scaled by worldToScreenScale,
 * so the two must change together.
 */
public class Shuffle extends GameLogic {

	/**
	 * Number of simulation steps between periodic samples of moving stones; at 1/60 s per step
	 * that is one sample every 1/12 s.
	 */
	public static final int SIMULATION_SAVE_STEPS = 5;
	/**
	 * Multiplier applied to every world dimension below. Those constants read it once when the
	 * class initialises, so assigning it later changes only the force arithmetic in the drag
	 * handler, not the board size.
	 */
	public static float SIMULATION_SCALE = 2f;
	/**
	 * Fixed physics step. Recorded iteration numbers are multiplied by it to turn them back into
	 * replay delays and durations.
	 */
	public static float SIMULATION_STEP_TIME = 1f / 60f;

	/**
	 * With the scale of 2 the play area is 4 units tall and 0.772 wide; the world adds one wall
	 * thickness on each side and on top, giving 0.82 by 4.024.
	 */
	public static final float AREA_HEIGHT = 2f * SIMULATION_SCALE;
	public static final float AREA_WIDTH = 0.386f * SIMULATION_SCALE;
	public static final float WALL_SIZE = 0.012f * SIMULATION_SCALE;
	public static final float GOAL_DEPTH = 0.39f * SIMULATION_SCALE;
	public static final float GOAL_GAP = 0.06f * SIMULATION_SCALE;
	public static final float GOAL_GAP_SEP = 0.034f * SIMULATION_SCALE;
	/**
	 * Used as the circle radius, so a stone's drawn diameter is 2 * STONE_SIZE.
	 */
	public static final float STONE_SIZE = 0.023f * SIMULATION_SCALE;
	/**
	 * Height of the launch line: a drag can only release a stone once the stone's top reaches this
	 * y.
	 */
	public static final float BAR_Y = 0.43f * SIMULATION_SCALE;
	/**
	 * Horizontal room left after three separator caps and four goal gaps, split over both sides:
	 * (0.772 - 0.204 - 0.48) / 2 = 0.044; each side ledge takes half of it.
	 */
	public static final float GOAL_GAP_SEP_SIDE = (AREA_WIDTH - 3*GOAL_GAP_SEP - 4*GOAL_GAP) / 2;
	public static final float WORLD_WIDTH = AREA_WIDTH + 2*WALL_SIZE;
	public static final float WORLD_HEIGHT = AREA_HEIGHT + WALL_SIZE;
	/**
	 * Height-to-width ratio (about 4.91) used to size the board image so the screen board keeps
	 * the world's proportions.
	 */
	public static final float WORLD_RATIO = WORLD_HEIGHT / WORLD_WIDTH;
	public static final float BAR_HEIGHT = 5*WALL_SIZE;

	private Table table;
	/**
	 * Points per goal from left to right, matching the number_2, number_3, number_4 and number_1
	 * images drawn in createBoard and the header row of createScore.
	 */
	public static final int SCORES[] = {2,3,4,1};

	public Shuffle () {
		icon1 = "circle";
		icon2 = "circle";
	}
	
	/**
	 * Tags each body as part of the fixed board or as a stone, so the contact listener records
	 * only stones.
	 */
	public enum TYPE {BOARD, STONE}
	
	/**
	 * User data attached to every body: id is the stone's index in stones and simulationData
	 * (walls carry 0 to 10 but are never recorded), and hit marks a stone that must be sampled at
	 * the next periodic save.
	 */
	private class BodyData {
		int id;
		TYPE type;
		/**
		 * Set on contact, on a launch, or when a resting stone starts moving; cleared when the
		 * simulation starts and when the body is found asleep.
		 */
		boolean hit;
		
		public BodyData (int id, TYPE type) {
			this(id, type, false);
		}
		
		public BodyData (int id, TYPE type, boolean hit) {
			this.id = id;
			this.type = type;
			this.hit = hit;
		}
	}
	
	private Image bar;
	private int stoneCount;
	/**
	 * Per-stone position and velocity from the previous step, copied from the bodies in
	 * startSimulation and updated in place by updateSimulation to detect stones that start moving.
	 */
	private Array<Vector2> stonePos, stoneSpeed;
	private Array<Body> stones;
	private Array<Actor> stoneSprite;
	private World world;
	private OrthographicCamera debugCamera;
	private Box2DDebugRenderer debugRenderer;
	private Image count1Stone, out1Stone, count2Stone, out2Stone;
	private Label count1Label, out1Label;
	private Label count2Label, out2Label;
	/**
	 * Index of the stone now being thrown; it selects the slot in stones and stoneSprite that
	 * addStartStone and the drag handler fill.
	 */
	private int curr;
	/**
	 * Steps taken since the launch; each record stores it so the replay can rebuild timing.
	 */
	private int simulationIteration;
	/**
	 * One array per stone index, each holding [iteration, x, y] records rounded to three decimals.
	 */
	private JsonValue simulationData;
	/**
	 * Screen pixels per world unit, set by createBoard from the available height: for 800 px it is
	 * 800 / 4.024, about 198.8.
	 */
	private float worldToScreenScale = 1f;
	/**
	 * Left edge of the drawn board inside the board group; every world x is converted as boardX +
	 * x * worldToScreenScale.
	 */
	private float boardX;
	/**
	 * Centre of the area horizontally, halfway between the bottom edge and the bar.
	 */
	private Vector2 startPos = new Vector2(WALL_SIZE + AREA_WIDTH * 0.5f, BAR_Y * 0.5f);
	/**
	 * Last stone position and last pointer position (y measured upward) seen by the drag handler;
	 * the difference from the current drag gives launch direction and force.
	 */
	private Vector2 prevDrag = new Vector2(), prevMouse = new Vector2();
	/**
	 * Allows a single launch per drag; reset by dragStart and dragStop and cleared right after a
	 * launch.
	 */
	private boolean canStart = true;
	private boolean simulating = false;
	/**
	 * Unconsumed frame time; draw steps the world in whole SIMULATION_STEP_TIME slices and keeps
	 * the remainder here.
	 */
	private float simulationAcc = 0;
	private TextButton skipBtn;
	private Group board;
	private Array<Label> boxLabels;
	/**
	 * True between onShown and onHide; while true, resize only resizes the table and leaves the
	 * board, its sprites and running tweens untouched.
	 */
	private boolean resized = false;
	/**
	 * True when the game var "alt" is 1: the two players then own even and odd stone indices and
	 * throw one stone per turn; otherwise the local player throws every stone in sequence.
	 */
	private boolean alternating = true;
	
	/**
	 * Rebuilds the physics world: eleven static boxes for the top wall, side walls, three goal
	 * dividers and five ledges closing the goal mouths, then one stone body at the last recorded
	 * position of every stone with data. Stones without data keep a null slot.
	 */
	private void createWorld () {
		if (world != null) {
			world.dispose();
		}
	
		// Box2D treats collisions slower than this speed as inelastic, which helps sliding stones
		// come to rest and fall asleep.
		World.setVelocityThreshold(0.1f);
		// Zero gravity because the board is seen from above; the true flag lets bodies sleep,
		// which is what ends a simulation.
		world = new World(new Vector2(0,0), true);
		
		// Indices 0 to 2 are the top and side walls, 3 to 5 the dividers, 6 and 10 the side ledges
		// and 7 to 9 the caps centred on each divider.
		Body areas[] = new Body[11];
		// Width of each of the four goals once three divider thicknesses are taken away: (0.772 -
		// 0.072) / 4 = 0.175.
		float goalDist = (AREA_WIDTH - 3*WALL_SIZE) / 4;
		areas[0] = createWallBody(0, AREA_HEIGHT, AREA_WIDTH + 2*WALL_SIZE, WALL_SIZE, new BodyData(0, TYPE.BOARD));
		areas[1] = createWallBody(0, 0, WALL_SIZE, AREA_HEIGHT, new BodyData(1, TYPE.BOARD));
		areas[2] = createWallBody(AREA_WIDTH + WALL_SIZE, 0, WALL_SIZE, AREA_HEIGHT, new BodyData(2, TYPE.BOARD));
		// Divider k starts at WALL_SIZE + k * goalDist + (k - 1) * WALL_SIZE, leaving every goal
		// exactly goalDist wide.
		areas[3] = createWallBody(WALL_SIZE + goalDist, AREA_HEIGHT - GOAL_DEPTH, WALL_SIZE, GOAL_DEPTH, new BodyData(3, TYPE.BOARD));
		areas[4] = createWallBody(WALL_SIZE + goalDist*2 + WALL_SIZE, AREA_HEIGHT - GOAL_DEPTH, WALL_SIZE, GOAL_DEPTH, new BodyData(4, TYPE.BOARD));
		areas[5] = createWallBody(WALL_SIZE + goalDist*3 + WALL_SIZE*2, AREA_HEIGHT - GOAL_DEPTH, WALL_SIZE, GOAL_DEPTH, new BodyData(5, TYPE.BOARD));
		// Ledges sit one wall thickness below the dividers' lower ends, and the openings between
		// them are the only way into the goals.
		areas[6] = createWallBody(WALL_SIZE, AREA_HEIGHT - GOAL_DEPTH - WALL_SIZE, GOAL_GAP_SEP_SIDE / 2, WALL_SIZE, new BodyData(6, TYPE.BOARD));
		// Each cap is GOAL_GAP_SEP wide and centred on its divider by moving left half of the
		// width it exceeds the divider by.
		areas[7] = createWallBody(WALL_SIZE + goalDist - (GOAL_GAP_SEP - WALL_SIZE) / 2, AREA_HEIGHT - GOAL_DEPTH - WALL_SIZE, GOAL_GAP_SEP, WALL_SIZE, new BodyData(7, TYPE.BOARD));
		areas[8] = createWallBody(WALL_SIZE + goalDist*2 + WALL_SIZE - (GOAL_GAP_SEP - WALL_SIZE) / 2, AREA_HEIGHT - GOAL_DEPTH - WALL_SIZE, GOAL_GAP_SEP, WALL_SIZE, new BodyData(8, TYPE.BOARD));
		areas[9] = createWallBody(WALL_SIZE + goalDist*3 + WALL_SIZE*2 - (GOAL_GAP_SEP - WALL_SIZE) / 2, AREA_HEIGHT - GOAL_DEPTH - WALL_SIZE, GOAL_GAP_SEP, WALL_SIZE, new BodyData(9, TYPE.BOARD));
		areas[10] = createWallBody(WALL_SIZE + AREA_WIDTH - GOAL_GAP_SEP_SIDE / 2, AREA_HEIGHT - GOAL_DEPTH - WALL_SIZE, GOAL_GAP_SEP_SIDE / 2, WALL_SIZE, new BodyData(10, TYPE.BOARD));
		// Filled with nulls first so that set(i) can address any stone index regardless of which
		// stones have data.
		stones = new Array<Body>(stoneCount);
				
		for (int i = 0; i < stoneCount; i++) {
			stones.add(null);
		}

		// Each entry is a stone's list of [iteration, x, y] records; the last one is where the
		// stone came to rest.
		JsonValue stonesData = gameData.get("stones");
		
		for (int i = 0; i < stoneCount; i++) {
			JsonValue res = stonesData.get(i);
			// A stone with no records has not been thrown yet and gets no body.
			if (res != null && res.size != 0) {
				JsonValue lastPos = res.get(res.size - 1);
				float stoneX = lastPos.getFloat(1);
				float stoneY = lastPos.getFloat(2);
				stones.set(i, createStoneBody(stoneX, stoneY, new BodyData(i, TYPE.STONE)));
			}
		}
		
		// Steps the world a hundred times before any listener is attached, so restored stones
		// settle without being recorded.
		for (int i = 0; i < 100; i++) {
			world.step(SIMULATION_STEP_TIME, 6, 2);
		}
	}

	/**
	 * Reads the mode and stone totals from gameData before createWorld, which needs stoneCount;
	 * the table is attached to the stage here and filled later by createBoard or showScores.
	 */
	@Override
	public void init (final Game game, final Data data, UI ui, TweenManager tweens) {
		super.init(game, data, ui, tweens);
		// In non-alternating mode curr also counts the stones already thrown this turn, which
		// createBoard uses for the remaining-stone counter.
		alternating = game.getGameVars().getInt("alt") == 1;
		stoneCount = gameData.get("stones").size;
		curr = gameData.getInt("curr");
		
		table = new Table();
		stage.addActor(table);
	
		createWorld();
	}
	
	private boolean oppMode = false;
	
	/**
	 * Enters the opponent view when gameData carries an opponent's stones and adds the footer
	 * button that leaves it. The button either shows the scores or moves the table off to the
	 * left, rebuilds the board in normal mode while it is off-screen, moves it back and then runs
	 * onShown to start the player's own replay.
	 */
	@Override
	public void onShow () {
		if (gameData.has("opp") && gameData.get("opp").has("stones")) {
			oppMode = true;
			skipBtn = ui.createTextButton(data.getString("next"), UI.STYLE.BLACK, new ClickListener() {
				@Override
				public void clicked (InputEvent event, float x, float y) {
					ui.enableScreenStage(false);

					// The stage stays disabled until the table has come back, so no input reaches
					// a board that is being rebuilt.
					ui.getFooter().removeButton(skipBtn, new Util.Callback() {
						@Override
						public void callback () {							
							if (gameData.has("scores")) {
								showScores(gameData.get("scores"), game.getGameData().has("outro"), null);
							} else {

								Tween.to(table, 11, 0.5f).target(-UI.getAppWidth()).ease(Back.IN).setCallback(new TweenCallback() {									
									@Override
									public void onEvent (int type, BaseTween<?> source) {
										table.setX(UI.getAppWidth());
										oppMode = false;
										table.setY(ui.getScreenY());
										// oppMode is cleared first so createBoard draws the
										// player's own stones and counters rather than the
										// opponent's.
										createBoard(ui.getScreenWidth(), ui.getScreenHeight());
										Tween.to(table, 11, 0.5f).target(UI.MARGIN).ease(Back.OUT).setCallback(new TweenCallback() {										
											@Override
											public void onEvent (int type, BaseTween<?> source) {
												ui.enableScreenStage(true);
												// onShown was skipped while oppMode was set, so it
												// is called here to play the replay and offer the
												// next stone.
												onShown(null);
											}
										}).start(tweens);
									}
								}).start(tweens);
							
							}
						}
					});
				}
			});
			ui.getFooter().addButton(skipBtn, null, 0.25f);
		}
	}
	
	/**
	 * Replays the stored stone paths with input disabled and, if the game has no outro, either
	 * offers the next stone or sends an empty move straight away when there are no stones at all.
	 * It then applies the opponent's scored and out results and, in alternating mode, shows the
	 * scores after half a second, passing the callback on; otherwise the callback runs at once.
	 */
	@Override
	public void onShown (final Util.Callback callback) {
		// Marks the board as laid out so later resize calls no longer rebuild it.
		resized = true;
		
		if (!oppMode) {
			ui.enableScreenStage(false);

			playAnimation(gameData.get("stones"), new Util.Callback() {
				@Override
				public void callback () {
					final boolean ended = game.getGameData().has("outro");
	
					if (!ended) {
						// With zero stones there is nothing to throw, so an empty record array is
						// sent through the normal end-of-simulation path.
						if (gameData.get("stones").size == 0) {
							simulationData = new JsonValue(JsonValue.ValueType.array);
							onSimulationEnd();
						} else {
							addStartStone();
							ui.enableScreenStage(true);
						}
					}
					
					if (gameData.has("opp")) {
						JsonValue opp = gameData.get("opp");
						
						hilightStones(opp.get("scored1"), 1, true);
						hilightStones(opp.get("scored2"), 2, true);
						// Forced removal with tweens: these are the stones createBoard left on the
						// board because they were listed in the opponent's out data.
						removeStones(opp.get("out"), null, true, true, true);
					}
					
					if (alternating && gameData.has("scores")) {
						Tween.call(new TweenCallback() {						
							@Override
							public void onEvent (int type, BaseTween<?> source) {
								showScores(gameData.get("scores"), ended, callback);
							}
						}).delay(0.5f).start(tweens);
					} else {
						if (callback != null) {
							callback.callback();
						}
					}
				}
			});
		}
	}
			
	/**
	 * Records the position of every stone involved in a new contact at the current iteration and
	 * marks it as hit, so collisions appear in the replay at the moment they happen. Both fixtures
	 * are checked because either side of a contact may be the stone.
	 */
	private void startWorldListener () {
		world.setContactListener(new ContactListener() {
			@Override
			public void endContact (Contact contact) {				
			}
			
			@Override
			public void beginContact (Contact contact) {
				Fixture fixA = contact.getFixtureA();
				Fixture fixB = contact.getFixtureB();
				Body bodyA = fixA.getBody();
				Body bodyB = fixB.getBody();
				// Every body created here carries a BodyData, so the casts rely on createWallBody
				// and createStoneBody always setting it.
				BodyData dataA = (BodyData)bodyA.getUserData();
				BodyData dataB = (BodyData)bodyB.getUserData();
				
				if (dataA.type == TYPE.STONE) {
					Vector2 vec = bodyA.getPosition();
					dataA.hit = true;
					addSimulationData(dataA.id, vec.x, vec.y, simulationIteration);
				}

				if (dataB.type == TYPE.STONE) {
					Vector2 vec = bodyB.getPosition();
					dataB.hit = true;
					addSimulationData(dataB.id, vec.x, vec.y, simulationIteration);
				}
			}
			
			@Override
			public void preSolve (Contact contact, Manifold oldManifold) {
			}
			
			@Override
			public void postSolve (Contact contact, ContactImpulse impulse) {
			}
		});
	}
		
	/**
	 * Places the remaining-stone and out-stone icons with their number labels beside the board:
	 * the local player's pair to the left, the other colour's pair to the right. The right pair
	 * exists only when alternating or in the opponent view, and the left pair only outside the
	 * opponent view.
	 */
	private void setStoneCounts (int count1, int count2, int out1, int out2, boolean opp) {
		// Icons match the drawn stone diameter; labels sit one diameter plus a quarter margin
		// above them.
		float stoneScreenSize = STONE_SIZE * 2 * worldToScreenScale;
		TextureAtlas.AtlasRegion region = data.atlas.findRegion("circle");
		TextureAtlas.AtlasRegion region2 = data.atlas.findRegion("circle_cross");
		
		if (!opp) {
			count1Stone = new Image(region);
			count1Stone.setColor(game.index == 1 ? color1 : color2);
			count1Stone.setWidth(stoneScreenSize);
			count1Stone.setHeight(stoneScreenSize);
			// The out icon sits two diameters further out than the count icon on each side (6
			// versus 2 radii on the left, WORLD_WIDTH + 4 radii on the right).
			count1Stone.setPosition(boardX - UI.MARGIN - STONE_SIZE * 2 * worldToScreenScale, 0);
			board.addActor(count1Stone);		
			
			count1Label = ui.createLabel(count1 + "", UI.STYLE.BLACK_15);
			count1Label.setAlignment(Align.center);
			count1Label.setWidth(stoneScreenSize);
			count1Label.setPosition(boardX - UI.MARGIN - STONE_SIZE * 2 * worldToScreenScale, STONE_SIZE * 2 * worldToScreenScale + UI.MARGIN * 0.25f);
			board.addActor(count1Label);
			
			out1Stone = new Image(region2);
			out1Stone.setColor(game.index == 1 ? color1 : color2);
			out1Stone.setWidth(stoneScreenSize);
			out1Stone.setHeight(stoneScreenSize);
			out1Stone.setPosition(boardX - UI.MARGIN - STONE_SIZE*6 * worldToScreenScale, 0);
			board.addActor(out1Stone);
	
			out1Label = ui.createLabel(out1+"", UI.STYLE.BLACK_15);
			out1Label.setAlignment(Align.center);
			out1Label.setWidth(stoneScreenSize);
			out1Label.setPosition(boardX - UI.MARGIN - STONE_SIZE * 6 * worldToScreenScale, STONE_SIZE * 2 * worldToScreenScale + UI.MARGIN * 0.25f);
			board.addActor(out1Label);
		}

		if (alternating  || opp) {
			count2Stone = new Image(region);
			count2Stone.setColor(game.index == 1 ? color2 : color1);
			count2Stone.setWidth(stoneScreenSize);
			count2Stone.setHeight(stoneScreenSize);
			count2Stone.setPosition(boardX + WORLD_WIDTH * worldToScreenScale + UI.MARGIN, 0);		
			board.addActor(count2Stone);
			
			count2Label = ui.createLabel(count2+"", UI.STYLE.BLACK_15);
			count2Label.setAlignment(Align.center);
			count2Label.setWidth(stoneScreenSize);
			count2Label.setPosition(boardX + WORLD_WIDTH * worldToScreenScale + UI.MARGIN, STONE_SIZE * 2 * worldToScreenScale + UI.MARGIN * 0.25f);
			board.addActor(count2Label);
			
			out2Stone = new Image(region2);
			out2Stone.setColor(game.index == 1 ? color2 : color1);
			out2Stone.setWidth(stoneScreenSize);
			out2Stone.setHeight(stoneScreenSize);
			out2Stone.setPosition(boardX + (WORLD_WIDTH + STONE_SIZE * 4) * worldToScreenScale + UI.MARGIN, 0);
			board.addActor(out2Stone);
			
			out2Label = ui.createLabel(out2+"", UI.STYLE.BLACK_15);
			out2Label.setAlignment(Align.center);
			out2Label.setWidth(stoneScreenSize);
			out2Label.setPosition(boardX + (WORLD_WIDTH + STONE_SIZE * 4) * worldToScreenScale + UI.MARGIN, STONE_SIZE * 2 * worldToScreenScale + UI.MARGIN * 0.25f);
			board.addActor(out2Label);
		}
	}
	
	/**
	 * Detaching the listener stops contacts from adding records once the simulation is over or
	 * before the next one starts.
	 */
	private void stopWorldListener() {
		world.setContactListener(null);
	}
	
	/**
	 * Rebuilds the recorded motion on screen: each stone is set to its first record, and every
	 * following record becomes two linear tweens that start at the previous record's iteration
	 * times SIMULATION_STEP_TIME and last the iteration gap, so all stones share one timeline. The
	 * callback runs after the largest recorded iteration; for records at iterations 0, 40 and 90
	 * that is 1.5 s.
	 */
	private void playAnimation(JsonValue stones, final Util.Callback callback) {
		int lastVal = 0;
		
		for (int i = 0; i < stoneCount; i++) {
			JsonValue stoneData = stones.get(i);				
			Actor stone = stoneSprite.get(i);
			Body body = this.stones.get(i);
			
			// Stones without records, without a sprite or whose body was switched off by
			// removeStones are not animated.
			if (stoneData == null || stone == null || stoneData.size == 0 || !body.isActive()) {
				continue;
			}
			
			for (int j = 0; j < stoneData.size; j++) {
				JsonValue data = stoneData.get(j);
				int iter = data.getInt(0);
				float stoneX = data.getFloat(1);
				float stoneY = data.getFloat(2);
				
				if (iter > lastVal) {
					lastVal = iter;
				}
				
				// The first record places the stone directly, centring the sprite on the world
				// point.
				if (j == 0) {
					stone.setPosition(boardX + stoneX * worldToScreenScale - stone.getWidth() * 0.5f, stoneY * worldToScreenScale - stone.getHeight() * 0.5f);
				} else {
					JsonValue prevData = stoneData.get(j - 1);
					int prevIter = prevData.getInt(0);
					// A stone recorded at iterations 12 and 30 tweens for 18 steps (0.3 s)
					// starting 0.2 s into the replay.
					float duration = (iter - prevIter) * SIMULATION_STEP_TIME;
					
					// A two-record list whose records share one position means the stone never
					// moved, so no tween is queued.
					if (stoneData.size == 2 && prevData.getFloat(1) == stoneX && prevData.getFloat(2) == stoneY) {
						continue;
					}
					Tween.to(stone, 11, duration).target(boardX + stoneX * worldToScreenScale - stone.getWidth() * 0.5f).ease(Linear.INOUT).delay(prevIter * SIMULATION_STEP_TIME).start(tweens);
					Tween.to(stone, 1, duration).target(stoneY * worldToScreenScale - stone.getHeight() * 0.5f).ease(Linear.INOUT).delay(prevIter * SIMULATION_STEP_TIME).start(tweens);
				}
			}
		}
		
		Tween.call(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				if (callback != null) {
					callback.callback();
				}
			}
		}).delay(lastVal * SIMULATION_STEP_TIME).start(tweens);
	}

	/**
	 * Makes a static box from a lower-left corner and size in world units, tagged with the given
	 * data.
	 */
	private Body createWallBody(float x, float y, float w, float h, BodyData data) {
		// body definition
		BodyDef bodyDef = new BodyDef();
		// Box2D places a body by its centre and setAsBox takes half extents, so the corner is
		// moved by half the size.
		bodyDef.position.set(x + w*0.5f, y + h*0.5f);
		Body body = world.createBody(bodyDef);
		
		// set physical shape
		PolygonShape shape = new PolygonShape();
		shape.setAsBox(w*0.5f, h*0.5f);
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
		fixtureDef.density = 1;
		fixtureDef.friction = 0.1f;
		fixtureDef.restitution = 0.5f;
		body.createFixture(fixtureDef);
		// The fixture keeps its own copy of the shape, so the shape's native memory can be
		// released here.
		shape.dispose();
		body.setUserData(data);
		
		return body;
	}
	
	/**
	 * Makes a dynamic circular stone centred on x, y with radius STONE_SIZE.
	 */
	private Body createStoneBody(float x, float y, BodyData data) {
		// body definition
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.DynamicBody;
		bodyDef.position.set(x, y);
		Body body = world.createBody(bodyDef);
		
		// Linear damping slows a free stone until it rests and sleeps, which is what lets
		// updateSimulation finish.
		body.setLinearDamping(1.25f);
		// Maximal angular damping keeps stones from rotating.
		body.setAngularDamping(Float.MAX_VALUE);
		// Bullet mode runs continuous collision detection so a fast stone cannot pass through the
		// thin 0.024 walls between steps.
		body.setBullet(true);
		
		// set physical shape
		CircleShape shape = new CircleShape();
		shape.setRadius(STONE_SIZE);
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
		fixtureDef.density = 1.2f;
		fixtureDef.friction = 0.5f;
		fixtureDef.restitution = 0.5f;
		body.createFixture(fixtureDef);
		shape.dispose();
		body.setUserData(data);
		
		return body;
	}
	
	/**
	 * Builds count empty arrays so simulationData.get(id) exists for every stone index.
	 */
	private JsonValue initSimulationData(int count) {
		JsonValue data = new JsonValue(JsonValue.ValueType.array);

		for (int i = 0; i < count; i++) {
			data.addChild(new JsonValue(JsonValue.ValueType.array));
		}
		
		return data;
	}
	
	/**
	 * Appends [iter, x, y] with coordinates rounded to three decimals. A record equal to the last
	 * one in iteration and rounded position is dropped, which avoids doubles when the contact
	 * listener and the periodic save fire in the same step.
	 */
	private void addSimulationData(int stoneId, float x, float y, int iter) {
		JsonValue stoneData = simulationData.get(stoneId);
		
		if (stoneData.size > 0) {
			// check duplicate
			JsonValue prevPos = stoneData.get(stoneData.size - 1);
			
			// Stored values are compared as floats against the same rounding, so 1.23449 and
			// 1.2345 both map to 1.234 or 1.235 consistently.
			if (prevPos.getInt(0) == iter && prevPos.getFloat(1) == (float) roundAvoid(x, 3) && prevPos.getFloat(2) == (float) roundAvoid(y, 3)) {
				return;
			}
		}
		
		JsonValue pos = new JsonValue(JsonValue.ValueType.array);
		pos.addChild(new JsonValue(iter));
		pos.addChild(new JsonValue(roundAvoid(x, 3)));
		pos.addChild(new JsonValue(roundAvoid(y, 3)));
		stoneData.addChild(pos);
	}
	
	/**
	 * Rounds half up to the given decimals: 0.41049 with 3 places becomes round(410.49) / 1000 =
	 * 0.41.
	 */
	private double roundAvoid(double value, int places) {
	    double scale = Math.pow(10, places);
	    return Math.round(value * scale) / scale;
	}
	
	/**
	 * Records current positions of stones: every body when all is set, otherwise only those marked
	 * hit. Sleeping stones lose their hit mark first, so a stone stops being sampled once it
	 * rests. With signOnly, a stone whose single record already equals its current position is
	 * skipped.
	 */
	private void addSimulationState(boolean all, boolean signOnly) {
		for (int i = 0; i < stones.size; i++) {
			Body stoneBody = stones.get(i);
			
			if (stoneBody != null) {
				Vector2 vec = stoneBody.getPosition();
				BodyData data = (BodyData)stoneBody.getUserData();
				
				if (!stoneBody.isAwake()) {
					data.hit = false;
				}
			
				if (all || data.hit) {					
					if (signOnly) {
						JsonValue simVal = simulationData.get(i);
						
						// Unrounded body coordinates are compared here, so a stone whose position
						// is not exactly at three decimals still gets a closing record;
						// cleanSimulationData later trims such lists.
						if (simVal.size == 1 && simVal.get(0).getFloat(1) == vec.x && simVal.get(0).getFloat(2) == vec.y) {
							continue;
						}
					
					}
					
					addSimulationData(data.id, vec.x, vec.y, simulationIteration);
				}
			}
		}
	}
	
	/**
	 * Replaces the stone sprites with one circle per stone that has records, placed at its first
	 * or last record and converted with the given offset and scale. Slots without records stay
	 * null, which later loops use to skip them.
	 */
	private void createStones (JsonValue stonesData, Group parent, float stoneOffsetX, float stoneScale, boolean useLast) {
		int count = stonesData.size;
		
		// Old sprites are detached from their parent before the array is replaced, so rebuilding
		// the board does not leave orphans on screen.
		if (stoneSprite != null) {
			for (int i = 0; i < stoneSprite.size; i++) {
				Actor stone = stoneSprite.get(i);
				
				if (stone != null) {
					stone.remove();
				}
			}
		}
		
		// Sized from stonesData rather than stoneCount, so the array length follows whichever data
		// set is shown.
		stoneSprite = new Array<Actor>(count);
		
		for (int i = 0; i < count; i++) {
			stoneSprite.add(null);
		}
		
		for (int i = 0; i < count; i++) {
			JsonValue stoneData = stonesData.get(i);
			
			if (stoneData == null || stoneData.size <= 0) {
				continue;
			}
			
			JsonValue pos = useLast ? stoneData.get(stoneData.size - 1) : stoneData.get(0);			
			float stoneX = pos.getFloat(1);
			float stoneY = pos.getFloat(2);
				
			TextureAtlas.AtlasRegion region = data.atlas.findRegion("circle");
			Image stone = new Image(region);
				
			// In alternating mode even indices and odd indices take different colours; the
			// last-position case swaps the colour pair compared with the first-position case.
			if (useLast) {
				if (alternating) {
					stone.setColor(i % 2 == 0 ? color2 : color1);
				} else {
					stone.setColor(game.index == 1 ? color2 : color1);
				}
			} else {
				if (alternating) {
					stone.setColor(i % 2 == 0 ? color1 : color2);
				} else {
					stone.setColor(game.index == 1 ? color1 : color2);
				}
			}
			
			stone.setWidth(STONE_SIZE * 2 * stoneScale);
			stone.setHeight(STONE_SIZE * 2 * stoneScale);
			stone.setPosition(stoneX * stoneScale + stoneOffsetX - stone.getWidth() * 0.5f, stoneY * stoneScale - stone.getHeight() * 0.5f);
			// Inserted before the bar so the bar is drawn over stones that pass underneath it.
			parent.addActorBefore(bar, stone);
			stoneSprite.set(i, stone);
		}
	}
	
	/**
	 * Clears the table and draws the whole board at the given size: background, walls and goal
	 * parts mirroring createWorld, goal numbers, optional per-goal labels, the bar, the stone
	 * counters and the stone sprites. In the opponent view it shows the opponent's final positions
	 * and hides their out stones; otherwise it shows the player's stones at their first records
	 * and removes those already out.
	 */
	private void createBoard (float appWidth, float appHeight) {
		// Per-goal labels are used only in non-alternating mode outside the opponent view.
		JsonValue boxes = !alternating && !oppMode && gameData.has("boxes") ? gameData.get("boxes") : null;
		table.clearChildren();
		board = new Group();
		TextureAtlas.AtlasRegion region = data.atlas.findRegion("solid");
		Image boardSolid = new Image(region);
		boardSolid.setColor(0,0,0,0.2f);
		// Width derived from height and WORLD_RATIO: for 800 px of height the board is about 163
		// px wide, centred horizontally.
		boardSolid.setWidth(appHeight / WORLD_RATIO);
		boardSolid.setHeight(appHeight);
		boardSolid.setPosition((appWidth - boardSolid.getWidth()) * 0.5f, 0);
		board.addActor(boardSolid);
		
		// boardX and worldToScreenScale must be set before any sprite is positioned below, since
		// every conversion uses them.
		worldToScreenScale = appHeight / WORLD_HEIGHT;
		boardX = (appWidth - boardSolid.getWidth()) * 0.5f;
		
		// Top wall at (WORLD_HEIGHT - WALL_SIZE) * scale, which equals AREA_HEIGHT * scale where
		// the physical top wall lies.
		Image wall = new Image(region);
		wall.setColor(0,0,0,1f);
		wall.setWidth((AREA_WIDTH + WALL_SIZE*2) * worldToScreenScale);
		wall.setHeight(WALL_SIZE * worldToScreenScale);
		wall.setPosition(boardX, appHeight - WALL_SIZE * worldToScreenScale);
		board.addActor(wall);
		
		// The side walls are drawn the full world height while their bodies span AREA_HEIGHT; the
		// extra part hides under the top wall.
		wall = new Image(region);
		wall.setColor(0,0,0,1f);
		wall.setWidth(WALL_SIZE * worldToScreenScale);
		wall.setHeight(WORLD_HEIGHT * worldToScreenScale);
		wall.setPosition(boardX, 0);
		board.addActor(wall);
		
		// Right wall at WORLD_WIDTH - WALL_SIZE, the same x as body 2.
		wall = new Image(region);
		wall.setColor(0,0,0,1f);
		wall.setWidth(WALL_SIZE * worldToScreenScale);
		wall.setHeight(WORLD_HEIGHT * worldToScreenScale);
		wall.setPosition(boardX + (WORLD_WIDTH-WALL_SIZE) * worldToScreenScale, 0);
		board.addActor(wall);
		
		// Same goal width as in createWorld; the dividers below sit at multiples of WALL_SIZE +
		// goalDist, matching bodies 3 to 5.
		float goalDist = (AREA_WIDTH - 3*WALL_SIZE) / 4;
		wall = new Image(region);
		wall.setColor(0,0,0,1f);
		wall.setWidth(WALL_SIZE * worldToScreenScale);
		wall.setHeight(GOAL_DEPTH * worldToScreenScale);
		// Dividers start at AREA_HEIGHT - GOAL_DEPTH and run up to the top wall.
		wall.setPosition(boardX + (WALL_SIZE + goalDist) * worldToScreenScale, (WORLD_HEIGHT - WALL_SIZE - GOAL_DEPTH) * worldToScreenScale);
		board.addActor(wall);
		
		wall = new Image(region);
		wall.setColor(0,0,0,1f);
		wall.setWidth(WALL_SIZE * worldToScreenScale);
		wall.setHeight(GOAL_DEPTH * worldToScreenScale);
		wall.setPosition(boardX + (WALL_SIZE + goalDist)*2 * worldToScreenScale, (WORLD_HEIGHT - WALL_SIZE - GOAL_DEPTH) * worldToScreenScale);
		board.addActor(wall);
		
		wall = new Image(region);
		wall.setColor(0,0,0,1f);
		wall.setWidth(WALL_SIZE * worldToScreenScale);
		wall.setHeight(GOAL_DEPTH * worldToScreenScale);
		wall.setPosition(boardX + (WALL_SIZE + goalDist)*3 * worldToScreenScale, (WORLD_HEIGHT - WALL_SIZE - GOAL_DEPTH) * worldToScreenScale);
		board.addActor(wall);
		
		// Left side ledge, matching body 6, one wall thickness below the dividers.
		wall = new Image(region);
		wall.setColor(0,0,0,1f);
		wall.setWidth(GOAL_GAP_SEP_SIDE / 2 * worldToScreenScale);
		wall.setHeight(WALL_SIZE * worldToScreenScale);
		wall.setPosition(boardX + WALL_SIZE * worldToScreenScale, (WORLD_HEIGHT - WALL_SIZE - GOAL_DEPTH - WALL_SIZE) * worldToScreenScale);
		board.addActor(wall);
		
		// Caps centred on the dividers, matching bodies 7 to 9; the middle one is written as the
		// area centre minus half its width, which yields the same x as body 8.
		wall = new Image(region);
		wall.setColor(0,0,0,1f);
		wall.setWidth(GOAL_GAP_SEP * worldToScreenScale);
		wall.setHeight(WALL_SIZE * worldToScreenScale);
		wall.setPosition(boardX + (WALL_SIZE + goalDist - (GOAL_GAP_SEP - WALL_SIZE) / 2) * worldToScreenScale, (WORLD_HEIGHT - WALL_SIZE - GOAL_DEPTH - WALL_SIZE) * worldToScreenScale);
		board.addActor(wall);
		
		wall = new Image(region);
		wall.setColor(0,0,0,1f);
		wall.setWidth(GOAL_GAP_SEP * worldToScreenScale);
		wall.setHeight(WALL_SIZE * worldToScreenScale);
		wall.setPosition(boardX + (WALL_SIZE + AREA_WIDTH / 2 - GOAL_GAP_SEP / 2) * worldToScreenScale, (WORLD_HEIGHT - WALL_SIZE - GOAL_DEPTH - WALL_SIZE) * worldToScreenScale);
		board.addActor(wall);
		
		wall = new Image(region);
		wall.setColor(0,0,0,1f);
		wall.setWidth(GOAL_GAP_SEP * worldToScreenScale);
		wall.setHeight(WALL_SIZE * worldToScreenScale);
		wall.setPosition(boardX + (WALL_SIZE + goalDist)*3 * worldToScreenScale - (GOAL_GAP_SEP - WALL_SIZE) / 2 * worldToScreenScale, (WORLD_HEIGHT - WALL_SIZE - GOAL_DEPTH - WALL_SIZE) * worldToScreenScale);
		board.addActor(wall);
		
		// Right side ledge, ending at the inner face of the right wall like body 10.
		wall = new Image(region);
		wall.setColor(0,0,0,1f);
		wall.setWidth(GOAL_GAP_SEP_SIDE / 2 * worldToScreenScale);
		wall.setHeight(WALL_SIZE * worldToScreenScale);
		wall.setPosition(boardX + (WORLD_WIDTH - WALL_SIZE - GOAL_GAP_SEP_SIDE / 2) * worldToScreenScale, (WORLD_HEIGHT - WALL_SIZE - GOAL_DEPTH - WALL_SIZE) * worldToScreenScale);
		board.addActor(wall);
		
		// Each number image is 80% of a goal width tall and keeps its atlas aspect ratio; the
		// width is computed in world units and then centred in its goal.
		float noWidth = goalDist * 0.8f;
		Image no = new Image(data.atlas.findRegion("number_2"));
		no.setColor(0,0,0,0.4f);
		noWidth = noWidth / (no.getHeight() / no.getWidth());
		no.setWidth(noWidth * worldToScreenScale);
		no.setHeight(goalDist * 0.8f * worldToScreenScale);
		// Numbers sit one wall thickness above the lower end of the dividers, inside the goal.
		no.setPosition(boardX + (WALL_SIZE + (goalDist-noWidth)*0.5f) * worldToScreenScale, (WORLD_HEIGHT - WALL_SIZE - GOAL_DEPTH + WALL_SIZE) * worldToScreenScale);
		board.addActor(no);
		
		no = new Image(data.atlas.findRegion("number_3"));
		no.setColor(0,0,0,0.4f);
		noWidth = goalDist * 0.8f;
		noWidth = noWidth / (no.getHeight() / no.getWidth());
		no.setWidth(noWidth * worldToScreenScale);
		no.setHeight(goalDist * 0.8f * worldToScreenScale);
		no.setPosition(boardX + (WALL_SIZE + goalDist + WALL_SIZE + (goalDist-noWidth)*0.5f) * worldToScreenScale, (WORLD_HEIGHT - WALL_SIZE - GOAL_DEPTH + WALL_SIZE) * worldToScreenScale);
		board.addActor(no);
		
		no = new Image(data.atlas.findRegion("number_4"));
		no.setColor(0,0,0,0.4f);
		noWidth = goalDist * 0.8f;
		noWidth = noWidth / (no.getHeight() / no.getWidth());
		no.setWidth(noWidth * worldToScreenScale);
		no.setHeight(goalDist * 0.8f * worldToScreenScale);
		no.setPosition(boardX + (WALL_SIZE + goalDist*2 + WALL_SIZE*2 + (goalDist-noWidth)*0.5f) * worldToScreenScale, (WORLD_HEIGHT - WALL_SIZE - GOAL_DEPTH + WALL_SIZE) * worldToScreenScale);
		board.addActor(no);
		
		no = new Image(data.atlas.findRegion("number_1"));
		no.setColor(0,0,0,0.4f);
		noWidth = goalDist * 0.8f;
		noWidth = noWidth / (no.getHeight() / no.getWidth());
		no.setWidth(noWidth * worldToScreenScale);
		no.setHeight(goalDist * 0.8f * worldToScreenScale);
		no.setPosition(boardX + (WALL_SIZE + goalDist*3 + WALL_SIZE*3 + (goalDist-noWidth)*0.5f) * worldToScreenScale, (WORLD_HEIGHT - WALL_SIZE - GOAL_DEPTH + WALL_SIZE) * worldToScreenScale);
		board.addActor(no);
		
		// One label per goal from left to right, hung just below the top wall; a value of zero
		// gets alpha 0 and stays hidden.
		if (boxes != null) {
			boxLabels = new Array<Label>(4);
			Label box1 = ui.createLabel(boxes.getInt(0)+"", UI.STYLE.BLACK_10);
			if (boxes.getInt(0) == 0) {
				box1.getColor().a = 0;
			}
			box1.setWidth(goalDist * worldToScreenScale);
			box1.setAlignment(Align.center);
			box1.setPosition(boardX + WALL_SIZE * worldToScreenScale, (WORLD_HEIGHT - WALL_SIZE) * worldToScreenScale - UI.MARGIN - box1.getHeight());
			board.addActor(box1);
			boxLabels.add(box1);
			
			Label box2 = ui.createLabel(boxes.getInt(1)+"", UI.STYLE.BLACK_10);
			if (boxes.getInt(1) == 0) {
				box2.getColor().a = 0;
			}
			box2.setWidth(goalDist * worldToScreenScale);
			box2.setAlignment(Align.center);
			box2.setPosition(boardX + (WALL_SIZE*2 + goalDist) * worldToScreenScale, (WORLD_HEIGHT - WALL_SIZE) * worldToScreenScale - UI.MARGIN - box2.getHeight());
			board.addActor(box2);
			boxLabels.add(box2);

			Label box3 = ui.createLabel(boxes.getInt(2)+"", UI.STYLE.BLACK_10);
			if (boxes.getInt(2) == 0) {
				box3.getColor().a = 0;
			}
			box3.setWidth(goalDist * worldToScreenScale);
			box3.setAlignment(Align.center);
			box3.setPosition(boardX + (WALL_SIZE*3 + goalDist*2) * worldToScreenScale, (WORLD_HEIGHT - WALL_SIZE) * worldToScreenScale - UI.MARGIN - box3.getHeight());
			board.addActor(box3);
			boxLabels.add(box3);

			Label box4 = ui.createLabel(boxes.getInt(3)+"", UI.STYLE.BLACK_10);
			if (boxes.getInt(3) == 0) {
				box4.getColor().a = 0;
			}
			box4.setWidth(goalDist * worldToScreenScale);
			box4.setAlignment(Align.center);
			box4.setPosition(boardX + (WALL_SIZE*4 + goalDist*3) * worldToScreenScale, (WORLD_HEIGHT - WALL_SIZE) * worldToScreenScale - UI.MARGIN - box4.getHeight());
			board.addActor(box4);
			boxLabels.add(box4);
		}
		
		// Drawn last so stones inserted with addActorBefore(bar, ...) appear underneath it.
		bar = new Image(region);
		bar.setColor(0,0,0,0.65f);
		bar.setWidth(WORLD_WIDTH * worldToScreenScale);
		bar.setHeight(BAR_HEIGHT * worldToScreenScale);
		bar.setPosition(boardX, BAR_Y * worldToScreenScale);
		board.addActor(bar);
		
		// The group fills the table, so its coordinates match the sizes computed above.
		table.add(board).grow();

		int count1, count2;
		
		// Stones alternate between players, so of the first curr stones the even indices belong to
		// player 1: curr = 5 gives count1 = 3 and count2 = 2.
		if (alternating) {
			count1 = 0;
			count2 = 0;
			for (int i = 0; i < curr; i++) {
				if (i % 2 == 0) {
					count1++;
				} else {
					count2++;
				}
			}
		} else {
			count1 = curr;
			count2 = 0;
		}
		
		// Out stone ids are split by the same parity rule when alternating; otherwise all count
		// for the local player.
		JsonValue outData = gameData.get("out");
		int out1, out2;
		if (outData != null) {
			if (alternating) {
				out1 = 0;
				out2 = 0;
				for (int i = 0; i < outData.size; i++) {
					if (outData.getInt(i) % 2 == 0) {
						out1++;
					} else {
						out2++;
					}
				}
			} else {
				out1 = outData.size;
				out2 = 0;
			}
		} else {
			out1 = 0;
			out2 = 0;
		}
		
		// Stones listed as out by the opponent are not counted yet, because onShown removes them
		// with a tween that adds one to the label for each.
		if (gameData.has("opp")) {
			JsonValue oppData = gameData.get("opp");
			
			if (oppData.has("out")) {
				JsonValue oppOutData = oppData.get("out");
				
				if (alternating) {
					for (int i = 0; i < oppOutData.size; i++) {
						if (oppOutData.getInt(i) % 2 == 0) {
							out1--;
						} else {
							out2--;
						}
					}
				}
			}
			
		}
		
		// Opponent view: only the right-hand counters exist, out2 shows the opponent's out total,
		// and the opponent's stones appear at their final positions with the out ones hidden.
		if (oppMode) {
			JsonValue oppOutData = gameData.get("opp").get("out");
			setStoneCounts(0, 0, 0, oppOutData.size, true);
			createStones(gameData.get("opp").get("stones"), board, boardX, worldToScreenScale, true);
			
			for (int i = 0; i < oppOutData.size; i++) {
				Actor out = stoneSprite.get(oppOutData.getInt(i));
				
				if (out != null) {
					out.setVisible(false);
				}
			}
		} else {
			// Each player owns half the stones when alternating; the left counter always shows the
			// local player, so index 2 swaps the pairs. With 8 stones, curr 5 and index 2 the left
			// shows 4 - 2 = 2 and the right 4 - 3 = 1.
			if (!alternating) {
				setStoneCounts(stoneCount - count1, stoneCount - count2, out1, out2, false);
			} else if (game.index == 1) {
				setStoneCounts(stoneCount / 2 - count1, stoneCount / 2 - count2, out1, out2, false);
			} else {
				setStoneCounts(stoneCount / 2 - count2, stoneCount / 2 - count1, out2, out1, false);
			}
			createStones(gameData.get("stones"), board, boardX, worldToScreenScale, false);
			// Out stones are hidden at once without tweens, except those also listed as out by the
			// opponent, which stay until onShown removes them.
			removeStones(gameData.get("out"), gameData.has("opp") ? gameData.get("opp").get("out") : null, false, false, false);
		}
	}
	
	/**
	 * Takes one stone from the local counter, places a draggable stone at startPos that flies in
	 * from the counter icon, and attaches the drag handler that launches it. The stone occupies
	 * slot curr of stoneSprite, so curr must already point at the next unthrown stone.
	 */
	private void addStartStone () {		
		// The label text is parsed back to a number, so it must hold only digits.
		count1Label.setText(Integer.parseInt(count1Label.getText().toString()) - 1);

		// A group holds a transparent circle 2.5 times the stone size, centred on the stone image,
		// which widens the area that can be grabbed.
		final Actor stone = new Group();
		stoneSprite.set(curr, stone);
		
		float stoneScreenSize = STONE_SIZE * 2 * worldToScreenScale;
		float predictSize = stoneScreenSize * 2.5f;
		
		Image predict = new Image(data.atlas.findRegion("circle"));
		predict.getColor().a = 0;
		predict.setWidth(predictSize);
		predict.setHeight(predictSize);
		// Offset (s - 2.5s) / 2 = -0.75s keeps the larger circle centred on the stone image.
		float predictoffset = (stoneScreenSize - predictSize) * 0.5f;
		predict.setPosition(predictoffset, predictoffset);
		((Group)stone).addActor(predict);

		final Image stoneImg = new Image(data.atlas.findRegion("circle"));
		stoneImg.setWidth(stoneScreenSize);
		stoneImg.setHeight(stoneScreenSize);
		stoneImg.setColor(game.index == 1 ? color1 : color2);
		((Group)stone).addActor(stoneImg);
		
		board.addActorBefore(bar, stone);
		
		stone.setPosition(boardX + startPos.x * worldToScreenScale - stoneImg.getWidth() * 0.5f, startPos.y * worldToScreenScale - stoneImg.getHeight() * 0.5f);
		// Hidden until the fly-in tween starts, so it does not flash at the start point for a
		// frame.
		stone.setVisible(false);
		
		// Tween.from uses count1Stone's x and y as starting values and runs back to the values set
		// just above.
		Tween.from(stone, 7, 0.5f).target(count1Stone.getX(), count1Stone.getY()).ease(Quad.INOUT).setCallbackTriggers(TweenCallback.START).setCallback(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				stone.setVisible(true);
			}
		}).start(tweens);
		
		// Seeds the first drag step with the start position so the first angle and force have a
		// reference.
		prevDrag = new Vector2(stone.getX(), stone.getY());
		final float stoneSizeF = stoneScreenSize;
		
		stone.addListener(new DragListener () {
			@Override
			public void dragStart (InputEvent event, float x, float y, int pointer) {
				// Pointer y is flipped to count upward, matching stage coordinates.
				prevMouse.set(Gdx.input.getX(), UI.getAppHeight() - Gdx.input.getY());
				canStart = true;
			}
			
			@Override
			public void dragStop (InputEvent event, float x, float y, int pointer) {
				canStart = true;
			}
			
			@Override
			public void drag (InputEvent event, float x, float y, int pointer) {
				// x and y are relative to the stone, so moving by them minus half the size keeps
				// the stone image centred under the pointer.
				stone.moveBy(x - stoneSizeF / 2, y - stoneSizeF / 2);
				
				float stoneX = stone.getX();
				float stoneY = stone.getY();
				// Allowed x range for the stone's lower-left corner: from the inner face of the
				// left wall to the inner face of the right wall minus one diameter.
				float wallStart = boardX + WALL_SIZE * worldToScreenScale;
				float wallEnd = boardX + (AREA_WIDTH + WALL_SIZE) * worldToScreenScale - stoneSizeF;
				if (stoneX < wallStart) {
					stone.setX(wallStart);
				} else if (stoneX > wallEnd) {
					stone.setX(wallEnd);
				}
				
				if (stoneY < 0) {
					stone.setY(0);
				} else if (stoneY > BAR_Y * worldToScreenScale - stoneSizeF) {
					float mouseX = Gdx.input.getX();
										
					// Clamps at the bar when this drag already launched, when the pointer is
					// outside the board horizontally, or when the previous pointer position was
					// already above the bar line.
					if (!canStart || mouseX <= boardX || mouseX >= boardX + WORLD_WIDTH * worldToScreenScale || prevMouse.y >= table.getY() + BAR_Y * worldToScreenScale) {
						stone.setY(BAR_Y * worldToScreenScale - stoneSizeF);
					} else {
						// Angle of the last drag step in degrees (57.295776 is 180 / pi).
						float angle = (float)Math.atan2(stoneY - prevDrag.y, stoneX - prevDrag.x) * 57.295776f;
						// Only the vertical part of the last step sets the force: a 40 px step at
						// a scale of 198.8 gives 40 / 198.8 * 5 * 2, about 2.0.
						float force = (stoneY - prevDrag.y) / worldToScreenScale * 5 * SIMULATION_SCALE;
						
						// The threshold is 0.046 * 1.5 * 2 = 0.138, about a 2.7 px step at that
						// scale; slower drags stop at the bar instead.
						if (force > STONE_SIZE * 1.5f * SIMULATION_SCALE) {
							ui.enableScreenStage(false);
							ui.getHeader().enabled = false;							
							hideBoxLabels();
							// The body is created where the stone was before this step, clamped
							// between the walls and converted to world units relative to the
							// board.
							float stoneCreateX = prevDrag.x;
							if (stoneCreateX < wallStart) {
								stoneCreateX = wallStart;
							} else if (stoneCreateX > wallEnd) {
								stoneCreateX = wallEnd;
							}
							stoneCreateX -= boardX;
							stoneCreateX += stone.getWidth() * 0.5f;
							float stoneCreateY = prevDrag.y;
							stoneCreateY += stone.getHeight() * 0.5f;
							final Body body = createStoneBody(stoneCreateX / worldToScreenScale, stoneCreateY / worldToScreenScale, new BodyData(curr, TYPE.STONE, true));
							stones.set(curr, body);
							
							// The draggable group is replaced by a plain image, so the thrown
							// stone takes no further input.
							stone.remove();
							Actor newStone = new Image(data.atlas.findRegion("circle"));
							newStone.setWidth(stoneSizeF);
							newStone.setHeight(stoneSizeF);
							newStone.setColor(game.index == 1 ? color1 : color2);
							board.addActorBefore(bar, newStone);
							stoneSprite.set(curr, newStone);
							
							// Syncs the new sprite with the body before startSimulation records
							// the starting state.
							updateStartStone();
							startSimulation();
							// setAngle keeps the length of (1, 1), so the applied force is force *
							// sqrt(2) in the drag direction.
							Util.tmpVec2.set(1,1);
							Util.tmpVec2.setAngle(angle);
							Util.tmpVec2.scl(force);
							body.applyForceToCenter(Util.tmpVec2, true);
							
							// Guards against a second launch in the same drag while later drag
							// events still arrive.
							canStart = false;
						} else {
							stone.setY(BAR_Y * worldToScreenScale - stoneSizeF);
						}
					}
				}
				
				prevDrag.x = stoneX;
				prevDrag.y = stoneY;
				prevMouse.set(Gdx.input.getX(), UI.getAppHeight() - Gdx.input.getY());
			}
		});
	}
	
	/**
	 * Tweens every still-shown goal label toward 0 once a stone is launched; hidden labels keep
	 * alpha 0.
	 */
	private void hideBoxLabels () {
		if (boxLabels == null) {
			return;
		}
		
		for (Label label : boxLabels) {
			if (label.getColor().a > 0) {
				Tween.to(label, 10, 0.25f).target(0).start(tweens);
			}
		}
	}
	
	/**
	 * Clearing resized lets the next resize rebuild the board, and the header disabled during a
	 * launch is enabled again.
	 */
	@Override
	public void onHide () {
		resized = false;
		ui.getHeader().enabled = true;
	}
	
	/**
	 * Prepares a recording run: copies each body's position and velocity, clears every hit mark,
	 * starts new per-stone record lists at iteration 0 and records every stone there, then
	 * installs the contact listener. Called right after the thrown body is created and before its
	 * force is applied, so the thrown stone's first record is its launch point.
	 */
	private void startSimulation () {		
		stonePos = new Array<Vector2>(stoneCount);
		
		for (int i = 0; i < stoneCount; i++) {
			stonePos.add(null);
		}
		stoneSpeed = new Array<Vector2>(stoneCount);
		
		for (int i = 0; i < stoneCount; i++) {
			stoneSpeed.add(null);
		}
		
		// Copies are needed because getPosition and getLinearVelocity return vectors that the body
		// updates itself.
		for (int i = 0; i < stoneCount; i++) {
			Body body = stones.get(i);
			
			if (body != null) {
				Vector2 pos = new Vector2();
				Vector2 speed = new Vector2();
				pos.set(body.getPosition());
				speed.set(body.getLinearVelocity());
				stonePos.set(i, pos);
				stoneSpeed.set(i, speed);
				BodyData data = (BodyData)body.getUserData();
				data.hit = false;
			}
		}

		simulationData = initSimulationData(stones.size);
		simulationIteration = 0;
		addSimulationState(true, false);
		startWorldListener();
		skipSimulation = false;
		simulating = true;
	}
		
	/**
	 * Moves each active stone's sprite to its body and hides sprites that have dropped completely
	 * below the board.
	 */
	private void updateStones() {
		for (int i = 0; i < stoneCount; i++) {
			Actor stone = stoneSprite.get(i);
			Body stoneBody = this.stones.get(i);
			
			if (stone == null || stoneBody == null || !stoneBody.isActive()) {
				continue;
			}

			Vector2 stoneBodyPos = stoneBody.getPosition();
			stone.setPosition(boardX + stoneBodyPos.x * worldToScreenScale - stone.getWidth() * 0.5f, stoneBodyPos.y * worldToScreenScale - stone.getHeight() * 0.5f);

			// The sprite's top is below y 0, so the stone has left through the open bottom edge.
			if (stone.getY() + stone.getHeight() < 0) {
				stone.setVisible(false);
			}
		}
	}
	
	/**
	 * Same syncing as updateStones, limited to the stone in slot curr.
	 */
	private void updateStartStone () {
		Body body = stones.get(curr);
		Actor sprite = stoneSprite.get(curr);
		
		if (body == null || sprite == null) {
			return;
		}

		final Vector2 pos = body.getPosition();
		
		if (body.isActive()) {
			sprite.setPosition(boardX + pos.x * worldToScreenScale - sprite.getWidth() * 0.5f, pos.y * worldToScreenScale - sprite.getHeight() * 0.5f);
	
			if (sprite.getY() + sprite.getHeight() < 0) {
				sprite.setVisible(false);
			}
		}
	}
	
	/**
	 * True while touchDown runs the remaining simulation in one go; draw steps the world only
	 * while it is false.
	 */
	private boolean skipSimulation = false;
	
	/**
	 * A touch during a running simulation finishes it synchronously, stepping and updating until
	 * no stone is awake; the records are identical to a normal run, only produced without waiting
	 * for frames. The touch is consumed in that case and passed on otherwise.
	 */
	@Override
	public boolean touchDown (int x, int y) {
		if (simulating && !skipSimulation) {
			skipSimulation = true;
			
			boolean keepSimulating = true;
			
			while (keepSimulating) {
				world.step(SIMULATION_STEP_TIME, 6, 2);
				keepSimulating = updateSimulation();
				
				if (!keepSimulating) {
					skipSimulation = false;
				}
			}
			
			return true;
		}
		
		return false;
	}

	/** Returns true if keep simulation **/
	private boolean updateSimulation() {		
		// Advances the recording by one step after world.step: stones that dropped below the
		// bottom are recorded and switched off, stones that began moving since the previous step
		// get a record at the previous iteration, and every SIMULATION_SAVE_STEPS steps hit stones
		// are sampled. It ends the run through onSimulationEnd as soon as no active body is awake.
		simulationIteration++;
		boolean keepSimulating = false;
		
		// out detection
		for (int i = 0; i < stoneCount; i++) {
			Body stoneBody = stones.get(i);

			if (stoneBody != null) {
				Vector2 res = stoneBody.getPosition();

				// Fully below the bottom edge (centre y below -STONE_SIZE), so the stone is out of
				// play.
				if (res.y + STONE_SIZE < 0) {
					addSimulationData(i, res.x, res.y, simulationIteration);
					stoneBody.setActive(false);
				} else {
					Vector2 prevPos = stonePos.get(i);
					Vector2 speed = stoneBody.getLinearVelocity();
					Vector2 prevSpeed = stoneSpeed.get(i);

					// A stone at rest until this step was just struck; recording where it rested
					// one step earlier makes the replay start its movement at the right time.
					if (prevSpeed.x == 0 && prevSpeed.y == 0 && (speed.x != 0 || speed.y != 0)) {
						addSimulationData(i, prevPos.x, prevPos.y, simulationIteration - 1);
						((BodyData)stoneBody.getUserData()).hit = true;
					}
							
					prevPos.set(res);
					prevSpeed.set(speed);
				}
			}
		}
	
		// With 5 steps per save, hit stones are sampled at iterations 5, 10, 15 and so on.
		if (simulationIteration % SIMULATION_SAVE_STEPS == 0) {
			addSimulationState(false, false);
		}
	
		// Box2D puts resting bodies to sleep, so the run lasts until damping has stopped every
		// active stone.
		for (int i = 0; i < stoneCount; i++) {
			Body stoneBody = stones.get(i);
			
			if (stoneBody != null && stoneBody.isAwake() && stoneBody.isActive()) {
				keepSimulating = true;
				break;
			}
		}
		
		updateStones();
		
		// onSimulationEnd is called from inside this step, so both draw and touchDown end the run
		// the same way.
		if (!keepSimulating) {
			onSimulationEnd();
		}
		
		return keepSimulating;
	}
	
	/**
	 * Trims in place every stone list whose records all share the first record's position down to
	 * that first record, for example [[0, 0.41, 0.43], [40, 0.41, 0.43]] becomes [[0, 0.41,
	 * 0.43]]. Returns the same object.
	 */
	private JsonValue cleanSimulationData(JsonValue data) {
		for (int i = 0; i < data.size; i++) {
			JsonValue stoneData = data.get(i);
			
			// Lists with zero or one record need no trimming.
			if (stoneData.size <= 1) {
				continue;
			}
			
			JsonValue res = stoneData.get(0);
			float stoneX = res.getFloat(1);
			float stoneY = res.getFloat(2);
			boolean allSameAsFirst = true;
			
			for (int j = 1; j < stoneData.size; j++) {
				JsonValue iterData = stoneData.get(j);
				
				if (iterData.getFloat(1) != stoneX || iterData.getFloat(2) != stoneY) {
					allSameAsFirst = false;
					break;
				}
			}
			
			if (allSameAsFirst) {
				while (stoneData.size > 1) {
					stoneData.remove(stoneData.size - 1);
				}
			}
		}
		
		
		return data;
	}
	
	/**
	 * Closes the recording and submits it as {"move": records}. On result 1 it highlights the
	 * scored stones, removes the out stones with tweens and then either offers another stone or
	 * shows scores or ends the turn; any other result re-enables input and shows the turn error.
	 */
	private void onSimulationEnd () {
		stopWorldListener();
		// A closing record for every stone that moved, so each moved stone's list ends at its
		// resting place.
		addSimulationState(true, true);
		
		JsonValue outData = new JsonValue(JsonValue.ValueType.object);
		outData.addChild("move", cleanSimulationData(simulationData));
		
		game.sendData(outData, new Util.DataCallback() {
			@Override
			public void callback(int result, final JsonValue data) {
				ui.getHeader().enabled = true;
				
				if (result == 1) {
					final boolean ended = data.getBoolean("ended");
					// Highlights are treated as the opponent's only in non-alternating mode, so
					// they fade back to the player colour after two seconds.
					hilightStones(data.get("scored1"), 1, !alternating);
					hilightStones(data.get("scored2"), 2, !alternating);
					removeStones(data.get("out"), null, true, true, false);
					
					// Alternating mode allows one stone per turn, so the turn ends after this
					// throw.
					if (alternating) {
						if (data.has("scores")) {
							Tween.call(new TweenCallback() {						
								@Override
								public void onEvent (int type, BaseTween<?> source) {
									showScores(data.get("scores"), ended, null);
								}
							}).delay(0.5f).start(tweens);
						} else {
							game.onEndTurn(ended);							
						}
					} else {
						// Non-alternating mode keeps throwing until the last index; curr must move
						// on before addStartStone fills the next slot.
						if (curr < stoneCount - 1) {							
							curr++;
							addStartStone();
							ui.enableScreenStage(true);
						} else {
							if (data.has("scores")) {
								Tween.call(new TweenCallback() {						
									@Override
									public void onEvent (int type, BaseTween<?> source) {
										showScores(data.get("scores"), ended, null);
									}
								}).delay(0.5f).start(tweens);
							} else {
								game.onEndTurn(ended);
							}
						}
					}
				} else {
					// The input disabled at launch is restored so the move can be tried again.
					ui.enableScreenStage(true);
					ui.showError(Shuffle.this.data.getString("error.turn_fail"));
				}
			}
		});
		
		// Set after sendData returns, so draw stops calling updateSimulation from now on.
		simulating = false;
	}
	
	/**
	 * Builds one player's score panel: the points row from SCORES, then per-goal stone counts (one
	 * row when alternating, three rounds otherwise), the bonus and the total.
	 * scores[0..2][player][goal] hold the counts, scores[3][player] the bonus and
	 * scores[4][player] the base total; a bonus of 3 on a base of 20 shows "+3" and 23.
	 */
	private Table createScore (int index, JsonValue scores) {
		// The panel for the local index is labelled with name1 and the other with name2.
		String oppName = index == game.index ? game.name1 : game.name2;
		
		RoundedRectangle roundRect = new RoundedRectangle(data.atlas);
		roundRect.setColor(1,1,1,Header.CLOSED_ALPHA);
		RoundedRectangle roundRect2 = new RoundedRectangle(data.atlas);
		roundRect2.setColor(0,0,0,0.05f);
		
		Table panel = new Table();
		panel.pad(UI.MARGIN);
		panel.setBackground(roundRect);
		
		Table panelTable = new Table();
		panelTable.add(ui.createLabel(oppName, UI.STYLE.BLACK_20_BOLD, true)).align(Align.left).grow().spaceBottom(UI.MARGIN * 0.5f);
		
		Table tb = new Table();
		tb.background(roundRect2);
		tb.add(ui.createLabel(data.getString("game.shuff.box"), UI.STYLE.BLACK_15, true)).align(Align.left).grow().padRight(UI.MARGIN);
		Label label;
		
		// Four header cells, one per goal, in the same left-to-right order as on the board.
		for (int i = 0; i < 4; i++) {
			label = ui.createLabel(SCORES[i]+"", UI.STYLE.BLACK_15_BOLD, true);
			label.setAlignment(Align.center);
			tb.add(label).align(Align.center).grow();
		}
		panelTable.row();
		panelTable.add(tb).grow().padTop(UI.MARGIN * 0.5f);
		
		if (alternating) {
			tb = new Table();
			tb.background(roundRect2);
			tb.add(ui.createLabel(data.getString("game.shuff.stones"), UI.STYLE.BLACK_15, true)).align(Align.left).grow().padRight(UI.MARGIN);
			
			for (int i = 0; i < 4; i++) {
				label = ui.createLabel(scores.get(0).get(index-1).getInt(i)+"", UI.STYLE.BLACK_15, true);
				label.setAlignment(Align.center);
				tb.add(label).align(Align.center).grow();
			}
			panelTable.row();
			panelTable.add(tb).grow().padTop(UI.MARGIN * 0.25f);
		} else {
			for (int j = 0; j < 3; j++) {
				tb = new Table();
				tb.background(roundRect2);
				tb.add(ui.createLabel(data.getString("round")+ " " + (j+1), UI.STYLE.BLACK_15, true)).align(Align.left).grow().padRight(UI.MARGIN);
				
				for (int i = 0; i < 4; i++) {
					label = ui.createLabel(scores.get(j).get(index-1).getInt(i)+"", UI.STYLE.BLACK_15, true);
					label.setAlignment(Align.center);
					tb.add(label).align(Align.center).grow();
				}
				panelTable.row();
				panelTable.add(tb).grow().padTop(UI.MARGIN * 0.25f);
			}
		}
		
		tb = new Table();
		tb.background(roundRect2);
		tb.add(ui.createLabel(data.getString("game.shuff.score_bonus"), UI.STYLE.BLACK_10, true)).align(Align.left).grow().padRight(UI.MARGIN);
		// index is 1 or 2, so index - 1 selects the player's column in each scores row.
		int bonus = scores.get(3).getInt(index-1);
		label = ui.createLabel(bonus == 0 ? "-" : "+" + bonus, UI.STYLE.BLACK_10, true);
		label.setAlignment(Align.right);
		tb.add(label).align(Align.right).grow().padRight(UI.MARGIN);
		panelTable.row();
		panelTable.add(tb).grow().padTop(UI.MARGIN * 0.25f);
				
		tb = new Table();
		tb.background(roundRect2);
		tb.add(ui.createLabel(data.getString("game.shuff.score_total"), UI.STYLE.BLACK_15_BOLD, true)).align(Align.left).grow().padRight(UI.MARGIN);
		label = ui.createLabel(((scores.get(4).getInt(index-1) + bonus))+"", UI.STYLE.BLACK_15_BOLD, true);
		label.setAlignment(Align.right);
		tb.add(label).align(Align.right).grow().padRight(UI.MARGIN);
		panelTable.row();
		panelTable.add(tb).grow().padTop(UI.MARGIN);
		
		panel.add(panelTable).grow();
		
		return panel;
	}
	
	/**
	 * Moves the table off to -UI.getAppWidth(), rebuilds it as a screen-sized column with the
	 * local player's panel above the other's, brings it back to UI.MARGIN and then runs the
	 * callback, or game.onEndTurn(ended) when there is none.
	 */
	private void showScores(final JsonValue scores, final boolean ended, final Util.Callback callback) {
		Tween.to(table, 11, 0.5f).target(-UI.getAppWidth()).ease(Back.IN).setCallback(new TweenCallback() {									
			@Override
			public void onEvent (int type, BaseTween<?> source) {
				// The table restarts from the right edge so it comes in from the opposite side.
				table.setX(UI.getAppWidth());

				table.setSize(ui.getScreenWidth(), ui.getScreenHeight());				
				table.setY(ui.getScreenY());
				
				table.clearChildren();
				
				// Empty expanding cells above and below keep the two panels vertically centred.
				table.add(new Container()).expandY();
				table.row();

				// Each panel is inset by an eighth of the app width on both sides.
				table.add(createScore(game.index, scores)).expandX().fill().space(UI.MARGIN).padLeft(UI.getAppWidth() * 0.125f).padRight(UI.getAppWidth() * 0.125f);
				table.row();
				table.add(createScore(game.index == 1 ? 2 : 1, scores)).expandX().fill().space(UI.MARGIN).padLeft(UI.getAppWidth() * 0.125f).padRight(UI.getAppWidth() * 0.125f);
				table.row();
				
				table.add(new Container()).expandY();
				
				Tween.to(table, 11, 0.5f).target(UI.MARGIN).ease(Back.OUT).setCallback(new TweenCallback() {										
					@Override
					public void onEvent (int type, BaseTween<?> source) {
						if (callback != null) {
							callback.callback();
						} else {
							game.onEndTurn(ended);
						}
					}
				}).start(tweens);

			}
		}).start(tweens);
	}
	
	/**
	 * Takes the listed stones out of play: their bodies are switched off, their sprite slots
	 * cleared and the sprites sent to the out icon of the owning side. With tween the move takes
	 * 0.5 s and adds one to that side's out label; without it the sprite is placed and hidden
	 * immediately, leaving the label as createBoard computed it. Unless force is set, ids also in
	 * oppRemoves are left in place.
	 */
	private void removeStones(JsonValue removes, JsonValue oppRemoves, boolean tween, boolean force, final boolean opp) {
		if (removes == null) {
			return;
		}
		
		for (int i = 0; i < removes.size; i++) {
			int stoneId = removes.getInt(i);
			
			// Ids beyond the stone array are ignored.
			if (stoneId > stones.size - 1) {
				continue;
			}

			Body body = stones.get(stoneId);
			final boolean opp2;
			final Actor stoneObj = stoneSprite.get(stoneId);
			
			// Already removed stones have a null sprite slot, so repeated lists do nothing for
			// them.
			if (stoneObj == null || body == null) {
				continue;
			}
			
			if (!force) {
				boolean canRemove = true;
				if (oppRemoves != null) {
					for (int j = 0; j < oppRemoves.size; j++) {
						if (oppRemoves.getInt(j) == stoneId) {
							canRemove = false;
							break;
						}
					}
				}
				
				if (!canRemove) {
					continue;
				}
			}
			
			// An inactive body no longer collides, is skipped by updateStones and does not keep
			// the simulation running.
			body.setActive(false);
			
			// With alternating stones the owner follows from the id's parity: for local index 1
			// odd ids are the opponent's and go to the right, for index 2 even ids do.
			if (alternating) {
				if (game.index == 2) {
					opp2 = stoneId % 2 == 0 ? true : false;
				} else {
					opp2 = stoneId % 2 != 0 ? true : false;
				}
			} else {
				opp2 = opp;
			}			
			final Label label = opp2 ? out2Label : out1Label;
			float targetX = (opp2 ? out2Stone : out1Stone).getX();
			float targetY = (opp2 ? out2Stone : out1Stone).getY();
			// Clearing the slot before the tween means later highlighting and replay calls skip
			// this stone.
			stoneSprite.set(stoneId, null);
			
			// The counter label is raised only at the end of the tween, when the stone reaches the
			// icon.
			if (tween) {
				Tween.to(stoneObj, 7, 0.5f).target(targetX, targetY).ease(Quad.INOUT).setCallbackTriggers(TweenCallback.END).setCallback(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						if (label != null) {
							label.setText(Integer.parseInt(label.getText().toString()) + 1);
						}
						stoneObj.setVisible(false);
					}
				}).start(tweens);
			} else {
				stoneObj.setPosition(targetX, targetY);
				stoneObj.setVisible(false);
			}
		}
	}
	
	/**
	 * Tints the listed stones: when alternating, the enabled colour goes to stones of the player
	 * matching enemy and index and the disabled colour to the rest; otherwise all get the enabled
	 * colour. With enemy set, each stone fades back to its player's colour after two seconds.
	 */
	private void hilightStones(JsonValue hilights, int index, boolean enemy) {
		for (int i = 0; i < hilights.size; i++) {
			int stoneId = hilights.getInt(i);
			
			// Ids outside the sprite array or without a sprite are skipped.
			if (stoneId > stoneSprite.size - 1) {
				continue;
			}
			
			Actor stone = stoneSprite.get(stoneId);
			
			if (stone == null) {
				continue;
			}
			
			Color color;
			
			if (enemy ? game.index != index : game.index == index) {
				color = UI.COLOR_ENABLED;
			} else {
				color = UI.COLOR_DISABLED;
			}
			
			if (!alternating) {
				color = UI.COLOR_ENABLED;
			}
			
			Tween.to(stone, 5, 0.25f).target(color.r, color.g, color.b).start(tweens);
			
			if (enemy) {
				final Color stoneColor = index == 1 ? color1 : color2;
				Tween.to(stone, 5, 0.25f).target(stoneColor.r, stoneColor.g, stoneColor.b).delay(2).start(tweens);
			}
		}
	}
	
	/**
	 * Runs the physics at a fixed step from frame time: with an empty accumulator and a 0.04 s
	 * frame, two 1/60 s steps run and about 0.007 s carries over. The world steps even when no
	 * recording is running, but updateSimulation is only called while simulating.
	 */
	@Override
	public void draw (SpriteBatch batch) {
		simulationAcc += Gdx.graphics.getDeltaTime();
		
		if (!skipSimulation) {
			while (simulationAcc > SIMULATION_STEP_TIME) {
				world.step(SIMULATION_STEP_TIME, 6, 2);
				
				if (simulating) {
					updateSimulation();
				}
				
				simulationAcc -= SIMULATION_STEP_TIME;
			}
		}
	}
	
	/**
	 * The table always follows the new size, but the board is rebuilt only while it is not shown,
	 * since a rebuild would replace the sprites that replays and throws are moving.
	 */
	@Override
	public void resize(float width, float height, boolean boardResize) {
		table.setSize(width, height);
		
		if (!resized) { 
			createBoard(width, height);
		}
	}
	
	@Override
	public void setX (float x) {
		table.setX(x);
	}
	
	@Override
	public float getX () {
		return table.getX();
	}
	
	@Override
	public void setPosition (float x, float y) {
		table.setPosition(x, y);
	}
	
	/**
	 * Removes the table from the stage and frees the Box2D world's native memory; the world is
	 * nulled so a second dispose does nothing.
	 */
	@Override
	public void dispose () {
		table.remove();
		
		if (world != null) {
			world.dispose();
			world = null;
		}
	}
}
