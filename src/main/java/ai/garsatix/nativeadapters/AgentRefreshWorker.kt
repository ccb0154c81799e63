package ai.garsatix.nativeadapters

import P.h_2
import P.p
import ai.garsatix.runner.GarsatixRunnerHelper
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class AgentRefreshWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): p {
        // Each run only schedules the refresh named garsatix_refresh and does no other work.
        GarsatixRunnerHelper.scheduleBackgroundRefresh(applicationContext, "garsatix_refresh")
        return p(h_2.c)
    }
}
