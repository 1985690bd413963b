/*
 * Holds a fixed catalog of short messages grouped by category and picks one for a given day.
 * select resolves a category name either to one catalog entry or to the whole catalog, flattens it
 * into Message values, shuffles them with a seed taken from the date, and indexes into that order
 * by an offset. all() flattens the same catalog without filtering. categories lists the names a
 * caller can pass to select, with "Random mix" first and "Off" last.
 */
package com.ixdalio

import java.time.LocalDate
import kotlin.random.Random

object DailyMessages {
    /**
     * linkedMapOf keeps insertion order, so categories and all() follow the declared order, and
     * the pool handed to the seeded shuffle is in the same order on every call.
     */
    private val catalog = linkedMapOf(
        "Motivation" to listOf(
            "Start small. Show up today.", "A little progress is still progress.", "Your next step matters more than your last setback.", "Make the first five minutes count.", "You do not need perfect conditions to begin.", "Keep going at a pace you can sustain.", "Choose one meaningful thing and begin.", "Today is another chance to move forward."
        ),
        "Inspiration" to listOf(
            "Every morning offers room for a new beginning.", "Let curiosity lead you somewhere new.", "Build a life that feels as good as it looks.", "Ordinary days can hold extraordinary moments.", "There is beauty in becoming who you want to be.", "Make space for what lights you up.", "The future begins with an ordinary choice today.", "Notice the possibility in the familiar."
        ),
        "Confidence" to listOf(
            "You can learn as you go.", "Your voice deserves a place in the room.", "Trust yourself to handle the next step.", "You are allowed to begin before you feel ready.", "Let courage be quiet, steady and yours.", "Your worth is not measured by a checklist.", "A mistake is something to learn from, not your identity.", "Give yourself credit for showing up."
        ),
        "Calm" to listOf(
            "Let the morning unfold one moment at a time.", "You do not have to solve the whole day at once.", "Pause. Breathe. Begin again.", "Leave a little room for rest.", "Choose a gentle start when you need one.", "A slower moment can make space for clarity.", "Focus on what is in your hands right now.", "You can be present without being productive."
        ),
        "Gratitude" to listOf(
            "Notice one good thing before reaching for the next.", "Appreciate the small moments that make a day yours.", "Carry a little kindness into your morning.", "Remember something that made you smile.", "Let the simple things have their moment.", "Be thankful for the people who help you grow.", "Find something worth noticing today.", "Make time for the moments you want to remember."
        ),
        "Discipline" to listOf(
            "Keep the promise you made to yourself, one step at a time.", "Make your next action simple and intentional.", "Consistency grows through small, repeatable choices.", "Plan a realistic day, then begin.", "Protect time for the things that matter.", "Choose progress over a perfect streak.", "Make a routine that supports your life.", "Follow through gently, even when the day changes."
        ),
        "Affirmations" to listOf(
            "I can take today one step at a time.", "I am worthy of care and respect.", "I can grow without rushing.", "I choose to focus on what I can influence.", "I am allowed to ask for help.", "I make space for both effort and rest.", "I can learn from yesterday and begin again.", "I welcome a fresh start."
        )
    )
    /**
     * "Random mix" is not a catalog key, so select falls back to the whole catalog for it, while
     * "Off" makes select return null.
     */
    val categories = listOf("Random mix") + catalog.keys + "Off"

    data class Message(val category: String, val text: String)
    /**
     * Pairs every message with its category name, in catalog order.
     */
    fun all(): List<Message> = catalog.flatMap { (name, values) -> values.map { Message(name, it) } }

    // The order is fixed per day; shuffle picks a position within that day's order.
    fun select(category: String, day: LocalDate, shuffle: Int = 0): Message? {
        if (category == "Off") return null
        // Any name that is not a key, such as "Random mix" or an unknown string, draws from all
        // seven categories, which is 56 messages.
        val source = if (category in catalog) catalog.filterKeys { it == category } else catalog
        val pool = source.flatMap { (name, values) -> values.map { Message(name, it) } }
        // Seeding Random with the epoch day gives the same order for every call on the same date
        // and usually a different order on another date.
        val ordered = pool.shuffled(Random(day.toEpochDay()))
        // floorMod wraps negative or large offsets into range: with 8 messages, shuffle -1 gives
        // index 7 and shuffle 9 gives index 1.
        return ordered[Math.floorMod(shuffle, ordered.size)]
    }
}
