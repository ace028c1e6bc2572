/*
 * Wraps one MediaPlayer for a book's audio and reports its progress. A Timer started in the
 * constructor fires every second. While audio plays and the seek bar is not pressed, it posts to
 * the handler, which stores the position and moves the seek bar and the time text. It also sends
 * the percent string to the bookshelf's mediaProgressHandler. Callers set the seek bar, then the
 * data source and prepare, before play. stop releases and nulls the MediaPlayer and cancels the
 * timer, so each Player is single-use.
 */
package com.dormezo.media;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dormezo.reader.R;
import com.dormezo.reader.data.LeBook;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.main.LeBookShelfFragment;
import com.dormezo.util.Helper;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放器类 
 */
public class Player implements OnBufferingUpdateListener,
		OnCompletionListener, OnPreparedListener {

	public MediaPlayer mediaPlayer; // 媒体播放器
	private SeekBar seekBar; // 拖动条
	private Timer mTimer = new Timer(); // 计时器
	/**
	 * Last playback position in ms, taken by the handler or from the saved progress; 0 means none
	 * is known yet.
	 */
	private int position;
	/**
	 * Percent played as formatted text, set by the timer task.
	 */
	private String progress;
	public LeBook book = null;
	private NumberFormat numberFormat = null;
	private DownloadProgressListener mediaProgress;
	private TextView currentPosition;
	// 初始化播放器
	public Player(LeBook book) {
		this.book = book; // 保存书籍对象
		mediaPlayer = new MediaPlayer();
		numberFormat = NumberFormat.getInstance();
		// At most two decimals, so one third played formats as 33.33.
		numberFormat.setMaximumFractionDigits(2);
		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 每1秒触发一次
		mTimer.schedule(timerTask, 0, 1000);
	}

	/*
	 * 让SeekBar跟随播放进度
	 */
	public void setSeekBar(SeekBar sb, TextView tv) {
		// This must be called before playback, because the timer task and the buffering callback
		// dereference seekBar.
		this.seekBar = sb;
		currentPosition = tv;
	}

	/*
	 * 设置音频文件路径
	 */
	public void setDataSource(String path) {
		try {
			// Failures are only printed, so the caller gets no signal.
			mediaPlayer.setDataSource(path);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 准备播放(耗时的操作)
	 */
	public void prepare() {
		try {
			// Blocks until the player is ready; onPrepared then runs and starts audio if play is
			// already active.
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the timer's text, for example "25" at 30000 of 120000 ms.
	 */
	public String getcurProgress() {
		return progress;
	}

	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	/**
	 * Returns the position cached by the handler, not the live MediaPlayer value.
	 */
	public int getCurrentPosition() {
		return position;
	}

	/*
	 * 開始播放
	 */
	public void play() {
		try {
			mediaPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}

	public void reset() {
		mediaPlayer.reset();
		mediaPlayer.start();
	}

	public boolean isplaying() {
		return mediaPlayer.isPlaying();
	}

	/*
	 * 暂停播放
	 */
	public void pause() {
		mediaPlayer.pause();
		// The paused position is kept in LeReaderData for other code to read.
		LeReaderData.CurrentPosition = mediaPlayer.getCurrentPosition();
	}

	public void stop() {
		// The null check makes a second stop do nothing.
		if (mediaPlayer != null) {
			mediaPlayer.stop(); // 停止播放
			mediaPlayer.release();// 释放播放器
			mediaPlayer = null; // 播放器置为空
			// A cancelled Timer cannot be rescheduled, so this Player stops updating progress.
			mTimer.cancel();
			MediaFragment.playing = false;
			// Resets the shared play button to its play icon.
			MediaFragment.play.setBackgroundResource(R.drawable.player_play);
			LeReaderData.CurrentPosition = 0;
		}
	}

	public void replay() {
		// Seeks to the start and leaves the play or pause state unchanged.
		mediaPlayer.seekTo(0);
	}

	public void loop_play() {
		mediaPlayer.setLooping(true);
	}

	/*
	 * 获取上一次退出时的播放进度
	 */
	public void getProgress() {
		// Seeks only when no position is known yet or the known one equals the saved progress.
		// With position 0 and saved 45000, position becomes 45000 and playback seeks there. With
		// position 12000 and saved 45000, nothing happens.
		if ((book.getMediaProgress() == position) || (position == 0)) {
			if (position == 0) {
				position = book.getMediaProgress();
			}
			mediaPlayer.seekTo(position);
		}
	}

	// 在MediaPlayer播放完成后触发
	public void onCompletion(MediaPlayer arg0) {
		Log.e("mediaPlayer", "onCompletion");
	}

	// 缓冲回调
	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
		seekBar.setSecondaryProgress(percent);
		// This percentage is only logged; the secondary progress takes the buffer percent as it
		// is.
		int currentProgress = seekBar.getMax()
				* mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration();
		Log.i(currentProgress + "% play", percent + " buffer");
	}

	// 准备完毕
	public void onPrepared(MediaPlayer mp) {
		// Preparing starts playback only when play has already been pressed.
		if (MediaFragment.playing) {
			mp.start();
		}
		Log.e("mediaPlayer", "onPrepared");
	}

	// 设置进度监听器
	public void setDownloadProgressListener(DownloadProgressListener listener) {
		mediaProgress = listener;
	}

	// 计时器响应事件
	TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			// Runs on the timer thread, so view updates go through the handler; skipping while the
			// bar is pressed keeps a drag from being overwritten.
			if (mediaPlayer != null
					&& mediaPlayer.isPlaying()
					&& !seekBar.isPressed()) {

				handler.sendEmptyMessage(0); // 发送消息
				Message m = new Message();
				m.what = LeBookShelfFragment.MEDIAPROGRESS;
				// The float division comes before multiplying, so nothing is truncated: 30000 of
				// 120000 ms gives 0.25 * 100, formatted as "25".
				progress = numberFormat.format((float) mediaPlayer
						.getCurrentPosition()
						/ mediaPlayer.getDuration() * 100);
				m.obj = progress;
				// The bookshelf gets the same percent string that saveProgress later stores as
				// curProgress.
				LeBookShelfFragment.mediaProgressHandler.sendMessage(m);

			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A message still queued when the player stopped finds no player.
			if (mediaPlayer == null) {
				return;
			}
			// position is refreshed on each tick, and getProgress and getCurrentPosition rely on
			// it.
			position = mediaPlayer.getCurrentPosition();
			int duration = mediaPlayer.getDuration();

			// A duration that is not positive skips the update, which also avoids dividing by
			// zero.
			if (duration > 0) {
				// 计算进度（获取进度条最大刻度*当前音乐播放位置 / 当前音乐时长）
				long pos = seekBar.getMax() * position / duration;

				// With a max of 100, a position of 30000 and a duration of 120000, pos is 25.
				seekBar.setProgress((int) pos);
				// Only the elapsed time and a slash are written here; the total is shown in the
				// separate duration view.
				currentPosition.setText(Helper.changeTime(position)+"/");
				
			}
		}

	};

}
