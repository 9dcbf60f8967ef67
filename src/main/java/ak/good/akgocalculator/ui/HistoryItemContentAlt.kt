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
internal class ExpressionHistoryItemContentAlt(private val items: List<CalculationRecord>, private val uiState: CalculatorUiState, private val onToggleSelection: (CalculationRecord) -> Unit, private val onOpenRecord: (CalculationRecord) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        val isSelected = entry.id in uiState.selectedRecordIds
        // onClick is keyed on uiState so it is rebuilt when selection mode changes. onLongClick
        // never reads uiState, so its keys leave it out.
        RecordCard(
            record = entry,
            selectionMode = uiState.selectionMode,
            selected = isSelected,
            onLongClick = remember(onToggleSelection, entry) { { onToggleSelection(entry) } },
            onClick = remember(uiState, onToggleSelection, entry, onOpenRecord) {
                {
                    // In selection mode a tap toggles the record instead of opening it
                    if (uiState.selectionMode) onToggleSelection(entry) else onOpenRecord(entry)
                }
            }
        )
    }
}
