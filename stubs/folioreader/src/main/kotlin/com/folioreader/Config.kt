// Stand-in for FolioReader 0.5 (com.folioreader): only the members this app calls.
package com.folioreader

/** Reader settings (kept only; this stand-in renders nothing). */
class Config {
    enum class AllowedDirection { ONLY_VERTICAL, ONLY_HORIZONTAL, VERTICAL_AND_HORIZONTAL }
    enum class Direction { VERTICAL, HORIZONTAL }

    private var allowed = AllowedDirection.ONLY_VERTICAL
    private var scroll = Direction.VERTICAL
    private var tts = true
    private var themeColor = 0

    fun setAllowedDirection(allowedDirection: AllowedDirection) = apply { allowed = allowedDirection }
    fun setDirection(direction: Direction) = apply { scroll = direction }
    fun setShowTts(showTts: Boolean) = apply { tts = showTts }
    fun setThemeColorRes(colorRes: Int) = apply { themeColor = colorRes }

    override fun toString() = "Config(allowedDirection=$allowed, direction=$scroll, showTts=$tts, themeColorRes=$themeColor)"
}
