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
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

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
	public boolean pauseShown;
	public boolean quitRequested;
	public static int yOffset;
	public static boolean loadSavePending;
	public static boolean newGamePending;
	public boolean reloadDataPending;
	public boolean isVisible;
	public static boolean altHeroActive;
	public static boolean heroSwapPending;
	public static int currentStage;
	public static AssetLoader assetLoader;
	public static BattleScreen battleState;
	public static Hero[] heroes;
	public static ObjectList noticeQueue;
	public static int targetX;
	public static int targetY;
	public static int heroAnimState;
	public static int[] savedSpriteX;
	public static int[] savedSpriteY;
	public static int gold;
	public static Image background;
	public static Graphics activeGraphics;
	public static Item[] items;
	public static int tickCount;
	public static int dimAlpha;
	public static boolean dimActive;
	public static int dimMode;
	public static Sprite transitionPanel;
	public static boolean transitioning;
	public static int panelMinTicks;
	public static int panelTicks;
	public boolean cornersReturning;
	public static String[] menuItems;
	public int selectedIndex;
	public int itemCount;
	public boolean newGamePromptOpen;
	public short[] extraAnimIds;
	public static int partySize;
	public static int currentHero;
	public static Config config;
	public static int battleKind;
	public static int battleStage;
	public static int battleEnemyCount;
	public static int[] battleEnemyIds;
	public static int[] battleEnemyLevels;
	public static boolean inBattle;
	public static boolean practiceBattle;
	public static String battleHintText;
	public boolean closingPageShown;
	public Image closingPageImage;
	public static int soundVolume;
	public static int volumeBarCount;
	public byte jitterStep;
	public byte jitterPattern;
	public byte jitterCycles;
	public static byte rewardStep;
	public static boolean rewardsShown;
	public static boolean anyLevelUp;
	public static boolean[] leveledUpHeroes;
	public static int rewardGold;
	public static byte heroSpriteType;
	public static byte lastSpriteType;
	public static boolean savePromptOpen;
	public static int partyMenuIndex;
	public static boolean initialized;
	public static Sprite movingSprite;
	public static int moveTargetX;
	public static int moveTargetY;
	public static boolean moveFlag;
	public static byte[] realmLabelIds;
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
	public static byte returnMenu;
	public static byte itemTab;
	public static byte cursorIndex;
	public static byte actionOptionIndex;
	public static int quantity;
	public static boolean inActionMenu;
	public static boolean useTargetOpen;
	public static boolean equipTargetOpen;
	public static boolean buyOpen;
	public static boolean sellOpen;
	public static byte[] actionOptions;
	public static int tradePrice;
	public static short[] tradeItemName;
	public static boolean realmItemSelected;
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
	public static int scriptCount;
	public static int scriptIndex;
	public static int commandIndex;
	public static short[][][] scriptCommands;
	public static short[] scriptIds;
	public static boolean scriptRunning;
	public static boolean commandFirstTick;
	public static Sprite scriptActor;
	public static boolean inputBlocked;
	public static int scriptOwnerId;
	public static boolean isHidden;
	public static byte currentSceneId;
	private byte previousSceneId;
	public static byte nextSceneId;
	public static int splashTimer;
	public int sceneChangeFlags;
	public boolean transitionDone;
	public boolean transitionActive;
	public boolean hasLoadingScreen;
	public int transitionProgress;
	public int transitionStep;
	public Sprite transitionSprite;
	public String[] transitionLines;
	public static String[] pageLines;
	public static int pageTextHeight;
	public static int pageTextY;
	public static int pageHoldTicks;
	public static Image pageImage;
	public static boolean messageAutoClose;
	public static boolean dialogOpen;
	public static String dialogTitle;
	public static int dialogIcon;
	public static boolean dialogClosing;
	public static String[] dialogParts;
	public static char[][] charBuffer;
	public static String dialogColorCodes;
	public static final int CHARS_PER_LINE;
	public static int chunkStart;
	public static int chunkEnd;
	public static int revealedChars;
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
	public static final int captionBoxHeight;
	public static final int captionBoxY;
	public static final int captionY;
	public static boolean isNoticeShown;
	public static String[] noticeLines;
	public static final int noticeBoxHeight;
	public static boolean isMessageShown;
	public static String messageBoxText;
	public static int messageTimer;
	public static boolean messageClosed;
	public static boolean showsEquipmentReward;
	public static boolean showsConsumableReward;
	public static int rewardIndex;
	public static int messageX;
	public static final int MESSAGE_BOX_HEIGHT;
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
	public static boolean hintHasText;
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
	public static boolean letterboxActive;
	public static byte wipeHeight;
	public static boolean itemCardShown;
	public static int itemCardId;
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
	public static String questTitle;
	public static int[][] itemCounts;
	public static int[] equipmentBag;
	public static boolean shopClosed;
	public int pageIndex;
	public static int[][] pageItems;
	public static int shopCursor;
	public static boolean menuActive;
	public int optionCount;
	public String[] optionLabels;
	public int selected;
	public static boolean confirmActive;
	public static LevelInfo[] quests;
	public static Skill[] skillTable;
	public static int[][] statusEffectTable;
	public static Enemy[] enemyTable;
	public static String[] texts;
	public static boolean hasBounds;
	public static short[] bounds;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int shakeTicks;
	public static Sprite focus;
	public static boolean cameraArrived;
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
	public static int mapPixelW;
	public static int mapPixelH;
	public static int bufRows;
	public static int bufCols;
	public static int bufColStart;
	public static int bufColEnd;
	public static int bufRowStart;
	public static int bufRowEnd;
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
	public static int sceneAnimCount;
	public static short[] sceneAnimIds;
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
	public static int entryStart;
	public static Player[] players;
	public static boolean soundEnabled;
	public static int currentSound;
	public static int currentLoopCount;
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
		this.cornersReturning = false;
		// Reads menuItems, which the static initializer fills with seven labels, so itemCount
		// starts at 7.
		this.itemCount = menuItems.length;
		this.extraAnimIds = new short[]{6};
		this.closingPageShown = false;
		this.jitterPattern = -1;
		this.jitterCycles = 0;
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
		this.transitionProgress = 0;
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
		new Thread(this).start();
	}

	// Deletes the most recent save record, if any.
	private static void clearRecordStore() {
		RecordStore store = null;
		try {
			// Deletes the last added record, which is the only one saveGame ever keeps.
			if ((store = RecordStore.openRecordStore("StoneAgeRPG", false)).getNumRecords() > 0) {
				if (store.getNextRecordID() == 1) {
					store.deleteRecord(1);
				} else {
					store.deleteRecord(store.getNextRecordID() - 1);
				}
			}

		} catch (Exception e) {
			log("Clear rs");
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	private static boolean hasRecordStore() {
		try {
			// A store that exists but has no records counts as no save.
			RecordStore store = RecordStore.openRecordStore("StoneAgeRPG", false);
			int records = store.getNumRecords();
			store.closeRecordStore();
			if (records <= 0) {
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
			out.writeInt(partySize);
			out.writeBoolean(altHeroActive);

			for(int i = 0; i < heroes.length; ++i) {
				out.writeInt(heroes[i].heroId);
				out.writeInt(heroes[i].level);
				out.writeInt(heroes[i].exp);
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
				out.writeInt(heroes[i].critRate);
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
				out.writeByte(heroes[i].skillLevels.length);

				for(int j = 0; j < heroes[i].skillLevels.length; ++j) {
					out.writeByte(heroes[i].skillLevels[j][0]);
					out.writeByte(heroes[i].skillLevels[j][1]);
				}

				out.writeByte(heroes[i].equipment.length);

				for(int j = 0; j < heroes[i].equipment.length; ++j) {
					out.writeInt(heroes[i].equipment[j]);
				}
			}

			for(int i = 0; i < itemCounts.length; ++i) {
				for(int j = 0; j < itemCounts[i].length; ++j) {
					out.writeInt(itemCounts[i][j]);
				}
			}

			for(int i = 0; i < equipmentBag.length; ++i) {
				out.writeInt(equipmentBag[i]);
			}

			// writeUTF throws on null, so questTitle must hold a string (the static
			// initializer sets it to an empty one); a throw here skips the write and only logs
			// "save".
			out.writeUTF(questTitle);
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
		RecordStore store = null;

		try {
			// Opening with false throws when no store exists, which lands in the catch and leaves
			// every static untouched.
			store = RecordStore.openRecordStore("StoneAgeRPG", false);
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
			partySize = in.readInt();
			altHeroActive = in.readBoolean();

			for(int i = 0; i < heroes.length; ++i) {
				// Missing heroes are created before their fields are filled, so a fresh heroes
				// array with null slots can be loaded into.
				if (heroes[i] == null) {
					heroes[i] = new Hero();
				}

				heroes[i].heroId = in.readInt();
				heroes[i].level = in.readInt();
				heroes[i].exp = in.readInt();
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
				heroes[i].critRate = in.readInt();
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
				heroes[i].skillLevels = new byte[in.readByte()][2];

				for(int j = 0; j < heroes[i].skillLevels.length; ++j) {
					heroes[i].skillLevels[j][0] = in.readByte();
					heroes[i].skillLevels[j][1] = in.readByte();
				}

				byte equipmentCount = in.readByte();
				heroes[i].equipment = new int[equipmentCount];

				for(int j = 0; j < equipmentCount; ++j) {
					heroes[i].equipment[j] = in.readInt();
				}
			}

			for(int i = 0; i < itemCounts.length; ++i) {
				for(int j = 0; j < itemCounts[i].length; ++j) {
					itemCounts[i][j] = in.readInt();
				}
			}

			for(int i = 0; i < equipmentBag.length; ++i) {
				equipmentBag[i] = in.readInt();
			}

			questTitle = in.readUTF();
			// The saved count drives this loop, so a record with more flag words than flagBits
			// holds (400) throws partway through, after the earlier fields are already
			// overwritten.
			short flagCount = in.readShort();

			for(int i = 0; i < flagCount; ++i) {
				flagBits[i] = in.readShort();
			}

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
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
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

	private void prepareScene(byte command) {
        switch (command) {
        case 1:
            getCachedImage(10);
            return;
        case 3:
            playTitleMusic();
            return;
        case 4:
            loadTitleScreen();
            return;
        case 5:
		case 6:
            {
                String[] lines = readLines("/help.txt");
                int lineIndex = 1;
                // Command 5 shows help line 1 and command 6 shows line 0; the file must have at
                // least two lines.
                if (command == 6) {
                    lineIndex = 0;
                }
    
                setPageText(lines[lineIndex], false, null);
                return;
            }
        case 10:
            rebuildScene();
            return;
        case 13:
			stopSound(currentSound, false);
            return;
        case 28:
            openBattle();
            return;
        // Command 25 resets hoverIndex and then falls through to the do-nothing cases.
        case 25:
			hoverIndex = 0;
        case 0:
        default:
			return;
        }
    }
    
    private static void releaseScene(int action) {
        switch (action) {
			case 1: clearCachedImage(10); break;
			case 4: releaseTitleImages(); break;
			case 5: case 6: clearPageText(); break;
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
            drawSpriteFrame(g, 0, getCachedImage(61), 0, 208, 0, Graphics.BOTTOM | Graphics.LEFT, 34, 22);
        }

        if (rightButton) {
            drawSpriteFrame(g, 1, getCachedImage(61), 176, 208, 0, Graphics.BOTTOM | Graphics.RIGHT, 34, 22);
        }
    }

    public static void drawBlinkingFrame(Graphics g, int x, int y, int width, int height) {
        // tickCount wraps at 10, so tickCount % 3 steps 0,1,2,0,1,2,0,1,2,0 and the side arrows
        // nudge up to 2 pixels outward.
        if (tickCount == 10) {
            tickCount = 0;
        }

        g.setClip(x - 3, y, width + 6, height);
        drawSpriteFrame(g, 0, getCachedImage(1), x - tickCount % 3, y + (height >> 1), 0, Graphics.VCENTER | Graphics.LEFT, 12, 16);
        drawSpriteFrame(g, 0, getCachedImage(1), x + width + tickCount % 3, y + (height >> 1), 3, Graphics.VCENTER | Graphics.RIGHT, 12, 16);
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
		noticeQueue = new ObjectList();
		targetX = -1;
		targetY = -1;
		heroAnimState = -1;
		gold = 0;
		items = new Item[2];
		tickCount = 0;
		menuItems = new String[]{"Chơi Mới", "Tiếp Tục", "Thêm Trò Chơi", "Âm Thanh", "Trợ Giúp", "Giới Thiệu", "Thoát Game"};
		partySize = 1;
		currentHero = 0;
		volumeBarCount = 5;
		heroSpriteType = 7;
		lastSpriteType = 0;
		partyMenuIndex = 0;
		initialized = false;
		realmLabelIds = new byte[]{13, 14, 15, 16, 17, 18, 19};
		paletteTable = new int[][]{{14881842, 16570847, 14881842, 16279681}, {356093, 14740990, 356093, 6665724}, {14423244, 16702970, 14357964, 16474862}, {16619270, 16776413, 16619268, 16441198}};
		cornerAnimStep = 0;
		currentMenu = 0;
		returnMenu = 0;
		itemTab = 1;
		cursorIndex = -1;
		actionOptionIndex = 0;
		quantity = 0;
		inActionMenu = false;
		useTargetOpen = false;
		equipTargetOpen = false;
		buyOpen = false;
		sellOpen = false;
		actionOptions = null;
		tradePrice = 0;
		slotPositions = new int[][]{{0, 0}, {35, 0}, {70, 0}, {20, 30}, {105, 0}, {140, 0}, {55, 30}, {90, 30}, {140, 30}};
		framesPerSecond = 15L;
		flagBits = new short[400];
		scriptIndex = -1;
		commandIndex = -1;
		scriptRunning = false;
		dialogClosing = true;
		dialogParts = new String[4];
		charBuffer = new char[2][];
		// Characters per dialog line, from a 161 pixel text width; a 12 pixel glyph gives 13.
		CHARS_PER_LINE = 161 / charWidth;
		charDelay = 0;
		// Two text lines plus 12 pixels of padding; with a line height of 14 the box is 40 tall,
		// and its top is at 208 - 40 = 168.
		dialogHeight = lineHeight * 2 + 12;
		dialogTop = 208 - dialogHeight;
		titleWidth = charWidth * 4 + 20;
		BOX_HEIGHT = lineHeight + 10;
		// The title box sits 3 pixels above the dialog box: with a line height of 14, BOX_HEIGHT
		// is 24 and titleY is 208 - 40 - 3 - 24 = 141.
		titleY = dialogTop - 3 - BOX_HEIGHT;
		titleTextY = titleY + (BOX_HEIGHT - lineHeight) / 2;
		textTop = dialogTop + 5;
		dialogIconIds = new int[]{20, 21, 22, 23, 24};
		new Random();
		captionBoxHeight = lineHeight + 10;
		// Centres a box of this size on 104; with a line height of 14 the box is 24 tall and captionBoxY
		// is 92.
		captionBoxY = 104 - captionBoxHeight / 2;
		captionY = captionBoxY + 5;
		noticeBoxHeight = lineHeight + 10;
		MESSAGE_BOX_HEIGHT = lineHeight + 10;
		MESSAGE_BOX_Y = 104 - MESSAGE_BOX_HEIGHT / 2;
		MESSAGE_TEXT_Y = MESSAGE_BOX_Y + 5;
		isFadeDone = true;
		fadeMode = -1;
		isWipeClosing = false;
		isWipeOpening = false;
		letterboxActive = false;
		wipeHeight = 0;
		itemCardShown = false;
		hasPopup = false;
		popupWidget = null;
		SHAKE_X = new int[]{3, 0};
		SHAKE_Y = new int[]{3, 0};
		System.currentTimeMillis();
		questTitle = "";
		itemCounts = new int[20][2];
		equipmentBag = new int[20];
		menuActive = false;
		hasBounds = false;
		bounds = new short[4];
		buffered = true;
		// Seeded from the clock, so random sequences differ from run to run.
		random = new Random(System.currentTimeMillis());
		// One cache slot for each entry in Assets.resources; getCachedImage indexes into it.
		imageCache = new Object[Assets.paths.length];
		actorCapacity = 240;
		currentSound = 0;
		currentLoopCount = -1;
		keyTimers = new int[32];
	}


    /**
     * Styles are nested fills, each inset by a pixel or more and drawn after the one it sits in,
     * so reordering the fills hides the inner bands; boxes narrower than twice the deepest inset
     * get negative widths and draw only the outer layers.
     */
    public static void drawBevelBox(Graphics g, int x, int y, int w, int h, int style) {
        resetClip(g);
        switch (style) {
            case 0:
                g.setColor(9042680);
                g.fillRect(x, y + 1, w, h - 2);
                g.fillRect(x + 1, y, w - 2, h);
                g.setColor(5690595);
                g.fillRect(x + 1, y + 3, w - 2, h - 6);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                g.fillRect(x + 3, y + 1, w - 6, h - 2);
                g.setColor(2911889);
                g.fillRect(x + 2, y + 3, w - 4, h - 6);
                g.fillRect(x + 3, y + 2, w - 6, h - 4);
                g.setColor(1071456);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                break;
            case 1:
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(1666675);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(11597566);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(1666675);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                g.setColor(11068);
                g.fillRect(x + 4, y + 4, w - 8, h - 8);
                g.setColor(5224615);
                g.fillRect(x + 7, y + 7, w - 14, h - 14);
                g.setColor(4103827);
                g.fillRect(x + 8, y + 8, w - 16, h - 16);
                g.setColor(3180163);
                g.fillRect(x + 9, y + 9, w - 18, h - 18);
                g.setColor(2323575);
                g.fillRect(x + 10, y + 10, w - 20, h - 20);
                g.setColor(1664875);
                g.fillRect(x + 11, y + 11, w - 22, h - 22);
                g.setColor(1334628);
                g.fillRect(x + 12, y + 12, w - 24, h - 24);
                g.setColor(1071456);
                g.fillRect(x + 13, y + 13, w - 26, h - 26);
                // The four corner ornaments come from image 4 and are placed six pixels outside
                // the box so they overlap its edge.
                drawSpriteFrame(g, 0, getCachedImage(4), x - 6, y - 6, 0, Graphics.TOP | Graphics.LEFT, 30, 30);
                drawSpriteFrame(g, 0, getCachedImage(4), x + w + 6, y - 6, 5, Graphics.TOP | Graphics.RIGHT, 30, 30);
                drawSpriteFrame(g, 0, getCachedImage(4), x - 6, y + h + 6, 6, Graphics.BOTTOM | Graphics.LEFT, 30, 30);
                drawSpriteFrame(g, 0, getCachedImage(4), x + w + 6, y + h + 6, 3, Graphics.BOTTOM | Graphics.RIGHT, 30, 30);
                break;
            case 2:
                g.setColor(9821613);
                g.fillRect(x, y, w, h);
                break;
            case 3:
                g.setColor(0);
                g.fillRect(x, y + 1, w, h - 2);
                g.fillRect(x + 1, y, w - 2, h);
                g.setColor(5224615);
                g.fillRect(x + 1, y + 4, w - 2, h - 8);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(1071456);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                break;
            case 4:
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(3049347);
                g.fillRect(x + 2, y + 2, w - 2, h - 2);
                g.setColor(1071456);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                break;
            case 5:
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(1071456);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                break;
            case 6:
                g.setColor(8977398);
                g.drawRect(x, y + 1, w, h - 2);
                g.drawRect(x + 1, y, w - 2, h);
                g.setColor(5887206);
                g.drawRect(x + 1, y + 1, w - 2, h - 2);
                break;
            case 7:
                g.setColor(1664620);
                g.fillRect(x, y, w, h);
                g.setColor(3180163);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                break;
            case 8:
                g.setColor(0);
                // The bar under the box and its ornaments are drawn before the box itself, so the
                // box covers any overlap.
                g.fillRect(x, y + h, w, 1);
                g.setColor(1601139);
                g.fillRect(x, y + h + 1, w, 3);
                g.setColor(11663103);
                g.fillRect(x, y + h + 2, w, 1);
                drawSpriteFrame(g, 0, getCachedImage(4), x, y + h + 11, 6, Graphics.BOTTOM | Graphics.LEFT, 30, 30);
                drawSpriteFrame(g, 0, getCachedImage(4), x + w, y + h + 11, 3, Graphics.BOTTOM | Graphics.RIGHT, 30, 30);
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(5224615);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(4103827);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(3180163);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                g.setColor(2323575);
                g.fillRect(x + 4, y + 4, w - 8, h - 8);
                g.setColor(1664875);
                g.fillRect(x + 5, y + 5, w - 10, h - 10);
                g.setColor(1334628);
                g.fillRect(x + 6, y + 6, w - 12, h - 12);
                g.setColor(1071456);
                g.fillRect(x + 7, y + 7, w - 14, h - 14);
                break;
            case 9:
                g.setColor(0);
                g.fillRect(x, y - 2, w, 1);
                g.setColor(1601139);
                g.fillRect(x, y - 5, w, 3);
                g.setColor(11663103);
                g.fillRect(x, y - 4, w, 1);
                drawSpriteFrame(g, 0, getCachedImage(4), x, y - 10, 0, Graphics.TOP | Graphics.LEFT, 30, 30);
                drawSpriteFrame(g, 0, getCachedImage(4), x + w, y - 10, 5, Graphics.TOP | Graphics.RIGHT, 30, 30);
                // Two extra ornaments are pinned at x = 88, the middle of the 176-pixel screen,
                // whatever x is passed in.
                drawSpriteFrame(g, 0, getCachedImage(4), 88, y - 10, 0, Graphics.TOP | Graphics.LEFT, 30, 30);
                drawSpriteFrame(g, 0, getCachedImage(4), 88, y - 10, 5, Graphics.TOP | Graphics.RIGHT, 30, 30);
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(5224615);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(4103827);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(3180163);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                g.setColor(2323575);
                g.fillRect(x + 4, y + 4, w - 8, h - 8);
                g.setColor(1664875);
                g.fillRect(x + 5, y + 5, w - 10, h - 10);
                g.setColor(1334628);
                g.fillRect(x + 6, y + 6, w - 12, h - 12);
                g.setColor(1071456);
                g.fillRect(x + 7, y + 7, w - 14, h - 14);
                break;
            case 10:
                g.setColor(0);
                g.fillRect(x, y - 1, w, 1);
                g.setColor(1601139);
                g.fillRect(x, y - 4, w, 3);
                g.setColor(11663103);
                g.fillRect(x, y - 3, w, 1);
                drawSpriteFrame(g, 0, getCachedImage(4), x, y - 10, 0, Graphics.TOP | Graphics.LEFT, 30, 30);
                drawSpriteFrame(g, 0, getCachedImage(4), x + w, y - 10, 5, Graphics.TOP | Graphics.RIGHT, 30, 30);
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(5224615);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(4103827);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(3180163);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                g.setColor(2323575);
                g.fillRect(x + 4, y + 4, w - 8, h - 8);
                g.setColor(1664875);
                g.fillRect(x + 5, y + 5, w - 10, h - 10);
                g.setColor(1334628);
                g.fillRect(x + 6, y + 6, w - 12, h - 12);
                g.setColor(1071456);
                g.fillRect(x + 7, y + 7, w - 14, h - 14);
                break;
            default:
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(1666675);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(11597566);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(1666675);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
                g.setColor(11068);
                g.fillRect(x + 4, y + 4, w - 8, h - 8);
                g.setColor(5224615);
                g.fillRect(x + 7, y + 7, w - 14, h - 14);
                g.setColor(4103827);
                g.fillRect(x + 8, y + 8, w - 16, h - 16);
                g.setColor(3180163);
                g.fillRect(x + 9, y + 9, w - 18, h - 18);
                g.setColor(2323575);
                g.fillRect(x + 10, y + 10, w - 20, h - 20);
                g.setColor(1664875);
                g.fillRect(x + 11, y + 11, w - 22, h - 22);
                g.setColor(1334628);
                g.fillRect(x + 12, y + 12, w - 24, h - 24);
                g.setColor(1071456);
                g.fillRect(x + 13, y + 13, w - 26, h - 26);

        }
    }

    /**
     * Resets the clip to the full 176 by 208 screen so that clipping left over from earlier
     * drawing doesn't cut off these boxes.
     */
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 176, 208);
    }

    private static void playTitleMusic() {
        playSound(0, -1);
    }

    private static void clearTopBar(Graphics g) {
        fillScreen(g, 0);
        g.setColor(0);
        g.fillRect(0, 0, 176, 40);
    }


    private void loadTitleScreen() {
        // A stored save puts the cursor on the second menu entry so continue is preselected; with
        // no save it starts on the first.
        if (hasRecordStore()) {
            this.selectedIndex = 1;
        } else {
            this.selectedIndex = 0;
        }
        getCachedImage(28);
        getCachedImage(29);
        getCachedImage(30);
        getCachedImage(31);
        this.cornersReturning = false;
        pauseSound();
        playSound(0, -1);
        // Sprite data and strings load after the menu images and the sound restart, so the menu
        // shows even while they are still being read.
        SpriteRenderer.load("/zk.zq");
        loadStringTable("/n.zq");
    }

    private static void releaseTitleImages() {
        clearCachedImage(28);
        clearCachedImage(29);
        clearCachedImage(30);
        clearCachedImage(31);
    }

    /**
     * Draws the title menu over image 28 and moves the corner animation one step per call.
     */
    private void drawTitleMenu(Graphics g) {
        fillScreen(g, 0);
        g.drawImage(getCachedImage(28), 0, 0, 0);
        g.drawImage(getCachedImage(30), 12, 158 + yOffset, 0);
        drawSpriteFrame(g, 0, getCachedImage(31), 49 - cornerAnimStep, 163 + yOffset, 0, Graphics.TOP | Graphics.RIGHT, 30, 13);
        drawSpriteFrame(g, 0, getCachedImage(31), 127 + cornerAnimStep, 163 + yOffset, 2, Graphics.TOP | Graphics.LEFT, 30, 13);
        // The row height is 133 divided by the number of menu items, so the frame picked by
        // selectedIndex assumes image 29 stacks one row per item; an empty menuItems array throws
        // ArithmeticException here.
        drawSpriteFrame(g, selectedIndex, getCachedImage(29), 49, 163 + yOffset, 0, 0, 78, 133 / menuItems.length);
        if (newGamePromptOpen && dialogLines != null) {
            // The dialog box is five pixels of padding above and below the text, so three lines at
            // a 12-pixel lineHeight give a 46-pixel box whose top sits at 104 - 23 = 81.
            int h = (dialogLines.length * lineHeight) + 10;
            int y = 104 - (h / 2);
            drawBevelBox(g, 0, y, 176, h, 3);
            for (int i = 0; i < dialogLines.length; i++) {
                // The shift binds looser than the subtraction, so this is (176 - width) / 2,
                // centring each line on the 176-pixel screen; a 100-pixel line starts at x = 38.
                int x = 176 - font.stringWidth(dialogLines[i]) >> 1;
                drawOutlinedString(g, dialogLines[i], x, y + 5 + (i * lineHeight));
            }
            drawButtons(g, true, true);
        } else {
            g.drawImage(getCachedImage(6), 172, 204, 0);
        }
        // The corner sprites swing out and back: the step counts up to 11 while opening, then down
        // to 0 while closing, moving both corners outward by the same amount.
        if (!cornersReturning) {
            cornerAnimStep++;
            if (cornerAnimStep > 10) {
                cornersReturning = true;
                return;
            }
        } else {
            cornerAnimStep--;
            if (cornerAnimStep <= 0) {
                cornersReturning = false;
            }
        }
    }

    private void handleTitleInput() {
        if (isKeyPressed(513)) {
            this.selectedIndex--;
            // Moving up from the first item wraps to the last one; moving down wraps back to 0
            // through the modulo, so itemCount must be above zero.
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.itemCount - 1;
                return;
            }
            return;
        } else if (isKeyPressed(1026)) {
            this.selectedIndex = (this.selectedIndex + 1) % this.itemCount;
            return;
        } else if (isKeyPressed(176)) {
            // Pressing action also cancels a held wipe, before the dialog or menu choice is
            // handled.
            if (letterboxActive) {
                isWipeOpening = false;
                letterboxActive = false;
            }
            // While the confirmation dialog is up, pressing action confirms: the record store is
            // wiped and a fresh game starts in scene 10.
            if (this.newGamePromptOpen) {
                clearRecordStore();
                this.newGamePromptOpen = false;
                newGamePending = true;
                this.reloadDataPending = true;
                startScene((byte) 10, 7);
                return;
            }
            switch (this.selectedIndex) {
                case 0:
                    // When paused is set, a new game only proceeds after the emulator checks pass;
                    // the new-game and continue paths below are otherwise the same as the unpaused
                    // branches.
                    if (paused) {
                        // Refuses to start on an emulator, detected by the permission class or an exact 8 MB heap
                        try {
                            Class.forName("java.lang.RuntimePermission");
                            showMessage("Không Thể Ở KE Mô Phỏng Khí Thượng Vận Hành");
                            return;
                        } catch (ClassNotFoundException err) {
                            err.printStackTrace();
                            if (Runtime.getRuntime().totalMemory() == 8000000) {
                                showMessage("Không Thể Nơi Tay Ky Ngoan Đồng Mô Phỏng Khí Thượng Vận Hành");
                                return;
                            } else if (hasRecordStore()) {
                                // An existing save means starting over would erase it, so the
                                // player is asked first and the choice is handled through the
                                // animating flag.
                                dialogLines = wrapText("Chơi Lại Sẽ Bị Xóa Lưu Trữ, Có Tiếp Tục Không?", font, 164 + 2, '~');
                                this.newGamePromptOpen = true;
                                return;
                            } else {
                                newGamePending = true;
                                this.reloadDataPending = true;
                                startScene((byte) 10, 7);
                                return;
                            }
                        }
                    } else if (hasRecordStore()) {
                        dialogLines = wrapText("Chơi Lại Sẽ Bị Xóa Lưu Trữ, Có Tiếp Tục Không?", font, 164 + 2, '~');
                        this.newGamePromptOpen = true;
                        return;
                    } else {
                        newGamePending = true;
                        this.reloadDataPending = true;
                        startScene((byte) 10, 7);
                        return;
                    }
                case 1:
                    if (paused) {
                        try {
                            Class.forName("java.lang.RuntimePermission");
                            showMessage("Không Thể Ở KE Mô Phỏng Khí Thượng Vận Hành");
                            return;
                        } catch (ClassNotFoundException err2) {
                            err2.printStackTrace();
                            if (Runtime.getRuntime().totalMemory() == 8000000) {
                                showMessage("Không Thể Nơi Tay Ky Ngoan Đồng Mô Phỏng Khí Thượng Vận Hành");
                                return;
                            } else {
                                // Continue loads the save when one exists; when it doesn't, this
                                // path silently starts a new game instead of showing the message
                                // the unpaused path uses.
                                if (hasRecordStore()) {
                                    loadSavePending = true;
                                } else {
                                    newGamePending = true;
                                }
                                this.reloadDataPending = true;
                                startScene((byte) 10, 7);
                                return;
                            }
                        }
                    } else if (hasRecordStore()) {
                        loadSavePending = true;
                        this.reloadDataPending = true;
                        startScene((byte) 10, 7);
                        return;
                    } else {
                        showMessage("Không Thể Dùng Tiến Độ");
                        return;
                    }
                case 2:
                    // The flag is set before exitApp so the midlet can read it while shutting
                    // down.
                    Main.openSiteOnExit = true;
                    midlet.exitApp();
                    return;
                case 3:
                    startScene((byte) 7, 4);
                    return;
                case 4:
                    startScene((byte) 6, 4);
                    return;
                case 5:
                    startScene((byte) 5, 4);
                    return;
                case 6:
                    startScene((byte) 9, 4);
                    return;
                default:
                    return;
            }
        } else if (isKeyPressed(64)) {
            if (this.newGamePromptOpen) {
                this.newGamePromptOpen = false;
            }
        }
    }

    private void rebuildScene() {
        // The data files are parsed only when reloadDataPending is set; a rebuild without it reuses the
        // tables already in memory.
        if (this.reloadDataPending) {
            loadSkillTable("/s.zq");
            loadConfig("/db.zq");
            loadHeroes("/h.zq");
            loadEnemies("/e.zq");
            GameData2.load("/i.zq");
            loadQuests("/t.zq");
            loadTexts("/mn.zq");
        }
        // A new game starts at stage 35 with hero sprite type 7, no target position, every equipment slot
        // empty (-1) and item counts taken from the defaults; equipmentBag and itemCounts must
        // have the same length.
        if (newGamePending) {
            currentStage = 35;
            targetX = -1;
            targetY = -1;
            initFlagBits();
            heroSpriteType = 7;
            partySize = 1;
            questTitle = "";
            heroAnimState = -1;
            // Column 1 of each itemCounts row is zeroed while column 0 takes its default, so each
            // row needs at least two entries.
            for (int i = 0; i < equipmentBag.length; i++) {
                equipmentBag[i] = -1;
                itemCounts[i][0] = GameData2.startingBag[i][0];
                itemCounts[i][1] = 0;
            }
        } else if (loadSavePending) {
            loadGame();
        }
        allocActors();
        loadScene(currentStage);
        loadScript(parseGroups(parseScene()));
        // Scene animation ids come first and extraAnimIds follow, so extraAnimIds[0] sits at index
        // sceneAnimIds.length; both the animation load and the per-id image load below rely on this
        // one combined order.
        short[] combined = new short[sceneAnimIds.length + extraAnimIds.length];
        for (int i = 0; i < combined.length; i++) {
            if (i < sceneAnimIds.length) {
                combined[i] = sceneAnimIds[i];
            } else {
                combined[i] = extraAnimIds[i - sceneAnimIds.length];
            }
        }
        // Clearing the old animations before loading means no animation from the previous scene
        // outlives this rebuild.
        animations = null;
        loadAnimations(combined);
        for (int i = 0; i < combined.length; i++) {
            loadAnimImages(combined[i], false);
        }
        loadMapLayers(currentStage);
        initMapView();
        visibleCount = 0;
        actorCount = 0;
        // Saved sprite states survive only when the previous scene was 28; any other entry starts
        // every sprite fresh with state -1 and flags 0, sized to the new spriteCount.
        if (this.previousSceneId != 28) {
            savedStates = new int[spriteCount];
            savedFlags = new int[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                savedStates[i] = -1;
                savedFlags[i] = 0;
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].setIndex(i);
            sprites[i].reset();
            // A saved state restores state and position only for sprites whose type is not 2;
            // sprites of type 2 always keep the values reset() gave them.
            if (savedStates[i] != -1 && sprites[i].type != 2) {
                sprites[i].state = savedStates[i];
                sprites[i].posX = savedSpriteX[i];
                sprites[i].posY = savedSpriteY[i];
                sprites[i].baseY = sprites[i].posY;
            }
            collectVisible(i);
            actorCount++;
        }
        // The follower for extraAnimIds[0] is created before the hero is reassigned below, so it
        // follows whatever sprite hero held on entry.
        createActor(extraAnimIds[0], 0, true).follow(hero);
        if (heroSpriteType != 7) {
            createActor(heroSpriteType, 0, true).follow(hero);
        }
        // When no explicit target was set (both -1), the hero takes its position from the last
        // sprite of type heroSpriteType; baseY and y are swapped on purpose relative to the
        // sprite's own fields.
        for (int i = 0; i < spriteCount; i++) {
            if (targetX == -1 && targetY == -1 && sprites[i].type == heroSpriteType && hero != null) {
                hero.posX = sprites[i].posX;
                hero.posY = sprites[i].baseY;
                hero.baseY = sprites[i].posY;
            }
            if (sprites[i].type == heroSpriteType && !sprites[i].hasFlag(8)) {
                sprites[i].follow(hero);
            }
            // Every matching sprite becomes the hero in turn, so the last sprite of this type in
            // the array wins, and each earlier one was told to follow the one before it.
            if (sprites[i].type == heroSpriteType) {
                hero = sprites[i];
            }
        }
        // This loop runs over sprites.length, not spriteCount, so every entry of the array up to
        // its full length must be non-null.
        for (int i = 0; i < sprites.length; i++) {
            // While altHeroActive is set the type-6 sprite takes over as hero and the heroSpriteType and
            // type-7 sprites get flags 8 and 16; otherwise type 6 is hidden and the heroSpriteType
            // sprite leads instead.
            if (altHeroActive) {
                if (sprites[i].type == 6) {
                    sprites[i].setFlag(8, false);
                    sprites[i].setFlag(16, false);
                    sprites[i].follow(hero);
                    hero = sprites[i];
                } else if (sprites[i].type == heroSpriteType) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }
                if (sprites[i].type == 7) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }
            } else {
                if (sprites[i].type == 6) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }
                if (heroSpriteType != 7) {
                    if (sprites[i].type == heroSpriteType) {
                        sprites[i].setFlag(8, false);
                        sprites[i].setFlag(16, false);
                        sprites[i].follow(hero);
                        hero = sprites[i];
                    }
                    if (sprites[i].type == 7) {
                        sprites[i].setFlag(8, true);
                        sprites[i].setFlag(16, true);
                    }
                } else if (sprites[i].type == heroSpriteType) {
                    sprites[i].setFlag(8, false);
                    sprites[i].setFlag(16, false);
                    sprites[i].follow(hero);
                    hero = sprites[i];
                }
            }
        }
        // A heroAnimState of -1 leaves the hero on whatever action reset() chose.
        if (heroAnimState != -1) {
            hero.setAnimation(heroAnimState, true);
        }
        // An explicit target overrides the position chosen above only when both coordinates are
        // set; a single -1 coordinate leaves the layer-derived position in place.
        if (targetX != -1 && targetY != -1) {
            hero.posX = targetX;
            hero.posY = targetY;
            hero.baseY = hero.posY;
        }
        setFocus(hero, true);
        // The one-shot flags are cleared last, so a new game or load happens once per rebuild and
        // the data files reload only when reloadDataPending is set again.
        fadeFinishedFlag = true;
        newGamePending = false;
        loadSavePending = false;
        this.reloadDataPending = false;
    }

    /**
     * Messages are queued on noticeQueue and shown later; noticeQueue must exist before this is
     * called.
     */
    public static void postMessage(String text) {
        Message msg;
        msg = new Message();
        msg.text = text;
        noticeQueue.add(msg);
    }

    /**
     * Reads the party from a bundled binary resource in a fixed order: a signed byte hero count,
     * then for each hero a UTF name, ten ints, a byte-counted int list and a byte-counted list of
     * byte pairs, and finally a short gold value. Any change to the read order must match the
     * resource layout exactly.
     */
    public static void loadHeroes(String path) {
        DataInputStream stream = null;
        try {
            // The resource is resolved through String's class, so the path is looked up from the
            // root of the application archive and should start with a slash.
            stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            byte heroCount = stream.readByte();
            // The array is only allocated while heroes is null. If it already exists it is reused
            // with its old length, so a file with more heroes than the array holds throws and
            // leaves the loop unfinished.
            if (heroes == null) {
                heroes = new Hero[heroCount];
            }
            for (int heroIndex = 0; heroIndex < heroCount; heroIndex++) {
                // Existing Hero objects are refilled in place rather than replaced, so any fields
                // this loop does not set keep their earlier values.
                if (heroes[heroIndex] == null) {
                    heroes[heroIndex] = new Hero();
                }
                heroes[heroIndex].name = stream.readUTF();
                heroes[heroIndex].level = stream.readInt();
                heroes[heroIndex].exp = stream.readInt();
                heroes[heroIndex].hp = stream.readInt();
                // The value read from the file sets the current, base and maximum HP together, so
                // a freshly loaded hero starts at full health.
                heroes[heroIndex].baseHp = heroes[heroIndex].hp;
                heroes[heroIndex].maxHp = heroes[heroIndex].hp;
                heroes[heroIndex].mp = stream.readInt();
                heroes[heroIndex].baseMp = heroes[heroIndex].mp;
                heroes[heroIndex].maxMp = heroes[heroIndex].mp;
                heroes[heroIndex].attack = stream.readInt();
                heroes[heroIndex].baseAttack = heroes[heroIndex].attack;
                heroes[heroIndex].defense = stream.readInt();
                heroes[heroIndex].baseDefense = heroes[heroIndex].defense;
                heroes[heroIndex].speed = stream.readInt();
                heroes[heroIndex].accuracy = stream.readInt();
                heroes[heroIndex].evasion = stream.readInt();
                // These two stats are derived from config keys rather than read from the stream,
                // so loadConfig must have run before this method or config is null.
                heroes[heroIndex].extraStat = evaluateFormula(heroes[heroIndex], config.extraKey);
                heroes[heroIndex].maxExp = evaluateFormula(heroes[heroIndex], config.maxExpKey);
                heroes[heroIndex].skillPoints = 0;
                byte equipmentCount = stream.readByte();
                // A negative count byte makes the array allocation throw, which abandons the rest
                // of the load through the catch below.
                heroes[heroIndex].equipment = new int[equipmentCount];
                for (int j = 0; j < equipmentCount; j++) {
                    heroes[heroIndex].equipment[j] = stream.readInt();
                }
                byte pairCount = stream.readByte();
                heroes[heroIndex].skillLevels = new byte[pairCount][2];
                for (int j = 0; j < pairCount; j++) {
                    for (int col = 0; col < 2; col++) {
                        heroes[heroIndex].skillLevels[j][col] = stream.readByte();
                    }
                }
                // soulToNext is indexed by hero slot and by realm. This loader never sets realm,
                // so it relies on whatever value that field already holds, and soulThresholds
                // needs a row for every hero slot.
                heroes[heroIndex].soulToNext = GameData.soulThresholds[heroIndex][heroes[heroIndex].realm];
            }
            // assignHeroHotkeys writes slots 0 and 1, so the resource must contain at least two heroes or
            // this call fails.
            assignHeroHotkeys();
            // Gold is read as a signed 16-bit value, so it ranges from -32768 to 32767.
            gold = stream.readShort();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads six UTF strings in order and keeps only the first, third and sixth as the max-exp, MP
     * and extra formula keys. The skipped reads must stay so the offsets line up.
     */
    private static void loadConfig(String path) {
        try {
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            config = new Config();
            config.maxExpKey = stream.readUTF();
            stream.readUTF();
            config.mpKey = stream.readUTF();
            stream.readUTF();
            stream.readUTF();
            config.extraKey = stream.readUTF();
            stream.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Key codes of '1' and '2'
    private static void assignHeroHotkeys() {
        heroes[0].hotkey = KEY_NUM1;
        heroes[1].hotkey = KEY_NUM2;
    }

    /**
     * Raises a hero's level by amount, adds a skill point for every second level, grows the maximum
     * stats and refills HP and MP. Skill points are rounded up only when the starting level is odd and
     * amount is odd. For example, from level 3 with amount 3, skillPoints grow by 3/2+1 = 2, counting
     * the new even levels 4 and 6. From level 4 with amount 3 they grow by 1.
     */
    public static void addLevels(int heroIndex, int amount) {
        if (heroes[heroIndex].level % 2 == 0) {
            heroes[heroIndex].skillPoints += amount / 2;
        } else if (amount % 2 == 0) {
            heroes[heroIndex].skillPoints += amount / 2;
        } else {
            heroes[heroIndex].skillPoints += amount / 2 + 1;
        }

        // The level must be raised before the formulas below are evaluated, because the derived
        // stats are read back from the hero at its new level.
        heroes[heroIndex].level += amount;
        try {
            heroes[heroIndex].maxExp = evaluateFormula(heroes[heroIndex], config.maxExpKey);
            heroes[heroIndex].maxHp += 50 * amount;
            // maxMp is first replaced by the looked-up value and then has 30 per level added.
            // maxHp, by contrast, is only increased by 50 per level.
            heroes[heroIndex].maxMp = evaluateFormula(heroes[heroIndex], config.mpKey);
            heroes[heroIndex].maxMp += 30 * amount;
            heroes[heroIndex].attack += 20 * amount;
            heroes[heroIndex].defense += 10 * amount;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        heroes[heroIndex].hp = heroes[heroIndex].maxHp;
        heroes[heroIndex].mp = heroes[heroIndex].maxMp;

        // The message only fires when the level lands exactly on 99. A jump past 99 says nothing,
        // and the shown code sets no cap.
        if (heroes[heroIndex].level == 99) {
            postMessage(heroes[heroIndex].name + "Đã Đến Đạt Cấp Bậc Lớn Nhất");
        }
    }

    /**
     * Tears down the game session. Input is unblocked and screen dimming stopped first, then
     * each subsystem is cleared before a final garbage collection pass.
     */
    private static void resetGame() {
        blockInput = false;
        dimActive = false;
        resetDialog();
        resetView();
        clearScene();
        clearGroups();
        clearImages();
        resetActors();
        releaseMapData();
        releaseMapImages();
        resetPlayState();
        System.gc();
    }

    /**
     * Ends the running script unless the game is leaving for a battle (scene 28), after which the
     * script goes on from the command after the battle.
     */
    private static void resetPlayState() {
        if (nextSceneId != 28) {
            resetScript();
        }
    }

    /**
     * Takes a copy of battleEnemyIds so the battle cannot change the shared array. The camera
     * is reset before the new battle screen replaces any earlier one.
     */
    private void openBattle() {
        int[] enemyIds = new int[battleEnemyIds.length];
        for (int i = 0; i < enemyIds.length; i++) {
            enemyIds[i] = battleEnemyIds[i];
        }
        cameraX = 0;
        cameraY = 0;
        battleState = new BattleScreen(practiceBattle);
        battleState.startBattle(this, battleStage, enemyIds, battleKind);
    }

    /**
     * Runs once per tick. Overlays are checked in priority order: pause, message, notice,
     * save prompt, hint, then lock, transition, blink and dialog states, which swallow input entirely.
     * Only when none of them is active does the current scene get to handle keys.
     */
    private void update() {
        if (pauseShown) {
            // Only this key dismisses the pause overlay; every other key is ignored while paused.
            if (isKeyPressed(64)) {
                pauseShown = false;
                playSound(currentSound, currentLoopCount);
                return;
            } else {
                return;
            }
        }
        if (isMessageShown) {
            updateMessage();
            return;
        }
        if (isNoticeShown) {
            updateNotice();
            return;
        }
        if (savePromptOpen) {
            handleSaveInput();
            return;
        }
        if (isHintShown) {
            updateHint();
            return;
        }
        if (confirmActive) {
            return;
        }
        if (transitionActive) {
            return;
        }
        if (isBlinking) {
            return;
        }
        if (dialogOpen) {
            return;
        }
        switch (currentSceneId) {
            case 1: {
                return;
            }
            case 2: {
                // This is the sound prompt. Either answer moves on to scene 4. Choosing yes
                // enables sound and sets soundVolume to 3; choosing no disables it and sets
                // soundVolume to 0.
                if (isKeyPressed(32)) {
                    startScene((byte) 4, 7);
                    soundEnabled = true;
                    soundVolume = 3;
                    return;
                } else if (isKeyPressed(64)) {
                    startScene((byte) 4, 7);
                    soundEnabled = false;
                    soundVolume = 0;
                    return;
                } else {
                    return;
                }
            }
            case 3: {
                return;
            }
            case 4: {
                handleTitleInput();
                return;
            }
            case 5:
            case 6: {
                if (isKeyPressed(64)) {
                    // Scenes 5, 6 and 9 return to the scene that was active before, which
                    // previousSceneId must hold at this point.
                    startScene(previousSceneId, 2);
                    return;
                } else {
                    return;
                }
            }
            case 7: {
                handleVolumeInput();
                return;
            }
            case 9: {
                // The exit screen has two steps. The first confirm loads the closing image, and
                // the second confirm flags the site to open and exits the app. Pressing back on
                // the closing image only sets quitRequested.
                if (closingPageShown) {
                    if (isKeyPressed(32)) {
                        Main.openSiteOnExit = true;
                        midlet.exitApp();
                        return;
                    } else if (isKeyPressed(64)) {
                        quitRequested = true;
                        return;
                    } else {
                        return;
                    }
                } else if (isKeyPressed(32)) {
                    closingPageShown = true;
                    try {
                        closingPageImage = Image.createImage("/logo/last.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    return;
                } else if (isKeyPressed(64)) {
                    startScene(previousSceneId, 2);
                    return;
                } else {
                    return;
                }
            }
            case 10: {
                handleFieldInput();
                return;
            }
            case 13:
            case 14: {
                // Ending scenes 13 and 14 drop the party and switch to scene 4 before resetGame
                // clears the remaining state. Because heroes is null afterwards, loadHeroes will
                // allocate a fresh array next time.
                if (isKeyPressed(176)) {
                    heroes = null;
                    altHeroActive = false;
                    heroSwapPending = false;
                    startScene((byte) 4, 6);
                    resetGame();
                    return;
                } else {
                    return;
                }
            }
            case 15: {
                handleSelectNavigation();
                return;
            }
            case 16: {
                handleHeroPageKeys();
                return;
            }
            case 17: {
                handleSlotKeys();
                return;
            }
            case 18: {
                updateSkillMenu();
                return;
            }
            case 19: {
                handleItemMenuKeys();
                return;
            }
            case 20: {
                handleQuestKeys();
                return;
            }
            case 25: {
                handleSystemMenuInput();
                return;
            }
            case 26: {
                updateMenu();
                return;
            }
            case 27: {
                updateItemPage();
                return;
            }
            case 28: {
                // While a dialog is open the battle does not advance. The earlier dialogOpen check
                // already returns first, so this test is never false here.
                if (!dialogOpen) {
                    battleState.update();
                    return;
                } else {
                    return;
                }
            }
            case 30: {
                return;
            }
            default:
                break;
        }
    }

    private void drawConfirmExit(Graphics graphics) {
        fillScreen(graphics, 0);
        if (closingPageShown) {
            graphics.drawImage(closingPageImage, 0, 0, 0);
            graphics.setColor(16777215);
            graphics.drawString("Thêm Đặc Sắc Trò Chơi", 88, 69, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("Đều Ở Trò Chơi Băng Tần", 88, 89, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("wap.mobilegames.example", 88, 109, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.setColor(16777215);
            // Centres text on the 176-pixel-wide screen. Subtraction binds tighter than the shift,
            // so this is (176 - width) / 2; for example, a 100-pixel string starts at x = 38.
            graphics.drawString("Xác Nhận Thoát Ra?", 176 - graphics.getFont().stringWidth("Xác Nhận Thoát Ra?") >> 1, 104, Graphics.TOP | Graphics.LEFT);
        }
        drawButtons(graphics, true, true);
    }

    /**
     * Draws one frame. The transition, pause and save prompt states replace the scene entirely. Otherwise
     * the scene is drawn first and the overlays are drawn over it in a fixed order, so later
     * overlays appear on top.
     */
    private void drawScreen(Graphics graphics) {
        graphics.setFont(font);
        if (transitionActive) {
            drawLoadingScreen(graphics);
        } else if (pauseShown) {
            fillScreen(graphics, 0);
            drawBevelBox(graphics, 0, 0, 176, 208, 3);
            graphics.setColor(0);
            graphics.drawString("Tạm Dừng", 176 - graphics.getFont().stringWidth("Tạm Dừng") >> 1, 104, Graphics.TOP | Graphics.LEFT);
            drawButtons(graphics, false, true);
        } else if (savePromptOpen) {
            paintSprites(graphics);
            paintSaveScreen(graphics);
        } else {
            // Pending messages are shown one at a time, the head of the queue first, and only when
            // no effect is running and no notice is already on screen.
            if (!noticeQueue.isEmpty() && effectType == -1 && !isNoticeShown) {
                showNotice(((Message) noticeQueue.get(0)).text);
            }
            switch (currentSceneId) {
                case 1: {
                    drawSplash(graphics);
                    break;
                }
                case 2: {
                    fillScreen(graphics, 0);
                    graphics.setColor(16777215);
                    graphics.drawString("Có Mở Âm Thanh?", 176 - graphics.getFont().stringWidth("Có Mở Âm Thanh?") >> 1, 104, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(16776960);
                    graphics.drawString("Tắt Âm Nhạc Trò Chơi Sẽ Nhanh Hơn", 176 - graphics.getFont().stringWidth("Tắt Âm Nhạc Trò Chơi Sẽ Nhanh Hơn") >> 1, 134, Graphics.TOP | Graphics.LEFT);
                    drawButtons(graphics, true, true);
                    break;
                }
                case 3: {
                    clearTopBar(graphics);
                    break;
                }
                case 4: {
                    drawTitleMenu(graphics);
                    break;
                }
                case 5:
                case 6: {
                    paintMenuPage(graphics, 2, false);
                    scrollPageText();
                    // The message is clipped below y = 40 so it does not draw over the party panel
                    // above it. The full-screen clip is then restored for the buttons.
                    graphics.setClip(0, 40, 176, 208);
                    drawPageText(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    drawButtons(graphics, false, true);
                    break;
                }
                case 7: {
                    drawVolumeScreen(graphics);
                    drawButtons(graphics, false, true);
                    break;
                }
                case 9: {
                    drawConfirmExit(graphics);
                    break;
                }
                case 10: {
                    updateSprites();
                    updateScript();
                    paintSprites(graphics);
                    if (dimActive) {
                        // The alpha sits in the top byte of an ARGB black. It moves by 10 each
                        // frame but is not clamped here, so whatever drives dimMode has to
                        // stop it before it leaves the 0 to 255 range.
                        fillColorRect(graphics, 0, 0, 176, 208, 0 | dimAlpha << 24);
                        if (dimMode == 0) {
                            dimAlpha += 10;
                        } else if (dimMode == 1) {
                            dimAlpha -= 10;
                        }
                    }
                    if (isTimedMessageShown) {
                        drawTimedMessage(graphics);
                    }
                    if (rewardsShown) {
                        drawBevelBox(graphics, -10, -10, 176 + 20, 208 + 20, 1);
                        drawOutlinedString(graphics, "Đạt Được Phần Thưởng", (176 - font.stringWidth("Đạt Được Phần Thưởng")) / 2, 0);
                        drawOutlinedString(graphics, "Ấn Xác Nhận Để Tiếp Tục", (176 - font.stringWidth("Ấn Xác Nhận Để Tiếp Tục")) / 2, 208 - lineHeight);
                        break;
                    }
                    break;
                }
                case 13: {
                    fillScreen(graphics, 0);
                    graphics.drawImage(getCachedImage(14), 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                    drawOutlinedString(graphics, "Ấn Xác Nhận Để Tiếp Tục", 176 - graphics.getFont().stringWidth("Ấn Xác Nhận Để Tiếp Tục") >> 1, 208 - 2 * lineHeight);
                    drawButtons(graphics, true, false);
                    break;
                }
                case 15: {
                    paintSprites(graphics);
                    paintSelectionMenu(graphics, true);
                    // The buttons are hidden while messages are queued or either confirmation list
                    // is showing, because those overlays draw their own buttons.
                    if (noticeQueue.isEmpty() && !inTitle && !showBanner) {
                        drawButtons(graphics, true, true);
                    }
                    break;
                }
                case 16: {
                    paintSprites(graphics);
                    paintDetailPanel(graphics, currentHero);
                    if (noticeQueue.isEmpty() && !inTitle && !showBanner) {
                        drawButtons(graphics, true, true);
                    }
                    break;
                }
                case 17: {
                    paintSprites(graphics);
                    drawSlotMenu(graphics, currentHero);
                    if (noticeQueue.isEmpty() && !inTitle && !showBanner) {
                        drawButtons(graphics, true, true);
                    }
                    break;
                }
                case 18: {
                    paintSprites(graphics);
                    paintHeroSkills(graphics, currentHero);
                    if (noticeQueue.isEmpty() && !inTitle && !showBanner) {
                        drawButtons(graphics, true, true);
                    }
                    break;
                }
                case 19: {
                    paintSprites(graphics);
                    paintItemMenu(graphics, itemTab);
                    if (noticeQueue.isEmpty() && !inTitle && !showBanner) {
                        drawButtons(graphics, true, true);
                    }
                    break;
                }
                case 20: {
                    paintSprites(graphics);
                    drawQuestScreen(graphics);
                    if (noticeQueue.isEmpty() && !inTitle && !showBanner) {
                        drawButtons(graphics, true, true);
                    }
                    break;
                }
                case 25: {
                    paintSprites(graphics);
                    drawSystemMenu(graphics);
                    if (noticeQueue.isEmpty() && !inTitle && !showBanner) {
                        drawButtons(graphics, true, true);
                    }
                    break;
                }
                case 26: {
                    drawMenu(graphics);
                    break;
                }
                case 27: {
                    paintSprites(graphics);
                    drawItemGrid(graphics);
                    break;
                }
                case 28: {
                    if (battleState != null) {
                        battleState.render(graphics);
                        break;
                    } else {
                        break;
                    }
                }
            }
        }
        if (!pauseShown) {
            // These scene overlays are only drawn before initialized is set. The message, list,
            // caption and transition overlays below still draw regardless.
            if (!initialized) {
                if (isFading) {
                    updateFade();
                    drawFadeTiles(graphics);
                }
                if (fadeFinishedFlag && !transitionActive) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                }
                if (letterboxActive && currentSceneId == 10) {
                    drawScreenWipe(graphics);
                }
                if (itemCardShown) {
                    drawBevelBox(graphics, 10, 30, 176 - 20, 208 - 60, -1);
                    resetClip(graphics);
                    graphics.setColor(16777215);
                    drawSpriteFrame(graphics, GameData2.equipmentTable[itemCardId][12], getCachedImage(67), 151, 45, 0, Graphics.TOP | Graphics.RIGHT, 22, 22);
                    SpriteRenderer.drawSprites(graphics, 0, GameData2.equipmentNames[itemCardId], 25, 45, Graphics.TOP | Graphics.LEFT);
                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[34], 25, 67, Graphics.TOP | Graphics.LEFT);
                    // The digit strip is 55 pixels wide and holds the 11 glyphs "1234567890/", so
                    // each glyph cell is 55 / 11 = 5 pixels wide.
                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[itemCardId][3]), "1234567890/", 97, 69, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.HCENTER, 0, String.valueOf(GameData2.equipmentTable[itemCardId][3]).length());
                    // Column 2 of the item row selects which stat lines are shown. For type 3,
                    // column 8 picks the label and column 9 holds the value, with the x offset
                    // adjusted to the label's width.
                    switch (GameData2.equipmentTable[itemCardId][2]) {
                        case 0: {
                            if (GameData2.equipmentTable[itemCardId][4] > 0) {
                                SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[8], 45, 90, Graphics.TOP | Graphics.LEFT);
                                drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[itemCardId][4]), "1234567890/", 69, 92, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[itemCardId][4]).length());
                            }
                            if (GameData2.equipmentTable[itemCardId][7] > 0) {
                                SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[10], 25, 120, Graphics.TOP | Graphics.LEFT);
                                drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[itemCardId][7]), "1234567890/", 49, 122, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[itemCardId][7]).length());
                            }
                            break;
                        }
                        case 1:
                        case 2: {
                            if (GameData2.equipmentTable[itemCardId][5] > 0) {
                                SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[9], 25, 90, Graphics.TOP | Graphics.LEFT);
                                drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[itemCardId][5]), "1234567890/", 49, 92, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[itemCardId][5]).length());
                            }
                            if (GameData2.equipmentTable[itemCardId][6] > 0) {
                                SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[11], 25, 120, Graphics.TOP | Graphics.LEFT);
                                drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[itemCardId][6]), "1234567890/", 49, 122, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[itemCardId][6]).length());
                            }
                            break;
                        }
                        case 3: {
                            switch (GameData2.equipmentTable[itemCardId][8]) {
                                case 0: {
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[8], 25, 90, Graphics.TOP | Graphics.LEFT);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[itemCardId][9]), "1234567890/", 49, 92, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[itemCardId][9]).length());
                                    break;
                                }
                                case 2: {
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[35], 25, 90, Graphics.TOP | Graphics.LEFT);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[itemCardId][9]), "1234567890/", 73, 92, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[itemCardId][9]).length());
                                    break;
                                }
                                case 4: {
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[37], 25, 90, Graphics.TOP | Graphics.LEFT);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[itemCardId][9]), "1234567890/", 109, 92, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[itemCardId][9]).length());
                                    break;
                                }
                                case 5: {
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[38], 25, 90, Graphics.TOP | Graphics.LEFT);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[itemCardId][9]), "1234567890/", 109, 92, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[itemCardId][9]).length());
                                    break;
                                }
                                case 1: {
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[9], 25, 90, Graphics.TOP | Graphics.LEFT);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[itemCardId][9]), "1234567890/", 49, 92, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[itemCardId][9]).length());
                                    break;
                                }
                                case 3: {
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[36], 25, 90, Graphics.TOP | Graphics.LEFT);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[itemCardId][9]), "1234567890/", 73, 92, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[itemCardId][9]).length());
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    graphics.setColor(16776960);
                    if (GameData2.equipmentTable[itemCardId][1] != -1) {
                        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[GameData2.equipmentTable[itemCardId][1]], 88, 136, Graphics.BOTTOM | Graphics.LEFT);
                        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[41], 88, 136, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[43], 25, 128, Graphics.BOTTOM | Graphics.LEFT);
                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[itemCardId][10]), "1234567890/", 61, 118, 55 / "1234567890/".length(), 7, 0, 0, String.valueOf(GameData2.equipmentTable[itemCardId][10]).length());
                    graphics.setColor(16711680);
                    graphics.drawString("Ấn Bên Trái Để Tiếp Tục", 88, 163, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if (dialogOpen) {
                    handleDialogKeys();
                    drawDialog(graphics, false);
                }
                if (hasPopup) {
                    resetClip(graphics);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    popupWidget.draw(graphics);
                    popupWidget.update();
                    // Once the popup animation finishes it is released and the script moves on, so
                    // advanceScript runs exactly once per popup.
                    if (popupWidget.isFinished) {
                        popupWidget = null;
                        hasPopup = false;
                        advanceScript();
                    }
                }
                if (isScrollShown) {
                    updateScrollText();
                    drawScrollText(graphics);
                }
                if (isHintShown) {
                    drawHint(graphics);
                }
                if (isFlashing) {
                    drawFlash(graphics);
                }
                if (confirmActive) {
                    drawLockedMessage(graphics);
                }
            }
            if (isMessageShown) {
                drawMessageBox(graphics);
            }
            if (inTitle && dialogLines != null) {
                // The box is one line taller than the text plus 10 pixels of padding and is
                // centred on y = 104. For example, 2 lines at a 14-pixel line height give 14*3+10
                // = 52, so the top sits at 78.
                int boxHeight = lineHeight * (dialogLines.length + 1) + 10;
                int boxTop = 104 - boxHeight / 2;
                drawBevelBox(graphics, 0, boxTop, 176, boxHeight, 3);
                for (int i = 0; i < dialogLines.length; i++) {
                    int textX = 176 - font.stringWidth(dialogLines[i]) >> 1;
                    drawOutlinedString(graphics, dialogLines[i], textX, boxTop + 5 + i * lineHeight);
                }
                drawButtons(graphics, true, true);
            }
            if (showBanner && dialogLines != null) {
                int boxHeight = lineHeight * (dialogLines.length + 1) + 10;
                int boxTop = 104 - boxHeight / 2;
                drawBevelBox(graphics, 0, boxTop, 176, boxHeight, 3);
                for (int i = 0; i < dialogLines.length; i++) {
                    int textX = 176 - font.stringWidth(dialogLines[i]) >> 1;
                    drawOutlinedString(graphics, dialogLines[i], textX, boxTop + 5 + i * lineHeight);
                }
                drawButtons(graphics, true, true);
            }
            if (isNoticeShown) {
                drawNotice(graphics);
            }
            if (captionOpen) {
                drawCaption(graphics);
            }
            if (transitioning) {
                fillScreen(graphics, 0);
                transitionPanel.paint(graphics, transitionPanel.posX, transitionPanel.posY, false, false, false);
                transitionPanel.update();
                panelTicks++;
                // The transition ends only when the panel has finished and more than
                // panelMinTicks frames have been painted, so a slow panel can hold it longer
                // than that.
                if (transitionPanel.isFinished && panelTicks > panelMinTicks) {
                    transitioning = false;
                }
            }
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        if (isShaking) {
            applyShake(graphics);
        }
        shakeScreen(graphics);
        if (isBlinking) {
            updateBlink();
        }
        paintWithReveal(graphics);
    }

    private static void drawVolumeScreen(Graphics graphics) {
        paintMenuPage(graphics, 1, false);
        drawSpriteFrame(graphics, 0, getCachedImage(37), 88, 66, 0, Graphics.TOP | Graphics.HCENTER, 19, 15);
        if (soundVolume == 0) {
            drawSpriteFrame(graphics, 0, getCachedImage(71), 88, 60, 0, Graphics.TOP | Graphics.HCENTER, 29, 29);
        }
        SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.glyphRuns[27], 10, 158, Graphics.BOTTOM | Graphics.LEFT);
        SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.glyphRuns[28], 166, 158, Graphics.BOTTOM | Graphics.RIGHT);
        // Draws a staircase of bars: column c has c+1 segments, 20 pixels apart horizontally and
        // 10 pixels apart vertically. Columns below soundVolume are filled in colour and the rest
        // in black. Once a black segment is drawn the colour stays black, but lit columns come
        // first, so this ordering holds.
        for (int col = 0; col < volumeBarCount; col++) {
            graphics.setColor(2156287);
            for (int row = 0; row <= col; row++) {
                if (col < soundVolume) {
                    graphics.fillRect(38 + col * 20, 146 - row * 10, 14, 8);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(38 + col * 20, 146 - row * 10, 14, 8);
                }
            }
        }
    }

    /**
     * Volume control: one key raises soundVolume, capped at 5, and another lowers it, floored at
     * 0. The player volume is soundVolume * 12, so the range is 0..60.
     */
    private void handleVolumeInput() {
        if (isKeyPressed(1026)) {
            soundVolume = soundVolume + 1;
            if (soundVolume > 5) {
                soundVolume = 5;
            }
            // Raising the level from silence starts playback once; soundEnabled prevents
            // restarting the sound on every key press.
            if (!soundEnabled) {
                soundEnabled = true;
                playSound(currentSound, currentLoopCount);
            }
            // players may be null, for example when sound is unavailable; the level still changes
            // and only the volume call is skipped.
            if (players != null) {
                setVolume(soundVolume * 12, players[currentSound]);
                return;
            }
        } else {
            if (isKeyPressed(513)) {
                soundVolume = soundVolume - 1;
                if (soundVolume < 0) {
                    soundVolume = 0;
                }
                // Reaching level 0 pauses the sound instead of leaving a player running at volume
                // 0. The next raise restarts it through soundEnabled.
                if (soundVolume == 0) {
                    soundEnabled = false;
                    pauseSound();
                }
                if (players != null) {
                    setVolume(soundVolume * 12, players[currentSound]);
                    return;
                }
            } else {
                if (isKeyPressed(64)) {
                    startScene(previousSceneId, 2);
                    return;
                }
            }
        }
    }

    /**
     * Jitters the whole frame by a per-frame offset chosen by jitterPattern, stepping jitterStep
     * through the pattern each call; nothing happens while jitterCycles is 0.
     */
    private void shakeScreen(Graphics graphics) {
        byte dx = 0;
        byte dy = 0;
        if (jitterCycles != 0) {
            // per-frame offsets of the selected shake pattern
            byte[] shakePattern = {-4, 4, -2, 2, -1, 1};
            // A jitterPattern outside 1..5 keeps the default 6-entry pattern with no offset, so the
            // cycle still counts through 6 frames.
            switch (jitterPattern) {
                case 1: {
                    dx = shakePattern[jitterStep];
                    break;
                }
                case 2: {
                    shakePattern = new byte[]{-4, 4, -2, 2, -1, 1};
                    dy = shakePattern[jitterStep];
                    break;
                }
                case 3: {
                    shakePattern = new byte[]{1, -1, -1, 0, 0, 0};
                    dx = shakePattern[jitterStep];
                    dy = shakePattern[jitterStep];
                    break;
                }
                // Cases 4 and 5 only swap in a 2-entry pattern to set the cycle length; neither
                // assigns an offset, so the frame is drawn at (0, 0).
                case 5: {
                    shakePattern = new byte[]{1, 0};
                    break;
                }
                case 4: {
                    shakePattern = new byte[]{1, -1};
                    break;
                }
            }
            graphics.translate(dx, dy);
            // Post-increment compares the old index: with the 6-entry pattern the step after index
            // 5 wraps to 0, so every offset is shown once per cycle.
            if (jitterStep++ > shakePattern.length - 2) {
                jitterStep = 0;
                // A jitterCycles of -1 never counts down, so the shake repeats until it is set
                // elsewhere; any positive value is the number of full cycles left.
                if (jitterCycles != -1) {
                    jitterCycles = (byte) (jitterCycles - 1);
                    if (jitterCycles == 0) {
                        jitterCycles = 0;
                    }
                }
                // Translating by (0, 0) changes nothing; the offset applied above stays in effect
                // for the rest of this paint.
                graphics.translate(0, 0);
            }
        }
    }

    /**
     * Keeps only the bits of color in pixels that already contain all of them, and leaves every
     * other pixel unchanged. The result is stored in background as well as returned, so each call
     * replaces the previous background.
     */
    public static Image tintImage(Image image, int color) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgbData = new int[width * height];
        image.getRGB(rgbData, 0, width, 0, 0, width, height);
        int i = 0;
        try {
            i = 0;
            for (; i < rgbData.length; i++) {
                // The test needs every bit of color to be set. With color 0xFF00FF00, pixel
                // 0xFF12FF34 becomes 0xFF00FF00, while 0xFF12EE34 is left as it is.
                if ((rgbData[i] & color) == color) {
                    rgbData[i] = (rgbData[i] & color);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        background = Image.createRGBImage(rgbData, width, height, true);
        return background;
    }

    /**
     * Draw order matters here: the white clear, then the map, then the actors. While altHeroActive
     * is set, type-6 actors are drawn in a second pass after the others and after movingSprite
     * moves, so they are painted on top.
     */
    private void paintSprites(Graphics graphics) {
        fillScreen(graphics, 0xffffff);
        // Actors flagged 64 are removed before sorting, so none of them reach the visible list
        // painted below.
        for (int i = 0; i < actorCount; i = i + 1) {
            Sprite sprite;
            if ((sprite = sprites[i]).hasFlag(64)) {
                removeActor(sprite.listIndex);
            }
        }

        // Sorting before painting decides the overlap order of the visible actors.
        sortSprites(visibleActors, visibleCount);
        updateCamera(false);
        drawMap(graphics);
        if (!altHeroActive) {
            for (int i = 0; i < visibleCount; i = i + 1) {
                if (visibleActors[i].images != null) {
                    visibleActors[i].draw(graphics);
                } else {
                    log(new StringBuffer().append(visibleActors[i].type).append("Tinh Linh Bản Chữ Hình Vì Vô Ích").toString());
                }
            }
        } else {
            for (int i = 0; i < visibleCount; i = i + 1) {
                if (visibleActors[i].type != 6) {
                    if (visibleActors[i].images != null) {
                        visibleActors[i].draw(graphics);
                    } else {
                        log(new StringBuffer().append(visibleActors[i].type).append("Tinh Linh Bản Chữ Hình Vì Vô Ích").toString());
                    }
                }
            }
        }
        if (moveFlag && movingSprite != null && moveToTarget()) {
            moveFlag = false;
        }
        if (altHeroActive) {
            for (int i = 0; i < visibleCount; i = i + 1) {
                if (visibleActors[i].type == 6) {
                    if (visibleActors[i].images != null) {
                        visibleActors[i].draw(graphics);
                    } else {
                        log(new StringBuffer().append(visibleActors[i].type).append("Tinh Linh Bản Chữ Hình Vì Vô Ích").toString());
                    }
                }
            }
        }
        // The overlay is drawn only in scene 10 and only when no script is running and input is
        // not blocked.
        if (!scriptRunning && !blockInput && currentSceneId == 10) {
            drawSpriteFrame(graphics, 0, getCachedImage(76), 0, 208, 0, Graphics.BOTTOM | Graphics.LEFT, 22, 15);
        }
    }

    /**
     * Sums battleEnemyLevels[i] / 2 + 5 over the first battleEnemyCount entries. With battleEnemyCount = 2 and levels {10, 20},
     * the total is 5+5 + 10+5 = 25. A battleEnemyCount of 0 gives 0.
     */
    private static int computeRewardExp() {
        int totalExp = 0;
        for (int i = 0; i < battleEnemyCount; i++) {
            totalExp += (battleEnemyLevels[i] / 2 + 5);
        }
        return totalExp;
    }

    /**
     * Hands out the battle rewards and then opens the result sequence that handleRewardKeys
     * steps through.
     */
    private static void grantBattleRewards() {
        rewardGold = 0;
        // leveledUpHeroes has exactly 3 entries, one per hero that levelled up, so heroes must hold at most
        // 3 entries here.
        leveledUpHeroes = new boolean[3];
        for (int i = 0; i < heroes.length; i++) {
            // Only living heroes below level 99 gain experience; the level-up loop below runs for
            // every filled slot.
            if (heroes[i] != null && heroes[i].hp > 0 && heroes[i].level < 99) {
                heroes[i].exp += computeRewardExp();
            }
            // A loop rather than an if, so one large gain can add several levels. This relies on
            // maxExp being positive, otherwise the loop never ends.
            while (heroes[i] != null && heroes[i].exp >= heroes[i].maxExp) {
                heroes[i].exp -= heroes[i].maxExp;
                addLevels(i, 1);
                anyLevelUp = true;
                leveledUpHeroes[i] = true;
            }
        }

        // Money reward is 4 * battleEnemyLevels[0] / 5 + 10. With battleEnemyLevels[0] = 50 that is 40 + 10 =
        // 50. Multiplying first keeps the precision of the integer division.
        rewardGold += (4 * battleEnemyLevels[0] / 5 + 10);
        addMoney(rewardGold, false);
        rewardStep = 0;
        rewardsShown = true;
    }

    /**
     * Result sequence driven by the confirm key: state 0 moves to 1; state 1 moves to 2 only if
     * someone levelled up; state 1 with no level-up, or state 2, closes the results.
     */
    private static void handleRewardKeys() {
        if (isKeyPressed(176)) {
            switch (rewardStep) {
                case 0:
                    rewardStep = 1;
                    return;
                case 1:
                    if (anyLevelUp) {
                        rewardStep = 2;
                        anyLevelUp = false;
                        return;
                    }
                    inBattle = false;
                    rewardsShown = false;
                    return;
                case 2:
                    inBattle = false;
                    rewardsShown = false;
                    return;
            }
        }
    }

    /**
     * New sprites staged past the live range are swapped into the slots right after actorCount.
     * actorCount grows only after all of them are placed, so indices 0..actorCount-1 always hold
     * live sprites.
     */
    private static void updateSprites() {
        int slot;
        int j;
        int i;
        if (pendingSpriteCount > 0) {
            i = 0;
            while (true) {
                if (i >= pendingSpriteCount) {
                    actorCount += pendingSpriteCount;
                    break;
                }
                slot = i + actorCount;
                // The staged sprite at freeIndex takes slot i + actorCount. The displaced slot is
                // reset and freeIndex moves forward to the next staged sprite.
                swapActors(sprites, slot, freeIndex);
                // The stored index must match the slot, because removeActor and the update guard
                // below both rely on it.
                sprites[slot].listIndex = slot;
                sprites[freeIndex].reset();
                collectVisible(slot);
                ++freeIndex;
                ++i;
            }
            pendingSpriteCount = 0;
        }
        // Type-2 sprites in action 2 are updated here and then again in the general loop below, so
        // they advance twice this frame.
        for (i = 0; i < actorCount; i++) {
            if (sprites[i].type == 2) {
                if (sprites[i].getAnimState() == 2) {
                    if (sprites[i] != null) {
                        try {
                            if (sprites[i].listIndex != -1) {
                                sprites[i].update();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        // Switching to the alternate hero: the sprite on heroSpriteType is hidden with flags 8 and 16, and the
        // type-6 sprite takes over the old hero's state and becomes hero.
        if (altHeroActive && heroSwapPending) {
            for (i = 0; i < actorCount; i++) {
                if (sprites[i].type == heroSpriteType) {
                    lastSpriteType = (byte) sprites[i].type;
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }
                if (sprites[i].type == 6) {
                    sprites[i].copyFrom(hero);
                    sprites[i].setFlag(8, false);
                    sprites[i].setFlag(16, false);
                    sprites[i].setAnimation(hero.getAnimState(), true);
                    if (!scriptRunning) {
                        setFocus(sprites[i], true);
                    }
                    hero = sprites[i];
                }
            }
            heroSwapPending = false;
        }
        // Switching back from the alternate hero is the reverse: the heroSpriteType sprite copies the type-6 sprite
        // and becomes hero. Action values of 4 and above are reduced modulo 4, presumably to a
        // base direction.
        if (heroSwapPending && !altHeroActive) {
            for (i = 0; i < actorCount; i++) {
                if (sprites[i].type == heroSpriteType) {
                    if (sprites[i].type == heroSpriteType) {
                        sprites[i].setFlag(8, false);
                        sprites[i].setFlag(16, false);
                        // This relies on a type-6 sprite existing; findSpriteByType returns null
                        // when none is found.
                        sprites[i].copyFrom(findSpriteByType(6));
                        if (findSpriteByType(6).getAnimState() < 4) {
                            sprites[i].setAnimation(findSpriteByType(6).getAnimState(), true);
                        } else {
                            sprites[i].setAnimation(findSpriteByType(6).getAnimState() % 4, true);
                        }
                    }
                    if (sprites[i].type == heroSpriteType) {
                        hero = sprites[i];
                    }
                }
            }
            for (i = 0; i < actorCount; i++) {
                if (sprites[i].type == 6) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }
            }
            if (!scriptRunning) {
                setFocus(hero, true);
            }
            heroSwapPending = false;
        }
        // Exceptions thrown by single sprites are swallowed, so one faulty sprite does not stop
        // the others from updating. Sprites whose index is -1 are skipped.
        for (j = 0; j < actorCount; j++) {
            if (sprites[j] != null) {
                try {
                    if (sprites[j].listIndex != -1) {
                        sprites[j].update();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Scans the whole array, not just actorCount, and returns the last match, or null if none.
     * Every slot must be non-null, or the scan throws.
     */
    public static Sprite findSpriteByType(int type) {
        Sprite lastMatch = null;
        int i = 0;

        while (i < sprites.length) {
            if (sprites[i].type == type) {
                lastMatch = sprites[i];
            }
            ++i;
        }
        return lastMatch;
    }

    /**
     * Field-screen input, skipped entirely while a notice, an input block or a running script is
     * active. While the rewards are shown, only their keys are handled.
     */
    private void handleFieldInput() {
        if (!isNoticeShown && !blockInput && !scriptRunning) {
            if (rewardsShown) {
                handleRewardKeys();
            } else {
                if (isKeyPressed(64)) {
                    startScene((byte) 25, 4);
                    resetKeyState();
                } else {
                    if (!scriptRunning) {
                        if (isKeyPressed(32)) {
                            partyMenuIndex = 0;
                            startScene((byte) 15, 4);
                            resetKeyState();
                            return;
                        }
                        // Shows the pending quest reminder only when one is set.
                        if (isKeyPressed(65536) && questTitle != null && !questTitle.equals("")) {
                            loadDialog("Nhiệm Vụ Nhắc Nhở", questTitle, 0);
                        }
                    }
                }
            }
        }
    }

    private static void openSavePrompt() {
        savePromptOpen = true;
    }

    private static void closeSavePrompt() {
        savePromptOpen = false;
    }

    private static void paintSaveScreen(Graphics graphics) {
        paintMenuPage(graphics, 0, false);
        // Centred on a 176-pixel-wide screen: (176 - text width) / 2. The subtraction binds before
        // the shift.
        drawOutlinedString(graphics,
                "Lưu Trữ Tiến Độ??",
                176 - font.stringWidth("Lưu Trữ Tiến Độ??") >> 1,
                MESSAGE_TEXT_Y
        );
        drawButtons(graphics, true, true);
    }

    /**
     * Confirm saves and closes the prompt; back only closes it.
     */
    private static void handleSaveInput() {
        if (isKeyPressed(176)) {
            saveGame();
            closeSavePrompt();
            showMessage("Lưu Trữ Thành Công");
            return;
        }
        if (isKeyPressed(64)) {
            closeSavePrompt();
        }
    }

    private void handleMenuSelect(int entryIndex) {
        currentHero = 0;
        switch (entryIndex) {
            case 0: {
                startScene((byte) 16, 4);
                return;
            }
            case 1: {
                startScene((byte) 17, 4);
                return;
            }
            case 2: {
                startScene((byte) 19, 4);
                return;
            }
            case 3: {
                startScene((byte) 18, 4);
                return;
            }
            case 4: {
                startScene((byte) 20, 4);
                return;
            }
        }
    }

    /**
     * Releases the detail-panel images before requesting a collection, so the memory can be
     * reclaimed.
     */
    private static void releaseHeroPageImages() {
        clearCachedImage(53);
        clearCachedImage(54);
        clearCachedImage(34);
        clearCachedImage(57);
        System.gc();
    }

    /**
     * Five entries, 33 pixels apart. When enabled, the highlight follows partyMenuIndex and the images
     * come from cached image 8; otherwise it follows hoverIndex with image 9.
     */
    private static void paintSelectionMenu(Graphics graphics, boolean partyMenu) {
        drawBevelBox(graphics, 33, 0, 110, 208, 1);
        for (int i = 0; i < 5; i++) {
            if (partyMenu) {
                if (i == partyMenuIndex) {
                    drawBlinkingFrame(graphics, 43, 22 + i * 33, 90, 20);
                }
                drawSpriteFrame(graphics, i, getCachedImage(8), 65, 33 * i + 25, 0, Graphics.TOP | Graphics.LEFT, 45, 14);
            } else {
                if (i == hoverIndex) {
                    drawBlinkingFrame(graphics, 43, 22 + i * 33, 90, 20);
                }
                drawSpriteFrame(graphics, i, getCachedImage(9), 65, 33 * i + 25, 0, Graphics.TOP | Graphics.LEFT, 45, 14);
            }
        }
    }

    /**
     * Up wraps 0 to 4, and down wraps 4 to 0 through % 5, so partyMenuIndex always stays within 0..4.
     */
    private void handleSelectNavigation() {
        if (isKeyPressed(260)) {
            partyMenuIndex = partyMenuIndex - 1;
            if (partyMenuIndex < 0) {
                partyMenuIndex = 4;
            }
            return;
        }
        if (isKeyPressed(2056)) {
            partyMenuIndex = (partyMenuIndex + 1) % 5;
            return;
        }
        if (isKeyPressed(176)) {
            handleMenuSelect(partyMenuIndex);
            return;
        }
        if (isKeyPressed(64)) {
            startScene((byte) 10, 2);
        }
    }

    /**
     * Moves movingSprite 4 pixels per call along its direction's axis, clamping so it never passes
     * the target (moveTargetX, moveTargetY). The other axis only snaps when it is on the
     * trailing side. Returns true once the target is reached.
     */
    private static boolean moveToTarget() {
        movingSprite.animate();
        switch (movingSprite.direction) {
            case 0:
                if (movingSprite.posX > moveTargetX) {
                    movingSprite.posX -= 4;
                    if (movingSprite.posX < moveTargetX) {
                        movingSprite.posX = moveTargetX;
                    }
                } else if (movingSprite.posX < moveTargetX) {
                    movingSprite.posX += 4;
                    if (movingSprite.posX > moveTargetX) {
                        movingSprite.posX = moveTargetX;
                    }
                }
                if (movingSprite.posY < moveTargetY) {
                    movingSprite.posY = moveTargetY;
                    movingSprite.lastY = movingSprite.posY;
                }
                break;
            case 1:
                if (movingSprite.posX > moveTargetX) {
                    movingSprite.posX -= 4;
                    if (movingSprite.posX < moveTargetX) {
                        movingSprite.posX = moveTargetX;
                    }
                } else if (movingSprite.posX < moveTargetX) {
                    movingSprite.posX += 4;
                    if (movingSprite.posX > moveTargetX) {
                        movingSprite.posX = moveTargetX;
                    }
                }
                if (movingSprite.posY > moveTargetY) {
                    movingSprite.posY = moveTargetY;
                    movingSprite.lastY = movingSprite.posY;
                }
                break;
            case 2:
                if (movingSprite.posY > moveTargetY) {
                    movingSprite.posY -= 4;
                    if (movingSprite.posY < moveTargetY) {
                        movingSprite.posY = moveTargetY;
                        movingSprite.lastY = movingSprite.posY;
                    }
                } else if (movingSprite.posY < moveTargetY) {
                    movingSprite.posY += 4;
                    if (movingSprite.posY > moveTargetY) {
                        movingSprite.posY = moveTargetY;
                        movingSprite.lastY = movingSprite.posY;
                    }
                }
                if (movingSprite.posX < moveTargetX) {
                    movingSprite.posX = moveTargetX;
                }
                break;
            case 3:
                if (movingSprite.posY > moveTargetY) {
                    movingSprite.posY -= 4;
                    if (movingSprite.posY < moveTargetY) {
                        movingSprite.posY = moveTargetY;
                        movingSprite.lastY = movingSprite.posY;
                    }
                } else if (movingSprite.posY < moveTargetY) {
                    movingSprite.posY += 4;
                    if (movingSprite.posY > moveTargetY) {
                        movingSprite.posY = moveTargetY;
                        movingSprite.lastY = movingSprite.posY;
                    }
                }
                if (movingSprite.posX > moveTargetX) {
                    movingSprite.posX = moveTargetX;
                }
                break;
        }
        if (movingSprite.posX == moveTargetX && movingSprite.posY == moveTargetY) {
            movingSprite.lastY = movingSprite.posY;
            // Arrival subtracts 4 from the action. This assumes the moving actions sit 4 above
            // their standing counterparts.
            movingSprite.setAnimation(movingSprite.getAnimState() - 4, true);
            return true;
        }
        return false;
    }

    /**
     * Picks the dominant axis of the offset from the sprite to (x, y): 0 or 1 vertically (up or
     * down), 2 or 3 horizontally (left or right). Ties go horizontal, and equal points give 3.
     */
    private static int directionTo(int x, int y, Sprite sprite) {
        int dir = -1;
        if (y >= sprite.posY && x >= sprite.posX) {
            if (y - sprite.posY > x - sprite.posX) {
                dir = 1;
            } else {
                dir = 3;
            }
        } else if (y <= sprite.posY && x <= sprite.posX) {
            if (sprite.posY - y > sprite.posX - x) {
                dir = 0;
            } else {
                dir = 2;
            }
        } else if (y <= sprite.posY && x >= sprite.posX) {
            if (sprite.posY - y > x - sprite.posX) {
                dir = 0;
            } else {
                dir = 3;
            }
        } else if (y >= sprite.posY && x <= sprite.posX) {
            if (y - sprite.posY > sprite.posX - x) {
                dir = 1;
            } else {
                dir = 2;
            }
        }
        return dir;
    }

    public static void paintMenuPage(Graphics graphics, int titleFrame, boolean partyMenu) {
        drawBevelBox(graphics, -10, -10, 196, 228, 1);
        if (currentSceneId != 5) {
            drawSpriteFrame(graphics, 0, getCachedImage(5), 2, 3, 0, Graphics.TOP | Graphics.LEFT, 53, 9);
            drawSpriteFrame(graphics, 1, getCachedImage(5), 174, 3, 0, Graphics.TOP | Graphics.RIGHT, 53, 9);
            if (partyMenu) {
                drawSpriteFrame(graphics, titleFrame, getCachedImage(8), 88, 0, 0, Graphics.TOP | Graphics.HCENTER, 45, 14);
            } else {
                drawSpriteFrame(graphics, titleFrame, getCachedImage(9), 88, 0, 0, Graphics.TOP | Graphics.HCENTER, 45, 14);
            }
        }
    }

    private static void paintDetailPanel(Graphics graphics, int heroIndex) {
        paintMenuPage(graphics, 0, true);
        if (partySize == 2) {
            drawSpriteFrame(graphics, 0, getCachedImage(34), 2, 16, 0, Graphics.TOP | Graphics.LEFT, 67, 25);
            drawSpriteFrame(graphics, 0, getCachedImage(34), 174, 16, 0, Graphics.TOP | Graphics.RIGHT, 67, 25);
            drawSpriteFrame(graphics, 0, (heroIndex == 0 ? getCachedImage(53) : getCachedImage(54)), 20, 21, 0, Graphics.TOP | Graphics.LEFT, 31, 15);
            drawSpriteFrame(graphics, 1, (heroIndex == 1 ? getCachedImage(53) : getCachedImage(54)), 156, 21, 0, Graphics.TOP | Graphics.RIGHT, 31, 15);
        } else {
            drawSpriteFrame(graphics, 0, getCachedImage(34), 88, 16, 0, Graphics.TOP | Graphics.HCENTER, 67, 25);
            drawSpriteFrame(graphics, 0, getCachedImage(53), 88, 21, 0, Graphics.TOP | Graphics.HCENTER, 31, 15);
        }
        drawBevelBox(graphics, 2, 45, 172, 160, 2);
        graphics.setColor(0x155e64);
        graphics.fillRect(6, 49, 56, 72);
        drawSpriteFrame(graphics, 0, ((currentHero == 0) ? getCachedImage(69) : getCachedImage(70)), 12, 57, 0, Graphics.TOP | Graphics.LEFT, 43, 56);
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[3], 68, 53, Graphics.TOP | Graphics.LEFT);
        // Glyph width is 55 / 11 = 5 pixels per character of "1234567890/".
        drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].level), "1234567890/", 94, 56, 55 / "1234567890/".length(), 7, 0, 0, String.valueOf(heroes[heroIndex].level).length());
        SpriteRenderer.drawSprites(graphics, 4, SpriteRenderer.glyphRuns[realmLabelIds[heroes[heroIndex].realm]], 164, 53, Graphics.TOP | Graphics.RIGHT);
        paintStatBars(graphics, heroIndex, 68, 70, 70, true);
        paintExpBar(graphics, heroIndex, 7, 130, 132);
        paintHeroStats(graphics, heroIndex, 6, 152, 172);
        drawGoldPanel(graphics, 88, 203);
    }

    /**
     * Each bar fills cur * (totalW - 2) / max pixels. With cur 30, max 120 and totalW 70, that is
     * 30*68/120 = 17. A max of 0 throws ArithmeticException.
     */
    public static void paintStatBars(Graphics graphics, int heroIndex, int x, int y, int totalW, boolean showSPBar) {
        int hpCur = heroes[heroIndex].hp;
        int hpMax = heroes[heroIndex].maxHp;
        // HP icon + bar
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[5], x, y, Graphics.TOP | Graphics.LEFT);
        drawDigits(graphics, getCachedImage(57), new StringBuffer().append(hpCur).append("/").append(hpMax).toString(), "1234567890/", x + 24 + 4 + (totalW >> 1), y + 4, (55 / "1234567890/".length()), 7, Graphics.BOTTOM | Graphics.HCENTER, 0, new StringBuffer().append(hpCur).append("/").append(hpMax).toString().length());
        graphics.setColor(0x000000);
        graphics.fillRect(x + 24 + 4, y + 5, totalW, 6);
        graphics.setColor(0x0f5962);
        graphics.fillRect(x + 24 + 5, y + 6, totalW - 2, 4);
        // Four 1-pixel rows, each in its own color from paletteTable[row], give the bar a shading.
        for (int i = 0; i < 4; i++) {
            graphics.setColor(paletteTable[0][i]);
            graphics.fillRect(x + 24 + 5, y + 6 + i, (hpCur * (totalW - 2)) / hpMax, 1);
        }
        // MP icon + bar
        int mpCur = heroes[heroIndex].mp;
        int mpMax = heroes[heroIndex].maxMp;
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[6], x, y + 17, Graphics.TOP | Graphics.LEFT);
        drawDigits(graphics, getCachedImage(57), new StringBuffer().append(mpCur).append("/").append(mpMax).toString(), "1234567890/", x + 24 + 4 + (totalW >> 1), y + 18 + 4, (55 / "1234567890/".length()), 7, Graphics.BOTTOM | Graphics.HCENTER, 0, new StringBuffer().append(mpCur).append("/").append(mpMax).toString().length());
        graphics.setColor(0x000000);
        graphics.fillRect(x + 24 + 4, y + 18 + 5, totalW, 6);
        graphics.setColor(0x0f5962);
        graphics.fillRect(x + 24 + 5, y + 18 + 6, totalW - 2, 4);
        for (int i = 0; i < 4; i++) {
            graphics.setColor(paletteTable[1][i]);
            graphics.fillRect(x + 24 + 5, y + 18 + 6 + i, (mpCur * (totalW - 2)) / mpMax, 1);
        }
        // SP icon + bar
        if (showSPBar) {
            int spCur = heroes[heroIndex].soul;
            int spMax = heroes[heroIndex].soulToNext;
            SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[7], x, y + 36, Graphics.TOP | Graphics.LEFT);
            drawDigits(graphics, getCachedImage(57), new StringBuffer().append(spCur).append("/").append(spMax).toString(), "1234567890/", x + 24 + 4 + (totalW >> 1), y + 36 + 4, (55 / "1234567890/".length()), 7, Graphics.BOTTOM | Graphics.HCENTER, 0, new StringBuffer().append(spCur).append("/").append(spMax).toString().length());
            graphics.setColor(0x000000);
            graphics.fillRect(x + 24 + 4, y + 36 + 5, totalW, 6);
            graphics.setColor(0x0f5962);
            graphics.fillRect(x + 24 + 5, y + 36 + 6, totalW - 2, 4);
            for (int i = 0; i < 4; i++) {
                graphics.setColor(paletteTable[2][i]);
                graphics.fillRect(x + 24 + 5, y + 36 + 6 + i, (spCur * (totalW - 2)) / spMax, 1);
            }
        }
    }

    /**
     * The same fill rule as the stat bars, using exp / maxExp. maxExp must not be 0.
     */
    private static void paintExpBar(Graphics graphics, int heroIndex, int x, int y, int totalW) {
        SpriteRenderer.drawSprites(graphics, 5, SpriteRenderer.glyphRuns[4], x, y, Graphics.TOP | Graphics.LEFT);
        drawDigits(graphics, getCachedImage(57), new StringBuffer().append(heroes[heroIndex].exp).append("/").append(heroes[heroIndex].maxExp).toString(), "1234567890/", x + 24 + 4 + (totalW >> 1), y + 4, (55 / "1234567890/".length()), 7, Graphics.BOTTOM | Graphics.HCENTER, 0, new StringBuffer().append(heroes[heroIndex].exp).append("/").append(heroes[heroIndex].maxExp).toString().length());
        graphics.setColor(0x000000);
        graphics.fillRect(x + 24 + 4, y + 5, totalW, 6);
        graphics.setColor(0x0f5962);
        graphics.fillRect(x + 24 + 5, y + 6, totalW - 2, 4);
        for (int i = 0; i < 4; i++) {
            graphics.setColor(paletteTable[3][i]);
            graphics.fillRect(x + 24 + 5, y + 6 + i, (heroes[heroIndex].exp * (totalW - 2)) / heroes[heroIndex].maxExp, 1);
        }
    }

    private static void paintHeroStats(Graphics graphics, int heroIndex, int x, int y, int totalW) {
        drawBevelBox(graphics, x, y - 6, totalW - 8, 40, 3);
        SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.glyphRuns[8], x + 15, y, Graphics.TOP | Graphics.LEFT);
        drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].attack), "1234567890/", x + 24 + 20, y + 2, (55 / "1234567890/".length()), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(heroes[heroIndex].attack).length());
        SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.glyphRuns[9], x + 98, y, Graphics.TOP | Graphics.LEFT);
        drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].defense), "1234567890/", x + 98 + 5 + 24, y + 2, (55 / "1234567890/".length()), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(heroes[heroIndex].defense).length());
        SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.glyphRuns[10], x + 5, y + 12 + 5, Graphics.TOP | Graphics.LEFT);
        drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].magic), "1234567890/", x + 10 + 24, y + 12 + 7, (55 / "1234567890/".length()), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(heroes[heroIndex].magic).length());
        SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.glyphRuns[11], x + 60, y + 12 + 5, Graphics.TOP | Graphics.LEFT);
        drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].spirit), "1234567890/", x + 60 + 24 + 4, y + 12 + 7, (55 / "1234567890/".length()), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(heroes[heroIndex].spirit).length());
        SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.glyphRuns[12], x + 120, y + 12 + 5, Graphics.TOP | Graphics.LEFT);
        drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].agility), "1234567890/", x + 120 + 24 + 4, y + 12 + 7, (55 / "1234567890/".length()), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(heroes[heroIndex].agility).length());
    }

    /**
     * Draws the gold icon with the current gold amount beside it, shifted 2 pixels left and up
     * from the given point, after resetting the clip.
     */
    public static void drawGoldPanel(Graphics graphics, int x, int y) {
        resetClip(graphics);
        drawSpriteFrame(graphics, 0, getCachedImage(33), x - 2, y, 0, Graphics.BOTTOM | Graphics.RIGHT, 19, 11);
        // Glyph width is 55 / 11 = 5 pixels per character of "1234567890/", so a sheet 55 pixels
        // wide holds the ten digits and the slash.
        drawDigits(graphics, getCachedImage(57), String.valueOf(gold), "1234567890/", x + 2, y - 2, 55 / "1234567890/".length(), 7, Graphics.BOTTOM | Graphics.LEFT, 0,
                String.valueOf(gold).length());
    }

    /**
     * Handles back and left/right input on the top level of the slot screen. Left and right only
     * swap between hero 0 and hero 1 when partySize is 2; with any other party size currentHero is
     * never changed here.
     */
    private void handleHeroPageKeys() {
        if (isKeyPressed(64)) {
            this.inSlotMenu = false;
            releaseHeroPageImages();
            startScene((byte) 15, 2);
            return;
        }
        // Left and right both toggle the hero, so with exactly two heroes either key reaches the
        // other one.
        if (isKeyPressed(513)) {
            if (partySize == 2) {
                currentHero = (currentHero == 0 ? 1 : 0);
            }
        } else if (isKeyPressed(1026) && partySize == 2) {
            currentHero = (currentHero == 0 ? 1 : 0);
        }
    }

    /**
     * Handles keys for the equipment slot screen in priority order: the purchase prompt first,
     * then the closed state, then the item picker with its action menu, then slot navigation. Each
     * level returns or falls through, so at most one layer reacts to a key in a single call.
     */
    private void handleSlotKeys() {
        if (this.inPurchase) {
            if (isKeyPressed(176)) {
                // Only slot 4 (cost 500) and slot 5 (cost 1000) can be bought. Any other slot, or
                // too little gold, falls through to the "not enough money" message and closes the
                // prompt without spending.
                if ((gold >= 500) && (this.slotCursor == 4)) {
                    gold -= 500;
                    // -1 marks the slot as open but empty; the -2 locked marker is replaced only
                    // after gold has been taken.
                    heroes[currentHero].equipment[this.slotCursor] = -1;
                    this.inPurchase = false;
                    postMessage("Mở Thành Công");
                    return;
                }
                if ((gold >= 1000) && (this.slotCursor == 5)) {
                    gold -= 1000;
                    heroes[currentHero].equipment[this.slotCursor] = -1;
                    this.inPurchase = false;
                    postMessage("Mở Thành Công");
                    return;
                }
                this.inPurchase = false;
                postMessage("Tiền Chưa Đủ");
            } else if (isKeyPressed(64)) {
                this.inPurchase = false;
            }
            return;
        }
        if (!this.inSlotMenu) {
            handleHeroPageKeys();
            // Entering the slot menu always starts on slot 0.
            if (isKeyPressed(2232)) {
                this.slotCursor = 0;
                this.inSlotMenu = true;
            } else if (isKeyPressed(64)) {
                this.slotCursor = -1;
                startScene((byte) 15, 2);
            }
            return;
        }
        Hero hero;
        if (this.inItemPicker) {
            if (this.inActionMenu) {
                if (isKeyPressed(260)) {
                    this.actionCursor -= 1;
                    if (this.actionCursor < 0) {
                        // The action menu wraps in both directions, so with options {22, 26}
                        // moving up from 0 lands on 1.
                        this.actionCursor = (this.actionOptions.length - 1);
                    }
                } else if (isKeyPressed(2056)) {
                    this.actionCursor += 1;
                    if (this.actionCursor > this.actionOptions.length - 1) {
                        this.actionCursor = 0;
                    }
                } else if (isKeyPressed(176)) {
                    switch (this.actionOptions[this.actionCursor]) {
                        case 22:
                            // Equips the chosen candidate and then clears the whole picker and
                            // action menu state, so the next key press lands back on the slot
                            // grid.
                            equipItem(currentHero, this.slotCursor, this.candidateItems[this.pickerCursor]);
                            this.actionOptions = null;
                            this.actionCursor = -1;
                            this.inActionMenu = false;
                            this.inItemPicker = false;
                            postMessage("Thay Đổi Thành Công");
                            return;
                        case 26:
                            this.actionOptions = null;
                            this.inActionMenu = false;
                            this.actionCursor = -1;
                            this.inItemPicker = false;
                    }
                } else if (isKeyPressed(64)) {
                    this.actionOptions = null;
                    this.inActionMenu = false;
                    // Backing out of the action menu also drops candidateItems, which closes the
                    // picker entirely rather than returning to it.
                    this.candidateItems = null;
                    this.actionCursor = -1;
                    this.inItemPicker = false;
                }
            } else if (isKeyPressed(513)) {
                // The picker is a 5-column by 4-row grid of 20 cells. Left and right stop at the
                // row edges instead of wrapping, so cell 5 cannot move left to cell 4.
                if (this.pickerCursor % 5 != 0) {
                    this.pickerCursor -= 1;
                }
            } else if (isKeyPressed(1026)) {
                if ((this.pickerCursor + 1) % 5 != 0) {
                    this.pickerCursor += 1;
                }
            } else if (isKeyPressed(260)) {
                if (this.pickerCursor - 5 >= 0) {
                    this.pickerCursor -= 5;
                }
            } else if (isKeyPressed(2056)) {
                // Down stops inside the 20 cells whatever the candidate count, so the cursor can
                // rest on an empty cell.
                if (this.pickerCursor + 5 < 20) {
                    this.pickerCursor += 5;
                }
            } else if (isKeyPressed(64)) {
                this.pickerCursor = -1;
                this.inItemPicker = false;
            } else if (isKeyPressed(176)) {
                // Choosing an empty cell (cursor at or past the candidate count) does nothing, so
                // an action menu only opens over a real item.
                if (this.pickerCursor < this.candidateItems.length) {
                    this.actionOptions = new byte[]{22, 26};
                    this.actionCursor = 0;
                    this.inActionMenu = true;
                }
            }
        } else if (this.inSlotMenu) {
            if (isKeyPressed(260)) {
                // Slots sit in a 2-column by 3-row grid, with even indices on the left. Up and
                // down move by 2 and stop at the top row (0,1) and the bottom row (4,5).
                if ((this.slotCursor != 0) && (this.slotCursor != 1)) {
                    this.slotCursor -= 2;
                }
            } else if (isKeyPressed(2056)) {
                if ((this.slotCursor != 4) && (this.slotCursor != 5)) {
                    this.slotCursor += 2;
                }
            } else if (isKeyPressed(513)) {
                if (this.slotCursor % 2 != 0) {
                    this.slotCursor -= 1;
                }
            } else if (isKeyPressed(1026)) {
                if (this.slotCursor % 2 == 0) {
                    this.slotCursor += 1;
                }
            } else if (isKeyPressed(64)) {
                this.inSlotMenu = false;
                this.slotCursor = -1;
            } else if (isKeyPressed(176)) {
                // -2 marks a locked slot that has to be bought first
                if (heroes[currentHero].equipment[this.slotCursor] == -2) {
                    this.inPurchase = true;
                } else {
                    hero = heroes[currentHero];
                    // Two-pass filter: the first pass counts matches so the array can be sized
                    // exactly, and the second pass fills it. Both conditions must stay identical,
                    // or idx will fall short of the array length or run past it.
                    int count = 0;
                    for (int i = 0; i < equipmentBag.length; i++) {
                        // An inventory entry qualifies when it is not -1, belongs to this hero or
                        // to anyone (owner -1), and its level requirement (column 3) is at most
                        // the hero's level.
                        if ((equipmentBag[i] != -1) && ((GameData2.equipmentTable[equipmentBag[i]][1] == currentHero) || (GameData2.equipmentTable[equipmentBag[i]][1] == -1)) && (GameData2.equipmentTable[equipmentBag[i]][3] <= hero.level)) {
                            switch (this.slotCursor) {
                                case 0:
                                case 1:
                                case 2:
                                    if (GameData2.equipmentTable[equipmentBag[i]][2] == this.slotCursor) {
                                        count++;
                                    }
                                    break;
                                // Slots 3 to 5 all accept category 3 items, while slots 0 to 2
                                // each accept only the category equal to their own index.
                                case 3:
                                case 4:
                                case 5:
                                    if (GameData2.equipmentTable[equipmentBag[i]][2] == 3) {
                                        count++;
                                    }
                                    break;
                            }
                        }
                    }
                    // With no candidates the picker is never opened, so candidateItems is not used
                    // while it would be empty.
                    if (count == 0) {
                        postMessage("Không Thể Thay Thế Trang Bị");
                        return;
                    }
                    this.candidateItems = new int[count];
                    this.pickerCursor = 0;
                    int idx = 0;
                    for (int i = 0; i < equipmentBag.length; i++) {
                        if ((equipmentBag[i] != -1) && ((GameData2.equipmentTable[equipmentBag[i]][1] == currentHero) || (GameData2.equipmentTable[equipmentBag[i]][1] == -1)) && (GameData2.equipmentTable[equipmentBag[i]][3] <= hero.level)) {
                            switch (this.slotCursor) {
                                case 0:
                                case 1:
                                case 2:
                                    if (GameData2.equipmentTable[equipmentBag[i]][2] == this.slotCursor) {
                                        this.candidateItems[idx] = equipmentBag[i];
                                        idx++;
                                    }
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    if (GameData2.equipmentTable[equipmentBag[i]][2] == 3) {
                                        this.candidateItems[idx] = equipmentBag[i];
                                        idx++;
                                    }
                                    break;
                            }
                        }
                    }
                    this.inItemPicker = true;
                }
            }
        }
    }

    /**
     * Draws the slot screen for heroIndex: the hero tabs, the portrait and level, and then either
     * the purchase prompt, the picker grid, or the 2x3 equipment grid, followed by the detail
     * panel for the selected item.
     */
    private void drawSlotMenu(Graphics graphics, int heroIndex) {
        paintMenuPage(graphics, 1, true);
        if (partySize == 2) {
            drawSpriteFrame(graphics,  0, getCachedImage(34), 2, 16, 0, Graphics.TOP | Graphics.LEFT, 67, 25);
            drawSpriteFrame(graphics,  0, getCachedImage(34), 174, 16, 0, Graphics.TOP | Graphics.RIGHT, 67, 25);

            drawSpriteFrame(graphics,  0, heroIndex == 0 ? getCachedImage(53) : getCachedImage(54), 20, 21, 0, Graphics.TOP | Graphics.LEFT, 31/*width*/, 15/*height*/);
            drawSpriteFrame(graphics,  1, heroIndex == 1 ? getCachedImage(53) : getCachedImage(54), 156, 21, 0, Graphics.TOP | Graphics.RIGHT, 31/*width*/, 15/*height*/);
        }  else {
            drawSpriteFrame(graphics,  0, getCachedImage(34), 88, 16, 0, Graphics.TOP | Graphics.HCENTER, 67, 25);
            drawSpriteFrame(graphics,  0, getCachedImage(53), 88, 21, 0, Graphics.TOP | Graphics.HCENTER, 31/*width*/, 15/*height*/);
        }
        // While the purchase prompt is open, only the prompt text is drawn; the grid and the
        // detail panel are skipped by the early return.
        if (this.inPurchase) {
            if (this.slotCursor == 4) {
                drawWrappedString(graphics, "Mở Đồ Trang Sức Vị Cần 500 Tiền, Có Mở", 5, 60, Graphics.TOP | Graphics.LEFT, 0xffffff, 176, '我', font);
            } else if (this.slotCursor == 5) {
                drawWrappedString(graphics, "Mở Đồ Trang Sức Vị Cần 1000 Tiền, Có Mở", 5, 60, Graphics.TOP | Graphics.LEFT, 0xffffff, 176, '我', font);
            }
            return;
        }
        drawBevelBox(graphics, 2, 45, 172, 160, 2);
        graphics.setColor(0x155E64);
        graphics.fillRect(6, 49, 28 + 17, 42+16);
        drawSpriteFrame(graphics,  0, currentHero == 0 ? getCachedImage(69) :  getCachedImage(70), 7, 50, 0, Graphics.TOP | Graphics.LEFT, 43/*width*/, 56/*height*/);
        drawBevelBox(graphics, 6, 109, 40 + 3, 13+7, 3);
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[3], 12, 113, Graphics.TOP | Graphics.LEFT);
        drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].level), "1234567890/", 40, 115, 55/"1234567890/".length(), 7, 0, 0, String.valueOf(heroes[heroIndex].level).length());

        if (this.inItemPicker) {
            drawBevelBox(graphics, 2, 45, 172, 160, 2);
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 5; j++) {
                    drawBevelBox(graphics, 8 + j * 30, 49 + i * 27, 24, 24, 4);
                    if (j + i * 5 < this.candidateItems.length) {
                        // Column 12 of equipmentTable selects the frame in the item icon sheet (image
                        // 67).
                        drawSpriteFrame(graphics, GameData2.equipmentTable[this.candidateItems[(j + i * 5)]][12],  getCachedImage(67), 8 + j * 30 + 1, 49 + i * 27 + 1, 0, Graphics.TOP | Graphics.LEFT,  22,  22);
                    }

                    if (this.pickerCursor == j + i * 5) {
                        drawCornerMarks(graphics, 8 + j * 30 - 1, 49 + i * 27 - 1, 26, 26);
                    }
                }
            }

            // Passes total 4 and progress pickerCursor / 5, so the knob follows the current row of
            // the 20-cell grid.
            drawScrollBar(graphics, 159, 47, 6, 104, 4, this.pickerCursor / 5);
            if (this.inActionMenu) {
                drawBevelBox(graphics, 28, 44, 120, 120, -1);
                for (int i = 0; i < this.actionOptions.length; i++) {
                    if (i == this.actionCursor) {
                        // Rows are spaced 99 / option count apart; with 2 options each row is 49
                        // pixels below the last.
                        drawBlinkingFrame(graphics, 28 + 8, 44 + 18 + 99 / this.actionOptions.length * i, 104, 24);
                    }
                    SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.glyphRuns[this.actionOptions[i]], 28 + 60, 44 + 30 + 99 / this.actionOptions.length * i, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        } else {
            for (int slotRow = 0; slotRow < 3; slotRow++) {
                for (int slotCol = 0; slotCol < 2; slotCol++) {
                    drawBevelBox(graphics, 88 + slotCol * 35, 51 + slotRow * 30, 24, 24, 4);
                    if (heroes[heroIndex].equipment[slotCol + slotRow * 2] != -1) {
                        // -2 (locked) draws a small lock marker in the cell corner, and -1 (empty)
                        // draws nothing.
                        if (heroes[heroIndex].equipment[slotCol + slotRow * 2] == -2) {
                            drawSpriteFrame(graphics, 0,  getCachedImage(39), 88 + slotCol * 35 + 22, 51 + slotRow * 30 + 22, 0, Graphics.BOTTOM | Graphics.RIGHT, 8, 8);
                        } else {
                            drawSpriteFrame(graphics, /*index*/GameData2.equipmentTable[heroes[heroIndex].equipment[slotCol + slotRow * 2]][12],  getCachedImage(67), 88 + slotCol * 35 + 1, 51 + slotRow * 30 + 1, /*transform*/ 0,  Graphics.TOP | Graphics.LEFT,  22,  22);
                        }
                    }

                    if ((this.inSlotMenu) && (this.slotCursor == slotCol + slotRow * 2)) {
                        drawCornerMarks(graphics, 88 + slotCol * 35 - 1, 51 + slotRow * 30 - 1, 26, 26);
                    }
                }
            }

        }

        drawBevelBox(graphics, 6, 158, 164, 45, 3);
        int detailItem = 0;
        if (this.inItemPicker) {
            // A cursor past the last candidate gives -1, so no detail panel is drawn for an empty
            // picker cell.
            if (this.pickerCursor > this.candidateItems.length - 1) {
                detailItem = -1;
            } else {
                detailItem = this.candidateItems[this.pickerCursor];
            }
        } else if (this.inSlotMenu) {
            if (heroes[currentHero].equipment[this.slotCursor] > -1) {
                detailItem = heroes[currentHero].equipment[this.slotCursor];
            } else {
                detailItem = -2;
            }
        }

        if (((this.inSlotMenu) || (this.inItemPicker)) && (detailItem > -1)) {
            drawItemDetails(graphics, detailItem, 6, 158, 164);
        }

    }

    /**
     * Draws the detail panel for an item. Category 4 items show a current-to-next value taken from
     * column 3. Other categories show the owner, the level requirement and stats: columns 4 and 7
     * for category 0, columns 5 and 6 for categories 1 and 2, and for category 3 one stat chosen
     * by column 8 with its value in column 9.
     */
    private static void drawItemDetails(Graphics graphics, int equipId, int x, int y, int width) {
        resetClip(graphics);
        graphics.setColor(0xffffff);
        if (equipId > -1) {
            switch (GameData2.equipmentTable[equipId][2]) {
                case 4:
                    SpriteRenderer.drawSprites(graphics, 0, GameData2.equipmentNames[equipId], x + 10, y + 6, Graphics.TOP | Graphics.LEFT);
                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[39], 88, y + 6, Graphics.TOP | Graphics.HCENTER);
                    // glyphRuns entries 13 and up are indexed by column 3, so category 4
                    // items need column 3 to be at least 1 to stay in range.
                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[13 + GameData2.equipmentTable[equipId][3] - 1], x + width - 4, y + 6, Graphics.TOP | Graphics.RIGHT);

                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[40], x + 24, y + 26, Graphics.TOP | Graphics.LEFT);
                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[13 + GameData2.equipmentTable[equipId][3]], x + 24 + 72, y + 26, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    if (GameData2.equipmentTable[equipId][1] != -1) {
                        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[GameData2.equipmentTable[equipId][1]], 88, y + 6, Graphics.TOP | Graphics.RIGHT);
                        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[41], 88, y + 6, Graphics.TOP | Graphics.LEFT);
                    }
                    SpriteRenderer.drawSprites(graphics, 0, GameData2.equipmentNames[equipId], x + 10, y + 6, Graphics.TOP | Graphics.LEFT);
                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[3], x + 10 - 24 + width, y + 6, Graphics.TOP | Graphics.RIGHT);
                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[equipId][3]), "1234567890/", x + 10 - 24 + width, y + 8, 55/"1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[equipId][3]).length());

                    switch (GameData2.equipmentTable[equipId][2]) {
                        case 0:
                            if (GameData2.equipmentTable[equipId][4] > 0) {
                                SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[8], x+30, y + 26, Graphics.TOP | Graphics.LEFT);
                                drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[equipId][4]), "1234567890/", x + 24+30, y + 28, 55/"1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[equipId][4]).length());
                            }

                            if (GameData2.equipmentTable[equipId][7] > 0) {
                                SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[10], 98, y + 26, Graphics.TOP | Graphics.LEFT);
                                drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[equipId][7]), "1234567890/", 122, y + 28, 55/"1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[equipId][7]).length());
                            }
                            break;
                        case 1:
                        case 2:
                            if (GameData2.equipmentTable[equipId][5] > 0) {
                                SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[9], x + 30, y + 24, Graphics.TOP | Graphics.LEFT);
                                drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[equipId][5]), "1234567890/", x + 24+30, y + 26, 55/"1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[equipId][5]).length());
                            }
                            if (GameData2.equipmentTable[equipId][6] > 0) {
                                SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[11], 98, y + 24, Graphics.TOP | Graphics.LEFT);
                                drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[equipId][6]), "1234567890/", 122, y + 26, 55/"1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[equipId][6]).length());
                            }
                            break;
                        case 3:
                            switch (GameData2.equipmentTable[equipId][8]) {
                                case 0:
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[8], x+30, y + 24, Graphics.TOP | Graphics.LEFT);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[equipId][9]), "1234567890/", x + 24+30, y + 26, 55/"1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[equipId][9]).length());
                                    break;
                                case 1:
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[9], x+30, y + 24, Graphics.TOP | Graphics.LEFT);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[equipId][9]), "1234567890/", x + 24+30, y + 26, 55/"1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[equipId][9]).length());
                                    break;
                                case 2:
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[35], x +30, y + 24, Graphics.TOP | Graphics.LEFT);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[equipId][9]), "1234567890/", x + 48+30, y + 26, 55/"1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[equipId][9]).length());
                                    break;
                                case 3:
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[36], x +30, y + 24, Graphics.TOP | Graphics.LEFT);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[equipId][9]), "1234567890/", x + 48+30, y + 26, 55/"1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[equipId][9]).length());
                                    break;
                                case 4:
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[37], x + 30, y + 24, Graphics.TOP | Graphics.LEFT);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[equipId][9]), "1234567890/", x + 48+30+36, y + 26, 55/"1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[equipId][9]).length());
                                    break;
                                case 5:
                                    SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[38], x + 30, y + 24, Graphics.TOP | Graphics.LEFT);
                                    drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[equipId][9]), "1234567890/", x + 48+30+36, y + 26, 55/"1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[equipId][9]).length());
                                    break;
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Draws four 11-pixel corner brackets around a rectangle. They pulse outward by cornerAnimStep
     * % 3 pixels, and every call advances the shared step. That step cycles 0 to 9, so the offset
     * runs 0,1,2,0,1,2,0,1,2,0, and drawing several markers in one frame moves the pulse more than
     * once.
     */
    public static void drawCornerMarks(Graphics graphics, int x, int y, int width, int height) {
        drawSpriteFrame(graphics, 0, getCachedImage(15), x - cornerAnimStep % 3, y - cornerAnimStep % 3, /*transform*/0, /*anchor*/Graphics.TOP | Graphics.LEFT, 11, 11);
        drawSpriteFrame(graphics, 0, getCachedImage(15), x + width + cornerAnimStep % 3, y - cornerAnimStep % 3, /*transform*/5, /*anchor*/Graphics.TOP | Graphics.RIGHT, 11, 11);
        drawSpriteFrame(graphics, 0, getCachedImage(15), x - cornerAnimStep % 3, y + height + cornerAnimStep % 3, /*transform*/6, /*anchor*/Graphics.BOTTOM | Graphics.LEFT, 11, 11);
        drawSpriteFrame(graphics, 0, getCachedImage(15), x + width + cornerAnimStep % 3, y + height + cornerAnimStep % 3, /*transform*/3, /*anchor*/ Graphics.BOTTOM | Graphics.RIGHT, 11, 11);
        cornerAnimStep += 1;
        if (cornerAnimStep == 10) {
            cornerAnimStep = 0;
        }
    }

    /**
     * Draws a scroll track with a knob at y + progress * height / total + 3. For example, with
     * height 104 and total 4, progress 2 places the knob 55 pixels down. Nothing is drawn when
     * total is 1.
     */
    public static void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int total, int progress) {
        if (total != 1) {
            drawBevelBox(graphics, x, y, width, height, 3);
            drawSpriteFrame(graphics, 0, getCachedImage(72), x - 1, y + progress * height / total + 3, 0, Graphics.TOP | Graphics.LEFT, 9, 18);
        }
    }


    /**
     * Input for the item-use screen. The open sub-dialogs take priority in a fixed order (use
     * target, equip target, buy, sell), and only when none is open does the currentMenu state handle the
     * key. Menu 0 picks a tab, 1 and 2 are lists, and 5 is the action popup.
     */
    private void handleItemMenuKeys() {
        if (useTargetOpen) {
            handleUseTargetKeys();
            return;
        }
        if (equipTargetOpen) {
            handleEquipTargetKeys();
            return;
        }
        if (buyOpen) {
            handleBuyKeys();
            return;
        }
        if (sellOpen) {
            handleSellKeys();
            return;
        }
        switch (currentMenu) {
            case 0:
                if (isKeyPressed(1026)) {
                    if (itemTab != 2) {
                        itemTab = 2;
                    }
                } else if (isKeyPressed(513)) {
                    if (itemTab != 1) {
                        itemTab = 1;
                    }
                } else if (isKeyPressed(64)) {
                    itemTab = 1;
                    startScene((byte) 15, 2);
                } else if (isKeyPressed(2232)) {
                    cursorIndex = 0;
                    returnMenu = currentMenu;
                    // The remembered tab direction (1 or 2) becomes the next menu, so the
                    // left/right choice on menu 0 decides which list opens.
                    currentMenu = itemTab;
                }
                break;
            case 1:
                moveCursor();
                if (isKeyPressed(64)) {
                    cursorIndex = -1;
                    inActionMenu = false;
                    currentMenu = 0;
                } else {
                    if (isKeyPressed(176)) {
                        int index = GameData2.findSlot(0, cursorIndex);
                        if (index > -1) {
                            // A positive count in column 1 offers option 21 (use); otherwise
                            // option 24 (buy) is offered.
                            if (itemCounts[index][1] > 0) {
                                actionOptions = new byte[]{21, 26};
                            } else {
                                actionOptions = new byte[]{24, 26};
                            }
                            actionOptionIndex = 0;
                            inActionMenu = true;
                            returnMenu = currentMenu;
                            currentMenu = 5;
                        }
                    }
                }
                break;
            case 2:
                moveCursor();
                if (isKeyPressed(64)) {
                    cursorIndex = -1;
                    inActionMenu = false;
                    currentMenu = 0;
                } else if (isKeyPressed(176) && (equipmentBag[cursorIndex] != -1)) {
                    // Category 4 items open the rank-up confirmation through realmItemSelected, and
                    // handleUseTargetKeys reads that flag.
                    if (GameData2.equipmentTable[equipmentBag[cursorIndex]][2] == 4) {
                        realmItemSelected = true;
                        actionOptions = new byte[]{21, 26};
                    } else {
                        actionOptions = new byte[]{25, 26};
                    }
                    actionOptionIndex = 0;
                    returnMenu = currentMenu;
                    inActionMenu = true;
                    currentMenu = 5;
                }
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                if (isKeyPressed(260)) {
                    actionOptionIndex -= 1;
                    if (actionOptionIndex < 0) {
                        actionOptionIndex = (byte) (actionOptions.length - 1);
                    }
                } else if (isKeyPressed(2056)) {
                    actionOptionIndex += 1;
                    if (actionOptionIndex >= actionOptions.length) {
                        actionOptionIndex = 0;
                    }
                } else if (isKeyPressed(64)) {
                    actionOptions = null;
                    inActionMenu = false;
                    realmItemSelected = false;
                    currentMenu = returnMenu;
                } else if (isKeyPressed(176)) {
                    inActionMenu = false;
                    switch (actionOptions[actionOptionIndex]) {
                        case 21:
                            quantity = 0;
                            useTargetOpen = true;
                            break;
                        case 22:
                            quantity = 0;
                            equipTargetOpen = true;
                            break;
                        case 24:
                            quantity = 1;
                            // Buying starts at quantity 1, so the price starts at one unit price,
                            // column 6 of the consumable row.
                            tradePrice = GameData2.consumableTable[itemCounts[cursorIndex][0]][6] * quantity;
                            tradeItemName = GameData2.consumableNames[itemCounts[cursorIndex][0]];
                            buyOpen = true;
                            break;
                        case 25:
                            tradePrice = GameData2.equipmentTable[equipmentBag[cursorIndex]][11];
                            tradeItemName = GameData2.equipmentNames[equipmentBag[cursorIndex]];
                            sellOpen = true;
                            break;
                        case 26:
                            actionOptions = null;
                            realmItemSelected = false;
                            currentMenu = returnMenu;
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Handles the use/confirm dialog. Here quantity doubles as the target hero index: up selects
     * hero 0, and down selects hero 1 when partySize is 2 and the item is a realm item or column
     * 3 of the consumable row is 0.
     */
    private static void handleUseTargetKeys() {
        if (isKeyPressed(260)) {
            quantity = 0;
        } else if (isKeyPressed(2056)) {
            if ((realmItemSelected || GameData2.consumableTable[itemCounts[cursorIndex][0]][3] == 0) && (partySize == 2)) {
                quantity = 1;
            }
        } else if (isKeyPressed(64)) {
            useTargetOpen = false;
            realmItemSelected = false;
            currentMenu = returnMenu;
        } else if (isKeyPressed(176)) {
            if (realmItemSelected) {
                // A rank item is accepted only when its column 3 equals the hero's rank plus one,
                // so ranks can only go up one step at a time.
                int nextRank = heroes[quantity].realm + 1;
                if (nextRank != GameData2.equipmentTable[equipmentBag[cursorIndex]][3]) {
                    realmItemSelected = false;
                    useTargetOpen = false;
                    currentMenu = returnMenu;
                    postMessage("Điều Kiện Chưa Đủ Không Cách Nào Sử Dụng");
                } else {
                    heroes[quantity].realm++;
                    // Raising the realm resets soul to 0 and takes the new soulToNext from
                    // soulThresholds for that hero and realm.
                    heroes[quantity].soul = 0;
                    heroes[quantity].soulToNext = GameData.soulThresholds[quantity][ heroes[quantity].realm];
                    for (int i = 0; i < heroes[quantity].skillLevels.length; i++) {
                        // Only skills still marked -1 are checked; those whose level and rank
                        // requirements are now met become 0, and entries already set are left
                        // alone.
                        if (heroes[quantity].skillLevels[i][1] == -1) {
                            Skill skill = skillTable[heroes[quantity].skillLevels[i][0]];
                            if ((skill.requiredLevel <= heroes[quantity].level) && (skill.requiredRealm <= heroes[quantity].realm)) {
                                heroes[quantity].skillLevels[i][1] = 0;
                            }
                        }
                    }
                    useTargetOpen = false;
                    realmItemSelected = false;
                    currentMenu = returnMenu;
                    // The used rank item is removed only after the hero has been updated.
                    clearSlot(1, cursorIndex);
                    postMessage("Sử Dụng Thành Công");
                }
            } else {
                applyItemEffect(quantity, itemCounts[cursorIndex][0]);
                useTargetOpen = false;
                currentMenu = returnMenu;
                postMessage( "Sử Dụng Thành Công");
            }
        }
    }

  private static void handleEquipTargetKeys() {
    // In this flow up and down set quantity to 0 or 1, choosing which of the two stat panels is
    // highlighted; down only moves when partySize is 2, since a party of one shows a single panel.
    if (isKeyPressed(260)) {
      quantity = 0;
      return;
    }
    if (isKeyPressed(2056)) {
      if (partySize == 2) {
        quantity = 1;
      }
    } else {
      if (isKeyPressed(64)) {
        // Cancel clears every sub-dialog flag and the option list together, so the painter draws
        // no stale overlay and the action menu loop never sees a half-cleared option array.
        actionOptions = null;// cancel action
        inActionMenu = false;
        realmItemSelected = false;
        equipTargetOpen = false;
        currentMenu = returnMenu;
        return;
      }
      if (isKeyPressed(176)) {
        // The equipment id is read from the slot under the cursor, and column 2 of its equipment
        // data row is passed along with the chosen quantity.
        equipItem(quantity, GameData2.equipmentTable[equipmentBag[cursorIndex]][2], equipmentBag[cursorIndex]);
        postMessage("Thao L\u00e0m Th\u00e0nh C\u00f4ng");
        equipTargetOpen = false;
        currentMenu = returnMenu;
      }
    }
  }

  private static void handleBuyKeys() {
    if (isKeyPressed(513)) {
      quantity--;
      // Quantity wraps within 1..9: stepping down from 1 gives 9 and stepping up from 9 gives 1,
      // so it never reaches zero while the buy dialog is open.
      if (quantity < 1) {
        quantity = 9;// loop back (max 9)
      }
      // Price is the unit price from column 6 of the item's data row times the quantity, e.g. a
      // 15-gold potion at quantity 3 gives 45; it is recomputed on every quantity change so the
      // buy dialog and the gold check always agree.
      tradePrice = GameData2.consumableTable[itemCounts[cursorIndex][0]][6] * quantity;// price = unit price * qty
      return;
    }
    if (isKeyPressed(1026)) {
      quantity++;
      if (quantity > 9) {
        quantity = 1;// loop back to 1
      }
      tradePrice = GameData2.consumableTable[itemCounts[cursorIndex][0]][6] * quantity;// recalc price
      return;
    }
    if (isKeyPressed(64)) {
      buyOpen = false;
      currentMenu = returnMenu;
      return;
    }
    // Confirming either completes the purchase or closes the dialog with a message; only the
    // over-cap case keeps the dialog open so the quantity can be lowered.
    if (isKeyPressed(176)) {
      int owned = itemCounts[cursorIndex][1];
      // The gold check uses the price computed when the quantity last changed, so tradePrice must
      // be set before the dialog opens, or a stale total is compared.
      if (tradePrice <= gold) {
        // Stock per slot is capped at 999; with 995 owned, buying 5 would give 1000, so the
        // purchase is refused before any gold is taken.
        if (owned + quantity > 999) {
          postMessage("Thu\u1ed1c S\u1ed1 L\u01b0\u1ee3ng V\u01b0\u1ee3t Qua Th\u01b0\u1ee3ng H\u1ea1n");
          return;
        }
        // Gold is deducted before the items are granted, and the cap check above returns early so
        // neither step runs on its own.
        addMoney(-tradePrice, false);// deduct gold
        grantReward(0, cursorIndex, quantity, false);
        buyOpen = false;
        currentMenu = returnMenu;
        postMessage("Mua Th\u00e0nh C\u00f4ng");
      } else {
        buyOpen = false;
        currentMenu = returnMenu;
        postMessage("Ti\u1ec1n Ch\u01b0a \u0110\u1ee7");
      }
    }
  }

  private static void handleSellKeys() {
    if (isKeyPressed(64)) {
      actionOptions = null;// cancel selection
      inActionMenu = false;
      realmItemSelected = false;
      sellOpen = false;
      currentMenu = returnMenu;
      return;
    }
    if (isKeyPressed(176)) {
      sellItem(1, cursorIndex);// apply chosen action
      sellOpen = false;
      currentMenu = returnMenu;
      postMessage("Thao T\u00e1c Th\u00e0nh C\u00f4ng");
    }
  }

  private static void paintItemMenu(Graphics graphics, int tab) {
    paintMenuPage(graphics, 2, true);

    drawSpriteFrame(graphics, 0, getCachedImage(34), 2, 16, 0, Graphics.TOP | Graphics.LEFT, getCachedImage(34).getWidth(), getCachedImage(34).getHeight() >> 1);
    drawSpriteFrame(graphics, 0, getCachedImage(34), 174, 16, 0, Graphics.TOP | Graphics.RIGHT, getCachedImage(34).getWidth(), getCachedImage(34).getHeight() >> 1);
    drawSpriteFrame(graphics, 2, tab == 1 ? getCachedImage(53) : getCachedImage(54), 20, 21, 0, Graphics.TOP | Graphics.LEFT, 31, 15);
    drawSpriteFrame(graphics, 3, tab == 2 ? getCachedImage(53) : getCachedImage(54), 156, 21, 0, Graphics.TOP | Graphics.RIGHT, 31, 15);
    drawBevelBox(graphics, 2, 45, 172, 160, 2);
    // The grid is 5 columns by 4 rows, so slot index is col + row * 5 and ranges over 0..19,
    // matching the bounds moveCursor enforces.
    for (int row = 0; row < 4; ++row) {
      for (int col = 0; col < 5; ++col) {
        drawBevelBox(graphics, 8 + col * 30, 49 + row * 27, 24, 24, 4);
        if (tab == 1) {
          if (itemCounts[col + row * 5][0] != -1) {
            drawSpriteFrame(graphics, GameData2.consumableTable[itemCounts[col + row * 5][0]][8], getCachedImage(68), 8 + col * 30 + 1, 49 + row * 27 + 1, 0, Graphics.TOP | Graphics.LEFT, 22, 22);
            drawDigits(graphics, getCachedImage(57), String.valueOf(itemCounts[col + row * 5][1]), "1234567890/", 32 + col * 30, 73 + row * 27, 55 / "1234567890/".length(), 7, Graphics.BOTTOM | Graphics.RIGHT, 0, String.valueOf(itemCounts[col + row * 5][1]).length());
          }
        } else if (tab == 2 && equipmentBag[col + row * 5] != -1) {
          drawSpriteFrame(graphics, GameData2.equipmentTable[equipmentBag[col + row * 5]][12], getCachedImage(67), 8 + col * 30 + 1, 49 + row * 27 + 1, 0, Graphics.TOP | Graphics.LEFT, 22, 22);
        }
        if (currentMenu != 0 && cursorIndex == col + row * 5) {
          drawCornerMarks(graphics, 5 + col * 30, 46 + row * 27, 30, 30);
        }
      }
    }
    // A cursor of -1 means no slot is selected; the scroll bar then sits at the top, otherwise it
    // shows the row, cursorIndex / 5.
    if (cursorIndex == -1) {
      drawScrollBar(graphics, 159, 47, 6, 104, 4, 0);
    } else {
      drawScrollBar(graphics, 159, 47, 6, 104, 4, cursorIndex / 5);
    }
    drawBevelBox(graphics, 6, 156, 164, 45, 3);
    // Detail panels are skipped for cursor -1 and for empty slots, marked by an id of -1 in
    // itemCounts or equipmentBag.
    if (cursorIndex != -1) {
      int itemId, equipId;
      switch (tab) {
        case 1:
          if ((itemId = itemCounts[cursorIndex][0]) != -1) {
            paintItemInfo(graphics, itemId, 6, 156, 164);// item info panel
          }
          break;
        case 2:
          if ((equipId = equipmentBag[cursorIndex]) != -1) {
            drawItemDetails(graphics, equipId, 6, 156, 164);
          }
          break;
      }
    }
    if (inActionMenu) {
      drawBevelBox(graphics, 28, 44, 120, 120, -1);
      // Option rows share 99 pixels of height evenly, e.g. 3 options are spaced 33 pixels apart;
      // actionOptions must be non-null and non-empty whenever inActionMenu is set, or this divides
      // by zero or throws.
      for (int option = 0; option < actionOptions.length; ++option) {
        if (option == actionOptionIndex) {
          drawBlinkingFrame(graphics, 36, 62 + 99 / actionOptions.length * option, 104, 24);// highlight selected option
        }
        SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.glyphRuns[actionOptions[option]], 88, 74 + 99 / actionOptions.length * option, Graphics.VCENTER | Graphics.HCENTER);
      }
    }
    if (buyOpen) {
      drawBevelBox(graphics, 28, 44, 120, 120, -1);
      graphics.setColor(16777215);
      SpriteRenderer.drawSprites(graphics, 0, tradeItemName, 43, 59, Graphics.TOP | Graphics.LEFT);
      SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[42], 43, 84, Graphics.TOP | Graphics.LEFT);
      drawDigits(graphics, getCachedImage(57), String.valueOf(quantity), "1234567890/", 116, 88, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.HCENTER, 0, String.valueOf(quantity).length());
      SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[43], 43, 109, Graphics.TOP | Graphics.LEFT);
      drawDigits(graphics, getCachedImage(57), String.valueOf(tradePrice), "1234567890/", 79, 109, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(tradePrice).length());
      drawGoldPanel(graphics, 88, 144);
      graphics.setColor(9756079);
      graphics.fillTriangle(102, 92, 106, 86, 106, 96);// left arrow
      graphics.fillTriangle(133, 92, 129, 86, 129, 96);// right arrow
    }
    if (sellOpen) {
      drawBevelBox(graphics, 28, 44, 120, 120, 3);
      drawBevelBox(graphics, 28, 44, 120, 120, -1);
      graphics.setColor(16777215);
      SpriteRenderer.drawSprites(graphics, 0, tradeItemName, 43, 59, Graphics.TOP | Graphics.LEFT);
      SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[43], 43, 109, Graphics.TOP | Graphics.LEFT);
      drawDigits(graphics, getCachedImage(57), String.valueOf(tradePrice), "1234567890/", 72, 111, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(tradePrice).length());
      drawGoldPanel(graphics, 88, 144);
    }
    if (equipTargetOpen) {
      drawBevelBox(graphics, 28, 44, 120, 120, -1);
    }
    if (useTargetOpen) {
      drawBevelBox(graphics, 28, 44, 120, 120, -1);
      if (partySize == 1) {
        drawSpriteFrame(graphics, 0, getCachedImage(53), 43, 69, 0, Graphics.TOP | Graphics.LEFT, 31, 15);

        paintStatBars(graphics, quantity, 43, 96, 60, false);
      } else {
        drawSpriteFrame(graphics, 0, getCachedImage(53), 43, 56, 0, Graphics.TOP | Graphics.LEFT, 31, 15);

        paintStatBars(graphics, 0, 43, 74, 60, false);
        drawSpriteFrame(graphics, 1, getCachedImage(53), 43, 106, 0, Graphics.TOP | Graphics.LEFT, 31, 15);

        paintStatBars(graphics, 1, 43, 124, 60, false);
        if (realmItemSelected) {
          // The highlight box moves 50 pixels per quantity step, so quantity 0 or 1 marks the
          // upper or lower stat panel.
          drawBevelBox(graphics, 39, 54 + quantity * 50, 98, 50, 6);
        } else if (GameData2.consumableTable[itemCounts[cursorIndex][0]][3] == 0) {
          drawBevelBox(graphics, 39, 54 + quantity * 50, 98, 50, 6);
        }
      }
    }
  }

  public static void paintItemInfo(Graphics graphics, int itemId, int x, int y, int width) {
    resetClip(graphics);
    graphics.setColor(16777215);// white text color
    SpriteRenderer.drawSprites(graphics, 0, GameData2.consumableNames[itemId], x + 10, y + 4, Graphics.TOP | Graphics.LEFT);
    // Item type in column 1 picks the label; types 0 and 1 also show the amount from column 2, and
    // types 6 and 7 add an extra marker at the panel's right edge.
    switch (GameData2.consumableTable[itemId][1]) {
      case 0: {
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[5], 78, y + 24, Graphics.TOP | Graphics.RIGHT);
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[51], 88, y + 24, Graphics.TOP | Graphics.HCENTER);
        drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.consumableTable[itemId][2]), "1234567890/", 98, y + 26, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.consumableTable[itemId][2]).length());
      } break;
      case 1: {
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[6], 78, y + 24, Graphics.TOP | Graphics.RIGHT);
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[51], 88, y + 24, Graphics.TOP | Graphics.HCENTER);
        drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.consumableTable[itemId][2]), "1234567890/", 98, y + 26, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.consumableTable[itemId][2]).length());
      } break;
      case 2:
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[45], 88, y + 24, Graphics.TOP | Graphics.HCENTER); break;
      case 3:
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[46], 88, y + 24, Graphics.TOP | Graphics.HCENTER); break;
      case 4:
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[47], 88, y + 24, Graphics.TOP | Graphics.HCENTER); break;
      case 5:
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[48], 88, y + 24, Graphics.TOP | Graphics.HCENTER); break;
      case 6: {
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[49], 88, y + 24, Graphics.TOP | Graphics.HCENTER);
        SpriteRenderer.drawSprites(graphics, 5, SpriteRenderer.glyphRuns[2], x + width - 10, y + 6, Graphics.TOP | Graphics.RIGHT);
      } break;
      case 7: {
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[50], 88, y + 24, Graphics.TOP | Graphics.HCENTER);
        SpriteRenderer.drawSprites(graphics, 5, SpriteRenderer.glyphRuns[2], x + width - 10, y + 6, Graphics.TOP | Graphics.RIGHT);
      } break;
    }
  }

  /**
   * The left branch returns by falling through the else, so only one direction is handled per
   * call.
   */
  private static void moveCursor() {
    if (isKeyPressed(513)) {
      // Left and right stop at the row edges instead of wrapping: index 5 is a row start, so left
      // does nothing there, and index 4 is a row end, so right does nothing.
      if (cursorIndex % 5 != 0) {
        cursorIndex--;
      }
    } else {
      if (isKeyPressed(1026)) {
        if ((cursorIndex + 1) % 5 != 0) {
          cursorIndex++;
        }
        return;
      }
      if (isKeyPressed(260)) {
        // Up and down stay inside the 20-slot grid; from row 0 up is ignored and from row 3 down
        // is ignored.
        if (cursorIndex - 5 >= 0) {
          cursorIndex -= 5;
        }
        return;
      }
      if (isKeyPressed(2056)) {
        if (cursorIndex + 5 < 20) {
          cursorIndex += 5;
        }
      }
    }
  }

  public static void applyItemEffect(int heroIndex, int itemId) {
    // Type 0 restores hp and type 1 restores mp, each clamped to its maximum; type 7 fully
    // restores every hero whose hp is above zero, so fallen heroes are not revived.
    switch (GameData2.consumableTable[itemId][1]) {
      case 0:
        heroes[heroIndex].hp += GameData2.consumableTable[itemId][2];
        if (heroes[heroIndex].hp > heroes[heroIndex].maxHp) {
          heroes[heroIndex].hp = heroes[heroIndex].maxHp;
        }
        break;
      case 1:
        heroes[heroIndex].mp += GameData2.consumableTable[itemId][2];
        if (heroes[heroIndex].mp > heroes[heroIndex].maxMp) {
          heroes[heroIndex].mp = heroes[heroIndex].maxMp;
        }
        break;
      case 7:
        for (int k = 0; k < heroes.length; ++k) {
          if (heroes[k].hp > 0) {
            heroes[k].hp = heroes[k].maxHp;
            heroes[k].mp = heroes[k].maxMp;
          }
        }
        break;
    }
    // The count is always decremented, even for item types with no effect here, in the row that
    // holds itemId.
    for (int k = 0; k < itemCounts.length; ++k) {
      if (itemCounts[k][0] == itemId) {
        itemCounts[k][1]--;// decrement count
        break;
      }
    }
  }

  private void updateSkillMenu() {
    if (confirmUpgrade) {
      if (isKeyPressed(64)) {
        confirmUpgrade = false;
        return;
      }
      if (isKeyPressed(176)) {
        switch (skillSlot) {
          case 3: {
            // The stat bonus is perLevel times the number of levels gained, e.g. perLevel 20 going
            // from level 1 to 3 adds 40 to both current and maximum hp.
            heroes[currentHero].hp += selectedSkill.perLevel * (pendingLevel - heroes[currentHero].skillLevels[skillSlot][1]);
            heroes[currentHero].maxHp += selectedSkill.perLevel * (pendingLevel - heroes[currentHero].skillLevels[skillSlot][1]);
          } break;
          case 6: {
            heroes[currentHero].mp += selectedSkill.perLevel * (pendingLevel - heroes[currentHero].skillLevels[skillSlot][1]);
            heroes[currentHero].maxMp += selectedSkill.perLevel * (pendingLevel - heroes[currentHero].skillLevels[skillSlot][1]);
          } break;
          case 7:
            heroes[currentHero].attack += selectedSkill.perLevel * (pendingLevel - heroes[currentHero].skillLevels[skillSlot][1]); break;
        }
        // The reduced point total and new level are written only on confirmation; the earlier
        // steps change only pendingLevel and pointsLeft, so cancelling leaves the hero untouched.
        heroes[currentHero].skillPoints = pointsLeft;
        heroes[currentHero].skillLevels[skillSlot][1] = (byte) pendingLevel;
        levelUpOpen = false;
        confirmUpgrade = false;
        postMessage("K\u1ef9 N\u0103ng Th\u0103ng C\u1ea5p Th\u00e0nh C\u00f4ng");
      }
      return;
    }
    if (inSlotMenu) {
      if (levelUpOpen) {
        if (isKeyPressed(64)) {
          levelUpOpen = false;
          return;
        }
        if (isKeyPressed(176)) {
          // Confirming without changing the level just closes the window, so no zero-level upgrade
          // is ever applied.
          if (originalLevel != pendingLevel) {
            confirmUpgrade = true;
          } else {
            levelUpOpen = false;
          }
          return;
        }
        if (isKeyPressed(513)) {
          // Lowering cannot go below the level the window opened at, and each step refunds the
          // point it had spent.
          if (pendingLevel > originalLevel) {
            pendingLevel--;
            pointsLeft++;
          }
          return;
        }
        if (isKeyPressed(1026)) {
          // Levels are capped at 5 and each step up spends one skill point, so pendingLevel minus
          // originalLevel always equals the points used.
          if (pendingLevel < 5) {
            if (pointsLeft != 0) {
              pointsLeft--;
              pendingLevel++;
            } else {
              postMessage("K\u1ef9 N\u0103ng \u0110i\u1ec3m \u0110\u1ebfm Ch\u01b0a \u0110\u1ee7");
            }
          }
          return;
        }
      } else {
        // Slots form a fixed grid-like layout: up and down only move between the pairs 0-3, 1-6,
        // 2-7 and 5-8, and other slots stay put.
        if (isKeyPressed(260)) {
          if (skillSlot == 3) {
            skillSlot = 0;
          } else if (skillSlot == 6) {
            skillSlot = 1;
          } else if (skillSlot == 7) {
            skillSlot = 2;
          } else if (skillSlot == 8) {
            skillSlot = 5;
          }
          selectedSkill = skillTable[heroes[currentHero].skillLevels[skillSlot][0]];// update info panel

          return;
        }
        if (isKeyPressed(2056)) {
          if (skillSlot == 0) {
            skillSlot = 3;
          } else if (skillSlot == 1) {
            skillSlot = 6;
          } else if (skillSlot == 2) {
            skillSlot = 7;
          } else if (skillSlot == 5) {
            skillSlot = 8;
          }
          selectedSkill = skillTable[heroes[currentHero].skillLevels[skillSlot][0]];
          return;
        }
        // Left and right follow a hand-made path through slots 0..8 rather than index order,
        // matching where slotPositions places each slot on screen.
        if (isKeyPressed(513)) {
          if (skillSlot == 8 || skillSlot == 7) {
            --skillSlot;
          } else if (skillSlot == 6) {
            skillSlot = 3;
          } else if (skillSlot == 5) {
            skillSlot = 4;
          } else if (skillSlot == 4) {
            skillSlot = 2;
          } else if (skillSlot == 2 || skillSlot == 1) {
            --skillSlot;
          }
          selectedSkill = skillTable[heroes[currentHero].skillLevels[skillSlot][0]];
          return;
        }
        if (isKeyPressed(1026)) {
          if (skillSlot < 2) {
            ++skillSlot;
          } else if (skillSlot == 2) {
            skillSlot = 4;
          } else if (skillSlot == 4) {
            skillSlot = 5;
          } else if (skillSlot == 6) {
            skillSlot = 7;
          } else if (skillSlot == 3) {
            skillSlot = 6;
          } else if (skillSlot == 7) {
            skillSlot = 8;
          }
          selectedSkill = skillTable[heroes[currentHero].skillLevels[skillSlot][0]];
          return;
        }
        if (isKeyPressed(64)) {
          selectedSkill = null;
          inSlotMenu = false;
          return;
        }
        if (isKeyPressed(176)) {
          // A level below 0 marks a skill not yet learned; such slots cannot open the level-up
          // window.
          if (heroes[currentHero].skillLevels[skillSlot][1] > -1) {
            levelUpOpen = true;
            pendingLevel = heroes[currentHero].skillLevels[skillSlot][1];
            originalLevel = pendingLevel;
            pointsLeft = heroes[currentHero].skillPoints;
          } else {
            postMessage("K\u1ef9 N\u0103ng Kh\u00f4ng H\u1ecdc \u0110\u01b0\u1ee3c");
          }
          return;
        }
      }
    } else {
      // Outside the slot menu the shared menu keys run first, and key mask 2232 then enters slot
      // selection at slot 0.
      handleHeroPageKeys();
      if (isKeyPressed(2232)) {
        skillSlot = 0;
        selectedSkill = new Skill();
        // The Skill created just above is replaced straight away by the entry for slot 0.
        selectedSkill = skillTable[heroes[currentHero].skillLevels[skillSlot][0]];// skill in the current slot

        inSlotMenu = true;
      }
    }
  }

  private void paintHeroSkills(Graphics graphics, int heroIndex) {
    paintMenuPage(graphics, 3, true);
    if (partySize == 2) {
      drawSpriteFrame(graphics, 0, getCachedImage(34), 2, 16, 0, Graphics.TOP | Graphics.LEFT, 67, 25);
      drawSpriteFrame(graphics, 0, getCachedImage(34), 174, 16, 0, Graphics.TOP | Graphics.RIGHT, 67, 25);
      drawSpriteFrame(graphics, 0, heroIndex == 0 ? getCachedImage(53) : getCachedImage(54), 20, 21, 0, Graphics.TOP | Graphics.LEFT, 31, 15);// left frame

      drawSpriteFrame(graphics, 1, heroIndex == 1 ? getCachedImage(53) : getCachedImage(54), 156, 21, 0, Graphics.TOP | Graphics.RIGHT, 31, 15);// right frame

    } else {
      drawSpriteFrame(graphics, 0, getCachedImage(34), 88, 16, 0, Graphics.TOP | Graphics.HCENTER, 67, 25);
      drawSpriteFrame(graphics, 0, getCachedImage(53), 88, 21, 0, Graphics.TOP | Graphics.HCENTER, 31, 15);
    }
    drawBevelBox(graphics, 2, 45, 172, 160, 2);// outer frame

    SpriteRenderer.drawSprites(graphics, 4, SpriteRenderer.glyphRuns[realmLabelIds[heroes[heroIndex].realm]], 12, 51, Graphics.TOP | Graphics.LEFT);
    SpriteRenderer.drawSprites(graphics, 2, SpriteRenderer.glyphRuns[20], 118, 51, Graphics.TOP | Graphics.HCENTER);
    drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].skillPoints), "1234567890/", 154, 53, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(heroes[heroIndex].skillPoints).length());
    // These two thin bars connect the slot icons, placed relative to slots 0 and 5.
    drawBevelBox(graphics, 6 + slotPositions[0][0], 67 + slotPositions[0][1] + 8, 150, 7, 7);
    drawBevelBox(graphics, 6 + slotPositions[5][0] + 8, 67 + slotPositions[5][1] + 20, 7, 30, 7);
    drawBevelBox(graphics, 6, 124, 164, 70, 3);
    for (int slot = 0; slot < slotPositions.length; ++slot) {
      drawBevelBox(graphics, 6 + slotPositions[slot][0], 67 + slotPositions[slot][1], 22, 22, 4);// slot background

      drawSpriteFrame(graphics, skillTable[heroes[heroIndex].skillLevels[slot][0]].iconFrame,
          getCachedImage(66), 6 + slotPositions[slot][0], 67 + slotPositions[slot][1], 0, Graphics.TOP | Graphics.LEFT, 22, 22);
      // Locked skills, with a level below 0, get a lock icon; learned ones show their level unless
      // the skill's showCount is nonzero.
      if (heroes[heroIndex].skillLevels[slot][1] < 0) {
        drawSpriteFrame(graphics, 0, getCachedImage(39), 6 + slotPositions[slot][0] + 22, 67 + slotPositions[slot][1] + 22, 0, Graphics.BOTTOM | Graphics.RIGHT, 8, 8);// locked icon

      } else {
        if (skillTable[heroes[heroIndex].skillLevels[slot][0]].showCount == 0) {
          drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[heroIndex].skillLevels[slot][1]), "1234567890/", 6 + slotPositions[slot][0] + 20, 67 + slotPositions[slot][1] + 20, 55 / "1234567890/".length(), 7, Graphics.BOTTOM | Graphics.RIGHT, 0, String.valueOf(heroes[heroIndex].skillLevels[slot][1]).length());
        }
      }
      if (skillSlot == slot && inSlotMenu) {
        drawCornerMarks(graphics, 2 + slotPositions[slot][0] + 1, 65 + slotPositions[slot][1], 26, 26);// selection highlight

      }
    }
    if (inSlotMenu) {
      paintSkillDetail(graphics, selectedSkill, 6, 124, 164);// skill detail panel
    }
  }

  private void paintSkillDetail(Graphics graphics, Skill skill, int x, int y, int width) {
    graphics.setColor(16777215);// white
    SpriteRenderer.drawSprites(graphics, 0, skill.name, x + 5, y + 5, Graphics.TOP | Graphics.LEFT);
    SpriteRenderer.drawSprites(graphics, skill.kind == 0 ? 4 : 5, SpriteRenderer.glyphRuns[skill.kind == 0 ? 29 : 30], x - 5 + width, y + 5, Graphics.TOP | Graphics.RIGHT);
    graphics.setColor(13039603);
    if (heroes[currentHero].skillLevels[skillSlot][1] > -1) {
      SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[3], 88, y + 5, Graphics.TOP | Graphics.HCENTER);// level label
      drawDigits(graphics, getCachedImage(57), String.valueOf(heroes[currentHero].skillLevels[skillSlot][1]), "1234567890/", 100, y + 7, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(heroes[currentHero].skillLevels[skillSlot][1]).length());
      SpriteRenderer.drawSprites(graphics, 0, skill.descriptions[0], x + 5, y + 25, Graphics.TOP | Graphics.LEFT);
      // Current value is baseValue plus level times perLevel, e.g. base 10, level 2, perLevel 5
      // shows 20.
      drawDigits(graphics, getCachedImage(57), String.valueOf(skill.basePower + heroes[currentHero].skillLevels[skillSlot][1] * skill.perLevel), "1234567890/", x + 5 + 60, y + 27, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(skill.basePower + heroes[currentHero].skillLevels[skillSlot][1] * skill.perLevel).length());
      SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[56], 88, y + 45, Graphics.TOP | Graphics.HCENTER);
      if (skill.statusEffect == 2) {
        SpriteRenderer.drawSprites(graphics, 3, SpriteRenderer.glyphRuns[33], x + width - 10, y + 25, Graphics.TOP | Graphics.RIGHT);
      }
    } else {
      SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[39], x + 5, y + 25, Graphics.TOP | Graphics.LEFT);
      SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[13 + skill.requiredRealm], x + 5 + 60, y + 25, Graphics.TOP | Graphics.LEFT);
      SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[34], x + 5, y + 45, Graphics.TOP | Graphics.LEFT);
      drawDigits(graphics, getCachedImage(57), String.valueOf(skill.requiredLevel), "1234567890/", x + 5 + 60, y + 47, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(skill.requiredLevel).length());
    }
    if (levelUpOpen) {
      drawBevelBox(graphics, 28, 44, 120, 120, -1);
      graphics.setColor(13039603);

      if (confirmUpgrade) {
        graphics.drawString("K\u1ef9 N\u0103ng Th\u0103ng C\u1ea5p?", 88, 74, Graphics.TOP | Graphics.HCENTER);// "Upgrade skill?"

        graphics.drawString("C\u00f3", 43, 149, Graphics.BOTTOM | Graphics.LEFT);// "Yes"

        graphics.drawString("Kh\u00f4ng", 133, 149, Graphics.BOTTOM | Graphics.RIGHT);// "No"

      } else {
        SpriteRenderer.drawSprites(graphics, 0, skill.name, 43, 54, Graphics.TOP | Graphics.LEFT);
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[3], 43, 74, Graphics.TOP | Graphics.LEFT);// level label

        for (int star = 0; star < 5; ++star) {
          // Stars 0..4 are filled while star is below pendingLevel, so level 3 shows three filled
          // and two empty.
          drawSpriteFrame(graphics, pendingLevel > star ? 0 : 1, getCachedImage(73), 78 + star * 0xC, 77, 0, Graphics.TOP | Graphics.LEFT, 8, 8);// filled vs empty stars

        }
        // Slots 3, 6 and 7 are the ones updateSkillMenu applies to max hp, max mp and attack;
        // every other slot uses the generic label.
        switch (skillSlot) {
          case 3:
            SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[57], 43, 94, Graphics.TOP | Graphics.LEFT);// max HP label

            if (pendingLevel != 0) {
              // The preview shows the total bonus at the pending level, pendingLevel times
              // perLevel, not only the difference being bought.
              drawDigits(graphics, getCachedImage(57), String.valueOf(pendingLevel * skill.perLevel), "1234567890/", 115, 96, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(pendingLevel * skill.perLevel).length());// value bonus

            }
            break;
          case 6:
            SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[58], 43, 94, Graphics.TOP | Graphics.LEFT);// max MP label

            if (pendingLevel != 0) {
              drawDigits(graphics, getCachedImage(57), String.valueOf(pendingLevel * skill.perLevel), "1234567890/", 115, 96, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(pendingLevel * skill.perLevel).length());// value bonus

            }
            break;
          case 7:
            SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[59], 43, 94, Graphics.TOP | Graphics.LEFT);// attack label

            if (pendingLevel != 0) {
              drawDigits(graphics, getCachedImage(57), String.valueOf(pendingLevel * skill.perLevel), "1234567890/", 127, 96, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(pendingLevel * skill.perLevel).length());// value bonus

            }
            break;
          default:
            SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[53], 43, 94, Graphics.TOP | Graphics.LEFT);

            if (pendingLevel != 0) {
              drawDigits(graphics, getCachedImage(57), String.valueOf(pendingLevel * skill.perLevel), "1234567890/", 79, 96, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(pendingLevel * skill.perLevel).length());// value

            }
            break;
        }
        SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[44], 43, 134, Graphics.TOP | Graphics.LEFT);// points label

        drawDigits(graphics, getCachedImage(57), String.valueOf(pointsLeft), "1234567890/", 103, 136, 55 / "1234567890/".length(), 7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(pointsLeft).length());// remaining points

      }
    }
  }

  private void handleQuestKeys() {
    if (isKeyPressed(64)) {
      startScene((byte) 15, 2);
    }
  }

    private static void drawQuestScreen(Graphics g) {
        paintMenuPage(g, 4, true);
        // With no quest title set, falls back to the fixed "no quest" text.
        if (questTitle == null || questTitle.equals("")) {
            drawWrappedString(g, "Ko Có Nhiệm Vụ", 88, 16, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0xb0, '\u6211', font);
        } else {
            drawWrappedString(g, questTitle, 88, 16, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0xb0, '\u6211', font);
        }
    }

    private void drawSystemMenu(Graphics g) {
        drawBevelBox(g, 33, 0, 110, 208, 1);
        drawBevelBox(g, 33, 0, 110, 208, 1);
        for (int i = 0; i < menuCount; i++) {
            if (i == hoverIndex) {
                drawBlinkingFrame(g, 43, 22 + i * 33, 90, 20);
            }
            // Menu rows are 33 pixels apart (14 + 19), matching the highlight frame spacing above.
            drawSpriteFrame(g, i, getCachedImage(9), 65, 25 + i * 14 + i * 19, 0, Graphics.TOP | Graphics.LEFT, 45, 14);
        }
        if (saveRequested) {
            paintMenuPage(g, 0, false);
            // Centred on the 176-pixel screen width: (176 - textWidth) / 2.
            drawOutlinedString(g, "Lưu Trữ Tiến Độ??", (176 - font.stringWidth("Lưu Trữ Tiến Độ??")) >> 1,
                    MESSAGE_TEXT_Y);
        }
        if (exitRequested) {
            paintMenuPage(g, 3, false);
            drawOutlinedString(g, "Có Trở Về Menu Chính??",
                    (176 - font.stringWidth("Có Trở Về Menu Chính??")) >> 1, MESSAGE_TEXT_Y);
        }
    }

    /**
     * Draws the clipW by clipH region at clipX, clipY of img onto destX, destY. The clip is reset
     * afterwards to the full 176x208 screen.
     */
    private static void drawImageClipped(Graphics g, Image img, int destX, int destY, int clipX, int clipY,
            int clipW, int clipH) {
        g.setClip(destX, destY, clipW, clipH);
        g.drawImage(img, destX - clipX, destY - clipY, 0);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Keys are bit masks. 64 cancels and takes priority while a confirmation is pending. Menu
     * items map to actions, with different layouts for running and started.
     */
    private void handleSystemMenuInput() {
        if (saveRequested || exitRequested) {
            if (isKeyPressed(64)) {
                exitRequested = saveRequested = false;
            } else if (isKeyPressed(16 | 32 | 128)) {
                if (exitRequested) {
                    heroes = null;
                    GameCanvas.altHeroActive = false;
                    GameCanvas.heroSwapPending = false;
                    GameCanvas.heroSpriteType = 7;
                    GameCanvas.heroAnimState = -1;
                    exitRequested = false;
                    startScene((byte) 4, 7);
                    // The scene change comes before resetGame, so reset state is built after the
                    // new scene is queued.
                    resetGame();
                }
                if (saveRequested) {
                    saveGame();
                    showMessage("Lưu Trữ Thành Công");
                    saveRequested = false;

                    startScene((byte) 10, 2);
                }
            }
        } else if (isKeyPressed(260)) {

            if (--hoverIndex < 0) {
                hoverIndex = menuCount - 1;
            }
        } else if (isKeyPressed(2056)) {

            hoverIndex = (hoverIndex + 1) % menuCount;
        } else if (isKeyPressed(176)) {
            if (running) {
                if (started) {
                    switch (hoverIndex) {
                    case 0:
                        saveRequested = true;
                        break;
                    case 1:
                        startScene((byte) 7, 4);
                        break;
                    case 2:
                        startScene((byte) 6, 4);
                        break;
                    case 3:
                        exitRequested = true;
                        break;
                    }
                } else {
                    switch (hoverIndex) {
                    case 0:
                        saveRequested = true;
                        break;
                    case 1:
                        startScene((byte) 6, 4);
                        break;
                    case 2:
                        exitRequested = true;
                        break;
                    }

                }
            } else if (started) {
                switch (hoverIndex) {
                case 0:
                    saveRequested = true;
                    break;
                case 1:
                    startScene((byte) 7, 4);
                    break;
                case 2:
                    startScene((byte) 6, 4);
                    break;
                case 3:
                    exitRequested = true;
                    break;
                case 4:
                    startScene((byte) 30, 4);
                    break;
                }
            } else {
                switch (hoverIndex) {
                case 0:
                    saveRequested = true;
                    break;
                case 2:
                    startScene((byte) 6, 4);
                    break;
                case 3:
                    exitRequested = true;
                    break;
                case 4:
                    break;
                }
            }

        } else if (isKeyPressed(64)) {
            startScene((byte) 10, 2);
            return;
        }

    }

    /**
     * Increments the timer: orange for 30 frames, then the logo until it passes 59, then the
     * sound prompt.
     */
    private void drawSplash(Graphics g) {
        splashTimer++;
        if (splashTimer > 59) {
            startScene((byte) 2, 6);
            return;
        }
        fillScreen(g, 16748544);
        if (splashTimer < 30) {
            return;
        }

        if (splashTimer < 60) {
            fillScreen(g, 0xffffff);
            g.drawImage(getCachedImage(10), 88, 104, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }

        fillScreen(g, 0xffffff);
    }

    /**
     * Main loop: input, logic, then either a transition step or a paint. Painting is throttled to
     * framesPerSecond by sleeping off whatever is left of the 1000 / fps ms budget. At 20 fps a 30
     * ms frame sleeps 20 ms. frameStartTime is taken after update, so update time is not counted.
     * Setting quitRequested ends the loop, stops sound and exits the app.
     */
    public final void run() {
        while (!quitRequested) {
            try {
                updateKeyState();
                update();
                frameStartTime = System.currentTimeMillis();
                if (transitionActive) {
                    finishTransition();
                } else {
                    repaint();
                    serviceRepaints();
                    long currentTimeMillis;
                    if ((currentTimeMillis = (System.currentTimeMillis() - frameStartTime)) < 1000L
                            / framesPerSecond) {
                        try {
                            Thread.sleep(1000L / framesPerSecond - currentTimeMillis);
                        } catch (final Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            } catch (final Exception exception) {
                exception.printStackTrace();
            }
        }
        stopSound(currentSound, true);
        midlet.exitApp();
    }

    /**
     * Reveals the image in horizontal strips of effectSpanV rows, each growing by one row per
     * frame. When effectPosV reaches the span, the whole image is drawn and effectType is reset to
     * -1.
     */
    private static void drawImageWipe(Graphics g, Image img, int x, int y) {
        if (effectPosV < effectSpanV) {
            effectPosV++;
            int i = effectCount;
            while (--i >= 0) {
                drawImageClipped(g, img, x, y + i * effectSpanV, 0, i * effectSpanV, img.getWidth(), effectPosV);
            }
            return;
        }
        effectType = -1;
        g.drawImage(img, x, y, 0);
    }

    /**
     * Handles the multi-frame commands. Most follow one pattern: while commandFirstTick is true,
     * start the effect once and clear commandFirstTick, then on later frames advance only when the
     * effect's done flag is set. Nothing runs unless this canvas is on screen and no inTitle prompt,
     * message box or queued notice is active.
     */
    private static void runWaitingCommand(short[] cmd) {
        if (Display.getDisplay(midlet).getCurrent() == Main.gameEngine) {
            if (!inTitle && !isMessageShown && noticeQueue.isEmpty()) {
                switch (cmd[0]) {
                case 6: {
                    // Key codes are bit masks, so cmd[1] is a bit position. A value of 4 waits for
                    // mask 16.
                    if (isKeyPressed(1 << cmd[1])) {
                        advanceScript();
                    }
                    return;
                }

                case 18:
                    if (commandFirstTick) {
                        inputBlocked = true;
                        scriptActor = findActorById(cmd[1]);
                        // Actor types -1 and 7 resolve to the hero, so scriptCommands can address the
                        // player through any such id.
                        if (scriptActor.type == -1 || scriptActor.type == 7) {
                            scriptActor = hero;
                        }
                        // Flag 16 is cleared before the action starts and is polled below as the
                        // completion signal, so clearing it here keeps a stale value from ending
                        // the wait at once.
                        scriptActor.setFlag(16, false);
                        scriptActor.setAnimation(cmd[2], true);
                        commandFirstTick = false;
                        return;
                    }
                    if (scriptActor.hasFlag(16)) {
                        advanceScript();
                        inputBlocked = false;
                    }
                    return;

                case 15:
                    scriptActor = findActorById(cmd[1]);
                    if (scriptActor.type == -1 || scriptActor.type == 7) {
                        scriptActor = hero;
                    }
                    // The target is looked up every frame, but the move starts only once. On the
                    // next tick the script advances without waiting for the move to finish.
                    if (commandFirstTick) {
                        inputBlocked = true;
                        if (cmd[3] == 0) {
                            scriptActor.startMove(cmd[2], true, true);
                        } else {
                            scriptActor.startMove(cmd[2], true, false);
                        }
                        commandFirstTick = false;
                        return;
                    }
                    inputBlocked = false;
                    advanceScript();
                    return;

                case 13:
                    scriptActor = findActorById(cmd[1]);
                    if (scriptActor.type == -1 || scriptActor.type == 7) {
                        scriptActor = hero;
                    }
                    scriptActor.setFlag(8, cmd[2] != 0);
                    scriptActor.setFlag(16, cmd[3] == 0);
                    advanceScript();
                    return;

                case 20:
                    if (commandFirstTick) {
                        openSavePrompt();
                        commandFirstTick = false;
                        return;
                    }
                    // Waits until something else clears savePromptOpen after openSavePrompt sets it.
                    if (savePromptOpen) {
                        return;
                    }
                    advanceScript();
                    return;

                case 41:
                    if (commandFirstTick) {
                        if (cmd[2] == 0) {
                            int charId = cmd[1];
                            partySize = 2;
                            postMessage(readString(charId) + "Về Chỗ");
                        } else {
                            int charId = cmd[1];
                            partySize = 1;
                            postMessage(readString(charId) + "Bỏ Đội");
                        }
                        commandFirstTick = false;
                        advanceScript();
                    }

                    return;

                case 11:
                    if (commandFirstTick) {
                        startFade(1);
                        commandFirstTick = false;
                        return;
                    } else if (fadeLevel >= 8) {
                        changeStage(cmd[1], cmd[2], cmd[3], cmd[4]);
                    }
                    return;

                case 29:
                    advanceScript();
                    return;

                case 21:
                    // Switches scene and never advances, so this command stays current.
                    getGameCanvas().startScene((byte) 13, 6);
                    return;

                case 17:
                    if (commandFirstTick) {
                        movingSprite = findActorById(cmd[1]);
                        if (movingSprite.type == -1 || movingSprite.type == 7) {
                            movingSprite = hero;
                        }
                        moveTargetX = cmd[2];
                        moveTargetY = cmd[3];
                        movingSprite.direction = directionTo(moveTargetX, moveTargetY, movingSprite);
                        movingSprite.setAnimation(movingSprite.direction + 4, true);
                        moveFlag = true;
                        commandFirstTick = false;
                        return;
                    }
                    // Waits until the move logic clears moveFlag. The assignment after it only
                    // repeats the cleared state.
                    if (moveFlag) {
                        return;
                    }
                    moveFlag = false;
                    movingSprite = null;
                    advanceScript();
                    return;

                case 14:
                    if (commandFirstTick) {

                        Sprite sa;
                        if ((sa = findActorById(cmd[1])).type == -1 || sa.type == 7) {
                            sa = hero;
                        }
                        setFocus(sa, cmd[2] == 1);
                        commandFirstTick = false;
                        needsRedraw = true;
                        return;
                    }
                    if (cameraArrived) {
                        advanceScript();
                    }
                    return;

                case 25:
                    addMoney(cmd[1], true);
                    addExperience(cmd[2], true);
                    advanceScript();
                    return;

                case 38:
                    if (commandFirstTick) {
                        int flagId = cmd[1];
                        int op = cmd[2];
                        switch (cmd[3]) {
                        case 0:
                            // Operand mode cmd[3]: 0 uses the literal cmd[4], 1 uses the flag at index
                            // cmd[5]. The result is then shown as dialog text from cmd[6].
                            flagBits[flagId] = applyOperator(flagBits[flagId], op, cmd[4]);
                            break;
                        case 1:
                            flagBits[flagId] = applyOperator(flagBits[flagId], op, flagBits[cmd[5]]);
                            break;
                        }
                        showBanner = true;
                        dialogLines = wrapText(readString(cmd[6]), font, 166, '~');
                        commandFirstTick = false;
                        return;
                    }
                    if (!showBanner) {
                        advanceScript();
                    }
                    return;

                case 19:
                    if (commandFirstTick) {
                        switch (cmd[1]) {
                        case 1:
                            // Toggles altHeroActive only when the value changes. heroSwapPending is set only
                            // on a real change, and the wait below ends when it is cleared again.
                            if (!altHeroActive) {
                                altHeroActive = true;
                                heroSwapPending = true;
                                break;
                            }
                            break;
                        case 0:
                            if (altHeroActive) {
                                altHeroActive = false;
                                heroSwapPending = true;
                            }
                            break;
                        }

                        commandFirstTick = false;
                        return;
                    }

                    if (heroSwapPending) {
                        return;
                    }

                    advanceScript();
                    return;


                case 28:
                    advanceScript();
                    return;

                case 32:
                    if (commandFirstTick) {
                        getGameCanvas().openPage(cmd[1]);
                        commandFirstTick = false;
                        return;
                    }

                    if (shopClosed) {
                        advanceScript();
                    }

                    return;

                case 37:
                    if (commandFirstTick) {
                        if (cmd[1] == 0) {
                            dimActive = true;
                        } else {
                            dimActive = false;
                        }
                        dimMode = cmd[2];
                        // Mode 0 ramps dimAlpha up from 0 and finishes at 250 or above. Mode 1
                        // ramps down from 255 and finishes at 10 or below. Any other mode never
                        // advances.
                        if (dimMode == 0) {
                            dimAlpha = 0;
                        } else if (dimMode == 1) {
                            dimAlpha = 255;
                        }
                        commandFirstTick = false;
                        return;
                    }
                    if (dimMode == 0) {
                        if (dimAlpha >= 250) {
                            advanceScript();
                            dimActive = false;
                        }
                        return;
                    }
                    if (dimMode == 1) {
                        if (dimAlpha <= 10) {
                            advanceScript();
                            dimActive = false;
                        }
                        return;
                    }

                    return;

                case 35:
                    // Advances before setting up the panel, so the transition runs alongside the
                    // following commands instead of blocking the script.
                    advanceScript();

                    transitionPanel = createActor(cmd[1], 0, false);
                    transitionPanel.setAnimation(cmd[2], true);
                    panelMinTicks = cmd[3];

                    transitionPanel.posX = 88;
                    transitionPanel.posY = 104;
                    panelTicks = 0;

                    transitioning = true;
                    return;

                case 36:
                    advanceScript();
                    if (cmd[1] == 0) {
                        blockInput = true;
                    } else {
                        blockInput = false;
                    }
                    return;

                case 30: {
                    if (commandFirstTick) {
                        int rewardId = cmd[1];
                        int quant = cmd[2];
                        grantReward(0, rewardId, quant, true);
                        commandFirstTick = false;
                        return;
                    }
                    if (messageClosed) {
                        hideMessage();
                        advanceScript();
                    }
                    return;
                }

                case 31: {
                    if (commandFirstTick) {
                        int rewardId = cmd[1];
                        grantReward(1, rewardId, 1, true);
                        commandFirstTick = false;
                        return;
                    }
                    if (messageClosed) {
                        hideMessage();
                        advanceScript();
                    }
                    return;
                }

                case 5:
                    short textKind = (short) cmd[4];
                    if (commandFirstTick) {
                        switch (textKind) {
                        case 0:
                            loadDialog(readString(cmd[1]), readString(cmd[2]), cmd[3]);
                            break;
                        case 1:
                            showMessage(readString(cmd[2]));
                            break;
                        case 2:
                            showScrollText(readString(cmd[2]));
                            break;
                        }

                        // An actor id of -1 means no accompanying animation.
                        if (cmd[6] != -1) {
                            // Actors of type -1 or 7 fall back to the hero
                            scriptActor = findActorById(cmd[6]);
                            if (scriptActor.type == -1 || scriptActor.type == 7) {
                                scriptActor = hero;
                            }
                            scriptActor.setFlag(16, false);
                            scriptActor.setAnimation(cmd[5], true);
                        }

                        commandFirstTick = false;
                        return;
                    }

                    switch (textKind) {
                    case 0:
                        if (dialogClosing) {
                            resetDialog();
                            advanceScript();
                        }
                        break;

                    case 1:
                        if (messageClosed) {
                            hideMessage();
                            advanceScript();
                        }
                        break;
                    case 2:
                        if (isScrollDone) {
                            hideScrollText();
                            advanceScript();
                        }
                        break;
                    }
                    return;

                case 24: {
                    // Advancing first leaves commandIndex on the next command, so the script
                    // resumes there after the battle scene returns.
                    advanceScript();
                    practiceBattle = true;

                    targetX = hero.posX;
                    targetY = hero.posY;

                    // Records the hero and all sprite positions and the hero state so the field
                    // can be restored after battle.
                    savedSpriteX = new int[spriteCount];
                    savedSpriteY = new int[spriteCount];
                    for (int i = 0; i < spriteCount; i++) {
                        savedSpriteX[i] = sprites[i].posX;
                        savedSpriteY[i] = sprites[i].baseY;
                    }

                    heroAnimState = hero.getAnimState();

                    battleStage = cmd[1];
                    battleKind = cmd[2];
                    battleEnemyCount = cmd[3];

                    // battleEnemyIds reads cmd[4..3+count] and battleEnemyLevels reads cmd[7..6+count]. Both
                    // ranges fit the fixed layout only up to three enemies; a larger count
                    // overlaps the level slots and the later string ids.
                    battleEnemyIds = new int[cmd[3]];
                    battleEnemyLevels = new int[cmd[3]];

                    for (int i = 0; i < heroes.length; i++){
                        for (int j = 0; j < heroes[i].skillLevels.length; j++) {
                            // Before a practice battle, slot 1 of every skill of every hero is set
                            // to 1.
                            heroes[i].skillLevels[j][1] = 1;
                        }
                    }

                    for (int i = 0; i < cmd[3]; i++){
                        battleEnemyIds[i] = cmd[i + 4];
                    }

                    for (int i = 0; i < battleEnemyCount; i++){
                        battleEnemyLevels[i] = cmd[i + 7];
                    }

                    battleHintText = readString(cmd[12]);
                    // Only the result of the first read is kept; the others are discarded.
                    readString(cmd[10]);
                    readString(cmd[11]);
                    readString(cmd[13]);
                    readString(cmd[14]);

                    Main.gameEngine.startScene((byte) 28, 7);

                    return;
                }

                case 34: {
                    advanceScript();

                    Sprite sa;
                    if ((sa = findActorById(cmd[2])).type == -1 || sa.type == 7) {
                        sa = hero;
                    }

                    if (cmd[1] == 0) {
                        sa.customDrawn = true;
                        sa.effectTotal = cmd[3] + cmd[4];
                        try {
                            // If image creation throws, assetLoader may still be null, and the
                            // dereference below then fails.
                            background = Image.createImage(sa.width, sa.height);
                            activeGraphics = background.getGraphics();
                            assetLoader = new AssetLoader(background);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        sa.effectStep = cmd[4];
                        assetLoader.layer = cmd[5];
                        AssetLoader.setMode(cmd[6]);
                    } else {
                        if (background != null) {
                            background = null;
                        }
                        if (assetLoader != null) {
                            assetLoader = null;
                        }
                        if (activeGraphics != null) {
                            activeGraphics = null;
                        }

                        sa.customDrawn = false;
                    }
                    return;
                }

                case 23: {
                    advanceScript();

                    practiceBattle = false;

                    targetX = hero.posX;
                    targetY = hero.posY;

                    savedSpriteX = new int[spriteCount];
                    savedSpriteY = new int[spriteCount];
                    for (int i = 0; i < spriteCount; i++) {
                        savedSpriteX[i] = sprites[i].posX;
                        savedSpriteY[i] = sprites[i].baseY;
                    }

                    heroAnimState = hero.getAnimState();

                    battleStage = cmd[1];
                    battleKind = cmd[2];
                    battleEnemyCount = cmd[3];
                    
                    battleEnemyIds = new int[cmd[3]];
                    battleEnemyLevels = new int[cmd[3]];

                    for (int i = 0; i < cmd[3]; i++) {
                        battleEnemyIds[i] = cmd[i + 4];
                    }
                    for (int i = 0; i < battleEnemyCount; i++) {
                        battleEnemyLevels[i] = cmd[i + 7];
                    }

                    // A battle already in progress grants its rewards at once instead of opening
                    // the battle scene again.
                    if (inBattle) {
                        grantBattleRewards();
                        return;
                    }

                    // Battle flag 0 sets flag 16 on the hero's attached sprite before the scene
                    // starts.
                    if (battleKind == 0 && hero.attached != null) hero.attached.setFlag(16, true);

                    Main.gameEngine.startScene((byte) 28, 7);

                    return;
                }

                case 26:
                    advanceScript();
                    return;

                case 12:
                    if (!inBattle) {
                        int music = cmd[1];
                        // Music stops in both branches. Only with cmd[2] == 0 is track cmd[1] then
                        // played, with a loop count of -1. During battle the battle music is left
                        // alone.
                        if (cmd[2] == 0) {
                            pauseSound();
                            playSound(music, -1);
                        } else {
                            pauseSound();
                        }
                    }
                    advanceScript();
                    return;

                case 9:
                    if (setQuest(cmd[1])) {
                        advanceScript();
                    }
                    return;

                case 16: {

                    Sprite sprite;
                    if ((sprite = findActorById(cmd[1])).type == -1 || sprite.type == 7) {
                        sprite = hero;
                    }
                    if (commandFirstTick) {
                        // baseY follows the new y so later bobbing or restore logic starts from
                        // the placed position.
                        sprite.posX = cmd[2];
                        sprite.posY = cmd[3];
                        sprite.baseY = sprite.posY;
                        commandFirstTick = false;
                        return;
                    }
                    advanceScript();
                    return;
                }

                case 22:
                    if (commandFirstTick) {
                        showHintImage(cmd[1], cmd[2] == 0, readString(cmd[3]));
                        commandFirstTick = false;
                        return;
                    }

                    if (isHintDone) {
                        advanceScript();
                    }
                    return;

                case 10:
                    advanceScript();
                    return;

                case 27:
                    advanceScript();
                    return;

                case 7:
                    if (commandFirstTick) {
                        startFade(cmd[1]);
                        if (cmd[1] == 0) {
                            showTimedMessage(texts[currentStage]);
                        }
                        commandFirstTick = false;
                        return;
                    }
                    if (isFadeDone) {
                        advanceScript();
                    }
                    return;

                case 39:
                    // Starts the wipe once (startScreenWipe clears commandFirstTick) and does not advance here;
                    // drawScreenWipe advances the script when the bars are fully closed or fully open.
                    if (commandFirstTick) {
                        startScreenWipe(cmd[1]);
                    }
                    return;

                case 43:
                    if (commandFirstTick) {
                        toggleItemCard(cmd[1]);
                        commandFirstTick = false;
                        return;
                    }
                    advanceScript();
                    return;

                // Adds cmd[1] levels to hero 0 and advances in the same frame, with no wait.
                case 45:
                    addLevels(0, cmd[1]);
                    commandFirstTick = false;
                    advanceScript();
                    return;

                case 33:
                    advanceScript();
                    return;
                case 44:
                    if (commandFirstTick) {
                        showPopupAt(cmd[1], cmd[2]);
                        commandFirstTick = false;
                    }
                    return;
                case 40:
                case 42:
                    return;

                case 8: {
                    short type = (short) cmd[1];
                    if (commandFirstTick) {
                        switch (type) {
                        case 0:
                            startFlash(cmd[2]);
                            break;
                        case 2:
                            startBlink(cmd[2]);
                            break;
                        }

                        commandFirstTick = false;
                        return;
                    }
                    switch (type) {
                    case 0:
                        if (isFlashDone) {
                            stopFlash();
                            advanceScript();
                        }
                        break;
                    case 1:
                        advanceScript();
                        return;
                    case 2:
                        if (isBlinkDone) {
                            stopBlink();
                            advanceScript();
                        }
                        break;
                    }
                    // Type 0 waits on the flash and type 2 on the blink. Type 1 advances at once,
                    // and any other type never advances.
                    break;
                }
                }
                return;
            }
        } else {
            return;
        }
    }

    // Reads the script table from sceneData and returns the offset after it
    private static int loadScript(int address) {
        if (address == 0) {
            return address + 1;
        }

        scriptCount = readByteAt(sceneData, address++);
        scriptCommands = new short[scriptCount][][];
        scriptIds = new short[scriptCount];

        for (int i = 0; i < scriptCommands.length; i++) {
            scriptIds[i] = readShortAt(sceneData, address);
            address += 2;

            short commandCount = readShortAt(sceneData, address);
            address += 2;

            scriptCommands[i] = new short[commandCount][];

            for (int j = 0; j < commandCount; j++) {
                byte opcode = readByteAt(sceneData, address++);
                // A stored count of 3 allocates 4 slots: the opcode at index 0 and operands at
                // 1..3.
                int length = readByteAt(sceneData, address++) + 1; // +1 for opcode
                scriptCommands[i][j] = new short[length];
                scriptCommands[i][j][0] = opcode;
                for (int k = 1; k < length; k++) {
                    scriptCommands[i][j][k] = readShortAt(sceneData, address);
                    address += 2;
                }
            }
        }
        return address;
    }

    /**
     * commandFirstTick set to true makes the first command run its setup branch on its first tick.
     */
    public static void startScript(int scriptId, int ownerId) {
        scriptRunning = true;
        scriptIndex = scriptId;
        commandIndex = 0;
        commandFirstTick = true;
        scriptOwnerId = ownerId;
    }

    /**
     * -1 indexes mark no running script; updateScript checks scriptRunning before touching them.
     */
    private static void resetScript() {
        scriptRunning = false;
        commandIndex = -1;
        scriptIndex = -1;
        commandFirstTick = false;
        scriptOwnerId = -1;
    }

    public static void updateScript() {
        if (!scriptRunning) {
            return;
        }

        // Re-enters the current command every frame, which is how commands that wait on an effect
        // get polled.
        executeScriptCommand(scriptCommands[scriptIndex][commandIndex]);
    }

    /**
     * Executes one script command. Commands -1 to 4 are flow control that finish within the call;
     * all other opcodes go to runWaitingCommand, which may wait across frames.
     */
    private static void executeScriptCommand(short[] cmd) {
        switch (cmd[0]) {
        case -1:
            advanceScript();
            return;

        case 0:
            int flagId = cmd[1];
            int op = cmd[2];
            switch (cmd[3]) {
            case 0:
                flagBits[flagId] = applyOperator(flagBits[flagId], op, cmd[4]);
                break;
            case 1:
                flagBits[flagId] = applyOperator(flagBits[flagId], op, flagBits[cmd[5]]);
                break;
            }
            advanceScript();
            break;

        case 1:
            boolean ok = false;
            flagId = cmd[1];
            op = cmd[2];
            // The last operand of a conditional is the jump target. advanceScript increments
            // commandIndex afterwards, so execution resumes at the command just after jumpTarget.
            int jumpTarget = cmd[cmd.length - 1];
            switch (cmd[3]) {
            case 0:
                ok = compareByOp(flagBits[flagId], op, cmd[4]);
                break;
            case 1:
                ok = compareByOp(flagBits[flagId], op, flagBits[cmd[5]]);
                break;
            }
            if (ok) {
                advanceScript();
            } else {
                // Jumping sets the index one short of the target, since advanceScript adds one. A
                // jumpTarget of 5 continues at command 6.
                commandIndex = jumpTarget;
                advanceScript();
            }
            break;

        case 2:
            // Same off-by-one as the conditional: execution continues at cmd[1] + 1.
            commandIndex = cmd[1];
            advanceScript();
            break;

        case 3:
            advanceScript();
            return;

        case 4:
            // Does not advance the script; it stays on this command until something else moves
            // commandIndex.
            findActorById(scriptOwnerId).triggerEvent(cmd[1]);
            break;

        default:
            // Other commands
            runWaitingCommand(cmd);
            break;
        }
    }

    private static void advanceScript() {
        // Set before stepping so the next command sees its first tick and runs its one-time setup
        // branch.
        commandFirstTick = true;
        commandIndex++;
        // The last command of a script is never executed: reaching index length - 1 ends the
        // script instead, so every script must finish with a terminator entry. A three-command
        // script runs commands 0 and 1, then resets.
        if (commandIndex < scriptCommands[scriptIndex].length - 1) {
            executeScriptCommand(scriptCommands[scriptIndex][commandIndex]);
        } else {
            resetScript();
        }
    }

    // Compares lhs and rhs with the operator selected by opCode (<, <=, >, >=, ==, !=).
    private static boolean compareByOp(final int lhs, final int opCode, final int rhs) {
        switch (opCode) {
            case 0: {
                if (lhs < rhs) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (lhs <= rhs) {
                    return true;
                }
                return false;
            }
            case 2: {
                if (lhs > rhs) {
                    return true;
                }
                return false;
            }
            case 3: {
                if (lhs >= rhs) {
                    return true;
                }
                return false;
            }
            case 4: {
                if (lhs == rhs) {
                    return true;
                }
                return false;
            }
            case 5: {
                if (lhs != rhs) {
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

    // Applies the arithmetic or bitwise operation selected by opCode and fails if the result exceeds a short.
    private static short applyOperator(final int lhs, final int opCode, final int rhs) {
        int resultValue = lhs;
        switch (opCode) {
            case 0: {
                resultValue = rhs;
                break;
            }
            case 1: {
                resultValue = lhs + rhs;
                break;
            }
            case 2: {
                resultValue = lhs - rhs;
                break;
            }
            case 3: {
                resultValue = lhs * rhs;
                break;
            }
            case 4: {
                // Division and remainder by a zero rhs throw ArithmeticException before the range
                // check.
                resultValue = lhs / rhs;
                break;
            }
            case 5: {
                resultValue = lhs % rhs;
                break;
            }
            case 6: {
                resultValue = lhs + rhs;
                break;
            }
            case 7: {
                resultValue = Math.abs(rhs);
                break;
            }
            case 8: {
                resultValue = (lhs & rhs);
                break;
            }
            case 9: {
                resultValue = (lhs | rhs);
                break;
            }
            case 10: {
                resultValue = (lhs ^ rhs);
                break;
            }
            case 11: {
                resultValue = ~rhs;
                break;
            }
            case 12: {
                resultValue = (lhs << rhs);
                break;
            }
            case 13: {
                resultValue = (lhs >> rhs);
                break;
            }
            default: {
                break;
            }
        }
        // Only the upper bound is checked: 200 * 200 = 40000 throws, while results below -32768
        // reach the cast and wrap to 16 bits.
        if (resultValue > 32767) {
            throw new NumberFormatException("Số Liệu Tràn Ra");
        }
        return (short)resultValue;
    }

    /**
     * The first hide clears key state once; sound for the current index is stopped on every hide.
     */
    public final void hideNotify() {
        isHidden = true;
        if (!this.pauseShown) {
            this.pauseShown = true;
            resetKeyState();
        }
        stopSound(currentSound, false);
    }

    public final void showNotify() {
        isHidden = false;
    }

    /**
     * Flag bits used here: 0x1 shows the animated loading screen, 0x2 and 0x4 run scene hooks once
     * the screen is covered, 0x8 pauses sound now and 0x10 restarts it when the new scene takes
     * over.
     */
    public final void startScene(final byte pendingSceneId, final int transitionFlags) {
        // Key state is cleared first so a press that started the change is not read again by the
        // next scene.
        resetKeyState();
        this.sceneChangeFlags = transitionFlags;
        if ((transitionFlags & 0x8) != 0) {
            pauseSound();
        }
        splashTimer = 0;
        GameCanvas.nextSceneId = pendingSceneId;
        // The outgoing scene id is kept so finishTransition can hand it to releaseScene after
        // currentSceneId has moved on.
        this.previousSceneId = currentSceneId;
        this.hasLoadingScreen = ((transitionFlags & 0x1) != 0);
        startTransition();
    }

    /**
     * transitionProgress starts at 0 with step 1; the helper thread raises it every 30 ms until it reaches
     * exactly 255, which ends the thread.
     */
    private void startTransition() {
        this.transitionDone = false;
        this.transitionActive = true;
        this.transitionProgress = 0;
        this.transitionStep = 1;
        if (this.hasLoadingScreen) {
            // The sprite and help lines are only built when hasLoadingScreen is set; drawLoadingScreen
            // returns early in the other case, so it never touches them as null.
            this.transitionSprite = createActor(7, 0, false);
            this.transitionSprite.setAnimation(11, true);
            this.transitionLines = wrapText(GameData.helpTexts[randomInt(0, 0, GameData.helpTexts.length)], font, 166, '^');
            new Thread() {
                private final GameCanvas canvas = GameCanvas.this;

                public final void run() {
                    // The loop exits only on an exact 255, so every path below clamps to 255
                    // rather than overshooting.
                    while (this.canvas.transitionProgress != 255) {
                        this.canvas.transitionProgress += this.canvas.transitionStep;
                        if (this.canvas.transitionDone) {
                            if (this.canvas.hasLoadingScreen) {
                                // Once the scene work is done the step jumps from 1 to 10 (1 + 10
                                // = 11, clamped), so the remaining fade runs about ten times
                                // faster.
                                this.canvas.transitionStep += 10;
                                if (this.canvas.transitionStep > 10) {
                                    this.canvas.transitionStep = 10;
                                }
                            }
                            else {
                                // Without a loading screen there is nothing to fade, so transitionProgress is
                                // forced to 255 and the thread stops on its next check.
                                this.canvas.transitionProgress = 255;
                            }
                        }
                        if (this.canvas.transitionProgress > 255) {
                            this.canvas.transitionProgress = 255;
                        }
                        try {
                            this.canvas.repaint();
                            this.canvas.serviceRepaints();
                            Thread.sleep(30L);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    private void clearTransition() {
        this.transitionSprite = null;
    }

    /**
     * Runs every frame during a change: the first call does the scene hooks once, later calls wait
     * for the fade to reach 255 before switching.
     */
    private void finishTransition() {
        if (!this.transitionDone) {
            if ((this.sceneChangeFlags & 0x2) != 0) {
                releaseScene(this.previousSceneId);
            }
            if ((this.sceneChangeFlags & 0x4) != 0) {
                this.prepareScene(nextSceneId);
            }
            if (!this.hasLoadingScreen) {
                // Without a loading screen the check below does not wait, so this value is
                // overwritten by 255 in the same call.
                this.transitionProgress = 253;
            }
            this.transitionDone = true;
        }
        // With a loading screen this returns until the helper thread has raised transitionProgress to 255;
        // without one it falls through at once.
        if (!this.transitionDone || this.transitionProgress < 255) {
            if (this.hasLoadingScreen) {
                return;
            }
        }
        // The visible scene id changes only here, after the hooks ran, so drawing code sees the
        // old scene during the whole fade. It changes before the transition ends: the loading
        // screen's thread repaints, and a paint in between would run the old scene for a frame.
        currentSceneId = nextSceneId;
        this.transitionActive = false;
        resetKeyState();
        this.transitionProgress = 255;
        resetFade();
        clearTransition();
        if ((this.sceneChangeFlags & 0x10) != 0) {
            playSound(currentSound, currentLoopCount);
        }
    }

    private void drawLoadingScreen(final Graphics graphics) {
        if (!this.hasLoadingScreen) {
            return;
        }
        fillScreen(graphics, 0);
        this.transitionSprite.paint(graphics, this.transitionProgress, 158, false, false, false);
        this.transitionSprite.update();
        // The help lines start at y 40, one lineHeight apart.
        for (int i = 0; i < this.transitionLines.length; ++i) {
            graphics.setColor(16777215);
            graphics.drawString(this.transitionLines[i], 5, 40 + i * lineHeight, 0);
        }
    }

    private static void setPageText(final String messageBody, final boolean messageHasImage, final Image messageImage) {
        pageLines = wrapText(messageBody, font, 176, '^');
        pageTextHeight = pageLines.length * lineHeight;
        // Scenes 5 and 6 start the text lower, at 228 instead of 208.
        if (nextSceneId != 6 && nextSceneId != 5) {
            pageTextY = 208;
        }
        else {
            pageTextY = 228;
        }
        pageHoldTicks = 0;
        GameCanvas.pageImage = messageImage;
        GameCanvas.messageAutoClose = messageHasImage;
    }

    /**
     * Outside scenes 5 and 6 the text scrolls up 2 pixels per frame until its bottom passes y 208,
     * then holds; with an image it is cleared about 40 frames later.
     */
    private static void scrollPageText() {
        if (currentSceneId != 6 && currentSceneId != 5) {
            final int bottom = pageTextY + pageTextHeight;
            pageTextY -= 2;
            if (bottom < 208) {
                pageTextY += 2;
                if (messageAutoClose && pageHoldTicks++ > 40) {
                    clearPageText();
                }
            }
        }
        else if (isKeyHeld(260)) {
            // In scenes 5 and 6 key 260 scrolls back 8 pixels at a time, but only while the top is
            // above y 40.
            if (pageTextY < 40) {
                pageTextY += 8;
                return;
            }
        }
        else if (isKeyHeld(2056)) {
            pageTextY -= 8;
            final int bottom = pageTextY + pageTextHeight + 228;
            if (bottom < 228) {
                pageTextY = 228;
                return;
            }
        }
        else {
            final int bottom = pageTextY + pageTextHeight + 228;
            pageTextY -= 4;
            if (bottom < 228) {
                pageTextY = 228;
                return;
            }
        }
    }

    private static void clearPageText() {
        pageLines = null;
        removeCachedImage(pageImage);
        pageImage = null;
    }

    private static void drawPageText(final Graphics graphics) {
        for (int i = 0; i < pageLines.length; ++i) {
            graphics.setColor(16777215);
            graphics.drawString(pageLines[i], 88, pageTextY + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void loadDialog(final String dialogTitle, final String currentText, final int dialogIcon) {
        if (dialogIcon != 0) {
            // Icon ids are 1-based here; 0 means no icon and leaves dialogIconImage unchanged.
            dialogIconImage = getCachedImage(dialogIconIds[dialogIcon - 1]);
        }
        dialogSlide = 0;
        dialogAnim = randomInt(0, 1, 2);
        dialogReady = false;
        if (dialogIconImage != null) {
            effectType = 1;
            effectSpanV = 6;
            // The icon is split into 6-pixel rows for the wipe effect, e.g. a 48-pixel icon gives
            // 8 rows.
            effectCount = dialogIconImage.getHeight() / 6;
            effectPosV = 0;
            effectPos = 0;
            effectSpan = 0;
            effectSpeedV = 1;
        }
        dialogOpen = true;
        dialogClosing = false;
        GameCanvas.dialogTitle = dialogTitle;
        GameCanvas.dialogIcon = dialogIcon;
        // The title box is sized from the fixed char width plus 20 pixels padding, then the text
        // is centred inside it from x = 5.
        titleWidth = charWidth * dialogTitle.length() + 20;
        titleX = 5 + (titleWidth - font.stringWidth(dialogTitle)) / 2;
        // Four slots filled by parseMarkup; charBuffer holds two char rows that drawDialog indexes
        // in parallel.
        dialogParts = new String[4];
        charBuffer = new char[2][];
        chunkStart = 0;
        chunkEnd = 0;
        dialogComplete = false;
        // parseMarkup must run before nextTextChunk and the palette read, since both use
        // dialogParts.
        parseMarkup(currentText);
        nextTextChunk();
        if (!dialogParts[2].equals("")) {
            // Each palette entry takes 8 chars, and the substring skips the leading "0x":
            // "0xff0000" parses as hex ff0000.
            colorPalette = new int[dialogParts[2].length() / 8];
            for (int i = 0; i < colorPalette.length; ++i) {
                colorPalette[i] = Integer.parseInt(dialogParts[2].substring(2 + i * 8, (i + 1) * 8), 16);
            }
        }
        resetKeyState();
    }

    /**
     * Resource format: an int count followed by that many UTF strings. Any failure is printed and
     * leaves stringTable as it was or partly filled.
     */
    private static void loadStringTable(final String tablePath) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(tablePath.getClass().getResourceAsStream(tablePath));
            final int count = dataInputStream.readInt();
            stringTable = new String[count];
            for (int i = 0; i < count; ++i) {
                stringTable[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void resetDialog() {
        dialogOpen = false;
        dialogClosing = true;
        dialogTitle = null;
        dialogIconImage = null;
        if (dialogIcon != 0) {
            clearCachedImage(dialogIconIds[dialogIcon - 1]);
        }
        dialogParts = null;
        charBuffer = null;
        dialogColorCodes = null;
    }

    // Opaque colors are filled directly; translucent ones are blended through an ARGB buffer.
    private static void fillColorRect(final Graphics graphics, final int rectX, final int rectY, final int rectW, final int rectH, final int argbColor) {
        if (rectW <= 0 || rectH <= 0) {
            return;
        }
        if ((argbColor & 0xFF000000) == 0xFF000000) {
            graphics.setColor(argbColor);
            graphics.fillRect(rectX, rectY, rectW, rectH);
        }
        else {
            if ((argbColor & 0xFF000000) == 0) {
                return;
            }
            // One int per pixel; a 176 by 60 box allocates 10560 ints on every call.
            final int[] argbPixels = new int[rectW * rectH];
            argbPixels[0] = argbColor;
            int copyLength;
            // The filled prefix is doubled with each copy: 1, 2, 4, 8 entries and so on. For 30
            // entries the copies are 1, 2, 4, 8 and then 15, clamped so the last copy stops at the
            // argbPixels end.
            for (int i = 1; i < argbPixels.length; i += copyLength) {
                copyLength = i;
                if (i + copyLength > argbPixels.length) {
                    copyLength = argbPixels.length - i;
                }
                System.arraycopy(argbPixels, 0, argbPixels, i, copyLength);
            }
            // The last argument asks drawRGB to blend with the alpha byte of each pixel instead of
            // overwriting.
            graphics.drawRGB(argbPixels, 0, rectW, rectX, rectY, rectW, rectH, true);
        }
    }

    private static void drawDialog(final Graphics graphics, final boolean slideIn) {
        if (dialogOpen) {
            if (slideIn) {
                // Mode 0 widens the box from the left by 40 pixels per frame; mode 1 raises it
                // from y 208 by 10 pixels per frame. The text starts only when dialogReady is set.
                if (dialogAnim == 0) {
                    fillColorRect(graphics, 0, dialogTop, dialogSlide, dialogHeight, 1342987002);
                    if (dialogSlide < 176) {
                        dialogSlide += 40;
                    }
                    else if (dialogSlide >= 176) {
                        dialogReady = true;
                    }
                }
                else if (dialogAnim == 1) {
                    fillColorRect(graphics, 0, 208 - dialogSlide, 176, dialogSlide, 1342987002);
                    if (dialogSlide < dialogHeight) {
                        dialogSlide += 10;
                    }
                    else if (dialogSlide >= dialogHeight) {
                        dialogReady = true;
                    }
                }
                if (dialogReady) {
                    if (dialogIcon != 0) {
                        drawImageWipe(graphics, dialogIconImage, 176 - dialogIconImage.getWidth(), dialogTop - dialogIconImage.getHeight() + 5);
                    }
                    // Only the first revealedChars chars are drawn, so text appears one char at a
                    // time; a '&' marks a colored char taken from row 1 with its palette index
                    // from dialogColorCodes.
                    for (int i = 0; i < revealedChars; ++i) {
                        if (charBuffer[0][i] == '&') {
                            // Char i sits in column i % CHARS_PER_LINE and row i / CHARS_PER_LINE of the
                            // text box.
                            drawColoredChar(graphics, charBuffer[1][i], 10 + i % CHARS_PER_LINE * charWidth, textTop + i / CHARS_PER_LINE * lineHeight + 2, colorPalette[Integer.parseInt(dialogColorCodes.substring(i, i + 1))]);
                        }
                        else {
                            drawColoredChar(graphics, charBuffer[0][i], 10 + i % CHARS_PER_LINE * charWidth, textTop + i / CHARS_PER_LINE * lineHeight + 2, 16777215);
                        }
                    }
                    // One more char is revealed after charDelay + 1 frames without a reveal, until
                    // the whole chunk is shown.
                    if (charTick++ > charDelay && revealedChars < charBuffer[0].length) {
                        ++revealedChars;
                        charTick = 0;
                        return;
                    }
                }
            }
            else {
                if (dialogIcon != 0) {
                    drawImageWipe(graphics, dialogIconImage, 176 - dialogIconImage.getWidth(), dialogTop - dialogIconImage.getHeight() + 5);
                }
                drawBevelBox(graphics, 0, dialogTop, 176, dialogHeight, 10);
                // Dialogs with this title literal are drawn without the title box.
                if (!dialogTitle.equals("Nhắc Nhở")) {
                    drawBevelBox(graphics, 5, titleY + 3, titleWidth, BOX_HEIGHT, 3);
                    drawOutlinedString(graphics, dialogTitle, titleX, titleTextY + 2);
                }
                for (int j = 0; j < revealedChars; ++j) {
                    if (charBuffer[0][j] == '&') {
                        drawColoredChar(graphics, charBuffer[1][j], 10 + j % CHARS_PER_LINE * charWidth, textTop + j / CHARS_PER_LINE * lineHeight + 2, colorPalette[Integer.parseInt(dialogColorCodes.substring(j, j + 1))]);
                    }
                    else {
                        drawColoredChar(graphics, charBuffer[0][j], 10 + j % CHARS_PER_LINE * charWidth, textTop + j / CHARS_PER_LINE * lineHeight + 2, 16777215);
                    }
                }
                if (charTick++ > charDelay && revealedChars < charBuffer[0].length) {
                    ++revealedChars;
                    charTick = 0;
                }
            }
        }
    }

    private void paintFrame(final Graphics graphics) {
        drawScreen(graphics);
    }

    // Reveals the screen step by step through clip regions; effectType -1 draws it whole.
    private void paintWithReveal(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        switch (effectType) {
            case -1:
                drawScreen(graphics);
                return;
            case 0:
                if (effectPos < effectSpan) {
                    // The position grows by a rising speed, so the reveal speeds up: with speed 1
                    // the position runs 1, 3, 6, 10 and so on.
                    effectPos += effectSpeed++;
                    int column = effectCount;
                    while (--column >= 0) {
                        graphics.setClip(column * effectSpan, 0, effectPos, 208);
                        paintFrame(graphics);
                        graphics.setClip(0, 0, 176, 208);
                    }
                    break;
                }
                effectType = -1;
                return;
            case 1:
                // While a dialog is open the row wipe is held and the frame is drawn whole.
                if (!dialogOpen) {
                    if (effectPosV < effectSpanV) {
                        effectPosV += effectSpeedV++;
                        int row = effectCount;
                        while (--row >= 0) {
                            graphics.setClip(0, row * effectSpanV, 176, effectPosV);
                            paintFrame(graphics);
                            graphics.setClip(0, 0, 176, 208);
                        }
                        break;
                    }
                    effectType = -1;
                    return;
                }
                paintFrame(graphics);
                return;
            case 2:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    int row = effectCount;
                    while (--row >= 0) {
                        int column = effectCount;
                        while (--column >= 0) {
                            graphics.setClip(column * effectSpan, row * effectSpanV, effectPos, effectPosV);
                            paintFrame(graphics);
                            graphics.setClip(0, 0, 176, 208);
                        }
                    }
                    break;
                }
                effectType = -1;
                return;
            case 3:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    // Clips a rectangle centred on (88, 104) that grows by twice the position each
                    // way.
                    graphics.setClip(88 - effectPos, 104 - effectPosV, effectPos << 1, effectPosV << 1);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 4:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    graphics.setClip(0, 0, 176, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setClip(0, 208 - effectPosV, 176, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    // Shift binds looser than subtraction, so the height is (104 - effectPosV) *
                    // 2, the band left between the top and bottom bars.
                    graphics.setClip(0, effectPosV, effectPos, 104 - effectPosV << 1);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setClip(176 - effectPos, effectPosV, effectPos, 104 - effectPosV << 1);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 5:
                if (effectPos < effectSpan) {
                    effectPos += effectSpeed++;
                    graphics.setClip(0, 0, effectPos, 208);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 6:
                if (effectPos < effectSpan) {
                    effectPos += effectSpeed++;
                    graphics.setClip(176 - effectPos, 0, effectPos, 208);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 7:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    graphics.setClip(0, 0, 176, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 8:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    graphics.setClip(0, 208 - effectPosV, 176, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 9:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    graphics.setClip(0, 0, 176, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setClip(0, 208 - effectPosV, 176, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 10:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    graphics.setClip(0, effectSpanV - effectPosV, 176, effectPosV << 1);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 11:
                if (effectPos < effectSpan) {
                    effectPos += effectSpeed++;
                    graphics.setClip(0, 0, effectPos, 208);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setClip(176 - effectPos, 0, effectPos, 208);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 12:
                if (effectPos < effectSpan) {
                    effectPos += effectSpeed++;
                    graphics.setClip(effectSpan - effectPos, 0, effectPos << 1, 208);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 13:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    graphics.setClip(0, effectSpanV - effectPosV, 176, effectPosV << 1);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setClip(effectSpan - effectPos, 0, effectPos << 1, effectSpanV - effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setClip(effectSpan - effectPos, effectSpanV + effectPosV, effectPos << 1, effectSpanV - effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 14:
                if (effectPos < effectSpan) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    final int width = effectPos;
                    final int height = effectPosV;
                    graphics.setClip(0, 0, width, height);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setClip(0, 208 - effectPosV, width, height);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setClip(176 - effectPos, 0, width, height);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 176);
                    graphics.setClip(176 - effectPos, 208 - effectPosV, width, height);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 15:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    graphics.setClip(0, 208 - effectPosV, effectPos, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 16:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    graphics.setClip(effectSpan - effectPos, effectSpanV - effectPosV, effectPos, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 17:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    graphics.setClip(0, 0, effectPos, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 18:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    effectPos += effectSpeed++;
                    graphics.setClip(176 - effectPos, 0, effectPos, effectPosV);
                    paintFrame(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                effectType = -1;
                return;
            case 19:
                if (effectPos < effectSpan) {
                    effectPos += effectSpeed++;
                    int stripe = stripeCount;
                    while (--stripe >= 0) {
                        if ((stripe & 0x1) == 0) {
                            graphics.setClip(0, stripe * effectSpanV, effectPos, effectSpanV);
                        }
                        else {
                            graphics.setClip(176 - effectPos, stripe * effectSpanV, effectPos, effectSpanV);
                        }
                        paintFrame(graphics);
                        graphics.setClip(0, 0, 176, 208);
                    }
                    break;
                }
                effectType = -1;
                return;
            case 20:
                if (effectPosV < effectSpanV) {
                    effectPosV += effectSpeedV++;
                    int column = columnCount;
                    while (--column >= 0) {
                        if ((column & 0x1) == 0) {
                            graphics.setClip(column * effectSpan, 0, effectSpan, effectPosV);
                        }
                        else {
                            graphics.setClip(column * effectSpan, effectSpanV - effectPosV, effectSpan, effectPosV);
                        }
                        paintFrame(graphics);
                        graphics.setClip(0, 0, 176, 208);
                    }
                    break;
                }
                effectType = -1;
                break;
            default:
                return;
        }
    }

    /**
     * The first press completes a chunk still being typed; the next press either loads the next
     * chunk or, after the last chunk, closes the dialog.
     */
    private static void handleDialogKeys() {
        if (isKeyPressed(144)) {
            if (effectType != -1) {
                effectType = -1;
            }
            if (revealedChars < charBuffer[0].length) {
                revealedChars = charBuffer[0].length;
            }
            else if (dialogComplete) {
                dialogClosing = true;
                // Scene 28 always closes the dialog and drops the battle hint text, even when
                // scriptRunning is set.
                if (currentSceneId == 28) {
                    resetDialog();
                    battleHintText = null;
                }
                if (!scriptRunning) {
                    resetDialog();
                }
            }
            else {
                nextTextChunk();
            }
            resetKeyState();
        }
    }

    // Splits text with '@'-delimited colored segments into plain text, colored chars, color codes and segment indexes.
    private static void parseMarkup(final String markupText) {
        final StringBuffer source = new StringBuffer(markupText);
        final StringBuffer plainText = new StringBuffer();
        final StringBuffer coloredText = new StringBuffer();
        final StringBuffer paletteHex = new StringBuffer();
        final StringBuffer charColorCodes = new StringBuffer();
        int segmentIndex = 0;
        boolean hasColor = false;
        int colorCodeStarted = 0;
        for (int i = 0; i < source.length(); ++i) {
            final char markupChar = source.charAt(i);
            if (!hasColor) {
                // The first '@' opens a colored segment and the next one closes it; the '@' chars
                // themselves are never copied.
                if (markupChar == '@') {
                    hasColor = true;
                    continue;
                }
            }
            else if (markupChar == '@') {
                hasColor = false;
                colorCodeStarted = 0;
                // segmentIndex counts closed segments and is both the index of the next segment's color and
                // the code written to dialogParts[3].
                ++segmentIndex;
                continue;
            }
            if (!hasColor) {
                plainText.append(markupChar);
                charColorCodes.append(markupChar);
                coloredText.append('我');
            }
            else {
                // A segment starting with '0' is read as its own color: its first 8 chars form a
                // code such as "0xff0000", and chars after those become colored text.
                if (markupChar == '0') {
                    colorCodeStarted = 1;
                }
                if (colorCodeStarted != 0) {
                    // While the color for segment segmentIndex is incomplete, paletteHex holds fewer than 8 * (segmentIndex +
                    // 1) chars, so chars keep going into the code.
                    if (paletteHex.length() / 8 == segmentIndex) {
                        paletteHex.append(markupChar);
                    }
                    else {
                        charColorCodes.append(segmentIndex);
                        plainText.append('&');
                        coloredText.append(markupChar);
                    }
                }
                else {
                    // A segment that does not start with '0' gets the default code "0xff0000", and
                    // its first char is already text.
                    paletteHex.append("0xff0000");
                    charColorCodes.append(segmentIndex);
                    plainText.append('&');
                    coloredText.append(markupChar);
                    colorCodeStarted = 1;
                }
            }
        }
        dialogParts[0] = plainText.toString();
        dialogParts[1] = coloredText.toString();
        dialogParts[2] = paletteHex.toString();
        dialogParts[3] = charColorCodes.toString();
    }

    private static void nextTextChunk() {
        revealedChars = 0;
        // The chunk buffer is allocated only to measure the step size: CHARS_PER_LINE * 2
        // characters per chunk.
        charBuffer[0] = new char[CHARS_PER_LINE * 2];
        chunkStart = chunkEnd;
        chunkEnd += charBuffer[0].length;
        // Clamping to the source length marks the last chunk; sources 0, 1 and 3 are all cut over
        // the same range, so they must be at least as long as source 0.
        if (chunkEnd >= dialogParts[0].length()) {
            chunkEnd = dialogParts[0].length();
            dialogComplete = true;
        }
        // This replaces the sized buffer, so the chunk length is chunkEnd - chunkStart, which is
        // shorter than the step on the final chunk.
        charBuffer[0] = dialogParts[0].substring(chunkStart, chunkEnd).toCharArray();
        charBuffer[1] = dialogParts[1].substring(chunkStart, chunkEnd).toCharArray();
        dialogColorCodes = dialogParts[3].substring(chunkStart, chunkEnd);
    }

    private static void drawColoredChar(final Graphics graphics, final char ch, final int x, final int y, final int color) {
        graphics.setColor(color);
        graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws black text with a one-pixel white outline.
    public static void drawOutlinedString(final Graphics graphics, final String text, final int x, final int y) {
        // The text is drawn four times in white, offset by one pixel in each direction, and then
        // once in black on top; the order matters because the last pass must cover the centre.
        graphics.setColor(16777215);
        graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawCaption(final Graphics graphics) {
        drawOutlinedString(graphics, captionText, captionX, captionY);
    }

    private static void showNotice(final String noticeText) {
        isNoticeShown = true;
        noticeLines = wrapText(noticeText, font, 166, '~');
        resetKeyState();
    }

    private static void hideNotice() {
        isNoticeShown = false;
        noticeLines = null;
        noticeQueue.removeAt(0);
    }

    private static void drawNotice(final Graphics graphics) {
        // The box holds one extra line for the confirm prompt and 5 pixels of padding above and
        // below, and it is centred on y = 104, half of the 208-pixel screen.
        final int boxHeight = lineHeight * (noticeLines.length + 1) + 10;
        final int boxY = 104 - boxHeight / 2;
        drawBevelBox(graphics, 0, boxY, 176, boxHeight, 3);
        for (int i = 0; i < noticeLines.length; ++i) {
            // The shift binds looser than the subtraction, so this is (176 - width) / 2, which
            // centres the line.
            final int lineX = 176 - font.stringWidth(noticeLines[i]) >> 1;
            drawOutlinedString(graphics, noticeLines[i], lineX, boxY + 5 + i * lineHeight);
        }
        drawOutlinedString(graphics, "\u1ea4n X\u00e1c Nh\u1eadn \u0110\u1ec3 Ti\u1ebfp T\u1ee5c",
                176 - font.stringWidth("\u1ea4n X\u00e1c Nh\u1eadn \u0110\u1ec3 Ti\u1ebfp T\u1ee5c") >> 1,
                boxY + 5 + noticeLines.length * lineHeight);
    }

    private static void updateNotice() {
        // Key mask 144 is the confirm input used by every dialog here; the key state is cleared
        // after closing so that the same press is not seen again.
        if (isKeyPressed(144)) {
            hideNotice();
            resetKeyState();
        }
    }

    public static void showMessage(final String text) {
        isMessageShown = true;
        messageBoxText = text;
        messageClosed = false;
        messageTimer = 0;
        // Centred horizontally; text wider than 176 pixels gives a negative x and is cut off at
        // both sides.
        messageX = (176 - font.stringWidth(text)) / 2;
        resetKeyState();
    }

    private static void hideMessage() {
        isMessageShown = false;
        messageBoxText = null;
        messageClosed = true;
        showsConsumableReward = false;
        showsEquipmentReward = false;
        messageTimer = 0;
    }

    private static void drawMessageBox(final Graphics graphics) {
        drawBevelBox(graphics, 0, GameCanvas.MESSAGE_BOX_Y, 176, GameCanvas.MESSAGE_BOX_HEIGHT, 3);
        // When a reward is shown the text is skipped: glyph run 55 ends at x 88 and the reward's
        // name starts there.
        if (!showsEquipmentReward && !showsConsumableReward) {
            drawOutlinedString(graphics, messageBoxText, messageX, GameCanvas.MESSAGE_TEXT_Y);
        }
        if (showsEquipmentReward) {
            SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[55], 88, GameCanvas.MESSAGE_TEXT_Y + 2, Graphics.TOP | Graphics.RIGHT);
            SpriteRenderer.drawSprites(graphics, 0, GameData2.equipmentNames[rewardIndex], 88, GameCanvas.MESSAGE_TEXT_Y + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (showsConsumableReward) {
            SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[55], 88, GameCanvas.MESSAGE_TEXT_Y + 2, Graphics.TOP | Graphics.RIGHT);
            SpriteRenderer.drawSprites(graphics, 0, GameData2.consumableNames[rewardIndex], 88, GameCanvas.MESSAGE_TEXT_Y + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void updateMessage() {
        if (isKeyPressed(144)) {
            resetKeyState();
            hideMessage();
            return;
        }
        // The post-increment compares before counting, so the message closes on the 32nd update
        // without a key press.
        if (messageTimer++ > 30) {
            hideMessage();
        }
    }

    private static void showTimedMessage(final String timedMessageText) {
        isTimedMessageShown = true;
        GameCanvas.timedMessageText = timedMessageText;
        timedMessageTimer = 0;
        timedMessageX = (176 - font.stringWidth(timedMessageText)) / 2;
        resetKeyState();
    }

    private static void hideTimedMessage() {
        isTimedMessageShown = false;
        GameCanvas.timedMessageText = null;
        showsEquipmentReward = false;
        showsConsumableReward = false;
        timedMessageTimer = 0;
    }

    private static void drawTimedMessage(final Graphics graphics) {
        // The box hugs the text with 10 pixels on each side and sits at the top of the screen.
        drawBevelBox(graphics, timedMessageX - 10, 0, GameCanvas.font.stringWidth(GameCanvas.timedMessageText) + 20, GameCanvas.BOX_HEIGHT, 3);
        if (!showsEquipmentReward && !showsConsumableReward) {
            drawOutlinedString(graphics, GameCanvas.timedMessageText, timedMessageX, 5);
        }
        if (showsEquipmentReward) {
            // The reward label and name are placed at the message-box text position, not inside this top box.
            SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[55], 88, GameCanvas.MESSAGE_TEXT_Y + 2, Graphics.TOP | Graphics.RIGHT);
            SpriteRenderer.drawSprites(graphics, 0, GameData2.equipmentNames[rewardIndex], 88, GameCanvas.MESSAGE_TEXT_Y + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (showsConsumableReward) {
            SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[55], 88, GameCanvas.MESSAGE_TEXT_Y + 2, Graphics.TOP | Graphics.RIGHT);
            SpriteRenderer.drawSprites(graphics, 0, GameData2.consumableNames[rewardIndex], 88, GameCanvas.MESSAGE_TEXT_Y + 2, Graphics.TOP | Graphics.LEFT);
        }
        // Drawing advances the timer, so the message lasts about 47 drawn frames no matter how
        // often update runs.
        if (timedMessageTimer++ > 45) {
            hideTimedMessage();
        }
    }

    private static void showScrollText(final String scrollText) {
        GameCanvas.scrollLines = wrapText(scrollText, GameCanvas.font, 150, '^');
        // Each line takes lineHeight + 2 pixels; the block is centred on the 208-pixel screen and
        // then lifted by 25 pixels.
        GameCanvas.scrollY = (208 - GameCanvas.scrollLines.length * (GameCanvas.lineHeight + 2) >> 1) - 25;
        GameCanvas.scrollHeight = GameCanvas.scrollLines.length * (GameCanvas.lineHeight + 2);
        scrollLineCount = GameCanvas.scrollLines.length;
        scrollVisibleHeight = 0;
        isScrollShown = true;
        isScrollDone = false;
        resetKeyState();
    }

    private static void hideScrollText() {
        isScrollShown = false;
        isScrollDone = true;
        scrollVisibleHeight = 0;
        GameCanvas.scrollLines = null;
        GameCanvas.scrollY = 0;
    }

    private static void drawScrollText(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16777215);
        // The clip shows only the first scrollVisibleHeight pixels of the block, so raising that
        // height one pixel per update reveals the text line by line.
        graphics.setClip(0, GameCanvas.scrollY, 176, GameCanvas.scrollVisibleHeight);
        for (int i = 0; i < GameCanvas.scrollLineCount; ++i) {
            graphics.drawString(GameCanvas.scrollLines[i], 12, GameCanvas.scrollY + (GameCanvas.lineHeight + 2) * i, 0);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    private static void updateScrollText() {
        if (isKeyPressed(144)) {
            // The first confirm shows all of the text at once; only a second confirm marks the
            // scroll as done.
            if (GameCanvas.scrollVisibleHeight < GameCanvas.scrollHeight) {
                GameCanvas.scrollVisibleHeight = GameCanvas.scrollHeight;
            }
            else {
                isScrollDone = true;
            }
            resetKeyState();
            return;
        }
        if (GameCanvas.scrollVisibleHeight < GameCanvas.scrollHeight) {
            ++GameCanvas.scrollVisibleHeight;
        }
    }

    private static void showHintImage(final int hintImageId, final boolean withText, final String hintText) {
        isHintShown = true;
        isHintDone = false;
        GameCanvas.hintTimer = 0;
        // hintImageId == -1 means text only; in that case hintImage keeps whatever value it had before.
        if (hintImageId != -1) {
            GameCanvas.hintImage = null;
            try {
                GameCanvas.hintImage = Image.createImage("/hint" + hintImageId + ".png");
            }
            catch (IOException ex) {}
            if (GameCanvas.hintImage != null) {
                GameCanvas.hintImageX = 176 - GameCanvas.hintImage.getWidth() >> 1;
                GameCanvas.hintImageY = 208 - GameCanvas.hintImage.getHeight() >> 1;
            }
        }
        hintHasText = withText;
        if (hintHasText) {
            GameCanvas.hintLines = wrapText(hintText, GameCanvas.font, 150, '^');
            if (GameCanvas.hintImage != null) {
                // The wrapped text starts 5 pixels under the image, or is centred vertically when
                // there is no image.
                GameCanvas.hintTextY = GameCanvas.hintImageY + GameCanvas.hintImage.getHeight() + 5;
            }
            else {
                GameCanvas.hintTextY = 208 - GameCanvas.hintLines.length * (GameCanvas.lineHeight + 2) >> 1;
            }
        }
    }

    private static void hideHint() {
        // A fade that finished on black is reset so that the next screen is not hidden behind it.
        if (fadeLevel >= 10) {
            fadeLevel = 0;
        }
        GameCanvas.hintImage = null;
        GameCanvas.hintTextY = (GameCanvas.hintImageX = (GameCanvas.hintImageY = 0));
        GameCanvas.hintLines = null;
        isHintDone = true;
        isHintShown = false;
        // Scene 14 ends the game session: the party is dropped and scene 4 starts once the hint
        // closes.
        if (currentSceneId == 14) {
            GameCanvas.heroes = null;
            altHeroActive = false;
            heroSwapPending = false;
            getGameCanvas().startScene((byte)4, 6);
        }
    }

    private static void drawHint(final Graphics graphics) {
        fillScreen(graphics, 0);
        if (GameCanvas.hintImage != null) {
            graphics.drawImage(GameCanvas.hintImage, GameCanvas.hintImageX, GameCanvas.hintImageY, Graphics.TOP | Graphics.LEFT);
        }
        if (hintHasText) {
            graphics.setColor(16777215);
            for (int i = 0; i < GameCanvas.hintLines.length; ++i) {
                graphics.drawString(GameCanvas.hintLines[i], 10, GameCanvas.hintTextY + (GameCanvas.lineHeight + 2) * i, Graphics.TOP | Graphics.LEFT);
            }
        }
        ++GameCanvas.hintTimer;
        // The hint closes on its own after 60 drawn frames; a key press can close it early, but
        // only after 20 frames.
        if (GameCanvas.hintTimer > 60) {
            hideHint();
        }
    }

    private static void updateHint() {
        if (GameCanvas.hintTimer > 20 && isKeyPressed(144)) {
            hideHint();
        }
    }

    private static void resetFade() {
        fadeMode = -1;
        fadeLevel = 0;
        isFading = true;
        isFadeDone = false;
    }

    // Odd modes fade to black, even modes fade back in.
    private static void startFade(final int fadeMode) {
        if (fadeMode == 0) {
            fadeFinishedFlag = false;
        }
        GameCanvas.fadeMode = fadeMode;
        fadeLevel = 10;
        // The fade level counts 0 to 10; fading out starts at 0 and climbs, fading in starts at 10
        // and falls.
        if (fadeMode % 2 == 1) {
            fadeLevel = 0;
        }
        isFading = true;
        isFadeDone = false;
    }

    private static void updateFade() {
        if (isFading) {
            if (GameCanvas.fadeMode % 2 == 1) {
                ++fadeLevel;
                if (fadeLevel >= 10) {
                    isFadeDone = true;
                    isFading = false;
                    fadeLevel = 10;
                    // This flag is cleared only when startFade(0) is called, so it records that a
                    // fade to black has finished since then.
                    fadeFinishedFlag = true;
                }
            }
            else {
                --fadeLevel;
                if (fadeLevel < 0) {
                    isFadeDone = true;
                    isFading = false;
                    fadeLevel = 0;
                }
            }
        }
    }

    // Fills a 13x11 grid of growing black tiles in 16.16 fixed point; tiles further down and right grow faster.
    private static void drawFadeTiles(final Graphics graphics) {
        if (GameCanvas.fadeMode == -1) {
            return;
        }
        graphics.setColor(0);
        // The fade level becomes a 16.16 fraction; for example, level 5 gives 32768, which is one
        // half.
        final int fadeFraction = Math.min(GameCanvas.fadeLevel * 65536 / 10, 65536);
        if (!isFadeDone) {
            for (int i = 0; i < 11; ++i) {
                for (int j = 0; j < 13; ++j) {
                    // The column and row edges come from integer division, so the tiles tile the
                    // full 176 x 208 screen with no gaps even though the sizes differ by a pixel.
                    final int tileLeft = j * 176 / 13;
                    final int tileTop = i * 208 / 11;
                    final int tileWidth = (j + 1) * 176 / 13 - tileLeft;
                    final int tileHeight = (i + 1) * 208 / 11 - tileTop;
                    // The growth bonus is 2 * fadeFraction * i * j / 64; for the bottom-right tile, i = 10
                    // and j = 12, so it is 3.75 fadeFraction, and that tile fills completely once fadeFraction reaches
                    // about a fifth of the range.
                    final int min = Math.min(fadeFraction + 2 * fadeFraction * (i * j) / 64, 65536);
                    graphics.fillRect(tileLeft + 0, tileTop + 0, tileWidth * min / 65536, tileHeight * min / 65536);
                }
            }
        }
        else if (GameCanvas.fadeMode % 2 == 1) {
            graphics.fillRect(0, 0, 176, 208);
        }
    }

    private static void startScreenWipe(final int wipeKind) {
        switch (wipeKind) {
            case 0: {
                letterboxActive = true;
                isWipeClosing = true;
                wipeHeight = 0;
                break;
            }
            case 1: {
                isWipeOpening = true;
                break;
            }
        }
        // Both wipe kinds clear commandFirstTick, so op 39 starts the wipe only once.
        commandFirstTick = false;
    }

    // Letterbox bars that slide in to 36 pixels and back out.
    private static void drawScreenWipe(final Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(0);
        if (isWipeClosing) {
            graphics.fillRect(0, 0, 176, GameCanvas.wipeHeight);
            graphics.fillRect(0, 208 - GameCanvas.wipeHeight, 176, GameCanvas.wipeHeight);
            // The bars grow by 3 pixels per frame, and the test is for exact equality, so the
            // 36-pixel stop depends on starting from a multiple of 3; 12 frames takes the height
            // from 0 to 36.
            GameCanvas.wipeHeight += 3;
            if (GameCanvas.wipeHeight == 36) {
                isWipeClosing = false;
                // The script moves on only once the bars are fully closed or fully open.
                advanceScript();
            }
        }
        else if (isWipeOpening) {
            graphics.fillRect(0, 0, 176, GameCanvas.wipeHeight);
            graphics.fillRect(0, 208 - GameCanvas.wipeHeight, 176, GameCanvas.wipeHeight);
            GameCanvas.wipeHeight -= 3;
            if (GameCanvas.wipeHeight == 0) {
                isWipeOpening = false;
                letterboxActive = false;
                advanceScript();
            }
        }
        else {
            graphics.fillRect(0, 0, 176, GameCanvas.wipeHeight);
            // Between the two wipes the bottom bar is held at its full 36 pixels.
            graphics.fillRect(0, 172, 176, 36);
        }
    }

    private static void toggleItemCard(final int itemId) {
        // Each call toggles the flag, and the value is stored only on the call that turns it on.
        if (!itemCardShown) {
            itemCardShown = true;
            GameCanvas.itemCardId = itemId;
        }
        else {
            itemCardShown = false;
        }
    }

    private static void showPopupAt(final int popupAnim, final int popupAction) {
        GameCanvas.popupWidget = new Sprite();
        // The Sprite made on the line above is replaced at once; the popup is placed relative to
        // the screen centre (88, 104).
        GameCanvas.popupWidget = createActor(popupAnim, popupAction, false);
        GameCanvas.popupWidget.posX = 88 + GameCanvas.cameraX;
        GameCanvas.popupWidget.posY = 104 + GameCanvas.cameraY;
        hasPopup = true;
    }

    private static void startFlash(final int flashDuration) {
        isFlashing = true;
        isFlashDone = false;
        GameCanvas.flashTimer = 0;
        GameCanvas.flashDuration = flashDuration;
    }

    private static void stopFlash() {
        isFlashing = false;
        isFlashDone = true;
        GameCanvas.flashTimer = -1;
        GameCanvas.flashDuration = -1;
    }

    private static void drawFlash(final Graphics graphics) {
        // The screen flashes white on odd frames, so it alternates every other frame.
        if (GameCanvas.flashTimer % 2 != 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 208);
        }
        // This only marks the flash done; the flag is cleared by stopFlash.
        if (GameCanvas.flashTimer++ > GameCanvas.flashDuration) {
            isFlashDone = true;
        }
    }

    private static void startBlink(final int blinkDuration) {
        isBlinking = true;
        isBlinkDone = false;
        GameCanvas.blinkTimer = 0;
        GameCanvas.blinkDuration = blinkDuration;
    }

    private static void stopBlink() {
        isBlinking = false;
        isBlinkDone = true;
        GameCanvas.blinkTimer = -1;
        GameCanvas.blinkDuration = -1;
    }

    private static void updateBlink() {
        if (GameCanvas.blinkTimer++ > GameCanvas.blinkDuration) {
            isBlinkDone = true;
        }
    }

    public static void startShake(final int shakeDuration) {
        isShaking = true;
        GameCanvas.shakeIndex = 0;
        GameCanvas.shakeDuration = shakeDuration;
    }

    public static void stopShake() {
        isShaking = false;
        GameCanvas.shakeIndex = -1;
        GameCanvas.shakeDuration = -1;
    }

    private static void applyShake(final Graphics graphics) {
        // The offset alternates between the first two entries of SHAKE_X and SHAKE_Y each frame.
        graphics.translate(GameCanvas.SHAKE_X[GameCanvas.shakeIndex % 2], GameCanvas.SHAKE_Y[GameCanvas.shakeIndex % 2]);
        if (GameCanvas.shakeIndex++ > GameCanvas.shakeDuration) {
            graphics.translate(0, 0);
        }
    }

    private static boolean setQuest(final int questId) {
        questTitle = GameCanvas.quests[questId].name;
        // The quest title is kept in questTitle for the screen that follows.
        showMessage("\u0110\u1ed5i M\u1edbi Nhi\u1ec7m V\u1ee5,0 \u0110\u1ec3 Xem.");
        return true;
    }

    private static void changeStage(final int currentStage, final int targetX, final int targetY, final int animationFrame) {
        GameCanvas.currentStage = currentStage;
        GameCanvas.targetX = targetX;
        GameCanvas.targetY = targetY;
        GameCanvas.heroAnimState = animationFrame;
        Main.gameEngine.startScene((byte)10, 7);
    }

    // Kind 0 adds to a consumable's count, kind 1 puts an equipment item into the first free slot.
    public static boolean grantReward(final int rewardKind, final int rewardIndex, final int rewardAmount, final boolean announce) {
        GameCanvas.rewardIndex = rewardIndex;
        switch (rewardKind) {
            case 0: {
                if (announce) {
                    showsConsumableReward = true;
                    showMessage("\u0110\u1ea1t \u0110\u01b0\u1ee3c");
                }
                // Index 1 of an itemCounts row holds the count; index 0 holds the consumable id,
                // as sellItem uses it.
                itemCounts[rewardIndex][1] += rewardAmount;
                break;
            }
            case 1: {
                if (announce) {
                    showsEquipmentReward = true;
                    showMessage("\u0110\u1ea1t \u0110\u01b0\u1ee3c");
                }
                // equipmentBag is the bag of equipment, where -1 marks an empty slot; when the
                // bag is full the item is dropped without notice, but the method still returns
                // true.
                for (int i = 0; i < GameCanvas.equipmentBag.length; ++i) {
                    if (GameCanvas.equipmentBag[i] == -1) {
                        GameCanvas.equipmentBag[i] = rewardIndex;
                        return true;
                    }
                }
                return true;
            }
        }
        return true;
    }

    // Puts item newItemId into slot equipSlot of hero heroSlot, swapping any item already there back into the bag and moving the stat bonuses.
    private static void equipItem(final int heroSlot, final int equipSlot, final int newItemId) {
        // An empty hero slot takes the item, and its bag entry is then cleared and the bag
        // compacted.
        if (GameCanvas.heroes[heroSlot].equipment[equipSlot] == -1) {
            GameCanvas.heroes[heroSlot].equipment[equipSlot] = newItemId;
            for (int i = 0; i < GameCanvas.equipmentBag.length; ++i) {
                if (GameCanvas.equipmentBag[i] == newItemId) {
                    clearSlot(1, i);
                    break;
                }
            }
        }
        else {
            // If the item is not found in the bag, removedItemId stays 0, so the bonuses of item 0 are taken
            // away even though nothing was swapped.
            int removedItemId = 0;
            for (int k = 0; k < GameCanvas.equipmentBag.length; ++k) {
                if (GameCanvas.equipmentBag[k] == newItemId) {
                    removedItemId = GameCanvas.heroes[heroSlot].equipment[equipSlot];
                    GameCanvas.equipmentBag[k] = GameCanvas.heroes[heroSlot].equipment[equipSlot];
                    GameCanvas.heroes[heroSlot].equipment[equipSlot] = newItemId;
                    break;
                }
            }
            // Slots 0 to 2 give the four base stats from columns 4 to 7; other slots give one
            // stat, chosen by column 8, in the amount held in column 9.
            switch (equipSlot) {
                case 0:
                case 1:
                case 2: {
                    GameCanvas.heroes[heroSlot].attack -= GameData2.equipmentTable[removedItemId][4];
                    GameCanvas.heroes[heroSlot].defense -= GameData2.equipmentTable[removedItemId][5];
                    GameCanvas.heroes[heroSlot].magic -= GameData2.equipmentTable[removedItemId][6];
                    GameCanvas.heroes[heroSlot].speed -= GameData2.equipmentTable[removedItemId][7];
                    break;
                }
                default: {
                    switch (GameData2.equipmentTable[removedItemId][8]) {
                        case 0: {
                            GameCanvas.heroes[heroSlot].attack -= GameData2.equipmentTable[removedItemId][9];
                            break;
                        }
                        case 1: {
                            GameCanvas.heroes[heroSlot].defense -= GameData2.equipmentTable[removedItemId][9];
                            break;
                        }
                        case 2: {
                            GameCanvas.heroes[heroSlot].accuracy -= GameData2.equipmentTable[removedItemId][9];
                            break;
                        }
                        case 3: {
                            GameCanvas.heroes[heroSlot].evasion -= GameData2.equipmentTable[removedItemId][9];
                            break;
                        }
                        case 4: {
                            GameCanvas.heroes[heroSlot].critRate -= GameData2.equipmentTable[removedItemId][9];
                            break;
                        }
                        case 5: {
                            GameCanvas.heroes[heroSlot].maxHp -= GameData2.equipmentTable[removedItemId][9];
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // The new item's bonuses are always added, using the same column layout that was used for
        // the removal.
        switch (equipSlot) {
            case 0:
            case 1:
            case 2: {
                GameCanvas.heroes[heroSlot].attack += GameData2.equipmentTable[newItemId][4];
                GameCanvas.heroes[heroSlot].defense += GameData2.equipmentTable[newItemId][5];
                GameCanvas.heroes[heroSlot].magic += GameData2.equipmentTable[newItemId][6];
                GameCanvas.heroes[heroSlot].speed += GameData2.equipmentTable[newItemId][7];
                break;
            }
            default: {
                switch (GameData2.equipmentTable[newItemId][8]) {
                    case 0: {
                        GameCanvas.heroes[heroSlot].attack += GameData2.equipmentTable[newItemId][9];
                        break;
                    }
                    case 1: {
                        GameCanvas.heroes[heroSlot].defense += GameData2.equipmentTable[newItemId][9];
                        break;
                    }
                    case 2: {
                        GameCanvas.heroes[heroSlot].accuracy += GameData2.equipmentTable[newItemId][9];
                        break;
                    }
                    case 3: {
                        GameCanvas.heroes[heroSlot].evasion += GameData2.equipmentTable[newItemId][9];
                        break;
                    }
                    case 4: {
                        GameCanvas.heroes[heroSlot].critRate += GameData2.equipmentTable[newItemId][9];
                        break;
                    }
                    case 5: {
                        GameCanvas.heroes[heroSlot].maxHp += GameData2.equipmentTable[newItemId][9];
                        break;
                    }
                }
                break;
            }
        }
    }

    private static void clearSlot(final int bagKind, final int slotIndex) {
        switch (bagKind) {
            case 0: {
                GameCanvas.itemCounts[slotIndex][1] = 0;
                break;
            }
            case 1: {
                GameCanvas.equipmentBag[slotIndex] = -1;
                compactSlots(1);
                break;
            }
        }
    }

    // Sells the item in the given slot.
    private static void sellItem(final int bagKind, final int slotIndex) {
        switch (bagKind) {
            case 0: {
                // Column 7 of a consumable is the unit price, so the whole stack is sold; for
                // example, 3 items at 20 gold each give 60 gold.
                addMoney(GameData2.consumableTable[GameCanvas.itemCounts[slotIndex][0]][7] * GameCanvas.itemCounts[slotIndex][1], false);
                GameCanvas.itemCounts[slotIndex][1] = 0;
                break;
            }
            case 1: {
                // Column 11 is the sell price of the equipment item.
                addMoney(GameData2.equipmentTable[GameCanvas.equipmentBag[slotIndex]][11], false);
                GameCanvas.equipmentBag[slotIndex] = -1;
                compactSlots(1);
                break;
            }
        }
    }

    // Moves a bag item one step left into an empty slot in front of it.
    private static void compactSlots(final int bagKind) {
        switch (bagKind) {
            case 0: {
                break;
            }
            case 1: {
                // This is a single forward pass, so one hole closes completely, but after a run of
                // holes later items move only one step each.
                for (int i = 0; i < GameCanvas.equipmentBag.length - 1; ++i) {
                    if (GameCanvas.equipmentBag[i] == -1 && GameCanvas.equipmentBag[i + 1] != -1) {
                        GameCanvas.equipmentBag[i] = GameCanvas.equipmentBag[i + 1];
                        GameCanvas.equipmentBag[i + 1] = -1;
                    }
                }
                break;
            }
        }
    }

    private static void addExperience(final int expAmount, final boolean announce) {
        if (announce && expAmount != 0) {
            postMessage("\u0110\u1ea1t \u0110\u01b0\u1ee3c Kinh Nghi\u1ec7m" + expAmount);
        }
        for (int i = 0; i < GameCanvas.heroes.length; ++i) {
            if (GameCanvas.heroes[i] != null) {
                GameCanvas.heroes[i].exp += expAmount;
                // Experience above the threshold carries over, and any number of levels can be
                // gained at once; each level goes through addLevels.
                while (GameCanvas.heroes[i].exp >= GameCanvas.heroes[i].maxExp) {
                    GameCanvas.heroes[i].exp -= GameCanvas.heroes[i].maxExp;
                    addLevels(i, 1);
                }
            }
        }
    }

    public static void addMoney(final int goldDelta, final boolean announce) {
        // A charge that would make gold negative is refused as a whole, and gold is left
        // unchanged.
        if (goldDelta < 0) {
            if (GameCanvas.gold + goldDelta < 0) {
                postMessage("Ti\u1ec1n Ch\u01b0a \u0110\u1ee7");
                return;
            }
            GameCanvas.gold += goldDelta;
        }
        else {
            GameCanvas.gold += goldDelta;
            // Income is capped at 9999999; the check for a negative total covers int overflow.
            if (GameCanvas.gold > 9999999) {
                GameCanvas.gold = 9999999;
            }
            if (GameCanvas.gold < 0) {
                GameCanvas.gold = 0;
            }
            if (announce && goldDelta != 0) {
                postMessage("\u0110\u1ea1t \u0110\u01b0\u1ee3c Ti\u1ec1n" + goldDelta);
            }
        }
    }

    private static void closeShop() {
        shopClosed = true;
    }

    private void openPage(final int pageIndex) {
        shopClosed = false;
        shopCursor = 0;
        this.pageIndex = pageIndex;
        startScene((byte)27, 4);
        resetKeyState();
    }

    private void closePage() {
        closeShop();
        shopCursor = 0;
        startScene((byte)10, 2);
        resetKeyState();
    }

    // Shop page: a 5x4 grid of items, the details of the selected one, and the buy confirmation box.
    private void drawItemGrid(final Graphics graphics) {
        paintMenuPage(graphics, 2, true);
        drawBevelBox(graphics, 2, 45, 172, 160, 2);
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 5; ++j) {
                drawBevelBox(graphics, 8 + j * 30, 49 + i * 27, 24, 24, 4);
                if (j + i * 5 < GameCanvas.pageItems[this.pageIndex].length) {
                    drawSpriteFrame(graphics, GameData2.equipmentTable[GameCanvas.pageItems[this.pageIndex][j + i * 5]][12], getCachedImage(67), 8 + j * 30 + 1, 49 + i * 27 + 1, 0, Graphics.TOP | Graphics.LEFT, 22, 22);
                }
                if (GameCanvas.shopCursor == j + i * 5) {
                    drawCornerMarks(graphics, 5 + j * 30, 46 + i * 27, 30, 30);
                }
            }
        }
        drawBevelBox(graphics, 6, 158, 164, 45, 3);
        if (GameCanvas.shopCursor < GameCanvas.pageItems[this.pageIndex].length) {
            drawItemDetails(graphics, GameCanvas.pageItems[this.pageIndex][GameCanvas.shopCursor], 6, 158, 164);
        }
        if (GameCanvas.buyOpen) {
            drawBevelBox(graphics, 28, 44, 120, 120, -1);
            graphics.setColor(16777215);
            graphics.drawString("C\u00f3 Mua?", 43, 59, Graphics.TOP | Graphics.LEFT);
            SpriteRenderer.drawSprites(graphics, 0, SpriteRenderer.glyphRuns[43], 43, 109, Graphics.TOP | Graphics.LEFT);
            // Each glyph in the digit strip is 55 / 11 = 5 pixels wide.
            drawDigits(graphics, getCachedImage(57), String.valueOf(GameData2.equipmentTable[GameCanvas.pageItems[this.pageIndex][GameCanvas.shopCursor]][10]), "1234567890/", 79, 111, 55 / "1234567890/".length(),
                    7, Graphics.TOP | Graphics.LEFT, 0, String.valueOf(GameData2.equipmentTable[GameCanvas.pageItems[this.pageIndex][GameCanvas.shopCursor]][10]).length());
            drawGoldPanel(graphics, 88, 144);
            graphics.drawString("C\u00f3", 43, 149, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString("Kh\u00f4ng", 133, 149, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private void updateItemPage() {
        if (GameCanvas.buyOpen) {
            if (isKeyPressed(64)) {
                GameCanvas.buyOpen = false;
                return;
            }
            if (isKeyPressed(176)) {
                // A full bag is detected when the last of 20 slots, index 19, is occupied, which
                // relies on the bag being kept packed to the left.
                if (GameCanvas.equipmentBag[19] != -1) {
                    postMessage("T\u00fai \u0110\u1ed3 \u0110\u00e3 \u0110\u1ea7y");
                }
                else if (GameData2.equipmentTable[GameCanvas.pageItems[this.pageIndex][GameCanvas.shopCursor]][10] <= GameCanvas.gold) {
                    // The purchase charges the price in column 10 and then adds one copy of the
                    // item to the bag without showing a popup.
                    addMoney(-GameData2.equipmentTable[GameCanvas.pageItems[this.pageIndex][GameCanvas.shopCursor]][10], false);
                    grantReward(1, GameCanvas.pageItems[this.pageIndex][GameCanvas.shopCursor], 1, false);
                    postMessage("Mua Th\u00e0nh C\u00f4ng");
                }
                else {
                    postMessage("Ti\u1ec1n Ch\u01b0a \u0110\u1ee7");
                }
                GameCanvas.buyOpen = false;
                return;
            }
        }
        else {
            if (isKeyPressed(64)) {
                this.closePage();
                resetKeyState();
                return;
            }
            if (isKeyPressed(176)) {
                if (GameCanvas.shopCursor < GameCanvas.pageItems[this.pageIndex].length) {
                    GameCanvas.buyOpen = true;
                    return;
                }
            }
            else {
                if (isKeyPressed(513)) {
                    // Left and right movement stops at the edges of a row of five columns.
                    if (GameCanvas.shopCursor % 5 != 0) {
                        --GameCanvas.shopCursor;
                        return;
                    }
                    return;
                }
                else if (isKeyPressed(1026)) {
                    if ((GameCanvas.shopCursor + 1) % 5 != 0) {
                        ++GameCanvas.shopCursor;
                        return;
                    }
                    return;
                }
                else if (isKeyPressed(260)) {
                    if (GameCanvas.shopCursor - 5 >= 0) {
                        GameCanvas.shopCursor -= 5;
                        return;
                    }
                    return;
                }
                else if (isKeyPressed(2056)) {
                    // The cursor may move onto empty cells below the last item; buying and the
                    // details panel check the page length before using it.
                    if (GameCanvas.shopCursor + 5 < 20) {
                        GameCanvas.shopCursor += 5;
                    }
                }
            }
        }
    }

    /**
     * Opens the option menu with up to four entries and starts scene 26. Only the first count
     * options are stored, so count sets both the array size and how many rows drawMenu and
     * updateMenu use.
     */
    public final void showMenu(int count, String firstOption, String secondOption, String thirdOption, String fourthOption) {
            menuActive = true;
            this.optionCount = count;
            this.optionLabels = new String[count];
            if ((firstOption != null && !firstOption.equals("")) && count >= 1) {
                this.optionLabels[0] = firstOption;
            }
            if ((secondOption != null && !secondOption.equals("")) && count >= 2) {
                this.optionLabels[1] = secondOption;
            }
            if ((thirdOption != null && !thirdOption.equals("")) && count >= 3) {
                this.optionLabels[2] = thirdOption;
            }
            if ((fourthOption != null && !fourthOption.equals("")) && count >= 4) {
                this.optionLabels[3] = fourthOption;
            }
            // Each time the menu opens, the highlight starts on the first option.
            this.selected = 0;
            startScene((byte) 26, 4);
        }

        /**
         * Drops the option texts and starts scene 10. The menu must not be drawn after this,
         * because optionLabels is null.
         */
        private void closeMenu() {
            this.optionLabels = null;
            menuActive = false;
            startScene((byte) 10, 2);
        }

        /**
         * Rows are 40 pixels apart. With two options, the text baselines sit at y=76 and y=116,
         * and each blinking frame starts 6 pixels above its text.
         */
        private void drawMenu(Graphics g) {
            drawBevelBox(g, 20, 30, 136, 148, -1);
            for (int i = 0; i < optionCount; i++) {
                if (i == selected) {
                    drawBlinkingFrame(g, 35, 70 + (40 * i), 106, 30);
                }
            g.setColor(0xFFFFFF);
                g.drawString(this.optionLabels[i], 88, 76 + (i * 40), Graphics.TOP | Graphics.HCENTER);
            }
        }

        /**
         * One key press moves the highlight by one row. It wraps at both ends, so moving up from
         * row 0 with three options lands on row 2.
         */
        private void updateMenu() {
            if (isKeyPressed(176)) {
                closeMenu();
                return;
            }

            if (isKeyPressed(260)) {
                selected--;
                if (selected < 0) {
                    selected = optionCount - 1;
                }
            } else if (isKeyPressed(2056)) {
                selected++;
                if (selected > optionCount - 1) {
                    selected = 0;
                }
            }
        }

    // ======================================================================
    //  HELPERS
    // ======================================================================
    /**
     * Shows the "locked chest" message.
     */
    private static final void drawLockedMessage(Graphics g)
    {
        // Centres the text across the 176-pixel screen width. The x value is half of the width
        // that is left over around the text.
        drawOutlinedString(g,
				"Bảo Rương Có Khóa, Có Mở Ra",
                (176 - font.stringWidth("Bảo Rương Có Khóa, Có Mở Ra")) >> 1, MESSAGE_TEXT_Y);
        drawButtons(g, true, true);
    }


    /**
     * Evaluates {@code formula} against {@code owner} and returns the result as an int.
     *
     * @param owner the object the formula is evaluated against
     * @param formula    the text to evaluate
     * @return the evaluated value
     */
    private static final int evaluateFormula(Object owner, String formula) throws ScriptException {
        return new ScriptEvaluator(owner).evaluate(formula);
    }

    // ======================================================================
    //  DATA LOADING
    // ======================================================================
    private static final void loadQuests(String filename)
    {
        try {
            DataInputStream dis = new DataInputStream(filename.getClass().getResourceAsStream(filename));
            int count = dis.readInt();
            quests = new LevelInfo[count];
            for (int i = 0; i < count; i++) {
                LevelInfo info = new LevelInfo();

                dis.readUTF();                   // skipped field

                info.name = dis.readUTF();

		quests[i] = info;
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the skill table and then the status effect rows. loadEnemies looks up skills in this
     * table, so this loader must run first.
     */
    private static final void loadSkillTable(String filename)
    {
        try {
            DataInputStream dis = new DataInputStream(filename.getClass().getResourceAsStream(filename));
            int count = dis.readInt();
            skillTable = new Skill[count];
            for (int i = 0; i < count; i++) {
                if (skillTable[i] == null) {
                    skillTable[i] = new Skill();
                }
                skillTable[i].name = new short[dis.readShort()];
                for (int j = 0; j < skillTable[i].name.length; j++) {
                    skillTable[i].name[j] = dis.readShort();
                }
                // The descriptions array length comes from Skill itself, not from the file. Only each
                // inner array length is read from the stream.
                for (int j = 0; j < skillTable[i].descriptions.length; j++) {
                    skillTable[i].descriptions[j] = new short[dis.readShort()];
                    for (int k = 0; k < skillTable[i].descriptions[j].length; k++) {
                        skillTable[i].descriptions[j][k] = dis.readShort();
                    }
                }
                // Two int fields are read and dropped, which keeps the stream aligned with the
                // rest of the record.
                dis.readInt();
                dis.readInt();
                skillTable[i].basePower = dis.readInt();
                skillTable[i].requiredLevel = dis.readInt();
                skillTable[i].requiredRealm = dis.readInt();
                skillTable[i].actionType = dis.readInt();
                skillTable[i].moveType = dis.readInt();
                skillTable[i].statusEffect = dis.readInt();
                skillTable[i].effectId = dis.readInt();
                skillTable[i].effectAnim = dis.readInt();
                skillTable[i].casterAnim = dis.readInt();
                skillTable[i].baseMpCost = dis.readInt();
                skillTable[i].mpCostPerLevel = dis.readInt();
                skillTable[i].perLevel = dis.readInt();
                skillTable[i].kind = dis.readInt();
                skillTable[i].iconFrame = dis.readInt();
            }
            int rowCount = dis.readInt();
            statusEffectTable = new int[rowCount][];
            for (int row = 0; row < rowCount; row++) {
                int length = dis.readInt();
                statusEffectTable[row] = new int[length];
                for (int k = 0; k < length; k++) {
                    statusEffectTable[row][k] = dis.readInt();
                }
            }
            dis.close();
            System.gc();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The enemy count is a single signed byte, so at most 127 enemies can be read. A skill index
     * other than -1 must be a valid index into skillTable.
     */
    private static final void loadEnemies(String filename)
    {
        try {
            DataInputStream dis = new DataInputStream(filename.getClass().getResourceAsStream(filename));
            byte count = dis.readByte();
            enemyTable = new Enemy[count];
            for (int i = 0; i < count; i++) {
                enemyTable[i] = new Enemy();
                enemyTable[i].name = dis.readUTF();
                enemyTable[i].spriteId = dis.readInt();
                enemyTable[i].hp = dis.readInt();
                enemyTable[i].attack = dis.readInt();
                enemyTable[i].defense = dis.readInt();
                enemyTable[i].level = dis.readInt();
                enemyTable[i].expReward = dis.readInt();
                enemyTable[i].goldReward = dis.readInt();
                enemyTable[i].spiritReward = dis.readInt();
                enemyTable[i].dropRate = dis.readInt();
                // skill references: -1 means none
                int first = dis.readInt();
                if (first != -1) {
                    enemyTable[i].skill1 = skillTable[first];
                } else {
                    enemyTable[i].skill1 = null;
                }
                int second = dis.readInt();
                if (second != -1) {
                    enemyTable[i].skill2 = skillTable[second];
                } else {
                    enemyTable[i].skill2 = null;
                }
                int third = dis.readInt();
                if (third != -1) {
                    enemyTable[i].skill3 = skillTable[third];
                } else {
                    enemyTable[i].skill3 = null;
                }
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file is an int count followed by that many UTF strings. If reading fails, the stack
     * trace is printed and texts may be left partly filled.
     */
    private static final void loadTexts(String filename)
    {
        try {
            DataInputStream dis = new DataInputStream(filename.getClass().getResourceAsStream(filename));
            int count = dis.readInt();
            texts = new String[count];
            for (int i = 0; i < count; i++) {
                texts[i] = dis.readUTF();
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ======================================================================
    //  MAP RENDERING (tile-based map + camera + double-buffered rendering)
    //   Tile map = a tile array; buffer = an off-screen image canvas.
    // ======================================================================

    /**
     * Resets the camera and drops its focus.
     */
    private static final void resetView() {
        cameraX = 0;
        cameraY = 0;
        focus = null;
    }

    /**
     * Focuses the camera on a sprite (it tracks that sprite).
     */
    public static final void setFocus(Sprite sprite, boolean snapNow) {
        // When snapNow is true, the camera jumps to the sprite at once and needsRedraw and cameraArrived
        // are both set. needsRedraw forces drawMap to rebuild the whole back buffer from the new position.
        focus = sprite;
        needsRedraw = snapNow;
        cameraArrived = snapNow;
        updateCamera(snapNow);
    }

    /**
     * Moves the camera toward its focus, kept inside the map or the bounds;
     * jumps there at once when {@code snap} is true.
     */
    private static final void updateCamera(boolean snap) {
        // With no focus, the camera keeps aiming at the last target point.
        if (focus != null) {
            cameraTargetX = focus.posX;
            cameraTargetY = focus.posY;
        }
        // The target is placed at the centre of the 176x208 view, which is why 88 and 104 are
        // subtracted here.
        int x = cameraTargetX - 88;
        int minX = hasBounds ? bounds[0] : 0;
        // The limit is exclusive, so x is kept below maxX. For example, a 320-pixel-wide map gives
        // maxX = 144 and a largest camera x of 143.
        int maxX = hasBounds ? bounds[2] : mapPixelW - 176;
        if (x < minX) {
            x = minX;
        } else if (x >= maxX) {
            // A map narrower than the screen gives a negative maxX; x is then held at 0, as y is.
            x = maxX - 1;
            if (x < 0) {
                x = 0;
            }
        }
        int y = cameraTargetY - 104;
        int minY = hasBounds ? bounds[1] : 0;
        int maxY = hasBounds ? bounds[3] : mapPixelH - 208;
        if (y < minY) {
            y = minY;
        } else if (y >= maxY) {
            // When the map is shorter than the screen, maxY is negative. y is then held at 0.
            y = maxY - 1;
            if (y < 0) {
                y = 0;
            }
        }
        // screen shake: move the camera up and down by turns
        if (shakeTicks > 0) {
            // The shake moves the camera 4 pixels up or down, switching direction each frame. It
            // is applied before the move below, so a snap overwrites it.
            cameraY += shakeTicks % 2 == 1 ? 4 : -4;
            shakeTicks--;
        }
        if (snap) {
            cameraX = x;
            cameraY = y;
            cameraTargetX = x + 88;
            cameraTargetY = y + 104;
        } else {
            int dx = x - cameraX;
            int dy = y - cameraY;
            int absX = Math.abs(dx);
            int absY = Math.abs(dy);
            // limit the longer axis to 30 pixels and scale the other one along (8.8 fixed point)
            if (absX > absY) {
                if (absX > 30) {
                    int slope = (dy << 8) / dx;
                    dx = dx > 0 ? 30 : -30;
                    dy = dx * slope >> 8;
                }
            } else if (absX < absY && absY > 30) {
                int slope = (dx << 8) / dy;
                dy = dy > 0 ? 30 : -30;
                dx = dy * slope >> 8;
            }
            // The camera covers only half the remaining step each frame, so it eases in rather
            // than jumping. With the example above, it moves 15 and 4 pixels.
            cameraX += dx / 2;
            cameraY += dy / 2;
        }
        // Sets cameraArrived when the camera x is within one 4-pixel step of its target.
        if (x >> 2 == cameraX >> 2 || (x >> 2) - 1 == cameraX >> 2 || x >> 2 == (cameraX >> 2) - 1) {
            cameraArrived = true;
        }
    }


    /**
     * Drops the loaded map layers.
     */
    private static final void releaseMapData() {
        tilesPerRow = null;
        layerRows = null;
        layerCols = null;
        tileW = null;
        tileH = null;
        tileMap = null;
    }


    /**
     * Each layer header is read in this order: flag byte, column count, row count, tile width,
     * tile height. The header is followed by row-major cells. If reading fails, the arrays stay
     * partly filled and only a log line is written.
     */
    private static final void loadMapLayers(int id) {
        DataInputStream dis = null;
        try {
            dis = openEntry(Assets.paths[60], id);
            layerCount = dis.readUnsignedByte();

            layerFlags = new byte[layerCount];
            layerRows = new short[layerCount];
            layerCols = new short[layerCount];
            tileW = new byte[layerCount];
            tileH = new byte[layerCount];
            tileMap = new short[layerCount][][];
            for (int layer = 0; layer < layerCount; layer++) {
                layerFlags[layer] = dis.readByte();
                layerCols[layer] = dis.readShort();
                layerRows[layer] = dis.readShort();
		tileW[layer] = dis.readByte();
                tileH[layer] = dis.readByte();
                tileMap[layer] = new short[layerRows[layer]][layerCols[layer]];
                // the last layer is stored as bytes, the others as shorts
                if (layer + 1 == layerCount) {
                    for (int row = 0; row < layerRows[layer]; row++) {
                        for (int col = 0; col < layerCols[layer]; col++) {
                            // readByte sign-extends, so a stored value from 128 to 255 ends up
                            // negative in this layer.
                            tileMap[layer][row][col] = dis.readByte();
                        }
                    }
                } else {
                    for (int row = 0; row < layerRows[layer]; row++) {
                        for (int col = 0; col < layerCols[layer]; col++) {
                            tileMap[layer][row][col] = dis.readShort();
                        }
                    }
                }
            }
        } catch (Exception e) {
            log("plfd");
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * Loads the tile images of the current stage, either from the packed archive
     * or from separate image files.
     */
    private static void loadTileImages(boolean fromArchive) {
        // This does nothing while tileImages is still set. releaseMapImages must clear it before tiles
        // for another stage can load.
        if (tileImages == null) {
            tileImages = new Image[ImageNames.stageImages[currentStage].length];
            tilesPerRow = new byte[tileImages.length];
            for (int i = 0; i < tileImages.length; i++) {
                try {
                    int imageId = ImageNames.stageImages[currentStage][i];

                    // When an image id repeats in the next slot, the previous Image object is
                    // shared instead of being decoded again.
                    if (i > 0 && ImageNames.stageImages[currentStage][i - 1] == imageId)
                        tileImages[i] = tileImages[i - 1];
                    else if (fromArchive) {
                        DataInputStream dis = null;
                        try {
                            dis = openEntry(Assets.paths[3], imageId);
                            // Each packed entry starts with an unsigned 16-bit length, followed by
                            // the encoded image bytes.
                            byte[] imgBuff = new byte[dis.readUnsignedShort()];
                            dis.readFully(imgBuff);

                            tileImages[i] = Image.createImage(imgBuff, 0, imgBuff.length);
                        } catch (Exception e) {
                        } finally {
                            if (dis != null) {
                                try {
                                    dis.close();
                                } catch (IOException e2) {
                                }
                            }
                        }
                    } else if ((currentStage >= 43 && currentStage <= 47) || currentStage == 50 || currentStage == 51 || currentStage == 53 || currentStage == 59 || currentStage == 62 || currentStage == 68)
                        tileImages[i] = invertImage(Image.createImage("/" + ImageNames.imageFiles[imageId]));
                    else
                        tileImages[i] = Image.createImage("/" + ImageNames.imageFiles[imageId]);
                }

                catch (IOException e) {
                    log("!!! /" + ImageNames.imageFiles[ImageNames.stageImages[currentStage][i]]);
                }
                // Image i is sliced using the tile width of layer i. For example, a 256-pixel-wide
                // sheet with 16-pixel tiles holds 16 tiles per row.
                tilesPerRow[i] = (byte) (tileImages[i].getWidth() / tileW[i]);
            }
        }
    }

    /**
     * Sets up the map view from the loaded layers and loads the tile images.
     */
    private static final void initMapView() {
        // Needs at least three loaded layers, because layer 2 is read below. The flag of the last
        // layer selects the shifts set further down.
        flipped = layerFlags[layerCount - 1] == 1;

        mapRows = layerRows[0];
        mapCols = layerCols[0];

        cellW = tileW[0];
        cellH = tileH[0];

        // These are the map dimensions in pixels. For example, 40 columns of 16-pixel tiles give
        // mapPixelW = 640.
        mapPixelW = (mapCols) * cellW;
        mapPixelH = (mapRows * cellH);

        layer2Rows = layerRows[2];
        layer2Cols = layerCols[2];
        layer2W = tileW[2];
        layer2H = tileH[2];

        // The buffer is at least one tile larger than the screen in each direction. With 16-pixel
        // tiles, 176 gives 192 and 208 gives 224, which is 12 x 14 tiles.
        bufWidth = (176 + (176 % cellW)) / cellW * cellW + cellW;
        bufHeight = (208 + (208 % cellH)) / cellH * cellH + cellH;

        bufRows = bufHeight / cellH;
        bufCols = bufWidth / cellW;

        if (buffered) {
            backBuffer = Image.createImage(bufWidth, bufHeight);
            backGraphics = backBuffer.getGraphics();
        }

        // This must run after the layer sizes are set, because tilesPerRow depends on tileW.
        loadTileImages(true);

        // The shifts are used in place of multiplying by the tile size. A shift of 4 stands for 16
        // pixels and a shift of 3 for 8 pixels, so tiles must be those sizes.
        if (flipped) {
            shiftX = 4;
            shiftY = 3;
        } else {
            shiftX = 4;
            shiftY = 4;
        }
        needsRedraw = true;
    }


    /**
     * Also clears tileImages, so the next loadTileImages call loads images again.
     */
    private static void releaseMapImages() {
        tileMap = null;
        tileImages = null;
        layerRows = null;
        layerCols = null;
        tileW = null;
        tileH = null;
        backBuffer = null;
        backGraphics = null;
        System.gc();
    }


    /**
     * Draws the visible part of the map, through the wrapping back buffer when buffering is on.
     */
    private static final void drawMap(Graphics g) {
        if (tileImages == null)
            return;

        int anchorX = cameraX;
        int anchorY;
        // A camera value of -1 is treated as 0.
        if ((anchorY = cameraY) == -1)
            anchorY = 0;
        if (anchorX == -1)
            anchorX = 0;

        int startCol = anchorX >> shiftX;
        int endCol = (anchorX + 176) >> shiftX;
        int startRow = anchorY / cellH;
        int endRow = (anchorY + 208) >> shiftY;

        if (startRow < 0)
            startRow = 0;
        if (endRow >= mapRows)
            endRow = mapRows - 1;

        if (startCol < 0)
            startCol = 0;
        if (endCol >= mapCols)
            endCol = mapCols - 1;

        // The clip is saved here so it can be restored after the drawRegion calls.
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (buffered) {
            // Redraw the buffer (needsRedraw = true triggers a full redraw)
            if (needsRedraw) {
                // Tracks which tile range the buffer currently holds. Later frames compare against
                // this range and redraw only the edge that came into view.
                bufColStart = startCol;
                bufColEnd = endCol;
                bufRowStart = startRow;
                bufRowEnd = endRow;
                drawTileRange(backGraphics, bufColStart, bufRowStart, bufColEnd, bufRowEnd, true, 0, 0);
                needsRedraw = false;
            } else {
                // only draw the columns and rows that came into view
                if (startCol != bufColStart || endCol != bufColEnd) {
                    // This assumes the view moved less than a full buffer width since the last
                    // frame. Otherwise tiles between the old and new ranges would not be drawn.
                    if (endCol > bufColEnd)
                        drawTileRange(backGraphics, bufColEnd + 1, startRow, endCol, endRow, true, 0, 0);
                    else
                        drawTileRange(backGraphics, startCol, startRow, bufColStart - 1, endRow, true, 0, 0);

                    bufColStart = startCol;
                    bufColEnd = endCol;
                }
                if (startRow != bufRowStart || endRow != bufRowEnd) {
                    if (endRow > bufRowEnd)
                        drawTileRange(backGraphics, startCol, bufRowEnd + 1, endCol, endRow, true, 0, 0);
                    else
                        drawTileRange(backGraphics, startCol, startRow, endCol, bufRowStart - 1, true, 0, 0);

                    bufRowStart = startRow;
                    bufRowEnd = endRow;
                }
            }

            // the buffer wraps around, so the view may need up to four pieces
            int x1 = anchorX % bufWidth;
            int y1 = anchorY % bufHeight;
            int x2 = (anchorX + 176) % bufWidth;
            int y2 = (anchorY + 208) % bufHeight;

            if (x2 > x1) {
                if (y2 > y1)
                    drawImageTransformed(g, backBuffer, x1, y1, 176, 208, 0, 0, 0, 0);
                else {
                    drawImageTransformed(g, backBuffer, x1, y1, 176, 208 - y2, 0, 0, 0, 0);
                    drawImageTransformed(g, backBuffer, x1, 0, 176, y2, 0, 0, 208 - y2, 0);
                }
            } else {
                if (y2 > y1) {
                    drawImageTransformed(g, backBuffer, x1, y1, 176 - x2, 208, 0, 0, 0, 0);
                    drawImageTransformed(g, backBuffer, 0, y1, x2, 208, 0, 176 - x2, 0, 0);
                } else {
                    drawImageTransformed(g, backBuffer, x1, y1, 176 - x2, 208 - y2, 0, 0, 0, 0);
                    drawImageTransformed(g, backBuffer, x1, 0, 176 - x2, y2, 0, 0, 208 - y2, 0);
                    drawImageTransformed(g, backBuffer, 0, y1, x2, 208 - y2, 0, 176 - x2, 0, 0);
                    drawImageTransformed(g, backBuffer, 0, 0, x2, y2, 0, 176 - x2, 208 - y2, 0);
                }
            }
        } else
            drawTileRange(g, startCol, startRow, endCol, endRow, false, anchorX, anchorY);

        // Restores the clip size saved before the buffer pieces were drawn.
        g.setClip(0, 0, clipW, clipH);
    }

    /**
     * Draws layers 0 and 1 for a range of tiles, either into the wrapping back buffer
     * or straight to the screen at the given view offset.
     */
    private static final void drawTileRange(Graphics g, int startCol, int startRow, int endCol, int endRow, boolean forBuffer, int viewX, int viewY) {
        // each cell: low 12 bits = tile number + 1 (0 = empty), high 4 bits = drawRegion transform
        if (forBuffer) {
            for (int row = startRow; row <= endRow; row++) {
                for (int col = startCol; col <= endCol; col++) {
                    short layer0Cell;
                    int tile = ((layer0Cell = tileMap[0][row][col]) & 4095) - 1;
                    int transform = (layer0Cell & 61440) >> 12;
                    // The destination wraps with the same modulo as drawMap uses, so a tile always
                    // lands in the same buffer cell.
                    int x = (col % bufCols) << shiftX;
                    int y = (row % bufRows) << shiftY;
                    // Converts the tile number to its position in the sheet. With 16 tiles per
                    // row, tile 20 is at column 4, row 1, which is source (64, 16).
                    int srcX = (tile % tilesPerRow[0]) << shiftX;
                    int srcY = (tile / tilesPerRow[0]) << shiftY;
                    if (tile >= 0)
                        g.drawRegion(tileImages[0], srcX, srcY, cellW, cellH, transform, x, y, 0);
                    short layer1Cell;
                    int tile1 = ((layer1Cell = tileMap[1][row][col]) & 4095) - 1;
                    int transform1 = (layer1Cell & 61440) >> 12;
                    x = (col % bufCols) << shiftX;
                    y = (row % bufRows) << shiftY;
                    srcX = (tile1 % tilesPerRow[1]) << shiftX;
                    srcY = (tile1 / tilesPerRow[1]) << shiftY;
                    if (tile1 >= 0)
                        g.drawRegion(tileImages[1], srcX, srcY, cellW, cellH, transform1, x, y, 0);
                }
            }
        } else {
            for (int row = startRow; row <= endRow; row++) {
                for (int col = startCol; col <= endCol; col++) {
                    short layer0Cell;
                    int tile = ((layer0Cell = tileMap[0][row][col]) & 4095) - 1;
                    int transform = (layer0Cell & 61440) >> 12;
                    int x = col * cellW - viewX;
                    int y = row * cellH - viewY;

                    int srcX = (tile % tilesPerRow[0]) << shiftX;
                    int srcY = (tile / tilesPerRow[0]) << shiftY;
                    if (tile >= 0)
                        g.drawRegion(tileImages[0], srcX, srcY, cellW, cellH, transform, x, y, 0);
                    short layer1Cell;
                    int tile1 = ((layer1Cell = tileMap[1][row][col]) & 4095) - 1;
                    int transform1 = (layer1Cell & 61440) >> 12;
                    x = (col << shiftX) - viewX;
                    y = (row << shiftY) - viewY;
                    srcX = (tile1 % tilesPerRow[1]) << shiftX;
                    srcY = (tile1 / tilesPerRow[1]) << shiftY;
                    if (tile1 >= 0) {
                        g.drawRegion(tileImages[1], srcX, srcY, cellW, cellH, transform1, x, y, 0);
                    }
                }
            }
        }
    }

    /**
     * Converts a pixel position to a cell of the diamond (isometric) grid of layer 2,
     * packed as (column << 16) | row. Rows alternate between full and half-shifted diamonds.
     */
    private static final int tileIndexIso(int x, int y) {
        int blockX = 0, blockY = 0;
        int offX = x / layer2W * layer2W + layer2W / 2;
        int offY = y / layer2H * layer2H + layer2H / 2;
        int rotOffX = (x - offX) * layer2H / 2;
        int rotOffY = (y - offY) * layer2W / 2;
        // inside the diamond centred in this rectangle?
        if (Math.abs(rotOffX) + Math.abs(rotOffY) <= layer2W * layer2H / 4) {
            blockX = x / layer2W;
            blockY = y / layer2H * 2;
        } else {
            x -= layer2W / 2;
            y -= layer2H / 2;

            blockX = x / layer2W;
            blockY = y / layer2H * 2 + 1;
        }

        return (blockX << 16) | blockY;
    }

    /**
     * Converts a map-relative pixel position to a cell of the rotated (diamond) grid,
     * packed as (column << 16) + row.
     */
    private static final int isoKey(int x, int y) {
        // Adds the map size first so that negative positions still divide into non-negative cells.
        x = x + mapPixelW;
        y = y + (mapPixelH + (layer2H >> 1));

        int halfW = layer2W >> 1;
        int halfX = x >> 1;
        // Rotates the axes by adding and subtracting half of x. Each result step covers half a
        // layer 2 cell width.
        int bx = (y + halfX) / halfW;
        int by = (y - halfX) / halfW;

        return (bx << 16) + by;
    }

    /**
     * Packs pixel coordinates into square tile coordinates of layer 0 size. A negative row ORs
     * ones into the high half, so the unpacked column reads -1 and getTile returns -1.
     */
    private static final int tileKey(int x, int y) {
        int bx = x / cellW;
        int by = y / cellH;

        return (bx << 16) | by;
    }

    /**
     * Returns the tile number stored at a position of a map layer.
     *
     * @param layer     map layer
     * @param isometric for layer 2: use the diamond grid instead of the square one
     * @param isFixedXY x and y are already tile coordinates rather than pixels
     * @return the tile number (stored value - 1), or -1 outside the layer
     */
    public static final int getTile(int x, int y, int layer, boolean isometric, boolean isFixedXY) {
        // Only the layer 0 size is checked here, even when another layer is read.
        if (isFixedXY) {
            if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
                return tileMap[layer][y][x] - 1;
            } else {
                return -1;
            }
        } else {
            // Layer 2 has its own size, so its bounds are checked against layer2Cols and
            // layer2Rows.
            if (layer == 2) {
                int key = tileKey(x, y);
                if (isometric)
                    key = tileIndexIso(x, y);

                // The column is taken back with a signed shift. Together with the check below,
                // this turns negative coordinates into -1.
                int bx = (key & 0xffff0000) >> 16;
                int by = (key & 0x0000ffff);

                if (bx < 0 || by < 0 || bx >= layer2Cols || by >= layer2Rows)
                    return -1;
                return tileMap[layer][by][bx] - 1;
            } else {
                int key = tileKey(x, y);
                int bx = (key & 0xffff0000) >> 16;
                int by = (key & 0x0000ffff);

                if (bx < 0 || by < 0 || bx >= mapCols || by >= mapRows)
                    return -1;

                return tileMap[layer][by][bx] - 1;
            }
        }
    }

	/**
	 * Mode 0 gives start to end-1; mode 1 gives the negated range; modes 2 and 3 pick the sign at
	 * random. Returns 0 when both bounds are zero or below; end equal to start divides by zero.
	 */
	public static int randomInt(int signMode, int start, int end) {
		if (start <= 0 & end <= 0) {
			return 0;
		}

		int result = 0;
		int range = end;

		// The unsigned shift keeps rand non-negative, so mode 0 never produces a value below
		// start.
		int rand = random.nextInt() >>> 1;

		switch (signMode) {
		case 0:
			result = rand % (range - start) + start;
			break;
		case 1:
			result = -rand % (range - start) - start;
			break;
		case 2: {
			int next = random.nextInt();
			result = next < 0 ? next % (range - start) - start : next % (range - start) + start;
			break;
		}
		case 3:
			result = random.nextInt() < 0 ? random.nextInt() % (range - start) - start
					: random.nextInt() % (range - start) + start;
			break;
		}

		return result;
	}

	// doc chuoi
	public static String readString(int index) {
		if (strings != null)
			return strings[index];

		String string = "";

		DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(Assets.paths[62]));
		try {
			// Skips the entry count that loadStrings uses to size the table.
			stream.readUnsignedShort();

			for (int i = 0; i < index; i++) {
				stream.readUTF();
			}

			string = stream.readUTF();
		} catch (Exception e) {
			log("s");
		} finally {
			try {
				stream.close();
				resourceBuffer = null;
				System.gc();

			} catch (IOException e) {
			}
		}

		return string;
	}

	private static void loadStrings() {
		DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(Assets.paths[62]));
		try {
			int count = stream.readUnsignedShort();

			strings = new String[count];
			for (int i = 0; i < count; i++) {
				strings[i] = stream.readUTF();
			}
		} catch (Exception e) {
			log("s");
		} finally {
			try {
				stream.close();
				resourceBuffer = null;
				System.gc();
			} catch (IOException e) {
			}
		}

	}

	private static void loadScene(int sceneIndex) {
		DataInputStream stream = null;

		try {
			stream = openEntry(Assets.paths[7], sceneIndex);
			sceneData = new byte[entryLength(sceneIndex)];

			stream.readFully(sceneData, 0, sceneData.length);
		} catch (Exception e) {
			log("scene");
		} finally {
			if (stream != null) {
				try {
					stream.close();
					resourceBuffer = null;
					System.gc();

				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Scene layout: 1-byte tile count and tile ids, 2-byte animation count and animation ids, 2-byte sprite
	 * count and sprite records. Returns the offset just past the records, where the group section
	 * starts.
	 */
	private static int parseScene() {
		int offset = 0;

		tileCount = readByteAt(sceneData, offset);
		offset++;
		tileIds = new byte[tileCount];

		for (int i = 0; i < tileCount; i++) {
			tileIds[i] = readByteAt(sceneData, offset);
			offset++;
		}

		sceneAnimCount = readIntAt(sceneData, offset, 2);
		offset += 2;
		sceneAnimIds = new short[sceneAnimCount];

		for (int i = 0; i < sceneAnimCount; i++) {
			sceneAnimIds[i] = (short) readIntAt(sceneData, offset, 2);
			offset += 2;
		}

		spriteCount = readIntAt(sceneData, offset, 2);
		offset += 2;
		spriteOffsets = new int[spriteCount];
		spriteRects = new short[spriteCount * 4];
		spriteBoxes = new short[spriteCount * 4];

		for (int i = 0; i < spriteCount; i++) {
			spriteOffsets[i] = offset;
			// Rect and box fields sit at offsets 16 to 30 from the start of each record, two bytes
			// each.
			spriteRects[i * 4] = (short) readIntAt(sceneData, offset + 12 + 3 + 1, 2);
			spriteRects[i * 4 + 1] = (short) readIntAt(sceneData, offset + 14 + 3 + 1, 2);
			spriteRects[i * 4 + 2] = (short) readIntAt(sceneData, offset + 16 + 3 + 1, 2);
			spriteRects[i * 4 + 3] = (short) readIntAt(sceneData, offset + 18 + 3 + 1, 2);
			spriteBoxes[i * 4] = (short) readIntAt(sceneData, offset + 20 + 3 + 1, 2);
			spriteBoxes[i * 4 + 1] = (short) readIntAt(sceneData, offset + 22 + 3 + 1, 2);
			spriteBoxes[i * 4 + 2] = (short) readIntAt(sceneData, offset + 24 + 3 + 1, 2);
			spriteBoxes[i * 4 + 3] = (short) readIntAt(sceneData, offset + 26 + 3 + 1, 2);
			// Each record begins with a 2-byte length covering the bytes after the 16-byte header,
			// so the next record starts at offset + 16 + length.
			offset += 16 + readIntAt(sceneData, offset, 2);

		}

		// Scene sprites take the first actor slots; actors added later are placed above them.
		actorCount = spriteCount;
		return offset;
	}

	private static void clearScene() {
		if (nextSceneId == 10) {
			hero = null;
		}

		tileCount = 0;
		tileIds = null;
		spriteCount = 0;
		sceneAnimCount = 0;
		sceneAnimIds = null;
		spriteOffsets = null;
		spriteRects = null;

	}

	private static void clearGroups() {
		groupCount = 0;
		groupIds = null;
		groupSizes = null;
		groupShapes = null;
		groupData = null;
	}

	/**
	 * Group layout: 1-byte count, then per group a 2-byte id, a 1-byte shape count and per shape a
	 * 2-byte id, a 1-byte length and length * 10 data bytes. A zero count only consumes the count
	 * byte and leaves the group arrays untouched.
	 */
	private static int parseGroups(int offset) {
		groupCount = readByteAt(sceneData, offset);

		if (groupCount == 0)
			return offset + 1;

		offset++;
		groupIds = new short[groupCount];
		groupSizes = new short[groupCount];
		groupShapes = new short[groupCount][];
		groupData = new byte[groupCount][][];

		for (int i = 0; i < groupCount; i++) {
			groupIds[i] = readShortAt(sceneData, offset);
			offset += 2;

			byte shapeCount = readByteAt(sceneData, offset);
			offset++;
			groupSizes[i] = shapeCount;
			groupShapes[i] = new short[shapeCount];
			groupData[i] = new byte[shapeCount][];

			for (int j = 0; j < shapeCount; j++) {
				groupShapes[i][j] = readShortAt(sceneData, offset);
				offset += 2;
				byte dataLength = readByteAt(sceneData, offset);
				offset++;
				// Example: a length byte of 3 gives 30 data bytes for this shape.
				groupData[i][j] = new byte[dataLength * 10];
				readBytes(sceneData, offset, groupData[i][j]);
				offset += groupData[i][j].length;
			}
		}

		return offset;
	}

	public static void clearImages() {
		images = null;

		animations = null;
		animCount = 0;
		animFlags = null;
	}

	/**
	 * Reads the entry count once to size animations and animFlags, then decodes each animation on
	 * first request. Later calls return the cached object.
	 */
	private static Animation loadAnimation(int animIndex) {
		DataInputStream stream = null;

		if (animations == null) {
			try {
				stream = openStream(Assets.paths[0]);
				animCount = stream.readShort();
				animations = new Animation[animCount];
				animFlags = new int[animCount];
			} catch (Exception e) {
			} finally {
				if (stream != null) {
					try {
						stream.close();
						stream = null;
						resourceBuffer = null;
						System.gc();
					} catch (IOException e) {
					}
				}
			}
		}

		try {
			if (animations[animIndex] == null) {
				stream = openEntry(Assets.paths[0], animIndex);
				stream.readUnsignedShort();

				Animation animation = new Animation();
				animation.read(stream);
				animations[animIndex] = animation;

				animFlags[animIndex] = animation.flags;
			}
		} catch (Exception e) {
			log("anim");
		} finally {
			if (stream != null) {
				try {
					stream.close();
					resourceBuffer = null;
					System.gc();
				} catch (IOException e) {
				}
			}
		}

		return animations[animIndex];
	}

	/**
	 * Sorts animIndices in place, so the caller's array order is changed. A single pass then reads
	 * the listed animations in file order.
	 */
	private static Animation[] loadAnimations(short[] animIndices) {
		DataInputStream stream = null;

		int lastIndex = animIndices.length - 1;
		for (int i = 0; i < animIndices.length - 1; i++)
			for (int j = 0; j < lastIndex - i; j++)
				if (animIndices[j] > animIndices[j + 1]) {
					short temp = animIndices[j];
					animIndices[j] = animIndices[j + 1];
					animIndices[j + 1] = temp;
				}

		// Tinh xen ke
		int[] entryGaps = new int[animIndices.length];
		entryGaps[0] = animIndices[0];
		for (int i = 0; i < entryGaps.length - 1; i++)
			entryGaps[i + 1] = animIndices[i + 1] - animIndices[i] - 1;
		try {
			stream = openStream(Assets.paths[0]);
			// When the tables already exist the count and index table are skipped, so the stream is
			// at the first body either way.
			if (animations == null) {
				animCount = stream.readShort();
				animations = new Animation[animCount];
				animFlags = new int[animCount];
				entryCount = animCount;
				resourceBuffer = new byte[entryCount * 6];
				stream.readFully(resourceBuffer, 0, entryCount * 6);
			} else {
				stream.skip(2 + animCount * 6);
			}

			for (int i = 0; i < entryGaps.length; i++) {
				// A gap of 0 means the next entry in the stream is the wanted one. For the first
				// element it also means index 0.
				if (entryGaps[i] == 0) {
					if (animations[animIndices[i]] == null) {
						stream.readUnsignedShort();

						Animation animation = new Animation();
						animation.read(stream);
						animations[animIndices[i]] = animation;

						animFlags[animIndices[i]] = animation.flags;
					} else {
						stream.skip(stream.readUnsignedShort());
					}
				}

				else if (entryGaps[i] > 0) {
					for (int j = 0; j < entryGaps[i]; j++) {
						stream.skip(stream.readUnsignedShort());
					}

					stream.readUnsignedShort();

					Animation animation = new Animation();
					animation.read(stream);
					animations[animIndices[i]] = animation;

					animFlags[animIndices[i]] = animation.flags;
				}

			}

		} catch (Exception e) {
			log(e.toString() + "anim");
		} finally {
			if (stream != null) {
				try {
					stream.close();
					resourceBuffer = null;
					System.gc();
				} catch (IOException e) {
				}
			}
		}
		return animations;
	}

	/**
	 * Images are filled in only for animations with bit 0 of flags clear. Each sprite and visible
	 * actor using this animation then receives a fresh per-frame image array.
	 */
	private static void loadAnimImages(int animIndex, boolean fromResources) {
		if (images == null) {
			images = new Image[ImageNames.names.length];
		}

		Animation animation = animations[animIndex];

		if ((animation.flags & 1) == 0) {
			for (int f = 0; f < animation.frames.length; f++) {
				int imageId = animation.frames[f];

				if (images[imageId] == null) {
					if (fromResources) {
						DataInputStream stream = null;

						try {
							stream = openEntry("/ai.bin", imageId);

							int dataLength = stream.readUnsignedShort();
							byte[] imageData = new byte[dataLength];
							stream.readFully(imageData);
							images[imageId] = Image.createImage(imageData, 0, imageData.length);

						} catch (Exception e) {
						} finally {
							if (stream != null) {
								try {
									stream.close();
									resourceBuffer = null;
									System.gc();
								} catch (IOException e) {
								}
							}
						}
					} else {
						try {
							images[imageId] = loadImage(
									replaceDelimited("/" + ImageNames.names[imageId], ".png", ".dat"));
						} catch (Exception e) {
							log("   error animation image");
						}
					}
				}
			}

			for (int i = 0; i < actorCount; i++) {
				if (sprites[i] != null && sprites[i].animation != null && sprites[i].animIndex == animIndex) {
					sprites[i].images = new Image[animation.frames.length];

					for (int f = 0; f < animation.frames.length; f++)
						sprites[i].images[f] = images[animation.frames[f]];
				}
			}

			for (int i = 0; i < visibleCount; i++) {
				if (visibleActors[i] != null && visibleActors[i].animation != null
						&& visibleActors[i].animIndex == animIndex) {
					visibleActors[i].images = new Image[animation.frames.length];

					for (int f = 0; f < animation.frames.length; f++)
						visibleActors[i].images[f] = images[animation.frames[f]];
				}
			}

		}
	}

	/**
	 * Replaces every occurrence of the search text. Example: "/a.png" becomes "/a.dat".
	 */
	private static String replaceDelimited(String word, String searchDelimiter, String replacementDelimiter) {
		ObjectList strings = splitString(word, searchDelimiter);
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < strings.size; i++) {
			result.append(strings.get(i));
			if (i != strings.size - 1)
				result.append(replacementDelimiter);
		}

		log(result.toString());
		return result.toString();
	}

	private static ObjectList splitString(String input, String delimiter) {
		ObjectList list = new ObjectList();
		String data = input;
		String token = null;

		while (data.indexOf(delimiter) != -1) {
			token = data.substring(0, data.indexOf(delimiter));
			data = data.substring(data.indexOf(delimiter) + delimiter.length());
			list.add(token);
		}

		list.add(data);
		return list;
	}

	/**
	 * The file holds a 4-byte length and the image bytes without the PNG signature; the signature
	 * is put back in front before decoding.
	 */
	private static Image loadImage(String filePath) {
		byte[] imageData = null;
		DataInputStream dis;

		try {
			dis = new DataInputStream("".getClass().getResourceAsStream(filePath));
			int size = dis.readInt();
			imageData = new byte[size + pngSignature.length];
			for (int i = 0; i < pngSignature.length; i++) {
				imageData[i] = pngSignature[i];
			}
			for (int i = 0; i < size; i++) {
				imageData[i + pngSignature.length] = dis.readByte();
			}
			dis.close();
		} catch (Exception e) {
			log(e.toString() + "Bản Chữ Hình Thêm Tái Sai Lầm" + filePath);
		}
		return Image.createImage(imageData, 0, imageData.length);
	}

	/**
	 * Drops the shared images of every frame and marks each sprite with this animation with flag
	 * 16, which collectVisible then excludes from drawing.
	 */
	public static void releaseAnimImages(int animIndex) {
		if (animations == null)
			return;

		Animation animation = animations[animIndex];

		for (int frameNumber = 0; frameNumber < animation.frames.length; frameNumber++) {
			int imageIndex = animation.frames[frameNumber];
			images[imageIndex] = null;

			for (int i = 0; i < actorCount; i++) {
				if (sprites[i].animIndex == animIndex) {
					sprites[i].setFlag(16, true);
					sprites[i].images = null;
				}
			}
		}

		System.gc();
	}

	public static Image getCachedImage(int imageIndex) {
		if (imageCache[imageIndex] == null) {
			try {
				imageCache[imageIndex] = loadImage(
						replaceDelimited(Assets.paths[imageIndex], ".png", ".dat"));
			} catch (Exception e) {
				log("!!! " + Assets.paths[imageIndex]);
			}
		}

		return (Image) imageCache[imageIndex];
	}

	/**
	 * Clears only the first slot holding this image.
	 */
	private static void removeCachedImage(Image image) {
		if (image == null)
			return;

		for (int i = 0; i < imageCache.length; i++) {
			if (image.equals(imageCache[i])) {
				imageCache[i] = null;
				return;
			}
		}
	}

	public static void clearCachedImage(int imageIndex) {
		imageCache[imageIndex] = null;

	}

	private static void resetActors() {
		visibleCount = 0;
		actorCount = 0;

		for (int i = 0; i < actorCapacity; i++) {
			sprites[i].reset();
			sprites[i].images = null;
			sprites[i].listIndex = -1;
		}
	}

	/**
	 * Actors are handed out downwards from the top of the array, so freeIndex starts at the
	 * capacity.
	 */
	private static void allocActors() {
		visibleCount = 0;
		actorCount = 0;
		sprites = new Sprite[actorCapacity];
		visibleActors = new Sprite[actorCapacity];

		for (int i = 0; i < actorCapacity; i++) {
			sprites[i] = new Sprite();
			sprites[i].listIndex = -1;
		}

		freeIndex = actorCapacity;
		pendingSpriteCount = 0;
	}

	/**
	 * An active actor takes the next free slot from the top of the array. An inactive one is a
	 * separate object that only records the current freeIndex. Both load the animation and its
	 * images first.
	 */
	public static Sprite createActor(int type, int row, boolean active) {
		Sprite sprite;

		loadAnimation(type);
		loadAnimImages(type, false);

		if (active) {
			freeIndex--;

			sprite = sprites[freeIndex].init(freeIndex, type, row);
			sprites[freeIndex].activate();
			pendingSpriteCount++;
		} else {
			sprite = new Sprite();
			sprite.init(freeIndex, type, row);
		}

		return sprite;
	}

	private static void swapActors(Sprite[] actors, int index1, int index2) {
		Sprite temp = actors[index2];
		actors[index2] = actors[index1];
		actors[index1] = temp;
	}

	public static Sprite findActorById(int id) {
		for (int i = 0; i < sprites.length; i++) {
			if (id == sprites[i].id) {
				return sprites[i];
			}
		}

		return null;
	}

	/**
	 * Scene-defined slots below spriteCount are reset in place and keep their index, marked with
	 * flag 28. Higher slots are moved toward the end and the count is reduced.
	 */
	private static void removeActor(int index) {
		if (index < spriteCount) {

			sprites[index].reset();
			sprites[index].listIndex = index; // Da khoi tao lai
			sprites[index].setFlag(28, true);

		} else {
			for (int i = index; i < actorCount; i++) {
				if (i + 1 < sprites.length) {
					sprites[i + 1].listIndex--;
					sprites[i].listIndex = -1;

					sprites[i].reset();
					Sprite temp = sprites[i + 1];
					sprites[i + 1] = sprites[i];
					sprites[i] = temp;
				}
			}

			actorCount--;
		}

		updateVisible();
	}

	/**
	 * An actor is listed only if it is in use, has neither flag 16 nor flag 64, and has an
	 * animation whose bit 0 is clear.
	 */
	private static void collectVisible(int index) {
		Sprite actor = sprites[index];
		if (actor.listIndex > -1) {
			if (!actor.hasFlag(16 | 64)) {
				if (actor.animation != null && (actor.animation.flags & 1) == 0) {
					visibleActors[visibleCount] = actor;
					visibleCount++;
				}
			}
		}
	}

	public static void updateVisible() {
		visibleCount = 0;
		for (int i = 0; i < actorCount; i++) {
			collectVisible(i);
		}
	}

	private static void log(String message) {
		System.out.println(message);
	}

	// doc thi FILE
	private static DataInputStream openStream(String filePath) {
		return new DataInputStream(filePath.getClass().getResourceAsStream(filePath));
	}

	// Mo file goi va nhay toi muc index
	private static DataInputStream openEntry(String filePath, int index) throws Exception {
		DataInputStream stream = new DataInputStream(filePath.getClass().getResourceAsStream(filePath));

		entryCount = stream.readUnsignedShort();
		resourceBuffer = new byte[entryCount * 6];
		stream.readFully(resourceBuffer, 0, entryCount * 6);

		int prevSlot = 0;
		int startOffset = 0;
		// A redirect of -1 means the entry's own slot is used; any other value makes the entry
		// share the data of slot redirectSlot instead.
		short redirectSlot = (short) readIntAt(resourceBuffer, index * 6 + 4, 2);

		if (redirectSlot == -1) {
			if (index > 0) {
				// The start of entry n is the end offset of entry n-1; entry 0 starts at 0.
				// Example: ends 40 and 95 give entry 1 bytes 40 to 95.
				startOffset = readIntAt(resourceBuffer, (index - 1) * 6, 4);
				prevSlot = index - 1;
			}

			// A previous end of -1 walks further back until a real offset is found, so empty slots
			// inherit the start of the last filled one.
			while (startOffset == -1) {
				startOffset = readIntAt(resourceBuffer, prevSlot * 6, 4);
				prevSlot--;
			}
		} else {
			if (redirectSlot > 0) {
				startOffset = readIntAt(resourceBuffer, (redirectSlot - 1) * 6, 4);
				prevSlot = redirectSlot - 1;
			}
			while (startOffset == -1) {
				startOffset = readIntAt(resourceBuffer, prevSlot * 6, 4);
				prevSlot--;
			}

		}

		// The skip is counted from just after the index table, so stored offsets are relative to
		// the first entry body.
		entryStart = startOffset;
		stream.skip(startOffset);

		return stream;
	}

	// Kích thước File: from the start openEntry skipped to, to the end of the slot it read
	private static int entryLength(int index) {
		int startOffset = entryStart;
		short redirectSlot = (short) readIntAt(resourceBuffer, index * 6 + 4, 2);

		int endOffset = readIntAt(resourceBuffer, (redirectSlot == -1 ? index : redirectSlot) * 6, 4);
		return endOffset - startOffset;
	}

	// Doc so nguyen big-endian dai len byte
	public static final int readIntAt(byte[] data, int start, int len) {
		int r = 0;
		for (int i = 0; i < len; i++) {
			// Big-endian: each earlier byte is shifted 8 bits further left. Example: bytes 0x01
			// 0x2C with len 2 give 300. With len 4 the result may be negative.
			r |= ((data[start + i] & 0xff) << ((len - i - 1) << 3));
		}

		return r;
	}

	public static short readShortAt(byte[] data, int start) {
		// The high byte keeps its sign, so 0xFF 0xFE reads as -2.
		short r = (short) (data[start] << 8);

		r += (data[start + 1] & 0xff);

		return r;
	}

	/**
	 * Sign-extended, so counts stored here above 127 come back negative.
	 */
	public static byte readByteAt(byte[] data, int start) {
		return data[start];
	}

	private static byte[] readBytes(byte[] src, int start, byte[] dest) {
		System.arraycopy(src, start, dest, 0, dest.length);
		return dest;
	}

	// Am Thanh
	private static void loadSound(int soundIndex) {
		if (players[soundIndex] == null) {
			DataInputStream stream = null;

			try {
				stream = openEntry(Assets.paths[64], soundIndex);

				byte[] soundData = new byte[entryLength(soundIndex)];
				stream.readFully(soundData);

				InputStream soundStream = new ByteArrayInputStream(soundData);

				players[soundIndex] = Manager.createPlayer(soundStream, "audio/midi");
				players[soundIndex].realize();

				soundStream.close();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
						resourceBuffer = null;
						System.gc();
					} catch (IOException e) {
					}
				}
			}

			lastPlayTime = System.currentTimeMillis();
		}
	}

	private static void playSound(int soundIndex, int loopCount) {
		if (soundIndex < 0)
			return;

		currentLoopCount = loopCount;
		currentSound = soundIndex;

		// Sounds play only when soundEnabled is set and the canvas is not hidden; the index and
		// loop count are still recorded so the sound can be restarted later.
		if (soundEnabled && !isHidden) {
			if (players == null) {
				try {
					// Opening entry 0 fills entryCount, which sizes the player table to one slot
					// per sound.
					DataInputStream dis = openEntry(Assets.paths[64], 0);
					dis.close();
					players = new Player[entryCount];
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			loadSound(soundIndex);

			if (players[soundIndex] == null || players[soundIndex].getState() == Player.STARTED)
				pauseSound();

			try {
				long currentTime = System.currentTimeMillis();
				// Waits 100 ms when the last load happened less than 100 ms ago.
				if (currentTime - lastPlayTime < 100) {
					Thread.sleep(100);
				}

				currentLoopCount = loopCount;
				currentSound = soundIndex;
				players[soundIndex].setLoopCount(loopCount);

				// Volume scales in steps of 12 per soundVolume, so level 8 gives 96.
				setVolume(soundVolume * 12, players[soundIndex]);
				players[soundIndex].start();

			} catch (Exception e) {
				log("pSd");
			}
		}
	}

   // Stops and rewinds a song; when release is set, the player is closed and freed.
   private static void stopSound(int index, boolean release) {
      // Negative indexes, a missing song table or an empty slot are ignored.
      if (index >= 0 && players != null && players[index] != null) {
         try {
            players[index].stop();
            players[index].setMediaTime(0L);
            if (release) {
               players[index].close();
               players[index] = null;
               currentSound = -1;
               currentLoopCount = -1;
               // The collection is requested right after freeing, so the player's memory can be
               // reclaimed before the next one is loaded.
               System.gc();
            }

            // The stop time is recorded even when the player is kept.
            lastPlayTime = System.currentTimeMillis();
         } catch (Exception e) {
            log("sSd");
         }

      }
   }

   private static void pauseSound() {
      stopSound(currentSound, false);
   }

   private static void setVolume(int level, Player player) {
      try {
         if (player != null) {
            VolumeControl control;
            // Players without a volume control are left unchanged.
            if ((control = (VolumeControl)player.getControl("VolumeControl")) != null) {
               control.setLevel(level);
               control.setMute(false);
            }
         }
      } catch (Exception e) {
      }

   }

   public static void resetKeyState() {
      // Keys pressed in this update are reported as released, so code that waits for a release
      // still sees one after the reset.
      keysReleased |= keysPressed;
      pendingTap = 0;
      keysDoubleTapped = 0;
      keysPressed = 0;
      keyState = 0;
      tapCounter = 0;
      keyBits = 0;

      // keyTimers must hold at least 32 entries.
      for(int i = 0; i < 32; ++i) {
         keyTimers[i] = 0;
      }

   }

   private static int getRawKeys() {
      return keyBits;
   }

   // Updates held, newly pressed and released keys; a repeat press of the same keys within 4 updates counts as a double tap.
   private static void updateKeyState() {
      int raw = getRawKeys();
      // Pressed and released are edges relative to the previous update, so each of them lasts for
      // one update only.
      keysPressed = ~keyState & raw;
      keysReleased = keyState & ~raw;
      keyState = raw;
      ++tapCounter;
      if (keysPressed != 0) {
         // A double tap needs a press of exactly the same key set while the previous press is
         // still pending, and fewer than 4 updates after it.
         if (pendingTap != 0 && tapCounter < 4 && pendingTap == keysPressed) {
            keysDoubleTapped = keysPressed;
            pendingTap = 0;
            return;
         }

         tapCounter = 0;
         keysDoubleTapped = 0;
         pendingTap = keysPressed;
      } else if (keysDoubleTapped != 0) {
         keysDoubleTapped = 0;
      }

   }

   public static boolean isKeyHeld(int mask) {
      if ((keyState & mask) != 0) {
         return true;
      }
      return false;
   }

   public static boolean isKeyPressed(int mask) {
      if ((keysPressed & mask) != 0) {
         return true;
      }
      return false;
   }

   public final void keyPressed(int keyCode) {
      pressKeyBits(toKeyMask(keyCode));
   }

   public final void keyReleased(int keyCode) {
      releaseKeyBits(toKeyMask(keyCode));
   }

   private static void pressKeyBits(int mask) {
      keyBits |= mask;
   }

   private static void releaseKeyBits(int mask) {
      keyBits &= ~mask;
   }

   // Maps a key code to the game's key bit: digits, star and pound first, then game actions, then soft keys.
   private int toKeyMask(int keyCode) {
      switch(keyCode) {
      case Canvas.KEY_POUND:
         return 1048576;
      case Canvas.KEY_STAR:
         return 524288;
      case Canvas.KEY_NUM0:
         return 65536;
      case Canvas.KEY_NUM1:
         return 4096;
      case Canvas.KEY_NUM2:
         return 256;
      case Canvas.KEY_NUM3:
         return 8192;
      case Canvas.KEY_NUM4:
         return 512;
      case Canvas.KEY_NUM5:
         return 128;
      case Canvas.KEY_NUM6:
         return 1024;
      case Canvas.KEY_NUM7:
         return 16384;
      case Canvas.KEY_NUM8:
         return 2048;
      case Canvas.KEY_NUM9:
         return 32768;
      default:
         try {
            // Digits and star or pound are matched before game actions, so a digit key never maps
            // to a direction here.
            switch(this.getGameAction(keyCode)) {
            case Canvas.UP:
               return 4;
            case Canvas.LEFT:
               return 1;
            case Canvas.RIGHT:
               return 2;
            case Canvas.DOWN:
               return 8;
            }
         } catch (Exception e) {
         }

         // Soft key codes may be negative depending on the handset, so only the absolute value is
         // matched.
         switch(Math.abs(keyCode)) {
         case 5:
         case 20:
            return 16;
         case 6:
         case 21:
            return 32;
         case 7:
         case 22:
            return 64;
         default:
            return 0;
         }
      }
   }

   public static void drawImageTransformed(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      boolean rotated = (transform & 4) != 0;
      int offset = computeAnchorOffset(anchor, transform, width, height);
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // The packed offset holds x in the high 16 bits and y in the low 16; the short casts
      // sign-extend each half back to an int.
      x -= (short)(offset >> 16 & '\uffff');
      y -= (short)(offset & '\uffff');
      if (rotated) {
         int swap = width;
         width = height;
         height = swap;
      }

      g.setClip(x, y, width, height);
      // The source rectangle stays in unrotated image coordinates. For flips and rotations the
      // draw position is shifted so that the wanted region lands inside the clip set above.
      switch(transform) {
      case 0:
         directGraphics.drawImage(image, x - srcX, y - srcY, 0, 0);
         break;
      case 1:
         directGraphics.drawImage(image, x - srcX, y - (image.getHeight() - srcY - height), 0, 16384);
         break;
      case 2:
         directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, 0, 8192);
         break;
      case 3:
         directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - (image.getHeight() - srcY - height), 0, 180);
         break;
      case 4:
         // Transform 4 swaps the axes, so srcY shifts x and srcX shifts y. The DirectGraphics
         // value is the horizontal flip flag plus a 270-degree rotation.
         directGraphics.drawImage(image, x - srcY, y - srcX, 0, 8462);
         break;
      case 5:
         directGraphics.drawImage(image, x - (image.getHeight() - srcY - width), y - srcX, 0, 270);
         break;
      case 6:
         directGraphics.drawImage(image, x - srcY, y - (image.getWidth() - srcX - height), 0, 90);
         break;
      case 7:
         // Transforms 5 to 7 measure from the far edges using image height against width and image
         // width against height, because the axes are swapped.
         directGraphics.drawImage(image, x - (image.getHeight() - srcY - width), y - (image.getWidth() - srcX - height), 0, 8282);
         break;
      default:
         // Only transforms 0 to 7 are accepted.
         throw new IllegalArgumentException();
      }

      // This restores the clip only as a rectangle at the origin with the saved size; the saved
      // clip position is not kept.
      g.setClip(0, 0, clipWidth, clipHeight);
   }

   public static void drawSpriteFrame(Graphics g, int frame, Image image, int x, int y, int transform, int anchor, int frameWidth, int frameHeight) {
      // A frame of -1 means nothing is drawn.
      if (frame != -1) {
         int columns = image.getWidth() / frameWidth;
         // Frames are laid out row by row in the strip. For example, a 64-pixel-wide image with
         // 16-pixel frames has 4 columns, so frame 5 starts at source (16, 16).
         drawImageTransformed(g, image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, transform, x, y, anchor);
      }
   }

   // Draws a number left-padded with zeros, taking each glyph from a strip image in the order of charset.
   public static void drawDigits(Graphics g, Image image, String text, String charset, int x, int y, int digitWidth, int digitHeight, int anchor, int spacing, int minLength) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(text);

      for(int padded = buffer.length(); padded < minLength; ++padded) {
         buffer.insert(0, "0");
      }

      int count = (text = buffer.toString()).length();
      // The extra spacing is counted once in the anchor width, while each glyph advances by
      // digitWidth + spacing.
      int offset = computeAnchorOffset(anchor, 0, count * digitWidth + spacing, digitHeight);
      // The x part is taken with a mask and an arithmetic shift instead of a short cast. For
      // example, a centred width of 40 gives an offset of 20 << 16, so x moves left by 20.
      x -= (offset & -65536) >> 16;
      y -= offset & '\uffff';

      for(int i = 0; i < count; ++i) {
         int index;
         // Characters missing from the charset draw nothing but still advance x.
         if ((index = charset.indexOf(text.charAt(i))) != -1) {
            drawImageTransformed(g, image, index * digitWidth, 0, digitWidth, digitHeight, 0, x, y, 0);
         }

         x += digitWidth + spacing;
      }

   }

   private static void fillScreen(Graphics g, int color) {
      g.setColor(color);
      // This fills a fixed 176 by 208 area, not the canvas size.
      g.fillRect(0, 0, 176, 208);
   }

   // Returns the anchor's offset packed as (x << 16 | y).
   private static int computeAnchorOffset(int anchor, int transform, int width, int height) {
      int offsetX = 0;
      int offsetY = 0;
      // A transform with bit 4 set swaps width and height before anchoring, so the offset matches
      // the drawn size.
      if ((transform & 4) != 0) {
         int swap = width;
         width = height;
         height = swap;
      }

      // The baseline flag (64) is rejected.
      if ((anchor & 64) != 0) {
         throw new IllegalArgumentException();
      } else {
         if ((anchor & 1) != 0) {
            offsetX = width >> 1;
         } else if ((anchor & 8) != 0) {
            offsetX = width;
         }

         if ((anchor & 2) != 0) {
            offsetY = height >> 1;
         } else if ((anchor & 32) != 0) {
            offsetY = height;
         }

         // For example, a width of 30 and a height of 20 with both centre flags set packs to 15 <<
         // 16 | 10.
         return offsetX << 16 | offsetY;
      }
   }

   private static String[] wrapText(String text, Font font, int maxWidth, char separator) {
      Vector lines = new Vector();

      try {
         int lineStart = 0;
         int breakPos = 0;
         // The separator appended at the end makes sure the last line is always emitted.
         String source = text + separator;

         for(int i = 0; i < source.length(); ++i) {
            char ch;
            boolean isSeparator = (ch = source.charAt(i)) == separator;
            // A line may break after a single-byte space or comma, at the separator, or at any
            // wide character, since wide text has no spaces to break on.
            if ((ch == ' ' || ch == ',') && isSingleByteChar(ch) || isSeparator || !isSingleByteChar(ch)) {
               breakPos = i;
            }

            boolean overflow = font.stringWidth(source.substring(lineStart, i + 1)) > maxWidth;
            if (overflow || isSeparator) {
               // When a line overflows, the break moves to the current character, which then
               // starts the next line.
               if (overflow) {
                  breakPos = i;
               }

               lines.addElement(source.substring(lineStart, breakPos));
               if (isSeparator) {
                  // The separator itself is skipped; an overflow break keeps its character.
                  lineStart = breakPos + 1;
               } else {
                  lineStart = breakPos;
               }
            }
         }
      } catch (Exception e) {
         log("subS");
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   private static boolean isSingleByteChar(char ch) {
      // Characters from 0x8000 upward become negative as a short and also count as single-byte
      // here.
      if ((short)ch < 255) {
         return true;
      }
      return false;
   }

   public static int drawWrappedString(Graphics g, String text, int x, int y, int anchor, int color, int maxWidth, char separator, Font font) {
      // Text that fits is drawn directly as one line, whatever separators it contains.
      if (font.stringWidth(text) > maxWidth) {
         String[] lines;
         int count = (lines = wrapText(text, font, maxWidth, separator)).length;
         if (lines.length > 0) {
            g.setColor(color);

            for(int i = 0; i < count; ++i) {
               g.drawString(lines[i], x, y + i * font.getHeight(), anchor);
            }

            // The return value is the number of lines drawn, letting callers advance by that many
            // font heights.
            return count;
         } else {
            return 0;
         }
      } else {
         g.setColor(color);
         g.drawString(text, x, y, anchor);
         return 1;
      }
   }

   // Reads a UTF-16 text resource (skipping its 2-byte mark) into lines, dropping the character before each line feed.
   private static String[] readLines(String path) {
      StringBuffer buffer = new StringBuffer();
      Vector lines = new Vector();
      DataInputStream stream = null;

      try {
         (stream = new DataInputStream(path.getClass().getResourceAsStream(path))).skip(2L);

         char ch;
         // readChar never yields -1, so the loop ends only through the EOFException, which is
         // caught silently; the stream is closed below.
         while((ch = stream.readChar()) != -1) {
            if (ch == '\n') {
               // The character before each line feed is dropped, which removes the carriage return
               // of CRLF line ends. A file must not contain a line feed at its very start.
               buffer.deleteCharAt(buffer.length() - 1);
               lines.addElement(buffer.toString());
               buffer.delete(0, buffer.length());
            } else {
               buffer.append(ch);
            }
         }

      } catch (EOFException e) {
      } catch (IOException e) {
         log(path);
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }
      }

      // A last line without a trailing line feed is still kept.
      if (buffer.length() > 0) {
         lines.addElement(buffer.toString());
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * When not flipped, this is a merge sort by sortY times scale. When flipped, the halves are
    * still sorted, then an overlap-based pairwise swap pass reorders the whole range by isometric
    * bounds.
    */
   private void sortSprites(Sprite[] sprites, int count) {
      if (count > 1) {
         Sprite[] first = new Sprite[count >> 1];
         Sprite[] second = new Sprite[count - (count >> 1)];

         int i;
         for(i = 0; i < count >> 1; ++i) {
            first[i] = sprites[i];
         }

         for(i = count >> 1; i < count; ++i) {
            second[i - (count >> 1)] = sprites[i];
         }

         this.sortSprites(first, count >> 1);
         this.sortSprites(second, count - (count >> 1));
         if (flipped) {
            for(i = 0; i < count; ++i) {
               for(int j = i + 1; j < count; ++j) {
                  int keyA = isoKey(sprites[i].posX, sprites[i].posY * sprites[i].scale);
                  short topA = (short)(keyA & '\uffff');
                  short leftA = (short)(keyA >> 16 & '\uffff');
                  int rightA = leftA + sprites[i].offsets[2];
                  int bottomA = topA + sprites[i].offsets[3];
                  int keyB = isoKey(sprites[j].posX, sprites[j].posY * sprites[j].scale);
                  short topB = (short)(keyB & '\uffff');
                  short leftB = (short)(keyB >> 16 & '\uffff');
                  int rightB = leftB + sprites[j].offsets[2];
                  int bottomB = topB + sprites[j].offsets[3];
                  // The pair is swapped when their boxes intersect and A lies fully below or right
                  // of B, so that B draws first.
                  if (bottomA > topB && rightA > leftB && (topA >= bottomB || leftA >= rightB)) {
                     Sprite swap = sprites[j];
                     sprites[j] = sprites[i];
                     sprites[i] = swap;
                  }
               }
            }
         } else {
            this.mergeSprites(sprites, first, second, count >> 1, count - (count >> 1));
         }
      }

   }

   private static void mergeSprites(Sprite[] target, Sprite[] first, Sprite[] second, int firstCount, int secondCount) {
      int i = 0;
      int j = 0;

      for(int k = 0; k < firstCount + secondCount; ++k) {
         // Ties go to the first half because the comparison uses <=, which keeps the sort stable.
         if (i < firstCount && j < secondCount && sortsBefore(first[i], second[j])) {
            target[k] = first[i];
            ++i;
         } else if (i < firstCount && j < secondCount && !sortsBefore(first[i], second[j])) {
            target[k] = second[j];
            ++j;
         } else if (i >= firstCount) {
            target[k] = second[j];
            ++j;
         } else if (j >= secondCount) {
            target[k] = first[i];
            ++i;
         }
      }

   }

   private static int[] getPixels(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      return pixels;
   }

   private static Image createImage(int[] pixels, int width, int height) {
      return Image.createRGBImage(pixels, width, height, true);
   }

   // Inverts the colour channels of every pixel, keeping alpha; opaque white becomes transparent before inverting.
   private static Image invertImage(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = getPixels(image);

      for(int row = 0; row < height; ++row) {
         for(int col = 0; col < width; ++col) {
            // Opaque white becomes transparent white first, so after inverting it ends as fully
            // transparent black.
            if (pixels[row * width + col] == -1) {
               pixels[row * width + col] = 16777215;
            }

            int pixel = pixels[row * width + col];
            // Alpha is kept by the shift pair; each colour channel becomes 255 minus its value.
            pixels[row * width + col] = (pixel & ~0xffffff) >> 24 << 24 | 255 - ((pixel & 0xff0000) >> 16) << 16 | 255 - ((pixel & 0xff00) >> 8) << 8 | 255 - (pixel & 0xff);
         }
      }

      return createImage(pixels, width, height);
   }

   private static boolean sortsBefore(Sprite first, Sprite second) {
      boolean smaller = false;
      if (first.sortY * first.scale <= second.sortY * second.scale) {
         smaller = true;
      }

      return smaller;
   }
}
