/*
 * Shows the app name, version name and version code on a static page whose toolbar navigation
 * closes it. The version data comes from the package manager through readVersionInfo. That method
 * picks the API variant for the running platform level and falls back to fixed values when the
 * lookup fails.
 */
package com.zalraren.warrantydoc.ui.about

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.zalraren.warrantydoc.R

class AboutAppActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tv_about_page_app_name).text = getString(R.string.app_name)

        val (versionName, versionCode) = readVersionInfo()
        findViewById<TextView>(R.id.tv_about_version_line).text =
            getString(R.string.about_app_version_name_fmt, versionName)
        findViewById<TextView>(R.id.tv_about_version_code).text =
            getString(R.string.about_app_version_code_fmt, versionCode)
    }

    private fun readVersionInfo(): Pair<String, Long> {
        return try {
            val pm = packageManager
            // Platform level 33 and above use the overload that takes a PackageInfoFlags object;
            // older levels use the int-flag form.
            val info: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, 0)
            }
            // A null versionName falls back to the same "1.0.0" that is returned when the package
            // lookup throws.
            val name = info.versionName ?: "1.0.0"
            // From level 28, longVersionCode is read, which also includes versionCodeMajor;
            // earlier levels widen the int versionCode.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
            name to code
        } catch (_: PackageManager.NameNotFoundException) {
            "1.0.0" to 100L
        }
    }

    companion object {
        fun intent(context: Context): Intent =
            Intent(context, AboutAppActivity::class.java)
    }
}
