package ai.garsatix.nativeadapters;

import runner.RunnerHelper;

import A0.s_2;

import kotlin.jvm.internal.Intrinsics;

import Q0.A_2;
import Q0.u_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.runtime.AgentShortcutRequest;
import app.runtime.TaskIntentHandler;

/**
 * Receives agent intents and hands them to TaskIntentHandler; jobGate is created with argument 5.
 */
public final class AgentIntentReceiver extends BroadcastReceiver {

    public final RunnerHelper jobGate = new RunnerHelper(5);

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // goAsync keeps the broadcast alive after onReceive returns. The PendingResult is passed
        // to the handler so the broadcast can be finished once the async work completes.
        final PendingResult result = goAsync();
        u_2.h(
                u_2.a(A_2.a),
                new TaskIntentHandler(result, intent, this, null));
    }

    public static final AgentShortcutRequest buildRequest(AgentIntentReceiver agentIntentReceiver, Intent intent, String str) {
        // The "action" extra takes priority, and the given default applies only when it is absent.
        // taskId and prompt may be null.
        String stringExtra = intent.getStringExtra("action");
        if (stringExtra == null) {
            stringExtra = str;
        }
        return new AgentShortcutRequest(
                stringExtra,
                intent.getStringExtra("taskId"),
                intent.getStringExtra("prompt"),
                s_2.b);
    }

}
