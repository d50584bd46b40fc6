package ru.welsavia.sbervs.system

import android.content.Intent
import android.net.Uri
import ru.welsavia.sbervs.R

class DeepLinkHelper(private val resourceHelper: ResourceHelper) {

    /**
     * This returns null unless the intent is ACTION_VIEW with data whose scheme and host match the
     * resource strings and a second path segment that is a number, the id.
     */
    fun parseMaterialId(intent: Intent): Int? {
        val uri = intent.data ?: return null
        return when {
            intent.action == Intent.ACTION_VIEW && isMaterialIdUri(uri) -> {
                uri.pathSegments.getOrNull(1)?.toIntOrNull()
            }
            else -> null
        }
    }

    private fun isMaterialIdUri(uri: Uri): Boolean {
        val scheme = resourceHelper.getString(R.string.common_deeplink_scheme)
        val host = resourceHelper.getString(R.string.common_deeplink_host)

        return uri.scheme == scheme && uri.host == host
    }

}
