// Host for the start command (see README): Robolectric plays the phone. It starts the server
// stand-in, then the app as the launcher, a link, a share or a notification would, runs the main
// looper for a few seconds, prints what is on screen and saves a PNG of the window under target/.
package com.example.bazaklimatapro.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.startup.InitializationProvider
import com.example.bazaklimatapro.MainActivity
import com.example.bazaklimatapro.R
import com.example.bazaklimatapro.stub.StubServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        StubServer.start()
        val context = RuntimeEnvironment.getApplication()
        // What the platform does at process start and Robolectric does not: the manifest's
        // androidx.startup provider (WorkManager) in a process named after the package.
        context.applicationInfo.processName = context.packageName
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        val intent = intentFor(System.getProperty("app.start").orEmpty().trim(), context)
        val component = context.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?: error("no activity for $intent")
        intent.setClassName(component.packageName, component.name)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.name) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()

        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }

        println("=== screen ===")
        println("activity: ${activity.javaClass.simpleName}")
        activity.findViewById<android.webkit.WebView>(R.id.webview)?.let {
            println("webview: ${shadowOf(it).lastLoadedUrl}")
        }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            val alert = dialog as? AlertDialog
            val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text ?: ""
            val message = dialog.findViewById<TextView>(android.R.id.message)?.text ?: ""
            val buttons = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
                .mapNotNull { alert?.getButton(it) }
                .filter { it.visibility == View.VISIBLE }
                .map { it.text }
            println("dialog: title=«$title» message=«$message» buttons=$buttons")
        }
        if (ShadowToast.shownToastCount() > 0) {
            println("toasts: ${ShadowToast.shownToastCount()}, latest: «${ShadowToast.getTextOfLatestToast()}»")
        }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: ${png.absolutePath}")
    }

    /** "" launcher; bkpro://… a link; https://… a notification's EXTRA_URL; share:TEXT a share; a class name its launcher entry. */
    private fun intentFor(spec: String, context: android.content.Context): Intent = when {
        spec.isEmpty() -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(context, MainActivity::class.java)
        spec.startsWith("bkpro:") -> Intent(Intent.ACTION_VIEW, Uri.parse(spec)).setPackage(context.packageName)
        spec.startsWith("https:") -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(context, MainActivity::class.java).putExtra("EXTRA_URL", spec)
        spec.startsWith("share:") -> Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, spec.removePrefix("share:")).setPackage(context.packageName)
        else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(context, "com.example.bazaklimatapro.$spec")
    }
}
