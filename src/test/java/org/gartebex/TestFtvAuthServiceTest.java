/*
 * Runs TestFtvAuthService under Robolectric against a local CmsServer, with the server address and
 * dongle serial given as overridden system properties set before the service is created. Tests
 * change those properties mid-run to switch the serial or make the server unreachable, showing
 * that user info stays as first fetched until a dongle broadcast arrives and that play checks
 * follow the server's grants.
 */
package org.gartebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class TestFtvAuthServiceTest {
	private static final String ALICE = "FT01A2B3C4D5E6F70809";
	private static final String BOB = "FT02B3C4D5E6F7081920";

	private CmsServer mCms;
	private TestFtvAuthService mService;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port; getPort reports the bound one, which is then
		// written into the server property.
		mCms = new CmsServer(0, "stubs/members.txt");
		ShadowSystemProperties.override("ftv.cms.server", "127.0.0.1:" + mCms.getPort());
		ShadowSystemProperties.override("ftv.dongle.sn", BOB);
		TestFtvAuthService service = Robolectric.buildService(TestFtvAuthService.class).create().get();
		// The binder from onBind hands back the running service instance, so tests call its
		// methods directly.
		mService = ((TestFtvAuthService.FtvAuthBinder) service.onBind(new Intent())).getService();
	}

	@Test
	public void givesTheDongleMembersInfo() {
		TestFtvAuthService.FtvUserInfo info = mService.getUserInfo();
		assertEquals(1002, info.getMemberId());
		assertEquals("bob", info.getName());
		assertEquals(-1, info.getStatus());
		assertEquals("2026-06-30", info.getExpireTime());
	}

	@Test
	public void unknownSnOrServerDownGivesNoMember() {
		ShadowSystemProperties.override("ftv.dongle.sn", "FT09000000000000000099");
		assertEquals(-1, mService.getUserInfo().getMemberId());
		ShadowSystemProperties.override("ftv.dongle.sn", BOB);
		// The test relies on nothing answering on port 1, so the request fails and the member id
		// falls back to -1.
		ShadowSystemProperties.override("ftv.cms.server", "127.0.0.1:1");
		assertEquals(-1, mService.getUserInfo().getMemberId());
	}

	@Test
	public void dongleBroadcastAsksAgainForTheNewSn() {
		assertEquals(1002, mService.getUserInfo().getMemberId());
		ShadowSystemProperties.override("ftv.dongle.sn", ALICE);
		// The serial changed but the member id did not, so the earlier answer is still being used.
		assertEquals(1002, mService.getUserInfo().getMemberId());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("action.dongle.plugin"));
		// Running the queued main-looper work delivers the broadcast to the service before the
		// next read.
		shadowOf(Looper.getMainLooper()).idle();
		TestFtvAuthService.FtvUserInfo info = mService.getUserInfo();
		assertEquals(1001, info.getMemberId());
		assertEquals(1, info.getStatus());
	}

	@Test
	public void playIsValidOnlyForAGrantedFilm() {
		assertFalse(mService.isPlayValid("film7", 1));
		// The server keys grants on member id plus film id, so this covers only 1002 with film7
		// and film8 below stays invalid.
		mCms.grant(1002, "film7");
		assertTrue(mService.isPlayValid("film7", 1));
		assertFalse(mService.isPlayValid("film8", 1));
		ShadowSystemProperties.override("ftv.cms.server", "127.0.0.1:1");
		assertFalse(mService.isPlayValid("film7", 1));
	}
}
