/*
 * Tests sign-in by SMS code under Robolectric, with LoginActivity and UserRepository talking real
 * HTTP to the loopback server that BackendStandIn runs. Before each test, connect points
 * NetworkManager at that server. UI tests click through LoginActivity and use idleUntil to run the
 * paused main looper until the repository's answer has landed. BackendStandIn.codeFor reads the
 * code the server issued, so a test can log in with it. The last test builds its own repository
 * against a port that nothing listens on.
 */
package com.zalraren.warrantydoc.start

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.zalraren.warrantydoc.App
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.repo.UserRepository
import com.zalraren.warrantydoc.net.api.ApiException
import com.zalraren.warrantydoc.net.http.NetworkManager
import com.zalraren.warrantydoc.stubs.backend.BackendStandIn
import com.zalraren.warrantydoc.ui.login.LoginActivity
import com.zalraren.warrantydoc.util.UserPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * A getter rather than a stored value, so each use reads the application of the test now
     * running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    /**
     * Eleven digits, so it passes the server's phone check.
     */
    private val phone = "13812345678"

    @Before
    fun connect() {
        // The server's base URL never changes once started, so a UserRepository.instance built
        // during an earlier test still reaches the same server.
        BackendStandIn.connect(app)
    }

    /** The repository answers on an IO thread and resumes on the paused main looper. */
    private fun idleUntil(done: () -> Boolean) {
        // At most 750 rounds of 20 ms sleep, about 15 seconds, before the test fails; each round
        // first runs the work already posted to the main thread, then checks.
        repeat(750) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("no answer from the backend stand-in")
    }

    @Test
    fun loginWithTheIssuedCodeReturnsOk() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val sendCode = login.findViewById<TextView>(R.id.btn_send_code)
        login.findViewById<EditText>(R.id.et_phone).setText(phone)
        sendCode.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "验证码已发送" }
        // A successful send turns the button into a disabled countdown.
        assertEquals("60s 后重发", sendCode.text.toString())
        assertFalse(sendCode.isEnabled)

        login.findViewById<EditText>(R.id.et_code).setText(BackendStandIn.codeFor(phone))
        login.findViewById<View>(R.id.btn_login).performClick()
        // With the privacy box not yet ticked, the click shows the consent error in tv_error.
        assertEquals("请先阅读并同意用户协议和隐私政策", login.findViewById<TextView>(R.id.tv_error).text.toString())
        login.findViewById<View>(R.id.cb_privacy).performClick()
        login.findViewById<View>(R.id.btn_login).performClick()
        idleUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        // maskPhone keeps the first 3 and last 4 digits: 13812345678 becomes 138****5678.
        assertEquals("138****5678", UserPrefs.maskPhone(UserPrefs.getUserPhone()))
    }

    @Test
    fun wrongCodeShowsTheServerMessage() {
        // A code must exist for the phone, so the login below fails on the code itself; issued
        // codes run 100000..999999, so "000000" never matches.
        runBlocking { UserRepository.instance.sendCode(phone) }
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_phone).setText(phone)
        login.findViewById<EditText>(R.id.et_code).setText("000000")
        login.findViewById<View>(R.id.cb_privacy).performClick()
        login.findViewById<View>(R.id.btn_login).performClick()
        val error = login.findViewById<TextView>(R.id.tv_error)
        idleUntil { error.text.isNotEmpty() }
        assertEquals("验证码错误或已失效", error.text.toString())
        assertFalse(login.isFinishing)
        assertFalse(UserPrefs.isLoggedIn())
    }

    @Test
    fun repositoryErrorPathsAndToken() = runBlocking {
        val repo = UserRepository.instance
        // "12345" has 5 digits and fails the 11-digit check; the 400 and its message arrive in the
        // body and surface as an ApiException.
        val badPhone = repo.sendCode("12345").exceptionOrNull() as ApiException
        assertEquals(400, badPhone.code)
        assertEquals("手机号格式不正确", badPhone.message)

        repo.sendCode(phone).getOrThrow()
        repo.login(phone, BackendStandIn.codeFor(phone)!!).getOrThrow()
        assertTrue(UserPrefs.isLoggedIn())
        assertEquals(phone, repo.me().getOrThrow().phone)
        // The earlier login used up the issued code, so this is checked against no code at all.
        assertEquals("验证码错误或已失效", repo.login(phone, "000000").exceptionOrNull()?.message)

        repo.logout()
        assertFalse(UserPrefs.isLoggedIn())
        assertEquals("登录已失效，请重新登录", repo.me().exceptionOrNull()?.message)
    }

    @Test
    fun networkFailureGetsAFriendlyMessage() {
        // Port 0 picks a free port, and use closes the socket again, so connections to it are
        // refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        NetworkManager.resetForTest()
        NetworkManager.init(app, baseUrl = "http://localhost:$closedPort/")
        // The new repository is built with the closed-port network setup and keeps it after
        // connect restores the shared one on the next line.
        val offline = UserRepository()
        BackendStandIn.connect(app)
        assertEquals("网络连接失败", runBlocking { offline.sendCode(phone) }.exceptionOrNull()?.message)
    }
}
