package com.gl.egl;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A pbuffer surface of a fixed size whose pixels can be read back into a bitmap.
 */
public class OffscreenSurface {
	private EglCore eglCore;
	private EGLSurface surface = EGL14.EGL_NO_SURFACE;
	private final int width;
	private final int height;

	public OffscreenSurface(EglCore eglCore, int width, int height) {
		this.eglCore = eglCore;
		this.width = width;
		this.height = height;
		surface = eglCore.createOffscreenSurface(width, height);
	}

	public void makeCurrent() {
		eglCore.makeCurrent(surface);
	}

	/**
	 * Reads the surface as drawn; GL rows run bottom to top, so row 0 of the bitmap is the bottom
	 * of the frame.
	 */
	public Bitmap readBitmap() throws IOException {
		// 4 bytes per RGBA pixel: 640 x 480 needs 1,228,800 bytes.
		ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		// Reads from whatever surface is current on this thread, so makeCurrent must come first.
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			throw new IOException("glReadPixels failed: 0x" + Integer.toHexString(error));
		}
		buf.rewind();
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// ARGB_8888 keeps its bytes as R, G, B, A in memory, so the RGBA read copies in unchanged.
		bmp.copyPixelsFromBuffer(buf);
		return bmp;
	}

	public void releaseEglSurface() {
		if (surface != EGL14.EGL_NO_SURFACE) {
			eglCore.releaseSurface(surface);
			surface = EGL14.EGL_NO_SURFACE;
		}
	}

	public void release() {
		releaseEglSurface();
		// The EglCore itself is not released here; only this object's reference to it is dropped.
		eglCore = null;
	}
}
