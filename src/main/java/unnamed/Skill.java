package unnamed;

public final class Skill {
    public short[] name;
    /**
     * Starts with one description slot, whose entry is null until it is set.
     */
    public short[][] descriptions = new short[1][];
    public int kind, iconFrame, basePower, requiredLevel, requiredRealm, actionType, moveType, statusEffect, effectId, effectAnim, casterAnim, baseMpCost, mpCostPerLevel, perLevel, showCount;
}
