package ru.welsavia.sbervs.domain.statement

/**
 * Keys for Statement extensions; build() requires the key that matches the verb.
 */
enum class MediaExtension {
    PAUSED,
    RESUMED,
    FROM, // Include on seeked
    TO    // Include on seeked
}
