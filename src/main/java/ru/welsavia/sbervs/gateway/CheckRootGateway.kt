/*
 * Reports whether the device appears rooted, using a RootBeer instance that is created lazily on
 * the first check.
 */
package ru.welsavia.sbervs.gateway

import android.content.Context
import com.scottyab.rootbeer.RootBeer

class CheckRootGateway(private val context: Context) {

    private val rootBeer by lazy { RootBeer(context) }

    fun isRooted() = rootBeer.isRooted
}
