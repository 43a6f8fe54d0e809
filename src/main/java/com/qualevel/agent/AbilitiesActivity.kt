/*
 * Builds a list of capability cards at runtime and sends the example phrase of the tapped card
 * back to the caller. onCreate inflates the layout. It then adds one card from row() for each
 * entry of the lazily built abilities list, each followed by an empty spacer view. A card click
 * sets RESULT_OK with the phrase under EXTRA_PHRASE and finishes. The back button only finishes,
 * so the caller gets the default cancelled result with no phrase.
 */
package com.qualevel.agent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Экран с возможностями агента. Нажатие на карточку возвращает
 * готовую фразу-пример.
 */
class AbilitiesActivity : AppCompatActivity() {

    /**
     * One card: the title is the first line shown, and the example is both the second line and the
     * phrase handed back to the caller.
     */
    private data class Ability(val title: String, val example: String)

    /**
     * Built on first access from onCreate, and the list order is the order the cards appear on
     * screen.
     */
    private val abilities by lazy {
        listOf(
            Ability(
                "Поиск в интернете",
                "Найди в интернете: сколько стоит iPhone 17"
            ),
            Ability(
                "Свежие данные",
                "Найди сейчас курс доллара к рублю"
            ),
            Ability(
                "Картинки по описанию",
                "Нарисуй логотип для кофейни, минимализм"
            ),
            Ability(
                "Фото и скриншоты",
                "Посмотри на картинку и скажи, что на ней"
            ),
            Ability(
                "Документы",
                "Разбери этот документ и скажи главное"
            ),
            Ability(
                "Приложение",
                "Сделай приложение: список задач с сохранением"
            ),
            Ability(
                "Проект из файлов",
                "Сделай проект: index.html, style.css, app.js"
            ),
            Ability(
                "Текст задания (ТЗ)",
                "Опиши идею приложения полным текстом — включи режим «Документ»"
            ),
            Ability(
                "Большая задача по шагам",
                "Исследуй нейросети и собери отчёт"
            ),
            Ability(
                "Разбор с двух сторон",
                "Запусти дебаты: стоит ли брать кредит"
            ),
            Ability(
                "Задачи в фоне",
                "Поставь задачу: собери подборку по теме"
            ),
            Ability(
                "Напоминания",
                "Напомни завтра в 9 утра позвонить маме"
            ),
            Ability(
                "Память о тебе",
                "Запомни: меня зовут Алекс"
            ),
            Ability(
                "Мои дела",
                "Какие у меня приложения"
            ),
            Ability(
                "Поиск по истории",
                "Помнишь, мы обсуждали..."
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_abilities)

        findViewById<TextView>(R.id.abilities_back).setOnClickListener { finish() }
        val list = findViewById<LinearLayout>(R.id.abilities_list)
        // This is 14 dp converted to pixels and truncated, and each spacer gets half of it: at
        // density 2.0 the gap is 28 px and each spacer is 14 px tall.
        val gap = (14 * resources.displayMetrics.density).toInt()
        // Every card, including the last one, is followed by a spacer.
        for (ability in abilities) {
            list.addView(row(ability))
            // Просвет между карточками.
            list.addView(TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, gap / 2
                )
            })
        }
    }

    private fun row(ability: Ability): TextView {
        // The same 14 dp as the gap in onCreate, applied as padding on all four sides.
        val pad = (14 * resources.displayMetrics.density).toInt()
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            background = ContextCompat.getDrawable(context, R.drawable.thoughts_bg)
            setPadding(pad, pad, pad, pad)
            gravity = Gravity.START
            textSize = 13f
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            // The title and the example are separated by a newline and share one text size and
            // colour.
            text = "${ability.title}\n${ability.example}"
            setOnClickListener {
                // The caller reads the phrase under EXTRA_PHRASE from the returned intent.
                setResult(RESULT_OK, Intent().putExtra(EXTRA_PHRASE, ability.example))
                finish()
            }
        }
    }

    companion object {
        const val EXTRA_PHRASE = "phrase"
    }
}
