/*
 * Routes platform-channel calls by method name to native work: external folder sync, the local
 * Alpine runner and its workspaces, Codex account queries through the runner's app server, a
 * provider-secret store in shared preferences, notifications, background setup, file export and
 * runner jobs. handleNativeMethod reads the MethodCall arguments, produces one result per method
 * name, either built here or returned by a helper, and flattens it with toMap for the reply. An
 * unknown name, or a failed precondition in a branch, throws IllegalStateException instead of
 * replying. The secret branches share the "garsatix_secure_vault" preferences file and its
 * "provider." key prefix. The runner-job branches check LocalRunner.cache first and fall back to
 * job files and logs on disk.
 */
package app.runtime

import ai.garsatix.runner.GarsatixRunnerHelper
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import androidx.documentfile.provider.DocumentFile
import ai.garsatix.nativeadapters.NotificationChannels
import app.vault.decryptFromVault
import app.vault.normalizeProviderId
import app.vault.vaultSecretKey
import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Base64
import androidx.core.app.NotificationManagerCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern
import javax.crypto.Cipher

/**
 * Missing string arguments mostly become empty strings through orEmpty, or take a fixed default,
 * so each branch decides what blank means. Exceptions thrown inside a branch are not caught here
 * and leave this function.
 */
internal suspend fun handleNativeMethod(
    context: Context,
    methodCall: MethodCall
): Map<String, Any?> {
    // Kotlin passes no named arguments to Java constructors. These local factories take the names
    // the calls below use and call the Java constructors in their order.
    fun NativeAdapterResult(ok: Boolean, surface: NativeSurface, message: String, values: Map<String, Any?>) =
        app.runtime.NativeAdapterResult(ok, surface, message, values)
    fun RunnerJobSnapshot(
        jobId: String, kind: String, status: String, exitCode: Int?, workspaceId: String, workspacePath: String, logPath: String,
        logTail: String, createdAtEpochMs: Long, updatedAtEpochMs: Long, message: String, chatId: String,
    ) = app.runtime.RunnerJobSnapshot(
        jobId, kind, status, exitCode, workspaceId, workspacePath, logPath, logTail, createdAtEpochMs, updatedAtEpochMs, message, chatId,
    )
    // Kotlin passes no named arguments to Java methods either: the startRunnerJob call below goes
    // through this object, which names its arguments in the order the Java method takes them.
    val runnerJobs = object {
        fun startRunnerJob(
            context: Context, kind: String, workspaceId: String?, command: String?, prompt: String?, model: String?,
            modelProviderId: String?, modelProviderName: String?, modelProviderBaseUrl: String?, modelProviderApiKey: String?,
            reasoningEffort: String?, serviceTier: String?, personality: String?, developerInstructions: String?,
            permissionMode: String?, planningMode: Boolean, threadId: String?, chatId: String?, projectName: String?,
            workspacePathOverride: String?, imagePaths: List<String>,
        ) = GarsatixRunnerHelper.startRunnerJob(
            context, kind, workspaceId, command, prompt, model, modelProviderId, modelProviderName, modelProviderBaseUrl,
            modelProviderApiKey, reasoningEffort, serviceTier, personality, developerInstructions, permissionMode,
            planningMode, threadId, chatId, projectName, workspacePathOverride, imagePaths,
        )
    }
    // Every field not named here takes its default (mask 8388352): the job is "cancelled" with exit
    // code 130 and the stopped message.
    fun MutableRunnerJob(
        jobId: String, kind: String, workspaceId: String, workspacePath: String, logFile: String, command: String,
        chatId: String?, createdAtEpochMs: Long, updatedAtEpochMs: Long,
    ) = app.runtime.MutableRunnerJob(
        jobId, kind, workspaceId, workspacePath, logFile, command, null, null, null, null, null, null, null, null, null,
        null, null, false, null, null, null, chatId, createdAtEpochMs, updatedAtEpochMs, 8388352,
    )

    // Each branch yields the value flattened at the end. Only the final else throws, so a listed
    // name always reaches the reply map unless its own code throws.
    val result = when (methodCall.method) {
        "getExternalStorageAccessStatus" -> GarsatixNativeAdapter.storageStatus(context)
        "createExternalDirectory" -> {
            val parentPath = methodCall.argument<String>("parentPath").orEmpty()
            val name = methodCall.argument<String>("name").orEmpty()
            GarsatixNativeAdapter.createProjectFolder(parentPath, name)
        }
        "listExternalDirectories" -> {
            val path = methodCall.argument<String>("path").orEmpty()
            GarsatixNativeAdapter.listDirectories(path)
        }
        "syncProjectDirectoryToUri" -> {
            val sourceUri = methodCall.argument<String>("sourceUri").orEmpty()
            val localPath = methodCall.argument<String>("localPath").orEmpty()
            val targetName = methodCall.argument<String>("targetName").orEmpty()
            // A blank or missing sourceUri turns into null through ifBlank and then throws, so
            // Uri.parse only sees non-blank text. The external folder is checked before the local
            // one, so when both are missing the caller gets the external-folder message.
            val treeUri = Uri.parse(sourceUri.ifBlank { null } ?: throw IllegalStateException("Не задана внешняя папка проекта."))
            val sourceDirectory = File(localPath)
            if (!sourceDirectory.isDirectory) {
                throw IllegalStateException("Рабочая папка проекта не найдена.")
            }
            // fromTreeUri may return null. That case reuses the same missing-folder message as a
            // blank sourceUri.
            val rootDir = DocumentFile.fromTreeUri(context, treeUri) ?: throw IllegalStateException("Не задана внешняя папка проекта.")
            // With a target name, files go into a child folder under the picked tree, named by
            // sanitizeFolderName and found or created there. With a blank name they go straight
            // into the picked folder. For example, "" syncs into the tree root itself.
            val targetDir = if (targetName.isNotBlank()) {
                GarsatixNativeAdapter.findOrCreateDirectory(rootDir, GarsatixNativeAdapter.sanitizeFolderName(targetName))
            } else {
                rootDir
            }
            // The copy count is returned as text, like every other value in this branch.
            val copiedFiles = GarsatixNativeAdapter.syncFilesToTree(targetDir, context, sourceDirectory)
            NativeAdapterResult(
                ok = true,
                surface = NativeSurface.ProjectPicker,
                message = "Папка проекта обновлена",
                values = mapOf(
                    "fileCount" to copiedFiles.toString(),
                    "displayPath" to GarsatixNativeAdapter.treeUriToDisplayPath(treeUri)
                )
            )
        }
        "getAppStoragePath" -> NativeAdapterResult(
            ok = true,
            surface = NativeSurface.AppStorage,
            message = "Постоянное хранилище приложения готово",
            values = mapOf(
                "path" to File(context.filesDir, "mobile_agent").absolutePath,
                "filesDir" to context.filesDir.absolutePath
            )
        )
        "prepareLocalAlpineRunner", "installLocalAlpineRunner" -> runtimeResult(context, methodCall)
        "getLocalAlpineRunnerStatus" -> {
            // Only an explicit true turns on the full check, so both a missing argument and false
            // mean a quick check.
            val fullCheck = methodCall.argument<Boolean>("fullCheck") == true
            val runner = LocalRunner(context)
            // The environment is started only when a full check is asked for and proot is already
            // ready. A quick status call does not start it here.
            if (fullCheck && runner.isProotReady()) runner.startEnvironment()
            // The cases are tried top to bottom. The full runtime needs proot plus dev tools, and
            // the base runtime needs proot alone. Leftover rootfs or workspace directories without
            // proot give the partial-install wording.
            val message = when {
                runner.isProotReady() && runner.hasDevTools() -> "Android Alpine full runtime is installed."
                runner.isProotReady() -> "Android Alpine base runtime is installed; full toolchain is not ready yet."
                runner.rootfsDir.isDirectory || runner.workspacesDir.isDirectory -> "Android local Alpine runner directories exist, but the runtime is not installed."
                else -> "Android local Alpine runner has not been installed yet."
            }
            // The message computed above is passed into checkStatus, but the reply uses
            // runtime.message as checkStatus returns it.
            val runtime = runner.checkStatus(fullCheck = fullCheck, message = message)
            NativeAdapterResult(ok = true, surface = NativeSurface.LocalAlpineRunner, message = runtime.message, values = runtime.toMap())
        }
        "createLocalAlpineWorkspace" -> {
            // A missing workspaceId is passed on as null, not as an empty string.
            val workspaceId = methodCall.argument<String>("workspaceId")
            val useGarsatixNative = methodCall.argument<Boolean>("useGarsatixNative")
            val runner = LocalRunner(context)
            // A null useGarsatixNative falls back to the runner's own target check.
            val workspace = useGarsatixNative?.let { runner.createWorkspace(workspaceId, it) } ?: runner.createWorkspace(workspaceId, runner.isAndroidGarsatixTarget())
            // The message names Garsatix Native only when the argument was explicitly true. A null
            // argument gets the Alpine wording even if the fallback picked native.
            val message = if (useGarsatixNative == true) {
                "Android Garsatix Native workspace prepared."
            } else {
                "Android local Alpine workspace prepared."
            }
            // All four workspace fields come from the object createWorkspace returned, not from
            // the arguments.
            NativeAdapterResult(
                ok = true,
                surface = NativeSurface.LocalAlpineRunner,
                message = message,
                values = mapOf(
                    "workspaceId" to workspace.workspaceId,
                    "hostPath" to workspace.hostPath,
                    "rootPath" to workspace.rootPath,
                    "alpinePath" to workspace.alpinePath,
                ),
            )
        }
        "getCodexAccountStatus" -> {
            val runner = LocalRunner(context)
            val authFile = File(runner.codexHome, "auth.json")
            // A file of two bytes or fewer, such as "{}", counts as missing and is never read.
            val authStatus = if (authFile.isFile && authFile.length() > 2) {
                // authStatus is a pair. first holds an account JSON string when local credentials
                // are detected, and second holds a reason otherwise. In every case exactly one
                // side is set.
                runCatching { authFile.readText(Charsets.UTF_8) }
                    .fold(
                        onSuccess = { text ->
                            val chatgpt = text.contains("\"access_token\"") || text.contains("\"refresh_token\"") || text.contains("\"id_token\"")
                            val apiKey = text.contains("\"OPENAI_API_KEY\"") || text.contains("\"api_key\"")
                            if (!chatgpt && !apiKey) {
                                null to "Codex auth.json есть, но токены входа не найдены."
                            } else {
                                // Detection is a substring search for quoted key names, not a JSON
                                // parse. Token keys win, so a file holding both "access_token" and
                                // "api_key" reports type chatgpt. planType and email stay empty
                                // because nothing is read for them.
                                val account = JSONObject()
                                    .put("type", if (chatgpt) "chatgpt" else "api_key")
                                    .put("planType", "")
                                    .put("email", "")
                                JSONObject().put("account", account).put("source", "auth_json").toString() to null
                            }
                        },
                        onFailure = { error ->
                            null to "Не удалось прочитать Codex auth.json: ${error.message ?: error.javaClass.simpleName}"
                        }
                    )
            } else {
                null to "Codex auth.json не найден в app-private CODEX_HOME."
            }
            // Local credentials answer at once as a success, with no app-server call. Only when
            // none are found (the file is missing, tiny, unreadable or holds no tokens) is
            // account/read sent with refreshToken true, waiting up to 45000 ms. The local reason
            // in second is then dropped.
            authStatus.first?.let {
                AppServerResult(it, "", "", true).toResult("Codex-вход найден в app-private CODEX_HOME.", "Codex-вход не найден.")
            } ?: runner.requestAppServer("account/read", "{\"refreshToken\":true}", 45000L).toResult("Статус Codex-аккаунта получен.", "Не удалось получить статус Codex-аккаунта.")
        }
        "getCodexAccountLimits" -> {
            // This branch has no local shortcut: it always asks the app server, with null params
            // and the same 45000 ms wait.
            LocalRunner(context)
                .requestAppServer("account/rateLimits/read", null, 45000L)
                .toResult("Лимиты Codex получены.", "Не удалось получить лимиты Codex.")
        }
        "saveProviderSecret" -> {
            val providerId = methodCall.argument<String>("providerId").orEmpty()
            val secret = methodCall.argument<String>("secret").orEmpty()
            val preferences = context.getSharedPreferences("garsatix_secure_vault", Context.MODE_PRIVATE)
            val safeId = normalizeProviderId(providerId)
            val trimmedSecret = secret.trim()
            // Both a non-blank normalized id and a non-blank trimmed secret are needed. Otherwise
            // nothing is written and ok is false.
            val ok = if (safeId.isNotBlank() && trimmedSecret.isNotBlank()) {
                val editor = preferences.edit()
                // GCM is initialised with only a key, so the cipher provider generates the IV. It
                // is read back from cipher.iv after doFinal and stored with the ciphertext,
                // because decryption needs that same IV.
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, vaultSecretKey())
                val encrypted = cipher.doFinal(trimmedSecret.toByteArray(StandardCharsets.UTF_8))
                // Stored as "<iv>:<ciphertext>", both Base64 without line wraps.
                val stored = listOf(
                    Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
                    Base64.encodeToString(encrypted, Base64.NO_WRAP)
                ).joinToString(":")
                // The key is "provider." plus the normalized id, so two raw ids that normalize
                // alike share one slot and the later save replaces the earlier. apply queues the
                // write asynchronously, and ok is reported right after.
                editor.putString("provider.$safeId", stored).apply()
                true
            } else {
                false
            }
            // The reply echoes the caller's trimmed id rather than the normalized one, and never
            // includes the secret.
            NativeAdapterResult(ok = ok, surface = NativeSurface.SecureVault, message = if (ok) "Секрет провайдера сохранен в Android Keystore." else "Не удалось сохранить секрет провайдера.", values = mapOf("providerId" to providerId.trim(), "hasSecret" to ok.toString()))
        }
        "removeProviderSecret" -> {
            val providerId = methodCall.argument<String>("providerId").orEmpty()
            val preferences = context.getSharedPreferences("garsatix_secure_vault", Context.MODE_PRIVATE)
            // Trims, lowercases with Locale.ROOT and turns each character outside a-z, 0-9,
            // underscore, dot and hyphen into a hyphen. For example, " Open AI " becomes
            // "open-ai". Each character is replaced one for one, so only a blank or
            // whitespace-only id ends up blank.
            val safeId = providerId.trim().lowercase(Locale.ROOT).replace(Pattern.compile("[^a-z0-9_.-]").toRegex(), "-")
            // The removal runs only for a non-blank id, and the same Boolean becomes ok. Removing
            // a key that is not stored still reports success.
            val ok = safeId.isNotBlank().also { success ->
                if (success) {
                    preferences.edit().remove("provider.$safeId").apply()
                }
            }
            NativeAdapterResult(ok = ok, surface = NativeSurface.SecureVault, message = "Секрет провайдера удален из secure vault.", values = mapOf("providerId" to providerId.trim()))
        }
        "loadProviderSecret" -> {
            val providerId = methodCall.argument<String>("providerId").orEmpty()
            val preferences = context.getSharedPreferences("garsatix_secure_vault", Context.MODE_PRIVATE)
            val safeId = normalizeProviderId(providerId)
            // Each step can end in null: a blank id, no stored entry, a decryption that throws
            // (caught by runCatching) or a blank plaintext. Every one of these gives ok false and
            // an empty secret in the reply.
            val secret = safeId.takeIf { it.isNotBlank() }?.let {
                preferences.getString("provider.$it", null)
                    ?.let { stored -> runCatching { stored.decryptFromVault() }.getOrNull() }
                    ?.takeIf(String::isNotBlank)
            }
            val ok = !secret.isNullOrBlank()
            // Unlike the save branch, this reply carries the decrypted secret text under "secret".
            NativeAdapterResult(ok = ok, surface = NativeSurface.SecureVault, message = if (ok) "Секрет провайдера получен из secure vault." else "Секрет провайдера не найден.", values = mapOf("providerId" to providerId.trim(), "secret" to secret.orEmpty()))
        }
        "listProviderSecretIds" -> {
            val preferences = context.getSharedPreferences("garsatix_secure_vault", Context.MODE_PRIVATE)
            // Ids come from stored key names, so they are the normalized forms, not what callers
            // passed. Keys "provider.b" and "provider.a" give the JSON text ["a","b"]. Keys
            // without the prefix are ignored.
            val ids = preferences.all.keys.filter { it.startsWith("provider.") }.map { it.removePrefix("provider.") }.filter { it.isNotBlank() }.sorted()
            NativeAdapterResult(ok = true, surface = NativeSurface.SecureVault, message = "Список секретов провайдеров получен.", values = mapOf("providerIdsJson" to JSONArray(ids).toString()))
        }
        "hasProviderSecret" -> {
            val providerId = methodCall.argument<String>("providerId").orEmpty()
            GarsatixRunnerHelper.hasProviderSecret(context, providerId)
        }
        "showTaskNotification" -> {
            val taskId = methodCall.argument<String>("taskId").orEmpty()
            // The "Garsatix" default applies only when the argument is missing. An empty title
            // string is kept as is.
            val title = methodCall.argument<String>("title") ?: "Garsatix"
            val body = methodCall.argument<String>("body").orEmpty()
            val showApproveAction = methodCall.argument<Boolean>("showApproveAction") == true
            GarsatixRunnerHelper.showTaskNotification(context, taskId, title, body, showApproveAction)
        }
        "cancelTaskNotification" -> {
            val taskId = methodCall.argument<String>("taskId").orEmpty()
            if (taskId.isNotBlank()) {
                // The notification id is taskId.hashCode() with a null tag, so this only clears a
                // notification posted under that id with no tag. A blank taskId skips the cancel
                // but still replies ok.
                NotificationManagerCompat.from(context).cancel(null, taskId.hashCode())
            }
            NativeAdapterResult(ok = true, surface = NativeSurface.Notification, message = "Task notification cancelled.", values = mapOf("taskId" to taskId))
        }
        "requestNotificationPermission" -> {
            // Only reads the current state and shows no permission dialog. Before Android 13
            // (TIRAMISU) there is no runtime notification permission, so it counts as allowed.
            // From 13 on, ok reflects whether POST_NOTIFICATIONS is granted.
            val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            NativeAdapterResult(ok = allowed, surface = NativeSurface.Notification, message = "Notification permission state checked by native scaffold.", values = emptyMap())
        }
        "updateAgentRuntime" -> {
            val component = methodCall.argument<String>("component").orEmpty()
            GarsatixRunnerHelper.updateAgentRuntime(context, component)
        }
        "removeRuntimeComponent" -> {
            val component = methodCall.argument<String>("component").orEmpty()
            GarsatixRunnerHelper.removeRuntimeComponent(context, component)
        }
        "getCodexModels" -> GarsatixRunnerHelper.listCodexModels(context)
        "compactCodexThread" -> run {
            val threadId = methodCall.argument<String>("threadId").orEmpty().trim()
            if (threadId.isEmpty()) {
                // A blank threadId fails here without calling the app server.
                NativeAdapterResult(false, NativeSurface.CodexAccount, "Не указан threadId для сжатия контекста.", emptyMap())
            } else {
                // The id is put into the JSON text by hand. Backslashes are escaped before quotes
                // so the backslashes added for quotes are not doubled. For example, a"b becomes
                // {"threadId":"a\"b"}.
                LocalRunner(context)
                    .requestAppServer(
                        "thread/compact/start",
                        "{\"threadId\":\"${threadId.replace("\\", "\\\\").replace("\"", "\\\"")}\"}",
                        45000L,
                    )
                    .toResult("Сжатие контекста запущено.", "Не удалось запустить сжатие контекста.")
            }
        }
        "scheduleBackgroundRefresh" -> {
            // "garsatix_refresh" is used only when the argument is missing.
            val uniqueName = methodCall.argument<String>("uniqueName") ?: "garsatix_refresh"
            GarsatixRunnerHelper.scheduleBackgroundRefresh(context, uniqueName)
        }
        "registerBackgroundTasks" -> {
            // The ok result is built first and returned after channel setup. If the setup throws,
            // the caller gets the exception, not this result.
            val result = NativeAdapterResult(
                ok = true,
                surface = NativeSurface.WorkManager,
                message = "WorkManager tasks registered by native scaffold.",
                values = emptyMap()
            )
            // Notification channels exist only from Android 8 (O). On older versions nothing is
            // created and the same ok result is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannels.ensureNotificationChannelGroup()
                context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                    NotificationChannels.buildNotificationChannel()
                )
            }
            result
        }
        "performShortcut" -> NativeAdapterResult(
            ok = true,
            surface = NativeSurface.Shortcut,
            message = "Shortcut routed by native scaffold.",
            values = mapOf(
                "action" to (methodCall.argument<String>("action") ?: "ai.garsatix.action.START_TASK"),
                "taskId" to (methodCall.argument<String>("taskId").orEmpty())
            )
        )
        "ingestSharedContent" -> NativeAdapterResult(
            ok = true,
            surface = NativeSurface.ShareTarget,
            message = "Shared content accepted by native scaffold.",
            values = mapOf(
                "hasText" to (methodCall.argument<String>("text") != null).toString(),
                "uriCount" to (methodCall.argument<List<String>>("uriStrings").orEmpty().size).toString(),
                "mimeType" to (methodCall.argument<String>("mimeType").orEmpty())
            )
        )
        "openAgentTask" -> NativeAdapterResult(
            ok = true,
            surface = NativeSurface.Intent,
            message = "Task open request routed by native scaffold.",
            values = mapOf("taskId" to methodCall.argument<String>("taskId").orEmpty())
        )
        "startRunnerJob" -> runnerJobs.startRunnerJob(
            context = context,
            kind = methodCall.argument<String>("kind") ?: "shell",
            workspaceId = methodCall.argument<String>("workspaceId"),
            command = methodCall.argument<String>("command"),
            prompt = methodCall.argument<String>("prompt"),
            model = methodCall.argument<String>("model"),
            modelProviderId = methodCall.argument<String>("modelProviderId"),
            modelProviderName = methodCall.argument<String>("modelProviderName"),
            modelProviderBaseUrl = methodCall.argument<String>("modelProviderBaseUrl"),
            modelProviderApiKey = methodCall.argument<String>("modelProviderApiKey"),
            reasoningEffort = methodCall.argument<String>("reasoningEffort"),
            serviceTier = methodCall.argument<String>("serviceTier"),
            personality = methodCall.argument<String>("personality"),
            developerInstructions = methodCall.argument<String>("developerInstructions"),
            permissionMode = methodCall.argument<String>("permissionMode"),
            planningMode = methodCall.argument<Boolean>("planningMode") ?: false,
            threadId = methodCall.argument<String>("threadId"),
            chatId = methodCall.argument<String>("chatId"),
            projectName = methodCall.argument<String>("projectName"),
            workspacePathOverride = methodCall.argument<String>("workspacePathOverride"),
            imagePaths = methodCall.argument<List<String>>("imagePaths").orEmpty(),
        )
        "getRunnerJob" -> {
            val jobId = methodCall.argument<String>("jobId").orEmpty()
            val runner = LocalRunner(context)
            // Lookup order: the in-memory cache, then readJob, then readManagedJob, then a bare
            // log file. The first hit wins, and a cached record is never compared against disk.
            val record = LocalRunner.cache[jobId]
            val snapshot = if (record != null) {
                record.toSnapshot(null)
            } else {
                runner.readJob(jobId) ?: runner.readManagedJob(jobId) ?: run {
                    val safeJobId = LocalRunner.sanitizeIdentifier(jobId)
                    // Two log locations are tried, the runner's logs folder first and then
                    // logsDir. If neither exists, the fallback is the logsDir path again, which
                    // fails the isFile check below and gives null.
                    val runnerLogFile = File(File(runner.runnerDir, "logs"), "$safeJobId.log")
                    val legacyLogFile = File(runner.logsDir, "$safeJobId.log")
                    val logFile = listOf(runnerLogFile, legacyLogFile).firstOrNull { it.isFile }
                        ?: File(runner.logsDir, "$safeJobId.log")
                    if (!logFile.isFile) {
                        null
                    } else {
                        val logText = LocalRunner.readFileTruncated(logFile)
                        // Status is recovered by parsing the log text, and "missing" is used when
                        // parsing finds none. The exit code is inferred from it: succeeded gives
                        // 0, failed gives 1 and anything else null.
                        val recoveredJob = LocalRunner.parseJobStatus(logText)
                        val status = recoveredJob?.status ?: "missing"
                        // lastModified returns 0 when the time is unknown, and the current time is
                        // used then. The same value fills both the created and updated times,
                        // since the log gives no creation time.
                        val updatedAtEpochMs = logFile.lastModified().takeIf { it > 0L } ?: System.currentTimeMillis()
                        val kind = LocalRunner.detectEngineKind(logText)
                        // Workspace fields and chatId stay empty because a bare log carries none
                        // of them. logTail holds the truncated text read above.
                        RunnerJobSnapshot(
                            jobId = jobId,
                            kind = kind,
                            status = status,
                            exitCode = when (status) {
                                "succeeded" -> 0
                                "failed" -> 1
                                else -> null
                            },
                            workspaceId = "",
                            workspacePath = "",
                            logPath = logFile.absolutePath,
                            logTail = logText,
                            createdAtEpochMs = updatedAtEpochMs,
                            updatedAtEpochMs = updatedAtEpochMs,
                            message = if (status == "succeeded") "Codex завершил задачу. Состояние восстановлено из журнала." else if (status == "failed") "Codex завершился с ошибкой. Журнал восстановлен." else "Запуск не активен, но журнал найден.",
                            chatId = "",
                        )
                    }
                }
            }
            // A null snapshot still replies with the jobId and status "missing", with ok false.
            NativeAdapterResult(
                ok = snapshot != null,
                surface = NativeSurface.RunnerJob,
                message = snapshot?.message ?: "Runner job not found.",
                values = snapshot?.toMap() ?: mapOf("jobId" to jobId, "status" to "missing")
            )
        }
        "cancelRunnerJob" -> {
            val jobId = methodCall.argument<String>("jobId").orEmpty()
            val runner = LocalRunner(context)
            val record = LocalRunner.cache[jobId]
            // There are three paths. A cached job is cancelled in memory. Otherwise a job readJob
            // can load is rewritten as cancelled. Otherwise a raw job state file is patched in
            // place.
            val snapshot = if (record == null) {
                val loadedManagedJob = runner.readJob(jobId)
                if (loadedManagedJob != null) {
                    // The rebuilt record keeps the loaded job's id, paths, chatId and creation
                    // time, but sets kind to managed_process and the command to empty. Its status
                    // comes from the factory defaults above.
                    val cancelledJob = MutableRunnerJob(
                        jobId = loadedManagedJob.jobId,
                        kind = "managed_process",
                        workspaceId = loadedManagedJob.workspaceId,
                        workspacePath = loadedManagedJob.workspacePath,
                        logFile = loadedManagedJob.logPath,
                        command = "",
                        chatId = loadedManagedJob.chatId,
                        createdAtEpochMs = loadedManagedJob.createdAtEpochMs,
                        updatedAtEpochMs = System.currentTimeMillis(),
                    )
                    runner.writeJobFile(cancelledJob, false)
                    GarsatixRunnerHelper.stopRunnerService(context, jobId)
                    cancelledJob.toSnapshot(null)
                } else {
                    val jobFile = runner.findJobStateFile(jobId)
                    if (!jobFile.isFile) {
                        null
                    } else {
                        // An unreadable or unparsable state file gives null, so the reply is "not
                        // found".
                        val json = runCatching { JSONObject(jobFile.readText(Charsets.UTF_8)) }.getOrNull()
                        // A state file of kind managed_process is left untouched on this path and
                        // reported as not found.
                        if (json == null || json.optString("kind", "") == "managed_process") {
                            null
                        } else {
                            val updatedAtEpochMs = System.currentTimeMillis()
                            // The patched file gets the same cancelled status and exit code 130 as
                            // the rebuilt record above. Both "updated" and "updatedAtEpochMs" are
                            // set to one timestamp.
                            json.put("status", "cancelled").put("exitCode", 130)
                                .put("updated", updatedAtEpochMs).put("updatedAtEpochMs", updatedAtEpochMs)
                                .put("message", "Job cancelled.")
                            LocalRunner.writeJsonAtomically(jobFile, json)
                            GarsatixRunnerHelper.stopRunnerService(context, jobId)
                            // The reply is what readManagedJob reads back after the write, so it
                            // can still be null and report the job as missing.
                            runner.readManagedJob(jobId)
                        }
                    }
                }
            } else {
                // process may be null, in which case there is nothing to destroy and only the
                // recorded state changes.
                record.process?.destroy()
                record.status = "cancelled"
                record.message = "Job cancelled."
                runner.markUpdated(record)
                // Only managed_process jobs are written to their job file here. Other kinds change
                // only in memory and in the notification.
                if (record.kind == "managed_process") {
                    runner.writeJobFile(record, false)
                }
                runner.updateNotification(record)
                record.toSnapshot(null)
            }
            NativeAdapterResult(
                ok = snapshot != null,
                surface = NativeSurface.RunnerJob,
                message = snapshot?.message ?: "Runner job not found.",
                values = snapshot?.toMap() ?: mapOf("jobId" to jobId, "status" to "missing")
            )
        }
        "exportFileToDownloads" -> {
            val localPath = methodCall.argument<String>("localPath").orEmpty()
            val fileName = methodCall.argument<String>("fileName").orEmpty()
            val sourceFile = File(localPath)
            if (!sourceFile.isFile) {
                throw IllegalStateException("Файл не найден.")
            }
            // The export goes into a Garsatix folder inside the shared Downloads directory. A
            // mkdirs failure matters only when the folder did not already exist.
            val downloadsDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Garsatix")
            if (!downloadsDir.exists() && !downloadsDir.mkdirs()) {
                throw IllegalStateException("Не удалось создать папку Downloads/Garsatix.")
            }
            val preferredName = fileName.ifBlank { sourceFile.name }
            // Steps: NFKC normalization, then each run of slashes or backslashes becomes one
            // underscore, then tabs and line breaks become spaces and whitespace runs collapse.
            // Leading and trailing dots and spaces are cut, and an empty result becomes
            // "artifact". For example, "../a/b.txt" becomes "_a_b.txt".
            val sanitizedName = Normalizer.normalize(preferredName.trim(), Normalizer.Form.NFKC)
                .replace(Pattern.compile("[/\\\\]+").toRegex(), "_")
                .replace(Pattern.compile("[\\r\\n\\t]+").toRegex(), " ")
                .replace(Pattern.compile("\\s+").toRegex(), " ")
                .trim('.', ' ')
                .ifBlank { "artifact" }
            // The extension runs from the last dot. For notes.tar.gz it is .gz, so a copy is named
            // notes.tar-2.gz. A name without a dot gets no extension.
            val dotIndex = sanitizedName.lastIndexOf('.')
            val baseName = if (dotIndex > 0) sanitizedName.substring(0, dotIndex) else sanitizedName
            val extension = if (dotIndex > 0) sanitizedName.substring(dotIndex) else ""
            var uniqueName = sanitizedName
            var targetFile = File(downloadsDir, uniqueName)
            var counter = 2
            // The counter starts at 2, so repeated exports of report.pdf become report-2.pdf, then
            // report-3.pdf, and never replace an existing file found by the check.
            while (targetFile.exists()) {
                uniqueName = "$baseName-$counter$extension"
                targetFile = File(downloadsDir, uniqueName)
                counter += 1
            }
            // Both streams are closed by use even when copying throws. The reported size is read
            // from the written file.
            sourceFile.inputStream().use { input ->
                targetFile.outputStream().use { output -> input.copyTo(output) }
            }
            NativeAdapterResult(
                ok = true,
                surface = NativeSurface.FileTree,
                message = "Файл сохранен в Downloads/Garsatix",
                values = mapOf(
                    "displayPath" to targetFile.absolutePath,
                    "fileName" to targetFile.name,
                    "sizeBytes" to targetFile.length().toString()
                )
            )
        }
        else -> throw IllegalStateException("Unknown native adapter method: ${methodCall.method}")
    }
    // Every branch result, including those returned by helpers, is flattened here into the reply
    // map.
    return result.toMap()
}

/**
 * Serves both runtime-install method names with the same code, so prepare and install behave
 * alike. A missing profile means "base". ok mirrors result.installed, and the runtime's message
 * and map are passed through unchanged.
 */
private fun runtimeResult(context: Context, methodCall: MethodCall): NativeAdapterResult {
    fun NativeAdapterResult(ok: Boolean, surface: NativeSurface, message: String, values: Map<String, Any?>) =
        app.runtime.NativeAdapterResult(ok, surface, message, values)
    val profile = methodCall.argument<String>("profile") ?: "base"
    val result = LocalRunner(context).installRuntime(profile)
    return NativeAdapterResult(
        ok = result.installed,
        surface = NativeSurface.LocalAlpineRunner,
        message = result.message,
        values = result.toMap()
    )
}
