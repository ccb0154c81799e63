/*
 * Bridges a Flutter method channel to Android features: folder and photo pickers, voice dictation,
 * notification and all-files permission requests, and file work on external storage and document
 * trees. onMethodCall handles the interactive calls itself. Each call that opens another screen
 * parks its MethodChannel.Result in a dedicated field and launches that screen with a fixed
 * request code. onActivityResult or onRequestPermissionsResult later takes that Result back out
 * and answers it. Any other method name goes to a coroutine job on the plugin's scope. The static
 * helpers below are plain functions over File, Uri and DocumentFile.
 */
package app.runtime;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One plugin instance serves both the engine and the activity lifecycle. The request codes 4501 to
 * 4506 tie each launched screen back to the pending slot that waits for it.
 */
public final class GarsatixNativeAdapter implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
        PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener, NativeAdapters {
   /**
    * Application context; non-null only between onAttachedToEngine and onDetachedFromEngine, and
    * checked before every use.
    */
   public Context context;
   public MethodChannel channel;
   public ActivityPluginBinding binding;
   /**
    * Set on attach to an activity and cleared on any detach; calls that must launch a screen are
    * refused while it is null.
    */
   public Activity activity;
   /**
    * Each pending slot holds at most one waiting Result. A non-null slot makes a second call of
    * the same kind fail with a busy error. Each slot is nulled before or as its Result is
    * answered, so no Result is replied to twice.
    */
   public MethodChannel.Result projectPickerResult;
   public MethodChannel.Result syncPickerResult;
   public MethodChannel.Result photoPickerResult;
   public MethodChannel.Result dictationResult;
   public MethodChannel.Result notificationPermissionResult;
   public MethodChannel.Result storagePermissionResult;
   /**
    * Coroutine scope for background jobs started by the channel and by activity results; it is
    * cancelled when the engine detaches.
    */
   public final CoroutineScope scope;

   public GarsatixNativeAdapter() {
      // A supervisor job keeps one failing job from cancelling its siblings. The main-immediate
      // dispatcher starts work on the main thread without an extra hop when already there.
      CompletableJob job = SupervisorKt.SupervisorJob(null);
      this.scope = CoroutineScopeKt.CoroutineScope(job.plus(Dispatchers.getMain().getImmediate()));
   }

   @Override
   public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
      this.context = binding.getApplicationContext();
      // Every call reaches this handler through this one channel name, and onMethodCall dispatches
      // on the method string.
      MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), "garsatix/native_adapters");
      channel.setMethodCallHandler(this);
      this.channel = channel;
   }

   @Override
   public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
      MethodChannel channel = this.channel;
      if (channel != null) {
         channel.setMethodCallHandler(null);
      }

      // After this point onMethodCall answers context-dependent calls with
      // native_adapter_unavailable.
      this.channel = null;
      this.context = null;
      CoroutineScope scope = this.scope;
      // The scope was built with a SupervisorJob, so this lookup finds it. Cancelling it also
      // cancels every job still running in the scope.
      Job job = scope.getCoroutineContext().get(Job.Key);
      if (job == null) {
         throw new IllegalStateException("Scope cannot be cancelled because it does not have a job: " + scope);
      }
      job.cancel(null);
   }

   @Override
   public final void onAttachedToActivity(ActivityPluginBinding binding) {
      // Registering for both activity results and permission results lets the request codes 4501
      // to 4506 be routed back to this plugin.
      this.binding = binding;
      this.activity = binding.getActivity();
      binding.addActivityResultListener(this);
      binding.addRequestPermissionsResultListener(this);
   }

   @Override
   public final void onDetachedFromActivityForConfigChanges() {
      // A configuration change is treated like a full detach: any picker or permission request
      // still open is failed rather than carried over to the new activity.
      this.clearPendingResults();
   }

   @Override
   public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
      // Reattaching simply repeats the attach steps, registering the listeners again on the new
      // binding.
      this.onAttachedToActivity(binding);
   }

   @Override
   public final void onDetachedFromActivity() {
      this.clearPendingResults();
   }

   /**
    * Unregisters the listeners, forgets the activity and answers every waiting Result with the
    * error activity_detached, so no Dart-side future is left hanging.
    */
   public final void clearPendingResults() {
      ActivityPluginBinding currentBinding = this.binding;
      if (currentBinding != null) {
         // Listeners are removed while the old binding is still known; the field is only nulled
         // afterwards.
         currentBinding.removeActivityResultListener(this);
      }

      currentBinding = this.binding;
      if (currentBinding != null) {
         currentBinding.removeRequestPermissionsResultListener(this);
      }

      this.binding = null;
      this.activity = null;
      // Each of the six slots is answered and then nulled in turn; empty slots are skipped.
      MethodChannel.Result pending = this.projectPickerResult;
      if (pending != null) {
         pending.error("activity_detached", "Android activity was detached.", null);
      }

      this.projectPickerResult = null;
      pending = this.syncPickerResult;
      if (pending != null) {
         pending.error("activity_detached", "Android activity was detached.", null);
      }

      this.syncPickerResult = null;
      pending = this.photoPickerResult;
      if (pending != null) {
         pending.error("activity_detached", "Android activity was detached.", null);
      }

      this.photoPickerResult = null;
      pending = this.dictationResult;
      if (pending != null) {
         pending.error("activity_detached", "Android activity was detached.", null);
      }

      this.dictationResult = null;
      pending = this.notificationPermissionResult;
      if (pending != null) {
         pending.error("activity_detached", "Android activity was detached.", null);
      }

      this.notificationPermissionResult = null;
      pending = this.storagePermissionResult;
      if (pending != null) {
         pending.error("activity_detached", "Android activity was detached.", null);
      }

      this.storagePermissionResult = null;
   }

   @Override
   public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
      String method = call.method;
      if (Intrinsics.areEqual(method, "pickProjectDirectory")) {
         // Both tree pickers share launchTreePicker and differ only in title, request code and the
         // callback it uses to fill and clear the pending slot.
         this.launchTreePicker(result, "Выберите папку проекта", 4501, new StateSetter(this, 1));
         return;
      }
      if (Intrinsics.areEqual(method, "pickSyncDirectory")) {
         this.launchTreePicker(result, "Выберите папку синхронизации", 4504, new StateSetter(this, 0));
         return;
      }
      boolean isPhotoPicker = Intrinsics.areEqual(method, "pickPhotoAttachments");
      // Refusal replies carry this empty map as their payload, keeping the accepted, surface,
      // message and payload shape of every success reply.
      Map emptyMap = MapsKt.emptyMap();
      if (isPhotoPicker) {
         Activity activity = this.activity;
         if (activity == null) {
            result.error("activity_unavailable", "Android activity is unavailable.", null);
            return;
         }

         // Only one photo picker may be open; the second caller gets picker_busy while the first
         // keeps waiting.
         if (this.photoPickerResult != null) {
            result.error("picker_busy", "Photo picker is already open.", null);
            return;
         }

         // The slot is filled before launch, so onActivityResult for 4503 can find it.
         this.photoPickerResult = result;
         // OPEN_DOCUMENT for any image type with multiple selection; the grant flags ask for read
         // access that can be persisted.
         Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
         intent.addCategory("android.intent.category.OPENABLE");
         intent.setType("image/*");
         intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

         try {
            activity.startActivityForResult(intent, 4503);
            return;
         } catch (ActivityNotFoundException e) {
            // A device without a document picker is answered with accepted false rather than a
            // channel error, and the slot is freed for a later try.
            this.photoPickerResult = null;
            result.success(MapsKt.mapOf(new Pair[]{new Pair("accepted", Boolean.FALSE), new Pair("surface", "photo_picker"), new Pair("message", "На телефоне нет системного выбора фотографий"), new Pair("payload", emptyMap)}));
            return;
         }
      }
      if (Intrinsics.areEqual(method, "startVoiceDictation")) {
         Activity activity = this.activity;
         if (activity == null) {
            result.error("activity_unavailable", "Android activity is unavailable.", null);
            return;
         }

         if (this.dictationResult != null) {
            result.error("dictation_busy", "Voice dictation is already open.", null);
            return;
         }

         this.dictationResult = result;
         // Free-form recognition in ru-RU with a prompt; the recognized text comes back in
         // onActivityResult under request code 4502.
         Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
         intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
         intent.putExtra("android.speech.extra.LANGUAGE", "ru-RU");
         intent.putExtra("android.speech.extra.PROMPT", "Скажите задачу агенту");

         try {
            activity.startActivityForResult(intent, 4502);
            return;
         } catch (ActivityNotFoundException e) {
            this.dictationResult = null;
            result.success(MapsKt.mapOf(new Pair[]{new Pair("accepted", Boolean.FALSE), new Pair("surface", "voice_dictation"), new Pair("message", "На телефоне нет системной диктовки"), new Pair("payload", emptyMap)}));
            return;
         }
      }
      if (Intrinsics.areEqual(method, "requestNotificationPermission")) {
         // Boxed index of the only entry in the permission array, used as the key of the skip set
         // below.
         Integer zero = 0;
         Context context = this.context;
         if (context == null) {
            result.error("native_adapter_unavailable", "Android context is unavailable.", null);
            return;
         }

         int sdkInt = Build.VERSION.SDK_INT;
         // Below API 33, or when the permission is already granted, the request is skipped and the
         // call is answered at the bottom of this branch with accepted true.
         if (sdkInt >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            Activity activity = this.activity;
            if (activity == null) {
               // The system dialog needs an activity, so without one the reply is a refusal rather
               // than an error.
               result.success(MapsKt.mapOf(new Pair[]{new Pair("accepted", Boolean.FALSE), new Pair("surface", "notification"), new Pair("message", "Разрешение на уведомления можно запросить только из открытого приложения"), new Pair("payload", emptyMap)}));
               return;
            }

            if (this.notificationPermissionResult != null) {
               result.error("permission_busy", "Notification permission request is already open.", null);
               return;
            }

            this.notificationPermissionResult = result;
            // Compat-style request: permissions not needed below API 33 are skipped.
            String[] permissions = new String[]{"android.permission.POST_NOTIFICATIONS"};
            // This branch only runs on API 33 or higher, so the skip test never adds an index:
            // skippedCount stays 0 and the full array is requested.
            HashSet<Integer> skipped = new HashSet<>();
            if (TextUtils.isEmpty(permissions[0])) {
               throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions)
                       + " must not contain null or empty values");
            }
            if (sdkInt < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(permissions[0], "android.permission.POST_NOTIFICATIONS")) {
               skipped.add(zero);
            }

            int skippedCount = skipped.size();
            String[] remaining = skippedCount > 0 ? new String[1 - skippedCount] : permissions;
            if (skippedCount > 0) {
               if (skippedCount == 1) {
                  return;
               }
               if (!skipped.contains(zero)) {
                  remaining[0] = permissions[0];
               }
            }

            // The answer arrives in onRequestPermissionsResult under request code 4505.
            activity.requestPermissions(permissions, 4505);
            return;
         }

         result.success(MapsKt.mapOf(new Pair[]{new Pair("accepted", Boolean.TRUE), new Pair("surface", "notification"), new Pair("message", "Уведомления разрешены"), new Pair("payload", emptyMap)}));
         return;
      }
      if (Intrinsics.areEqual(method, "requestExternalStorageAccess")) {
         Context context = this.context;
         if (context == null) {
            result.error("native_adapter_unavailable", "Android context is unavailable.", null);
            return;
         }

         // With access already in place, the reply is the current storage status and no screen is
         // opened.
         if (hasAllFilesAccess()) {
            result.success(storageStatus(context).toMap());
            return;
         }

         Activity activity = this.activity;
         if (activity == null) {
            result.success(MapsKt.mapOf(new Pair[]{new Pair("accepted", Boolean.FALSE), new Pair("surface", "file_tree"), new Pair("message", "Откройте приложение, чтобы выдать доступ к дереву файлов"), new Pair("payload", emptyMap)}));
            return;
         }

         if (this.storagePermissionResult != null) {
            result.error("permission_busy", "External storage permission request is already open.", null);
            return;
         }

         // The slot is filled before launching the settings screen; onActivityResult for 4506
         // answers it.
         this.storagePermissionResult = result;
         Uri packageUri = Uri.parse("package:" + context.getPackageName());
         // From API 30 the per-app all-files access screen is opened; earlier releases open the
         // app details screen, both addressed by a package: URI.
         Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                 ? new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", packageUri)
                 : new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri);

         try {
            activity.startActivityForResult(intent, 4506);
            return;
         } catch (ActivityNotFoundException e) {
            try {
               // Fallback to the generic all-files access list with no package URI, under the same
               // request code.
               activity.startActivityForResult(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"), 4506);
            } catch (ActivityNotFoundException fallbackError) {
               // Without either settings screen the pending slot is released and the current
               // status is the reply.
               this.storagePermissionResult = null;
               result.success(storageStatus(context).toMap());
            }
            return;
         }
      }

      // Every method name not matched above ends here, including unknown ones. A context is the
      // only precondition.
      Context context = this.context;
      if (context == null) {
         result.error("native_adapter_unavailable", "Android context is unavailable.", null);
         return;
      }
      // The job receives the Result and answers it itself; this method returns at once.
      BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
              (scope, continuation) -> NativeAdapterJobKt.runNativeAdapterJob(result, this, context, call, continuation));
   }

   @Override
   public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
      // The storage settings screen gives no meaningful result code, so access is read again from
      // Environment whatever resultCode is.
      if (requestCode == 4506) {
         MethodChannel.Result storagePermissionResult = this.storagePermissionResult;
         if (storagePermissionResult != null) {
            this.storagePermissionResult = null;
            Context context = this.context;
            if (context == null) {
               storagePermissionResult.error("native_adapter_unavailable", "Android context is unavailable.", null);
               return true;
            }
            storagePermissionResult.success(storageStatus(context).toMap());
            return true;
         }
      } else {
         // Request codes 4501 to 4504 share the scope and the empty payload used by their refusal
         // replies.
         CoroutineScope scope = this.scope;
         Map emptyMap = MapsKt.emptyMap();
         // The import needs RESULT_OK, the returned data and a live context;
         // every other outcome is reported as a cancelled pick.
         if (requestCode == 4503) {
            MethodChannel.Result photoPickerResult = this.photoPickerResult;
            if (photoPickerResult != null) {
               // The slot is freed before the import job starts, so a new photo pick can begin
               // while the job is still running.
               this.photoPickerResult = null;
               Context context = this.context;
               if (resultCode == Activity.RESULT_OK && context != null && data != null) {
                  // The import job receives the returned Intent and the Result it must answer;
                  // this method does not wait for it.
                  BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                          (launchScope, continuation) -> PhotoImportJobKt.runPhotoImportJob(this, context, data, photoPickerResult, continuation));
                  return true;
               }

               photoPickerResult.success(MapsKt.mapOf(new Pair[]{new Pair("accepted", Boolean.FALSE), new Pair("surface", "photo_picker"), new Pair("message", "Выбор фотографий отменен"), new Pair("payload", emptyMap)}));
               return true;
            }
         } else if (requestCode == 4502) {
            MethodChannel.Result dictationResult = this.dictationResult;
            if (dictationResult != null) {
               this.dictationResult = null;
               // Only the first recognition candidate is used, trimmed. A missing extra, an empty
               // list or no Intent at all leaves the text empty. For example, a first candidate of
               // " buy milk " becomes "buy milk".
               String value = null;
               if (data != null) {
                  ArrayList<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");
                  if (results != null) {
                     String first = CollectionsKt.firstOrNull(results);
                     if (first != null) {
                        value = StringsKt.trim(first).toString();
                     }
                  }
               }

               if (value == null) {
                  value = "";
               }

               // Text is accepted only with RESULT_OK and at least one non-blank character; an OK
               // result with empty text is reported as cancelled.
               if (resultCode == Activity.RESULT_OK && !StringsKt.isBlank(value)) {
                  Map payload = MapsKt.mapOf(new Pair("text", value));
                  dictationResult.success(MapsKt.mapOf(new Pair[]{new Pair("accepted", Boolean.TRUE), new Pair("surface", "voice_dictation"), new Pair("message", "Текст распознан"), new Pair("payload", payload)}));
                  return true;
               }

               dictationResult.success(MapsKt.mapOf(new Pair[]{new Pair("accepted", Boolean.FALSE), new Pair("surface", "voice_dictation"), new Pair("message", "Диктовка отменена"), new Pair("payload", emptyMap)}));
               return true;
            }
         } else if (requestCode == 4504) {
            MethodChannel.Result syncPickerResult = this.syncPickerResult;
            if (syncPickerResult != null) {
               this.syncPickerResult = null;
               Context context = this.context;
               Uri selectedUri = null;
               if (data != null) {
                  selectedUri = data.getData();
               }

               if (resultCode == Activity.RESULT_OK && context != null && selectedUri != null) {
                  try {
                     // Read and write access to the chosen tree is persisted across restarts. A
                     // failure here is caught and dropped, and the reply still reports success.
                     context.getContentResolver().takePersistableUriPermission(selectedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                  } catch (Throwable e) {
                     ResultKt.createFailure(e);
                  }

                  // The tree's display name is used for the folder label; when it has none, a
                  // default label is used.
                  String name = DocumentFile.fromTreeUri(context, selectedUri).getName();
                  String displayName = name == null ? "Папка" : name;
                  // displayPath is a readable path derived from the tree's document id, while
                  // sourceUri keeps the full content URI for later document access.
                  Map payload = MapsKt.mapOf(new Pair[]{new Pair("displayName", displayName), new Pair("displayPath", treeUriToDisplayPath(selectedUri)), new Pair("sourceUri", selectedUri.toString())});
                  // The sync picker reports the project_picker surface, the same surface as the
                  // project picker.
                  syncPickerResult.success(MapsKt.mapOf(new Pair[]{new Pair("accepted", Boolean.TRUE), new Pair("surface", "project_picker"), new Pair("message", "Папка синхронизации подключена"), new Pair("payload", payload)}));
                  return true;
               }

               syncPickerResult.success(MapsKt.mapOf(new Pair[]{new Pair("accepted", Boolean.FALSE), new Pair("surface", "project_picker"), new Pair("message", "Выбор папки синхронизации отменен"), new Pair("payload", emptyMap)}));
               return true;
            }
         } else {
            // Only 4501 reaches this point; any other unknown code is left to other listeners by
            // returning false.
            if (requestCode != 4501) {
               return false;
            }
            MethodChannel.Result projectPickerResult = this.projectPickerResult;
            if (projectPickerResult != null) {
               this.projectPickerResult = null;
               Context context = this.context;
               Uri selectedUri;
               if (data != null) {
                  selectedUri = data.getData();
               } else {
                  selectedUri = null;
               }

               if (resultCode == Activity.RESULT_OK && context != null && selectedUri != null) {
                  try {
                     context.getContentResolver().takePersistableUriPermission(selectedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                  } catch (Throwable e) {
                     ResultKt.createFailure(e);
                  }

                  // Unlike the sync picker, the project picker hands the chosen tree to an import
                  // job that answers the Result later.
                  BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                          (launchScope, continuation) -> ProjectImportJobKt.runProjectImportJob(this, context, selectedUri, projectPickerResult, continuation));
                  return true;
               }

               projectPickerResult.success(MapsKt.mapOf(new Pair[]{new Pair("accepted", Boolean.FALSE), new Pair("surface", "project_picker"), new Pair("message", "Выбор папки отменен"), new Pair("payload", emptyMap)}));
               return true;
            }
         }
      }

      // Codes 4501 to 4504 and 4506 are always claimed, even when no Result was waiting for them.
      return true;
   }

   /**
    * Answers the notification permission request (4505) with the user's choice; other request codes
    * are left to other listeners.
    */
   @Override
   public final boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (requestCode != 4505) {
         return false;
      }
      MethodChannel.Result pending = this.notificationPermissionResult;
      if (pending != null) {
         this.notificationPermissionResult = null;
         // Only the first grant entry is checked, because exactly one permission was requested; an
         // empty array counts as a denial.
         boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
         pending.success(MapsKt.mapOf(new Pair[]{new Pair("accepted", granted), new Pair("surface", "notification"), new Pair("message", granted ? "Уведомления разрешены" : "Уведомления не разрешены"), new Pair("payload", MapsKt.emptyMap())}));
      }
      // 4505 is consumed even when no Result was waiting, for example after the slot was cleared
      // by a detach.
      return true;
   }

   /**
    * Opens the system folder picker under the given request code. assignPending is invoked with
    * the Result before launch and with null if the launch fails. Errors are reported with
    * activity_unavailable or picker_busy.
    */
   public final void launchTreePicker(MethodChannel.Result result, String title, int requestCode, Function1<Object, Object> assignPending) {
      Activity activity = this.activity;
      if (activity == null) {
         result.error("activity_unavailable", "Android activity is unavailable.", null);
         return;
      }
      // The busy test covers both the project and the sync slots, so only one folder picker of
      // either kind can be open at a time.
      if (this.projectPickerResult == null && this.syncPickerResult == null) {
         // The pending slot is filled before launch so that a result arriving through onActivityResult() finds
         // it. It is cleared again if the launch fails.
         assignPending.invoke(result);
         int sdkInt = Build.VERSION.SDK_INT;
         Intent intent;
         // From API 29 the primary storage volume builds the tree intent, which carries an initial
         // location. If any step yields null, a plain OPEN_DOCUMENT_TREE intent is used instead.
         if (sdkInt >= Build.VERSION_CODES.Q) {
            StorageManager storageManager = activity.getSystemService(StorageManager.class);
            StorageVolume primaryVolume;
            if (storageManager == null || (primaryVolume = storageManager.getPrimaryStorageVolume()) == null
                    || (intent = primaryVolume.createOpenDocumentTreeIntent()) == null) {
               intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
            }
         } else {
            intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
         }

         // Point the picker at the Documents folder of the primary volume.
         Uri initialUri;
         if (sdkInt >= Build.VERSION_CODES.Q) {
            // The volume's initial URI names a root. Swapping /root/ for /document/ and appending
            // an encoded ":Documents" turns it into the Documents folder of that volume. For
            // example, .../root/primary becomes .../document/primary%3ADocuments.
            Uri currentUri = intent.getParcelableExtra("android.provider.extra.INITIAL_URI");
            if (currentUri != null) {
               String uriText = currentUri.toString();
               if (StringsKt.contains(uriText, "/root/", false)) {
                  initialUri = Uri.parse(StringsKt.replace(uriText, "/root/", "/document/", false).concat("%3ADocuments"));
               } else {
                  initialUri = null;
               }
            } else {
               initialUri = null;
            }
         } else {
            initialUri = null;
         }

         // initialUri can only be non-null on API 29 or higher, so the API 26 check always passes
         // here.
         if (initialUri != null && sdkInt >= Build.VERSION_CODES.O) {
            intent.putExtra("android.provider.extra.INITIAL_URI", initialUri);
         }

         // Read, write, persistable and prefix grants are requested so that
         // takePersistableUriPermission(uri, flags) in onActivityResult() can keep read and write access to the whole
         // chosen tree across restarts.
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
         intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
         intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
         // Asks the picker to show internal storage and sets the window title.
         intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
         intent.putExtra("android.intent.extra.TITLE", title);

         try {
            activity.startActivityForResult(intent, requestCode);
            return;
         } catch (ActivityNotFoundException e) {
            // Clears the slot filled above through the same callback, then answers with accepted
            // false so the caller can handle a device without a folder picker.
            assignPending.invoke(null);
            result.success(MapsKt.mapOf(new Pair[]{new Pair("accepted", Boolean.FALSE), new Pair("surface", "project_picker"), new Pair("message", "На телефоне нет системного выбора папки"), new Pair("payload", MapsKt.emptyMap())}));
            return;
         }
      }
      // Reached only when a folder picker is already waiting; the new caller gets the error and
      // the waiting one is untouched.
      result.error("picker_busy", "Directory picker is already open.", null);
   }

   /**
    * Builds the storage reply used by the permission flow and its settings return. accepted
    * mirrors hasAllFilesAccess(), and the payload describes where projects can be placed.
    */
   public static NativeAdapterResult storageStatus(Context context) {
      File externalRoot = Environment.getExternalStorageDirectory();
      File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
      boolean hasAccess = hasAllFilesAccess();
      String message = hasAccess
              ? "Доступ к дереву файлов включен"
              : "Для выбора любой папки включите доступ ко всем файлам";
      // All values are strings; allFilesAccess is "true" or "false", and suggestedProjectRoot is
      // the GarsatixProjects folder inside the public Documents directory.
      Map payload = MapsKt.mapOf(new Pair[]{
              new Pair("allFilesAccess", String.valueOf(hasAccess)),
              new Pair("externalRoot", externalRoot.getAbsolutePath()),
              new Pair("documentsPath", documentsDir.getAbsolutePath()),
              new Pair("suggestedProjectRoot", new File(documentsDir, "GarsatixProjects").getAbsolutePath()),
              new Pair("packageName", context.getPackageName())});
      return new NativeAdapterResult(hasAccess, NativeSurface.FileTree, message, payload);
   }

   public static boolean hasAllFilesAccess() {
      // Below API 30 this reports access without checking any permission; from API 30 it asks
      // Environment whether the app is an external storage manager.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
   }

   /**
    * Lists the visible subfolders of a path under the external storage root for a folder browser.
    * Without all-files access it returns accepted false with an empty payload.
    */
   public static NativeAdapterResult listDirectories(String requestedPath) throws IOException, JSONException {
      boolean hasAccess = hasAllFilesAccess();
      NativeSurface surface = NativeSurface.FileTree;
      if (!hasAccess) {
         return new NativeAdapterResult(false, surface, "Нет доступа к дереву файлов", MapsKt.emptyMap());
      }

      // The root is made canonical so that prefix checks against canonical child paths compare
      // like with like.
      File root = Environment.getExternalStorageDirectory().getCanonicalFile();
      if (StringsKt.isBlank(requestedPath)) {
         requestedPath = root.getAbsolutePath();
      }

      // May create the requested folder if it is missing, and throws if the path leaves the root
      // or is not a directory.
      File directory = resolveInsideRoot(root, requestedPath);
      JSONArray directories = new JSONArray();
      // listFiles returns null on an I/O error or when listing is refused; the reply then has an
      // empty list rather than failing.
      File[] files = directory.listFiles();
      if (files != null) {
         ArrayList<File> visible = new ArrayList<>();
         for (File child : files) {
            if (child.isDirectory()) {
               String name = child.getName();
               // Plain files and dot-named folders are left out.
               if (!StringsKt.startsWith(name, ".", false)) {
                  visible.add(child);
               }
            }
         }

         // Each entry is a JSON object, and the whole array is sent as one string under
         // directoriesJson, since the payload map holds only strings.
         for (File child : (List<File>) CollectionsKt.sortedWith(visible, new FileNameComparator(1))) {
            directories.put(new JSONObject().put("name", child.getName()).put("path", child.getAbsolutePath())
                    .put("canRead", child.canRead()).put("canWrite", child.canWrite()));
         }
      }

      // A parent is offered only if it stays under the root and differs from the folder itself.
      // For example, with root /storage/emulated/0, listing the root gives parent
      // /storage/emulated, which fails the prefix test, so parentPath is empty and the browser
      // cannot climb above the root.
      File parentFile = directory.getParentFile();
      File parent = null;
      if (parentFile != null) {
         File canonicalParent = parentFile.getCanonicalFile();
         if (canonicalParent != null) {
            String parentAbsolutePath = canonicalParent.getAbsolutePath();
            String rootAbsolutePath = root.getAbsolutePath();
            if (StringsKt.startsWith(parentAbsolutePath, rootAbsolutePath, false)
                    && !Intrinsics.areEqual(canonicalParent.getAbsolutePath(), directory.getAbsolutePath())) {
               parent = canonicalParent;
            }
         }
      }

      String currentPath = directory.getAbsolutePath();
      String parentPath;
      if (parent == null || (parentPath = parent.getAbsolutePath()) == null) {
         parentPath = "";
      }

      return new NativeAdapterResult(true, surface, "Папки прочитаны", MapsKt.mapOf(new Pair[]{new Pair("currentPath", currentPath), new Pair("parentPath", parentPath), new Pair("externalRoot", root.getAbsolutePath()), new Pair("directoriesJson", directories.toString())}));
   }

   /**
    * Turns a requested path into an existing folder inside root. A blank request means the root
    * itself, and a missing folder is created with its parents.
    */
   public static File resolveInsideRoot(File root, String requestedPath) throws IOException {
      String path = StringsKt.isBlank(requestedPath) ? root.getAbsolutePath() : requestedPath;
      // Canonical resolution removes ".." segments and follows symbolic links before the prefix
      // check. For example, with root /storage/emulated/0, the path
      // /storage/emulated/0/Documents/../.. resolves to /storage/emulated and is rejected.
      File resolved = new File(path).getCanonicalFile();
      String resolvedPath = resolved.getAbsolutePath();
      String rootPath = root.getAbsolutePath();
      if (!StringsKt.startsWith(resolvedPath, rootPath, false)) {
         throw new IllegalStateException("Можно выбирать только папки во внутреннем хранилище телефона.");
      }
      // Creation happens before the directory test, so a missing path becomes a new folder, while
      // an existing regular file fails the next check.
      if (!resolved.exists() && !resolved.mkdirs()) {
         throw new IllegalStateException("Папка не существует и не может быть создана.");
      }
      if (!resolved.isDirectory()) {
         throw new IllegalStateException("Выбранный путь не является папкой.");
      }
      return resolved;
   }

   /**
    * Creates a named folder under a parent inside the storage root and returns its path and name.
    * A folder that already exists is returned as created without error.
    */
   public static NativeAdapterResult createProjectFolder(String parentPath, String rawName) throws IOException {
      boolean hasAccess = hasAllFilesAccess();
      NativeSurface surface = NativeSurface.FileTree;
      if (!hasAccess) {
         return new NativeAdapterResult(false, surface, "Нет доступа к дереву файлов", MapsKt.emptyMap());
      }

      File root = Environment.getExternalStorageDirectory().getCanonicalFile();
      File parent = resolveInsideRoot(root, parentPath);
      // Throws IllegalStateException for a name that sanitizes to nothing, before anything is
      // touched on disk.
      String folderName = sanitizeFolderName(rawName);
      File folder = new File(parent, folderName);
      if (!folder.exists() && !folder.mkdirs()) {
         String message = "Не удалось создать папку " + folderName + ".";
         throw new IllegalStateException(message);
      }

      Map payload = MapsKt.mapOf(new Pair[]{new Pair("path", folder.getAbsolutePath()), new Pair("name", folder.getName())});
      return new NativeAdapterResult(true, surface, "Папка создана", payload);
   }

   /**
    * Cleans a user-typed folder name. Slashes and backslashes become spaces, whitespace runs
    * collapse to one space, and dots and spaces are stripped from both ends. For example, "
    * ../My//Project.. " becomes "My Project".
    */
   public static String sanitizeFolderName(String rawName) {
      String trimmed = StringsKt.trim(rawName).toString();
      Pattern separators = Pattern.compile("[/\\\\]+");
      String withoutSeparators = separators.matcher(trimmed).replaceAll(" ");
      Pattern whitespace = Pattern.compile("\\s+");
      String collapsed = whitespace.matcher(withoutSeparators).replaceAll(" ");
      // Stripping leading dots also stops the name from creating a hidden folder or stepping up
      // with "..".
      String name = StringsKt.trim(collapsed, '.', ' ');
      if (StringsKt.isBlank(name)) {
         throw new IllegalStateException("Введите название папки.");
      }
      return name;
   }

   /**
    * Turns a tree URI into a readable path. A document id such as primary:Documents/Work becomes
    * the external storage path followed by /Documents/Work, and an id that cannot be read yields
    * the URI string itself.
    */
   public static String treeUriToDisplayPath(Uri treeUri) {
      Object documentId;
      try {
         documentId = DocumentsContract.getTreeDocumentId(treeUri);
      } catch (Throwable e) {
         documentId = ResultKt.createFailure(e);
      }

      // getTreeDocumentId throws for URIs that are not tree URIs; the failure is turned into a
      // blank id.
      String treeDocumentId = (String) (documentId instanceof kotlin.Result.Failure ? null : documentId);
      if (treeDocumentId == null) {
         treeDocumentId = "";
      }

      if (StringsKt.isBlank(treeDocumentId)) {
         return treeUri.toString();
      }

      // Splits on the first colon only, so colons inside the relative part are kept.
      List parts = StringsKt.split(treeDocumentId, new String[]{":"}, false, 2);
      String volume = (String) CollectionsKt.getOrNull(parts, 0);
      if (volume == null) {
         volume = "";
      }

      String relative = (String) CollectionsKt.getOrNull(parts, 1);
      String relativePath = StringsKt.trim(relative != null ? relative : "", '/');
      // The primary and home volumes map to local paths; any other volume id is kept verbatim as
      // the first segment.
      if (volume.equalsIgnoreCase("primary")) {
         volume = Environment.getExternalStorageDirectory().getAbsolutePath();
      } else if (volume.equalsIgnoreCase("home")) {
         volume = new File(Environment.getExternalStorageDirectory(), "Documents").getAbsolutePath();
      }

      // Blank segments are dropped before joining. For example, the id primary: gives just the
      // storage root with no trailing slash.
      Iterable segments = CollectionsKt.listOf(new String[]{volume, relativePath});
      ArrayList<Object> nonBlank = new ArrayList<>();
      for (Object segment : segments) {
         if (!StringsKt.isBlank((String) segment)) {
            nonBlank.add(segment);
         }
      }
      return TextUtils.join("/", nonBlank);
   }

   /**
    * Makes an ASCII-only file name. For example, "Café Notes!" becomes "Cafe_Notes", and a name
    * with no ASCII letters or digits at all, such as a Cyrillic one, falls back to "project".
    */
   public static String sanitizeFileName(String value) {
      // NFD splits accented letters into a base letter plus a combining mark, so the base letter
      // survives the ASCII filter while the mark is replaced.
      String normalized = Normalizer.normalize(value, Normalizer.Form.NFD);
      Pattern unsafe = Pattern.compile("[^A-Za-z0-9._-]+");
      String replaced = unsafe.matcher(normalized).replaceAll("_");
      Pattern underscores = Pattern.compile("_+");
      String collapsed = underscores.matcher(replaced).replaceAll("_");
      String name = StringsKt.trim(collapsed, '_', '.');
      // Underscores and dots are trimmed from both ends before the blank test, so "._." also falls
      // back to "project".
      return StringsKt.isBlank(name) ? "project" : name;
   }

   /**
    * Mirrors a local folder into a document tree. Target entries whose names are missing locally
    * are deleted, folders are handled recursively, and every local file is written over its target
    * document. Returns the number of files written in the whole subtree; folders are not counted.
    */
   public static int syncFilesToTree(DocumentFile targetDir, Context context, File sourceDir) throws IOException {
      File[] files = sourceDir.listFiles();
      int copied = 0;
      Map filesByName;
      if (files != null) {
         // Names map to local files in listFiles order. A null listing leaves the map empty, so
         // the deletion pass below removes every named entry in the target.
         int expected = MapsKt.mapCapacity(files.length);
         int capacity = expected < 16 ? 16 : expected;
         filesByName = new LinkedHashMap<>(capacity);
         for (File file : files) {
            filesByName.put(file.getName(), file);
         }
      } else {
         filesByName = null;
      }

      if (filesByName == null) {
         filesByName = MapsKt.emptyMap();
      }

      // Remove documents that no longer exist locally.
      for (DocumentFile child : targetDir.listFiles()) {
         String childName = child.getName();
         if (childName != null && !filesByName.containsKey(childName)) {
            try {
               child.delete();
            } catch (Exception ignored) {
            }
         }
      }

      // Each local name is processed once, since the map has unique keys.
      for (File file : (Collection<File>) filesByName.values()) {
         if (file.isDirectory()) {
            String name = file.getName();
            // findOrCreateDirectory replaces a same-named target file with a folder before the
            // recursion fills it.
            copied = syncFilesToTree(findOrCreateDirectory(targetDir, name), context, file) + copied;
            continue;
         }
         if (file.isFile()) {
            String name = file.getName();
            // An existing entry is reused only if it is a file with a known MIME type. A folder or
            // typeless entry of the same name is deleted and a fresh document is created in its
            // place.
            DocumentFile document = targetDir.findFile(name);
            if (document != null) {
               String mimeType = document.getType();
               if ("vnd.android.document/directory".equals(mimeType) || TextUtils.isEmpty(mimeType)) {
                  document = null;
               }
            }

            if (document == null) {
               DocumentFile existing = targetDir.findFile(name);
               if (existing != null) {
                  try {
                     existing.delete();
                  } catch (Exception ignored) {
                  }
               }

               Uri parentUri = targetDir.getUri();
               Uri createdUri = null;
               try {
                  // Provider errors from createDocument are swallowed here and surface below as a
                  // null document and an IllegalStateException.
                  createdUri = DocumentsContract.createDocument(context.getContentResolver(), parentUri,
                          "application/octet-stream", name);
               } catch (Exception ignored) {
               }

               if (createdUri != null) {
                  document = DocumentFile.fromSingleUri(context, createdUri);
               } else {
                  document = null;
               }

               if (document == null) {
                  throw new IllegalStateException("Не удалось создать файл " + name + ".");
               }
            }

            // Mode "wt" truncates the document, so a shorter local file leaves no stale bytes at
            // the end.
            OutputStream output = context.getContentResolver().openOutputStream(document.getUri(), "wt");
            if (output == null) {
               throw new IllegalStateException("Не удалось записать файл " + file.getName() + ".");
            }

            // Both streams are closed on success and on failure, and any copy error propagates to
            // the caller, ending the sync at this file.
            try {
               FileInputStream input = new FileInputStream(file);
               try {
                  ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
               } catch (Throwable e) {
                  CloseableKt.closeFinally(input, e);
                  throw e;
               }
               input.close();
            } catch (Throwable e) {
               CloseableKt.closeFinally(output, e);
               throw e;
            }
            output.close();
            // Counted only after the copy and close both succeed.
            copied++;
         }
      }

      return copied;
   }

   /**
    * Returns the folder of this name under parent, creating it if needed. An existing non-folder
    * entry of that name is deleted first, and a failed creation throws.
    */
   public static DocumentFile findOrCreateDirectory(DocumentFile parent, String name) {
      DocumentFile existing = parent.findFile(name);
      if (existing != null) {
         if (!existing.isDirectory()) {
            existing = null;
         }
         if (existing != null) {
            return existing;
         }
      }

      // The second lookup finds the same entry that failed the folder test above; deletion errors
      // are ignored and left for createDirectory to report through its null result.
      DocumentFile conflicting = parent.findFile(name);
      if (conflicting != null) {
         try {
            conflicting.delete();
         } catch (Exception ignored) {
         }
      }

      DocumentFile created = parent.createDirectory(name);

      if (created == null) {
         throw new IllegalStateException("Не удалось создать папку " + name + ".");
      }
      return created;
   }

   /**
    * Copies a document tree into a local folder, creating subfolders as needed and overwriting
    * same-named local files. Returns the number of files counted in the whole subtree.
    */
   public static int copyTreeToFiles(DocumentFile sourceDir, Context context, File targetDir) {
      try {
         DocumentFile[] children = sourceDir.listFiles();
         int copied = 0;
         for (DocumentFile child : children) {
            String name = child.getName();
            if (name != null) {
               // Keep only the last path segment of the document name.
               String safeName = StringsKt.substringAfterLast(name, File.separatorChar, name);
               // Names that are blank after the cut are skipped along with their whole subtree.
               if (StringsKt.isBlank(safeName)) {
                  safeName = null;
               }
               if (safeName != null) {
                  File target = new File(targetDir, safeName);
                  // Folders recurse into a matching local folder; mkdirs failing is not checked
                  // here, so any error appears when a file inside is opened.
                  if (child.isDirectory()) {
                     target.mkdirs();
                     copied += copyTreeToFiles(child, context, target);
                  } else {
                     String mimeType = child.getType();
                     // Entries with no MIME type are neither folders nor copied, so they are
                     // skipped silently.
                     if (!"vnd.android.document/directory".equals(mimeType) && !TextUtils.isEmpty(mimeType)) {
                        File parentFile = target.getParentFile();
                        if (parentFile != null) {
                           parentFile.mkdirs();
                        }

                        // openInputStream may return null from a provider; in that case no local
                        // file is written.
                        InputStream input = context.getContentResolver().openInputStream(child.getUri());
                        if (input != null) {
                           try {
                              FileOutputStream output = new FileOutputStream(target);
                              try {
                                 ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                              } catch (Throwable e) {
                                 CloseableKt.closeFinally(output, e);
                                 throw e;
                              }
                              output.close();
                           } catch (Throwable e) {
                              CloseableKt.closeFinally(input, e);
                              throw e;
                           }
                           input.close();
                        }
                        copied++;
                     }
                  }
               }
            }
         }
         return copied;
      } catch (IOException e) {
         // IOException from opening or copying is rethrown unchanged but undeclared, so callers
         // see the original exception type.
         throw sneakyThrow(e);
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked generic cast compiles away, so the original throwable is thrown as is. The
      // RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler sees
      // the path end.
      throw (T) thrown;
   }
}
