package ai.lv3.emily.chat

import ai.lv3.emily.chat.stubs.StubChatPage
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/**
 * The library run as a host app runs it, on Robolectric with the chat page stand-in
 * (stubs/StubChatPage.kt): `mvn test -Dtest=EmilyChatExample`. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubChatPage::class])
class EmilyChatExample {

    /** The host app's screen: listens, configures and opens the chat. */
    class HostActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            EmilyChat.onEvent = { println("host got event $it") }
            EmilyChat.configure(
                EmilyChatOptions(
                    serviceSid = "IS-demo",
                    userToken = "user-token-42",
                    locale = "en-GB",
                    attributes = mapOf("plan" to "pro"),
                )
            )
            EmilyChat.open(this)
        }
    }

    @Test
    fun run() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // Android's part: it starts the activity that the host asked for.
        val chat = Robolectric.buildActivity(EmilyChatActivity::class.java, shadowOf(host).nextStartedActivity)
            .setup().get()
        EmilyChat.setAttributes(mapOf("cart" to 3))
        EmilyChat.logout()
        val root = chat.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        Shadow.extract<StubChatPage>(root.getChildAt(0)).pressClose()
        shadowOf(Looper.getMainLooper()).idle()
        println("chat window finished: ${chat.isFinishing}")
        EmilyChat.onEvent = null
    }
}
