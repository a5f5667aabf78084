/*
 * Carries the spirit's eye tint and its pre-wrapped speech-bubble lines from entity extraction to
 * rendering.
 */
package dev.drateren.chronicles.client;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class SpiritRenderState extends LivingEntityRenderState {
    public int spiritColor = 0x9FE8FF;
    public String[] bubbleLines = new String[0];
    public int bubbleColor = 0x9FE8FF;
}
