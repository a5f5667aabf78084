/*
 * Queues short spirit speech lines and shows at most one of them at a time with a fade. offer
 * appends to the queue, dropping the oldest queued lines while the queue plus the visible line
 * would reach three. advance is called with the current time: it discards queued lines older than
 * 30 s, ends the visible line once its ttl has passed, and promotes the next line only when
 * display is allowed.
 */
package dev.drateren.chronicles.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

final class SpiritSpeechQueue {
	static final int MAX_MESSAGES = 3;
	private static final long MAX_PENDING_AGE_MS = 30_000;
	record Speech(String title, int color, String text, int ttlMs, long receivedAt) {}
	record Visible(Speech speech, long shownAt) {
		/**
		 * Opacity ramps up over the first 180 ms and down over the last 420 ms of the ttl; e.g.
		 * ttl 2500 at age 2300 gives min(1, 200/420), about 0.48.
		 */
		float opacity(long now) {
			long age = Math.max(0, now - shownAt);
			double fadeIn = Math.min(1D, age / 180D);
			double fadeOut = Math.min(1D, (speech.ttlMs() - age) / 420D);
			return (float) Math.clamp(Math.min(fadeIn, fadeOut), 0D, 1D);
		}
	}

	private final ArrayDeque<Speech> pending = new ArrayDeque<>();
	private Visible current;

	void offer(String title, int color, String text, int ttlMs, long now) {
		if (text == null || text.isBlank()) return;
		// Drop the oldest queued speech at the message bound so a new line can enter
		while (size() >= MAX_MESSAGES && !pending.isEmpty()) pending.removeFirst();
		// The ttl is held to 2.5–12 s, and a null title is stored as an empty string.
		pending.addLast(new Speech(title == null ? "" : title, color, text, Math.clamp(ttlMs, 2_500, 12_000), now));
	}

	void advance(long now, boolean displayAllowed) {
		pending.removeIf(speech -> now - speech.receivedAt() > MAX_PENDING_AGE_MS);
		if (current != null && now - current.shownAt >= current.speech.ttlMs()) current = null;
		if (current == null && displayAllowed && !pending.isEmpty()) current = new Visible(pending.removeFirst(), now);
	}

	Visible current() { return current; }
	int size() { return pending.size() + (current == null ? 0 : 1); }

	List<String> texts() {
		ArrayList<String> out = new ArrayList<>();
		if (current != null) out.add(current.speech.text());
		for (Speech speech : pending) out.add(speech.text());
		return List.copyOf(out);
	}

	void clear() {
		current = null;
		pending.clear();
	}
}
