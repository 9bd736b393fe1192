/*
 * Public-field party member record with level, experience, hp, mp, base and bonus stats, equipment
 * and skill levels; ScriptEvaluator reads seven of these fields.
 */
package unnamed;

public final class Hero {
    public String name;
    public int heroId, level, exp, maxExp, hp, maxHp, mp, maxMp, attack, defense, evasion, speed, magic, spirit, agility;
    public int baseHp, baseMp, baseAttack, baseDefense, extraStat, hotkey;
    public int strength, vitality, intelligence, luck, bonusAttack, bonusDefense, bonusSpeed, bonusHp, statPoints, weaponId, armorId;
    public byte element;
    public int realm, soul, soulToNext, critRate, accuracy, skillPoints, spriteId;
    public byte[][] skillLevels;
    public int[] equipment;
}
