/*
 * Shows the calculator expression on one clipped line whose font is shrunk to fit the available
 * width, and draws a caret over it. Each text layout is stored in the shared expressionLayout
 * state, which both the tap handler and the caret drawing read, so no caret is drawn until the
 * first layout has completed. The caret index comes from uiState.expressionSelection.start, and
 * showCursor decides whether the caret is drawn at all. Taps go to CursorTapDetector together with
 * onUpdateSelection, showCursor and the layout state. invoke must run inside a BoxWithConstraints,
 * whose maxWidth bounds the auto-sizing.
 */
package ak.good.akgocalculator.ui

import ak.good.akgocalculator.CalculatorUiState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * displayExpression is the text that is shown and laid out, while actualExpression is the real
 * input, which can be blank while displayExpression holds other text.
 */
internal class HomeScreenBoxContent(
    private val density: Density,
    private val displayExpression: String,
    private val displayTextStyle: TextStyle,
    private val displayLineHeight: TextUnit,
    private val actualExpression: String,
    private val expressionLayout: MutableState<TextLayoutResult?>,
    private val onUpdateSelection: (Int, Int) -> Unit,
    private val uiState: CalculatorUiState,
    private val cursorColor: Color,
    private val showCursor: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // The box height is one line height plus 4 dp of room; at font scale 1, a 40 sp line
        // height gives a 44 dp box.
        val expressionBlockHeight = with(density) { displayLineHeight.toDp() } + 4.dp
        // Shrinks the font so the expression fits on one line in the available width
        val autoSizedDisplayStyle = rememberAutoSizedSingleLineTextStyle(
            text = displayExpression,
            baseStyle = displayTextStyle,
            minFontSize = 12.sp,
            maxWidthPx = with(density) { boxScope.maxWidth.roundToPx() }
        )
        // The box height is fixed, so the text is centred vertically whatever font size
        // auto-sizing picks.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(expressionBlockHeight),
            contentAlignment = Alignment.CenterEnd
        ) {
            // The pointer handler is restarted only when displayExpression changes.
            Text(
                text = displayExpression,
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(
                        key1 = displayExpression,
                        block = {
                            CursorTapDetector(
                                actualExpression = actualExpression,
                                onUpdateSelection = onUpdateSelection,
                                showCursor = showCursor,
                                expressionLayout = expressionLayout
                            )
                        }
                    )
                    .drawWithContent(
                        onDraw = {
                            drawExpressionCursor(
                                actualExpression = actualExpression,
                                displayExpression = displayExpression,
                                uiState = uiState,
                                cursorColor = cursorColor,
                                showCursor = showCursor,
                                expressionLayout = expressionLayout,
                                drawScope = this
                            )
                        }
                    ),
                color = if (actualExpression.isBlank()) {
                    // A blank actual expression is shown in the dimmer variant color.
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Clip,
                style = autoSizedDisplayStyle,
                onTextLayout = { textLayoutResult ->
                    expressionLayout.value = textLayoutResult
                }
            )
        }
    }

    // Draws the text, then a vertical cursor line at the current selection start
    private fun drawExpressionCursor(
        actualExpression: String,
        displayExpression: String,
        uiState: CalculatorUiState,
        cursorColor: Color,
        showCursor: MutableState<Boolean>,
        expressionLayout: MutableState<TextLayoutResult?>,
        drawScope: ContentDrawScope
    ) {
        // This runs before the early returns, so the text still appears when the caret is hidden
        // or no layout exists yet.
        drawScope.drawContent()
        if (!showCursor.value) return
        // expressionLayout stays null until onTextLayout has run once; its text length then caps
        // the selection, so a start of 15 over 10 laid-out characters puts the caret at 10.
        val layout = expressionLayout.value ?: return
        // With an empty expression the cursor sits after the placeholder text
        val cursorIndex =
            if (actualExpression.isBlank()) displayExpression.length else uiState.expressionSelection.start.coerceIn(
                minimumValue = 0,
                maximumValue = layout.layoutInput.text.length
            )
        // The index is held within the laid-out text before the layout is asked for a caret box.
        val cursorRect = layout.getCursorRect(offset = cursorIndex)
        // The line is centred on the caret box: left 100 and right 102 give x = 101.
        val x = (cursorRect.left + cursorRect.right) / 2f
        // The 2 dp stroke is converted with the draw scope's density, e.g. 5 px at density 2.5.
        drawScope.drawLine(
            color = cursorColor,
            start = Offset(x, cursorRect.top),
            end = Offset(x, cursorRect.bottom),
            strokeWidth = with(drawScope) { 2.dp.toPx() }
        )
    }
}
