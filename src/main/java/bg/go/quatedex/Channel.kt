/*
 * Holds one channel's list entry: a fixed name, stream address and logo, plus numbering,
 * current-show times, title and category values that the list adapter rewrites in place.
 */
package bg.go.quatedex

data class Channel(

    var channelOrdNum:          Int,
    var channelLcn:             Int,
    var channelId:              Int,
    val channelName:            String,
    val channelUrl:             String,
    val channelLogo:            String,
    var channelStartTime:       String,
    var channelEndTime:         String,
    var channelShowTitle:       String,
    var channelCategoryName:    String,
    var channelCategoryNumber:  Int,
    var channelRec:             Int,
    var needPin:                Int,
    var thumbnails:             Int
)
