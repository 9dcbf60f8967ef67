/*
 * Holds a text selection as start and end offsets; equal offsets mean a plain caret.
 */
package ak.good.akgocalculator

data class ExpressionSelection(
    val start: Int = 0,
    val end: Int = 0
) {
    val isCollapsed: Boolean
        get() = start == end

    /**
     * Clamps both ends to 0..length and swaps them if reversed; with length 3, (5, 1) becomes (1,
     * 3).
     */
    fun coerceIn(length: Int): ExpressionSelection {
        val newStart = start.coerceIn(0, length)
        val newEnd = end.coerceIn(0, length)

        return if (newStart <= newEnd) {
            copy(start = newStart, end = newEnd)
        } else {
            copy(start = newEnd, end = newStart)
        }
    }

    companion object {
        fun collapsed(position: Int): ExpressionSelection {
            return ExpressionSelection(start = position, end = position)
        }
    }
}
