package ru.welsavia.sbervs.ui.common

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import ru.welsavia.sbervs.extension.setRoot

/**
 * Activity hosting a Conductor router in containerId of activityLayout. On a fresh start rootScreen
 * becomes the root, tagged with its class name; after recreation the router restores its stack.
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract val activityLayout: Int

    abstract val containerId: Int

    abstract val rootScreen: Controller

    lateinit var router: Router
        private set

    // Lets ViewPump (Calligraphy fonts, set up in TheApplication) take part in inflation.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(activityLayout)
        router = Conductor.attachRouter(this, findViewById<ViewGroup>(containerId), savedInstanceState)
        if (!router.hasRootController()) {
            router.setRoot(rootScreen)
        }
    }

    override fun onBackPressed() {
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }
}
