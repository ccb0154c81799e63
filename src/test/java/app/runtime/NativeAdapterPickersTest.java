/*
 * Drives the picker, dictation, permission, storage and export methods of the native_adapters
 * channel under Robolectric. send() starts a call that stays pending while the activity waits on a
 * system screen. ChannelHarness.answerActivityResult supplies that screen's result and returns the
 * Intent that was launched, and await() then collects the reply. FolderDocumentsProvider is
 * registered over a temp storage folder, so tree and document URIs map to files under it. A second
 * request of the same kind while one is open is refused with a busy error code.
 */
package app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garsatix.mobile.MainActivity;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.speech.RecognizerIntent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import example.ChannelExample;
import stubs.documents.FolderDocumentsProvider;
import testsupport.ChannelHarness;
import testsupport.ChannelHarness.Pending;
import testsupport.ChannelHarness.Reply;

/** Jobs J5 to J12 on the channel garsatix/native_adapters, answered as the system would answer them. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdapterPickersTest {
    private static final String CHANNEL = "garsatix/native_adapters";

    /**
     * Gives each test its own folders, deleted when the test ends.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;
    private File storage;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The provider is registered over this folder before each test, so every URI the tests
        // build resolves to files inside it.
        storage = temp.newFolder("storage");
        FolderDocumentsProvider.register(storage);
    }

    /**
     * Returns at once with a Pending handle, for methods that open a system screen; call() waits
     * for the reply and suits methods that answer directly.
     */
    private Pending send(String method, Map<String, Object> arguments) {
        return ChannelHarness.send(activity, CHANNEL, method, arguments);
    }

    private Reply call(String method, Map<String, Object> arguments) {
        return ChannelHarness.call(activity, CHANNEL, method, arguments);
    }

    /**
     * Creates missing parent folders and returns the file, so callers can pass it on.
     */
    private File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pickProjectDirectoryCopiesTheTreeIntoTheCache() throws Exception {
        // The tree holds two files in two folders; fileCount counts only the files, giving "2".
        write(new File(storage, "Documents/Demo/README.md"), "hello");
        write(new File(storage, "Documents/Demo/src/main.txt"), "code");
        Pending pending = send("pickProjectDirectory", null);
        // Answers the open picker with the tree URI and gets back the Intent that opened it, so
        // its action can be checked.
        Intent picker = ChannelHarness.answerActivityResult(activity, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.treeUri("Documents/Demo")));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Reply reply = pending.await();
        assertTrue(reply.accepted());
        Map<String, Object> payload = reply.payload();
        assertEquals("Demo", payload.get("displayName"));
        assertEquals("2", payload.get("fileCount"));
        assertTrue(((String) payload.get("displayPath")).endsWith("/Documents/Demo"));
        File imported = new File((String) payload.get("importPath"));
        // The tree is copied under cache/project-imports into a folder named Demo_ plus a suffix;
        // only the prefix is checked, and the nested file keeps its relative path.
        assertTrue(imported.getPath().startsWith(activity.getCacheDir() + "/project-imports/Demo_"));
        assertEquals("code", read(new File(imported, "src/main.txt")));
    }

    @Test
    public void cancelledPickAndSecondPickerAreRefused() {
        // While pickProjectDirectory is pending, pickSyncDirectory is refused with picker_busy, so
        // both pickers share one slot.
        Pending pending = send("pickProjectDirectory", null);
        Reply busy = call("pickSyncDirectory", null);
        assertEquals("picker_busy", busy.errorCode);
        // A cancelled result ends the pending call with accepted false and a message.
        ChannelHarness.answerActivityResult(activity, Activity.RESULT_CANCELED, null);
        Reply cancelled = pending.await();
        assertFalse(cancelled.accepted());
        assertEquals("Выбор папки отменен", cancelled.map().get("message"));
    }

    @Test
    public void pickSyncDirectoryThenSyncMirrorsTheLocalFolder() throws Exception {
        new File(storage, "Sync").mkdirs();
        // A stale file already in the target shows that the sync removes what the local folder
        // lacks.
        write(new File(storage, "Sync/Proj/stale.txt"), "old");
        Pending pending = send("pickSyncDirectory", null);
        Uri tree = FolderDocumentsProvider.treeUri("Sync");
        ChannelHarness.answerActivityResult(activity, Activity.RESULT_OK, new Intent().setData(tree));
        Reply picked = pending.await();
        assertTrue(picked.accepted());
        assertEquals("Sync", picked.payload().get("displayName"));
        assertEquals(tree.toString(), picked.payload().get("sourceUri"));

        File local = temp.newFolder("local");
        write(new File(local, "a.txt"), "A");
        write(new File(local, "docs/b.txt"), "B");
        // Copies the local folder into a Proj folder under the picked tree, identified by
        // sourceUri.
        Reply synced = call("syncProjectDirectoryToUri",
                Map.of("sourceUri", tree.toString(), "localPath", local.getPath(), "targetName", "Proj"));
        assertTrue(synced.accepted());
        assertEquals("2", synced.payload().get("fileCount"));
        assertEquals("B", read(new File(storage, "Sync/Proj/docs/b.txt")));
        assertFalse(new File(storage, "Sync/Proj/stale.txt").exists());
    }

    @Test
    public void pickPhotoAttachmentsCopiesPhotosIntoTheDraft() throws Exception {
        write(new File(storage, "DCIM/cat.jpg"), "cat");
        write(new File(storage, "DCIM/dog.png"), "dog");
        Pending pending = send("pickPhotoAttachments", null);
        Intent data = new Intent();
        // Two URIs in the ClipData stand for a multi-select result. The reply keeps their order,
        // so entry 1 is dog.png.
        ClipData clip = ClipData.newRawUri("photos", FolderDocumentsProvider.documentUri("DCIM/cat.jpg"));
        clip.addItem(new ClipData.Item(FolderDocumentsProvider.documentUri("DCIM/dog.png")));
        data.setClipData(clip);
        Intent picker = ChannelHarness.answerActivityResult(activity, Activity.RESULT_OK, data);
        assertEquals("image/*", picker.getType());
        Reply reply = pending.await();
        assertTrue(reply.accepted());
        JSONArray photos = new JSONArray((String) reply.payload().get("photosJson"));
        assertEquals(2, photos.length());
        assertEquals("dog.png", photos.getJSONObject(1).getString("name"));
        File copy = new File(photos.getJSONObject(1).getString("path"));
        // Each photo is copied into filesDir/mobile_agent/draft-photos, and the copy keeps the
        // picked content.
        assertEquals(new File(activity.getFilesDir(), "mobile_agent/draft-photos"), copy.getParentFile());
        assertEquals("dog", read(copy));
    }

    @Test
    public void voiceDictationReturnsTheFirstResultOrRefuses() {
        Pending pending = send("startVoiceDictation", null);
        // Only the first result is used, with surrounding spaces trimmed; the second result is
        // ignored.
        ArrayList<String> results = new ArrayList<>(List.of("  создай тесты ", "второй"));
        Intent recognizer = ChannelHarness.answerActivityResult(activity, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        Reply reply = pending.await();
        assertTrue(reply.accepted());
        assertEquals("создай тесты", reply.payload().get("text"));

        pending = send("startVoiceDictation", null);
        // While a dictation is pending, another one gets dictation_busy; cancelling the first one
        // then ends it unaccepted.
        assertEquals("dictation_busy", call("startVoiceDictation", null).errorCode);
        ChannelHarness.answerActivityResult(activity, Activity.RESULT_CANCELED, null);
        assertFalse(pending.await().accepted());
    }

    @Test
    public void notificationPermissionIsAnsweredOnDenialAndGrant() {
        String[] permission = {"android.permission.POST_NOTIFICATIONS"};
        Pending pending = send("requestNotificationPermission", null);
        // The request goes straight to the activity and is recorded by its shadow. While it is
        // open, a second request gets permission_busy.
        assertEquals(4505, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("permission_busy", call("requestNotificationPermission", null).errorCode);
        // The answer carries a result of -1 (PackageManager.PERMISSION_DENIED) for the permission,
        // so the pending call ends unaccepted.
        Intent request = ChannelHarness.answerActivityResult(activity, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permission)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{-1}));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertFalse(pending.await().accepted());

        // Android takes one permission request at a time; the example answers each one, a denial then a grant.
        Map<String, Object> answer = new HashMap<>();
        answer.put("permission", permission[0]);
        // Each round sends its own request and waits up to 20000 ms. The reply message follows the
        // granted flag: false gives the denied text and true the allowed text.
        for (boolean granted : new boolean[]{false, true}) {
            answer.put("granted", granted);
            Object reply = ChannelExample.send(activity, CHANNEL, "requestNotificationPermission", null, null, answer, 20000);
            assertEquals(granted ? "Уведомления разрешены" : "Уведомления не разрешены", ((Map<?, ?>) reply).get("message"));
        }
    }

    @Test
    public void externalStorageAccessIsReadAfterTheSettingsScreen() {
        // Sets what the activity reads as all-files access; with it off, the status reports
        // "false".
        ChannelHarness.allFilesAccess(activity, false);
        assertEquals("false", call("getExternalStorageAccessStatus", null).payload().get("allFilesAccess"));
        Pending pending = send("requestExternalStorageAccess", null);
        // Access is switched on before the settings screen returns. The reply reports "true" even
        // though the result is RESULT_CANCELED, so the status is read again after the screen
        // closes and the result code is not used.
        ChannelHarness.allFilesAccess(activity, true);
        Intent settings = ChannelHarness.answerActivityResult(activity, Activity.RESULT_CANCELED, null);
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.getAction());
        Reply reply = pending.await();
        assertTrue(reply.accepted());
        assertEquals("true", reply.payload().get("allFilesAccess"));
    }

    @Test
    public void directoriesAreCreatedAndListedInsideTheStorageRoot() throws Exception {
        ChannelHarness.allFilesAccess(activity, true);
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // A dot-folder is created so the listing shows hidden folders are left out.
        new File(documents, ".hidden").mkdirs();
        // The name is cleaned before the folder is made: trimmed, "/" turned into a space, and the
        // trailing dot dropped, so " Мой/проект. " becomes "Мой проект".
        Reply created = call("createExternalDirectory", Map.of("parentPath", documents.getPath(), "name", " Мой/проект. "));
        assertTrue(created.accepted());
        assertEquals("Мой проект", created.payload().get("name"));
        Reply listed = call("listExternalDirectories", Map.of("path", documents.getPath()));
        JSONArray dirs = new JSONArray((String) listed.payload().get("directoriesJson"));
        assertEquals(1, dirs.length());
        assertEquals("Мой проект", dirs.getJSONObject(0).getString("name"));
        // Only the new folder is listed. parentPath is the canonical path of the storage root,
        // which is the parent of Documents.
        assertEquals(Environment.getExternalStorageDirectory().getCanonicalPath(), listed.payload().get("parentPath"));
    }

    @Test
    public void blankFolderNameAndPathOutsideTheRootAreRefused() {
        ChannelHarness.allFilesAccess(activity, true);
        String root = Environment.getExternalStorageDirectory().getPath();
        // " ./ " leaves nothing once cleaned, so it is refused with native_adapter_error.
        Reply blank = call("createExternalDirectory", Map.of("parentPath", root, "name", " ./ "));
        assertEquals("native_adapter_error", blank.errorCode);
        assertEquals("Введите название папки.", blank.errorMessage);
        // The temp folder lies outside the external storage root, so listing it is refused.
        Reply outside = call("listExternalDirectories", Map.of("path", temp.getRoot().getPath()));
        assertEquals("Можно выбирать только папки во внутреннем хранилище телефона.", outside.errorMessage);
    }

    @Test
    public void exportFileToDownloadsNumbersClashesAndRefusesMissingFiles() throws Exception {
        File report = write(new File(temp.getRoot(), "out/report.txt"), "done");
        Map<String, Object> arguments = Map.of("localPath", report.getPath(), "fileName", "report.txt");
        // Exporting the same name twice keeps both files: the second one gets "-2" before the
        // extension.
        Reply first = call("exportFileToDownloads", arguments);
        Reply second = call("exportFileToDownloads", arguments);
        assertEquals("report.txt", first.payload().get("fileName"));
        assertEquals("report-2.txt", second.payload().get("fileName"));
        // displayPath points at the exported copy, which can be read back.
        assertEquals("done", read(new File((String) second.payload().get("displayPath"))));
        // A missing source file is refused with native_adapter_error, even when fileName is empty.
        Reply missing = call("exportFileToDownloads", Map.of("localPath", report.getPath() + ".gone", "fileName", ""));
        assertEquals("native_adapter_error", missing.errorCode);
        assertEquals("Файл не найден.", missing.errorMessage);
    }
}
