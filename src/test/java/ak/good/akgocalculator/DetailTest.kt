/*
 * UI tests for the record detail screen. Each test launches MainActivity through AppRule and works
 * it by visible text. openDetail seeds a base record and a second record whose source is the base,
 * then opens the base from the home list. The h2000dp qualifier gives a 2000dp-tall screen, so
 * lazily composed lists lay out more of their items for the lookups. One test composes
 * RecordDetailRoute directly, to reach a state the app flow cannot easily produce.
 */
package ak.good.akgocalculator

import ak.good.akgocalculator.ui.RecordDetailRoute
import ak.good.akgocalculator.ui.formatDateTime
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class DetailTest {
    @get:Rule
    val rule = AppRule()

    /**
     * The base record has id "a", displays as "6÷3" and was created now.
     */
    private val base = record("a", "6/3", "2")

    private fun openDetail() {
        // Record "b" is one minute older and names "a" as its source, so only its detail shows the
        // source section.
        rule.start(base, record("b", "2+2", "4", minutesAgo = 1, source = "a"))
        rule.tap("6÷3 = 2")
    }

    /**
     * The match is limited to a dialog ancestor, so it can hit only the confirm button and not
     * another node with the same text.
     */
    private fun confirmDelete() = rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun showsTheRecordAndItsSource() {
        openDetail()
        rule.onNodeWithText("6÷3").assertExists()
        rule.onNodeWithText(formatDateTime(base.createdAt)).assertExists()
        rule.onNodeWithText("来源记录").assertDoesNotExist()
        rule.tap("返回")
        rule.tap("2+2 = 4")
        rule.onNodeWithText("来源记录").assertExists()
    }

    @Test
    fun aMissingRecordSaysSo() {
        rule.start().onActivity {
            // The route gets a state whose only record with id "a" is deleted, and no-op
            // callbacks, so only the not-found message can show.
            it.setContent {
                RecordDetailRoute(
                    Modifier, PaddingValues(), "a", CalculatorUiState(records = listOf(base.copy(deletedState = true))),
                    {}, { _, _ -> }, {}, {}, {}, {}, {},
                )
            }
        }
        rule.onNodeWithText("记录不存在或已被删除").assertExists()
    }

    @Test
    fun aSavedNoteIsTrimmedAndCountsAsNoted() {
        openDetail()
        // The note is typed with spaces around it. The later exact-text lookup of "交通费" passes
        // only if the saved note was trimmed.
        rule.onNode(hasSetTextAction()).performTextInput("  交通费  ")
        rule.tap("保存备注")
        rule.tap("返回")
        rule.tap("查看全部")
        rule.tap("仅有备注")
        rule.onNodeWithText("交通费").assertExists()
        // Record "b" has no note, so the noted-only filter hides its "= 4".
        rule.onNodeWithText("= 4").assertDoesNotExist()
    }

    @Test
    fun pinTogglesItsLabelAndThePinnedSection() {
        openDetail()
        rule.tap("置顶")
        rule.onNodeWithText("取消置顶").assertExists()
        rule.tap("返回")
        rule.tap("查看全部")
        rule.onNodeWithText("置顶记录").assertExists()
        // The pinned record is opened from the history list to unpin it. Back on history, the
        // pinned section header must be gone.
        rule.tap("= 2")
        rule.tap("取消置顶")
        rule.onNodeWithText("置顶").assertExists()
        rule.tap("返回")
        rule.onNodeWithText("置顶记录").assertDoesNotExist()
    }

    @Test
    fun copyPutsResultOrExpressionOnTheClipboard() {
        openDetail()
        // The result copy gives "2". The expression copy gives the raw "6/3", not the displayed
        // "6÷3".
        rule.tap("复制结果")
        assertEquals("2", clipboardText())
        rule.onNodeWithText("结果已复制").assertExists()
        rule.tap("复制完整表达式")
        assertEquals("6/3", clipboardText())
        // The second copy's message is waited for, up to 10 s, instead of being checked at once.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("表达式已复制")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun resultAndExpressionGoBackHomeAndTheNextRecordNamesItsSource() {
        rule.start(base)
        // With "3+" typed, loading the result appends "2". Evaluating then makes a record "3+2 =
        // 5" whose detail names the base record as its source.
        rule.press("3", "+")
        rule.tap("6÷3 = 2")
        rule.tap("将结果带回当前输入")
        rule.field().assert(hasText("3+2"))
        rule.press("计算并复制")
        rule.tap("3+2 = 5")
        rule.onNodeWithText("来源记录").assertExists()
        rule.tap("首页")
        rule.tap("6÷3 = 2")
        rule.tap("重新编辑表达式")
        rule.field().assert(hasText("6÷3"))
    }

    @Test
    fun deleteAsksFirstThenOffersUndo() {
        openDetail()
        // Cancel is tried first, so the test shows the record survives until the dialog is
        // confirmed. After the delete the app is back on the home list, and undo brings the card
        // back.
        rule.tap("删除记录")
        rule.tap("取消")
        rule.tap("删除记录")
        confirmDelete()
        rule.onNodeWithText("记录已删除").assertExists()
        rule.onNodeWithText("6÷3 = 2").assertDoesNotExist()
        rule.onNodeWithText("最近记录").assertExists()
        rule.tap("撤销")
        rule.onNodeWithText("6÷3 = 2").assertExists()
    }

    @Test
    fun homeAndBackNavigate() {
        val scenario = rule.start(base)
        rule.tap("查看全部")
        rule.tap("= 2")
        rule.tap("返回")
        rule.onNodeWithText("历史中心").assertExists()
        rule.tap("= 2")
        rule.tap("首页")
        rule.onNodeWithText("最近记录").assertExists()
        rule.tap("查看全部")
        rule.tap("= 2")
        // The system back button pops one screen at a time: detail to history, then history to
        // home.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("历史中心").assertExists()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("最近记录").assertExists()
    }
}
