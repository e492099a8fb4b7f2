/*
 * Device stand-in (see README): an image read from an ImageReader whose surface a virtual display
 * renders into. Its one RGBA plane holds the latest frame posted to the reader's surface; the
 * rest is Robolectric's own shadow.
 */
package devicestub;

import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowCaptureImage extends ShadowImageReader.ShadowSurfaceImage {

	private static final int PIXEL_STRIDE = 4;

	@RealObject
	private Object realImage;

	private ImageReader reader() {
		return ReflectionHelpers.getField(realImage, "this$0");
	}

	@Implementation
	protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) throws ClassNotFoundException {
		ImageReader reader = reader();
		ByteBuffer frame = ScreenFrames.latest(reader.getSurface());
		// The single plane is always RGBA with pixel stride 4 and row stride width times 4,
		// whatever format the reader was created with; a real reader's planes follow its format,
		// and their rows may be padded.
		if (frame == null) {
			frame = ByteBuffer.allocateDirect(reader.getWidth() * reader.getHeight() * PIXEL_STRIDE);
		}
		Class<?> imageClass = realImage.getClass();
		Class<?> planeClass = Class.forName(imageClass.getName() + "$SurfacePlane", true, imageClass.getClassLoader());
		Object planes = Array.newInstance(planeClass, 1);
		Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass, ClassParameter.from(imageClass, realImage),
				ClassParameter.from(int.class, reader.getWidth() * PIXEL_STRIDE), ClassParameter.from(int.class, PIXEL_STRIDE),
				ClassParameter.from(ByteBuffer.class, frame.duplicate())));
		return planes;
	}
}
