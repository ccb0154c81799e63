/*
 * Logs each line of a job's VM process, checks it for a marker that depends on the job kind, and
 * passes any exit code found to the caller through a shared holder.
 */
package app.runtime;

import java.io.File;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class VmLineHandler implements Function1 {
    public final LocalRunner runner;
    public final MutableRunnerJob job;
    public final File logFile;
    public final Ref.ObjectRef result;

    public VmLineHandler(LocalRunner runner, MutableRunnerJob job, File logFile, Ref.ObjectRef holder) {
        this.runner = runner;
        this.job = job;
        this.logFile = logFile;
        this.result = holder;
    }

    // Returns true to keep reading until an exit marker has been seen.
    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        String line = (String) obj;
        Intrinsics.checkNotNullParameter(line, "line");
        this.runner.appendJobLog(this.job, this.logFile, line + "\n");
        MutableRunnerJob job = this.job;
        Integer codexExitCode = null;
        // A preflight job treats the ready marker anywhere in the line as exit code 0; matching is
        // case-sensitive.
        if (job.kind.equals("codex_vm_preflight") && StringsKt.contains(line, "__VM_PREFLIGHT_READY=1", false)) {
            codexExitCode = 0;
        } else if (job.kind.equals("codex_exec_vm") && StringsKt.startsWith(line, "__VM_AGENT_CODEX_EXIT=", false)) {
            // Parses the trimmed text after the first '='. For example, '__VM_AGENT_CODEX_EXIT= 2
            // ' gives 2, while non-numeric text gives null and reading continues.
            codexExitCode = StringsKt.toIntOrNull(StringsKt.trim(StringsKt.substringAfter(line, "=", line)).toString());
        }
        // Overwritten on every line, so a later line without a marker resets it to null.
        this.result.element = codexExitCode;
        return Boolean.valueOf(codexExitCode == null);
    }
}
