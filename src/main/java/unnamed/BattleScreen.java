/*
 * Runs one turn-based battle between the party held in GameCanvas.heroes and a list of enemies,
 * with the owner calling startBattle once and then update and render(Graphics) every frame. The
 * int field state selects the step in progress: command ring (0), an action playing out (1),
 * victory screens (2), enemy or hero targeting (4, 5), item grid (7), skill list (11), enemy
 * decision (12), the pause between turns (14) and the paid all-enemy strike prompt (15). Player
 * input and the enemy decision fill actionType, currentSkill and the selected targets. applyAction
 * then turns them into hp changes and floating numbers, and tickIdle calls advanceTurn to pick the
 * next actor or close the round. Heroes and enemies share one index space in actors, statusEffects
 * and damageNumbers, with heroes first, and the value 100 in a target field means the whole side.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen implements GameData {
    /**
     * Current step of the battle. update and render each switch on it, and a value with no case in
     * either does nothing that frame, so a new step needs a case in both.
     */
    public int state;
    /**
     * Step to return to when key 64 cancels a selection. Some values also steer behaviour: state 5
     * plays the item animation only when this is 7, and applyAction switches to fixed power when
     * it is 15.
     */
    public int previousState;
    /**
     * Background image ids by stage. With a single entry only stage 0 is a valid index, and
     * release frees the image this entry names.
     */
    public int[] backgroundImages = { 2 };
    public GameCanvas canvas;
    public int stage;
    /**
     * One row per hero of {skillId, level} pairs for the usable skills, built by loadSkills.
     * skillCursor indexes the row of activeAlly, and applyAction reads column 1 of that slot for
     * the skill level.
     */
    public byte[][][] skillSlots;
    /**
     * Hero under the targeting arrow or receiving the current enemy action or item. The value 100
     * stands for every living hero, and the code that indexes arrays checks for it first.
     */
    public int selectedAlly;
    /**
     * Enemy under the targeting arrow or hit by the current hero action. The value 100 means all
     * enemies, set by all-enemy skills and the paid strike, and left and right keys are ignored
     * while it holds.
     */
    public int selectedEnemy;
    /**
     * Index of the highlighted slot in skillSlots[activeAlly]. State 11 keeps it between 0 and the
     * row length minus one, and it is still read after the list closes, when the skill's level is
     * needed for the MP cost and power.
     */
    public int skillCursor;
    /**
     * Hero whose turn it is. It indexes heroes, actors and skillSlots, and render also uses it to
     * choose the portrait and the stat bars.
     */
    public int activeAlly;
    /**
     * Enemy acting in states 12 and 1. Its sprite is actors[allyCount + activeEnemy], and its home
     * slot is read from enemyX and enemyY when it walks back.
     */
    public int activeEnemy;
    public int allyCount;
    public int enemyCount;
    /**
     * Battle kind passed to startBattle. Only the value 1 is tested here, and it blocks escape the
     * same way practice does.
     */
    public int battleType;
    /**
     * Skill being used, a shared object from skillTable or from an enemy's skill fields, never a
     * copy. It is set back to null when an attack or skill action finishes.
     */
    public Skill currentSkill;
    /**
     * Sprites for every combatant. Heroes fill indices 0 to allyCount - 1 and enemy i sits at
     * allyCount + i, so the same index reaches statusEffects and damageNumbers.
     */
    public Sprite[] actors;
    /**
     * Effect sprites created in loadSkills. findEffect hands out these same objects, so each cast
     * replays an existing sprite instead of creating a new one.
     */
    public ObjectList effectSprites;
    /**
     * Command ring sprite. Its animation index doubles as the highlighted command, 1 to 5, with 0
     * being the opening animation during which input is ignored.
     */
    public Sprite menu;
    /**
     * Sprite that plays item effects over the target hero. It is built once in startBattle and
     * reused for every item.
     */
    public Sprite itemEffect;
    /**
     * Last random draw. The same field is reused for escape, criticals, status chances, the enemy
     * skill pick and the reward rolls, so its value only matters right after it is set.
     */
    public int roll;
    /**
     * Per actor {status type, rounds elapsed, x, y}, with all four -1 when there is none. Type 0
     * makes turn order skip the actor, type 1 cuts its defense to 30% and type 2 drains hp each
     * round. x and y fix where drawStatus puts the icon.
     */
    public int[][] statusEffects;
    /**
     * Per actor {kind, value, x, y, rise}. Kind -1 shows nothing, 0 is a hit, 1 and 2 are item
     * values and 3 a critical. Rise counts the frames the number has floated and is reset to 0
     * when a new number is written.
     */
    public int[][] damageNumbers;
    /**
     * Battle copies of the enemyTable rows. Enemy i here matches actors[allyCount + i].
     */
    public Enemy[] enemies;
    /**
     * Selects the branch of applyAction. 1 is the basic hero attack, 2 and 3 are single- and
     * all-enemy hero skills, 4 and 5 are item use, -1 is a plain enemy attack, and -2 and -3 are
     * single- and all-hero enemy skills.
     */
    public int actionType;
    /**
     * A practice battle cannot be fled, grants no rewards and reloads the party from /h.zq when
     * won.
     */
    public boolean practice;
    /**
     * Sprite whose animation times the current action when set. When null, the acting actor's own
     * animation times the hit and the end of the action instead.
     */
    public Sprite projectile;
    /**
     * Non-zero from the moment a skill is committed until the action that used it finishes. Every
     * finishing branch of applyAction clears it.
     */
    public int blackout;
    /**
     * Argument that state 14 passes to advanceTurn. True walks on to the next hero and false to
     * the next enemy. A hero's finished action sets it true and an enemy's sets it false.
     */
    public boolean allyTurn;
    /**
     * Frame counter for the pause in state 14. It starts at 1 and tickIdle resets it to 0 each
     * time it fires.
     */
    public int idleCounter;
    /**
     * Per hero flags set while rewards are applied and read by drawResults. They choose which
     * level, realm and skill lines appear, and computeRewards clears all three arrays.
     */
    public boolean[] levelRaised;
    public boolean[] realmRaised;
    public boolean[] skillLearned;
    /**
     * Per hero id of the last skill unlocked in results phase 1. drawResults looks up its name in
     * skillTable.
     */
    public byte[] learnedSkill;
    /**
     * Selected cell of the 5 by 4 item grid, 0 to 19 in row-major order. It also indexes
     * itemCounts for the item id and the stack size.
     */
    public byte itemCell;
    /**
     * Consumable id in itemCell, taken from itemCounts column 0, or -1 for an empty cell. It
     * indexes consumableTable and consumableNames, so it must be valid whenever the pop-up is
     * open.
     */
    public int itemId;
    /**
     * Highlighted entry of the item pop-up, 0 or 1.
     */
    public byte menuOption;
    /**
     * Glyph run ids of the pop-up rows, used both as the action code and as the label. It is null
     * while the grid itself has focus, and updateItemMenu branches on that.
     */
    public byte[] itemMenuOptions;
    /**
     * True while the pop-up shows the quantity and cost panel of a purchase instead of its option
     * list.
     */
    public boolean buying;
    /**
     * Purchase quantity, kept between 1 and 9 by the left and right keys while buying.
     */
    public byte quantity;
    /**
     * Price of the purchase, recomputed from consumableTable column 6 times quantity on every
     * change.
     */
    public int totalCost;
    /**
     * First skill row visible in the three-row list. It moves only when the cursor nears the
     * window edge, as traced in state 11.
     */
    private int skillScroll;
    /**
     * Counter that cycles 0 to 15 in drawCursors. Its upper bit gives the one-pixel bob of the
     * targeting arrows.
     */
    public int animFrame;
    /**
     * Rewards from computeRewards as {exp, soul, gold, dropped item id or -1}. Exp and soul are
     * per-hero shares. Gold is the same share and is added to the purse only once.
     */
    private short[] battleResults;
    /**
     * Step of the victory screens: 0 rewards, 1 level and realm rises, 2 unlocked skills. The
     * value -1 makes updateResults and drawResults do nothing.
     */
    private int resultPhase;
    /**
     * Set when a level, realm or skill rose during the current results phase. It decides whether
     * the next phase is shown or the battle ends at once.
     */
    private boolean levelUpPending;

    /**
     * Sets only defaults. canvas, actors, menu and enemies stay null until startBattle, so update
     * and render must not be called before it.
     */
    public BattleScreen(boolean practice) {
        this.effectSprites = new ObjectList();
        this.roll = 0;
        this.actionType = 0;
        this.blackout = 0;
        this.allyTurn = false;
        this.idleCounter = 1;
        this.battleResults = new short[4];
        this.levelUpPending = false;
        this.itemMenuOptions = null;
        this.quantity = 0;
        this.totalCost = 0;
        this.skillScroll = 0;
        this.practice = practice;
    }

    /**
     * Stage must index backgroundImages, and allyCount (taken from partySize) and enemyIds.length
     * select rows of the position tier tables. Both must be at least 1 because each selects row
     * count-1.
     */
    public final void startBattle(GameCanvas canvas, int stage, int[] enemyIds, int battleType) {
        this.canvas = canvas;
        this.stage = stage;
        this.battleType = battleType;
        // The hero count comes from the global party size, so heroes[0] to heroes[partySize - 1]
        // must already exist.
        this.allyCount = GameCanvas.partySize;
        // These result arrays are sized per hero here and reset to false by computeRewards before
        // the victory screens read them.
        this.levelRaised = new boolean[this.allyCount];
        this.realmRaised = new boolean[this.allyCount];
        this.skillLearned = new boolean[this.allyCount];
        this.learnedSkill = new byte[this.allyCount];
        this.skillSlots = new byte[this.allyCount][][];
        this.enemyCount = enemyIds.length;
        this.enemies = new Enemy[this.enemyCount];
        // One array for both sides in the order heroes then enemies. The index allyCount + i
        // recurs throughout the class to reach enemy i.
        this.actors = new Sprite[this.allyCount + this.enemyCount];

        for (int index = 0; index < this.allyCount + this.enemyCount; index++) {
            // The placeholder Sprite is discarded on either branch, since both assign
            // createActor's result to actor.
            Sprite actor = new Sprite();
            if (index < this.allyCount) {
                actor = GameCanvas.createActor(GameCanvas.heroes[index].spriteId, 0, false);
                // Position tables are indexed by team size minus one, then by slot. With two
                // heroes, row allyX[1] holds both their x values, so the rows must be at least as
                // long as the team.
                actor.posX = GameData.allyX[this.allyCount - 1][index];
                actor.posY = GameData.allyY[this.allyCount - 1][index];
            } else {
                actor = GameCanvas.createActor(GameCanvas.enemyTable[enemyIds[index - this.allyCount]].spriteId, 0, false);
                actor.posX = GameData.enemyX[this.enemyCount - 1][index - this.allyCount];
                actor.posY = GameData.enemyY[this.enemyCount - 1][index - this.allyCount];
                // A fresh Enemy receives the table row's fields one by one. Battle damage then
                // lowers hp on this copy only, so enemyTable keeps its full values for later
                // battles, while skill1 to skill3 still refer to the shared Skill objects.
                this.enemies[index - this.allyCount] = new Enemy();
                this.enemies[index - this.allyCount].name = GameCanvas.enemyTable[enemyIds[index - this.allyCount]].name;
                this.enemies[index - this.allyCount].spriteId = GameCanvas.enemyTable[enemyIds[index - this.allyCount]].spriteId;
                this.enemies[index - this.allyCount].spiritReward = GameCanvas.enemyTable[enemyIds[index - this.allyCount]].spiritReward;
                this.enemies[index - this.allyCount].level = GameCanvas.enemyTable[enemyIds[index - this.allyCount]].level;
                this.enemies[index - this.allyCount].expReward = GameCanvas.enemyTable[enemyIds[index - this.allyCount]].expReward;
                this.enemies[index - this.allyCount].goldReward = GameCanvas.enemyTable[enemyIds[index - this.allyCount]].goldReward;
                this.enemies[index - this.allyCount].hp = GameCanvas.enemyTable[enemyIds[index - this.allyCount]].hp;
                this.enemies[index - this.allyCount].attack = GameCanvas.enemyTable[enemyIds[index - this.allyCount]].attack;
                this.enemies[index - this.allyCount].defense = GameCanvas.enemyTable[enemyIds[index - this.allyCount]].defense;
                this.enemies[index - this.allyCount].skill1 = GameCanvas.enemyTable[enemyIds[index - this.allyCount]].skill1;
                this.enemies[index - this.allyCount].skill2 = GameCanvas.enemyTable[enemyIds[index - this.allyCount]].skill2;
                this.enemies[index - this.allyCount].skill3 = GameCanvas.enemyTable[enemyIds[index - this.allyCount]].skill3;
            }

            // Initial depth equals the array index. sortByDepth only swaps these values, so they
            // stay a permutation of 0 to n-1, which drawField relies on to reach every actor.
            actor.depth = index;
            // Body size comes from the current frame box {left, top, right, bottom}. A box {-10,
            // -40, 10, 0} gives width 20 and height 40, used to line up attackers, arrows and
            // floating numbers.
            actor.bodyWidth = actor.getFrame(false)[2] - actor.getFrame(false)[0];
            actor.bodyHeight = actor.getFrame(false)[3] - actor.getFrame(false)[1];
            this.actors[index] = actor;
        }

        this.menu = new Sprite();
        // The command ring sits at (88, 104), the middle of the 176 by 208 area that render fills.
        this.menu = GameCanvas.createActor(56, 0, false);
        this.menu.posX = 88;
        this.menu.posY = 104;
        this.itemEffect = new Sprite();
        // Flag 16 is set here, cleared when an item is confirmed in state 5, and set again in
        // applyAction when the effect ends.
        this.itemEffect = GameCanvas.createActor(86, 0, false);
        this.itemEffect.setFlag(16, true);
        // One status row per actor, all four fields -1 so every combatant starts without a status.
        this.statusEffects = new int[this.actors.length][4];

        for (int index = 0; index < this.statusEffects.length; index++) {
            this.statusEffects[index][0] = -1;
            this.statusEffects[index][1] = -1;
            this.statusEffects[index][2] = -1;
            this.statusEffects[index][3] = -1;
        }

        // One number row per actor. Kind and position start at -1, so drawDamage shows nothing
        // until a hit or item writes the row.
        this.damageNumbers = new int[this.actors.length][5];

        for (int index = 0; index < this.damageNumbers.length; index++) {
            this.damageNumbers[index][0] = -1;
            this.damageNumbers[index][1] = -1;
            this.damageNumbers[index][2] = -1;
            this.damageNumbers[index][3] = -1;
            this.damageNumbers[index][4] = 0;
        }

        // Runs after the actor loop because it reads the enemy skills filled in there.
        this.loadSkills();
        // The first turn goes to hero 0 in state 0, without checking that hero's hp or status.
        this.activeAlly = 0;
        this.selectedAlly = this.activeAlly;
        this.activeEnemy = 0;
        this.selectedEnemy = this.activeEnemy;
        this.state = 0;
    }

    /**
     * Builds skillSlots for each hero and creates effect sprites for hero and enemy skills. For
     * heroes, a first pass counts the qualifying skills and loads their effects, and a second pass
     * copies the same skills so each row is sized exactly. Enemy effect sprites also get flag 1,
     * which hero ones do not.
     */
    private void loadSkills() {
        for (int index = 0; index < this.allyCount; index++) {
            int count = 0;

            int listIndex;
            for (listIndex = 0; listIndex < GameCanvas.heroes[index].skillLevels.length; listIndex++) {
                // A skill counts when its level is above 0 and its kind is 0.
                if (GameCanvas.heroes[index].skillLevels[listIndex][1] > 0
                    && GameCanvas.skillTable[GameCanvas.heroes[index].skillLevels[listIndex][0]].kind == 0) {
                    if (GameCanvas.skillTable[GameCanvas.heroes[index].skillLevels[listIndex][0]].effectId != -1) {
                        Sprite effect = new Sprite();

                        effect = GameCanvas.createActor(
                            GameCanvas.skillTable[GameCanvas.heroes[index].skillLevels[listIndex][0]].effectId, 0, false);
                        // createActor(.., false) makes a new Sprite each time and contains compares
                        // with equals, so nothing is skipped; findEffect returns the first of a type.
                        if (!this.effectSprites.contains(effect)) {
                            this.effectSprites.add(effect);
                        }
                    }

                    count++;
                }
            }

            // The row is sized from the first pass. A hero with no usable skill gets an empty row,
            // and state 11 refuses to confirm on it.
            this.skillSlots[index] = new byte[count][2];

            for (listIndex = 0, count = 0; listIndex < GameCanvas.heroes[index].skillLevels.length; listIndex++) {
                if (GameCanvas.heroes[index].skillLevels[listIndex][1] > 0
                    && GameCanvas.skillTable[GameCanvas.heroes[index].skillLevels[listIndex][0]].kind == 0) {
                    // Column 0 keeps the skill id for skillTable lookups and column 1 the level
                    // used in power and MP cost.
                    this.skillSlots[index][count][0] = GameCanvas.heroes[index].skillLevels[listIndex][0];
                    this.skillSlots[index][count][1] = GameCanvas.heroes[index].skillLevels[listIndex][1];
                    count++;
                }
            }
        }

        // Each enemy's three skill fields may be null, and only non-null skills with an effect id
        // create a sprite.
        for (int index = 0; index < this.enemies.length; index++) {
            Sprite effect;
            if (this.enemies[index].skill1 != null && this.enemies[index].skill1.effectId != -1) {
                effect = new Sprite();
                effect = GameCanvas.createActor(this.enemies[index].skill1.effectId, 0, false);
                effect.setFlag(1, true);
                if (!this.effectSprites.contains(effect)) {
                    this.effectSprites.add(effect);
                }
            }

            if (this.enemies[index].skill2 != null && this.enemies[index].skill2.effectId != -1) {
                effect = new Sprite();
                effect = GameCanvas.createActor(this.enemies[index].skill2.effectId, 0, false);
                effect.setFlag(1, true);
                if (!this.effectSprites.contains(effect)) {
                    this.effectSprites.add(effect);
                }
            }

            if (this.enemies[index].skill3 != null && this.enemies[index].skill3.effectId != -1) {
                effect = new Sprite();
                effect = GameCanvas.createActor(this.enemies[index].skill3.effectId, 0, false);
                effect.setFlag(1, true);
                if (!this.effectSprites.contains(effect)) {
                    this.effectSprites.add(effect);
                }
            }
        }
    }

    /**
     * Drops the battle's arrays and sprites and frees the stage background and cached images.
     * Afterwards update and render must not run again, because they dereference actors, enemies
     * and the other nulled arrays.
     */
    public final void release() {
        this.damageNumbers = null;
        this.statusEffects = null;
        this.learnedSkill = null;
        this.skillSlots = null;
        this.itemEffect = null;
        this.enemies = null;
        this.effectSprites = null;
        this.actors = null;
        // backgroundImages[stage] is still needed at this point to name the image to free, so the
        // stage field must not be changed first.
        GameCanvas.clearCachedImage(this.backgroundImages[this.stage]);
        System.gc();
        GameCanvas.clearImages();
    }

    /**
     * Processes one frame of input or logic for the current state. Each state returns after
     * handling a single key, so at most one key press takes effect per frame.
     */
    public final void update() {
        switch (this.state) {
        // While the ring plays its opening animation 0, keys are ignored. Once that animation
        // finishes it switches to 1, the centre command, and input starts on the next frame.
        case 0:
            if (this.menu.getAnimState() == 0) {
                if (this.menu.isFinished) {
                    this.menu.setAnimation(1, true);
                }

                return;
            }

            // Key 176 commits the highlighted command: 1 attack, 2 skill list, 3 item grid, 4 paid
            // strike prompt, 5 escape. previousState is saved first so a cancel in the next step
            // returns to this menu.
            if (GameCanvas.isKeyPressed(176)) {
                this.previousState = this.state;
                switch (this.menu.getAnimState()) {
                case 1:
                    this.actionType = 1;
                    this.selectedEnemy = 0;
                    // findNextEnemy moves the choice off fallen enemies. Because state is still 0
                    // here, it may also skip stunned ones and set state 14, which the next line
                    // replaces with 4.
                    this.findNextEnemy(this.selectedEnemy, 1);
                    this.state = 4;
                    break;
                case 2:
                    this.skillScroll = this.skillCursor = 0;
                    this.state = 11;
                    break;
                case 3:
                    this.menuOption = this.itemCell = 0;
                    // Opening the grid selects cell 0 and its item id, and the pop-up choice
                    // resets to the first option.
                    this.itemId = GameCanvas.itemCounts[this.itemCell][0];
                    this.state = 7;
                    break;
                case 4:
                    this.state = 15;
                    break;
                case 5:
                    if (!this.practice && this.battleType != 1) {
                        // Escape succeeds when randomInt(0, 0, 100) comes out under 30. On success
                        // the battle is released and scene 10 starts, with no rewards.
                        if (GameCanvas.randomInt(0, 0, 100) < 30) {
                            this.release();
                            this.canvas.startScene((byte)10, 7);
                        } else {
                            GameCanvas.postMessage("Chạy Trốn Thất Bại.");
                            // A failed escape still uses up the hero's turn. allyTurn true and the
                            // pause state make the next advanceTurn move on to the next hero.
                            this.allyTurn = true;
                            this.state = 14;
                        }
                    } else {
                        // When escape is not allowed only a message is shown, and state stays 0,
                        // so the same hero chooses again.
                        GameCanvas.postMessage("Bổn Tràng Chiến Đấu Không Cách Nào Chạy Trốn.");
                    }
                }

                return;
            }

            // The four direction masks move the highlight around the ring: 260 and 2056 between 4,
            // 1 and 5, and 513 and 1026 between 2, 1 and 3. Pressing 2056 from 4 returns to 1, and
            // from any other command, such as 2, jumps straight to 5.
            if (GameCanvas.isKeyPressed(260)) {
                if (this.menu.getAnimState() == 5) {
                    this.menu.setAnimation(1, true);
                } else {
                    this.menu.setAnimation(4, true);
                }

                return;
            }

            if (GameCanvas.isKeyPressed(2056)) {
                if (this.menu.getAnimState() == 4) {
                    this.menu.setAnimation(1, true);
                } else {
                    this.menu.setAnimation(5, true);
                }

                return;
            }

            if (GameCanvas.isKeyPressed(513)) {
                if (this.menu.getAnimState() == 3) {
                    this.menu.setAnimation(1, true);
                } else {
                    this.menu.setAnimation(2, true);
                }

                return;
            }

            if (GameCanvas.isKeyPressed(1026)) {
                if (this.menu.getAnimState() == 2) {
                    this.menu.setAnimation(1, true);
                } else {
                    this.menu.setAnimation(3, true);
                }

                return;
            }
            break;
        case 1:
            // State 1 calls applyAction every frame until one of its finishing branches sets state
            // 14.
            this.applyAction();
            return;
        case 2:
            // The victory screens run inside state 2 and then fall through to the shared break.
            // States with no handling here simply wait.
            this.updateResults();
        case 3:
        case 6:
        case 8:
        case 9:
        case 10:
        case 13:
        default:
            break;
        // Targeting for the basic attack and for skills. Key 64 cancels to previousState, which is
        // 0 for attacks and 11 for skills.
        case 4:
            if (GameCanvas.isKeyPressed(64)) {
                this.state = this.previousState;
                return;
            }

            if (GameCanvas.isKeyPressed(176)) {
                switch (this.actionType) {
                case 1:
                    // Hero 1 stays in place and attacks through projectile sprite 95 placed at the
                    // target. Any other hero walks up to the target. applyAction times hero 0 on
                    // its own animation and hero 1 on that projectile.
                    if (this.activeAlly != 1) {
                        // Places the attacker bodyWidth to the right of the target so the two
                        // frames touch. The +1 on y keeps it sorting just in front.
                        this.actors[this.activeAlly].posX = GameData.enemyX[this.enemyCount - 1][this.selectedEnemy]
                            + this.actors[this.activeAlly].bodyWidth;
                        this.actors[this.activeAlly].posY = GameData.enemyY[this.enemyCount - 1][this.selectedEnemy] + 1;
                    } else {
                        this.projectile = GameCanvas.createActor(95, 0, true);
                        this.projectile.posX = GameData.enemyX[this.enemyCount - 1][this.selectedEnemy]
                            + this.actors[this.activeAlly].bodyWidth;
                        this.projectile.posY = GameData.enemyY[this.enemyCount - 1][this.selectedEnemy] + 1;
                    }

                    // Animation 1 is the attack swing. Its hit-box frames trigger the damage and
                    // its end finishes the action.
                    this.actors[this.activeAlly].setAnimation(1, true);
                    this.state = 1;
                    return;
                case 2:
                case 3:
                    if (this.currentSkill.effectId != -1) {
                        // The effect id must have a sprite created by loadSkills, because the
                        // lines below position and animate the returned object.
                        this.projectile = this.findEffect(this.currentSkill.effectId);
                        switch (this.selectedEnemy) {
                        // An all-enemy effect is centred on the first enemy column at height 104,
                        // instead of on one target.
                        case 100:
                            this.projectile.posX = GameData.enemyX[this.enemyCount - 1][0];
                            this.projectile.posY = 104;
                            break;
                        default:
                            this.projectile.posX = GameData.enemyX[this.enemyCount - 1][this.selectedEnemy];
                            this.projectile.posY = GameData.enemyY[this.enemyCount - 1][this.selectedEnemy];
                        }

                        this.projectile.setAnimation(this.currentSkill.effectAnim, true);
                    } else {
                        this.projectile = null;
                    }

                    // MP is paid only once the target is confirmed, as level * mpCostPerLevel +
                    // baseMpCost. At level 3 with 2 per level and base 5 that is 11, and state 11
                    // already checked the hero could afford it.
                    GameCanvas.heroes[this.activeAlly].mp -= this.skillSlots[this.activeAlly][this.skillCursor][1]
                        * this.currentSkill.mpCostPerLevel + this.currentSkill.baseMpCost;
                    // A non-zero blackout makes render blank the screen to black and draw only the
                    // field while the skill plays.
                    this.blackout = -1;
                    // moveType sets where the caster performs: 0 steps it 10 pixels left of its
                    // slot, 1 moves it to the centre (88, 104), and 2 walks it to the target like
                    // a basic attack. Any other value leaves it in place, and all paths enter
                    // state 1.
                    switch (this.currentSkill.moveType) {
                    case 0:
                        this.actors[this.activeAlly].setAnimation(this.currentSkill.casterAnim, true);
                        this.actors[this.activeAlly].posX -= 10;
                        this.state = 1;
                        return;
                    case 1:
                        this.actors[this.activeAlly].posX = 88;
                        this.actors[this.activeAlly].posY = 104;
                        this.actors[this.activeAlly].setAnimation(this.currentSkill.casterAnim, true);
                        this.state = 1;
                        return;
                    case 2:
                        this.actors[this.activeAlly].posX = GameData.enemyX[this.enemyCount - 1][this.selectedEnemy]
                            + this.actors[this.activeAlly].bodyWidth;
                        this.actors[this.activeAlly].posY = GameData.enemyY[this.enemyCount - 1][this.selectedEnemy] + 1;
                        this.actors[this.activeAlly].setAnimation(this.currentSkill.casterAnim, true);
                        this.state = 1;
                        return;
                    default:
                        this.state = 1;
                        return;
                    }
                // Other action types need no setup here and go straight to execution.
                default:
                    this.state = 1;
                    return;
                }
            }

            // Key 260 steps to the previous enemy and 2056 to the next, wrapping at the ends.
            // findNextEnemy then keeps going the same way past fallen enemies. With three enemies
            // and 0 selected, 260 gives 2, or 1 if enemy 2 has fallen.
            if (GameCanvas.isKeyPressed(260)) {
                if (this.selectedEnemy == 100) {
                    return;
                }

                --this.selectedEnemy;
                if (this.selectedEnemy < 0) {
                    this.selectedEnemy = this.enemyCount - 1;
                }

                this.findNextEnemy(this.selectedEnemy, -1);
                return;
            }

            if (GameCanvas.isKeyPressed(2056)) {
                if (this.selectedEnemy == 100) {
                    return;
                }

                ++this.selectedEnemy;
                if (this.selectedEnemy > this.enemyCount - 1) {
                    this.selectedEnemy = 0;
                }

                this.findNextEnemy(this.selectedEnemy, 1);
                return;
            }
            break;
        // Hero targeting, reached from item use, with the same cancel, step and confirm keys as
        // enemy targeting.
        case 5:
            if (GameCanvas.isKeyPressed(64)) {
                this.state = this.previousState;
                return;
            }

            if (GameCanvas.isKeyPressed(260)) {
                if (this.selectedAlly == 100) {
                    return;
                }

                --this.selectedAlly;
                if (this.selectedAlly < 0) {
                    this.selectedAlly = this.allyCount - 1;
                }

                // Keeps stepping past fallen heroes, wrapping around the party, so at least one
                // hero must be alive for the loop to stop.
                while (GameCanvas.heroes[this.selectedAlly].hp <= 0) {
                    --this.selectedAlly;
                    if (this.selectedAlly < 0) {
                        this.selectedAlly = this.allyCount - 1;
                    } else if (this.selectedAlly > this.allyCount - 1) {
                        this.selectedAlly = 0;
                    }
                }

                return;
            }

            if (GameCanvas.isKeyPressed(2056)) {
                if (this.selectedAlly == 100) {
                    return;
                }

                ++this.selectedAlly;
                if (this.selectedAlly > this.allyCount - 1) {
                    this.selectedAlly = 0;
                }

                while (GameCanvas.heroes[this.selectedAlly].hp <= 0) {
                    ++this.selectedAlly;
                    if (this.selectedAlly < 0) {
                        this.selectedAlly = this.allyCount - 1;
                    } else if (this.selectedAlly > this.allyCount - 1) {
                        this.selectedAlly = 0;
                    }
                }

                return;
            }

            if (GameCanvas.isKeyPressed(176)) {
                // Only item use (entered from state 7) shows the effect animation. Column 1 of
                // consumableTable picks the animation and where it sits.
                if (this.previousState == 7) {
                    this.itemEffect.setFlag(16, false);
                    switch (GameData2.consumableTable[this.itemId][1]) {
                    case 0:
                        this.itemEffect.setAnimation(0, true);
                        // Single-target kinds 0 to 5 centre the effect on the target's x and raise
                        // it by bodyHeight, from the feet to the top of the body.
                        this.itemEffect.posX = this.actors[this.selectedAlly].posX;
                        this.itemEffect.posY = this.actors[this.selectedAlly].posY - this.actors[this.selectedAlly].bodyHeight;
                        break;
                    case 1:
                        this.itemEffect.setAnimation(1, true);
                        this.itemEffect.posX = this.actors[this.selectedAlly].posX;
                        this.itemEffect.posY = this.actors[this.selectedAlly].posY - this.actors[this.selectedAlly].bodyHeight;
                        break;
                    case 2:
                        this.itemEffect.setAnimation(2, true);
                        this.itemEffect.posX = this.actors[this.selectedAlly].posX;
                        this.itemEffect.posY = this.actors[this.selectedAlly].posY - this.actors[this.selectedAlly].bodyHeight;
                        this.itemEffect.setAnimation(2, true);
                        this.itemEffect.posX = this.actors[this.selectedAlly].posX;
                        this.itemEffect.posY = this.actors[this.selectedAlly].posY - this.actors[this.selectedAlly].bodyHeight;
                        break;
                    case 3:
                        this.itemEffect.setAnimation(2, true);
                        this.itemEffect.posX = this.actors[this.selectedAlly].posX;
                        this.itemEffect.posY = this.actors[this.selectedAlly].posY - this.actors[this.selectedAlly].bodyHeight;
                        break;
                    case 4:
                        this.itemEffect.setAnimation(2, true);
                        this.itemEffect.posX = this.actors[this.selectedAlly].posX;
                        this.itemEffect.posY = this.actors[this.selectedAlly].posY - this.actors[this.selectedAlly].bodyHeight;
                        break;
                    case 5:
                        this.itemEffect.setAnimation(2, true);
                        this.itemEffect.posX = this.actors[this.selectedAlly].posX;
                        this.itemEffect.posY = this.actors[this.selectedAlly].posY - this.actors[this.selectedAlly].bodyHeight;
                        break;
                    // Effect kinds 6 and 7 cover the whole party, so the effect sits at the first
                    // hero's column at height 104.
                    case 6:
                        this.itemEffect.setAnimation(3, true);
                        this.itemEffect.posX = this.actors[0].posX;
                        this.itemEffect.posY = 104;
                        break;
                    case 7:
                        this.itemEffect.setAnimation(4, true);
                        this.itemEffect.posX = this.actors[0].posX;
                        this.itemEffect.posY = 104;
                    }
                }

                // applyAction reads actionType, set to 4 or 5 by the item menu; previousState 5 records
                // where this came from.
                this.previousState = 5;
                this.state = 1;
            }
            break;
        // The item grid and its pop-up are handled entirely in updateItemMenu, which also sets the
        // next state.
        case 7:
            this.updateItemMenu();
            return;
        // Skill list for activeAlly. previousState is still 0, so cancelling returns to the
        // command ring.
        case 11:
            // Cancel also resets selectedEnemy to 0, so a later attack does not start from the 100
            // marker left by an all-enemy skill.
            if (GameCanvas.isKeyPressed(64)) {
                this.selectedEnemy = 0;
                this.state = this.previousState;
                return;
            }

            // An empty list has no skill under the cursor to choose.
            if (GameCanvas.isKeyPressed(176) && this.skillCursor < this.skillSlots[this.activeAlly].length) {
                this.currentSkill = new Skill();
                // The Skill created on the line above is discarded; the shared skillTable entry
                // is used instead.
                this.currentSkill = GameCanvas.skillTable[this.skillSlots[this.activeAlly][this.skillCursor][0]];
                // The cost check uses the same formula that state 4 deducts. A hero without enough
                // MP gets a message and stays in the list.
                if (GameCanvas.heroes[this.activeAlly].mp
                    < this.skillSlots[this.activeAlly][this.skillCursor][1] * this.currentSkill.mpCostPerLevel
                        + this.currentSkill.baseMpCost) {
                    GameCanvas.postMessage("Nội Lực Chưa Đủ");
                    return;
                }

                // The skill's actionType decides the targeting. 2 picks the first living enemy,
                // and 3 sets the all-enemy marker 100, which makes state 4 ignore left and right.
                // findNextEnemy may set state 14 here, and the state 4 below replaces it.
                this.actionType = this.currentSkill.actionType;
                switch (this.actionType) {
                case 2:
                    this.selectedEnemy = 0;
                    this.findNextEnemy(this.selectedEnemy, 1);
                    break;
                case 3:
                    this.selectedEnemy = 100;
                }

                this.state = 4;
                return;
            }

            // The window scrolls up when the cursor reaches its top row. With skillScroll 1 and
            // the cursor moving from 2 to 1, 1 - 1 = 0 is under 1, so skillScroll drops to 0 and
            // row 1 stays visible.
            if (GameCanvas.isKeyPressed(260)) {
                if (this.skillCursor <= 0) {
                    return;
                }

                --this.skillCursor;
                if (this.skillScroll > 0 && this.skillCursor - this.skillScroll < 1) {
                    --this.skillScroll;
                }

                return;
            }

            // The window scrolls down when the cursor reaches its third row and rows remain below.
            // With five skills, skillScroll 0 and the cursor moving from 1 to 2, 2 - 0 >= 2 and 0
            // + 3 < 5, so skillScroll becomes 1.
            if (GameCanvas.isKeyPressed(2056)) {
                if (this.skillCursor >= this.skillSlots[this.activeAlly].length - 1) {
                    return;
                }

                ++this.skillCursor;
                if (this.skillScroll + 3 < this.skillSlots[this.activeAlly].length && this.skillCursor - this.skillScroll >= 2) {
                    ++this.skillScroll;
                }

                return;
            }
            break;
        // The enemy decision runs once per enemy turn. It picks an action from one roll of
        // randomInt(0, 0, 100), then a target, then sets up sprites the way the hero branch does,
        // and enters state 1.
        case 12:
            this.roll = GameCanvas.randomInt(0, 0, 100);
            // Only rolls under 30 use a skill, split by the highest non-null slot. With all three
            // skills, 15 gives skill2 and 25 gives skill1. With skill1 and skill2 only, 5 gives
            // skill2. Rolls of 30 or more, or an enemy with no skills, give the plain attack -1.
            if (this.roll < 30) {
                if (this.enemies[this.activeEnemy].skill3 != null) {
                    if (this.roll < 10) {
                        this.currentSkill = this.enemies[this.activeEnemy].skill3;
                    } else if (this.roll < 20) {
                        this.currentSkill = this.enemies[this.activeEnemy].skill2;
                    } else {
                        this.currentSkill = this.enemies[this.activeEnemy].skill1;
                    }

                    this.actionType = this.currentSkill.actionType;
                } else if (this.enemies[this.activeEnemy].skill2 != null) {
                    if (this.roll < 10) {
                        this.currentSkill = this.enemies[this.activeEnemy].skill2;
                    } else {
                        this.currentSkill = this.enemies[this.activeEnemy].skill1;
                    }

                    this.actionType = this.currentSkill.actionType;
                } else if (this.enemies[this.activeEnemy].skill1 != null) {
                    this.currentSkill = this.enemies[this.activeEnemy].skill1;
                    this.actionType = this.currentSkill.actionType;
                } else {
                    this.actionType = -1;
                }
            } else {
                this.actionType = -1;
            }

            // The target starts at a random hero index and walks forward past fallen heroes,
            // wrapping to 0, so at least one hero must be alive.
            this.selectedAlly = GameCanvas.randomInt(0, 0, this.allyCount);
            while (GameCanvas.heroes[this.selectedAlly].hp <= 0) {
                this.selectedAlly++;
                if (this.selectedAlly < 0) {
                    this.selectedAlly = this.allyCount - 1;
                } else if (this.selectedAlly > this.allyCount - 1) {
                    this.selectedAlly = 0;
                }
            }

            // Action -2 hits selectedAlly and -3 every hero. The -3 effect sits at the single-hero
            // column allyX[0][0] and height 104.
            switch (this.actionType) {
            case -3:
            case -2:
                if (this.currentSkill.effectId != -1) {
                    this.projectile = this.findEffect(this.currentSkill.effectId);
                    switch (this.actionType) {
                    case -3:
                        this.selectedAlly = 100;
                        this.projectile.posX = GameData.allyX[0][0];
                        this.projectile.posY = 104;
                        break;
                    default:
                        this.projectile.posX = GameData.allyX[this.allyCount - 1][this.selectedAlly];
                        this.projectile.posY = GameData.allyY[this.allyCount - 1][this.selectedAlly];
                    }

                    this.projectile.setAnimation(this.currentSkill.effectAnim, true);
                } else {
                    this.projectile = null;
                }

                this.blackout = -1;
                switch (this.currentSkill.moveType) {
                // Enemy moveType mirrors the hero one: 0 steps 10 pixels right, 1 moves to (88,
                // 104), and 2 walks up to the hero. With moveType 2 a 20-wide enemy before a hero
                // at x 40 stands at x 40 - 20 + 1 = 21.
                case 0:
                    this.actors[this.allyCount + this.activeEnemy].setAnimation(this.currentSkill.casterAnim, true);
                    this.actors[this.allyCount + this.activeEnemy].posX += 10;
                    this.previousState = this.state;
                    this.state = 1;
                    return;
                case 1:
                    this.actors[this.allyCount + this.activeEnemy].setAnimation(this.currentSkill.casterAnim, true);
                    this.actors[this.allyCount + this.activeEnemy].posX = 88;
                    this.actors[this.allyCount + this.activeEnemy].posY = 104;
                    this.previousState = this.state;
                    this.state = 1;
                    return;
                case 2:
                    this.actors[this.allyCount + this.activeEnemy].setAnimation(this.currentSkill.casterAnim, true);
                    this.actors[this.activeEnemy + this.allyCount].posX = GameData.allyX[this.allyCount - 1][this.selectedAlly]
                        - this.actors[this.activeEnemy + this.allyCount].bodyWidth + 1;
                    this.actors[this.activeEnemy + this.allyCount].posY = GameData.allyY[this.allyCount - 1][this.selectedAlly];
                    this.previousState = this.state;
                    this.state = 1;
                    return;
                default:
                    this.previousState = this.state;
                    this.state = 1;
                    return;
                }
            // A plain attack stands the enemy at the hero with animation 1, then falls through to
            // the shared entry into state 1.
            case -1:
                this.actors[this.activeEnemy + this.allyCount].setAnimation(1, true);
                this.actors[this.activeEnemy + this.allyCount].posX = GameData.allyX[this.allyCount - 1][this.selectedAlly]
                    - this.actors[this.activeEnemy + this.allyCount].bodyWidth + 1;
                this.actors[this.activeEnemy + this.allyCount].posY = GameData.allyY[this.allyCount - 1][this.selectedAlly];
            default:
                this.previousState = this.state;
                this.state = 1;
                return;
            }
        // The pause between turns. tickIdle counts frames and then calls advanceTurn with the side
        // recorded in allyTurn.
        case 14:
            this.tickIdle(this.allyTurn);
            return;
        // Confirmation prompt for the paid strike that clears every enemy. Cancel returns to the
        // ring.
        case 15:
            if (GameCanvas.isKeyPressed(64)) {
                this.state = this.previousState;
                return;
            }

            // Costs 1000 gold and is refused below that. startInstantKill repeats the setup above it
            // and also turns on blackout.
            if (GameCanvas.isKeyPressed(176)) {
                // Below 1000 gold the prompt closes back to the ring with a message, and the hero
                // keeps the turn.
                if (GameCanvas.gold < 1000) {
                    this.state = this.previousState;
                    GameCanvas.postMessage("Tiền Chưa Đủ");
                } else {
                    // Gold is paid before the animation plays. previousState 15 then makes
                    // applyAction use power 999999 and skip criticals.
                    GameCanvas.gold -= 1000;
                    this.selectedEnemy = 100;
                    this.actionType = 3;
                    this.projectile = GameCanvas.createActor(62, 5, true);
                    this.projectile.posX = GameData.enemyX[this.enemyCount - 1][0];
                    this.projectile.posY = 104;
                    this.previousState = 15;
                    this.state = 1;
                    this.startInstantKill();
                }
            }
        }
    }

    /**
     * Returns the preloaded effect sprite for a type, or null when loadSkills loaded none for it.
     */
    private Sprite findEffect(int effectId) {
        // Scans in insertion order and returns the first sprite of a matching type. The object
        // returned is shared, so its position and animation are simply reset for each cast.
        for (int index = 0; index < this.effectSprites.size; index++) {
            Sprite effect;
            if ((effect = (Sprite)this.effectSprites.get(index)).type == effectId) {
                return effect;
            }
        }

        return null;
    }

    /**
     * Runs the current action each tick. Damage lands on the first tick of a step with a hit box, and the
     * turn ends when the timing sprite finishes. Damage has a floor of 1: power 40 against defense
     * 45 still deals 1.
     */
    private void applyAction() {
        int power = 0;
        int defense = 0;
        switch (this.actionType) {
        // Enemy skills time the hit on the effect sprite when there is one and otherwise on the
        // enemy's own animation. Both branches apply the same damage and status rules.
        case -3:
        case -2:
            if (this.projectile != null) {
                // The hit counts on the first tick of a step (getStepTick() == 0), and only when
                // that step has a hit box, so steps without one delay it.
                if (this.projectile.getStepTick() == 0
                    && (this.projectile.getBounds(false)[0] != 0
                        || this.projectile.getBounds(false)[1] != 0
                        || this.projectile.getBounds(false)[2] != 0
                        || this.projectile.getBounds(false)[3] != 0)) {
                    // Enemy skill power is the enemy's attack plus basePower, with no level term.
                    // Against status 1, defense 45 becomes 45 * 3 / 10 = 13, so power 40 deals 27.
                    power = this.enemies[this.activeEnemy].attack + this.currentSkill.basePower;
                    switch (this.selectedAlly) {
                    case 100:
                        // The value 100 hits every hero still above 0 hp. Fallen heroes get no
                        // number and no hurt pose.
                        for (int index = 0; index < this.allyCount; index++) {
                            if (GameCanvas.heroes[index].hp > 0) {
                                defense = GameCanvas.heroes[index].defense;
                                if (this.statusEffects[index][0] == 1) {
                                    defense = defense * 3 / 10;
                                }

                                // Kind 0 draws a plain hit. Its position is taken above the head
                                // at this moment, and rise restarts from 0.
                                this.damageNumbers[index][0] = 0;
                                this.damageNumbers[index][1] = power - defense;
                                if (this.damageNumbers[index][1] <= 0) {
                                    this.damageNumbers[index][1] = 1;
                                }

                                this.damageNumbers[index][2] = this.actors[index].posX;
                                this.damageNumbers[index][3] = this.actors[index].posY - this.actors[index].bodyHeight;
                                this.damageNumbers[index][4] = 0;
                                // hp is clamped at 0. The finish block below tests for exactly 0
                                // to choose the fallen pose.
                                GameCanvas.heroes[index].hp -= this.damageNumbers[index][1];
                                if (GameCanvas.heroes[index].hp <= 0) {
                                    GameCanvas.heroes[index].hp = 0;
                                }

                                // Hurt pose 2 plays until the finish block sets the hero back to
                                // idle 0 or to the fallen pose 3.
                                this.actors[index].setAnimation(2, true);
                            }
                        }
                        break;
                    default:
                        defense = GameCanvas.heroes[this.selectedAlly].defense;
                        if (this.statusEffects[this.selectedAlly][0] == 1) {
                            defense = defense * 3 / 10;
                        }

                        this.damageNumbers[this.selectedAlly][0] = 0;
                        this.damageNumbers[this.selectedAlly][1] = power - defense;
                        if (this.damageNumbers[this.selectedAlly][1] <= 0) {
                            this.damageNumbers[this.selectedAlly][1] = 1;
                        }

                        this.damageNumbers[this.selectedAlly][2] = this.actors[this.selectedAlly].posX;
                        this.damageNumbers[this.selectedAlly][3] = this.actors[this.selectedAlly].posY
                            - this.actors[this.selectedAlly].bodyHeight;
                        this.damageNumbers[this.selectedAlly][4] = 0;
                        GameCanvas.heroes[this.selectedAlly].hp -= this.damageNumbers[this.selectedAlly][1];
                        if (GameCanvas.heroes[this.selectedAlly].hp <= 0) {
                            GameCanvas.heroes[this.selectedAlly].hp = 0;
                        }

                        this.actors[this.selectedAlly].setAnimation(2, true);
                    }
                }

                // The action ends when the timing sprite's animation finishes. Only then are
                // fallen poses, status rolls and the hand-off to the next turn applied.
                if (this.projectile.isFinished) {
                    if (this.blackout != 0) {
                        this.blackout = 0;
                    }

                    switch (this.selectedAlly) {
                    case 100:
                        for (int index = 0; index < this.allyCount; index++) {
                            if (GameCanvas.heroes[index].hp == 0) {
                                this.actors[index].setAnimation(3, true);
                            } else {
                                this.actors[index].setAnimation(0, true);
                                this.roll = GameCanvas.randomInt(0, 0, 100);
                                // A status lands on a roll under 30 after the hit. On heroes it
                                // overwrites any status already present and restarts its round
                                // count at 0.
                                if (this.currentSkill.statusEffect != -1 && this.roll < 30) {
                                    this.statusEffects[index][0] = (byte)this.currentSkill.statusEffect;
                                    this.statusEffects[index][1] = 0;
                                    this.statusEffects[index][2] = this.actors[index].posX;
                                    this.statusEffects[index][3] = this.actors[index].posY - this.actors[index].bodyHeight;
                                }
                            }
                        }
                        break;
                    default:
                        if (GameCanvas.heroes[this.selectedAlly].hp == 0) {
                            this.actors[this.selectedAlly].setAnimation(3, true);
                        } else {
                            this.actors[this.selectedAlly].setAnimation(0, true);
                            this.roll = GameCanvas.randomInt(0, 0, 100);
                            if (this.currentSkill.statusEffect != -1 && this.roll < 30) {
                                this.statusEffects[this.selectedAlly][0] = (byte)this.currentSkill.statusEffect;
                                this.statusEffects[this.selectedAlly][1] = 0;
                                this.statusEffects[this.selectedAlly][2] = this.actors[this.selectedAlly].posX;
                                this.statusEffects[this.selectedAlly][3] = this.actors[this.selectedAlly].posY
                                    - this.actors[this.selectedAlly].bodyHeight;
                            }
                        }
                    }

                    this.actors[this.allyCount + this.activeEnemy].setAnimation(0, true);
                    // The enemy returns to its home slot from enemyX/enemyY for the current
                    // enemy count.
                    this.actors[this.allyCount + this.activeEnemy].posX = GameData.enemyX[this.enemyCount - 1][this.activeEnemy];
                    this.actors[this.allyCount + this.activeEnemy].posY = GameData.enemyY[this.enemyCount - 1][this.activeEnemy];
                    // allyTurn false makes the next advanceTurn move on to the following enemy.
                    this.allyTurn = false;
                    this.currentSkill = null;
                    this.projectile = null;
                    this.state = 14;
                    System.gc();
                }
            } else {
                // Without an effect sprite the enemy's own animation times the hit, under the same
                // damage rules as the effect branch.
                if (this.actors[this.allyCount + this.activeEnemy].getStepTick() == 0
                    && (this.actors[this.allyCount + this.activeEnemy].getBounds(false)[0] != 0
                        || this.actors[this.allyCount + this.activeEnemy].getBounds(false)[1] != 0
                        || this.actors[this.allyCount + this.activeEnemy].getBounds(false)[2] != 0
                        || this.actors[this.allyCount + this.activeEnemy].getBounds(false)[3] != 0)) {
                    power = this.enemies[this.activeEnemy].attack + this.currentSkill.basePower;
                    switch (this.selectedAlly) {
                    case 100:
                        for (int index = 0; index < this.allyCount; index++) {
                            if (GameCanvas.heroes[index].hp > 0) {
                                defense = GameCanvas.heroes[index].defense;
                                if (this.statusEffects[index][0] == 1) {
                                    defense = defense * 3 / 10;
                                }

                                this.damageNumbers[index][0] = 0;
                                this.damageNumbers[index][1] = power - defense;
                                if (this.damageNumbers[index][1] <= 0) {
                                    this.damageNumbers[index][1] = 1;
                                }

                                this.damageNumbers[index][2] = this.actors[index].posX;
                                this.damageNumbers[index][3] = this.actors[index].posY - this.actors[index].bodyHeight;
                                this.damageNumbers[index][4] = 0;
                                GameCanvas.heroes[index].hp -= this.damageNumbers[index][1];
                                if (GameCanvas.heroes[index].hp <= 0) {
                                    GameCanvas.heroes[index].hp = 0;
                                }

                                this.actors[index].setAnimation(2, true);
                            }
                        }
                        break;
                    default:
                        defense = GameCanvas.heroes[this.selectedAlly].defense;
                        if (this.statusEffects[this.selectedAlly][0] == 1) {
                            defense = defense * 3 / 10;
                        }

                        this.damageNumbers[this.selectedAlly][0] = 0;
                        this.damageNumbers[this.selectedAlly][1] = power - defense;
                        if (this.damageNumbers[this.selectedAlly][1] <= 0) {
                            this.damageNumbers[this.selectedAlly][1] = 1;
                        }

                        this.damageNumbers[this.selectedAlly][2] = this.actors[this.selectedAlly].posX;
                        this.damageNumbers[this.selectedAlly][3] = this.actors[this.selectedAlly].posY
                            - this.actors[this.selectedAlly].bodyHeight;
                        this.damageNumbers[this.selectedAlly][4] = 0;
                        GameCanvas.heroes[this.selectedAlly].hp -= this.damageNumbers[this.selectedAlly][1];
                        if (GameCanvas.heroes[this.selectedAlly].hp <= 0) {
                            GameCanvas.heroes[this.selectedAlly].hp = 0;
                        }

                        this.actors[this.selectedAlly].setAnimation(2, true);
                    }
                }

                if (this.actors[this.allyCount + this.activeEnemy].isFinished) {
                    if (this.blackout != 0) {
                        this.blackout = 0;
                    }

                    switch (this.selectedAlly) {
                    case 100:
                        for (int index = 0; index < this.allyCount; index++) {
                            if (GameCanvas.heroes[index].hp == 0) {
                                this.actors[index].setAnimation(3, true);
                            } else {
                                this.actors[index].setAnimation(0, true);
                                this.roll = GameCanvas.randomInt(0, 0, 100);
                                if (this.currentSkill.statusEffect != -1 && this.roll < 30) {
                                    this.statusEffects[index][0] = (byte)this.currentSkill.statusEffect;
                                    this.statusEffects[index][1] = 0;
                                    this.statusEffects[index][2] = this.actors[index].posX;
                                    this.statusEffects[index][3] = this.actors[index].posY - this.actors[index].bodyHeight;
                                }
                            }

                            this.actors[this.allyCount + this.activeEnemy].setAnimation(0, true);
                            this.actors[this.allyCount + this.activeEnemy].posX = GameData.enemyX[this.enemyCount - 1][this.activeEnemy];
                            this.actors[this.allyCount + this.activeEnemy].posY = GameData.enemyY[this.enemyCount - 1][this.activeEnemy];
                        }
                        break;
                    default:
                        if (GameCanvas.heroes[this.selectedAlly].hp == 0) {
                            this.actors[this.selectedAlly].setAnimation(3, true);
                        } else {
                            this.actors[this.selectedAlly].setAnimation(0, true);
                            this.roll = GameCanvas.randomInt(0, 0, 100);
                            if (this.currentSkill.statusEffect != -1 && this.roll < 30) {
                                this.statusEffects[this.selectedAlly][0] = (byte)this.currentSkill.statusEffect;
                                this.statusEffects[this.selectedAlly][1] = 0;
                                this.statusEffects[this.selectedAlly][2] = this.actors[this.selectedAlly].posX;
                                this.statusEffects[this.selectedAlly][3] = this.actors[this.selectedAlly].posY
                                    - this.actors[this.selectedAlly].bodyHeight;
                            }
                        }

                        this.actors[this.allyCount + this.activeEnemy].setAnimation(0, true);
                        this.actors[this.allyCount + this.activeEnemy].posX = GameData.enemyX[this.enemyCount - 1][this.activeEnemy];
                        this.actors[this.allyCount + this.activeEnemy].posY = GameData.enemyY[this.enemyCount - 1][this.activeEnemy];
                    }

                    this.allyTurn = false;
                    this.currentSkill = null;
                    this.projectile = null;
                    this.state = 14;
                }
            }

            return;
        // Plain enemy attack on one hero: the enemy's attack minus the hero's defense, cut to 30%
        // under status 1 and floored at 1. It has no criticals and inflicts no status.
        case -1:
            if (this.actors[this.allyCount + this.activeEnemy].getStepTick() == 0
                && (this.actors[this.allyCount + this.activeEnemy].getBounds(false)[0] != 0
                    || this.actors[this.allyCount + this.activeEnemy].getBounds(false)[1] != 0
                    || this.actors[this.allyCount + this.activeEnemy].getBounds(false)[2] != 0
                    || this.actors[this.allyCount + this.activeEnemy].getBounds(false)[3] != 0)) {
                power = this.enemies[this.activeEnemy].attack;

                defense = GameCanvas.heroes[this.selectedAlly].defense;
                if (this.statusEffects[this.selectedAlly][0] == 1) {
                    defense = defense * 3 / 10;
                }

                this.damageNumbers[this.selectedAlly][0] = 0;
                this.damageNumbers[this.selectedAlly][1] = power - defense;
                if (this.damageNumbers[this.selectedAlly][1] <= 0) {
                    this.damageNumbers[this.selectedAlly][1] = 1;
                }

                this.damageNumbers[this.selectedAlly][2] = this.actors[this.selectedAlly].posX;
                this.damageNumbers[this.selectedAlly][3] = this.actors[this.selectedAlly].posY
                    - this.actors[this.selectedAlly].bodyHeight;
                this.damageNumbers[this.selectedAlly][4] = 0;
                GameCanvas.heroes[this.selectedAlly].hp -= this.damageNumbers[this.selectedAlly][1];
                if (GameCanvas.heroes[this.selectedAlly].hp <= 0) {
                    GameCanvas.heroes[this.selectedAlly].hp = 0;
                }

                this.actors[this.selectedAlly].setAnimation(2, true);
            }

            if (this.actors[this.allyCount + this.activeEnemy].isFinished) {
                if (this.blackout != 0) {
                    this.blackout = 0;
                }

                if (GameCanvas.heroes[this.selectedAlly].hp == 0) {
                    this.actors[this.selectedAlly].setAnimation(3, true);
                } else {
                    this.actors[this.selectedAlly].setAnimation(0, true);
                }

                this.actors[this.allyCount + this.activeEnemy].setAnimation(0, true);
                this.actors[this.allyCount + this.activeEnemy].posX = GameData.enemyX[this.enemyCount - 1][this.activeEnemy];
                this.actors[this.allyCount + this.activeEnemy].posY = GameData.enemyY[this.enemyCount - 1][this.activeEnemy];
                this.allyTurn = false;
                this.currentSkill = null;
                this.projectile = null;
                this.state = 14;
            }

            return;
        // Basic hero attack: attack minus the target's defense, doubled on a critical and floored
        // at 1. Attack 60 against defense 25 gives 35, or 70 when the roll is under critRate.
        case 1:
            power = GameCanvas.heroes[this.activeAlly].attack;
            defense = this.enemies[this.selectedEnemy].defense;
            // Only heroes 0 and 1 have a branch here. Hero 0 is timed by its own animation and
            // hero 1 by the projectile created in state 4.
            switch (this.activeAlly) {
            case 0:
                if (this.actors[this.activeAlly].getStepTick() == 0
                    && (this.actors[this.activeAlly].getBounds(false)[0] != 0
                        || this.actors[this.activeAlly].getBounds(false)[1] != 0
                        || this.actors[this.activeAlly].getBounds(false)[2] != 0
                        || this.actors[this.activeAlly].getBounds(false)[3] != 0)) {
                    this.roll = GameCanvas.randomInt(0, 0, 100);
                    if (this.roll < GameCanvas.heroes[this.activeAlly].critRate) {
                        // Kind 3 makes drawDamage use the large digits and the critical badge.
                        this.damageNumbers[this.allyCount + this.selectedEnemy][0] = 3;
                        this.damageNumbers[this.allyCount + this.selectedEnemy][1] = (power - defense) * 2;
                    } else {
                        this.damageNumbers[this.allyCount + this.selectedEnemy][0] = 0;
                        this.damageNumbers[this.allyCount + this.selectedEnemy][1] = power - defense;
                    }

                    if (this.damageNumbers[this.allyCount + this.selectedEnemy][1] <= 0) {
                        this.damageNumbers[this.allyCount + this.selectedEnemy][1] = 1;
                    }

                    this.damageNumbers[this.allyCount + this.selectedEnemy][2] = this.actors[this.allyCount + this.selectedEnemy].posX;
                    this.damageNumbers[this.allyCount + this.selectedEnemy][3] = this.actors[this.allyCount + this.selectedEnemy].posY
                        - this.actors[this.allyCount + this.selectedEnemy].bodyHeight;
                    this.damageNumbers[this.allyCount + this.selectedEnemy][4] = 0;
                    // Enemy hp may go below 0 here. showCorpse sets it to 0 when the action ends.
                    this.enemies[this.selectedEnemy].hp -= this.damageNumbers[this.allyCount + this.selectedEnemy][1];
                    // An enemy already replaced by the corpse sprite, type 69, keeps its animation
                    // instead of taking the hurt pose.
                    if (this.actors[this.allyCount + this.selectedEnemy].type != 69) {
                        this.actors[this.allyCount + this.selectedEnemy].setAnimation(2, true);
                    }
                }

                if (this.actors[this.activeAlly].isFinished) {
                    if (this.blackout != 0) {
                        this.blackout = 0;
                    }

                    // An enemy at or below 0 hp becomes a corpse sprite at the same depth.
                    // Otherwise it returns to idle animation 0.
                    if (this.enemies[this.selectedEnemy].hp <= 0) {
                        this.showCorpse(this.selectedEnemy, this.actors[this.allyCount + this.selectedEnemy].depth);
                    } else {
                        this.actors[this.allyCount + this.selectedEnemy].setAnimation(0, true);
                    }

                    this.actors[this.activeAlly].setAnimation(0, true);
                    this.actors[this.activeAlly].posX = GameData.allyX[this.allyCount - 1][this.activeAlly];
                    this.actors[this.activeAlly].posY = GameData.allyY[this.allyCount - 1][this.activeAlly];
                    // allyTurn true sends the next advanceTurn to the following hero.
                    this.allyTurn = true;
                    this.state = 14;
                }
                break;
            case 1:
                if (this.projectile.getStepTick() == 0
                    && (this.projectile.getBounds(false)[0] != 0
                        || this.projectile.getBounds(false)[1] != 0
                        || this.projectile.getBounds(false)[2] != 0
                        || this.projectile.getBounds(false)[3] != 0)) {
                    this.roll = GameCanvas.randomInt(0, 0, 100);
                    if (this.roll < GameCanvas.heroes[this.activeAlly].critRate) {
                        this.damageNumbers[this.allyCount + this.selectedEnemy][0] = 3;
                        this.damageNumbers[this.allyCount + this.selectedEnemy][1] = (power - defense) * 2;
                    } else {
                        this.damageNumbers[this.allyCount + this.selectedEnemy][0] = 0;
                        this.damageNumbers[this.allyCount + this.selectedEnemy][1] = power - defense;
                    }

                    if (this.damageNumbers[this.allyCount + this.selectedEnemy][1] <= 0) {
                        this.damageNumbers[this.allyCount + this.selectedEnemy][1] = 1;
                    }

                    this.damageNumbers[this.allyCount + this.selectedEnemy][2] = this.actors[this.allyCount + this.selectedEnemy].posX;
                    this.damageNumbers[this.allyCount + this.selectedEnemy][3] = this.actors[this.allyCount + this.selectedEnemy].posY
                        - this.actors[this.allyCount + this.selectedEnemy].bodyHeight;
                    this.damageNumbers[this.allyCount + this.selectedEnemy][4] = 0;
                    this.enemies[this.selectedEnemy].hp -= this.damageNumbers[this.allyCount + this.selectedEnemy][1];
                    if (this.actors[this.allyCount + this.selectedEnemy].type != 69) {
                        this.actors[this.allyCount + this.selectedEnemy].setAnimation(2, true);
                    }
                }

                if (this.projectile.isFinished) {
                    if (this.blackout != 0) {
                        this.blackout = 0;
                    }

                    if (this.enemies[this.selectedEnemy].hp <= 0) {
                        this.showCorpse(this.selectedEnemy, this.actors[this.allyCount + this.selectedEnemy].depth);
                    } else {
                        this.actors[this.allyCount + this.selectedEnemy].setAnimation(0, true);
                    }

                    this.actors[this.activeAlly].setAnimation(0, true);
                    this.actors[this.activeAlly].posX = GameData.allyX[this.allyCount - 1][this.activeAlly];
                    this.actors[this.activeAlly].posY = GameData.allyY[this.allyCount - 1][this.activeAlly];
                    this.currentSkill = null;
                    this.projectile = null;
                    this.allyTurn = true;
                    this.state = 14;
                }
            }

            return;
        case 2:
        case 3:
            // previous state 15 is the paid skill that hits every enemy for a fixed amount
            if (this.previousState != 15) {
                // Skill power is the hero's attack plus basePower + perLevel * level, using the
                // level of the slot under skillCursor. Attack 50 with basePower 20, perLevel 5 and
                // level 3 gives 85.
                power = GameCanvas.heroes[this.activeAlly].attack
                    + (this.currentSkill.basePower + this.currentSkill.perLevel * this.skillSlots[this.activeAlly][this.skillCursor][1]);
            } else {
                power = 999999;
            }

            // The paid strike always creates a projectile, so it is handled only in this branch.
            if (this.projectile != null) {
                if (this.projectile.getStepTick() == 0
                    && (this.projectile.getBounds(false)[0] != 0
                        || this.projectile.getBounds(false)[1] != 0
                        || this.projectile.getBounds(false)[2] != 0
                        || this.projectile.getBounds(false)[3] != 0)) {
                    switch (this.selectedEnemy) {
                    case 100:
                        for (int index = 0; index < this.enemyCount; index++) {
                            // For the paid strike, defense keeps its initial 0 and criticals are
                            // excluded. After the floor check the number is replaced by the raw
                            // power, so each enemy loses 999999.
                            if (this.previousState != 15) {
                                defense = this.enemies[index].defense;
                            }

                            // Enemies at exactly 0 hp, the ones showCorpse already handled, are
                            // skipped and get no number.
                            if (this.enemies[index].hp != 0) {
                                this.roll = GameCanvas.randomInt(0, 0, 100);
                                if (this.roll < GameCanvas.heroes[this.activeAlly].critRate && this.previousState != 15) {
                                    this.damageNumbers[this.allyCount + index][0] = 3;
                                    this.damageNumbers[this.allyCount + index][1] = (power - defense) * 2;
                                } else {
                                    this.damageNumbers[this.allyCount + index][0] = 0;
                                    this.damageNumbers[this.allyCount + index][1] = power - defense;
                                }

                                if (this.damageNumbers[this.allyCount + index][1] <= 0) {
                                    this.damageNumbers[this.allyCount + index][1] = 1;
                                }

                                if (this.previousState == 15) {
                                    this.damageNumbers[this.allyCount + index][1] = power;
                                }

                                this.damageNumbers[this.allyCount + index][2] = this.actors[this.allyCount + index].posX;
                                this.damageNumbers[this.allyCount + index][3] = this.actors[this.allyCount + index].posY
                                    - this.actors[this.allyCount + index].bodyHeight;
                                this.damageNumbers[this.allyCount + index][4] = 0;
                                this.enemies[index].hp -= this.damageNumbers[this.allyCount + index][1];
                                if (this.actors[this.allyCount + index].type != 69) {
                                    this.actors[this.allyCount + index].setAnimation(2, true);
                                }
                            }
                        }
                        break;
                    default:
                        // A single target uses its own defense, and a crit roll applies only
                        // outside the paid strike.
                        defense = this.enemies[this.selectedEnemy].defense;
                        if (this.enemies[this.selectedEnemy].hp != 0) {
                            this.roll = GameCanvas.randomInt(0, 0, 100);
                            if (this.roll < GameCanvas.heroes[this.activeAlly].critRate && this.previousState != 15) {
                                this.damageNumbers[this.allyCount + this.selectedEnemy][0] = 3;
                                this.damageNumbers[this.allyCount + this.selectedEnemy][1] = (power - defense) * 2;
                            } else {
                                this.damageNumbers[this.allyCount + this.selectedEnemy][0] = 0;
                                this.damageNumbers[this.allyCount + this.selectedEnemy][1] = power - defense;
                            }

                            if (this.damageNumbers[this.allyCount + this.selectedEnemy][1] <= 0) {
                                this.damageNumbers[this.allyCount + this.selectedEnemy][1] = 1;
                            }

                            this.damageNumbers[this.allyCount + this.selectedEnemy][2] = this.actors[this.allyCount + this.selectedEnemy].posX;
                            this.damageNumbers[this.allyCount + this.selectedEnemy][3] = this.actors[this.allyCount + this.selectedEnemy].posY
                                - this.actors[this.allyCount + this.selectedEnemy].bodyHeight;
                            this.damageNumbers[this.allyCount + this.selectedEnemy][4] = 0;
                            this.enemies[this.selectedEnemy].hp -= this.damageNumbers[this.allyCount + this.selectedEnemy][1];
                            if (this.actors[this.allyCount + this.selectedEnemy].type != 69) {
                                this.actors[this.allyCount + this.selectedEnemy].setAnimation(2, true);
                            }
                        }
                    }
                }

                // When the effect finishes, the caster walks home first. Each hit enemy then
                // becomes a corpse or returns to idle with a status roll.
                if (this.projectile.isFinished) {
                    if (this.blackout != 0) {
                        this.blackout = 0;
                    }

                    this.actors[this.activeAlly].setAnimation(0, true);
                    this.actors[this.activeAlly].posX = GameData.allyX[this.allyCount - 1][this.activeAlly];
                    this.actors[this.activeAlly].posY = GameData.allyY[this.allyCount - 1][this.activeAlly];
                    // The value 100 resolves every enemy. At or below 0 hp an enemy becomes a
                    // corpse, otherwise it returns to idle and has a 30-roll for the skill's
                    // status.
                    switch (this.selectedEnemy) {
                    case 100:
                        for (int index = 0; index < this.enemyCount; index++) {
                            if (this.enemies[index].hp <= 0) {
                                this.showCorpse(index, this.actors[this.allyCount + index].depth);
                            } else {
                                this.actors[this.allyCount + index].setAnimation(0, true);
                                this.roll = GameCanvas.randomInt(0, 0, 100);
                                if (this.currentSkill.statusEffect != -1 && this.roll < 30) {
                                    this.statusEffects[index + this.allyCount][0] = (byte)this.currentSkill.statusEffect;
                                    this.statusEffects[index + this.allyCount][1] = 0;
                                    this.statusEffects[index + this.allyCount][2] = this.actors[this.allyCount + index].posX;
                                    this.statusEffects[index + this.allyCount][3] = this.actors[this.allyCount + index].posY
                                        - this.actors[this.allyCount + index].bodyHeight;
                                }
                            }
                        }

                        this.allyTurn = true;
                        this.currentSkill = null;
                        this.projectile = null;
                        this.state = 14;
                        return;
                    default:
                        if (this.enemies[this.selectedEnemy].hp <= 0) {
                            this.showCorpse(this.selectedEnemy, this.actors[this.allyCount + this.selectedEnemy].depth);
                        } else {
                            this.actors[this.allyCount + this.selectedEnemy].setAnimation(0, true);
                            this.roll = GameCanvas.randomInt(0, 0, 100);
                            // A status from a single-target skill lands only on an enemy with no
                            // current status, while the all-enemy case overwrites.
                            if (this.currentSkill.statusEffect != -1 && this.roll < 30
                                && this.statusEffects[this.selectedEnemy + this.allyCount][0] == -1) {
                                this.statusEffects[this.selectedEnemy + this.allyCount][0] = (byte)this.currentSkill.statusEffect;
                                this.statusEffects[this.selectedEnemy + this.allyCount][1] = 0;
                                this.statusEffects[this.selectedEnemy + this.allyCount][2] = this.actors[this.allyCount
                                    + this.selectedEnemy].posX;
                                this.statusEffects[this.selectedEnemy + this.allyCount][3] = this.actors[this.allyCount
                                    + this.selectedEnemy].posY - this.actors[this.allyCount + this.selectedEnemy].bodyHeight;
                            }
                        }

                        this.allyTurn = true;
                        this.currentSkill = null;
                        this.projectile = null;
                        this.state = 14;
                    }
                }
            } else {
                // Without an effect sprite the caster's own animation times the hit. This branch
                // is reached only by ordinary skills whose effectId is -1.
                if (this.actors[this.activeAlly].getStepTick() == 0
                    && (this.actors[this.activeAlly].getBounds(false)[0] != 0
                        || this.actors[this.activeAlly].getBounds(false)[1] != 0
                        || this.actors[this.activeAlly].getBounds(false)[2] != 0
                        || this.actors[this.activeAlly].getBounds(false)[3] != 0)) {
                    switch (this.selectedEnemy) {
                    case 100:
                        for (int index = 0; index < this.enemyCount; index++) {
                            defense = this.enemies[index].defense;
                            this.roll = GameCanvas.randomInt(0, 0, 100);
                            if (this.roll < GameCanvas.heroes[this.activeAlly].critRate) {
                                this.damageNumbers[this.allyCount + index][0] = 3;
                                this.damageNumbers[this.allyCount + index][1] = (power - defense) * 2;
                            } else {
                                this.damageNumbers[this.allyCount + index][0] = 0;
                                this.damageNumbers[this.allyCount + index][1] = power - defense;
                            }

                            if (this.damageNumbers[this.allyCount + index][1] <= 0) {
                                this.damageNumbers[this.allyCount + index][1] = 1;
                            }

                            this.damageNumbers[this.allyCount + index][2] = this.actors[this.allyCount + index].posX;
                            this.damageNumbers[this.allyCount + index][3] = this.actors[this.allyCount + index].posY
                                - this.actors[this.allyCount + index].bodyHeight;
                            this.damageNumbers[this.allyCount + index][4] = 0;
                            this.enemies[index].hp -= this.damageNumbers[this.allyCount + index][1];
                            if (this.actors[this.allyCount + index].type != 69) {
                                this.actors[this.allyCount + index].setAnimation(2, true);
                            }
                        }
                        break;
                    default:
                        defense = this.enemies[this.selectedEnemy].defense;
                        this.roll = GameCanvas.randomInt(0, 0, 100);
                        if (this.roll < GameCanvas.heroes[this.activeAlly].critRate) {
                            this.damageNumbers[this.allyCount + this.selectedEnemy][0] = 3;
                            this.damageNumbers[this.allyCount + this.selectedEnemy][1] = (power - defense) * 2;
                        } else {
                            this.damageNumbers[this.allyCount + this.selectedEnemy][0] = 0;
                            this.damageNumbers[this.allyCount + this.selectedEnemy][1] = power - defense;
                        }

                        if (this.damageNumbers[this.allyCount + this.selectedEnemy][1] <= 0) {
                            this.damageNumbers[this.allyCount + this.selectedEnemy][1] = 1;
                        }

                        this.damageNumbers[this.allyCount + this.selectedEnemy][2] = this.actors[this.allyCount + this.selectedEnemy].posX;
                        this.damageNumbers[this.allyCount + this.selectedEnemy][3] = this.actors[this.allyCount + this.selectedEnemy].posY
                            - this.actors[this.allyCount + this.selectedEnemy].bodyHeight;
                        this.damageNumbers[this.allyCount + this.selectedEnemy][4] = 0;
                        this.enemies[this.selectedEnemy].hp -= this.damageNumbers[this.allyCount + this.selectedEnemy][1];
                        if (this.actors[this.allyCount + this.selectedEnemy].type != 69) {
                            this.actors[this.allyCount + this.selectedEnemy].setAnimation(2, true);
                        }
                    }
                }

                if (this.actors[this.activeAlly].isFinished) {
                    if (this.blackout != 0) {
                        this.blackout = 0;
                    }

                    this.actors[this.activeAlly].setAnimation(0, true);
                    this.actors[this.activeAlly].posX = GameData.allyX[this.allyCount - 1][this.activeAlly];
                    this.actors[this.activeAlly].posY = GameData.allyY[this.allyCount - 1][this.activeAlly];
                    switch (this.selectedEnemy) {
                    case 100:
                        for (int index = 0; index < this.enemyCount; index++) {
                            if (this.enemies[index].hp <= 0) {
                                this.showCorpse(index, this.actors[this.allyCount + index].depth);
                            } else {
                                this.actors[this.allyCount + index].setAnimation(0, true);
                                this.roll = GameCanvas.randomInt(0, 0, 100);
                                if (this.currentSkill.statusEffect != -1 && this.roll < 30) {
                                    this.statusEffects[index + this.allyCount][0] = (byte)this.currentSkill.statusEffect;
                                    this.statusEffects[index + this.allyCount][1] = 0;
                                    this.statusEffects[index + this.allyCount][2] = this.actors[this.allyCount + index].posX;
                                    this.statusEffects[index + this.allyCount][3] = this.actors[this.allyCount + index].posY
                                        - this.actors[this.allyCount + index].bodyHeight;
                                }
                            }
                        }

                        this.allyTurn = true;
                        this.currentSkill = null;
                        this.projectile = null;
                        this.state = 14;
                        return;
                    default:
                        if (this.enemies[this.selectedEnemy].hp <= 0) {
                            this.showCorpse(this.selectedEnemy, this.actors[this.allyCount + this.selectedEnemy].depth);
                        } else {
                            this.actors[this.allyCount + this.selectedEnemy].setAnimation(0, true);
                            this.roll = GameCanvas.randomInt(0, 0, 100);
                            if (this.currentSkill.statusEffect != -1 && this.roll < 30) {
                                this.statusEffects[this.selectedEnemy + this.allyCount][0] = (byte)this.currentSkill.statusEffect;
                                this.statusEffects[this.selectedEnemy + this.allyCount][1] = 0;
                                this.statusEffects[this.selectedEnemy + this.allyCount][2] = this.actors[this.allyCount
                                    + this.selectedEnemy].posX;
                                this.statusEffects[this.selectedEnemy + this.allyCount][3] = this.actors[this.allyCount
                                    + this.selectedEnemy].posY - this.actors[this.allyCount + this.selectedEnemy].bodyHeight;
                            }
                        }

                        this.allyTurn = true;
                        this.currentSkill = null;
                        this.projectile = null;
                        this.state = 14;
                    }
                }
            }

            return;
        // Item use: this block only shows the effect and the numbers, and the item itself is
        // applied when the effect animation finishes.
        case 4:
        case 5:
            if (this.itemEffect.getStepTick() == 0
                && (this.itemEffect.getBounds(false)[0] != 0
                    || this.itemEffect.getBounds(false)[1] != 0
                    || this.itemEffect.getBounds(false)[2] != 0
                    || this.itemEffect.getBounds(false)[3] != 0)) {
                this.itemEffect.setFlag(16, false);
                // Column 1 of consumableTable selects the effect. Kinds 0-1 show the value from column 2,
                // kinds 2-5 clear one status or all of them, 6 clears every hero's status, and 7
                // shows maxHp over every living hero.
                switch (GameData2.consumableTable[this.itemId][1]) {
                case 0:
                    this.damageNumbers[this.selectedAlly][0] = 1;
                    this.damageNumbers[this.selectedAlly][1] = GameData2.consumableTable[this.itemId][2];
                    this.damageNumbers[this.selectedAlly][2] = this.actors[this.selectedAlly].posX;
                    this.damageNumbers[this.selectedAlly][3] = this.actors[this.selectedAlly].posY
                        - this.actors[this.selectedAlly].bodyHeight;
                    this.damageNumbers[this.selectedAlly][4] = 0;
                    break;
                case 1:
                    this.damageNumbers[this.selectedAlly][0] = 2;
                    this.damageNumbers[this.selectedAlly][1] = GameData2.consumableTable[this.itemId][2];
                    this.damageNumbers[this.selectedAlly][2] = this.actors[this.selectedAlly].posX;
                    this.damageNumbers[this.selectedAlly][3] = this.actors[this.selectedAlly].posY
                        - this.actors[this.selectedAlly].bodyHeight;
                    this.damageNumbers[this.selectedAlly][4] = 0;
                    break;
                // Kind 2 has no break. After clearing status 2 it runs kind 3's check as well and
                // clears status 0.
                case 2:
                    if (this.statusEffects[this.selectedAlly][0] == 2) {
                        this.statusEffects[this.selectedAlly][0] = -1;
                        this.statusEffects[this.selectedAlly][1] = -1;
                        this.statusEffects[this.selectedAlly][2] = -1;
                        this.statusEffects[this.selectedAlly][3] = -1;
                    }
                case 3:
                    if (this.statusEffects[this.selectedAlly][0] == 0) {
                        this.statusEffects[this.selectedAlly][0] = -1;
                        this.statusEffects[this.selectedAlly][1] = -1;
                        this.statusEffects[this.selectedAlly][2] = -1;
                        this.statusEffects[this.selectedAlly][3] = -1;
                    }
                    break;
                case 4:
                    if (this.statusEffects[this.selectedAlly][0] == 1) {
                        this.statusEffects[this.selectedAlly][0] = -1;
                        this.statusEffects[this.selectedAlly][1] = -1;
                        this.statusEffects[this.selectedAlly][2] = -1;
                        this.statusEffects[this.selectedAlly][3] = -1;
                    }
                    break;
                case 5:
                    this.statusEffects[this.selectedAlly][0] = -1;
                    this.statusEffects[this.selectedAlly][1] = -1;
                    this.statusEffects[this.selectedAlly][2] = -1;
                    this.statusEffects[this.selectedAlly][3] = -1;
                    break;
                case 6:
                    for (int index = 0; index < this.allyCount; index++) {
                        this.statusEffects[index][0] = -1;
                        this.statusEffects[index][1] = -1;
                        this.statusEffects[index][2] = -1;
                        this.statusEffects[index][3] = -1;
                    }
                    break;
                case 7:
                    for (int index = 0; index < this.allyCount; index++) {
                        if (GameCanvas.heroes[index].hp > 0) {
                            this.damageNumbers[index][0] = 1;
                            // Kind 7 shows each living hero's maxHp as its number, over the whole
                            // party.
                            this.damageNumbers[index][1] = GameCanvas.heroes[index].maxHp;
                            this.damageNumbers[index][2] = this.actors[index].posX;
                            this.damageNumbers[index][3] = this.actors[index].posY - this.actors[index].bodyHeight;
                            this.damageNumbers[index][4] = 0;
                        }
                    }
                    break;
                default:
                    break;
                }
            }

            if (this.itemEffect.isFinished) {
                // The item takes effect through applyItemEffect once the effect animation ends; the
                // numbers above are display only.
                GameCanvas.applyItemEffect(this.selectedAlly, this.itemId);
                this.itemEffect.setFlag(16, true);
                // allyTurn true sends the next advanceTurn to the following hero, as for attacks.
                this.allyTurn = true;
                this.state = 14;
            }
        }
    }

    /**
     * Counts frames in state 14 and calls advanceTurn on the call that finds the counter at 10,
     * resetting it to 0. From 0 that is the eleventh call. The battle's first pause starts at 1
     * and is one call shorter.
     */
    private void tickIdle(boolean allyTurn) {
        switch (this.idleCounter) {
        case 10:
            this.idleCounter = 0;
            this.advanceTurn(allyTurn);
            return;
        default:
            ++this.idleCounter;
        }
    }

    /**
     * Marks an enemy dead and swaps its actor for a type 69 sprite at the enemy's home slot. The
     * old depth is kept so the depth values stay a permutation. For an enemy already swapped, only
     * hp is set to 0 again.
     */
    private void showCorpse(int index, int depth) {
        this.enemies[index].hp = 0;
        if (this.actors[this.allyCount + index].type != 69) {
            this.actors[this.allyCount + index] = new Sprite();
            this.actors[this.allyCount + index] = GameCanvas.createActor(69, 0, false);
            this.actors[this.allyCount + index].depth = depth;
            this.actors[this.allyCount + index].setAnimation(0, false);
            this.actors[this.allyCount + index].posX = GameData.enemyX[this.enemyCount - 1][index];
            this.actors[this.allyCount + index].posY = GameData.enemyY[this.enemyCount - 1][index];
        }
    }

    /**
     * Reorders drawing by screen height. Whenever an actor higher on screen, with a smaller posY,
     * holds a larger depth than another, the two swap depth values. Depths {0, 1} at posY {120,
     * 90} become {1, 0}, so the actor at 90 is drawn first and the lower one overlaps it.
     */
    private void sortByDepth() {
        for (int index = 0; index < this.actors.length; index++) {
            for (int otherIndex = 0; otherIndex < this.actors.length; otherIndex++) {
                if (this.actors[index].posY < this.actors[otherIndex].posY
                    && this.actors[index].depth > this.actors[otherIndex].depth) {
                    int depth = this.actors[index].depth;
                    this.actors[index].depth = this.actors[otherIndex].depth;
                    this.actors[otherIndex].depth = depth;
                }
            }
        }
    }

    /**
     * Sets up the paid all-enemy strike: target marker 100, action 3, projectile sprite 62 on
     * animation 5 at the first enemy column, and previousState 15, which applyAction reads as the
     * fixed-power case.
     */
    private void startInstantKill() {
        this.selectedEnemy = 100;
        this.blackout = -1;
        this.actionType = 3;
        this.projectile = GameCanvas.createActor(62, 5, true);
        this.projectile.posX = GameData.enemyX[this.enemyCount - 1][0];
        this.projectile.posY = 104;
        this.previousState = 15;
        this.state = 1;
    }

    /**
     * Sums the enemies' rewards, splits them per hero and rolls for an item drop. advanceTurn
     * calls it once when the last enemy falls outside practice, just before state 2, and it also
     * resets the results step state.
     */
    private void computeRewards() {
        for (int index = 0; index < this.enemyCount; index++) {
            this.battleResults[0] += this.enemies[index].expReward;
            this.battleResults[1] += this.enemies[index].spiritReward;
            this.battleResults[2] += this.enemies[index].goldReward;
        }

        // Each share is the total divided by allyCount in integer arithmetic. Enemies worth 30 and
        // 51 exp with two heroes give 81 / 2 = 40 each. The totals are shorts, so sums past 32767
        // wrap.
        this.battleResults[0] = (short)(this.battleResults[0] / this.allyCount);
        this.battleResults[1] = (short)(this.battleResults[1] / this.allyCount);
        this.battleResults[2] = (short)(this.battleResults[2] / this.allyCount);
        // The drop id comes from hero 0's level tier, taking the first id of the pair when the
        // roll is 0 and the second otherwise. Level 20 falls in the tier up to 25 and gives 1 or
        // 6.
        this.roll = GameCanvas.randomInt(0, 0, 2);
        if (GameCanvas.heroes[0].level <= 10) {
            this.battleResults[3] = (short)(this.roll == 0 ? 0 : 5);
        } else if (GameCanvas.heroes[0].level <= 25) {
            this.battleResults[3] = (short)(this.roll == 0 ? 1 : 6);
        } else if (GameCanvas.heroes[0].level <= 49) {
            this.battleResults[3] = (short)(this.roll == 0 ? 2 : 7);
        } else if (GameCanvas.heroes[0].level <= 59) {
            this.battleResults[3] = (short)(this.roll == 0 ? 3 : 8);
        } else if (GameCanvas.heroes[0].level <= 90) {
            this.battleResults[3] = (short)(this.roll == 0 ? 4 : 9);
        }

        // When hero 0 outlevels enemy 0 by more than 5, every reward becomes 1 and slot 3 is then
        // set to -1 for no drop.
        if (GameCanvas.heroes[0].level - this.enemies[0].level > 5) {
            for (int index = 0; index < this.battleResults.length; index++) {
                this.battleResults[index] = 1;
            }

            this.battleResults[3] = -1;
        }

        // A drop is kept only on a roll above 80 and only if the stack stays under 1000. It is
        // added to the inventory here, before the results screen names it.
        this.roll = GameCanvas.randomInt(0, 0, 100);
        if (this.battleResults[3] != -1) {
            if (this.roll > 80) {
                if (GameCanvas.itemCounts[this.battleResults[3]][1] + 1 < 1000) {
                    GameCanvas.grantReward(0, this.battleResults[3], 1, false);
                } else {
                    this.battleResults[3] = -1;
                }
            } else {
                this.battleResults[3] = -1;
            }
        }

        // Phase 0 starts fresh, and the rise flags are cleared so only rises from this battle are
        // listed.
        this.resultPhase = 0;
        this.levelUpPending = false;

        for (int index = 0; index < this.allyCount; index++) {
            this.levelRaised[index] = false;
            this.realmRaised[index] = false;
            this.skillLearned[index] = false;
        }
    }

    /**
     * Advances the victory screens on key 176. Phase 0 applies exp, soul and gold, phase 1 unlocks
     * skills, and phase 2 only waits. A phase moves on only if something rose, and otherwise the
     * battle ends at once through endBattle.
     */
    private void updateResults() {
        switch (this.resultPhase) {
        case -1:
            return;
        case 0:
            if (GameCanvas.isKeyPressed(176)) {
                for (int index = 0; index < this.allyCount; index++) {
                    // Heroes at 0 hp get no exp or soul, matching the zeros drawResults prints for
                    // them.
                    if (GameCanvas.heroes[index].hp != 0) {
                        GameCanvas.heroes[index].exp += this.battleResults[0];

                        // One reward can raise several levels, each pass spending maxExp as read
                        // at that moment. At level 90 exp is pinned to maxExp and the loop stops.
                        while (GameCanvas.heroes[index].exp >= GameCanvas.heroes[index].maxExp) {
                            if (GameCanvas.heroes[index].level >= 90) {
                                GameCanvas.heroes[index].exp = GameCanvas.heroes[index].maxExp;
                                break;
                            }

                            GameCanvas.heroes[index].exp -= GameCanvas.heroes[index].maxExp;
                            // Marks this hero for the "level went up" line of the phase 1 display.
                            GameCanvas.addLevels(index, 1);
                            this.levelRaised[index] = true;
                            this.levelUpPending = true;
                        }

                        // Soul rises the realm while it covers soulToNext. Each step spends the
                        // threshold and loads the next one from this hero's row of soulThresholds.
                        GameCanvas.heroes[index].soul += this.battleResults[1];

                        // Realm tops out at 6. The next threshold comes from this hero's row of
                        // soulThresholds. Any surplus left at the cap is trimmed below.
                        while (GameCanvas.heroes[index].soul >= GameCanvas.heroes[index].soulToNext
                            && GameCanvas.heroes[index].realm < 6) {
                            GameCanvas.heroes[index].soul -= GameCanvas.heroes[index].soulToNext;
                            ++GameCanvas.heroes[index].realm;
                            GameCanvas.heroes[index].soulToNext = GameData.soulThresholds[index][GameCanvas.heroes[index].realm];
                            this.realmRaised[index] = true;
                            this.levelUpPending = true;
                        }

                        if (GameCanvas.heroes[index].soul > GameCanvas.heroes[index].soulToNext) {
                            GameCanvas.heroes[index].soul = GameCanvas.heroes[index].soulToNext;
                        }
                    }
                }

                // Gold is added once rather than per hero, so with two heroes the party gets the
                // per-hero share of the enemies' total.
                GameCanvas.gold += this.battleResults[2];
                if (this.levelUpPending) {
                    this.levelUpPending = false;
                    this.resultPhase = 1;
                } else {
                    this.endBattle();
                }
                return;
            }
            break;
        case 1:
            if (GameCanvas.isKeyPressed(176)) {
                // A skill at level -1 is locked. It opens at level 0 once the hero's level and
                // realm meet its requirements. learnedSkill keeps only the last one opened per
                // hero.
                for (int index = 0; index < this.allyCount; index++) {
                    if (GameCanvas.heroes[index].hp != 0) {
                        for (int skillIndex = 0; skillIndex < GameCanvas.heroes[index].skillLevels.length; skillIndex++) {
                            if (GameCanvas.heroes[index].skillLevels[skillIndex][1] == -1
                                && GameCanvas.skillTable[GameCanvas.heroes[index].skillLevels[skillIndex][0]].requiredLevel <= GameCanvas.heroes[index].level
                                && GameCanvas.skillTable[GameCanvas.heroes[index].skillLevels[skillIndex][0]].requiredRealm <= GameCanvas.heroes[index].realm) {
                                this.learnedSkill[index] = GameCanvas.heroes[index].skillLevels[skillIndex][0];
                                GameCanvas.heroes[index].skillLevels[skillIndex][1] = 0;
                                this.skillLearned[index] = true;
                                this.levelUpPending = true;
                            }
                        }
                    }
                }

                // levelUpPending was reset before this phase, so here it reflects only skills
                // unlocked just now.
                if (this.levelUpPending) {
                    this.resultPhase = 2;
                } else {
                    this.endBattle();
                }
                return;
            }
            break;
        case 2:
            if (GameCanvas.isKeyPressed(176)) {
                this.endBattle();
            }
            break;
        default:
        }
    }

    /**
     * Leaves a won battle. Fallen heroes come back at 1 hp, resources are freed and scene 10
     * starts. Key state is cleared so the confirming press does not carry into the next scene.
     */
    private void endBattle() {
        for (int index = 0; index < this.allyCount; index++) {
            if (GameCanvas.heroes[index].hp == 0) {
                GameCanvas.heroes[index].hp = 1;
            }
        }

        this.release();
        this.canvas.startScene((byte)10, 7);
        GameCanvas.resetKeyState();
    }

    /**
     * Draws the victory panel for the current phase. Phase 0 lists each hero's share, for at most
     * two heroes, plus gold and the drop. Phase 1 lists level and realm rises, and phase 2 the
     * unlocked skills. Lines are 25 pixels apart in phase 0 and 40 in the others.
     */
    private void drawResults(Graphics graphic, int x, int y) {
        if (this.resultPhase == -1) {
            return;
        }

        GameCanvas.drawBevelBox(graphic, 0, 0, 176, 208, 1);
        GameCanvas.resetClip(graphic);
        graphic.setColor(16777215);
        graphic.drawString("《Chiến Thắng》", 88, y + 15, Graphics.TOP | Graphics.HCENTER);
        switch (this.resultPhase) {
        case 0:
            if (GameCanvas.heroes[0].hp != 0) {
                graphic.drawString(GameCanvas.heroes[0].name + "Đạt Được Kinh Nghiệm:" + this.battleResults[0], x + 20, y + 45, Graphics.TOP | Graphics.LEFT);
                graphic.drawString(GameCanvas.heroes[0].name + "Đạt Được Hồn Lượng:" + this.battleResults[1], x + 20, y + 45 + 25, Graphics.TOP | Graphics.LEFT);
            } else {
                graphic.drawString(GameCanvas.heroes[0].name + "Đạt Được Kinh Nghiệm:" + 0, x + 20, y + 45, Graphics.TOP | Graphics.LEFT);
                graphic.drawString(GameCanvas.heroes[0].name + "Đạt Được Hồn Lượng:" + 0, x + 20, y + 45 + 25, Graphics.TOP | Graphics.LEFT);
            }

            if (this.allyCount == 2) {
                if (GameCanvas.heroes[1].hp != 0) {
                    graphic.drawString(GameCanvas.heroes[1].name + "Đạt Được Kinh Nghiệm:" + this.battleResults[0], x + 20, y + 45 + 50, Graphics.TOP | Graphics.LEFT);
                    graphic.drawString(GameCanvas.heroes[1].name + "Đạt Được Hồn Lượng:" + this.battleResults[1], x + 20, y + 45 + 75, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphic.drawString(GameCanvas.heroes[1].name + "Đạt Được Kinh Nghiệm:" + 0, x + 20, y + 45 + 50, Graphics.TOP | Graphics.LEFT);
                    graphic.drawString(GameCanvas.heroes[1].name + "Đạt Được Hồn Lượng:" + 0, x + 20, y + 45 + 75, Graphics.TOP | Graphics.LEFT);
                }
            }

            graphic.drawString("Đạt Được Tiền:" + this.battleResults[2], 88, y + 45 + 100, Graphics.TOP | Graphics.HCENTER);
            if (this.battleResults[3] != -1) {
                graphic.drawString("Đạt Được Vật Phẩm:", 88, y + 45 + 125, Graphics.TOP | Graphics.RIGHT);
                // The drop's name is drawn through SpriteRenderer starting just right of the
                // label, which is right-aligned at the centre line.
                SpriteRenderer.drawSprites(graphic, 0, GameData2.consumableNames[this.battleResults[3]], 91, y + 48 + 125, Graphics.TOP | Graphics.LEFT);
            }
            break;
        case 1:
            int lineOffset = 0;

            for (int heroIndex = 0; heroIndex < this.allyCount; heroIndex++) {
                if (this.levelRaised[heroIndex]) {
                    graphic.drawString(
                        GameCanvas.heroes[heroIndex].name + "Cấp Bậc Tăng Lên:" + GameCanvas.heroes[heroIndex].level,
                        88, y + 45 + lineOffset * 40, Graphics.TOP | Graphics.HCENTER);
                    ++lineOffset;
                }

                if (this.realmRaised[heroIndex]) {
                    graphic.drawString(GameCanvas.heroes[heroIndex].name + "Tu Chân Tăng Lên:"
                        + GameData.realmNames[GameCanvas.heroes[heroIndex].realm], 88, y + 45 + lineOffset * 40, Graphics.TOP | Graphics.HCENTER);
                    ++lineOffset;
                }
            }
            break;
        case 2:
            int skillLine = 0;

            for (int heroIndex = 0; heroIndex < this.allyCount; heroIndex++) {
                if (this.skillLearned[heroIndex]) {
                    graphic.setColor(13039861);
                    graphic.drawString(GameCanvas.heroes[heroIndex].name + "Kích Hoạt Kỹ Năng:", 88, y + 45 + skillLine * 40, Graphics.TOP | Graphics.HCENTER);
                    SpriteRenderer.drawSprites(graphic, 5, GameCanvas.skillTable[this.learnedSkill[heroIndex]].name,
                        88, y + 70 + skillLine * 40, Graphics.TOP | Graphics.HCENTER);
                    ++skillLine;
                }
            }
        }
    }

    /**
     * Draws the field and the header or overlay for the current state. In state 0 it also calls
     * the ring's update, so the ring animates, and its opening completes, only while it is
     * rendered.
     */
    public final void render(Graphics graphic) {
        // In practice battles a non-empty hint opens a dialog once the ring shows command 1 and no
        // dialog is already open.
        if (GameCanvas.practiceBattle
            && GameCanvas.battleHintText != null
            && this.menu.getAnimState() == 1
            && !GameCanvas.battleHintText.equals("")
            && !GameCanvas.dialogOpen) {
            GameCanvas.loadDialog("Nhắc Nhở", GameCanvas.battleHintText, 0);
        }

        // While a skill plays (blackout non-zero) the background and HUD are replaced by black.
        if (this.blackout != 0) {
            GameCanvas.resetClip(graphic);
            graphic.setColor(0);
            graphic.fillRect(0, 0, 176, 208);
            this.drawField(graphic);
        } else {
            // The normal frame has the background from y 30, a 30-pixel top bar for the title line
            // and a 40-pixel bottom bar at y 168 with the portrait and stat bars.
            graphic.drawImage(GameCanvas.getCachedImage(this.backgroundImages[this.stage]), 0, 30, 0);
            GameCanvas.drawBevelBox(graphic, 0, 0, 176, 30, 8);
            GameCanvas.drawBevelBox(graphic, 0, 168, 176, 40, 9);
            // Image 69 is the portrait for hero 0 and image 70 for any other active hero.
            GameCanvas.drawSpriteFrame(
                graphic,
                0,
                this.activeAlly == 0 ? GameCanvas.getCachedImage(69) : GameCanvas.getCachedImage(70),
                5,
                213,
                0,
                Graphics.BOTTOM | Graphics.LEFT,
                43,
                56);
            GameCanvas.paintStatBars(graphic, this.activeAlly, 70, 175, 70, false);
            this.drawField(graphic);
            graphic.setColor(16777215);
            switch (this.state) {
            case 0:
                this.menu.draw(graphic);
                // Drawing comes before updating, so the ring shows the current frame and then
                // steps on.
                this.menu.update();
                graphic.drawString(GameCanvas.heroes[this.activeAlly].name, 88, 6, Graphics.TOP | Graphics.HCENTER);
                return;
            case 1:
                graphic.drawString("Vòng Chiến", 88, 6, Graphics.TOP | Graphics.HCENTER);
                return;
            case 2:
                // The victory panel covers the screen and then falls through to the shared return.
                this.drawResults(graphic, 0, 0);
            case 3:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            default:
                return;
            case 4:
                // Single-target selection shows the enemy's name and current hp in the header, and
                // all-enemy selection shows the default title.
                if (this.selectedEnemy != 100) {
                    graphic.drawString(this.enemies[this.selectedEnemy].name + "Sinh Mạng:" + this.enemies[this.selectedEnemy].hp, 88, 6, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphic.drawString("Vòng Chiến", 88, 6, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 5:
                graphic.drawString("Vòng Chiến", 88, 6, Graphics.TOP | Graphics.HCENTER);
                break;
            case 7:
                graphic.drawString("Vòng Chiến", 88, 6, Graphics.TOP | Graphics.HCENTER);
                this.drawItemMenu(graphic);
                GameCanvas.drawButtons(graphic, true, true);
                return;
            case 11:
                graphic.drawString("Vòng Chiến", 88, 6, Graphics.TOP | Graphics.HCENTER);
                this.drawSkillList(graphic, 0, 0);
                GameCanvas.drawButtons(graphic, true, true);
                return;
            // The prompt covers the screen with its text wrapped to 151 pixels.
            case 15:
                GameCanvas.drawBevelBox(graphic, 0, 0, 176, 208, 1);
                GameCanvas.drawWrappedString(
                    graphic,
                    "Kỹ Năng Nháy Mắt Giết Tất Cả, Cần Tiêu Hao 1000 Tiền, Tiếp Tục Sử Dụng??",
                    15,
                    15,
                    Graphics.TOP | Graphics.LEFT,
                    16777215,
                    151,
                    '我',
                    GameCanvas.font);
                GameCanvas.drawButtons(graphic, true, true);
            }
        }
    }

    /**
     * True when every enemy is at or below 0 hp. advanceTurn checks this first on each turn
     * change.
     */
    private boolean allEnemiesDead() {
        for (int index = 0; index < this.enemyCount; index++) {
            if (this.enemies[index].hp > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when every hero is at or below 0 hp. It is checked after the enemy test and again after
     * the end-of-round drain.
     */
    private boolean allAlliesDead() {
        for (int index = 0; index < this.allyCount; index++) {
            if (GameCanvas.heroes[index].hp > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Decides who moves next. A cleared field ends the battle, a wiped party leaves for scene 13.
     * Otherwise allyTurn true moves to the next hero and false to the next enemy. When a side
     * runs out, the round passes to the other side.
     */
    private void advanceTurn(boolean allyTurn) {
        // A practice win reloads the party from /h.zq and returns to scene 10 without rewards. A
        // real win computes rewards and enters the victory screens in state 2.
        if (this.allEnemiesDead()) {
            if (this.practice) {
                GameCanvas.loadHeroes("/h.zq");
                this.release();
                this.canvas.startScene((byte)10, 7);
                GameCanvas.resetKeyState();
            } else {
                this.computeRewards();
                this.state = 2;
            }
        } else if (this.allAlliesDead()) {
            // A wiped party starts scene 13 straight from here.
            this.canvas.startScene((byte)13, 7);
        } else if (allyTurn) {
            // The turn goes to the next hero after the current one that is alive and not under
            // status 0. When the index reaches allyCount the heroes are done and the enemy phase
            // starts.
            ++this.activeAlly;
            allyLoop:
            for (int index = this.activeAlly; index < this.allyCount + 1; index++) {
                if (index < this.allyCount) {
                    if (GameCanvas.heroes[index].hp > 0 && this.statusEffects[index][0] != 0) {
                        this.activeAlly = index;
                        this.selectedAlly = this.activeAlly;
                        this.menu.setAnimation(1, true);
                        this.state = 0;
                        break allyLoop;
                    }
                } else {
                    // Both helpers choose the first eligible enemy and hero and may set state 14.
                    // The assignment of 12 that follows replaces it.
                    this.findNextEnemy(this.activeEnemy = 0, 1);
                    this.findNextAlly(this.activeAlly = 0, 1);
                    this.state = 12;
                }
            }
        } else {
            // The turn goes to the next enemy that is alive and not under status 0. Past the last
            // one the round closes.
            ++this.activeEnemy;
            enemyLoop:
            for (int index = this.activeEnemy; index < this.enemyCount + 1; index++) {
                if (index < this.enemyCount) {
                    if (this.enemies[index].hp > 0 && this.statusEffects[index + this.allyCount][0] != 0) {
                        // Here findNextAlly only refreshes the hero target, and state is set to 12
                        // after it.
                        this.findNextAlly(this.activeAlly = 0, 1);
                        this.state = 12;
                        this.activeEnemy = index;
                        break enemyLoop;
                    }
                } else {
                    // end of round: status 2 drains hp, every status counts down its duration
                    int actorIndex;
                    for (actorIndex = 0; actorIndex < this.actors.length; actorIndex++) {
                        if (this.statusEffects[actorIndex][0] != -1) {
                            if (this.statusEffects[actorIndex][0] == 2) {
                                if (actorIndex < this.allyCount) {
                                    // Row 2 of statusEffectTable holds the per-round drain for status 2 in
                                    // column 1. Column 0 of each status row is its length in
                                    // rounds.
                                    GameCanvas.heroes[actorIndex].hp -= GameCanvas.statusEffectTable[2][1];
                                    if (GameCanvas.heroes[actorIndex].hp <= 0) {
                                        GameCanvas.heroes[actorIndex].hp = 0;
                                        this.actors[actorIndex].setAnimation(3, true);
                                        this.statusEffects[actorIndex][0] = -1;
                                        this.statusEffects[actorIndex][1] = -1;
                                        this.statusEffects[actorIndex][2] = -1;
                                        this.statusEffects[actorIndex][3] = -1;
                                    }
                                } else {
                                    // Enemies drained this way stop at 1 hp, so the drain alone
                                    // never finishes an enemy, while heroes can fall to it.
                                    this.enemies[actorIndex - this.allyCount].hp -= GameCanvas.statusEffectTable[2][1];
                                    if (this.enemies[actorIndex - this.allyCount].hp <= 0) {
                                        this.enemies[actorIndex - this.allyCount].hp = 1;
                                    }
                                }
                            }

                            if (this.statusEffects[actorIndex][0] != -1) {
                                // With a status length of 3 in statusEffectTable, a status
                                // inflicted at count 0 reaches 3 and clears at the end of the
                                // third round.
                                ++this.statusEffects[actorIndex][1];
                                if (this.statusEffects[actorIndex][1] >= GameCanvas.statusEffectTable[this.statusEffects[actorIndex][0]][0]) {
                                    this.statusEffects[actorIndex][0] = -1;
                                    this.statusEffects[actorIndex][1] = -1;
                                    this.statusEffects[actorIndex][2] = -1;
                                    this.statusEffects[actorIndex][3] = -1;
                                }
                            }
                        }
                    }

                    for (actorIndex = 0; actorIndex < this.allyCount; actorIndex++) {
                        if (GameCanvas.heroes[actorIndex].hp > 0) {
                            for (int equipIndex = 0; equipIndex < GameCanvas.heroes[actorIndex].equipment.length; equipIndex++) {
                                // Only accessories (category column 2 equal to 3) regenerate each
                                // round. Column 8 chooses hp (4) or mp (5), and column 9 holds the
                                // amount, capped at the maximum.
                                if (GameCanvas.heroes[actorIndex].equipment[equipIndex] > -1
                                    && GameData2.equipmentTable[GameCanvas.heroes[actorIndex].equipment[equipIndex]][2] == 3) {
                                    if (GameData2.equipmentTable[GameCanvas.heroes[actorIndex].equipment[equipIndex]][8] == 4) {
                                        GameCanvas.heroes[actorIndex].hp += GameData2.equipmentTable[GameCanvas.heroes[actorIndex].equipment[equipIndex]][9];
                                        if (GameCanvas.heroes[actorIndex].hp > GameCanvas.heroes[actorIndex].maxHp) {
                                            GameCanvas.heroes[actorIndex].hp = GameCanvas.heroes[actorIndex].maxHp;
                                        }
                                    } else if (GameData2.equipmentTable[GameCanvas.heroes[actorIndex].equipment[equipIndex]][8] == 5) {
                                        GameCanvas.heroes[actorIndex].mp += GameData2.equipmentTable[GameCanvas.heroes[actorIndex].equipment[equipIndex]][9];
                                        if (GameCanvas.heroes[actorIndex].mp > GameCanvas.heroes[actorIndex].maxMp) {
                                            GameCanvas.heroes[actorIndex].mp = GameCanvas.heroes[actorIndex].maxMp;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The drain may have felled the last hero.
                    if (this.allAlliesDead()) {
                        this.canvas.startScene((byte)13, 7);
                        return;
                    }

                    // A new round starts: focus returns to the first eligible hero and selection
                    // to the first living enemy. The final state 0 replaces any pause state these
                    // calls set.
                    this.findNextAlly(this.activeAlly = 0, 1);
                    this.findNextEnemy(this.selectedEnemy = 0, 1);
                    this.menu.setAnimation(1, true);
                    this.state = 0;
                    return;
                }
            }
        }
    }

    /**
     * Steps from index in the given direction to a living enemy. Outside targeting (state 4) it
     * also skips enemies under status 0, for one round of the list at most, so with every living
     * enemy under status 0 it stops on one of them. There must be at least one living enemy.
     */
    private void findNextEnemy(int index, int step) {
        int skipped = 0;
        // The skip counter grows only on status-0 skips, and fallen enemies are always passed.
        // With enemy 0 stunned, 1 fallen and 2 alive, a forward walk from 0 outside targeting
        // passes 0 and 1 and stops on 2.
        while (this.enemies[index].hp <= 0
            || this.state != 4 && this.statusEffects[index + this.allyCount][0] == 0 && skipped++ < this.enemyCount) {
            index += step;
            if (index < 0) {
                index = this.enemyCount - 1;
            } else if (index > this.enemyCount - 1) {
                index = 0;
            }
        }

        this.selectedEnemy = index;
        this.activeEnemy = index;
        // Stopping on a stunned enemy outside targeting hands the turn back to the heroes through
        // the pause state.
        if (this.state != 4 && this.statusEffects[index + this.allyCount][0] == 0) {
            this.allyTurn = true;
            this.state = 14;
        }
    }

    /**
     * Same walk for heroes, always skipping status 0 for one round of the list at most. It needs
     * one living hero.
     */
    private void findNextAlly(int index, int step) {
        // Fallen heroes are always passed. With hero 0 stunned and hero 1 alive, a forward walk
        // from 0 stops on 1.
        int skipped = 0;
        while (GameCanvas.heroes[index].hp <= 0 || this.statusEffects[index][0] == 0 && skipped++ < this.allyCount) {
            index += step;
            if (index < 0) {
                index = this.allyCount - 1;
            } else if (index > this.allyCount - 1) {
                index = 0;
            }
        }

        this.selectedAlly = index;
        this.activeAlly = index;
        // When the walk ends on a fallen or stunned hero, the heroes' turn is skipped. allyTurn
        // false and the pause state move play on to the enemies.
        if (GameCanvas.heroes[index].hp <= 0 || this.statusEffects[index][0] == 0) {
            this.allyTurn = false;
            this.state = 14;
        }
    }

    /**
     * Drives the item grid and its pop-up. With itemMenuOptions null the keys move over the grid.
     * With it set they choose use, buy or close, and in buying mode they change the quantity and
     * confirm the purchase.
     */
    private void updateItemMenu() {
        if (this.itemMenuOptions != null) {
            if (this.buying) {
                if (GameCanvas.isKeyPressed(513)) {
                    // Quantity stays within 1..9. The total is recomputed from the price in
                    // consumableTable column 6 on every change.
                    if (this.quantity != 1) {
                        --this.quantity;
                    }

                    this.totalCost = GameData2.consumableTable[this.itemId][6] * this.quantity;
                    return;
                }

                if (GameCanvas.isKeyPressed(1026)) {
                    if (this.quantity != 9) {
                        ++this.quantity;
                    }

                    this.totalCost = GameData2.consumableTable[this.itemId][6] * this.quantity;
                    return;
                }

                if (GameCanvas.isKeyPressed(64)) {
                    this.buying = false;
                    this.itemMenuOptions = null;
                    return;
                }

                if (GameCanvas.isKeyPressed(176)) {
                    if (this.totalCost <= GameCanvas.gold) {
                        // Purchases are capped at 999 per stack. Holding 995 and buying 5 would
                        // make 1000, so the purchase is refused with a message and the pop-up
                        // stays open.
                        if (this.quantity + GameCanvas.itemCounts[this.itemCell][1] > 999) {
                            GameCanvas.postMessage("Thuốc Số Lượng Vượt Qua Thượng Hạn");
                            return;
                        }

                        // Gold is taken through addMoney with the negative total and the items
                        // added through grantReward, and then the pop-up closes.
                        GameCanvas.addMoney(-this.totalCost, false);
                        GameCanvas.grantReward(0, this.itemCell, this.quantity, false);
                        GameCanvas.postMessage("Mua Thành Công");
                        this.buying = false;
                        this.itemMenuOptions = null;
                    } else {
                        GameCanvas.postMessage("Tiền Chưa Đủ");
                        this.buying = false;
                        this.itemMenuOptions = null;
                    }
                }
            } else if (GameCanvas.isKeyPressed(260)) {
                this.menuOption = 0;
            } else if (GameCanvas.isKeyPressed(2056)) {
                this.menuOption = 1;
            } else if (GameCanvas.isKeyPressed(64)) {
                this.buying = false;
                this.itemMenuOptions = null;
            } else if (GameCanvas.isKeyPressed(176)) {
                // Option 21 uses the item, 24 opens the purchase panel and 26 closes the pop-up.
                switch (this.itemMenuOptions[this.menuOption]) {
                case 21:
                    // Column 3 of consumableTable is 0 for items used on the active hero; any other value
                    // makes the item target the whole party (100).
                    if (GameData2.consumableTable[this.itemId][3] == 0) {
                        this.selectedAlly = this.activeAlly;
                        this.actionType = 4;
                    } else {
                        this.selectedAlly = 100;
                        this.actionType = 5;
                    }

                    this.buying = false;
                    this.itemMenuOptions = null;
                    // Confirming use moves to hero targeting with previousState 7, which makes
                    // state 5 play the item effect when the target is chosen.
                    this.previousState = 7;
                    this.state = 5;
                    break;
                case 24:
                    // A purchase starts at quantity 1, and the cost is computed at once so the
                    // panel never shows a stale total.
                    this.quantity = 1;
                    this.totalCost = GameData2.consumableTable[this.itemId][6] * this.quantity;
                    this.buying = true;
                    break;
                case 26:
                    this.buying = false;
                    this.itemMenuOptions = null;
                }
            }
        } else {
            // 513 and 1026 move within a row of five and 260 and 2056 between the four rows, and
            // at an edge the cell stays put. From cell 7, 513 gives 6 and 260 gives 2. From cell
            // 5, 513 does nothing.
            if (GameCanvas.isKeyPressed(513)) {
                if (this.itemCell % 5 != 0) {
                    --this.itemCell;
                }

                this.itemId = GameCanvas.itemCounts[this.itemCell][0];
                return;
            }

            if (GameCanvas.isKeyPressed(1026)) {
                if ((this.itemCell + 1) % 5 != 0) {
                    ++this.itemCell;
                }

                this.itemId = GameCanvas.itemCounts[this.itemCell][0];
                return;
            }

            if (GameCanvas.isKeyPressed(260)) {
                if (this.itemCell - 5 >= 0) {
                    this.itemCell -= 5;
                }

                this.itemId = GameCanvas.itemCounts[this.itemCell][0];
                return;
            }

            if (GameCanvas.isKeyPressed(2056)) {
                if (this.itemCell + 5 < 20) {
                    this.itemCell += 5;
                }

                this.itemId = GameCanvas.itemCounts[this.itemCell][0];
                return;
            }

            // Leaving the grid returns to the ring on command 1. The turn is not used up.
            if (GameCanvas.isKeyPressed(64)) {
                this.menu.setAnimation(1, true);
                this.state = 0;
                return;
            }

            // An empty cell, with itemId -1, opens nothing. An item the party holds offers use,
            // one at count 0 offers buy, and both offer close.
            if (GameCanvas.isKeyPressed(176) && this.itemId != -1) {
                this.menuOption = 0;
                if (GameCanvas.itemCounts[this.itemCell][1] > 0) {
                    this.itemMenuOptions = new byte[] { 21, 26 };
                } else {
                    this.itemMenuOptions = new byte[] { 24, 26 };
                }

                return;
            }
        }
    }

    /**
     * Draws the item page: a 5 by 4 grid of 24-pixel cells spaced 30 across and 27 down, each with
     * icon and count, corner marks on itemCell, a scroll bar by row, the info box for itemId, and
     * the pop-up when open.
     */
    private void drawItemMenu(Graphics graphic) {
        GameCanvas.paintMenuPage(graphic, 2, true);
        GameCanvas.drawSpriteFrame(graphic, 0, GameCanvas.getCachedImage(34), 88, 16, 0, Graphics.TOP | Graphics.HCENTER, 67, 25);
        GameCanvas.drawSpriteFrame(graphic, 2, GameCanvas.getCachedImage(53), 88, 21, 0, Graphics.TOP | Graphics.HCENTER, 31, 15);
        GameCanvas.drawBevelBox(graphic, 2, 45, 172, 160, 2);

        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 5; col++) {
                GameCanvas.drawBevelBox(graphic, 8 + col * 30, 49 + row * 27, 24, 24, 4);
                if (GameCanvas.itemCounts[col + row * 5][0] != -1) {
                    GameCanvas.drawSpriteFrame(
                        graphic,
                        GameData2.consumableTable[GameCanvas.itemCounts[col + row * 5][0]][8],
                        GameCanvas.getCachedImage(68),
                        8 + col * 30 + 1,
                        49 + row * 27 + 1,
                        0,
                        Graphics.TOP | Graphics.LEFT,
                        22,
                        22);
                    // Digit strip 57 holds the 11 glyphs of "1234567890/" in 55 pixels, so each
                    // glyph is 55 / 11 = 5 wide. Counts are right-aligned to the cell's bottom
                    // right corner.
                    GameCanvas.drawDigits(
                        graphic,
                        GameCanvas.getCachedImage(57),
                        String.valueOf(GameCanvas.itemCounts[col + row * 5][1]),
                        "1234567890/",
                        32 + col * 30,
                        73 + row * 27,
                        55 / "1234567890/".length(),
                        7,
                        Graphics.BOTTOM | Graphics.RIGHT,
                        0,
                        String.valueOf(GameCanvas.itemCounts[col + row * 5][1]).length());
                }

                if (this.itemCell == col + row * 5) {
                    GameCanvas.drawCornerMarks(graphic, 8 + col * 30 - 1, 49 + row * 27 - 1, 26, 26);
                }
            }
        }

        // The scroll bar marks the row of the selected cell, itemCell / 5, out of 4.
        GameCanvas.drawScrollBar(graphic, 159, 47, 6, 104, 4, this.itemCell / 5);
        GameCanvas.drawBevelBox(graphic, 6, 158, 164, 45, 3);
        if (this.itemId != -1) {
            GameCanvas.paintItemInfo(graphic, this.itemId, 6, 158, 164);
        }

        if (this.itemMenuOptions != null) {
            int option;
            if (this.buying) {
                // The purchase panel shows the item name, quantity and total cost, the party's
                // gold and a triangle on each side of the quantity.
                GameCanvas.drawBevelBox(graphic, 28, 44, 120, 120, -1);
                graphic.setColor(16777215);
                SpriteRenderer.drawSprites(graphic, 0, GameData2.consumableNames[this.itemId], 43, 59, Graphics.TOP | Graphics.LEFT);
                SpriteRenderer.drawSprites(graphic, 0, SpriteRenderer.glyphRuns[42], 43, 84, Graphics.TOP | Graphics.LEFT);
                GameCanvas.drawDigits(
                    graphic,
                    GameCanvas.getCachedImage(57),
                    String.valueOf(this.quantity),
                    "1234567890/",
                    116,
                    88,
                    55 / "1234567890/".length(),
                    7,
                    Graphics.TOP | Graphics.HCENTER,
                    0,
                    String.valueOf(this.quantity).length());
                SpriteRenderer.drawSprites(graphic, 0, SpriteRenderer.glyphRuns[43], 43, 109, Graphics.TOP | Graphics.LEFT);
                GameCanvas.drawDigits(
                    graphic,
                    GameCanvas.getCachedImage(57),
                    String.valueOf(this.totalCost),
                    "1234567890/",
                    79,
                    109,
                    55 / "1234567890/".length(),
                    7,
                    Graphics.TOP | Graphics.LEFT,
                    0,
                    String.valueOf(this.totalCost).length());
                GameCanvas.drawGoldPanel(graphic, 88, 144);
                graphic.setColor(9756079);
                graphic.fillTriangle(102, 92, 106, 86, 106, 96);
                graphic.fillTriangle(133, 92, 129, 86, 129, 96);
            } else {
                GameCanvas.drawBevelBox(graphic, 28, 44, 120, 120, -1);

                for (option = 0; option < this.itemMenuOptions.length; option++) {
                    if (option == this.menuOption) {
                        // Option rows share 99 pixels, so with two options the second sits 99 / 2
                        // = 49 pixels below the first.
                        GameCanvas.drawBlinkingFrame(graphic, 36, 62 + 99 / this.itemMenuOptions.length * option, 104, 24);
                    }

                    SpriteRenderer.drawSprites(
                        graphic,
                        2,
                        SpriteRenderer.glyphRuns[this.itemMenuOptions[option]],
                        88,
                        74 + 99 / this.itemMenuOptions.length * option,
                        Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Draws three skill rows for the current hero starting at skillScroll, with the highlighted
     * skill's details in the box at y 130. Rows past the end of the list show a placeholder line,
     * so an empty list still draws three rows.
     */
    private void drawSkillList(Graphics graphic, int x, int y) {
        GameCanvas.paintMenuPage(graphic, 3, true);
        GameCanvas.drawBevelBox(graphic, x + 16, 130, 144, 68, 3);

        for (int slot = this.skillScroll; slot < this.skillScroll + 3; slot++) {
            if (slot == this.skillCursor) {
                // Row frames step 35 pixels while names step 34, and both are offset from the
                // window top by the row's position within the window.
                GameCanvas.drawBlinkingFrame(graphic, x + 16, y + 25 + (slot - this.skillScroll) * 35, 144, 27);
            }

            if (slot == this.skillCursor && slot < this.skillSlots[this.activeAlly].length) {
                drawSkillInfo(
                    graphic,
                    x + 18,
                    134,
                    144,
                    GameCanvas.skillTable[this.skillSlots[this.activeAlly][slot][0]],
                    this.skillSlots[this.activeAlly][slot][1]);
            } else {
                GameCanvas.drawBevelBox(graphic, x + 30, y + 25 + (slot - this.skillScroll) * 35, 116, 27, 0);
            }

            GameCanvas.resetClip(graphic);
            graphic.setColor(16777215);
            if (slot < this.skillSlots[this.activeAlly].length) {
                SpriteRenderer.drawSprites(
                    graphic,
                    0,
                    GameCanvas.skillTable[this.skillSlots[this.activeAlly][slot][0]].name,
                    88,
                    y + 32 + (slot - this.skillScroll) * 34,
                    Graphics.TOP | Graphics.HCENTER);
            } else {
                graphic.drawString("Không Học Được Kỹ Năng", 88, y + 32 + (slot - this.skillScroll) * 34, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Shows a skill's name, first description, power basePower + level * perLevel and MP cost
     * baseMpCost + level * mpCostPerLevel, plus glyph run 33 for status 2. Base 20 with perLevel 5
     * at level 3 shows 35, which leaves out the hero's attack that applyAction adds.
     */
    private static void drawSkillInfo(Graphics g, int x, int y, int width, Skill skill, int level) {
        g.setColor(16777215);
        SpriteRenderer.drawSprites(g, 0, skill.name, x + 5, y + 5, Graphics.TOP | Graphics.LEFT);
        g.setColor(13039603);
        SpriteRenderer.drawSprites(g, 0, skill.descriptions[0], x + 15, y + 25, Graphics.TOP | Graphics.LEFT);
        GameCanvas.drawDigits(
            g,
            GameCanvas.getCachedImage(57),
            String.valueOf(skill.basePower + level * skill.perLevel),
            "1234567890/",
            x + 15 + 60,
            y + 27,
            55 / "1234567890/".length(),
            7,
            Graphics.TOP | Graphics.LEFT,
            0,
            String.valueOf(skill.basePower + level * skill.perLevel).length());
        if (skill.statusEffect == 2) {
            SpriteRenderer.drawSprites(g, 3, SpriteRenderer.glyphRuns[33], x + width - 10, y + 25, Graphics.TOP | Graphics.RIGHT);
        }

        SpriteRenderer.drawSprites(g, 0, SpriteRenderer.glyphRuns[54], x + 15, y + 45, Graphics.TOP | Graphics.LEFT);
        GameCanvas.drawDigits(
            g,
            GameCanvas.getCachedImage(57),
            String.valueOf(skill.baseMpCost + level * skill.mpCostPerLevel),
            "1234567890/",
            x + 60 + 15,
            y + 47,
            55 / "1234567890/".length(),
            7,
            Graphics.TOP | Graphics.LEFT,
            0,
            String.valueOf(skill.baseMpCost + level * skill.mpCostPerLevel).length());
    }

    /**
     * Draws the actors in depth order after sortByDepth, then status icons, floating numbers, the
     * projectile, the item effect and the targeting arrows. Each sprite's update runs right after
     * its draw, so animations advance once per rendered frame.
     */
    private void drawField(Graphics graphic) {
        this.sortByDepth();

        for (int index = 0; index < this.actors.length; index++) {
            for (int actorIndex = 0; actorIndex < this.actors.length; actorIndex++) {
                // The nested scan finds the actor holding each depth value from 0 upward. Actors
                // with flag 16 are skipped.
                if (this.actors[actorIndex].depth == index && !this.actors[actorIndex].hasFlag(16)) {
                    this.actors[actorIndex].draw(graphic);
                    // A corpse sprite that has finished its animation gets flag 16 and is no
                    // longer drawn or updated.
                    if (this.actors[actorIndex].type == 69 && this.actors[actorIndex].isFinished) {
                        this.actors[actorIndex].setFlag(16, true);
                    } else {
                        this.actors[actorIndex].update();
                    }
                }
            }
        }

        for (int index = 0; index < this.actors.length; index++) {
            this.drawStatus(graphic, index);
            this.drawDamage(graphic, index);
        }

        if (this.projectile != null) {
            this.projectile.draw(graphic);
            this.projectile.update();
        }

        this.itemEffect.draw(graphic);
        this.itemEffect.update();
        // Ally arrows show only in state 5 and enemy arrows only in state 4.
        this.drawCursors(graphic, this.state == 5, this.state == 4);
    }

    /**
     * Draws arrows beside the ally or enemy targets, or beside every living member of a side when
     * the target is 100, and advances animFrame on every call.
     */
    private void drawCursors(Graphics g, boolean drawAlly, boolean drawEnemy) {
        int x;
        int y;

        if (drawAlly) {
            // arrow beside the targeted ally, or beside every living ally
            if (selectedAlly == 100) {
                for (int i = 0; i < allyCount; i++) {
                    if (GameCanvas.heroes[i].hp != 0) {
                        // Ally arrows sit 20 pixels left of the body edge and enemy arrows 20
                        // pixels right, moved by animFrame >> 3, which is 0 for frames 0 to 7 and
                        // 1 for frames 8 to 15.
                        x = actors[i].posX - actors[i].bodyWidth - 20;
                        // bodyHeight holds the full height, so >>1 puts the arrow at mid-body.
                        y = actors[i].posY - (actors[i].bodyHeight >> 1);

                        GameCanvas.drawSpriteFrame(
                            g,
                            0,
                            GameCanvas.getCachedImage(32),
                            x + (animFrame >> 3),
                            y,
                            3,
                            Graphics.TOP | Graphics.LEFT,
                            37,
                            17);
                    }
                }
            } else {
                x = actors[selectedAlly].posX - actors[selectedAlly].bodyWidth - 20;
                y = actors[selectedAlly].posY - (actors[selectedAlly].bodyHeight >> 1);
                GameCanvas.drawSpriteFrame(
                    g,
                    0,
                    GameCanvas.getCachedImage(32),
                    x + (animFrame >> 3),
                    y,
                    3, Graphics.TOP | Graphics.LEFT, 37, 17);
            }
        }

        if (drawEnemy) {
            // arrow beside the targeted enemy, or beside every living enemy
            if (selectedEnemy == 100) {
                for (int i = 0; i < enemyCount; i++) {
                    if (this.enemies[i].hp != 0) {
                        x = actors[i + allyCount].posX + actors[i + allyCount].bodyWidth + 20;
                        y = actors[i + allyCount].posY - (actors[i + allyCount].bodyHeight >> 1);
                        g.drawImage(GameCanvas.getCachedImage(32), x - (animFrame >> 3), y, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            } else {
                x = actors[selectedEnemy + allyCount].posX + actors[selectedEnemy + allyCount].bodyWidth + 20;
                y = actors[selectedEnemy + allyCount].posY - (actors[selectedEnemy + allyCount].bodyHeight >> 1);
                g.drawImage(GameCanvas.getCachedImage(32), x - (animFrame >> 3), y, Graphics.TOP | Graphics.RIGHT);
            }
        }

        // animFrame cycles 0 to 15, so the arrows shift by one pixel every eight frames.
        animFrame++;
        if (animFrame > 15) {
            animFrame = 0;
        }
    }

    /**
     * Draws a 13 by 13 icon from image 12 at the position saved when the status landed. Status 0
     * uses frame 2, status 1 frame 1 and status 2 frame 0, and -1 draws nothing.
     */
    private void drawStatus(Graphics g, int index) {
        switch (statusEffects[index][0]) {
            case 0:
                GameCanvas.drawSpriteFrame(
                    g,
                    2,
                    GameCanvas.getCachedImage(12),
                    statusEffects[index][2],
                    statusEffects[index][3],
                    0, Graphics.BOTTOM | Graphics.RIGHT, 13, 13);
                break;

            case 1:
                GameCanvas.drawSpriteFrame(
                    g,
                    1,
                    GameCanvas.getCachedImage(12),
                    statusEffects[index][2],
                    statusEffects[index][3],
                    0, Graphics.BOTTOM | Graphics.RIGHT, 13, 13);
                break;

            case 2:
                GameCanvas.drawSpriteFrame(
                    g,
                    0,
                    GameCanvas.getCachedImage(12),
                    statusEffects[index][2],
                    statusEffects[index][3],
                    0, Graphics.BOTTOM | Graphics.RIGHT, 13, 13);
                break;
        }
    }

    /**
     * Draws one actor's floating number and ages it. Kinds 0 to 2 use digit strip 58 at 110 / 10 =
     * 11 pixels per glyph. Kind 3 adds badge image 74 and uses the larger strip 59 at 16 pixels.
     */
    private void drawDamage(Graphics graphic, int index) {
        switch (this.damageNumbers[index][0]) {
        case 0:
            GameCanvas.drawDigits(
                graphic,
                GameCanvas.getCachedImage(58),
                String.valueOf(this.damageNumbers[index][1]),
                "0123456789",
                this.damageNumbers[index][2],
                this.damageNumbers[index][3] - this.damageNumbers[index][4],
                110 / "0123456789".length(),
                13,
                Graphics.BOTTOM | Graphics.HCENTER,
                0,
                String.valueOf(this.damageNumbers[index][1]).length());
            break;
        case 1:
            GameCanvas.drawDigits(
                graphic,
                GameCanvas.getCachedImage(58),
                String.valueOf(this.damageNumbers[index][1]),
                "0123456789",
                this.damageNumbers[index][2],
                this.damageNumbers[index][3] - this.damageNumbers[index][4],
                110 / "0123456789".length(),
                13,
                Graphics.BOTTOM | Graphics.HCENTER,
                0,
                String.valueOf(this.damageNumbers[index][1]).length());
            break;
        case 2:
            GameCanvas.drawDigits(
                graphic,
                GameCanvas.getCachedImage(58),
                String.valueOf(this.damageNumbers[index][1]),
                "0123456789",
                this.damageNumbers[index][2],
                this.damageNumbers[index][3] - this.damageNumbers[index][4],
                110 / "0123456789".length(),
                13,
                Graphics.BOTTOM | Graphics.HCENTER,
                0,
                String.valueOf(this.damageNumbers[index][1]).length());
            break;
        case 3:
            // The badge moves right by the digit count times 16, so a three-digit critical places
            // it 48 pixels right of the number's centre.
            GameCanvas.drawSpriteFrame(
                graphic,
                0,
                GameCanvas.getCachedImage(74),
                this.damageNumbers[index][2]
                    + String.valueOf(this.damageNumbers[index][1]).length() * 160 / "0123456789".length(),
                this.damageNumbers[index][3] - this.damageNumbers[index][4],
                0, Graphics.BOTTOM | Graphics.HCENTER, 31, 28);
            GameCanvas.drawDigits(
                graphic,
                GameCanvas.getCachedImage(59),
                String.valueOf(this.damageNumbers[index][1]),
                "0123456789",
                this.damageNumbers[index][2],
                this.damageNumbers[index][3] - this.damageNumbers[index][4],
                160 / "0123456789".length(),
                18,
                Graphics.BOTTOM | Graphics.HCENTER,
                0,
                String.valueOf(this.damageNumbers[index][1]).length());
        }

        // The number is drawn at y minus rise, one pixel higher per call. When rise reaches 12 the
        // row resets to -1 and nothing more is drawn until the next hit.
        if (this.damageNumbers[index][0] != -1) {
            this.damageNumbers[index][4]++;
            if (this.damageNumbers[index][4] >= 12) {
                this.damageNumbers[index][0] = -1;
                this.damageNumbers[index][1] = -1;
                this.damageNumbers[index][2] = -1;
                this.damageNumbers[index][3] = -1;
                this.damageNumbers[index][4] = 0;
            }
        }
    }
}
