/*
 * UI tests for the history centre. openHistory seeds five records: one pinned today, one today
 * with a note, and one each 3, 20 and 60 days old. Then it opens the full list from home. Results
 * are checked by their "= result" text, and chips and group headers share labels, so header and
 * chip tell them apart by whether the node can be clicked. The tall h2000dp screen lets all groups
 * be laid out at once.
 */
package ak.good.akgocalculator

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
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
class HistoryTest {
    @get:Rule
    val rule = AppRule()

    private fun openHistory() {
        rule.start(
            record("p", "9-4", "5", pinned = true),
            record("t", "1+2", "3", note = "房租"),
            record("w", "6/3", "2", daysAgo = 3),
            record("m", "7*8", "56", daysAgo = 20),
            record("o", "10%", "0.1", daysAgo = 60),
        )
        rule.tap("查看全部")
    }

    /**
     * A date group header has the same text as its filter chip. Only the chip is clickable, so the
     * header matcher excludes click actions.
     */
    private fun header(title: String) = hasText(title) and !hasClickAction()

    private fun chip(label: String) = rule.onNode(hasText(label) and hasClickAction())

    /**
     * Each of the five results must show exactly when it is listed, so one call checks both what
     * is shown and what is hidden.
     */
    private fun shown(vararg results: String) {
        listOf("5", "3", "2", "56", "0.1").forEach { result ->
            val node = rule.onNodeWithText("= $result")
            if (result in results) node.assertExists() else node.assertDoesNotExist()
        }
    }

    @Test
    fun listsPinnedFirstThenDateGroupsThenTheFooter() {
        openHistory()
        // The top edges must be in non-decreasing order, which fixes the vertical order. Each
        // matcher must match exactly one node, so the pinned "= 5" is expected only in the pinned
        // section and not again under today.
        val tops = listOf(
            hasText("置顶记录"), hasText("= 5"), header("今天"), hasText("= 3"), header("近 7 天"), hasText("= 2"),
            header("近 30 天"), hasText("= 56"), header("更早"), hasText("= 0.1"), hasText("长按记录可进入选择模式"),
        ).map { rule.onNode(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        rule.onNodeWithText("没有符合条件的记录").assertDoesNotExist()
    }

    @Test
    fun searchNarrowsTheListAndShowsThePlaceholderWhenNothingMatches() {
        openHistory()
        rule.onNode(hasSetTextAction()).performTextInput("房租")
        shown("3")
        // performTextInput adds to the existing text, so the query becomes "房租x" and nothing
        // matches.
        rule.onNode(hasSetTextAction()).performTextInput("x")
        rule.onNodeWithText("没有符合条件的记录").assertExists()
    }

    @Test
    fun dateRangeNarrowsByCreationTime() {
        openHistory()
        // The 7-day chip keeps the two records from today and the one from 3 days ago. The today
        // chip drops the one from 3 days ago.
        chip("近 7 天").performClick().assertIsSelected()
        shown("5", "3", "2")
        chip("今天").performClick()
        shown("5", "3")
    }

    @Test
    fun pinnedOnlyAndNotedOnlyNarrowTheList() {
        openHistory()
        chip("仅置顶").performClick()
        shown("5")
        // The pinned-only chip is tapped again to turn it off before noted-only is tried, so the
        // two filters do not combine.
        chip("仅置顶").performClick()
        chip("仅有备注").performClick()
        shown("3")
    }

    @Test
    fun aTapOpensTheRecordOrSelectsItInSelectionMode() {
        openHistory()
        rule.tap("= 2")
        rule.onNodeWithText("完整表达式").assertExists()
        rule.tap("返回")
        // In selection mode a tap changes the selection count instead of opening the detail, and a
        // second tap on the same card clears it.
        rule.tap("选择")
        rule.tap("= 2")
        rule.onNodeWithText("已选 1 条").assertExists()
        rule.tap("= 2")
        rule.onNodeWithText("已选 0 条").assertExists()
    }

    @Test
    fun selectedRecordsAreDeletedAfterConfirmingAndComeBackOnUndo() {
        openHistory()
        rule.tap("选择")
        // Delete stays disabled until something is selected. Cancelling the dialog keeps both
        // selections, and undo brings both records back.
        rule.onNodeWithText("删除").assertIsNotEnabled()
        rule.tap("= 2")
        rule.tap("= 56")
        rule.tap("删除")
        rule.onNodeWithText("删除已选记录？").assertExists()
        rule.tap("取消")
        rule.onNodeWithText("已选 2 条").assertExists()
        rule.tap("删除")
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("已删除 2 条记录").assertExists()
        shown("5", "3", "0.1")
        rule.tap("撤销")
        shown("5", "3", "2", "56", "0.1")
        rule.tap("选择")
        // "完成" leaves selection mode and stays on the history centre.
        rule.tap("完成")
        rule.onNodeWithText("历史中心").assertExists()
    }
}
