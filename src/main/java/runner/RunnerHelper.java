package runner;

import ai.garsatix.runner.GarsatixRunnerHelper;

/** GarsatixRunnerHelper under the name the Android components use: the wake-lock calls and their gate objects. */
public class RunnerHelper extends GarsatixRunnerHelper {
    public RunnerHelper(int mode) {
        super(mode);
    }
}
