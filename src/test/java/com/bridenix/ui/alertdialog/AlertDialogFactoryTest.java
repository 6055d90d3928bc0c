package com.bridenix.ui.alertdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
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

		dialog.findViewById(R.id.alertDialogOkButton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, calls[0]);
		assertEquals(0, calls[1]);
	}
}
