/*
 * Drives the provider-secret methods of the native adapter channel through a MainActivity and
 * checks what the app's shared preferences hold. Ids are trimmed, lowercased and have spaces
 * turned into hyphens, so ' My Key ' and 'MY KEY' both map to provider.my-key. Values are stored
 * as two base64 parts joined by a colon instead of as plain text. Blank ids or secrets are
 * refused, and a stored value that cannot be decrypted reads as absent.
 */
package app.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.garsatix.mobile.MainActivity;
import android.content.Context;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.keystore.AndroidKeyStoreProvider;
import testsupport.ChannelHarness;
import testsupport.ChannelHarness.Reply;

@RunWith(RobolectricTestRunner.class)
public class ProviderVaultTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Installed before the activity is built, so it is in place by the time any vault call
        // runs.
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Reply call(String method, String providerId, String secret) {
        // Leaves out the secret entry when it is null, because Map.of rejects null values; has,
        // load and remove calls send only providerId.
        return ChannelHarness.call(activity, "garsatix/native_adapters", method,
                secret == null ? Map.of("providerId", providerId) : Map.of("providerId", providerId, "secret", secret));
    }

    private String list() {
        return (String) ChannelHarness.call(activity, "garsatix/native_adapters", "listProviderSecretIds", null)
                .payload().get("providerIdsJson");
    }

    @Test
    public void savesListsLoadsAndRemovesSecrets() {
        assertTrue(call("saveProviderSecret", " My Key ", " sk-one ").accepted());
        assertTrue(call("saveProviderSecret", "other", "sk-two").accepted());
        String stored = activity.getSharedPreferences("garsatix_secure_vault", Context.MODE_PRIVATE)
                .getString("provider.my-key", "");
        // The regex requires base64 on both sides of a single colon, and the raw secret must not
        // appear anywhere in the stored text.
        assertTrue(stored, stored.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+") && !stored.contains("sk-one"));
        // The list holds the normalized ids as a JSON array string, not the raw ' My Key '.
        assertEquals("[\"my-key\",\"other\"]", list());

        Reply has = call("hasProviderSecret", " My Key ", null);
        assertTrue(has.accepted());
        assertEquals("true", has.payload().get("hasSecret"));
        assertEquals("sk-one", call("loadProviderSecret", " My Key ", null).payload().get("secret"));
        assertEquals("sk-two", call("loadProviderSecret", "other", null).payload().get("secret"));

        // removal normalizes inline: "MY KEY" reaches the entry that " My Key " wrote
        assertTrue(call("removeProviderSecret", "MY KEY", null).accepted());
        assertEquals("[\"other\"]", list());
        Reply gone = call("loadProviderSecret", " My Key ", null);
        // After removal, load is not accepted but still carries an empty secret in its payload.
        assertFalse(gone.accepted());
        assertEquals("", gone.payload().get("secret"));
        assertFalse(call("hasProviderSecret", " My Key ", null).accepted());
    }

    @Test
    public void blankIdOrSecretIsNotAccepted() {
        Reply blankId = call("saveProviderSecret", "   ", "sk-one");
        assertFalse(blankId.accepted());
        // A refused save still replies with a payload, with hasSecret reported as false.
        assertEquals("false", blankId.payload().get("hasSecret"));
        assertFalse(call("saveProviderSecret", "openai", "  ").accepted());
        assertFalse(call("removeProviderSecret", " ", null).accepted());
        assertEquals("[]", list());
    }

    @Test
    public void valueThatFailsToDecryptReadsAsNotFound() {
        assertTrue(call("saveProviderSecret", "good", "sk-good").accepted());
        String stored = activity.getSharedPreferences("garsatix_secure_vault", Context.MODE_PRIVATE)
                .getString("provider.good", "");
        // the right IV with a tampered tag, and a value that is not <iv>:<ciphertext>
        activity.getSharedPreferences("garsatix_secure_vault", Context.MODE_PRIVATE).edit()
                .putString("provider.tampered", stored.substring(0, stored.indexOf(':') + 1) + "AAAAAAAAAAAAAAAAAAAAAAAAAAAA")
                .putString("provider.plain", "sk-plain")
                .commit();
        for (String id : new String[]{"tampered", "plain"}) {
            Reply load = call("loadProviderSecret", id, null);
            assertFalse(id, load.accepted());
            assertEquals("", load.payload().get("secret"));
            assertEquals("false", call("hasProviderSecret", id, null).payload().get("hasSecret"));
        }
        // The good entry still loads, so a bad value only affects its own id.
        assertEquals("sk-good", call("loadProviderSecret", "good", null).payload().get("secret"));
    }
}
