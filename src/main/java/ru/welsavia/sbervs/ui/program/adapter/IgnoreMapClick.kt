package ru.welsavia.sbervs.ui.program.adapter

import ru.welsavia.sbervs.domain.programstreamcontent.Map

// No-op handler for map items.
private object IgnoreMapClick : (Map) -> Unit {
    /**
     * Ignores its argument, so it can serve wherever a map handler is required.
     */
    override fun invoke(map: Map) {}
}
