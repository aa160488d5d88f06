/*
 * Runs one level in which the player turns an aim, charges a power bar and is launched across a
 * walled field to hit targets in a fixed order, with limited shots and time. startLevel reads the
 * level from the /levels.raw archive through loadLevel, sets up the HUD, camera and info box, and
 * picks the first state. From then on, keyPressed and keyReleased take input, update advances one
 * frame, checkCompletion reports when the level should be left, and paint draws the current state.
 * Input handlers never switch state themselves: they write nextState, and update applies it at the
 * start of its next call. Static fields carry progress, scores, world and stage between levels,
 * and storeRecord and loadRecord turn them into space-separated records.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {

	// sprite groups queued for loading, indexed by level resource group id
	public static final byte[][] resourceGroups = 
		{ 
			{ 62, 17, 23 }, { 48, 17, 23 }, { 59, 17, 23 }, { 60, 17, 23 }, { 57, 17, 23 },
			{ 56, 17, 23 }, { 10 }, { 58, 17, 23 }, new byte[0], { 32, 11 }, { 7 }, { 5, 8 }, { 15 },
			{ 27, 67, 40, 55, 54, 45, 65, 61, 11 }, new byte[0], new byte[0], new byte[0],
			{ 16, 33, 50, 25, 26, 46, 64, 63, 68, 11, 1, 18, 21, 9, 73, 71, 69, 69, 74, 72, 70, 37, 28 }, { 12, 29 },
			{ 20, 29 }, { 44 }, { 43 }, { 42 }, { 41 }, { 36 }, { 35 }, { 39 }, { 53 }, { 52 }
		};
	
	// sine of 0..90 degrees, scaled by 65536
	private static int[] sinTable =
	{
		0, 1144, 2287, 3430, 4572, 5712, 6850, 7987,
		9121, 10252, 11380, 12505, 13626, 14742, 15855, 16962,
		18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607,
		26656, 27697, 28729, 29753, 30767, 31772, 32768, 33754,
		34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
		42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930,
		48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684,
		54332, 54963, 55578, 56175, 56756, 57319, 57865, 58393,
		58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966,
		62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
		64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446,
		65496, 65526, 65536
	};
	/**
	 * Five name and score pairs separated by single spaces; save point 1 writes and parses this
	 * string when defaults are requested.
	 */
	private static String defaultHighScores = "ACE 75000 BLAZE 70000 COMET 65000 DASH 60000 ECHO 50000";
	/**
	 * Default per-level table; save point 2 stores three copies of it joined by spaces, one for
	 * each level.
	 */
	private static String defaultLevelScores = "ACE 5000 BLAZE 4500 COMET 4000 DASH 3500 ECHO 3000";
	/**
	 * Ten zero fields; save points 4 and 6 default to this and save point 5 to this plus one more
	 * zero, matching what loadRecord writes into scoreRecords.
	 */
	private static String emptyScores = "0 0 0 0 0 0 0 0 0 0";
	/**
	 * State codes: 1 aiming, 2 charging the power panel, 3 flight, 4 level finished, 5 counting
	 * results, 6 narrating entities, 7 waiting to launch, 8 target preview, 9 popup, 10 tutorial
	 * intro. After startLevel it changes only at the top of update, copied from nextState.
	 */
	private int state;
	public static boolean empActive, slowActive;
	/**
	 * Seeded from the clock, so blob layouts and the targets dropped in world 3 differ between
	 * runs; the method random is its only user here.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	/**
	 * Level size in blocks from the level file; one block is 128 by 146 pixels, so the field spans
	 * levelWidth << 7 by levelHeight * 146 pixels, the bounds used for wall bounces, border tiles
	 * and the look-away check.
	 */
	private static int levelWidth, levelHeight;
	/**
	 * Six-entry palettes for backdrop style 1: entries 0 and 1 are the gradient ends, 2 and 3
	 * color the near blobs and 4 and 5 the far blobs, as drawBackdrop reads them.
	 */
	private static int[] paletteA = { 3922950, 14089734, 7001930, 4960000, 12906558, 6340385 };
	private static int[] paletteB = { 16769536, 16776960, 16119376, 12561986, 16763188, 13675520 };
	private static int[] paletteC = { 16711935, 16766207, 16749567, 16738262, 16764414, 16739583 };
	/**
	 * Four-entry palettes for backdrop style 2: entry 0 fills the screen and entries 1 to 3 color
	 * the three shrinking layers of each blob.
	 */
	private static int[] paletteD = { 13273599, 16734719, 16759551, 16777215 };
	private static int[] paletteE = { 16761600, 15455745, 16772660, 16777107 };
	private static int[] paletteF = { 15138048, 9295873, 11072282, 13434778 };
	/**
	 * Byte from the level file: tileSet / 3 picks the backdrop style and tileSet % 3 the palette;
	 * styles other than 1 and 2 draw no blobs.
	 */
	private int tileSet;
	private SpriteAnimation scoreBar, timerBox, scoreBox, topBar; // hud layout
	/**
	 * Icon shown centered on topBar while powerUp is not negative; setPowerUp loads it from
	 * the first entry of resourceGroups[powerUp].
	 */
	private static SpriteAnimation powerUpIcon;
	private int[] palette;
	/**
	 * Flat triples of x, y and radius in pixels from buildBlobs; shadowBlobs is filled only for
	 * backdrop style 1.
	 */
	private short[] blobs, shadowBlobs;
	/**
	 * Created by loadLevel; it counts the shots left and holds the score earned in play.
	 */
	public Player2 player;
	/**
	 * Replaced by every startLevel and set to null by cleanup.
	 */
	public static Camera camera;
	/**
	 * entities holds everything read from the level; effects holds up to ten spawned effect
	 * entities, of which only the first effectCount slots are in use.
	 */
	private Entity[] entities, effects;
	private int effectCount;
	/**
	 * Counts down once per play frame outside the tutorial; 12 ticks make one displayed second,
	 * and startLevel sets it to 240 * timeFactor, which is 20 seconds per unit of timeFactor.
	 */
	private int timeLeft;
	/**
	 * powerUp is -1 while no icon runs; powerUpTick and powerUpFrame step the icon animation;
	 * powerUpCountdown and powerUpBlinkDivisor time its closing blink; timeFactor is the per-level byte
	 * that sets both shots and time.
	 */
	private static int powerUp, powerUpTick, powerUpFrame, powerUpCountdown, powerUpBlinkDivisor, timeFactor;
	private static boolean powerUpHidden;
	private boolean exitRequested; // set when the level screen should be left
	public boolean levelComplete; // indicates current level completion state
	/**
	 * savedTotal is the running total kept in the progress record; bonusScore receives the level
	 * score when a level of non-zero levelType ends.
	 */
	public static int savedTotal, bonusScore;
	/**
	 * Bit n is set once entity type n has been narrated in a completed level; types 23 to 25 and
	 * 26 to 28 are set as groups. Saved as the second field of the progress record.
	 */
	private static int narratedKinds;
	/**
	 * score is what the results screen has counted so far; timeBonus, pointsBonus and shotBonus
	 * are the amounts still to count; aimAngle is in degrees and kept in 0..359 by wrapAngle.
	 */
	private int score, timeBonus, pointsBonus, shotBonus, aimAngle, aimX, aimY;
	/**
	 * Code of the last pressed key; 998877 matches no key case, so writing it stops update from
	 * rotating or charging after a release.
	 */
	private int lastKey;
	private int[] aimPoint; // projected aim position
	/**
	 * Power panel rectangle in screen pixels; panelFill runs from 0 to 100 and moves by panelStep
	 * each charging frame.
	 */
	private int panelX, panelY, panelWidth, panelHeight, panelFill, panelStep;
	private boolean reversing; // panel behavioral state
	private int aimDestX, aimDestY; // destination for temporary look away
	private Entity[] targets;
	private int targetIndex; // equals targets.length once all targets are hit
	private int lastHitIndex; // last entity hit, so it doesn't get hit again while still colliding
	public static int[] goalPoint; // for location indicators
	private int nextState; // next state of the state machine
	private SpriteAnimation borderCorner, borderSide, borderTop; // level boundary tiles
	private int targetCursor; // target shown during the level preview
	private int narratedIndex; // entity currently inspected in the narrating state
	private Entity[] narratedEntities;
	private Menu menu; // info boxes and cursors
	private int introFrames; // delays camera movement after the preview starts
	public static boolean skipNextKey; // tells loop to skip next key
	private boolean hintVisible; // toggle hint display
	/**
	 * blinkTimer paces the preview blink; hintTimer delays hiding the hint while aiming and also
	 * ends the preview.
	 */
	private int blinkTimer, hintTimer;
	private int worldId;
	public static int currentWorld, currentStage;
	private String[] hintLines; // displayed at the top of the screen
	private boolean firstCompletion; // level finished for the first time
	/**
	 * Seven triples of x, y and length that outline the cannon relative to the player, with y
	 * measured upward; the constructor fills in each third value.
	 */
	private int[] cannonOffsets = {
		-9, 38, 0, 0, 48, 0, 9, 38, 0, -3, 38, 0, 3, 38, 0, -3, 24, 0, 3, 24, 0 
	};
	private boolean won;
	private boolean tutorialActive; // player needs to respond to a hint before play continues
	private String[] tutorialLines;
	private int tutorialStep;
	/**
	 * The node's best score before this play, read by parseNthInt when counting starts; the results
	 * total and the record popup compare against it.
	 */
	private int previousBest;
	private SpriteAnimation pointerSprite; // arrow that points at hud elements and targets
	private int pointerX, pointerY;
	private int bobOffset, bobStep; // vertical offset and speed
	private int[] ringPoints; // centers of ring overlays
	private int ringColor; // color for ring overlays
	/**
	 * messageOffset is the baseline y of the hit message, messageStep its movement per frame, and
	 * messageLastTime the timeLeft at which it reached its lowest point.
	 */
	private int messageOffset, messageStep, messageLastTime; // message animation
	private boolean messageShown;
	private boolean messageFalling; // controls message animation
	private String messageText;

	public GameEngine() {
		// store the length of each cannon offset vector
		for (int slot = 0; slot < cannonOffsets.length / 3; slot++) {
			// Uses isqrt, so lengths round down: (-9, 38) gives isqrt(1525) = 39 and (0, 48) gives
			// 48.
			cannonOffsets[(slot * 3) + 2] = GameEngine.isqrt((cannonOffsets[slot * 3] * cannonOffsets[slot * 3]) + (cannonOffsets[(slot * 3) + 1] * cannonOffsets[(slot * 3) + 1]));
		}
	} // constructor

	// ---------------------------------------------------------------------
	// Collects the entities whose info has not been shown yet and focuses
	// the camera on the first of them.
	// ---------------------------------------------------------------------
	private void collectEntities() {

		// Scratch array as long as entities, since at most every entity can be listed; it is
		// trimmed into narratedEntities below.
		Entity[] entityContainer = new Entity[entities.length];
		// Local copy of narratedKinds: bits set here only suppress duplicates within this level,
		// while narratedKinds itself changes only when a completed level is counted in keyPressed.
		int count = 0, seenKinds = narratedKinds;

		for (int i = 0; i < entities.length; i++) {
			// An entity qualifies when its type bit is still clear and its type is below 20 or
			// within 23 to 28; types 20 to 22 are never narrated. Two entities of type 5 list only
			// the first, and any one of types 23, 24 or 25 hides the other two.
			if (((1 << entities[i].kind) & seenKinds) == 0
					&& (entities[i].kind < 20 || entities[i].kind > 22 && entities[i].kind <= 28)) {
				entityContainer[count] = entities[i];
				if (entities[i].kind < 20) {
					seenKinds |= 1 << entities[i].kind;
				} else {
					switch (entities[i].kind) {
					case 26:
					case 27:
					case 28:
						seenKinds |= (1 << 26);
						seenKinds |= (1 << 27);
						seenKinds |= (1 << 28);
						break;

					default:
						seenKinds |= (1 << 23);
						seenKinds |= (1 << 24);
						seenKinds |= (1 << 25);
						break;
					}
				}

				count++;
			}
		}

		if (count > 0) {
			narratedEntities = new Entity[count];
			for (int j = 0; j < narratedEntities.length; j++) {
				narratedEntities[j] = entityContainer[j];
			}

			// narratedIndex is 0 here because startLevel clears it first, so the camera and info box
			// start on the first listed entity.
			camera.setTarget(narratedEntities[narratedIndex].posX, narratedEntities[narratedIndex].posY);
			menu.setText(labelsFor(narratedIndex), 4);
			return;
		}

		// Null tells startLevel there is nothing to narrate, so it skips state 6.
		narratedEntities = null;

	} // collectEntities()

	/**
	 * Order matters: worldId is set before loadLevel because loadLevel thins targets for world 3,
	 * and the camera and menu are built after loadLevel because they need the player it creates,
	 * while collectEntities writes into the menu.
	 */
	public final void startLevel(int world, int stage) {

		// The hit message moves a twentieth of the screen height per frame.
		messageStep = GameScreen2.screenHeight / 20;
		messageShown = false;
		messageFalling = false;
		bonusScore = 0;
		won = false;
		firstCompletion = false;
		currentWorld = world;
		currentStage = stage;
		worldId = world;
		skipNextKey = false;
		targetCursor = 0;
		narratedIndex = 0;
		lastHitIndex = -1;
		blinkTimer = 0;
		hintTimer = 0;
		hintVisible = true;
		aimX = 0;
		aimY = 0;
		aimAngle = 180;
		aimPoint = new int[2];
		exitRequested = false;
		levelComplete = false;

		// Builds a name such as level1_2.lev for world 1, stage 2, which loadLevel compares with
		// the names in the archive.
		loadLevel("level" + world + "_" + stage + ".lev");

		// One level byte sets both shots and time: with timeFactor 5 the player has 5 shots and
		// timeLeft starts at 1200 ticks, shown as 1:40.
		player.shotsLeft = timeFactor;
		setPowerUp(-1);
		timeLeft = 240 * timeFactor;
		targetIndex = 0;

		// load boundary and HUD elements
		borderCorner = GameScreen2.loadSprite(44);
		borderSide = GameScreen2.loadSprite(43);
		borderTop = GameScreen2.loadSprite(42);
		scoreBar = GameScreen2.loadSprite(19);
		scoreBox = GameScreen2.loadSprite(51);
		timerBox = GameScreen2.loadSprite(49);
		topBar = GameScreen2.loadSprite(31);

		scoreBar.setPosition(0, GameScreen2.screenHeight - scoreBar.height);
		topBar.setPosition(0, 0);

		// The timer box sits at the right and the score box at the left, each inset by the footer
		// sprite's width and 1 pixel above the bottom edge; drawHud aligns its texts to these
		// positions.
		timerBox.setPosition(GameScreen2.screenWidth - GameScreen2.footerSprite.width - timerBox.width + 3, GameScreen2.screenHeight - timerBox.height - 1);
		scoreBox.setPosition(GameScreen2.footerSprite.width - 3, GameScreen2.screenHeight - scoreBox.height - 1);

		// Room for ten effects, but update only inserts while effectCount is below 9.
		effects = new Entity[10];
		camera = new Camera(player.posX, player.posY);
		camera.setMode(3);
		menu = new Menu(GameScreen2.screenWidth, GameScreen2.screenHeight / 4, 2);
		menu.setPosition(0, GameScreen2.screenHeight - GameScreen2.hudBar.height - menu.getHeight() - 1);

		// Only worlds below 3 narrate new entity types.
		if (levelType() == 0) {
			collectEntities();
		}

		// Narration when something is new in worlds 0 to 2, the tutorial for world 6, otherwise
		// the target preview of state 8.
		if (narratedEntities != null && worldId < 3) {
			state = 6;
		} else if (worldId == 6) {
			// The pointer arrow bobs by screenHeight / 50 pixels per frame, and the first of the
			// eleven tutorial lines is shown.
			pointerSprite = GameScreen2.loadSprite(66);
			pointerSprite.setFrame(0);
			bobStep = GameScreen2.screenHeight / 50;
			tutorialActive = true;

			state = 10;

			// The order of these lines is the order tutorialStep walks through; update sets step 6
			// after a hit and step 5 after a miss.
			tutorialLines = new String[] { GameScreen2.strings[130], GameScreen2.strings[131], GameScreen2.strings[132], GameScreen2.strings[133],
					GameScreen2.strings[134], GameScreen2.strings[139], GameScreen2.strings[140], GameScreen2.strings[135],
					GameScreen2.strings[136], GameScreen2.strings[137], GameScreen2.strings[138] };
			tutorialStep = 0;
			menu.setText(new String[] { tutorialLines[tutorialStep] }, 1);
			hintVisible = false;

			camera.setMode(4);
			camera.setTarget(player.posX, player.posY);
		} else {
			state = 8;
			// Targets start inactive and not hit; the preview in update then marks them one after
			// another.
			resetTargets();
		}

		// strings[100] is wrapped to the screen width and shown under the top bar until play
		// starts.
		hintLines = Menu.wrapLines(GameScreen2.strings[100], GameScreen2.screenWidth, GameScreen2.smallFont);

		// update writes the point 48 pixels from the player towards the current target into this
		// each play frame; the tutorial pointer reads it.
		goalPoint = new int[3];

		introFrames = 0;

	} // startLevel()

	// ---------------------------------------------------------------------
	// Returns targets to their original state.
	// ---------------------------------------------------------------------
	private void resetTargets() {
		// Every target goes back to its reset state, inactive and not hit, clearing the hit
		// flags the preview set; callers then activate targets[0] when play begins.
		for (int target = 0; target < targets.length; target++) {
			targets[target].reset();
			targets[target].active = false;
			targets[target].hit = false;
		}

	} // resetTargets()

	// ---------------------------------------------------------------------
	// Creates info text for an entity of the current level.
	// ---------------------------------------------------------------------
	private String[] labelsFor(int index) {
		// Text index by type: 0..8 map to strings[105 + type], 9..17 to strings[104 + type], 18
		// and 19 to strings[103 + type], 20..25 to strings[146], and the rest to strings[145];
		// type 5, for example, shows strings[110].
		if (narratedEntities[index].kind <= 8) {
			return new String[] { GameScreen2.strings[105 + narratedEntities[index].kind] };
		}
		if (narratedEntities[index].kind <= 17) {
			return new String[] { GameScreen2.strings[104 + narratedEntities[index].kind] };
		}
		if (narratedEntities[index].kind <= 19) {
			return new String[] { GameScreen2.strings[103 + narratedEntities[index].kind] };
		}
		if (narratedEntities[index].kind <= 25) {
			return new String[] { GameScreen2.strings[146] };
		}
		return new String[] { GameScreen2.strings[145] };

	} // labelsFor()

	// ---------------------------------------------------------------------
	// Discard images and references.
	// ---------------------------------------------------------------------
	public final void cleanup() {
		// Drops all level data, then clears ResourceStore; startLevel must run again before update
		// or paint, since both use player, camera and the HUD sprites.
		ringPoints = null;
		blobs = null;
		shadowBlobs = null;
		aimPoint = null;
		pointerSprite = null;
		goalPoint = null;
		tutorialLines = null;
		effects = null;
		targets = null;
		narratedEntities = null;
		entities = null;
		player = null;
		camera = null;
		topBar = null;

		ResourceStore.clear();

		// destroy hud elements
		scoreBar = null;
		scoreBox = null;
		timerBox = null;
		menu = null;
	} // cleanup()

	// ---------------------------------------------------------------------
	// Handles key presses. Records last key.
	// ---------------------------------------------------------------------
	public final void keyPressed(int key) {

		// While the tutorial prompt waits, presses are ignored entirely; keyReleased does the
		// stepping.
		if (tutorialActive) {
			return;
		}

		lastKey = key;
		// Any key press resets the player's idle counter.
		player.idleTime = 0;

		switch (state) {
		// aiming
		case 1:
			// Firing is blocked while the player is frozen and, in the tutorial, until step 5.
			if (!player.frozen && (levelType() != 6 || tutorialStep > 4)) {
				switch (key) {
				case 21:
				case 53:
					// Opens a panel 73 pixels tall and 12 wide, at y (146 - 73) / 2 = 36, on the
					// right edge when aiming past 180 degrees and on the left otherwise; charging
					// starts empty and rises by 4.
					panelHeight = 73;
					panelWidth = 12;

					panelY = (146 - panelHeight) / 2;
					if (aimAngle > 180) {
						panelX = GameScreen2.screenWidth - panelWidth - 2;
					} else {
						panelX = 1;
					}

					panelStep = 4;
					panelFill = 0;
					reversing = false;

					nextState = 2;
					break;
				}

				return;
			}
			break;

		// level finished
		case 4:
			switch (key) {
			case 19:
			case 21:
			case 53:
				// A completed level outside the tutorial moves on to counting; a failed level or
				// the tutorial leaves at once.
				if (levelComplete && levelType() != 6) {
					nextState = 5;

					// Bonuses to count: the score earned in play, 20 points per second left beyond
					// the first 60, and one entry per shot left, counted as 100 each. With 100
					// seconds left, timeBonus is (100 - 60) * 20 = 800.
					pointsBonus = player.score;
					timeBonus = Math.max(0, (timeLeft / 12) - 60) * 20; // points for time remaining
					score = 0;
					shotBonus = player.shotsLeft;

					// previousBest comes from the current level's score record and the selected
					// node; the results total subtracts it, and a replay earns the record popup
					// only when score exceeds it.
					previousBest = GameScreen2.parseNthInt(GameScreen2.scoreRecords[GameScreen2.level], " ", GameScreen2.selectedNode);
					return;
				}

				exitRequested = true;
				return;

			default:
				return;
			}

		// counting level results
		case 5:
			// skip the counting animation
			if (pointsBonus > 0 || timeBonus > 0 || shotBonus > 0) {
				if (pointsBonus > 0) {
					score += pointsBonus;
				}
				if (timeBonus > 0) {
					score += timeBonus;
				}
				if (shotBonus > 0) {
					score += shotBonus * 100;
				}
			}

			if (levelComplete) {
				// The final level score replaces the in-play score on the player.
				player.score = score;

				// Levels of non-zero type end with a popup and put the score into bonusScore
				// instead of changing progress.
				if (levelType() != 0) {
					bonusScore = score;
					nextState = 9;
					menu.setSize((4 * GameScreen2.screenWidth) / 5, GameScreen2.screenHeight / 2);
					menu.setPosition((GameScreen2.screenWidth - menu.getWidth()) >> 1, (GameScreen2.screenHeight - scoreBar.height - menu.getHeight()) >> 1);
					menu.setText(new String[] { GameScreen2.strings[144] }, 1);
					hintVisible = false;
					return;
				}

				// Commits the narrated types to narratedKinds with the same grouping as
				// collectEntities, so they are not narrated again.
				if (narratedEntities != null) {
					for (int i = 0; i < narratedEntities.length; i++) {
						if (narratedEntities[i].kind < 20) {
							narratedKinds |= (1 << narratedEntities[i].kind);
						} else {
							switch (narratedEntities[i].kind) {
							case 26:
							case 27:
							case 28:
								narratedKinds |= (1 << 26);
								narratedKinds |= (1 << 27);
								narratedKinds |= (1 << 28);
								break;

							default:
								narratedKinds |= (1 << 23);
								narratedKinds |= (1 << 24);
								narratedKinds |= (1 << 25);
								break;
							}
						}
					}
				}

				int oldValue = GameScreen2.unlockMasks[GameScreen2.level];
				// Sets the bit of the finished node in the current level's mask; comparing with
				// the old value tells a first completion from a replay.
				GameScreen2.unlockMasks[GameScreen2.level] = GameScreen2.unlockMasks[GameScreen2.level] | 1 << GameScreen2.selectedNode;

				// level finished for the first time?
				if (GameScreen2.unlockMasks[GameScreen2.level] - oldValue != 0) {
					firstCompletion = true;
					// 1023 has all ten low bits set; when level 2's mask is full after any first
					// completion, strings[127] is shown and closing it in state 9 sets won.
					if (GameScreen2.unlockMasks[2] == 1023) {
						nextState = 9;
						menu.setSize((4 * GameScreen2.screenWidth) / 5, GameScreen2.screenHeight / 2);
						menu.setPosition((GameScreen2.screenWidth - menu.getWidth()) >> 1, (GameScreen2.screenHeight - scoreBar.height - menu.getHeight()) >> 1);
						menu.setText(new String[] { GameScreen2.strings[127] }, 1);
						hintVisible = false;
						return;
					}
				} else {
					firstCompletion = false;
					// A replay shows the strings[126] popup only when the new score beats
					// previousBest.
					if (score - previousBest > 0) {
						nextState = 9;
						menu.setSize((4 * GameScreen2.screenWidth) / 5, GameScreen2.screenHeight / 2);
						menu.setPosition((GameScreen2.screenWidth - menu.getWidth()) >> 1, (GameScreen2.screenHeight - scoreBar.height - menu.getHeight()) >> 1);
						menu.setText(new String[] { GameScreen2.strings[126] }, 1);
						hintVisible = false;
						return;
					}
				}
			}

			// Every other outcome leaves the level.
			exitRequested = true;
			return;

		// narrating level entities
		case 6:
			switch (key) {
			case 15:
			case 17:
			case 50:
			case 56:
				// Scroll keys go to the info box; when 17 or 56 reach the end of its text, a
				// release of 19 is simulated so the narration moves on.
				menu.handleKey(key);
				if (key != 17 && key != 56 || !menu.finished) {
					return;
				}

				// keyReleased in state 6 switches on lastKey rather than its argument, so lastKey
				// must be set to 19 first.
				lastKey = 19;
				keyReleased(19);
				return;

			default:
				return;
			}

		// end game popup
		case 9:
			if (state == 9) {
				switch (key) {
				case 19:
				case 21:
				case 53:
					// won becomes true only on the press that closes the popup after a first
					// completion left level 2's mask full.
					if (GameScreen2.unlockMasks[2] == 1023 && firstCompletion) {
						won = true;
					}

					exitRequested = true;
					return;

				default:
					menu.handleKey(key);
					return;
				}
			}
			break;
		}

	} // keyPressed()

	// ---------------------------------------------------------------------
	// Handles key releases and steps through the tutorial.
	// ---------------------------------------------------------------------
	public final void keyReleased(int key) {

		// Swallows exactly one release after skipNextKey has been set.
		if (GameEngine.skipNextKey) {
			GameEngine.skipNextKey = false;
			return;
		}

		if (tutorialActive) {

			// Keeps update from acting on the key that advanced the text.
			lastKey = 998877;
			menu.handleKey(key);

			// Key 17 advances only once the menu has shown its whole text; 19, 21 and 53 always
			// advance.
			switch (key) {
			case 17:
				if (menu.finished) {
					break;
				}
				return;

			case 19:
			case 21:
			case 53:
				break;

			default:
				return;
			}

			// Step 5 is not advanced here: reaching it ends the prompt and play continues, and a
			// miss in update sets step 5 again.
			if (tutorialStep != 5) {
				tutorialStep++;
			}

			// After the last line the camera switches to mode 2.
			if (tutorialStep < tutorialLines.length) {
				menu.setText(new String[] { tutorialLines[tutorialStep] }, 1);
			} else {
				camera.setMode(2);
			}

			// Step 1 shows the first target; steps 3 to 5 hand control back so the player can try
			// the prompted action; step 11 ends the tutorial and restores the hint; every other
			// step keeps the prompt open and places the pointer arrow.
			switch (tutorialStep) {
			case 1:
				camera.moveTo(targets[0].posX, targets[0].posY);
				break;

			case 3:
			case 4:
			case 5:
				break;

			case 11:
				tutorialActive = false;
				hintVisible = true;
				return;

			default:
				tutorialActive = true;

				// place pointer arrow
				switch (tutorialStep) {
				case 2:
					pointerX = goalPoint[0];
					pointerY = goalPoint[1];
				case 7:
					pointerX = timerBox.x + (timerBox.width / 2);
					pointerY = (GameScreen2.screenHeight * 70) / 100;
					break;

				case 8:
					pointerX = (GameScreen2.screenWidth * 50) / 100;
					break;

				case 9:
					pointerX = scoreBox.x + (scoreBox.width / 2);
					break;

				case 10:
					pointerX = (GameScreen2.screenWidth * 6) / 100;
					break;
				}

				// Each new pointer placement restarts the bob from 0, moving down.
				bobOffset = 0;
				bobStep = Math.abs(bobStep);
				return;
			}

			tutorialActive = false;
			return;
		}

		switch (state) {
		case 1:
			if (levelType() == 6) {
				// wait for the prompted key before continuing
				if (tutorialStep == 3 && (key == 16 || key == 54)) {
					tutorialActive = true;
					break;
				}
				if (tutorialStep == 4 && (key == 18 || key == 52)) {
					tutorialActive = true;
				}
			}
			break;

		case 2:
			switch (key) {
			case 21:
			case 53:
				// Releasing fire while charging launches; update applies state 7 before it reads
				// lastKey, so the cancel branch of state 2 does not run.
				nextState = 7;
				break;
			}
			break;

		case 6:
			// lastKey rather than key, so that keyPressed can simulate a release of 19.
			switch (lastKey) {
			case 19:
			case 21:
			case 53:
				// Moves to the next unseen entity; after the last one the camera returns to the
				// player and the target preview starts.
				if (narratedEntities != null && narratedIndex < narratedEntities.length - 1) {
					narratedIndex++;
					menu.setText(labelsFor(narratedIndex), 4);
					camera.setTarget(narratedEntities[narratedIndex].posX, narratedEntities[narratedIndex].posY);
					break;
				}

				// no more info to show, return to player
				camera.setTarget(player.posX, player.posY);
				camera.setMode(3);
				nextState = 8;
				resetTargets();
				break;
			}
			break;

		case 8:
			switch (key) {
			case 19:
			case 21:
			case 53:
				// Skips the rest of the preview and starts aiming, the same steps update takes
				// when the preview ends.
				nextState = 1;
				Player2.radarBlinkFrames = 100;
				camera.setMode(2);
				camera.setTarget(player.posX, player.posY);
				resetTargets();
				targets[0].active = true;
				hintLines = Menu.wrapLines(GameScreen2.strings[54], GameScreen2.screenWidth, GameScreen2.smallFont);
				break;
			}
			break;
		}

		// Cleared after every handled release, so held-key actions in update stop.
		lastKey = 998877;

	} // keyReleased()

	public final void paint(Graphics g) {
		// Play states draw the world, 5 and 9 the results or popup screen, and 6 the narrated
		// entity.
		switch (state) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 7:
		case 8:
		case 10:
			Camera cam = camera;
			// The backdrop is drawn before the world translation because it applies its own slower
			// offsets; camera values are in sixteenths of a pixel, so >> 4 gives the pixel offset
			// for world drawing.
			drawBackdrop(g, cam);

			// apply camera influence to the current map position
			g.translate(-(cam.getX() >> 4), -(cam.getY() >> 4));

			// ---- top and bottom boundaries
			for (int x1 = -((borderTop.width - (levelWidth << 7) % borderTop.width) / 2); x1 < levelWidth << 7; x1 += borderTop.width) {
				// Tiles start half an overhang before 0 so the excess splits between both ends:
				// for a 512-pixel-wide level and 48-pixel tiles, 512 % 48 = 32 and the first tile
				// starts at -(48 - 32) / 2 = -8.
				borderTop.setPosition(x1, -borderTop.height);
				borderTop.paint(g);
				borderTop.setPosition(x1, levelHeight * 146);
				borderTop.paint(g);
			}

			// ---- sides
			for (int y1 = -((borderSide.height - levelHeight * 146 % borderSide.height) / 2); y1 < levelHeight * 146; y1 += borderSide.height) {
				borderSide.setPosition(-borderSide.width, y1);
				borderSide.paint(g);
				borderSide.setPosition(levelWidth << 7, y1);
				borderSide.paint(g);
			}

			// ---- corners
			borderCorner.setPosition(-borderCorner.width, -borderCorner.height);
			borderCorner.paint(g);
			borderCorner.setPosition(-borderCorner.width, levelHeight * 146);
			borderCorner.paint(g);
			borderCorner.setPosition(levelWidth << 7, levelHeight * 146);
			borderCorner.paint(g);
			borderCorner.setPosition(levelWidth << 7, -borderCorner.height);
			borderCorner.paint(g);

			// monsters
			if (entities != null) {
				for (int i = 0; i < entities.length; i++) {
					entities[i].draw(g);
				}
			}

			switch (state) {
			case 2:
				// draw frame corners around the look-away destination
				int centerX = aimDestX >> 4;
				// Draws 8-pixel corner brackets of a 64-pixel square around the look-away point
				// while charging.
				int centerY = aimDestY >> 4;
				int left = centerX - 32;
				int right = centerX + 32;
				int top = centerY - 32;
				int bottom = centerY + 32;
				g.setColor(0xffffff);
				g.drawLine(left, top, left + 8, top);
				g.drawLine(left, top, left, top + 8);
				g.drawLine(right, bottom, right - 8, bottom);
				g.drawLine(right, bottom, right, bottom - 8);
				g.drawLine(right, top, right - 8, top);
				g.drawLine(right, top, right, top + 8);
				g.drawLine(left, bottom, left + 8, bottom);
				g.drawLine(left, bottom, left, bottom - 8);
				break;
			}

			if (state == 1 || state == 10) {
				player.render(g);

				g.setColor(0xff);

				// find cannon rotated offsets
				int[] cannon = new int[2 * cannonOffsets.length / 3];
				// Rotates each outline point about the player's pixel position by aimAngle: x' =
				// cos * dx - sin * dy and y' = sin * dx + cos * dy. At the start angle 180 the tip
				// (0, 48) has dx 0 and dy -48, giving y' = (-65536 * -48) >> 16 = 48, so the tip
				// points 48 pixels down.
				for (int i = 0; i < cannon.length / 2; i++) {
					int ax = (player.posX >> 4) + cannonOffsets[i * 3];
					int ay = (player.posY >> 4) - cannonOffsets[(i * 3) + 1];
					int px = player.posX >> 4;
					int py = player.posY >> 4;
					cannon[i * 2] = cosMul(aimAngle, ax - px) - sinMul(aimAngle, ay - py) + px;
					cannon[(i * 2) + 1] = sinMul(aimAngle, ax - px) + cosMul(aimAngle, ay - py) + py;
				}

				// A fan of five triangles sharing the tip point (entries 2 and 3) fills the
				// barrel, and the lines below outline it in white.
				g.fillTriangle(cannon[0], cannon[1], cannon[2], cannon[3], cannon[6], cannon[7]);
				g.fillTriangle(cannon[6], cannon[7], cannon[2], cannon[3], cannon[10], cannon[11]);
				g.fillTriangle(cannon[10], cannon[11], cannon[2], cannon[3], cannon[12], cannon[13]);
				g.fillTriangle(cannon[12], cannon[13], cannon[2], cannon[3], cannon[8], cannon[9]);
				g.fillTriangle(cannon[8], cannon[9], cannon[2], cannon[3], cannon[4], cannon[5]);

				g.setColor(0xffffff);
				g.drawLine(cannon[0], cannon[1], cannon[2], cannon[3]);
				g.drawLine(cannon[2], cannon[3], cannon[4], cannon[5]);
				g.drawLine(cannon[4], cannon[5], cannon[8], cannon[9]);
				g.drawLine(cannon[8], cannon[9], cannon[12], cannon[13]);
				g.drawLine(cannon[12], cannon[13], cannon[10], cannon[11]);
				g.drawLine(cannon[6], cannon[7], cannon[10], cannon[11]);
				g.drawLine(cannon[0], cannon[1], cannon[6], cannon[7]);
			}

			// draw player character
			player.draw(g);

			// draw projectiles
			if (effects != null) {
				// Only the first effectCount slots are used, capped at the array length.
				for (int i = 0; i < Math.min(effects.length, effectCount); i++) {
					if (effects[i] != null) {
						effects[i].draw(g);
					}
				}
			}

			if (tutorialActive) {
				switch (tutorialStep) {
				case 1:
					// At step 1 the arrow is drawn in world coordinates, before the translation is
					// undone; the bob runs between 0 and screenHeight / 10 pixels below pointerY.
					pointerSprite.setPosition(pointerX - (pointerSprite.width / 2), pointerY + pointerSprite.height + bobOffset);
					bobOffset += bobStep;

					if (bobOffset > GameScreen2.screenHeight / 10 || bobOffset < 0) {
						bobStep = -bobStep;
					}

					pointerSprite.paint(g);
					break;
				}
			}

			// return rendered area to original position
			g.translate((cam.getX() >> 4), (cam.getY() >> 4));

			// screen overlays
			if (tutorialActive) {
				switch (tutorialStep) {
				case 7:
				case 8:
				case 9:
				case 10:
					// Steps 7 to 10 point at HUD elements in screen coordinates, using the second
					// arrow frame.
					pointerSprite.setFrame(1);
					pointerSprite.setPosition(pointerX - (pointerSprite.width / 2), pointerY + pointerSprite.height + bobOffset);
					bobOffset += bobStep;

					if (bobOffset > GameScreen2.screenHeight / 10 || bobOffset < 0) {
						bobStep = -bobStep;
					}

					pointerSprite.paint(g);
					break;
				}
			}

			// paint power panel
			if (state == 2) {
				// The upper and lower halves use two gradients that meet in the middle.
				GameScreen2.drawGradient(g, panelX, panelY, panelWidth, panelHeight / 2, -65536, -256, 20, 20, true);
				GameScreen2.drawGradient(g, panelX, panelY + panelHeight / 2, panelWidth, panelHeight / 2, -256, -16711936, 20, 20, true);

				// cover the unfilled part
				int filled = (panelHeight * panelFill) / 100;
				// Black covers the top so the colors appear to rise from the bottom: a 73-pixel
				// panel at fill 50 shows 36 pixels and covers 37.
				g.setColor(0x000000);
				g.fillRect(panelX, panelY, panelWidth, panelHeight - filled);
				g.setColor(0xffffff);
				g.drawRect(panelX - 1, panelY - 1, panelWidth + 1, panelHeight + 1);
			}

			if (messageShown) {
				// The hit message is centered horizontally at messageOffset.
				GameScreen2.smallFont.drawString(g, messageText, GameScreen2.screenWidth >> 1, messageOffset, Graphics.HCENTER | Graphics.BASELINE);
			}

			drawHud(g); // draw hud after translating
			if (tutorialActive) {
				menu.paint(g); // paint tutorial overlay
			}
			break;

		case 5:
		case 9:
			GameScreen2.drawBackground(g);

			// The box is two text lines taller when the total row is shown.
			int boxHeight;
			if (levelType() == 0) {
				boxHeight = GameScreen2.textFont.getLineHeight() * 9 + 10;
			} else {
				boxHeight = GameScreen2.textFont.getLineHeight() * 7 + 10;
			}

			int top = (GameScreen2.screenHeight - boxHeight - GameScreen2.hudBar.height) / 2;
			// Rows step down by one and a half line heights; labels sit at the left margin and
			// values are right-aligned at the mirrored margin.
			int left = GameScreen2.centerX / 4, width = (9 * GameScreen2.screenWidth) / 10;

			if (state == 5) {
				GameScreen2.drawGradient(g, left - 5, top - 5, width, boxHeight, 39679, 65535, GameScreen2.screenHeight >> 3, GameScreen2.screenHeight >> 3, true);
				g.setColor(0xffffff);
				g.drawRect(left - 5, top - 5, width - 1, boxHeight - 1);

				GameScreen2.drawText(g, GameScreen2.strings[88], left, top, Graphics.TOP | Graphics.LEFT, 2);
				GameScreen2.drawText(g, String.valueOf(pointsBonus), GameScreen2.screenWidth - left, top, Graphics.TOP | Graphics.RIGHT, 2);
				top += (3 * GameScreen2.textFont.getLineHeight()) / 2;
				GameScreen2.drawText(g, GameScreen2.strings[90], left, top, Graphics.TOP | Graphics.LEFT, 2);
				GameScreen2.drawText(g, String.valueOf(timeBonus), GameScreen2.screenWidth - left, top, Graphics.TOP | Graphics.RIGHT, 2);
				top += (3 * GameScreen2.textFont.getLineHeight()) / 2;
				GameScreen2.drawText(g, GameScreen2.strings[84], left, top, Graphics.TOP | Graphics.LEFT, 2);
				GameScreen2.drawText(g, String.valueOf(shotBonus), GameScreen2.screenWidth - left, top, Graphics.TOP | Graphics.RIGHT, 2);
				// leave an empty line before the level score
				top += (3 * GameScreen2.textFont.getLineHeight()) / 2;
				top += (3 * GameScreen2.textFont.getLineHeight()) / 2;
				GameScreen2.drawText(g, GameScreen2.strings[129], left, top, Graphics.TOP | Graphics.LEFT, 2);
				GameScreen2.drawText(g, String.valueOf(score), GameScreen2.screenWidth - left, top, Graphics.TOP | Graphics.RIGHT, 2);

				// show total
				if (levelType() == 0) {
					top += (3 * GameScreen2.textFont.getLineHeight()) / 2;
					GameScreen2.drawText(g, GameScreen2.strings[92], left, top, Graphics.TOP | Graphics.LEFT, 2);
					// The shown total is savedTotal + score - previousBest.
					GameScreen2.drawText(g, String.valueOf((savedTotal + score) - previousBest), GameScreen2.screenWidth - left, top, Graphics.TOP | Graphics.RIGHT, 2);
				}
			} else {
				menu.paint(g); // paint popup alert
			}

			scoreBar.paint(g);
			break;

		case 6:
			drawBackdrop(g, camera);

			// Also lifts the view by a quarter of the screen height, so the entity sits above the info box.
			g.translate(-(camera.getX() >> 4), -(camera.getY() >> 4) - GameScreen2.centerY / 2);

			if (narratedEntities != null) {
				if (narratedEntities[narratedIndex].kind == 10 || narratedEntities[narratedIndex].kind == 12) {
					g.setColor(ringColor);
					// 1216 sixteenths are 76 pixels, the same ring radius drawBackdrop uses, so a
					// narrated ring entity shows the same circle.
					g.drawArc(narratedEntities[narratedIndex].posX - 1216 >> 4, narratedEntities[narratedIndex].posY - 1216 >> 4, 152, 152, 0, 360);
				}
				narratedEntities[narratedIndex].draw(g);
			}
			g.translate((camera.getX() >> 4), (camera.getY() >> 4) + GameScreen2.centerY / 2);

			menu.paint(g);
			drawHud(g);
			break;

		default:
			break;

		} // switch (state)

		// The hint is hidden on the results and narration screens.
		if (hintVisible) {
			// no hints while the menu interface is used
			switch (state) {
			case 5:
			case 6:
				return;
			}

			for (int line = 0; line < hintLines.length; line++) {
				// Lines stack under the top bar, one line height plus 1 pixel apart.
				GameScreen2.smallFont.drawString(g, hintLines[line], GameScreen2.centerX, topBar.height + 2 + (line * (GameScreen2.smallFont.getLineHeight() + 1)), Graphics.HCENTER | Graphics.TOP);
			}
		}

	} // paint()

	// ---------------------------------------------------------------------
	// Serializes records. Writes the defaults when defaultValues is set.
	// ---------------------------------------------------------------------
	public final void storeRecord(int savePoint, boolean defaultValues) {

		// Defaults for each save point go through saveRecord, and each must parse back with
		// loadRecord.
		if (defaultValues) {

			switch (savePoint) {
			case 1:
				GameScreen2.saveRecord(GameEngine.defaultHighScores, savePoint);
				return;

			case 2:
				GameScreen2.saveRecord(GameEngine.defaultLevelScores + " " + GameEngine.defaultLevelScores + " " + GameEngine.defaultLevelScores, savePoint);
				return;

			case 3:
				// Progress default: seven zero fields in the layout loadRecord reads for save
				// point 3.
				GameScreen2.saveRecord("0 0 0 0 0 0 0", savePoint);
				return;

			case 4:
			case 6:
				GameScreen2.saveRecord(GameEngine.emptyScores, savePoint);
				return;

			case 5:
				GameScreen2.saveRecord(GameEngine.emptyScores + " 0", savePoint);
				return;

			case 7:
				// Default settings record: the marker followed by 11, which loadRecord reads back
				// as scrollIndex 11.
				GameScreen2.saveRecord(" 123456789 11", savePoint);
				break;
			} // switch ()

			return;
		}

		switch (savePoint) {
		case 3:
			// Progress is saved only after a completed level.
			if (!levelComplete) {
				return;
			}

			// The current level's link table; its length sets how many node bits count as
			// complete.
			byte[] table = null;
			switch (GameScreen2.level) {
			case 0:
				table = GameScreen2.linkTableA;
				break;
			case 1:
				table = GameScreen2.linkTableB;
				break;
			case 2:
				table = GameScreen2.linkTableC;
				break;
			} // switch ()

			// all nodes finished: move on to the next level
			if (GameScreen2.unlockMasks[GameScreen2.level] == (1 << (table.length / 2) + 1) - 1 && GameScreen2.level < 2 && GameScreen2.unlockMasks[GameScreen2.level + 1] == 0 && firstCompletion) {
				GameScreen2.saveRecord(savedTotal + " " + narratedKinds + " " + (GameScreen2.level + 1) + " " + 0 + " " + GameScreen2.unlockMasks[0] + " " + GameScreen2.unlockMasks[1] + " " + GameScreen2.unlockMasks[2],
						savePoint);

				GameScreen2.levelUp = true;
				return;
			}

			GameScreen2.levelUp = false;

			// Field order is savedTotal, narratedKinds, level, node and the three masks; loadRecord
			// case 3 reads the same order, so both must change together.
			GameScreen2.saveRecord(savedTotal + " " + narratedKinds + " " + GameScreen2.level + " " + GameScreen2.selectedNode + " " + GameScreen2.unlockMasks[0] + " " + GameScreen2.unlockMasks[1] + " " + GameScreen2.unlockMasks[2],
					savePoint);
			return;

		case 4:
		case 5:
		case 6:
			// The current level's score record is stored under whatever save point was passed.
			GameScreen2.saveRecord(GameScreen2.scoreRecords[GameScreen2.level], savePoint);
			return;

		case 7:
			// The fixed marker separates the free-text name from the number; loadRecord searches
			// for it and reads everything before it as the name.
			GameScreen2.saveRecord(GameScreen2.playerName + " 123456789 " + GameScreen2.scrollIndex, savePoint);
			break;
		}

	} // storeRecord()

	// ---------------------------------------------------------------------
	// Deserializes records. Applies the defaults when defaultValues is set.
	// ---------------------------------------------------------------------
	public final void loadRecord(int savePoint, boolean defaultValues) {
		if (!defaultValues) {

			switch (savePoint) {
			case 3:
				String temp = GameScreen2.readRecord(savePoint);
				// Each field runs up to the next single space and the last one takes the rest, so
				// the record must hold exactly the seven fields storeRecord writes.
				savedTotal = Integer.valueOf(temp.substring(0, temp.indexOf(" ")));
				temp = temp.substring(temp.indexOf(" ") + 1, temp.length());
				narratedKinds = Integer.valueOf(temp.substring(0, temp.indexOf(" ")));
				temp = temp.substring(temp.indexOf(" ") + 1, temp.length());
				GameScreen2.level = Integer.valueOf(temp.substring(0, temp.indexOf(" ")));
				temp = temp.substring(temp.indexOf(" ") + 1, temp.length());
				GameScreen2.selectedNode = Integer.valueOf(temp.substring(0, temp.indexOf(" ")));
				temp = temp.substring(temp.indexOf(" ") + 1, temp.length());
				GameScreen2.unlockMasks[0] = Integer.valueOf(temp.substring(0, temp.indexOf(" ")));
				temp = temp.substring(temp.indexOf(" ") + 1, temp.length());
				GameScreen2.unlockMasks[1] = Integer.valueOf(temp.substring(0, temp.indexOf(" ")));
				temp = temp.substring(temp.indexOf(" ") + 1, temp.length());
				GameScreen2.unlockMasks[2] = Integer.valueOf(temp);
				return;

			case 4:
			case 5:
			case 6:
				// Save points 4, 5 and 6 map to scoreRecords[0], [1] and [2].
				GameScreen2.scoreRecords[savePoint - 4] = GameScreen2.readRecord(savePoint);
				return;

			case 7:
				String data = GameScreen2.readRecord(savePoint);

				int i = data.indexOf(" 123456789 ");
				GameScreen2.playerName = data.substring(0, i);
				// 11 is the length of the marker " 123456789 ", so the number starts right after
				// it.
				GameScreen2.scrollIndex = Integer.valueOf(data.substring(i + 11)).intValue();
				break;
			}

			return;
		}

		switch (savePoint) {
		case 1:
			// The defaults go straight into the parsed tables, the same strings storeRecord
			// writes.
			GameScreen2.parseTable(1, GameEngine.defaultHighScores);
			return;

		case 2:
			GameScreen2.parseTable(2, GameEngine.defaultLevelScores + " " + GameEngine.defaultLevelScores + " " + GameEngine.defaultLevelScores);
			break;

		case 3: // clear all progress
			narratedKinds = 0;
			GameScreen2.level = 0;
			GameScreen2.selectedNode = 0;
			GameScreen2.unlockMasks[0] = GameScreen2.unlockMasks[1] = GameScreen2.unlockMasks[2] = 0;
			return;

		case 4:
		case 5:
		case 6:
			// Record 1 gets one more field than the others, matching the save point 5 default in
			// storeRecord.
			GameScreen2.scoreRecords[0] = GameEngine.emptyScores;
			GameScreen2.scoreRecords[1] = GameEngine.emptyScores + " 0";
			GameScreen2.scoreRecords[2] = GameEngine.emptyScores;
			return;

		case 7:
			// The same value the default save point 7 record holds.
			GameScreen2.scrollIndex = 11;
			return;
		}

	} // loadRecord()

	public final void update() {

		// Applies the state chosen by input or by the previous frame; 0 and -1 both mean no
		// change, so nextState goes back to -1.
		if (nextState > 0) {
			state = nextState;
			nextState = -1;
		}

		switch (state) {
		case 1:
		case 2:
		case 3:
		case 7:
		case 10:

			switch (state) {
			case 1:
				// move hint off the screen for level play
				if (hintVisible && hintTimer < 15) {
					hintTimer++;
				} else if (hintVisible) {
					hintVisible = false;
				}

				// do not allow player control during tutorial prompts
				if (levelType() != 6 || !tutorialActive) {
					switch (lastKey) {
					case 16:
					case 54:
						aimAngle += 4;
						break;

					case 18:
					case 52:
						aimAngle -= 4;
						break;
					} // switch (lastKey)
				}

				aimAngle = GameEngine.wrapAngle(aimAngle);
				// The aim point lies 48 pixels from the player along aimAngle; the camera is moved
				// to that point, converted back to sixteenths of a pixel.
				aimPoint = Entity.stepAlong(player.posX >> 4, player.posY >> 4, 48, aimAngle);
				aimX = aimPoint[0];
				aimY = aimPoint[1];

				// update camera position to show where the cannon is pointing to
				camera.moveTo(player.posX + ((aimX - (player.posX >> 4)) << 4), player.posY + ((aimY - (player.posY >> 4)) << 4));
				break;

			case 2:
				switch (lastKey) {
				case 21:
				case 53:
					// toggle panel up and down
					if (panelFill >= 100) {
						panelStep = -panelStep;
					} else if (panelFill <= 0 && panelStep < 0) {
						nextState = 1;
						Player2.radarBlinkFrames = 100;
					}

					panelFill = Math.min(100, Math.max(panelFill + panelStep, 0));
					break;

				default: // key released before firing
					nextState = 1;
					Player2.radarBlinkFrames = 100;
					panelStep = 4;
					panelFill = 0;
					camera.setMode(2);
					camera.setTarget(player.posX, player.posY);
					break;
				} // switch (lastKey)

				// Look-away point: v is the launch velocity launchVelocity would give now, and the
				// point lies 2 * v * |v| / 13 sixteenths from the player, so it moves out with the
				// square of the power.
				int vectorX = launchVelocity(player.posX >> 4, aimX);
				int vectorY = launchVelocity(player.posY >> 4, aimY);
				int distanceFromPlayer = GameEngine.isqrt((vectorX * vectorX) + (vectorY * vectorY));
				int fillX = ((2 * vectorX) * distanceFromPlayer) / 13;
				int fillY = ((2 * vectorY) * distanceFromPlayer) / 13;

				// store old value for subsequent pinpointing movement
				int lastDestX = aimDestX, lastDestY = aimDestY;
				// With an empty panel the previous destination is kept.
				if (panelFill > 0) {
					aimDestX = player.posX + fillX;
					aimDestY = player.posY + fillY;
				}

				// Skipped until a destination exists; reversing flips when the destination stops
				// approaching or stops receding from the 48-pixel aim point on both axes, and it
				// decides whether the camera follows the destination or the aim point.
				if (lastDestX != 0 && lastDestY != 0) {
					int targetAbsX = (aimX << 4);
					int targetAbsY = (aimY << 4);

					if (reversing && Math.abs(lastDestX - targetAbsX) >= Math.abs(aimDestX - targetAbsX)
							&& Math.abs(lastDestY - targetAbsY) >= Math.abs(aimDestY - targetAbsY)) {
						if (panelStep <= 0) {
							reversing = true;
						} else {
							reversing = false;
						}
					} else if (!reversing && Math.abs(lastDestX - targetAbsX) <= Math.abs(aimDestX - targetAbsX)
							&& Math.abs(lastDestY - targetAbsY) <= Math.abs(aimDestY - targetAbsY)) {
						if (panelStep > 0) {
							reversing = true;
						} else {
							reversing = false;
						}
					}
				}

				// only move the camera while the destination lies inside the level
				if ((aimDestX >> 4) >= 0 && (aimDestX >> 4) <= (levelWidth << 7) && (aimDestY >> 4) >= 0 && (aimDestY >> 4) <= (levelHeight * 146)) {
					if (reversing) {
						camera.setTarget(aimDestX, aimDestY);
						break;
					}
					camera.setTarget(player.posX + ((aimX - (player.posX >> 4)) << 4), player.posY + ((aimY - (player.posY >> 4)) << 4));
					break;
				}

				// A destination outside the level is discarded and the previous one restored, so
				// the frame corners in paint stay at the last point inside the level.
				aimDestX = lastDestX;
				aimDestY = lastDestY;
				break;

			case 3:
				camera.moveTo(player.posX, player.posY);
				// Flight ends when the player is within 2 units of its trap point, nearly still,
				// and neither shaking nor dragged.
				if (Math.abs(player.posX - player.trapX) < 2 && Math.abs(player.posY - player.trapY) < 2 && Math.abs(player.velX) < 2 && Math.abs(player.velY) < 2 && !player.shakeActive && !player.dragActive) {
					if (levelType() != 6) { // no ammo used in the tutorial
						// One shot is used per landing outside the tutorial.
						player.shotsLeft--;
					}

					player.velX = 0;
					player.velY = 0;

					// player hit correct target?
					if (targets[targetIndex].collidesWith(player)) {
						targets[targetIndex].hit = true;

						// highlight next target
						targetIndex++;
						if (targetIndex < targets.length) {
							targets[targetIndex].active = true;
						}

						if (levelType() == 6) {
							tutorialStep = 6;
							menu.setPosition(0, 0);
							menu.setText(new String[] { tutorialLines[tutorialStep] }, 1);
							tutorialActive = true;
						} else {
							// Each hit scores 250 per hitLevel, and a hitLevel above 1 picks the
							// other message, which then drops in from the top of the screen.
							player.score += (player.hitLevel * 250);
							if (player.hitLevel > 1) {
								messageText = GameScreen2.strings[42];
							} else {
								messageText = GameScreen2.strings[40];
							}
							messageStep = Math.abs(messageStep);
							messageOffset = 0;
							messageShown = true;
							messageFalling = false;

							player.hitLevel = 0;
						}

					} else if (levelType() == 6) { // missed a target
						tutorialActive = true;
						tutorialStep = 5;
					}
					nextState = 1;
					Player2.radarBlinkFrames = 100;
				}
				break;

			case 7:
				camera.moveTo(player.posX, player.posY);

				// launch once the camera is back on the player
				if (camera.hasFlag(64)) {
					player.velX = launchVelocity(player.posX >> 4, aimX);
					player.velY = launchVelocity(player.posY >> 4, aimY);

					panelFill = 0;
					nextState = 3;
				}
				break;

			case 10:
				aimAngle = GameEngine.wrapAngle(aimAngle);
				aimPoint = Entity.stepAlong(player.posX >> 4, player.posY >> 4, 48, aimAngle);
				aimX = aimPoint[0];
				aimY = aimPoint[1];

				// Once the prompt is closed and camera.hasFlag(128) is true, the camera is sent
				// back to the player; when its target already is the player, aiming starts and the
				// pointer moves to the goal arrow.
				if (!tutorialActive && camera.hasFlag(128)) {
					if (camera.getTargetX() == player.posX) {
						nextState = 1;
						camera.setMode(2);
						tutorialActive = true;
						pointerX = goalPoint[0];
						pointerY = goalPoint[1];
						break;
					}
					camera.moveTo(player.posX, player.posY);
				}
				break;

			} // switch (state)

			// move moving entities and release their pending effects
			if (entities != null) {
				for (int i = 0; i < entities.length; i++) {
					// Only types 13, 18 and 19 move here, and type 13 first releases its pending
					// effect.
					switch (entities[i].kind) {
					case 13:
						Character thrower = (Character) entities[i];
						if (thrower.spawnedEffect != null && thrower.actionFinished) {
							thrower.actionFinished = false;
							// The effect starts 224 by 32 sixteenths (14 by 2 pixels) from the
							// emitter; type 30 effects fly at twice the emitter's velocity, and
							// others keep their own.
							thrower.spawnedEffect.posX = thrower.posX + 224;
							thrower.spawnedEffect.posY = thrower.posY + 32;

							switch (thrower.spawnedEffect.kind) {
							case 30:
								thrower.spawnedEffect.velX = (entities[i].velX << 1);
								thrower.spawnedEffect.velY = (entities[i].velY << 1);
								break;

							default:
								break;
							}

							thrower.spawnedEffect.active = true;
							thrower.spawnedEffect.hit = false;

							// add the effect at the front of the list while there is room
							Entity effect = thrower.spawnedEffect;
							// New effects go into slot 0 and shift the rest up; at most 9 of the
							// 10 slots fill, and when they are full the effect is not added.
							if (effectCount < effects.length - 1) {
								for (int slot = effectCount; slot > 0; slot--) {
									effects[slot] = effects[slot - 1];
								}
								effects[0] = effect;
								effectCount++;
							}
						}
						break;

					case 18:
					case 19:
						break;

					default:
						continue;
					}

					entities[i].move();
				}
			}

			if (effects != null) {
				for (int k = 0; k < effectCount; k++) {
					if (effects[k] != null) {
						effects[k].move();
					}
				}
			}

			player.move();

			if (entities != null) {
				// Only active type 13 entities bounce off the level bounds.
				for (int i = entities.length - 1; i >= 0; i--) {
					switch (entities[i].kind) {
					case 13:
						if (entities[i].active) {
							bounceOffWalls(entities[i]);
						}
						break;
					}
				}
			}

			if (effects != null) {
				for (int a = 0; a < effectCount; a++) {
					// An effect that touches a wall is killed rather than bounced.
					if (effects[a] != null && !effects[a].hit && bounceOffWalls(effects[a])) {
						effects[a].hit = true;
					}
				}
			}

			bounceOffWalls(player);

			// collisions between player, entities and effects
			if (entities != null) {
				for (int i = 0; i < entities.length; i++) {
					// Contact is ignored while the player is airborne.
					if (entities[i].active && !player.isAirborne() && entities[i].collidesWith(player)) {
						if (i == lastHitIndex) { // still colliding with the last hit
							continue;
						}

						switch (entities[i].kind) {
						// Type 6 records its index so the hit fires once per contact; the default
						// branch below clears it when contact ends.
						case 6:
							lastHitIndex = i;
							player.onHit(entities[i]);
							break;

						case 11:
							// A type 11 entity reacts only when it is the current target.
							if (entities[i].order == targetIndex) {
								player.onHit(entities[i]);
							}
							break;

						default:
							entities[i].onHit(player);
							player.onHit(entities[i]);
							break;
						}
					} else {
						switch (entities[i].kind) {
						case 11:
							if (entities[i].order == targetIndex) {
								// Without contact with the current target, holding attack with a
								// hitLevel stops the player in place with a shake; otherwise
								// hitLevel resets.
								if (Player2.glued && player.hitLevel > 0) {
									player.bounce();
									player.shakeActive = true;
									player.velX = 0;
									player.velY = 0;
									break;
								}
								player.hitLevel = 0;
							}
							break;
							
						default:
							if (i == lastHitIndex) {
								lastHitIndex = -1;
							}
							break;
						}
					}

					if (effects != null) {
						// Only these types can be struck by live effects.
						switch (entities[i].kind) {
						case 10:
						case 12:
						case 14:
						case 18:
						case 19:
						case 20:
						case 21:
						case 22:
						case 23:
						case 24:
						case 25:
						case 26:
						case 27:
						case 28:
							for (int a = 0; a < effectCount; a++) {
								if (effects[a] != null && !effects[a].hit && effects[a].collidesWith(entities[i])) {
									effects[a].onHit(entities[i]);
								}
							}
							break;
						}
					}
				}
			}

			if (effects != null) {
				for (int i = 0; i < effectCount; i++) {
					if (effects[i] != null && !effects[i].hit && effects[i].collidesWith(player)) {
						player.onHit(effects[i]);
					}
				}
			}

			// handle player rebound
			if (player.bumped) {
				// A bumped player reverses both velocity components.
				player.bounce();
				player.velX = -player.velX;
				player.velY = -player.velY;
			}

			// update field units
			if (entities != null) {
				for (int i = 0; i < entities.length; i++) {
					entities[i].tick();
				}
			}

			// update effects
			if (effects != null) {
				for (int i = 0; i < effectCount; i++) {
					if (effects[i] != null) {
						effects[i].tick();
					}
				}
			}

			player.tick();

			// point towards the current target
			if (targetIndex < targets.length) {
				// Recomputed every play frame, so the arrow follows both player and target.
				aimPoint = Entity.directionTo(player.posX >> 4, player.posY >> 4, targets[targetIndex].posX >> 4, targets[targetIndex].posY >> 4, 48);
				goalPoint[0] = aimPoint[0];
				goalPoint[1] = aimPoint[1];
			}

			if (levelType() != 6) {
				// The clock is frozen in the tutorial.
				timeLeft--;
			}
			break;

		// count level results
		case 5:
			// Counts 100 points per frame, points bonus first, then time, then one shot per frame
			// worth 100. With pointsBonus 250 the frames add 100, 100 and then 100 less the 50
			// overshoot, ending at 250.
			if (pointsBonus > 0) {
				pointsBonus -= 100;
				score += 100;
				if (pointsBonus < 0) {
					score += pointsBonus; // take back the overshoot
					pointsBonus = 0;
				}

			} else if (timeBonus > 0) {
				timeBonus -= 100;
				score += 100;
				if (timeBonus < 0) {
					score += timeBonus; // take back the overshoot
					timeBonus = 0;
				}

			} else if (shotBonus > 0) {
				shotBonus--;
				score += 100;
			}

			break;

		case 6:
			if (narratedEntities != null) {
				narratedEntities[narratedIndex].animate();
			}
			break;

		// level preview
		case 8:
			// Each time the camera reports flag 128, it moves to the next target and the targets
			// shown so far are marked hit; after the last one, 16 more flagged frames pass before
			// aiming starts.
			if (camera.hasFlag(128)) {
				if (targetCursor < targets.length) {
					camera.moveTo(targets[targetCursor].posX, targets[targetCursor].posY);
					targets[targetCursor].hit = true;

					if ((targetCursor - 1) >= 0) {
						targets[targetCursor - 1].hit = true;
					}

					targetCursor++;
				} else {
					// Marks the last target once the loop has passed it; targetCursor then exceeds
					// targets.length, so this runs only once.
					if (targetCursor == targets.length && !targets[targetCursor - 1].hit) {
						targets[targetCursor - 1].hit = true;
						targetCursor++;
					}

					if (hintTimer > 15) {
						camera.setTarget(player.posX, player.posY);
						camera.setMode(2);
						hintVisible = true;
						nextState = 1;
						Player2.radarBlinkFrames = 100;
						hintTimer = 0;
						resetTargets();
						targets[0].active = true;
						hintLines = Menu.wrapLines(GameScreen2.strings[54], GameScreen2.screenWidth, GameScreen2.smallFont);
					} else {
						hintTimer++;
					}
				}
			}

			// blink hint
			if (blinkTimer > 5) {
				// Toggles on every seventh frame: the timer counts up to 6 and the next call flips
				// the hint.
				hintVisible = !hintVisible;
				blinkTimer = 0;
			} else {
				blinkTimer++;
			}

			break;

		} // switch (state)

		// Runs in every state except counting and narration.
		if (state != 5 && state != 6) {
			if (messageShown) {
				if (!messageFalling) {
					messageOffset += messageStep;
					// The message drops until it passes a third of the screen height, holds until
					// timeLeft has moved more than 20 ticks, then climbs back and hides once it is
					// above 0.
					if (messageOffset > GameScreen2.screenHeight / 3) {
						messageFalling = true;
						messageStep = -messageStep;
						messageLastTime = timeLeft;
					} else if (messageOffset < 0) {
						messageShown = false;
					}
				} else if (Math.abs(messageLastTime - timeLeft) > 20) {
					messageFalling = false;
				}
			}

			animateAll();

			// Camera updates wait 16 frames at the start of the preview.
			if (state == 8 && introFrames <= 15) {
				introFrames++;
			} else {
				camera.update();
			}

			if (powerUp >= 0) {
				// The icon advances one frame every third update.
				if (powerUpTick > 1) { // throttles animation speed
					powerUpTick = 0;
					powerUpFrame = (powerUpFrame + 1) % powerUpIcon.sequence.length;
					powerUpIcon.setFrame(powerUpFrame);
				} else {
					powerUpTick++;
				}

				switch (powerUp) {
				case 2:
				case 4:
				case 5:
					// Power-ups 2, 4 and 5 end after 200 frames; in the last 36, whenever the
					// countdown is a multiple of powerUpBlinkDivisor the icon is hidden for one
					// frame and the divisor shrinks from 8 towards 1, so the blinking speeds up.
					if (--powerUpCountdown < 0) {
						setPowerUp(-1);
						return;
					}
					if (powerUpHidden) {
						powerUpHidden = !powerUpHidden;
						break;
					}
					// blink faster as the countdown ends
					if (powerUpCountdown < 36 && powerUpCountdown % powerUpBlinkDivisor == 0) {
						powerUpBlinkDivisor = Math.max(1, powerUpBlinkDivisor - 1);
						powerUpHidden = !powerUpHidden;
					}
					break;
				}

				// Keeps the icon centered on the top bar.
				powerUpIcon.setPosition(topBar.x + ((topBar.width - powerUpIcon.width) / 2), topBar.y + (topBar.height - powerUpIcon.height) / 2);
			}
		}

	} // update()

	// ---------------------------------------------------------------------
	// Advances animation frames of all entities, effects and the player,
	// dropping inactive effects.
	// ---------------------------------------------------------------------
	public final void animateAll() {
		if (entities != null) {
			for (int i = 0; i < entities.length; i++) {
				entities[i].animate();
			}
		}

		if (effects != null) {
			for (int i = 0; i < effectCount; i++) {
				if (effects[i] != null) {
					effects[i].animate();

					// The last live effect takes the finished one's slot and is animated next.
					if (!effects[i].active) {
						effectCount--;
						effects[i--] = effects[effectCount];
						effects[effectCount] = null;
					}
				}
			}
		}

		player.animate();

	} // animateAll()

	public final boolean hasWon() {
		return won;
	}

	/**
	 * Worlds 0 to 2 share type 0; higher worlds return their own id, with 6 the tutorial and 3 the
	 * world whose targets are thinned.
	 */
	public final int levelType() {
		if (worldId < 3) {
			return 0;
		}
		return worldId;
	}

	// ---------------------------------------------------------------------
	// Checks whether the level is over and returns whether the level
	// screen should be left.
	// ---------------------------------------------------------------------
	public final boolean checkCompletion() {
		switch (state) {
		case 1:
		case 2:
		case 3:
		case 7:
			// Success is checked first, so hitting the last target with the last shot still
			// completes the level.
			if (targetIndex >= targets.length) {
				levelComplete = true;
				showResult();
				player.outcome = 11;
				return exitRequested;
			}
			// Otherwise the level fails when shots or time run out or the player is lost.
			if (player.shotsLeft > 0 && timeLeft > 0 && !player.lost) {
				break;
			}
			levelComplete = false;
			showResult();
			player.outcome = 2;
			break;
		}

		return exitRequested;
	} // checkCompletion()

	// ---------------------------------------------------------------------
	// Shows the result hint and stops the player.
	// ---------------------------------------------------------------------
	private void showResult() {

		// During the tutorial the hint appears only once its last step is reached.
		if (levelType() != 6 || tutorialStep >= tutorialLines.length - 1) {
			hintVisible = true;
		}

		// Message priority: success, then time out, then no shots left, else strings[101].
		String result;
		if (levelComplete) {
			result = GameScreen2.strings[53];
		} else if (timeLeft <= 0) {
			result = GameScreen2.strings[147];
		} else if (player.shotsLeft <= 0) {
			result = GameScreen2.strings[148];
		} else {
			result = GameScreen2.strings[101];
		}
		hintLines = Menu.wrapLines(result, GameScreen2.screenWidth, GameScreen2.smallFont);

		// State 4 applies on the next update; the camera recenters on the stopped player.
		nextState = 4;

		player.velX = 0;
		player.velY = 0;
		player.bounceCount = 0;
		camera.moveTo(player.posX, player.posY);

	} // showResult()

	/**
	 * True while a tutorial prompt waits, during which keyPressed ignores input.
	 */
	public final boolean isTutorialActive() {
		return tutorialActive;
	}

	// ---------------------------------------------------------------------
	// Bounces the entity off the level bounds, returns whether it hit one.
	// ---------------------------------------------------------------------
	private boolean bounceOffWalls(Entity entity) {
		boolean affected = false;
		// Edges are tested with half the entity's size in sixteenths: an entity 32 units wide at
		// posX 10 has a left edge at -6, which shifts to -1 and counts as outside.
		if ((entity.posX - (entity.width / 2)) >> 4 < 0 || (entity.posX + (entity.width / 2)) >> 4 > (levelWidth << 7)) {
			entity.velX = -entity.velX;
			entity.bounce();
			// Flip speed grows with the player's speed and is at least 2.
			player.flipSpeedX = Math.max(2, (Math.abs(player.velX) * 6) / Entity.speedScale);
			player.flipAngleX = 0;
			affected = true;
		}

		if ((entity.posY - (entity.height / 2)) >> 4 < 0 || (entity.posY + (entity.height / 2)) >> 4 > (levelHeight * 146)) {
			entity.velY = -entity.velY;
			player.flipSpeedY = Math.max(2, (Math.abs(player.velY) * 6) / Entity.speedScale);
			player.flipAngleY = 0;
			entity.bounce();
			affected = true;
		}

		return affected;
	}

	// ---------------------------------------------------------------------
	// Generates background blobs as triples of x, y and radius.
	// ---------------------------------------------------------------------
	private short[] buildBlobs(int width, int height, int shift) {
		// Four blobs per block and three shorts per blob.
		short[] field = new short[width * 4 * 3 * height];
		switch (tileSet / 3) {
		case 1:
			// 4 blobs per 128 x 146 block
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					for (int lump = 0; lump < 4; lump++) {
						int base = ((((y * width) + x) << 2) + lump) * 3;
						// Each blob lands somewhere in its block, moved left and up by centerX and
						// centerY shifted by the layer's shift; radii run 5..16 for shift 1 and
						// 7..24 for shift 2 (15 / 3 to 49 / 3 and 15 / 2 to 49 / 2).
						field[base] = (short) (GameEngine.random(x << 7, (x + 1) << 7) - (GameScreen2.centerX >> shift));
						field[base + 1] = (short) (GameEngine.random(y * 146, (y + 1) * 146) - (GameScreen2.centerY >> shift));
						field[base + 2] = (short) GameEngine.random((15 / (4 - shift)), (49 / (4 - shift)));
					}
				}
			}
			break;

		case 2:
			// chains of up to 5 overlapping blobs
			for (int lump = 0; lump < (field.length / 3) - 1;) {
				// Chains of 1 to 5 blobs, each next one placed within one radius of the previous
				// in x and y so they overlap into larger shapes; len is capped by the slots left.
				int len = GameEngine.random(1, Math.min(5, (field.length / 3) - lump));
				field[lump * 3] = (short) (GameEngine.random(0, width << 7) - (GameScreen2.centerX >> shift));
				field[(lump * 3) + 1] = (short) (GameEngine.random(0, height * 146) - (GameScreen2.centerY >> shift));
				field[(lump * 3) + 2] = (short) GameEngine.random(7, 49);
				for (int cursor = 1; cursor < len; cursor++) {
					field[(lump + cursor) * 3] = (short) (field[(lump + cursor - 1) * 3] + GameEngine.random(-field[((lump + cursor - 1) * 3) + 2], field[((lump + cursor - 1) * 3) + 2]));
					field[((lump + cursor) * 3) + 1] = (short) (field[((lump + cursor - 1) * 3) + 1] + GameEngine.random(-field[((lump + cursor - 1) * 3) + 2], field[((lump + cursor - 1) * 3) + 2]));
					field[((lump + cursor) * 3) + 2] = (short) GameEngine.random(7, 49);
				}
				lump += len;
			}
			break;
		}

		return field;
	}

	private void drawBackdrop(Graphics canvas, Camera camera) {
		switch (tileSet / 3) {
		case 1:
			// Style 1 draws the gradient, then far blobs shifted by camera >> 6 and near blobs by
			// camera >> 5, a quarter and a half of the world's >> 4 scroll, which gives parallax.
			GameScreen2.drawGradient(canvas, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, palette[0], palette[1], GameScreen2.screenHeight / 8, GameScreen2.screenHeight / 8, true);
			canvas.translate(-(camera.getX() >> 6), -(camera.getY() >> 6));
			drawBlobs(canvas, shadowBlobs, palette[4], palette[5]);
			canvas.translate((camera.getX() >> 6), (camera.getY() >> 6));
			canvas.translate(-(camera.getX() >> 5), -(camera.getY() >> 5));
			drawBlobs(canvas, blobs, palette[2], palette[3]);
			canvas.translate((camera.getX() >> 5), (camera.getY() >> 5));
			break;

		case 2:
			int r;
			canvas.setColor(palette[0]);
			canvas.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			canvas.translate(-(camera.getX() >> 5), -(camera.getY() >> 5));
			canvas.setColor(palette[1]);
			// Style 2 draws every blob three times at radius r, 3r / 4 and r / 2 in palette
			// entries 1 to 3; a radius of 40 gives layers of 40, 30 and 20.
			for (int i = 0; i < blobs.length / 3; i++) {
				r = blobs[(i * 3) + 2];
				canvas.fillArc(blobs[(i * 3)] - r, blobs[(i * 3) + 1] - r, r * 2, r * 2, 0, 360);
			}

			canvas.setColor(palette[2]);
			for (int i = 0; i < blobs.length / 3; i++) {
				r = (3 * blobs[(i * 3) + 2]) / 4;
				canvas.fillArc(blobs[(i * 3)] - r, blobs[(i * 3) + 1] - r, r * 2, r * 2, 0, 360);
			}

			canvas.setColor(palette[3]);
			for (int i = 0; i < blobs.length / 3; i++) {
				r = blobs[(i * 3) + 2] / 2;
				canvas.fillArc(blobs[(i * 3)] - r, blobs[(i * 3) + 1] - r, r * 2, r * 2, 0, 360);
			}

			canvas.translate((camera.getX() >> 5), (camera.getY() >> 5));
			break;
		}

		// Ring overlays are drawn in world coordinates, 76 pixels in radius around each stored
		// point; narration draws its own ring instead.
		if (ringPoints != null && state != 6) {
			canvas.translate(-(camera.getX() >> 4), -(camera.getY() >> 4));
			canvas.setColor(ringColor);
			for (int oval = 0; oval < ringPoints.length / 2; oval++) {
				canvas.drawArc(ringPoints[oval * 2] - 76, ringPoints[(oval * 2) + 1] - 76, 152, 152, 0, 360);
			}

			canvas.translate((camera.getX() >> 4), (camera.getY() >> 4));
		}
	} // drawBackdrop()

	private static void drawBlobs(Graphics g, short[] blobs, int mainColor, int outlineColor) {

		int x, y, r;
		for (int i = 0; i < blobs.length / 3; i++) {
			x = blobs[(i * 3)];
			y = blobs[(i * 3) + 1];
			r = blobs[(i * 3) + 2];
			// The outline color fills the whole disc and the main color a disc 2 pixels smaller on
			// each side, leaving a 2-pixel rim.
			g.setColor(outlineColor);
			g.fillArc(x - r, y - r, r * 2, r * 2, 0, 360);
			g.setColor(mainColor);
			g.fillArc(x - r + 2, y - r + 2, (r * 2) - 4, (r * 2) - 4, 0, 360);
		}

	} // drawBlobs()

	private void drawHud(Graphics g) {
		scoreBar.paint(g);
		timerBox.paint(g);
		scoreBox.paint(g);
		topBar.paint(g);

		if (powerUp >= 0) {
			if (powerUp >= 0 && !powerUpHidden) {
				powerUpIcon.paint(g);
			}
		}

		// remaining time as [hh:]mm:ss
		int hours, minutes, seconds, time = timeLeft / 12;
		// timeLeft / 12 is seconds: 1200 ticks give 100 seconds, shown as 1:40; hours appear only
		// when nonzero, and anything past 99 hours shows 99:99:99.
		seconds = time % 60;
		minutes = (time - seconds) / 60;
		hours = (minutes - (minutes % 60)) / 60;
		minutes = minutes % 60;
		StringBuffer timer = new StringBuffer("");

		if (hours > 99) {
			hours = 99;
			minutes = 99;
			seconds = 99;
		}

		if (hours > 0) {
			if (hours < 10) {
				timer.append(0);
			}
			timer.append(hours + ":");
			if (minutes < 10) {
				timer.append(0);
			}
		}

		timer.append(minutes + ":");
		if (seconds < 10) {
			timer.append(0);
		}
		
		timer.append(seconds);
		GameScreen2.drawText(g, timer.toString(), GameScreen2.centerX, timerBox.y + timerBox.height - 1, Graphics.HCENTER | Graphics.BASELINE, 2);
		// Shots left appear at the left of the timer box, and the in-play score right-aligned in
		// the score box.
		GameScreen2.drawText(g, String.valueOf(player.shotsLeft), timerBox.x + 12, timerBox.y + timerBox.height - 1, Graphics.LEFT | Graphics.BASELINE, 2);
		GameScreen2.drawText(g, String.valueOf(player.score), scoreBox.x + scoreBox.width - 12, scoreBox.y + scoreBox.height - 1, Graphics.RIGHT | Graphics.BASELINE, 2);

	} // drawHud()

	// step towards a point, scaled by the panel fill
	private int launchVelocity(int ax, int bx) {
		// Scales the distance by panelFill and 7 / 153: 48 pixels at full power gives 48 * 7 * 100
		// / 153 = 219.
		return (((bx - ax) * 7) * panelFill) / 153;
	} // launchVelocity()

	public static void setPowerUp(int kind) {

		// reset effects of the previous power-up
		Player2.immune = false;
		// Every call first clears the flags a previous power-up may have set and restarts the icon
		// timing; -1 stops here with no icon.
		empActive = false;
		slowActive = false;
		Player2.glued = false;

		powerUpTick = 0;
		powerUpFrame = 0;
		powerUpBlinkDivisor = 8;
		powerUpHidden = false;
		powerUpIcon = null;

		powerUp = kind;
		if (kind < 0) {
			return;
		}
		// The icon is the first sprite id of the power-up's resource group, so kind must be a
		// valid index into resourceGroups.
		powerUpIcon = GameScreen2.loadSprite(resourceGroups[kind][0]);

		switch (kind) {
		case 2:
		case 4:
		case 5:
			// Power-ups 2, 4 and 5 run for 200 frames before update clears them.
			powerUpCountdown = 200;
			return;

		default:
			powerUpCountdown = 0;
			return;
		}
	} // setPowerUp()

	public static boolean rectOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2)
	{
		if ((left2 < right1 &&
				top2 < bottom1 &&
				right2 > left1 &&
				bottom2 > top1))

			return true;
		else
			return false;
	} // rectOverlap()

	// ---------------------------------------------------------------------
	// Loads the named level from the level archive.
	// ---------------------------------------------------------------------
	private void loadLevel(String levelTitle) {
		try {
			// Archive layout: an int entry count, then per entry a UTF name and a long byte
			// length; entries are skipped until the name matches, leaving the stream at that
			// level's data.
			InputStream is = levelTitle.getClass().getResourceAsStream("/levels.raw");
			DataInputStream source = new DataInputStream(is);

			// skip to the requested level
			for (int entries = source.readInt(); entries > 0; entries--) {
				String name = source.readUTF();
				long length = source.readLong();
				if (levelTitle.compareTo(name) == 0) {
					break;
				}

				source.skip(length);
			}

			// Level header: width and height in blocks and tileSet, followed by timeFactor, the
			// player start and the resource groups.
			levelWidth = source.readByte();
			levelHeight = source.readByte();
			tileSet = source.readByte();
			// One flag per resource id; queueResource is given each id, and the whole array goes to
			// preloadResources once every group is queued.
			boolean[] queued = new boolean[GameScreen2.resourceNames.length];
			ringColor = 12357632;

			// generate background
			switch (tileSet / 3) {

			case 1:
				// The blob area covers about half the level plus one block, at least 2 by 2
				// blocks; a level 4 blocks wide gives (4 + 1) / 2 + 1 = 3.
				blobs = buildBlobs(Math.max(2, (levelWidth + 1) / 2 + 1), Math.max(2, (levelHeight + 1) / 2 + 1), 1);
				shadowBlobs = buildBlobs(Math.max(2, (levelWidth + 1) / 2 + 1), Math.max(2, (levelHeight + 1) / 2 + 1), 2);

				switch (tileSet % 3) {
				case 0:
					palette = paletteA;
					ringColor = 5801984;
					break;
				case 1:
					palette = paletteB;
					break;
				case 2:
					palette = paletteC;
					ringColor = 13172920;
					break;
				}
				break;

			case 2:
				blobs = buildBlobs(Math.max(2, (levelWidth + 1) / 2 + 1), Math.max(2, (levelHeight + 1) / 2 + 1), 1);

				switch (tileSet % 3) {
				case 0:
					palette = paletteD;
					ringColor = 13172920;
					break;
				case 1:
					palette = paletteE;
					break;
				case 2:
					palette = paletteF;
					ringColor = 5801984;
					break;
				}
				break;
			}

			timeFactor = source.readByte();
			short playerX = source.readShort();
			short playerY = source.readShort();
			byte groupCount = source.readByte();

			// queue the sprites needed by this level
			for (int n = 0; n < GameEngine.resourceGroups[17].length; n++) {
				// Group 17 is queued for every level; the level's own groups follow, skipping 0
				// and ids past the table.
				GameScreen2.queueResource(queued, GameEngine.resourceGroups[17][n]);
			}

			for (int group = groupCount; group > 0; group--) {
				byte item = source.readByte();
				if (item < GameEngine.resourceGroups.length && item > 0) {
					for (int n = 0; n < GameEngine.resourceGroups[item].length; n++) {
						GameScreen2.queueResource(queued, GameEngine.resourceGroups[item][n]);
					}
				}
			}

			// The HUD and border sprites that startLevel loads are queued here as well.
			GameScreen2.queueResource(queued, 44);
			GameScreen2.queueResource(queued, 43);
			GameScreen2.queueResource(queued, 42);
			GameScreen2.queueResource(queued, 19);
			GameScreen2.queueResource(queued, 51);
			GameScreen2.queueResource(queued, 49);
			GameScreen2.queueResource(queued, 31);
			GameScreen2.queueResource(queued, 4);

			GameScreen2.preloadResources(7, queued);

			// The player is created here, so startLevel can only build the camera after this
			// method.
			player = new Player2(playerX, playerY);
			player.reset();

			// read entities
			int count = source.readByte();
			entities = new Entity[count];
			int slot = 0;
			byte[] pairs = new byte[count * 2];
			int pairCount = 0;
			Entity[] targetList = new Entity[count];
			int targetCount = 0;
			// Loading progress in fixed point with four decimal digits: the entities together add
			// 40 to GameScreen2.progress, so 8 entities add 5 each (factor 50000).
			int progress = GameScreen2.progress * 10000;
			int factor = 400000 / count;
			int ringCount = 0;
			int[] rings = new int[10];

			while (count > 0) {
				byte type = source.readByte();
				short x = source.readShort();
				short y = source.readShort();

				// Record tails by type: 6, 10, 11 and 12 carry one link byte; 13, 18 and 19 carry
				// two args, an interval, a point count and that many x, y pairs; 14 carries two
				// sizes; 20 to 28 carry one flag byte; others carry nothing.
				switch (type) {
				case 10:
				case 12:
					// Types 10 and 12 also store their position as a ring center, with room for
					// five centers, then fall through to read the link byte like 6 and 11.
					rings[ringCount << 1] = x;
					rings[(ringCount << 1) + 1] = y;
					ringCount++;
				case 6:
				case 11: {
					byte link = source.readByte();
					entities[slot] = new Monster(x, y, type);
					entities[slot].reset();
					// Pairs are only recorded here and linked after the loop, because the
					// partner's slot may not be filled yet.
					if (type == 6 && link >= 0) {
						pairs[pairCount * 2] = (byte) slot;
						pairs[(pairCount * 2) + 1] = link;
						pairCount++;
					} else if (type == 11) {
						// The link byte of a type 11 entity is its position in the target
						// sequence.
						entities[slot].order = link;
						targetList[targetCount] = entities[slot];
						targetCount++;
					} else {
						entities[slot].order = link;
					}
					break;
				}

				case 13:
				case 18:
				case 19: {
					byte argA = source.readByte();
					byte argB = source.readByte();
					byte interval = source.readByte();
					byte pointCount = source.readByte();
					// The path starts with the entity's own position followed by pointCount
					// points, so it holds pointCount + 1 pairs.
					short[] path = new short[2 * (pointCount + 1)];
					path[0] = x;
					path[1] = y;

					for (int d = 1; d <= pointCount; d++) {
						path[d * 2] = source.readShort();
						path[(d * 2) + 1] = source.readShort();
					}

					entities[slot] = new Character(x, y, argA, argB, type);
					entities[slot].path = path;

					if (type == 13) {
						((Character) entities[slot]).spawnTime = interval;
					}

					entities[slot].reset();
					break;
				}

				case 14: {
					short sizeX = source.readShort();
					short sizeY = source.readShort();
					entities[slot] = new Monster(x, y, sizeX, sizeY);
					entities[slot].reset();
					break;
				}

				default:
					entities[slot] = new Monster(x, y, type);
					entities[slot].reset();

					if (type >= 20 && type <= 28) {
						byte flag = source.readByte();
						((Monster) entities[slot]).wobbling = flag > 0;
					}
					break;

				} // switch (type)

				GameScreen2.progress = (progress += factor) / 10000;
				count--;
				slot++;
			}

			if (ringCount > 0) {
				ringPoints = new int[ringCount << 1];
				for (int m = 0; m < ringCount; m++) {
					ringPoints[m * 2] = rings[m * 2];
					ringPoints[(m * 2) + 1] = rings[(m * 2) + 1];
				}
			}

			// link paired entities with each other
			for (int a = 0; a < pairCount; a++) {
				// Links both ways, so each partner refers to the other.
				entities[pairs[a * 2]].partner = entities[pairs[(a * 2) + 1]];
				entities[pairs[(a * 2) + 1]].partner = entities[pairs[a * 2]];
			}

			// targets sorted by their order
			targets = new Entity[targetCount];
			for (int a = 0; a < targetCount; a++) {
				// Orders must run from 0 to targetCount - 1, each used once, since they index
				// targets directly.
				targets[targetList[a].order] = targetList[a];
			}

			// keep a random half of the targets
			if (worldId == 3) {
				// World 3 removes targetCount / 2 random targets, deactivating and hiding each, with
				// an order no kept target has, and shifting later ones down, then renumbers the rest
				// from 0 in their old relative order; 6 targets keep 3, with orders 0, 1 and 2.
				Entity[] temporary = new Entity[targetCount];
				System.arraycopy(targets, 0, temporary, 0, targetCount);

				for (int a = 0; a < targetCount / 2; a++) {
					int pick = GameEngine.random(0, targetCount - 1 - a);
					temporary[pick].active = false;
					temporary[pick].visible = false;
					temporary[pick].order = -1;

					for (int b = pick; b < targetCount - 1 - a; b++) {
						temporary[b] = temporary[b + 1];
					}
				}

				targets = null;
				targets = new Entity[targetCount - targetCount / 2];
				for (int a = 0; a < targets.length; a++) {
					targets[a] = temporary[a];
					targets[a].active = false;
					targets[a].order = a;
				}

				targets[0].active = true;
			}

			source.close();
			return;

		} catch (Exception e) {
			// Any read error is printed and the method returns with whatever was set so far.
			e.printStackTrace();
			return;
		}

	} // loadLevel()

	// ---------------------------------------------------------------------
	// Wraps angles into the 0..359 range.
	// ---------------------------------------------------------------------
	private static int wrapAngle(int angle) {
		// Holds for angles from -360 upward, which update's 4-degree steps keep to: -4 becomes 356
		// and 364 becomes 4.
		return (360 + angle) % 360;
	} // wrapAngle()

	// ---------------------------------------------------------------------
	// Random number between startLimit and endLimit, both inclusive.
	// ---------------------------------------------------------------------
	public static int random(int startLimit, int endLimit) {
		// The remainder lies in -(n - 1)..n - 1 for n = endLimit - startLimit + 1, and abs folds
		// it to 0..n - 1; random(7, 49) has n = 43 and returns 7 to 49.
		return Math.abs(random.nextInt() % (endLimit - startLimit + 1)) + startLimit;
	} // random()

	// ---------------------------------------------------------------------
	// Sine of an angle in degrees, scaled by 65536.
	// ---------------------------------------------------------------------
	private static int sinOf(int angle) {
		// Raises negative angles and lowers larger ones by whole turns: -90 becomes 270, and
		// exactly 360 is kept and later reads sinTable[0].
		if (angle < 0) {
			angle += 360 * (1 + Math.abs((angle / 360)));
		} else if (angle > 360) {
			angle -= (angle / 360) * 360;
		}

		// The quadrants reuse the 0..90 table: 120 reads sinTable[60], 200 gives -sinTable[20] and
		// 300 gives -sinTable[60].
		if (angle < 91) {
			return sinTable[angle];
		}
		if (angle < 181) {
			return sinTable[180 - angle];
		}
		if (angle < 271) {
			return -sinTable[angle - 180];
		}
		if (angle < 361) {
			return -sinTable[360 - angle];
		}

		return 0;
	} // sinOf()

	public static int sinMul(int angle, int mul) {
		// Multiplies by the sine scaled by 65536 and shifts back: sinMul(30, 100) = (32768 * 100)
		// >> 16 = 50.
		return (sinOf(angle) * mul) >> 16;
	} // sinMul()

	public static int cosMul(int angle, int mul) {
		// Cosine is taken as the sine of the angle plus 90 degrees.
		return (sinOf(angle + 90) * mul) >> 16;
	} // cosMul()

	// ---------------------------------------------------------------------
	// Integer square root, computed two decimal digits at a time.
	// ---------------------------------------------------------------------
	public static int isqrt(int value) {
		// The first loop finds the largest power of 100 not above value; for 2304 that is 100.
		int divisor = 0;
		int scale = 1;
		for (int rest = value; rest > 0; rest = value / scale) {
			divisor = scale;
			scale *= 100;
		}

		int result = 0;
		// Then builds the root one decimal digit per pair of digits of value: for 2304 the pair 23
		// gives 4, and the full 2304 gives the largest value from 40 whose square fits, 48. Zero
		// and negative input return 0.
		for (; divisor > 0; divisor /= 100) {
			int part = value / divisor;
			int base = result * 10;
			for (int digit = base; digit < base + 10 && digit * digit <= part; digit++) {
				result = digit;
			}
		}
		return result;
	} // isqrt()

	public final int getPhase() {
		return state;
	}

}
