package ru.welsavia.sbervs.player

object SpeedProvider {
    /**
     * Example: nextOf(1.75f) gives 1f, and nextOf(2f) also gives 1f, because indexOf returns -1.
     */
    private val values: List<Float> = listOf(1f, 1.25f, 1.5f, 1.75f)

    fun default() = values.first()

    // wraps around to the first value; an unknown speed also yields the first value
    fun nextOf(current: Float) = values[(values.indexOf(current) + 1) % values.size]
}
