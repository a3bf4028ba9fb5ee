// Part of the Android host stand-in: the start command. It does what the launcher and the screen do for the app
// (start MainActivity with the MAIN/LAUNCHER intent, bring each activity the app starts to the front, draw it) and
// what the user does at the login screen; the app does the rest. Not named *Test, so the suite does not run it:
//   mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dstart.user=jstudent -Dstart.password=student-pass
// Each screen shown is saved as target/screens/<n>-<name>.png, and what it lists is printed.
package uk.ac.mitedor.timetables2

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import uk.ac.mitedor.timetables2.model.TimetableDatabase

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class AppHost {
    private val user: String? = System.getProperty("start.user")
    private val password: String? = System.getProperty("start.password")
    private val screens = File("target/screens")
    private var shown = 0

    @Test
    fun start() {
        val app = Host.start()
        screens.mkdirs()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity::class.java.name)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        var next = shadowOf(main.get()).nextStartedActivity
        // Each activity the app starts comes to the front; when it finishes, MainActivity is back.
        while (next != null) {
            main.pause().stop()
            when (next.component?.className) {
                LoginActivity::class.java.name -> if (!login(next)) return
                OnboardingActivity::class.java.name -> onboarding(next)
                else -> println("MainActivity started $next")
            }
            main.restart().resume()
            next = shadowOf(main.get()).nextStartedActivity
        }
        month(main.get())
    }

    /** Shows the login screen; with a username and password, types them and taps the button. True once signed in. */
    private fun login(intent: Intent): Boolean {
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        show(login, "login")
        if (user == null || password == null) {
            println("No -Dstart.user and -Dstart.password given: the login screen stays.")
            return false
        }
        login.findViewById<EditText>(R.id.username).setText(user)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<View>(R.id.loginBtn).performClick()
        val error = login.findViewById<TextView>(R.id.loginError)
        Host.idleUntil(30000) { login.isFinishing || error.visibility == View.VISIBLE }
        if (login.isFinishing) return true
        show(login, "login-error")
        return false
    }

    /** Shows the onboarding screen, and taps Skip as the user would. */
    private fun onboarding(intent: Intent) {
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
        show(onboarding, "onboarding")
        onboarding.findViewById<View>(R.id.skipBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for the timetable download, then shows the month and lists the selected day's events. */
    private fun month(main: MainActivity) {
        val dao = TimetableDatabase.getDatabase(main).TimetableItemDao()
        try {
            Host.idleUntil(30000) { runBlocking(Dispatchers.IO) { dao.getAllDirect() }.isNotEmpty() }
        } catch (e: IllegalStateException) {
            println("No timetable stored after 30 s")
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        show(main, "month")
        val list = main.findViewById<RecyclerView>(R.id.eventListRecyclerView)
        println("Events of the selected day (${main.calViewModel.selectedDay.value?.time}):")
        // The rows below the screen's edge are listed as the user would see them: by scrolling the list.
        val rows = LinkedHashSet<String>()
        do {
            for (i in 0 until list.childCount) {
                val row = list.getChildAt(i)
                fun text(id: Int) = row.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.text ?: ""
                rows += "  ${text(R.id.startTime)}-${text(R.id.endTime)}  ${text(R.id.eventTitle)}  ${text(R.id.eventLocation)}"
            }
            val more = list.canScrollVertically(1)
            list.scrollBy(0, list.height / 2)
        } while (more && rows.size < 50)
        rows.forEach { println(it) }
    }

    /** Lays the activity's window out at 1080x1920, draws it into a PNG, and prints the texts it shows. */
    private fun show(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File(screens, "${++shown}-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen ${activity.javaClass.simpleName} saved as $file; on screen: ${texts(decor).joinToString(" | ")}")
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE || !v.getGlobalVisibleRect(Rect()) -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf((v.text.takeIf { it.isNotBlank() } ?: v.hint ?: "").toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }
}
