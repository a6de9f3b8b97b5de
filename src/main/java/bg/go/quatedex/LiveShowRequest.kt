/*
 * Asks Utils.getURL for channel idDirect's live stream, then starts it, opens the deactivation
 * dialog on "logout", or toasts on "fail".
 */
package bg.go.quatedex

internal suspend fun MainActivity.requestLiveShow(idDirect: Int)
{
    val url = Utils.getURL(idDirect, 0, false, false, false, false, false, "")
    if (url == "logout") openDeactivatedDialog()
    else if (url != "fail") startChannel(url)
    else toastWith("Грешка в услугата (№5)! Пробвайте пак по-късно!")

    // Reset whichever branch ran.
    isRequestInProgress = false
}
