/*
 * Part of the device stand-in (see README): where the frames of a virtual display go. A surface
 * that an encoder stand-in made hands each frame to that encoder; any other surface (an
 * ImageReader's) keeps the latest frame for the images read from it, and is posted to so that
 * its reader's listener runs.
 */
package devicestub;

import android.graphics.Canvas;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class ScreenFrames {

	private static final Map<Surface, Consumer<ByteBuffer>> encoders = new ConcurrentHashMap<>();
	private static final Map<Surface, ByteBuffer> latest = new ConcurrentHashMap<>();

	private ScreenFrames() {
	}

	static void registerEncoder(Surface surface, Consumer<ByteBuffer> encoder) {
		encoders.put(surface, encoder);
	}

	static void unregister(Surface surface) {
		encoders.remove(surface);
		latest.remove(surface);
	}

	/** The latest frame posted to the surface, or null. */
	static ByteBuffer latest(Surface surface) {
		return latest.get(surface);
	}

	/** Posts one RGBA frame to the surface. */
	static void post(Surface surface, ByteBuffer frame) {
		Consumer<ByteBuffer> encoder = encoders.get(surface);
		if (encoder != null) {
			encoder.accept(frame);
			return;
		}
		latest.put(surface, frame);
		Canvas canvas = surface.lockCanvas(null);
		surface.unlockCanvasAndPost(canvas);
	}
}
