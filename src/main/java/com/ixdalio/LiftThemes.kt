/*
 * Holds a fixed palette of themes and works out the active colors from saved settings. A stored
 * theme index selects the entry, and a display-mode setting chooses its light or dark background.
 * A home-style setting can blend that background further. The results go into LiftUi objects for
 * the home screen and for other screens.
 */
package com.ixdalio

import android.content.Context
import android.content.res.Configuration
import android.os.UserManager

object LiftThemes {
    /**
     * Colors are packed ARGB ints.
     */
    data class Theme(val name: String, val dark: Int, val light: Int, val accent: Int)
    /**
     * The literals are Longs because values such as 0xFF090717 don't fit in a signed Int; toInt
     * keeps the 32 bits, so the alpha byte 0xFF makes the result negative.
     */
    private fun theme(name: String, dark: Long, light: Long, accent: Long) = Theme(name, dark.toInt(), light.toInt(), accent.toInt())
    val all = listOf(
        theme("Midnight Purple", 0xFF090717L, 0xFFE3DDEFL, 0xFFA879FFL),
        theme("Ocean Blue", 0xFF060E20L, 0xFFDDEAF5L, 0xFF38BDF8L),
        theme("Forest Green", 0xFF071B11L, 0xFFDCEEE0L, 0xFF55D991L),
        theme("Rose Night", 0xFF1D0B18L, 0xFFF0DDE7L, 0xFFFF73B8L),
        theme("Graphite", 0xFF0D0F14L, 0xFFE3E5E9L, 0xFFADB9D0L),
        theme("Sunrise Gold", 0xFF151009L, 0xFFF3E7CCL, 0xFFFFC347L),
        theme("Coral Fire", 0xFF1E0A08L, 0xFFF3DED6L, 0xFFFF8B65L),
        theme("Aqua Lagoon", 0xFF05181DL, 0xFFDCEEF0L, 0xFF28D9D1L),
        theme("Electric Indigo", 0xFF0B0A1EL, 0xFFE4E7FAL, 0xFF8C9EFFL),
        theme("Orchid Bloom", 0xFF180920L, 0xFFEFDEF3L, 0xFFD579F4L),
        theme("Peach Cloud", 0xFF1C100CL, 0xFFF4E5D7L, 0xFFFFAC78L),
        theme("Emerald Luxe", 0xFF051710L, 0xFFD9EEE4L, 0xFF35D39AL),
        theme("Arctic Sky", 0xFF081522L, 0xFFDDEBF6L, 0xFF70D6FFL),
        theme("Ruby Velvet", 0xFF190810L, 0xFFF4DDE5L, 0xFFFF557BL),
        theme("Amber Cocoa", 0xFF171007L, 0xFFEFE3CFL, 0xFFEFB44AL)
    )
    /**
     * Returns 0 before the user is unlocked, without reading preferences. Otherwise it clamps the
     * stored index to the palette range, so a saved 20 becomes 14.
     */
    fun index(c: Context) = if (c.getSystemService(UserManager::class.java).isUserUnlocked) c.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("theme", 0).coerceIn(all.indices) else 0
    /**
     * "System" counts as light unless the configuration reports night mode yes; any value other
     * than "Light" or "System" means dark.
     */
    fun light(c: Context) = when (UiLocale.pref(c, "display_mode", "Dark")) { "Light" -> true; "System" -> (c.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES; else -> false }
    fun background(c: Context) = all[index(c)].let { if (light(c)) it.light else it.dark }
    fun quiet(c: Context) = UiLocale.pref(c, "home_style", "Minimal") == "Minimal"
    fun homeBackground(c: Context): Int {
        val background = background(c)
        // In the Minimal style, passes a fixed near-white or near-black base and the theme
        // background to InteractionColors.mix with factor .14; other styles use the background
        // unchanged.
        return if (!quiet(c)) background else InteractionColors.mix(if (light(c)) 0xFFF4F5F8.toInt() else 0xFF101217.toInt(), background, .14f)
    }
    /**
     * Unlike ui, this passes the quiet flag as well.
     */
    fun homeUi(c: Context) = LiftUi(c, homeBackground(c), light(c), all[index(c)].accent, quiet(c))
    fun ui(c: Context) = LiftUi(c, background(c), light(c), all[index(c)].accent)
}
