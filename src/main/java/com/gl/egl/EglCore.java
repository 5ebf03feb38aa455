/*
 * Sets up an EGL display and a GLES 2 context on it, optionally sharing objects with another
 * context, and makes pbuffer surfaces from the config it chose. The constructor must run first,
 * because every other method uses the display, config and context it stores. release unbinds,
 * destroys the context, terminates the display and resets the fields, so calling it again does
 * nothing to EGL.
 */
package com.gl.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An EGL display and a GLES 2 context, shared with another context when one is given.
 */
public class EglCore {
	EGLDisplay display = EGL14.EGL_NO_DISPLAY;
	EGLContext context = EGL14.EGL_NO_CONTEXT;
	EGLConfig config;

	public EglCore(EGLContext sharedContext, int flags) {
		// A null share context becomes EGL_NO_CONTEXT, so the new context shares with nothing.
		if (sharedContext == null) {
			sharedContext = EGL14.EGL_NO_CONTEXT;
		}
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// eglInitialize writes the major version into version[0] and the minor into version[1].
		if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
			throw new RuntimeException("unable to initialize EGL14");
		}
		// Pbuffer support is required because this class only makes surfaces as pbuffers.
		int[] attribs = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		// Only the first match is taken, and a zero count counts as failure, since eglChooseConfig
		// can succeed with no match.
		if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
			throw new RuntimeException("unable to find an RGBA8888 ES2 EGL config");
		}
		config = configs[0];
		// Requests an ES 2 context, matching the renderable type asked of the config.
		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		context = EGL14.eglCreateContext(display, config, sharedContext, contextAttribs, 0);
		if (context == null || context == EGL14.EGL_NO_CONTEXT) {
			throw new RuntimeException("eglCreateContext failed: 0x"
					+ Integer.toHexString(EGL14.eglGetError()));
		}
	}

	EGLSurface createOffscreenSurface(int width, int height) {
		int[] attribs = { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE };
		EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, attribs, 0);
		if (surface == null) {
			throw new RuntimeException("eglCreatePbufferSurface failed: 0x"
					+ Integer.toHexString(EGL14.eglGetError()));
		}
		return surface;
	}

	void makeCurrent(EGLSurface surface) {
		// The same surface is bound for drawing and reading, so a glReadPixels after drawing reads
		// the pbuffer just drawn.
		if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	void releaseSurface(EGLSurface surface) {
		EGL14.eglDestroySurface(display, surface);
	}

	public void release() {
		// Unbinding first lets the context be destroyed right away instead of staying alive while
		// current.
		if (display != EGL14.EGL_NO_DISPLAY) {
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
					EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroyContext(display, context);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(display);
		}
		display = EGL14.EGL_NO_DISPLAY;
		context = EGL14.EGL_NO_CONTEXT;
		config = null;
	}
}
