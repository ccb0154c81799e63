/*
 * Handles task broadcasts in a coroutine, choosing a start, approve or open request from the
 * intent action, and finishes the receiver's pending result once that work is done.
 */
package app.runtime

import ai.garsatix.nativeadapters.AgentIntentReceiver
import ai.garsatix.runner.GarsatixRunnerHelper
import android.content.BroadcastReceiver
import android.content.Intent

internal suspend fun handleTaskIntent(pendingResult: BroadcastReceiver.PendingResult, intent: Intent, receiver: AgentIntentReceiver) {
    // Failures are swallowed so the broadcast is always finished.
    runCatching<Unit> {
        // Actions other than these three match no branch and do nothing.
        when (intent.action) {
            "ai.garsatix.action.START_TASK" -> GarsatixRunnerHelper.buildShortcutResult(AgentIntentReceiver.buildRequest(receiver, intent, "start_task"))
            "ai.garsatix.action.APPROVE_TASK" -> GarsatixRunnerHelper.buildShortcutResult(AgentIntentReceiver.buildRequest(receiver, intent, "approve_task"))
            "ai.garsatix.action.OPEN_TASK" -> NativeAdapterResult(true, NativeSurface.Intent, "Task open request routed by native scaffold.", mapOf("taskId" to (intent.getStringExtra("taskId") ?: "")))
        }
    }
    // Releases the pending broadcast so the system can treat the receiver as done.
    pendingResult.finish()
}
