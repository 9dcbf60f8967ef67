/*
 * Listens for taps on the expression, shows the cursor, and maps each tap position to a text
 * offset. It reports that offset through onUpdateSelection as an empty selection with the same
 * start and end.
 */
package ak.good.akgocalculator.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult

internal suspend fun PointerInputScope.CursorTapDetector(actualExpression: String, onUpdateSelection: (Int, Int) -> Unit, showCursor: MutableState<Boolean>, expressionLayout: MutableState<TextLayoutResult?>) {
    detectTapGestures(
        onTap = { tapPosition ->
            showCursor.value = true
            val layout = expressionLayout.value
            val newCursorPos = if (actualExpression.isNotBlank() && layout != null) {
                // Clamping keeps the offset inside actualExpression: with length 5, an offset of 7
                // becomes 5.
                layout.getOffsetForPosition(tapPosition).coerceIn(0, actualExpression.length)
            } else {
                // When the text is blank or has no layout yet, the cursor goes to the start.
                0
            }
            onUpdateSelection(newCursorPos, newCursorPos)
        }
    )
}
