/*
 * Chooses normal or empowered scaling; empowered makes waves larger and raises the multipliers.
 */
package dev.drateren.chronicles.core.encounter;

public enum EncounterMode {
    NORMAL,
    EMPOWERED;

}
