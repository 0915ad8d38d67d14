/*
 * Shows a non-cancelable consent dialog for the privacy policy and user agreement, and reports the
 * user's choice through one of two caller-supplied callbacks. The two document links open
 * WebViewActivity on top of the dialog, which stays open. The Agree button's enabled state follows
 * the checkbox. Each button dismisses the dialog before running its callback. The window is
 * resized and given a custom background only once it is shown.
 */
package com.zalraren.warrantydoc.ui.privacy

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.ui.webview.WebViewActivity

/**
 * 隐私政策引导弹层。
 *
 * 明示"隐私政策/用户协议"，提供"同意/不同意"二选一；勾选后才可点击"同意"。
 * 点"不同意"后的处理（如退出 App）由调用方通过 [onDisagreed] 实现。
 */
object PrivacyGuideDialog {

    /**
     * Builds and shows a new dialog on each call. Nothing is stored, so calling it twice stacks
     * two dialogs.
     */
    fun show(activity: Activity, onAgreed: () -> Unit, onDisagreed: () -> Unit) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_guide, null)

        view.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            val title = activity.getString(R.string.privacy_policy_title)
            WebViewActivity.start(activity, "https://legal.example/agreement/YOUR_APP_ID/privacy", title)
        }
        view.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            val title = activity.getString(R.string.user_agreement_title)
            WebViewActivity.start(activity, "https://legal.example/agreement/YOUR_APP_ID/user", title)
        }

        val cb = view.findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree = view.findViewById<Button>(R.id.btn_agree)
        // Every check change sets btnAgree.isEnabled, so Agree can only be clicked while the box
        // is ticked.
        cb.setOnCheckedChangeListener { _, checked -> btnAgree.isEnabled = checked }

        // Because the dialog is not cancelable, Back and outside taps do not close it. It closes
        // through the Agree or Disagree button, and each of those runs its own callback.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(view)
            .setCancelable(false)
            .create()

        btnAgree.setOnClickListener {
            // The dialog is dismissed before the callback runs, so it is already gone if the
            // caller finishes or leaves the activity.
            dialog.dismiss()
            onAgreed()
        }
        view.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }

        // Window attributes are applied on show, after the builder has set up its own window
        // parameters, so these values take effect.
        dialog.setOnShowListener {
            dialog.window?.let { window ->
                window.setBackgroundDrawableResource(R.drawable.bg_dialog_privacy)
                val lp = window.attributes
                // The dialog is 90% of the screen width. For example, 1080 px gives 972 px, and
                // the height wraps the content.
                val width = (activity.resources.displayMetrics.widthPixels * 0.90f).toInt()
                lp.width = width
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                lp.gravity = Gravity.CENTER
                window.attributes = lp
            }
        }
        dialog.show()
    }
}
