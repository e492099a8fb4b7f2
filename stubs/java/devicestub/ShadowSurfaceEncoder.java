/*
 * Device stand-in (see README): the hardware AVC encoder with a surface input. Each frame a
 * virtual display posts to its input surface is deflated into an input buffer and comes out
 * as one output buffer (not real H.264). Everything else is Robolectric's own MediaCodec shadow.
 */
package devicestub;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.zip.Deflater;

@Implements(MediaCodec.class)
public class ShadowSurfaceEncoder extends ShadowMediaCodec {

	/** Room for one deflated frame; a frame that deflates to more is cut short. */
	private static final int BUFFER_BYTES = 1 << 20;

	private static final CodecConfig PASS_THROUGH = new CodecConfig(BUFFER_BYTES, BUFFER_BYTES, (in, out) -> out.put(in));

	@RealObject
	private MediaCodec codec;

	private Surface inputSurface;

	@Implementation
	protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
		addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, PASS_THROUGH);
		super.__constructor__(name, nameIsType, encoder);
	}

	/**
	 * Unlike the platform's MediaCodec, which throws IllegalStateException unless this is called
	 * after configure and before start, this stub makes and registers a surface at any time, with
	 * no check on state.
	 */
	@Implementation
	protected Surface createInputSurface() {
		inputSurface = new Surface();
		ScreenFrames.registerEncoder(inputSurface, this::encode);
		return inputSurface;
	}

	private void encode(ByteBuffer frame) {
		int index = codec.dequeueInputBuffer(0);
		if (index < 0) {
			return; // the encoder is busy: this frame is dropped
		}
		ByteBuffer input = codec.getInputBuffer(index);
		Deflater deflater = new Deflater(Deflater.BEST_SPEED);
		deflater.setInput(frame.duplicate());
		deflater.finish();
		deflater.deflate(input);
		deflater.end();
		codec.queueInputBuffer(index, 0, input.position(), System.nanoTime() / 1000, 0);
	}

	@Implementation
	protected void release() {
		if (inputSurface != null) {
			ScreenFrames.unregister(inputSurface);
		}
	}
}
