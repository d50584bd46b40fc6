/*
 * Holds the selected page index, starting at 0; from onCreate on, every value sent to setPage is
 * copied into page.
 */
package ru.welsavia.sbervs.ui.main

import ru.welsavia.sbervs.ui.common.ScreenPm

class PrimaryPm : ScreenPm() {

    val page = State(DEFAULT_PAGE)
    val setPage = Action<Int>()

    override fun onCreate() {
        super.onCreate()

        setPage.observable
                .subscribe(page.consumer)
                .untilDestroy()
    }

    companion object {
        private const val DEFAULT_PAGE = 0
    }
}
