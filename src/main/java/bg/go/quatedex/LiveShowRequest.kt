/*
 * Asks Utils.getURL for a channel's live stream, then starts it, opens the deactivation
 * dialog on "logout", or toasts on "fail".
 */
package bg.go.quatedex

internal suspend fun MainActivity.requestLiveShow(channelId: Int)
{
    val url = Utils.getURL(channelId, 0, false, false, false, false, false, "")
    if (url == "logout") openDeactivatedDialog()
    else if (url != "fail") startChannel(url)
    else toastWith("Грешка в услугата (№5)! Пробвайте пак по-късно!")

    // Reset whichever branch ran.
    isRequestInProgress = false
}
