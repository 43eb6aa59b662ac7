package com.calravo.android.profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TmpLoopTest {
	@Test
	public void loop() throws Exception {
		for (int i = 0; i < 8; i++) {
			System.err.println("=== ROUND " + i + " " + System.currentTimeMillis());
			ProfileTest t = new ProfileTest();
			t.setUp();
			try {
				if (i % 2 == 0) t.peepingAndPeepersListsPageRefreshFollowAndOpen(); else t.editLoadsSavesAndUploadsAvatar();
			} catch (Throwable e) {
				System.err.println("=== FAILED " + e + " " + System.currentTimeMillis());
				for (Map.Entry<Thread, StackTraceElement[]> en : Thread.getAllStackTraces().entrySet()) {
					System.err.println("THREAD " + en.getKey().getName());
					for (StackTraceElement el : en.getValue()) System.err.println("    " + el);
				}
				throw e;
			}
		}
	}
}
