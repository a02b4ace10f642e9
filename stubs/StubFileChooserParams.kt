/*
 * STAND-IN for the device's WebView provider, which Robolectric does not have: the one call of it
 * that the library makes, WebChromeClient.FileChooserParams.parseResult, which turns a file
 * chooser's result into the picked files' URIs (null when nothing was picked).
 * Use it with @Config(shadows = [StubFileChooserParams::class]).
 */
package ai.lv3.emily.chat.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class StubFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData ?: return data.data?.let { arrayOf(it) }
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
    }
}
