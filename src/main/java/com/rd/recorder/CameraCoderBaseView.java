/*
 * An abstract camera view that owns an android.hardware.Camera, an on-screen overlay (OSD),
 * hardware face detection and a Recorder fed by a microphone thread. openCamera opens the camera
 * and runs configureCamera, which negotiates a preview size into the cached VideoConfig, sets the
 * mirror flag and starts the overlay loop. It then runs setCameraParameters and the subclass's
 * prepareEncoder. startRecording checks its input and configures the recorder, and beginRecording
 * starts an AudioRecordThread; the recorder itself starts only when the first successful
 * microphone read posts MSG_AUDIO_OK to audioHandler. Face results go from the camera listener to
 * FaceHandler (message 501) and then to FaceRenderer.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.AacConfig;
import com.rd.recorder.config.VideoConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

abstract class CameraCoderBaseView extends FrameLayout implements
		Handler.Callback {

	protected abstract void setCustomData(ICustomData customData);

	/**
	 * True when the display rotation is 90 or 270, so width and height trade places; for example,
	 * offset 0 and a computed orientation of 90 give true.
	 */
	public boolean isSwapped() {
		if (getDisplayRotation() % 180 != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Lays out the overlay view again and recomputes the refresh task's size; call this after the
	 * rotation changes so both follow the new swap state.
	 */
	public void refreshOsd() {
		if (osdBuilder != null)
			osdBuilder.onUpdate(osdView, isSwapped());
		if (osdRefreshTask != null)
			osdRefreshTask.updateSize();
	}

	protected ICustomData customData;
	protected boolean autoFocus = true;
	protected boolean cameraStarted = false;
	protected int previewRotation = 90;
	/**
	 * volatile so reads from other threads see the latest value.
	 */
	protected volatile boolean viewPrepared;
	protected OSDBuilder osdBuilder;
	/**
	 * Added to computeOrientation in getDisplayRotation; setRotationOffset changes it only while
	 * the recorder is not started.
	 */
	protected int rotationOffset = 0;
	protected ICameraZoomHandler zoomHandler;
	/**
	 * Cached VideoConfig. getVideoConfig and isFlipped fill it lazily, configureCamera writes the
	 * negotiated size and mirror flag into it, and openCamera and release clear it.
	 */
	private VideoConfig encodeSettings;
	/**
	 * Seed size for the fallback path of configureCamera, chosen in the constructor.
	 */
	private int[] previewSize = null;

	protected abstract int[] getRotatedVideoSize();

	public CameraCoderBaseView(Context context) {
		super(context);
		// The listener is created here, but only onWindowVisibilityChanged enables it.
		orientationListener = new OrientationListener(context, SensorManager.SENSOR_DELAY_NORMAL);

		recordPending = false;
		faceHandler = new FaceHandler();
		// Fallback seed: 1280x720 on JELLY_BEAN_MR2 and later, 640x480 before that.
		if (CoreUtils.hasJELLY_BEAN_MR2())
			previewSize = new int[] { 1280, 720 };
		else
			previewSize = new int[] { 640, 480 };
		// This view is the handler's callback and the handler is passed to the Recorder, so
		// recorder messages reach handleMessage below.
		handler = new Handler(this);
		recorder = new Recorder(context, 0, handler);
		// The builder may be null, and then no overlay is shown.
		osdBuilder = RecorderManager.getOsdBuilder(getContext());
		if (osdBuilder != null) {
			osdView = osdBuilder.addView(this, isSwapped(), true);
		}
		faceListener = new FaceDetectionForwarder(faceHandler);
		// The facing constants are used directly as the camera id; with one camera, id 0 is used.
		if (getCameraCount() > 1) {
			if (RecorderManager.getInstance().isDefaultFront())
				cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
			else
				cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		} else {
			cameraId = 0;
		}
	}

	/**
	 * With a builder present, the overlay is torn down and the builder cleared. Otherwise a new
	 * builder is fetched, its view added and the refresh loop posted. If none is available,
	 * removeOverlay does nothing.
	 */
	public void attachOsd() {
		if (osdBuilder != null) {
			removeOverlay();
		} else {
			osdBuilder = RecorderManager.getOsdBuilder(getContext());
			if (osdBuilder != null) {
				osdView = osdBuilder.addView(this, isSwapped(), true);
				postOsdTask();
			} else {
				removeOverlay();
			}
		}
	}

	protected FaceHandler faceHandler = null;
	protected Bitmap faceBitmap = null;

	public void resetState() {
		FaceRenderer.reset();
	}

	/**
	 * Built in the constructor with no looper argument, so it runs on the looper of the thread
	 * that created the view.
	 */
	class FaceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 501:
				// faceTask is null until startFaceDetection succeeds, so results that arrive
				// earlier are dropped.
				Camera.Face[] faces = (Camera.Face[]) msg.obj;
				if (faceTask != null) {
					faceTask.setFaces(faces);
					// Removing before posting keeps at most one render pending; it always renders
					// the newest faces.
					removeCallbacks(faceTask);
					post(faceTask);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * A single instance is reused and its faces are overwritten, so only the last delivered set is
	 * rendered.
	 */
	private class FaceDataTask implements Runnable {

		Camera.Face[] faces;

		public void setFaces(Camera.Face[] faces) {
			this.faces = faces;
		}

		@Override
		public void run() {
			// The bitmap lives until stopFaceDetection recycles it.
			faceBitmap = FaceRenderer.render(faces);
		}

	}

	private FaceDataTask faceTask;

	public void setZoomHandler(ICameraZoomHandler zoomHandler) {
		this.zoomHandler = zoomHandler;
	}

	public boolean isRecording() {
		if (recorder == null)
			return false;
		return recorder.isStarted();
	}

	public boolean isRecorderReady() {
		if (recorder == null) {
			return false;
		}
		return recorder.isReady();
	}

	protected abstract void setBeautyEnabled(boolean enabled);

	/**
	 * Fetched once from the manager and then reused until openCamera or release clears the field.
	 */
	protected VideoConfig getVideoConfig() {
		if (encodeSettings == null) {
			encodeSettings = RecorderManager.getInstance().getVideoConfig();
		}
		return encodeSettings;
	}

	@TargetApi(9)
	public int getCameraCount() {
		// On API levels above FROYO the framework count is used; older releases report one camera.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
			return Camera.getNumberOfCameras();
		else
			return 1;
	}

	protected int cameraId;

	protected void openCamera() {
		try {
			// Clearing the cache makes the next getVideoConfig read the manager's current settings
			// for this open.
			encodeSettings = null;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				camera = Camera.open(cameraId);
			} else
				camera = Camera.open();
			// Order matters: the preview size must be negotiated before the encoder is prepared.
			setupPreview();
			prepareEncoder();
			if (zoomHandler != null) {
				zoomHandler.setMainCamera(camera);
				zoomHandler.initializeZoom();
			}
			// Set only after every step succeeded; on any exception the flag keeps its previous
			// value and error -2 is reported instead.
			cameraStarted = true;
		} catch (Exception e) {
			RecorderManager.notifyError(getContext(), 0,
					new RecorderStateException(-2, e.getMessage()));
		}
	}

	protected abstract void prepareEncoder() throws IOException;

	protected void setupPreview() {
		// configureCamera must run first: it fills encodeSettings, which setCameraParameters reads
		// directly.
		configureCamera();
		recorder.setAudioConfig(RecorderManager.getInstance().getAudioConfig());
		setCameraParameters();
	}

	/**
	 * Two strategies. On low-beautify devices pickPreviewSize gives 640x480 or 640x360. Otherwise
	 * fitPreviewSize adjusts the configured size to a supported one. If either fails, the same
	 * steps run again seeded from previewSize.
	 */
	protected void configureCamera() {
		VideoConfig encoderSettings = getVideoConfig();
		int width = previewSize[0];
		int height = previewSize[1];
		try {
			Camera.Parameters params = camera.getParameters();
			if (RecorderManager.isDeviceLowBeautifyEnabled()) {
				Camera.Size size = pickPreviewSize(params.getSupportedPreviewSizes());
				if (size != null) {
					params.setPreviewSize(size.width, size.height);
					encoderSettings.setPreviewSize(size.width, size.height);
				} else {
					params.setPreviewSize(width, height);
					encoderSettings.setPreviewSize(width, height);
				}
			} else {
				// The size is seeded from the configuration and fitted in place, then written back
				// to both the config and the camera.
				Camera.Size size = camera.new Size(encoderSettings.getPreviewWidth(),
						encoderSettings.getPreviewHeight());
				fitPreviewSize(size, params.getSupportedPreviewSizes());
				encoderSettings.setPreviewSize(size.width, size.height);
				params.setPreviewSize(encoderSettings.getPreviewWidth(),
						encoderSettings.getPreviewHeight());
			}
			camera.setParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.writeLog(this.toString()
					+ "preparePreview-Exception" + e.getMessage() + "..");
			LogUtil.e(
					"CameraCoderBaseView",
					"preparePreview->" + e.getMessage() + "..");
			// The retry seeds from the constructor's fallback size instead of the config values.
			// An exception here is not caught in this method and reaches openCamera's catch.
			Camera.Size size = camera.new Size(width, height);
			Camera.Parameters params = camera.getParameters();
			if (RecorderManager.isDeviceLowBeautifyEnabled()) {
				Camera.Size size1 = pickPreviewSize(params
						.getSupportedPreviewSizes());
				if (size1 != null) {
					params.setPreviewSize(size1.width, size1.height);
					encoderSettings.setPreviewSize(size1.width, size1.height);
				} else {
					fitPreviewSize(size, params.getSupportedPreviewSizes());
					params.setPreviewSize(size.width, size.height);
					encoderSettings.setPreviewSize(size.width, size.height);

				}
			} else {
				fitPreviewSize(size, params.getSupportedPreviewSizes());
				params.setPreviewSize(size.width, size.height);
				encoderSettings.setPreviewSize(size.width, size.height);

			}
			camera.setParameters(params);
		}
		if (CoreUtils.hasFroyo()) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			// A front-facing camera marks the stream as mirrored; setCameraParameters and
			// doAutoFocus branch on this flag.
			encoderSettings.setFlipped(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		} else {
			encoderSettings.setFlipped(false);
		}

		// Has no effect while the recorder is started.
		setRotationOffset(RecorderManager.getInstance().getRotation());
		RecorderManager.onPreviewStarted();
		// A new overlay task is created now so that it captures the size just negotiated.
		postOsdTask();
		initBuffers();
	}

	/**
	 * Runs once the preview size is known; the NV21 view sizes its frame buffer here.
	 */
	protected void initBuffers() {
	}

	/**
	 * Starts face detection once the current open has finished.
	 */
	protected void setupCamera() {
		// Removing before posting keeps a single pending start.
		faceHandler.removeCallbacks(startFaceTask);
		faceHandler.post(startFaceTask);
	}

	/**
	 * Lifecycle hook for the manager's resume.
	 */
	protected void onResume() {
	}
	
	/**
	 * Returns 640x480, or 640x360 when the camera lists exactly 640x360; it never returns null.
	 */
	private Camera.Size pickPreviewSize(List<Camera.Size> sizes) {
		int count = sizes.size();
		Camera.Size size = camera.new Size(640, 480);
		for (int i = 0; i < count; i++) {
			Camera.Size supportedSize = sizes.get(i);
			if (supportedSize.width == 640 && supportedSize.height == 360) {
				size.height = supportedSize.height;
			}
		}
		return size;
	}

	Runnable startFaceTask = new Runnable() {

		@Override
		public void run() {
			startFaceDetection();
		}

	};
	/**
	 * Set true only by a successful startFaceDetection and reset by stopFaceDetection.
	 */
	protected boolean faceDetecting = false;

	public boolean isFaceDetecting() {
		return faceDetecting;
	}

	/**
	 * At a computed orientation of 90 or 270 the preview dimensions are passed swapped; for
	 * example, a 1280x720 preview at 90 gives the renderer 720x1280.
	 */
	public void updateFaceRender() {
		VideoConfig settings = getVideoConfig();
		if (computeOrientation() % 180 != 0) {
			FaceRenderer.init(getContext(), cameraId, getDisplayRotation(),
					settings.getPreviewHeight(), settings.getPreviewWidth());
		} else {
			FaceRenderer.init(getContext(), cameraId, getDisplayRotation(),
					settings.getPreviewWidth(), settings.getPreviewHeight());
		}
	}

	public boolean startFaceDetection() {
		try {
			if (camera != null) {
				// Runs on every call, even when detection is already on, so the renderer picks up
				// the current orientation.
				updateFaceRender();
				// Keeps repeated calls from starting detection twice. Each successful start
				// creates a new FaceDataTask.
				if (!faceDetectionStarted) {
					try {
						camera.setFaceDetectionListener(faceListener);
						camera.startFaceDetection();
						faceDetectionStarted = true;
						faceDetecting = true;
						faceTask = new FaceDataTask();
					} catch (Exception e) {
						e.printStackTrace();
						faceDetectionStarted = false;
						faceDetecting = false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			faceDetectionStarted = false;
			faceDetecting = false;
		}
		// Returns the flag, so a failed start returns false.
		return faceDetecting;
	}

	private FaceDetectionForwarder faceListener;
	private boolean faceDetectionStarted = false;

	/**
	 * The camera is told to stop only when detection was started. The flags, bitmap and renderer
	 * are reset in every case, and the method always returns true.
	 */
	protected boolean stopFaceDetection() {
		if (camera != null && faceDetectionStarted && faceDetecting) {
			try {
				camera.stopFaceDetection();
			} catch (Exception e) {
				e.printStackTrace();
			}
			camera.setFaceDetectionListener(null);
		}
		faceDetectionStarted = false;
		faceDetecting = false;
		if (faceBitmap != null) {
			if (faceBitmap.isRecycled() == false) {
				faceBitmap.recycle();
			}
			faceBitmap = null;
		}
		resetState();
		return true;
	}

	public boolean isFaceDetectionOn() {
		return faceDetectionStarted;
	}

	/**
	 * Changes size in place. Pass one keeps sizes with the same aspect ratio whose longer side is
	 * at least the requested one and at most 1280, and the last match wins. Pass two prefers a
	 * match whose width equals the requested width. For example, 1280x720 against {1920x1080,
	 * 1280x720, 960x540} gives 1280x720, because 1920 is over 1280 and 960 is under the requested
	 * 1280.
	 */
	public static void fitPreviewSize(Camera.Size size, List<Camera.Size> sizes) {
		float sourceRatio = ((float) size.width) / size.height;
		float find = 0;
		int oldWidth = size.width;
		boolean isFind = false;
		int len = sizes.size();
		List<Camera.Size> findList = new ArrayList<Camera.Size>();
		for (int i = 0; i < len; i++) {
			Camera.Size s = sizes.get(i);
			float ratio = ((float) s.width) / s.height;
			int max = Math.max(s.width, s.height);
			// Aspect ratios are compared as exact floats, so only sizes with exactly the same
			// ratio match.
			if (ratio == sourceRatio && Math.max(size.width, size.height) <= max
					&& max <= 1280) {
				size.width = s.width;
				size.height = s.height;
				isFind = true;
				findList.add(s);
			}
		}
		if (isFind) {
			len = findList.size();
			for (int i = 0; i < len; i++) {
				Camera.Size s = findList.get(i);
				if (s.width == oldWidth) {
					size.width = s.width;
					size.height = s.height;
				}
			}
		}

		// Used only when the requested width is 640: the first same-ratio size no wider than 640
		// is taken. For example, 640x480 against {320x240, 1920x1080} gives 320x240. If nothing
		// fits, the size becomes 640x480.
		if (!isFind) {
			for (int i = 0; i < len; i++) {
				Camera.Size s = sizes.get(i);
				float ratio = ((float) s.width) / s.height;
				if (s.width <= oldWidth) {
					if (ratio == sourceRatio && size.width == 640) {
						size.width = s.width;
						size.height = s.height;
						isFind = true;
						break;
					}
				}
			}
		}
		if (!isFind) {
			size.width = 640;
			size.height = 480;
		}
	}

	/**
	 * Codes: -1 when there is no recorder, -2 when it is not started, -3 when the recorder reports
	 * ready; otherwise the recorder's own status.
	 */
	public int getRecordState() {
		if (recorder == null)
			return -1;
		if (!recorder.isStarted())
			return -2;
		if (recorder.isReady())
			return -3;
		return recorder.getStatus();
	}

	/**
	 * Same codes as getRecordState, except that -3 here means the recorder is started but not
	 * ready.
	 */
	public int getStreamStatus( ) {
		if (recorder == null)
			return -1;

		if (!recorder.isStarted())
			return -2;

		if (!recorder.isReady())
			return -3;
		return recorder.getStatus();
	}

	/**
	 * @param recordType
	 *            record type; 1 requires an rtmp stream url
	 * @param streamUrl
	 * @throws RecorderStateException
	 */
	public void startRecording(int recordType, String streamUrl)
			throws RecorderStateException {
		recorder.setRecordType(recordType);
		// The type is read back from the recorder, so the checks below use the value it kept. Type
		// 1 needs an rtmp URL (error -9) and a network connection (error -6). A recording already
		// running gives -4.
		recordType = recorder.getRecordType();
		if (recorder.isStarted()) {
			throw new RecorderStateException(-4, "录制进行中..");
		}
		if (recordType == 1
				&& (TextUtils.isEmpty(streamUrl) || !streamUrl
						.startsWith("rtmp"))) {
			throw new RecorderStateException(-9, "直播地址无效!");
		}
		recorder.setStreamUrl(streamUrl);

		// The subclass check runs only while audio has not been confirmed.
		if (!audioReady && !checkAudioSupport()) {
			audioReady = false;
		}
		if (recordType == 1
				&& CoreUtils.checkNetworkInfo(getContext()) == 0) {
			throw new RecorderStateException(-6,
					"无网络连接!");
		}

		// The negotiated preview size and mirror flag are copied into the manager's config, and
		// the frame rate is capped at 30; a configured 60 becomes 30.
		VideoConfig videoConfig = getVideoConfig();
		VideoConfig vcf = RecorderManager.getInstance().getVideoConfig();
		vcf.setPreviewSize(videoConfig.getPreviewWidth(), videoConfig.getPreviewHeight(), true);
		vcf.setFlipped(videoConfig.isFlipped());
		vcf.setFrameRate(Math.min(30, vcf.getFrameRate()));
		recorder.setVideoConfig(vcf);
		recorder.setStreamParams(RecorderManager.getInstance().getStreamParams());
		recorder.setOrientation(getDisplayRotation());
		// Marks the request so retryBeginRecording can start it once the camera is up. It is
		// cleared only when MSG_AUDIO_OK starts the recorder.
		recordPending = true;

		// If the camera is not started yet, the request only stays pending.
		if (cameraStarted) {
			prepareRecording();
			beginRecording();
		}
	}

	protected boolean audioReady;
	protected Recorder recorder;

	protected abstract void prepareRecording();

	private boolean recordPending = false;

	/**
	 * Errors are reported through the manager instead of being thrown.
	 */
	public void retryBeginRecording() {
		if (recordPending) {
			try {
				beginRecording();
			} catch (RecorderStateException e) {
				e.printStackTrace();
				RecorderManager.notifyError(e);
			}
		}
	}

	/**
	 * With an audio config and no running thread, the microphone thread is started, and its first
	 * good read later starts the recorder. Otherwise MSG_AUDIO_OK is posted at once, so the
	 * recorder starts without waiting for audio.
	 */
	private void beginRecording() throws RecorderStateException {
		if (cameraStarted) {
			if (RecorderManager.getInstance().getAudioConfig() != null
					&& audioThread == null) {
				try {
					audioThread = new AudioRecordThread();
					audioThread.init(RecorderManager.getInstance()
							.getAudioConfig());
					Logger.writeLog("onBeginRecoder->写音频开始");
					audioThread.startRecording();
				} catch (Exception e) {
					Logger.writeLog("onBeginRecoder->写音频失败");
					// The recorder is stopped, the microphone released and the thread dropped before
					// rethrowing, so a later call can create a fresh reader.
					recorder.tryBusy();
					if (audioThread.audioRecord != null) {
						audioThread.audioRecord.release();
					}
					audioThread = null;
					throw new RecorderStateException(-3,
							"Audio recorder start failed!！", e);
				}
			} else {
				audioHandler.removeMessages(MSG_AUDIO_OK);
				audioHandler
						.obtainMessage(MSG_AUDIO_OK).sendToTarget();
			}
		}else{
			Logger.writeLog("onBeginRecoder->写音频失败"+cameraStarted);
		}
			
	}

	private final int MSG_AUDIO_OK = 100;
	private final int MSG_AUDIO_FAILED = 101;
	/**
	 * Built with no looper argument, so messages from the audio thread are handled on the looper
	 * of the thread that created the view.
	 */
	private Handler audioHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// The recorder starts here, after the first successful microphone read or right after
			// beginRecording's direct post.
			case MSG_AUDIO_OK:
				Logger.writeLog("mRecorderHandler 检测录音权限成功");
				try {
					recorder.startRecord();
					recordPending = false;
					audioReady = true;
				} catch (RecorderStateException e) {
					e.printStackTrace();
					Logger.writeLog(this.toString()
							+ "--AUDIO_RECORDER_OK"
							+ (e != null ? e.getResult() + e.getMessage(): "null" ));
					RecorderManager.notifyError(e);
				}
				break;
			// Posted by the audio thread when its first read fails or a read throws. The recorder
			// is stopped, the thread is stopped and dropped, and error -3 is reported.
			case MSG_AUDIO_FAILED:
				Logger.writeLog(this.toString()
						+ "--AUDIO_RECORDER_FAILED");
				recorder.tryBusy();
				if (audioThread != null) {
					audioThread.stopRecording();
				}
				audioThread = null;
				RecorderManager.notifyError(
						new RecorderStateException(-3,
								"Audio recorder start failed!"));
				break;
			default:
				break;
			}
		}
	};
	protected boolean switchingCamera;

	/**
	 * Captures the preview size when it is created; postOsdTask makes a new one after each
	 * configuration.
	 */
	private class OsdRefreshTask implements Runnable {

		private Rect bounds = new Rect();

		private int previewWidth;
		private int previewHeight;
		int osdWidth;
		int osdHeight;

		private int[] position;

		public OsdRefreshTask() {
			this.previewWidth = getVideoConfig().getPreviewWidth();
			this.previewHeight = getVideoConfig().getPreviewHeight();
			osdWidth = previewWidth;
			osdHeight = previewHeight;
			position = new int[2];
			updateSize();
		}

		/**
		 * When the display rotation is 0 or 180, the overlay takes the preview height as its
		 * width; for example, a 1280x720 preview at 0 gives a 720x1280 overlay.
		 */
		public void updateSize() {
			if (getDisplayRotation() % 180 == 0) {
				osdWidth = previewHeight;
				osdHeight = previewWidth;
			} else {
				osdWidth = previewWidth;
				osdHeight = previewHeight;
			}
		}

		@Override
		public void run() {

			// Returning without reposting ends the loop; postOsdTask starts a new one.
			if (osdBuilder == null) {
				return;
			}

			if (encodeSettings == null) {
				return;
			}

			// Holds the recorder's monitor while the bitmap is drawn and handed over. The bitmap
			// reaches the recorder only while it is started.
			synchronized (recorder) {

				if (!cameraStarted) {
					return;
				}

				bounds.set(0, 0, osdWidth, osdHeight);
				Bitmap bitmap = osdBuilder.refreshOSD(osdView, true, bounds);

				if (recorder.isStarted()) {
					if (bitmap != null) {
						recorder.updateOSD(bitmap, bounds.left, bounds.top);
					}
				}

				// refresh the overlay again after 320 ms
				osdBuilder.postDelayed(osdView, this, 320L);
			}
		}
	}

	private void postOsdTask() {
		if (osdBuilder != null) {
			// The field keeps the latest task so that refreshOsd and removeOverlay act on it.
			osdRefreshTask = new OsdRefreshTask();
			osdBuilder.post(osdView, osdRefreshTask);
		}
	}

	int sequence = 0;
	private AudioRecordThread audioThread;

	abstract protected boolean checkAudioSupport();

	protected abstract boolean switchCamera();
	int computeOrientation() {
		return calcDisplayOrientation(getScreenRotation(getContext()), cameraId);
	}
	
	
	public int currentOrientation(){
		return computeOrientation();
	}

	/**
	 * Converts the Surface rotation constant to degrees; an unknown value counts as 0.
	 */
	int getScreenRotation(Context context) {
		switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0:
			return 0;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * For example, a back camera mounted at 90 on a screen at 90 gives 0, and a front camera
	 * mounted at 270 on a screen at 0 gives 90.
	 */
	private static int calcDisplayOrientation(int screenRotation, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// front camera preview is mirrored
			result = (360 - (info.orientation + screenRotation) % 360) % 360;
		} else {
			result = (info.orientation - screenRotation + 360) % 360;
		}
		return result;
	}

	/**
	 * Loads the config lazily, like getVideoConfig, so this works before a camera has been
	 * configured.
	 */
	public boolean isFlipped() {
		if (encodeSettings == null)
			encodeSettings = RecorderManager.getInstance().getVideoConfig();
		return encodeSettings.isFlipped();
	}

	/**
	 * Ignored while the recorder is started; startRecording has already handed the recorder its
	 * orientation.
	 */
	public void setRotationOffset(int rotationOffset) {
		if (!recorder.isStarted()) {
			this.rotationOffset = rotationOffset;
		}
	}

	public int getDeviceRotation() {
		return computeOrientation() % 360;
	}

	/**
	 * For example, offset 90 plus a computed orientation of 270 gives 0.
	 */
	public int getDisplayRotation() {
		return (rotationOffset + computeOrientation()) % 360;
	}

	/**
	 * Returns false when not recording. Otherwise the audio thread is stopped first, which waits
	 * for its loop to end, and the result of tryBusy is returned.
	 */
	public boolean stopRecording() {
		if (!recorder.isStarted()) {
			return false;
		}

		if (audioThread != null) {
			audioThread.stopRecording();
			audioThread = null;
		}
		if (camera != null)
			camera.addCallbackBuffer(null);
		audioReady = false;
		return recorder.tryBusy();
	}


	protected boolean resetZoom() {
		try {
			if (zoomHandler != null) {
				zoomHandler.setZoomState(0);
			}
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	protected Camera camera;

	/**
	 * Applies the full parameter set again: preview size from encodeSettings, a 30 fps range, auto
	 * focus preferred over continuous-video focus, auto white balance, spot metering for mirrored
	 * cameras when available, zoom, color effect and torch. Any exception is logged and gives
	 * false.
	 */
	@SuppressLint("NewApi")
	protected boolean setCameraParameters() {
		if (null == camera) {
			LogUtil.i(
					"CameraCoderBaseView",
					"The Camera is closed the time!");
			return false;
		}
		try {
			final Camera.Parameters params = camera.getParameters();
			// A device-specific key asking for at most two hardware-detected faces.
			params.set("max-num-detected-faces-hw", 2);
			
			if (RecorderManager.isDeviceLowBeautifyEnabled()) {
				Camera.Size size = pickPreviewSize(params.getSupportedPreviewSizes());
				if (size != null) {
					params.setPreviewSize(size.width, size.height);
					encodeSettings.setPreviewSize(size.width, size.height);
				} else {
					params.setPreviewSize(encodeSettings.getPreviewWidth(),
							encodeSettings.getPreviewHeight());
				}
			} else {
				params.setPreviewSize(encodeSettings.getPreviewWidth(),
						encodeSettings.getPreviewHeight());
			}

			// Camera fps ranges are in thousandths, so 30000 means 30 fps.
			chooseFpsRange(params, 30000);
			final List<String> supportFocusModes = params
					.getSupportedFocusModes();
			if (isModeSupported(Camera.Parameters.FOCUS_MODE_AUTO,
					supportFocusModes)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			} else if (isModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
					supportFocusModes)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

			if (isFlipped()) {
				// A device-specific key; spot metering is set only when its listed values mention
				// it.
				String meteringMode = params.get("auto-exposure-values");
				if (meteringMode != null) {
					if (meteringMode.indexOf("spot-metering") >= 0) {
						params.set("auto-exposure", "spot-metering");
					}
				}
			
			}
			if (params.isZoomSupported() && zoomHandler != null) {
				params.setZoom(zoomHandler.getZoomValue());
			}

			final List<String> supportedEffects = params
					.getSupportedColorEffects();
			// The stored effect is applied only if the camera lists it.
			if (isModeSupported(colorEffect, supportedEffects)) {
				params.setColorEffect(colorEffect);
			}
			params.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH
					: Camera.Parameters.FLASH_MODE_OFF);
			params.set("max-num-detected-faces-hw", 2);

			camera.setParameters(params);
			camera.getParameters();
		} catch (Exception e) {
			Logger.writeLog("setCameraParameters->" + e.getMessage()
					+ "..");
			return false;
		}
		return true;
	}

	/**
	 * Among ranges whose maximum equals fps, the one with the lowest minimum is applied. For
	 * example, [15000,30000], [30000,30000], [7000,30000] applies [7000,30000].
	 */
	private int chooseFpsRange(Camera.Parameters params, int fps) {
		int matchingMin = -1;
		boolean found = false;
		for (int[] range : params.getSupportedPreviewFpsRange()) {
			if (matchingMin == -1 && range[1] == fps) {
				matchingMin = range[0];
			}
			if (range[0] <= matchingMin && range[1] == fps) {
				matchingMin = range[0];
				params.setPreviewFpsRange(range[0], range[1]);
				found = true;
			}
		}

		if (found) {
			return fps;
		}

		// With no match the parameters stay unchanged. The fallback is the current fixed rate, or
		// half the current maximum when the range is not fixed.
		int[] range = new int[2];
		params.getPreviewFpsRange(range);
		int fallback = (range[0] == range[1] ? range[0] : range[1] / 2);
		LogUtil.i("CameraCoderBaseView",
				"Couldn't find match for " + fps + ", using " + fallback);
		return fallback;
	}

	private String colorEffect = Camera.Parameters.EFFECT_NONE;

	private boolean flashOn;

	/**
	 * The value is stored even with no camera, so setCameraParameters applies it on the next open.
	 * Torch is applied now only if supported. Always returns true.
	 */
	public boolean setFlashOn(boolean value) {
		flashOn = value;
		if (camera != null) {
			try {
				Camera.Parameters params = camera.getParameters();

				String flashMode = Camera.Parameters.FLASH_MODE_TORCH;
				List<String> supportedFlash = params.getSupportedFlashModes();

				if (isModeSupported(flashMode, supportedFlash)) {
					params.setFlashMode(flashOn ? flashMode
							: Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(params);
				}
			} catch (Exception e) {
				LogUtil.e(
						"CameraCoderBaseView",
						"setFlashMode->" + e.getMessage() + "..");

				e.printStackTrace();
			}
		}
		return true;
	}

	public boolean isFlashOn() {
		return flashOn;
	}

	/**
	 * A null list, which the camera gives when a feature is absent, counts as unsupported.
	 */
	private boolean isModeSupported(String mode, List<String> supports) {
		if (supports == null) {
			return false;
		}
		return supports.indexOf(mode) >= 0;
	}

	public abstract List<String> getColorEffects();

	/**
	 * The value is stored for setCameraParameters. It is applied now only if supported, but the
	 * parameters are written back either way.
	 */
	public void setColorEffect(String colorEffect) {
		this.colorEffect = colorEffect;

		if (camera != null) {
			try {
				Camera.Parameters params = camera.getParameters();
				List<String> supportEffects = params
						.getSupportedColorEffects();
				if (isModeSupported(this.colorEffect, supportEffects)) {
					LogUtil.i("CameraCoderBaseView",
							"setColorEffect:" + this.colorEffect);
					params.setColorEffect(this.colorEffect);
				}
				camera.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void focusCenter() {
		focusAt(getWidth() / 2, getHeight() / 2);
	}

	public void focusAt(int x, int y) {

		// Points on or outside the view's edges are replaced by the centre.
		if (x <= 0 || x >= getWidth() || y <= 0 || y >= getHeight()) {
			x = getWidth() / 2;
			y = getHeight() / 2;
		}

		final int x_1 = x;
		final int y_1 = y;
		post(new Runnable() {
			@Override
			public void run() {
				doAutoFocus(x_1, y_1);
			}
		});
	}

	/**
	 * Starts an auto focus when the camera is not mirrored and is in auto
	 * focus mode; the tap position is not used.
	 */
	protected void doAutoFocus(float x, float y) {
		// Triggers only for a non-flipped camera in auto focus mode. In every other case auto
		// focus is marked off.
		if (camera != null) {
			// Reads encodeSettings directly, so configureCamera must already have run.
			if (!encodeSettings.isFlipped()) {
				try {

					if (camera.getParameters().getFocusMode()
							.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
						camera.autoFocus(new Camera.AutoFocusCallback() {
							public void onAutoFocus(boolean success, Camera camera) {

							}
						});
						return;
					}
				} catch (Exception e) {
				}
			}
			autoFocus = false;
		}
	}

	private View osdView;
	private Handler handler;

	protected abstract void startPreview();

	protected abstract void takeScreenshot();

	private boolean audioMuted = false;

	/**
	 * Unlike setMute, this also records the state that isAudioMuted reports.
	 */
	public void setAudioMuted(boolean muted) {
		this.audioMuted = muted;
		recorder.setAudioMute(muted);
	}

	protected boolean isAudioMuted() {
		return audioMuted;
	}

	public void setMute(boolean isMute) {
		recorder.setAudioMute(isMute);
	}

	/**
	 * The audio thread is stopped first, which waits for its loop to end, so no audio is passed to
	 * the recorder after it is released.
	 */
	public void release() {

		if (audioThread != null) {
			audioThread.stopRecording();
			audioThread = null;
		}

		if (recorder != null) {
			recorder.release();
		}

		releaseCamera();
		removeAllViews();

		encodeSettings = null;
		removeOverlay();
	}

	private void removeOverlay() {
		if (osdBuilder != null) {
			// Cancels the current refresh task before the builder is cleaned up and dropped.
			osdBuilder.removeCallbacks(osdView, this, osdRefreshTask);
			osdBuilder.cleanUp();
			osdView = null;
			osdBuilder = null;
		}
	}

	/**
	 * A pending face-detection start is cancelled first so it cannot run against a camera that is
	 * being released.
	 */
	public void releaseCamera() {
		if (faceHandler != null)
			faceHandler.removeCallbacks(startFaceTask);
		if (camera != null) {
			// Stopped before release, since stopping detection calls methods on the camera.
			stopFaceDetection();
			camera.stopPreview();
			camera.setPreviewCallbackWithBuffer(null);

			camera.release();
			camera = null;
		}
		// A running overlay task sees this on its next pass and stops reposting.
		cameraStarted = false;

		faceDetectionStarted = false;
	}

	/**
	 * Message 1 comes from the Recorder through the handler; when the recorder is not started, the
	 * microphone thread is stopped. Only message 1 is consumed.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (!recorder.isStarted()) {
				if (audioThread != null) {
					audioThread.stopRecording();
					audioThread = null;
				}
			}
			return true;
		}

		return false;
	}

	private OsdRefreshTask osdRefreshTask;

	protected PreviewState previewState = new PreviewState();

	public String getOutputPath() {
		synchronized(this){
			return previewState.outputPath;
		}
	}

	/**
	 * An empty path is replaced by a generated name ending in jpg.
	 */
	public void setOutputPath(String outputPath) {
		if (TextUtils.isEmpty(outputPath)) {
			previewState.outputPath = FileNameUtil.generateName("jpg");
		}else{
			previewState.outputPath = outputPath;
		}
	}

	private OrientationListener orientationListener;

	public void setPreviewState(int width, int height, int quality,
			boolean mirror) {
		previewState.width = width;
		previewState.height = height;
		previewState.quality = quality;
		previewState.mirror = mirror;
	}

	public boolean isFrontCamera() {
		return previewState.frontCamera;
	}

	public void setFrontCamera(boolean isFront) {
		previewState.frontCamera = isFront;
	}
	
	public boolean isPreviewStarted() {
		return previewState.started;
	}

	public void setPreviewStarted(boolean isStart) {
		previewState.started = isStart;
	}
	

	public boolean isPreviewReady() {
		return previewState.isReady();
	}
	
	
	/**
	 * ready and busy are read and written under this object's monitor; the other fields are plain.
	 */
	protected static class PreviewState {
		public boolean started;
		public boolean broadcastPending;
		private boolean busy = false;
		public boolean frontCamera;
		public String outputPath;
		public int width = 0;
		public int height = 0;
		public int quality = 80;
		public boolean mirror = false;
		private boolean ready = false;

		public void setReady(boolean ready) {
			synchronized (this) {
				this.ready = ready;
			}
		}

		public boolean isReady() {
			synchronized (this) {
				return this.ready;
			}
		}

		public void setBusy(boolean busy) {
			synchronized (this) {
				this.busy = busy;
			}
		}

		public boolean isBusy() {
			synchronized (this) {
				return this.busy;
			}
		}
	}

	private class OrientationListener extends OrientationEventListener {
		int orientation = ORIENTATION_UNKNOWN;
		private int pre;

		public OrientationListener(Context context, int rate) {
			super(context, rate);

		}

		private int deviceRotation = 0;

		/**
		 * deviceRotation is refreshed from the screen here, and onOrientationChanged compares
		 * against it.
		 */
		public int updateOrientation() {
			orientation = OrientationUtils.calcOrientation(pre, orientation);
			deviceRotation = getScreenRotation(getContext());
			int displayOrientation = (orientation + deviceRotation) % 360;
			return displayOrientation;
		}

		/**
		 * When the screen rotation changed, the manager is notified (only while not recording) and
		 * the new value is stored. Otherwise the sensor angle sets FaceRenderer's mirror flag.
		 */
		@Override
		public void onOrientationChanged(int angle) {
			if (angle == ORIENTATION_UNKNOWN) {
				return;
			}

			pre = angle;
			updateOrientation();
			if (orientationValue != deviceRotation) {
				if (!isRecording()) {
					RecorderManager.onOrientationChanged();
				}
				orientationValue = deviceRotation;
			} else {
				// convert to continuous degrees
				int continuousDegrees = orientationValue + angle;

				// At screen rotation 0, angles from 30 to 325 clear the flag and angles near
				// upright set it.
				if (orientationValue == 0) {
					if (angle >= 30 && angle <= 325) {
						FaceRenderer.setMirrored(false);
					} else {
						FaceRenderer.setMirrored(true);
					}
				} else if (Math.abs(continuousDegrees - 360) > 35) {
					FaceRenderer.setMirrored(false);
				} else {
					FaceRenderer.setMirrored(true);
				}
			}
		}
	}

	/**
	 * startRecording waits until run has begun, the first read tells audioHandler whether the
	 * microphone works, and stopRecording waits for the loop's final notify before stopping and
	 * releasing the AudioRecord.
	 */
	protected class AudioRecordThread extends Thread {

		private AudioRecord audioRecord = null;
		private Boolean running = false;
		private int bufferSize = 0;

		private void setRunning(Boolean running) {
			synchronized (this.running) {
				this.running = running;
			}
		}

		private boolean isRunning() {
			synchronized (running) {
				return running;
			}
		}

		/**
		 * 8 bits per sample selects PCM 8-bit and anything else 16-bit; one channel selects mono
		 * and anything else stereo. The buffer uses the platform minimum for these settings.
		 */
		public void init(AacConfig audioSetting) {
			int bitDepth = audioSetting.getBitPerSample() == 8 ? AudioFormat.ENCODING_PCM_8BIT
					: AudioFormat.ENCODING_PCM_16BIT;
			int channel = audioSetting.getNumChannels() == 1 ? AudioFormat.CHANNEL_IN_MONO
					: AudioFormat.CHANNEL_IN_STEREO;

			bufferSize = AudioRecord.getMinBufferSize(
					audioSetting.getInSamplerate(), channel, bitDepth);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
					audioSetting.getInSamplerate(), channel, bitDepth,
					bufferSize);

		}

		public void startRecording() {
			audioRecord.startRecording();
			setRunning(true);
			// Started under the lock, so run() cannot notify before this waits.
			synchronized (audioRecord) {
				start();
				try {
					audioRecord.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Clears the flag and waits for the loop's closing notify, then joins, and only then stops
		 * and releases the AudioRecord.
		 */
		public void stopRecording() {
			synchronized (audioRecord) {
				if (isRunning()) {
					setRunning(false);
					try {
						audioRecord.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// A loop that ended by itself, as on a failed first read, is joined so the release
			// below cannot race its final notifyAll.
			try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (null != audioRecord) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}

		}

		long readCount = 0;

		@Override
		public void run() {
			Logger.writeLog("录音中-11>"
					+ this.toString() + "..." + readCount);
			short[] audioData = new short[bufferSize];
			int result = 0;
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			// Wakes startRecording, which waits on this monitor.
			synchronized (audioRecord) {
				audioRecord.notifyAll();
			}
			readCount = 0;
			Logger.writeLog("录音中->"
					+ this.toString() + "..." + readCount);
			while (isRunning()) {
				try {
					result = audioRecord.read(audioData, 0, bufferSize);
					if (result <= 0) {
						LogUtil.e("AudioRecordThread",
								readCount + "Read PCM data failed! result = "
										+ Integer.toString(result));
						Logger.writeLog("录音失败->"
								+ Integer.toString(result) + "..." + readCount);
						setRunning(false);

						// Only a failure on the first read is reported; later failures just end
						// the loop.
						if (readCount == 0) {
							audioHandler
									.removeMessages(MSG_AUDIO_FAILED);
							audioHandler
									.obtainMessage(MSG_AUDIO_FAILED)
									.sendToTarget();
						}
					} else if (readCount == 0) {
						Logger.writeLog("录音成功>"
								+ Integer.toString(result) + "..." + readCount);
						audioHandler.removeMessages(
								MSG_AUDIO_OK);
						audioHandler
								.obtainMessage(MSG_AUDIO_OK)
								.sendToTarget();
					}
					readCount++;
				} catch (Exception e) {
					e.printStackTrace();
					readCount++;
					Logger.writeLog(this.toString() + ".exception.audio."
							+ "Read PCM data failed! result = "
							+ Integer.toString(result));

					// A thrown read is reported each time but does not end the loop.
					audioHandler.removeMessages(MSG_AUDIO_FAILED);
					audioHandler.obtainMessage(MSG_AUDIO_FAILED)
							.sendToTarget();
				}
				// Samples are passed to the encoder only while the recorder is started; earlier
				// reads are dropped.
				if (recorder.isStarted()) {

					recorder.audioEncodeAndTransmit(audioData, result);
				}
			}
			// Wakes stopRecording, which waits on this monitor for the loop to finish.
			synchronized (audioRecord) {
				audioRecord.notifyAll();
			}
		}
	}

	public void setMixAudio(boolean isOn) {
		if (recorder != null) {
			recorder.enableMixAudio(isOn);
		}
	}

	public void setVideoSource(int source){
		if (recorder != null)
			recorder.setColorSpace(source);
	}

	/** Binds the current audio player to the recorder. */
	public void bindAudioPlayer(){
		 final AudioPlayer audioPlayer = RecorderManager.getAudioPlayer();
		 if (audioPlayer != null && recorder != null) {
			 recorder.onBind(audioPlayer);
		 }
	}
	
	 @Override
	 protected void onAttachedToWindow() {
	 super.onAttachedToWindow();
	 }
	
	
	 @Override
	 protected void onDetachedFromWindow() {
	 super.onDetachedFromWindow();
		 if (orientationListener != null)
			 orientationListener.disable();
	 }
	 
	 @Override
		protected void onWindowVisibilityChanged(int visibility) {
		 super.onWindowVisibilityChanged( visibility) ;
		 // The sensor listener runs only while the window is visible.
		 if (orientationListener != null)
			 if (visibility == View.VISIBLE)
				 orientationListener.enable();
			 else
				 orientationListener.disable();
	 }

	/**
	 * The last screen rotation in degrees recorded by the listener; getOrientation returns it.
	 */
	private int orientationValue = 0;

	public int getOrientation() {
		return orientationValue;
	}
}
