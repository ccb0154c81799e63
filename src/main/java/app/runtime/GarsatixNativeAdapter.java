package app.runtime;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GarsatixNativeAdapter implements o0.b_2, s0.k_2, p0.a_2, s0.m_2 {
   public Context context;
   public Y.m_2 channel;
   public p0.b_2 binding;
   public Activity activity;
   public r0.k_2 projectPickerResult;
   public r0.k_2 syncPickerResult;
   public r0.k_2 photoPickerResult;
   public r0.k_2 dictationResult;
   public r0.k_2 notificationPermissionResult;
   public r0.k_2 storagePermissionResult;
   public final V0.e_2 scope;

   public GarsatixNativeAdapter() {
      Q0.f0_2 job = new Q0.f0_2();
      X0.e_2 dispatcher = Q0.A_2.a;
      this.scope = Q0.u_2.a(a.a_2.z(job, V0.o_2.a.f));
   }

   @Override
   public final void onAttachedToEngine(o0.a_2 binding) {
      this.context = binding.a;
      // The channel name must match the one used on the Dart side, or calls will never arrive.
      Y.m_2 channel = new Y.m_2(binding.c, "garsatix/native_adapters");
      channel.d(this);
      this.channel = channel;
   }

   @Override
   public final void onDetachedFromEngine(o0.a_2 binding) {
      Y.m_2 channel = this.channel;
      if (channel != null) {
         channel.d(null);
      }

      this.channel = null;
      this.context = null;
      V0.e_2 scope = this.scope;
      Q0.P_2 job = (Q0.P_2) scope.b.g(Q0.q_2.c);
      if (job == null) {
         throw new IllegalStateException(("Scope cannot be cancelled because it does not have a job: " + scope).toString());
      }
      job.a(null);
   }

   @Override
   public final void onAttachedToActivity(p0.b_2 binding) {
      // Registering for both activity results and permission results lets the request codes 4501
      // to 4506 be routed back to a().
      this.binding = binding;
      i0.d_2 bindingImpl = (i0.d_2) binding;
      this.activity = bindingImpl.a;
      bindingImpl.c.add(this);
      bindingImpl.b.add(this);
   }

   @Override
   public final void onDetachedFromActivityForConfigChanges() {
      this.clearPendingResults();
   }

   @Override
   public final void onReattachedToActivityForConfigChanges(p0.b_2 binding) {
      this.onAttachedToActivity(binding);
   }

   @Override
   public final void onDetachedFromActivity() {
      this.clearPendingResults();
   }

   /**
    * Every pending result is answered with "activity_detached" and then cleared, so no caller
    * waits forever. This also runs on configuration changes, so a picker or permission screen that
    * is open across a rotation is reported as detached.
    */
   public final void clearPendingResults() {
      p0.b_2 currentBinding = this.binding;
      if (currentBinding != null) {
         ((i0.d_2) currentBinding).c.remove(this);
      }

      currentBinding = this.binding;
      if (currentBinding != null) {
         ((i0.d_2) currentBinding).b.remove(this);
      }

      this.binding = null;
      this.activity = null;
      r0.k_2 pending = this.projectPickerResult;
      if (pending != null) {
         pending.a("activity_detached", "Android activity was detached.", null);
      }

      this.projectPickerResult = null;
      pending = this.syncPickerResult;
      if (pending != null) {
         pending.a("activity_detached", "Android activity was detached.", null);
      }

      this.syncPickerResult = null;
      pending = this.photoPickerResult;
      if (pending != null) {
         pending.a("activity_detached", "Android activity was detached.", null);
      }

      this.photoPickerResult = null;
      pending = this.dictationResult;
      if (pending != null) {
         pending.a("activity_detached", "Android activity was detached.", null);
      }

      this.dictationResult = null;
      pending = this.notificationPermissionResult;
      if (pending != null) {
         pending.a("activity_detached", "Android activity was detached.", null);
      }

      this.notificationPermissionResult = null;
      pending = this.storagePermissionResult;
      if (pending != null) {
         pending.a("activity_detached", "Android activity was detached.", null);
      }

      this.storagePermissionResult = null;
   }

   /**
    * Methods that need an activity and a pending result are handled inline. Every other method
    * name is passed to NativeAdapterJob on the scope and needs only a context.
    */
   @Override
   public final void c(Y.e_2 call, r0.k_2 result) {
      String method = (String) call.d;
      if (L0.g_2.a(method, "pickProjectDirectory")) {
         this.launchTreePicker(result, "Выберите папку проекта", 4501, new StateSetter(this, 1));
         return;
      }
      if (L0.g_2.a(method, "pickSyncDirectory")) {
         this.launchTreePicker(result, "Выберите папку синхронизации", 4504, new StateSetter(this, 0));
         return;
      }
      boolean isPhotoPicker = L0.g_2.a(method, "pickPhotoAttachments");
      A0.s_2 emptyMap = A0.s_2.b;
      if (isPhotoPicker) {
         Activity activity = this.activity;
         if (activity == null) {
            result.a("activity_unavailable", "Android activity is unavailable.", null);
            return;
         }

         // Only one photo pick may be pending. A second call fails immediately instead of
         // replacing the stored result.
         if (this.photoPickerResult != null) {
            result.a("picker_busy", "Photo picker is already open.", null);
            return;
         }

         this.photoPickerResult = result;
         Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
         intent.addCategory("android.intent.category.OPENABLE");
         intent.setType("image/*");
         intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
         // Read and persistable URI grants let the import job open the picked images after the
         // picker has returned.
         intent.addFlags(1);
         intent.addFlags(64);

         try {
            activity.startActivityForResult(intent, 4503);
            return;
         } catch (ActivityNotFoundException e) {
            // When no app can handle the intent, the pending slot is released and a regular
            // "accepted: false" map is returned rather than an error.
            this.photoPickerResult = null;
            result.d(A0.v_2.I(new z0.b_2[]{new z0.b_2("accepted", Boolean.FALSE), new z0.b_2("surface", "photo_picker"), new z0.b_2("message", "На телефоне нет системного выбора фотографий"), new z0.b_2("payload", emptyMap)}));
            return;
         }
      }
      if (L0.g_2.a(method, "startVoiceDictation")) {
         Activity activity = this.activity;
         if (activity == null) {
            result.a("activity_unavailable", "Android activity is unavailable.", null);
            return;
         }

         if (this.dictationResult != null) {
            result.a("dictation_busy", "Voice dictation is already open.", null);
            return;
         }

         this.dictationResult = result;
         Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
         intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
         intent.putExtra("android.speech.extra.LANGUAGE", "ru-RU");
         intent.putExtra("android.speech.extra.PROMPT", "Скажите задачу агенту");

         try {
            activity.startActivityForResult(intent, 4502);
            return;
         } catch (ActivityNotFoundException e) {
            this.dictationResult = null;
            result.d(A0.v_2.I(new z0.b_2[]{new z0.b_2("accepted", Boolean.FALSE), new z0.b_2("surface", "voice_dictation"), new z0.b_2("message", "На телефоне нет системной диктовки"), new z0.b_2("payload", emptyMap)}));
            return;
         }
      }
      if (L0.g_2.a(method, "requestNotificationPermission")) {
         Integer zero = 0;
         Context context = this.context;
         if (context == null) {
            result.a("native_adapter_unavailable", "Android context is unavailable.", null);
            return;
         }

         int sdkInt = Build.VERSION.SDK_INT;
         // Below API 33, or when the check passes, the reply below is "accepted" without showing
         // any dialog.
         if (sdkInt >= 33 && Y.f_2.j(context) != 0) {
            Activity activity = this.activity;
            if (activity == null) {
               // Without an open activity the system dialog cannot be shown, so this replies with
               // a refusal map rather than an error.
               result.d(A0.v_2.I(new z0.b_2[]{new z0.b_2("accepted", Boolean.FALSE), new z0.b_2("surface", "notification"), new z0.b_2("message", "Разрешение на уведомления можно запросить только из открытого приложения"), new z0.b_2("payload", emptyMap)}));
               return;
            }

            if (this.notificationPermissionResult != null) {
               result.a("permission_busy", "Notification permission request is already open.", null);
               return;
            }

            this.notificationPermissionResult = result;
            // Compat-style request: permissions not needed below API 33 are skipped.
            String[] permissions = new String[]{"android.permission.POST_NOTIFICATIONS"};
            HashSet<Integer> skipped = new HashSet<>();
            if (TextUtils.isEmpty(permissions[0])) {
               throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions)
                       + " must not contain null or empty values");
            }
            if (sdkInt < 33 && TextUtils.equals(permissions[0], "android.permission.POST_NOTIFICATIONS")) {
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

            activity.requestPermissions(permissions, 4505);
            return;
         }

         result.d(A0.v_2.I(new z0.b_2[]{new z0.b_2("accepted", Boolean.TRUE), new z0.b_2("surface", "notification"), new z0.b_2("message", "Уведомления разрешены"), new z0.b_2("payload", emptyMap)}));
         return;
      }
      if (L0.g_2.a(method, "requestExternalStorageAccess")) {
         Context context = this.context;
         if (context == null) {
            result.a("native_adapter_unavailable", "Android context is unavailable.", null);
            return;
         }

         // If access is already present, the status is returned directly without opening settings.
         if (hasAllFilesAccess()) {
            result.d(storageStatus(context).toMap());
            return;
         }

         Activity activity = this.activity;
         if (activity == null) {
            result.d(A0.v_2.I(new z0.b_2[]{new z0.b_2("accepted", Boolean.FALSE), new z0.b_2("surface", "file_tree"), new z0.b_2("message", "Откройте приложение, чтобы выдать доступ к дереву файлов"), new z0.b_2("payload", emptyMap)}));
            return;
         }

         if (this.storagePermissionResult != null) {
            result.a("permission_busy", "External storage permission request is already open.", null);
            return;
         }

         this.storagePermissionResult = result;
         Uri packageUri = Uri.parse("package:" + context.getPackageName());
         // API 30 and later have a per-app all-files access screen. Older versions open the app
         // details screen, where storage permission is managed.
         Intent intent = Build.VERSION.SDK_INT >= 30
                 ? new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", packageUri)
                 : new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri);

         try {
            activity.startActivityForResult(intent, 4506);
            return;
         } catch (ActivityNotFoundException e) {
            activity.startActivityForResult(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"), 4506);
            return;
         }
      }

      Context context = this.context;
      if (context == null) {
         result.a("native_adapter_unavailable", "Android context is unavailable.", null);
         return;
      }
      NativeAdapterJob job = new NativeAdapterJob(result, this, context, call, null);
      Q0.u_2.h(this.scope, job);
   }

   /**
    * Each branch clears its pending field before replying. The result is therefore answered
    * exactly once, and a new request of the same kind is accepted afterwards. A known request code
    * with no pending result is still reported as handled.
    */
   @Override
   public final boolean a(int requestCode, int resultCode, Intent data) {
      // Whatever the user did in settings, the reply is the freshly read storage status, since
      // access can only be checked after returning.
      if (requestCode == 4506) {
         r0.k_2 storagePermissionResult = this.storagePermissionResult;
         if (storagePermissionResult != null) {
            this.storagePermissionResult = null;
            Context context = this.context;
            if (context == null) {
               storagePermissionResult.a("native_adapter_unavailable", "Android context is unavailable.", null);
               return true;
            }
            storagePermissionResult.d(storageStatus(context).toMap());
            return true;
         }
      } else {
         V0.e_2 scope = this.scope;
         A0.s_2 emptyMap = A0.s_2.b;
         // resultCode -1 is RESULT_OK. The import needs the returned data and a live context;
         // every other outcome is reported as a cancelled pick.
         if (requestCode == 4503) {
            r0.k_2 photoPickerResult = this.photoPickerResult;
            if (photoPickerResult != null) {
               this.photoPickerResult = null;
               Context context = this.context;
               if (resultCode == -1 && context != null && data != null) {
                  Q0.u_2.h(scope, new PhotoImportJob(this, context, data, photoPickerResult, null));
                  return true;
               }

               photoPickerResult.d(A0.v_2.I(new z0.b_2[]{new z0.b_2("accepted", Boolean.FALSE), new z0.b_2("surface", "photo_picker"), new z0.b_2("message", "Выбор фотографий отменен"), new z0.b_2("payload", emptyMap)}));
               return true;
            }
         } else if (requestCode == 4502) {
            r0.k_2 dictationResult = this.dictationResult;
            if (dictationResult != null) {
               this.dictationResult = null;
               // Only the first recognition result is used. A missing result becomes "", so the
               // acceptance check below always gets a non-null value.
               String value = null;
               if (data != null) {
                  ArrayList<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");
                  if (results != null) {
                     String first = (String) A0.j_2.G(results);
                     if (first != null) {
                        value = P0.e_2.j0(first).toString();
                     }
                  }
               }

               if (value == null) {
                  value = "";
               }

               if (resultCode == -1 && !P0.e_2.T(value)) {
                  Map payload = A0.v_2.H(new z0.b_2("text", value));
                  dictationResult.d(A0.v_2.I(new z0.b_2[]{new z0.b_2("accepted", Boolean.TRUE), new z0.b_2("surface", "voice_dictation"), new z0.b_2("message", "Текст распознан"), new z0.b_2("payload", payload)}));
                  return true;
               }

               dictationResult.d(A0.v_2.I(new z0.b_2[]{new z0.b_2("accepted", Boolean.FALSE), new z0.b_2("surface", "voice_dictation"), new z0.b_2("message", "Диктовка отменена"), new z0.b_2("payload", emptyMap)}));
               return true;
            }
         } else if (requestCode == 4504) {
            r0.k_2 syncPickerResult = this.syncPickerResult;
            if (syncPickerResult != null) {
               this.syncPickerResult = null;
               Context context = this.context;
               Uri selectedUri = null;
               if (data != null) {
                  selectedUri = data.getData();
               }

               if (resultCode == -1 && context != null && selectedUri != null) {
                  try {
                     // A failure to persist the grant is swallowed. The folder is still reported
                     // as connected, but access may last only for this session.
                     context.getContentResolver().takePersistableUriPermission(selectedUri, 3);
                  } catch (Throwable e) {
                     a.a_2.j(e);
                  }

                  String name = Y.c_2.c(context, selectedUri).f();
                  String displayName = name == null ? "Папка" : name;
                  Map payload = A0.v_2.I(new z0.b_2[]{new z0.b_2("displayName", displayName), new z0.b_2("displayPath", treeUriToDisplayPath(selectedUri)), new z0.b_2("sourceUri", selectedUri.toString())});
                  syncPickerResult.d(A0.v_2.I(new z0.b_2[]{new z0.b_2("accepted", Boolean.TRUE), new z0.b_2("surface", "project_picker"), new z0.b_2("message", "Папка синхронизации подключена"), new z0.b_2("payload", payload)}));
                  return true;
               }

               syncPickerResult.d(A0.v_2.I(new z0.b_2[]{new z0.b_2("accepted", Boolean.FALSE), new z0.b_2("surface", "project_picker"), new z0.b_2("message", "Выбор папки синхронизации отменен"), new z0.b_2("payload", emptyMap)}));
               return true;
            }
         } else {
            if (requestCode != 4501) {
               return false;
            }
            r0.k_2 projectPickerResult = this.projectPickerResult;
            if (projectPickerResult != null) {
               this.projectPickerResult = null;
               Context context = this.context;
               Uri selectedUri;
               if (data != null) {
                  selectedUri = data.getData();
               } else {
                  selectedUri = null;
               }

               // The import runs on the scope, so the result is answered from the job and not
               // here.
               if (resultCode == -1 && context != null && selectedUri != null) {
                  try {
                     context.getContentResolver().takePersistableUriPermission(selectedUri, 3);
                  } catch (Throwable e) {
                     a.a_2.j(e);
                  }

                  Q0.u_2.h(scope, new ProjectImportJob(this, context, selectedUri, projectPickerResult, null));
                  return true;
               }

               projectPickerResult.d(A0.v_2.I(new z0.b_2[]{new z0.b_2("accepted", Boolean.FALSE), new z0.b_2("surface", "project_picker"), new z0.b_2("message", "Выбор папки отменен"), new z0.b_2("payload", emptyMap)}));
               return true;
            }
         }
      }

      return true;
   }

   public final void launchTreePicker(r0.k_2 result, String title, int requestCode, K0.l_2 assignPending) {
      Activity activity = this.activity;
      if (activity == null) {
         result.a("activity_unavailable", "Android activity is unavailable.", null);
         return;
      }
      // The project and sync pickers share this guard, so only one folder picker of either kind
      // can be open at a time. Both results come back through the same request-code switch.
      if (this.projectPickerResult == null && this.syncPickerResult == null) {
         // The pending slot is filled before launch so that a result arriving through a() finds
         // it. It is cleared again if the launch fails.
         assignPending.e(result);
         int sdkInt = Build.VERSION.SDK_INT;
         Intent intent;
         if (sdkInt >= 29) {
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
         if (sdkInt >= 29) {
            Uri currentUri = (Uri) intent.getParcelableExtra("android.provider.extra.INITIAL_URI");
            if (currentUri != null) {
               String uriText = currentUri.toString();
               // The volume's own tree intent carries an initial URI ending in
               // ".../root/<volume>". Rewriting it as a document URI with an encoded ":Documents"
               // suffix opens the picker inside Documents, e.g. ".../root/primary" becomes
               // ".../document/primary%3ADocuments". If there is no such extra, the picker opens
               // at its default location.
               if (P0.e_2.O(uriText, "/root/", false)) {
                  initialUri = Uri.parse(P0.m_2.L(uriText, "/root/", "/document/").concat("%3ADocuments"));
               } else {
                  initialUri = null;
               }
            } else {
               initialUri = null;
            }
         } else {
            initialUri = null;
         }

         if (initialUri != null && sdkInt >= 26) {
            intent.putExtra("android.provider.extra.INITIAL_URI", initialUri);
         }

         // Read, write, persistable and prefix grants are requested so that
         // takePersistableUriPermission(uri, 3) in a() can keep read and write access to the whole
         // chosen tree across restarts.
         intent.addFlags(1);
         intent.addFlags(2);
         intent.addFlags(64);
         intent.addFlags(128);
         intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
         intent.putExtra("android.intent.extra.TITLE", title);

         try {
            activity.startActivityForResult(intent, requestCode);
            // A missing folder picker is reported as "accepted: false" under the "project_picker"
            // surface for both picker kinds.
            return;
         } catch (ActivityNotFoundException e) {
            assignPending.e(null);
            result.d(A0.v_2.I(new z0.b_2[]{new z0.b_2("accepted", Boolean.FALSE), new z0.b_2("surface", "project_picker"), new z0.b_2("message", "На телефоне нет системного выбора папки"), new z0.b_2("payload", A0.s_2.b)}));
            return;
         }
      }
      result.a("picker_busy", "Directory picker is already open.", null);
   }

   /**
    * "allFilesAccess" is sent as the string "true" or "false", not as a boolean, like every other
    * value in this payload.
    */
   public static NativeAdapterResult storageStatus(Context context) {
      File externalRoot = Environment.getExternalStorageDirectory();
      File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
      boolean hasAccess = hasAllFilesAccess();
      String message = hasAccess
              ? "Доступ к дереву файлов включен"
              : "Для выбора любой папки включите доступ ко всем файлам";
      Map payload = A0.v_2.I(new z0.b_2[]{
              new z0.b_2("allFilesAccess", String.valueOf(hasAccess)),
              new z0.b_2("externalRoot", externalRoot.getAbsolutePath()),
              new z0.b_2("documentsPath", documentsDir.getAbsolutePath()),
              new z0.b_2("suggestedProjectRoot", new File(documentsDir, "GarsatixProjects").getAbsolutePath()),
              new z0.b_2("packageName", context.getPackageName())});
      return new NativeAdapterResult(hasAccess, NativeSurface.FileTree, message, payload);
   }

   /**
    * Below API 30 this is always true. From API 30 it depends on the user's all-files access
    * grant.
    */
   public static boolean hasAllFilesAccess() {
      return Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager();
   }

   /**
    * Hidden directories (names starting with ".") and plain files are left out. parentPath is ""
    * when the parent would fall outside root. For example, at root "/storage/emulated/0" the
    * parent "/storage/emulated" fails the prefix test, so the caller cannot navigate above root.
    */
   public static NativeAdapterResult listDirectories(String requestedPath) throws IOException, JSONException {
      boolean hasAccess = hasAllFilesAccess();
      NativeSurface surface = NativeSurface.FileTree;
      if (!hasAccess) {
         return new NativeAdapterResult(false, surface, "Нет доступа к дереву файлов", A0.s_2.b);
      }

      File root = Environment.getExternalStorageDirectory().getCanonicalFile();
      if (P0.e_2.T(requestedPath)) {
         requestedPath = root.getAbsolutePath();
      }

      File directory = resolveInsideRoot(root, requestedPath);
      JSONArray directories = new JSONArray();
      File[] files = directory.listFiles();
      if (files != null) {
         ArrayList<File> visible = new ArrayList<>();
         for (File child : files) {
            if (child.isDirectory()) {
               String name = child.getName();
               if (!P0.m_2.N(name, ".", false)) {
                  visible.add(child);
               }
            }
         }

         for (File child : (List<File>) A0.j_2.M(visible, new FileComparator(1))) {
            directories.put(new JSONObject().put("name", child.getName()).put("path", child.getAbsolutePath())
                    .put("canRead", child.canRead()).put("canWrite", child.canWrite()));
         }
      }

      File parentFile = directory.getParentFile();
      File parent = null;
      if (parentFile != null) {
         File canonicalParent = parentFile.getCanonicalFile();
         if (canonicalParent != null) {
            String parentAbsolutePath = canonicalParent.getAbsolutePath();
            String rootAbsolutePath = root.getAbsolutePath();
            if (P0.m_2.N(parentAbsolutePath, rootAbsolutePath, false)
                    && !L0.g_2.a(canonicalParent.getAbsolutePath(), directory.getAbsolutePath())) {
               parent = canonicalParent;
            }
         }
      }

      String currentPath = directory.getAbsolutePath();
      String parentPath;
      if (parent == null || (parentPath = parent.getAbsolutePath()) == null) {
         parentPath = "";
      }

      return new NativeAdapterResult(true, surface, "Папки прочитаны", A0.v_2.I(new z0.b_2[]{new z0.b_2("currentPath", currentPath), new z0.b_2("parentPath", parentPath), new z0.b_2("externalRoot", root.getAbsolutePath()), new z0.b_2("directoriesJson", directories.toString())}));
   }

   /**
    * Both paths are made canonical before the prefix comparison, so ".." segments and symlinks are
    * resolved first. A path that does not exist yet is created with mkdirs. Because of that,
    * listing or creating under a missing folder creates the folder on disk before anything is
    * returned.
    */
   public static File resolveInsideRoot(File root, String requestedPath) throws IOException {
      String path = P0.e_2.T(requestedPath) ? root.getAbsolutePath() : requestedPath;
      File resolved = new File(path).getCanonicalFile();
      String resolvedPath = resolved.getAbsolutePath();
      String rootPath = root.getAbsolutePath();
      if (!P0.m_2.N(resolvedPath, rootPath, false)) {
         throw new IllegalStateException("Можно выбирать только папки во внутреннем хранилище телефона.");
      }
      if (!resolved.exists() && !resolved.mkdirs()) {
         throw new IllegalStateException("Папка не существует и не может быть создана.");
      }
      if (!resolved.isDirectory()) {
         throw new IllegalStateException("Выбранный путь не является папкой.");
      }
      return resolved;
   }

   /**
    * An existing folder with the same cleaned name is reused and reported as created, not treated
    * as an error.
    */
   public static NativeAdapterResult createProjectFolder(String parentPath, String rawName) throws IOException {
      boolean hasAccess = hasAllFilesAccess();
      NativeSurface surface = NativeSurface.FileTree;
      if (!hasAccess) {
         return new NativeAdapterResult(false, surface, "Нет доступа к дереву файлов", A0.s_2.b);
      }

      File root = Environment.getExternalStorageDirectory().getCanonicalFile();
      File parent = resolveInsideRoot(root, parentPath);
      String folderName = sanitizeFolderName(rawName);
      File folder = new File(parent, folderName);
      if (!folder.exists() && !folder.mkdirs()) {
         String message = ("Не удалось создать папку " + folderName + ".").toString();
         throw new IllegalStateException(message);
      }

      Map payload = A0.v_2.I(new z0.b_2[]{new z0.b_2("path", folder.getAbsolutePath()), new z0.b_2("name", folder.getName())});
      return new NativeAdapterResult(true, surface, "Папка создана", payload);
   }

   /**
    * Slashes and backslashes become spaces, so a folder name can never introduce a subdirectory:
    * "a/b\\c" becomes "a b c". A name with nothing left after cleaning is rejected with an
    * IllegalStateException.
    */
   public static String sanitizeFolderName(String rawName) {
      String trimmed = P0.e_2.j0(rawName).toString();
      Pattern separators = Pattern.compile("[/\\\\]+");
      String withoutSeparators = separators.matcher(trimmed).replaceAll(" ");
      Pattern whitespace = Pattern.compile("\\s+");
      String collapsed = whitespace.matcher(withoutSeparators).replaceAll(" ");
      String name = P0.e_2.k0(collapsed, '.', ' ');
      if (P0.e_2.T(name)) {
         throw new IllegalStateException("Введите название папки.");
      }
      return name;
   }

   /**
    * Turns a tree URI into a readable path. For example, document id "primary:Documents/Notes"
    * becomes "<external storage dir>/Documents/Notes". A "home" volume maps to the Documents
    * folder under external storage. Blank segments are dropped before joining with "/". If no
    * document id can be read, the raw URI string is returned.
    */
   public static String treeUriToDisplayPath(Uri treeUri) {
      Object documentId;
      try {
         documentId = DocumentsContract.getTreeDocumentId(treeUri);
      } catch (Throwable e) {
         documentId = a.a_2.j(e);
      }

      String treeDocumentId = (String) (documentId instanceof z0.c_2 ? null : documentId);
      String empty = "";
      if (treeDocumentId == null) {
         treeDocumentId = "";
      }

      if (P0.e_2.T(treeDocumentId)) {
         return treeUri.toString();
      }

      List parts = P0.e_2.b0(treeDocumentId, new String[]{":"}, 2);
      String volume = (String) A0.j_2.H(parts, 0);
      if (volume == null) {
         volume = "";
      }

      String relative = (String) A0.j_2.H(parts, 1);
      String relativePath = P0.e_2.k0(relative != null ? relative : empty, '/');
      if (volume.equalsIgnoreCase("primary")) {
         volume = Environment.getExternalStorageDirectory().getAbsolutePath();
      } else if (volume.equalsIgnoreCase("home")) {
         volume = new File(Environment.getExternalStorageDirectory(), "Documents").getAbsolutePath();
      }

      Iterable segments = A0.k_2.y(new String[]{volume, relativePath});
      ArrayList<Object> nonBlank = new ArrayList<>();
      for (Object segment : segments) {
         if (!P0.e_2.T((String) segment)) {
            nonBlank.add(segment);
         }
      }
      return A0.j_2.K(nonBlank, "/", null, null, null, 62);
   }

   /**
    * NFD splits accented letters into a base letter plus a combining mark. The mark then falls
    * into the unsafe class and becomes "_". For example, "Café Ü.txt" becomes "Cafe_U_.txt" once
    * runs of underscores are collapsed. The result is never empty, because it falls back to
    * "project".
    */
   public static String sanitizeFileName(String value) {
      String normalized = Normalizer.normalize(value, Normalizer.Form.NFD);
      Pattern unsafe = Pattern.compile("[^A-Za-z0-9._-]+");
      String replaced = unsafe.matcher(normalized).replaceAll("_");
      Pattern underscores = Pattern.compile("_+");
      String collapsed = underscores.matcher(replaced).replaceAll("_");
      String name = P0.e_2.k0(collapsed, '_', '.');
      return P0.e_2.T(name) ? "project" : name;
   }

   /**
    * Makes targetDir mirror sourceDir. Documents in the tree whose names are not present locally
    * are deleted, and every local file is rewritten. The return value counts files written,
    * including those written by recursive calls, and never counts directories. If sourceDir cannot
    * be listed, the name map is empty, so every child of targetDir is deleted and 0 is returned.
    */
   public static int syncFilesToTree(Y.c_2 targetDir, Context context, File sourceDir) throws IOException {
      File[] files = sourceDir.listFiles();
      int copied = 0;
      Map filesByName;
      if (files != null) {
         int expected = A0.v_2.G(files.length);
         int capacity = expected < 16 ? 16 : expected;
         filesByName = new LinkedHashMap<>(capacity);
         for (File file : files) {
            filesByName.put(file.getName(), file);
         }
      } else {
         filesByName = null;
      }

      if (filesByName == null) {
         filesByName = A0.s_2.b;
      }

      // Remove documents that no longer exist locally.
      for (Y.c_2 child : targetDir.h()) {
         String childName = child.f();
         if (childName != null && !filesByName.containsKey(childName)) {
            try {
               DocumentsContract.deleteDocument(((Context) child.d).getContentResolver(), (Uri) child.e);
            } catch (Exception ignored) {
            }
         }
      }

      for (File file : (Collection<File>) filesByName.values()) {
         if (file.isDirectory()) {
            String name = file.getName();
            copied = syncFilesToTree(findOrCreateDirectory(targetDir, name), context, file) + copied;
            continue;
         }
         if (file.isFile()) {
            String name = file.getName();
            Y.c_2 document = targetDir.b(name);
            // An existing document is reused only if it is a non-directory with a known MIME type.
            // Anything else with the same name is deleted and recreated as
            // application/octet-stream.
            if (document != null) {
               String mimeType = Y.f_2.y((Context) document.d, (Uri) document.e, "mime_type");
               if ("vnd.android.document/directory".equals(mimeType) || TextUtils.isEmpty(mimeType)) {
                  document = null;
               }
            }

            if (document == null) {
               Y.c_2 existing = targetDir.b(name);
               if (existing != null) {
                  try {
                     DocumentsContract.deleteDocument(((Context) existing.d).getContentResolver(), (Uri) existing.e);
                  } catch (Exception ignored) {
                  }
               }

               Context owner = (Context) targetDir.d;
               Uri parentUri = (Uri) targetDir.e;
               Uri createdUri = null;
               try {
                  createdUri = DocumentsContract.createDocument(owner.getContentResolver(), parentUri,
                          "application/octet-stream", name);
               } catch (Exception ignored) {
               }

               if (createdUri != null) {
                  document = new Y.c_2(owner, createdUri);
               } else {
                  document = null;
               }

               if (document == null) {
                  throw new IllegalStateException(("Не удалось создать файл " + name + ".").toString());
               }
            }

            // Mode "wt" truncates, so a shorter local file does not leave the old document's
            // trailing bytes behind.
            OutputStream output = context.getContentResolver().openOutputStream((Uri) document.e, "wt");
            if (output == null) {
               throw new IllegalStateException(("Не удалось записать файл " + file.getName() + ".").toString());
            }

            try {
               FileInputStream input = new FileInputStream(file);
               try {
                  Y.f_2.l(input, output);
               } catch (Throwable e) {
                  a.a_2.f(input, e);
                  throw e;
               }
               input.close();
            } catch (Throwable e) {
               a.a_2.f(output, e);
               throw e;
            }
            output.close();
            copied++;
         }
      }

      return copied;
   }

   /**
    * A non-directory document that holds the wanted name is deleted so the directory can take its
    * place. Creation failures from the provider are swallowed and then reported as one
    * IllegalStateException naming the folder.
    */
   public static Y.c_2 findOrCreateDirectory(Y.c_2 parent, String name) {
      Y.c_2 existing = parent.b(name);
      if (existing != null) {
         if (!"vnd.android.document/directory".equals(Y.f_2.y((Context) existing.d, (Uri) existing.e, "mime_type"))) {
            existing = null;
         }
         if (existing != null) {
            return existing;
         }
      }

      Y.c_2 conflicting = parent.b(name);
      if (conflicting != null) {
         try {
            DocumentsContract.deleteDocument(((Context) conflicting.d).getContentResolver(), (Uri) conflicting.e);
         } catch (Exception ignored) {
         }
      }

      Context owner = (Context) parent.d;
      Uri parentUri = (Uri) parent.e;
      Uri createdUri = null;
      try {
         createdUri = DocumentsContract.createDocument(owner.getContentResolver(), parentUri, "vnd.android.document/directory", name);
      } catch (Exception ignored) {
      }

      Y.c_2 created = null;
      if (createdUri != null) {
         created = new Y.c_2(owner, createdUri);
      }

      if (created == null) {
         throw new IllegalStateException(("Не удалось создать папку " + name + ".").toString());
      }
      return created;
   }

   /**
    * Checked IOExceptions are rethrown unchecked so this method can recurse without declaring
    * them. Children without a name or without a MIME type are skipped, and directories are
    * recreated locally before their contents are copied.
    */
   public static int copyTreeToFiles(Y.c_2 sourceDir, Context context, File targetDir) {
      try {
         Y.c_2[] children = sourceDir.h();
         int copied = 0;
         for (Y.c_2 child : children) {
            String name = child.f();
            if (name != null) {
               // Keep only the last path segment of the document name.
               String safeName = P0.m_2.K(name, File.separatorChar);
               if (P0.e_2.T(safeName)) {
                  safeName = null;
               }
               if (safeName != null) {
                  File target = new File(targetDir, safeName);
                  // Directory documents recurse into a matching local folder. The counts from
                  // subfolders are added to this level's total.
                  if ("vnd.android.document/directory".equals(Y.f_2.y((Context) child.d, (Uri) child.e, "mime_type"))) {
                     target.mkdirs();
                     copied += copyTreeToFiles(child, context, target);
                  } else {
                     String mimeType = Y.f_2.y((Context) child.d, (Uri) child.e, "mime_type");
                     if (!"vnd.android.document/directory".equals(mimeType) && !TextUtils.isEmpty(mimeType)) {
                        File parentFile = target.getParentFile();
                        if (parentFile != null) {
                           parentFile.mkdirs();
                        }

                        InputStream input = context.getContentResolver().openInputStream((Uri) child.e);
                        if (input != null) {
                           try {
                              FileOutputStream output = new FileOutputStream(target);
                              try {
                                 Y.f_2.l(input, output);
                              } catch (Throwable e) {
                                 a.a_2.f(output, e);
                                 throw e;
                              }
                              output.close();
                           } catch (Throwable e) {
                              a.a_2.f(input, e);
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
         throw sneakyThrow(e);
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
