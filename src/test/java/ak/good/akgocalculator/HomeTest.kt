/*
 * UI tests for the home screen: the keypad, editing at the caret, evaluating, the recent list and
 * history that outlives the activity. Each test starts MainActivity through AppRule. Keys are
 * pressed by label with press, and the expression field is found with field.
 */
package ak.good.akgocalculator

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val rule = AppRule()

    @Test
    fun startShowsHome() {
        rule.start()
        // An empty expression shows "0".
        rule.field().assert(hasText("0"))
        rule.onNodeWithText("最近记录").assertIsDisplayed()
        rule.onNodeWithText("查看全部").assertIsDisplayed()
        listOf("清空", "<-", "7", "÷", "×", "%", "计算并复制").forEach { rule.key(it).assertExists() }
    }

    @Test
    fun keypadEntryShowsPrettyTextAndPreview() {
        rule.start()
        // "(" after 2 adds a ×, and × after + replaces the +, so the field reads "2×(3×4)" and the
        // preview is 24.
        rule.press("2", "(", "3", "+", "×", "4", ")")
        rule.field().assert(hasText("2×(3×4)"))
        rule.onNodeWithText("= 24").assertExists()
    }

    @Test
    fun caretTapInsertsDeletesAndClears() {
        rule.start()
        rule.press("1", "2")
        // A tap at the left edge moves the caret to the start, so "5" goes in before "12".
        // Backspace then removes that 5, the character just before the caret.
        rule.field().performTouchInput { click(centerLeft) }
        rule.press("5")
        rule.field().assert(hasText("512"))
        rule.press("<-")
        rule.field().assert(hasText("12"))
        rule.press("清空")
        rule.field().assert(hasText("0"))
    }

    @Test
    fun evaluateShowsCopiesAndRecordsTheResult() {
        rule.start()
        rule.press("1", "+", "2", "计算并复制")
        rule.onNodeWithText("= 3").assertExists()
        assertEquals("3", clipboardText())
        rule.onNodeWithText("1+2 = 3").assertIsDisplayed()
    }

    @Test
    fun invalidExpressionsShowTheirErrorAndMakeNoRecord() {
        rule.start()
        rule.press("计算并复制")
        rule.onNodeWithText("请输入表达式").assertExists()
        rule.press("8", "÷", "0", "计算并复制")
        rule.onNodeWithText("除数不能为 0").assertExists()
        // Clearing first is needed because "8÷0" is still in the field. The final check proves
        // that none of the three errors made a record.
        rule.press("清空", "(", "2", "计算并复制")
        rule.onNodeWithText("缺少右括号").assertExists()
        rule.onNodeWithText(" = ", substring = true).assertDoesNotExist()
    }

    @Test
    fun recentRecordOpensItsDetail() {
        rule.start(record("a", "6/3", "2"))
        rule.tap("6÷3 = 2")
        rule.onNodeWithText("完整表达式").assertExists()
        rule.onNodeWithText("6÷3").assertExists()
    }

    @Test
    fun historyOutlivesTheActivityAndABadFileIsReported() {
        // use closes the first activity. The wait holds until the raw "4*5" reaches the file, so
        // the second launch reads it back from disk. The broken file written next must surface a
        // read-error message.
        rule.start().use {
            rule.press("4", "×", "5", "计算并复制")
            rule.waitUntil(5_000) { historyFile.exists() && historyFile.readText().contains("4*5") }
        }
        rule.start().use { rule.onNodeWithText("4×5 = 20").assertIsDisplayed() }

        historyFile.writeText("{ not json")
        rule.start()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("历史数据读取失败：", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
