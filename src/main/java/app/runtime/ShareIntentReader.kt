/*
 * Reads the intent that started a share-target activity, collects its shared URIs and text into a
 * NativeAdapterResult summary, and then closes the activity.
 */
package app.runtime

import ai.garsatix.nativeadapters.ShareTargetActivity
import android.content.Intent
import android.net.Uri

suspend fun runShareIntentReader(activity: ShareTargetActivity) {
    val intent = activity.intent
    // Shared URIs come from the stream extra and from the clip data items
    val sharedUris = mutableListOf<String>()
    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { sharedUris.add(it.toString()) }
    intent.clipData?.let { clip ->
        for (index in 0 until clip.itemCount) {
            clip.getItemAt(index).uri?.let { sharedUris.add(it.toString()) }
        }
    }
    val text = intent.getStringExtra(Intent.EXTRA_TEXT)
    // One URI can arrive both as EXTRA_STREAM and as a clip item, so duplicates are dropped; a
    // single shared image listed in both gives uriCount 1.
    val uris = sharedUris.distinct()
    NativeAdapterResult(
        true,
        NativeSurface.ShareTarget,
        "Shared content accepted by native scaffold.",
        mapOf(
            "hasText" to (text != null).toString(),
            "uriCount" to uris.size.toString(),
            "mimeType" to (intent.type ?: ""),
        ),
    )
    // The activity is finished on every path once the summary is built.
    activity.finish()
}
