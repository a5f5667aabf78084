// Stand-in for the host API (Minecraft's DamageSource): what caused a hit, and who.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final boolean bypassesInvulnerability;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity, boolean bypassesInvulnerability) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.bypassesInvulnerability = bypassesInvulnerability;
    }

    public static DamageSource generic() {
        return new DamageSource("generic", null, null, false);
    }

    /** Kills anything, including invulnerable and creative players (like /kill). */
    public static DamageSource kill() {
        return new DamageSource("outOfWorld", null, null, true);
    }

    public static DamageSource fall() {
        return new DamageSource("fall", null, null, false);
    }

    public static DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource("mob", attacker, attacker, false);
    }

    public static DamageSource playerAttack(Player attacker) {
        return new DamageSource("player", attacker, attacker, false);
    }

    /** A projectile hit; the owner (may be null) is the causing entity. */
    public static DamageSource projectile(Entity projectile, Entity owner) {
        // Every projectile gets the arrow message id here, where Minecraft has separate damage
        // types such as thrown and trident.
        return new DamageSource("arrow", projectile, owner, false);
    }

    /** The entity responsible (the attacker or the projectile's owner), or null. */
    public Entity getEntity() {
        return causingEntity;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }

    public String getMsgId() {
        return msgId;
    }

    public boolean bypassesInvulnerability() {
        return bypassesInvulnerability;
    }

    /**
     * Builds literal English text here, where Minecraft returns a translatable component keyed by
     * the damage type's message id.
     */
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String name = victim.getDisplayName().getString();
        if (causingEntity != null) {
            return Component.literal(name + " was slain by " + causingEntity.getDisplayName().getString());
        }
        return Component.literal(switch (msgId) {
            case "outOfWorld" -> name + " fell out of the world";
            case "fall" -> name + " hit the ground too hard";
            default -> name + " died";
        });
    }

    @Override
    public String toString() {
        return "DamageSource(" + msgId + ")";
    }
}
