/*
 * Converts between network DTOs and domain models in both directions: server payloads for program
 * streams, users, banners and activities become domain objects, and domain statements become
 * network statements for sending. Each converter is an extension function on its source type, so a
 * caller converts with a single call and no shared state. toMaterial resolves the activity's
 * entity and project against its document and picks the Material subclass from the resolved
 * entity's kind and which URLs it carries. toNetworkStatement relies on toNetworkVerb and
 * toNetworkType, and both throw IllegalStateException for values they do not map, which aborts
 * building the whole statement.
 */
package ru.welsavia.sbervs.network.dto

import ru.welsavia.sbervs.domain.home.Banner
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.domain.material.MaterialArticle
import ru.welsavia.sbervs.domain.material.MaterialAudio
import ru.welsavia.sbervs.domain.material.MaterialAudioBook
import ru.welsavia.sbervs.domain.material.MaterialSelection
import ru.welsavia.sbervs.domain.material.MaterialSimpleBook
import ru.welsavia.sbervs.domain.material.MaterialUndefined
import ru.welsavia.sbervs.domain.material.MaterialVideo
import ru.welsavia.sbervs.domain.program.Program
import ru.welsavia.sbervs.domain.program.ProgramStatus
import ru.welsavia.sbervs.domain.statement.MediaExtension
import ru.welsavia.sbervs.domain.statement.Type
import ru.welsavia.sbervs.network.dto.statement.Account
import ru.welsavia.sbervs.network.dto.statement.Actor
import ru.welsavia.sbervs.network.dto.statement.Authority
import ru.welsavia.sbervs.network.dto.statement.Context
import ru.welsavia.sbervs.network.dto.statement.ContextExtensions
import ru.welsavia.sbervs.network.dto.statement.Definition
import ru.welsavia.sbervs.network.dto.statement.Display
import ru.welsavia.sbervs.network.dto.statement.Name
import ru.welsavia.sbervs.network.dto.statement.ObjectType
import ru.welsavia.sbervs.network.dto.statement.Result
import ru.welsavia.sbervs.network.dto.statement.ResultExtensions
import ru.welsavia.sbervs.network.dto.statement.Statement
import ru.welsavia.sbervs.network.dto.statement.Verb
import java.util.Date
import ru.welsavia.sbervs.domain.statement.Statement as DomainStatement
import ru.welsavia.sbervs.domain.statement.Verb as DomainVerb
import ru.welsavia.sbervs.domain.user.User as UserModel

/**
 * Rating and ratingCount are left null because the stream carries neither; the status when has no
 * else branch, so a new ProgramStream.Status constant stops compilation until it is mapped here.
 */
fun ProgramStream.toProgram(): Program {
    return Program(
        id = id.toInt(),
        title = name,
        image = imageUrl,
        status = when (status) {
            ProgramStream.Status.ACTIVE -> ProgramStatus.ACTIVE
            ProgramStream.Status.PASSED -> ProgramStatus.PASSED
            ProgramStream.Status.FAILED -> ProgramStatus.FAILED
        },
        rating = null,
        ratingCount = null,
        contentLink = webVersionUrl
    )
}

/**
 * Copies fields one to one; only the id changes type, to Int.
 */
fun User.toUser(): UserModel {
    return UserModel(
        id = this.id.toInt(),
        name = name,
        email = email,
        avatar = avatar
    )
}

/**
 * The banner's url becomes the domain link, and the id is converted to Long.
 */
fun SegmentItemBanner.toBanner(): Banner {
    return Banner(
        id = id.toLong(),
        title = title,
        description = description,
        image = image,
        link = url
    )
}

fun Activity.toMaterial(): Material {
    // The resolved entity can be null, which the else branch handles with safe calls.
    val activity = activityEntity.get(document)
    // Only the first project is used; an empty project list gives a null course title.
    val courseTitle = project.get(document).firstOrNull()?.name

    // Every branch converts score, feedback and viewed with safe calls, so a missing rating value
    // stays null instead of defaulting to zero.
    return when (activity) {
        is ActivityAudioBook -> {
            // Chapter URLs keep the order of activity.chapters, so index n is chapter n.
            MaterialAudioBook(
                id = id.toInt(),
                title = name,
                text = activity.text,
                commonImageUrl = activity.image,
                rating = rating.score?.toFloat(),
                feedbackCount = rating.feedback?.toLong(),
                courseTitle = courseTitle,
                viewed = rating.viewed?.toLong(),
                author = activity.author,
                pdfUrl = activity.pdfUrl,
                epubUrl = activity.epubUrl,
                chaptersUrls = activity.chapters.map { it.mp3Url }
            )
        }
        is ActivityBook -> {
            // A book is only usable with at least one format; for example pdfUrl set and epubUrl
            // null still gives MaterialSimpleBook with a null bookEpubUrl, while both null fall
            // back to MaterialUndefined.
            if (activity.epubUrl == null && activity.pdfUrl == null) {
                MaterialUndefined(
                    id = id.toInt(),
                    title = name,
                    text = activity.text,
                    commonImageUrl = activity.image,
                    rating = rating.score?.toFloat(),
                    viewed = rating.viewed?.toLong(),
                    feedbackCount = rating.feedback?.toLong(),
                    courseTitle = courseTitle,
                    coverUrl = null
                )
            } else {
                MaterialSimpleBook(
                    id = id.toInt(),
                    title = name,
                    text = activity.text,
                    commonImageUrl = activity.image,
                    rating = rating.score?.toFloat(),
                    feedbackCount = rating.feedback?.toLong(),
                    courseTitle = courseTitle,
                    viewed = rating.viewed?.toLong(),
                    author = activity.author,
                    bookPdfUrl = activity.pdfUrl,
                    bookEpubUrl = activity.epubUrl
                )
            }
        }
        is ActivityVideo -> {
            // A video with no downloadUrl cannot be played, so it degrades to MaterialUndefined
            // like a book without files.
            if (activity.downloadUrl == null) {
                MaterialUndefined(
                    id = id.toInt(),
                    title = name,
                    text = activity.text,
                    commonImageUrl = activity.image,
                    rating = rating.score?.toFloat(),
                    viewed = rating.viewed?.toLong(),
                    feedbackCount = rating.feedback?.toLong(),
                    courseTitle = courseTitle,
                    coverUrl = null
                )
            } else {
                // imageUrl is always null here; the entity image goes to commonImageUrl instead.
                MaterialVideo(
                    id = id.toInt(),
                    title = name,
                    text = activity.text,
                    commonImageUrl = activity.image,
                    rating = rating.score?.toFloat(),
                    feedbackCount = rating.feedback?.toLong(),
                    courseTitle = courseTitle,
                    viewed = rating.viewed?.toLong(),
                    imageUrl = null,
                    videoUrl = activity.downloadUrl,
                    videoType = when (activity.videoType) {
                        ActivityVideo.Type.FILE -> MaterialVideo.Type.FILE
                        ActivityVideo.Type.YOUTUBE -> MaterialVideo.Type.YOUTUBE
                        ActivityVideo.Type.VIMEO -> MaterialVideo.Type.VIMEO
                        // The domain has no media-library kind, so such videos are treated as
                        // plain files.
                        ActivityVideo.Type.MEDIALIBRARY -> MaterialVideo.Type.FILE
                    }
                )
            }
        }
        is ActivityAudio -> {
            MaterialAudio(
                id = id.toInt(),
                title = name,
                text = activity.text,
                commonImageUrl = activity.image,
                rating = rating.score?.toFloat(),
                feedbackCount = rating.feedback?.toLong(),
                courseTitle = courseTitle,
                viewed = rating.viewed?.toLong(),
                coverUrl = null,
                audioUrl = activity.downloadUrl
            )
        }
        is ActivityArticle -> {
            // The article URL comes from the Activity itself, not from the resolved entity.
            MaterialArticle(
                id = id.toInt(),
                title = name,
                text = activity.text,
                commonImageUrl = activity.image,
                rating = rating.score?.toFloat(),
                feedbackCount = rating.feedback?.toLong(),
                courseTitle = courseTitle,
                viewed = rating.viewed?.toLong(),
                coverUrl = null,
                url = url
            )
        }
        is ActivitySelection -> {
            // A selection takes its text from the Activity description rather than the entity, and
            // its course title is always null even when a project exists.
            MaterialSelection(
                id = id.toInt(),
                title = name,
                text = description,
                commonImageUrl = activity.image,
                rating = rating.score?.toFloat(),
                feedbackCount = rating.feedback?.toLong(),
                courseTitle = null,
                viewed = rating.viewed?.toLong(),
                color = activity.color,
                coverUrl = null,
                selectionMaterialIds = activity.activities.map { it.id.toInt() }
            )
        }
        else -> {
            // Reached both for entity kinds not matched above and for a null entity, so text and
            // image may be null.
            MaterialUndefined(
                id = id.toInt(),
                title = name,
                text = activity?.text,
                commonImageUrl = activity?.image,
                rating = rating.score?.toFloat(),
                viewed = rating.viewed?.toLong(),
                feedbackCount = rating.feedback?.toLong(),
                courseTitle = courseTitle,
                coverUrl = null
            )
        }
    }
}

/**
 * Maps the domain filter mode to the network enum of the same name; the when has no else branch,
 * so a new domain constant must be added here.
 */
fun ru.welsavia.sbervs.domain.material.FilterMode.toFilterMode(): FilterMode {
    return when (this) {
        ru.welsavia.sbervs.domain.material.FilterMode.AND -> FilterMode.AND
        ru.welsavia.sbervs.domain.material.FilterMode.OR -> FilterMode.OR
    }
}

/**
 * Only audio, video and book have a network definition type; any other domain type throws here.
 */
fun Type.toNetworkType(): Definition.Type {
    return when (this) {
        Type.AUDIO -> Definition.Type.AUDIO
        Type.VIDEO -> Definition.Type.VIDEO
        Type.BOOK -> Definition.Type.BOOK
        else -> {
            error("Type not supported")
        }
    }
}

/**
 * The user id is sent as a string account, and the timestamp is taken from the current time at
 * conversion, not from any time stored in the domain statement.
 */
fun DomainStatement.toNetworkStatement(userId: Int): Statement {
    return Statement(
        actor = Actor(
            account = Account(
                userId = userId.toString()
            )
        ),
        verb = verb.toNetworkVerb(),
        result = Result(
            extensions = ResultExtensions(
                pausedTimeInSeconds = extensions?.get(MediaExtension.PAUSED),
                resumedTimeInSeconds = extensions?.get(MediaExtension.RESUMED),
                fromTimeInSeconds = extensions?.get(MediaExtension.FROM),
                toTimeInSeconds = extensions?.get(MediaExtension.TO)
            )
        ),
        id = id,
        context = Context(
            extensions = viewId?.let {
                // Context extensions are built only when viewId is set; otherwise the context is
                // sent with null extensions.
                ContextExtensions(
                    viewId = it
                )
            }
        ),
        `object` = ru.welsavia.sbervs.network.dto.statement.Object.newInstance(
            id = objectId.toString(),
            type = ObjectType.ACTIVITY,
            definition = Definition(
                name = Name(name = title),
                type = type.toNetworkType().value
            )
        ),
        authority = Authority(),
        timestamp = Statement.getStatementTimestamp(
            date = Date()
        )
    )
}

/**
 * The network verb takes its id from the known verb, and its enUS display text is that known
 * verb's toString().
 */
fun DomainVerb.toNetworkVerb(): Verb {
    val verb = when (this) {
        DomainVerb.LAUNCHED -> Verb.KnownVerb.LAUNCHED
        DomainVerb.INITIALIZED -> Verb.KnownVerb.INITIALIZED
        DomainVerb.PLAYED -> Verb.KnownVerb.PLAYED
        DomainVerb.PAUSED -> Verb.KnownVerb.PAUSED
        DomainVerb.SEEKED -> Verb.KnownVerb.SEEKED
        DomainVerb.PASSED -> Verb.KnownVerb.PASSED
        DomainVerb.COMPLETED -> Verb.KnownVerb.COMPLETED
        DomainVerb.ABANDONED -> Verb.KnownVerb.ABANDONED
        DomainVerb.TERMINATED -> Verb.KnownVerb.TERMINATED
        else -> error("Verb not supported")
    }
    return Verb(
        id = verb.id,
        display = Display(enUS = verb.toString())
    )
}
