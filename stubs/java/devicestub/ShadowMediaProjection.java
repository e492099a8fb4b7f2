/*
 * Device stand-in (see README): a granted screen-capture projection. Its virtual displays render
 * into the surface they are given (ShadowVirtualDisplay); stop() releases them.
 */
package devicestub;

import android.content.Context;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.DisplayManager;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {

	private final List<VirtualDisplay> displays = new ArrayList<>();

	@Implementation
	protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
	}

	/**
	 * Name, dpi, flags, callback and handler are ignored and the display has no Display behind it,
	 * unlike the platform, which creates a real display and reports its state changes through the
	 * callback.
	 */
	@Implementation
	protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
			Surface surface, VirtualDisplay.Callback callback, Handler handler) {
		VirtualDisplay display = ReflectionHelpers.callConstructor(VirtualDisplay.class,
				ClassParameter.from(DisplayManagerGlobal.class, null), ClassParameter.from(Display.class, null),
				ClassParameter.from(IVirtualDisplayCallback.class, null), ClassParameter.from(Surface.class, surface));
		ShadowVirtualDisplay shadow = Shadow.extract(display);
		shadow.render(width, height, surface);
		synchronized (displays) {
			displays.add(display);
		}
		return display;
	}

	@Implementation
	protected void stop() {
		synchronized (displays) {
			for (VirtualDisplay display : displays) {
				display.release();
			}
			displays.clear();
		}
	}
}
