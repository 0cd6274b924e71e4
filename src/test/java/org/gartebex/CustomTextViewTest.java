/*
 * Checks under Robolectric that a newly built CustomTextView reports isFocused as true even though
 * nothing gave it focus, while a plain TextView built from the same context does not.
 */
package org.gartebex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomTextViewTest {
	@Test
	public void reportsFocusWithoutHavingIt() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(new CustomTextView(context).isFocused());
		assertFalse(new TextView(context).isFocused());
	}
}
