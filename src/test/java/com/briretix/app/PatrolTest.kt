package com.briretix.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.briretix.app.database.AppDatabase
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import patrolserver.PatrolServer

/** Shared set-up for the app's tests: the server stand-in, network, GPS and a guard's steps. */
@RunWith(RobolectricTestRunner::class)
abstract class PatrolTest {
    companion object {
        const val GATE_A = """{"id":"CP-01","name":"Gate A"}"""
        const val GATE_B = """{"id":"CP-02","name":"Gate B"}"""
    }

    protected val app: Context = RuntimeEnvironment.getApplication()
    protected lateinit var dataDir: Path
    protected lateinit var server: PatrolServer

    @Before
    fun startServer() {
        dataDir = Files.createTempDirectory("patrol")
        Paths.get(System.getProperty("patrol.server.dir")).toFile().listFiles()!!
            .filter { it.isFile }.forEach { Files.copy(it.toPath(), dataDir.resolve(it.name)) }
        server = PatrolServer.start(dataDir)
        setOnline(true)
    }

    /** Restarts the server stand-in with [edit] applied to one of its data files. */
    protected fun serverData(file: String, edit: (String) -> String) {
        server.stop()
        val path = dataDir.resolve(file)
        Files.writeString(path, edit(Files.readString(path)))
        server = PatrolServer.start(dataDir)
    }

    @After
    fun stopServer() {
        server.stop()
        // The database is one instance per process; each test gets a new application.
        AppDatabase.getDatabase(app).close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    protected fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper until [done] holds, while background threads do their work. */
    protected fun waitFor(seconds: Int = 10, seen: () -> Any? = { null }, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting; seen: ${seen()}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    protected fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** The next activity the app started; Robolectric keeps two lists of them, so both are taken. */
    protected fun popStarted(from: Activity): ShadowActivity.IntentForResult {
        shadowOf(from).nextStartedActivity
        return shadowOf(from).nextStartedActivityForResult
    }

    /** The activity the app started next, created as Android would. */
    protected fun next(from: Activity): Activity {
        val intent = popStarted(from).intent
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return launch(type, intent)
    }

    protected fun type(activity: Activity, id: Int, text: String) =
        activity.findViewById<EditText>(id).setText(text)

    protected fun tap(activity: Activity, id: Int) {
        assertTrue(activity.findViewById<View>(id).performClick())
    }

    protected fun prefs() = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /** The database refuses the main thread, as on a phone. */
    protected fun pendingScans() = java.util.concurrent.Executors.newSingleThreadExecutor()
        .submit<List<com.briretix.app.database.PendingScanEntity>> {
            AppDatabase.getDatabase(app).pendingScanDao().getAllPendingScans()
        }.get()

    protected fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Logs in through the login screen and returns the main screen. */
    protected fun login(user: String = "budi", password: String = "patrol123"): MainActivity {
        val login = launch(LoginActivity::class.java)
        type(login, R.id.etUsername, user)
        type(login, R.id.etPassword, password)
        tap(login, R.id.btnLogin)
        waitFor { login.isFinishing }
        return next(login) as MainActivity
    }

    protected fun grantLocation() = shadowOf(app as android.app.Application)
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** A logged-in guard with location and camera allowed and a fresh GPS fix of 8 m. */
    protected fun guardOnPatrol(lat: Double = -6.2, lng: Double = 106.8): MainActivity {
        grantLocation()
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        val main = login()
        feedFix(8f, lat, lng)
        return main
    }

    /** Puts a QR code of [qr] in front of the camera, taps Scan and hands the scanner's result back. */
    protected fun scan(main: MainActivity, qr: String) {
        val matrix = QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 300, 300)
        val picture = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 300) for (y in 0 until 300) picture.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val file = Files.createTempFile(dataDir, "scene", ".png").toFile()
        ImageIO.write(picture, "png", file)
        System.setProperty("camera.scene", file.path)

        tap(main, R.id.btnScan)
        // Without a fix the app waits up to 5 s for one, then opens the scanner all the same.
        if (shadowOf(main).peekNextStartedActivity() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        }
        val request = popStarted(main)
        val scanner = launch(MLKitScannerActivity::class.java, request.intent)
        waitFor { scanner.isFinishing }
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    /** The status line returns to the GPS state at once; the scan's message stays as a toast. */
    protected fun waitForToast(expected: String) =
        waitFor(seen = { ShadowToast.getTextOfLatestToast() }) { ShadowToast.getTextOfLatestToast() == expected }

    protected fun feedFix(accuracy: Float, lat: Double = -6.2, lng: Double = 106.8) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; this.accuracy = accuracy; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
