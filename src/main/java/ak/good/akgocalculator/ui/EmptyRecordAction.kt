/*
 * Shared no-argument callback that does nothing when invoked.
 */
package ak.good.akgocalculator.ui

internal object EmptyRecordAction : Function0<Unit> {
    override fun invoke() {
    }
}
