/*
 * Public-field enemy record: name, combat stats, rewards and three skills.
 */
package unnamed;

public final class Enemy {
    public String name;
    public int hp, attack, defense, expReward, goldReward, dropRate, spriteId, level, spiritReward;
    public Skill skill1, skill2, skill3;
}
