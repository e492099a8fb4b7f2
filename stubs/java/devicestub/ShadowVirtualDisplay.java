/*
 * Device stand-in (see README): a virtual display. While it lives it renders frames of its size
 * at 10 per second into its surface, until release(). It stands in for the system's renderer and
 * draws a plain test pattern, not the app's views: a grey screen with a dark bar that moves one
 * step a frame and the frame number in the first pixel.
 */
package devicestub;

import android.hardware.display.VirtualDisplay;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(VirtualDisplay.class)
public class ShadowVirtualDisplay {

	private static final long FRAME_MS = 100;

	private volatile boolean released;

	void render(final int width, final int height, final Surface surface) {
		Thread renderer = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int frameNumber = 0; !released; frameNumber++) {
					try {
						ScreenFrames.post(surface, frame(width, height, frameNumber));
						Thread.sleep(FRAME_MS);
					} catch (InterruptedException e) {
						return;
					} catch (RuntimeException e) {
						// the surface's consumer went away before this display was released
						released = true;
					}
				}
			}
		}, "virtual-display");
		renderer.setDaemon(true);
		renderer.start();
	}

	static ByteBuffer frame(int width, int height, int frameNumber) {
		ByteBuffer frame = ByteBuffer.allocateDirect(width * height * 4);
		int bar = frameNumber % Math.max(1, height);
		for (int y = 0; y < height; y++) {
			int rgba = y == bar ? 0x202020ff : 0xc0c0c0ff;
			for (int x = 0; x < width; x++) {
				frame.putInt(rgba);
			}
		}
		frame.putInt(0, frameNumber);
		frame.rewind();
		return frame;
	}

	/**
	 * This only stops the rendering thread at its next loop check, so no frame follows; the
	 * platform's release also removes the display, which this stub leaves in place.
	 */
	@Implementation
	protected void release() {
		released = true;
	}
}
