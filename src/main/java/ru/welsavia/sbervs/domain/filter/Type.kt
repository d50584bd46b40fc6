package ru.welsavia.sbervs.domain.filter

/**
 * Every type [BOOK],[AUDIO],[VIDEO] etc has a related activity type
 * @param activityName - name of activity type
 */
enum class Type(val activityName: String) {
    BOOK("activity_book"),
    /**
     * AUDIO_BOOK has no flag of its own in TypeFilter; book or audio selects it.
     */
    AUDIO_BOOK("activity_audiobook"),
    VIDEO("activity_video"),
    AUDIO("activity_audio"),
    SELECTION("activity_bundle"),
    ARTICLE("activity_stream")
}
