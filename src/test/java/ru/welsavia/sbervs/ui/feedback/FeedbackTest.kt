/*
 * Drives the profile's support and "what to improve" entries into the feedback form, and checks
 * what the test server's feedback list receives. openProfile signs in and switches to the profile
 * tab. send types text, waits briefly and fires the toolbar's send item, returning whether the
 * menu handled it. Each message carries System.nanoTime, so kept finds only this run's entry among
 * feedback that other tests also sent. The second test also covers a refused send followed by a
 * retry from the error dialog.
 */
package ru.welsavia.sbervs.ui.feedback

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.welsavia.sbervs.AppDriver
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.gateway.FeedbackGateway

/** Profile → support / "what to improve" → the feedback form, sent to the feedback service. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackTest {

    /**
     * Waiting for the user's surname shows the profile has loaded before any entry is tapped.
     */
    private fun openProfile(): AppDriver {
        val app = AppDriver.launchSignedIn()
        app.waitFor("the tabs") { app.shows("Профиль") }
        app.click(R.id.menu_bn_profile)
        app.waitFor("the profile") { app.shows("Иванов") }
        return app
    }

    /**
     * The last controller in the router's backstack is the screen on top.
     */
    private fun AppDriver.top() = activity.router.backstack.last().controller()

    /**
     * Fails with a ClassCastException when the form is not the top screen.
     */
    private fun AppDriver.form(): FeedbackScreen = top() as FeedbackScreen

    /** Types [text] and taps the toolbar's send item; false when the item is disabled. */
    private fun AppDriver.send(text: String): Boolean {
        form().view!!.findViewById<EditText>(R.id.feedBackEditText).setText(text)
        // Gives the form time to take in the new text before the send item is fired.
        settle(100)
        return form().view!!.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.sendFeedback, 0)
    }

    /**
     * Matches on the message field only, which the nanoTime suffix makes unique to this run.
     */
    private fun kept(message: String) = AppDriver.server.feedback.toList().filter { it["message"] == message }

    @Test
    fun supportMessageReachesTheServiceThenTheFormCloses() {
        val app = openProfile()
        app.click(R.id.technicalSupportView)
        app.waitFor("the support form") { app.top() is FeedbackScreen && app.shows("Опишите проблему, и мы постараемся помочь") }
        // With empty text the send item refuses, so nothing is sent.
        assertFalse("empty text is not sent", app.send(""))

        val message = "Не открывается книга ${System.nanoTime()}"
        assertTrue(app.send(message))
        app.waitFor("the form to close") { app.top() !is FeedbackScreen }
        // single() also asserts that the message arrived exactly once.
        val sent = kept(message).single()
        // The service receives the signed-in user's e-mail as identifier and the app's api key.
        assertEquals("ivanov@example.org", sent["useridentifier"])
        assertEquals("sbervs-android", sent["apiKey"])
        assertEquals("Спасибо! Мы ответим вам в ближайшее время", ShadowToast.getTextOfLatestToast())
        // After closing, the profile with the user's name is shown again.
        assertTrue(app.shows("Иван Петрович"))
    }

    @Test
    fun refusedMessageShowsTheErrorAndRetrySendsTheNewText() {
        val app = openProfile()
        app.click(R.id.feedbackAppView)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // "what to improve"
        app.waitFor("the improve form") { app.top() is FeedbackScreen && app.shows("Расскажите, что нам стоит улучшить в приложении") }

        // blank text passes the form but the service answers 400
        assertTrue(app.send("   "))
        app.waitFor("the error dialog") { ShadowDialog.getLatestDialog()?.let { it.isShowing && app.texts(it.window!!.decorView).contains("Не удалось отправить сообщение") } == true }
        // After the refusal the form stays open under the error dialog.
        assertTrue(app.top() is FeedbackScreen)

        val message = "Добавьте тёмную тему ${System.nanoTime()}"
        // The text is replaced before retry, so the retry must send the new message, not the blank
        // one.
        app.form().view!!.findViewById<EditText>(R.id.feedBackEditText).setText(message)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() // retry
        // After a successful retry the app returns to PrimaryScreen.
        app.waitFor("the form to close") { app.top() is ru.welsavia.sbervs.ui.main.PrimaryScreen }
        assertEquals(1, kept(message).size)
        assertEquals("Спасибо за ваши предложения!", ShadowToast.getTextOfLatestToast())
        // FeedbackGateway records the successful send, and its flag now emits true.
        assertTrue(StandAloneContext.koinContext.get<FeedbackGateway>().isFeedbackSentObservable().blockingFirst())
    }
}
