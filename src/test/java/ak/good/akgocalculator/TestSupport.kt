/*
 * Shared fixtures for the Robolectric tests. They build records relative to now and seed history
 * through the app's own repository. AppRule launches MainActivity and closes every launch. Short
 * helpers find keys, the field and text, and read the clipboard. loadedViewModel waits until a
 * directly built view model has finished loading. Tests that seed and then start rely on the
 * repository and the activity using the same file in the app's files directory.
 */
package ak.good.akgocalculator

import android.app.Application
import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * One day in milliseconds: 86,400,000.
 */
const val DAY = 24L * 60L * 60L * 1000L

val app: Application get() = RuntimeEnvironment.getApplication()

val historyFile: File get() = File(app.filesDir, "calculator-history.json")

fun record(
    id: String,
    expression: String,
    result: String,
    daysAgo: Long = 0,
    note: String = "",
    pinned: Boolean = false,
    source: String? = null,
    minutesAgo: Long = 0,
): CalculationRecord {
    // For daysAgo 3 and minutesAgo 0, at is now minus 259,200,000 ms. Both time fields get at, and
    // the display form comes from prettifyExpression, so "6/3" shows as "6÷3".
    val at = System.currentTimeMillis() - daysAgo * DAY - minutesAgo * 60_000L
    return CalculationRecord(id, "s1", prettifyExpression(expression), expression, result, at, at, note, pinned, source)
}

/** Writes the history through the app's repository, as an earlier run would have left it. */
fun seed(vararg records: CalculationRecord, sessions: List<CalculationSession> = emptyList(), active: String? = null) {
    // runBlocking waits until the save has finished, so an activity launched next reads the seeded
    // file.
    runBlocking { CalculatorRepository(app).save(CalculatorSnapshot("", active, null, records.toList(), sessions)) }
}

/** The compose rule, with every activity that start() launched closed after the test. */
class AppRule(private val compose: ComposeTestRule = createEmptyComposeRule()) : ComposeTestRule by compose {
    /**
     * Every scenario launched in a test is closed in the finally block, even when the test fails.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    override fun apply(base: Statement, description: Description): Statement = compose.apply(
        object : Statement() {
            override fun evaluate() = try {
                // The factory keeps the first test's Application, and so its files, in a static.
                AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
                base.evaluate()
            } finally {
                scenarios.forEach { it.close() }
            }
        },
        description,
    )

    /**
     * History is seeded only when records are given. With none, whatever an earlier start in the
     * same test saved is loaded again, which HomeTest relies on. waitForIdle lets the first
     * composition finish before the caller looks for nodes.
     */
    fun start(vararg records: CalculationRecord): ActivityScenario<MainActivity> {
        if (records.isNotEmpty()) seed(*records)
        return ActivityScenario.launch(MainActivity::class.java).also {
            scenarios += it
            waitForIdle()
        }
    }
}

/**
 * Requiring the Button role stops a key such as "7" from matching the same text in the field or in
 * a record.
 */
fun ComposeTestRule.key(label: String): SemanticsNodeInteraction =
    onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

/**
 * Each key is scrolled into view before it is clicked, in order.
 */
fun ComposeTestRule.press(vararg labels: String) = labels.forEach { key(it).performScrollTo().performClick() }

fun ComposeTestRule.field(): SemanticsNodeInteraction = onNode(hasSetTextAction())

fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performClick()

/**
 * Returns the text of the primary clip's first item, or null when there is no clip or no text.
 */
fun clipboardText(): String? = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

/** A view model as the app makes it, once its history has loaded. */
fun loadedViewModel(): CalculatorViewModel {
    val viewModel = CalculatorViewModel(app)
    // Polls up to 500 times, about 5 s in all, idling the main looper each time so the loading
    // work posted there can finish.
    repeat(500) {
        if (viewModel.uiState.value.isReady) return viewModel
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    error("the history did not load")
}
