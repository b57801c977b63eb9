package com.fenvavel;

import static org.junit.Assert.assertFalse;

import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartShowsBeginDisabled() {
		FenvavelAndroid activity = Robolectric.buildActivity(FenvavelAndroid.class).setup().get();
		ImageButton begin = activity.findViewById(R.id.buttonBegin);
		assertFalse(begin.isEnabled());
	}
}
