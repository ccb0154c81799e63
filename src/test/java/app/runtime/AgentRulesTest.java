/*
 * Calls the static helpers behind the agent jobs directly, without the channel. They cover input
 * normalisers that return a trimmed value or null, reply matching for JSON-RPC messages, and
 * manifest and cache parsing for the latest-version check.
 */
package app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the agent jobs rest on: argument normalisation, JSON-RPC reply matching, the latest-version check. */
@RunWith(RobolectricTestRunner.class)
public class AgentRulesTest {
    @Test
    public void normalizeKeepsOnlyValuesCodexAccepts() {
        assertEquals("gpt-5-codex", LocalRunner.normalizeModel(" gpt-5-codex "));
        assertEquals("openrouter/qwen-3:free", LocalRunner.normalizeModel("openrouter/qwen-3:free"));
        // "default" maps to null, as does any value containing a space or semicolon.
        assertNull(LocalRunner.normalizeModel("default"));
        assertNull(LocalRunner.normalizeModel("gpt 5; rm -rf /"));
        // Effort and tier are lower-cased, and only known values pass; anything else, including an
        // empty string, gives null.
        assertEquals("high", LocalRunner.normalizeReasoningEffort(" High"));
        assertNull(LocalRunner.normalizeReasoningEffort("extreme"));
        assertEquals("flex", LocalRunner.normalizeServiceTier("FLEX"));
        assertNull(LocalRunner.normalizeServiceTier(""));
        // Surrounding spaces are trimmed; a value with path characters such as "../" is rejected,
        // and null stays null.
        assertEquals("0199a1b2-c3d4-7e5f-8a9b-0c1d2e3f4a5b", LocalRunner.normalizeResumeId(" 0199a1b2-c3d4-7e5f-8a9b-0c1d2e3f4a5b"));
        assertNull(LocalRunner.normalizeResumeId("../etc"));
        assertNull(LocalRunner.normalizeResumeId(null));
    }

    @Test
    public void replyMatchesIdButNotServerRequests() throws Exception {
        // A message counts as a reply only when its id matches and it carries result or error. An
        // id paired with a method is a request from the server, and a message with no id is a
        // notification.
        assertTrue(LocalRunnerAgentsKt.isReplyTo(new JSONObject("{\"id\":2,\"result\":{}}"), 2));
        assertTrue(LocalRunnerAgentsKt.isReplyTo(new JSONObject("{\"id\":2,\"error\":{\"message\":\"x\"}}"), 2));
        assertFalse(LocalRunnerAgentsKt.isReplyTo(new JSONObject("{\"id\":1,\"result\":{}}"), 2));
        assertFalse(LocalRunnerAgentsKt.isReplyTo(new JSONObject("{\"id\":2,\"method\":\"item/commandExecution/requestApproval\"}"), 2));
        assertFalse(LocalRunnerAgentsKt.isReplyTo(new JSONObject("{\"method\":\"turn/completed\",\"params\":{}}"), 2));
    }

    @Test
    public void latestVersionsComeFromManifestsAndAFreshCache() throws Exception {
        String url = "http://repo/codex/latest/manifest.json";
        // The version is trimmed, and the log entry is the URL, a colon and the version.
        AgentRuntimeManifestFetch ok = LocalRunnerAgentsKt.parseAgentManifest(url, new JsonResponse(200, new JSONObject("{\"version\":\" 0.2.0 \"}")));
        assertEquals(new AgentRuntimeManifestFetch("0.2.0", url + ": 0.2.0", true), ok);
        // A non-200 status, or a body without version, gives ok false.
        assertFalse(LocalRunnerAgentsKt.parseAgentManifest(url, new JsonResponse(404, new JSONObject())).ok);
        assertFalse(LocalRunnerAgentsKt.parseAgentManifest(url, new JsonResponse(200, new JSONObject("{}"))).ok);
        JSONObject cache = new JSONObject("{\"codex\":\"0.2.0\",\"opencode\":\"0.3.0\",\"ok\":true,\"log\":\"l\",\"checkedAtEpochMs\":1000}");
        // With ok true and checkedAtEpochMs 1000, the cache is returned at now = 1000 + 18,000,000
        // (5 hours) and is stale, giving null, at 6 hours.
        assertEquals(new AgentRuntimeLatestVersions("0.2.0", "0.3.0", "l", true), LocalRunnerAgentsKt.readLatestCache(cache, 1000 + 5 * 3600_000L));
        assertNull(LocalRunnerAgentsKt.readLatestCache(cache, 1000 + 6 * 3600_000L));
        // put changes the same object and returns it, so this is the cache with ok false; it is
        // already stale 11 minutes after the check.
        assertNull(LocalRunnerAgentsKt.readLatestCache(cache.put("ok", false), 1000 + 11 * 60_000L));
    }
}
