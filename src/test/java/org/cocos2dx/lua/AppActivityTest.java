/*
 * Boots the activity through LuaCalls.start and checks that it sets the static instances of the
 * activity and the SDK and record managers, and parents the GL surface view in the activity's
 * frame layout. It then calls the native image reader for a bundled asset and for an unknown path.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@Test
	public void startCreatesTheManagersOverTheEngineAndItsNativeLibrary() {
		AppActivity activity = LuaCalls.start().get();
		assertSame(activity, AppActivity.s_instance);
		assertSame(activity, SdkManager.s_actInstance);
		assertNotNull(RecordManager.s_instance);
		assertSame(activity.getGLSurfaceView(), Cocos2dxGLSurfaceView.getInstance());
		assertSame(activity.mFrameLayout, activity.getGLSurfaceView().getParent());
		// The native side answers: the engine's asset reader gives the placeholder art's bytes.
		assertEquals(198, MapManager.nativeGetImageByteArray("res/image/ui/commonBg/bgItem10.png").length);
		// A missing asset gives a zero-length array rather than null or an exception.
		assertEquals(0, MapManager.nativeGetImageByteArray("missing.png").length);
	}
}
