/*
 * Hosts a GL ES 2.0 render view for the camera preview and ties together the camera, the renderer,
 * the recorder and a one-shot frame capturer. Once the surface texture exists,
 * scheduleTextureSetup posts a delayed task that opens the camera, attaches its preview to the
 * texture and hands the EGL context to the recorder. Each new camera frame triggers
 * onFrameAvailable, which requests a render. onFrame receives each drawn frame's texture and
 * framebuffer, pushes them to the recorder while it is started and, when a screenshot is armed,
 * starts a FrameCapturer. Captured bitmaps come back through a listener that mirrors, resizes and
 * saves them and then broadcasts the result. The switchingCamera flag keeps camera switches and
 * restarts from overlapping.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.VideoConfig;
import com.rd.recorder.gl.RenderCallbacks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 录制预览控件，使用opengl es 2.0渲染
 */
class CameraPreviewView2 extends CameraCoderBaseView
		implements SurfaceTexture.OnFrameAvailableListener {
	/**
	 * GL view hosting the renderer; onFrameAvailable calls its requestRender for every camera
	 * frame.
	 */
	private RenderCallbacks preview;
	private GL2Renderer renderer;
	/**
	 * Replaced on each takeScreenshot; onFrame starts it, and its listener reads the file path and
	 * quality back from it.
	 */
	private FrameCapturer frameCapturer;

	/**
	 * Sorts numeric strings, ascending or descending.
	 */
	private class NumericOrderComparator implements Comparator {
		private boolean descending;

		public NumericOrderComparator(boolean descending) {
			this.descending = descending;
		}

		/**
		 * Every string must parse as an int, or the sort throws NumberFormatException. Ascending
		 * example: "3" against "10" gives 3 - 10 = -7, so "3" sorts first, unlike plain string
		 * order.
		 */
		public int compareValues(String lhs, String rhs) {
			if (descending) {
				return Integer.parseInt(rhs) - Integer.parseInt(lhs);
			}
			return Integer.parseInt(lhs) - Integer.parseInt(rhs);
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareValues((String) lhs, (String) rhs);
		}
	}

	/**
	 * Fills this layout with a GL 2.0 render view driven by a GL2Renderer that is given this view.
	 */
	public CameraPreviewView2(Context context) {
		super(context);
		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		preview = new RenderCallbacks(context);
		renderer = new GL2Renderer(this);
		preview.setGlVersion(2);
		preview.setRenderer(renderer);
		addView(preview, lp);
		
	}

	/**
	 * Keeps the data on the view and hands the same object to the renderer.
	 */
	@Override
	public void setCustomData(ICustomData customData) {
		this.customData = customData;
		renderer.setCustomData(this.customData);
	}

	RenderCallbacks getRenderView() {
		return preview;
	}

	@Override
	protected void prepareEncoder() {

	}

	boolean started = false;
	volatile boolean renderPaused;

	@Override
	protected void prepareRecording() {
	}

	/**
	 * Clears the pending texture task reference, sizes the renderer from the config, and posts
	 * messageTask so the display orientation is applied on the main looper.
	 */
	@Override
	protected void startPreview() {
		pendingTextureTask = null;
		started = true;
		applyPreviewSize();
		uiHandler.post(messageTask);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * After the base resume, passes the config's flipped flag to the renderer as the camera
	 * facing, then reapplies orientation and renderer size.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		renderer.setCameraFacingFront(getVideoConfig().isFlipped());
		applyOrientationAndSize();
	}

	/**
	 * Swaps width and height for 90 or 270 degrees: a 1280x720 config at orientation 90 gives
	 * {720, 1280}, and at 0 gives {1280, 720}.
	 */
	@Override
	public int[] getRotatedVideoSize() {
		final VideoConfig config = getVideoConfig();
		final int orientation = getOrientation();
		int[] size = new int[2];
		if (orientation % 180 != 0) {
			size[0] = config.getVideoHeight();
			size[1] = config.getVideoWidth();

		} else {
			size[0] = config.getVideoWidth();
			size[1] = config.getVideoHeight();

		}
		return size;
	}

	public void applyOrientationAndSize() {
		applyOrientation();
		applyPreviewSize();
	}

	/**
	 * Also schedules an OSD refresh 300 ms later. Example: a 1280x720 config passes (1280, 720) at
	 * orientation 90 and (720, 1280) at orientation 0.
	 */
	public void applyPreviewSize() {
		final VideoConfig config = getVideoConfig();
		final int orientation = getOrientation();
		// Unlike getRotatedVideoSize, this passes frame width first when rotated, and frame height
		// first when the orientation is 0 or 180.
		if (orientation % 180 != 0) {
			renderer.setPreviewSize(
					config.getVideoWidth(),
					config.getVideoHeight()
			);

		} else {
			renderer.setPreviewSize(
					config.getVideoHeight(),
					config.getVideoWidth()
			);

		}
		refreshOsd();
	}

	@Override
	protected boolean checkAudioSupport() {
		return audioReady;
	}

	/**
	 * Stays null until addCameraValue or fillDefaultValues creates it, and getColorEffects returns
	 * null until then.
	 */
	private ArrayList<String> cameraValues;

	/**
	 * Returns a sorted copy, so the stored list keeps its insertion order; numeric sorting puts
	 * "10" after "4".
	 */
	@Override
	public List<String> getColorEffects() {
		if (null != cameraValues) {
			List<String> temp = new ArrayList<String>();
			temp.addAll(cameraValues);
			Collections.sort(temp, new NumericOrderComparator(false));
			return temp;
		}
		return cameraValues;
	}

	/**
	 * Defers the base refresh by 300 ms on the main looper. Each call posts again, and stopRefresh
	 * or cancelTextureSetup remove every pending one.
	 */
	@Override
	public void refreshOsd() {
		uiHandler.postDelayed(refreshRunnable, 300);
	}

	public void stopRefresh() {
		uiHandler.removeCallbacks(refreshRunnable);
	}

	/**
	 * Calls the base class refreshOsd directly, because calling this class's override would only
	 * post again.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			CameraPreviewView2.super.refreshOsd();
		}
	};
	/**
	 * Set by scheduleTextureSetup; cleared when the task runs, when it is cancelled, or when
	 * startPreview runs.
	 */
	private CameraTextureSetter pendingTextureTask;

	/**
	 * On first use, creates the list with defaults 0 to 4; when isClear is set, resets it to those
	 * defaults. Then it appends val without checking for duplicates, so adding 3 gives
	 * 0,1,2,3,4,3.
	 */
	public List<String> addCameraValue(int val, boolean isClear) {
		if (null == cameraValues) {
			cameraValues = new ArrayList<String>();
			fillDefaultValues();
		} else if (isClear) {
			cameraValues.clear();
			fillDefaultValues();
		}
		cameraValues.add(val + "");
		return cameraValues;
	}

	/**
	 * Adds "0" through "4" only when the list is new or empty; a non-empty list is left unchanged.
	 */
	public void fillDefaultValues() {
		if (null == cameraValues) {
			cameraValues = new ArrayList<String>();
		} else if (!cameraValues.isEmpty()) {
			return;
		}
		cameraValues.add("0");
		cameraValues.add("1");
		cameraValues.add("2");
		cameraValues.add("3");
		cameraValues.add("4");

	}

	/**
	 * Empty or null input changes nothing, and non-numeric text falls back to level 0. With
	 * beautify on, the renderer gets {level, 259}, otherwise {level}; for example "3" gives {3,
	 * 259}.
	 */
	@Override
	public void setColorEffect(String mBeautyLevel) {
		if (!TextUtils.isEmpty(mBeautyLevel)) {
			int beautyLevel = 0;
			try {
				beautyLevel = Integer.parseInt(mBeautyLevel);
			} catch (Exception e) {
			}
			int[] filters;
			if (RecorderManager.isBeautifyEnabled()) {
				filters = new int[] { beautyLevel, 259 };

			} else {
				filters = new int[] { beautyLevel };
			}
			if (null != renderer) {
				renderer.setBeautifyParams(filters);
			}
		}

	}

	/**
	 * Base release runs before the renderer's release.
	 */
	@Override
	public void release() {
		super.release();
		renderer.release();
	}

	/**
	 * Without an open camera, only updateFaceRender runs and previewRotation keeps its old value.
	 */
	public void applyOrientation() {
		if (null != camera) {
			previewRotation = getOrientation();
			camera.setDisplayOrientation(previewRotation);
		}
		updateFaceRender();
	}

	/**
	 * Opens the camera and attaches it to the GL surface texture when posted on this view's
	 * message queue.
	 */
	private class CameraTextureSetter implements Runnable {
		SurfaceTexture texture;
		EGLContext context;

		public CameraTextureSetter(SurfaceTexture texture, EGLContext context,
				int textureId) {
			this.texture = texture;
			this.context = context;
		}

		@Override
		public void run() {
			// If the view is not prepared, no camera is opened, but the pending reference is still
			// cleared below.
			if (viewPrepared) {
				openCamera();
				if (camera != null) {
					// Frames from this texture now reach onFrameAvailable, which drives rendering.
					texture.setOnFrameAvailableListener(CameraPreviewView2.this);
					try {
						camera.setPreviewTexture(texture);
						previewRotation = getOrientation();
						camera.setDisplayOrientation(previewRotation);
						camera.startPreview();
						CameraPreviewView2.this.faceHandler.post(startFaceTask);
						RecorderManager.notifyInfo(1, "打开预览成功");
						recorder.setColorSpace(-1);
						recorder.setEglContext(context);
					} catch (Exception e) {
						LogUtil.e("textureview",
								"onSetCameraTexture->-2-msg:->" + e.getMessage()
										+ "------viewPrepared:"
										+ CameraPreviewView2.this.viewPrepared);
						if (CameraPreviewView2.this.viewPrepared) {
							RecorderManager.notifyError(CameraPreviewView2.this
									.getContext(), 0, new RecorderStateException(-2, e.getMessage()));

						}
						CameraPreviewView2.this.release();
					}
				}
			}
			pendingTextureTask = null;
		}

	}

	/**
	 * Posts a new setup task 100 ms later and remembers it so cancelTextureSetup can remove it.
	 */
	@SuppressLint("NewApi")
	void scheduleTextureSetup(SurfaceTexture texture, EGLContext context,
			int textureId) {
		pendingTextureTask = new CameraTextureSetter(texture, context,
				textureId);
		postDelayed(pendingTextureTask, 100);
	}

	/**
	 * Removes the pending setup task if there is one, and always drops queued OSD refreshes.
	 */
	void cancelTextureSetup() {
		if (pendingTextureTask != null) {
			removeCallbacks(pendingTextureTask);
			pendingTextureTask = null;
		}
		uiHandler.removeCallbacks(refreshRunnable);
	}

	/**
	 * The first frame after a camera switch pauses the renderer and clears switchingCamera, so
	 * switchCamera and restartPreview accept calls again. Every frame then asks the GL view to
	 * render.
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		if (switchingCamera) {
			renderer.setPaused(true);
			switchingCamera = false;
		}
		preview.requestRender();
	}

	private final int MSG_UNUSED_CODE = 3;
	final int MSG_APPLY_ORIENTATION = 4;
	/**
	 * Main-looper handler; only MSG_APPLY_ORIENTATION does anything, and other codes are ignored.
	 */
	Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_APPLY_ORIENTATION: {
				applyOrientation();
				break;
			}

			default:
				break;
			}
		}
	};
	/**
	 * Removes any other queued copies of itself before queuing one orientation message, so
	 * repeated posts do not pile up.
	 */
	private Runnable messageTask = new Runnable() {

		@Override
		public void run() {
			uiHandler.removeCallbacks(this);
			uiHandler.obtainMessage(MSG_APPLY_ORIENTATION).sendToTarget();
		}
	};
	/**
	 * Set on the main thread 300 ms after takeScreenshot and consumed by the next onFrame call.
	 */
	private boolean captureDelayed = false;

	@Override
	protected void takeScreenshot() {
		// Capture is armed once the renderer draws; the actual read happens in onFrame once
		// captureDelayed is set 300 ms later.
		if (isPreviewReady()) {
				frameCapturer = new FrameCapturer(new FrameCapturer.OnBitmapListener() {

					@Override
					public void onBitmap(Bitmap bitmap) {
						// A null bitmap, from a zero timestamp or a failed read, is reported as -1
						// with no path.
						if (bitmap != null) {
							boolean saved = false;
							if (bitmap != null) {
								// flipBitmap may return the same bitmap. The original is recycled
								// only when a new bitmap was made, and saveFrame recycles the one
								// it saves.
								Bitmap saveBitmap = flipBitmap(bitmap);
								if (bitmap != saveBitmap) {
									bitmap.recycle();
								}
								saved = saveFrame(saveBitmap,
										frameCapturer.getQuality(),
										frameCapturer.getFilePath());
							}

							// Broadcasts once per armed request: 1 with the path on success, -1
							// with null otherwise. The flag is then cleared.
							if (previewState.broadcastPending) {
								getContext().sendBroadcast(
										RecorderReceiver.createResultIntent(
												saved ? 1 : -1,
												saved ? frameCapturer.getFilePath() : null));

								previewState.broadcastPending = false;
							}
						} else {

							if (previewState.broadcastPending) {
								getContext().sendBroadcast(
										RecorderReceiver.createResultIntent(
												-1,
												null));
								previewState.broadcastPending = false;
							}
						}
						// Quality returns to 80 after every capture, success or not, so a custom
						// quality applies to one shot only.
						previewState.quality = 80;
					}
				});
				// the next rendered frame after this delay is captured in onFrame()
				postDelayed(new Runnable() {
					@Override
					public void run() {
						captureDelayed = true;
					}
				}, 300);

		}

	}

	/**
	 * While recording, pushes the matrix and framebuffer, stamped with the texture timestamp or
	 * with System.nanoTime when that is 0. When a screenshot is armed, it clears the flag and
	 * starts the capturer once. The capture size comes from the camera preview size, swapped for
	 * 90 or 270 degrees; for example, a 1280x720 preview at 90 degrees is captured as 720x1280.
	 */
	public void onFrame(EGLContext eglCtx, SurfaceTexture texture,
			int textureId, float[] matrix, int[] frameBuffer, int frameBufferId,
			int rotation, int width, int height,
			boolean isFlip, int frameBufferTextureId) {
		if (recorder.isStarted()) {
			long t = texture.getTimestamp();
			if (t == 0L) {
				t = System.nanoTime();
			}
			recorder.setEncodeMode(textureId);
			recorder.pushFrame(t, matrix, frameBuffer);
		}
		if (captureDelayed) {
			captureDelayed = false;
			if (null != camera) {
				final Camera.Parameters p = camera.getParameters();
				if (null != p) {
					final Camera.Size s = p.getPreviewSize();
					// The mirror state is sampled when the capture starts, for later use by
					// flipBitmap.
					flipped = previewState.mirror;
					if (null != frameCapturer) {
						if (previewRotation == 90
								|| previewRotation == 270) {
							frameCapturer.startCapture(eglCtx,
									s.height, s.width,
									frameBufferTextureId, texture,
									previewState.outputPath,
									previewState.quality);
						} else {
							frameCapturer.startCapture(eglCtx,
									s.width, s.height,
									frameBufferTextureId, texture,
									previewState.outputPath,
									previewState.quality);
						}

					}
				}
			}
			
		}

	}

	/**
	 * Copy of previewState.mirror taken when a capture starts; flipBitmap combines it with
	 * isFlipped and previewRotation.
	 */
	private boolean flipped = false;

	/**
	 * Mirrors or rotates a captured frame so that it matches the camera
	 * facing and display rotation.
	 */
	private Bitmap flipBitmap(Bitmap src) {
		Matrix matrix = new Matrix();

		// When isFlipped is false: at 90 or 270, mirrored returns src unchanged and unmirrored
		// flips horizontally; at 0 or 180, mirrored rotates 180 degrees and unmirrored flips
		// vertically.
		if (!isFlipped()) {
			if (previewRotation == 90) {
				if (flipped) {
					return src;
				} else {
					matrix.postScale(-1, 1); // 镜像水平翻转
					matrix.postTranslate(src.getWidth(), 0);
				}

			} else if (previewRotation == 0) {
				if (flipped) {
					matrix.postRotate(180, src.getWidth() / 2f,
							src.getHeight() / 2f);
				} else {
					matrix.postScale(1, -1); // 镜像垂直翻转
					matrix.postTranslate(0, src.getHeight());
				}

			} else if (previewRotation == 180) {
				if (flipped) {
					matrix.postRotate(180, src.getWidth() / 2f,
							src.getHeight() / 2f);
				} else {
					matrix.postScale(1, -1); // 镜像垂直翻转
					matrix.postTranslate(0, src.getHeight());
				}
			} else if (previewRotation == 270) {
				if (flipped) {
					return src;
				} else {
					matrix.postScale(-1, 1); // 镜像水平翻转
					matrix.postTranslate(src.getWidth(), 0);
				}
			}
		} else { // front camera
			// At 90 this always flips horizontally and at 180 always vertically. At 0 and 270 the
			// result depends on the mirror state, and 270 unmirrored returns src unchanged.
			if (previewRotation == 90) {
				matrix.postScale(-1, 1); // 镜像水平翻转
				matrix.postTranslate(src.getWidth(), 0);

			} else if (previewRotation == 0) {

				if (flipped) {
					matrix.postScale(1, -1); // 镜像垂直翻转
					matrix.postTranslate(0, src.getHeight());
				} else {
					matrix.postRotate(180, src.getWidth() / 2f,
							src.getHeight() / 2f);
					matrix.postScale(-1, 1); // 镜像水平翻转
					matrix.postTranslate(src.getWidth(), 0);
				}

			} else if (previewRotation == 180) {
				matrix.postScale(1, -1); // 镜像垂直翻转
				matrix.postTranslate(0, src.getHeight());
			} else if (previewRotation == 270) {
				if (flipped) {
					matrix.postScale(-1, 1); // 镜像水平翻转
					matrix.postTranslate(src.getWidth(), 0);
				} else {
					return src;
				}
			}
		}
		// Any other rotation leaves the identity matrix, giving a plain copy. Each flip's
		// translate shifts the image back into view; for example, scale(-1,1) maps a 720-wide
		// image to x -720..0, and translating by 720 restores 0..720.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(src, matrix, paint);
		canvas.save();
		return result;

	}

	/**
	 * If the capture's aspect ratio exactly equals the target's (double equality), the bitmap is
	 * scaled; otherwise it is cropped only when both target sides are smaller, else saved as is.
	 * For example, a 720x1280 capture with a 360x640 target has equal 0.5625 ratios, so it is
	 * scaled. src is always recycled, even on failure.
	 */
	private boolean saveFrame(Bitmap src, int quality, String filePath) {
		Bitmap scaledBitmap = null;
		int textureWidth = src.getWidth();
		int textureHeight = src.getHeight();
		double textureScale = textureWidth / (textureHeight + 0.0);
		double widthScale = previewState.width / (previewState.height + 0.0);
		if (widthScale == textureScale) {
			scaledBitmap = BitmapHelper.scaleBitmap(src, previewState.width,
					previewState.height);
		} else {	
			if (previewState.width < textureWidth && previewState.height < textureHeight) {
				scaledBitmap = BitmapHelper.cropBitmap(src, previewState.width,
						previewState.height);
			}

		}
		try {
			if (scaledBitmap != null) {

				BitmapHelper.saveBitmap(scaledBitmap, quality, filePath);
				scaledBitmap.recycle();
			} else {
				BitmapHelper.saveBitmap(src, quality, filePath);
			}
			return true;
		} catch (Exception e) {

			e.printStackTrace();
			return false;
		} finally {
			src.recycle();
		}
	}

	public void restartPreview() {
		// Ignored while a switch is in progress; the flag is cleared by onFrameAvailable, or at
		// once when the restart fails, which is reported as error -2.
		if (!switchingCamera) {
			switchingCamera = true;
			try {
				if (null != camera) {
					camera.stopPreview();
					// The camera is reconfigured while preview is stopped, and orientation and
					// size are reapplied before restarting.
					configureCamera();
					applyOrientationAndSize();
					camera.startPreview();
					RecorderManager.onPreviewStarted();
				}
			} catch (Exception e) {
				switchingCamera = false;
				RecorderManager.notifyError(getContext(), 0,
						new RecorderStateException(-2, e.getMessage()));
			}

		}
	}

	/**
	 * Fully releases the current camera, then opens the next id modulo the camera count (with ids
	 * 0 and 1, current 1 gives 0) and repeats the full setup. Returns true once preview restarts,
	 * with switchingCamera still set until the next frame; any exception clears the flag and
	 * returns false.
	 */
	@Override
	public boolean switchCamera() {
		if (!switchingCamera) {
			switchingCamera = true;
			if (null != camera) {
				stopFaceDetection();
				camera.stopPreview();
				camera.setPreviewCallbackWithBuffer(null);
				camera.release();
				camera = null;
			}
			final int cameraCount = getCameraCount();
			cameraId = (cameraId + 1) % cameraCount;
			try {
				if (CoreUtils.hasFroyo()) {
					camera = Camera.open(cameraId);
				} else {
					camera = Camera.open();
				}

				if (camera == null) {
					return false;
				}

				if (zoomHandler != null) {
					zoomHandler.setMainCamera(camera);
				}

				configureCamera();
				setCameraParameters();
				recorder.setOrientation(getDisplayRotation());
				recorder.setVideoConfig(getVideoConfig());
				if (null != zoomHandler) {
					zoomHandler.initializeZoom();
				}
				renderer.setCameraFacingFront(getVideoConfig().isFlipped());
				final int rotation = getDeviceRotation();
				applyPreviewSize();
				previewRotation = rotation;
				camera.setDisplayOrientation(previewRotation);
				try {
					camera.setPreviewTexture(renderer.getSurfaceTexture());
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
				camera.startPreview();
				RecorderManager.onPreviewStarted();
				// Face detection restarts 1 s after preview, and recording resumes only when audio
				// was ready.
				faceHandler.postDelayed(startFaceTask, 1000);
				if (audioReady) {
					retryBeginRecording();
				}
				return true;
			} catch (Exception e) {
				switchingCamera = false;
				return false;
			}
		}
		return false;
	}

	/**
	 * RecorderManager.isBeautifyEnabled() decides whether 259 is appended; the level stays the
	 * renderer's current one.
	 */
	@Override
	protected void setBeautyEnabled(boolean value) {
		if (null != renderer) {
			int[] filters;
			if (RecorderManager.isBeautifyEnabled()) {
				filters = new int[] { renderer.getBeautyLevel(),
						259 };
			} else {
				filters = new int[] { renderer.getBeautyLevel() };
			}
			renderer.setBeautifyParams(filters);
		}
	}

	/**
	 * After the base handling, message 1 also resets the renderer's frame state and is reported as
	 * handled; other codes return false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == 1) {
			if (null != renderer) {
				renderer.resetFrameState();
			}
			return true;
		}

		return false;
	}
}
