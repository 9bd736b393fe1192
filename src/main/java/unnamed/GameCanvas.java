package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, GameData {
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font font;
	public static final int charWidth;
	public static final int lineHeight;
	public static boolean paused;
	public static boolean running;
	public static boolean started;
	public static Sprite hero;
	public static Main midlet;
	public boolean dirty;
	public boolean isHolding;
	public static int yOffset;
	public static boolean isActive;
	public static boolean isFinished;
	public boolean dirty2;
	public boolean isVisible;
	public static boolean inGame;
	public static boolean isDialogOpen;
	public static int currentStage;
	public static AssetLoader assetLoader;
	public static BattleScreen battleState;
	public static Hero[] heroes;
	public static ObjectList dataHolder;
	public static int targetX;
	public static int targetY;
	public static int animationFrame;
	public static int[] initialX;
	public static int[] initialY;
	public static int gold;
	public static Image background;
	public static Graphics activeGraphics;
	public static Item[] items;
	public static int tickCount;
	public static int screenState;
	public static boolean menuOpen;
	public static int selectedSlot;
	public static Sprite transitionPanel;
	public static boolean transitioning;
	public static int screenWidth;
	public static int screenHeight;
	public boolean menuOpening;
	public static String[] menuItems;
	public int selectedIndex;
	public int itemCount;
	public boolean animating;
	public short[] extraTileIds;
	public static int layoutMode;
	public static int currentHero;
	public static Config config;
	public static int selectedIndex2;
	public static int tick;
	public static int frame;
	public static int[] levelCounts;
	public static int[] levelCosts;
	public static boolean isFirstRun;
	public static boolean isLoadingScreen;
	public static String pendingScript;
	public boolean isSelectingItem;
	public Image iconImage;
	public static int cursorLevel;
	public static int textLeft;
	public byte pendingKey;
	public byte menuState;
	public byte mode;
	public static byte transition;
	public static boolean loaded;
	public static boolean dirtyFlag;
	public static boolean[] flags;
	public static int sceneId;
	public static byte currentLayer;
	public static byte lastSpriteType;
	public static boolean menuFlag;
	public static int frameCount;
	public static boolean initialized;
	public static Sprite cursor;
	public static int frameCounter;
	public static int elapsedFrames;
	public static boolean moveFlag;
	public static byte[] heroIcons;
	public static final int[][] paletteTable;
	public static String[] dialogLines;
	public boolean inSlotMenu;
	public boolean inItemPicker;
	public int slotCursor;
	public int[] candidateItems;
	public int pickerCursor;
	public int actionCursor;
	public boolean inPurchase;
	public static int cornerAnimStep;
	public static byte currentMenu;
	public static byte defaultMenu;
	public static byte lastDirection;
	public static byte cursorIndex;
	public static byte actionOptionIndex;
	public static int quantity;
	public static boolean inActionMenu;
	public static boolean detailOpen;
	public static boolean inUnequipFlow;
	public static boolean buyOpen;
	public static boolean inUpgradeFlow;
	public static byte[] actionOptions;
	public static int bonusValue;
	public static short[] bonusIcons;
	public static boolean confirmOpen;
	public int skillSlot;
	public boolean levelUpOpen;
	public int pendingLevel;
	public int originalLevel;
	public int pointsLeft;
	public Skill selectedSkill;
	public boolean confirmUpgrade;
	public static int[][] slotPositions;
	public static boolean inTitle;
	public static boolean showBanner;
	public static int hoverIndex;
	public int menuCount;
	public boolean saveRequested;
	public boolean exitRequested;
	public static long frameStartTime;
	public static long framesPerSecond;
	public static final short[] flagBits;
	public static int bufferOffset;
	public static int lastTileIndex;
	public static int lastTileIndex2;
	public static short[][][] layerData;
	public static short[] layerTiles;
	public static boolean keepDialog;
	public static boolean isInputLocked;
	public static Sprite hoverSprite;
	public static boolean inputBlocked;
	public static int shakeAmount;
	public static boolean isHidden;
	public static byte flagIndex;
	private byte previousSceneId;
	public static byte dataFlag;
	public static int animSpeed;
	public int sceneId2;
	public boolean transitionDone;
	public boolean transitionActive;
	public boolean hasTransition;
	public int transitionAlpha;
	public int transitionStep;
	public Sprite transitionSprite;
	public String[] transitionLines;
	public static String[] messageText;
	public static int messageHeight;
	public static int messageY;
	public static int messageScrollCount;
	public static Image messageImage;
	public static boolean messageDone;
	public static boolean dialogOpen;
	public static String dialogTitle;
	public static int dialogIcon;
	public static boolean dialogClosing;
	public static String[] dialogParts;
	public static char[][] charBuffer;
	public static String dialogColorCodes;
	public static final int CHUNK_SIZE;
	public static int chunkStart;
	public static int chunkEnd;
	public static int chunkIndex;
	public static int charDelay;
	public static int charTick;
	public static boolean dialogComplete;
	public static int dialogSlide;
	public static int dialogAnim;
	public static boolean dialogReady;
	public static int[] colorPalette;
	public static final int dialogHeight;
	public static final int dialogTop;
	public static int titleWidth;
	public static final int BOX_HEIGHT;
	public static final int titleY;
	public static final int titleTextY;
	public static final int textTop;
	public static int titleX;
	public static Image dialogIconImage;
	public static int[] dialogIconIds;
	public static String[] stringTable;
	public static int effectType;
	public static int effectSpan;
	public static int effectCount;
	public static int effectPos;
	public static int effectSpanV;
	public static int effectPosV;
	public static int effectSpeed;
	public static int effectSpeedV;
	public static int stripeCount;
	public static int columnCount;
	public static boolean captionOpen;
	public static String captionText;
	public static int captionX;
	public static final int boxWidth;
	public static final int boxX;
	public static final int captionY;
	public static boolean isWrapped;
	public static String[] wrappedLines;
	public static final int wrapBoxWidth;
	public static boolean isMessageShown;
	public static String messageText2;
	public static int messageTimer;
	public static boolean messageActive;
	public static boolean showsRewardIcon1;
	public static boolean showsRewardIcon2;
	public static int rewardIndex;
	public static int messageX;
	public static final int MESSAGE_BOX_WIDTH;
	public static final int MESSAGE_BOX_Y;
	public static final int MESSAGE_TEXT_Y;
	public static boolean isTimedMessageShown;
	public static String timedMessageText;
	public static int timedMessageTimer;
	public static int timedMessageX;
	public static boolean isScrollShown;
	public static boolean isScrollDone;
	public static int scrollVisibleHeight;
	public static String[] scrollLines;
	public static int scrollLineCount;
	public static int scrollHeight;
	public static int scrollY;
	public static boolean isHintShown;
	public static String[] hintLines;
	public static int hintTimer;
	public static boolean isHintDone;
	public static boolean hintWrapped;
	public static Image hintImage;
	public static int hintTextY;
	public static int hintImageX;
	public static int hintImageY;
	public static boolean isFading;
	public static boolean isFadeDone;
	public static int fadeMode;
	public static int fadeLevel;
	public static boolean fadeFinishedFlag;
	public static boolean isWipeClosing;
	public static boolean isWipeOpening;
	public static boolean actionHeld;
	public static byte wipeHeight;
	public static boolean isFlagToggled;
	public static int flagValue;
	public static boolean hasPopup;
	public static Sprite popupWidget;
	public static boolean isFlashing;
	public static boolean isFlashDone;
	public static int flashTimer;
	public static int flashDuration;
	public static int blinkTimer;
	public static int blinkDuration;
	public static boolean isBlinking;
	public static boolean isBlinkDone;
	public static boolean isShaking;
	public static int shakeIndex;
	public static int shakeDuration;
	public static final int[] SHAKE_X;
	public static final int[] SHAKE_Y;
	public static String pendingMessage;
	public static int[][] itemCounts;
	public static int[] equippedSlots;
	public static boolean isReady;
	public int pageIndex;
	public static int[][] pageItems;
	public static int cursorIndex2;
	public static boolean menuActive;
	public int itemCount2;
	public String[] items2;
	public int selected;
	public static boolean confirmActive;
	public static LevelInfo[] levelNames;
	public static Skill[] requirements;
	public static int[][] tileIndex;
	public static Enemy[] objects;
	public static String[] texts;
	public static boolean hasBounds;
	public static short[] bounds;
	public static int popupX;
	public static int popupY;
	public static int targetX2;
	public static int targetY2;
	public static int shakeTicks;
	public static Sprite focus;
	public static boolean redraw;
	public static int shiftX;
	public static int shiftY;
	public static boolean buffered;
	public static short[][][] tileMap;
	public static Image[] tileImages;
	public static byte[] tilesPerRow;
	public static boolean needsRedraw;
	public static boolean flipped;
	public static int layerCount;
	public static short[] layerRows;
	public static short[] layerCols;
	public static byte[] tileW;
	public static byte[] tileH;
	public static byte[] layerFlags;
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static int bufWidth;
	public static int bufHeight;
	public static int mapRows;
	public static int mapCols;
	public static int cellW;
	public static int cellH;
	public static int viewW;
	public static int viewH;
	public static int bufRows;
	public static int bufCols;
	public static int dirtyX1;
	public static int dirtyX2;
	public static int dirtyY1;
	public static int dirtyY2;
	public static int layer2Rows;
	public static int layer2Cols;
	public static int layer2W;
	public static int layer2H;
	public static Random random;
	public static String[] strings;
	public static byte[] sceneData;
	public static int tileCount;
	public static byte[] tileIds;
	public static int spriteCount;
	public static int pointCount;
	public static short[] pointList;
	public static int[] savedStates;
	public static int[] savedFlags;
	public static int[] spriteOffsets;
	public static short[] spriteRects;
	public static short[] spriteBoxes;
	public static int groupCount;
	public static short[] groupIds;
	public static short[] groupSizes;
	public static short[][] groupShapes;
	public static byte[][][] groupData;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapDepth;
	public static boolean isMapReady;
	public static boolean blockInput;
	public static boolean saveBusy;
	public static boolean soundOn;
	public static Image[] images;
	public static Animation[] animations;
	public static int animCount;
	public static int[] animFlags;
	public static final Object[] imageCache;
	public static Sprite[] sprites;
	public static Sprite[] visibleActors;
	public static int visibleCount;
	public static int actorCount;
	public static int actorCapacity;
	public static int freeIndex;
	public static int pendingSpriteCount;
	public static byte[] resourceBuffer;
	public static int entryCount;
	public static Player[] players;
	public static boolean cursorActive;
	public static int currentIndex;
	public static int currentSlot;
	public static long lastPlayTime;
	public static int keyState;
	public static int keysPressed;
	public static int keysReleased;
	public static int keysDoubleTapped;
	public static int pendingTap;
	public static int tapCounter;
	public static int keyBits;
	public static int[] keyTimers;

	/**
	 * The running canvas is held by the midlet class; this returns null until that field is set.
	 */
	public static GameCanvas getGameCanvas() {
		return Main.gameEngine;
	}
	
	public GameCanvas(Main main) {
		new ObjectList();
		this.menuOpening = false;
		// Reads menuItems, which the static initializer fills with seven labels, so itemCount
		// starts at 7.
		this.itemCount = menuItems.length;
		this.extraTileIds = new short[]{6};
		this.isSelectingItem = false;
		byte[] steps = {-4, 4, -2, 2, -1, 1};
		this.menuState = -1;
		this.mode = 0;
		this.inSlotMenu = false;
		this.inItemPicker = false;
		this.slotCursor = -1;
		this.candidateItems = null;
		this.pickerCursor = -1;
		this.actionCursor = 0;
		this.inPurchase = false;
		this.skillSlot = 0;
		this.levelUpOpen = false;
		this.pendingLevel = 0;
		this.originalLevel = 0;
		this.pointsLeft = 0;
		this.selectedSkill = null;
		this.confirmUpgrade = false;
		this.menuCount = 4;
		this.transitionAlpha = 0;
		this.transitionStep = 1;
		midlet = main;
		this.setFullScreenMode(true);
		// Flags are reset before strings load and before the game thread starts, so the thread
		// never sees stale flag words.
		initFlagBits();
		loadStrings();
		
		// The static initializer sizes items to 2; each slot is filled with a fresh Item here, so
		// no slot is null once the constructor ends.
		for(int slot = 0; slot < items.length; ++slot) {
			items[slot] = new Item();
		}

		// The thread starts last, so run() begins only after every field above is set.
		Thread thread = new Thread(this);
		thread.start();
	}

	// Deletes the most recent save record, if any.
	private static void clearRecordStore() {
		try {
			RecordStore store;
			// Deletes the last added record, which is the only one saveGame ever keeps. The store
			// stays open when it has no records or when the delete throws.
			if ((store = RecordStore.openRecordStore("StoneAgeRPG", false)).getNumRecords() > 0) {
				if (store.getNextRecordID() == 1) {
					store.deleteRecord(1);
				} else {
					store.deleteRecord(store.getNextRecordID() - 1);
				}

				store.closeRecordStore();
			}

		} catch (Exception e) {
			log("Clear rs");
		}
	}

	private static boolean hasRecordStore() {
		try {
			// A store that exists but has no records counts as no save. The opened store is never
			// closed here.
			if (RecordStore.openRecordStore("StoneAgeRPG", false).getNumRecords() <= 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	private static void saveGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("StoneAgeRPG", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(bytes)).writeInt(currentStage);
			out.writeInt(hero.posX);
			out.writeInt(hero.posY);
			out.writeInt(gold);
			out.writeInt(layoutMode);
			out.writeBoolean(inGame);

			for(int i = 0; i < heroes.length; ++i) {
				out.writeInt(heroes[i].heroId);
				out.writeInt(heroes[i].level);
				out.writeInt(heroes[i].experience);
				out.writeInt(heroes[i].hp);
				out.writeInt(heroes[i].maxHp);
				out.writeInt(heroes[i].mp);
				out.writeInt(heroes[i].maxMp);
				out.writeInt(heroes[i].attack);
				out.writeInt(heroes[i].defense);
				out.writeInt(heroes[i].strength);
				out.writeInt(heroes[i].agility);
				out.writeInt(heroes[i].vitality);
				out.writeInt(heroes[i].intelligence);
				out.writeInt(heroes[i].speed);
				out.writeInt(heroes[i].accuracy);
				out.writeInt(heroes[i].evasion);
				out.writeInt(heroes[i].critical);
				out.writeInt(heroes[i].luck);
				out.writeInt(heroes[i].bonusAttack);
				out.writeInt(heroes[i].bonusDefense);
				out.writeInt(heroes[i].bonusSpeed);
				out.writeInt(heroes[i].bonusHp);
				out.writeInt(heroes[i].statPoints);
				out.writeInt(heroes[i].skillPoints);
				out.writeInt(heroes[i].weaponId);
				out.writeInt(heroes[i].armorId);
				out.writeByte(heroes[i].element);
				// Equipment and skill counts are written as single bytes, so each list must stay
				// at or below 127 entries or the count read back will not match the data that
				// follows.
				out.writeByte(heroes[i].equipment.length);

				for(int j = 0; j < heroes[i].equipment.length; ++j) {
					out.writeByte(heroes[i].equipment[j][0]);
					out.writeByte(heroes[i].equipment[j][1]);
				}

				out.writeByte(heroes[i].skillIds.length);

				for(int j = 0; j < heroes[i].skillIds.length; ++j) {
					out.writeInt(heroes[i].skillIds[j]);
				}
			}

			for(int i = 0; i < itemCounts.length; ++i) {
				for(int j = 0; j < itemCounts[i].length; ++j) {
					out.writeInt(itemCounts[i][j]);
				}
			}

			for(int i = 0; i < equippedSlots.length; ++i) {
				out.writeInt(equippedSlots[i]);
			}

			// writeUTF throws on null, so pendingMessage must hold a string (the static
			// initializer sets it to an empty one); a throw here skips the write and only logs
			// "save".
			out.writeUTF(pendingMessage);
			out.writeShort(flagBits.length);

			for(int i = 0; i < flagBits.length; ++i) {
				out.writeShort(flagBits[i]);
			}

			byte[] data = bytes.toByteArray();
			// Overwrite the latest record, or add the first one.
			if (store.getNumRecords() > 0) {
				// A next ID of 1 with records present cannot come from this code's single add;
				// this branch falls back to record 1 rather than asking for ID 0.
				if (store.getNextRecordID() == 1) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
				}
			} else {
				store.addRecord(data, 0, data.length);
			}

			// The store is closed only on success; an exception skips both closes and leaves the
			// store open.
			store.closeRecordStore();
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
			log("save");
		}
	}

	private static void loadGame() {
		DataInputStream in = null;

		try {
			// Opening with false throws when no store exists, which lands in the catch and leaves
			// every static untouched.
			RecordStore store = RecordStore.openRecordStore("StoneAgeRPG", false);
			byte[] record;
			if (store.getNextRecordID() == 1) {
				record = store.getRecord(1);
			} else {
				record = store.getRecord(store.getNextRecordID() - 1);
			}

			ByteArrayInputStream bytes = new ByteArrayInputStream(record);
			in = new DataInputStream(bytes);
			currentStage = in.readInt();
			// The saved hero position goes into targetX and targetY, not into hero, so the hero is
			// placed from these later; -1 in both means no saved position.
			targetX = in.readInt();
			targetY = in.readInt();
			gold = in.readInt();
			layoutMode = in.readInt();
			inGame = in.readBoolean();

			for(int i = 0; i < heroes.length; ++i) {
				// Missing heroes are created before their fields are filled, so a fresh heroes
				// array with null slots can be loaded into.
				if (heroes[i] == null) {
					heroes[i] = new Hero();
				}

				heroes[i].heroId = in.readInt();
				heroes[i].level = in.readInt();
				heroes[i].experience = in.readInt();
				heroes[i].hp = in.readInt();
				heroes[i].maxHp = in.readInt();
				heroes[i].mp = in.readInt();
				heroes[i].maxMp = in.readInt();
				heroes[i].attack = in.readInt();
				heroes[i].defense = in.readInt();
				heroes[i].strength = in.readInt();
				heroes[i].agility = in.readInt();
				heroes[i].vitality = in.readInt();
				heroes[i].intelligence = in.readInt();
				heroes[i].speed = in.readInt();
				heroes[i].accuracy = in.readInt();
				heroes[i].evasion = in.readInt();
				heroes[i].critical = in.readInt();
				heroes[i].luck = in.readInt();
				heroes[i].bonusAttack = in.readInt();
				heroes[i].bonusDefense = in.readInt();
				heroes[i].bonusSpeed = in.readInt();
				heroes[i].bonusHp = in.readInt();
				heroes[i].statPoints = in.readInt();
				heroes[i].skillPoints = in.readInt();
				heroes[i].weaponId = in.readInt();
				heroes[i].armorId = in.readInt();
				heroes[i].element = in.readByte();
				// The equipment array is rebuilt to the saved length, so the saved layout replaces
				// whatever size the hero had.
				heroes[i].equipment = new byte[in.readByte()][2];

				for(int j = 0; j < heroes[i].equipment.length; ++j) {
					heroes[i].equipment[j][0] = in.readByte();
					heroes[i].equipment[j][1] = in.readByte();
				}

				byte skillCount = in.readByte();
				heroes[i].skillIds = new int[skillCount];

				for(int j = 0; j < skillCount; ++j) {
					heroes[i].skillIds[j] = in.readInt();
				}
			}

			for(int i = 0; i < itemCounts.length; ++i) {
				for(int j = 0; j < itemCounts[i].length; ++j) {
					itemCounts[i][j] = in.readInt();
				}
			}

			for(int i = 0; i < equippedSlots.length; ++i) {
				equippedSlots[i] = in.readInt();
			}

			pendingMessage = in.readUTF();
			// The saved count drives this loop, so a record with more flag words than flagBits
			// holds (400) throws partway through, after the earlier fields are already
			// overwritten.
			short flagCount = in.readShort();

			for(int i = 0; i < flagCount; ++i) {
				flagBits[i] = in.readShort();
			}

			// As in saveGame, the store is closed only when every read succeeds.
			store.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
			log("load");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}

		}

	}

	private static void initFlagBits() {
		// Only flag word 1 starts at 1; every other word starts at 0.
		flagBits[0] = 0;
		flagBits[1] = 1;
		flagBits[2] = 0;

		for(int i = 3; i < flagBits.length; ++i) {
			flagBits[i] = 0;
		}

	}

	private void handleKeyCommand(byte command) {
        switch (command) {
        case 1:
            getCachedImage(10);
            return;
        case 3:
            selectDefault();
            return;
        case 4:
            loadResources();
            return;
        case 5:
		case 6:
            {
                String[] lines = readLines("/help.txt");
                int index = 1;
                // Command 5 shows help line 1 and command 6 shows line 0; the file must have at
                // least two lines.
                if (command == 6) {
                    index = 0;
                }
    
                setMessage(lines[index], false, null);
                return;
            }
        case 10:
            rebuildScene();
            return;
        case 13:
			stopSound(currentIndex, false);
            return;
        case 28:
            startScene();
            return;
        // Command 25 resets hoverIndex and then falls through to the do-nothing cases.
        case 25:
			hoverIndex = 0;
        case 0:
        default:
			return;
        }
    }
    
    private static void handleMenuAction(int action) {
        switch (action) {
			case 1: clearCachedImage(10); break;
			case 4: unloadImages2(); break;
			case 5: case 6: resetAll(); break;
			case 10: resetGame(); break;
			case 13: clearCachedImage(14); break;
			// The battle screen is released before focus goes back to the hero, and each step runs
			// only when its object is non-null.
			case 28: if (battleState != null) { battleState.release(); battleState = null; }
				if (hero != null) { setFocus(hero, true); } break;
			default: break;
        }
        // Runs after every action, including those with no match, so released images can be
        // collected at once.
        System.gc();
    }

	public static void drawButtons(Graphics g, boolean leftButton, boolean rightButton) {
        resetClip(g);
        if (leftButton) {
            // Both buttons sit at y 208 from the same image; the right one is drawn at x 176, 34
            // pixels wide, so it ends at 210.
            drawSpriteFrame(g, 0, getCachedImage(61), 0, 208, 0, 36, 34, 22);
        }

        if (rightButton) {
            drawSpriteFrame(g, 1, getCachedImage(61), 176, 208, 0, 40, 34, 22);
        }
    }

    public static void drawBlinkingFrame(Graphics g, int x, int y, int width, int height) {
        // tickCount wraps at 10, so tickCount % 3 steps 0,1,2,0,1,2,0,1,2,0 and the side arrows
        // nudge up to 2 pixels outward.
        if (tickCount == 10) {
            tickCount = 0;
        }

        // setClip takes a width, not a right edge, so the clip reaches further right than x +
        // width + 6 whenever x is above zero.
        g.setClip(x - 3, y, x + width + 6, y + height);
        drawSpriteFrame(g, 0, getCachedImage(1), x - tickCount % 3, y + (height >> 1), 0, 6, 12, 16);
        drawSpriteFrame(g, 0, getCachedImage(1), x + width + tickCount % 3, y + (height >> 1), 3, 10, 12, 16);
        drawBevelBox(g, x + 12, y, width - 24, height, 0);
        ++tickCount;
    }

	static {
		Font.getDefaultFont();
		font = smallFont;
		// Character size comes from a wide CJK glyph, so every width below fits the widest
		// characters.
		charWidth = font.charWidth('中');
		font.charWidth('A');
		// When a glyph is as tall as the font, 2 pixels are added as line spacing; for example a
		// 12 pixel glyph in a 12 pixel font gives 14.
		lineHeight = charWidth == font.getHeight() ? charWidth + 2 : font.getHeight();
		paused = false;
		running = true;
		started = true;
		yOffset = 0;
		new ObjectList();
		dataHolder = new ObjectList();
		targetX = -1;
		targetY = -1;
		animationFrame = -1;
		gold = 0;
		items = new Item[2];
		tickCount = 0;
		menuItems = new String[]{"Chơi Mới", "Tiếp Tục", "Thêm Trò Chơi", "Âm Thanh", "Trợ Giúp", "Giới Thiệu", "Thoát Game"};
		layoutMode = 1;
		currentHero = 0;
		textLeft = 5;
		currentLayer = 7;
		lastSpriteType = 0;
		frameCount = 0;
		initialized = false;
		int[][] offsets = new int[][]{{14, 3}, {26, 2}, {6, 0}, {7, 3}};
		heroIcons = new byte[]{13, 14, 15, 16, 17, 18, 19};
		paletteTable = new int[][]{{14881842, 16570847, 14881842, 16279681}, {356093, 14740990, 356093, 6665724}, {14423244, 16702970, 14357964, 16474862}, {16619270, 16776413, 16619268, 16441198}};
		cornerAnimStep = 0;
		currentMenu = 0;
		defaultMenu = 0;
		lastDirection = 1;
		cursorIndex = -1;
		actionOptionIndex = 0;
		quantity = 0;
		inActionMenu = false;
		detailOpen = false;
		inUnequipFlow = false;
		buyOpen = false;
		inUpgradeFlow = false;
		actionOptions = null;
		bonusValue = 0;
		slotPositions = new int[][]{{0, 0}, {35, 0}, {70, 0}, {20, 30}, {105, 0}, {140, 0}, {55, 30}, {90, 30}, {140, 30}};
		framesPerSecond = 15L;
		flagBits = new short[400];
		lastTileIndex = -1;
		lastTileIndex2 = -1;
		keepDialog = false;
		dialogClosing = true;
		dialogParts = new String[4];
		charBuffer = new char[2][];
		// Characters per dialog line, from a 161 pixel text width; a 12 pixel glyph gives 13.
		CHUNK_SIZE = 161 / charWidth;
		charDelay = 0;
		// Two text lines plus 12 pixels of padding; with a line height of 14 the box is 40 tall,
		// and its top is at 208 - 40 = 168.
		dialogHeight = lineHeight * 2 + 12;
		dialogTop = 208 - dialogHeight;
		titleWidth = charWidth * 4 + 20;
		BOX_HEIGHT = lineHeight + 10;
		// The title box sits 3 pixels above the dialog box: with a line height of 14, BOX_HEIGHT
		// is 24 and titleY is 208 - 40 - 3 - 24 = 141.
		titleY = 208 - dialogHeight - 3 - BOX_HEIGHT;
		titleTextY = titleY + (BOX_HEIGHT - lineHeight) / 2;
		textTop = dialogTop + 5;
		dialogIconIds = new int[]{20, 21, 22, 23, 24};
		new Random();
		boxWidth = lineHeight + 10;
		// Centres a box of this size on 104; with a line height of 14 the box is 24 wide and boxX
		// is 92.
		boxX = 104 - boxWidth / 2;
		captionY = boxX + 5;
		wrapBoxWidth = lineHeight + 10;
		MESSAGE_BOX_WIDTH = lineHeight + 10;
		MESSAGE_BOX_Y = 104 - MESSAGE_BOX_WIDTH / 2;
		MESSAGE_TEXT_Y = MESSAGE_BOX_Y + 5;
		isFadeDone = true;
		fadeMode = -1;
		isWipeClosing = false;
		isWipeOpening = false;
		actionHeld = false;
		wipeHeight = 0;
		isFlagToggled = false;
		hasPopup = false;
		popupWidget = null;
		SHAKE_X = new int[]{3, 0};
		SHAKE_Y = new int[]{3, 0};
		System.currentTimeMillis();
		pendingMessage = "";
		itemCounts = new int[20][2];
		equippedSlots = new int[20];
		menuActive = false;
		hasBounds = false;
		bounds = new short[4];
		buffered = true;
		// Seeded from the clock, so random sequences differ from run to run.
		random = new Random(System.currentTimeMillis());
		// One cache slot for each entry in Assets.resources; getCachedImage indexes into it.
		imageCache = new Object[Assets.resources.length];
		actorCapacity = 240;
		currentIndex = 0;
		currentSlot = -1;
		keyTimers = new int[32];
	}
}
