package ak.good.akgocalculator.ui

import ak.good.akgocalculator.CalculationRecord
import ak.good.akgocalculator.CalculatorUiState

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Renders one history row by index. The row's selected state depends on whether the record's id is
 * in uiState.selectedRecordIds.
 */
internal class ExpressionHistoryItemContent(private val items: List<CalculationRecord>, private val uiState: CalculatorUiState, private val onToggleSelection: (CalculationRecord) -> Unit, private val onOpenRecord: (CalculationRecord) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val selected = item.id in uiState.selectedRecordIds
        // onClick is keyed on uiState so it is rebuilt when selection mode changes. onLongClick
        // never reads uiState, so its keys leave it out.
        RecordCard(
            record = item,
            selectionMode = uiState.selectionMode,
            selected = selected,
            onLongClick = remember(onToggleSelection, item) { { onToggleSelection(item) } },
            onClick = remember(uiState, onToggleSelection, item, onOpenRecord) {
                {
                    // In selection mode a tap toggles the record instead of opening it
                    if (uiState.selectionMode) onToggleSelection(item) else onOpenRecord(item)
                }
            }
        )
    }
}
