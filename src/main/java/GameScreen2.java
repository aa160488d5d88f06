/*
 * Runs the game's screen flow as a state machine keyed by mode and screenId. Each tick, update()
 * reads lastKey and calls changeScreen(), which either switches at once or hands applyTransition()
 * to a worker thread while mode 0 paints a loading animation. applyTransition() runs leaveScreen,
 * onScreenEvent and enterScreen, and paint() draws whatever mode is current. The same class builds
 * the menu tree, keeps score tables as space-separated strings in the record store "ds", plays
 * looping MIDI through MMAPI, and animates the galaxy map (mode 11) in 1/16-pixel fixed point.
 * update() must not leave mode 10 until tickCount is positive, and enterScreen(1) must load the
 * strings and fonts before any menu is shown.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * run() carries out immediate transitions on a separate thread. playerUpdate() only sets the
 * songEnded and deviceChanged flags, which update() then acts on.
 */
public final class GameScreen2 implements Runnable, PlayerListener
{
	/**
	 * The display order of the language menu. langIds maps a display name to a language id, and
	 * langCodes maps that id to the code in the strings file name "/strings_<code>.mas".
	 */
	private Vector languageNames=new Vector();
	private Hashtable langIds=new Hashtable();
	private Hashtable langCodes=new Hashtable();
	/**
	 * Top-level mode. 10 is the starting wait, 0 is the loading screen shown while the worker
	 * thread runs, 8 is paused and 11 is the galaxy map.
	 */
	public static int mode=10;
	/**
	 * Sub-screen inside the mode. Menu screens use their menu id here, so the ids in subMenus
	 * double as screen ids.
	 */
	private static int screenId=-1;
	private static int prevMode=-1;
	private static int prevScreenId=-1;
	private static int nextMode=-1;
	private static int nextScreenId=-1;
	/**
	 * The third argument of the latest changeScreen(). It is set before applyTransition() runs, so
	 * the leave handlers see the incoming transition's variant. For example, leaving 61 with
	 * variant 1 turns music on.
	 */
	private static int variant=-1;
	/**
	 * Filled by pause() and restored by update() in mode 8 when key 19 is pressed.
	 */
	private int pausedMode;
	private int pausedScreenId;
	private int pausedSongIndex;
	/**
	 * Set by changeScreen() and by the mode 8 resume, so the second half of update() skips
	 * continuous input for the rest of that tick.
	 */
	private boolean isTransition;
	private static boolean spareFlag=false;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static boolean fxEnabled=false;
	public static boolean musicEnabled=false;
	public static int volume=100;
	public static boolean vibrateEnabled=true;
	/**
	 * Maps a menu id to the array of its child ids. parentMenus holds the reverse link, which the
	 * back key and indexInMenu() use.
	 */
	private Hashtable subMenus;
	private Hashtable parentMenus;
	private Menu menu;
	private Menu submenu;
	/**
	 * Cursor position that leaveScreen() stores and enterScreen() restores on menu screens.
	 */
	private int selection;
	private static int gameMenuHeight;
	private static int menuTop;
	private static int menuHeight;
	/**
	 * True on the pause screen 52, so keyPressed() stops forwarding keys to the engine.
	 */
	private boolean inputLocked;
	private GameEngine engine;
	public static String[] strings;
	public static long tickCount;
	private String[] lines;
	/**
	 * Loading-bar value in percent. It is written by the worker thread during transitions and read
	 * by paint() in mode 0, hence volatile.
	 */
	public static volatile int progress;
	private Thread worker = null;
	private static Player midiPlayer;
	/**
	 * Index 0 is the song for menus and the map. Indexes 1 to 3 are the in-game songs chosen in
	 * turn by gameSongIndex.
	 */
	private static String[] midiFiles={"i.mid","t1.mid","t2.mid","t3.mid"};
	private static int songIndex=0;
	private static boolean songEnded=false;
	private static boolean deviceChanged=false;
	/**
	 * Last key code seen. 998877 means no key, and update() resets it at the end of every tick so
	 * each press is handled once.
	 */
	private static int lastKey;
	private static Font font;
	private SpriteAnimation splashSprite;
	private SpriteAnimation logoSprite;
	public static SpriteAnimation footerSprite;
	private Animation animation;
	public static BitmapFont textFont;
	public static BitmapFont smallFont;
	private int frameCounter;
	private boolean blinkFlag;
	private GameScreen canvas;
	/**
	 * One string per galaxy of space-separated best scores, one token per node. It is read with
	 * parseNthInt() and rewritten with updateScoreText().
	 */
	public static String[] scoreRecords=new String[3];
	/**
	 * Each score table holds 10 strings, that is 5 name/score pairs: names at even indexes, scores
	 * at odd ones, best first. scoresMain holds campaign totals, and scoresA to scoresC hold level
	 * types 3, 4 and 5.
	 */
	private static String[] scoresMain=new String[10];
	private static String[] scoresA=new String[10];
	private static String[] scoresB=new String[10];
	private static String[] scoresC=new String[10];
	/**
	 * Galaxy 0 map data. Node i's triple sits at nodeTable[3i..3i+2], linkTable holds parent/child
	 * index pairs, and planetNames is indexed by node. Galaxy 0 has 10 nodes, galaxy 1 has 11 and
	 * galaxy 2 has 10.
	 */
	private static String[] planetNamesA={"dromader","alfa","beta","gamma","delta","epsilon","zeta","eta","theta","jota"};
	private static int[] nodeTableA={69,73,4,46,229,1,121,157,0,9,321,2,90,385,0,132,343,4,205,161,1,213,98,1,215,236,2,246,7,0};//x,y,checkpointType
	/**
	 * A link makes its child node selectable once the parent's bit is set in unlockMasks; see
	 * loadLevel().
	 */
	public static final byte[] linkTableA={0,1,0,2,1,3,1,4,1,5,2,6,2,7,6,8,7,9};
	private static String[] planetNamesB={"dracco","tau","fi","ipsilon","hi","omega","psi","digamma","sampi","koppa","szo"};
	private static int[] nodeTableB={95,197,0,41,245,1,155,210,4,95,90,2,10,330,4,246,235,2,160,5,2,110,390,4,130,327,0,208,105,1,250,10,0};
	public static final byte[] linkTableB={0,1,0,2,0,3,1,4,2,5,3,6,4,7,4,8,6,9,6,10};
	private static String[] planetNamesC={"peacock","kappa","lambda","ni","ksi","mi","omikron","pi","ro","sigma"};
	private static int[] nodeTableC={70,10,0,15,125,1,77,236,2,26,306,4,98,314,0,254,216,1,325,294,2,377,212,4,344,133,0,272,81,1};
	public static final byte[] linkTableC={0,1,1,2,2,3,2,4,2,5,5,6,5,7,5,8,5,9};
	private int[] nodes;
	/**
	 * Current galaxy's tables, swapped in by loadLevel(). links stays null until the first call.
	 */
	private static byte[] links;
	public static int level;
	public static int selectedNode;
	/**
	 * Divisor for map drawing. Coordinates are scaled by 4/zoom, so zoom 4 draws at full size and
	 * 32 at one eighth.
	 */
	private int zoom;
	private static SpriteAnimation planetSprite;
	private SpriteAnimation nodeMarker;
	/**
	 * One bit mask per galaxy, where bit i set means node i is cleared. 1023 covers all 10 nodes
	 * of galaxies 0 and 2, and 2047 all 11 of galaxy 1.
	 */
	public static int[] unlockMasks;
	/**
	 * Map camera in 1/16 pixels. offsetX/offsetY add the sliding offset used when flying between
	 * galaxies.
	 */
	private int panX;
	private int panY;
	/**
	 * Dot colour per galaxy, used while the map is animating.
	 */
	private static int[] colorPalette={196011,32255,16538390};
	/**
	 * A 31-entry grey ramp that rises from black to white and falls back to black. Each star steps
	 * through it once to twinkle.
	 */
	private static int[] gradientPalette={0,1118481,2236962,3355443,4473924,5592405,6710886,7829367,8947848,10066329,11184810,12303291,13421772,14540253,15658734,16777215,15658734,14540253,13421772,12303291,11184810,10066329,8947848,7829367,6710886,5592405,4473924,3355443,2236962,1118481,0};
	/**
	 * Sized for the largest galaxy at first. loadLevel() replaces it with one entry per node.
	 */
	private boolean[] unlocked=new boolean[nodeTableB.length];
	/**
	 * 30 stars of 4 shorts each: x, y, palette index and size (1 or 3).
	 */
	private short[] stars;
	/**
	 * The map accepts input only when all four of these flags are false.
	 */
	private boolean settled;
	private boolean zooming;
	private boolean panning;
	private boolean launching;
	private boolean blinkPhase;
	private int blinkCounter;
	private int targetLevel;
	/**
	 * When set on entry to the map, the map starts zoomed in and flies on to the next galaxy.
	 */
	public static boolean levelUp;
	private int velocityX;
	private int velocityY;
	private int offsetX;
	private int offsetY;
	private int targetX;
	private int targetY;
	public static SpriteAnimation hudBar;
	private T9TextBox nameEntry;
	public static String playerName;
	public static int scrollIndex;
	private String[] messageLines;
	private boolean messageOpen;
	private boolean messageModal;
	private boolean scoresChanged;
	private String[] planetNames;
	private String cheatInput;
	private boolean blinkOn;
	private int blinkTimerCount;
	private boolean tutorialActive;
	private Menu tutorialMenu;
	private int gameSongIndex;
	private int progressPercent;
	private long screenTimer;
	private boolean progressStarted;
	private long startTime;
	/**
	 * particles stores positions shifted left by this many bits, that is in 1/64 pixels.
	 */
	private static int particleShift = 6;
	/**
	 * 12 particles of 5 ints each: x and y relative to the screen centre, sprite frame, growth per
	 * frame, and scale in percent.
	 */
	private static int[] particles;
	private static int languageId=0;
	/**
	 * preloadResources() takes its group branch only when this array has more than 7 entries. With
	 * these five entries it scans every resource name instead.
	 */
	private static int[] groupSizes={0,1,0,74,0};
	/**
	 * Runs in parallel with spriteSizes: loadSprite(i) loads resourceNames[i] and cuts it into
	 * frames of spriteSizes[i]. The two arrays must keep the same order and length of 75.
	 */
	static String[] resourceNames={"s_logo_100x83","g_walka_36x36","g_splash_120x82","g_select_32x32","g_fontgraf_11x11","g_checkpoint_41x41","g_planety_18x18","g_moon_72x75","g_checkpointstar_31x31","g_shield_27x27","g_portal_27x27","g_wybuch_32x31","g_asteroid1_27x28","g_eyes_20x11","g_font_6x10","g_blackhole_59x59","g_eyes_18x10","g_pick_23x23","g_puff_30x29","g_belka_132x16","g_asteroid2_16x17","g_znikanie_15x15","g_kolce_16x14","g_powerupshine_19x19","g_icons_20x18","g_eyesleft_18x16","g_eyesright_19x15","g_enemybody_18x22","g_radar_15x14","g_asteroid3_13x16","g_fontfr_6x10","g_przybornik_22x22","g_mine_31x31","g_eyesdizzy_20x12","g_fontit_6x10","g_box6_44x16","g_box5_16x44","g_minashield_19x12","g_fontes_6x10","g_box7_25x25","g_enemybomb_18x17","g_box4_24x24","g_box3_45x12","g_box2_12x45","g_box1_23x23","g_enemyoczy_11x8","g_mouth_11x5","g_fontde_6x10","g_megabonus_21x22","g_energuicon_37x12","g_eyesfear_20x11","g_bonusicon_36x12","g_box9_40x10","g_box8_10x40","g_enemyhandp_13x14","g_enemyhandl_13x14","g_slow_19x19","g_immunity_19x19","g_glue_19x19","g_emp_19x19","g_battery_19x19","g_enemywyjmuje2_12x15","g_bonus_16x17","g_mouthright_11x8","g_mouthleft_11x8","g_enemywyjmuje1_11x10","g_strz_9x7","g_enemyengine_14x12","g_mouthscream_9x8","g_blobz3_6x6","g_blobn3_6x6","g_blobz2_4x4","g_blobn2_4x4","g_blobz1_3x3","g_blobn1_3x3"};
	private static int[][] spriteSizes={{100,83},{36,36},{120,82},{32,32},{11,11},{41,41},{18,18},{72,75},{31,31},{27,27},{27,27},{32,31},{27,28},{20,11},{6,10},{59,59},{18,10},{23,23},{30,29},{132,16},{16,17},{15,15},{16,14},{19,19},{20,18},{18,16},{19,15},{18,22},{15,14},{13,16},{6,10},{22,22},{31,31},{20,12},{6,10},{44,16},{16,44},{19,12},{6,10},{25,25},{18,17},{24,24},{45,12},{12,45},{23,23},{11,8},{11,5},{6,10},{21,22},{37,12},{20,11},{36,12},{40,10},{10,40},{13,14},{13,14},{19,19},{19,19},{19,19},{19,19},{19,19},{12,15},{16,17},{11,8},{11,8},{11,10},{9,7},{14,12},{9,8},{6,6},{6,6},{4,4},{4,4},{3,3},{3,3}};
	/**
	 * Maps a caller's resource index to a resourceNames index, or -1 for none. queueResource()
	 * ignores indexes past its end.
	 */
	private static int[] resourceIndexes=new int[]{};
	/**
	 * screenHeight must already be set, because menuTop is derived from it here; leaveScreen(1)
	 * computes menuTop again later.
	 */
	public GameScreen2(GameScreen gameScreen) {
		canvas=gameScreen;menuTop=screenHeight/12;
		inputLocked=false;lastKey=998877;mode=10;unlockMasks=new int[3];
	}
	/**
	 * Fills score tables from one space-separated string. Type 1 fills scoresMain only; any other
	 * type fills scoresA, scoresB and scoresC in turn from 30 tokens. For example, "ann 500 bob
	 * 400 ..." gives scoresMain[0]="ann" and scoresMain[1]="500". If a table runs out of tokens,
	 * indexOf returns -1 and substring throws.
	 */
	public static void parseTable(int type,String data) {int tableCount;
		if (type==1) {tableCount=1;}else{tableCount=3;}for (int i=0;i<tableCount;i++){String[] targetArray;switch (type){
		case 1:targetArray=scoresMain;break;default:switch (i){case 0:targetArray=scoresA;break;case 1:targetArray=scoresB;break;default:targetArray=scoresC;break;}}
		for (int j=0;j<targetArray.length-1;j++) {targetArray[j]=data.substring(0,data.indexOf(" "));data=data.substring(data.indexOf(" ")+1);}
		// The last table of the string takes everything that is left. Earlier tables cut at the
		// next space, so no token ends up in two tables.
		if (i>=tableCount-1) {targetArray[targetArray.length-1]=data;}else{targetArray[targetArray.length-1]=data.substring(0,data.indexOf(" "));data=data.substring(data.indexOf(" ")+1);}}
	}
	/**
	 * Joins the tables in parseTable's order with single spaces, so saving and then parsing gives
	 * back the same arrays.
	 */
	private static String joinTable(int type) {String result="";int tableCount;if (type==1) {tableCount=1;}else{tableCount=3;}
		for (int i=0;i<tableCount;i++) {String[] sourceArray;switch (type){
		case 1:sourceArray=scoresMain;break;default:switch (i) {
		case 0:sourceArray = scoresA;break;case 1:sourceArray = scoresB;break;default:sourceArray = scoresC;break;}}
		for (int j=0;j<sourceArray.length-1;j++){result=new StringBuffer().append(result).append(sourceArray[j]).append(" ").toString();}
		result=new StringBuffer().append(result).append(sourceArray[sourceArray.length-1]).toString();
		if(i<tableCount-1){result=new StringBuffer().append(result).append(" ").toString();}}return result;}
	/**
	 * Formats a table for the score menus: 45 means scoresMain, 46 to 48 mean scoresA to scoresC,
	 * and any other id means scoresC. Each name/score pair becomes one line, with dots filling the
	 * gap so the score lines up at the menu's inner width.
	 */
	private String scoreTableText(int menuId) {String[] sourceArray;switch (menuId)
	{case 45:sourceArray=scoresMain;break;case 46:sourceArray=scoresA;break;case 47:sourceArray=scoresB;break;default:sourceArray=scoresC;break;}
	String result="";
	for (int i=0;i<sourceArray.length-1;i++){result=new StringBuffer().append(result).append(sourceArray[i]).append(" ").toString();}
	result=new StringBuffer().append(result).append(sourceArray[sourceArray.length-1]).toString();
	String jointResult="";
	int maxWidth=menu.getWidth()-menu.arrow.width-2*menu.padding;
	// Consumes two tokens per pass. When no space is left, the final token becomes secondToken and
	// result keeps no space, which ends the loop.
	while (result.indexOf(" ")!=-1) {
		String separator ="";String firstToken=result.substring(0,result.indexOf(" "));result=result.substring(result.indexOf(" ")+1);
		String secondToken=result;int spaceIndex=secondToken.indexOf(" ");if (spaceIndex>0) {secondToken=result.substring(0,result.indexOf(" "));result=result.substring(result.indexOf(" ")+1);}
		// Space left for dots. Example: with maxWidth 100, a name 20 wide and a score plus newline
		// 25 wide, the gap is 55.
		int gapWidth=maxWidth-(menu.font.stringWidth(firstToken)+menu.font.stringWidth(new StringBuffer().append(secondToken).append("\n").toString()));
		while (menu.font.stringWidth(separator)<gapWidth) {separator=new StringBuffer().append(separator).append(".").toString();}
		// The dot loop stops at the first width that reaches the gap, so one dot is dropped to
		// keep the line inside maxWidth.
		separator=separator.substring(1);jointResult=new StringBuffer().append(jointResult).append(firstToken).append(separator).append(secondToken).append("\n").toString();}
	return jointResult;}
	/**
	 * Sprite id of the bitmap font that holds each language's extra characters; ids without an
	 * entry use 14.
	 */
	public static int languageFontId() {
		// Ids 1, 4, 5 and 9 are de, it, es and fr in langCodes. Sprite ids 47, 34, 38 and 30 are
		// g_fontde, g_fontit, g_fontes and g_fontfr, and 14 is g_font_6x10.
		switch (languageId) {
		case 1:
			return 47;
		case 4:
			return 34;
		case 5:
			return 38;
		case 9:
			return 30;
		default:
			return 14;
		}
	}
	/**
	 * Label for a menu or item id, taken from the loaded strings. Ids 37 and 43 add the current
	 * music state on or off, and unknown ids give null.
	 */
	private static String menuText(int index) {
		switch (index) {
		case 20:
			return strings[12];
		case 21:
			return strings[0];
		case 22:
			return strings[1];
		case 23:
			return strings[5];
		case 24:
			return strings[6];
		case 25:
			return strings[28];
		case 27:
			return strings[29];
		case 28:
			return strings[149];
		case 29:
			return strings[28];
		case 30:
			return strings[102];
		case 31:
			return strings[10];
		case 32:
			return strings[28];
		case 33:
			return strings[14];
		case 34:
			return strings[7];
		case 35:
			return strings[13];
		case 36:
			return strings[4];
		case 37:
			if (musicEnabled) {
				return new StringBuffer().append(strings[3]).append(": ").append(strings[16]).toString();
			}
			return new StringBuffer().append(strings[3]).append(": ").append(strings[17]).toString();
		case 40:
			return strings[15];
		case 41:
			return strings[10];
		case 42:
			return strings[11];
		case 43:
			if (musicEnabled) {
				return new StringBuffer().append(strings[3]).append(": ").append(strings[16]).toString();
			}
			return new StringBuffer().append(strings[3]).append(": ").append(strings[17]).toString();
		case 44:
			return strings[12];
		case 46:
			return strings[141];
		case 47:
			return strings[142];
		case 48:
			return strings[143];
		case 55:
			return strings[141];
		case 56:
			return strings[142];
		case 57:
			return strings[143];
		default:
			return null;
		}
	}
	/**
	 * Fills the shared menu for a screen id. Submenus list their children's labels; 24, 25 and 27
	 * are text pages; 28 and 46 to 48 are score tables; 36 is the language list.
	 */
	private void showMenu(int menuId) {
		switch (menuId) {
		case 20:
		case 21:
		case 22:
		case 23:
		case 29:
		case 32:
		case 33:
		case 40:
			{
				// Each id in this group is registered in leaveScreen(1), so entry is non-null once
				// that has run.
				int[] entry = (int[]) subMenus.get(new Integer(menuId));
				String[] labels=new String[entry.length];
				for (int i = 0; i < entry.length; i++) {
					labels[i] = menuText(entry[i]);
				}
				menu.setItems(labels,1);
				// On the play submenu, entry 1 (Continue) cannot be taken while there is no player
				// name yet. Otherwise it is selected.
				menu.setTitle(menuText(menuId));if (menuId == 21) {if (playerName == null || playerName.length()==0) {menu.disable(1);}else{menu.setSelection(1);}}break;
			}
		case 24:
			// Puts Main.version in place of the "[Ver]" tag in the text page.
			menu.setText(new String[]{Menu.replace(strings[34],"[Ver]",Main.version)},4);
			menu.setTitle(menuText(menuId));break;
		case 25:
			menu.setText(new String[]{strings[104]},4);
			menu.setTitle(menuText(menuId));return;
		case 27:
			menu.setText(new String[]{strings[103]},4);
			menu.setTitle(menuText(menuId));
			break;
		case 28:
			menu.setText(new String[]{scoreTableText(45)},1);
			menu.setTitle(menuText(menuId));
			break;
		case 36:
			String[] labels=new String[languageNames.size()];
			for (int i=0;i<languageNames.size();i++){labels[i]=(String) languageNames.elementAt(i);}
			menu.setItems(labels,1);
			break;
		case 46:case 47:case 48:
			menu.setText(new String[]{scoreTableText(menuId)},1);
			menu.setTitle(menuText(menuId));
			break;
		}
	}
	/**
	 * Runs setup for a mode number or a screen id; both share this switch. Screen handlers read
	 * nextScreenId, because screenId still holds the old screen until the transition finishes.
	 */
	private void enterScreen(int screenIndex) {
		switch (screenIndex) {
		case 1:
			gameSongIndex=0;
			canvas.initKeyMap();
			// Variant 1 means first run (see update() in mode 10), so English (id 7) is the
			// default. Otherwise the id comes from record slot 0.
			if (variant==1) {languageId=7;}else{languageId=loadLanguage(0);}
			// This case runs once at startup. A second run would add each language again and shift
			// the node tables left a second time.
			languageNames.addElement("English");
			langIds.put("English", new Integer(7));
			langCodes.put(new Integer(7), "en");
			languageNames.addElement("Deutsch");
			langIds.put("Deutsch", new Integer(1));
			langCodes.put(new Integer(1), "de");
			languageNames.addElement("Fran\u00e7ais");
			langIds.put("Fran\u00e7ais", new Integer(9));
			langCodes.put(new Integer(9), "fr");
			languageNames.addElement("Espa\u00f1ol");
			langIds.put("Espa\u00f1ol", new Integer(5));
			langCodes.put(new Integer(5), "es");
			languageNames.addElement("Italiano");
			langIds.put("Italiano", new Integer(4));
			langCodes.put(new Integer(4), "it");
			loadStrings();
			// node coordinates are stored in 1/16 pixel units
			for (int i=0;i<nodeTableA.length/3;i++) {nodeTableA[i*3]=nodeTableA[i*3]<<4;nodeTableA[i*3+1]=nodeTableA[i*3+1]<<4;}
			for (int i=0;i<nodeTableB.length/3;i++) {nodeTableB[i*3]=nodeTableB[i*3]<<4;nodeTableB[i*3+1]=nodeTableB[i*3+1]<<4;}
			for (int i=0;i<nodeTableC.length/3;i++) {nodeTableC[i*3]=nodeTableC[i*3]<<4;nodeTableC[i*3+1]=nodeTableC[i*3+1]<<4;}
			initParticles();
			animation=new Animation(screenWidth>>1,screenHeight>>1,strings[19],1);
			animation.setType(3);
			engine=new GameEngine();
			font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
			// Built after loadStrings(), because the font id depends on languageId.
			textFont=new BitmapFont(14,languageFontId(),-1);
			return;
		case 2:
			showMenu(36);
			// Sizes the language list to hold every language plus two lines of margin.
			menu.setSize(4 * screenWidth / 5,(languageNames.size()+2)*menu.lineHeight);
			menu.backgroundBottomColor=-1;
			menu.focusColor=-1;
			Menu.highlightColor=39679;
			menu.disabledColor=-1;
			return;
		case 3:
			return;
		case 4:
			splashSprite = loadSprite(2);
			logoSprite = loadSprite(0);
			// startTime begins the 3-second hold before update() starts the logo's 1-second fade.
			progressPercent = 0;progressStarted = false;startTime = System.currentTimeMillis();
			return;
		case 5:
			splashSprite.setPosition(screenWidth-splashSprite.width >>1, screenHeight-splashSprite.height >>1);
			return;
		// planetSprite is also used by drawBackground(), so it has to exist before any menu screen
		// is painted.
		case 6:if (planetSprite == null){planetSprite = loadSprite(6);}
			showMenu(nextScreenId);
			menu.setState(2);
			if (musicEnabled) {
				playMusic(0);
			}
			return;
		// gameSongIndex cycles 1..3 with each game start, and it picks the in-game song.
		case 7:gameSongIndex++;if (gameSongIndex >= midiFiles.length){gameSongIndex = 1;}
			// Also copied to pausedSongIndex, so toggling music in the pause menu restarts this
			// song.
			songIndex = gameSongIndex;pausedSongIndex = songIndex;
			// Variant 2 comes from the name entry and starts level 6 with the tutorial flag set.
			// Variants 3 to 5 come from menu 32's items as 3 plus the selected index. Every other
			// variant plays the campaign at level and selectedNode.
			if (variant==2) {engine.startLevel(6,0);tutorialActive=true;}else if (variant==3||variant==4||variant==5) {engine.startLevel(variant,0);}else{engine.startLevel(level,selectedNode);}
			menu.setSize(menu.getWidth(), gameMenuHeight);
			showMenu(40);
			if (musicEnabled) {
				playMusic(songIndex);
			}
			return;
		// Variant 2 means the map was reached from menu item 31, and record 3 is reloaded first.
		case 11:if (variant == 2) {engine.loadRecord(3,false);}
			nodeMarker = loadSprite(3);
			progress+=10;
			loadLevel();
			// Starts the target so the selected node sits at the screen centre at full scale. x
			// uses half the screen width and y the map centre 1168, both in 1/16 pixels.
			targetX=-((screenWidth/2<<4)-nodes[3*selectedNode]);
			targetY=-(1168-nodes[3*selectedNode+1]);
			if (tutorialActive) {tutorialMenu=new Menu(screenWidth,screenHeight/4,2);tutorialMenu.setText(new String[] {strings[124]},4);tutorialMenu.setPosition(screenWidth - tutorialMenu.getWidth() >> 1, screenHeight - hudBar.height - tutorialMenu.getHeight());}
			// After a level-up the map starts at zoom 4 and zooms out toward the next galaxy.
			// Otherwise it starts at the zoom of 32 set by loadLevel() and settles in.
			if (levelUp) {zooming=true;settled=false;targetLevel=level+1;zoom=4;}else{zooming=false;settled=true;}panning=false;launching=false;stars=new short[120];
			// A star's size is 3 only when random(0,5) returns 5 or more; integer division by 5
			// turns 0 to 4 into a size of 1.
			for (int s=0;s<30;s++){stars[s*4]=(short) GameEngine.random(0,128);stars[s*4+1]=(short)GameEngine.random(0,146);stars[s*4+2]=(short)GameEngine.random(0,gradientPalette.length-1);stars[s*4+3]=(short)(1+(GameEngine.random(0,5)/5)*2);}
			if (musicEnabled) {playMusic(0);}
			return;
		case 20:
		case 21:
		case 22:
		case 23:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 36:
		case 46:
		case 47:
		case 48:
			showMenu(nextScreenId);
			menu.setSize(menu.getWidth(),menuHeight);
			// Puts back the cursor that leaveScreen() stored, on the item the user came from.
			menu.setSelection(selection);
			return;
		// The cheat digits typed on screen 24 are collected from empty on each visit.
		case 24:cheatInput="";
			showMenu(nextScreenId);
			menu.setSize(menu.getWidth(),menuHeight);
			menu.setSelection(selection);
			return;
		case 39:case 49:nameEntry.reset();nameEntry.setPosition((screenWidth-nameEntry.boxWidth)/2,(screenHeight-nameEntry.boxHeight)/2);return;
		case 51:inputLocked=false;break;
		case 52:inputLocked=true;return;
		case 61:lines=Menu.wrap(strings[23],screenWidth, font);return;
		case 63:lines=Menu.wrap(strings[35],screenWidth, font);return;
		case 64:return;
		}
	}
	/**
	 * Tears down a screen or mode. The switch is shared, so applyTransition() can call it for both
	 * prevScreenId and prevMode.
	 */
	private void leaveScreen(int screenIndex) {
		switch (screenIndex) {
		case 1:
			// On first run, default records are written and read back. Otherwise the stored score
			// tables and engine records are loaded, with progress steps that feed the loading bar.
			if (variant==1) {
				storeDefaultRecords();
				loadDefaultRecords();
			}
			else {
				parseTable(1,readRecord(1));
				parseTable(2,readRecord(2));
				progress+=3;engine.loadRecord(4,false);engine.loadRecord(5,false);engine.loadRecord(6,false);
				progress+=3;engine.loadRecord(3,false);engine.loadRecord(7,false);
				progress+=4;
			}
			// Loads resources 19 (g_belka) and 24 (g_icons), which every later mode draws.
			hudBar = loadSprite(19);
			smallFont=new BitmapFont(4,-1,1);
			footerSprite = loadSprite(24);
			hudBar.setPosition(0,screenHeight - hudBar.height);
			subMenus=new Hashtable();parentMenus=new Hashtable();
			// Builds the menu tree. Each array's order is the on-screen item order, and update()
			// maps the selected index through it.
			registerSubMenu(20,new int[]{21,22,33,23,24,34});
			registerSubMenu(21,new int[]{30,31,32});
			registerSubMenu(32, new int[]{55,56,57});
			registerSubMenu(22,new int[]{28,29});
			registerSubMenu(29,new int[]{46,47,48});
			registerSubMenu(33,new int[]{35,37,36});
			registerSubMenu(23,new int[]{27,25});
			registerSubMenu(40,new int[]{41,42,43,44});
			int gap=screenHeight/20;menuTop=screenHeight/10;
			menu=new Menu(screenWidth,menuHeight,1);nameEntry=new T9TextBox(screenWidth,screenHeight/2,8,2);
			// menuHeight is set only after the menu exists, because it depends on lineHeight. The
			// menus built on the line above therefore still see its earlier value.
			menu.setSpacing(gap,2);menuHeight=2 * (screenHeight+menu.lineHeight)/3;
			// Caps the in-game menu height at two thirds of the screen plus a line.
			gameMenuHeight=Math.min(menu.getMaxWidth()+7*menu.lineHeight, 2 * (screenHeight+menu.lineHeight)/3);menu.setSize(4 * screenWidth / 5, menuHeight);
			submenu=new Menu(screenWidth,menuHeight,1);
			submenu.setSpacing(gap,2);progress+=10;
			return;
		// The language chosen on screen 2 takes effect here, before the text page that follows.
		case 2:setLanguage(menu.getSelectedKey());
			menu.setSize(4 * screenWidth / 5, menuHeight);
			return;
		case 3:return;
		case 4:
			return;
		case 5:
			unloadSprite(0);
			unloadSprite(2);
			splashSprite = null;
			logoSprite = null;
			// From the main menus on, the menu uses fixed colours in place of the picker's
			// styling.
			menu.backgroundTopColor=39679;
			menu.backgroundBottomColor=39679;
			menu.focusColor=65535;
			Menu.highlightColor=-1;
			menu.disabledColor=-1;
			return;
		case 6:return;
		case 7:
			// Stage 0 is the map campaign: on leaving it, this galaxy's best scores are stored and,
			// after a cleared level, the progress; the main table is saved if it changed.
			if (engine.levelType()==0) {engine.storeRecord(4+level,false);engine.storeRecord(3,false);progress+=10;if (scoresChanged) {saveScores(1);}}
			engine.cleanup();progress+=10;
			return;
		case 11:
			nodeMarker = null;
			unloadSprite(3);
			stars=null;progress+=10;tutorialMenu=null;
			return;
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 36:
			// Variant 2 is the back key (see update()). The cursor is then placed on the item just
			// left; any other transition starts at the top item.
			if (variant==2) {selection=indexInMenu(screenId);}else{selection=0;}return;
		// Leaving name entry stores the name, writes the default progress and best-score records,
		// loads those defaults back and resets the running total score.
		case 39:scrollIndex=11;engine.storeRecord(7,false);engine.storeRecord(3,true);engine.storeRecord(4,true);engine.storeRecord(5,true);engine.storeRecord(6,true);loadDefaultRecords();nameEntry.release();GameEngine.savedTotal=0;return;
		// scoresChanged is set by the insertion in update(). applyTransition() clears it only
		// after this handler runs.
		case 49:if (scoresChanged) {saveScores(2);}return;
		// Key 19, 21 or 53 on screen 61 leads here with variant 1 and turns music on. Key 20 gives
		// variant 2 and turns it off.
		case 61:if (variant==1){musicEnabled=true;}else{musicEnabled=false;}return;
		// Screen 62 is set by hand in update() after menu item 35 is confirmed. Leaving it with
		// variant 1 resets all records and clears the player name.
		case 62:
		if (variant==1) {
			storeDefaultRecords();
			loadDefaultRecords();
			playerName=null;
			scrollIndex=11;
		}
		return;
		case 63:
			// Key 19 leaves with variant 1 and sets GameScreen.stopRequested. The back key returns
			// to menu 20 with the cursor on item 34.
			selection=indexInMenu(34);
			if (variant==1) {GameScreen.stopRequested=true;}
			return;
		case 64:
			if (variant==1) {fxEnabled=true;}else{fxEnabled=false;}
			return;
		}
	}
	/**
	 * Handles specific from/to pairs after leaving and before entering. Every call closes any open
	 * message box first.
	 */
	private void onScreenEvent(int previousScreen,int targetScreen) {
		messageModal=false;messageOpen=false;
		switch (previousScreen) {
		case 6:
			switch (targetScreen) {
			case 3:
				break;
			case 7:
				menu.setSize(menu.getWidth(),gameMenuHeight);
				showMenu(40);
				break;
			case 11:levelUp=false;
				break;
			default:
			}
			break;
		case 7:
			switch (targetScreen)
			{case 6:Menu.highlightColor=-1;break;default:}
			break;
		case 11:
			switch (targetScreen){case 7:showMenu(40);break;default:}
			break;
		case 33:
			// Choosing item 37 calls changeScreen(6,33,1). Since the screen does not change, only
			// this handler runs: it flips musicEnabled, plays or stops song 0, and updates the
			// selected item's label.
			switch (nextScreenId)
			{case 33:if (variant==1) {playMusic((musicEnabled=!musicEnabled) ? 0:-1);menu.setItemText(new StringBuffer().append(strings[3]).append(musicEnabled ? new StringBuffer().append(": ").append(strings[16]).toString():new StringBuffer().append(": ").append(strings[17]).toString()).toString(),menu.selectedIndex);}
				else if (variant==2){fxEnabled=!fxEnabled;}
				break;default:}
			break;
		case 36:
			switch (nextScreenId)
			{case 33:if (variant==3){setLanguage(menu.getSelectedKey());}break;default:}
			break;
		case 52:
			switch (nextScreenId)
			{case 51:if (variant==2) {engine.startLevel(GameEngine.currentWorld,GameEngine.currentStage);}break;default:}
			break;
		default:
		}
	}
	/**
	 * Draws the current mode. Any exception is printed and that frame is skipped rather than
	 * passed to the caller.
	 */
	public final void paint(Graphics graphics) {
		try{
			switch (mode) {
			case 0:
				graphics.setColor(-1);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				animation.setPosition(screenWidth >>1, screenHeight >>1);
				animation.setText(progress,null);
				animation.paint(graphics);
				break;
			case 1:case 10:graphics.setColor(-1);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				break;
			case 2:
				graphics.setColor(-1);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				menu.borderColor=-16777216;
				menu.setPosition(screenWidth-menu.width >> 1, screenHeight-menu.height >> 1);
				menu.paint(graphics);
				footerSprite.setFrame(0);
				footerSprite.setPosition(0, screenHeight-footerSprite.height);
				footerSprite.paint(graphics);
				break;
			case 3:
				switch (screenId) {
				case 61:case 63:case 64:
					graphics.setColor(-1);
					graphics.fillRect(0,0,screenWidth,screenHeight);
					graphics.setColor(-16777216);
					break;
				default:
				}
				for (int index=0;index<lines.length;index++) {
					// Centres the wrapped lines around one third of the screen height.
					drawText(graphics,lines[index],centerX,screenHeight/3+(font.getHeight()+1)*(index-lines.length/2),17,1);
				}
				footerSprite.setFrame(0);footerSprite.setPosition(0, screenHeight - footerSprite.height);footerSprite.paint(graphics);
				footerSprite.setFrame(1);footerSprite.setPosition(screenWidth-footerSprite.width, screenHeight - footerSprite.height);footerSprite.paint(graphics);
				break;
			case 4:
				graphics.setColor(-1);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				logoSprite.setFrame(0);
				logoSprite.setPosition(screenWidth-logoSprite.width >>1, (screenHeight-logoSprite.height)/3);
				logoSprite.paint(graphics);
				graphics.setColor(-1);
				// Fades the logo with white blinds. 21 bands, each screenHeight/20 tall, are
				// filled to progressPercent of their height. With a height of 160, each band is 8
				// px, and at 50% the top 4 px of each is covered.
				int band=screenHeight/20;
				for (int i=0;i<21;i++) {
					graphics.fillRect(0,i*band,screenWidth,band*progressPercent/100);
				}
				break;
			case 5:
				graphics.setColor(-1);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				splashSprite.paint(graphics);
				if (blinkFlag) {
					drawText(graphics,strings[26],screenWidth/2,screenHeight-textFont.getLineHeight()-1,17,2);
				}
				return;
			case 6:
				drawBackground(graphics);
				hudBar.paint(graphics);

				if (screenId!=39&&screenId!=49) {
					menu.setPosition((screenWidth - menu.getWidth())/2,menuTop);
					menu.paint(graphics);
				}
				switch (screenId) {
				// The name-entry screens fall through on purpose, so they also draw the left
				// footer icon.
				case 39:case 49:
					nameEntry.paint(graphics);
				case 20:case 21:case 22:case 23:case 30:case 31:case 32:case 33:case 36:
					footerSprite.setPosition(0, screenHeight - footerSprite.height);
					footerSprite.setFrame(0);
					footerSprite.paint(graphics);
					break;
				default:
				}
				// The right icon shows frame 1 for a modal message and frame 2 otherwise. It is
				// hidden on the root menu and while a non-modal message is open.
				if (screenId!=20&&(messageModal||!messageOpen)) {
					footerSprite.setPosition(screenWidth-footerSprite.width, screenHeight - footerSprite.height);
					footerSprite.setFrame(messageModal ? 1:2);footerSprite.paint(graphics);
				}
				if (messageOpen) {
					int boxHeight=screenHeight/3;
					int y=screenHeight-boxHeight >>1;
					drawGradient(graphics,0,y, screenWidth, boxHeight, 39679, 65535, 10, 10,true);
					graphics.setColor(-1);
					graphics.drawRect(0,y,screenWidth-1,boxHeight-1);
					int textBlockHeight=messageLines.length * textFont.getLineHeight();
					int textY=y+(boxHeight-textBlockHeight)/2;
					for (int i = 0; i < messageLines.length; i++) {
						drawText(graphics,messageLines[i],screenWidth >>1,textY,1,2);
						textY+=textFont.getLineHeight()+2;
					}
				}
				return;
			case 7:
				engine.paint(graphics);
				switch (screenId) {
				case 52:
					menu.setPosition((screenWidth - menu.getWidth())/2, menuTop);
					menu.paint(graphics);
					footerSprite.setPosition(0, screenHeight - footerSprite.height);
					footerSprite.setFrame(0);
					footerSprite.paint(graphics);
					return;
				case 51:
					footerSprite.setPosition(0, screenHeight - footerSprite.height);
					// In phases 4, 5, 6 and 9, or during the tutorial, frame 0 is shown instead of
					// the pause icon, matching the phases where update() ignores key 19.
					switch (engine.getPhase()) {
					case 4:case 5:case 6:case 9:
						footerSprite.setFrame(0);
						break;
					default:
						if (engine.isTutorialActive()) {
							footerSprite.setFrame(0);
							}else{
							footerSprite.setFrame(3);
							}
					}
					footerSprite.paint(graphics);
					break;
				default:
				}
				break;
			case 8:
				graphics.setColor(-1);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				graphics.setColor(-16777216);
				drawText(graphics,strings[98],centerX,screenHeight/3,17,1);
				footerSprite.setFrame(0);
				footerSprite.setPosition(1, screenHeight - footerSprite.height - 1);
				footerSprite.paint(graphics);
				break;
			case 11:
				// Moves the origin by the flight offset and the camera, both converted from 1/16
				// pixels, so nodes can be drawn in map coordinates. The two translate calls after
				// the node loop undo this.
				drawGradient(graphics, 0, 0, screenWidth, screenHeight, 128, 0, 50, 50, true);
				for (int s=0;s<30;s++) {
					graphics.setColor(gradientPalette[stars[s*4+2]]);
					if (stars[s*4+3]==3) {
						graphics.drawLine(stars[s * 4] - stars[s * 4 + 3] / 2,stars[s * 4 + 1], stars[s * 4] + stars[s * 4 + 3] / 2,stars[s * 4 + 1]);
						graphics.drawLine(stars[s * 4],stars[s * 4 + 1] - stars[s * 4 + 3] / 2, stars[s * 4],stars[s * 4 + 1] + stars[s * 4 + 3] / 2);
					}else{
						graphics.drawLine(stars[s * 4],stars[s * 4 + 1], stars[s * 4],stars[s * 4 + 1]);
					}
				}
				graphics.translate(-(offsetX >>4), -(offsetY >>4));
				graphics.translate(-(panX >>4), -(panY >>4));
				graphics.setColor(-1);
				graphics.setStrokeStyle(Graphics.DOTTED);
				for (int link=0;link<links.length/2;link++) {
					// Each map coordinate goes through (v << 2) / zoom >> 4. At zoom 4 a node at
					// 1104 (69 px) is drawn at 69; at zoom 32 it is drawn at 8.
					graphics.drawLine((nodes[3*links[link*2]] << 2)/zoom >>4,(nodes[3*links[link*2]+1] << 2)/zoom >>4,  (nodes[3*links[link*2+1]] << 2)/zoom >>4,(nodes[3*links[link*2+1]+1] << 2)/zoom >>4);
				}
				graphics.setStrokeStyle(Graphics.SOLID);
				// Planet size in 1/16 pixels at the current zoom. At zoom 4 it is width*16, which
				// is full size.
				int markerSize=(planetSprite.width << 6)/zoom;
				for (int i = 0; i < nodes.length / 3; i++) {
					// When the map is idle, sprites are drawn with frame 4*type plus the galaxy
					// for unlocked nodes, plus 3 for locked ones, and 12 plus the galaxy for the
					// selected node on its blink phase. While animating, plain coloured dots are
					// drawn instead.
					if (!settled&&!zooming&&!panning&&!launching) {
						if (unlocked[i]) {
							if (selectedNode==i&&blinkPhase) {
								planetSprite.setFrame(12+level);
							}else{
								planetSprite.setFrame(4*nodes[i*3+2]+level);
							}
						}else{
							planetSprite.setFrame(4*nodes[i*3+2]+3);
						}
						planetSprite.setPosition(((nodes[i*3]-markerSize/2) << 2)/zoom >>4, ((nodes[i*3+1]-markerSize/2) << 2)/zoom >>4);
						if (selectedNode==i) {
							nodeMarker.setPosition(planetSprite.x +(planetSprite.width-nodeMarker.width)/2, planetSprite.y+(planetSprite.height-nodeMarker.height)/2);
							nodeMarker.setFrame((nodeMarker.getFrame()+1)%nodeMarker.sequence.length);
							nodeMarker.paint(graphics);
						}
						planetSprite.paint(graphics);
					}else{
						if (unlocked[i]) {
							graphics.setColor(colorPalette[level]);
						}else{
							graphics.setColor(-8355712);
						}
						// Draws a plus sign when markerSize is 3, and otherwise a filled circle of
						// markerSize>>4 pixels.
						if (markerSize==3) {
							graphics.drawLine(((nodes[i * 3] - markerSize / 2) << 2) / zoom >>4,(nodes[i * 3 + 1] << 2) / zoom >>4,((nodes[i * 3] + markerSize / 2) << 2) / zoom >>4,(nodes[i * 3 + 1] << 2) / zoom>>4);
							graphics.drawLine((nodes[i * 3] << 2) / zoom >>4,((nodes[i * 3 + 1] - markerSize / 2) << 2) / zoom >>4,(nodes[i * 3] << 2) / zoom >>4,((nodes[i * 3 + 1] + markerSize / 2) << 2) / zoom >>4);
						}else{
							graphics.fillArc(((nodes[i * 3] - markerSize / 2) << 2) / zoom >>4,((nodes[i * 3 + 1] - markerSize / 2) << 2) / zoom >>4,markerSize >>4,markerSize >>4,0,360);
						}
					}
				}
				graphics.translate(panX >>4, panY >>4);
				graphics.translate(offsetX >>4, offsetY >>4);
				if (!settled&&!zooming&&!panning&&!launching) {
					// Four lines point from the screen edges at the selected planet, leaving a gap
					// around (screenWidth/2, 73). They are shifted by targetX-panX so they slide
					// with the camera.
					levelUp=false;graphics.translate((targetX-panX) >>4,(targetY-panY) >>4);graphics.setColor(-16711681);
					int dx=(targetX-panX) >>4;int dy=(targetY-panY) >>4;
					graphics.drawLine(screenWidth/2,-dy,screenWidth/2,36);
					graphics.drawLine(-dx,73,screenWidth/4,73);
					graphics.drawLine(screenWidth/2,109,screenWidth/2,146-dy);
					graphics.drawLine(3*screenWidth/4,73,screenWidth-dx,73);
					graphics.translate(-((targetX-panX) >>4),-((targetY-panY) >>4));
					smallFont.drawString(graphics,planetNames[selectedNode],screenWidth / 2, 10, 17);
					// Only nodes already cleared show the blinking strings[53] label. It stays on
					// until the counter passes 10 and off until it passes 5.
					if ((1 << selectedNode&unlockMasks[level])>0) {
						if (blinkOn) {
							smallFont.drawString(graphics,strings[53],centerX, 146-smallFont.getLineHeight()>>1, 17);
						}
						if (blinkTimerCount>10&&blinkOn) {
							blinkOn=!blinkOn;
							blinkTimerCount=0;
						}else if (blinkTimerCount>5&&!blinkOn){
							blinkOn=!blinkOn;
							blinkTimerCount=0;
						}
						blinkTimerCount++;
					}
					if (tutorialActive) {
						tutorialMenu.paint(graphics);
					}
				}

				// While flying to a new galaxy after a level-up, strings[128] blinks, toggling
				// once the counter passes 8.
				if (levelUp&&(panning||launching)) {
					if (blinkOn) {
						smallFont.drawString(graphics,strings[128],screenWidth >>1, screenHeight/3, 17);
					}
					if (blinkTimerCount>8) {
						blinkOn=!blinkOn;
						blinkTimerCount=0;
					}
						blinkTimerCount++;
				}
				hudBar.paint(graphics);
				footerSprite.setFrame(0);footerSprite.setPosition(0, screenHeight - footerSprite.height);footerSprite.paint(graphics);
				footerSprite.setFrame(2);footerSprite.setPosition(screenWidth-footerSprite.width, screenHeight - footerSprite.height);footerSprite.paint(graphics);
				break;
			default:
				return;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Stores the key for update(). During play, the key goes to the engine at once unless the
	 * pause menu has locked input. On name entry, keys 19 and 21 are kept back for update() to
	 * confirm with.
	 */
	public final void keyPressed(int keyCode) {
		lastKey=keyCode;
		if (mode==7&&!inputLocked) {
			engine.keyPressed(keyCode);
			return;
		}
		if (mode==6&&(screenId==39||screenId==49)) {
			switch (keyCode) {
			case 19:case 21:
				return;
			default:
				nameEntry.keyPressed(keyCode);
				break;
			}
		}
	}
	public final void keyReleased(int keyCode) {
		if (mode==7) {
			engine.keyReleased(keyCode);
		}
		if (mode==6&&(screenId==39||screenId==49)) {
			nameEntry.keyReleased(keyCode);
		}
		// Everywhere except the pause menu, a key released before the next update() is dropped. On
		// screen 52 it stays until update() clears it.
		if (screenId!=52) {
			lastKey=998877;
		}
	}
    /**
     * Paints the menu backdrop: a fan of circles centred on the bottom middle, then the particles
     * moving outward. It needs planetSprite and particles to exist already.
     */
    public static void drawBackground(Graphics g) {
    	g.setColor(4762);
    	g.fillRect(0, 0, screenWidth, screenHeight);
    	int centerX=screenWidth/2;
    	int baseY=screenHeight;
    	int bandHeight=2* screenHeight/3;
    	int rings=screenWidth/8;
    	int colorStart=65535;
    	int colorEnd=4762;
    	// Draws the largest circle first so smaller ones cover it. Ring i gets colorStart +
    	// i*(colorEnd-colorStart)/rings; the <<10 on both sides cancels out. With a width of 128
    	// and a height of 160 there are 16 rings, from a radius of 106 down to 12.
    	for (int i=rings;i>0;i--){
    		int r = (colorStart >> 16) & 0xFF;
    		int gg = (colorStart >> 8) & 0xFF;
    		int b = colorStart & 0xFF;
    		int r2 = (colorEnd >> 16) & 0xFF;
    		int g2 = (colorEnd >> 8) & 0xFF;
    		int b2 = colorEnd & 0xFF;
    		int rr = r + (i * (r2 - r) << 10) / (rings << 10);
    		int rg = gg + (i * (g2 - gg) << 10) / (rings << 10);
    		int rb = b + (i * (b2 - b) << 10) / (rings << 10);
    		int radius=(bandHeight * (i + 1))/(rings + 1);
    		g.setColor(rr, rg, rb);
    		g.fillArc(centerX-radius,baseY-radius,radius*2,radius*2,0,360);
    	}
    	for (int i=0;i<particles.length/5;i++) {
    		// Places each particle at centre + offset*scale/100, shifted back by particleShift.
    		// The scale grows by the speed each frame, so particles drift outward from the centre.
    		planetSprite.setPosition((screenWidth-planetSprite.width)/2 +  (( particles[i*5]*particles[i*5+4]/100) >> particleShift), (screenHeight-planetSprite.height)/2 + (( particles[i*5+1]*particles[i*5+4]/100) >> particleShift));
    		planetSprite.setFrame(particles[i*5+2]);planetSprite.paint(g);
    		particles[i*5+4]+=particles[i*5+3];
    		// Once past 110% a particle is off screen, and it is put back on an edge chosen by i%4
    		// with a small scale.
    		if (particles[i*5+4]>110) {
    			switch(i%4) {
    			case 0:particles[i*5]=(GameEngine.random(0,screenWidth)-screenWidth/2)<< particleShift;particles[i*5+1]=(-screenHeight/2) << particleShift;break;
    			case 1:particles[i*5]=(GameEngine.random(0,screenWidth)-screenWidth/2)<< particleShift;particles[i*5+1]=(screenHeight/2) << particleShift;break;
    			case 2:particles[i*5]=(-screenWidth/2) << particleShift;particles[i*5+1]=(GameEngine.random(0,screenHeight)-screenHeight/2) << particleShift;break;
    			case 3:particles[i*5]=(screenWidth/2) << particleShift;particles[i*5+1]=(GameEngine.random(0,screenHeight)-screenHeight/2) << particleShift;break;
    			}
    			particles[i*5+2]=GameEngine.random(0,3)<<2;
    			particles[i*5+3]=GameEngine.random(2,5);particles[i*5+4]=screenWidth/8;
    		}
    	}
    }
	/**
	 * Fills steps bands, each height/divisions tall, stepping the colour from c1 by i/divisions of
	 * the way to c2. Positions are kept in 1/1024 pixels so band edges do not drift, and each band
	 * is one pixel taller to hide gaps. Example: on the map, 128 to 0 over 50 steps gives a last
	 * blue of 3.
	 */
	public static void drawGradient(final Graphics g, final int x, int y, final int width, int height, final int c1, final int c2, final int divisions, int steps, final boolean vertical) {
		final int red1 = c1 >> 16 & 255;final int green1 = c1 >> 8 & 255;final int blue1 = c1 & 255;
		final int red2 = c2 >> 16 & 255;final int green2 = c2 >> 8 & 255;final int blue2 = c2 & 255;
		final int gridAndFactor = divisions << 10;y <<= 10;height = (height << 10) / divisions;
		for (int i = 0; i < steps; i++) {
			g.setColor(red1 + ((i * (red2 - red1)) << 10) / gridAndFactor, green1 + ((i * (green2 - green1)) << 10) / gridAndFactor, blue1 + ((i * (blue2 - blue1)) << 10) / gridAndFactor);
			g.fillRect(x, y >> 10, width, (height >> 10) + 1);y += height;
		}
	}
	/**
	 * fontStyle 2 uses the bitmap textFont and 1 uses the system font one pixel lower. Any other
	 * style draws nothing.
	 */
	public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int fontStyle) {
		if (fontStyle==2) {
			textFont.drawString(graphics, text, x, y, anchor);
		}else if(fontStyle==1){
			graphics.setFont(font);
			graphics.drawString(text,x,y+1,anchor);
			}
	}
	/**
	 * The resource holds an int count followed by that many modified-UTF-8 strings, the format
	 * DataInputStream.readUTF reads. A missing resource fails at readInt, and loadStrings()
	 * catches that.
	 */
	private static String[] loadStringArray(String resourcePath) throws IOException {
		DataInputStream input = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
		int length = input.readInt();
		String[] strings = new String[length];
		for (int i = 0; i < length; i++)
			strings[i] = input.readUTF();
		input.close();
		return strings;
	}
	/**
	 * Marks a resource for preloadResources() only when the index maps to a valid resource.
	 */
	public static void queueResource(boolean[] flags, int index) {
		if (index < resourceIndexes.length && resourceIndexes[index] != -1 && resourceIndexes[index]<resourceNames.length) {
			flags[resourceIndexes[index]] = true;
		}
	}
	/**
	 * progress is handled at 10000 times scale so fractional steps add up. All resources together
	 * add 400000, that is 40 points. With 75 names, each step is 5333, giving 39 points in all.
	 * flags needs an entry for every resource name.
	 */
	public static void preloadResources(int group,boolean[] flags) {
		int stepSize;int i=progress*10000;
				if (7<groupSizes.length) {
					int total=0;for (int step=0;step<=7;step++) {total+=groupSizes[step];}stepSize=400000/groupSizes[7];
					for (int j=total;j<total+groupSizes[7];j++) {
					if(flags[j-total])
						ResourceStore.preload(resourceNames[j]);
					i+=stepSize;progress=i/10000;}
					return;
				}
			stepSize=400000/resourceNames.length;
		for (int j=0;j<resourceNames.length;j++) {
			if(flags[j])
				ResourceStore.preload(resourceNames[j]);
			i+=stepSize;progress=i/10000;}
	}
	public static void playMusic(int index) {
		// Always releases the current player first, so at most one song plays.
		try{try{if (midiPlayer!=null) {midiPlayer.stop();midiPlayer.deallocate();midiPlayer.close();midiPlayer=null;}}catch(Exception p){p.printStackTrace();}
		// -1 means silence. Any other index is kept in songIndex even when music is off, so later
		// calls can resume it.
		if (index==-1) {
			songIndex=-1;
		}else {
			Thread.sleep(50);
			songIndex=index;
			if (musicEnabled) {
				try {
					InputStream filestream=midiFiles.getClass().getResourceAsStream("/"+midiFiles[index]);
					midiPlayer=Manager.createPlayer(filestream,"audio/midi");
					midiPlayer.realize();midiPlayer.prefetch();
					// A loop count of -1 repeats the song without end.
					midiPlayer.setLoopCount(-1);
					VolumeControl volumeControl = (VolumeControl)midiPlayer.getControl("VolumeControl");
					volumeControl.setLevel(volume);
					midiPlayer.start();
				} catch (MediaException e) {
					e.printStackTrace();
				} catch (Exception p) {
					p.printStackTrace();
				}
			}
		}
		// Clears songEnded so update() does not restart the song again on the next tick.
		songEnded=false;}catch(InterruptedException i){i.printStackTrace();}catch(Exception a){a.printStackTrace();}}
	/**
	 * STOPPED is ignored. A device change makes update() pause into mode 8, and END_OF_MEDIA makes
	 * it replay songIndex.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event==STOPPED) {
		}else
			try{if(event==DEVICE_UNAVAILABLE)deviceChanged=true;
				if(event==DEVICE_AVAILABLE)deviceChanged=true;
				if(event==END_OF_MEDIA)songEnded=true;
			}catch(Exception a){a.printStackTrace();}
	}
	/**
	 * Reads the strings for languageId from "/strings_<code>.mas". It puts the version into string
	 * 46 and refreshes the loading animation's label.
	 */
	private void loadStrings() {
		try {
			strings = loadStringArray(new StringBuffer().append("/strings_").append((String) langCodes.get(new Integer(languageId))).append(".mas").toString());
			String str = strings[46];
			final String tag="[Ver]";
			final int tagIndex = str.indexOf(tag);
			final StringBuffer buffer = new StringBuffer(str);
			if (tagIndex != -1) {
				buffer.delete(tagIndex, tagIndex + tag.length());
				buffer.insert(tagIndex, Main.version);
			}
			strings[46] = buffer.toString();
			if (animation!=null){animation.setText(0, strings[19]);}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Bit 1 saves scoresMain to record 1, and bit 2 saves the three other tables together to
	 * record 2.
	 */
	private void saveScores(int tables) {
		if ((tables&1)!=0) {saveRecord(joinTable(1),1);}
		
		if ((tables&2)!=0) {saveRecord(joinTable(2),2);}
	}
	/**
	 * Slot 0 holds the language id as decimal text. A missing or unreadable value gives 0.
	 */
	private static int loadLanguage(int slot) {
		String data;
		if((data=readRecord(0))==null){return 0;}
		else try {
			return Integer.parseInt(data);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 0;
		}
	}
	/**
	 * Writes slot index into the store "ds". Record ids start at 1, so slot index lives at id
	 * index+1.
	 */
	public static void saveRecord(String data,int index) {
		RecordStore recordStore = null;
		try {
			int count;
			recordStore=RecordStore.openRecordStore("ds",true);count=recordStore.getNumRecords();
			byte[] bytes=data.getBytes();
			// A missing slot is appended. The new record gets id count+1, which matches index+1 only
			// when slots are filled in order.
			if (index+1>count) {
				recordStore.addRecord(bytes,0,bytes.length);
			}else{
				recordStore.setRecord(index+1,bytes,0,bytes.length);
			}recordStore.closeRecordStore();
		}catch (RecordStoreException recordStoreException) {
			if (recordStore != null)
				try {
					recordStore.closeRecordStore();
				}catch (RecordStoreException recordStoreException2) {
					recordStoreException2.printStackTrace();
				}
		}
	}
	/**
	 * Returns the slot's text, or null when the store has fewer than index+1 records. The store is
	 * created if it does not exist.
	 */
	public static String readRecord(int index) {
		String data=null;
		try {
			RecordStore recordStore;
			byte[] record;
			if (index+1<=(recordStore=RecordStore.openRecordStore("ds",true)).getNumRecords() && (record=recordStore.getRecord(index+1)) != null)
				data=new String(record);
			recordStore.closeRecordStore();
		}
		catch (RecordStoreException recordStoreException) {recordStoreException.printStackTrace();}return data;
	}
	/**
	 * Slot 0 is written by saveLanguage(), so it first exists after the first-run defaults or
	 * after a language change.
	 */
	private static boolean isFirstRun() { return readRecord(0)==null;}
	/**
	 * Switches the map to galaxy level and works out which nodes can be selected. Node 0 is always
	 * open, and a link's child opens when its parent's bit is set. For galaxy 0 with mask 1, the
	 * links 0→1 and 0→2 open nodes 1 and 2. zoom restarts at 32.
	 */
	private void loadLevel() {
		switch (level)
		{case 0:nodes=nodeTableA;links=linkTableA;planetNames=planetNamesA;
			break;
		case 1:nodes=nodeTableB;links=linkTableB;planetNames=planetNamesB;
			break;
		case 2:nodes=nodeTableC;links=linkTableC;planetNames=planetNamesC;
			break;default:}
		// A level outside 0 to 2 keeps the previous tables.
		if (links!=null){unlocked=new boolean[nodes.length/3];unlocked[0]=true;
			for (int i = 0; i < links.length/2; i++)
				if ((unlockMasks[level]&(1<<links[i*2]))>0){	
					unlocked[links[i*2+1]]=true;}
		}zoom=32;
	}
	/**
	 * Places 12 particles, three per screen edge by i%4. The starting scales are spread between
	 * screenWidth/8 and screenWidth/2 percent, so they do not all start together.
	 */
	private static void initParticles() {
		particles=new int[60];
		for (int i = 0; i < particles.length/5; i++) {
			switch (i%4) {
			case 0:particles[i*5]=(GameEngine.random(0,screenWidth)-screenWidth/2) << particleShift;particles[i*5+1]=(-screenHeight/2) << particleShift;break;
			case 1:particles[i*5]=(GameEngine.random(0,screenWidth)-screenWidth/2) << particleShift;particles[i*5+1]=(screenHeight/2) << particleShift;break;
			case 2:particles[i*5]=(-screenWidth/2) << particleShift;particles[i*5+1]=(GameEngine.random(0,screenHeight)-screenHeight/2) << particleShift;break;
			case 3:particles[i*5]=(screenWidth/2) << particleShift;particles[i*5+1]=(GameEngine.random(0,screenHeight)-screenHeight/2) << particleShift;break;
			}
		particles[i*5+2]=GameEngine.random(0,3)<<2;
		particles[i*5+3]=GameEngine.random(2,5);particles[i*5+4]=GameEngine.random(screenWidth/8,screenWidth/2);
		}
	}
	/**
	 * One game tick. It runs the discrete per-mode logic first, then menu scrolling unless a
	 * transition happened this tick, then the music flags, and finally clears lastKey. Keys 19, 21
	 * and the '5' key (53) select, and 20 goes back.
	 */
	public final void update(){isTransition=false;
		modeSwitch:
		switch (mode) {
		// On first run the language picker comes first. Otherwise the stored language is loaded
		// and text page 61 is shown with variant 2.
		case 1:if (isFirstRun()){changeScreen(2,0,1,true);}else{languageId=loadLanguage(0);changeScreen(3,61,2,true);}break;
		case 2:switch (lastKey) {case 19:case 21:case 53:changeScreen(3,61,1,true);break;default:}
			break;
		case 3:
			switch (screenId) {
			// Choosing 61 with select or back decides whether music is on, through the variant
			// that leaveScreen(61) reads.
			case 61:switch (lastKey) {
				case 19:case 21:case 53:changeScreen(4,0,1,true);break;
				case 20:changeScreen(4,0,2,true);break;default:}
			break;
			case 63:
				switch (lastKey) {
				// Key 19 goes to mode 9 with variant 1, and leaveScreen(63) then requests the
				// stop.
				case 19:changeScreen(9,0,1,false);break;
				case 20:changeScreen(6,20,2,false);break;
				default:
				}break;
			default:
			}
			break;
		case 4:
			// Holds the logo for 3 s, then fades it over 1 s before the splash. Example: 500 ms
			// into the fade, progressPercent is 50.
			if (progressStarted) {
				if (System.currentTimeMillis()-screenTimer>1000) {
					changeScreen(5,0,1,false);
				}else{
					progressPercent = (int)((System.currentTimeMillis() - screenTimer) * 100L) / 1000;
				}
			}else if (System.currentTimeMillis()- startTime>3000) {
				screenTimer = System.currentTimeMillis();
				progressStarted = true;
			}
			break;
		case 5:if (lastKey != 998877) {changeScreen(6,20,1,true);}break;
		case 6:
			// On screen 24 each key appends a digit: '6', '7' and '8' as themselves and any other
			// key as '0'. Once "8776" appears, every node of the three galaxies is marked cleared
			// and progress is saved.
			if (screenId==24 && lastKey != 998877) {
				switch(lastKey) {
				case 54:cheatInput=new StringBuffer().append(cheatInput).append("6").toString();break;
				case 55:cheatInput=new StringBuffer().append(cheatInput).append("7").toString();break;
				case 56:cheatInput=new StringBuffer().append(cheatInput).append("8").toString();break;
				default:cheatInput=new StringBuffer().append(cheatInput).append("0").toString();break;
				}
				if (cheatInput.indexOf("8776")>=0) {
						unlockMasks[0]=1023;unlockMasks[1]=2047;unlockMasks[2]=511;
						engine.levelComplete=true;engine.storeRecord(3,false);changeScreen(6,20,0,false); 	
				}
			}
			
			switch (lastKey) {
			case 19:case 21:case 53:
				// Only enabled items act. For a menu, the target is the child at the selected
				// index; leaf screens such as 39, 36 and 49 get -1 and are handled below.
				if (menu.enabled[menu.selectedIndex]) {
					int menuId = screenId;
					int selectedIndex = menu.selectedIndex;
					int[] ids;
					int targetMenuId = (ids = (int[]) subMenus.get(new Integer(menuId))) == null ? -1:ids[selectedIndex];
					if (targetMenuId != -1) {
						switch (targetMenuId) {
						// The music item goes back to menu 33 itself, where onScreenEvent() does
						// the toggle.
						case 37:
							changeScreen(6,33,1,false);
							break;
						case 21:
							if (messageOpen) {
								changeScreen(6,39,1,false);
							}else{
								changeScreen(6,targetMenuId,1,false);
							}
							break;
						// When a name exists, the first press shows strings[36] as a modal message
						// and the second press opens name entry. Leaving name entry writes the
						// default records.
						case 30:
							if (!messageOpen) {
							if (playerName!=null&&!playerName.equals("")) {
								messageLines=Menu.wrapLines(strings[36],screenWidth, textFont);
								messageOpen=true;messageModal=true;
							}else{
								changeScreen(6,39,1,false);
							}}else{
								changeScreen(6,39,1,false);}break;
						case 31:
							// The map is entered with variant 2, so enterScreen(11) reloads record
							// 3.
							tutorialActive=false;
							changeScreen(11,0,2,true);break;
						case 34:
							changeScreen(3,63,1,false);break;
						case 35:
							// The first press shows the message; the second sets screen 62 by
							// hand, so that leaveScreen(62) resets the saved data on the way back
							// to menu 33.
							if (!messageOpen) {
							messageLines=Menu.wrapLines(strings[36],screenWidth, textFont);
							messageOpen=true;messageModal=true;
							}else{
							mode=3;screenId=62;changeScreen(6,33,1,false);
							}break;
						case 55:case 56:case 57:
							// The three items become level types 3, 4 and 5 through the variant.
							changeScreen(7,51,3+menu.selectedIndex, true);break;
						default:
							changeScreen(6,targetMenuId,1, false);
						}
					}else {
						switch (screenId) {
						case 39:
							// Key 53 is left to the text box, so only 19 or 21 confirm. An empty
							// name shows a non-modal message; otherwise the tutorial game starts
							// with variant 2.
							if (lastKey != 53) {
								playerName=nameEntry.text.toString();
								if (playerName.length()<1){messageLines=Menu.wrapLines(strings[123],screenWidth, textFont);messageOpen=true;messageModal=false;}
								else {changeScreen(7,51,2,true);}
							}break;
						case 36:
							changeScreen(6,33,3,false);
							break;
						case 49:
							if (lastKey != 53) {
								String playerNameCopy=nameEntry.text.toString();String[] scores=null;
								switch (engine.levelType()) {
								case 3:scores=scoresA;break;
								case 4:scores=scoresB;break;
								default:scores=scoresC;
								}
								// Inserts the new score in descending order. Example: scores 500,
								// 400, 300, 200, 100 and a new 250. The scan stops at pair 2
								// (300), so it inserts at pair 3; pair 3 moves down to 4 and 100
								// drops out.
								int startIndex=scores.length/2-1;
								int endIndex=scores.length/2-1;
								while ((startIndex>=0) && (GameEngine.bonusScore>Integer.valueOf(scores[startIndex*2+1]).intValue())) {startIndex--;}startIndex++;
								while (startIndex<endIndex&&endIndex>0) {
									scores[endIndex*2]=scores[(endIndex-1)*2];scores[endIndex*2+1]=scores[(endIndex-1)*2+1];endIndex--;
								}
								scores[startIndex*2]=playerNameCopy;scores[startIndex*2+1]=String.valueOf(GameEngine.bonusScore);
								scoresChanged=true;changeScreen(6,21,1,false);
							}break;
						default:	
						}
					}
				} break;
			// Back closes an open message first. Otherwise it returns to the parent menu with
			// variant 2; the root has no parent and stays.
			case 20:if (messageOpen) {messageOpen=false;messageModal=false;}else{int parentId;if ((parentId=parentOf(screenId)) != -1) {changeScreen(6,parentId,2,false);}}
				break;
			default:} break;
		case 7:switch (screenId) {
			case 51:if (!engine.checkCompletion()) {switch (lastKey) {
						case 19:switch (engine.getPhase()){
								// Pausing is refused in engine phases 4, 5, 6, 8 and 9 and during
								// the tutorial.
								case 4:case 5:case 6:case 8:case 9:break;default:if (engine.isTutorialActive()){break;}changeScreen(7,52,1,false);engine.animateAll();}break;default:}}else{
					if (engine.levelType()==0) {
						int score=engine.player.score;
						// Compares with the stored best for this node. Example: best 120 and new
						// 150 store 150 and add 30 to savedTotal.
						int bestScore=parseNthInt(scoreRecords[level]," ",selectedNode);
						if (score>bestScore) {
							updateScoreText(score,level,selectedNode);GameEngine.savedTotal+=score-bestScore;
							// The total enters scoresMain only once every node of galaxy 2 is
							// cleared.
							if (unlockMasks[2]==1023) {
								int startIndex=scoresMain.length/2-1;int ownIndex=-1;
								if (GameEngine.savedTotal>Integer.valueOf(scoresMain[startIndex*2+1]).intValue()) {
									while ((startIndex>=0)&&(GameEngine.savedTotal>Integer.valueOf(scoresMain[startIndex*2+1]).intValue())) {
										// If the player's own name is among the beaten entries,
										// ownIndex points at it. Shifting then stops there and
										// overwrites the old entry instead of dropping the last
										// one.
										if (scoresMain[startIndex*2].equals(playerName))ownIndex=startIndex;startIndex--;}startIndex++;if (ownIndex<0) {ownIndex=scoresMain.length/2-1;}
									while (startIndex<ownIndex&&ownIndex>0) {
										scoresMain[ownIndex*2]=scoresMain[(ownIndex-1)*2];scoresMain[ownIndex*2+1]=scoresMain[(ownIndex-1)*2+1];ownIndex--;}
									scoresMain[startIndex*2]=playerName;scoresMain[startIndex*2+1]=String.valueOf(GameEngine.savedTotal);scoresChanged=true;
								}
							}
						}
						// A new best or a won game shows the score screen; otherwise play returns
						// to the map.
						if (!engine.hasWon()&&!scoresChanged) {
							changeScreen(11,0,1,true);
						}else{
							changeScreen(6,28,1,true);
						}
					}else{String[] highScores=null;
						switch (engine.levelType()) {
						case 3:highScores=scoresA;
							break;
						case 4:highScores=scoresB;
							break;
						case 5:highScores=scoresC;
							break;
						default:changeScreen(11,0,1,true);break modeSwitch;
						}
						// A score above the table's last entry opens name entry 49. Level types
						// other than 3 to 5 go back to the map through the labelled break.
						if(engine.player.score>Integer.valueOf(highScores[highScores.length-1]).intValue()){
							changeScreen(6,49,1,true);}else{
								changeScreen(6,21,1,true);
						}
					}
				}break;
			case 52:
				switch (lastKey) {
				case 19:case 21:case 53:
					// Items: 0 resumes, 1 restarts through variant 2, 2 toggles music and resumes
					// the paused song, and 3 returns to the main menu.
					switch (menu.selectedIndex) {
					case 0:changeScreen(7,51,1,false);GameEngine.skipNextKey=true;break;
					case 1:changeScreen(7,51,2,false);GameEngine.skipNextKey=true;break;
					case 2:playMusic((musicEnabled=!musicEnabled) ? pausedSongIndex :-1);menu.setItemText(menuText(37),menu.selectedIndex);break;
					case 3:changeScreen(6,20,1,true);break;
					default:
					}break;
				default:
			}break;
		default:}break;
		case 8:switch (lastKey) {case 19:{
				// Restores the saved mode and screen directly. No leave or enter handler runs, and
				// isTransition is set by hand.
				try {Thread.sleep(50);} catch (InterruptedException e) {e.printStackTrace();}mode=pausedMode;screenId=pausedScreenId;songIndex=pausedSongIndex;
				if (musicEnabled) {playMusic(songIndex);}isTransition=true;}break;default:}break;
		// The game loop counts tickCount up; mode 10 waits until it is positive.
		case 10:if (tickCount>0) {if (isFirstRun()){changeScreen(1,0,1,false);}else{changeScreen(1,0,2,false);}}break;
		case 11:
			if (!settled&&!zooming&&!panning&&!launching) {
				switch (lastKey) {
				case 15:case 50:
					if (tutorialActive) {
						tutorialMenu.handleKey(15);
					}else{
						// Moves to the previous galaxy by zooming out.
						if (level>0) {zooming=true;targetLevel=level-1;}	
					}break;
				case 17:case 56:
					if (tutorialActive) {
						tutorialMenu.handleKey(17);
						if (tutorialMenu.finished) {
							tutorialActive=false;
						}
					}else{
						// The next galaxy opens only when the current one is fully cleared: 2047
						// for galaxy 1 and 1023 otherwise.
						if (level<2&&(unlockMasks[level]==(level==1 ? 2047:1023))) {zooming=true;targetLevel=level+1;}
					}
					break;
				case 16:case 54:
					if (unlockMasks[level]>0) {
						int index=selectedNode;
						// Steps to the next unlocked node, wrapping around. Node 0 is always
						// unlocked, so the loop ends.
						do{index=(index+1)%(nodes.length/3);
							}while (!unlocked[index]);selectedNode=index;blinkOn=true;blinkTimerCount=0;
					}else{break modeSwitch;}break;
				case 18:case 52:
					if (unlockMasks[level]>0) {
						int index=selectedNode;
						// Adding the node count keeps the modulus non-negative. Example: with 10
						// nodes, index 0 steps back to 9.
						do{index=(nodes.length/3+index-1)%(nodes.length/3);
							}while (!unlocked[index]);selectedNode=index;blinkOn=true;blinkTimerCount=0;
					}else{break modeSwitch;}break;
				case 19:case 21:case 53:
					if (tutorialActive) {
						tutorialActive=false;
					}else{
						changeScreen(7,51,1,true); 	
						// Clearing lastKey here skips the blink reset below.
						lastKey=998877;	
					}
					break;
				case 20:case 31:
					changeScreen(6,21,1,true);
					break;
				default:
				}if (lastKey!=998877) {blinkTimerCount=0;blinkOn=true;}
				// The selected planet's sprite toggles every four ticks.
				if (blinkCounter>3) {blinkPhase=!blinkPhase;blinkCounter=0;}blinkCounter++;
			}
			// Each star steps one shade along gradientPalette per tick. After the last shade it
			// moves to a new random spot.
			for (int i=0;i<30;i++){
				stars[i*4+2]++;
				if (stars[i*4+2]>=gradientPalette.length){
					stars[i*4]=(short)(GameEngine.random(0,screenWidth));
					stars[i*4+1]=(short)GameEngine.random(0,9 * screenHeight / 10);
					stars[i*4+2]=0;stars[i*4+3]=(short)(1+(GameEngine.random(0,5)/5)*2);}
			}
			// 1168 is the map's vertical centre (73 px) in 1/16 pixel units
			if (settled||zooming) {
				// Settling zooms in one step per tick. Once zoom has fallen to 5 it snaps to 4
				// (full scale) and the map becomes idle.
				if (settled) {
					if (zoom > 5){zoom--;}else{settled = false;panning = false;offsetX=0;offsetY=0;zoom = 4;}
				}
				if (zooming) {
					if (zoom < 32) {
						zoom += 1;
						// Halfway through zooming out, the flight starts. The velocity is two
						// thirds of the screen in 1/16 pixels, negated when moving to a higher
						// galaxy.
						if (!launching && zoom > 16) {
							offsetX=0;offsetY=0;
							velocityX = (2 * screenWidth / 3) << 4;velocityY = (2 * screenHeight / 3) << 4;
							if (targetLevel > level) {velocityX = -velocityX;velocityY = -velocityY;
							}launching = true;}
					}else {zooming = false;}
				}
				// Keeps the selected node centred while the scale changes.
				targetX = panX = -(((screenWidth / 2) << 4) - ((nodes[3 * selectedNode] << 2) / zoom));
				targetY = panY = -(1168 - ((nodes[3 * selectedNode + 1] << 2) / zoom));
			}
			if (panning||launching) {
				// Shifts bind weaker than addition, so offset eases by one eighth of (velocity +
				// offset) toward -velocity each tick.
				offsetX-=velocityX+offsetX>>3;offsetY-=velocityY+offsetY>>3;
				// Within 16 px of the end of the flight, the next galaxy is loaded. The offset is
				// negated so the new map comes in from the opposite side and eases back to 0.
				if (launching && Math.abs(offsetX+velocityX) < 256 && Math.abs(offsetY+velocityY) < 256) {
					level=targetLevel;selectedNode=0;loadLevel();panning=true;
					panX = -(((screenWidth / 2) << 4) - ((nodes[3 * selectedNode] << 2) / zoom));
					panY = -(1168 - ((nodes[3 * selectedNode + 1] << 2) / zoom));
					launching = false;offsetX = -offsetX;offsetY = -offsetY;velocityX = 0;velocityY = 0;
				}
				// Within 64 px the settling zoom starts; within 1 px the pan stops.
				if (panning && Math.abs(offsetX+velocityX) < 1024 && Math.abs(offsetY+velocityY) < 1024) {
					settled = true;
					if (Math.abs(offsetX+velocityX) < 16&& Math.abs(offsetY+velocityY) < 16) {
						panning = false;
						offsetX = 0;
						offsetX = 0;
					}
				}
			}
			// The camera eases toward the selected node by one eighth of the gap per tick. The
			// target eases by one quarter at full scale, and the idle crosshair uses that target.
			panX-=((screenWidth / 2) << 4)+panX-((nodes[3 * selectedNode] << 2) / zoom)>>3;
			panY-=1168+panY-((nodes[3 * selectedNode + 1] << 2) / zoom)>>3;
			targetX-=((screenWidth / 2) << 4)+targetX-nodes[3 * selectedNode]>>2;
			targetY-=1168+targetY-nodes[3 * selectedNode + 1]>>2;
			break;
		default:}
		if (!isTransition) {
			switch (mode) {
			case 2:
				switch (lastKey) {
				case 15:case 17:case 50:case 56:
					menu.handleKey(lastKey);break;
				default:
				}break;
			case 5:
				frameCounter++;if (frameCounter>=5) {frameCounter=0;blinkFlag=!blinkFlag;}
				break;
			case 6:if (screenId==39||screenId==49) {nameEntry.update();}
				switch (lastKey) {
				case 15:case 17:case 50:case 56:
					if (screenId!=39&&screenId!=49&&!messageOpen) {menu.handleKey(lastKey);}break;
				default:}break;
			case 7:
				switch (screenId) {
				case 51:engine.update();break;
				case 52:engine.animateAll();
					switch (lastKey) {
					case 15:case 17:case 50:case 56:
						menu.handleKey(lastKey);break;
					default:}break;
				default:}
			default:}}
		if (songEnded||deviceChanged) {
			if (songEnded) {playMusic(songIndex);}
			if (deviceChanged) {pause(8);deviceChanged=false;}
		}
		lastKey=998877;
	}
	/**
	 * When immediate is false, the transition runs now on the caller's thread. When it is true,
	 * mode becomes 0 and the worker thread runs it, with the loading screen shown meanwhile. In
	 * both cases progress restarts at 0 and the rest of the tick skips input.
	 */
	private void changeScreen(int modeNew, int screenNew, int variantNew,boolean immediate) {
		progress=0;
		if (!immediate) {
			nextMode=modeNew;prevMode=mode;nextScreenId=screenNew;prevScreenId=screenId;variant=variantNew;applyTransition();mode=nextMode;screenId=screenNew;
		}else {
			if (animation!=null) {animation.stop();}
			prevMode=mode;mode=0;nextMode=modeNew;nextScreenId=screenNew;prevScreenId=screenId;variant=variantNew;worker=new Thread(this);
			worker.start();
		}
		isTransition=true;
	}
	/**
	 * When the screen is unchanged, only onScreenEvent() runs. When the mode is unchanged, the old
	 * screen is left and the new one entered. Otherwise the old screen and old mode are left and
	 * the new mode and screen entered. On the worker path mode is already 0, so the last branch
	 * always runs.
	 */
	private void applyTransition() {
		messageOpen = false;
		if (screenId!=0&&screenId==nextScreenId) {
			onScreenEvent(prevScreenId, nextScreenId);
		}else if (mode==nextMode) {
			leaveScreen(prevScreenId);
			onScreenEvent(prevScreenId, nextScreenId);
			enterScreen(nextScreenId);
		}else {
			leaveScreen(prevScreenId);
			leaveScreen(prevMode);
			onScreenEvent(prevMode, nextMode);
			enterScreen(nextMode);
			enterScreen(nextScreenId);
		}
		// scoresChanged is cleared after the handlers, so a flag set just before changeScreen() is
		// seen only by them.
		progress=100;scoresChanged=false;
	}
	/**
	 * The 600 ms sleep keeps the loading screen up even when the handlers finish quickly.
	 */
	public final void run() {
		applyTransition();
		try {
			Thread.sleep(600);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		mode = nextMode;screenId = nextScreenId;worker = null;
	}
	public final void pause(int reason)
	{if (mode ==0) {pausedMode=nextMode;pausedScreenId=nextScreenId;}
	else {
		pausedMode = mode;pausedScreenId = screenId;pausedSongIndex=songIndex;
		}if (musicEnabled) {playMusic(-1);}
		mode =8;
	}
	/**
	 * Returns the n-th (0-based) token split by separator, as an int. For example, "5 12 7" with
	 * n=1 gives 12.
	 */
	public static int parseNthInt(String text, String separator, int n) {
		// For n=0, end stays -1 and the token starts at 0. For the last token there is no
		// separator after it, so end falls back to the length.
		int end=-1;for (int i=0;i<n;i++){end=text.indexOf(separator,end+1);}int start=end+1;
		end=text.indexOf(separator,start);if (end<0) {end=text.length();}return Integer.valueOf(text.substring(start,end)).intValue();
	}
	/**
	 * Replaces the node-th space-separated token of scoreRecords[level] with score. For example,
	 * "5 12 7", node=1, score=20 gives "5 20 7".
	 */
	private static void updateScoreText(int score,int level,int node){String head="";String record=scoreRecords[level];
		// start is the position of the node-th space. For node 0 it stays 0, and head is empty.
		int start=0;for (int i = 0; i <node; i++){start=record.indexOf(" ",start+1);}
		if (start>0) {head=record.substring(0,start+1);}int end=record.indexOf(" ",start+1);
		String tail=record.substring(end<0?record.length() : end);
		record=new StringBuffer().append(head).append(String.valueOf(score)).toString();
		record=new StringBuffer().append(record).append(tail).toString();scoreRecords[level]=record;
	}
	/**
	 * Reads back records 1 to 6 after defaults were written, so memory matches the store.
	 */
	private void loadDefaultRecords() {
		engine.loadRecord(4, true);
		engine.loadRecord(5, true);
		engine.loadRecord(6, true);
		engine.loadRecord(3, true);
		engine.loadRecord(1, true);
		engine.loadRecord(2, true);
	}
	private void storeDefaultRecords() {
		// Also writes the language slot, so isFirstRun() is false from then on.
		saveLanguage();engine.storeRecord(1,true);engine.storeRecord(2,true);engine.storeRecord(3,true);progress+=5;
		engine.storeRecord(4,true);engine.storeRecord(5,true);engine.storeRecord(6,true);engine.storeRecord(7,true);progress+=5;
		GameEngine.savedTotal=0;
	}
	private static void saveLanguage() {saveRecord(String.valueOf(languageId),0);}
	/**
	 * Does nothing when the language is unchanged. Otherwise it reloads the strings and the text
	 * font and saves the id.
	 */
	private void setLanguage(String languageName) {int id;if ((id=((Integer)langIds.get(languageName)).intValue())!=languageId) {languageId=id;
		loadStrings();textFont = new BitmapFont(14, languageFontId(),-1);saveLanguage();}}
	/**
	 * Returns -1 for the root menu and for any id without a registered parent.
	 */
	private int parentOf(int screenId){Integer parentId;return (parentId=(Integer)parentMenus.get(new Integer(screenId))) == null ? -1:parentId.intValue();}
	/**
	 * Returns 0 when the screen has no parent, and -1 when the parent does not list it.
	 */
	private int indexInMenu(int screenId) {
		int parentId;
		if ((parentId=parentOf(screenId)) == -1) {
			return 0;
		}
		int[] subItems=(int[]) subMenus.get(new Integer(parentId));
		for (int i=0;i<subItems.length;i++){if (subItems[i]==screenId) return i;}return -1;
	}
	/**
	 * If an id were listed under two parents, parentMenus would keep only the last one.
	 */
	private void registerSubMenu(int parentId,int[] submenuIds) {
		subMenus.put(new Integer(parentId), submenuIds); 
		for (int i=0;i<submenuIds.length;i++){parentMenus.put(new Integer(submenuIds[i]),new Integer(parentId));}
		}
	public static SpriteAnimation loadSprite(int index) {
		return new SpriteAnimation(ResourceStore.load(resourceNames[index]),spriteSizes[index][0],spriteSizes[index][1]);
	}
	private static void unloadSprite(int index) {
		ResourceStore.unload(resourceNames[index]);
	}
	/**
	 * Maps a Latin-1 code, or 338 and 339 in French, to a glyph in the current language's extra
	 * font; upper and lower case share a glyph. Example: German 252 and 220 give 6. Returns -1
	 * when the character is not in that font.
	 */
	public static int extraCharIndex(int charCode) {
		switch (languageId) {
		case 1:switch (charCode) {
			case 246:case 214:return 0;
			case 220:case 252:return 6;
			case 187:return 3;
			case 176:return 4;
			case 171:return 1;
			case 223:return 2;
			case 228:case 196:return 7;
			case 201:case 233:return 5;
			}break;
		case 4:switch (charCode) {
			case 232:case 200:return 0;
			case 242:case 210:return 1;
			case 171:return 2;
			case 250:case 218:return 3;
			case 187:return 4;
			case 236:case 204:return 5;
			case 237:case 205:return 6;
			case 225:case 193:return 7;
			case 224:case 192:return 8;
			case 243:case 211:return 10;
			case 233:case 201:return 9;
			case 249:case 217:return 11;
			}break;
		case 5:switch (charCode) {
			case 161:return 5;
			case 171:return 0;
			case 187:return 3;
			case 191:return 4;
			case 225:case 193:return 7;
			case 233:case 201:return 8;
			case 237:case 205:return 6;
			case 241:case 209:return 2;
			case 243:case 211:return 10;
			case 218:case 250:return 1;
			case 220:case 252:return 9;
			}break;
		case 9:switch (charCode) {
			case 171:return 2;
			case 187:return 5;
			case 224:case 192:return 13;
			case 226:case 194:return 10;
			case 198:case 230:return 4;
			case 231:case 199:return 3;
			case 200:case 232:return 0;
			case 201:case 233:return 6;
			case 234:case 202:return 15;
			case 235:case 203:return 8;
			case 206:case 238:return 7;
			case 207:case 239:return 1;
			case 244:case 212:return 12;
			case 249:case 217:return 16;
			case 219:case 251:return 11;
			case 220:case 252:return 14;
			case 338:case 339:return 9;
			}break;
		}
		return -1;
	}
}
