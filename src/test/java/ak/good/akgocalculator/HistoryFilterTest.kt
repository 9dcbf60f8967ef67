/*
 * Unit tests of filteredRecords and bucketFor on CalculatorUiState values, with no UI. Records
 * come from the shared record helper, which stamps them relative to now.
 */
package ak.good.akgocalculator

import ak.good.akgocalculator.ui.bucketFor
import ak.good.akgocalculator.ui.filteredRecords
import org.junit.Assert.assertEquals
import org.junit.Test

class HistoryFilterTest {
    /**
     * Only ids are compared, so each assertion checks both which records pass and their order.
     */
    private fun ids(state: CalculatorUiState) = filteredRecords(state).map { it.id }

    @Test
    fun searchLooksAtExpressionResultAndNoteOfLiveRecords() {
        val records = listOf(
            record("e", "6/3", "2"),
            record("r", "40+2", "42"),
            record("n", "1+1", "2", note = "Rent"),
            record("d", "6/3", "2").copy(deletedState = true),
        )
        // "6÷3" matches the display form and "6/3" the raw form, yet "d" is never listed because
        // it is deleted. " rent " matches "Rent" after trimming and ignoring case.
        assertEquals(listOf("e"), ids(CalculatorUiState(records = records, searchQuery = "6÷3")))
        assertEquals(listOf("e"), ids(CalculatorUiState(records = records, searchQuery = "6/3")))
        assertEquals(listOf("r"), ids(CalculatorUiState(records = records, searchQuery = "42")))
        assertEquals(listOf("n"), ids(CalculatorUiState(records = records, searchQuery = " rent ")))
        assertEquals(listOf("e", "r", "n"), ids(CalculatorUiState(records = records)))
    }

    @Test
    fun dateRangesEndAtTheirLastDay() {
        // The records are 0, 1, 6, 7, 29 and 30 days old. Because the day limits are exclusive,
        // day 7 is outside LAST_7_DAYS and day 30 is outside LAST_30_DAYS.
        val records = listOf(0L, 1L, 6L, 7L, 29L, 30L).map { record("$it", "1", "1", daysAgo = it) }
        fun days(filter: DateRangeFilter) = ids(CalculatorUiState(records = records, dateRangeFilter = filter))
        assertEquals(listOf("0", "1", "6", "7", "29", "30"), days(DateRangeFilter.ALL))
        assertEquals(listOf("0"), days(DateRangeFilter.TODAY))
        assertEquals(listOf("0", "1", "6"), days(DateRangeFilter.LAST_7_DAYS))
        assertEquals(listOf("0", "1", "6", "7", "29"), days(DateRangeFilter.LAST_30_DAYS))
        assertEquals(
            listOf("今天", "昨天", "近 7 天", "近 30 天", "近 30 天", "更早"),
            records.map { bucketFor(it.createdAt) },
        )
    }

    @Test
    fun pinnedOnlyAndNotedOnlyTogether() {
        val records = listOf(
            record("pn", "1", "1", pinned = true, note = "a"),
            record("p", "1", "1", pinned = true),
            record("n", "1", "1", note = "b"),
        )
        // With both flags set, a record needs a pin and a non-blank note.
        assertEquals(listOf("pn"), ids(CalculatorUiState(records = records, pinnedOnly = true, notedOnly = true)))
        assertEquals(listOf("pn", "p"), ids(CalculatorUiState(records = records, pinnedOnly = true)))
        assertEquals(listOf("pn", "n"), ids(CalculatorUiState(records = records, notedOnly = true)))
    }
}
