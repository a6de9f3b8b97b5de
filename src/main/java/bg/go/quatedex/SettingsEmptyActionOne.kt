package bg.go.quatedex

/**
 * No-op callback for a settings action that needs no response.
 */
object SettingsEmptyActionOne : () -> Unit {
    override fun invoke() {
        // Do nothing
    }
}
