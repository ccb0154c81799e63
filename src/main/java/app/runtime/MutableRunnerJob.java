/*
 * Tracks one runner job from creation to end. Request settings are fixed at construction:
 * workspace, command, prompt, model provider, reasoning and permission options, images and chat.
 * Other state changes as the job runs: status, exit code, update time, message, accumulated output
 * and the attached process. toSnapshot turns the live job into an immutable RunnerJobSnapshot for
 * callers, optionally with a substitute message. The output builder doubles as a lock: toSnapshot
 * and toString read it while holding its monitor, so a writer that also locks it cannot change it
 * mid-read. The other mutable fields are plain fields with no locking of their own.
 */
package app.runtime;

import java.util.ArrayList;
import java.util.List;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

public final class MutableRunnerJob {
    public final String jobId;
    public final String kind;
    /**
     * Starts as 'queued' when mask bit 4 is set and 'cancelled' otherwise, and is read without
     * locking.
     */
    public String status;
    /**
     * Null means no exit code; a mask without bit 8 starts it at 130.
     */
    public Integer exitCode;
    public final String workspaceId;
    public final String workspacePath;
    public final String logPath;
    public final String command;
    public final String prompt;
    public final String model;
    public final String modelProviderId;
    public final String modelProviderName;
    public final String modelProviderBaseUrl;
    public final String modelProviderApiKey;
    public final String reasoningEffort;
    public final String serviceTier;
    public final String personality;
    public final String developerInstructions;
    public final String permissionMode;
    /**
     * Set from the argument unless bit 524288 forces it to false; no bit turns it on.
     */
    public final boolean planningMode;
    public final String threadId;
    public final String projectName;
    /**
     * The caller's list is stored as given, or an empty list when bit 4194304 is set.
     */
    public final List imagePaths;
    public final String chatId;
    /**
     * A new, empty builder per job; the code here that reads it locks on the builder itself.
     */
    public final StringBuilder output;
    public final long createdAtEpochMs;
    /**
     * Taken from the caller, not the clock, and copied into each snapshot.
     */
    public long updatedAtEpochMs;
    /**
     * Replaced through setMessage; toSnapshot uses it when called with null.
     */
    public String message;
    /**
     * Null until a process is assigned to this public field.
     */
    public Process process;

    // Set bits of mask select the default value of the matching field.
    public MutableRunnerJob(String jobId, String kind, String workspaceId, String workspacePath, String logPath, String command, String prompt, String model, String modelProviderId, String modelProviderName, String modelProviderBaseUrl, String modelProviderApiKey, String reasoningEffort, String serviceTier, String personality, String developerInstructions, String permissionMode, boolean planningMode, String threadId, String projectName, ArrayList imagePaths, String chatId, long createdAtEpochMs, long updatedAtEpochMs, int mask) {
        // With mask 0 the job starts cancelled, with exit code 130 and the stop message; each
        // default bit then overrides one field.
        String jobStatus = "cancelled";
        if ((mask & 4) != 0) {
            jobStatus = "queued";
        }
        Integer jobExitCode = 130;
        if ((mask & 8) != 0) {
            jobExitCode = null;
        }
        // Bits follow field order, doubling from 1 for jobId: 4 is status, 8 exitCode, 256 prompt,
        // 4194304 imagePaths, 134217728 message. Example: mask = 4 | 8 | 256 = 268 gives a queued job
        // with no exit code and an empty prompt.
        if ((mask & 256) != 0) {
            prompt = "";
        }
        // The defaults for model, reasoningEffort, serviceTier, permissionMode and threadId are
        // null, while the other string defaults are empty strings, so readers of these fields meet
        // both.
        if ((mask & 512) != 0) {
            model = null;
        }
        if ((mask & 1024) != 0) {
            modelProviderId = "";
        }
        if ((mask & 2048) != 0) {
            modelProviderName = "";
        }
        if ((mask & 4096) != 0) {
            modelProviderBaseUrl = "";
        }
        if ((mask & 8192) != 0) {
            modelProviderApiKey = "";
        }
        if ((mask & 16384) != 0) {
            reasoningEffort = null;
        }
        if ((32768 & mask) != 0) {
            serviceTier = null;
        }
        if ((65536 & mask) != 0) {
            personality = "";
        }
        if ((131072 & mask) != 0) {
            developerInstructions = "";
        }
        if ((262144 & mask) != 0) {
            permissionMode = null;
        }
        if ((524288 & mask) != 0) {
            planningMode = false;
        }
        if ((1048576 & mask) != 0) {
            threadId = null;
        }
        if ((2097152 & mask) != 0) {
            projectName = "";
        }
        // jobId, kind, the workspace fields, logPath, command, chatId and both timestamps have no
        // default bit and always come from the arguments.
        List paths = imagePaths;
        if ((4194304 & mask) != 0) {
            paths = EmptyList.INSTANCE;
        }
        // Output always starts empty; no argument supplies earlier output.
        StringBuilder output = new StringBuilder();
        // The null checks run after defaults are applied and cover only these six strings; kind
        // and every defaultable string may still be null.
        Intrinsics.checkNotNullParameter(jobId, "jobId");
        Intrinsics.checkNotNullParameter(workspaceId, "workspaceId");
        Intrinsics.checkNotNullParameter(workspacePath, "workspacePath");
        Intrinsics.checkNotNullParameter(logPath, "logPath");
        Intrinsics.checkNotNullParameter(command, "command");
        Intrinsics.checkNotNullParameter(chatId, "chatId");
        this.jobId = jobId;
        this.kind = kind;
        this.status = jobStatus;
        this.exitCode = jobExitCode;
        this.workspaceId = workspaceId;
        this.workspacePath = workspacePath;
        this.logPath = logPath;
        this.command = command;
        this.prompt = prompt;
        this.model = model;
        this.modelProviderId = modelProviderId;
        this.modelProviderName = modelProviderName;
        this.modelProviderBaseUrl = modelProviderBaseUrl;
        this.modelProviderApiKey = modelProviderApiKey;
        this.reasoningEffort = reasoningEffort;
        this.serviceTier = serviceTier;
        this.personality = personality;
        this.developerInstructions = developerInstructions;
        this.permissionMode = permissionMode;
        this.planningMode = planningMode;
        this.threadId = threadId;
        this.projectName = projectName;
        this.imagePaths = paths;
        this.chatId = chatId;
        this.output = output;
        this.createdAtEpochMs = createdAtEpochMs;
        this.updatedAtEpochMs = updatedAtEpochMs;
        // The message bit is separate from the status bit. Mask 4 alone gives status 'queued' with
        // the stop message, and only bit 134217728 switches the text to 'Job queued.'.
        this.message = "Долгий процесс остановлен.";
        if ((mask & 134217728) != 0) {
            this.message = "Job queued.";
        }
        this.process = null;
    }

    /**
     * Rejects null, so a message set this way is non-null when toSnapshot falls back to it.
     */
    public final void setMessage(String message) {
        Intrinsics.checkNotNullParameter(message, "<set-?>");
        this.message = message;
    }

    /**
     * Builds an immutable snapshot of the current state; a non-null message replaces the stored
     * one only in the snapshot and leaves the job unchanged. Example: toSnapshot(null) on a job
     * made with mask 0 carries status 'cancelled', exit code 130 and the stop message.
     */
    public final RunnerJobSnapshot toSnapshot(String message) {
        // Status and exitCode are read before the output lock is taken, so they can come from a
        // slightly earlier moment than the copied output.
        String status = this.status;
        Integer exitCode = this.exitCode;
        String output;
        // Holding the builder's monitor keeps a writer that also locks it from changing the text
        // mid-copy.
        synchronized (this.output) {
            output = this.output.toString();
            Intrinsics.checkNotNullExpressionValue(output, "toString(...)");
        }
        long updatedAtEpochMs = this.updatedAtEpochMs;
        if (message == null) {
            message = this.message;
        }
        // The snapshot carries only identity, status, paths, output, times, message and chatId;
        // prompt, model settings, images, the API key and the process stay in the job.
        return new RunnerJobSnapshot(this.jobId, this.kind, status, exitCode, this.workspaceId, this.workspacePath, this.logPath, output, this.createdAtEpochMs, updatedAtEpochMs, message, this.chatId);
    }

    /**
     * Compares all fields, mutable ones included, so equality can change as the job runs. The
     * output builder is compared with StringBuilder's identity-based equals. Each job gets its own
     * builder, so two separately constructed jobs are never equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MutableRunnerJob)) {
            return false;
        }
        MutableRunnerJob mutableRunnerJob = (MutableRunnerJob) obj;
        if (!Intrinsics.areEqual(this.jobId, mutableRunnerJob.jobId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.kind, mutableRunnerJob.kind)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.status, mutableRunnerJob.status)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.exitCode, mutableRunnerJob.exitCode)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.workspaceId, mutableRunnerJob.workspaceId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.workspacePath, mutableRunnerJob.workspacePath)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.logPath, mutableRunnerJob.logPath)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.command, mutableRunnerJob.command)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.prompt, mutableRunnerJob.prompt)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.model, mutableRunnerJob.model)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.modelProviderId, mutableRunnerJob.modelProviderId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.modelProviderName, mutableRunnerJob.modelProviderName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.modelProviderBaseUrl, mutableRunnerJob.modelProviderBaseUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.modelProviderApiKey, mutableRunnerJob.modelProviderApiKey)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.reasoningEffort, mutableRunnerJob.reasoningEffort)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.serviceTier, mutableRunnerJob.serviceTier)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.personality, mutableRunnerJob.personality)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.developerInstructions, mutableRunnerJob.developerInstructions)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.permissionMode, mutableRunnerJob.permissionMode)) {
            return false;
        }
        if (this.planningMode != mutableRunnerJob.planningMode) {
            return false;
        }
        if (!Intrinsics.areEqual(this.threadId, mutableRunnerJob.threadId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.projectName, mutableRunnerJob.projectName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.imagePaths, mutableRunnerJob.imagePaths)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.chatId, mutableRunnerJob.chatId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.output, mutableRunnerJob.output)) {
            return false;
        }
        if (this.createdAtEpochMs != mutableRunnerJob.createdAtEpochMs) {
            return false;
        }
        if (this.updatedAtEpochMs != mutableRunnerJob.updatedAtEpochMs) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, mutableRunnerJob.message)) {
            return false;
        }
        return Intrinsics.areEqual(this.process, mutableRunnerJob.process);
    }

    /**
     * Folds fields in declaration order with multiplier 31, counting a null model,
     * reasoningEffort, serviceTier, permissionMode, threadId or process as 0. The mutable fields
     * and the builder's identity hash are included. The hash therefore changes whenever status,
     * exitCode, updatedAtEpochMs, message or process change, and a job used as a hash key cannot
     * be found again after such a change.
     */
    public int hashCode() {
        int upToKind = DataClassParts.stringHash(this.kind, this.jobId.hashCode() * 31, 31);
        int upToStatus = DataClassParts.stringHash(this.status, upToKind, 31);
        Integer exitCode = this.exitCode;
        int upToWorkspaceId = DataClassParts.stringHash(this.workspaceId, (upToStatus + (exitCode == null ? 0 : exitCode.hashCode())) * 31, 31);
        int upToWorkspacePath = DataClassParts.stringHash(this.workspacePath, upToWorkspaceId, 31);
        int upToLogPath = DataClassParts.stringHash(this.logPath, upToWorkspacePath, 31);
        int upToCommand = DataClassParts.stringHash(this.command, upToLogPath, 31);
        int upToPrompt = DataClassParts.stringHash(this.prompt, upToCommand, 31);
        String model = this.model;
        int upToProviderId = DataClassParts.stringHash(this.modelProviderId, (upToPrompt + (model == null ? 0 : model.hashCode())) * 31, 31);
        int upToProviderName = DataClassParts.stringHash(this.modelProviderName, upToProviderId, 31);
        int upToProviderBaseUrl = DataClassParts.stringHash(this.modelProviderBaseUrl, upToProviderName, 31);
        int upToProviderApiKey = DataClassParts.stringHash(this.modelProviderApiKey, upToProviderBaseUrl, 31);
        String reasoningEffort = this.reasoningEffort;
        // Nullable fields are added inline, then the running sum is multiplied by 31 before the
        // next field.
        int upToReasoningEffort = (upToProviderApiKey + (reasoningEffort == null ? 0 : reasoningEffort.hashCode())) * 31;
        String serviceTier = this.serviceTier;
        int upToPersonality = DataClassParts.stringHash(this.personality, (upToReasoningEffort + (serviceTier == null ? 0 : serviceTier.hashCode())) * 31, 31);
        int upToDeveloperInstructions = DataClassParts.stringHash(this.developerInstructions, upToPersonality, 31);
        String permissionMode = this.permissionMode;
        int upToPlanningMode = DataClassParts.booleanHash(this.planningMode, (upToDeveloperInstructions + (permissionMode == null ? 0 : permissionMode.hashCode())) * 31, 31);
        String threadId = this.threadId;
        int upToProjectName = DataClassParts.stringHash(this.projectName, (upToPlanningMode + (threadId == null ? 0 : threadId.hashCode())) * 31, 31);
        // imagePaths adds its list hash, so its elements' hashes count, while output below adds
        // the builder's identity hash.
        int upToChatId = DataClassParts.stringHash(this.chatId, (this.imagePaths.hashCode() + upToProjectName) * 31, 31);
        int upToOutput = (this.output.hashCode() + upToChatId) * 31;
        // Both timestamps are folded with Long.hashCode, which mixes their upper and lower 32
        // bits.
        int upToCreatedAt = (Long.hashCode(this.createdAtEpochMs) + upToOutput) * 31;
        int upToMessage = DataClassParts.stringHash(this.message, (Long.hashCode(this.updatedAtEpochMs) + upToCreatedAt) * 31, 31);
        Process process = this.process;
        // process is the last term and is added without a further multiply.
        return upToMessage + (process != null ? process.hashCode() : 0);
    }

    /**
     * Reads the mutable fields into locals first, then appends all fields in declaration order
     * with their labels.
     */
    public String toString() {
        String status = this.status;
        Integer exitCode = this.exitCode;
        long updatedAtEpochMs = this.updatedAtEpochMs;
        String message = this.message;
        Process process = this.process;
        StringBuilder builder = DataClassParts.builderOf("MutableRunnerJob(jobId=", this.jobId, ", kind=", this.kind, ", status=");
        builder.append(status);
        builder.append(", exitCode=");
        builder.append(exitCode);
        builder.append(", workspaceId=");
        DataClassParts.appendParts(builder, this.workspaceId, ", workspacePath=", this.workspacePath, ", logPath=");
        DataClassParts.appendParts(builder, this.logPath, ", command=", this.command, ", prompt=");
        DataClassParts.appendParts(builder, this.prompt, ", model=", this.model, ", modelProviderId=");
        DataClassParts.appendParts(builder, this.modelProviderId, ", modelProviderName=", this.modelProviderName, ", modelProviderBaseUrl=");
        DataClassParts.appendParts(builder, this.modelProviderBaseUrl, ", modelProviderApiKey=", this.modelProviderApiKey, ", reasoningEffort=");
        DataClassParts.appendParts(builder, this.reasoningEffort, ", serviceTier=", this.serviceTier, ", personality=");
        DataClassParts.appendParts(builder, this.personality, ", developerInstructions=", this.developerInstructions, ", permissionMode=");
        builder.append(this.permissionMode);
        builder.append(", planningMode=");
        builder.append(this.planningMode);
        builder.append(", threadId=");
        DataClassParts.appendParts(builder, this.threadId, ", projectName=", this.projectName, ", imagePaths=");
        builder.append(this.imagePaths);
        builder.append(", chatId=");
        builder.append(this.chatId);
        builder.append(", output=");
        // The output is appended under its own lock so its text is not altered while it is copied.
        synchronized (this.output) {
            builder.append(this.output);
        }
        builder.append(", createdAtEpochMs=");
        builder.append(this.createdAtEpochMs);
        builder.append(", updatedAtEpochMs=");
        builder.append(updatedAtEpochMs);
        builder.append(", message=");
        builder.append(message);
        builder.append(", process=");
        builder.append(process);
        builder.append(")");
        return builder.toString();
    }
}
