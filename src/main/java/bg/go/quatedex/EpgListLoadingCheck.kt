/*
 * While loading, shows a toast if the first EPG row is selected or the screen is large, then
 * always clears the busy state.
 */
package bg.go.quatedex

internal fun MainActivity.checkEpgListLoading() {
    if (epgListView.selectedItemPosition == 0 && Utils.isLoading) {
        toastWith("Предходния ден не е зареден!")
    }
    else if (Utils.isLoading && getIsLargeScreen()) {
        toastWith("Предходния ден не е зареден!")
    }
    isRequestInProgress = false
    Utils.hideLoading()
}
