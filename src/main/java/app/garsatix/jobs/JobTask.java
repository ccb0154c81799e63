/*
 * Runs one of two unrelated jobs on a background thread. In mode 0 it cancels a WorkManager work
 * item in every given scheduler and then schedules through the same list. In any other mode it
 * runs a LocalRunner job, and the kind string picks the path. The inline paths set the shared
 * MutableRunnerJob's status, message and exitCode, write to the log file through the runner, and
 * report through markUpdated and updateNotification. Container paths check preconditions, copy
 * attachments, prepare the guest, start a process through createProotBuilder and pass it to
 * runProcessJob. Kinds that match no case run the job's own command with a timeout.
 */
package app.garsatix.jobs;

import app.auth.DeviceAuthClient;
import app.runtime.CommandResult;
import app.runtime.LocalRunner;
import app.runtime.MutableRunnerJob;
import app.runtime.OutputLineHandler;
import app.runtime.VmLineHandler;

import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One Runnable serves two unrelated tasks. The four Object slots are cast differently in each
 * branch, so a constructor call must pass the types that branch of mode expects: 0,
 * or any other value for the job-runner path.
 */
public final class JobTask implements Runnable {
    /** Selects which of the two tasks {@link #run()} performs. */
    public final int mode;
    /**
     * In mode 0 this is the List of Scheduler; otherwise it is the job kind String that picks the
     * switch case.
     */
    public final Object payload;
    /**
     * In mode 0 this is the WorkGenerationalId; otherwise it is the LocalRunner that every job
     * step calls into.
     */
    public final Object runner;
    /**
     * In mode 0 this is the WorkManager Configuration; otherwise it is the MutableRunnerJob whose
     * status fields this task rewrites.
     */
    public final Object job;
    /**
     * In mode 0 this is the WorkDatabase; otherwise it is the log File passed to each writeLog
     * call.
     */
    public final Object resource;

    /**
     * Stores the arguments without checking their types. A mismatch with the mode shows up only as
     * a ClassCastException when run() casts the slots.
     */
    public JobTask(Object payload, Object runner, Object job, Object resource, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.runner = runner;
        this.job = job;
        this.resource = resource;
    }

    /**
     * Does not throw for job failures that happen inside a try: those become status "failed" with
     * an exit code. Casts, the kind switch and steps outside a try can still throw out of run().
     */
    @Override
    public final void run() {
        // Set only by the two Docker VM cases, to the guest work path for this workspace. Both the
        // attachment rewrite and runProcessJob use it.
        String alpinePath;
        if (this.mode == 0) {
            // The unchecked casts are the contract for mode 0 described in the class comment.
            List schedulers = (List) this.payload;
            WorkGenerationalId workId = (WorkGenerationalId) this.runner;
            Configuration config = (Configuration) this.job;
            WorkDatabase db = (WorkDatabase) this.resource;
            // Each scheduler cancels the work spec id before Schedulers.schedule gets the same list.
            for (Scheduler scheduler : (List<Scheduler>) schedulers) {
                scheduler.cancel(workId.getWorkSpecId());
            }
            // The list passed here is the same one whose schedulers just cancelled the id.
            Schedulers.schedule(config, db, schedulers);
            return;
        }
        String kind = (String) this.payload;
        LocalRunner runner = (LocalRunner) this.runner;
        MutableRunnerJob job = (MutableRunnerJob) this.job;
        // These locals are read once, before the switch. Later writes to the job's fields are not
        // seen through them.
        String workspaceId = job.workspaceId;
        String inputText = job.prompt;
        String command = job.command;
        String workspacePath = job.workspacePath;
        File log = (File) this.resource;
        // Picks a case by the string's hashCode, and each case confirms it with equals. A kind
        // whose hash matches but whose text differs breaks out to the generic path below, as does
        // any unlisted kind. A null kind throws here, before the job is touched.
        switch (kind.hashCode()) {
            case -1380038731:
                if (kind.equals("codex_app_server")) {
                    // This case and codex_app_server_garsatix both hand the whole job to runJob
                    // and set no status here.
                    runner.runJob(job, log);
                    return;
                }
                break;
            case -1306782847:
                if (kind.equals("codex_app_server_vm")) {
                    // Marks the job running before validating the prompt, so even a rejected job
                    // first shows as running.
                    job.status = "running";
                    job.message = "Готовлю Docker VM в Alpine для Codex app-server.";
                    runner.markUpdated(job);
                    // Writes a JSON-lines start event first, followed by a runtime status event,
                    // so readers of the log see the app-server start before any setup output.
                    runner.writeLog(job, log, "{\"type\":\"thread.app_server_starting\"}\n");
                    runner.writeLog(job, log, LocalRunner.runtimeStatusEvent("Готовлю VM внутри Alpine и рабочую копию проекта.") + "\n");
                    // isBlank is true for an empty or all-whitespace prompt. The job then fails
                    // with exit code 2 before any attachment is copied or the VM is prepared.
                    if (StringsKt.isBlank(inputText)) {
                        job.exitCode = 2;
                        job.status = "failed";
                        job.message = "Пустой prompt для Codex.";
                        runner.writeLog(job, log, "\nПустой prompt для Codex.\n");
                        runner.updateNotification(job);
                        return;
                    }
                    alpinePath = LocalRunner.getAlpineWorkPath(workspaceId);
                    // The attachment list passed to the runner holds each copied attachment with
                    // its project path replaced by alpinePath.
                    Iterable attachments = LocalRunner.copyAttachments(job, log, "/home/agent/Projects/project");
                    // Capacity is the attachments' size when they form a Collection; otherwise it
                    // is 10.
                    ArrayList appServerAttachments = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(attachments, 10));
                    for (String attachment : (Iterable<String>) attachments) {
                        // Case-sensitive and only the first occurrence is replaced. For example,
                        // "/home/agent/Projects/project/a.png" becomes alpinePath followed by
                        // "/a.png". Entries without that prefix are kept unchanged.
                        appServerAttachments.add(StringsKt.replaceFirst(attachment, "/home/agent/Projects/project", alpinePath, false));
                    }
                    // Setup runs through runCommand with a limit of 720000 ms, which is 12
                    // minutes. Its output is logged before the exit code is checked, so a failed
                    // setup still leaves its output in the log.
                    CommandResult guestSetup = runner.runCommand(workspacePath, LocalRunner.buildVmSetupScript(workspaceId, "Alpine", false), 720000L);
                    runner.writeLog(job, log, guestSetup.output);
                    int setupCode = guestSetup.exitCode;
                    // The setup script's non-zero exit code becomes the job's exit code, so the
                    // script's own code is what the user sees.
                    if (setupCode != 0) {
                        job.exitCode = setupCode;
                        job.status = "failed";
                        job.message = "VM не готова для Codex app-server.";
                        runner.writeLog(job, log, "\nVM не готова для Codex app-server.\n");
                        runner.markUpdated(job);
                        runner.updateNotification(job);
                        return;
                    }
                    Process guestProcess;
                    try {
                        // Builds the ssh command for the guest path and starts it. Stderr is kept
                        // separate from stdout, unlike the managed_process and generic paths. Any
                        // Throwable from building or starting fails the job with exit code 1.
                        guestProcess = runner.createProotBuilder(LocalRunner.commandArgv(runner, workspacePath, runner.buildSshCommand(alpinePath, job), null, 12)).redirectErrorStream(false).start();
                    } catch (Throwable th) {
                        job.exitCode = 1;
                        job.status = "failed";
                        // The message falls back to the exception's simple class name when it has
                        // no text. For example, a bare IOException yields "IOException".
                        String message = th.getMessage();
                        if (message == null) {
                            message = th.getClass().getSimpleName();
                        }
                        job.setMessage("Не удалось запустить Codex app-server в VM: " + message);
                        runner.writeLog(job, log, "\n" + job.message + "\n");
                        runner.updateNotification(job);
                        return;
                    }
                    // runProcessJob gets the guest process, the guest work path, the rewritten
                    // attachments, a success message and a label. The copy-back below runs after
                    // it returns, whatever status it left.
                    runner.runProcessJob(job, log, guestProcess, alpinePath, appServerAttachments, "Codex завершил задачу через app-server в VM.", "Codex app-server в VM");
                    runner.writeLog(job, log, LocalRunner.runtimeStatusEvent("Забираю изменения из VM.") + "\n");
                    // Copies the guest's working copy back into /work.
                    CommandResult guestSync = runner.runCommand(workspacePath, StringsKt.trimIndent("\n            set +e;\n            cd /opt/garsatix/docker-vm || exit 0;\n            ssh_base=\"sshpass -f vm-password ssh -p 2222 -o StrictHostKeyChecking=no -o UserKnownHostsFile=/dev/null -o ConnectTimeout=3\";\n            guest=\"alpine@127.0.0.1\";\n            tmp_back=/tmp/garsatix-vm-work-back.$$.tar;\n            $ssh_base \"$guest\" \"cd " + LocalRunner.shellQuote(LocalRunner.getAlpineWorkPath(workspaceId)) + " && tar --exclude './.tmp' --exclude '.tmp' --exclude './.tmp/*' --exclude '.tmp/*' -cf - .\" > \"$tmp_back\";\n            rc=$?;\n            if [ \"$rc\" = \"0\" ] && [ -s \"$tmp_back\" ]; then\n              rm -rf /work/* /work/.[!.]* /work/..?* 2>/dev/null || true;\n              tar -C /work -xf \"$tmp_back\";\n            fi;\n            rm -f \"$tmp_back\";\n            exit \"$rc\";\n        "), 180000L);
                    int syncCode = guestSync.exitCode;
                    runner.writeLog(job, log, guestSync.output);
                    // A sync failure only overrides a succeeded job. For example, if Codex
                    // succeeded and the sync returned 255, the job becomes failed with exit code
                    // 255. A job that already failed keeps its own code and message.
                    if (syncCode != 0 && job.status.equals("succeeded")) {
                        job.exitCode = syncCode;
                        job.status = "failed";
                        job.message = "Codex завершил ход, но проект не синхронизировался из VM.";
                        runner.writeLog(job, log, "\nCodex завершил ход, но проект не синхронизировался из VM.\n");
                    }
                    // Published after the sync, so observers see the final status only once the
                    // project has been copied back or has failed to copy.
                    runner.markUpdated(job);
                    runner.updateNotification(job);
                    return;
                }
                break;
            case 151485887:
                if (kind.equals("opencode_agent_garsatix")) {
                    // Both OpenCode kinds are handed to runOpenCode, which owns the whole job.
                    runner.runOpenCode(job, log);
                    return;
                }
                break;
            case -620145067:
                if (kind.equals("codex_login")) {
                    // Status is published as running before login starts, since login may wait on
                    // the user.
                    job.status = "running";
                    job.message = "Ожидаю вход в ChatGPT.";
                    runner.markUpdated(job);
                    try {
                        // OutputLineHandler with argument 1 receives the client's output lines,
                        // along with the runner, the job and the log.
                        DeviceAuthClient deviceAuthClient = new DeviceAuthClient(runner.getCodexHome(), new OutputLineHandler(runner, job, log, 1));
                        // Success is inferred only from login() returning normally; anything it
                        // throws becomes exit code 1.
                        deviceAuthClient.login();
                        job.exitCode = 0;
                        job.status = "succeeded";
                        job.message = "Аккаунт подключен.";
                    } catch (Throwable th) {
                        job.exitCode = 1;
                        job.status = "failed";
                        String message = th.getMessage();
                        if (message == null) {
                            message = th.getClass().getSimpleName();
                        }
                        job.setMessage("Вход Codex не завершился: " + message);
                        runner.writeLog(job, log, "\n" + job.message + "\n");
                    } finally {
                        // Runs on success and on failure alike, so the job holds no process
                        // reference once this case ends.
                        job.process = null;
                        runner.markUpdated(job);
                        runner.updateNotification(job);
                    }
                    return;
                }
                break;
            case -337132081:
                if (kind.equals("managed_process")) {
                    // syncProcessState is called before the start, after job.process is set, and
                    // again in finally, so each change of the process reference is synced.
                    job.status = "running";
                    job.message = "Долгий процесс запущен.";
                    runner.markUpdated(job);
                    runner.writeLog(job, log, "Запущен долгий процесс. Он продолжит работать при сворачивании приложения.\n");
                    runner.syncProcessState(job, false);
                    try {
                        // The command runs after a cd into the agent project path, under exec, so
                        // it replaces the shell. Stderr is merged into stdout so one reader sees
                        // both.
                        Process process = runner.createProotBuilder(LocalRunner.commandArgv(runner, workspacePath, "cd " + LocalRunner.shellQuote(LocalRunner.getAgentProjectPath(job)) + " && exec " + command, LocalRunner.getAgentProjectPath(job), 4)).redirectErrorStream(true).start();
                        // Closing stdin gives the child an immediate end of input, so it cannot
                        // block waiting on the app.
                        process.getOutputStream().close();
                        job.process = process;
                        runner.syncProcessState(job, false);
                        InputStream inputStream = process.getInputStream();
                        // Reads output until the stream ends. waitFor then blocks with no timeout,
                        // unlike the generic path's 12-minute limit.
                        LocalRunner.readLinesChecked(runner, inputStream, new OutputLineHandler(runner, job, log, 2));
                        int exit = process.waitFor();
                        job.exitCode = exit;
                        // Exit code 0 is success; any other code fails the job and is quoted in
                        // the message.
                        job.status = exit != 0 ? "failed" : "succeeded";
                        job.setMessage(exit == 0 ? "Долгий процесс завершён." : "Долгий процесс завершился с кодом " + exit + ".");
                    } catch (Throwable th) {
                        job.exitCode = 1;
                        job.status = "failed";
                        String message = th.getMessage();
                        if (message == null) {
                            message = th.getClass().getSimpleName();
                        }
                        job.setMessage("Долгий процесс упал: " + message);
                        runner.writeLog(job, log, "\n" + job.message + "\n");
                    } finally {
                        job.process = null;
                        runner.markUpdated(job);
                        runner.syncProcessState(job, false);
                        runner.updateNotification(job);
                    }
                    return;
                }
                break;
            case 676970493:
                if (kind.equals("opencode_agent")) {
                    runner.runOpenCode(job, log);
                    return;
                }
                break;
            case -1550572281:
                if (kind.equals("codex_app_server_garsatix")) {
                    runner.runJob(job, log);
                    return;
                }
                break;
            case 1423665841:
                if (kind.equals("codex_app_server_ubuntu")) {
                    // Unlike the VM cases, the Ubuntu case runs Codex directly in the Ubuntu
                    // project path rather than inside a nested VM.
                    job.status = "running";
                    job.message = "Запускаю Codex app-server в Ubuntu.";
                    runner.markUpdated(job);
                    runner.writeLog(job, log, "{\"type\":\"thread.app_server_starting\",\"target\":\"ubuntu\"}\n");
                    runner.writeLog(job, log, LocalRunner.runtimeStatusEvent("Готовлю Ubuntu и рабочую копию проекта.") + "\n");
                    // The checks run in this order: missing Ubuntu and a missing Codex CLI both
                    // fail with 127, and a blank prompt with 2. If Ubuntu is missing, that is
                    // reported even when the prompt is also blank.
                    if (!runner.isUbuntuInstalled()) {
                        job.exitCode = 127;
                        job.status = "failed";
                        job.message = "Ubuntu еще не установлена.";
                        runner.writeLog(job, log, "\nUbuntu еще не установлена.\n");
                        runner.updateNotification(job);
                        return;
                    }
                    if (!runner.hasCodexCli()) {
                        job.exitCode = 127;
                        job.status = "failed";
                        job.message = "Агентный runtime еще не установлен в Ubuntu.";
                        runner.writeLog(job, log, "\nАгентный runtime еще не установлен в Ubuntu.\n");
                        runner.updateNotification(job);
                        return;
                    }
                    if (StringsKt.isBlank(inputText)) {
                        job.exitCode = 2;
                        job.status = "failed";
                        job.message = "Пустой prompt для Codex.";
                        runner.writeLog(job, log, "\nПустой prompt для Codex.\n");
                        runner.updateNotification(job);
                        return;
                    }
                    // Attachments are copied straight to the agent project path, so no prefix
                    // rewrite is needed as in the VM cases.
                    String ubuntuWorkPath = LocalRunner.getAgentProjectPath(job);
                    List ubuntuAppServerAttachments = LocalRunner.copyAttachments(job, log, ubuntuWorkPath);
                    Process guestProcess;
                    try {
                        // Starts codex app-server on stdio inside the project directory, with the
                        // environment from resolveProviderEnv. Stderr stays separate from stdout.
                        guestProcess = runner.createProotBuilder(runner.buildUbuntuCommand(workspacePath, "cd " + LocalRunner.shellQuote(ubuntuWorkPath) + " && codex app-server --listen stdio://", ubuntuWorkPath, runner.resolveProviderEnv(job))).redirectErrorStream(false).start();
                    } catch (Throwable th) {
                        job.exitCode = 1;
                        job.status = "failed";
                        String message = th.getMessage();
                        if (message == null) {
                            message = th.getClass().getSimpleName();
                        }
                        job.setMessage("Не удалось запустить Codex app-server в Ubuntu: " + message);
                        runner.writeLog(job, log, "\n" + job.message + "\n");
                        runner.updateNotification(job);
                        return;
                    }
                    // No copy-back step follows, unlike the two VM cases.
                    runner.runProcessJob(job, log, guestProcess, ubuntuWorkPath, ubuntuAppServerAttachments, "Codex завершил задачу через app-server в Ubuntu.", "Codex app-server в Ubuntu");
                    runner.markUpdated(job);
                    runner.updateNotification(job);
                    return;
                }
                break;
            case 1944256869:
                if (kind.equals("codex_app_server_vm_ubuntu")) {
                    // Follows the same steps as the Alpine VM case, with the differences noted
                    // below and its own messages and event target.
                    job.status = "running";
                    job.message = "Готовлю Docker VM в Ubuntu для Codex app-server.";
                    runner.markUpdated(job);
                    runner.writeLog(job, log, "{\"type\":\"thread.app_server_starting\",\"target\":\"ubuntu_docker_vm\"}\n");
                    runner.writeLog(job, log, LocalRunner.runtimeStatusEvent("Готовлю VM внутри Ubuntu и рабочую копию проекта.") + "\n");
                    if (StringsKt.isBlank(inputText)) {
                        job.exitCode = 2;
                        job.status = "failed";
                        job.message = "Пустой prompt для Codex.";
                        runner.writeLog(job, log, "\nПустой prompt для Codex.\n");
                        runner.updateNotification(job);
                        return;
                    }
                    // The guest path still comes from getAlpineWorkPath, so both VM cases use the
                    // same guest directory for a workspace.
                    alpinePath = LocalRunner.getAlpineWorkPath(workspaceId);
                    Iterable attachments = LocalRunner.copyAttachments(job, log, "/home/agent/Projects/project");
                    ArrayList ubuntuVmAppServerAttachments = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(attachments, 10));
                    for (String attachment : (Iterable<String>) attachments) {
                        ubuntuVmAppServerAttachments.add(StringsKt.replaceFirst(attachment, "/home/agent/Projects/project", alpinePath, false));
                    }
                    // Unlike the Alpine branch, setup runs through runUbuntuCommand with the flag
                    // true, and the process is built with ubuntuCommandArgv.
                    CommandResult guestSetup = runner.runUbuntuCommand(workspacePath, LocalRunner.buildVmSetupScript(workspaceId, "Ubuntu", true), 720000L);
                    // As in the Alpine case, setup output is logged before its exit code is
                    // examined.
                    runner.writeLog(job, log, guestSetup.output);
                    int setupCode = guestSetup.exitCode;
                    if (setupCode != 0) {
                        job.exitCode = setupCode;
                        job.status = "failed";
                        job.message = "VM в Ubuntu не готова для Codex app-server.";
                        runner.writeLog(job, log, "\nVM в Ubuntu не готова для Codex app-server.\n");
                        runner.markUpdated(job);
                        runner.updateNotification(job);
                        return;
                    }
                    Process guestProcess;
                    try {
                        // Built with ubuntuCommandArgv around the same ssh command used by the
                        // Alpine VM case.
                        guestProcess = runner.createProotBuilder(LocalRunner.ubuntuCommandArgv(runner, workspacePath, runner.buildSshCommand(alpinePath, job), null, 12)).redirectErrorStream(false).start();
                    } catch (Throwable th) {
                        job.exitCode = 1;
                        job.status = "failed";
                        String message = th.getMessage();
                        if (message == null) {
                            message = th.getClass().getSimpleName();
                        }
                        job.setMessage("Не удалось запустить Codex app-server в Ubuntu VM: " + message);
                        runner.writeLog(job, log, "\n" + job.message + "\n");
                        runner.updateNotification(job);
                        return;
                    }
                    runner.runProcessJob(job, log, guestProcess, alpinePath, ubuntuVmAppServerAttachments, "Codex завершил задачу через Docker VM в Ubuntu.", "Codex app-server в Ubuntu VM");
                    runner.writeLog(job, log, LocalRunner.runtimeStatusEvent("Забираю изменения из VM.") + "\n");
                    // Copies the guest's working copy back into /work.
                    CommandResult guestSync = runner.runUbuntuCommand(workspacePath, StringsKt.trimIndent("\n            set +e;\n            cd /opt/garsatix/docker-vm || exit 0;\n            ssh_base=\"sshpass -f vm-password ssh -p 2222 -o StrictHostKeyChecking=no -o UserKnownHostsFile=/dev/null -o ConnectTimeout=3\";\n            guest=\"alpine@127.0.0.1\";\n            tmp_back=/tmp/garsatix-vm-work-back.$$.tar;\n            $ssh_base \"$guest\" \"cd " + LocalRunner.shellQuote(LocalRunner.getAlpineWorkPath(workspaceId)) + " && tar --exclude './.tmp' --exclude '.tmp' --exclude './.tmp/*' --exclude '.tmp/*' -cf - .\" > \"$tmp_back\";\n            rc=$?;\n            if [ \"$rc\" = \"0\" ] && [ -s \"$tmp_back\" ]; then\n              rm -rf /work/* /work/.[!.]* /work/..?* 2>/dev/null || true;\n              tar -C /work -xf \"$tmp_back\";\n            fi;\n            rm -f \"$tmp_back\";\n            exit \"$rc\";\n        "), 180000L);
                    int syncCode = guestSync.exitCode;
                    runner.writeLog(job, log, guestSync.output);
                    // Same rule as the Alpine VM case: only a succeeded job is turned into a
                    // failure by a non-zero sync code.
                    if (syncCode != 0 && job.status.equals("succeeded")) {
                        job.exitCode = syncCode;
                        job.status = "failed";
                        job.message = "Codex завершил ход, но проект не синхронизировался из VM.";
                        runner.writeLog(job, log, "\nCodex завершил ход, но проект не синхронизировался из VM.\n");
                    }
                    // Published after the sync so the final state includes its outcome.
                    runner.markUpdated(job);
                    runner.updateNotification(job);
                    return;
                }
                break;
            default:
                break;
        }
        // Any other kind runs the job's own command and waits for it.
        job.status = "running";
        // The message is replaced once the outcome is known, in one of the branches below.
        job.message = "Job is running.";
        runner.markUpdated(job);
        String jobKind = job.kind;
        // For codex_exec_vm the command line is appended to the file through appendToLog and
        // followed by a status event. Other kinds write the command line through writeLog.
        if (jobKind.equals("codex_exec_vm")) {
            LocalRunner.appendToLog(log, "$ " + command + "\n");
            runner.writeLog(job, log, LocalRunner.runtimeStatusEvent("Готовлю рабочую среду агента.") + "\n");
        } else {
            runner.writeLog(job, log, "$ " + command + "\n");
        }
        try {
            // Ubuntu types use ubuntuCommandArgv, and everything else uses
            // commandArgv. Both pass 4 and the project path.
            Process process = runner.createProotBuilder(LocalRunner.isUbuntuCommand(jobKind) ? LocalRunner.ubuntuCommandArgv(runner, workspacePath, command, LocalRunner.getAgentProjectPath(job), 4) : LocalRunner.commandArgv(runner, workspacePath, command, LocalRunner.getAgentProjectPath(job), 4)).redirectErrorStream(true).start();
            // Closing stdin gives the child an immediate end of input, as in managed_process.
            process.getOutputStream().close();
            job.process = process;
            // element starts as null, which later means no exit code was reported in the output.
            Ref.ObjectRef exitCodeHolder = new Ref.ObjectRef();
            InputStream inputStream = process.getInputStream();
            // While reading, VmLineHandler may store an exit code in exitCodeHolder.element. When it
            // does, that code decides the status even if the process is still alive.
            LocalRunner.readLinesChecked(runner, inputStream, new VmLineHandler(runner, job, log, exitCodeHolder));
            // Read only after the output stream has ended, so every line has been through the
            // handler.
            Integer code = (Integer) exitCodeHolder.element;
            String resultMessage = "Job completed.";
            // The reported code decides exitCode and status. The process is then waited on only
            // briefly, since its result is already known.
            if (code != null) {
                job.exitCode = code;
                job.status = code.intValue() != 0 ? "failed" : "succeeded";
                // For example, code 0 with kind codex_vm_preflight gives the preflight message,
                // and code 0 for any other kind keeps "Job completed.". Code 3 gives "Job failed
                // with exit code 3.".
                if (code.intValue() == 0) {
                    if (jobKind.equals("codex_vm_preflight")) {
                        resultMessage = "Agent VM проверена.";
                    }
                } else {
                    resultMessage = "Job failed with exit code " + code + ".";
                }
                job.setMessage(resultMessage);
                // Waits up to 5 s, then destroys the process, waits 5 s more and kills the whole
                // tree. A process still alive after reporting its code gets about 10 s in all.
                TimeUnit unit = TimeUnit.MILLISECONDS;
                if (!process.waitFor(5000L, unit)) {
                    process.destroy();
                    if (!process.waitFor(5000L, unit)) {
                        LocalRunner.killTree(process);
                    }
                }
            } else {
                // The 720000 ms limit, which is 12 minutes, starts only after the output stream
                // closes. A timeout kills the tree and fails the job with exit code 124.
                TimeUnit unit = TimeUnit.MILLISECONDS;
                if (!process.waitFor(720000L, unit)) {
                    LocalRunner.killTree(process);
                    job.exitCode = 124;
                    job.status = "failed";
                    job.message = "Job timed out.";
                    runner.writeLog(job, log, "\nJob timed out.\n");
                } else {
                    // exitValue is read only after waitFor returned true, so the process has
                    // already exited.
                    int exit = process.exitValue();
                    job.exitCode = exit;
                    job.status = exit != 0 ? "failed" : "succeeded";
                    job.setMessage(exit != 0 ? "Job failed with exit code " + exit + "." : resultMessage);
                }
            }
        } catch (Throwable th) {
            // Any Throwable from building, starting, reading or waiting fails the job with exit
            // code 1.
            job.exitCode = 1;
            job.status = "failed";
            String message = th.getMessage();
            if (message == null) {
                message = th.getClass().getSimpleName();
            }
            job.setMessage("Job failed: " + message);
            runner.writeLog(job, log, "\n" + job.message + "\n");
        } finally {
            // Runs on every way out of the try: the process reference is dropped, and the final
            // state is published once.
            job.process = null;
            runner.markUpdated(job);
            runner.updateNotification(job);
        }
    }
}
