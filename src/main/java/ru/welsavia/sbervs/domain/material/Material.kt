/*
 * Models catalogue entries as subclasses of an abstract base that holds the fields every entry
 * has. Each subtype adds its own media URLs, lists or video kind, and most expose shorter
 * read-only names that forward to those constructor properties. MaterialBook is open and is
 * extended by MaterialSimpleBook and MaterialAudioBook, which pass their values up to its author,
 * pdfUrl and epubUrl slots.
 */
package ru.welsavia.sbervs.domain.material

/**
 * A catalogue item. Subtypes are stored as JSON through UniversalTypeJsonAdapterFactory
 * ("materialType"); the read-only aliases below have no backing field, so they are not written.
 * Equality is by id, so a refreshed copy replaces the stored one in the recent set.
 */
abstract class Material(
    val id: Int,
    val title: String,
    val text: String?,
    val commonImageUrl: String?,
    val rating: Float?,
    val feedbackCount: Long?,
    val courseTitle: String?,
    val viewed: Long?
) {
    /**
     * author is null unless a subclass overrides it. MaterialBook overrides it with a constructor
     * property, and both book subclasses inherit that property.
     */
    open val author: String? get() = null
    val description get() = text
    val image get() = commonImageUrl
    val ratingCount get() = feedbackCount
    val project get() = courseTitle
    val viewCount get() = viewed

    /**
     * Equality also requires the same runtime class, so a MaterialVideo and a MaterialAudio that
     * both have id 7 are unequal. Because hashCode is just the id, both still hash to 7.
     */
    override fun equals(other: Any?) = other is Material && other.javaClass == javaClass && other.id == id
    override fun hashCode() = id
}

open class MaterialBook(
    id: Int, title: String, text: String?, commonImageUrl: String?, rating: Float?, feedbackCount: Long?,
    courseTitle: String?, viewed: Long?,
    override val author: String?,
    val pdfUrl: String?,
    val epubUrl: String?
) : Material(id, title, text, commonImageUrl, rating, feedbackCount, courseTitle, viewed) {
    /**
     * pdf and epub forward to the constructor values. For a MaterialSimpleBook they therefore
     * return bookPdfUrl and bookEpubUrl.
     */
    val pdf get() = pdfUrl
    val epub get() = epubUrl
}

/**
 * bookPdfUrl and bookEpubUrl are kept here and also passed up as pdfUrl and epubUrl, so one object
 * holds each URL in two properties.
 */
class MaterialSimpleBook(
    id: Int, title: String, text: String?, commonImageUrl: String?, rating: Float?, feedbackCount: Long?,
    courseTitle: String?, viewed: Long?, author: String?,
    val bookPdfUrl: String?,
    val bookEpubUrl: String?
) : MaterialBook(id, title, text, commonImageUrl, rating, feedbackCount, courseTitle, viewed, author, bookPdfUrl, bookEpubUrl)

/**
 * chaptersUrls is non-null, so an audiobook with no chapters must use an empty list.
 */
class MaterialAudioBook(
    id: Int, title: String, text: String?, commonImageUrl: String?, rating: Float?, feedbackCount: Long?,
    courseTitle: String?, viewed: Long?, author: String?, pdfUrl: String?, epubUrl: String?,
    val chaptersUrls: List<String>
) : MaterialBook(id, title, text, commonImageUrl, rating, feedbackCount, courseTitle, viewed, author, pdfUrl, epubUrl) {
    val chapters get() = chaptersUrls
}

/**
 * audioUrl is non-null, unlike the other URL fields of the subtypes, so url never returns null.
 */
class MaterialAudio(
    id: Int, title: String, text: String?, commonImageUrl: String?, rating: Float?, feedbackCount: Long?,
    courseTitle: String?, viewed: Long?,
    val coverUrl: String?,
    val audioUrl: String
) : Material(id, title, text, commonImageUrl, rating, feedbackCount, courseTitle, viewed) {
    val url get() = audioUrl
}

class MaterialVideo(
    id: Int, title: String, text: String?, commonImageUrl: String?, rating: Float?, feedbackCount: Long?,
    courseTitle: String?, viewed: Long?,
    val imageUrl: String?,
    val videoUrl: String?,
    val videoType: Type
) : Material(id, title, text, commonImageUrl, rating, feedbackCount, courseTitle, viewed) {
    /**
     * downloadUrl forwards to videoUrl and may be null, while type is always set because videoType
     * is non-null.
     */
    val downloadUrl get() = videoUrl
    val type get() = videoType

    enum class Type { FILE, YOUTUBE, VIMEO }
}

class MaterialArticle(
    id: Int, title: String, text: String?, commonImageUrl: String?, rating: Float?, feedbackCount: Long?,
    courseTitle: String?, viewed: Long?,
    val coverUrl: String?,
    val url: String?
) : Material(id, title, text, commonImageUrl, rating, feedbackCount, courseTitle, viewed)

class MaterialSelection(
    id: Int, title: String, text: String?, commonImageUrl: String?, rating: Float?, feedbackCount: Long?,
    courseTitle: String?, viewed: Long?,
    val color: String?,
    val coverUrl: String?,
    val selectionMaterialIds: List<Int>
) : Material(id, title, text, commonImageUrl, rating, feedbackCount, courseTitle, viewed) {
    /**
     * materialIds forwards to selectionMaterialIds, which holds Int ids and not Material objects.
     */
    val materialIds get() = selectionMaterialIds
}

class MaterialUndefined(
    id: Int, title: String, text: String?, commonImageUrl: String?, rating: Float?, feedbackCount: Long?,
    courseTitle: String?, viewed: Long?,
    val coverUrl: String?
) : Material(id, title, text, commonImageUrl, rating, feedbackCount, courseTitle, viewed)
