/*
 * Runs a four-lane rhythm game on a full-screen MIDP canvas. A thread in run() advances a state
 * machine about every 111 ms, keyPressed changes the same state while holding the lock the frame
 * update holds, and paint draws whatever gameMode and phase select. gameMode 0 is the splash, 1
 * the menu (main list, song select, tutorial, options, about, quit and a start prompt), 2 a song
 * from count-in to results, and 3 a two-choice screen. In play, updateNotes turns wall-clock time
 * since the music started into chart ticks and then, through the tempo map loadChart reads, into a
 * chart position; it judges the notes near the receptors against pressedLanes and heldLanes and
 * feeds scoreJudgement, and drawNotes and drawHud render from the same static fields. The language
 * goes to record 1 of one record store, and appearance, sound and a 5 by 5 high score table go to
 * a 104-byte record in a store named "sys"; music is one MIDI Player driven by request flags that
 * the run loop turns into playMusic calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Dance Dance Revolution.
 * 
 * This class controls the game synchronization and interface. 
 * 
 */
public final class DanceGame extends Canvas implements Runnable,
        PlayerListener {
	/**
	 * Two-letter lower-case locale prefix, set by the constructor only when no language is saved;
	 * showHelpText reads it again when the store still holds no language.
	 */
	private static String langCode;
	/**
	 * Help text per language, indexed by languageIndex 0, 1 and 2; showHelpText loads one entry
	 * into infoPanel.
	 */
	private static String[] helpTexts = {"Game Settings-\nWhen 'Game Start' is selected, press D-pad left, right, Key F, or H to select different music tracks.\n\nTo change game difficulty settings press the D-pad up, down, Key T, or B.\n\nOptions-\nAppearance: The way the arrows appear on the screen.\nVisible: Arrows are visible for the entire screen.\nHidden: Arrows become hidden half way up the screen.\nSudden: Arrows become visible half way up the screen.\nStealth: Arrows appear when the key needs to be pressed.\n\nSound: Defines whether the music will be played.\n\nGameplay-\nWhen the game has started, press the corresponding keys to the rising arrows once they scroll over the corresponding arrow keys.\n\nIf two arrows appear at the same time, press both correspondent keys at the same time.\n\nIf a freeze arrow appears, press and hold the corresponding key. Do not release the key in the middle of a freeze arrow or you will get a NG.\n\nIf you continuously press the wrong keys, your dance gauge will decrease until the game is over.\n\nPausing the game will cause the level to restart on resume.\n\nControls\nUp Arrow:\n   D-Pad UP, T\nDown Arrow:\n   D-Pad Down, B\nLeft Arrow:\n   D-Pad Left, R, F, V\nRight Arrow:\n   D-Pad Right, Y, H, N\nPause:\n   Right Softkey\n\nPress OK to continue...",

			/*Spanish *************************************************/
			"Configuraciones-\nTan pronto se seleccione 'Empezar Juego', presione izquierda o derecha en el D-pad o las teclas F y H para seleccionar diferentes canciones.\n\nPara cambiar la dificultad del juego, presione arriba o abajo en el D-pad o las teclas T o B.\n\nOpciones-\nApariencia: Como las flechas aparecen en la pantalla.\nVisible: las flechas aparecen durante toda la pantalla.\nOculto: las flechas se ponen visibles solamente en la mitad de bajo de la pantalla.\nS\u00fabito: las flechas se ponen visibles solamente en la mitad superior de la pantalla.\nFurtivo: las flechas aparecen solo cuando se las debe ser presionar.\n\nSonido: Define si la canci\u00f3n ser\u00e1 tocada o no.\n\nComo jugar-\nCuando el juego comienza, presione las teclas correspondientes a las flechas que surgen en la parte de bajo de la pantalla cuando ellas est\u00e1n sobre el marcador.\n\nSi dos flechas aparecen de una sola vez, presione ambas las teclas simult\u00e1neamente o use las teclas correspondientes detalladas en la secci\u00f3n de controles.\n\nSi una flecha continua aparece, presione y mantenga la tecla correspondiente. No suelte  la tecla durante la flecha continua sino usted va a recibir una evaluaci\u00f3n '\u00a1Ay!'.\n\nSi usted presiona teclas erradas muchas veces, su indicador de danza se va a disminuir, lo que puede causar el fin del juego.\nAl pausar el juego, el nivel ser\u00e1 reiniciado cuando se reanuda la partida.\n\nControles-\nFlecha Arriba:\n   D-Pad Arriba, T\nFlecha Abajo:\n   D-Pad Abajo, B\nFlecha Izquierda:\n   D-Pad Izquierda, R, F, V\nFlecha Derecha:\n   D-Pad Derecha, Y, H, N\nPausar:\n   Tecla de funci\u00f3n Derecha\n\nPresione OK para seguir...",

			/*Portuguese **********************************/
			"Configura\u00e7\u00f5es-\nQuando 'Iniciar Jogo' for selecionado, pressione esquerda ou direita no D-pad ou as teclas F e H para selecionar diferentes m\u00fasicas.\n\nPara alterar a dificuldade do jogo, pressione cima ou baixo no D-pad ou as teclas T ou B.\n\nOp\u00e7\u00f5es-\nApar\u00eancia: Como as setas aparecem na tela.\nVis\u00edvel: As setas aparecem durante toda a tela.\nOculto: As setas ficam ocultas na metade final da tela.\nS\u00fabito: As setas tornam-se vis\u00edveis na metade final da tela.\nFurtivo: As setas aparecem apenas quando precisam ser pressionadas.\n\nSom: Define se a m\u00fasica ser\u00e1 tocada.\n\nComo jogar-\nQuando o jogo come\u00e7ar, pressione as teclas correspondentes \u00e0s setas que surgem na parte de baixo da tela quando elas estiverem sobre o marcador.\n\nCaso duas setas apare\u00e7am ao mesmo tempo, pressione ambas as teclas ao mesmo tempo ou use as teclas correspondentes detalhadas na se\u00e7\u00e3o de controles.\n\nCaso uma seta cont\u00ednua apare\u00e7a, pressione e segure a tecla correspondente. N\u00e3o solte a tecla durante a seta cont\u00ednua ou voc\u00ea receber\u00e1 uma avalia\u00e7\u00e3o 'Putz'.\n\nCaso voc\u00ea pressione teclas erradas muitas vezes, o seu indicador de dan\u00e7a vai ser decrementado, o que pode ocasionar o fim da partida.\nPausar o jogo far\u00e1 o n\u00edvel ser reiniciado ao se resumir a partida.\n\nControles\nSeta Cima:\n   D-Pad Cima, T\nSeta Baixo:\n   D-Pad Baixo, B\nSeta Esquerda:\n  D-Pad Esquerda, R, F, V\nSeta Direita:\n   D-Pad Direita, Y, H, N\nPausar:\n   Tecla de fun\u00e7\u00e3o Direita\n\nPressione OK para continuar..."
			};

	/**
	 * Tutorial hints, one row per language and five hints per row. paint shows
	 * stepHints[languageIndex][stopCount - 1] when the tutorial chart enters its n-th tempo stop,
	 * so hint n goes with stop n.
	 */
	private static String[][] stepHints = {
			/*English*/
			{"When the arrows rise to this point. Press the corresponding keys.",
			"Press both keys if two different marks appear at the same time.",
			"When there is a freeze arrow, hold down the key input.",
			"When two freeze arrows appear at the same time, hold down the key input for both.",
			"Do not release the key input in the middle, or you will get a NG.\n\nIf you continuously press the wrong keys, your dance gauge will decrease until you lose the game."},

			/*Spanish*/
			{"Cuando las flechas llegaren en este punto, presione las teclas correspondientes.",
			"Presione ambas teclas si dos flechas emergieren al mismo tiempo.",
			"Cuando hay una flecha cont\u00ednua, mantenga presionada la tecla.",
			"Cuando dos flechas cont\u00ednuas emergieren al mismo tiempo, mantenga presionadas ambas teclas.",
			"No largue la tecla hasta el fin, o ga\u00f1ar\u00e1s un \u00a1AY!\n\nSi tu presionares muchas teclas incorrectas, tu medida de baile se reducir\u00e1 hasta que el juego se termine."},

			/*Portuguese*/
			{"Quando as setas chegarem neste ponto, pressione as teclas correspondentes.",
			"Pressione ambas teclas se duas setas aparecerem ao mesmo tempo.",
			"Quando houver uma seta cont\u00ednua, aperte e segure a tecla.",
			"Quando duas setas cont\u00ednuas aparecerem ao mesmo tempo, aperte e segure ambas teclas.",
			"N\u00e3o solte o bot\u00e3o no meio, ou voc\u00ea ganhar\u00e1 uma avalia\u00e7\u00e3o PUTZ.\n\nSe voc\u00ea pressionar muitas teclas erradas, sua barra de dan\u00e7a diminuir\u00e1 at\u00e9 que voc\u00ea perca o jogo."}};

	/**
	 * Set to null when a start prompt at menu phase 670 is confirmed.
	 */
	private static TextPanel messageBox = null;

	/**
	 * Set by OK or the -7 key at menu phase 670; the run loop turns it into startSong on its next
	 * frame and clears it.
	 */
	private static boolean startRequested;
    /**
     * Set by confirming the quit dialog; the run loop then releases the player and calls
     * destroyApp at the end of every frame after that.
     */
    private boolean quitRequested = false;
    /**
     * While set, a CLOSED player event makes playerUpdate rebuild the player from the saved
     * parameters, and the next STARTED event clears it.
     */
    private boolean musicPending = false;

    /**
     * Read from the application descriptor and shown on the about page between the title and the
     * credits.
     */
    private String midletVersion;
    /**
     * Left edge of the lane block: lane i's receptor and notes are drawn at laneOffset + 8 + 32·i,
     * and judgement sprites are centred at laneOffset + 72, the middle of the four 32-pixel lanes.
     */
    private int laneOffset = 85;
    private int spare = 0;

    /**
     * Open only inside saveSettings and loadSettings, which open and close it each time.
     */
    private static RecordStore recordStore;
    private static String recordStoreName;
    /**
     * 0, 1 or 2 selects the text tables, sprite sets and image files; it is −1 until a saved value
     * is loaded or one is chosen from the locale.
     */
    private static int languageIndex;
    private static boolean spareFlag;

    /*
	 * ********************* 
	 * *** keyboad controls
	 * *********************
	 */
    public static boolean upHeld; /*Set while the up key is held on a text screen.*/
    public static boolean downHeld; /*Set while the down key is held on a text screen.*/

    /**
     * Language in force when the options screen was entered; handleOptionKey compares it on exit
     * to decide whether language images must be reloaded.
     */
    private static int prevLanguage;
    private static int textOffset;

    private static boolean readyFlag;

    /** Judges every note as hit when set. */
    private static boolean autoPlay;

    /**
     * Fixed table filled in the static block.
     */
    private static int[] levelCodes;

    private static int tickCount;

    /**
     * Default to 320 × 240 in the static block; the constructor replaces them with the canvas size
     * and recomputes the rows derived from them.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Top row of the three-line menus, 101 pixels above the bottom edge.
     */
    private static int titleY;
    /**
     * The judgement sprite row sits 16 pixels above the middle, the combo row 16 above three
     * quarters of the height, and midY is the middle, which drawClippedSprite uses as the split
     * for the appearance options.
     */
    private static int judgementY;
    private static int comboY;
    private static int midY;

    /* Controls whether the help text is currently shown */
    private boolean helpShown = false;
    /**
     * While set in menu mode, up and down presses are recorded for the about panel and the run
     * loop updates that panel every frame.
     */
    private boolean aboutShown = false;

    /**
     * Element 0 is the title and elements 1 to 3 are the credits for languageIndex 0 to 2, hence
     * the languageIndex + 1 lookup in keyPressed.
     */
    private String[] aboutTexts = {"DDR",
            "2004 2006 Example Publisher\nCompany, Inc.\n\nAll Rights Reserved.\n\nPublished by Example Publisher.\n\nCheck out more games at:\nwww.publisher.example\n\nSupport:\nsupport@publisher.example\n\n\nPorted and Localized by Example Porter\n\nFor support, contact\nhelp@porter.example",
            "2004 2006 Example Publisher\nCompany, Inc.\n\nTodos los derechos reservados.\n\nPublicado por Example Publisher.\n\nM\u00e1s juegos en:\nwww.publisher.example\n\nPara apoyo:\nsupport@publisher.example\n\n\nPortado y Localizado por Example Porter\n\nPara apoyo, hacer contacto con\nhelp@porter.example",
            "2004 2006 Example Publisher\nCompany, Inc.\n\nTodos os direitos reservados.\n\nPublicado por Example Publisher.\n\nConfira mais jogos em:\nwww.publisher.example\n\nSuporte:\nsupport@publisher.example\n\n\nPortado e Localizado por Example Porter\n\nPara suporte, entrar em contato por\nhelp@porter.example"};

    /**
     * Built each time the about page opens and set to null when it closes.
     */
    private static TextPanel aboutPanel;

    /**
     * Indexed by judge, 0 best to 4 miss: scoreJudgement adds judgeScores[judge] times the current
     * combo to the running score, so only judges 0 and 1 add points.
     */
    private static byte[] judgeScores;
    /**
     * Tenths of the per-note share added for each judge in the final score: judge 0 gets all of
     * it, judge 1 eight tenths, judge 2 half, judges 3 and 4 none.
     */
    private static byte[] bonusWeights;
    /**
     * A judged note gets the first judge k whose threshold exceeds its distance in ticks. At 150
     * ticks per second a note 8 ticks off (about 53 ms) gets judge 0, one 22 ticks off gets judge
     * 2, and a press 30 or more ticks off isn't taken as a hit at all.
     */
    private static short[] judgeThresholds;

    /**
     * Rows of {srcX, srcY, width} into the text sheets; the table in use is one of the three
     * language sets below, chosen by applyLanguage.
     */
    private static short[][] spriteTable;
    private static short[][] spriteSetA;
    private static short[][] spriteSetB;
    private static short[][] spriteSetC;
    /**
     * Same {srcX, srcY, width} rows for menu text. A row whose srcX is 998 is the help entry and
     * is drawn from helpImage instead of a sheet region; this is main menu cursor 4 (row 10) and
     * pause menu cursor 2 (row 24).
     */
    private static short[][] glyphTable;
    private static short[][] glyphSetA;
    private static short[][] glyphSetB;
    private static short[][] glyphSetC;
    /**
     * Six rank icons, chosen by rankIndex on the result screen; every language uses the same set.
     */
    private static short[][] iconTable;
    private static short[][] iconSet;
    /**
     * Rows 0 to 5 give the width and height of the tutorial hint boxes, one per stop; rows 6 to 9
     * are 29-pixel regions of images[0] for the tutorial's pointing markers, with 6/7 and 8/9
     * alternating each frame.
     */
    private static int[][] layoutRects;
    /**
     * {srcX, srcY, width, height} regions of images[12]: rows 0 and 1 are the banners shown when
     * songTimes[0] and [1] pass, row 2 the end message while the gauge is above zero and row 3 the
     * one at zero.
     */
    private static short[][] dialogRects;
    private static short[][] dialogRectSetA;
    private static short[][] dialogRectSetB;
    private static short[][] dialogRectSetC;
    /**
     * Source x,y of the arrow sprite per lane, x stepping by 32; the four lanes use entries 0 to
     * 3.
     */
    private static short[][] arrowFrames;
    private static short[][] effectTable;
    private static short[] stepOffsets;

    private static TextPanel infoPanel;
    private static TextPanel tutorialPanel;
    private static ddr midlet;
    private static Graphics graphics;
    private static RecordStore sysStore;
    private static Random rng;
    /**
     * At most one player exists. stopMusic closes it and releaseMusic also deallocates it; both
     * leave it null so the next playMusic builds a new one.
     */
    private static Player midiPlayer;
    /**
     * Slots by index: 0 song background or tutorial sheet, 1, 2 and 4–6 arrow sheets, 7 the HUD
     * frame, 8 gauge cells, 9 title, 10 and 11 text sheets, 12 banners, 13 and 16 splash images,
     * 14 the two-choice screen, 15 song banners, 17 language names. Slots are loaded when found
     * null and kept; slot 0 is reloaded for each game and slots 10–12 on a language change.
     */
    private static Image[] images;
    private static Image spareImage;
    private static Image helpImage;
    private static Image nextImage;
    private static Image tutorialImage;

    /**
     * Wraps as a byte; drives the selection marker animation, the tutorial marker blink and the
     * curtain rows.
     */
    private static byte frameCount;
    /**
     * After the second song time passes it grows by 1024 per frame until it reaches 4096.
     */
    private static int scrollOffset;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Counts splash frames: paint shows the first splash image for values 0 to 15 and the second
     * after that, and at 30 (about 3.3 s at 111 ms a frame) the run loop leaves the splash.
     */
    private static short titleSegmentTimer;
    private static int gameMode;
    /**
     * Sub-state inside gameMode; the same numbers mean different screens in the menu and in play.
     */
    private static int phase;
    /**
     * While paused, 0 is the pause list and 1 the options screen reached from it.
     */
    private static int subPhase;
    /**
     * True only when soundLevel is 4. playMusic does nothing while it is false, and play then
     * starts its clock on the first frame instead of waiting for the player.
     */
    private static boolean soundOn;
    /**
     * 104 bytes: byte 0 stays zero, bytes 1 to 3 hold appearance, soundLevel and lastLevel, then
     * 25 four-byte little-endian scores fill bytes 4 to 103.
     */
    private static byte[] saveBuffer;
    /**
     * Asks the run loop to start the current song looping without end; musicOnceRequested asks for
     * a single play.
     */
    private static boolean musicLoopRequested;
    private static boolean musicOnceRequested;
    private static int lastKey;
    private static short animTimer;
    /**
     * Column of highScores and the number of note blocks loadChart reads past; 0 to 4, where 4
     * starts the gauge at 64, never raises it and takes 16 per miss.
     */
    private static int difficulty;
    /**
     * Starts at 32 (64 on difficulty 4), is capped at 64 during play and ends the song at 0 or
     * below; drawHud shows it as 16 cells of 4 points.
     */
    private static int danceGauge;
    /**
     * Milliseconds since startTime, set at the top of each frame; updateNotes overwrites it with
     * the same time in chart ticks.
     */
    private static long elapsedMs;
    /**
     * Chart position in note-time units, interpolated from the tempo map; notes, banners and the
     * end of the song are compared against it.
     */
    private static long songPosition;
    /**
     * songPosition rounded to 1024-unit steps as of the last drawn frame; a change lights the idle
     * receptors for that frame.
     */
    private static long lastTick;
    /**
     * Wall-clock time taken as chart time zero; 0 means not started, and the first STARTED player
     * event in play (or the first frame with sound off) sets it.
     */
    private static long startTime;
    /**
     * First note still in the judging window; notes before it are finished.
     */
    private static int noteStartIndex;
    private static int noteCount;
    /**
     * Tempo segment in force: songPosition is interpolated between rows chartIndex − 1 and
     * chartIndex.
     */
    private static int chartIndex;
    /**
     * chartIndex as of the last tutorial frame drawn, so paint can tell the frame on which a new
     * stop begins.
     */
    private static int lastChartIndex;
    /**
     * Number of tempo rows read from the chart, excluding the two extrapolated ones.
     */
    private static int chartLength;
    /**
     * Frames left to show the combo counter; set to 8 when the combo passes 3.
     */
    private static byte comboFlash;
    /**
     * Which dialogRects banner to show and for how many more frames.
     */
    private static byte resultIndex;
    private static byte resultTimer;
    /**
     * Which spriteTable judgement to show and for how many more frames.
     */
    private static byte judgeIndex;
    private static byte judgeTimer;
    /**
     * Number of song times already passed, so each of the four triggers only once.
     */
    private static byte songTimesPassed;
    private static short comboCount;
    /**
     * Bit k is set while lane k is holding a freeze arrow that began with a judged press; bit 0 is
     * left, 1 down, 2 up and 3 right, matching pressedLanes.
     */
    private static byte heldLanes;
    private static byte rankIndex;
    private static byte gradeIndex;
    /**
     * Number of tutorial stops entered so far; picks the hint text and the hint box.
     */
    private static byte stopCount;
    /**
     * Four chart positions read from the chart: 0 and 1 show banners, 3 ends the song or tutorial.
     */
    private static int[] songTimes;
    /**
     * Entries 0–4 count each judge (4 being misses), 5 holds the best combo and 6 the score.
     */
    private static int[] judgeCounts;
    /**
     * Up to 384 notes of five ints: [0] flags, [1] chart time, [2] freeze length one byte per
     * lane, [3] lanes hit in bits 0–3 and lanes whose freeze was dropped or missed in bits 4–7,
     * [4] burst frames left. Flags in [0]: bits 0–3 lanes, 4–7 lanes whose freeze ends here, 8–11
     * lanes whose freeze starts here, 0x1000 freeze end handled or miss counted, 0x2000 judged,
     * and drawNotes skips notes with 0x4000.
     */
    private static int[][] noteTable;
    /**
     * Rows of {chart position, tick time}. loadChart also fills row 0 and the row after the last,
     * so rows chartIndex − 1 and chartIndex both exist in the first and last segment.
     */
    private static int[][] tempoMap;
    /**
     * Judge earned at the start of each lane's freeze and scored when it ends; 4 means none.
     */
    private static byte[] laneJudges;
    /**
     * Per lane, the judgement sprite row flashed when a held freeze is let go (row 9) and the
     * frames it stays up (4).
     */
    private static byte[] flashJudge;
    private static byte[] flashTimer;
    /**
     * Per-lane hold state: keyPressed sets 4, which stays while the key is down; keyReleased drops
     * it to 3 and updateNotes counts it down, so the lane counts as released three frames after
     * the key comes up.
     */
    private static byte[] laneHeldFrames;
    /**
     * [song][difficulty], five songs by five difficulties; loadHighScores resets any value above
     * 100,000,000 to 0.
     */
    private static int[][] highScores;
    private static byte[] songBuffer;
    /**
     * Raw chart bytes; loadChart refills it and chartStream reads from it.
     */
    private static byte[] chartReadBuffer;
    private static byte[] imageBuffer;
    private static InputStream chartStream;
    /**
     * Result-screen x position and speed per item, set when the results appear and moved toward
     * fixed targets every frame.
     */
    private static short[] resultX;
    private static short[] resultSpeed;
    /**
     * Two sparks on the result screen, each with x, y and a speed in pixels per frame.
     */
    private static short[] sparkX;
    private static short[] sparkY;
    private static short[] sparkSpeed;
    /**
     * Receptor press animation: 4 on a key press, then decremented twice per drawn frame by
     * drawNotes.
     */
    private static byte[] keyHoldTimer;
    /**
     * OK during play. In result phase 3 it moves on to phase 4, which goes back to song select;
     * updateNotes clears it each frame it runs.
     */
    private static boolean restartRequested;
    /**
     * Lanes pressed since the last updateNotes, which reads and then clears them, so a press only
     * counts in one frame.
     */
    private static byte pressedLanes;
    /**
     * Frame countdown: 15 for the count-in and 33 for the curtain at the end of a song.
     */
    private static short stateTimer;
    /**
     * Selected row of whichever list is active; each key handler wraps it to that list's size.
     */
    private static short cursor;
    /**
     * ±3 after a menu move, stepped back toward 0 on each drawn frame; drawScrollingMenu offsets
     * the rows by (cursorShift · 16) / 3 pixels for a slide.
     */
    private static short cursorShift;
    /**
     * Selected song 0 to songCount − 1; names the chart, background and MIDI resources.
     */
    private static byte songIndex;
    private static byte songCount;
    /**
     * 0 draws notes everywhere, 1 only below midY, 2 only above midY, 3 only sprites that end
     * within 56 pixels of the top.
     */
    private static byte appearance;
    /**
     * 0 (off) or 4 (on); handleOptionKey toggles between the two.
     */
    private static byte soundLevel;
    private static byte lastLevel;
    private static byte lives;
    /**
     * Set by song select or by resuming a pause; the next menu frame resets and loads the game and
     * switches to play.
     */
    private static boolean startSong;
    /**
     * Stops the play updates and lane input; keys then drive the pause list or the options.
     */
    private static boolean paused;
    private static short blinkTimer;
    /**
     * animFrame counts paint calls from 0 up to animPeriod and wraps.
     */
    private static short animFrame;
    private static int animPeriod;
    /**
     * Open only inside loadChart while the chart resource is copied into chartReadBuffer.
     */
    private DataInputStream chartInput;
    private static int[] finalScores;
    /**
     * Set while the tutorial waits at a stop: the frame clock freezes, and OK releases it.
     */
    private boolean timingHeld = false;
    /**
     * Milliseconds from startTime to the moment the stop was reached, so OK can restart the clock
     * from there.
     */
    private long timingInputTime = 0L;
    /**
     * Set while keyPressed loads the tutorial chart; the run loop skips updateNotes meanwhile.
     */
    private static boolean chartLoading;
    /**
     * Time of the last song change in song select; left and right are ignored within 2000 ms of
     * it.
     */
    private long lastSongSwitch = 0L;
    /**
     * Time the song was paused, set by the pause key and by hideNotify.
     */
    private long pauseTime = 0L;
    /**
     * Song whose player is loaded; −1 until playMusic is first called.
     */
    private static int lastMusic;
    /**
     * Loop count and extra value of the last playMusic call, kept so resumeMusic can repeat it.
     */
    private static int musicLoopCount;
    private static int musicParam;
    private static int currentMusic;

    static {
        String[] smsWarnings = {"Warning: if you get a SMS message while playing, the music will stop. Pause the game and go back to it, in order to resume.",
                "Atenci\u00f3n: Si recibe un mensaje SMS mientras est\u00e1 jugando, el sonido cesar\u00e1. Para reanudarlo, pause el juego y vuelva enseguida.",
                "Aten\u00e7\u00e3o: caso receba um SMS durante o jogo, o som cessar\u00e1. Para reinici\u00e1-lo,pause o jogo e retorne em seguida."};
        startRequested = false;
        recordStoreName = "DDR";
        languageIndex = -1;
        spareFlag = false;
        upHeld = false;
        downHeld = false;
        prevLanguage = -1;
        textOffset = 0;
        readyFlag = false;
        autoPlay = false;
        levelCodes = new int[]{42, 50, 55, 56, 55, 52};
        tickCount = 0;
        screenWidth = 320;
        screenHeight = 240;
        // These derived rows use the 320 × 240 defaults until the constructor recomputes them from
        // the real canvas size.
        titleY = screenHeight - 101;
        judgementY = (screenHeight >> 1) - 16;
        comboY = 3 * (screenHeight >> 2) - 16;
        midY = screenHeight >> 1;
        aboutPanel = null;
        judgeScores = new byte[]{10, 5, 0, 0, 0};
        bonusWeights = new byte[]{10, 8, 5, 0, 0};
        judgeThresholds = new short[]{10, 20, 25, 30};
        // Placeholder until applyLanguage points it at one of the full sets below.
        spriteTable = new short[13][3];
        spriteSetA = new short[][]{{0, 0, 76}, {0, 16, 59}, {64, 16, 45}, {0, 32, 30}, {80, 0, 43}, {0, 87, 77}, {0, 74, 50},
                {64, 72, 55}, {32, 31, 22}, {96, 35, 23}, {0, 48, 32}, {32, 48, 32}, {56, 32, 37}, {188, 53, 16}};
        spriteSetB = new short[][]{{0, 0, 75}, {0, 16, 83}, {74, 0, 54}, {0, 32, 30}, {82, 16, 46}, {0, 87, 77}, {0, 73, 53},
                {56, 72, 72}, {31, 30, 21}, {92, 36, 26}, {0, 48, 32}, {32, 48, 32}, {52, 32, 37}, {173, 53, 16}};
        spriteSetC = new short[][]{{0, 0, 80}, {0, 16, 54}, {83, 0, 36}, {0, 32, 30}, {55, 16, 57}, {0, 88, 77}, {0, 73, 53},
                {56, 72, 72}, {30, 31, 21}, {90, 32, 38}, {0, 48, 32}, {32, 48, 32}, {52, 32, 37}, {173, 53, 16}};
        glyphTable = new short[58][3];
        glyphSetA = new short[][]{{77, 48, 73}, {0, 64, 43}, {47, 64, 76}, {127, 64, 53}, {0, 96, 62}, {0, 200, 43},
                {0, 0, 89}, {1, 36, 97}, {103, 36, 63}, {170, 36, 49}, {998, 999, 36}, {0, 54, 34}, {0, 54, 49},
                {0, 136, 20}, {80, 88, 16}, {96, 88, 16}, {0, 183, 110}, {113, 184, 29}, {172, 184, 29}, {122, 202, 22},
                {172, 202, 22}, {0, 219, 46}, {54, 112, 74}, {66, 96, 63}, {998, 999, 25}, {131, 112, 33},
                {0, 127, 100}, {133, 96, 53}, {46, 160, 88}, {103, 128, 55}, {0, 144, 58}, {62, 144, 63},
                {129, 144, 59}, {26, 176, 24}, {12, 176, 12}, {28, 176, 12}, {44, 176, 12}, {0, 176, 22}, {84, 176, 12},
                {0, 32, 57}, {0, 16, 62}, {0, 0, 79}, {64, 192, 8}, {72, 192, 8}, {80, 192, 8}, {88, 192, 8},
                {96, 192, 8}, {104, 192, 8}, {112, 192, 8}, {0, 192, 8}, {8, 192, 8}, {16, 192, 8}, {24, 192, 8},
                {32, 192, 8}, {40, 192, 8}, {48, 192, 8}, {0, 112, 50}, {54, 176, 43}};
        glyphSetB = new short[][]{{77, 48, 70}, {0, 64, 39}, {42, 64, 51}, {96, 64, 42}, {0, 96, 70}, {0, 200, 49},
                {0, 0, 121}, {1, 36, 111}, {116, 36, 77}, {163, 17, 83}, {998, 999, 54}, {0, 53, 35}, {0, 53, 50},
                {0, 136, 20}, {80, 88, 16}, {96, 88, 16}, {0, 183, 124}, {129, 184, 15}, {162, 184, 16}, {126, 202, 22},
                {162, 202, 22}, {0, 219, 58}, {55, 112, 80}, {73, 96, 77}, {998, 999, 50}, {139, 112, 26}, {0, 127, 89},
                {154, 96, 56}, {144, 160, 51}, {92, 128, 55}, {0, 144, 53}, {57, 144, 53}, {114, 144, 58},
                {91, 176, 75}, {12, 176, 12}, {28, 176, 12}, {44, 176, 12}, {0, 176, 87}, {84, 176, 12}, {0, 32, 57},
                {0, 16, 62}, {0, 0, 79}, {64, 192, 8}, {72, 192, 8}, {80, 192, 8}, {88, 192, 8}, {96, 192, 8},
                {104, 192, 8}, {112, 192, 8}, {0, 192, 8}, {8, 192, 8}, {16, 192, 8}, {24, 192, 8}, {32, 192, 8},
                {40, 192, 8}, {48, 192, 8}, {0, 112, 52}, {169, 176, 49}};
        glyphSetC = new short[][]{{78, 48, 69}, {0, 64, 39}, {42, 64, 51}, {96, 64, 42}, {0, 96, 70}, {0, 200, 47},
                {0, 0, 92}, {0, 36, 87}, {90, 36, 62}, {153, 17, 46}, {998, 999, 50}, {0, 53, 32}, {0, 53, 47},
                {0, 136, 20}, {80, 88, 16}, {96, 88, 16}, {0, 183, 105}, {109, 184, 29}, {162, 184, 29}, {123, 202, 33},
                {162, 202, 32}, {0, 219, 56}, {55, 112, 80}, {74, 96, 62}, {998, 999, 50}, {139, 112, 29}, {0, 127, 84},
                {140, 96, 32}, {126, 160, 51}, {88, 128, 54}, {0, 144, 53}, {57, 144, 53}, {114, 144, 58},
                {61, 176, 81}, {12, 176, 12}, {28, 176, 12}, {44, 176, 12}, {0, 176, 57}, {84, 176, 12}, {0, 32, 57},
                {0, 16, 62}, {0, 0, 79}, {64, 192, 8}, {72, 192, 8}, {80, 192, 8}, {88, 192, 8}, {96, 192, 8},
                {104, 192, 8}, {112, 192, 8}, {0, 192, 8}, {8, 192, 8}, {16, 192, 8}, {24, 192, 8}, {32, 192, 8},
                {40, 192, 8}, {48, 192, 8}, {0, 112, 51}, {145, 176, 46}};
        iconTable = new short[6][3];
        iconSet = new short[][]{{0, 104, 56}, {56, 104, 36}, {92, 104, 36}, {20, 136, 36}, {56, 136, 36}, {92, 136, 36}};
        // Heights depend on the screen; the constructor recomputes them once the real height is
        // known.
        layoutRects = new int[][]{{0, 0, 164, screenHeight / 3}, {0, 36, 164, screenHeight / 3}, {0, 72, 164, screenHeight / 3},
                {0, 108, 164, screenHeight / 3}, {0, 160, 164, 2 * screenHeight / 3 - 30}, {0, 196, 164, screenHeight - 130},
                {0, 0, 29, 29}, {29, 0, 29, 29}, {58, 0, 29, 29}, {87, 0, 29, 29}};
        dialogRects = new short[4][3];
        dialogRectSetA = new short[][]{{0, 82, 165, 32}, {0, 114, 110, 23}, {0, 0, 190, 42}, {0, 42, 151, 40}};
        dialogRectSetB = new short[][]{{0, 82, 165, 32}, {0, 114, 110, 26}, {0, 0, 200, 42}, {0, 42, 191, 40}};
        dialogRectSetC = new short[][]{{0, 82, 171, 32}, {0, 114, 96, 23}, {0, 0, 177, 42}, {0, 42, 214, 40}};
        arrowFrames = new short[][]{{0, 0}, {32, 0}, {64, 0}, {96, 0}, {128, 0}, {160, 0}, {192, 0}, {224, 0}};
        effectTable = new short[][]{{16, 3000, 1400, 0, 0, 3000, 1400, 0, 0}, {8, 1000, 1400, 0, 0, 1000, 1400, 0, 0},
                {8, 2000, 1400, 192, 0, 2000, 1400, 192, 0}, {8, 1500, 1400, 16, 0, 1500, 1400, 16, 0},
                {8, 3000, 1400, 0, 0, 3000, 1400, 0, 64}, {8, 1500, 0, 0, 0, 800, 2000, 0, 0},
                {8, 2000, 1400, 192, 0, 2000, 1400, 0, 0}, {8, 1500, 1400, 16, 192, 1500, 1400, 16, 0}};
        stepOffsets = new short[]{0, 18, 35, 53, 70};
        int[] sineTable = {0, 25, 50, 75, 100, 125, 150, 175, 199, 224, 248, 273, 297, 321, 344, 368, 391, 414, 437, 460, 482,
                504, 526, 547, 568, 589, 609, 629, 649, 668, 687, 706, 724, 741, 758, 775, 791, 807, 822, 837, 851, 865,
                878, 890, 903, 914, 925, 936, 946, 955, 964, 972, 979, 986, 993, 999, 1004, 1008, 1012, 1016, 1019,
                1021, 1022, 1023, 1024};
        infoPanel = null;
        tutorialPanel = null;
        rng = new Random(System.currentTimeMillis());
        images = new Image[18];
        spareImage = null;
        helpImage = null;
        nextImage = null;
        tutorialImage = null;
        saveBuffer = new byte[104];
        musicLoopRequested = false;
        songTimes = new int[4];
        judgeCounts = new int[7];
        // loadChart writes note j of the chosen difficulty to row j.
        noteTable = new int[384][5];
        // Rows 1 to chartLength come from the chart, plus row 0 and one extrapolated row after
        // them, so a chart can have at most 30 tempo rows.
        tempoMap = new int[32][2];
        laneJudges = new byte[4];
        flashJudge = new byte[4];
        flashTimer = new byte[4];
        laneHeldFrames = new byte[4];
        highScores = new int[5][5];
        songBuffer = new byte[21504];
        chartReadBuffer = new byte[8192];
        imageBuffer = new byte[17408];
        // Reads the same array loadChart fills, so rewinding it replays the newly loaded chart
        // from byte 0.
        chartStream = new ByteArrayInputStream(chartReadBuffer);
        resultX = new short[12];
        resultSpeed = new short[12];
        sparkX = new short[2];
        sparkY = new short[2];
        sparkSpeed = new short[2];
        keyHoldTimer = new byte[4];
        finalScores = new int[8];
        chartLoading = false;
        lastMusic = -1;
        currentMusic = -1;
    }

    /**
     * Sizes the layout from the canvas, loads the language (falling back to the locale), builds
     * the help panel and preloads both splash images.
     */
    public DanceGame(ddr midlet) {

        /* Initializes interface parameters */
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());

        screenWidth = getWidth();
        screenHeight = getHeight();
        judgementY = (screenHeight >> 1) - 16;
        comboY = 3 * (screenHeight >> 2) - 16;
        midY = screenHeight >> 1;
        titleY = screenHeight - 101;

        // Hint box heights follow the screen: at 240 pixels the first four are 80 tall and row 4
        // is 130.
        layoutRects[0][3]=screenHeight/3;
        layoutRects[1][3]=screenHeight/3;
        layoutRects[2][3]=screenHeight/3;
        layoutRects[3][3]=screenHeight/3;
        layoutRects[4][3]=2*screenHeight/3-30;
        layoutRects[5][3]=screenHeight/3-130;

        // Shown on the about page.
        this.midletVersion= midlet.getAppProperty("MIDlet-Version");
        songCount = 5;

        DanceGame.midlet = midlet;
        graphics = null;

        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }

        // The clip used to clear the screen in paint.
        clipWidth = this.getWidth();
        clipHeight = screenHeight;

        titleSegmentTimer = 0;
        gameMode = 0;

        /* Load language settings*/
        loadSettings();
        // Without a saved language the platform locale decides. A code starting with "en" selects
        // 0, "es" selects 1, and anything else 2. The choice is saved at once.
        if (languageIndex == -1) {
    		langCode=System.getProperty("microedition.locale");
    		langCode=langCode.toLowerCase();
    		// A locale such as "en-US" becomes "en" here.
    		langCode=langCode.substring(0,2);
    		if(langCode.equals("en"))
    			languageIndex=0;
    			else if(langCode.equals("es"))
        			languageIndex=1;
    			else
        			languageIndex=2;

    			saveSettings();
        }

        // Becomes the reference handleOptionKey compares against to see whether the language
        // changed.
        prevLanguage = languageIndex;
        applyLanguage(languageIndex);

        // The panel covers the screen except its bottom 20 pixels, where paint draws the prompt
        // image while help is shown.
        infoPanel = new TextPanel(new Rect(0, 0, getWidth(), getHeight()-20),
                0xffffff, 0x000000, new FontWrapper(Font.getDefaultFont()));

		// Both splash images are needed before the first paint; a failure is ignored and leaves
		// the slot null.
		try {
			if (images[13]==null)
				images[13]=Image.createImage("/konami_logo.png");

			if (images[16]==null)
				images[16]=Image.createImage("/ttd.png");

			}catch(Exception ex)
		{

		}

		// Restarts the paint counter that wraps after animPeriod.
		animFrame=0;
		animPeriod=9;
    }

    /* Selects the language dependent sprite tables. */
    private static void applyLanguage(int index){
    	// Any index other than 0 or 1 selects the third set, so −1 also lands there.
    	if(index==0){
    		spriteTable=spriteSetA;
            glyphTable=glyphSetA;
            iconTable=iconSet;
            dialogRects=dialogRectSetA;
            return;
    	}
    	if(index==1){
    		spriteTable=spriteSetB;
            glyphTable=glyphSetB;
            iconTable=iconSet;
            dialogRects=dialogRectSetB;
            return;
    	}
		spriteTable=spriteSetC;
        glyphTable=glyphSetC;
        iconTable=iconSet;
        dialogRects=dialogRectSetC;
    }

    /**
     * Saves game settings using a record store.
     * 
     * @return boolean <code>true</code> if sucessful executed, otherwise <code>false</code>.
     */
    private static boolean saveSettings() {

        byte[] data;
        int numRecords;

        // open the store
        try {
            // The store is created if it doesn't exist yet.
            recordStore = RecordStore.openRecordStore(recordStoreName, true);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(
                    outputStream);

            // save the selected language
            dataOutputStream.writeInt(languageIndex);
            // Pushes the int into outputStream before its bytes are copied.
            dataOutputStream.flush();
            data = outputStream.toByteArray();

            numRecords = recordStore.getNumRecords();

            // Record ids start at 1 and loadSettings reads record 1. When the store holds fewer
            // than two records the data is added twice; otherwise record 1 is replaced in place.
            if (numRecords <= 1) {

                recordStore.addRecord(data, 0, data.length);
                recordStore.addRecord(data, 0, data.length);

            } else {

                recordStore.setRecord(1, data, 0, data.length);

            }

            outputStream.reset();
            dataOutputStream.close();
            outputStream.close();

            // close record store
            recordStore.closeRecordStore();
            // Cleared so the static field doesn't keep a closed store.
            recordStore = null;

            return true;
        } catch (Exception ex) {
            // return false if can't complete operation
            return false;
        }
    }

    /**
     * Loads the previous game settings.
     */
    private static void loadSettings() {
        try {
            // open record store or create new if one not found
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            // create array for record data
            byte[] data;

            // With fewer than two records, or if any read fails, languageIndex keeps its current
            // value, which is −1 on a first run.
            if (recordStore.getNumRecords() > 1) {

                data = recordStore.getRecord(1);

                // use streams to store data
                ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(
                        inputStream);

                // load data, general information
                languageIndex = dataInputStream.readInt();

                // close streams
                dataInputStream.close();
                inputStream.close();
            }

            // close record store
            recordStore.closeRecordStore();

        } catch (Exception e) {
        }
    }

    public final void playerUpdate(Player player, String s, Object obj) {
        // A CLOSED event while musicPending rebuilds the player through resumeMusic from the last
        // playMusic parameters.
        if (musicPending && s.equals(PlayerListener.CLOSED)) {
            DanceGame.releaseMusic();
            resumeMusic();
        } else if (musicPending && s.equals(PlayerListener.STARTED)) {
            musicPending = false;
        }
        // In play, the first STARTED event with startTime still 0 fixes chart time zero, so notes
        // line up with when the music actually began rather than when it was requested.
        if (s.equals(PlayerListener.STARTED) && startTime == 0
                && gameMode == 2) {
            startTime = System.currentTimeMillis();
        }
    }

    protected final void hideNotify() {
        // 1 stops the music and, while a song is counting in or playing, pauses it.
        handleVisibility(1);
    }

    protected final void showNotify() {
        // 0 may restart the music, depending on the screen.
        handleVisibility(0);
    }

    /**
     * Game loop.
     */
    public final void run() {
	    // startMillis also times the frame: after the update and repaint the loop sleeps whatever
	    // is left of 111 ms, about nine frames a second.
	    long startMillis = 0;
        while (true) {
          // The frame's update holds the lock that keyPressed takes, so a key is never handled
          // halfway through a frame. paint runs on the host's event thread and stays outside.
          synchronized (this) {
            // the frame clock stands still while the tutorial waits for input
            if (!timingHeld) {
            	startMillis = System.currentTimeMillis();
            }
            // Before startTime is set, elapsedMs keeps its previous value; resetGame sets it to 0.
            if (startTime > 0) {
                elapsedMs = startMillis - startTime;
            }
            // Keeps the time from going negative when startMillis was frozen before startTime was
            // moved.
            if (elapsedMs < 0) {
                elapsedMs = 0;
            }
            try {
                switch (gameMode) {

                case 0: /*initial */{
                    // After 30 frames the splash ends: defaults are set, saved settings and scores
                    // are loaded over them, and the main menu is entered.
                    if (titleSegmentTimer == 30){
                    	titleSegmentTimer = 0;

                    	startSong = false;
	                    blinkTimer = 25;
	                    appearance = 0;
	                    // Sound defaults to on; loadHighScores replaces it with the saved level if
	                    // there is one.
	                    soundLevel = 4;
	                    soundOn = soundLevel == 4;
	                    lastLevel = 0;
	                    finalScores[2] = finalScores[1] = finalScores[0] = 9999;

	                    // load high scores from record store
	                    loadHighScores();

	                    // Switches to gameMode 1, phase 0, and asks for the looping menu music.
	                    enterState(0);
	                    songIndex = 0;
	                    break;
                    }
                   	titleSegmentTimer++;
                    break;
                }

                // ** main menu and song selection **
                case 1: {
                    // Counts 25 down to below 0 and restarts at 25.
                    blinkTimer--;

                    if(helpShown){
                    	infoPanel.update();
                    }

					if (gameMode == 1 && aboutShown) {
						aboutPanel.update();
					}
                    if (blinkTimer < 0) {
                          blinkTimer = 25;
                    }
                    // startSong enters play at phase 0 with a 15-frame count-in (about 1.7 s).
                    // resetGame runs after gameMode is set to 2, so it requests the one-shot
                    // music, and loadGameImages then loads the background and chart for songIndex.
                    if (startSong) {
                          gameMode = 2;
                          phase = 0;
                          restartRequested = false;

                          // start the thing
                          startSong = false;
                          stateTimer = 15;

                          resetGame();
                          loadGameImages();

                          break;
                    }
                    // Phase 2 of the menu is the tutorial. updateNotes is skipped while keyPressed
                    // swaps the chart in (chartLoading), and the tutorial ends once the position
                    // passes songTimes[3].
                    if (phase == 2) {
                          if (!chartLoading) {
                                if (songTimes[3] <= songPosition) {
                                      enterState(0);
                                      break;
                                }
                                updateNotes();
                          }
                          break;
                    }
                    // Phase 670 is a prompt; a confirmation starts the song on the next frame.
                    if (phase == 670 && startRequested) {
                    	startSong = true;
                    	startRequested = false;
                    	messageBox = null;
                    }
                    break;
                }
                // ** actual game **
                case 2: {

                    if(helpShown){
                    	infoPanel.update();
                    }

                    if (!paused) {
                        // With sound off no STARTED event arrives, so the clock starts on the
                        // first unpaused frame.
                        if(startTime == 0 && !soundOn){
                        	startTime = System.currentTimeMillis();
                        }
                        // Notes are updated during the count-in, the song and the curtain phase,
                        // but not on the result screen.
                        if (phase < 3) {
                              updateNotes();
                        }
                        if (phase == 0) {
                              stateTimer--;
                              if (stateTimer == 0) {
                                    phase = 1;
                              }
                        } else if (phase == 1) {
                              // check for end of song
                              if (danceGauge <= 0 || songTimes[3] <= songPosition) {
                                    // freeze timer
                                    phase = 2;
                                    // The curtain lasts 33 frames: paint slides it in while the
                                    // timer is 16 or more and shows the end message once it drops
                                    // below 27.
                                    stateTimer = 33;

                                    releaseMusic();
                              } else {
                                    // The gauge is capped at 64, its 16 cells of 4 points.
                                    if (danceGauge > 64) {
                                          danceGauge = 64;
                                    }
                              }
                        } else if (phase == 2) {
                              stateTimer--;
                              if (stateTimer == 0) {

                                    if (danceGauge > 0) {

                                    	// A song with every note at judge 0 scores exactly
                                    	// 100,000,000, replacing the running score.
                                    	if (noteCount == judgeCounts[0]) {
                                              judgeCounts[6] = 100000000;
                                        } else {

                                        	// a first holds the largest combo score possible, 10 ·
                                        	// (1 + 2 + … + (noteCount − 1)), since each judge 0
                                        	// adds 10 times the combo before it. The rest of
                                        	// 100,000,000 is split per note, so for 100 notes a =
                                        	// (100,000,000 − 49,500) / 100 = 999,505. Each count
                                        	// then adds its share times bonusWeights/10, e.g.
                                        	// 799,604 per judge 1, on top of the combo score
                                        	// already collected.
                                        	int a = 0;

                                              for (int i = 1; i < noteCount; i++) {
                                                    a += judgeScores[0] * i;
                                              }
                                              a = (100000000 - a) / noteCount;

                                              for (int i = 0; i < 4; i++) {
                                                    judgeCounts[6] += judgeCounts[i]
                                                                * (a
                                                                            * bonusWeights[i] / 10);
                                              }
                                        }
                                        // get high score
                                        if (highScores[songIndex][difficulty] < judgeCounts[6]) {
                                                highScores[songIndex][difficulty] = judgeCounts[6];
                                                saveHighScores();
                                        }
                                        // The result screen needs the text sheets, loaded here if
                                        // missing.
                                        loadJudgeImages();
                                        phase = 3;
                                    } else {
                                          System.out.println("gtfo2");
                                          // A gauge at 0 skips the result screen and goes straight
                                          // back to song select.
                                          phase = 4;
                                    }
                              }
                        } else if (phase == 3) {
                              if (restartRequested) {
                                    phase = 4;
                                    restartRequested = false;
                              }
                        } else if (phase == 4) {
                              // Returns to the song select screen of the menu.
                              enterState(1);
                              restartRequested = false;
                        }

                        //update judge sprite
                        for (int i = songTimesPassed; i < 4; i++) {
                              // At most one lane time is passed per frame. Passing the first two
                              // shows the banners in dialogRects[0] and [1] for 12 frames each.
                              // songTimesPassed counts the times already passed.
                              if (songTimes[i] <= songPosition) {
                                    if (songTimesPassed == 0) {
                                          resultIndex = 0;
                                          resultTimer = 12;
                                    } else if (songTimesPassed == 1) {
                                          resultIndex = 1;
                                          resultTimer = 12;
                                    }

                                    songTimesPassed++;
                                    break;
                              }
                        }

                        // Only moves once the second song time has passed.
                        if (songTimesPassed >= 2 && scrollOffset != 4096) {
                              scrollOffset += 1024;
                        }
                    }
                break;
                }

                default:
                    break;
                }

                // Music requests made elsewhere are carried out here. musicLoopRequested plays with
                // loop count −1, which repeats without end in the Player API; musicOnceRequested
                // plays once. musicLoopRequested wins if both are set. stepOffsets is indexed by
                // soundLevel, which is 0 or 4 here, so the value passed is 0 or 70.
                if (musicLoopRequested) {
                    musicLoopRequested = false;
                    playMusic(-1, stepOffsets[soundLevel]);
                } else if (musicOnceRequested) {
                    musicOnceRequested = false;
                    playMusic(1, stepOffsets[soundLevel]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
          }

            // serviceRepaints waits until the requested paint is done, so drawing is included in
            // the time measured for the frame.
            repaint();
            serviceRepaints();

            long timePassed = System.currentTimeMillis() - startMillis;

            // A frame that took 111 ms or more starts the next one without sleeping.
            if (timePassed < 111L) {
                try {
                    Thread.sleep(111L - timePassed);
                } catch (Exception e) {

                }
            }

            frameCount++;

            // destroyApp is called on every frame once a quit is requested; any exception from it
            // is ignored.
            if (this.quitRequested) {
                DanceGame.releaseMusic();
                try {
                    midlet.destroyApp(false);
                } catch (Exception e) {

                }
            }

        }
    }

    /**
     * Interrupts and restores game execution due to system menu screens.
     */
    private void handleVisibility(int hidden) {
        if (hidden == 1) {
            stopMusic();
        }
        // While a song counts in or plays, hiding pauses it and records the time; showing again
        // leaves it paused, and the player resumes from the pause list.
        if (gameMode == 2 && phase <= 1) { /*only checks if game is already running.*/
            if (hidden == 1) {
                pauseTime = System.currentTimeMillis();
                paused = true;
                cursor = 0;
                return;
            } else if (hidden == 0) {
                return;
            }

        } else if (hidden == 0 && (gameMode != 1 || (phase != 3 && phase != 2))) {
            resumeMusic();
        }

    }

    protected final synchronized void keyPressed(int keyCode) {

    	// While help is shown it takes every key: OK (-5 or g) closes it and rewinds the panel,
    	// and up and down set the flags the panel reads. Nothing else reaches the game.
    	if(helpShown){
            switch (keyCode) {
                case -5:
                case 103: { /* g */
                	helpShown = false;
                	infoPanel.scrollPosition = 0;
                	upHeld=false;
                	downHeld=false;
                    break;
                }
                case -1:
                case 116: { /* t */
                	upHeld = true;
                    break;
                }
                case -2:
                case 98: { /* b */
                	downHeld = true;
                    break;
                }
             }
            return;
        }

    	// On the about page up and down only set the scroll flags; the key still goes on to the
    	// menu code, where phase 4 handles OK and -7.
    	if(gameMode == 1 && aboutShown){
    		switch(keyCode){
    		case -1:
            case 116: { /* t */
            	upHeld = true;
                break;
            }
            case -2:
            case 98: { /* b */
            	downHeld = true;
                break;
            }
    		}
    	}

        // The handlers below test both lastKey and keyCode; since lastKey has just been set to
        // keyCode, each pair tests the same key.
        lastKey = keyCode;

        switch (gameMode) {

        case 1: {

                /* menu */
            if (phase == 0) {
            	// The main menu has six entries, cursor 0–5, and wraps at both ends. cursorShift
            	// starts the 16-pixel slide in drawScrollingMenu.
            	if (lastKey == -1 || keyCode == 116){ /*t*/
                       cursorShift = -3;
                       cursor--;
                       if (cursor < 0) {
                             cursor = 5;
                       }
                 } else if (lastKey == -2 || keyCode == 98){ /*b*/
                       cursorShift = 3;
                       cursor++;
                       if (cursor > 5) {
                             cursor = 0;
                       }
                 } else if (keyCode == -7){
                       // quit confirmation
                       phase = 5;
                       cursor = 0;
                 } else if (lastKey == -5 || keyCode == 103) { /* g */
                       // check cursor
                       if (cursor == 0) { /* Game Start */
                             // go to song selection submenu there
                             phase = 1;
                             cursor = 0;
                       }
                       if(cursor == 1) { /* Tutorial */
                     	 		// gameMode is still 1 here, so resetGame requests no one-shot
                     	 		// music and loadGameImages loads the tutorial sheet and the
                     	 		// tutorial chart. chartLoading keeps the run loop's updateNotes
                     	 		// out while they load.
                     	 		chartLoading = true;

                                phase = 2;
                                cursor = 0;
                                songPosition = 0;
                                difficulty = 0;
                                resetGame();
                                loadGameImages();
                                // The tutorial plays no song, so no STARTED event sets the clock;
                                // it starts now.
                                startTime = System.currentTimeMillis();
                                chartLoading = false;
                                break;
                      }
                      if (cursor == 2) {
                             // go to option menu
                             phase = 3;
                             cursor = 0;
                             stopMusic();
                             break;
                       }
                       if (cursor == 4){
                    	  	helpShown=true;
                    	  	showHelpText();
                    	  	break;
                       }
                       if (cursor == 3){
                        		phase = 4;

                        		// loadSettings re-reads languageIndex from the store before the
                        		// credits are chosen.
                        		aboutShown=true;
                        		loadSettings();
                        		aboutPanel = new TextPanel(new Rect(0, 0, getWidth(), getHeight()-20),0xffffff, 0x000000, new FontWrapper(Font.getDefaultFont()));

            					if(languageIndex==-1){
            						System.out.println("langSelected not selected o.O");
            						break;
            					}
                        		aboutPanel.addText(aboutTexts[0]);
            					// Then add in the version of the application.
            					aboutPanel.addText(midletVersion);
            					// Then add in the about text corresponding to the given language.
            					aboutPanel.addText(aboutTexts[languageIndex+1]);

                      }else if (cursor == 5) {
                             phase = 5;
                             cursor = 0;
                       }
                 }
                 break;
            } else if (phase == 1) {
                  handleSongSelectKey(keyCode);
                  break;
            } else if (phase == 2) {

             // OK ends a tutorial stop. Setting startTime = now − timingInputTime − 2000 makes the
             // elapsed time jump to 2000 ms past the moment the stop was reached, and chartIndex
             // moves past the stop segment, whose two rows share a position.
             if (lastKey == -5 || keyCode == 103) {
        	 		if (timingHeld) {
                		timingHeld = false;
                		startTime = System.currentTimeMillis() - timingInputTime - 2000;
                		System.out.println("set start to "+startTime+", ipt "+timingInputTime);
                		timingInputTime = 0;

                		chartIndex++;
                 }
              } else if (lastKey == -1 || keyCode == 116) { /*t*/
                		// While a stop is shown, up and down scroll the hint panel.
                		if (timingHeld) {
                    		tutorialPanel.handleKey(-1);
                     }
              } else if(lastKey == -2 || keyCode == 98) {
                	 	if (timingHeld) {
                                tutorialPanel.handleKey(-2);
                         }
              } else if (keyCode == -7) {
                 	// Leaving the tutorial releases a held stop so the next frame's clock runs
                 	// again.
                 	timingHeld = false;
                 	timingInputTime = 0;
                    // go to main menu
                    enterState(0);
              }
                break;
            } else if(phase == 4){
            	// OK or -7 closes the about page and drops its panel.
            	if(lastKey == -5 || keyCode ==  103 || keyCode == -7){
            		aboutShown=false;
            		aboutPanel=null;
            		phase=0;
            	}
            	break;
            } else if(phase == 5) {
                 // In the quit dialog left and right toggle cursor between 0 and 1; OK with cursor
                 // 1 saves and quits, with cursor 0 returns to the main menu.
                 if (lastKey == -3 || keyCode == 102 || lastKey == -4 || keyCode == 104) {
                          cursor = (short) (1 - cursor);
                   } else if (lastKey == -5 || keyCode == 103) {

                          if (cursor == 1) {
                                 saveHighScores();
                                 quitRequested = true;
                          } else {
                                 phase = 0;
                          }
                    }
                 break;
            }
            //Song options
            else if(phase==3){
            	handleOptionKey(keyCode);
            	break;
            } else if (phase == 670) {
            	if (lastKey == -5 || keyCode == 103 || keyCode == -7) {
            		startRequested = true;
            	}
            }
            break;
        }

		case 2: {
			if (!paused) {
				// Each lane key sets its bit in pressedLanes for the next updateNotes, marks the
				// lane held (4) and starts the receptor animation. Up is ignored on the result
				// screen (phase 3).
				if ((lastKey == -1 || keyCode == 116) && phase != 3) {
					pressedLanes |= 0x4;
					laneHeldFrames[2] = 4;
					keyHoldTimer[2] = 4;

				} else if (lastKey == -2 || keyCode == 98) {
					pressedLanes |= 0x2;
					laneHeldFrames[1] = 4;
					keyHoldTimer[1] = 4;

				} else if (lastKey == -3 || keyCode == 114 || keyCode == 102 || keyCode == 118) {
					pressedLanes |= 0x1;
					laneHeldFrames[0] = 4;
					keyHoldTimer[0] = 4;

				} else if (lastKey == -4 || keyCode == 121 || keyCode == 104 || keyCode == 110) {
					pressedLanes |= 0x8;
					laneHeldFrames[3] = 4;
					keyHoldTimer[3] = 4;

				} else if (lastKey == -5 || keyCode == 103) {
					// On the result screen this moves on; during the song updateNotes clears it
					// again.
					restartRequested = true;

				} else if (keyCode == -7) {
					// The pause key pauses only during the count-in or the song; later it acts
					// like OK.
					if(phase<=1){
						this.pauseTime = System.currentTimeMillis();

						paused = true;
						stopMusic();
						cursor = 0;
					}else
						restartRequested = true;

				}
				break;
			}
			// Pause list with four rows, cursor 0–3, wrapping at both ends: resume, options, help
			// and leave to the main menu.
			if(subPhase==0){
				boolean closing=false;
				if(lastKey == -1 || keyCode == 116) {
					if(cursor==0){
						cursor=3;
					}else{
						cursor--;
					}

				}else if(lastKey == -2 || keyCode == 98) {
					if(cursor==3){
						cursor=0;
					}else{
						cursor++;
					}

				}else if (lastKey == -5 || keyCode == 103) {

					System.out.println(""+cursor);
					if(cursor==0){
						closing=true;
					}else if(cursor==1){
						//Go to options;
						subPhase=1;
						cursor=0;
					}
					else if(cursor==2){
						System.out.println("should be going to help");
						//Display help screen
						helpShown=true;
						showHelpText();
						break;
					}
					else {
						System.out.println("going to STEP_SUB_M_MAIN from in game? gtfo3");
						// The fourth row leaves the song for the main menu.
						paused = false;
						enterState(0);
					}
				}else if (keyCode == -7) {
					closing=true;
				}

				if(closing){
					// resuming restarts the level
					paused = false;
					startTime += System.currentTimeMillis()
                            - pauseTime;
					// Mode 1 with startSong makes the next frame call resetGame and loadGameImages
					// again, so the song starts over from its count-in.
					gameMode=1;
					startSong=true;
					lives--;
				}
				break;
			}
			// subPhase 1: the pause options use the same handler as the menu options.
			handleOptionKey(keyCode);
			break;
		}
         case 3:
        	 // Up and down toggle cursor between 0 and 1.
        	 if (lastKey == -1 || keyCode == 116 || lastKey == -2 || keyCode == 98) {
                 cursor = (short) (1 - cursor);
             }
        	 break;
         default:
        	 break;
        }
    }

    protected final void keyReleased(int keyCode) {

    	// Releasing up or down stops the help or about scrolling started in keyPressed.
    	if(helpShown){
    		if(keyCode==-1 || keyCode==116)
				upHeld=false;
    		else if(keyCode==-2 ||keyCode==98)
    			downHeld=false;
    	}

    	if(gameMode == 1 && aboutShown){
    		if(keyCode==-1 || keyCode==116)
				upHeld=false;
    		else if(keyCode==-2 ||keyCode==98)
    			downHeld=false;
		}

        // A lane key release drops its held count from 4 to 3, and updateNotes counts it on to 0.
        // These run in every mode while not paused.
        if (!paused && (keyCode == -1 || keyCode == 116)) {
            laneHeldFrames[2]--;
            return;
        }
        if (!paused && (keyCode == -2 || keyCode == 98)) {
            laneHeldFrames[1]--;
            return;
        }
        if (!paused && (keyCode == -3 || keyCode == 114 || keyCode == 102 || keyCode == 118)) {
            laneHeldFrames[0]--;
            return;
        }
        if (!paused && (keyCode == -4 || keyCode == 121 || keyCode == 104 || keyCode == 110)) {
            laneHeldFrames[3]--;
        }
    }

    /* Song selection keys */
    private void handleSongSelectKey(int keyCode) {
        byte previousSong = songIndex;
        // Up and down move the difficulty cursor through 0–4, wrapping, and start the slide in
        // drawScrollingMenu.
        if (lastKey == -1 || keyCode == 116) {
            cursorShift = -3;
            cursor--;
            if (cursor < 0) {
                cursor = 4;
            }
        } else if (lastKey == -2 || keyCode == 98) {
            cursorShift = 3;
            cursor++;
            if (cursor >= 5) {
                cursor = 0;
            }
        } else if (lastKey == -3 || keyCode == 102) {
        	// Left and right change the song only if more than 2000 ms have passed since the last
        	// change, and wrap at both ends.
        	long time = System.currentTimeMillis();

            if (time-lastSongSwitch>2000) {
            	lastSongSwitch=time;
                // scroll left
                songIndex--;
                if (songIndex < 0) {
                    songIndex = (byte) (songCount - 1);
                }
            }
        } else if (lastKey == -4 || keyCode == 104) {
        	long time = System.currentTimeMillis();

            if (time-lastSongSwitch>2000) {
                lastSongSwitch=time;
                // scroll right
                songIndex++;
                if (songIndex >= songCount) {
                    songIndex = 0;
                }
            }

        } else if (lastKey == -5 || keyCode == 103) {
            // go to song start
                try {
                    // The difficulty is the row under the cursor when OK is pressed.
                    difficulty = cursor;
                    startSong = true;
                    System.out.println("going into game");
                } catch (Exception e) {
                }
        } else if (keyCode == -7) {
            // go to mainmenu
            phase = 0;
            cursor = 0;
        }

        // A song change releases the player and asks for the new song to loop.
        if (previousSong != songIndex) {

            DanceGame.releaseMusic();
            musicLoopRequested = true;
        }

    }

    /**
     * Scores one judge: updates counts, gauge, score and combo.
     */
    private static void scoreJudgement(int judge) {
        // ** score judgement

        int combo = 1 + (comboCount >> 2);

        // The combo multiplier is 1 + comboCount / 4, capped at 3: a combo of 5 gives 2, and 8 or
        // more gives 3.
        if (combo > 3) {
            combo = 3;
        }

        // increase judgement count for current judgement type
        judgeCounts[judge]++;
        if (difficulty != 4) {
            // The gauge moves by (2 − judge) · multiplier: judge 0 adds 2·m, 1 adds m, 2 nothing,
            // 3 takes m and 4 takes 2·m. Difficulty 4 skips this, so there the gauge only falls,
            // through misses.
            danceGauge += (2 - judge) * combo;
        }

        // Uses the combo before this note, so the first note of a combo adds nothing.
        judgeCounts[6] += judgeScores[judge] * comboCount; // total score

        if (judge <= 1) {
            // Only judges 0 and 1 extend the combo; updateNotes resets it for 2 and worse.
            comboCount++;

            if (comboCount > judgeCounts[5]) {
                judgeCounts[5] = comboCount;
            }

            if (comboCount > 3) {
                comboFlash = 8;
            }
        }
    }

    private void updateNotes() {
        long cutoff;

        // convert milliseconds to chart ticks
        elapsedMs = (elapsedMs * 150) / 1000;

        // tempo map
        for (int i = chartIndex; i < chartLength; i++) {
            // At most one tempo row is passed per frame: chartIndex moves on when the tick time
            // passes its row.
            if (elapsedMs > tempoMap[i][1]) {
                chartIndex++;
                break;
            }
        }

        // the wait in between, since no notes here
        if ((tempoMap[chartIndex][0] - tempoMap[chartIndex - 1][0]) == 0) {

            // A segment whose two rows share a chart position is a stop: songPosition stays put,
            // and in the tutorial the clock is held until OK. Returning here also keeps the note
            // timing below from dividing by the zero position span.
            if (phase == 2){
            	timingHeld = true;
                if(timingInputTime==0){
                	timingInputTime=System.currentTimeMillis()
                    -startTime;
                	System.out.println("killed start at "+startTime+", ipt "+timingInputTime);
                }
            }
            return;
        }

        // Linear interpolation inside the segment: with rows {0, 0} and {4096, 300}, 150 ticks
        // gives 150 · 4096 / 300 = 2048.
        songPosition = elapsedMs - tempoMap[chartIndex - 1][1];
        songPosition = songPosition
                * (tempoMap[chartIndex][0] - tempoMap[chartIndex - 1][0])
                / (tempoMap[chartIndex][1] - tempoMap[chartIndex - 1][1]);

        // native timing
        songPosition += tempoMap[chartIndex - 1][0];

        // Notes more than 1024 units behind the current position, 32 pixels above the receptors,
        // have left the window. cutoff is that position, clamped at 0.
        if (songPosition > 1024) {
            cutoff = songPosition - 1024;
        } else {
            cutoff = 0;
        }

        // tempFirst is the first note before this frame's advance, so a note that left the window
        // unjudged can be counted as a miss below.
        int tempFirst = noteStartIndex;

        // At most one note leaves the window per frame.
        for (int i = noteStartIndex; i < noteCount; i++) {
            if (noteTable[i][1] < cutoff) {
                noteStartIndex = i + 1;
                break;
            }
        }

        // Only the first two notes in the window are judged each frame.
        for (int i = noteStartIndex; i < (noteStartIndex + 2)
                && i < noteCount; i++) {
            // timing for this note
            long noteTime = noteTable[i][1] - tempoMap[chartIndex - 1][0];

            // calculate time
            noteTime = noteTime * (tempoMap[chartIndex][1] - tempoMap[chartIndex - 1][1])
                    / (tempoMap[chartIndex][0] - tempoMap[chartIndex - 1][0]);

            noteTime += tempoMap[chartIndex - 1][1];

            // check difference between chart time and current elapsed time
            int differential = abs((int) (noteTime - elapsedMs));

            // lanes where a freeze arrow ends
            int n = (noteTable[i][0] & 0xf0) >> 4;

            // A pressed lane counts as hit within 30 ticks (200 ms), except on lanes where this
            // note ends a freeze, which are judged by holding instead.
            if (differential < 30) {
                for (int k = 0; k < 4; k++) {
                    if ((noteTable[i][0] & (1 << k)) != 0 && (n & (1 << k)) == 0
                            && (autoPlay || (pressedLanes & (1 << k)) != 0)) {
                        noteTable[i][3] |= (1 << k);
                    }
                }
            }

            // end of a freeze arrow
            if (i == noteStartIndex
                    && (noteTable[i][0] & 0xf0) != 0
                    && (noteTable[i][0] & 0x1000) == 0
                    && (differential < 25 || noteTime <= elapsedMs)) {

                // Handled once, on the first note in the window, when its time is within 25 ticks
                // or has passed; each lane still held then scores the judge saved when its freeze
                // began.
                noteTable[i][0] |= 0x1000;

                for (int k = 0; k < 4; k++) {
                    if (autoPlay || (n & (1 << k) & heldLanes) != 0) {
                        scoreJudgement(laneJudges[k]);
                        judgeIndex = 8;
                        judgeTimer = 4;
                        noteTable[noteStartIndex][4] = 4;
                        noteTable[noteStartIndex][0] |= 0x2000; // judged
                        noteTable[noteStartIndex][3] |= (1 << k);
                    }
                }
                // The ended lanes leave heldLanes here, so the release check below doesn't count
                // them.
                heldLanes &= ~n;
            }

            // A note is judged once every lane it starts (ignoring lanes where a freeze ends) has
            // been hit; a two-lane note needs both presses within the 30-tick window.
            if (((noteTable[i][3] & 0xf & (~n)) == (noteTable[i][0]
                    & 0xf & (~n)))
                    && (noteTable[i][0] & 0x2000) == 0) { // judged

                // linger here for 4 frames
                noteTable[i][4] = 4;
                noteTable[i][0] |= 0x2000; // judged

                byte judge = -1;
                for (int k2 = 0; k2 < 4; k2++) {
                    // The judge is the first threshold above the distance: a note 27 ticks off
                    // gets 3. If the last lane arrives after the distance has reached 30, no judge
                    // is given and the note is only marked judged.
                    if (autoPlay || differential < judgeThresholds[k2]) {
                        judge = judgeIndex = (byte) k2;
                        judgeTimer = 4;
                        if (k2 > 1) {
                              comboFlash = 0;
                              comboCount = 0;
                        }
                        break;
                    }
                }

                if (judge != -1) {
                    // A freeze start saves its judge per lane and adds the lane to heldLanes;
                    // scoring waits for the freeze end above.
                    if ((noteTable[i][0] & 0xf00) != 0) {
                        // start of a freeze arrow: scored when it ends
                        for (int k = 0; k < 4; k++) {
                            if ((noteTable[i][3] & (1 << k)) != 0 && (noteTable[i][0] & (1 << k + 8)) != 0) {
                                laneJudges[k] = judge;
                                heldLanes |= 1 << k;
                            }
                        }
                    } else {
                        scoreJudgement(judge);
                    }
                }
            }
        }

        if (tempFirst != noteStartIndex) {
            // A note that left the window with no hit, no freeze end and no judged flag (mask
            // 0x30f0) is a miss: judgeCounts[4] + 1, gauge −2 (−16 on difficulty 4) and the combo
            // reset.
            if ((noteTable[tempFirst][0] & 0x30f0) == 0) {
                noteTable[tempFirst][0] |= 0x1000; // judged

                judgeCounts[4]++;

                if (difficulty == 4) {
                    danceGauge -= 16;
                } else {
                    danceGauge -= 2;
                }

                int nextNote;
                for (int k = 0; k < 4; k++) {
                    // A missed freeze start gets judge 4 on its lanes, and the next note carrying
                    // that lane bit is marked as dropped on that lane, so it draws in the released
                    // colour.
                    if ((noteTable[tempFirst][0] & (1 << k)) != 0 && (noteTable[tempFirst][0] & 0xf00) != 0) {
                        laneJudges[k] = 4;
                        nextNote = tempFirst + 1;
                        while (nextNote < noteCount && (noteTable[nextNote][0] & (1 << k)) == 0) {
                            nextNote++;
                        }
                        if (nextNote < noteCount) {
                            noteTable[nextNote][3] |= (1 << (k + 4));
                        }
                    }
                }
                judgeIndex = 4;
                judgeTimer = 4;
                comboFlash = 0;
                comboCount = 0;
            }
        }

        // heldBefore keeps the held lanes from before this frame's countdown, so a lane that drops
        // out can be detected below. Lanes whose freeze just ended were already removed above, so
        // finishing a hold is not taken as a release.
        byte heldBefore = heldLanes;

        // Counts released keys down from 3 to 0; a lane reaching 0 leaves heldLanes.
        for (int i = 0; i < 4; i++) {
            if (laneHeldFrames[i] > 0 && laneHeldFrames[i] != 4) {
                laneHeldFrames[i]--;
            }
            if (laneHeldFrames[i] == 0) {
                heldLanes = (byte) (heldLanes & (~(1 << i)));
            }

            // A held freeze that dropped out before its end: the next note on that lane with
            // freeze-end bits is marked as dropped on lane i, and lane i flashes spriteTable row 9
            // for 4 frames.
            if ((heldBefore & (1 << i)) != 0 && (heldLanes & (1 << i)) == 0) {
                // find the next note on the lane
                int nextNote;
                nextNote = noteStartIndex;

                while (nextNote < noteCount) {
                    if ((noteTable[nextNote][0] & (1 << i)) != 0 && (noteTable[nextNote][0] & 0xf0) != 0) {
                        break;
                    }
                    nextNote++;
                }

                if (nextNote < noteCount) {
                    noteTable[nextNote][3] |= (1 << (i + 4));
                    flashJudge[i] = 9;
                    flashTimer[i] = 4;
                }
            }
        }

        // Both are consumed each frame, so an OK during count-in or play is discarded.
        restartRequested = false;
        pressedLanes = 0;
    }

    /* Sub menu handling */
    private void handleOptionKey(int keyCode) {
              // Options: row 0 is the appearance (0–3), row 1 the sound level (0 off, 4 on)
              // and row 2 the language (0–2). All three wrap. OK acts like right.
              if (lastKey == -1 || keyCode == 116) { //t
                    // Up and down move through the three rows, wrapping.
                    if (cursor == 0) {
                          cursor = 2;
                    } else {
                          cursor--;
                    }
              } else if (lastKey == -2 || keyCode == 98) { //b
                    if (cursor == 2) {
                          cursor = 0;
                    } else {
                          cursor++;
                    }
              } else if (lastKey == -3 || keyCode == 102 ) { // f
                    if (cursor == 0) {
                          appearance--;
                    } else if (cursor == 1) {
                          soundLevel = soundLevel == 0 ? (byte) 4 : (byte) 0;
                    } else {
                          languageIndex--;
                    }
              } else if (lastKey == -5 || keyCode == 103 || lastKey == -4 || keyCode == 104) { //g
                    if (cursor == 0) {
                          appearance++;
                    } else if (cursor == 1) {
                          soundLevel = soundLevel == 0 ? (byte) 4 : (byte) 0;
                    } else {
                          languageIndex++;
                    }
              } else if (keyCode == -7) {

                    // Leaving the options returns in play to the pause list with its options row
                    // selected, and in the menu to the main list on its options row, asking for
                    // the looping menu music that stopMusic cut when options opened.
                    if (gameMode == 2) {
                          subPhase = 0;
                          cursor = 1;
                    } else {
                          phase = 0;
                          cursor = 2;
                          musicLoopRequested = true;
                          musicOnceRequested = false;
                    }
                    // Both stores are written on every exit from the options.
                    saveHighScores();
                    saveSettings();

                    // reload resources if language has changed
                    if (prevLanguage != languageIndex) {
                    	applyLanguage(languageIndex);
                        loadHelpImages();
                    }
                    prevLanguage = languageIndex;
              }
              // Left and right move the values past their ends; these wrap them back: appearance
              // 0–3, sound 0 or 4, language 0–2.
              if (appearance < 0) {
                    appearance = 3;
              } else if (appearance > 3) {
                    appearance = 0;
              }
              if (soundLevel < 0) {
                    soundLevel = 4;
              } else if (soundLevel > 4) {
                    soundLevel = 0;
              }
              if (languageIndex < 0) {
                    languageIndex = 2;
              } else if (languageIndex > 2) {
                    languageIndex = 0;
              }
              soundOn = soundLevel == 4;
        }

    /**
     * Writes the settings and the high score table to the "sys" store.
     */
    private static void saveHighScores() {
        clearSaveBuffer();
        saveBuffer[1] = appearance;
        saveBuffer[2] = soundLevel;
        saveBuffer[3] = lastLevel;
        int i = 4;
        for (int a = 0; a < 5; a++) {
            for (int b = 0; b < 5; b++, i += 4) {
                // Little-endian, lowest byte first: 305 is stored as 49, 1, 0, 0.
                saveBuffer[i] = (byte) highScores[a][b];
                saveBuffer[i + 1] = (byte) (highScores[a][b] >> 8);
                saveBuffer[i + 2] = (byte) (highScores[a][b] >> 16);
                saveBuffer[i + 3] = (byte) (highScores[a][b] >>> 24);
            }
        }
        try {
            // The store is deleted and recreated so it holds only this buffer; a failed delete,
            // such as on a first run, is ignored.
            RecordStore.deleteRecordStore("sys");
        } catch (RecordStoreException e1) {
        }

        try {
            sysStore = RecordStore.openRecordStore("sys",
                    true);
            sysStore.addRecord(saveBuffer, 0, saveBuffer.length);
            sysStore.closeRecordStore();
        } catch (RecordStoreException e) {

        }
    }

    /**
     * Restores what saveHighScores wrote. On a new, empty store getRecord(0) throws and is caught,
     * the store is closed there, and the settings keep their current values and the scores their
     * defaults.
     */
    private static void loadHighScores() {

        clearSaveBuffer();
        try {
            sysStore = RecordStore.openRecordStore("sys", true);
            int numRec = sysStore.getNumRecords();
            // Reads the record with the highest id, the last one written.
            saveBuffer = sysStore.getRecord(numRec);
            sysStore.closeRecordStore();
            appearance = saveBuffer[1];
            soundLevel = saveBuffer[2];
            soundOn = soundLevel == 4;
            lastLevel = saveBuffer[3];
            int i = 4;
            for (int a = 0; a < 5; a++) {
                for (int b = 0; b < 5; b++) {
                    // Only the top byte keeps its sign; the lower three are masked to 0–255 before
                    // shifting.
                    highScores[a][b] = (saveBuffer[i + 3] << 24)
                            + ((saveBuffer[i + 2] & 0xff) << 16)
                            + ((saveBuffer[i + 1] & 0xff) << 8) + (saveBuffer[i] & 0xff);
                    // Values above the 100,000,000 perfect score are reset to 0.
                    if (highScores[a][b] > 100000000) {
                        highScores[a][b] = 0;
                    }
                    i += 4;
                }
            }

        } catch (RecordStoreException e) {
            // getRecord throws before the close above, and an open store can't be deleted.
            try {
                sysStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Zeroes all 104 bytes.
     */
    private static void clearSaveBuffer() {
        for (int a = 103; a >= 0; a--) {
            saveBuffer[a] = 0;
        }
    }

    /* Reloads the language dependent images. */
    private static void loadHelpImages() {

		images[10] = null;
		images[11] = null;
		nextImage = null;
		helpImage = null;

		images[12] = null;

        // An exception stops loading at that image, leaving the later ones null.
        try {

	        if (images[17]==null)
				images[17]=Image.createImage("/language.png");

	        if(languageIndex==0){

	        	if(images[12]==null)
	    			images[12]=Image.createImage("/text00_en.png");

	        	if(images[10]==null)
	    			images[10]=Image.createImage("/ascii00_en.png");

	        	if (images[11]==null)
					images[11]=Image.createImage("/ascii01_en.png");

				nextImage = Image.createImage("/next_en.png");
				helpImage = Image.createImage("/help_en.png");

	        }else if(languageIndex==1){

	        	if(images[12]==null)
	    			images[12]=Image.createImage("/text00_sp.png");

	        	if(images[10]==null)
	    			images[10]=Image.createImage("/ascii00_sp.png");

	        	if (images[11]==null)
					images[11]=Image.createImage("/ascii01_sp.png");

				nextImage = Image.createImage("/next_sp.png");
				helpImage = Image.createImage("/help_sp.png");

	        }else{

	        	if(images[12]==null)
	    			images[12]=Image.createImage("/text00_pt.png");

	        	if(images[10]==null)
	    			images[10]=Image.createImage("/ascii00_pt.png");

	        	if (images[11]==null)
					images[11]=Image.createImage("/ascii01_pt.png");

				nextImage = Image.createImage("/next_pt.png");
				helpImage = Image.createImage("/help_pt.png");

	        }}catch(Exception ex){

	        }

        }

    /**
     * Loads the text sheets the result screen draws from, in the current language; slots already
     * loaded are kept.
     */
    private static void loadJudgeImages() {

        try {

	        if(languageIndex==0){

	        	if(images[10]==null)
	    			images[10]=Image.createImage("/ascii00_en.png");

	        	if (images[11]==null)
					images[11]=Image.createImage("/ascii01_en.png");

	        	if(images[12]==null)
	    			images[12]=Image.createImage("/text00_en.png");

	        }else if(languageIndex==1){

	        	if(images[10]==null)
	    			images[10]=Image.createImage("/ascii00_sp.png");

	        	if (images[11]==null)
					images[11]=Image.createImage("/ascii01_sp.png");

				if(images[12]==null)
	    			images[12]=Image.createImage("/text00_sp.png");

	        }else{

		        	if(images[10]==null)
		    			images[10]=Image.createImage("/ascii00_pt.png");

		        	if (images[11]==null)
						images[11]=Image.createImage("/ascii01_pt.png");

				if(images[12]==null)
	    			images[12]=Image.createImage("/text00_pt.png");

	        }}catch(Exception ex){

	        }

        }

    /**
     * Resume music if game is not paused, assuming previous music is loaded.
     */
    private void resumeMusic() {
        // Repeats the last playMusic request; lastMusic −1 means none was ever made.
        try {
            if (lastMusic != -1) {
                this.playMusic(musicLoopCount, musicParam);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and closes the music player.
     */
    private static void stopMusic() {
        // Unlike releaseMusic it doesn't deallocate; both leave midiPlayer null, so the next
        // playMusic builds a new player.
        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.close();
                midiPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Stops music and deallocates resources.
     */
    static void releaseMusic() {
        try {
            // Stops, deallocates and closes the player, then asks for garbage collection.
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.deallocate();
                midiPlayer.close();
                midiPlayer = null;
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /* Plays the music of the selected song. */
    private void playMusic(int loop, int extra) {
        // The request is recorded even with sound off, so resumeMusic can repeat it later.
        if (lastMusic == -1) {
            lastMusic = songIndex;
        }
        currentMusic = songIndex;

        musicLoopCount = loop;
        musicParam = extra;

        if (soundOn) {
            try {
            	/* Checks if the music has changed */
                if (currentMusic != lastMusic) {
                    releaseMusic();
                    lastMusic = currentMusic;
                }
                // A new player is created from the resource named after songIndex, realized,
                // prefetched and started; its STARTED event sets the play clock in playerUpdate.
                if (midiPlayer == null) {
                	try{
            			midiPlayer=Manager.createPlayer(getClass().getResourceAsStream("/"+songIndex + ".mid"), "audio/midi");
            			midiPlayer.addPlayerListener(this);
            			midiPlayer.setLoopCount(loop);
                        midiPlayer.realize();
                        midiPlayer.prefetch();
                        midiPlayer.start();
                        return;
                	}catch (Exception ex) {

                        // A failed player is closed and dropped, so the next call tries again from
                        // scratch.
                        if (midiPlayer != null) {
                            midiPlayer.close();
                            midiPlayer = null;
                        }
                        System.err.println("Problem creating player");
                        return;
                    }
                }
                try{
                	// An existing player for the same song is started again.
                	midiPlayer.start();
                }catch (Exception ex){
                	System.out.println(ex);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the next chart byte, −1 past the end of the buffer as InputStream.read does, or 0 if
     * the read throws.
     */
    private static int readChartByte() {
    	int a=0;
        try {
            a=chartStream.read();
        } catch (Exception e) {

        }
        return a;
    }

    private int readChartInt() {
        // Little-endian: bytes 0x2C, 0x01, 0, 0 give 300. Java evaluates the operands left to
        // right, so the first byte read is the lowest.
        return readChartByte() + (readChartByte() << 8) + (readChartByte() << 16)
                + (readChartByte() << 24);
    }

    /**
     * Chart layout, all ints little-endian: the tempo row count, that many {position, tick} pairs,
     * four song times, then one block per difficulty of a note count, that many note times and
     * that many one-byte note types. Blocks below the chosen difficulty are read and overwritten,
     * leaving the chosen one in noteTable.
     */
    private void loadChart() {
        chartInput = null;
        try {

        	// The menu loads the tutorial chart; play loads the chart named after songIndex.
        	if(gameMode==1){
        	        this.chartInput = new DataInputStream(this.getClass()
        	                      .getResourceAsStream("/i.ssqm"));

        	}else{

        	        this.chartInput = new DataInputStream(this.getClass()
        	                      .getResourceAsStream("/" + songIndex + ".ssqm"));

        	}
        	// A read may return fewer bytes than the chart holds, so reading goes on until the
        	// stream ends or the buffer is full.
        	int r = 0, n;
        	while (r < 8192 && (n = this.chartInput.read(chartReadBuffer, r, 8192 - r)) > 0) {
        	    r += n;
        	}
        	this.chartInput.close();

            // Rewinds chartStream to byte 0 of the freshly filled buffer; any failure is ignored
            // and the buffer is parsed as it stands.
            chartStream.reset();
        } catch (Exception ex) {

        }

        // number of BPM changes
        chartLength = readChartInt();

        // load tempo map
        tempoMap[0][1] = 0;

        int i;

        for (i = 1; i < chartLength + 1; i++) {
            tempoMap[i][0] = readChartInt();
            tempoMap[i][1] = readChartInt();
        }

        // extrapolate the zero entry and one entry past the end
        tempoMap[0][0] = tempoMap[1][0];
        tempoMap[0][0] -= (tempoMap[2][0] - tempoMap[1][0]) * tempoMap[1][1]
                / (tempoMap[2][1] - tempoMap[1][1]);

        // The row after the last repeats the last segment's step, so interpolation keeps going
        // after the final tempo row.
        tempoMap[i][0] = tempoMap[i - 1][0] + (tempoMap[i - 1][0] - tempoMap[i - 2][0]);
        tempoMap[i][1] = tempoMap[i - 1][1] + (tempoMap[i - 1][1] - tempoMap[i - 2][1]);

        // During play songTimes[0] and [1] trigger the two banners, and songTimes[3] ends the
        // song.
        for (int k = 0; k < 4; k++) {
            // song times
            songTimes[k] = readChartInt();
        }

        for (int n = 0; n <= difficulty; n++) {
            noteCount = readChartInt();

            // note times
            for (int j = 0; j < noteCount; j++) {
                noteTable[j][1] = readChartInt();
                // Clears the freeze length, hit bits and burst count left from the previous block
                // or song.
                noteTable[j][2] = noteTable[j][3] = noteTable[j][4] = 0;
            }

            // note types
            for (int j = 0; j < noteCount; j++) {
                noteTable[j][0] = readChartByte();
                int h = (noteTable[j][0] & 0xf0) >> 4;

                // hold notes
                if (h != 0) {
                    // For each lane where this note ends a freeze, the search goes back to the
                    // nearest earlier note on that lane, marks it as the freeze start (bit lane +
                    // 8), and stores the length in 64-unit steps in byte lane of noteTable[j][2];
                    // a freeze of 3200 units stores 50.
                    for (int k = 0; k < 4; k++) {
                        if ((h & (1 << k)) != 0) {

                            int l = j - 1;
                            while (l >= 0
                                    && (noteTable[l][0] & (1 << k)) == 0) {
                                l--;
                            }
                            noteTable[l][0] |= (1 << k) << 8;

                            int steps = (noteTable[j][1] - noteTable[l][1]) >> 6;
                            noteTable[j][2] |= steps << (k * 8);

                        }
                    }
                }
            }
        }
    }

    /**
     * Enters the specified menu state.
     * 
     * @param state
     *            The state to change to.
     */
    private static void enterState(int state) {

    	 try {

			if (images[17]==null)
				images[17]=Image.createImage("/language.png");

			if (images[9]==null)
				images[9]=Image.createImage("/title0000.png");

             if(languageIndex==0){

    			if (images[10]==null)
       				images[10]=Image.createImage("/ascii00_en.png");

    			if(images[11]==null)
    				images[11]=Image.createImage("/ascii01_en.png");

    			if (images[13]==null)
    				images[13]=Image.createImage("/konami_logo.png");

    			if (images[14]==null)
    				images[14]=Image.createImage("/konami_support.png");

				if (images[15]==null)
					images[15]=Image.createImage("/song.png");

				// The prompt images are reloaded on every call, in the current language.
				nextImage = Image.createImage("/next_en.png");
				helpImage = Image.createImage("/help_en.png");
				tutorialImage = Image.createImage("/tutorial.png");

             }else if(languageIndex==1){

        	if (images[10]==null)
   				images[10]=Image.createImage("/ascii00_sp.png");

			if(images[11]==null)
				images[11]=Image.createImage("/ascii01_sp.png");

			if (images[13]==null)
				images[13]=Image.createImage("/konami_logo.png");

			if (images[14]==null)
				images[14]=Image.createImage("/konami_support.png");

				if (images[15]==null)
    				images[15]=Image.createImage("/song.png");

				nextImage = Image.createImage("/next_sp.png");
				helpImage = Image.createImage("/help_sp.png");
				tutorialImage = Image.createImage("/tutorial.png");

             }else{

            	 if (images[10]==null)
       				images[10]=Image.createImage("/ascii00_pt.png");

				if(images[11]==null)
        				images[11]=Image.createImage("/ascii01_pt.png");

			if (images[13]==null)
				images[13]=Image.createImage("/konami_logo.png");

			if (images[14]==null)
				images[14]=Image.createImage("/konami_support.png");

				if (images[15]==null)
    				images[15]=Image.createImage("/song.png");

				nextImage = Image.createImage("/next_pt.png");
				helpImage = Image.createImage("/help_pt.png");
				tutorialImage = Image.createImage("/tutorial.png");

             }

    		}catch(Exception e){

    		}
        // gameMode is set even if an image failed to load.
        gameMode = 1;
        phase = state;

        musicLoopRequested = true;
        cursor = 0;

    }

    /**
     * Resets new game data.
     */
    private void resetGame() {
        // clear judgement counters
        for (int i = 0; i < 7; ++i) {
            judgeCounts[i] = 0;
        }

        startTime = 0;
        noteStartIndex = 0;
        lastChartIndex = 1;
        // Segment 1 runs between rows 0 and 1; lastChartIndex matches it so the tutorial only
        // reacts to a real change.
        chartIndex = 1;

        comboCount = 0;
        songTimesPassed = 0;
        elapsedMs = 0;
        songPosition = 0;
        lastTick = 0;

        // descriptors + animations
        comboFlash = 0;
        judgeTimer = 0;
        resultTimer = 0;
        stopCount = 0;

        // Difficulty 4 starts the gauge full, since it never rises there.
        if (difficulty == 4) {
            danceGauge = 64;
        } else {
            danceGauge = 32;
        }
        for (int i = 0; i < 4; i++) {
            keyHoldTimer[i] = 0;
            laneHeldFrames[i] = 0;
            // 4 means no freeze judge is pending on the lane.
            laneJudges[i] = 4;
            flashTimer[i] = 0;
        }
        gradeIndex = 0;
        heldLanes = 0;
        restartRequested = false;
        pressedLanes = 0;
        scrollOffset = 0;
        paused = false;
        chartInput = null;
        // Any menu preview music is released before the song's own music is requested.
        DanceGame.releaseMusic();
        // In game the song is played once, started by the run loop on this frame through
        // musicOnceRequested.
        if (gameMode == 2) {
        	musicOnceRequested=true;
        	musicLoopRequested=false;
        }
    }

    /**
     * Loads the play images (in the menu the tutorial sheet goes in slot 0, in play the song
     * background), then the chart.
     */
    private void loadGameImages() {
        try {

            if (images[1] == null) {
            	images[1] = Image.createImage("/arrow0000.png");
            }
            if (images[2] == null) {
            	images[2] = Image.createImage("/arrow0001.png");
            }
            if (images[4] == null) {
                  images[4] = Image.createImage("/arrow0003.png");
            }
            if (images[5] == null) {
                  images[5] = Image.createImage("/arrow0004.png");
            }
            if (images[6] == null) {
                  images[6] = Image.createImage("/arrow0005.png");
            }
            if (images[7] == null) {
                  images[7] = Image.createImage("/frame00.png");
            }
            if (images[8] == null) {
                  images[8] = Image.createImage("/UI_life00.png");
            }

            if (gameMode == 1) {
                  images[0] = Image.createImage("/ascii02.png");
            } else {
                images[0]=Image.createImage("/"+songIndex+".png");
            }

           	animTimer = 0;

			if(languageIndex==0){
				if(images[10]==null)
					images[10]=Image.createImage("/ascii00_en.png");

				if(images[12]==null)
					images[12] = Image.createImage("/text00_en.png");

				helpImage = Image.createImage("/help_en.png");
				nextImage = Image.createImage("/next_en.png");

			}else if(languageIndex==1){
				if(images[10]==null)
					images[10]=Image.createImage("/ascii00_sp.png");

				if(images[12]==null)
					images[12] = Image.createImage("/text00_sp.png");

				helpImage = Image.createImage("/help_sp.png");
				nextImage = Image.createImage("/next_sp.png");

			}else{
				if(images[10]==null)
					images[10]=Image.createImage("/ascii00_pt.png");

				if(images[12]==null)
					images[12] = Image.createImage("/text00_pt.png");

				helpImage = Image.createImage("/help_pt.png");
				nextImage = Image.createImage("/next_pt.png");

			}

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The chart is parsed for the current gameMode and songIndex, after the images.
        loadChart();
    }

    private void drawNotes() {
        int n, hc, lc, jb, k, x, j;

        // j is songPosition rounded to the nearest 1024 units; when it changes the idle receptors
        // draw source row 128 for one frame, a pulse every 1024 units.
        j = (int) (songPosition + 512) >> 10;

        // receptors
        for (int i = 0; i < 4; i++) {

            n = laneOffset + 8 + (i << 5);
            lc = i << 5;

            // A fresh press (4) is decremented to 3 here and draws source row 0; the rows step by
            // 32 as the timer runs out.
            if (keyHoldTimer[i] > 0) {
                keyHoldTimer[i]--;
                k = (3 - keyHoldTimer[i]) << 5;
            } else {
                k = (j != lastTick) ? 128 : 0;
            }

            // Held lanes skip this receptor; the held sprite is drawn over them after the notes.
            if ((heldLanes & (1 << i)) == 0) {
            	drawSprite(4, n, 24, 32, 32, lc, k);
            }
        }

        lastTick = j;

        // Normal notes cycle through four 32-pixel source rows, one step per 256 units of
        // songPosition.
        hc = ((int) (songPosition) >> 8);
        jb = (hc % 4) << 5;

        // find the last note on screen
        lc = 0;
        // The scan goes forward until no freeze is open and the next note is more than 5120 units
        // (160 pixels) ahead, so a long freeze whose end is far off stays drawn. The notes are
        // then drawn back to front, so earlier notes end up on top. A scan that runs past the last
        // note starts drawing at the last note, not at the row after it.
        for (x = noteStartIndex; x < noteCount; x++) {
            if ((noteTable[x][0] & 0xf00) != 0) {
                lc |= (noteTable[x][0] & 0xf00) >> 8;
            }
            if ((noteTable[x][0] & 0xf0) != 0) {
                lc &= ~((noteTable[x][0] & 0xf0) >> 4);
            }
            if (lc == 0 && (int) (noteTable[x][1] - songPosition) > 5120) {
                break;
            }
        }

        // While still on screen
        for (x = Math.min(x, noteCount - 1); x >= noteStartIndex; x--) {
            if ((noteTable[x][0] & 0x4000) == 0) {
                for (int i = 0; i < 4; i++) {
                    if ((noteTable[x][0] & (1 << i)) != 0) {
                        n = laneOffset + 8 + (i << 5);

                        // burst animation
                        if (noteTable[x][4] > 0 && (noteTable[x][3] & (1 << i)) != 0) {
                            drawClippedSprite(5, n - 8, 16, 48, 48, i * 48, (3 - noteTable[x][4]) * 48);
                        }

                        // *** NOTE RENDERS ***
                        int yy = (((int) (noteTable[x][1] - songPosition)) << 5) / 1024 + 24;

                        short sx = arrowFrames[i][0];
                        short sy = arrowFrames[i][1];

                        // Freeze starts (bit lane + 8) are skipped; each freeze is drawn from its
                        // end note, with its head at yy − hc.
                        if ((noteTable[x][0] & (1 << (i + 8))) == 0) {
                            if ((noteTable[x][0] & (1 << (i + 4))) != 0 && (noteTable[x][3] & (1 << i)) == 0) {

                                // freeze arrow length
                                hc = ((noteTable[x][2] >> (i * 8)) & 0xff) * 200 / 100;

                                // While held, the body is cut off at the receptor row, so it
                                // shrinks as the hold goes on.
                                if ((heldLanes & (1 << i)) != 0 && (yy - hc < 24)) {
                                    hc = yy - 24;
                                }

                                lc = noteTable[x][3] & (1 << (i + 4));

                                drawHoldPiece(lc, hc, yy, i);

                                drawClippedSprite(6, n, yy - hc, 32, 32, sx, 0);

                                // The shortened length is written back as steps, so a held freeze
                                // stays shortened on later frames.
                                k = hc * 100 / 200;
                                noteTable[x][2] &= ~(0xff << (i * 8));
                                noteTable[x][2] |= k << (i * 8);

                                drawClippedSprite(6, n, yy, 32, 32, sx, 64);
                            } else if ((noteTable[x][0] & 0x2000) == 0) {

                                // Judged notes are no longer drawn; a freeze start that is still
                                // unjudged draws just its head.
                                if ((noteTable[x][0] & 0xf00) != 0) {
                                    drawClippedSprite(6, n, yy, 32, 32, sx, 0);
                                } else {
                                    // Normal notes use sheet 1 only when their time falls in the
                                    // first 256 of each 1024 units (bits 8 and 9 clear), and sheet
                                    // 2 otherwise.
                                    k = 1;
                                    if (((noteTable[x][1] / 256) & 1) != 0
                                		|| ((noteTable[x][1] / 512) & 1) != 0) {
                                        k = 2;
                                    }

                                    drawClippedSprite(k, n, yy, 32, 32, sx, sy + jb);
                                }
                            }
                        }
                    }
                }

                // burst animation
                if (noteTable[x][4] > 0) {
                    // The burst counts down once per frame per note.
                    noteTable[x][4]--;
                }
            }
        }
        // Counts keyHoldTimer down a second time this frame and draws the held receptor over held
        // lanes.
        for (int i = 0; i < 4; i++) {
            n = laneOffset + 8 + (i << 5);
            lc = i << 5;

            if (keyHoldTimer[i] > 0) {
            	keyHoldTimer[i]--;
            }

            if ((heldLanes & (1 << i)) != 0) {
                drawClippedSprite(6, n, 24, 32, 32, lc, 96);
            }
        }
    }

    /* Draws the body of a freeze arrow upwards from its head, in slices of at most 32 pixels. */
    private void drawHoldPiece(int released, int length, int endY, int lane) {
        // The source rows start at 128 while the lane is held, at 160 once released, and at 32
        // otherwise.
        int hc;
        if ((heldLanes & (1 << lane)) != 0) {
            hc = 128;
        } else if (released != 0) {
            hc = 160;
        } else {
            hc = 32;
        }
        int x = laneOffset + 8 + (lane << 5);
        short sx = arrowFrames[lane][0];
        // Slices are drawn upward from 16 pixels below endY. A last slice shorter than 32 takes the
        // bottom of the source rows, so a length of 40 draws 32 pixels and then 8 pixels from sy =
        // hc + 24.
        int j = endY + 16;
        int l;
        for (; length > 0; length -= l) {
            int sy;
            if (length >= 32) {
                j -= 32;
                l = 32;
                sy = hc;
            } else {
                j -= length;
                l = length;
                sy = hc + (32 - length);
            }

            drawClippedSprite(6, x, j, 32, l, sx, sy);
        }
    }

    /**
     * Draws one right-aligned footer label: glyph 22 in the pause list or at menu phase 4 without
     * the about page, glyph 56 during the count-in and the song, and glyph 57 otherwise. Nothing
     * is drawn in play phases 2 and up.
     */
    private void drawFooter() {

        int obj = 0;
        short s0 = 0, s1 = 0, sx = 0;

        if ((paused && subPhase == 0)
        		|| (gameMode == 1 && phase == 4 && !aboutShown))
        {
            sx = glyphTable[22][0];
            s0 = glyphTable[22][1];
            s1 = glyphTable[22][2];
            obj = 10;
        } else if (!paused && gameMode != 1) {
            if (phase < 2) {
                sx = glyphTable[56][0];
                s0 = glyphTable[56][1];
                s1 = glyphTable[56][2];
                obj = 10;
            }
        } else {
            sx = glyphTable[57][0];
            s0 = glyphTable[57][1];
            s1 = glyphTable[57][2];
            obj = 10;
        }

        if (obj == 0) {
            return;
        }

        drawSprite(10, screenWidth - s1 - 2,
                screenHeight - 16, s1, 16, sx, s0);
    }

    private void drawHud() {
        int hc, k, bgType, s0, s1, s2;

        // Top and bottom HUD bars, from rows 0 and 16 of the frame image.
        drawSprite(7, 0, 0, screenWidth, 16, 0, 0);
        drawSprite(7, 0, screenHeight - 16, screenWidth, 16, 0, 16);

        // dance gauge
        k = 7 - ((int) songPosition >> 7 & 7);
        hc = danceGauge;
        for (int i = 0, j = 8; i < 16; i++, j += 8) {
            k &= 7;
            int gy;
            if (k < 4) {
                gy = 0;
            } else {
                gy = k - 3;
            }

            if (hc <= 0) {
                bgType = 64;
                s0 = 0;
            } else {
                bgType = k << 3;
                if (hc < 4) {
                    s0 = (4 - hc) << 4;
                } else {
                    s0 = 0;
                }
            }

            drawSprite(8, j, gy, 8, 16, bgType, s0);
            k++;
            hc -= 4;
        }

        int yl;

        // The judgement sprite is drawn only from phase 1 on, though its timer counts down in any
        // phase.
        if (judgeTimer > 0) {
            s0 = spriteTable[judgeIndex][0];
            s1 = spriteTable[judgeIndex][1];
            s2 = spriteTable[judgeIndex][2];
            hc = (72 - (s2 >> 1) + laneOffset);
            yl = judgementY;
            if(phase > 0) {
	 			  drawSprite(10, hc, yl, s2, 16, s0, s1);
            }
            judgeTimer--;
        } else {
            yl = judgementY;
            // With no judgement showing, any lane with a freeze release flash draws it at the same
            // spot.
            for (int i = 0; i < 4; i++) {
                if (flashTimer[i] > 0) {
                    s0 = spriteTable[flashJudge[i]][0];
                    s1 = spriteTable[flashJudge[i]][1];
                    s2 = spriteTable[flashJudge[i]][2];
                    drawSprite(10, 72 - (s2 >> 1) + laneOffset, yl, s2, 16, s0, s1);
                }
            }
        }

        // Judgement Hints
        for (int i = 0; i < 4; i++) {
            if (flashTimer[i] > 0) {
                flashTimer[i]--;
            }
        }

        // Combo counter
        if (comboFlash > 0) {
            hc = 72 + laneOffset;
            s0 = spriteTable[12][0];
            s1 = spriteTable[12][1];
            s2 = spriteTable[12][2];

            drawSprite(10, hc, comboY, s2, 16, s0, s1);

            yl = comboY - 4;
            int dx = hc - 14;
            int value = comboCount;
            if (value == 0) {
                drawSprite(10, dx, yl, 12, 16, 0, 80);
            } else {
                while (value > 0) {
                    drawSprite(10, dx, yl, 12, 16, value % 10 * 12, 80);
                    value /= 10;
                    dx -= 12;
                }
            }
            comboFlash--;
        }

        // Difficulty
        s0 = glyphTable[difficulty][0];
        s1 = glyphTable[difficulty][1];
        s2 = glyphTable[difficulty][2];

        hc=screenWidth/7;
        drawSprite(10, hc-(s2>>1), screenHeight-16, s2,  16, s0, s1);

        // The banner is drawn centred on screen from image 12.
        if (resultTimer > 0) {
            s0 = dialogRects[resultIndex][0];
            s1 = dialogRects[resultIndex][1];
            s2 = dialogRects[resultIndex][2];
            int s3 = dialogRects[resultIndex][3];

            drawSprite(12,(screenWidth>>1)-(s2>>1),
                  (screenHeight>>1)- (s3>>1),s2,s3,s0, s1);

            resultTimer--;
        }
    }

    /* Draws the animated selection markers left and right of a menu entry. */
    private void drawSelectionMarkers(int x, int yl, int w) {
        yl++;
        int k;
        // Seven frames: (frameCount & 15) % 7 runs 0–6, 0–6, 0–1 over each 16 frames.
        k = (frameCount & 0xF) % 7;
        int s0 = glyphTable[42 + k][0];
        int s1 = glyphTable[42 + k][1];
        int s2 = glyphTable[42 + k][2];
        drawSprite(10, x - s2, yl, s2, 13, s0,
                s1);

        s0 = glyphTable[49 + k][0];
        s1 = glyphTable[49 + k][1];
        drawSprite(10, x + w, yl, glyphTable[49 + k][2],
                13, s0, s1);
    }

    /**
     * A black box three quarters of the screen wide plus 16 pixels, 80 tall and centred (256 wide
     * at x 32 on a 320-pixel screen), with three rows 24 apart: label on the left, value
     * right-aligned.
     */
    private void drawOptionsMenu() {
        int hc, w, x, yl, sm;
        short sx = 0, sy = 0, s2 = 0;
        w = 3 * (screenWidth >> 2) + 16;
        sm = w - 32;
        x = (screenWidth - w) >> 1;
        yl = (screenHeight - 80) >> 1;
        graphics.setColor(0x0);
        graphics.fillRect(x, yl, w, 80);
        yl += 8;
        for (int i = 0; i < 3; i++) {
            sx = glyphTable[0x1a + i][0];
            sy = glyphTable[0x1a + i][1];
            s2 = glyphTable[0x1a + i][2];
            hc = (screenWidth - sm) >> 1;

            drawSprite(10, hc, yl, s2, 16, sx, sy);

            switch (i) {
            case 0: {
                // Appearance values are glyph rows 29 to 32, sound rows 33 (off) or 37 (on), and
                // language rows 39 to 41.
                sx = glyphTable[0x1d + appearance][0];
                sy = glyphTable[0x1d + appearance][1];
                s2 = glyphTable[0x1d + appearance][2];
                break;
            }
            case 1: {
                sx = glyphTable[0x21 + soundLevel][0];
                sy = glyphTable[0x21 + soundLevel][1];
                s2 = glyphTable[0x21 + soundLevel][2];
                break;
            }
            case 2: {
                sx = glyphTable[0x27 + languageIndex][0];
                sy = glyphTable[0x27 + languageIndex][1];
                s2 = glyphTable[0x27 + languageIndex][2];
                break;
            }
            default:
                break;
            }
            int right = hc + sm - s2;

            // The language name comes from image 17 and is 12 pixels tall, so it sits 4 pixels
            // lower.
            if(i==2){
            	/* This draws the selected language */
            	drawSprite(17, right, yl + 4, s2, 12, sx, sy);
            }
            else
            	drawSprite(10, right, yl, s2, 16, sx, sy);

            if (i == cursor) {
                drawSelectionMarkers(hc - 4, yl, sm + 8);
            }

            yl += 8 + 16;
        }

    }

    /**
     * Called by the platform; the Graphics is stored so the static draw helpers can use it during
     * this call.
     */
    public final void paint(Graphics g) {
        graphics = g;
        g.setColor(0);
        graphics.fillRect(0, 0, clipWidth, clipHeight);
        switch (gameMode) {
        case 0: {
            // The first splash image shows while the timer is 0–15, then the second on a white
            // screen.
            if (titleSegmentTimer <= 15) {
                drawSprite(13, (screenWidth >> 1) - 68, (screenHeight >> 1) - 15, 136, 30, 0, 0);
                break;
            }
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawSprite(16, (screenWidth >> 1) - 69, (screenHeight >> 1) - 78, 138, 156, 0, 0);
            break;
        }
        case 1:
            // The title background is drawn on every menu screen except the tutorial and the about
            // page.
            if (phase != 4 && phase != 2) {
                graphics.drawImage(images[9], 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (phase == 0) {
                // The main menu lists six entries from glyph row 6; song select lists the five
                // difficulties from row 0.
                drawScrollingMenu(titleY, 6, 6);
            } else if (phase == 1) {
                drawScrollingMenu(titleY, 5, 0);
            } else if (phase == 2) {
                drawNotes();
                drawHud();
                // tutorial hints are shown while the tempo map pauses
                if (tempoMap[chartIndex - 1][0] == tempoMap[chartIndex][0]) {
                    // stopCount counts the stops entered, so each stop shows the next hint from
                    // stepHints and the next box from layoutRects. The panel is only rebuilt on
                    // the frame the stop begins.
                    if (lastChartIndex != chartIndex) {
                        stopCount++;
                    }
                    int hint = stopCount - 1;
                    int w = layoutRects[hint][2];
                    int h = layoutRects[hint][3];
                    // Shift binds more loosely than minus, so this is (screenWidth − w) >> 1,
                    // centring the box.
                    int x = screenWidth - w >> 1;
                    int y = screenHeight / 3;
                    if (lastChartIndex != chartIndex) {
                        tutorialPanel = new TextPanel(new Rect(x, y, w, h), 0xffffff, 0x000000,
                                new FontWrapper(Font.getDefaultFont()));
                        tutorialPanel.addText(stepHints[languageIndex][hint]);
                    }
                    tutorialPanel.draw(graphics);
                    int nextY = y + (h + 2);
                    int nextX = screenWidth - nextImage.getWidth() >> 1;
                    graphics.drawImage(nextImage, nextX, nextY, Graphics.TOP | Graphics.LEFT);
                    int note;
                    // The markers point at the first note in the window that doesn't end a freeze,
                    // one marker per lane it uses.
                    for (note = noteStartIndex; note < noteCount && (noteTable[note][0] & 0xf0) != 0; note++) {
                    }
                    int shown = 0;
                    for (int lane = 0; lane < 4; lane++) {
                        if ((noteTable[note][0] & (1 << lane)) != 0) {
                            int rect = shown + 6 + (frameCount & 1);
                            int sx = layoutRects[rect][0];
                            int sy = layoutRects[rect][1];
                            int sw = layoutRects[rect][2];
                            int sh = layoutRects[rect][3];
                            int px = (lane << 5) + 8 + 16 + laneOffset;
                            if (shown == 0) {
                                px -= sw;
                            }
                            drawSprite(0, px, 40, sw, sh, sx, sy);
                            shown += 2;
                        }
                    }
                }
                lastChartIndex = chartIndex;
                drawFooter();
            } else if (phase == 3) {
                drawOptionsMenu();
                drawFooter();
            } else if (phase == 4) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                aboutPanel.draw(graphics);
                drawFooter();
            } else if (phase == 5) {
                // quit confirmation
                int y = titleY;
                short s0 = glyphTable[16][0];
                short s1 = glyphTable[16][1];
                short s2 = glyphTable[16][2];
                drawSprite(11, (screenWidth >> 1) - (s2 >> 1), y, s2, 16, s0, s1);
                y += 16;
                // Each answer has a plain and a highlighted glyph: cursor 0 uses rows 18 and 19,
                // cursor 1 rows 17 and 20.
                int no = cursor == 0 ? 18 : 17;
                s0 = glyphTable[no][0];
                s1 = glyphTable[no][1];
                s2 = glyphTable[no][2];
                drawSprite(11, (screenWidth >> 1) - (s2 + 5), y, s2, 16, s0, s1);
                int yes = cursor == 0 ? 19 : 20;
                s0 = glyphTable[yes][0];
                s1 = glyphTable[yes][1];
                s2 = glyphTable[yes][2];
                drawSprite(11, (screenWidth >> 1) + 5, y, s2, 16, s0, s1);
            }
            if (phase == 670) {
                graphics.drawImage(nextImage, screenWidth / 2 - nextImage.getWidth() / 2,
                        screenHeight - nextImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            }
            break;
        case 2:
            // In play the background and HUD are drawn until the result screen, the notes only
            // during the song itself (phase 1).
            if (phase < 3) {
                graphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (phase == 1) {
                drawNotes();
            }
            if (phase < 3) {
                drawHud();
            }
            if (phase >= 2) {
                if (stateTimer < 16) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, clipWidth, clipHeight);
                } else {
                    // closing curtain
                    graphics.setColor(0);
                    // The curtain grows 35 pixels per frame from stateTimer 33: at 30 the offset
                    // is 105. Even rows slide in from the left and odd rows from the right, each
                    // filling black behind its edge sprite. Rows step up by 15 pixels, and shift
                    // staggers them by 15 pixels, falling toward the middle row so the middle
                    // leads.
                    int offset = (33 - stateTimer) * 35;
                    int rightX = screenWidth - offset;
                    int shift = screenWidth;
                    int y = clipHeight - 16;
                    int row = 0;
                    while (y >= -16) {
                        int entry = 10 + (row & 1);
                        short s0 = spriteTable[entry][0];
                        short s1 = spriteTable[entry][1];
                        short s2 = spriteTable[entry][2];
                        int x;
                        if ((row & 1) == 0) {
                            x = offset - s2 - shift;
                            graphics.fillRect(0, y, x, 16);
                        } else {
                            x = rightX + shift;
                            graphics.fillRect(x + s2, y, clipWidth - x, 16);
                        }
                        textOffset = 0;
                        drawSprite(10, x, y, s2, 16, s0, s1);
                        if (y > (screenHeight >> 1) - 16) {
                            shift -= 15;
                        } else {
                            shift += 15;
                        }
                        y++;
                        y -= 16;
                        row++;
                    }
                }
                // The end message appears from the seventh curtain frame on: row 2 if the gauge is
                // above zero, row 3 otherwise.
                if (phase == 2 && stateTimer < 27) {
                    int entry;
                    if (danceGauge > 0) {
                        entry = 2;
                    } else {
                        entry = 3;
                    }
                    short s0 = dialogRects[entry][0];
                    short s1 = dialogRects[entry][1];
                    short s2 = dialogRects[entry][2];
                    short s3 = dialogRects[entry][3];
                    drawSprite(12, (screenWidth >> 1) - (s2 >> 1), (screenHeight >> 1) - (s3 >> 1), s2, s3, s0, s1);
                    // On the last curtain frame the result items get their start positions: items
                    // 0–6 off the right edge, 20 pixels apart; 7 at the edge; 8–10 fixed; and 11,
                    // the rank, off the left on screens at least 220 tall, off the right
                    // otherwise.
                    if (stateTimer == 1) {
                        // start positions of the result screen items
                        for (int i = 0; i < 12; i++) {
                            if (i == 7) {
                                resultX[i] = (short) screenWidth;
                            } else if (i == 8) {
                                resultX[i] = 258;
                            } else if (i == 9) {
                                resultX[i] = 290;
                            } else if (i == 10) {
                                resultX[i] = -30;
                            } else if (i == 11) {
                                if (screenHeight >= 220) {
                                    resultX[i] = -400;
                                } else {
                                    resultX[i] = 600;
                                }
                            } else {
                                resultX[i] = (short) (screenWidth + (i + 1) * 20);
                            }
                            if (i >= 8 && i <= 10) {
                                resultSpeed[i] = 10;
                            } else {
                                resultSpeed[i] = 40;
                            }
                        }
                        for (int i = 0; i < 2; i++) {
                            sparkX[i] = (short) (screenWidth + 16 + 10);
                        }
                    }
                } else if (phase == 3) {
                    // slide the result items to their places
                    int target = 8;
                    for (int i = 0; i < 12; i++) {
                        if (i == 7) {
                            if (screenHeight >= 220) {
                                target = 60;
                            } else {
                                target = 46;
                            }
                        } else if (i == 8) {
                            target = 228;
                        } else if (i == 9) {
                            target = 240;
                        } else if (i == 10) {
                            target = 0;
                        } else if (i == 11) {
                            target = screenWidth - 12;
                        }
                        if (target != resultX[i]) {
                            if (i >= 10 && screenHeight >= 220) {
                                if (target - resultX[i] > resultSpeed[i]) {
                                    resultX[i] += resultSpeed[i];
                                } else {
                                    resultX[i] = (short) target;
                                }
                            } else if (resultX[i] - target > resultSpeed[i]) {
                                resultX[i] -= resultSpeed[i];
                            } else {
                                resultX[i] = (short) target;
                            }
                        }
                        if (resultSpeed[i] > 5) {
                            resultSpeed[i]--;
                        }
                    }
                    // The three stripes are drawn only at a screen height of exactly 255, at the y
                    // positions held in resultX 8 to 10.
                    if (screenHeight == 255) {
                        graphics.setColor(0xff20c0);
                        graphics.fillRect(0, resultX[8], clipWidth, 8);
                        graphics.fillRect(0, resultX[9], clipWidth, 8);
                        graphics.fillRect(0, resultX[10], clipWidth, 12);
                    }
                    for (int i = 0; i < 2; i++) {
                        // A spark that leaves the right edge respawns up to 50 pixels left of the
                        // screen at a random row with a speed of 10 to 29.
                        if (sparkX[i] < screenWidth + 16) {
                            short s0 = spriteTable[13][0];
                            short s1 = spriteTable[13][1];
                            short s2 = spriteTable[13][2];
                            sparkX[i] += sparkSpeed[i];
                            drawSprite(11, sparkX[i], sparkY[i], s2, 16, s0, s1);
                        } else {
                            sparkX[i] = (short) (randomInt(50) - 50);
                            sparkY[i] = (short) randomInt(screenHeight - 16);
                            sparkSpeed[i] = (short) (randomInt(20) + 10);
                        }
                    }
                    textOffset = 0;
                    short s0 = spriteTable[10][0];
                    short s1 = spriteTable[10][1];
                    short s2 = spriteTable[10][2];
                    drawSprite(10, screenWidth >> 5, 16, s2, 16, s0, s1);
                    s0 = spriteTable[7][0];
                    s1 = spriteTable[7][1];
                    s2 = spriteTable[7][2];
                    drawSprite(11, (screenWidth >> 1) - (s2 >> 1), 16, s2, 16, s0, s1);
                    s0 = spriteTable[11][0];
                    s1 = spriteTable[11][1];
                    s2 = spriteTable[11][2];
                    drawSprite(10, screenWidth - s2 - (screenWidth >> 5), 16, s2, 16, s0, s1);
                    int y = 48;
                    int digits = 3;
                    // Seven result rows 16 pixels apart from y 48: rows 0–4 use image 10, rows 5–6
                    // image 11, and the score row gets 9 digits and an extra 8 pixels. The number
                    // sits at screenWidth − 2 · resultX, so it slides in from the left as its
                    // label slides in from the right.
                    for (int i = 0; i < 7; i++, y += 16) {
                        s0 = spriteTable[i][0];
                        s1 = spriteTable[i][1];
                        s2 = spriteTable[i][2];
                        if (i == 6) {
                            digits = 9;
                            y += 8;
                        }
                        int image;
                        if (i <= 4) {
                            image = 10;
                        } else {
                            image = 11;
                        }
                        drawSprite(image, resultX[i], y, s2, 16, s0, s1);
                        drawNumber(judgeCounts[i], screenWidth - 2 * resultX[i], y, digits);
                    }
                    // Rank from the score in tens of millions: 90,000,000 or more gives rank 0,
                    // then one rank lower per 10,000,000, down to rank 5 at 49,999,999 or less.
                    int grade = judgeCounts[6] / 10000000;
                    if (grade >= 9) {
                        rankIndex = 0;
                    } else if (grade == 8) {
                        rankIndex = 1;
                    } else if (grade == 7) {
                        rankIndex = 2;
                    } else if (grade == 6) {
                        rankIndex = 3;
                    } else if (grade == 5) {
                        rankIndex = 4;
                    } else if (grade <= 4) {
                        rankIndex = 5;
                    }
                    s0 = iconTable[rankIndex][0];
                    s1 = iconTable[rankIndex][1];
                    s2 = iconTable[rankIndex][2];
                    y += 8;
                    drawSprite(11, resultX[11] - s2, y, s2, 32, s0, s1);
                    graphics.drawImage(nextImage, clipWidth >> 1, clipHeight - 3,
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            if (paused) {
                if (subPhase == 0) {
                    // pause menu
                    int menuWidth = glyphTable[22][0] + 20;
                    int boxWidth = menuWidth + 20;
                    int x = screenWidth - boxWidth >> 1;
                    int y = screenHeight - 72 >> 1;
                    graphics.setColor(0);
                    graphics.fillRect(x, y, boxWidth, 72);
                    y += 8;
                    for (int i = 0; i <= 3; i++, y += 16) {
                        short s0 = glyphTable[i + 22][0];
                        short s1 = glyphTable[i + 22][1];
                        short s2 = glyphTable[i + 22][2];
                        // Again (screenWidth − s2) >> 1, centring each item.
                        int itemX = screenWidth - s2 >> 1;
                        // The help row (srcX 998) is drawn from helpImage.
                        if (s0 != 998) {
                            drawSprite(10, itemX, y, s2, 16, s0, s1);
                        } else {
                            graphics.drawImage(helpImage, screenWidth >> 1, y + 1,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                        if (i == cursor) {
                            drawSelectionMarkers(screenWidth - menuWidth >> 1, y, menuWidth);
                        }
                    }
                } else {
                    drawOptionsMenu();
                }
            }
            drawFooter();
            break;
        case 3: {
            // The two-choice image is 128 × 40 and centred; the markers sit 22 or 30 pixels below
            // its top for cursor 0 or 1.
            int x = (screenWidth >> 1) - 64;
            int y = (screenHeight >> 1) - 20;
            drawSprite(14, x, y, 128, 40, 0, 104);
            if (cursor == 0) {
                y += 22;
            } else {
                y += 30;
            }
            drawSelectionMarkers(screenWidth - 80 >> 1, y, 80);
            break;
        }
        default:
            break;
        }
        // animFrame counts paint calls and wraps after animPeriod.
        if (++animFrame > animPeriod) {
            animFrame = 0;
        }
        // Help is drawn over whatever screen is underneath.
        if (helpShown) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            infoPanel.draw(graphics);
            graphics.drawImage(nextImage, clipWidth >> 1, screenHeight - 3 - nextImage.getHeight(),
                    Graphics.TOP | Graphics.HCENTER);
        }
        if (graphics != g) {
            g.drawImage(null, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a three line scrolling menu.
     * 
     * @param sy
     *            the starting y coordinate.
     * @param entryCount
     *            number of entries to iterate through
     * @param firstGlyph
     *            index of the first entry in the glyph table
     */
    private void drawScrollingMenu(int sy, int entryCount, int firstGlyph) {

        if (cursorShift > 0) {
            cursorShift--;
        } else if (cursorShift < 0) {
            cursorShift++;
        }
        // cursorShift 3 steps to 2 on the first drawn frame, offsetting the rows by 32 / 3 = 10
        // pixels.
        int shiftY = (cursorShift << 4) / 3;
        short s0, s1, s2;

        // In song select a song banner from image 15 (row songIndex · 16) sits 24 pixels above the
        // list, with red triangles at both sides, and the high score for the song and the
        // difficulty under the cursor is shown at the bottom.
        if (phase == 1) {
            int bannerY = songIndex << 4;
            sy -= 24;
            int kx = (screenWidth >> 1) - 64;
            drawSprite(15, kx, sy, 128, 16, 0, bannerY);

            // red arrows beside the song banner
            graphics.setColor(0xff0000);
            graphics.drawLine(kx - 5, sy + 5, kx - 5, sy + 11);
            graphics.drawLine(kx - 6, sy + 6, kx - 6, sy + 10);
            graphics.drawLine(kx - 7, sy + 7, kx - 7, sy + 9);
            graphics.drawLine(kx - 8, sy + 8, kx - 8, sy + 8);
            graphics.drawLine(kx + 128 + 5, sy + 5, kx + 128 + 5, sy + 11);
            graphics.drawLine(kx + 128 + 6, sy + 6, kx + 128 + 6, sy + 10);
            graphics.drawLine(kx + 128 + 7, sy + 7, kx + 128 + 7, sy + 9);
            graphics.drawLine(kx + 128 + 8, sy + 8, kx + 128 + 8, sy + 8);
            sy += 24;

            // high score of the selected song and difficulty
            short h0 = glyphTable[21][0];
            short h1 = glyphTable[21][1];
            short h2 = glyphTable[21][2];
            drawSprite(11, screenWidth - h2 - 12 - 108, screenHeight - 32 - 8, h2, 16, h0, h1);
            drawNumber(highScores[songIndex][cursor], screenWidth - 12 - 2, screenHeight - 32 - 8, 9);

            s0 = glyphTable[5][0];
            s1 = glyphTable[5][1];
            s2 = glyphTable[5][2];
        } else {
            s0 = glyphTable[firstGlyph + 5][0];
            s1 = glyphTable[firstGlyph + 5][1];
            s2 = glyphTable[firstGlyph + 5][2];
        }
        drawSprite(11, screenWidth - s2 - 2, screenHeight - 16, s2, 16, s0, s1);

        // Three rows centred on the cursor: the entry before it, the cursor entry (i == 1) and the
        // one after, wrapping; cursor 0 of 6 shows 5, 0 and 1.
        int cur = (cursor == 0) ? entryCount - 1 : cursor - 1;

        int image;
        // Song select draws from image 10, the main menu from image 11.
        if (phase != 0) {
            image = 10;
        } else {
            image = 11;
        }

        for (int i = 0; i < 3; i++, cur++, sy += 16) {
          	if(cur>=entryCount){
          		cur=0;
          	}

            short sx = glyphTable[firstGlyph + cur][0];
            short srcY = glyphTable[firstGlyph + cur][1];
            short srcW = glyphTable[firstGlyph + cur][2];

            int curX=(screenWidth >> 1) - (srcW >> 1);

            if(sx==999){
				graphics.drawImage(null, curX, sy + shiftY, Graphics.TOP | Graphics.LEFT);
            } else if(sx==998){
            	graphics.drawImage(helpImage, screenWidth>>1, sy + shiftY + 2,
            	        Graphics.TOP | Graphics.HCENTER);
            }
            else if(sx==0 && srcY==32 && srcW == 41){
            	graphics.drawImage(tutorialImage, screenWidth>>1, sy + shiftY,
            	        Graphics.TOP | Graphics.HCENTER);
            }else{
            	drawSprite(image, curX, sy + shiftY, srcW, 16, sx, srcY);
            }

            // The middle row gets the markers from glyph row 13 on both sides.
            if (i == 1) {
                // markers beside the selected entry
                int kx = curX + srcW + 4;
                short m0 = glyphTable[13][0];
                short m1 = glyphTable[13][1];
                short m2 = glyphTable[13][2];

                drawSprite(11, curX - m2 - 4, sy - 2 - 2, m2, 20, m0, m1);
                drawSprite(11, kx, sy - 2 - 2, m2, 20, m0, m1);
            }
        }
    }

    /* Draws a number right aligned, padded to a count of digits. */
    private void drawNumber(int n, int x, int y, int digits) {
            // Digits are 12 pixels wide, taken from image 11, and drawn right to left starting at
            // x, then padded on the left to that many digits. 305 with digits 9 draws 5, 0, 3 and
            // six padding glyphs.
            if (n == 0) {
                  // Zero draws a single 0 digit, then padding.
                  drawSprite(11, x, y, 12, 16, 50, 55);
                  x -= 12;
                  digits--;
            } else {
                  while (n > 0) {
                        drawSprite(11, x, y, 12, 16, n % 10 * 12 + 50, 55);
                        n /= 10;
                        x -= 12;
                        digits--;
                  }
            }

            for (; digits > 0; digits--) {
                  drawSprite(11, x, y, 12, 16, 38, 55);
                  x -= 12;
            }
    }

    private static void drawClippedSprite(int image, int x, int y, int w, int h, int srcX,
            int srcY) {

        // Draw half notes for sudden/hidden/stealth modes
        if (appearance != 0) {
            // With midY 120 and appearance 1, a 32-tall note at y 110 is drawn from y 120, 22
            // tall, starting 10 rows into the source.
            if (appearance == 1) {
                if (y < midY && y + h > midY) {
                    int cut = midY - y;
                    srcY += cut;
                    y = midY;
                    h -= cut;
                } else if (y < midY) {
                    return;
                }
            } else if (appearance == 2) {
                if (y < midY && y + h > midY) {
                    // Appearance 2 keeps only the part above midY.
                    h = midY - y;
                } else if (y > midY) {
                    return;
                }
            } else if (y + h > 56) {
                return;
            }
        }

        graphics.setClip(x, y, w, h);
        graphics.drawImage(images[image], x - srcX, y - srcY,
                Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Draws a region of a sprite sheet.
    private static void drawSprite(int image, int x, int y, int w,
        int h, int srcX, int srcY) {
	      // Draws the w × h region at (srcX, srcY) of images[image] at (x, y) by clipping and
	      // offsetting the whole image. The clip is reset to the full screen afterwards.
	      graphics.setClip(x, y, w, h);
	      graphics.drawImage(images[image], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	      graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static int abs(int n) {
        return n < 0 ? -n : n;
    }

    private static int randomInt(int mod) {
        try {
            // Gives 0 to mod − 1 for a positive mod; a mod of 0 throws inside and returns 0.
            return abs(rng.nextInt()) % abs(mod);
        } catch (Exception e) {
            return 0;
        }
    }

	/**
	 * Rebuilds infoPanel with the help text of the saved language. Without one, the locale code
	 * from the constructor picks the language and the choice is saved.
	 */
	private void showHelpText(){

		loadSettings();

		if(languageIndex!=-1){
       		infoPanel = new TextPanel(new Rect(0, 0, getWidth(), getHeight()-20),
	                0xffffff, 0x000000, new FontWrapper(Font.getDefaultFont()));
		  	infoPanel.addText(helpTexts[languageIndex]);
		  	return;
		}

		if(langCode.equals("en"))
			languageIndex=0;
		else if(langCode.equals("es"))
   			languageIndex=1;
		else
   			languageIndex=2;

   		infoPanel = new TextPanel(new Rect(0, 0, getWidth(), getHeight()-20),
                0xffffff, 0x000000, new FontWrapper(Font.getDefaultFont()));
	  	infoPanel.addText(helpTexts[languageIndex]);
		saveSettings();
	}
}
