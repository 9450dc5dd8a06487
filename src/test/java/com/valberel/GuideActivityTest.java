/*
 * Checks that GuideActivity keeps showing the guide until its box is ticked before start. It also
 * checks that the saved choice makes the next launch go straight to MainActivity.
 */
package com.valberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import com.valberel.activity.GuideActivity;
import com.valberel.activity.MainActivity;
import com.valberel.util.ConfigUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GuideActivityTest extends AppTestBase {

	@Test
	public void guideShowsUntilTheBoxIsTickedThenStartGoesHome() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// The fragment transaction commits on the main looper, so the test idles before looking
		// for the guide views.
		idle();
		CheckBox box = (CheckBox) guide.findViewById(R.id.guide_isshow);
		assertNotNull("the guide page shows", box);
		box.setChecked(true);
		guide.findViewById(R.id.guide_startuse).performClick();

		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(guide.isFinishing());
		// The ticked box was saved to the config, which the next launch reads.
		assertFalse(ConfigUtil.getConfig(guide).isShowGuide());

		GuideActivity again = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void startWithoutTheBoxKeepsTheGuide() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		idle();
		guide.findViewById(R.id.guide_startuse).performClick();
		// An unticked box leaves the config still asking for the guide.
		assertTrue(ConfigUtil.getConfig(guide).isShowGuide());
		GuideActivity again = Robolectric.buildActivity(GuideActivity.class).setup().get();
		idle();
		assertNotNull(again.findViewById(R.id.guide_startuse));
		// Not finishing shows the guide stayed instead of forwarding to MainActivity.
		assertFalse(again.isFinishing());
	}
}
