/*
 * Persists the calculator's state as one JSON file in the app's private files directory and reads
 * it back. load and save each switch to the IO dispatcher; save encodes a CalculatorSnapshot with
 * the private toJson helpers and overwrites the file, and load decodes it with toRecordList and
 * toSessionList. Nullable ids are written as empty strings and read back through ifBlank, so null
 * survives a round trip. Missing keys fall back to defaults, so a partial file still loads.
 */
package ak.good.akgocalculator

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class CalculatorRepository(
    context: Context
) {

    /**
     * Both load and save use this single path, and each save replaces the whole file.
     */
    private val storageFile = File(context.filesDir, "calculator-history.json")

    /**
     * Reads and decodes the stored snapshot; text that is not valid JSON makes the JSONObject
     * constructor throw, and the exception reaches the caller.
     */
    suspend fun load(): CalculatorSnapshot {
        return withContext(Dispatchers.IO) {
            // A first run with no file yet yields the all-default snapshot.
            if (!storageFile.exists()) {
                return@withContext CalculatorSnapshot()
            }

            val text = storageFile.readText(Charsets.UTF_8)

            // An empty or whitespace-only file is treated like a missing one.
            if (text.isBlank()) {
                return@withContext CalculatorSnapshot()
            }

            val root = JSONObject(text)

            CalculatorSnapshot(
                currentExpression = root.optString("currentExpression"),
                activeSessionId = root.optString("activeSessionId").ifBlank { null },
                pendingSourceRecordId = root.optString("pendingSourceRecordId").ifBlank { null },
                records = root.optJSONArray("records").toRecordList(),
                sessions = root.optJSONArray("sessions").toSessionList()
            )
        }
    }

    /**
     * Unlike load, failures here are captured in the Result rather than thrown.
     */
    suspend fun save(
        snapshot: CalculatorSnapshot
    ): Result<Unit> {
        return withContext(Dispatchers.IO) {
            // runCatching turns any exception from building the JSON or writing the file into
            // Result.failure.
            runCatching {
                val root = JSONObject().apply {
                    put("currentExpression", snapshot.currentExpression)
                    // Null is stored as "", which load maps back to null.
                    put("activeSessionId", snapshot.activeSessionId ?: "")
                    put("pendingSourceRecordId", snapshot.pendingSourceRecordId ?: "")

                    put(
                        "records",
                        JSONArray().apply {
                            snapshot.records.forEach { record ->
                                put(record.toJson())
                            }
                        }
                    )

                    put(
                        "sessions",
                        JSONArray().apply {
                            snapshot.sessions.forEach { session ->
                                put(session.toJson())
                            }
                        }
                    )
                }

                storageFile.writeText(
                    text = root.toString(),
                    charset = Charsets.UTF_8
                )
            }
        }
    }

    /**
     * Nullable receiver so a missing array decodes as an empty list.
     */
    private fun JSONArray?.toRecordList(): List<CalculationRecord> {
        if (this == null) return emptyList()

        // length() is only a capacity hint; the list can end up shorter when elements are skipped.
        return buildList(length()) {
            for (index in 0 until this@toRecordList.length()) {
                // Elements that are not JSON objects are skipped instead of failing the whole
                // load.
                val item = optJSONObject(index) ?: continue

                add(
                    CalculationRecord(
                        id = item.optString("id"),
                        sessionId = item.optString("sessionId"),
                        expressionDisplay = item.optString("expressionDisplay"),
                        expressionRaw = item.optString("expressionRaw"),
                        resultDisplay = item.optString("resultDisplay"),
                        createdAt = item.optLong("createdAt"),
                        updatedAt = item.optLong("updatedAt"),
                        note = item.optString("note"),
                        isPinned = item.optBoolean("isPinned"),
                        sourceRecordId = item.optString("sourceRecordId")
                            .ifBlank { null },
                        deletedState = item.optBoolean("deletedState")
                    )
                )
            }
        }
    }

    private fun JSONArray?.toSessionList(): List<CalculationSession> {
        if (this == null) return emptyList()

        return buildList(length()) {
            for (index in 0 until this@toSessionList.length()) {
                val item = optJSONObject(index) ?: continue

                add(
                    CalculationSession(
                        id = item.optString("id"),
                        title = item.optString("title"),
                        createdAt = item.optLong("createdAt"),
                        updatedAt = item.optLong("updatedAt"),
                        recordCount = item.optInt("recordCount"),
                        latestExpressionPreview = item.optString(
                            "latestExpressionPreview"
                        ),
                        latestResultPreview = item.optString(
                            "latestResultPreview"
                        ),
                        isPinned = item.optBoolean("isPinned"),
                        isArchived = item.optBoolean("isArchived")
                    )
                )
            }
        }
    }

    /**
     * Field names must match the keys read in toRecordList, or values silently fall back to
     * defaults.
     */
    private fun CalculationRecord.toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("sessionId", sessionId)
            put("expressionDisplay", expressionDisplay)
            put("expressionRaw", expressionRaw)
            put("resultDisplay", resultDisplay)
            put("createdAt", createdAt)
            put("updatedAt", updatedAt)
            put("note", note)
            put("isPinned", isPinned)
            // null is written as "" so the key is always present; toRecordList restores it to
            // null.
            put("sourceRecordId", sourceRecordId ?: "")
            put("deletedState", deletedState)
        }
    }

    /**
     * Keys mirror those read in toSessionList.
     */
    private fun CalculationSession.toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("title", title)
            put("createdAt", createdAt)
            put("updatedAt", updatedAt)
            put("recordCount", recordCount)
            put("latestExpressionPreview", latestExpressionPreview)
            put("latestResultPreview", latestResultPreview)
            put("isPinned", isPinned)
            put("isArchived", isArchived)
        }
    }
}
