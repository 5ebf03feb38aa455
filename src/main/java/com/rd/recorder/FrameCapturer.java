/*
 * Grabs a single frame into a Bitmap on its own Looper thread. startCapture starts that thread and
 * blocks until its handler exists. It then queues, in order, the config, the texture id, and a
 * draw carrying the texture's transform matrix and timestamp. The config builds an EGL core
 * sharing the caller's context and an offscreen surface of the given size. The draw renders the
 * texture offscreen, reads it back and hands the bitmap to the listener on the capture thread,
 * then queues cleanup and a looper quit, after which running and ready reset. The lock guards
 * ready, running and handler between callers and the thread.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.gl.egl.EglCore;
import com.gl.egl.FrameDrawer;
import com.gl.egl.OffscreenSurface;
import com.gl.egl.TextureProgram;

import java.io.IOException;
import java.lang.ref.WeakReference;

class FrameCapturer implements Runnable {
	private OffscreenSurface sourceSurface;
	private EglCore eglCore;
	private FrameDrawer frameDrawer;
	private int textureId;
	private float[] transformMatrix = new float[16];
	private volatile CaptureHandler handler;
	private Object lock = new Object();
	private boolean ready;
	private boolean running;
	private OnBitmapListener listener;
	private int quality;
	private String filePath;

	public FrameCapturer(OnBitmapListener l) {
		this.listener = l;
	}

	private class PreviewConfig {
		int width;
		int height;
		String filePath;
		int quality;
		EGLContext eglContext;

		public PreviewConfig(int width, int height, EGLContext eglCtx,
				String filePath, int quality) {
			super();
			this.width = width;
			this.height = height;
			this.filePath = filePath;
			this.quality = quality;
			this.eglContext = eglCtx;
		}

		@Override
		public String toString() {
			return "TexturePreviewConfig [mWidth=" + width + ", mHeight="
					+ height + ", mfilepath=" + filePath + ", mEglContext="
					+ eglContext + "]";
		}

	}

	public void startCapture(EGLContext eglContext, int width, int height,
			int textureId,SurfaceTexture texture,String filepath,  int quality) {
		startWithConfig(new PreviewConfig(width, height, eglContext, filepath, quality));
		sendTextureId(textureId);
		updateFrame(texture);
	}

	public String getFilePath() {
		return filePath;
	}

	public int getQuality() {
		return quality;
	}

	/**
	 * A second call while the thread runs logs and returns without queuing the config. Otherwise
	 * it waits on lock until run() sets ready, looping to handle spurious wakeups.
	 */
	public void startWithConfig(PreviewConfig c) {
		synchronized (lock) {
			if (running) {
				Log.w("EglShotView", "Previewer thread already running");
				return;
			}
			running = true;
			new Thread(this, "ScreenShot").start();

			while (!ready) {
				try {
					lock.wait();
				} catch (InterruptedException ie) { /* not expected */
				}
			}

		}
		handler.sendMessage(handler.obtainMessage(0, c));
	}

	public void stopThread() {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(1));
			handler.sendMessage(handler.obtainMessage(5));
		

		}
	}

	/**
	 * The 64-bit timestamp is split into two ints, high half in arg1 and low half in arg2, and the
	 * handler rebuilds it.
	 */
	public void updateFrame(SurfaceTexture texture) {
		synchronized (lock) {
			if (!ready) {
				return;
			}
		}

		texture.getTransformMatrix(transformMatrix);
		long timestamp = texture.getTimestamp();
		// A zero timestamp means no frame has arrived yet, so nothing is drawn or captured: the
		// thread is stopped and the listener gets no bitmap.
		if (timestamp == 0L) {
			Log.w("EglShotView",
					"HEY: got SurfaceTexture with timestamp of zero");
			stopThread();
			if (null != listener) {
				listener.onBitmap(null);
			}
			return;
		}
		handler.sendMessage(handler.obtainMessage(2,
				(int) (timestamp >> 32), (int) timestamp, transformMatrix));

	}

	/**
	 * Notifies the Previewer of the texture identifier. Call from UI thread.
	 */
	public void sendTextureId(int texture) {
		synchronized (lock) {
			if (!ready) {
				return;
			}
		}
		handler.sendMessage(handler.obtainMessage(3, texture, 0, null));
	}

	@Override
	public void run() {
		Looper.prepare();
		synchronized (lock) {
			handler = new CaptureHandler(this);
			ready = true;
			lock.notify(); // wake the thread waiting in startWithConfig()
		}

		Looper.loop();

		// Reached after message 5 quits the looper; resetting running lets a later startWithConfig
		// start a new thread.
		synchronized (lock) {
			running = false;
			ready = false;
			handler = null;
		}
	}

	private static class CaptureHandler extends Handler {
		/**
		 * A weak reference, so queued messages do not keep the capturer alive; messages that
		 * arrive after it is collected are dropped.
		 */
		private WeakReference<FrameCapturer> owner;

		public CaptureHandler(FrameCapturer capturer) {
			owner = new WeakReference<FrameCapturer>(capturer);
		}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object obj = msg.obj;
			FrameCapturer capturer = owner.get();
			if (capturer == null) {
				Log.w("EglShotView",
						"PreviewerHandler.handleMessage: Previewer is null");
				return;
			}

			switch (what) {
			case 0:
				capturer.applyConfig((PreviewConfig) obj);
				break;
			case 1:
				capturer.cleanup();
				break;
			case 2:
				// Masking the low half keeps its sign bit from spreading into the high half; for
				// example, arg2 = -1 contributes 0xffffffff, not -1.
				long timestamp = (((long) msg.arg1) << 32)
						| (((long) msg.arg2) & 0xffffffffL);
				capturer.drawFrame((float[]) obj, timestamp);
				break;
			case 3:
				capturer.setTextureId(msg.arg1);
				break;
			case 4:
				capturer.setupEgl((EGLContext) msg.obj);
				break;
			case 5:
				Looper.myLooper().quit();
				break;
			default:
				throw new RuntimeException("Unhandled msg what=" + what);
			}
		}
	}

	private void applyConfig(PreviewConfig c) {
		filePath = c.filePath;
		quality = c.quality;

		setupPreview(c.eglContext, c.width, c.height);

	}

	/**
	 * Cleanup and quit are queued right after the read, so each thread serves exactly one frame.
	 */
	private void drawFrame(float[] matrix, long timestamp) {
		frameDrawer.drawFrame(textureId, matrix);
		captureBitmap();
		stopThread();
	}

	private void cleanup() {
		releaseResources();
	}

	private void setTextureId(int id) {
		textureId = id;
	}

	/**
	 * Rebuilds the EGL core on a new shared context while keeping the offscreen surface object,
	 * then recreates the drawing program.
	 */
	private void setupEgl(EGLContext sharedContext) {
		frameDrawer.release(false);
		sourceSurface.releaseEglSurface();
		eglCore.release();
		eglCore = new EglCore(sharedContext, 0x00);
		sourceSurface.makeCurrent();
		frameDrawer = new FrameDrawer(
				new TextureProgram(TextureProgram.ProgramType.TEXTURE_2D));
	}

	/**
	 * A read failure reports null to the listener, the same as the zero-timestamp path.
	 */
	private void captureBitmap() {
		try {
			Bitmap result = sourceSurface.readBitmap();
			if(null!=listener){
				listener.onBitmap(result);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (null != listener) {
				listener.onBitmap(null);
			}
		}
	}

	private void setupPreview(EGLContext sharedContext, int width, int height) {
		eglCore = new EglCore(sharedContext, 0x00);
		sourceSurface = new OffscreenSurface(eglCore, width, height);
		sourceSurface.makeCurrent();
		frameDrawer = new FrameDrawer(
				new TextureProgram(TextureProgram.ProgramType.TEXTURE_2D));
	}

	private void releaseResources() {
		if (frameDrawer != null) {
			frameDrawer.release(false);
			frameDrawer = null;
		}
		if (sourceSurface != null) {
			sourceSurface.release();
			sourceSurface = null;
		}
		if (eglCore != null) {
			eglCore.release();
			eglCore = null;
		}
	}

	public interface OnBitmapListener {
		void onBitmap(Bitmap b);
	}
}
