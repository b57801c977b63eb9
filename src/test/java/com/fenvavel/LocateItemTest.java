package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenvavel.dbo.IVTag;
import com.fenvavel.testing.Reader;
import com.fenvavel.ui.LocateItemView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocateItemTest {

	static final String HOSE = "E200 3412 DC03 0118 1234 5602";
	static final String LADDER = "E200 3412 DC03 0118 1234 5603";
	static final String PUMP = "E200 3412 DC03 0118 1234 5601";
	static final String PUMP_JACK = "E200 3412 DC03 0118 1234 5604";

	@Rule
	public final Reader reader = new Reader();

	@Test
	public void theChosenTagsSignalMovesTheMeterAlsoAfterFilteringByName() throws Exception {
		Reader.storeTag(HOSE, "Hose");
		Reader.storeTag(LADDER, "Ladder");
		Reader.storeTag(PUMP, "Pump");
		Reader.storeTag(PUMP_JACK, "Pump Jack");
		reader.choose(5);
		reader.inRange(HOSE + ",-80", PUMP + ",-52", PUMP_JACK + ",-65");

		ActivityLocationJobSelection menu = Robolectric.buildActivity(ActivityLocationJobSelection.class).setup().get();
		menu.findViewById(R.id.locateItemButton).performClick();
		ActivityLocateItem locate = Robolectric.buildActivity(ActivityLocateItem.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		Spinner spinner = locate.findViewById(R.id.spinnerTagSelect);
		LocateItemView meter = locate.findViewById(R.id.imageViewLocateItem);

		// the first tag is chosen; -80 dBm is 20 of the 70 dBm the meter spans
		Reader.scanAgain();
		assertEquals("Hose", ((IVTag) spinner.getSelectedItem()).name);
		assertEquals(20f / 70f, meter.getImagePercentage(), 0.001f);
		// its circle is drawn near its own bottom, and its tint spans its own height
		Canvas canvas = new Canvas();
		meter.draw(canvas);
		ShadowCanvas.CirclePaintHistoryEvent circle = shadowOf(canvas).getDrawnCircle(0);
		assertEquals(meter.getHeight() - 32, circle.centerY, 0.001f);
		assertEquals(meter.getHeight(), (float) ReflectionHelpers.getField(circle.paint.getShader(), "mY1"), 0.001f);

		// a tag out of range leaves the meter at rest
		spinner.setSelection(1);
		Reader.scanAgain();
		assertEquals(0f, meter.getImagePercentage(), 0.001f);

		// typing a name narrows the list to what matches, whatever its case, and chooses its first
		((EditText) locate.findViewById(R.id.editTextSearchNameRFID)).setText("Pump");
		for (int i = 0; i < 100 && spinner.getAdapter().getCount() != 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, spinner.getAdapter().getCount());
		Reader.scanAgain();
		assertEquals("Pump", ((IVTag) spinner.getSelectedItem()).name);
		assertEquals(48f / 70f, meter.getImagePercentage(), 0.001f);

		// the second of the narrowed list is the one chosen
		spinner.setSelection(1);
		Reader.scanAgain();
		assertEquals("Pump Jack", ((IVTag) spinner.getSelectedItem()).name);
		assertEquals(35f / 70f, meter.getImagePercentage(), 0.001f);
	}
}
