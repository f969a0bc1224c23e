package com.fenvanix.texasusa;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio110939's bad status page rule, as Radio110937's. */
@RunWith(RobolectricTestRunner.class)
public class Radio110939Test {
	@After
	public void serverBack() {
		RadioServer.start().setBadPage(false);
	}

	@Test
	public void aBadStatusPageIsReportedThenSkipped() {
		Radio110937Test.badStatusPage(Radio110939.class, "Texas Radio 39");
	}
}
