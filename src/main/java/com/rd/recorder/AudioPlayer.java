package com.rd.recorder;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Player front end that routes every call to the native engine when a native context exists
 * (m_nNativeContext != 0), and otherwise to a MediaPlayer if one is set. When neither is present,
 * calls do nothing and getters return fallback values.
 */
public class AudioPlayer {

	public static final int MEDIA_INFO_UNKNOWN = 1;
	public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;
	public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
	public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
	public static final int MEDIA_INFO_METADATA_UPDATE = 802;

	// Event types posted from native code
	private static final int MEDIA_NOP = 0;
	private static final int MEDIA_PREPARED = 1;
	private static final int MEDIA_PLAYBACK_COMPLETE = 2;
	private static final int MEDIA_SET_VIDEO_SIZE = 5;
	private static final int MEDIA_ERROR = 100;
	private static final int MEDIA_INFO = 200;

	@SuppressWarnings("unused")
	private int m_nNativeContext; // accessed by native methods

	private EventHandler eventHandler;
	private OnPreparedListener preparedListener;
	private OnCompletionListener completionListener;
	private OnErrorListener errorListener;
	private OnInfoListener infoListener;
	private SurfaceHolder surfaceHolder;
	private Surface surface;

	private VideoSizeListener videoSizeListener;

	private MediaPlayer mediaPlayer;
    private boolean enableDropFrame;

	/**
	 * native_init runs once per instance, before any native_setup, so the native side is ready
	 * before setDataSource binds this object.
	 */
	public AudioPlayer() {
		native_init();
	}

    public void setEnableDropFrame(boolean enableDropFrame) {
        this.enableDropFrame = enableDropFrame;
    }

    /**
     * Sets the data source path to use.
     *
     * @param path
     *            the path of the source
     */
	public void setDataSource(String path) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		setDataSourceInternal(path, false);
	}

	/**
	 * The isCropRotate argument is not read here. The event handler and native setup are always
	 * redone, even when the native context is zero.
	 */
	private void setDataSourceInternal(String path, boolean isCropRotate)
			throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException {
		// Surrounding whitespace is trimmed, so " a.mp3 " and "a.mp3" open the same source. A null
		// path throws NullPointerException before any setup.
		String uri = path.trim();
		initEventHandler();
		if (m_nNativeContext != 0) {
		    // Frame dropping is passed down before the source is set, so the source opens with
		    // that mode already in effect.
		    native_enableDropFrame(enableDropFrame);
			native_setDataSource(uri);
		}
	}

	/**
	 * Events are delivered on the calling thread's looper when it has one, and otherwise on the
	 * main looper. With no looper at all, eventHandler is null and postEventFromNative drops every
	 * event.
	 */
	private void initEventHandler() {

		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			eventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			eventHandler = new EventHandler(this, looper);
		} else {
			eventHandler = null;
		}

		// Native code keeps a weak reference back to this player.
		native_setup(new WeakReference<AudioPlayer>(this),
				RecorderManager.isDebugable());

	}

	/**
	 * Seeks to specified time position.
	 *
	 * @param msec
	 *            the offset in milliseconds from the start to seek to
	 */
	public void seekTo(int msec) throws IllegalStateException {
		logCall("seekTo:" + msec);
		if (m_nNativeContext != 0) {
			native_seekTo(msec);
		} else if (mediaPlayer != null) {
			mediaPlayer.seekTo(msec);
		}
	}

	/**
	 * Prepares the player for playback, asynchronously.
	 */
	public void prepareAsync() throws IllegalStateException {
		if (m_nNativeContext != 0) {
			native_prepareAsync();
		} else if (mediaPlayer != null) {
			mediaPlayer.prepareAsync();
		}
	}

	/**
	 * Resets the player.
	 */
	public void reset() {
		logCall("reset");
		if (m_nNativeContext != 0) {
			native_reset();
		} else if (mediaPlayer != null) {
			mediaPlayer.reset();
		}

	}
	/**
	 * Listeners are cleared before the engine is released, so events still queued are not passed
	 * to callers.
	 */
	public  void release() {
		logCall("release");
		completionListener = null;
		errorListener = null;
		infoListener = null;
		preparedListener = null;
		videoSizeListener = null;

		if (m_nNativeContext != 0) {
			native_release();
		} else if (mediaPlayer != null) {
			mediaPlayer.release();
		}

		surface = null;
		surfaceHolder = null;

		// Requests a collection so that finalize, and with it native_finalize, can run sooner. The
		// JVM may ignore the request.
		System.gc();
	}

	/**
	 *
	 * @return true if currently playing, false otherwise
	 */
	public boolean isPlaying() {
		if (m_nNativeContext != 0) {
			return native_isPlaying();
		} else if (mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		}
		return false;
	}

	public void start() throws IllegalStateException {
		logCall("start");
		if (m_nNativeContext != 0) {
			native_start();
		} else if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	/**
	 * Pauses playback. Call start() to resume.
	 */
	public void pause() throws IllegalStateException {
		logCall("pause");
		if (m_nNativeContext != 0) {
			native_pause();
		} else if (mediaPlayer != null) {
			mediaPlayer.pause();
		}

	}

	public void stop() throws IllegalStateException {
		logCall("stop");
		if (m_nNativeContext != 0) {
			native_stop();
		} else if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}
	public int getCurrentPosition() {
		if (m_nNativeContext != 0) {
			return native_getCurrentPosition();
		} else if (mediaPlayer != null) {
			return mediaPlayer.getCurrentPosition();
		}
		// -1 means there is no backend, as distinct from position 0.
		return -1;
	}


	public int getDuration()  {
		if (m_nNativeContext != 0) {
			return native_getDuration();
		}else if (mediaPlayer != null) {
			return mediaPlayer.getDuration();
		}
		// 0 is returned when there is no backend.
		return 0;
	}

	/**
	 * Registers a callback to be invoked when the media source is ready for
	 * playback.
	 *
	 * @param listener
	 *            the callback that will be run
	 */
	public void setOnPreparedListener(OnPreparedListener listener) {
		this.preparedListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		this.completionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		this.errorListener = listener;
	}

	public void setOnInfoListener(OnInfoListener listener) {
		this.infoListener = listener;
	}

	private interface VideoSizeListener {

		public void onVideoSizeChanged(AudioPlayer mp, int width, int height);
	}

	@SuppressLint("HandlerLeak")
	private class EventHandler extends Handler {
		private AudioPlayer player;

		public EventHandler(AudioPlayer mediaPlayer, Looper looper) {
			super(looper);
			this.player = mediaPlayer;
		}

		@Override
		public void handleMessage(Message msg) {
			// Once the native context is zero, queued events are logged and dropped, so no
			// listener fires after the native player is gone.
			if (player.m_nNativeContext == 0) {
				Log.w("RdAudioPlayer",
						"mediaplayer went away with unhandled events");
				return;
			}
			switch (msg.what) {
			case MEDIA_NOP:
				return;

			case MEDIA_PREPARED:
				if (preparedListener != null) {
					preparedListener.onPrepared(player);
					// The manager is notified only when a prepared listener is set. Without one,
					// RecorderManager is never told that the player is prepared.
					RecorderManager.onAudioPlayerPrepared(AudioPlayer.this);
				}
				return;
				
			case MEDIA_ERROR:
				Log.e("RdAudioPlayer",
						"Error (" + msg.arg1 + "," + msg.arg2 + ")");
				// The listener's return value is kept but does not change what happens next; the
				// event ends here either way.
				boolean error_was_handled = false;
				if (errorListener != null) {
					error_was_handled = errorListener.onError(player, msg.arg1,
							msg.arg2);
				}
				return;

			case MEDIA_PLAYBACK_COMPLETE:
				if (completionListener != null) {
					completionListener.onCompletion(player);
				}
				return;

			case MEDIA_SET_VIDEO_SIZE:
				if (videoSizeListener != null) {
					videoSizeListener
							.onVideoSizeChanged(player, msg.arg1, msg.arg2);
				}
				return;

			case MEDIA_INFO:
				// Lagging-track info happens often, so it skips the log, but it still reaches the
				// listener.
				if (msg.arg1 != MEDIA_INFO_VIDEO_TRACK_LAGGING) {
					Log.i("RdAudioPlayer",
							"Info (" + msg.arg1 + "," + msg.arg2 + ")");
				}
				if (infoListener != null) {
					infoListener.onInfo(player, msg.arg1, msg.arg2);
				}
				// No real default action so far.
				return;
			default:
				Log.e("RdAudioPlayer", "Unknown message type " + msg.what);
			}

		}
	}

	// to drop frames instead live frames in NATIVE
	private native void native_enableDropFrame(boolean enable);

	public interface OnPreparedListener {
		/**
		 * Called when the media source is ready for playback.
		 *
		 * @param mp
		 *            the player that is ready for playback
		 */
		public abstract void onPrepared(AudioPlayer mp);
	}

	public interface OnCompletionListener {
		/**
		 * Called when the end of a media source has been reached during
		 * playback.
		 *
		 * @param mp
		 *            the player that reached the end of the source
		 */
		public abstract void onCompletion(AudioPlayer mp);
	}

	/**
	 * Callback to be invoked to communicate some info and/or warning about the
	 * media or its playback.
	 */
	public interface OnInfoListener {
		/**
		 * Called to indicate an info or a warning.
		 *
		 * @param mp
		 *            the player the info pertains to.
		 * @param what
		 *            the type of info or warning.
		 * @param extra
		 *            an extra code, specific to the info.
		 */
		public abstract boolean onInfo(AudioPlayer mp, int what, int extra);
	}

	/**
	 * Callback to be invoked to communicate errors about the media or its
	 * playback.
	 */
	public interface OnErrorListener {
		/**
		 * Called to indicate an error.
		 *
		 * @param mp
		 *            the player the error pertains to.
		 * @param what
		 *            the type of error that has occurred
		 * @param extra
		 *            an extra code, specific to the error.
		 */
		public abstract boolean onError(AudioPlayer mp, int what, int extra);
	}

	/**
	 * Called from native code when an event happens; posts the event to the
	 * player's event handler.
	 */
	private static void postEventFromNative(Object mediaplayer_ref, int what,
			int arg1, int arg2, Object musicUrl) {
		// Native code holds only a WeakReference, so a player that has been garbage-collected gets
		// its events silently ignored.
		AudioPlayer player = (AudioPlayer) ((WeakReference<?>) mediaplayer_ref)
				.get();
		if (player == null) {
			return;
		}

		if (player.eventHandler != null) {
			Message m = player.eventHandler.obtainMessage(what, arg1, arg2,
					musicUrl);
			// Posting through the handler moves the callback from the native thread to the looper
			// thread picked in initEventHandler.
			player.eventHandler.sendMessage(m);
		}
	}

	/**
	 * Last-chance cleanup of native resources when release was never called.
	 */
	@Override
	protected void finalize() {
		if (m_nNativeContext != 0) {
			native_finalize();
		}
	}

	private final native void native_setup(Object mediaplayer_this, boolean debug);

	private final native void native_finalize();

	private native void native_release();

	private native void native_setVideoSurface(Surface surface);

	private native void native_setDataSource(String filePath);

	private native void native_prepareAsync();

	private native void native_start();

	private native void native_pause();

	private native void native_stop();

	private native void native_seekTo(int msec);

	private native boolean native_isPlaying();

	private native int native_getCurrentPosition();

	private native int native_getDuration();

	private native void native_reset();

	private native void native_setRateRange(long inUsec, long outUsec, float pts);

	private static synchronized native boolean native_getSnapshot(long msec,
			Bitmap bmp, boolean isDone);

	public static final native void native_init();

	private void logCall(String msg) {
		if (RecorderManager.isDebugable())
			Log.d("RdAudioPlayer", msg);
	}

}
