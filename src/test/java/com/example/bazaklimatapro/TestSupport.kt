package com.example.bazaklimatapro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.example.bazaklimatapro.stub.StubServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Seeded users of the server stand-in (stubs/data/users.json). */
object Seed {
    const val ANNA_COOKIE = "PHPSESSID=stub-sess-anna-7"
    const val ANNA_UID = 7
    const val BORIS_COOKIE = "PHPSESSID=stub-sess-boris-12"
    const val BORIS_UID = 12
}

/** Starts the server stand-in before the app (its trust store must exist first) and resets it after each test. */
abstract class ServerTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = StubServer.start()
    }

    @After
    fun resetServer() = StubServer.reset()

    /** FileProvider keeps its roots per authority for the process, but each test has its own data dir. */
    @After
    fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    /**
     * Android creates the manifest's providers at process start, androidx.startup's among them (it
     * initialises WorkManager) and names the app's process after the package; Robolectric's tests do
     * neither, and WorkManager then runs no work, taking itself for a secondary process. Both are done
     * here, after dropping the WorkManager of the previous test's app, which the class loader keeps.
     */
    @Before
    fun startWorkManager() {
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        WorkManagerImpl.setDelegate(null)
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        app.applicationInfo.processName = app.packageName
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
    }

    val app: Context get() = RuntimeEnvironment.getApplication()

    /** A viewer as MainActivity starts it. */
    fun <T : Activity> viewer(type: Class<T>, url: String): T =
        Robolectric.buildActivity(type, Intent(app, type).putExtra("extra_url", url)).setup().get()

    /** Taps [button] and returns the file the share chooser offers. */
    fun Activity.sharedUri(button: Int): Uri {
        findViewById<View>(button).performClick()
        val send = shadowOf(this).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    }

    /** Saves the session as the WebView would after a sign-in. */
    fun signIn(cookie: String = Seed.ANNA_COOKIE) {
        app.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit().putString("cookies", cookie).commit()
    }
}

/** Runs the main looper (and lets background threads work) until [condition] holds. */
fun waitUntil(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
    if (!condition()) fail("timed out waiting for $what")
}
