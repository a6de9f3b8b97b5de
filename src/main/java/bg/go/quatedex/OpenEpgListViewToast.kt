/*
 * Shows the toast while loading is active, either on the first EPG row or on a large screen, then
 * clears the flag and the loading indicator.
 */
package bg.go.quatedex

internal fun MainActivity.openEpgListViewToast() {
    if (epgListView.selectedItemPosition == 0 && Utils.isLoading)
        toastWith("Предходния ден е зареден!")
    else if (Utils.isLoading && getIsLargeScreen())
        toastWith("Предходния ден е зареден!")
    isRequestInProgress = false
    Utils.hideLoading()
}
