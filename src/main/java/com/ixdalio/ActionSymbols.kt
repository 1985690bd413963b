/*
 * Maps on-screen labels to symbol names by keyword rules, returning null when no rule fits. action
 * handles button labels: it trims and lowercases them, drops numeric and stepper labels, then
 * takes the first matching rule. heading does the same for section titles with substring checks
 * only. Both functions are stateless, so calls can happen in any order.
 */
package com.ixdalio

object ActionSymbols {
  fun action(label: String): String? {
    // Trimming before the checks lets " Save " match startsWith("save"); a label of only
    // whitespace becomes empty and returns null.
    val normalized = label.trim().lowercase()
    if (normalized.isEmpty()) return null
    // Numeric values and stepper/arrow labels get no symbol
    if (normalized.matches(Regex("[0-9+−_ .:%]+( min|m|s)?")) || normalized in listOf("‹", "›", "<", ">", "−", "+")) return null
    // Rules are checked top to bottom and the first match wins, so their order decides overlaps.
    // For example, "delete alarm" yields "trash" at the first rule before the alarm rule is
    // reached.
    return when {
      normalized.startsWith("delete") || normalized.startsWith("remove") || normalized.startsWith("clear local") || normalized.startsWith("clear sleep") || normalized.startsWith("clear reference") -> "trash"
      normalized.startsWith("save") || normalized == "done" || normalized.startsWith("confirm") -> "check"
      // "+ add" needs its own check because, after trimming, the label starts with "+" rather than
      // "add".
      normalized.startsWith("add") || normalized.startsWith("+ add") || normalized.startsWith("create custom") -> "plus"
      // This rule comes before the cancel rule, so "cancel test alarm" yields "alarm" rather than
      // "x".
      normalized.contains("test alarm") || normalized.startsWith("create alarm") || normalized.startsWith("set wake alarm") -> "alarm"
      normalized.startsWith("cancel") || normalized.startsWith("close") -> "x"
      normalized.contains("privacy") || normalized.contains("permission") || normalized.contains("optimization") || normalized.contains("reliability") -> "shield"
      normalized.startsWith("export") -> "download"
      normalized.startsWith("share") -> "share"
      normalized.startsWith("edit") || normalized.startsWith("write") -> "edit"
      normalized.startsWith("capture") || normalized.contains("qr") || normalized.contains("photo mission") -> "camera"
      normalized.startsWith("start local recording") || normalized.contains("sound recording") -> "mic"
      normalized.startsWith("stop") || normalized.startsWith("end session") || normalized.startsWith("finish sleep") -> "stop"
      // This rule must stay above the generic "start" rule below, otherwise "start timer" would
      // get "play" instead of "clock".
      normalized.startsWith("start / pause") || normalized.startsWith("start timer") || normalized.contains("stopwatch") || normalized.contains("timer") -> "clock"
      normalized.startsWith("start") || normalized.startsWith("play") || normalized.startsWith("preview") -> "play"
      normalized.startsWith("sync") || normalized.startsWith("refresh") || normalized.startsWith("reset") -> "refresh"
      normalized.contains("ringtone") || normalized.contains("alarm sound") || normalized.contains("sleep sounds") || normalized.contains("sound mix") -> "volume"
      normalized.contains("bedtime") || normalized.contains("sleep mode") || normalized.contains("wind down") -> "moon"
      normalized.contains("morning briefing") || normalized.contains("morning habit") -> "sun"
      normalized.contains("time zone") || normalized.contains("world clock") -> "globe"
      normalized.contains("daily plan") || normalized.contains("task reminder") || normalized.contains("routine") || normalized.contains("habit") || normalized.contains("date limits") -> "calendar"
      normalized.contains("focus") || normalized.contains("breathing") || normalized.contains("break") -> "target"
      normalized.contains("report") || normalized.contains("activity") || normalized.contains("history") -> "chart"
      normalized.contains("journal") || normalized.contains("note") || normalized.contains("reflection") -> "file"
      normalized.contains("feedback") || normalized.contains("message") -> "message"
      normalized.contains("member") || normalized.contains("account") || normalized.contains("guest") -> "users"
      normalized.contains("theme") || normalized.contains("customize") || normalized.contains("feature module") -> "layers"
      normalized.contains("setting") || normalized.contains("preferences") || normalized.contains("profile") -> "sliders"
      normalized.contains("guide") || normalized.startsWith("how to") || normalized.startsWith("explore") -> "help"
      normalized.startsWith("back") -> "return"
      // This rule is only reached when every earlier rule fails. For example, "edit wake time"
      // already returns "edit" at the edit rule.
      normalized.contains("time picker") || normalized.contains("wake time") -> "clock"
      else -> null
    }
  }

  /**
   * Unlike action, heading does not trim the title or filter numeric titles. It relies on
   * substring matching with first-match order.
   */
  fun heading(label: String): String? {
    val lower = label.lowercase()
    // Order decides overlaps here too. "sleep sound settings" yields "sliders" because the
    // settings check comes before the sleep sound check, and "alarm history" yields "chart" before
    // the alarm rule is reached.
    return when {
      "privacy" in lower || "reliability" in lower -> "shield"
      "theme" in lower || "display" in lower -> "layers"
      "accessibility" in lower || "language" in lower -> "users"
      "preferences" in lower || "settings" in lower -> "sliders"
      "sleep sound" in lower || "recording" in lower -> "mic"
      "journal" in lower || "note" in lower -> "file"
      "world clock" in lower -> "globe"
      "timer" in lower || "stopwatch" in lower -> "clock"
      "activity" in lower || "report" in lower || "history" in lower -> "chart"
      "alarm" in lower -> "alarm"
      "habit" in lower || "task" in lower || "routine" in lower || "planning" in lower -> "calendar"
      "session" in lower || "focus" in lower -> "target"
      "message" in lower -> "message"
      "connection" in lower -> "refresh"
      "quick access" in lower -> "bolt"
      else -> null
    }
  }
}
