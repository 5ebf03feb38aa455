package com.rd.recorder.gl;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView whose renderer is a GLRendererListener: besides the surface callbacks it hears
 * when the GL surface goes away, and each frame is framed by a start and an end call.
 */
public class RenderCallbacks extends GLSurfaceView {

	public interface GLRendererListener {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onSurfaceDestroyed(GL10 gl);

		void onFrameStart(GL10 gl);

		void onDrawFrame(GL10 gl);

		void onFrameEnd(GL10 gl);
	}

	private GLRendererListener listener;

	public RenderCallbacks(Context context) {
		super(context);
	}

	public void setGlVersion(int version) {
		// GLSurfaceView requires this to come before setRenderer.
		setEGLContextClientVersion(version);
	}

	public void setRenderer(GLRendererListener l) {
		this.listener = l;
		// GLSurfaceView accepts only one renderer, so this method may be called only once per
		// view.
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl,
					javax.microedition.khronos.egl.EGLConfig config) {
				// The old-API config is replaced by the EGL14 config of the context now current.
				listener.onSurfaceCreated(gl, currentConfig());
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				listener.onSurfaceChanged(gl, width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				listener.onFrameStart(gl);
				listener.onDrawFrame(gl);
				listener.onFrameEnd(gl);
			}
		});
		// Frames are drawn only on requestRender; the mode may be set only after setRenderer.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * The GL thread tells the listener before the surface is torn down.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (listener != null) {
			queueEvent(new Runnable() {
				@Override
				public void run() {
					// No GL10 is at hand outside the renderer callbacks, so null is passed.
					listener.onSurfaceDestroyed(null);
				}
			});
		}
		super.surfaceDestroyed(holder);
	}

	/**
	 * The EGL14 config of the current context, looked up by its id.
	 */
	private static EGLConfig currentConfig() {
		EGLDisplay display = EGL14.eglGetCurrentDisplay();
		int[] id = new int[1];
		EGL14.eglQueryContext(display, EGL14.eglGetCurrentContext(), EGL14.EGL_CONFIG_ID, id, 0);
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		EGL14.eglChooseConfig(display, new int[] { EGL14.EGL_CONFIG_ID, id[0], EGL14.EGL_NONE }, 0,
				configs, 0, 1, count, 0);
		// null when no config carries the current context's id.
		return count[0] > 0 ? configs[0] : null;
	}
}
