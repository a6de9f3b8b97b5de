/*
 * Works like the live request, but passes the remembered show id and whether rememberTime is
 * current. On every outcome it then resets isRequestInProgress and re-enables the controller
 * buttons.
 */
package bg.go.quatedex

internal suspend fun MainActivity.requestRememberedShow(rememberChanId: Int, rememberShowId: Long, rememberTime: Long) 
{
    val url = Utils.getURL(rememberChanId, rememberShowId, true, isCurrentShow(rememberTime), false, false, false, "")
    if (url == "logout") openDeactivatedDialog()
    else if (url != "fail") startChannel(url)
    else toastWith("Грешка в услугата (№5)! Пробвайте пак по-късно!")
    
    isRequestInProgress = false
    enableMultipleControllerButtons()
}
