/*
 * Builds ExoPlayer data sources through DefaultDataSource, which reads local URIs itself and hands
 * network URIs to an HTTP source from the wrapped factory. The secondary constructors build that
 * factory from a user agent and extra headers.
 */
package ru.welsavia.sbervs.player

import android.content.Context
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.TransferListener

class CustomDataSourceFactory constructor(
    context: Context,
    private val listener: TransferListener?,
    private val baseDataSourceFactory: DataSource.Factory
) : DataSource.Factory {

    /**
     * Only the application context is kept, so the factory never holds an Activity alive.
     */
    private val context: Context = context.applicationContext

    constructor(context: Context, userAgent: String, headers: HashMap<String, String>) : this(
        context,
        userAgent,
        null,
        headers
    ) {
    }

    constructor(
        context: Context,
        userAgent: String,
        listener: TransferListener?,
        headers: Map<String, String> = mapOf()
    ) : this(
        context,
        listener,
        CustomHttpDataSourceFactory(userAgent, listener, headers)
    )

    override fun createDataSource(): DefaultDataSource {
        return DefaultDataSource(context, baseDataSourceFactory.createDataSource()).apply {
            // The optional transfer listener is attached to each new source, not to the factory.
            listener?.let { addTransferListener(it) }
        }
    }
}
