package ru.welsavia.sbervs.ui

import org.koin.dsl.context.Context
import ru.welsavia.sbervs.ui.article.ArticlePm

/**
 * Reads the material id the article screen set as a Koin property and resolves the rest from Koin
 * on every call, so each call returns a new ArticlePm.
 */
internal class ArticlePmProvider(private val applicationContext: Context) : () -> ArticlePm {

    override fun invoke(): ArticlePm = with(applicationContext) {
        ArticlePm(getProperty(UiModule.ARTICLE_SCREEN_MATERIAL_ID), get(), get(), get(), get(), get())
    }
}
