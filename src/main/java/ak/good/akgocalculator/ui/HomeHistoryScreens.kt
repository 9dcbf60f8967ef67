/*
 * Renders the calculator's home and history screens in Compose, driven entirely by
 * CalculatorUiState, with every user action passed up through callbacks. The home screen shows the
 * prettified expression in a read-only single-line field and draws its own caret. It maps tap
 * positions in the displayed text back to indices in the raw expression through selectionIndex
 * before reporting them. It also shows a preview or error line, a short list of live records, and
 * a keypad. The history screen splits the filtered records into a pinned section and sections
 * grouped by date. The only state kept locally is the last text layout and whether the caret is
 * visible.
 */
package ak.good.akgocalculator.ui

import ak.good.akgocalculator.CalculatorUiState
import ak.good.akgocalculator.DateRangeFilter
import ak.good.akgocalculator.prettifyExpression
import android.view.MotionEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp

/**
 * Finds the largest font size, stepping down 1sp at a time from the base size, at which the text
 * fits on one line within maxWidthPx, and scales the line height by the same factor. For example,
 * with base 28sp and min 16sp, if the text overflows at 28 and 27 but fits at 26, the result is
 * 26sp with lineHeight 26 × ratio. If nothing fits, minFontSize is returned even though the text
 * still overflows.
 */
@Composable
internal fun rememberAutoSizedSingleLineTextStyle(
    text: String,
    baseStyle: TextStyle,
    minFontSize: TextUnit,
    maxWidthPx: Int,
): TextStyle {
    // The measurer is a remember key, so the cached style is recomputed if the measurer instance
    // changes.
    val textMeasurer = rememberTextMeasurer()
    // 28sp is the starting size when the base style leaves fontSize unspecified.
    val baseFontSize = if (baseStyle.fontSize.isUnspecified) 28.sp else baseStyle.fontSize
    // The ratio keeps line spacing proportional as the font shrinks. For example, a 36 line height
    // over a 28 font gives about 1.286. If either value is unspecified or the font size is zero,
    // the ratio falls back to 1.2.
    val lineHeightRatio = if (!baseStyle.fontSize.isUnspecified &&
        !baseStyle.lineHeight.isUnspecified &&
        baseStyle.fontSize.value > 0f
    ) {
        baseStyle.lineHeight.value / baseStyle.fontSize.value
    } else {
        1.2f
    }

    // Measuring can run up to (base − min + 1) times, so the result is cached until the text,
    // style, bounds or measurer change.
    return remember(text, baseStyle, minFontSize, maxWidthPx, textMeasurer) {
        // With empty text or no usable width, the base style is returned untouched, including an
        // unspecified fontSize.
        if (text.isEmpty() || maxWidthPx <= 0) {
            baseStyle
        } else {
            // Shrink 1sp at a time until the text fits on a single line, bottoming out at minFontSize.
            var candidateSize = baseFontSize.value
            // Starting at the minimum means an exhausted loop resolves to minFontSize. If the base
            // size is already below the minimum, the loop never runs.
            var resolvedFontSize = minFontSize
            while (candidateSize >= minFontSize.value) {
                val candidateFontSize = candidateSize.sp
                val candidateStyle = baseStyle.copy(
                    fontSize = candidateFontSize,
                    lineHeight = candidateFontSize * lineHeightRatio,
                )
                // The text is measured with softWrap off, one line, and width capped at
                // maxWidthPx, so hasVisualOverflow is true exactly when the text is wider than the
                // limit.
                val measured = textMeasurer.measure(
                    text = AnnotatedString(text),
                    style = candidateStyle,
                    softWrap = false,
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                    constraints = Constraints(maxWidth = maxWidthPx),
                )
                if (!measured.hasVisualOverflow) {
                    resolvedFontSize = candidateFontSize
                    break
                }
                // Whole-sp steps keep any fractional part of the base size, so 28.5 tries 28.5,
                // 27.5, and so on.
                candidateSize -= 1f
            }

            baseStyle.copy(
                fontSize = resolvedFontSize,
                lineHeight = resolvedFontSize * lineHeightRatio,
            )
        }
    }
}

/**
 * Returns the style's explicit line height. Otherwise it returns 1.2 × the font size, using the
 * fallback size when the style has none. For example, an unset line height with a 24sp font gives
 * 28.8sp.
 */
private fun resolvedLineHeight(style: TextStyle, fallbackFontSize: TextUnit): TextUnit {
    val fontSize = if (!style.fontSize.isUnspecified) style.fontSize else fallbackFontSize
    return if (!style.lineHeight.isUnspecified) {
        style.lineHeight
    } else {
        fontSize * 1.2f
    }
}

/**
 * The opt-in is needed for pointerInteropFilter, which handles taps on the expression field.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HomeScreen(
    modifier: Modifier,
    innerPadding: PaddingValues,
    uiState: CalculatorUiState,
    onUpdateSelection: (Int, Int) -> Unit,
    onAppendToken: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    onEvaluate: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenRecord: (String) -> Unit,
) {
    // Records whose deletedState is true are hidden here, and the remaining records keep their
    // order from uiState.records.
    val latestRecords = uiState.records.filterNot { it.deletedState }
    val valueTextStyle = MaterialTheme.typography.headlineMedium.copy(
        color = MaterialTheme.colorScheme.onSurface,
        textAlign = TextAlign.End,
    )
    val secondaryTextStyle = MaterialTheme.typography.bodyLarge
    val cursorColor = MaterialTheme.colorScheme.primary
    // The field shows the prettified form, while selection indices in uiState refer to the raw
    // expression. A blank expression shows "0", which is not part of either string.
    val displayExpression = prettifyExpression(uiState.currentExpression)
    val displayText = displayExpression.ifBlank { "0" }
    val density = LocalDensity.current
    // The 28sp fallback matches the starting size used by the auto-size helper.
    val valueLineHeight = resolvedLineHeight(valueTextStyle, 28.sp)
    val secondaryLineHeight = resolvedLineHeight(secondaryTextStyle, 16.sp)
    // An error takes precedence over the preview, and the preview is shown as "= value". With
    // neither, the text is empty.
    val supportingText = uiState.expressionError
        ?: uiState.previewResult?.let { "= $it" }.orEmpty()
    val bottomMessageColor = if (uiState.expressionError != null) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The message box reserves one secondary line plus 4dp, so the card keeps its height when the
    // message appears or disappears.
    val bottomMessageMinHeight = with(density) { secondaryLineHeight.toDp() } + 4.dp

    // The layout is reset to null whenever the displayed text changes. This stops hit-testing and
    // caret drawing from using positions measured for old text before onTextLayout reports the new
    // layout.
    var fieldLayout by remember(displayText) { mutableStateOf<TextLayoutResult?>(null) }
    // The caret stays hidden until the first tap or selection change, and nothing here sets it
    // back to false.
    var cursorVisible by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
            ),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                BoxWithConstraints(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The value is rebuilt from uiState on every composition. onValueChange
                    // forwards only the new selection, so the text itself changes only through the
                    // keypad callbacks.
                    BasicTextField(
                        value = TextFieldValue(
                            text = displayText,
                            selection = TextRange(
                                uiState.expressionSelection.start,
                                uiState.expressionSelection.end,
                            ),
                        ),
                        onValueChange = { value: TextFieldValue ->
                            onUpdateSelection(value.selection.start, value.selection.end)
                            cursorVisible = true
                        },
                        textStyle = valueTextStyle,
                        singleLine = true,
                        cursorBrush = SolidColor(Color.Transparent),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(with(density) { valueLineHeight.toDp() })
                            .pointerInteropFilter { event ->
                                if (event.actionMasked == MotionEvent.ACTION_UP) {
                                    // The tap is handled only on finger lift and only once a
                                    // layout exists. The hit position becomes a display offset
                                    // clamped to [0, displayExpression.length]; this clamp also
                                    // maps the "0" placeholder to 0. It is then converted to a
                                    // raw-expression index and reported as a collapsed selection,
                                    // with start equal to end.
                                    fieldLayout?.let { measuredLayout ->
                                        val caretIndex = measuredLayout.getOffsetForPosition(
                                            position = Offset(event.x, event.y),
                                        ).coerceAtMost(displayExpression.length).coerceAtLeast(0)
                                        onUpdateSelection(
                                            uiState.currentExpression.selectionIndex(displayExpression, caretIndex),
                                            uiState.currentExpression.selectionIndex(displayExpression, caretIndex),
                                        )
                                        cursorVisible = true
                                    }
                                }
                                // Returning true consumes every motion event, so the field's own
                                // gesture handling never receives them.
                                true
                            },
                        onTextLayout = { result ->
                            fieldLayout = result
                        },
                        decorationBox = { innerTextField ->
                            Box(modifier = Modifier.fillMaxWidth()) {
                                // The text is drawn first, so the caret canvas paints on top of
                                // it.
                                innerTextField()
                                fieldLayout?.takeIf { cursorVisible }?.let { measuredLayout ->
                                    val caretOffset = uiState.currentExpression.selectionIndex(
                                        displayExpression = displayExpression,
                                        selectionStart = uiState.expressionSelection.start,
                                    ).coerceAtMost(displayExpression.length).coerceAtLeast(0)
                                    // The raw selection start is mapped to a display index and
                                    // clamped to the display length before getCursorRect is
                                    // called. Only the rect's left x is used.
                                    val cursorRect = measuredLayout.getCursorRect(caretOffset)
                                    Canvas(modifier = Modifier.matchParentSize()) {
                                        // The caret is a 3dp vertical line, inset 2dp from the top
                                        // and bottom of the field box.
                                        drawLine(
                                            color = cursorColor,
                                            start = Offset(cursorRect.left, 2.dp.toPx()),
                                            end = Offset(cursorRect.left, size.height - 2.dp.toPx()),
                                            strokeWidth = 3.dp.toPx(),
                                        )
                                    }
                                }
                            }
                        },
                    )
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = bottomMessageMinHeight),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    // Text is omitted when there is no message, but the surrounding Box keeps its
                    // minimum height.
                    if (supportingText.isNotEmpty()) {
                        Text(
                            text = supportingText,
                            color = bottomMessageColor,
                            textAlign = TextAlign.End,
                            style = secondaryTextStyle,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                SectionTitle("最近记录")
                // The header button opens the full history through onOpenHistory.
                TextButton(onClick = onOpenHistory) {
                    Text("查看全部")
                    Spacer(modifier = Modifier.width(4.dp))
                    Icon(imageVector = Icons.Outlined.History, contentDescription = null)
                }
            }
            // The list is shown only when live records exist. Its 118dp height cap is required
            // because a LazyColumn inside a verticalScroll parent would otherwise get an unbounded
            // height and throw.
            if (latestRecords.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 118.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Lazy list keys must be unique, so record ids must not repeat.
                    items(latestRecords, key = { it.id }) { record ->
                        RecordListItem(record = record, onOpenRecord = onOpenRecord)
                    }
                }
            }
        }

        Keypad(
            onAppendToken = onAppendToken,
            onBackspace = onBackspace,
            onClear = onClear,
            onEvaluate = onEvaluate,
        )
    }
}

@Composable
fun HistoryScreen(
    modifier: Modifier,
    innerPadding: PaddingValues,
    uiState: CalculatorUiState,
    onSearchChange: (String) -> Unit,
    onDateFilterChange: (DateRangeFilter) -> Unit,
    onTogglePinnedOnly: () -> Unit,
    onToggleNotedOnly: () -> Unit,
    onToggleSelection: (String) -> Unit,
    onOpenRecord: (String) -> Unit,
) {
    val records = filteredRecords(uiState)
    // Pinned records are taken from the already filtered list, so search and date filters apply to
    // them too.
    val pinnedRecords = records.filter { it.isPinned }
    // The non-pinned rest, so no record is emitted twice (with pinnedOnly set it is empty).
    val remainingRecords = records.filterNot { it.isPinned }
    // groupBy keeps buckets in first-appearance order and keeps the records' order within each
    // bucket, so the sections follow the order of the filtered list.
    val groupedRecords = remainingRecords.groupBy { bucketFor(it.createdAt) }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(innerPadding)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The search header, filter panel and toggle row always lead the list, in that order,
        // regardless of how many records match.
        item {
            SearchHeader()
        }
        item {
            HistoryFilterPanel(
                uiState = uiState,
                onSearchChange = onSearchChange,
            )
        }
        item {
            HistoryToggleRow(
                uiState = uiState,
                onDateFilterChange = onDateFilterChange,
                onTogglePinnedOnly = onTogglePinnedOnly,
                onToggleNotedOnly = onToggleNotedOnly,
            )
        }

        // The pinned header and its items are emitted only when at least one filtered record is
        // pinned.
        if (pinnedRecords.isNotEmpty()) {
            item { RecordsHeader() }
            items(pinnedRecords, key = { it.id }) { record ->
                HistoryRecordItem(
                    record = record,
                    uiState = uiState,
                    onToggleSelection = onToggleSelection,
                    onOpenRecord = onOpenRecord,
                )
            }
        }

        // Each group contributes an unkeyed header item followed by its records keyed by id.
        groupedRecords.forEach { (group, items) ->
            item { DateGroupHeader(title = group) }
            items(items, key = { it.id }) { record ->
                HistoryRecordItem(
                    record = record,
                    uiState = uiState,
                    onToggleSelection = onToggleSelection,
                    onOpenRecord = onOpenRecord,
                )
            }
        }

        // The placeholder depends on the full filtered list, not on the grouped part.
        if (records.isEmpty()) {
            item { EmptyRecordsPlaceholder() }
        }

        // The footer is always the last item.
        item { HistoryFooter() }
    }
}

/**
 * Lays out a 5 × 4 grid of equal-width keys above a full-width evaluate button. Each key's label
 * decides its action: "清空" calls onClear, "<-" calls onBackspace, and every other key appends its
 * raw token if set, or else its label. For example, "÷" appends "/" and "7" appends "7".
 */
@Composable
private fun Keypad(
    onAppendToken: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    onEvaluate: () -> Unit,
) {
    val rows = listOf(
        listOf(KeypadKey("清空"), KeypadKey("<-"), KeypadKey("("), KeypadKey(")")),
        listOf(KeypadKey("7"), KeypadKey("8"), KeypadKey("9"), KeypadKey("÷", "/")),
        listOf(KeypadKey("4"), KeypadKey("5"), KeypadKey("6"), KeypadKey("×", "*")),
        listOf(KeypadKey("1"), KeypadKey("2"), KeypadKey("3"), KeypadKey("-")),
        listOf(KeypadKey("0"), KeypadKey("."), KeypadKey("%"), KeypadKey("+")),
    )

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // weight(1f) gives the four keys in each row equal widths within the 10dp spacing.
                row.forEach { key ->
                    val fontSize = keypadLabelFontSize(key.label)
                    Button(
                        onClick = {
                            when (key.label) {
                                "清空" -> onClear()
                                "<-" -> onBackspace()
                                else -> onAppendToken(key.raw ?: key.label)
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp),
                        contentPadding = PaddingValues(
                            horizontal = 8.dp,
                            vertical = 6.dp,
                        ),
                    ) {
                        // The label is kept to one line, and anything too wide is cut with an
                        // ellipsis instead of wrapping.
                        Text(
                            key.label,
                            fontSize = fontSize,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                    }
                }
            }
        }
        // The evaluate button sits outside the grid and only calls onEvaluate. Any result handling
        // happens in that callback.
        Button(
            onClick = onEvaluate,
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp),
        ) {
            Icon(imageVector = Icons.Outlined.AutoAwesome, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
            Text("计算并复制", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * "清空" gets 18sp. Every other label, including "<-", gets 24sp.
 */
private fun keypadLabelFontSize(label: String): TextUnit = when (label) {
    "清空" -> 18.sp
    "<-" -> 24.sp
    else -> 24.sp
}
