/*
 * Pure helpers and small composables for the record screens. The helpers bucket dates and filter
 * records from CalculatorUiState. The composables draw headers, filter controls and record cards,
 * and pass every user action up through callbacks instead of changing state themselves.
 * filteredRecords and bucketFor share daysAgo, so a record's date group and the date-range filter
 * always count calendar days the same way. The single-record items wrap their record in a
 * one-element list and call the item content that RecordItemContent or
 * ExpressionHistoryItemContent returns, with this scope and index 0.
 */
package ak.good.akgocalculator.ui

import ak.good.akgocalculator.CalculationRecord
import ak.good.akgocalculator.CalculatorUiState
import ak.good.akgocalculator.DateRangeFilter
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale

/**
 * A keypad key: its label, and the token it appends when that differs from the label.
 */
data class KeypadKey(val label: String, val raw: String? = null)

/**
 * × and ÷ stand for * and / one for one, so an index is the same place in the raw and the
 * displayed expression; it is only held within both.
 */
fun String.selectionIndex(displayExpression: String, selectionStart: Int): Int {
    /**
     * The index is clamped into 0..min of both lengths. For raw "2*3", display "2×3" and
     * selectionStart 5, the result is 3; for -1 it is 0.
     */
    return selectionStart.coerceIn(0, minOf(length, displayExpression.length))
}

fun formatDateTime(millis: Long): String {
    // A new formatter is built on each call, so no SimpleDateFormat instance is shared. It formats
    // in the default locale and the device time zone, so DetailTest can rebuild the same text from
    // createdAt.
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))
}

/**
 * Whole calendar days, in the device's time zone, from the day of createdAt to today.
 */
private fun daysAgo(createdAt: Long): Long {
    // The timestamp becomes a local date first, so a record from 23:59 yesterday counts as 1 day
    // ago even if it is only minutes old. A future timestamp gives a negative count.
    val day = Instant.ofEpochMilli(createdAt).atZone(ZoneId.systemDefault()).toLocalDate()
    return ChronoUnit.DAYS.between(day, LocalDate.now())
}

fun bucketFor(createdAt: Long): String {
    // Day counts map as follows: 0 or less is today, 1 is yesterday, 2..6 is the 7-day group,
    // 7..29 is the 30-day group and 30 or more is earlier. For example, 7 days ago lands in "近 30
    // 天" and 30 days ago in "更早".
    return when (daysAgo(createdAt)) {
        in Long.MIN_VALUE..0L -> "今天"
        1L -> "昨天"
        in 2L..6L -> "近 7 天"
        in 7L..29L -> "近 30 天"
        else -> "更早"
    }
}

/**
 * Live records, in their list order, that match the search text (expression, result or note)
 * and every filter that is set.
 */
fun filteredRecords(uiState: CalculatorUiState): List<CalculationRecord> {
    // Trimming lets " rent " match a note "Rent". An empty query matches every field, because
    // contains("") is true.
    val query = uiState.searchQuery.trim()
    // The limit is exclusive against daysAgo. TODAY keeps only day 0, LAST_7_DAYS keeps days 0..6
    // and LAST_30_DAYS keeps days 0..29. ALL uses Long.MAX_VALUE, so no date is cut.
    val dayLimit = when (uiState.dateRangeFilter) {
        DateRangeFilter.ALL -> Long.MAX_VALUE
        DateRangeFilter.TODAY -> 1L
        DateRangeFilter.LAST_7_DAYS -> 7L
        DateRangeFilter.LAST_30_DAYS -> 30L
    }
    // filter keeps the list order. Both the display and the raw expression are searched, so "6÷3"
    // and "6/3" find the same record. Deleted records are dropped whatever the filters say.
    return uiState.records.filter { record ->
        !record.deletedState &&
            listOf(record.expressionDisplay, record.expressionRaw, record.resultDisplay, record.note)
                .any { it.contains(query, ignoreCase = true) } &&
            (!uiState.pinnedOnly || record.isPinned) &&
            (!uiState.notedOnly || record.note.isNotBlank()) &&
            daysAgo(record.createdAt) < dayLimit
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

/**
 * A record as a card: a tap runs onClick, a long press onLongClick. In selection mode a checkbox
 * shows whether it is selected; compact cards put expression and result on one line.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RecordCard(
    record: CalculationRecord,
    selectionMode: Boolean,
    selected: Boolean,
    compactMode: Boolean = false,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // combinedClickable puts tap and long press on the whole card. A selected card swaps its
    // container to primaryContainer, so selection shows even without the checkbox.
    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        colors = CardDefaults.elevatedCardColors(
            containerColor = if (selected) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceContainerLow
            },
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selectionMode) {
                // With onCheckedChange set to null the checkbox takes no clicks of its own, so a
                // tap on it reaches the card's onClick.
                Checkbox(checked = selected, onCheckedChange = null)
            }
            if (compactMode) {
                // Compact mode shows one ellipsized line, "expression = result", and leaves out
                // the note.
                Text(
                    "${record.expressionDisplay} = ${record.resultDisplay}",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        record.expressionDisplay,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        "= ${record.resultDisplay}",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // A note made only of spaces shows no line at all.
                    if (record.note.isNotBlank()) {
                        Text(record.note, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

@Composable
fun LazyItemScope.RecordListItem(record: CalculationRecord, onOpenRecord: (String) -> Unit) {
    // The record is wrapped in a one-element list, and the content that RecordItemContent returns
    // is called with this LazyItemScope and index 0.
    RecordItemContent(listOf(record), onOpenRecord)(this, 0)
}

@Composable
fun LazyItemScope.HistoryRecordItem(
    record: CalculationRecord,
    uiState: CalculatorUiState,
    onToggleSelection: (String) -> Unit,
    onOpenRecord: (String) -> Unit,
) {
    // The callbacks that take a record are turned into ones that take an id, so callers deal only
    // in record ids.
    ExpressionHistoryItemContent(
        items = listOf(record),
        uiState = uiState,
        onToggleSelection = { onToggleSelection(it.id) },
        onOpenRecord = { onOpenRecord(it.id) },
    )(this, 0)
}

@Composable
fun SearchHeader() {
    SectionTitle("搜索与筛选")
}

@Composable
fun HistoryFilterPanel(uiState: CalculatorUiState, onSearchChange: (String) -> Unit) {
    // The field shows the query exactly as typed. The query is trimmed only for matching, in
    // filteredRecords.
    OutlinedTextField(
        value = uiState.searchQuery,
        onValueChange = onSearchChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("搜索表达式、结果或备注") },
        singleLine = true,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HistoryToggleRow(
    uiState: CalculatorUiState,
    onDateFilterChange: (DateRangeFilter) -> Unit,
    onTogglePinnedOnly: () -> Unit,
    onToggleNotedOnly: () -> Unit,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // There is one chip per DateRangeFilter entry, in enum order. A chip is selected only when
        // its entry equals the current filter. The two toggle chips after them flip their flags
        // through callbacks.
        DateRangeFilter.entries.forEach { filter ->
            FilterChip(
                selected = uiState.dateRangeFilter == filter,
                onClick = { onDateFilterChange(filter) },
                label = { Text(filter.label) },
            )
        }
        FilterChip(selected = uiState.pinnedOnly, onClick = onTogglePinnedOnly, label = { Text("仅置顶") })
        FilterChip(selected = uiState.notedOnly, onClick = onToggleNotedOnly, label = { Text("仅有备注") })
    }
}

@Composable
fun RecordsHeader() {
    SectionTitle("置顶记录")
}

@Composable
fun DateGroupHeader(title: String) {
    Text(title, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
}

@Composable
fun EmptyRecordsPlaceholder() {
    Text(
        "没有符合条件的记录",
        modifier = Modifier.padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
fun HistoryFooter() {
    Text(
        "长按记录可进入选择模式",
        modifier = Modifier.padding(bottom = 24.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
