/*
 * Hosts the calculator's screens in a Scaffold and keeps its own in-memory back stack of Screen
 * values, whose last entry picks what ScreenContent draws and whether AppTopBar is shown. State
 * comes from CalculatorViewModel as a collected flow. User actions go back as direct view model
 * calls, or as stack changes through navigate, navigateHome and goBack. One-off view model events
 * and local copy confirmations share a single SnackbarHostState. Deleting a History selection
 * takes two steps: the top bar raises a flag, and a confirmation dialog performs the deletion.
 */
package ak.good.akgocalculator.ui

import ak.good.akgocalculator.CalculatorEvent
import ak.good.akgocalculator.CalculatorUiState
import ak.good.akgocalculator.CalculatorViewModel
import ak.good.akgocalculator.RecordLoadMode
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/**
 * Root composable; the view model defaults to the one scoped to the current ViewModelStoreOwner,
 * so a caller can pass its own instance instead.
 */
@Composable
fun CalculatorApp(viewModel: CalculatorViewModel = viewModel()) {
    // Recomposes on every new state emitted by the view model; callbacks that read this property
    // get the last collected snapshot, not necessarily the newest state.
    val uiState by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current

    // The stack is replaced, never mutated, so each push or pop is a new list that triggers
    // recomposition; it starts with Home and is never emptied.
    var screens by remember { mutableStateOf(listOf<Screen>(Screen.Home)) }
    var showDeleteSelectionConfirm by remember { mutableStateOf(false) }

    // Safe because no operation below leaves the list empty.
    val currentScreen = screens.last()

    // Pushing duplicates is allowed, so opening the same record twice stacks two detail entries.
    fun navigate(target: Screen) {
        screens = screens + target
    }

    // Discards every entry, so a later back press has nowhere to go and falls to the system.
    fun navigateHome() {
        screens = listOf<Screen>(Screen.Home)
    }

    // Keeps the bottom entry; from [Home, History] it yields [Home], and from [Home] it does
    // nothing.
    fun goBack() {
        if (screens.size > 1) {
            screens = screens.dropLast(1)
        }
    }

    // Enabled only while something can be popped, so on Home the system back action is left to the
    // platform.
    BackHandler(enabled = screens.size > 1) {
        goBack()
    }

    // Keyed on the view model, so collection runs once for its lifetime instead of restarting on
    // recomposition.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                is CalculatorEvent.Snackbar -> {
                    // showSnackbar suspends until the snackbar is dismissed or its action is
                    // tapped, so this collector handles one event at a time.
                    val result = snackbarHostState.showSnackbar(
                        message = event.message,
                        actionLabel = event.actionLabel,
                        withDismissAction = false,
                        duration = SnackbarDuration.Short
                    )
                    // Undo runs only when the event allows it and the user actually pressed the
                    // action; a timeout or swipe leaves the deletion in place.
                    if (event.canUndo && result == SnackbarResult.ActionPerformed) {
                        viewModel.undoLastDeletion()
                    }
                }
            }
        }
    }

    // The top bar is omitted on Home, and all screen content receives the Scaffold padding.
    Scaffold(
        topBar = {
            if (currentScreen != Screen.Home) {
                AppTopBar(
                    screen = currentScreen,
                    uiState = uiState,
                    onBack = ::goBack,
                    onOpenHome = ::navigateHome,
                    onStartSelection = { viewModel.setSelectionMode(true) },
                    onCancelSelection = { viewModel.setSelectionMode(false) },
                    onDeleteSelection = { showDeleteSelectionConfirm = true }
                )
            }
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        }
    ) { innerPadding ->
        ScreenContent(
            modifier = Modifier,
            innerPadding = innerPadding,
            screen = currentScreen,
            uiState = uiState,
            viewModel = viewModel,
            navigate = ::navigate,
            navigateHome = ::navigateHome,
            goBack = ::goBack,
            copyText = { text -> clipboardManager.setText(AnnotatedString(text)) },
            showMessage = { message ->
                scope.launch {
                    // Wrapped in a launch because showSnackbar is a suspend call and this callback
                    // is a plain function.
                    snackbarHostState.showSnackbar(message = message)
                }
            }
        )
    }

    // The flag is set only by the top bar's delete action; every button and an outside tap reset
    // it, and confirming resets it before deleting.
    if (showDeleteSelectionConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteSelectionConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteSelectionConfirm = false
                        viewModel.deleteSelectedRecords()
                    }
                ) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteSelectionConfirm = false }
                ) {
                    Text("取消")
                }
            },
            title = { Text("删除已选记录？") },
            text = { Text("删除后可使用“撤销”恢复刚删除的记录。") }
        )
    }
}

/**
 * Title, navigation button and actions all come from the current screen and the History selection
 * state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppTopBar(
    screen: Screen,
    uiState: CalculatorUiState,
    onBack: () -> Unit,
    onOpenHome: () -> Unit,
    onStartSelection: () -> Unit,
    onCancelSelection: () -> Unit,
    onDeleteSelection: () -> Unit
) {
    TopAppBar(
        title = {
            val title = when (screen) {
                Screen.Home -> ""
                // In selection mode the title carries the selection size, so three selected ids
                // show a count of 3.
                Screen.History -> if (uiState.selectionMode) "已选 ${uiState.selectedRecordIds.size} 条" else "历史中心"
                is Screen.RecordDetail -> "记录详情"
            }
            Text(title)
        },
        navigationIcon = {
            if (screen != Screen.Home) {
                TextButton(onClick = onBack) {
                    Text("返回")
                }
            }
        },
        actions = {
            when (screen) {
                // Unreachable in practice, because CalculatorApp never shows this bar on Home, but
                // the when must be exhaustive.
                Screen.Home -> Unit
                Screen.History -> {
                    if (uiState.selectionMode) {
                        TextButton(onClick = onCancelSelection) {
                            Text("完成")
                        }
                        // Disabled while nothing is selected, so the confirmation dialog can only
                        // open with a nonempty selection.
                        TextButton(
                            onClick = onDeleteSelection,
                            enabled = uiState.selectedRecordIds.isNotEmpty()
                        ) {
                            Text("删除")
                        }
                    } else {
                        TextButton(onClick = onStartSelection) {
                            Text("选择")
                        }
                    }
                }
                is Screen.RecordDetail -> {
                    // Returns to Home by clearing the whole stack instead of popping.
                    TextButton(onClick = onOpenHome) {
                        Text("首页")
                    }
                }
            }
        }
    )
}

/**
 * Routes the current screen to its composable and turns screen callbacks into view model calls
 * plus navigation.
 */
@Composable
private fun ScreenContent(
    modifier: Modifier,
    innerPadding: PaddingValues,
    screen: Screen,
    uiState: CalculatorUiState,
    viewModel: CalculatorViewModel,
    navigate: (Screen) -> Unit,
    navigateHome: () -> Unit,
    goBack: () -> Unit,
    copyText: (String) -> Unit,
    showMessage: (String) -> Unit
) {
    when (screen) {
        Screen.Home -> {
            // On evaluate, the result is read from viewModel.uiState.value because the collected
            // uiState passed in here may still hold the pre-evaluation snapshot.
            HomeScreen(
                modifier = modifier,
                innerPadding = innerPadding,
                uiState = uiState,
                onUpdateSelection = viewModel::updateSelection,
                onAppendToken = viewModel::appendToken,
                onBackspace = viewModel::backspace,
                onClear = viewModel::clearExpression,
                onEvaluate = {
                    viewModel.evaluateCurrentExpression()
                    // The label promises a copy: a successful evaluation leaves its result here.
                    viewModel.uiState.value.run { if (expressionError == null) previewResult?.let(copyText) }
                },
                onOpenHistory = { navigate(Screen.History) },
                onOpenRecord = { navigate(Screen.RecordDetail(it)) }
            )
        }

        Screen.History -> {
            HistoryScreen(
                modifier = modifier,
                innerPadding = innerPadding,
                uiState = uiState,
                onSearchChange = viewModel::updateSearchQuery,
                onDateFilterChange = viewModel::setDateRangeFilter,
                onTogglePinnedOnly = viewModel::togglePinnedOnly,
                onToggleNotedOnly = viewModel::toggleNotedOnly,
                onToggleSelection = viewModel::toggleRecordSelection,
                onOpenRecord = { navigate(Screen.RecordDetail(it)) }
            )
        }

        is Screen.RecordDetail -> {
            // The record id comes from the stack entry, so the route receives the id and gets its
            // record data from the shared state.
            RecordDetailRoute(
                modifier = modifier,
                innerPadding = innerPadding,
                recordId = screen.recordId,
                uiState = uiState,
                onTogglePin = viewModel::toggleRecordPin,
                onSaveNote = viewModel::updateRecordNote,
                onDeleteRecord = {
                    viewModel.deleteRecord(it)
                    goBack()
                },
                onCopyResult = { record ->
                    copyText(record.resultDisplay)
                    viewModel.markRecordUsed(record.id)
                    showMessage("结果已复制")
                },
                onCopyExpression = { record ->
                    copyText(record.expressionRaw)
                    viewModel.markRecordUsed(record.id)
                    showMessage("表达式已复制")
                },
                onInsertResult = { record ->
                    viewModel.loadRecord(record.id, RecordLoadMode.RESULT)
                    navigateHome()
                },
                onEditExpression = { record ->
                    viewModel.loadRecord(record.id, RecordLoadMode.EXPRESSION)
                    navigateHome()
                }
            )
        }
    }
}
