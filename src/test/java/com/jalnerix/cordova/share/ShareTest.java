/*
 * Runs the Share plugin through a Start host under Robolectric. A three-element argument array
 * must open the share chooser and report OK, while two elements must report JSON_EXCEPTION.
 */
package com.jalnerix.cordova.share;

import android.content.Intent;

import belletec.plugins.Start;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Test
	public void opensTheShareScreenAndNeedsThreeArgs() throws Exception {
		Start host = new Start().open();
		host.exec("Share", "share", "[\"Title\", \"Look\", \"http://share.example/p\"]");
		Intent chooser = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The started activity is only the chooser wrapper; the ACTION_SEND intent that carries
		// subject and text sits in its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Look http://share.example/p", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(PluginResult.Status.OK.ordinal(), host.result(5).getStatus());

		host.exec("Share", "share", "[\"Title\", \"Look\"]");
		assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), host.result(5).getStatus());
	}
}
