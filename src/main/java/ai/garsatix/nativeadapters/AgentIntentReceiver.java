package ai.garsatix.nativeadapters;

import ai.garsatix.runner.GarsatixRunnerHelper;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.CoroutineScopeKt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.runtime.AgentShortcutRequest;
import app.runtime.TaskIntentHandlerKt;

/**
 * Receives agent intents and hands them to TaskIntentHandler; jobGate is created with argument 5.
 */
public final class AgentIntentReceiver extends BroadcastReceiver {

    public final GarsatixRunnerHelper jobGate = new GarsatixRunnerHelper(5);

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // goAsync keeps the broadcast alive after onReceive returns. The PendingResult is passed
        // to the handler so the broadcast can be finished once the async work completes.
        final PendingResult result = goAsync();
        BuildersKt.launch(
                CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> TaskIntentHandlerKt.handleTaskIntent(result, intent, this, continuation));
    }

    public static final AgentShortcutRequest buildRequest(AgentIntentReceiver receiver, Intent intent, String defaultAction) {
        // The "action" extra takes priority, and the given default applies only when it is absent.
        // taskId and prompt may be null.
        String action = intent.getStringExtra("action");
        if (action == null) {
            action = defaultAction;
        }
        return new AgentShortcutRequest(
                action,
                intent.getStringExtra("taskId"),
                intent.getStringExtra("prompt"),
                MapsKt.emptyMap());
    }

}
