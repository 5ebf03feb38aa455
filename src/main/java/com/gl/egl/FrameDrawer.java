package com.gl.egl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole current surface with a TextureProgram.
 */
public class FrameDrawer {
	/**
	 * Strip order is bottom-left, bottom-right, top-left, top-right; FULL_RECT_TEX gives each
	 * corner its 0..1 texture position.
	 */
	private static final float[] FULL_RECT = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
	private static final float[] FULL_RECT_TEX = { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f };

	private TextureProgram program;
	private final FloatBuffer vertices = asBuffer(FULL_RECT);
	private final FloatBuffer texCoords = asBuffer(FULL_RECT_TEX);

	public FrameDrawer(TextureProgram program) {
		this.program = program;
	}

	public void drawFrame(int textureId, float[] texMatrix) {
		program.draw(vertices, texCoords, textureId, texMatrix);
	}

	/**
	 * With doEglCleanup the program is deleted too, which needs the context still current.
	 */
	public void release(boolean doEglCleanup) {
		if (program != null) {
			if (doEglCleanup) {
				program.release();
			}
			program = null;
		}
	}

	private static FloatBuffer asBuffer(float[] values) {
		// Direct and in native order because GL reads it outside the Java heap; 8 floats take 32
		// bytes.
		FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Rewound so a draw reads from the first float.
		fb.put(values).position(0);
		return fb;
	}
}
