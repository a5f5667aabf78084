// Stand-in for the host API (Minecraft's FoodData): hunger and saturation of a player.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() {
        return foodLevel;
    }

    /** Host: sets hunger (0..20). */
    public void setFoodLevel(int foodLevel) {
        // Both setters clamp here; Minecraft's setters store the given value unclamped.
        this.foodLevel = Math.max(0, Math.min(20, foodLevel));
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(float saturation) {
        this.saturationLevel = Math.max(0, Math.min(foodLevel, saturation));
    }

    public void eat(int food, float saturationModifier) {
        setFoodLevel(foodLevel + food);
        setSaturation(saturationLevel + food * saturationModifier * 2.0F);
    }

    public boolean needsFood() {
        return foodLevel < 20;
    }
}
