/*
 * Carries a single extension value, viewId, serialised under the contextExt:viewId key.
 */
package ru.welsavia.sbervs.network.dto.statement

import com.squareup.moshi.Json

class ContextExtensions(@Json(name = "contextExt:viewId") val viewId: String)
