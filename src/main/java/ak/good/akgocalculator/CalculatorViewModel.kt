/*
 * Drives a calculator screen with a saved history. Keypad input edits an expression string under
 * simple syntax rules, a live preview is recomputed on each edit, and evaluation turns the
 * expression into a stored record grouped into time-based sessions. All visible data lives in one
 * immutable CalculatorUiState held by a MutableStateFlow, and each action builds a new copy,
 * re-sorts records and recomputes session summaries. persistState then writes records and sessions
 * through the repository in a coroutine. One-shot messages, such as load or save failures and undo
 * offers, go out through a buffered channel instead of the state. Loading runs once from init, and
 * its result replaces whatever state existed before it finished.
 */
package ak.good.akgocalculator

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CalculatorViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = CalculatorRepository(application.applicationContext)
    private val _uiState = MutableStateFlow(CalculatorUiState())
    val uiState: StateFlow<CalculatorUiState> = _uiState.asStateFlow()
    /**
     * A buffered channel lets non-suspending callers queue events without waiting for a collector,
     * and receiveAsFlow hands each event to a single collector only once, so a snackbar is not
     * replayed after recomposition or resubscription.
     */
    private val eventsChannel = Channel<CalculatorEvent>(Channel.BUFFERED)
    val events: Flow<CalculatorEvent> = eventsChannel.receiveAsFlow()
    /**
     * Holds only the ids from the latest soft delete, so undo restores just that batch; a newer
     * deletion overwrites it, and a successful undo empties it.
     */
    private var lastDeletedRecordIds = emptySet<String>()

    /**
     * Loading is asynchronous, so uiState starts from the default CalculatorUiState until
     * loadState replaces it wholesale.
     */
    init {
        viewModelScope.launch {
            loadState()
        }
    }

    fun appendToken(token: String) {
        val current = _uiState.value
        val currentExpression = current.currentExpression
        val selection = currentSelection(current)
        // Syntax rules only apply when typing at the end of the expression with no range selected;
        // inside the text the token is inserted verbatim, so mid-expression edits can produce
        // input the append helpers would have rejected.
        val editResult = if (selection.isCollapsed && selection.end == currentExpression.length) {
            val updated = when (token) {
                "+", "-", "*", "/" -> appendOperator(currentExpression, token)
                "%" -> appendPercent(currentExpression)
                "(" -> appendOpeningParenthesis(currentExpression)
                ")" -> appendClosingParenthesis(currentExpression)
                "." -> appendDecimal(currentExpression)
                else -> appendDigit(currentExpression, token)
            }
            // After an append the cursor is placed at the new end, so further keypad input keeps
            // going through the append rules.
            ExpressionEdit(updated, ExpressionSelection.collapsed(updated.length))
        } else {
            replaceSelection(currentExpression, selection, token)
        }
        // Once an edit empties the expression, the link to a reloaded record is dropped, so the
        // next evaluation is not recorded as derived from it.
        updateExpression(editResult.expression, if (editResult.expression.isBlank()) null else current.pendingSourceRecordId, editResult.selection)
    }

    fun backspace() {
        val current = _uiState.value
        val currentExpression = current.currentExpression
        if (currentExpression.isBlank()) return
        val selection = currentSelection(current)
        // With a range selected, the whole range is removed; otherwise the character before the
        // cursor is removed. For example, a cursor at 3 in "123" deletes index 2, leaving "12"
        // with the cursor at 2. A cursor at 0 leaves the state untouched.
        val editResult = when {
            !selection.isCollapsed -> replaceSelection(currentExpression, selection, "")
            selection.start == 0 -> return
            else -> replaceSelection(currentExpression, ExpressionSelection(selection.start - 1, selection.start), "")
        }
        updateExpression(editResult.expression, if (editResult.expression.isBlank()) null else current.pendingSourceRecordId, editResult.selection)
    }

    fun clearExpression() {
        updateExpression("", pendingSourceRecordId = null, selection = ExpressionSelection.collapsed(0))
    }

    /**
     * Raw indices from the text field are clamped to the current length, and the state object is
     * returned unchanged when nothing moved.
     */
    fun updateSelection(start: Int, end: Int) {
        _uiState.update { current ->
            val next = ExpressionSelection(start, end).coerceIn(current.currentExpression.length)
            if (next == current.expressionSelection) current else current.copy(expressionSelection = next)
        }
    }

    fun evaluateCurrentExpression() {
        val current = _uiState.value
        // Trimming here means the stored record, the raw expression and the cursor position all
        // use the trimmed text, not what was typed.
        val expression = current.currentExpression.trim()
        if (expression.isBlank()) {
            setExpressionError("请输入表达式")
            return
        }

        // Any exception from evaluating or formatting is caught, and its message, or a fallback
        // text, becomes the inline expression error; on failure no record is created and nothing
        // is persisted.
        runCatching {
            ExpressionEvaluator.format(ExpressionEvaluator.evaluate(expression))
        }.onSuccess { displayResult ->
            val timestamp = System.currentTimeMillis()
            // Session counts and timestamps are refreshed before the session is resolved, so the
            // idle-gap check sees the current set of non-deleted records.
            val refreshedSessions = refreshSessions(current.sessions, current.records)
            val workingSession = resolveSession(
                sessions = refreshedSessions,
                records = current.records,
                activeSessionId = current.activeSessionId,
                timestamp = timestamp,
            )
            val newRecord = CalculationRecord(
                id = UUID.randomUUID().toString(),
                sessionId = workingSession.id,
                expressionDisplay = prettifyExpression(expression),
                expressionRaw = expression,
                resultDisplay = displayResult,
                createdAt = timestamp,
                updatedAt = timestamp,
                sourceRecordId = current.pendingSourceRecordId,
            )
            // The new record is prepended, then sorted by createdAt descending, so it ends up
            // first because its timestamp is the latest.
            val newRecords = sortRecords(listOf(newRecord) + current.records)
            // The working session may be brand new, so it is upserted before refreshSessions
            // recounts its records, which includes the record just added.
            val newSessions = sortSessions(
                refreshSessions(upsertSession(refreshedSessions, workingSession), newRecords),
            )

            // The assignment uses the snapshot taken at the start instead of update, replacing any
            // state change made in between.
            _uiState.value = current.copy(
                isReady = true,
                currentExpression = expression,
                previewResult = displayResult,
                expressionError = null,
                records = newRecords,
                sessions = newSessions,
                activeSessionId = workingSession.id,
                pendingSourceRecordId = null,
                expressionSelection = ExpressionSelection.collapsed(expression.length),
            )
            persistState()
        }.onFailure { throwable ->
            setExpressionError(throwable.message ?: "表达式无效")
        }
    }

    fun loadRecord(recordId: String, mode: RecordLoadMode) {
        val current = _uiState.value
        // Unknown or soft-deleted ids are ignored without any message.
        val record = current.records.firstOrNull { it.id == recordId && !it.deletedState } ?: return
        val nextEdit = when (mode) {
            // RESULT splices the stored result into the current text at the cursor, while
            // EXPRESSION discards the current text and restores the raw expression with the cursor
            // at its end.
            RecordLoadMode.RESULT -> insertResultIntoCurrentExpression(
                current = current.currentExpression,
                result = record.resultDisplay,
                selection = currentSelection(current),
            )

            RecordLoadMode.EXPRESSION -> ExpressionEdit(
                expression = record.expressionRaw,
                selection = ExpressionSelection.collapsed(record.expressionRaw.length),
            )
        }
        val timestamp = System.currentTimeMillis()
        // Bumping updatedAt does not move the record in the list, since records are sorted by
        // createdAt; it can, however, change which record its session shows as latest and raise
        // the session's updatedAt.
        val updatedRecords = current.records.map { item ->
            if (item.id == recordId) item.copy(updatedAt = timestamp) else item
        }
        _uiState.value = current.copy(
            currentExpression = nextEdit.expression,
            previewResult = previewFor(nextEdit.expression),
            expressionError = null,
            records = sortRecords(updatedRecords),
            sessions = sortSessions(refreshSessions(current.sessions, updatedRecords)),
            pendingSourceRecordId = record.id,
            expressionSelection = nextEdit.selection,
        )
        persistState()
    }

    /**
     * Same timestamp bump as loadRecord but without touching the expression, so the record's
     * session moves up among unpinned sessions.
     */
    fun markRecordUsed(recordId: String) {
        val current = _uiState.value
        val record = current.records.firstOrNull { it.id == recordId && !it.deletedState } ?: return
        val timestamp = System.currentTimeMillis()
        val updatedRecords = current.records.map { item -> if (item.id == record.id) item.copy(updatedAt = timestamp) else item }
        _uiState.update { state ->
            state.copy(
                records = sortRecords(updatedRecords),
                sessions = sortSessions(refreshSessions(state.sessions, updatedRecords)),
            )
        }
        persistState()
    }

    fun toggleRecordPin(recordId: String) {
        val current = _uiState.value
        val timestamp = System.currentTimeMillis()
        // The pin flag is flipped, not set, so repeating the call with the same id reverts it;
        // records stay ordered by createdAt, and pinning does not move them.
        val updatedRecords = current.records.map { record ->
            if (record.id == recordId) {
                record.copy(isPinned = !record.isPinned, updatedAt = timestamp)
            } else {
                record
            }
        }
        _uiState.update { state ->
            state.copy(
                records = sortRecords(updatedRecords),
                sessions = sortSessions(refreshSessions(state.sessions, updatedRecords)),
            )
        }
        persistState()
    }

    fun updateRecordNote(recordId: String, note: String) {
        // Surrounding whitespace is stripped, so a note of only spaces is stored as an empty
        // string.
        val trimmed = note.trim()
        val current = _uiState.value
        val timestamp = System.currentTimeMillis()
        val updatedRecords = current.records.map { record ->
            if (record.id == recordId) {
                record.copy(note = trimmed, updatedAt = timestamp)
            } else {
                record
            }
        }
        _uiState.update { state ->
            state.copy(
                records = sortRecords(updatedRecords),
                sessions = sortSessions(refreshSessions(state.sessions, updatedRecords)),
            )
        }
        persistState()
    }

    fun updateSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
    }

    fun setDateRangeFilter(filter: DateRangeFilter) {
        _uiState.update { it.copy(dateRangeFilter = filter) }
    }

    fun togglePinnedOnly() {
        _uiState.update { it.copy(pinnedOnly = !it.pinnedOnly) }
    }

    fun toggleNotedOnly() {
        _uiState.update { it.copy(notedOnly = !it.notedOnly) }
    }

    /**
     * Turning selection mode off clears the selection, while turning it on keeps any ids already
     * selected.
     */
    fun setSelectionMode(enabled: Boolean) {
        _uiState.update { current ->
            current.copy(
                selectionMode = enabled,
                selectedRecordIds = if (enabled) current.selectedRecordIds else emptySet(),
            )
        }
    }

    fun toggleRecordSelection(recordId: String) {
        _uiState.update { current ->
            val selected = current.selectedRecordIds.toMutableSet()
            // Set.add returns false when the id was already present, so the same call doubles as
            // deselection.
            if (!selected.add(recordId)) {
                selected.remove(recordId)
            }
            current.copy(
                selectionMode = selected.isNotEmpty() || current.selectionMode,
                selectedRecordIds = selected,
            )
        }
    }

    fun deleteRecord(recordId: String) {
        softDeleteRecords(setOf(recordId), "记录已删除")
    }

    fun deleteSelectedRecords() {
        val ids = _uiState.value.selectedRecordIds
        // An empty selection is a no-op, so no empty deletion replaces the pending undo batch.
        if (ids.isEmpty()) return
        softDeleteRecords(ids, "已删除 ${ids.size} 条记录")
    }

    fun undoLastDeletion() {
        if (lastDeletedRecordIds.isEmpty()) return
        val ids = lastDeletedRecordIds
        val timestamp = System.currentTimeMillis()
        // Records are only flagged, never removed, so undo just clears the deletedState flag and
        // refreshSessions counts them again.
        val restoredRecords = _uiState.value.records.map { record ->
            if (ids.contains(record.id)) record.copy(deletedState = false, updatedAt = timestamp) else record
        }
        _uiState.update { current ->
            current.copy(
                records = sortRecords(restoredRecords),
                sessions = sortSessions(refreshSessions(current.sessions, restoredRecords)),
            )
        }
        lastDeletedRecordIds = emptySet()
        persistState()
        showSnackbar("已恢复删除内容")
    }

    /**
     * Called once from init; on a read failure the user is told and the screen starts from an
     * empty snapshot instead of staying unready.
     */
    private suspend fun loadState() {
        val snapshot = runCatching { repository.load() }
            .getOrElse { throwable ->
                sendSnackbar("历史数据读取失败：${throwable.message ?: "未知错误"}")
                CalculatorSnapshot()
            }
        // Stored session summaries are recomputed from the loaded records, so counts and previews
        // do not depend on what was saved.
        val sessions = sortSessions(refreshSessions(snapshot.sessions, snapshot.records))
        // A saved active session is kept only if it still exists. Otherwise the first session with
        // live records is used, in sorted order, so a pinned one comes first. The value is null
        // when there is none, which makes the next evaluation start a new session.
        val activeSessionId = snapshot.activeSessionId
            ?.takeIf { current -> sessions.any { it.id == current } }
            ?: sessions.firstOrNull { it.recordCount > 0 }?.id
        _uiState.value = CalculatorUiState(
            currentExpression = "",
            expressionSelection = ExpressionSelection.collapsed(0),
            isReady = true,
            records = sortRecords(snapshot.records),
            sessions = sessions,
            activeSessionId = activeSessionId,
        )
    }

    /**
     * The default pendingSourceRecordId is read from the state when the call is made, so callers
     * that omit it keep the current link. The default selection puts the cursor at the end of the
     * new text.
     */
    private fun updateExpression(
        expression: String,
        pendingSourceRecordId: String? = _uiState.value.pendingSourceRecordId,
        selection: ExpressionSelection = ExpressionSelection.collapsed(expression.length),
    ) {
        val nextSelection = selection.coerceIn(expression.length)
        _uiState.update { current ->
            current.copy(
                currentExpression = expression,
                previewResult = previewFor(expression),
                expressionError = null,
                pendingSourceRecordId = pendingSourceRecordId,
                expressionSelection = nextSelection,
            )
        }
    }

    private fun setExpressionError(message: String) {
        _uiState.update { it.copy(expressionError = message) }
    }

    private fun softDeleteRecords(recordIds: Set<String>, message: String) {
        if (recordIds.isEmpty()) return
        val timestamp = System.currentTimeMillis()
        // Records are marked deleted in place and stay in the list and in storage, which is what
        // lets undoLastDeletion restore them.
        val updatedRecords = _uiState.value.records.map { record ->
            if (recordIds.contains(record.id)) {
                record.copy(deletedState = true, updatedAt = timestamp)
            } else {
                record
            }
        }
        _uiState.update { current ->
            current.copy(
                records = sortRecords(updatedRecords),
                sessions = sortSessions(refreshSessions(current.sessions, updatedRecords)),
                selectedRecordIds = emptySet(),
                selectionMode = false,
            )
        }
        // Only this batch stays undoable; the snackbar action offered next refers to it.
        lastDeletedRecordIds = recordIds
        persistState()
        showSnackbar(message, actionLabel = "撤销", canUndo = true)
    }

    private fun persistState() {
        // The state is captured before the coroutine starts, so the save writes exactly what this
        // action produced even if later actions change the state first.
        val snapshot = _uiState.value
        viewModelScope.launch {
            // The save result is checked, and on failure a snackbar reports it, while the
            // in-memory state is kept.
            repository.save(
                CalculatorSnapshot(
                    "",
                    snapshot.activeSessionId,
                    null,
                    snapshot.records,
                    snapshot.sessions,
                ),
            ).onFailure { throwable ->
                sendSnackbar("历史记录保存失败：${throwable.message ?: "未知错误"}")
            }
        }
    }

    /**
     * Returns either the active session with a fresh updatedAt or a new session titled with the
     * current time. Nothing is stored here; the caller upserts the returned session.
     */
    private fun resolveSession(
        sessions: List<CalculationSession>,
        records: List<CalculationRecord>,
        activeSessionId: String?,
        timestamp: Long,
    ): CalculationSession {
        val current = sessions.find { it.id == activeSessionId }
        // A new session starts when none is active or the active one has been idle longer than the gap.
        return when {
            current == null -> CalculationSession(
                id = UUID.randomUUID().toString(),
                title = generateSessionTitle(timestamp),
                createdAt = timestamp,
                updatedAt = timestamp,
            )
            // The gap is measured from the newest live record's createdAt. With a gap of 1,800,000
            // ms, a record made 31 minutes ago starts a new session, while one made 29 minutes ago
            // continues the current one. An active session with no live records has no latest
            // time, so the check is false and that session is reused.
            records.filter { it.sessionId == current.id && !it.deletedState }
                .maxOfOrNull { it.createdAt }
                ?.let { latestRecordAt -> timestamp - latestRecordAt > autoSessionGapMillis } == true -> CalculationSession(
                id = UUID.randomUUID().toString(),
                title = generateSessionTitle(timestamp),
                createdAt = timestamp,
                updatedAt = timestamp,
            )
            else -> current.copy(updatedAt = timestamp)
        }
    }

    /**
     * Each session is rebuilt from its non-deleted records: count, latest expression and result
     * preview. Sessions left with zero records are kept in the list, with empty previews.
     */
    private fun refreshSessions(
        sessions: List<CalculationSession>,
        records: List<CalculationRecord>,
    ): List<CalculationSession> {
        val aliveRecords = records.filter { !it.deletedState }
        val recordsBySession = aliveRecords.groupBy { it.sessionId }
        return sessions.map { session ->
            val sessionRecords = recordsBySession[session.id].orEmpty()
            val latestRecord = sessionRecords.maxByOrNull { it.updatedAt }
            session.copy(
                updatedAt = maxOf(session.updatedAt, latestRecord?.updatedAt ?: session.updatedAt),
                recordCount = sessionRecords.size,
                latestExpressionPreview = latestRecord?.expressionDisplay.orEmpty(),
                latestResultPreview = latestRecord?.resultDisplay.orEmpty(),
            )
        }
    }

    /**
     * Replaces a session with the same id in place, or appends it when absent; ordering is left to
     * sortSessions.
     */
    private fun upsertSession(
        sessions: List<CalculationSession>,
        target: CalculationSession,
    ): List<CalculationSession> {
        val index = sessions.indexOfFirst { it.id == target.id }
        return if (index == -1) {
            sessions + target
        } else {
            sessions.toMutableList().apply { this[index] = target }
        }
    }

    /**
     * Returns null for blank text or for any evaluation failure, so a half-typed expression such
     * as "5+" shows no preview instead of an error.
     */
    private fun previewFor(expression: String): String? {
        if (expression.isBlank()) return null
        return runCatching { ExpressionEvaluator.format(ExpressionEvaluator.evaluate(expression)) }.getOrNull()
    }

    private fun currentSelection(current: CalculatorUiState): ExpressionSelection {
        return current.expressionSelection.coerceIn(current.currentExpression.length)
    }

    private fun replaceSelection(
        current: String,
        selection: ExpressionSelection,
        replacement: String,
    ): ExpressionEdit {
        // The range is clamped again here because callers can pass selections computed against a
        // different length.
        val normalized = selection.coerceIn(current.length)
        val expression = current.replaceRange(normalized.start, normalized.end, replacement)
        // The cursor lands right after the inserted text, or at the start of the removed range
        // when the replacement is empty.
        val cursor = normalized.start + replacement.length
        return ExpressionEdit(
            expression = expression,
            selection = ExpressionSelection.collapsed(cursor),
        )
    }

    private fun appendDigit(current: String, token: String): String {
        return when {
            // A lone "0" is replaced by a digit, so "0" then "7" gives "7" rather than "07";
            // tokens that are not all digits are appended as they are.
            current == "0" && token.all(Char::isDigit) -> token
            else -> current + token
        }
    }

    private fun appendDecimal(current: String): String {
        // A decimal point at the start, after an operator or after '(' gets a leading zero: "3+"
        // becomes "3+0.".
        if (current.isBlank() || isOperatorOrLeftParen(current.last())) {
            return current + "0."
        }

        // Only the trailing number is checked, so "3.1+2" accepts another point but "3.1" ignores
        // it.
        val segment = current.takeLastWhile { char -> char.isDigit() || char == '.' }
        if (segment.contains('.')) {
            return current
        }

        return current + "."
    }

    private fun appendOperator(current: String, operator: String): String {
        if (current.isBlank()) {
            // On empty input only a leading minus is accepted, as a sign.
            return if (operator == "-") "-" else current
        }

        val lastChar = current.last()
        return when {
            // After '(' only a minus may follow, so "(" plus "*" is ignored but "(" plus "-" gives
            // "(-".
            lastChar == '(' && operator != "-" -> current
            // A sign at the start or after '(' stays, as no other operator may stand there.
            isOperator(lastChar) && current.dropLast(1).let { it.isEmpty() || it.last() == '(' } -> current
            // A trailing operator is replaced rather than doubled: "5+" plus "*" gives "5*".
            isOperator(lastChar) -> current.dropLast(1) + operator
            else -> current + operator
        }
    }

    private fun appendOpeningParenthesis(current: String): String {
        return when {
            current.isBlank() -> "("
            // Implicit multiplication is made explicit: "2" plus "(" gives "2*(", and the same
            // holds after ')' or '%'.
            current.last().isDigit() || current.last() == ')' || current.last() == '%' -> current + "*("
            else -> current + "("
        }
    }

    private fun appendClosingParenthesis(current: String): String {
        if (current.isBlank() || isOperatorOrLeftParen(current.last())) {
            return current
        }

        // Parentheses are counted, not matched by position, and a ')' is added only while some '('
        // is still unclosed: "(2+3" becomes "(2+3)".
        val openCount = current.count { it == '(' }
        val closeCount = current.count { it == ')' }
        return if (openCount > closeCount) current + ")" else current
    }

    private fun appendPercent(current: String): String {
        if (current.isBlank()) return current
        // Percent may follow a digit, ')' or another '%', so "50" gives "50%" while "5+" stays
        // unchanged.
        return if (current.last().isDigit() || current.last() == ')' || current.last() == '%') {
            current + "%"
        } else {
            current
        }
    }

    private fun insertResultIntoCurrentExpression(
        current: String,
        result: String,
        selection: ExpressionSelection,
    ): ExpressionEdit {
        val normalized = selection.coerceIn(current.length)
        // With a range selected or the cursor inside the text, the result replaces the selection
        // at that spot.
        if (!normalized.isCollapsed || normalized.end != current.length) {
            return replaceSelection(current, normalized, result)
        }
        if (current.isBlank()) {
            return ExpressionEdit(result, ExpressionSelection.collapsed(result.length))
        }
        // At the end of the text, a result after an operator or '(' is appended as an operand
        // ("5+" with "12" gives "5+12"); otherwise it replaces the whole expression ("5" with "12"
        // gives "12").
        val nextExpression = if (isOperatorOrLeftParen(current.last())) current + result else result
        return ExpressionEdit(nextExpression, ExpressionSelection.collapsed(nextExpression.length))
    }

    private fun generateSessionTitle(timestamp: Long): String {
        // The title uses month-day and 24-hour time in the device's default locale, so two
        // sessions started in the same minute get the same title.
        val formatter = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        return "会话 ${formatter.format(Date(timestamp))}"
    }

    private suspend fun sendSnackbar(
        message: String,
        actionLabel: String? = null,
        canUndo: Boolean = false,
    ) {
        eventsChannel.send(CalculatorEvent.Snackbar(message, actionLabel, canUndo))
    }

    /**
     * Non-suspending wrapper for callers outside a coroutine; the send runs in viewModelScope and
     * is dropped if the scope is cancelled.
     */
    private fun showSnackbar(
        message: String,
        actionLabel: String? = null,
        canUndo: Boolean = false,
    ) {
        viewModelScope.launch {
            sendSnackbar(message, actionLabel, canUndo)
        }
    }

    private fun sortRecords(records: List<CalculationRecord>): List<CalculationRecord> {
        // Records are ordered only by creation time, newest first; pins, notes and usage do not
        // affect this order.
        return records.sortedByDescending { it.createdAt }
    }

    private fun sortSessions(sessions: List<CalculationSession>): List<CalculationSession> {
        // Pinned sessions come first, then the most recently updated ones, so bumping a record's
        // updatedAt can move its session up.
        return sessions.sortedWith(
            compareByDescending<CalculationSession> { it.isPinned }
                .thenByDescending { it.updatedAt },
        )
    }

    private fun isOperator(char: Char): Boolean {
        return char == '+' || char == '-' || char == '*' || char == '/'
    }

    private fun isOperatorOrLeftParen(char: Char): Boolean {
        return isOperator(char) || char == '('
    }

    companion object {
        /**
         * Thirty minutes in milliseconds, 30 × 60 × 1000 = 1,800,000; this is the idle time after
         * which resolveSession starts a new session.
         */
        private const val autoSessionGapMillis = 30L * 60L * 1000L
    }
}

/**
 * For display only: "2*3/4" becomes "2×3÷4", while records keep the raw form so that reloading
 * puts back text the keypad rules understand.
 */
fun prettifyExpression(expression: String): String {
    return expression.replace("*", "×").replace("/", "÷")
}
