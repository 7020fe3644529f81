/*
 * Robolectric tests of ButtonBuilder. They check that sizes scale with screen height and shrink on
 * screens taller than a ratio. They also check that rules are read as (rule, anchor) pairs, that
 * after attach unruled views go below the previous one while placed buttons keep to the bottom,
 * and that a check row toggles its preference.
 */
package com.elsalin.clock

import android.app.Activity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ButtonBuilderTest {
    private fun screen() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    fun sizesFollowTheScreenHeightUpToTheRatio() {
        val bt = ButtonBuilder(screen())
        val parent = RelativeLayout(screen())
        val view = bt.make(bt.imageViewType(), parent, width = 100f, height = bt.wrapContent, src = "")
        // 100 units of an 800 px height
        assertEquals(116, view.layoutParams.width)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, view.layoutParams.height)
        // Against a ratio of 1.7 the same screen is tall: times 0.7
        assertEquals(81, bt.view(bt.imageType, parent, sizeDp = 100f, aspectRatio = 1.7f).layoutParams.width)
    }

    @Test
    @Config(qualifiers = "w400dp-h1000dp-mdpi")
    fun tallScreensShrinkBeyondTheRatio() {
        val bt = ButtonBuilder(screen())
        // 2.5 is 0.444 over 2.056: 100 units of 1000 px times 0.556
        assertEquals(81, bt.view(bt.imageType, RelativeLayout(screen()), widthDp = 100f).layoutParams.width)
    }

    @Test
    fun rulesComeInPairsAndUnruledViewsGoBelowThePrevious() {
        val bt = ButtonBuilder(screen())
        val parent = RelativeLayout(screen())
        // Before attach, a view built without rules gets no BELOW rule.
        val loose = bt.buildButton(bt.textType, parent, text = "loose")
        assertEquals(0, (loose.layoutParams as RelativeLayout.LayoutParams).getRule(RelativeLayout.BELOW))

        bt.attach(parent)
        // Each rule is paired with an anchor id, 0 for rules that take none, and given rules
        // replace the automatic BELOW.
        val first = bt.buildButton(bt.textType, parent, bt.menuItem, text = "first",
            rules = intArrayOf(bt.alignParentTop, 0, bt.alignTop(), loose.id))
        val rules = first.layoutParams as RelativeLayout.LayoutParams
        assertEquals(RelativeLayout.TRUE, rules.getRule(RelativeLayout.ALIGN_PARENT_TOP))
        assertEquals(loose.id, rules.getRule(RelativeLayout.ALIGN_TOP))
        assertEquals(0, rules.getRule(RelativeLayout.BELOW))
        val second = bt.buildButton(bt.textType, parent, bt.menuItem, text = "second")
        // Built without rules after attach, second goes below first, and each view gets its own
        // generated id.
        assertEquals(first.id, (second.layoutParams as RelativeLayout.LayoutParams).getRule(RelativeLayout.BELOW))
        assertEquals("second", (second as TextView).text)
        assertTrue(first.id != second.id)

        // Placed buttons keep to the bottom corners instead
        bt.build(bt.buttonStyle(), parent, bt.resetPlacement(), text = "Reset")
        // Set has no BELOW even though Reset was built just before it while attached.
        val set = bt.build(bt.buttonStyle(), parent, bt.confirmPlacement(), text = "Set").layoutParams as RelativeLayout.LayoutParams
        assertEquals(0, set.getRule(RelativeLayout.BELOW))
        assertEquals(RelativeLayout.TRUE, set.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM))
    }

    @Test
    fun checkRowTogglesItsPref() {
        val settings = freshSettings()
        val bt = ButtonBuilder(screen())
        // showDate starts true, so the check image found through the row's id starts selected.
        val row = bt.buildButton(bt.textType, RelativeLayout(screen()), bt.dateItem, text = "  Date", setting = settings.showDate) {}
        val check = bt.findView(row.id) as ImageView
        assertTrue(check.isSelected)
        // A click flips the stored value and the check's selection, and marks settingsChanged.
        row.performClick()
        assertFalse(settings.showDate.value)
        assertFalse(check.isSelected)
        assertTrue(AppSettings.settingsChanged)
    }
}
