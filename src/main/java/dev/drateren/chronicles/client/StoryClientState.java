/*
 * Holds the client's story journal page, feedback text and error flag. request passes a new
 * request id and payload to a JournalRequestGate, accept keeps only replies the gate matches, and
 * tick turns a gate timeout into an error. Every visible change bumps revision, so screens can
 * redraw by comparing it.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.core.story.StorySnapshot;
import dev.drateren.chronicles.net.StoryPagePayload;
import dev.drateren.chronicles.net.StoryRequestPayload;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

final class StoryClientState {
	private static StorySnapshot story;
private static final JournalRequestGate<StoryRequestPayload> REQUESTS = new JournalRequestGate<>();
	private static long revision;
	private static String feedback = "";
	private static boolean error;
	static StorySnapshot story() { return story; }

	static boolean busy() { return REQUESTS.busy(); }

	static long revision() { return revision; }

	static String feedback() { return feedback; }

	static boolean error() { return error; }

	static void request(StoryRequestPayload.Action action, String planId, String choiceId) {
		if (REQUESTS.busy()) return;
		// When the server cannot receive story requests, the failure is shown locally and nothing
		// is handed to the gate.
		if (!ClientPlayNetworking.canSend(StoryRequestPayload.TYPE)) {
			feedback = JournalTexts.tr("unsupported").getString();
			error = true;
			revision++;
			return;
		}
		UUID requestId = UUID.randomUUID();
		feedback = "";
		error = false;
		REQUESTS.offer(requestId, new StoryRequestPayload(requestId, action, planId, choiceId));
		revision++;
	}

	static void accept(StoryPagePayload page) {
		// Replies the gate does not accept leave story, feedback and error unchanged.
		if (!REQUESTS.accept(page.requestId())) return;
		story = page.story();
		feedback = page.feedback();
		error = page.error();
		// An error reply with blank feedback gets a generic failure text, so an error is never
		// shown without words.
		if (error && feedback.isBlank()) feedback = JournalTexts.tr("action_failed").getString();
		revision++;
	}

	static void tick() { if (REQUESTS.tick(35_000L)) { feedback = JournalTexts.tr("timeout").getString(); error = true; revision++; } }

	static void clear() { story = null; REQUESTS.clear(); revision++; feedback = ""; error = false; }
	private StoryClientState() {}
}
