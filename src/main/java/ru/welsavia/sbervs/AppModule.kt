/*
 * Builds the application-wide Koin definitions: one configured Moshi instance, five named
 * SharedPreferences files, a permissions helper and a reactive location provider. The Moshi
 * builder chains three adapter factories. Moshi asks factories in the order they were added, so
 * JSON:API resource types and the Material hierarchy reach their own factories before the
 * reflective Kotlin fallback sees them. Preference beans are looked up by name, and each name is
 * also the file name on disk, so consumers must request them with the companion constants.
 */
package ru.welsavia.sbervs

import android.content.Context
import com.squareup.moshi.KotlinJsonAdapterFactory
import com.squareup.moshi.Moshi
import moe.banana.jsonapi2.ResourceAdapterFactory
import org.koin.android.module.AndroidModule
import pl.charmas.android.reactivelocation2.ReactiveLocationProvider
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.domain.material.MaterialArticle
import ru.welsavia.sbervs.domain.material.MaterialAudio
import ru.welsavia.sbervs.domain.material.MaterialAudioBook
import ru.welsavia.sbervs.domain.material.MaterialSelection
import ru.welsavia.sbervs.domain.material.MaterialSimpleBook
import ru.welsavia.sbervs.domain.material.MaterialVideo
import ru.welsavia.sbervs.network.dto.ActivitiesFilter
import ru.welsavia.sbervs.network.dto.Activity
import ru.welsavia.sbervs.network.dto.ActivityArticle
import ru.welsavia.sbervs.network.dto.ActivityAudio
import ru.welsavia.sbervs.network.dto.ActivityAudioBook
import ru.welsavia.sbervs.network.dto.ActivityBook
import ru.welsavia.sbervs.network.dto.ActivityEmbed
import ru.welsavia.sbervs.network.dto.ActivityEntity
import ru.welsavia.sbervs.network.dto.ActivityEvent
import ru.welsavia.sbervs.network.dto.ActivityFile
import ru.welsavia.sbervs.network.dto.ActivityGrowtalent
import ru.welsavia.sbervs.network.dto.ActivityHomework
import ru.welsavia.sbervs.network.dto.ActivityLibraryBook
import ru.welsavia.sbervs.network.dto.ActivityLink
import ru.welsavia.sbervs.network.dto.ActivityPackage
import ru.welsavia.sbervs.network.dto.ActivityQuestion
import ru.welsavia.sbervs.network.dto.ActivityQuiz
import ru.welsavia.sbervs.network.dto.ActivitySelection
import ru.welsavia.sbervs.network.dto.ActivitySheet
import ru.welsavia.sbervs.network.dto.ActivityStartExam
import ru.welsavia.sbervs.network.dto.ActivityVideo
import ru.welsavia.sbervs.network.dto.EducationCategory
import ru.welsavia.sbervs.network.dto.ManagementLevel
import ru.welsavia.sbervs.network.dto.ProgramStream
import ru.welsavia.sbervs.network.dto.Project
import ru.welsavia.sbervs.network.dto.SegmentItemBanner
import ru.welsavia.sbervs.network.dto.Unknown
import ru.welsavia.sbervs.network.response.FeedbackResponse

/**
 * Its definitions all live in the single applicationContext block returned by context(), and it is
 * one of the modules listed in allModules.
 */
class AppModule : AndroidModule() {

    override fun context() = applicationContext {
        // Unnamed definition, so consumers resolve it by type and get this one configuration.
        bean {
            // Only the classes registered with the resource factory below are known to it when a
            // JSON:API document is read. MoshiJsonNameMapping makes a @Json name on a Kotlin
            // property become the attribute name for those resources.
            Moshi.Builder()
                //used to deserialize jsonapi2 response
                //without this factory moshi does not understand types like Activity
                .add(
                    ResourceAdapterFactory.builder()
                        .setJsonNameMapping(MoshiJsonNameMapping())
                        .add(ActivitiesFilter::class.java)
                        .add(Activity::class.java)
                        .add(ActivityArticle::class.java)
                        .add(ActivityAudio::class.java)
                        .add(ActivityBook::class.java)
                        .add(ActivityAudioBook::class.java)
                        .add(ActivitySelection::class.java)
                        .add(ActivityEntity::class.java)
                        .add(ActivityVideo::class.java)
                        .add(EducationCategory::class.java)
                        .add(ManagementLevel::class.java)
                        .add(ProgramStream::class.java)
                        .add(Project::class.java)
                        .add(SegmentItemBanner::class.java)
                        .add(Unknown::class.java)
                        .add(FeedbackResponse::class.java)
                        .add(ActivityFile::class.java)
                        .add(ActivityLink::class.java)
                        .add(ActivityGrowtalent::class.java)
                        .add(ActivityLibraryBook::class.java)
                        .add(ActivityHomework::class.java)
                        .add(ActivityPackage::class.java)
                        .add(ActivitySheet::class.java)
                        .add(ActivityQuestion::class.java)
                        .add(ActivityEvent::class.java)
                        .add(ActivityStartExam::class.java)
                        .add(ActivityQuiz::class.java)
                        .add(ActivityEmbed::class.java)
                        .build()
                )

                .add(
                    UniversalTypeJsonAdapterFactory(
                        "materialType",
                        Material::class.java
                    ).apply {
                        // Six subtypes are handed to the factory, together with the base Material
                        // class and the materialType key name.
                        addChildType(MaterialVideo::class.java)
                        addChildType(MaterialAudio::class.java)
                        addChildType(MaterialSimpleBook::class.java)
                        addChildType(MaterialAudioBook::class.java)
                        addChildType(MaterialArticle::class.java)
                        addChildType(MaterialSelection::class.java)
                    }
                )

                .add(KotlinJsonAdapterFactory())
                .build()
        }

        // Each bean reads through the module's Android context, and MODE_PRIVATE keeps the file
        // readable only by this app's user id.
        bean(name = PREFS_DEFAULT) { context.getSharedPreferences(PREFS_DEFAULT, Context.MODE_PRIVATE) }
        bean(name = PREFS_RECENT) { context.getSharedPreferences(PREFS_RECENT, Context.MODE_PRIVATE) }
        bean(name = PREFS_AUTH) { context.getSharedPreferences(PREFS_AUTH, Context.MODE_PRIVATE) }
        bean(name = PREFS_BOOK) { context.getSharedPreferences(PREFS_BOOK, Context.MODE_PRIVATE) }
        bean(name = PREFS_FEEDBACK) { context.getSharedPreferences(PREFS_FEEDBACK, Context.MODE_PRIVATE) }

        bean { PermissionsHelper() }

        // get() resolves the constructor argument from the Koin graph; here it supplies the
        // Android Context the location provider is built with.
        bean { ReactiveLocationProvider(get()) }
    }

    /**
     * These values name the preference files as well as the beans. Changing one makes the app open
     * a new, empty file, and data saved under the old name is no longer reached.
     */
    companion object {
        const val PREFS_DEFAULT = "default_prefs"
        const val PREFS_BOOK = "book_prefs"
        const val PREFS_AUTH = "auth_prefs"
        const val PREFS_RECENT = "recent_prefs"
        const val PREFS_FEEDBACK = "feedback_pref"
    }
}
