/*
 * Enumerates the native integration surfaces, each carrying the snake-case string that
 * NativeAdapterResult.toMap emits.
 */
package app.runtime;

public enum NativeSurface {
    Intent("intent"),
    Shortcut("shortcut"),
    ShareTarget("share_target"),
    WorkManager("work_manager"),
    Notification("notification"),
    AppStorage("app_storage"),
    LocalAlpineRunner("local_alpine_runner"),
    RunnerJob("runner_job"),
    CodexAccount("codex_account"),
    SecureVault("secure_vault"),
    ProjectPicker("project_picker"),
    FileTree("file_tree"),
    PhotoPicker("photo_picker"),
    VoiceDictation("voice_dictation");

    /**
     * This string, not the constant name, is what goes out in result maps.
     */
    public final String value;

    private NativeSurface(String value) {
        this.value = value;
    }
}
