/*
 * Shows one calculation record in detail and passes every user action back through callbacks
 * supplied by the caller. RecordDetailRoute looks up the record in the UI state and hands the
 * result, or null, to RecordDetailScreen. The screen keeps only two pieces of local UI state: a
 * note draft and a delete-confirmation flag. Pinning, saving, deleting, copying and editing all
 * happen in the callbacks, so the values shown change only when a new uiState arrives. DetailRow
 * and ActionButton are small layout helpers.
 */
package ak.good.akgocalculator.ui

import ak.good.akgocalculator.CalculationRecord
import ak.good.akgocalculator.CalculatorUiState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Searches uiState.records again on each recomposition. firstOrNull takes the first match, so if
 * ids were ever duplicated, only the first non-deleted one is shown. An unknown id gives null,
 * which the screen renders as a not-found message.
 */
@Composable
fun RecordDetailRoute(
    modifier: Modifier,
    innerPadding: PaddingValues,
    recordId: String,
    uiState: CalculatorUiState,
    onTogglePin: (String) -> Unit,
    onSaveNote: (String, String) -> Unit,
    onDeleteRecord: (String) -> Unit,
    onCopyResult: (CalculationRecord) -> Unit,
    onCopyExpression: (CalculationRecord) -> Unit,
    onInsertResult: (CalculationRecord) -> Unit,
    onEditExpression: (CalculationRecord) -> Unit
) {
    // Deleted records are treated as missing
    val record = uiState.records.firstOrNull { it.id == recordId && !it.deletedState }

    RecordDetailScreen(
        modifier = modifier,
        innerPadding = innerPadding,
        record = record,
        onTogglePin = onTogglePin,
        onSaveNote = onSaveNote,
        onDeleteRecord = onDeleteRecord,
        onCopyResult = onCopyResult,
        onCopyExpression = onCopyExpression,
        onInsertResult = onInsertResult,
        onEditExpression = onEditExpression
    )
}

/**
 * The record is nullable so the route's lookup result can be passed straight through. Callbacks
 * receive either the record id or the whole record, and the screen itself never changes the
 * record.
 */
@Composable
private fun RecordDetailScreen(
    modifier: Modifier,
    innerPadding: PaddingValues,
    record: CalculationRecord?,
    onTogglePin: (String) -> Unit,
    onSaveNote: (String, String) -> Unit,
    onDeleteRecord: (String) -> Unit,
    onCopyResult: (CalculationRecord) -> Unit,
    onCopyExpression: (CalculationRecord) -> Unit,
    onInsertResult: (CalculationRecord) -> Unit,
    onEditExpression: (CalculationRecord) -> Unit
) {
    // Returning here comes before the remember calls. If the record later turns null, such as when
    // it is removed from uiState, only the message remains and the draft and dialog state leave
    // composition.
    if (record == null) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("记录不存在或已被删除")
        }
        return
    }

    // Keyed on id and note, so the draft resets to the stored note when another record is shown or
    // when the stored note changes. That discards any unsaved typing. Edits stay local until the
    // save button is pressed.
    var noteDraft by remember(record.id, record.note) { mutableStateOf(record.note) }
    // Not keyed, so the flag survives recomposition but starts as false again whenever this part
    // of the screen re-enters composition.
    var showDeleteConfirm by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(innerPadding)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Text(
                text = "记录详情",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold
            )
        }

        item {
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.elevatedCardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHighest
                )
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    DetailRow("完整表达式", record.expressionDisplay)
                    DetailRow("结果", record.resultDisplay)
                    DetailRow("计算时间", formatDateTime(record.createdAt))
                    // This row appears only for records with a sourceRecordId. It states that
                    // relationship without showing the source id.
                    if (record.sourceRecordId != null) {
                        DetailRow("来源记录", "由历史记录继续计算")
                    }
                }
            }
        }

        item {
            OutlinedTextField(
                value = noteDraft,
                onValueChange = { noteDraft = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("备注") },
                placeholder = { Text("写下这条结果的用途") },
                minLines = 2
            )
        }

        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The draft is sent unmodified, including when it is empty.
                FilledTonalButton(
                    onClick = { onSaveNote(record.id, noteDraft) },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("保存备注")
                }
                OutlinedButton(
                    onClick = { onTogglePin(record.id) },
                    modifier = Modifier.weight(1f)
                ) {
                    // The label reads record.isPinned from state, so it flips only after
                    // onTogglePin leads to a new uiState, not at the moment of the click.
                    Text(if (record.isPinned) "取消置顶" else "置顶")
                }
            }
        }

        item {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                SectionTitle("快速操作")
                ActionButton("复制结果") { onCopyResult(record) }
                ActionButton("复制完整表达式") { onCopyExpression(record) }
                ActionButton("将结果带回当前输入") { onInsertResult(record) }
                ActionButton("重新编辑表达式") { onEditExpression(record) }
                // Deleting is a two-step action: this button only opens the confirmation dialog
                // below and does not call onDeleteRecord.
                OutlinedButton(
                    onClick = { showDeleteConfirm = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("删除记录")
                }
            }
        }

        // Trailing space keeps the last button from sitting flush against the end of the scrolled
        // list.
        item { Spacer(modifier = Modifier.height(24.dp)) }
    }

    // The dialog is placed outside the LazyColumn so it overlays the list. Confirming clears the
    // flag before calling onDeleteRecord. If the callback marks the record deleted in uiState, the
    // route's filter yields null and this screen switches to the not-found message.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text("删除记录") },
            text = { Text("该操作会把这条记录移入回收站。") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    onDeleteRecord(record.id)
                }) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) {
                    Text("取消")
                }
            }
        )
    }
}

/**
 * A full-width tonal button used for each of the four quick actions, so they stack with equal
 * width.
 */
@Composable
private fun ActionButton(label: String, onClick: () -> Unit) {
    FilledTonalButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(label)
    }
}

/**
 * Stacks a muted label over its value with a 4 dp gap. No maxLines is set, so long expressions and
 * results wrap instead of being cut off.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            value,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium
        )
    }
}
