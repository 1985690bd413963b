/*
 * Turns an alarm's mission setting into the ordered list of missions to solve. Each round repeats
 * the same base list.
 */
package com.ixdalio

object Missions {
    val types = listOf(
        "Math",
        "Tap",
        "Memory",
        "Subtract",
        "Multiply",
        "Word copy",
        "Reverse word",
        "Odd one out",
        "Next number",
        "Sort numbers",
        "Count symbols",
        "Color match",
        "Clock reading",
        "Compare numbers",
        "Pattern",
        "Hold",
        "Shake",
        "Reaction",
        "QR code",
        "Photo match",
    )
    val options = listOf("None", "Random", "Chain") + types

    fun selection(a: Alarm): List<String> {
        val base = when (a.mission) {
            "None" -> emptyList()
            "Random" -> listOf(types.filter { it !in MissionReferences.kinds }.random())
            "Chain" -> a.chain.split(",").filter { it in types }.take(3).ifEmpty { listOf("Math", "Tap") }
            in types -> listOf(a.mission)
            else -> listOf("Math")
        }
        // "None" yields an empty list whatever the round count.
        return List(a.rounds.coerceIn(1, 5)) { base }.flatten().take(15)
    }
}
