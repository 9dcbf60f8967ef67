/*
 * Drives CalculatorViewModel directly under Robolectric, with no UI. The tests cover the rules for
 * appending tokens, the rollover to a new session after 30 idle minutes, and a repository save and
 * load round trip through the history file. History is written first with seed. The view model
 * comes from loadedViewModel, which returns only once loading is done, so no test acts on a
 * half-loaded state.
 */
package ak.good.akgocalculator

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalculatorViewModelTest {
    @Test
    fun appendRules() {
        val viewModel = loadedViewModel()
        // typed clears the expression before each sequence, so every assertion starts from an
        // empty expression.
        fun typed(vararg tokens: String): String {
            viewModel.clearExpression()
            tokens.forEach(viewModel::appendToken)
            return viewModel.uiState.value.currentExpression
        }
        // A second operator replaces the first, except that a minus is kept as a sign. Operators
        // and % that cannot start an expression are dropped. A second dot in a number and an
        // unmatched ")" are ignored. "." after an operator becomes "0.". A leading 0 is replaced,
        // and "(" after a digit adds "*".
        assertEquals("3*", typed("3", "+", "*"))
        assertEquals("-", typed("*", "-"))
        assertEquals("(-", typed("(", "+", "-"))
        assertEquals("-", typed("-", "*"))
        assertEquals("(-", typed("(", "-", "+"))
        assertEquals("3+0.", typed("3", "+", "."))
        assertEquals("1.5", typed("1", ".", "5", "."))
        assertEquals("5", typed("0", "5"))
        assertEquals("2*(", typed("2", "("))
        assertEquals("(2)", typed("(", "2", ")", ")"))
        assertEquals("2", typed("2", ")"))
        assertEquals("5%%", typed("%", "5", "%", "%"))
        assertEquals("5+", typed("5", "+", "%"))
    }

    @Test
    fun aNewSessionStartsAfterThirtyIdleMinutes() {
        fun sessionsAfterEvaluating(minutesIdle: Long): List<CalculationSession> {
            // A record and its session are both stamped minutesIdle in the past, and "s1" is made
            // active, so the next evaluation measures the idle time from that moment.
            val last = record("r", "1+1", "2", minutesAgo = minutesIdle)
            val session = CalculationSession("s1", "会话", last.createdAt, last.createdAt, 1)
            seed(last, sessions = listOf(session), active = "s1")
            val viewModel = loadedViewModel()
            viewModel.appendToken("7")
            viewModel.evaluateCurrentExpression()
            // Its save must land before the next seed.
            while (!historyFile.readText().contains("\"expressionRaw\":\"7\"")) Thread.sleep(10)
            return viewModel.uiState.value.sessions
        }
        // After 29 idle minutes the new record joins s1 and its count becomes 2. After 31 minutes
        // a new session with preview "7" comes first in the list and s1 stays as the second.
        assertEquals(listOf("s1" to 2), sessionsAfterEvaluating(29).map { it.id to it.recordCount })
        val sessions = sessionsAfterEvaluating(31)
        assertEquals(2, sessions.size)
        assertNotEquals("s1", sessions.first().id)
        assertEquals("7", sessions.first().latestExpressionPreview)
    }

    @Test
    fun theRepositoryReadsBackWhatItSaved() {
        // The snapshot sets a note, a pin, a source id and a pinned session with previews, so the
        // round trip covers the optional fields as well as the defaults.
        val snapshot = CalculatorSnapshot(
            "",
            "s1",
            null,
            listOf(record("a", "6/3", "2", note = "n", pinned = true, source = "z"), record("b", "1", "1")),
            listOf(CalculationSession("s1", "会话", 1L, 2L, 2, "6÷3", "2", isPinned = true)),
        )
        val repository = CalculatorRepository(app)
        runBlocking { repository.save(snapshot).getOrThrow() }
        assertEquals(snapshot, runBlocking { repository.load() })
        // A blank file loads as the default CalculatorSnapshot rather than failing.
        historyFile.writeText(" ")
        assertEquals(CalculatorSnapshot(), runBlocking { repository.load() })
    }
}
