package app.runtime

import android.content.Context

/** The runner under the name GarsatixRunnerHelper and JobTask use; every member is LocalRunner's. */
class AgentLauncher(context: Context) : LocalRunner(context)
