package ai.garsatix.nativeadapters;

import runner.RunnerHelper;

import Q0.A_2;
import Q0.u_2;

import V0.o_2;

import X0.e_2;

import android.app.Activity;
import android.os.Bundle;

import app.runtime.ShareIntentReader;

public final class ShareTargetActivity extends Activity {
    public final RunnerHelper lifecycleGate = new RunnerHelper(5);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        e_2 dispatcher = A_2.a;
        // The shared intent is read asynchronously through u_2.h, and onCreate returns without
        // waiting for it.
        u_2.h(
                u_2.a(o_2.a),
                new ShareIntentReader(this, null));
    }
}
