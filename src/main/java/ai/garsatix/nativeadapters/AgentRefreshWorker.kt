package ai.garsatix.nativeadapters

import ai.garsatix.runner.GarsatixRunnerHelper
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class AgentRefreshWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // Each run only schedules the refresh named garsatix_refresh and does no other work.
        GarsatixRunnerHelper.scheduleBackgroundRefresh(applicationContext, "garsatix_refresh")
        return Result.success()
    }
}
