package app.runtime;

import java.util.ArrayList;
import java.util.List;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

/**
 * Live state of one runner job. status, exitCode, updatedAtEpochMs, message and process change
 * after construction. output accumulates text and is read under its own lock.
 */
public final class MutableRunnerJob {
    public final String jobId;
    public final String kind;
    public String status;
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
    public final boolean planningMode;
    public final String threadId;
    public final String projectName;
    public final List imagePaths;
    public final String chatId;
    public final StringBuilder output;
    public final long createdAtEpochMs;
    public long updatedAtEpochMs;
    public String message;
    public Process process;

    // Set bits of i select the default value of the matching field.
    public MutableRunnerJob(String jobId, String kind, String workspaceId, String workspacePath, String logPath, String command, String prompt, String model, String modelProviderId, String modelProviderName, String modelProviderBaseUrl, String modelProviderApiKey, String reasoningEffort, String serviceTier, String personality, String developerInstructions, String permissionMode, boolean planningMode, String threadId, String projectName, ArrayList imagePaths, String chatId, long createdAtEpochMs, long updatedAtEpochMs, int i) {
        // With bit 4 clear the job starts cancelled, with exit code 130 and the stopped message. A
        // new job needs bits 4, 8 and 134217728 set to start queued, with no exit code and "Job
        // queued.".
        String jobStatus = "cancelled";
        if ((i & 4) != 0) {
            jobStatus = "queued";
        }
        Integer jobExitCode = 130;
        if ((i & 8) != 0) {
            jobExitCode = null;
        }
        // Bits follow field order, doubling from 1 for jobId: 4 is status, 8 exitCode, 256 prompt,
        // 4194304 imagePaths, 134217728 message. Example: i = 4 | 8 | 256 = 268 gives a queued job
        // with no exit code and an empty prompt.
        if ((i & 256) != 0) {
            prompt = "";
        }
        // Defaults differ by field. model, reasoningEffort, serviceTier, permissionMode and
        // threadId become null, and the other strings become empty.
        if ((i & 512) != 0) {
            model = null;
        }
        if ((i & 1024) != 0) {
            modelProviderId = "";
        }
        if ((i & 2048) != 0) {
            modelProviderName = "";
        }
        if ((i & 4096) != 0) {
            modelProviderBaseUrl = "";
        }
        if ((i & 8192) != 0) {
            modelProviderApiKey = "";
        }
        if ((i & 16384) != 0) {
            reasoningEffort = null;
        }
        if ((32768 & i) != 0) {
            serviceTier = null;
        }
        if ((65536 & i) != 0) {
            personality = "";
        }
        if ((131072 & i) != 0) {
            developerInstructions = "";
        }
        if ((262144 & i) != 0) {
            permissionMode = null;
        }
        if ((524288 & i) != 0) {
            planningMode = false;
        }
        if ((1048576 & i) != 0) {
            threadId = null;
        }
        if ((2097152 & i) != 0) {
            projectName = "";
        }
        // Without bit 4194304 the caller's list is stored as is, so later changes to it show in
        // the job.
        List paths = imagePaths;
        if ((4194304 & i) != 0) {
            paths = EmptyList.INSTANCE;
        }
        // output always starts empty; no argument fills it.
        StringBuilder sb = new StringBuilder();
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
        this.output = sb;
        this.createdAtEpochMs = createdAtEpochMs;
        this.updatedAtEpochMs = updatedAtEpochMs;
        // Pairs with the cancelled default; only bit 134217728 swaps in the queued message.
        this.message = "Долгий процесс остановлен.";
        if ((i & 134217728) != 0) {
            this.message = "Job queued.";
        }
        // No process is attached at construction.
        this.process = null;
    }

    public final void setMessage(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.message = str;
    }

    /**
     * Copies the job's state into a RunnerJobSnapshot. A non-null argument replaces the stored
     * message in the copy only.
     */
    public final RunnerJobSnapshot toSnapshot(String str) {
        String str2 = this.jobId;
        String str3 = this.kind;
        String str4 = this.status;
        Integer num = this.exitCode;
        String str5 = this.workspaceId;
        String str6 = this.workspacePath;
        String str7 = this.logPath;
        String sb;
        // StringBuilder is not thread-safe, so every writer to output must lock this same builder
        // or the copy can be torn. The other fields are read without a lock.
        synchronized (this.output) {
            sb = this.output.toString();
            Intrinsics.checkNotNullExpressionValue(sb, "toString(...)");
        }
        long j = this.createdAtEpochMs;
        long j2 = this.updatedAtEpochMs;
        if (str == null) {
            str = this.message;
        }
        return new RunnerJobSnapshot(str2, str3, str4, num, str5, str6, str7, sb, j, j2, str, this.chatId);
    }

    /**
     * Compares every field. output and process use identity equality, so two jobs are equal only
     * when they share one output builder.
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
     * Reads mutable fields, so changing status, exitCode, updatedAtEpochMs, message or process
     * changes the hash. A job used as a key in a hash-based set or map is lost after such a
     * change. Null fields add 0.
     */
    public int hashCode() {
        int f = DataClassParts.stringHash(this.kind, this.jobId.hashCode() * 31, 31);
        int f2 = DataClassParts.stringHash(this.status, f, 31);
        Integer num = this.exitCode;
        int f3 = DataClassParts.stringHash(this.workspaceId, (f2 + (num == null ? 0 : num.hashCode())) * 31, 31);
        int f4 = DataClassParts.stringHash(this.workspacePath, f3, 31);
        int f5 = DataClassParts.stringHash(this.logPath, f4, 31);
        int f6 = DataClassParts.stringHash(this.command, f5, 31);
        int f7 = DataClassParts.stringHash(this.prompt, f6, 31);
        String str = this.model;
        int f8 = DataClassParts.stringHash(this.modelProviderId, (f7 + (str == null ? 0 : str.hashCode())) * 31, 31);
        int f9 = DataClassParts.stringHash(this.modelProviderName, f8, 31);
        int f10 = DataClassParts.stringHash(this.modelProviderBaseUrl, f9, 31);
        int f11 = DataClassParts.stringHash(this.modelProviderApiKey, f10, 31);
        String str2 = this.reasoningEffort;
        int i2 = (f11 + (str2 == null ? 0 : str2.hashCode())) * 31;
        String str3 = this.serviceTier;
        int f12 = DataClassParts.stringHash(this.personality, (i2 + (str3 == null ? 0 : str3.hashCode())) * 31, 31);
        int f13 = DataClassParts.stringHash(this.developerInstructions, f12, 31);
        String str4 = this.permissionMode;
        int g = DataClassParts.booleanHash(this.planningMode, (f13 + (str4 == null ? 0 : str4.hashCode())) * 31, 31);
        String str5 = this.threadId;
        int f14 = DataClassParts.stringHash(this.projectName, (g + (str5 == null ? 0 : str5.hashCode())) * 31, 31);
        int f15 = DataClassParts.stringHash(this.chatId, (this.imagePaths.hashCode() + f14) * 31, 31);
        int i3 = (this.output.hashCode() + f15) * 31;
        int i4 = (Long.hashCode(this.createdAtEpochMs) + i3) * 31;
        int f16 = DataClassParts.stringHash(this.message, (Long.hashCode(this.updatedAtEpochMs) + i4) * 31, 31);
        Process process = this.process;
        return f16 + (process != null ? process.hashCode() : 0);
    }

    /**
     * Prints every field including the whole output, so the string grows with the job's output.
     */
    public String toString() {
        String str = this.status;
        Integer num = this.exitCode;
        long j = this.updatedAtEpochMs;
        String str2 = this.message;
        Process process = this.process;
        StringBuilder l = DataClassParts.builderOf("MutableRunnerJob(jobId=", this.jobId, ", kind=", this.kind, ", status=");
        l.append(str);
        l.append(", exitCode=");
        l.append(num);
        l.append(", workspaceId=");
        DataClassParts.appendParts(l, this.workspaceId, ", workspacePath=", this.workspacePath, ", logPath=");
        DataClassParts.appendParts(l, this.logPath, ", command=", this.command, ", prompt=");
        DataClassParts.appendParts(l, this.prompt, ", model=", this.model, ", modelProviderId=");
        DataClassParts.appendParts(l, this.modelProviderId, ", modelProviderName=", this.modelProviderName, ", modelProviderBaseUrl=");
        DataClassParts.appendParts(l, this.modelProviderBaseUrl, ", modelProviderApiKey=", this.modelProviderApiKey, ", reasoningEffort=");
        DataClassParts.appendParts(l, this.reasoningEffort, ", serviceTier=", this.serviceTier, ", personality=");
        DataClassParts.appendParts(l, this.personality, ", developerInstructions=", this.developerInstructions, ", permissionMode=");
        l.append(this.permissionMode);
        l.append(", planningMode=");
        l.append(this.planningMode);
        l.append(", threadId=");
        DataClassParts.appendParts(l, this.threadId, ", projectName=", this.projectName, ", imagePaths=");
        l.append(this.imagePaths);
        l.append(", chatId=");
        l.append(this.chatId);
        l.append(", output=");
        synchronized (this.output) {
            l.append(this.output);
        }
        l.append(", createdAtEpochMs=");
        l.append(this.createdAtEpochMs);
        l.append(", updatedAtEpochMs=");
        l.append(j);
        l.append(", message=");
        l.append(str2);
        l.append(", process=");
        l.append(process);
        l.append(")");
        return l.toString();
    }
}
