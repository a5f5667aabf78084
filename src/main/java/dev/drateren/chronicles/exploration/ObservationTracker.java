package dev.drateren.chronicles.exploration;

/**
 * Accumulates continuous spyglass observation time on a single target.  Any
 * break in the sampling or a change of target restarts the count.
 */
public final class ObservationTracker
{
    private String focus;
    private long lastTick = Long.MIN_VALUE;
    private int lastUseTicks;
    private int focusedTicks;

    /**
     * Returns true while the focused time has reached the threshold or the
     * target is already confirmed; an invalid sample resets the focus.
     */
    public boolean sample(
            String target, long tick, int useTicks, boolean usingSpyglass,
            boolean visibleAndInRange, boolean alreadyConfirmed, int requiredTicks)
    {
        // Rejected before any state changes, so a bad threshold never resets the focus.
        if (requiredTicks < 1) throw new IllegalArgumentException("Observation duration must be positive");
        if (!usingSpyglass || !visibleAndInRange || target == null || useTicks < 1)
        {
            reset();
            return false;
        }

        // A skipped tick or a use count that did not go up, meaning the spyglass was raised again,
        // starts the count over at 1 even on the same target.
        boolean continuous = target.equals(focus)
                && tick == lastTick + 1L
                && useTicks > lastUseTicks;
        if (continuous) focusedTicks++;
        else
        {
            focus = target;
            focusedTicks = 1;
        }
        lastTick = tick;
        lastUseTicks = useTicks;
        // Confirmed targets pass at once, but their focused time still counts.
        return alreadyConfirmed || focusedTicks >= requiredTicks;
    }

    public int focusedTicks()
    {
        return focusedTicks;
    }

    public void reset()
    {
        focus = null;
        lastTick = Long.MIN_VALUE;
        lastUseTicks = 0;
        focusedTicks = 0;
    }
}
