/*
 * Decides where the app goes at launch, based on saved privacy consent and onboarding state.
 * Without consent, it shows PrivacyGuideDialog and hides the skip label. Disagreeing closes the
 * task's activities. With consent, the app either moves on to onboarding or starts a countdown
 * that ends in MainActivity. The skip label cancels the timer and tries the same navigation.
 * hasAgreed and hasNavigated guard tryNavigateToMain so MainActivity is started at most once, and
 * only after consent.
 */
package com.zalraren.warrantydoc.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.config.AppConfig
import com.zalraren.warrantydoc.ui.main.MainActivity
import com.zalraren.warrantydoc.ui.onboarding.OnboardingActivity
import com.zalraren.warrantydoc.ui.privacy.PrivacyGuideDialog
import com.zalraren.warrantydoc.util.OnboardingPrefs
import com.zalraren.warrantydoc.util.PrivacyPrefs

/**
 * Splash 启动页。
 *
 * 流程：
 *  1. 展示 splash 页面 + "跳转"按钮（倒计时 3 秒）
 *  2. 用户未同意隐私 → 自动弹窗（不消耗倒计时）
 *  3. 同意后 → 若 onboarding 未完成 → 进入 OnboardingActivity
 *  4. 否则开始 3 秒倒计时，结束后跳转 MainActivity；按钮可随时手动跳过
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var tvSkip: TextView
    private var hasAgreed: Boolean = false
    private var hasNavigated: Boolean = false

    /**
     * Runs for AppConfig.SPLASH_COUNTDOWN_SECONDS in total and ticks once per second.
     */
    private val countDownTimer = object : CountDownTimer(AppConfig.SPLASH_COUNTDOWN_SECONDS * 1_000L, 1_000L) {
        override fun onTick(millisUntilFinished: Long) {
            // Adds 1 to the whole seconds left so the label rounds up. For example, 2,400 ms left
            // gives 2 + 1 = 3.
            val seconds = (millisUntilFinished / 1_000L + 1).toInt()
            tvSkip.text = getString(R.string.splash_skip_with_seconds, seconds)
        }

        override fun onFinish() {
            tvSkip.text = getString(R.string.splash_skip)
            tryNavigateToMain()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        tvSkip = findViewById(R.id.tv_skip)
        // Cancels the timer first so onFinish cannot call tryNavigateToMain a second time.
        tvSkip.setOnClickListener {
            countDownTimer.cancel()
            tryNavigateToMain()
        }

        if (PrivacyPrefs.isAgreed()) {
            hasAgreed = true
            // The onboarding route never starts the timer. goOnboarding finishes this activity
            // right away.
            if (!OnboardingPrefs.isCompleted()) {
                goOnboarding()
            } else {
                tvSkip.visibility = View.VISIBLE
                countDownTimer.start()
            }
        } else {
            // The skip label stays hidden until consent is given. Even so, tryNavigateToMain also
            // refuses while hasAgreed is false.
            tvSkip.visibility = View.GONE
            showPrivacyDialog()
        }
    }

    private fun showPrivacyDialog() {
        PrivacyGuideDialog.show(
            activity = this,
            onAgreed = {
                PrivacyPrefs.markAgreed()
                hasAgreed = true
                if (!OnboardingPrefs.isCompleted()) {
                    goOnboarding()
                } else {
                    tvSkip.visibility = View.VISIBLE
                    countDownTimer.start()
                }
            },
            onDisagreed = {
                finishAffinity()
            },
        )
    }

    private fun goOnboarding() {
        startActivity(Intent(this, OnboardingActivity::class.java))
        finish()
    }

    private fun tryNavigateToMain() {
        // This guard stops a skip tap and onFinish from both starting MainActivity.
        if (hasNavigated) return
        if (!hasAgreed) return
        hasNavigated = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        // Cancels the timer so onFinish cannot start MainActivity after this activity is
        // destroyed.
        countDownTimer.cancel()
        super.onDestroy()
    }
}
