/*
 * Immutable statement that only its Builder can construct: callers set title, type and verb, add
 * media extensions and optionally a viewId, then call build. build rejects missing pieces per type
 * and verb with IllegalStateException; the Statement takes the builder's fields and gets a random
 * UUID id.
 */
package ru.welsavia.sbervs.domain.statement

import java.util.UUID

class Statement private constructor(
    val objectId: Int,
    val title: String,
    val type: Type,
    val verb: Verb,
    val extensions: Map<MediaExtension, String>,
    val viewId: String? = null
) {
    /**
     * Separate from objectId: a new random UUID per instance, so two statements built from one
     * builder differ.
     */
    val id = UUID.randomUUID().toString()

    private constructor(builder: Builder) : this(
        builder.id,
        builder.title,
        builder.type,
        builder.verb,
        builder.extensions,
        builder.viewId
    )

    class Builder(val id: Int) {

        // Set title, type and verb before build; reading an unset one throws
        // UninitializedPropertyAccessException.
        lateinit var title: String
            private set
        lateinit var type: Type
            private set
        lateinit var verb: Verb
            private set

        var viewId: String? = null
            private set

        val extensions = mutableMapOf<MediaExtension, String>()

        fun title(title: String) = apply {
            this.title = title
        }

        fun type(type: Type) = apply {
            this.type = type
        }

        fun verb(verb: Verb) = apply {
            this.verb = verb
        }

        fun addExtension(key: MediaExtension, value: String) = apply {
            extensions[key] = value
        }

        fun viewId(viewId: String?) = apply {
            this.viewId = viewId
        }

        fun build(): Statement {
            when (type) {
                // BOOK skips this check; AUDIO or VIDEO with a null or empty viewId throws.
                Type.VIDEO, Type.AUDIO -> check(!viewId.isNullOrEmpty()) { "Can't create media statement without viewId" }
                else -> {}
            }

            when (verb) {
                // SEEKED needs both FROM and TO; only the keys' presence is checked, not their
                // values.
                Verb.SEEKED -> {
                    check(extensions.containsKey(MediaExtension.FROM)) { "Can't create statement without MediaExtension.FROM parameter" }
                    check(extensions.containsKey(MediaExtension.TO)) { "Can't create statement without MediaExtension.TO parameter" }
                }
                Verb.PAUSED -> check(extensions.containsKey(MediaExtension.PAUSED)) { "Can't create statement without MediaExtension.PAUSED extension" }
                Verb.PLAYED -> check(extensions.containsKey(MediaExtension.RESUMED)) { "Can't create statement without MediaExtension.RESUMED time extension" }
                else -> {}
            }

            return Statement(this)
        }
    }
}
