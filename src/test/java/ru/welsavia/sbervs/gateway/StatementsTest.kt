/*
 * Drives the app under Robolectric and checks the xAPI statements that the shared test server
 * records. Each test first counts the statements the server already holds. It then runs one flow
 * (opening a book, or playing and pausing a video) and waits until the expected verbs appear for
 * one material. Finally it reads fields out of the nested statement maps. Every assertion uses
 * sent and at together: sent picks one material's newer statements and keys them by verb, and at
 * walks a key path into one of them.
 */
package ru.welsavia.sbervs.gateway

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.welsavia.sbervs.AppDriver
import ru.welsavia.sbervs.R

/** xAPI statements the app sends while the user reads and watches, as the statements service keeps them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatementsTest {

    /**
     * The server comes from AppDriver and keeps statements from earlier tests, so each test
     * records the list size first and looks only past that index.
     */
    private val server = AppDriver.server

    /** Statements that arrived after [from], for material [id], by verb name ("launched", ...). */
    private fun sent(from: Int, id: Int): Map<String, Map<*, *>> = server.statements.toList().drop(from)
        .filter { (it["object"] as Map<*, *>)["id"] == "https://academy.example/xapi/activities/$id" }
        .associateBy { ((it["verb"] as Map<*, *>)["display"] as Map<*, *>)["en-US"].toString() }

    /**
     * Folds the keys through nested maps and returns null as soon as a level is missing. For
     * example, at("context", "extensions") on a book statement gives null. A non-map value part
     * way along the path throws a ClassCastException instead of giving null.
     */
    private fun Map<*, *>.at(vararg path: String): Any? = path.fold(this as Any?) { node, key -> (node as Map<*, *>?)?.get(key) }

    /**
     * Taps the list row whose visible text equals title. It finds that text view, climbs to the
     * item view the RecyclerView holds and clicks it, then idles the main looper so the click's
     * work runs before the caller goes on.
     */
    private fun AppDriver.clickRow(title: String) {
        // Depth-first search that prunes any subtree that is not shown, so a hidden view with the
        // same text never matches; the first match in child order wins.
        fun find(v: View): View? = when {
            !v.isShown -> null
            v is TextView && v.text.toString() == title -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        // On failure the message lists the screen's texts, which shows what was visible instead of
        // the row.
        var row = find(root()) ?: error("No row $title; screen shows ${texts()}")
        // The match is usually a text view nested inside the row, so this climbs until the direct
        // parent is the RecyclerView and clicks that item view.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun readingABookSendsLaunchedAndPassedForTheUser() {
        // Statements at or after this index can only come from this test's flow.
        val from = server.statements.size
        val app = AppDriver.launchSignedIn()
        app.waitFor("the materials list") { app.shows("Большие данные") }
        app.clickRow("Большие данные")
        app.waitFor("the book screen") { app.activity.findViewById<View>(R.id.readButton)?.isShown == true }
        app.click(R.id.readButton)
        // sent keys statements by verb name with associateBy, so if a verb repeats for the same
        // material only its last statement is kept and checked.
        app.waitFor("the statements") { sent(from, 101).keys.containsAll(listOf("launched", "passed")) }

        val launched = sent(from, 101).getValue("launched")
        assertEquals("http://adlnet.gov/expapi/verbs/launched", launched.at("verb", "id"))
        assertEquals("http://adlnet.gov/expapi/verbs/passed", sent(from, 101).getValue("passed").at("verb", "id"))
        // The actor is the signed-in account, whose name the server records as "42".
        assertEquals("42", launched.at("actor", "account", "name"))
        assertEquals("Большие данные", launched.at("object", "definition", "name", "ru-RU"))
        assertEquals("http://adlnet.gov/expapi/activities/course", launched.at("object", "definition", "type"))
        // a book statement carries no view id
        assertNull(launched.at("context", "extensions"))
    }

    @Test
    fun watchingAVideoSendsPlayedAndPausedOfOneView() {
        val from = server.statements.size
        val app = AppDriver.launchSignedIn()
        app.waitFor("the materials list") { app.shows("Большие данные") }
        // a shared link to the video, opened while the app runs
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/materials/104/view")))
        // The ACTION_VIEW link is delivered to the running activity, which should open material
        // 104's video screen without any taps in the list.
        app.waitFor("the video screen") { app.activity.findViewById<View>(R.id.playButton)?.isShown == true }
        app.click(R.id.playButton)
        // Play must be recorded before the pause is sent, so the two statements can be compared.
        app.waitFor("played") { "played" in sent(from, 104) }
        app.waitFor("the player's controls") { app.activity.findViewById<View>(R.id.exoPlayPause)?.isShown == true }
        app.settle(1500)
        app.click(R.id.exoPlayPause)
        app.waitFor("paused") { "paused" in sent(from, 104) }

        val played = sent(from, 104).getValue("played")
        val paused = sent(from, 104).getValue("paused")
        assertEquals("https://w3id.org/xapi/video/verbs/played", played.at("verb", "id"))
        assertEquals("42", paused.at("actor", "account", "name"))
        // A fresh play reports resumed as "0", the position it started from.
        assertEquals("0", played.at("result", "extensions", "resultExt:resumed"))
        // the pause time is whole seconds of the position the player reached
        assertNotNull(paused.at("result", "extensions", "resultExt:paused").toString().toLongOrNull())
        // The view id ties both statements to one viewing: played and paused must carry the same
        // value, and it must not be null.
        val view = played.at("context", "extensions", "contextExt:viewId")
        assertNotNull(view)
        assertEquals(view, paused.at("context", "extensions", "contextExt:viewId"))
    }
}
