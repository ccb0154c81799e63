/*
 * Installs the garsatix-native profile on top of the base runtime and updates its agent component.
 * It then runs one codex job and one opencode job in that prefix. The _garsatix job kinds run only
 * after the update has reported the codex agent installed.
 */
package app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25, J21, J22 in the Garsatix Native prefix: the agents installed there from the repository, then their jobs. */
@RunWith(RobolectricTestRunner.class)
public class AgentNativeTest {
    @Test
    public void agentsInstallAndRunInThePrefix() throws Exception {
        AgentTestSupport app = new AgentTestSupport();
        // Runs after the base install that the AgentTestSupport constructor already did.
        assertTrue(app.call("installLocalAlpineRunner", Map.of("profile", "garsatix-native")).accepted());
        Map<String, Object> status = app.call("updateAgentRuntime", Map.of("component", "garsatix-native")).payload();
        assertEquals(status.toString(), "garsatix_agent_updated", status.get("installState"));
        assertEquals("true", status.get("garsatixNativeCodexInstalled"));
        Map<String, Object> codex = app.runJob("kind", "codex_app_server_garsatix", "prompt", "Привет");
        assertEquals(codex.toString(), "succeeded", codex.get("status"));
        // The log's target field shows the job ran against the native prefix.
        assertTrue(AgentTestSupport.log(codex).contains("\"target\":\"garsatix_native\""));
        Map<String, Object> openCode = app.runJob("kind", "opencode_agent_garsatix", "prompt", "Привет");
        assertEquals(openCode.toString(), "succeeded", openCode.get("status"));
    }
}
