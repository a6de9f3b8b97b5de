/*
 * The data that openOrderingFragment puts into OrderFragment's arguments under "dataTOD": the ids
 * of the channels in the order they are listed when reordering starts. It is an ArrayList, so the
 * arguments bundle can keep it as a Serializable; with no channels it is empty and the ordering
 * screen is not opened.
 */
package bg.go.quatedex

class OrderedChannelIds(channelList: List<Channel>) : ArrayList<Int>(channelList.map { it.channelId })
