/*
 * Lifecycle of an encounter: prepared, then active, then success, failure or aborted; aborted may
 * also follow prepared directly.
 */
package dev.drateren.chronicles.core.encounter;

public enum EncounterStatus {
    PREPARED,
    ACTIVE,
    SUCCESS,
    FAILURE,
    ABORTED;

}
