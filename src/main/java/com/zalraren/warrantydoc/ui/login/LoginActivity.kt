/*
 * Phone-and-code login screen. sendCode asks the server for a code and locks the send button for
 * 60 seconds. login checks the fields and the privacy box before it calls the repository. Both
 * report failures in the one error line, and both requests run in lifecycleScope, so they are
 * cancelled when the activity is destroyed. On success the activity sets RESULT_OK and closes.
 */
package com.zalraren.warrantydoc.ui.login

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.repo.UserRepository
import kotlinx.coroutines.launch

/**
 * 手机号 + 验证码登录页。
 *
 * 由"我的"页以 ActivityResult 方式启动：登录成功后保存登录态（UserRepository 内完成），
 * 返回 RESULT_OK 并关闭；失败时在 tv_error 中展示服务端或网络提示。
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var btnSendCode: MaterialButton
    private lateinit var cbPrivacy: CheckBox
    private lateinit var tvError: TextView

    /** 发送成功后 60 秒内不可重发，按钮显示剩余秒数。 */
    private val resendTimer = object : CountDownTimer(60_000L, 1_000L) {
        // Rounds up so the label counts from 60 down to 1 instead of starting at 59: 59_400 ms
        // left gives (59_400 + 999) / 1_000 = 60.
        override fun onTick(millisUntilFinished: Long) {
            btnSendCode.text = getString(R.string.login_countdown, ((millisUntilFinished + 999L) / 1_000L).toInt())
        }

        // Runs only after a successful send, because the button has stayed disabled since then.
        override fun onFinish() {
            btnSendCode.isEnabled = true
            btnSendCode.setText(R.string.login_send_code)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etPhone = findViewById(R.id.et_phone)
        etCode = findViewById(R.id.et_code)
        btnSendCode = findViewById(R.id.btn_send_code)
        cbPrivacy = findViewById(R.id.cb_privacy)
        tvError = findViewById(R.id.tv_error)

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        btnSendCode.setOnClickListener { sendCode() }
        findViewById<View>(R.id.btn_login).setOnClickListener { login() }
    }

    private fun sendCode() {
        val phone = etPhone.text.toString().trim()
        if (phone.isEmpty()) {
            showError(getString(R.string.login_phone_hint))
            return
        }
        showError(null)
        // Disabled while the request runs so the code cannot be requested twice; on success it
        // stays disabled until the timer ends.
        btnSendCode.isEnabled = false
        lifecycleScope.launch {
            UserRepository.instance.sendCode(phone)
                .onSuccess {
                    Toast.makeText(this@LoginActivity, R.string.login_code_sent, Toast.LENGTH_SHORT).show()
                    resendTimer.start()
                }
                .onFailure {
                    btnSendCode.isEnabled = true
                    // Re-enabled so the user can retry at once; a null message hides the error
                    // line.
                    showError(it.message)
                }
        }
    }

    private fun login() {
        val phone = etPhone.text.toString().trim()
        val code = etCode.text.toString().trim()
        // Checks the phone, then the code, then privacy consent; only the first problem found is
        // shown.
        val error = when {
            phone.isEmpty() -> getString(R.string.login_phone_hint)
            code.isEmpty() -> getString(R.string.login_code_hint)
            !cbPrivacy.isChecked -> getString(R.string.login_privacy_required)
            else -> null
        }
        // Also called with null, so a valid submit clears an earlier error.
        showError(error)
        if (error != null) return

        lifecycleScope.launch {
            UserRepository.instance.login(phone, code)
                .onSuccess {
                    Toast.makeText(this@LoginActivity, R.string.login_success_toast, Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                }
                .onFailure { showError(it.message) }
        }
    }

    /**
     * An empty or null message sets the view to GONE, so it takes no space.
     */
    private fun showError(message: String?) {
        tvError.text = message.orEmpty()
        tvError.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun onDestroy() {
        // Stops the timer so no tick writes to the button after the activity is gone.
        resendTimer.cancel()
        super.onDestroy()
    }
}
