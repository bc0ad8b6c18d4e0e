/*
 * Checks the integrity_channel and pub_scale_channel calls through PluginHost, which attaches the
 * plugin to an engine and an activity when it is built. Each test sends lines through host.line
 * and asserts on the printed output: reply lines shaped "<channel> <method> -> success …" or "->
 * error <code> <message>", and "log <tag>: <message>" lines taken from the log recorded since the
 * last line.
 */
package app.calnovo.plugin

import PluginHost
import org.hamcrest.CoreMatchers.hasItem
import org.hamcrest.CoreMatchers.startsWith
import org.junit.Assert.assertThat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Channels integrity_channel (the real Play Integrity library, on a phone without Play Store) and pub_scale_channel. */
@RunWith(RobolectricTestRunner::class)
class IntegrityAndOfferWallTest {
    /**
     * A new host per test, so each test starts with the activity attached and nothing initialised.
     */
    private val host = PluginHost()

    /**
     * Joins the output of all lines in order; a reply that arrives late may show up under a later
     * line.
     */
    private fun run(vararg lines: String) = lines.flatMap { host.line(it) }

    /**
     * The error suffix expected when a call needs the activity after "detach activity".
     */
    private val noActivity = "-> error Exception Cannot call method using Activity because Activity is not attached to FlutterEngine."

    @Test
    fun getTokenPassesOnThePlayStoreError() {
        val out = run("integrity_channel getToken {\"nonce\":\"bm9uY2Utb2YtdGhlLWRheQ\"}")
        // Only the start of the message is matched, since the error text can go on after it.
        assertThat(out, hasItem(startsWith("integrity_channel getToken -> error IntegrityServiceException -2: Integrity API error (-2)")))
    }

    @Test
    fun getStandardTokenAnswersThePlayIntegrityErrorCode() {
        // The failure comes back as a success reply carrying the code, not as an error reply.
        assertThat(run("integrity_channel getStandardToken {\"hash\":\"aGFzaA\"}"), hasItem("integrity_channel getStandardToken -> success -2"))
    }

    @Test
    fun showIntegrityDialogFirstRequestsAToken() {
        // With no token yet, one is prepared first; its failure is the call's error.
        val out = run("integrity_channel showIntegrityDialog {\"hash\":\"aGFzaA\",\"code\":1}")
        // A log line written with the method's name as its tag, printed before the call's error
        // reply.
        assertThat(out, hasItem("log showIntegrityDialog: 11"))
        assertThat(out, hasItem(startsWith("integrity_channel showIntegrityDialog -> error StandardIntegrityException")))
    }

    @Test
    fun missingIntegrityArgumentsAreErrors() {
        // An empty JSON object gives a map without the key, an argument line with no JSON gives
        // null arguments, and each case must end in an error reply, not a crash.
        assertThat(run("integrity_channel getToken {}"), hasItem(startsWith("integrity_channel getToken -> error NullPointerException")))
        assertThat(run("integrity_channel getStandardToken"), hasItem(startsWith("integrity_channel getStandardToken -> error NullPointerException")))
        assertThat(run("integrity_channel showIntegrityDialog {}"), hasItem(startsWith("integrity_channel showIntegrityDialog -> error NullPointerException")))
    }

    @Test
    fun initAnswersWhatTheInitListenerSays() {
        assertThat(run("pub_scale_channel init {\"user_id\":\"walker-1\"}"), hasItem("pub_scale_channel init -> success true"))
        // No user id: the offer wall refuses to start.
        assertThat(run("pub_scale_channel init {}"), hasItem("pub_scale_channel init -> success false"))
    }

    @Test
    fun showOfferWallNeedsTheActivity() {
        // The offer wall is initialised first so that showing it reaches the activity.
        run("pub_scale_channel init {\"user_id\":\"walker-1\"}")
        val out = run("pub_scale_channel showOfferWall")
        assertThat(out, hasItem("pub_scale_channel showOfferWall -> success null"))
        assertThat(out, hasItem("log alvaRel: Offer wall showed."))
        assertThat(out, hasItem("log alvaRel: Offer wall closed."))
        // Detaches only the activity; the engine stays attached, so the channel still answers, but
        // with an error.
        run("detach activity")
        assertThat(run("pub_scale_channel showOfferWall"), hasItem("pub_scale_channel showOfferWall $noActivity"))
    }

    @Test
    fun rapidoShowsOnlyOnceInitialisedWithTheActivity() {
        // Showing before initRapido fails with the plugin's own IllegalStateException message.
        assertThat(run("pub_scale_channel showRapido"),
            hasItem("pub_scale_channel showRapido -> error IllegalStateException EventEnvelope.initialize has not been called."))
        assertThat(run("pub_scale_channel initRapido {\"user_id\":\"walker-1\"}"), hasItem("pub_scale_channel initRapido -> success null"))
        val shown = run("pub_scale_channel showRapido")
        assertThat(shown, hasItem("log Tag: 1"))
        assertThat(shown, hasItem("pub_scale_channel showRapido -> success null"))
        // After the activity is gone, initialising fails as well, not only showing.
        run("detach activity")
        assertThat(run("pub_scale_channel initRapido {\"user_id\":\"walker-1\"}"), hasItem("pub_scale_channel initRapido $noActivity"))
    }
}
