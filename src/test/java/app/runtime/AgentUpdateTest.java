/*
 * Checks updateAgentRuntime against the versions served by the repository server. The base install
 * has codex and opencode at 0.1.0, and the latest codex is 0.2.0. Updating codex installs 0.2.0
 * and clears only its own update flag, and an unknown component installs nothing.
 */
package app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.ChannelHarness.Reply;

/** J25: updateAgentRuntime and the latest versions in the status. */
@RunWith(RobolectricTestRunner.class)
public class AgentUpdateTest {
    private AgentTestSupport app;

    @Before
    public void start() {
        app = new AgentTestSupport();
    }

    @Test
    public void codexUpdateInstallsTheLatestVersion() {
        Map<String, Object> before = app.call("getLocalAlpineRunnerStatus", null).payload();
        assertEquals("0.1.0", before.get("codexVersion"));
        assertEquals("0.2.0", before.get("codexLatestVersion"));
        // The update flags are strings.
        assertEquals("true", before.get("codexUpdateAvailable"));
        Reply update = app.call("updateAgentRuntime", Map.of("component", "codex"));
        Map<String, Object> after = update.payload();
        assertEquals(update.toString(), "agent_updated", after.get("installState"));
        assertEquals("0.2.0", after.get("codexVersion"));
        assertEquals("false", after.get("codexUpdateAvailable"));
        // Only codex was updated, so opencode still reports an update.
        assertEquals("true", after.get("opencodeUpdateAvailable"));
        // A full check reads the installed version again and still finds 0.2.0.
        Map<String, Object> full = app.call("getLocalAlpineRunnerStatus", Map.of("fullCheck", true)).payload();
        assertEquals("0.2.0", full.get("codexVersion"));
    }

    @Test
    public void unknownComponentRunsNothing() {
        Map<String, Object> status = app.call("updateAgentRuntime", Map.of("component", "vim")).payload();
        assertEquals("agent_update_unknown_component", status.get("installState"));
        // opencode stays at the 0.1.0 it was installed with.
        assertEquals("0.1.0", status.get("opencodeVersion"));
    }
}
