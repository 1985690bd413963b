/*
 * Builds themed Android views and drawables from one palette, worked out at construction from the
 * background, the accent, the light and quiet flags and two user prefs: text size and contrast.
 * Many palette colors are blended with mix and then passed through InteractionColors.readable with
 * a contrast target. The factories (text, button, card, field) then apply sizeScale and text from
 * UiLocale. ripple and checkedBackground build state-list drawables inside RippleDrawables, and
 * selection, button and field feed ripple. decorate walks an existing view tree and sends each
 * supported widget to its style method.
 */
package com.ixdalio

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

class LiftUi(val context: Context, val background: Int = 0xFF0C1020.toInt(), val light: Boolean = false, val accent: Int = 0xFFBD9CFF.toInt(), val quiet: Boolean = false) {
  val ink = if (light) 0xFF181526.toInt() else 0xFFF8F6FF.toInt()
  /**
   * The "ui_text" pref maps "Large" to 1.12 and "Extra large" to 1.22; any other value gives 1.
   * With "Large", a button's 14f becomes 15.68 sp.
   */
  private val sizeScale = UiLocale.pref(context, "ui_text", "Standard").let { if (it == "Large") 1.12f else if (it == "Extra large") 1.22f else 1f }
  private val highContrast = UiLocale.pref(context, "ui_contrast", "Standard") == "High"
  /**
   * In high contrast, muted equals ink, so hint and disabled text are no longer dimmer than normal
   * text.
   */
  val muted = if (highContrast) ink else if (light) 0xFF50495E.toInt() else 0xFFC5C2D6.toInt()
  /**
   * In light mode the surface is always white. Quiet dark themes blend ink into the background at
   * 0.055, and other dark themes blend in the accent at 0.20.
   */
  val surface = if (light) 0xFFFFFFFF.toInt() else if (quiet) mix(background, ink, 0.055f) else mix(background, accent, 0.20f)
  val raised = if (quiet) mix(surface, ink, if (light) 0.045f else 0.065f) else if (light) mix(background, accent, 0.10f) else mix(background, accent, 0.27f)
  /**
   * High contrast blends the outline color further toward ink (0.40 instead of 0.23), so borders
   * stand out more from the surface.
   */
  val stroke = mix(surface, ink, if (highContrast) 0.40f else 0.23f)
  val onAccent = 0xFF171029.toInt()
  /**
   * text() and icon() swap in this color when the caller passes exactly accent, so accented text
   * reaches the 5.0 target against surface.
   */
  val accentInk = InteractionColors.readable(accent, surface, 5.0)
  val controlStroke = InteractionColors.readable(stroke, raised, 3.0)
  val selectedSurface = mix(surface, accent, if (quiet) 0.09f else if (light) 0.17f else 0.24f)
  val selectedInk = InteractionColors.readable(accent, selectedSurface, 5.5)
  val positive = if (light) 0xFF087843.toInt() else 0xFF7DE5AA.toInt()
  val warning = if (light) 0xFF8B4B00.toInt() else 0xFFFFD099.toInt()
  /**
   * Adds .5 before truncating to round to the nearest pixel. At density 2.625, dp(18) is 47.25 +
   * .5 = 47.75, which becomes 47.
   */
  fun dp(n: Int) = (n * context.resources.displayMetrics.density + .5f).toInt()
  /**
   * A stroke is added only when border is non-null. Both radius and borderWidth are in dp.
   */
  fun round(color: Int, radius: Int = 18, border: Int? = null, borderWidth: Int = 1) = GradientDrawable().apply {
    setColor(color); cornerRadius = dp(radius).toFloat()
    border?.let { setStroke(dp(borderWidth), it) }
  }
  // Ripple tint depends on the light/dark flag of this theme.
  fun ripple(color: Int, radius: Int = 16, border: Int? = null, foreground: Int? = null): RippleDrawable {
    // Unless a foreground is given, content is ink when ink reaches 4.5:1 on the fill, and
    // otherwise onAccent. content then decides how the pressed shade is derived.
    val content = foreground ?: if (InteractionColors.contrast(color, ink) >= 4.5) ink else onAccent
    val pressed = InteractionColors.pressed(color, accent, content)
    val focusedBorder = InteractionColors.readable(accent, color, 3.0)
    val pressedBorder = InteractionColors.readable(accent, pressed, 3.0)
    // A StateListDrawable uses the first entry whose states all match, so the order here matters.
    // Disabled comes first, so a disabled view never looks pressed. Pressed wins over focused, and
    // the empty set last catches everything else.
    val stateColor = StateListDrawable().apply {
      addState(intArrayOf(-android.R.attr.state_enabled), round(mix(color, surface, 0.65f), radius, stroke))
      addState(intArrayOf(android.R.attr.state_pressed), round(pressed, radius, pressedBorder, 2))
      addState(intArrayOf(android.R.attr.state_focused), round(color, radius, focusedBorder, 2))
      addState(intArrayOf(android.R.attr.state_hovered), round(mix(color, pressed, 0.45f), radius, focusedBorder))
      addState(intArrayOf(), round(color, radius, border))
    }
    // The white mask has the same corner radius, so the ripple stays inside the rounded shape.
    return RippleDrawable(ColorStateList.valueOf(if (light) 0x09000000 else 0x09FFFFFF), stateColor, round(Color.WHITE, radius))
  }

  /**
   * An unselected item uses plain surface in quiet themes and a 0.09 tint blend otherwise. A
   * selected item is filled with the tint itself, with onAccent adjusted to stay readable on it.
   */
  fun selection(tint: Int, selected: Boolean, radius: Int = 13): RippleDrawable {
    val fill = if (selected) tint else if (quiet) surface else mix(surface, tint, 0.09f)
    val content = if (selected) InteractionColors.readable(onAccent, fill) else ink
    val outline = if (selected) InteractionColors.readable(tint, fill, 3.0) else controlStroke
    return ripple(fill, radius, outline, foreground = content)
  }

  /**
   * Gives the same content color that selection() passes to ripple, so a caller's label color
   * matches the background.
   */
  fun selectionText(tint: Int, selected: Boolean): Int = if (selected) InteractionColors.readable(onAccent, tint) else ink

  private fun checkedBackground(): RippleDrawable {
    val content = StateListDrawable().apply {
      addState(intArrayOf(-android.R.attr.state_enabled), round(Color.TRANSPARENT, 12))
      addState(intArrayOf(android.R.attr.state_pressed, android.R.attr.state_checked), round(InteractionColors.pressed(selectedSurface, accent, selectedInk), 12, InteractionColors.readable(accent, selectedSurface, 3.0), 2))
      addState(intArrayOf(android.R.attr.state_pressed), round(InteractionColors.pressed(surface, accent, ink), 12, controlStroke, 2))
      addState(intArrayOf(android.R.attr.state_focused), round(selectedSurface, 12, InteractionColors.readable(accent, selectedSurface, 3.0), 2))
      addState(intArrayOf(android.R.attr.state_checked), round(selectedSurface, 12, InteractionColors.readable(accent, selectedSurface, 3.0)))
      addState(intArrayOf(), round(Color.TRANSPARENT, 12))
    }
    return RippleDrawable(ColorStateList.valueOf(if (light) 0x09000000 else 0x09FFFFFF), content, round(Color.WHITE, 12))
  }

  fun text(value: String, size: Float = 16f, weight: Boolean = false, color: Int = ink) = TextView(context).apply {
    // Only a color equal to accent is replaced, with accentInk. Any other color is used as given,
    // with no contrast check.
    text = UiLocale.text(context, value); textSize = size * sizeScale; setTextColor(if (color == accent) accentInk else color)
    typeface = Typeface.create(if (weight) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
    includeFontPadding = false; setLineSpacing(dp(2).toFloat(), 1.0f); setPadding(0, dp(4), 0, dp(4))
  }
  private fun symbolDrawable(name: String, size: Int): Drawable? {
    // Any name not listed returns null, and callers then skip the icon.
    val id = when (name) { "sliders" -> R.drawable.ic_action_sliders; "activity" -> R.drawable.ic_action_activity; "camera" -> R.drawable.ic_action_camera; "layers" -> R.drawable.ic_action_layers; "return" -> R.drawable.ic_action_return; "shield" -> R.drawable.ic_action_shield; "target" -> R.drawable.ic_action_target; "volume" -> R.drawable.ic_action_volume; "calendar" -> R.drawable.ic_action_calendar; "x" -> R.drawable.ic_action_x; "eye" -> R.drawable.ic_action_eye; "mic" -> R.drawable.ic_action_mic; "sun" -> R.drawable.ic_action_sun; "bolt" -> R.drawable.ic_action_bolt; "edit" -> R.drawable.ic_action_edit; "file" -> R.drawable.ic_action_file; "help" -> R.drawable.ic_action_help; "lock" -> R.drawable.ic_action_lock; "moon" -> R.drawable.ic_action_moon; "play" -> R.drawable.ic_action_play; "plus" -> R.drawable.ic_action_plus; "stop" -> R.drawable.ic_action_stop; "alarm" -> R.drawable.ic_action_alarm; "chart" -> R.drawable.ic_action_chart; "check" -> R.drawable.ic_action_check; "clock" -> R.drawable.ic_action_clock; "globe" -> R.drawable.ic_action_globe; "phone" -> R.drawable.ic_action_phone; "share" -> R.drawable.ic_action_share; "spark" -> R.drawable.ic_action_spark; "trash" -> R.drawable.ic_action_trash; "users" -> R.drawable.ic_action_users; "message" -> R.drawable.ic_action_message; "refresh" -> R.drawable.ic_action_refresh; "download" -> R.drawable.ic_action_download; else -> return null }
    // mutate() keeps tint and bounds changes from reaching other users of the same resource.
    // Bounds are set because setCompoundDrawablesRelative draws at the drawable's own bounds.
    return context.getDrawable(id)?.mutate()?.apply { setBounds(0, 0, dp(size), dp(size)) }
  }
  /**
   * Does nothing when ActionSymbols has no symbol for the label or the drawable cannot be loaded.
   */
  private fun decorateButton(button: Button, label: String) {
    val symbol = ActionSymbols.action(label) ?: return
    val icon = symbolDrawable(symbol, 18) ?: return
    // Tinting with the text color list makes the icon dim along with the label when the button is
    // disabled.
    button.compoundDrawableTintList = button.textColors
    button.compoundDrawablePadding = dp(7)
    // Show the icon only while the button is wide enough for both the icon
    // and the displayed label; re-checked on every layout change.
    val fitIcon = { view: View ->
      val target = view as Button
      val captionWidth = target.paint.measureText(target.text.toString())
      val ready = target.width >= dp(132) &&
        target.width >= captionWidth + target.paddingStart + target.paddingEnd + dp(25)
      val current = target.compoundDrawablesRelative[0]
      if (ready && current == null) target.setCompoundDrawablesRelative(icon, null, null, null)
      else if (!ready && current != null) target.setCompoundDrawablesRelative(null, null, null, null)
    }
    // The null checks in fitIcon mean the drawables change only when the fit changes, so the
    // layout pass this triggers does not flip the icon again. Example at density 2: a 300 px wide
    // button passes the 264 px minimum, and a 150 px caption needs 150 + 24 + 24 + 50 = 248 px, so
    // the icon is shown.
    button.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ -> fitIcon(view) }
    // Posting runs the check once the view has been laid out and has a real width.
    button.post { fitIcon(button) }
  }

  /**
   * Unlike decorateButton, this adds the icon with no width check and tints it with accentInk.
   */
  fun decorateHeading(view: TextView, label: String) {
    val symbol = ActionSymbols.heading(label) ?: return
    val icon = symbolDrawable(symbol, 20)?.apply { setTint(accentInk) } ?: return
    view.compoundDrawablePadding = dp(9)
    view.setCompoundDrawablesRelative(icon, null, null, null)
  }

  fun button(value: String, primary: Boolean = false, action: () -> Unit) = Button(context).apply {
    text = UiLocale.text(context, value); isAllCaps = false; textSize = 14f * sizeScale; letterSpacing = .01f
    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val content = if (primary) InteractionColors.readable(onAccent, accent) else ink
    setTextColor(ColorStateList(
      arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
      intArrayOf(InteractionColors.readable(muted, mix(if (primary) accent else raised, surface, 0.65f)), content)
    ))
    background = ripple(if (primary) accent else raised, 15, if (primary) null else controlStroke, foreground = content)
    // Removes the elevation animation that the default Button style applies on press.
    stateListAnimator = null
    // Clear the theme's minimum sizes but keep a 48 dp touch height.
    minHeight = dp(48); minimumHeight = dp(48); minWidth = 0; minimumWidth = 0; setPadding(dp(12), dp(9), dp(12), dp(9)); gravity = android.view.Gravity.CENTER
    // Full width and wrapped height in a LinearLayout, with vertical spacing between stacked
    // buttons.
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(5); bottomMargin = dp(5) }
    setOnClickListener { action() }
    decorateButton(this, value)
  }

  fun card() = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(14))
    // The border is left out only in quiet themes without high contrast. Quiet cards also use an
    // 18 dp radius instead of 19.
    background = round(surface, if (quiet) 18 else 19, stroke.takeUnless { quiet && !highContrast })
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }
  }

  fun row() = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
  fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
  // Spacers are hidden from accessibility services.
  fun gap(height: Int) = View(context).apply { layoutParams = LinearLayout.LayoutParams(-1, dp(height)); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
  fun divider() = View(context).apply { setBackgroundColor(stroke); layoutParams = LinearLayout.LayoutParams(-1, dp(1)).apply { topMargin = dp(5); bottomMargin = dp(5) } }

  fun field(v: EditText) {
    // A null hint stays null; an existing hint is replaced with its UiLocale text.
    v.hint = v.hint?.let { UiLocale.text(context, it.toString()) }
    v.setTextColor(ink); v.setHintTextColor(muted); v.textSize = 16f * sizeScale
    v.background = ripple(raised, 14, controlStroke, ink); v.setPadding(dp(14), dp(13), dp(14), dp(13)); v.minimumHeight = dp(52)
    // Parameters the caller has already set are kept; full width is only a default.
    if (v.layoutParams == null) v.layoutParams = LinearLayout.LayoutParams(-1, -2)
  }

  fun switchStyle(v: Switch) {
    // ColorStateList picks the first matching set, so a disabled checked switch still gets the
    // disabled colors.
    val states = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf(android.R.attr.state_checked), intArrayOf())
    // The off thumb is white in dark themes and ink in light ones, adjusted to 3:1 against the
    // unchecked track color.
    val offThumb = InteractionColors.readable(if (light) ink else Color.WHITE, controlStroke, 3.0)
    v.thumbTintList = ColorStateList(states, intArrayOf(muted, onAccent, offThumb))
    v.trackTintList = ColorStateList(states, intArrayOf(stroke, accent, controlStroke))
    v.setTextColor(ColorStateList(states, intArrayOf(muted, selectedInk, ink)))
    v.background = checkedBackground()
    v.minimumHeight = dp(48)
    v.textSize = 14f * sizeScale
    v.text = UiLocale.text(context, v.text.toString())
  }

  fun checkStyle(v: CheckBox) {
    val states = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf(android.R.attr.state_checked), intArrayOf())
    v.setTextColor(ColorStateList(states, intArrayOf(muted, selectedInk, ink)))
    v.buttonTintList = ColorStateList(states, intArrayOf(muted, selectedInk, controlStroke))
    v.background = checkedBackground()
    v.setPadding(dp(6), dp(3), dp(6), dp(3))
    v.minimumHeight = dp(48)
    v.textSize = 14f * sizeScale
    v.text = UiLocale.text(context, v.text.toString())
  }

  // Styles the view and, for view groups, all of its descendants.
  fun decorate(view: View) {
    // Only these four widget types are restyled. Buttons and plain TextViews pass through
    // unchanged.
    when (view) {
      is EditText -> field(view)
      is Switch -> switchStyle(view)
      is CheckBox -> checkStyle(view)
      is SeekBar -> { view.progressTintList = ColorStateList.valueOf(accentInk); view.thumbTintList = ColorStateList.valueOf(accentInk) }
    }
    // Depth first: each view is styled before its children.
    if (view is ViewGroup) for (i in 0 until view.childCount) decorate(view.getChildAt(i))
  }
  /**
   * The icon is a square of size dp and is hidden from accessibility services like the spacers.
   * accent is swapped for accentInk, as in text().
   */
  fun icon(name: String, size: Int = 24, color: Int = accent): View = LiftIcon(context, name, if (color == accent) accentInk else color).apply { layoutParams = LinearLayout.LayoutParams(dp(size), dp(size)); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
  /**
   * Uses the raw accent, not accentInk.
   */
  fun heroBackground(kind: String = "moon"): Drawable = LiftArtwork(context, kind, accent)
  companion object {
    fun mix(a: Int, b: Int, f: Float) = InteractionColors.mix(a, b, f)
  }
}
