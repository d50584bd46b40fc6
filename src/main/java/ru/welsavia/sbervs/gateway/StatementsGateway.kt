/*
 * Builds tracking statements for content events and sends them to the server through ServerApi.
 * Each public event method fills a Statement.Builder with id, title, type, a fixed verb and an
 * optional view id. It then passes the statement to saveStatement, which wraps it in a one-element
 * list. saveStatements first fetches the current user from UserGateway and converts each statement
 * with that user's id. It then posts the batch on the io scheduler. Errors are logged and replaced
 * by an empty list, and results are delivered on the main thread.
 */
package ru.welsavia.sbervs.gateway

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.welsavia.sbervs.domain.statement.MediaExtension
import ru.welsavia.sbervs.domain.statement.Statement
import ru.welsavia.sbervs.domain.statement.Type
import ru.welsavia.sbervs.domain.statement.Verb
import ru.welsavia.sbervs.extension.handleApiResponse
import ru.welsavia.sbervs.network.ServerApi
import ru.welsavia.sbervs.network.dto.toNetworkStatement
import timber.log.Timber
import java.util.UUID

class StatementsGateway(
    private val api: ServerApi,
    private val userGateway: UserGateway
) {

    fun launched(
        id: Int,
        title: String,
        type: Type,
        viewId: String? = null
    ) = saveStatement(
        statement = Statement.Builder(id)
            .title(title)
            .type(type)
            .verb(Verb.LAUNCHED)
            .viewId(viewId)
            .build()
    )

    fun initialized(
        id: Int,
        title: String,
        type: Type,
        viewId: String? = null
    ) = saveStatement(
        statement = Statement.Builder(id)
            .title(title)
            .type(type)
            .verb(Verb.INITIALIZED)
            .viewId(viewId)
            .build()
    )

    /**
     * Media time is sent in whole seconds: timeInMillis is integer-divided by 1000, so 12999 ms
     * becomes "12".
     */
    fun played(
        id: Int,
        title: String,
        type: Type,
        viewId: String,
        timeInMillis: Long
    ) = saveStatement(
        statement = Statement.Builder(id)
            .title(title)
            .type(type)
            .verb(Verb.PLAYED)
            .viewId(viewId)
            .addExtension(MediaExtension.RESUMED, (timeInMillis / 1000).toString())
            .build()
    )

    fun paused(
        id: Int,
        title: String,
        type: Type,
        viewId: String,
        timeInMillis: Long
    ) = saveStatement(
        statement = Statement.Builder(id)
            .title(title)
            .type(type)
            .verb(Verb.PAUSED)
            .viewId(viewId)
            .addExtension(MediaExtension.PAUSED, (timeInMillis / 1000).toString())
            .build()
    )

    /**
     * Records both ends of the seek in seconds; a jump from 65500 ms to 5000 ms gives FROM "65"
     * and TO "5".
     */
    fun seeked(
        id: Int,
        title: String,
        type: Type,
        viewId: String,
        currentTimeInMillis: Long,
        targetTimeInMillis: Long
    ) = saveStatement(
        statement = Statement.Builder(id)
            .title(title)
            .type(type)
            .verb(Verb.SEEKED)
            .viewId(viewId)
            .addExtension(
                MediaExtension.FROM,
                (currentTimeInMillis / 1000).toString()
            )
            .addExtension(
                MediaExtension.TO,
                (targetTimeInMillis / 1000).toString()
            )
            .build()
    )

    fun passed(
        id: Int,
        title: String,
        type: Type,
        viewId: String? = null
    ) = saveStatement(
        statement = Statement.Builder(id)
            .title(title)
            .type(type)
            .verb(Verb.PASSED)
            .viewId(viewId)
            .build()
    )

    fun completed(
        id: Int,
        title: String,
        type: Type,
        viewId: String?
    ) = saveStatement(
        statement = Statement.Builder(id)
            .title(title)
            .type(type)
            .verb(Verb.COMPLETED)
            .viewId(viewId)
            .build()
    )

    fun abandoned(
        id: Int,
        title: String,
        type: Type,
        viewId: String?
    ) = saveStatement(
        statement = Statement.Builder(id)
            .title(title)
            .type(type)
            .verb(Verb.ABANDONED)
            .viewId(viewId)
            .build()
    )

    fun terminated(
        id: Int,
        title: String,
        type: Type,
        viewId: String?
    ) = saveStatement(
        statement = Statement.Builder(id)
            .title(title)
            .type(type)
            .verb(Verb.TERMINATED)
            .viewId(viewId)
            .build()
    )

    /**
     * Returns a new random UUID string on each call, in the form accepted by the viewId parameter
     * of the event methods.
     */
    fun getUniqueViewId(): String {
        return UUID.randomUUID().toString()
    }

    private fun saveStatement(statement: Statement): Single<List<String>> {

        return saveStatements(statements = listOf(statement))
    }

    /**
     * The user lookup comes first because toNetworkStatement needs user.id; if getUser fails, no
     * request is sent. onErrorReturnItem turns a failed lookup or a failed request into an empty
     * list, so the returned Single signals no error from either step.
     */
    private fun saveStatements(statements: List<Statement>): Single<List<String>> {
        return userGateway
            .getUser()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .flatMap { user ->
                handleApiResponse(
                    api.sendStatements(statements.map { it.toNetworkStatement(user.id) })
                )
            }
            .doOnError { Timber.d("Save statement to database. Error $it") }
            .doOnSuccess { Timber.d("Statements successfully saved. Ids = ${it.joinToString()}") }
            .onErrorReturnItem(emptyList())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
