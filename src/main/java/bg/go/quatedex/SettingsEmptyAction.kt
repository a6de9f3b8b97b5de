/*
 * A stateless callback whose invocation changes nothing.
 */
package bg.go.quatedex

object SettingsEmptyAction : () -> Unit {
    override fun invoke() {
        // Do nothing
    }
}
