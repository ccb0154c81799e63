/*
 * Exercises the channel methods that answer from the codex app-server: model listing, account
 * status, rate limits and thread compaction. Each test builds a fresh AgentTestSupport, so
 * CODEX_HOME starts without auth.json until writeChatGptAuth adds one.
 */
package app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.ChannelHarness.Reply;

/** J24: the codex app-server requests behind the account, limits, models and compact channel methods. */
@RunWith(RobolectricTestRunner.class)
public class AgentAppServerTest {
    private AgentTestSupport app;

    @Before
    public void start() {
        app = new AgentTestSupport();
    }

    @Test
    public void modelsAreListedWithHiddenOnes() {
        // Null arguments are accepted by methods that take none.
        Reply reply = app.call("getCodexModels", null);
        assertTrue(reply.toString(), reply.accepted());
        String models = (String) reply.payload().get("rawJson");
        assertTrue(models, models.contains("\"id\":\"gpt-5-codex\"") && models.contains("\"hidden\":true"));
    }

    @Test
    public void accountStatusAsksAppServerWithoutAuthJson() throws Exception {
        Map<String, Object> asked = app.call("getCodexAccountStatus", null).payload();
        // Without auth.json the status is the raw app-server reply, and no "connected" key is
        // added.
        assertEquals("{\"account\":null,\"requiresOpenaiAuth\":true}", asked.get("rawJson"));
        assertFalse(asked.containsKey("connected"));
        app.writeChatGptAuth();
        // Once auth.json exists, the status comes from it: authMode "chatgpt" and a rawJson that
        // names auth_json.
        Map<String, Object> local = app.call("getCodexAccountStatus", null).payload();
        assertEquals("chatgpt", local.get("authMode"));
        assertTrue(((String) local.get("rawJson")).contains("auth_json"));
    }

    @Test
    public void limitsNeedChatGptSignIn() throws Exception {
        Reply refused = app.call("getCodexAccountLimits", null);
        assertFalse(refused.accepted());
        assertEquals("codex account authentication required to read rate limits", refused.payload().get("error"));
        app.writeChatGptAuth();
        // Numeric limits arrive as strings.
        Map<String, Object> limits = app.call("getCodexAccountLimits", null).payload();
        // "plus" is the same plan type that writeChatGptAuth puts in the id_token claims.
        assertEquals("plus", limits.get("planType"));
        assertEquals("0", limits.get("primaryUsedPercent"));
        assertEquals("300", limits.get("primaryWindowDurationMins"));
    }

    @Test
    public void compactNeedsAKnownThread() throws Exception {
        // A blank thread id is rejected without the "thread not found" error that follows for an
        // unknown one.
        assertFalse(app.call("compactCodexThread", Map.of("threadId", " ")).accepted());
        Reply unknown = app.call("compactCodexThread", Map.of("threadId", "nope"));
        assertEquals("thread not found: nope", unknown.payload().get("error"));
        Map<String, Object> job = app.runJob("kind", "codex_app_server", "prompt", "Первый ход");
        // The DOTALL regex spans the whole multi-line log, and the greedy leading .* keeps the
        // last thread_id. If nothing matches, replaceAll returns the log unchanged.
        String threadId = AgentTestSupport.log(job).replaceAll("(?s).*\"thread_id\":\"([^\"]+)\".*", "$1");
        assertTrue(app.call("compactCodexThread", Map.of("threadId", threadId)).accepted());
    }
}
