/*
 * Presentation model for a program screen that turns user selections into outside actions and
 * publishes a fixed, ordered list of content blocks. Email and phone selections go to the intents
 * helper, and its Boolean result decides whether intentError fires. Map selections become an
 * OpenMap navigation message that carries only the address. All three subscriptions are made in
 * onCreate and tied to destruction with untilDestroy. The content list is pushed into the programs
 * state in a single accept call, after the subscriptions are in place.
 */
package ru.welsavia.sbervs.ui.program

import ru.welsavia.sbervs.domain.programstreamcontent.Accordion
import ru.welsavia.sbervs.domain.programstreamcontent.BigTitle
import ru.welsavia.sbervs.domain.programstreamcontent.ImageBlock
import ru.welsavia.sbervs.domain.programstreamcontent.Map
import ru.welsavia.sbervs.domain.programstreamcontent.NormalTitle
import ru.welsavia.sbervs.domain.programstreamcontent.People
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramDescription
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramStreamItem
import ru.welsavia.sbervs.domain.programstreamcontent.Quotation
import ru.welsavia.sbervs.domain.programstreamcontent.Tabs
import ru.welsavia.sbervs.domain.programstreamcontent.Target
import ru.welsavia.sbervs.domain.programstreamcontent.TextBlock
import ru.welsavia.sbervs.system.OutIntentsHelper
import ru.welsavia.sbervs.system.ResourceHelper
import ru.welsavia.sbervs.ui.OpenMap
import ru.welsavia.sbervs.ui.common.ScreenPm

/**
 * The intents helper is the only dependency whose result is checked: its Boolean return from
 * openMail and openDialer decides whether an error is reported to the view.
 */
class ProgramPm(
    private val programId: Int,
    private val intentsHelper: OutIntentsHelper,
    private val resourceHelper: ResourceHelper
) : ScreenPm() {
    /**
     * Carries Unit, so the view learns only that launching failed, not whether mail or the dialer
     * was the cause; it fires once per failed attempt.
     */
    val intentError = Command<Unit>()

    /**
     * Receives exactly one list in onCreate; item order is the order built there, starting with a
     * BigTitle and ending with the ProgramDescription.
     */
    val programs = State<List<ProgramStreamItem>>()

    /**
     * Typed as non-null String, so a People entry whose phone is null, such as the second and
     * third samples, cannot be emitted through this action.
     */
    val peoplePhoneSelected = Action<String>()
    /**
     * Same non-null rule as the phone action: the third People sample has a null email and so has
     * nothing to emit here.
     */
    val peopleEMailSelected = Action<String>()
    /**
     * Emits the whole Map block, although only its address field is used downstream.
     */
    val mapAddressSelected = Action<Map>()

    /**
     * The base onCreate runs first so that its setup is done before any subscription is created.
     * Subscriptions precede filling programs, so every action a rendered block can trigger already
     * has a subscriber.
     */
    override fun onCreate() {
        super.onCreate()
        // Subscriptions are added with untilDestroy, so a selection arriving after destruction is
        // not acted on.
        peopleEMailSelected.observable
            .subscribe {
                if (!intentsHelper.openMail(it)) {
                    intentError.consumer.accept(Unit)
                }
            }
            .untilDestroy()
        peoplePhoneSelected.observable
            .subscribe {
                // The phone string goes to the dialer exactly as stored, spaces included, for
                // example "+7 900 000 00 00". No formatting or validation happens here.
                if (!intentsHelper.openDialer(it)) {
                    // Reuses the same intentError command as the mail path, so both failures look
                    // identical to the view.
                    intentError.consumer.accept(Unit)
                }
            }
            .untilDestroy()
        // Unlike the mail and phone paths, this one has no failure branch: every emission produces
        // a navigation message.
        mapAddressSelected.observable
            .subscribe {
                // Only the address survives into the message; superTitle, title, subtitle and
                // metro are dropped. The sample Map therefore becomes OpenMap("Московский пр
                // 1-3"), and the metro "Владимирская" does not reach the map screen.
                sendNavigationMessage(OpenMap(it.address))
            }
            .untilDestroy()

        // Static sample content for the program screen
        programs.consumer.accept(arrayListOf(
            BigTitle("Большой заголовок"),
            NormalTitle("Чуть менее большой заголовок"),
            TextBlock("Повседневная практика показывает, что укрепление и развитие структуры требуют определения и уточнения новых предложений. Повседневная практика показывает, что реализация намеченных плановых заданий играет важную роль в формировании модели развития. С другой стороны новая модель организационной деятельности в значительной степени обуславливает создание направлений прогрессивного развития."),
            ImageBlock("https://images.example/news/bank-online.gif"),
            NormalTitle("Цели программы:"),
            Target("Сверстать блоки"),
            Target("Описать базовую логику делегатов"),
            Target("Описать логику взаимодействия делегатов"),
            Target("Реализовать адаптер для экрана"),
            Target("Протестировать экран"),
            TextBlock("Повседневная практика показывает, что укрепление и развитие структуры требуют определения и уточнения новых предложений. Повседневная практика показывает, что реализация намеченных плановых заданий играет важную роль в формировании модели развития. С другой стороны новая модель организационной деятельности в значительной степени обуславливает создание направлений прогрессивного развития."),
            Accordion(
                title = "Аккордион 1",
                description = TextBlock("Текст первого аккордиона. В нем нет никакого смысла, это надо просто чтоб его протестить")
            ),
            Accordion(
                title = "Аккордион 2",
                description = TextBlock("Текст второго аккордиона, который по своей сути от первого ничем не отличается. Ой все")
            ),
            NormalTitle("А теперь пошли люди:"),
            People(
                photo = "http://photos.example/speakers/petrov.jpg",
                name = "Петров Иван",
                phone = "+7 900 000 00 00",
                email = "petrov@corp.example",
                description = "Вице-президент – директор Департамента по работе с клиентами машиностроения, ПАО Примербанк"
            ),
            People(
                photo = "http://www.corp.example/img/sidorov.jpg",
                name = "Сидор Сидоров",
                phone = null,
                email = "sidorov@corp.example",
                description = "Вице-президент – директор Департамента по работе с клиентами машиностроения, ПАО Примербанк"
            ),
            People(
                photo = null,
                name = "Загадочный персонаж",
                phone = null,
                email = null,
                description = "Какой-то загадочный тип, о котором мы ничего не знам..."
            ),
            BigTitle("А вот что об этом говорит Олег Игоревич"),
            NormalTitle("Цитата с фото:"),
            Quotation(
                authorImageUrl =
                "http://photos.example/smirnov.jpg",
                name = "Смирнов Олег Игоревич",
                text = "«Повседневная практика показывает, что укрепление и развитие структуры требуют определения и уточнения новых предложений.»"
            ),
            NormalTitle("Снова цитата, но без фото:"),
            Quotation(
                authorImageUrl = null,
                name = "Смирнов Олег Игоревич",
                text = "«Повседневная практика показывает, что укрепление и развитие структуры требуют определения и уточнения новых предложений.»"
            ),
            BigTitle("Вкладки!"),
            Tabs(
                tabs = listOf(
                    Tabs.Tab(
                        title = "Вкладка 1",
                        description = "Повседневная практика показывает, что укрепление и развитие структуры требуют определения и уточнения новых предложений. Повседневная практика показывает, что реализация намеченных плановых заданий играет важную роль в формировании модели развития. С другой стороны новая модель организационной деятельности в значительной степени обуславливает создание направлений прогрессивного развития. \n"
                    ),
                    Tabs.Tab(
                        title = "Вкладка 2",
                        description = "2) Какой-то текст этой вкладки. Бла бла бла, текст текст текст"
                    ),
                    Tabs.Tab(
                        title = "Вкладка 3",
                        description = "3) Какой-то текст этой вкладки. Бла бла бла, текст текст текст"
                    ),
                    Tabs.Tab(
                        title = "Вкладка 4",
                        description = "4) - это не скобка, это смайлик. Какой-то текст этой вкладки. Бла бла бла, текст текст текст"
                    )
                )
            ),
            Map(
                superTitle = "Наименование адреса",
                title = "Заголовок",
                subtitle = "Подзаголовок",
                address = "Московский пр 1-3",
                metro = "Владимирская"
            ),
            ProgramDescription(
                "Уникальная программа в портфеле Корпоративного университета Примербанка, разработанная с целью:\n\n" +
                "1) повысить качество финансового менеджмента в компания – клиентах Примербанка и качество взаимодействия Примербанка с корпоративными клиентами;\n" +
                "2) предоставить руководителям Примербанка возможность перемещения на руководящие позиции в компании – клиенты Примербанка;\n" +
                "3) повысить уровень лояльности корпоративных клиентов к Примербанку.",
                null,
                targetAudience =
                "С другой стороны новая модель организационной деятельности в значительной степени обуславливает создание направлений прогрессивного развития.",
                totalEducationTime = "400",
                remoteEducationTime = "40",
                fullEducationTime = "240",
                selfEducationTime = "120",
                finalExamination = "Экзамен"
            )
        ))
    }
}
