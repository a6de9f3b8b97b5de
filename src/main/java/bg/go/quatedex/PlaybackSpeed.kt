/*
 * Holds an ordered table of playback speeds with their icons, addressed by index.
 */
package bg.go.quatedex

object PlaybackSpeed {
    /**
     * Index 3 in gears is the 1x entry.
     */
    const val NORMAL = 3
    class Gear(val speed: Float, val icon: Int)
    val gears = listOf(
        Gear(0.25f, R.drawable.speed_zero_two),
        Gear(0.5f, R.drawable.speed_zero_five),
        Gear(0.75f, R.drawable.speed_zero_seven),
        Gear(1f, R.drawable.speed_one),
        Gear(1.25f, R.drawable.speed_one_two),
        Gear(1.5f, R.drawable.speed_one_five),
        Gear(1.75f, R.drawable.speed_one_seven),
        Gear(2f, R.drawable.speed_two),
    )
    /**
     * Cycles forward and wraps around: from index 7, the 2x gear, next returns 0, the 0.25x gear.
     */
    fun next(gear: Int) = (gear + 1) % gears.size
    fun isFasterThanNormal(gear: Int) = (gear > PlaybackSpeed.NORMAL)
}
