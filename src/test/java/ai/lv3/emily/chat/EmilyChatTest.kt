package ai.lv3.emily.chat

import android.app.Application
import android.content.Intent
import android.webkit.WebView
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmilyChatTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<EmilyChatEvent>()

    @After
    fun tearDown() {
        EmilyChat.close()
        EmilyChat.onEvent = null
    }

    @Test
    fun openStartsTheChatActivity() {
        EmilyChat.onEvent = { events += it }
        EmilyChat.open(app)
        assertEquals("open", (events.single() as EmilyChatEvent.BridgeError).stage)

        EmilyChat.configure(EmilyChatOptions(serviceSid = "S 1"))
        EmilyChat.open(app)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        val activity = Robolectric.buildActivity(EmilyChatActivity::class.java, intent).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val webView = root.getChildAt(0) as WebView
        assertEquals("https://sdk.chatvendor.example/native/mobile.html?sid=S%201", shadowOf(webView).lastLoadedUrl)
    }
}
