/*
 * Wraps one Android MediaPlayer into a playlist-driven music player that plays local files, remote
 * streams (optionally through a caching proxy, with an optional Authorization header) and m3u8
 * playlists, and reacts to audio focus and media-button events. A play request resets the player,
 * records the track and calls prepareAsync; onPrepared marks the shared prepare status DONE and
 * starts output, and onCompletion or onError then report and, depending on the play mode, advance.
 * The AtomicInteger prepare status gates the getters, seeking, pause and isPlaying, which do
 * nothing or return 0/false until it is DONE. m3u8 URLs are fetched on a background thread, split
 * into item URLs and played one after another from onCompletion. Two kinds of listeners receive
 * events, most of them posted to the main thread through a static Handler.
 */
package com.jieli.audio.media_player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.jieli.audio.base.Logcat;
import com.jieli.audio.base.PlaylistFile;
import com.jieli.audio.media_player.proxy.MediaPlayerProxy2;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * This instance registers itself on its MediaPlayer in initMediaPlayer for prepare, completion,
 * error and seek events, so onPrepared and onCompletion compare the reporting player with
 * mMediaPlayer before acting on it.
 */
public class JL_MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener {
	/**
	 * Values held by mPrepareDone: NONE while a source is being set or prepared, DONE once
	 * onPrepared ran, ERROR after onError, a stalled prepare or a failed playlist parse.
	 */
	public static final int STATUS_DONE = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_NONE = 0;
	private final static String TAG = JL_MediaPlayer.class.getSimpleName();
	/**
	 * Singleton shared by both instantiate overloads; the service connection overwrites it with
	 * the service's instance when the bind completes.
	 */
	private static JL_MediaPlayer mJLMusicPlayer;
	private static AudioManager mAudioManager;
	/**
	 * Bound to the main looper; listener notifications, the playOverTime watchdog and
	 * resetPauseStatusTask all run here.
	 */
	private static Handler mUIHandler = new Handler(Looper.getMainLooper());
	/**
	 * Listeners waiting for the service bind; they are drained by onServiceConnected.
	 */
	private static List<OnMusicPlayerInstListener> mMusicPlayerInstListeners = new ArrayList<>();
	private static ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mJLMusicPlayer = ((JL_MediaPlayerService.LocalBinder) service).getService();
			for (OnMusicPlayerInstListener listener : mMusicPlayerInstListeners) {
				listener.onInstantiated(mJLMusicPlayer);
			}
			// Cleared after the loop so each queued listener is called once.
			mMusicPlayerInstListeners.clear();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};
	private MediaPlayer mMediaPlayer;
	/**
	 * 当前的播放模式
	 * 默认为循环播放
	 */
	private JL_PlayMode playMode = JL_PlayMode.ALL_LOOP;
	/**
	 * The playlist that play(int), playNext, playPrev and auto-advance index into; it can be
	 * replaced by setData or by musicObserver.
	 */
	private List<Music> mDataList = new ArrayList<>();

	/**
	 * Holds at most one track, because addCacheMusic clears before adding; PlayThread consumes it.
	 */
	private List<Music> cacheList = new ArrayList<>();
	private PlayThread mPlayThread;
	/**
	 * Index in playlistItems of the m3u8 item now playing; onCompletion advances it.
	 */
	private int currentPlaylistItemNum = 0;
	/**
	 * Consecutive -1 results from playlist fetches; reset when a non-m3u8 source is set or a parse
	 * succeeds, and two in a row make ParseM3U8 skip the track.
	 */
	private int failedNum = 0;

	/**
	 * 当前的音频焦点状态
	 */
	private int mediaPlayerFocusState = AudioManager.AUDIOFOCUS_LOSS;

	/**
	 * 判断是否是m3u8播放
	 */
	private boolean isPlayM3U8 = false;
	/**
	 * Written from the main thread, the handler and the playlist thread, hence atomic.
	 */
	private AtomicInteger mPrepareDone = new AtomicInteger(STATUS_NONE);
	private List<Music> historyList = new ArrayList<>();
	private List<Music> collectedList = new ArrayList<>();
	/**
	 * When true, onPrepared and play() do not request audio focus after starting; the constructor
	 * also reads it.
	 */
	public boolean isBanAutoGainFocus = false;
	private MediaSessionCompat session;
	/**
	 * Shared by the media session and ActionBroadcastReceiver (set in the constructor), so session
	 * and broadcast media keys take the same path.
	 */
	private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
		@Override
		public void onPlay() {
			super.onPlay();
			Logcat.e(TAG, "MediaSessionCompat PLAY");
			play();
		}

		@Override
		public void onPause() {
			super.onPause();
			Logcat.e(TAG, "MediaSessionCompat onPause, isNeedPauseOtherPlayer : " + isNeedPauseOtherPlayer +
					" \tisResume=" + isResume + "\tpauseOther=" + pauseOther);
			// When the flag is set, this pause may be the echo of the pause key that
			// pauseAllMusicPlayer broadcast; the pending reset is cancelled and the flags decide:
			// resume if a focus loss had paused a playing track, swallow the event while
			// pauseOther is still set, otherwise pause normally.
			if (isNeedPauseOtherPlayer) {
				mUIHandler.removeCallbacks(resetPauseStatusTask);
				isNeedPauseOtherPlayer = false;
				if (isResume) {//需要恢复播放
					play();
				} else {//不需要恢复播放
					if (!pauseOther) {//其他音乐播放器未做暂停响应
						pause();
					} else if (pauseOther) {//其他音乐播放器已做暂停响应
						pauseOther = false;
					}
				}
			} else {
				pause();
			}
		}

		@Override
		public void onSkipToNext() {
			super.onSkipToNext();
			Logcat.e(TAG, "MediaSessionCompat onSkipToNext");
			playNext();
		}

		@Override
		public void onSkipToPrevious() {
			super.onSkipToPrevious();
			Logcat.e(TAG, "MediaSessionCompat onSkipToPrevious");
			playPrev();
		}

		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras) {
			super.onPlayFromMediaId(mediaId, extras);
			Logcat.e(TAG, "MediaSessionCompat onPlayFromMediaId");
		}
	};
	/**
	 * Set when a focus loss paused a playing track; the next focus gain resumes and clears it.
	 */
	private boolean isResume = false;
	/**
	 * When set, remote non-m3u8 URLs are played through MediaPlayerProxy2.startProxyUrl instead of
	 * directly.
	 */
	private boolean opeProxy = false;
	private String cachePath;

	/**
	 * Used only for m3u8 fetches; 5 s timeouts and no retry make a dead host fail quickly into the
	 * -1 result.
	 */
	private OkHttpClient httpClient = new OkHttpClient.Builder()
			.connectTimeout(5, TimeUnit.SECONDS)
			.readTimeout(5, TimeUnit.SECONDS)
			.writeTimeout(5, TimeUnit.SECONDS)
			.retryOnConnectionFailure(false)
			.build();
	/**
	 * The in-flight playlist request; each new ParseM3U8 cancels it before fetching.
	 */
	private Call call;
	/**
	 * Raw Vector of PlaylistFile entries, cast on read.
	 */
	private Vector playlistItems;

	private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Stored before the switch so getMediaPlayerFocusState reflects every change,
			// including ducking.
			mediaPlayerFocusState = focusChange;
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN: {//获得焦点
					Logcat.e(TAG, "gain focus sco=" + mAudioManager.isBluetoothScoOn() + "\tA2dp=" + mAudioManager.isBluetoothA2dpOn() + "\t phone=" + mAudioManager.isSpeakerphoneOn());
					//恢复为普通音频模式
					if (mAudioManager.getMode() != AudioManager.MODE_NORMAL)
						mAudioManager.setMode(AudioManager.MODE_NORMAL);
					// Resumes only if a loss paused active playback; the flag is cleared first so
					// a repeated gain does not restart play.
					if (isResume) {
						isResume = false;
						play();
					}
					break;
				}
				case AudioManager.AUDIOFOCUS_LOSS: {//失去焦点
					// Checked before pause(), since pausing makes isPlaying false.
					if (isPlaying())
						isResume = true;
					pause();
					// After a permanent loss, the next session onPause is treated as an echo;
					// setMediaButtonEvent reactivates the session so media keys keep arriving.
					isNeedPauseOtherPlayer = true;
					Logcat.e(TAG, "loss focus");
					setMediaButtonEvent(mContext);
					break;
				}
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {//短暂失去焦点,例如来电电话或短信等
					Logcat.e(TAG, "loss focus tansient");
					// Only pauses when playing, so a transient loss while already paused will not
					// auto-resume later.
					if (isPlaying()) {
						isResume = true;
						pause();
					}
					break;
				}
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {//暂时失去焦点,只记录日志
					Logcat.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK focus");
					break;
				}
			}
		}
	};

	private boolean isNeedPauseOtherPlayer;
	private boolean pauseOther;
	/**
	 * Posted 1 s after pauseAllMusicPlayer; ends the window in which a pause event counts as the
	 * echo of that broadcast.
	 */
	private Runnable resetPauseStatusTask = new Runnable() {
		@Override
		public void run() {
			pauseOther = false;
			isNeedPauseOtherPlayer = false;
		}
	};
	private MusicObserver musicObserver = new MusicObserver() {
		@Override
		public void onChange(List<Music> musicList) {
			// Takes the loader's new list only when the current list is non-empty and starts with
			// a local track (getLocal() == 0), so a remote playlist is not replaced by a device
			// scan.
			if (mDataList != null && mDataList.size() > 0 && mDataList.get(0).getLocal() == 0) {
				Logcat.i(TAG, "-----musicObserver----------");
				mDataList = musicList;
			}
		}
	};

	/**
	 * This is the stall watchdog, posted 10 s after a remote prepareAsync starts. If preparation
	 * still has not reached STATUS_DONE, it reports an error, marks the status failed and skips to
	 * the next track.
	 */
	private Runnable playOverTime = new Runnable() {
		@Override
		public void run() {
			// Drops any pending copy, because failure paths also post this task with no delay;
			// without it the delayed copy could fire again and skip a second track.
			mUIHandler.removeCallbacks(playOverTime);
			// A track that prepared just before the timer fired is left alone.
			if (!isPrepareDone()) {
				callbackOnError(61129, "播放器访问资源失败");
				setPrepareStatus(STATUS_ERROR);
				isPlayM3U8 = false;
				playNext();
			}
		}
	};

	private int completionTimes = 0;
	private ContentResolver mContentResolver;
	private JL_LocalMusicLoader mLocalMusicLoader;
	private List<JL_MediaPlayerCallback> musicPlayerCallbackList = new ArrayList<>();
	private Context mContext;
	private JL_MusicDbManager mJl_musicDbManager;
	private Music mCurrentPlayMusic;
	private Set<IMediaPlayerCallback> mIMediaPlayerCallbacks;
	private INextOrPreOpIntercept mINextOrPreOpIntercept;
	private ParseM3U8 mParseM3U8;

	public JL_MediaPlayer(Context context) {
		// Sets up the loader, database, player, audio manager, media session and receiver
		// callback, then requests focus with isNeedPauseOtherPlayer set so other players get a
		// pause key.
		super();
		Logcat.e(TAG, "loss focus");
		mContentResolver = context.getContentResolver();
		mLocalMusicLoader = new JL_LocalMusicLoader(mContentResolver);
		mLocalMusicLoader.registerMusicObserver(musicObserver);
		mLocalMusicLoader.registerMusicObserver(new MusicObserver() {
			@Override
			public void onChange(List<Music> musicList) {
			}
		});
		mContext = context;
		mJl_musicDbManager = new JL_MusicDbManager(context);
		initMediaPlayer();
		mCurrentPlayMusic = null;
		// mAudioManager is static, so every construction overwrites it.
		mAudioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		setMediaButtonEvent(context.getApplicationContext());
		ActionBroadcastReceiver.setCallback(sessionCallback);
		if (!isBanAutoGainFocus) {
			isNeedPauseOtherPlayer = true;
			requestAudioFocus();
		}
	}

	public void setData(List<Music> mDataList) {
		this.mDataList = mDataList;
	}

	public List<Music> getData() {
		return mDataList;
	}

	/**
	 * 获取当前播放的进度
	 *
	 * @return 进度百分比, 表示当前播放到了百分之多少
	 */
	public int getPlayingProgress() {
		// -1 means no player, 0 means not prepared or zero duration. Example: 45000 ms into a
		// 180000 ms track gives 45000*100/180000 = 25.
		if (mMediaPlayer == null) {
			return -1;
		}
		if (isPrepareDone() && mMediaPlayer.getDuration() != 0) {
			return mMediaPlayer.getCurrentPosition() * 100 / mMediaPlayer.getDuration();
		} else {
			return 0;
		}
	}

	public boolean requestAudioFocus() {
		// Returns whether focus was granted; on grant the state becomes GAIN, audio mode returns
		// to normal and, when isNeedPauseOtherPlayer is set, other players get a pause key, except
		// on devices reporting one specific brand.
		int result = mAudioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager
				.AUDIOFOCUS_GAIN);
		Logcat.i(TAG, "requestAudioFocus: " + result + "\t" + Thread.currentThread().getName());
		boolean isGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		if (isGranted) {
			mediaPlayerFocusState = AudioManager.AUDIOFOCUS_GAIN;
			Logcat.i(TAG, "isNeedPauseOtherPlayer 1: " + isNeedPauseOtherPlayer);
			//恢复为普通音频模式
			if (mAudioManager.getMode() != AudioManager.MODE_NORMAL)
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
			if (isNeedPauseOtherPlayer && !Build.BRAND.equalsIgnoreCase("Nokia")) {
				pauseAllMusicPlayer();
			}
		} else {
			mediaPlayerFocusState = AudioManager.AUDIOFOCUS_LOSS;
		}
		return isGranted;
	}

	public void abandonAudioFocus() {
		mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
	}

	public int getMediaPlayerFocusState() {
		return mediaPlayerFocusState;
	}

	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	public void pauseAllMusicPlayer() {
		// Sends a pause media key as down then up events; the 150 ms sleep blocks the calling
		// thread. pauseOther then marks a 1 s window in which a pause that comes back to this
		// session is not applied to this player.
		Logcat.e(TAG, "----pauseAllMusicPlayer------" + (mContext == null));
		if (mContext == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
		mContext.sendBroadcast(intent);
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
		mContext.sendBroadcast(intent);
		pauseOther = true;
		mUIHandler.postDelayed(resetPauseStatusTask, 1000);
	}

	public void initMediaPlayer() {
		// Creates the player only when none exists, so repeated calls keep the current one and its
		// listeners.
		if (mMediaPlayer == null) {
			Logcat.i(TAG, "-----initMediaPlayer----------");
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnSeekCompleteListener(this);
		}
	}

	private boolean isPrepareDone() {
		return mPrepareDone.get() == STATUS_DONE;
	}

	public void setPrepareStatus(int prepareDone) {
		mPrepareDone.set(prepareDone);
	}

	public void release() {
		// Removing all handler messages also drops the watchdog and any queued listener
		// notifications.
		if (null != session) {
			session.release();
		}
		if (mUIHandler != null)
			mUIHandler.removeCallbacksAndMessages(null);
		if (mAudioManager != null) {
			mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
		}
		if (mJl_musicDbManager != null && mJl_musicDbManager.getWritableDatabase().isOpen()) {
			mJl_musicDbManager.close();
		}
		if (null != mContentResolver) {
			mLocalMusicLoader.unregisterMusicObserver(musicObserver);
		}
		if (musicPlayerCallbackList != null) {
			musicPlayerCallbackList.clear();
		}
		if (null != mLocalMusicLoader) {
			mLocalMusicLoader.release();
		}
		releaseMediaPlayer();
		if (null != mIMediaPlayerCallbacks) {
			mIMediaPlayerCallbacks.clear();
		}
	}

	public void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			// Status is reset before release so the prepared-only getters stop calling into the
			// released player.
			setPrepareStatus(STATUS_NONE);
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * 获取JL_MediaPlayer对象
	 */
	public synchronized static JL_MediaPlayer instantiate(Context context) {
		// Returns the existing singleton or builds one directly, without starting the service.
		if (mJLMusicPlayer != null) {
			return mJLMusicPlayer;
		}
		mJLMusicPlayer = new JL_MediaPlayer(context);
		return mJLMusicPlayer;
	}

	/**
	 * 获取当前播放器的播放时间
	 */
	public synchronized int getCurrentPosition() {
		if (mMediaPlayer == null)
			return 0;
		// Reports 0 unless prepared and the position does not exceed the duration.
		if (isPrepareDone() && getDuration() >= mMediaPlayer.getCurrentPosition()) {
			return mMediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	/**
	 * 获取Music的总时间
	 */
	public synchronized int getDuration() {
		if (mMediaPlayer == null)
			return 0;
		if (isPrepareDone()) {
			return mMediaPlayer.getDuration();
		}
		return 0;
	}

	/**
	 * 获取当前播放Music的名称
	 */
	public String getCurrentMusicName() {
		return mCurrentPlayMusic == null ? "" : mCurrentPlayMusic.getTitle();
	}

	/**
	 * 获取当前播放Music的歌手名字
	 */
	public String getCurrentMusicArtist() {
		return mCurrentPlayMusic == null ? "" : mCurrentPlayMusic.getArtist();
	}

	/**
	 * 获取当前播放Music 的Url
	 */
	public String getCurrentMusicUrl() {
		return mCurrentPlayMusic == null ? "" : mCurrentPlayMusic.getUrl();
	}

	public void setPlayProgress(int progress) {
		if (mMediaPlayer == null || !isPrepareDone())
			return;
		// Percent to milliseconds: a 200000 ms track at progress 30 seeks to 60000 ms. Ignored
		// until prepared.
		mMediaPlayer.seekTo(mMediaPlayer.getDuration() * progress / 100);
	}

	public void setCurrentPosition(int position) {
		if (mMediaPlayer == null || !isPrepareDone())
			return;
		mMediaPlayer.seekTo(position);
	}

	/**
	 * 获取当前的播放Music的index
	 */
	public int getCurrentMusicIndex() {

		// -1 both when nothing is current and when the current track is not in mDataList.
		return mCurrentPlayMusic == null ? -1 : mDataList.indexOf(mCurrentPlayMusic);
	}

	/**
	 * 获取当前的播放模式
	 */
	public JL_PlayMode getCurrentPlayMode() {
		return playMode;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logcat.e(TAG, "play error: what=" + what + "  extra=" + extra);
		callbackMediaPlayerErrorListener(what, extra);
		callbackOnError(what, "" + extra);
		setPrepareStatus(STATUS_ERROR);
		isPlayM3U8 = false;
		// Returning false makes MediaPlayer also call onCompletion; status is already ERROR there,
		// so completion listeners still fire but auto-advance is skipped.
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		callbackMediaPlayerListener(3);
	}

	public static synchronized int instantiate(Context context, OnMusicPlayerInstListener listener) {
		// With an existing instance the listener is called at once; otherwise the service is
		// started and bound and the listener queued, even when bindService returns false. The
		// result is 0 in every case.
		if (mJLMusicPlayer != null) {
			listener.onInstantiated(mJLMusicPlayer);
		} else {
			Intent intent = new Intent(context, JL_MediaPlayerService.class);
			context.startService(intent);
			boolean isBound = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			if (!isBound)
				Logcat.e(TAG, "onCreate: " + isBound + " = bindService");
			mMusicPlayerInstListeners.add(listener);
		}
		return 0;
	}

	public Music getCurrentPlayMusic() {
		return mCurrentPlayMusic;
	}

	/**
	 * @param music 设置当前正在播放的音乐
	 */
	public void setCurrentPlayMusic(Music music) {
		// Keeps the current object when equalsMusic considers the new one the same track.
		if (!equalsMusic(mCurrentPlayMusic, music)) {
			mCurrentPlayMusic = music;
		}
	}

	public static boolean equalsMusic(Music m1, Music m2) {
		// Needs the same non-null title plus either the same id or the same non-null URL. Example:
		// ids 5 and 5 with titles "A" and "A" is true; with titles "A" and "B" it is false. A null
		// argument gives false.
		boolean isEquals = false;
		if (m1 != null && m2 != null) {
			String name = m1.getTitle();
			String url = m1.getUrl();
			isEquals = (m1.getId() == m2.getId()) || (url != null && url.equals
					(m2.getUrl()));
			isEquals &= (name != null && name.equals(m2.getTitle()));
		}
		return isEquals;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logcat.i(TAG, "onCompletion -------------- >" + mCurrentPlayMusic);
		callbackMediaPlayerListener(2);
		// Focus is dropped on every completion, including between m3u8 items; onPrepared requests
		// it again.
		mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
		if (null == mMediaPlayer || !mMediaPlayer.equals(mp)) {
			return;
		}
		if (isPlayM3U8) {
			// Example: 3 items with index 2 playing gives 3, not below 3, so m3u8 mode ends and
			// the track counts as complete.
			currentPlaylistItemNum++;
			if (currentPlaylistItemNum < playlistItems.size()) {
				PlaylistFile playerFileItem = (PlaylistFile) playlistItems.get(currentPlaylistItemNum);
				playFileItemUrl(playerFileItem.getFilePath());
				return;
			} else {
				isPlayM3U8 = false;
			}
		}
		callbackOnCompletion(mCurrentPlayMusic);
		Logcat.i(TAG, "after callbackOnCompletion -------------- >" + mCurrentPlayMusic);
		// After onError the status is ERROR, so completion is reported but no next track starts.
		if (!isPrepareDone()) {
			Logcat.w(TAG, "mPrepareDone is false..... >");
			return;
		}
		if (JL_PlayMode.NONE == playMode) {
			Logcat.w(TAG, " play mode is none..... >");
			return;
		}

		//判断是否是蓝牙歌曲，如果是的话就不自动播放下一首
		if (mCurrentPlayMusic != null && mCurrentPlayMusic.getLocal() != 2) {
			handlerPlayCompletion();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Listeners and the watchdog cancel run before the stale-player check, so a stale prepare
		// still stops the current watchdog.
		callbackMediaPlayerListener(1);
		mUIHandler.removeCallbacks(playOverTime);
		Logcat.i(TAG, "----------------onPrepared---------------- >");
		if (null == mMediaPlayer || !mMediaPlayer.equals(mp))
			return;
		callbackOnMusicChanged(mCurrentPlayMusic);
		try {
			// The status is set to STATUS_DONE before start(), so the play callbacks and getters
			// already see the player as prepared.
			setPrepareStatus(STATUS_DONE);
			mMediaPlayer.start();
			callbackOnPlay();
			if (!isBanAutoGainFocus)
				requestAudioFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setOpenProxy(boolean openStatus) {
		opeProxy = openStatus;
		// The cache folder is external storage / app label / MusicCache and is set only when
		// enabling the proxy with storage mounted; disabling keeps the last path.
		boolean isSDCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (opeProxy && isSDCardExist) {
			PackageManager pm = mContext.getApplicationContext().getPackageManager();
			String appName = mContext.getApplicationContext().getApplicationInfo()
					.loadLabel(pm).toString();
			cachePath = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + appName + File.separator + "MusicCache";
			MediaPlayerProxy2.cacheDirectory(new File(cachePath));
		}
	}

	private MediaPlayerProxy2 getMediaPlayerProxy2() {
		// A new proxy is built per call; its errors are only logged.
		return new MediaPlayerProxy2.Builder().setOnProxyListener(new MediaPlayerProxy2.ProxyListener() {
			@Override
			public void onError(int code, String message) {
				Logcat.e("@Proxy", "main: " + message);
			}
		}).build();
	}

	/**
	 * These three share the instance lock with play(Music) and PlayThread's reset block.
	 */
	private synchronized void addCacheMusic(Music music) {
		cacheList.clear();
		cacheList.add(music);
	}

	private synchronized void cleanCacheMusic() {
		cacheList.clear();
	}

	private synchronized Music getCacheMusic() {
		return cacheList.size() > 0 ? cacheList.get(cacheList.size() - 1) : null;
	}

	/**
	 * 播放新的歌曲 MUsic
	 */
	public synchronized boolean play(Music music) {
		// Returns false for a null track or empty URL. True means a source was accepted and
		// preparation or a playlist parse started, not that sound is playing.
		Logcat.w(TAG, "play >>>> music >>> : " + music);
		if (music == null || music.getUrl() == null || music.getUrl() == null || music.getUrl().length() == 0) {
			return false;
		}
		if (mMediaPlayer == null)
			initMediaPlayer();
		String url = music.getUrl();
		// Cancels the previous track's watchdog before the reset so it cannot skip this new track.
		mUIHandler.removeCallbacks(playOverTime);
		try {
			setPrepareStatus(STATUS_NONE);
			mMediaPlayer.reset();
			// History is written before the source is set, so tracks that fail to prepare are
			// recorded too.
			callbackOnHistoryChange(music);
			// Local tracks get no watchdog; only remote prepares are timed.
			if (music.getLocal() == 0) {//本地音乐
				failedNum = 0;
				isPlayM3U8 = false;
				mMediaPlayer.setDataSource(url);
				mCurrentPlayMusic = music;
				mMediaPlayer.prepareAsync();
			} else {//异步准备
				// Substring match, so ".m3u8" anywhere in the URL, a query string included,
				// selects the playlist path.
				isPlayM3U8 = url.contains(".m3u8");
				if (!isPlayM3U8) {
					failedNum = 0;
					if (opeProxy && music.getLocal() != 0) {
						MediaPlayerProxy2 mediaPlayerProxy2 = getMediaPlayerProxy2();
						Logcat.i(TAG, "music proxy url: " + music.getUrl());
						// With auth the Context/Uri/headers overload is used so the Authorization
						// header is sent; the proxied URL goes through the same overload.
						if(!TextUtils.isEmpty(music.getAuth())){
							Map<String,String> headers = new HashMap<>(1);
							headers.put("Authorization",music.getAuth());
							mMediaPlayer.setDataSource(mContext,Uri.parse(mediaPlayerProxy2.startProxyUrl(url)), headers);
						}else{
							mMediaPlayer.setDataSource(mediaPlayerProxy2.startProxyUrl(url));
						}
						
					} else {
						Logcat.e(TAG, "music url: " + music.getUrl());
						if(!TextUtils.isEmpty(music.getAuth())){
							Map<String,String> headers = new HashMap<>(1);
							headers.put("Authorization",music.getAuth());
							mMediaPlayer.setDataSource(mContext,Uri.parse(url), headers);
						}else{
							mMediaPlayer.setDataSource(url);
						}
						
					}
					mCurrentPlayMusic = music;
					// The 10 s watchdog is posted before prepareAsync so a prepare that never
					// reports is skipped.
					mUIHandler.postDelayed(playOverTime, 10000);
					mMediaPlayer.prepareAsync();
				} else {
					mCurrentPlayMusic = music;
					// The old parser is replaced; the new thread cancels the shared call when it
					// starts, and the old one sees it was superseded.
					if (mParseM3U8 != null) {
						mParseM3U8.interrupt();
						mParseM3U8 = null;
					}
					mParseM3U8 = new ParseM3U8(1, url);
					mParseM3U8.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logcat.i("sen log", "play exception: " + e.getMessage());
			// The watchdog runs at once; status is NONE, so it reports the error and moves to the
			// next track.
			mUIHandler.post(playOverTime);
			return false;
		}
		return true;
	}

	public boolean play(int position) {
		// False when the list is null, empty or too short for position.
		if (mDataList == null || mDataList.size() <= position || mDataList.size() < 1) {
			return false;
		}
		return play(mDataList.get(position));
	}

	public boolean play(String url) {
		Logcat.w(TAG, "play url  mPrepareDone >>> : " + mPrepareDone.get());
		if (url == null || url.length() == 0) {
			return false;
		}
		if (mMediaPlayer == null) {
			initMediaPlayer();
		}

		try {
			setPrepareStatus(STATUS_NONE);
			mMediaPlayer.reset();
			// isStreamPlay is true when the URL has no http or https scheme, and that branch
			// treats it as a local path. This overload sets no watchdog, leaves mCurrentPlayMusic
			// unchanged, and its playlist parse retries with play(url).
			boolean isStreamPlay = !(url.startsWith("http://") || url.startsWith("https://"));
			if (isStreamPlay) {//本地音乐
				failedNum = 0;
				isPlayM3U8 = false;
				Logcat.e(TAG, "--->> music url: " + url);
				mMediaPlayer.setDataSource(url);
				mMediaPlayer.prepareAsync();
			} else {
				isPlayM3U8 = url.contains(".m3u8");
				Logcat.i(TAG, "isPlayM3U8 : " + isPlayM3U8);
				if (!isPlayM3U8) {
					failedNum = 0;
					if (opeProxy) {
						MediaPlayerProxy2 mediaPlayerProxy2 = getMediaPlayerProxy2();
						Logcat.i(TAG, "--->>> music proxy url: " + url);
						mMediaPlayer.setDataSource(mediaPlayerProxy2.startProxyUrl(url));
					} else {
						mMediaPlayer.setDataSource(url);
					}
					mMediaPlayer.prepareAsync();
				} else {
					if (mParseM3U8 != null) {
						mParseM3U8.interrupt();
						mParseM3U8 = null;
					}
					mParseM3U8 = new ParseM3U8(0, url);
					mParseM3U8.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logcat.i(TAG, "--->> play exception: " + e.getMessage());
			return false;
		}
		return true;
	}

	private int parsePlaylistFile(String streamUrl) {

		// Runs on the ParseM3U8 thread and blocks on the request. Returns 1 when items were found
		// and the first started, 0 for a null URL, null body or no item lines, and -1 for a
		// non-2xx code or any exception, cancellation included.
		if (streamUrl == null)
			return 0;
		if (playlistItems == null) {
			playlistItems = new Vector();
		}
		// Cleared up front, so a failed fetch leaves an empty list.
		playlistItems.clear();
		// The playlist is a plain file, fetched with a GET as any static or CDN server serves it.
		Request request = new Request.Builder()
				.url(streamUrl)
				.get()
				.build();
		call = httpClient.newCall(request);
		try (Response response = call.execute()) {
			ResponseBody responseBody = response.body();

			if (response.code() < 200 || response.code() >= 300) {
				Logcat.w(TAG, "Http error == code :" + response.code() + ", message : " + response.message());
				response.close();
				return -1;
			}

			if (responseBody == null) {
				response.close();
				Logcat.w(TAG, "responseBody is null.");
				return 0;
			}

			InputStream is = responseBody.byteStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = null;

			while ((line = reader.readLine()) != null) {
				// Lines starting with # are m3u8 tags and are skipped.
				if (line.startsWith("#"))
					continue;
				if (line.length() > 0) {
					if (!(line.startsWith("http://") || line.startsWith("https://"))) {
						line = request.url().resolve(line) != null ?
								request.url().resolve(line).toString() : "";
					}

					if (line != null && line.length() > 0) {
						PlaylistFile item = new PlaylistFile(line);
						playlistItems.add(item);
					}
				}
			}
			responseBody.close();
			response.close();
		} catch (Exception e) {
			e.printStackTrace();
			Logcat.w(TAG, "Http error == code :" + e.hashCode() + ", message" + e.getMessage());
			return -1;
		}

		if (playlistItems.size() > 0) {
			// The first item starts from this background thread.
			playPlaylistItems();
			return 1;
		}
		return 0;
	}

	private void playPlaylistItems() {
		currentPlaylistItemNum = 0;
		if (playlistItems == null || playlistItems.size() <= 0)
			return;

		PlaylistFile playerFileItem = (PlaylistFile) playlistItems.get(currentPlaylistItemNum);
		playFileItemUrl(playerFileItem.getFilePath());
	}

	private synchronized void playFileItemUrl(String url) {
		// Each item gets its own 10 s watchdog; a setup failure posts it at once and moves on.
		// mCurrentPlayMusic is unchanged, so track completion is reported only after the last
		// item.
		if (mMediaPlayer == null)
			initMediaPlayer();
		try {
			setPrepareStatus(STATUS_NONE);
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(url);
			mUIHandler.removeCallbacks(playOverTime);
			mUIHandler.postDelayed(playOverTime, 10000);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			mUIHandler.post(playOverTime);
		}

	}

	public void stopPlayMusic() {
		// Pauses and forgets the track and m3u8 state without resetting the player, so a later
		// play() starts the first list entry.
		mUIHandler.removeCallbacks(playOverTime);
		pause();
		mCurrentPlayMusic = null;
		isPlayM3U8 = false;
		currentPlaylistItemNum = 0;
		if (playlistItems != null)
			playlistItems.clear();
	}

	/*
	 * 接着播放
	 * */
	public boolean play() {
		// No current track starts the first list entry; a prepared player is started, or only
		// re-notified if already playing; an unprepared one is prepared again from the start via
		// play(Music).
		Logcat.i(TAG, "-play-");
		if (mMediaPlayer == null)
			initMediaPlayer();
		if (mCurrentPlayMusic == null) {
			if (mDataList != null && mDataList.size() > 0) {
				mCurrentPlayMusic = mDataList.get(0);
				return play(mCurrentPlayMusic);
			} else {
				Logcat.w(TAG, "-mCurrentPlayMusic is null-");
				return false;
			}
		} else {
			if (isPrepareDone()) {
				if (mMediaPlayer.isPlaying()) {
					callbackOnPlay();
					return true;
				}
				try {
					mMediaPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				callbackOnPlay();
				if (!isBanAutoGainFocus)
					requestAudioFocus();
				return true;
			}
			Logcat.w(TAG, "-play- mCurrentPlayMusic : " + mCurrentPlayMusic);
			return play(mCurrentPlayMusic);
		}
	}

	public boolean pause() {
		// Returns false before preparation; when already paused it still notifies listeners and
		// returns true.
		if (mMediaPlayer == null || !isPrepareDone()) {
			return false;
		}
		if (!mMediaPlayer.isPlaying()) {
			callbackOnPause();
			return true;
		}
		try {
			mMediaPlayer.pause();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		callbackOnPause();
		return true;
	}

	public boolean isPlaying() {
		// False until prepared, so the player is not queried in states it cannot report.
		if (mMediaPlayer == null || !isPrepareDone()) {
			return false;
		}
		return mMediaPlayer.isPlaying();
	}

	public boolean playOrPause() {
		if (mMediaPlayer == null)
			initMediaPlayer();
		// Uses the player's own isPlaying rather than the prepared-gated one.
		if (!mMediaPlayer.isPlaying()) {
			return play();
		} else {
			return pause();
		}
	}

	/**
	 * 处理播放完成后的操作
	 */
	private void handlerPlayCompletion() {
		// Example with 4 tracks and index 3 current: ALL_LOOP plays index 0, SEQUENCE reports
		// pause and stops, ONE_LOOP replays index 3. A failed play retries up to three times;
		// completionTimes is reset only on success, so that budget is shared until a play
		// succeeds.
		if (mDataList == null || mDataList.size() < 1) {
			Logcat.i("zzc", "mDataList is null or empty ");
			return;
		}
		boolean success = false;

		switch (playMode) {

			case ONE_LOOP:
				success = play(mCurrentPlayMusic);
				break;
			case SEQUENCE:
			case ALL_LOOP: {
				int currentCount = getIndexOfMusic(mCurrentPlayMusic);
				int index;
				if (-1 == currentCount) {
					index = 0;
				} else {
					if (mDataList.size() - 1 <= currentCount) {
						if (JL_PlayMode.SEQUENCE == playMode) {
							if (currentCount == mDataList.size() - 1) {
								callbackOnPause();
							}
							return;//顺序播放, 停止播放
						} else {
							index = 0;
						}
					} else {
						index = currentCount + 1;
					}
				}
				success = play(index);
				break;
			}

			case ALL_RANDOM: {//all random
				int index;
				do {
					// Redraws while the pick equals the current index; with one track it exits at
					// once and replays it.
					index = (int) (Math.random() * mDataList.size()) % mDataList.size();
				} while (mDataList.indexOf(mCurrentPlayMusic) == index && mDataList.size() != 1);
				success = play(index);
				break;
			}
		}
		if (!success && completionTimes < 3) {

			completionTimes++;
			handlerPlayCompletion();
			return;

		} else if (success) {
			completionTimes = 0;
			Logcat.i(TAG, "handlerPlayCompletion success ");
		}

	}

	public void setMediaButtonEvent(Context context) {
		// The session is created once; later calls only reactivate it. Media keys reach
		// ActionBroadcastReceiver through the pending intent.
		if (this.session == null) {
			//创建MediaSession对象
			ComponentName broadcastReceiverComponent = new ComponentName(context.getApplicationContext().getPackageName(), ActionBroadcastReceiver.class.getName());
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setClass(context.getApplicationContext(), ActionBroadcastReceiver.class);
			PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 19088760, mediaButtonIntent, Intent.FILL_IN_ACTION);
			session = new MediaSessionCompat(context.getApplicationContext(), "JL_Mdiaplayer", broadcastReceiverComponent,
					mediaPendingIntent);
			//设置标志接收媒体按钮事件与传输控件
			session.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
					MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
			updateMediaPlayer();

			session.setCallback(sessionCallback);
		}
		session.setActive(true);
	}

	private void updateMediaPlayer() {
		// Publishes the supported actions and PLAYING or PAUSED from isPlaying(); called on every
		// play and pause notification.
		PlaybackStateCompat playbackstate = new PlaybackStateCompat.Builder()
				.setActions(PlaybackStateCompat.ACTION_PLAY
						| PlaybackStateCompat.ACTION_PAUSE
						| PlaybackStateCompat.ACTION_PLAY_PAUSE
						| PlaybackStateCompat.ACTION_SKIP_TO_NEXT
						| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
						| PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
				.setState(isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
						10, 10f, SystemClock.elapsedRealtime()).build();
		session.setPlaybackState(playbackstate);
	}

	/**
	 * 播放下一首音乐
	 */
	public boolean playNext() {

		// An interceptor that returns true consumes the request, which counts as success with no
		// track change.
		if (mINextOrPreOpIntercept != null && mINextOrPreOpIntercept.onNextPlay(playMode)) {//操作被拦截
			Logcat.i(TAG, "-playNext- The Operation is intercepted");
			return true;
		}
		boolean success = false;

		switch (playMode) {
			case SEQUENCE:
			case ONE_LOOP:
			case ALL_LOOP: {
				// Every loop mode steps forward and wraps: index 4 of 5 goes to 0; a track not in
				// the list restarts at 0. ALL_RANDOM may pick the current track, and any other
				// mode returns false.
				int currentCount = getIndexOfMusic(mCurrentPlayMusic);
				int index;
				if (-1 == currentCount) {
					index = 0;
				} else {
					if (mDataList.size() - 1 <= currentCount) {
						index = 0;
					} else {
						index = currentCount + 1;
					}
				}
				success = play(index);
				break;
			}
			case ALL_RANDOM: {
				float random = (float) Math.random();
				if (mDataList != null && mDataList.size() > 0) {
					success = play((int) (random * mDataList.size()));
				}
				break;
			}
			default:
				break;
		}

		return success;

	}

	/**
	 * 播放上一首音乐
	 */

	public boolean playPrev() {

		// Same interceptor rule as playNext.
		if (mINextOrPreOpIntercept != null && mINextOrPreOpIntercept.onPreviousPlay(playMode)) {//操作被拦截
			Logcat.i(TAG, "-playPrev- The Operation is intercepted");
			return true;
		}
		boolean success = false;

		switch (playMode) {

			case SEQUENCE:
			case ONE_LOOP:
			case ALL_LOOP: {
				int currentCount = getIndexOfMusic(mCurrentPlayMusic);
				int index;
				if (-1 == currentCount) {
					index = 0;
				} else {
					// Steps backward and wraps: index 0 of 5 goes to 4.
					if (currentCount == 0) {
						index = mDataList.size() - 1;
					} else {
						index = currentCount - 1;
					}
				}
				success = play(index);
				break;
			}
			case ALL_RANDOM: {
				float random = (float) Math.random();
				if (null != mDataList && mDataList.size() > 0) {
					success = play((int) (random * mDataList.size()));
				}
				break;
			}
		}
		return success;

	}

	/**
	 * 获取已经播放的时间
	 */
	@Deprecated
	public int getPlayedTime() {
		if (!isPrepareDone()) {
			return 0;
		}
		try {
			return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}


	private int getIndexOfMusic(Music music) {

		// Matches by id only. A null track gives 0, a track not in the list gives -1.
		if (music == null) {
			return 0;
		} else {
			for (int i = 0; i < mDataList.size(); i++) {
				if (mDataList.get(i).getId() == music.getId())
					return i;
			}
		}

		return -1;

	}

	public void setPlayMode(JL_PlayMode mode) {
		playMode = mode;
		callbackOnMusicPlayMode(playMode);
	}


	public String modeToString(JL_PlayMode mode) {

		String name = "none";

		switch (mode) {
			case ALL_LOOP:
				name = "循环播放";
				break;
			case ONE_LOOP:
				name = "单曲循环";
				break;
			case ALL_RANDOM:
				name = "随机播放";
				break;
			case SEQUENCE:
				name = "顺序播放";
				break;
		}


		return "mode is -->" + name;
	}

	/**
	 * @param progress percent
	 */
	@Deprecated
	public void setPlayPosition(int progress) {
		if (mMediaPlayer == null || !isPrepareDone())
			return;
		mMediaPlayer.seekTo(mMediaPlayer.getDuration() * progress / 100);
	}

	public void setNextPlayMode() {

		// Cycle: ONE_LOOP, SEQUENCE, ALL_LOOP, ALL_RANDOM, back to ONE_LOOP; any other mode
		// becomes ALL_LOOP.
		switch (playMode) {
			case ONE_LOOP:
				playMode = JL_PlayMode.SEQUENCE;
				break;
			case SEQUENCE:
				playMode = JL_PlayMode.ALL_LOOP;
				break;
			case ALL_LOOP:
				playMode = JL_PlayMode.ALL_RANDOM;
				break;
			case ALL_RANDOM:
				playMode = JL_PlayMode.ONE_LOOP;
				break;
			default:
				playMode = JL_PlayMode.ALL_LOOP;
				break;
		}

		callbackOnMusicPlayMode(playMode);

	}

	private void callbackOnPlay() {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				updateMediaPlayer();
				for (JL_MediaPlayerCallback musicPlayCallback : musicPlayerCallbackList) {
					musicPlayCallback.onMusicPlay();
				}
			}
		});

	}

	private void callbackOnPause() {
		// Unlike callbackOnPlay, the session state updates on the calling thread.
		updateMediaPlayer();
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				for (JL_MediaPlayerCallback musicPlayCallback : musicPlayerCallbackList) {
					musicPlayCallback.onMusicPause();
				}
			}
		});
	}

	private void callbackOnCompletion(final Music music) {
		// On the main thread listeners run inline, so they see the completion before
		// handlerPlayCompletion starts the next track; otherwise they are posted. Each listener
		// gets both overloads.
		if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
			for (JL_MediaPlayerCallback musicPlayCallback : musicPlayerCallbackList) {
				musicPlayCallback.onMusicCompletion();
				musicPlayCallback.onMusicCompletion(music);
			}
		} else {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {

					for (JL_MediaPlayerCallback musicPlayCallback : musicPlayerCallbackList) {
						musicPlayCallback.onMusicCompletion();
						musicPlayCallback.onMusicCompletion(music);
					}

				}
			});
		}
	}

	private void callbackOnHistoryChange(final Music music) {
		// The database insert runs on the calling thread; only the notification is posted.
		mJl_musicDbManager.insertHistoryMusic(music);
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				for (JL_MediaPlayerCallback musicPlayCallback : musicPlayerCallbackList) {
					musicPlayCallback.onHistoryChange();
				}
			}
		});
	}

	private void callbackOnError(final int what, final String extra) {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				for (JL_MediaPlayerCallback musicPlayCallback : musicPlayerCallbackList) {
					musicPlayCallback.onError(what, extra);
				}
			}
		});
	}

	private void callbackOnMusicChanged(final Music music) {
		if (music == null) return;
		// The track is flagged selected before listeners are notified.
		music.setSelected(true);
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				for (JL_MediaPlayerCallback musicPlayCallback : musicPlayerCallbackList) {
					musicPlayCallback.onMusicChanged(music);
				}
			}
		});
	}


	private void callbackOnMusicPlayMode(final JL_PlayMode mode) {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				for (JL_MediaPlayerCallback musicPlayCallback : musicPlayerCallbackList) {
					musicPlayCallback.onMusicPlayMode(mode);
				}
			}
		});
	}

	public boolean registerMusicPlayerCallback(JL_MediaPlayerCallback musicPlayCallback) {
		// Duplicates are rejected. A new callback gets the current track, mode and play state
		// replayed, though these posts reach every registered callback, not only the new one.
		if (musicPlayerCallbackList.contains(musicPlayCallback)) {
			return false;
		} else {
			musicPlayerCallbackList.add(musicPlayCallback);
			callbackOnMusicChanged(mCurrentPlayMusic);
			callbackOnMusicPlayMode(playMode);
			if (isPlaying()) {
				callbackOnPlay();
			} else {
				callbackOnPause();
			}
			return true;
		}
	}

	public boolean unregisterMusicPlayerCallback(JL_MediaPlayerCallback musicPlayCallback) {
		Logcat.e(TAG, musicPlayCallback.toString());
		if (musicPlayerCallbackList.contains(musicPlayCallback)) {
			musicPlayerCallbackList.remove(musicPlayCallback);
			return true;
		} else {
			return false;
		}
	}

	public List<Music> getPhoneMusicList() {
		// Tracks matching the current one by id are marked selected, and each track's collect flag
		// is read from the database with one lookup per track.
		List<Music> musicList = mLocalMusicLoader.loadAll();
		setSelectedMusic(musicList);
		for (Music music : musicList) {
			music.setCollect(mJl_musicDbManager.isCollected(music));
		}
		return musicList;
	}

	private List<Music> setSelectedMusic(List<Music> musicList) {
		if (musicList == null) {
			return null;
		}
		for (Music music : musicList) {
			if (mCurrentPlayMusic != null) {
				if (mCurrentPlayMusic.getId() == music.getId()) {
					music.setSelected(true);
				}
			}
		}
		return musicList;
	}

	public void insertCollectMusic(Music music) {
		mJl_musicDbManager.insertCollectMusic(music);
		// Unlike most notifications these run directly on the calling thread.
		for (JL_MediaPlayerCallback musicPlayerCallback : musicPlayerCallbackList) {
			musicPlayerCallback.onCollectedChange();
		}
	}

	public void deleteCollectedMusic(Music music) {
		mJl_musicDbManager.deleteCollectedMusic(music);
		for (JL_MediaPlayerCallback musicPlayerCallback : musicPlayerCallbackList) {
			musicPlayerCallback.onCollectedChange();
		}
	}

	public void deleteHistoryMusicByTime(Date endDate) {
		mJl_musicDbManager.deleteHistoryMusicByTime(endDate);
		for (JL_MediaPlayerCallback musicPlayerCallback : musicPlayerCallbackList) {
			musicPlayerCallback.onHistoryChange();
		}
	}

	public List<Music> findHistoryMusic(int limit) {
		return mJl_musicDbManager.findHistoryMusic(limit);
	}

	public List<Music> findCollectedMusic(int limit) {
		return mJl_musicDbManager.findCollectedMusic(limit);
	}

	public int getHistoryCount() {
		return mJl_musicDbManager.getHistoryCount();
	}

	public int getCollectCount() {
		return mJl_musicDbManager.getCollectCount();
	}

	public void cleanMusicLoadCache() {
		mLocalMusicLoader.clean();
	}

	public void registerMusicObserver(MusicObserver musicObserver) {
		mLocalMusicLoader.registerMusicObserver(musicObserver);
	}

	public void unregisterMusicObserver(MusicObserver musicObserver) {
		mLocalMusicLoader.unregisterMusicObserver(musicObserver);
	}

	public void registerMediaPlayerListener(IMediaPlayerCallback callback) {

		if (null == callback) return;
		if (null == mIMediaPlayerCallbacks)
			mIMediaPlayerCallbacks = new HashSet<>();
		mIMediaPlayerCallbacks.add(callback);

	}

	public void unregisterMediaPlayerListener(IMediaPlayerCallback callback) {

		if (null == callback) {
			return;
		}
		if (null != mIMediaPlayerCallbacks) {

			mIMediaPlayerCallbacks.remove(callback);
		}
	}

	// eventType: 1 = prepared, 2 = completion, 3 = seek complete
	private void callbackMediaPlayerListener(final int eventType) {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {

				if (null != mIMediaPlayerCallbacks) {
					// Iterates a copy so callbacks may register or unregister during dispatch. The
					// player passed is whatever mMediaPlayer is at dispatch time.
					Set<IMediaPlayerCallback> iMediaPlayerCallbacks = new HashSet<>(mIMediaPlayerCallbacks);
					for (IMediaPlayerCallback iMediaPlayerCallback : iMediaPlayerCallbacks) {
						switch (eventType) {
							case 1:
								iMediaPlayerCallback.onPrepared(mMediaPlayer);
								break;
							case 2:
								iMediaPlayerCallback.onCompletion(mMediaPlayer);
								break;
							case 3:
								iMediaPlayerCallback.onSeekComplete(mMediaPlayer);
								break;
							default:
								break;

						}
					}

				}
			}
		});
	}

	private void callbackMediaPlayerErrorListener(final int what, final int extra) {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				if (null != mIMediaPlayerCallbacks) {
					Set<IMediaPlayerCallback> iMediaPlayerCallbacks = new HashSet<>(mIMediaPlayerCallbacks);
					for (IMediaPlayerCallback iMediaPlayerCallback : iMediaPlayerCallbacks) {
						iMediaPlayerCallback.onError(mMediaPlayer, what, extra);
					}

				}
			}
		});
	}

	public void setNextOrPreOpIntercept(INextOrPreOpIntercept next_or_pre_op_int) {
		this.mINextOrPreOpIntercept = next_or_pre_op_int;
	}

	public interface OnMusicPlayerInstListener {
		/**
		 * Receives the instance once the service-bound instantiate path has it.
		 */
		void onInstantiated(JL_MediaPlayer mediaPlayer);
	}

	private class PlayThread extends Thread {

		@Override
		public void run() {
			super.run();
			while (true) {
				try {
					if (mMediaPlayer == null) {
						initMediaPlayer();
					}
					final Music music = getCacheMusic();
					Logcat.e(TAG, "-------------PlayThread------------" + (music != null ? music.toString() : "null"));
					Logcat.e(TAG, "-------------PlayThread------------mPrepareDone:" + isPrepareDone());
					if (music != null && isPrepareDone()) {
						synchronized (JL_MediaPlayer.this) {
							cleanCacheMusic();
							setPrepareStatus(STATUS_NONE);
							mMediaPlayer.reset();
							callbackOnHistoryChange(music);
							if (opeProxy && music.getLocal() != 0) {
								MediaPlayerProxy2 mediaPlayerProxy2 = getMediaPlayerProxy2();
								Logcat.i(TAG, "music proxy url: " + music.getUrl());
								mMediaPlayer.setDataSource(mediaPlayerProxy2.startProxyUrl(music.getUrl()));
							} else {
								Logcat.e(TAG, "music url: " + music.getUrl());
								mMediaPlayer.setDataSource(music.getUrl());
							}
							if (!isPlayM3U8) {
								mCurrentPlayMusic = music;
							}
						}
						// prepare() runs outside the lock so the blocking call does not hold the
						// instance lock.
						mMediaPlayer.prepare();
						continue;
					}
					sleep(5 * 60 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
					Logcat.i("sen log", "play exception: " + e.getMessage());
					mUIHandler.post(playOverTime);
				}
			}
		}
	}

	private class ParseM3U8 extends Thread {
		/**
		 * 1 when started by play(Music), so a retry calls play(); 0 when started by play(String),
		 * so a retry calls play(url).
		 */
		private int type;
		private String url;

		ParseM3U8(int type, String url) {
			this.type = type;
			this.url = url;
		}

		@Override
		public void run() {
			// Cancels the previous thread's request before this fetch replaces it.
			if (call != null) {
				call.cancel();
				call = null;
			}
			int result = parsePlaylistFile(url);
			Logcat.i(TAG, "parsePlaylistFile : " + result);
			// A newer play has replaced this parse and cancelled its request, so its outcome is
			// not acted on: a retry here would restart the newer track.
			if (mParseM3U8 != this)
				return;
			// Empty list: skip to the next track unless the current one is last. Example: 5 tracks
			// with index 4 current gives 4 > 4 false, so only the error is reported.
			if (result == 0) {
				setPrepareStatus(STATUS_ERROR);
				failedNum = 0;
				if ((mDataList.size() - 1) > getIndexOfMusic(mCurrentPlayMusic)) {
					if (!playNext()) {
						callbackOnError(61128, "播放资源列表失败");
					}
				} else {
					callbackOnError(61128, "播放资源列表失败");
				}
			} else if (result == -1) {
				setPrepareStatus(STATUS_ERROR);
				failedNum++;
				if (failedNum >= 2) {
					failedNum = 0;
					if (mDataList != null && (mDataList.size() - 1) > getIndexOfMusic(mCurrentPlayMusic)) {
						if (!playNext()) {
							callbackOnError(61128, "播放资源列表失败");
						}
					} else {
						callbackOnError(61128, "播放资源列表失败");
					}
					return;
				} else {
					if (type == 1) {
						play();
					} else {
						play(url);
					}
				}
			} else {
				failedNum = 0;
			}
			// Clears the reference only if no newer parser replaced it meanwhile.
			if (mParseM3U8 == this)
				mParseM3U8 = null;
		}
	}
}
