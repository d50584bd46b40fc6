/*
 * Turns strings into Uris and builds audio player titles.
 */
package ru.welsavia.sbervs.extension

import android.content.Context
import android.net.Uri
import java.io.File
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.domain.audio.Audio

fun String.toUrl(): Uri {
    var uri = Uri.parse(this)
    // A string with no host, such as the path /sdcard/a.mp3, is treated as a local file.
    if (uri.host == null) {
        uri = Uri.fromFile(File(this))
    }
    return uri
}

/**
 * With three URLs and position 0, the title carries file number 1, while a single URL keeps the
 * bare title.
 */
fun Audio.getTitle(context: Context, playlistPosition: Int): String = if (audioUrls.size > 1) {
    context.getString(R.string.screen_audio_player_title_file_number, title, playlistPosition + 1)
} else {
    title
}
