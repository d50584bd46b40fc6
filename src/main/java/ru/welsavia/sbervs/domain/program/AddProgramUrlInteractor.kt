/*
 * Pairs the fixed programs address with authentication headers by handing that address to the
 * shared interactor.
 */
package ru.welsavia.sbervs.domain.program

import io.reactivex.Single
import ru.welsavia.sbervs.domain.GetUrlWithAuthExtraHeadersInteractor

class AddProgramUrlInteractor(
    private val getUrlWithAuthExtraHeadersInteractor: GetUrlWithAuthExtraHeadersInteractor,
) {

    fun execute(): Single<Pair<String, Map<String, String>>> {
        return getUrlWithAuthExtraHeadersInteractor.execute(
            url = PROGRAM_URL,
        )
    }

    companion object {
        /**
         * Public compile-time constant, so code outside this class can read the same address.
         */
        const val PROGRAM_URL = "https://learning-portal.example/programs"
    }
}
