/*
 * Renders one row of a lazy record list as a compact, unselected RecordCard for the record at the
 * given index. A click opens that record by its id, and a long click does nothing.
 */
package ak.good.akgocalculator.ui

import ak.good.akgocalculator.CalculationRecord
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class RecordItemContent(
    private val items: List<CalculationRecord>, private val onOpenRecord: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope, index: Int
    ) {
        val record = items[index]
        RecordCard(
            record = record,
            selectionMode = false,
            selected = false,
            compactMode = true,
            onLongClick = remember { EmptyRecordAction },
            onClick = remember(onOpenRecord, record) {
                // The action is remembered per callback and record, so recomposition reuses it
                // until either of them changes.
                OpenRecordAction(
                    onOpenRecord = onOpenRecord, record = record
                )
            }
        )
    }
}
