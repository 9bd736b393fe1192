package unnamed;

public final class Skill {
    public short[] name;
    public short[][] subValues = new short[1][];
    public int kind, frameIndex, basePower, cost, requiredRealm, actionType, moveType, statusEffect, effectId, effectAnim, casterAnim, baseMpCost, mpCostPerLevel, perLevel, showCount;
}
