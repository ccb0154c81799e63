package ai.garsatix.nativeadapters;

import ai.garsatix.runner.GarsatixRunnerHelper;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.CoroutineScopeKt;

import android.app.Activity;
import android.os.Bundle;

import app.runtime.ShareIntentReaderKt;

public final class ShareTargetActivity extends Activity {
    public final GarsatixRunnerHelper lifecycleGate = new GarsatixRunnerHelper(5);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared intent is read asynchronously through BuildersKt.launch, and onCreate returns without
        // waiting for it.
        BuildersKt.launch(
                CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> ShareIntentReaderKt.runShareIntentReader(this, continuation));
    }
}
