/*
 * Plays a reminded show. An ended show gets a URL for progId with the third getURL flag set, and
 * isLive is false. Otherwise the channel URL uses progId 0, and isLive is true. Then isPinNeeded
 * is refreshed and checkAndPlay starts playback.
 */
package bg.go.quatedex

internal suspend fun MainActivity.playReminderShow(isShowEnded: Boolean,
                                                  channelId: Int, progId: Long) {
    val url: String
    if (isShowEnded) {
        isLive = false
        url = Utils.getURL(channelId, progId, true, false, false,
            false, false, "")
    } else {
        isLive = true
        url = Utils.getURL(channelId, 0, false, false, false,
            false, false, "")
    }
    isPinNeeded = AppGlobals.isPinNeeded
    checkAndPlay(url, isLive)
    isRequestInProgress = false
}
