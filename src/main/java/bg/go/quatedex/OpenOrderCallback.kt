/*
 * Refreshes the channel adapter's data when an adapter exists, then opens the ordering fragment.
 */
package bg.go.quatedex

class OpenOrderCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.channelAdapter?.updateData()
        activity.openOrderingFragment()
    }
}
