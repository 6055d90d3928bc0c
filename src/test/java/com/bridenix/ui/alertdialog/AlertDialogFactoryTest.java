/*
 * Shows an error dialog through AlertDialogFactory in a Robolectric activity and checks its title,
 * message and icon. It then draws the dialog and checks that the title colour stands out enough
 * from the background behind it. Last, OK must close the dialog and call only the positive
 * callback.
 */
package com.bridenix.ui.alertdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bridenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogFactoryTest {

	@Test
	public void errorDialogShowsTitleAndMessageAndCallsListenerOnOk() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Slot 0 counts OK and slot 1 counts cancel; an array lets the anonymous listener change
		// them.
		final int[] calls = new int[2];
		AlertDialogFactory.showErrorDialog(activity, "Wrong PIN", "The PIN is not correct.", new ErrorDialogListener() {
			@Override
			public void OnErrorDialogActionPositive() {
				calls[0]++;
			}

			@Override
			public void OnErrorDialogActionCancel() {
				calls[1]++;
			}
		});

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		TextView title = dialog.findViewById(R.id.alertDialogTitleTextView);
		TextView message = dialog.findViewById(R.id.alertDialogMessageTextView);
		assertEquals("Wrong PIN", title.getText().toString());
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("The PIN is not correct.", message.getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.alertDialogErrorIcon).getVisibility());
		// The title reads on the dialog's frame (contrast of at least 4.5:1).
		shadowOf(Looper.getMainLooper()).idle();
		View frame = dialog.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
		frame.draw(new Canvas(shot));
		int[] at = new int[2];
		title.getLocationInWindow(at);
		// OR-ing in full alpha makes the colour opaque, so its luminance comes from its RGB alone.
		float text = Color.luminance(title.getCurrentTextColor() | 0xFF000000);
		// Reads the pixel in the title's rightmost column, one pixel below its top;
		// getLocationInWindow gives coordinates within the decor view, which is what the bitmap
		// holds.
		float back = Color.luminance(shot.getPixel(at[0] + title.getWidth() - 1, at[1] + 1));
		// Lighter luminance plus 0.05 over darker plus 0.05: white on black gives 1.05 / 0.05 =
		// 21, and two equal colours give 1.
		assertTrue((Math.max(text, back) + 0.05f) / (Math.min(text, back) + 0.05f) >= 4.5f);

		dialog.findViewById(R.id.alertDialogOkButton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, calls[0]);
		assertEquals(0, calls[1]);
	}
}
