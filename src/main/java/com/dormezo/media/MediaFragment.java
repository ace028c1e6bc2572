/*
 * Shows an audio player screen for the one book passed in the fragment arguments. onCreateView
 * takes the book's Player from LeReaderData and wires the seek bar and the play, previous, next
 * and stop buttons. setInfo then loads the cover and, when the book has a local file, sets the
 * source, prepares it and seeks to the saved position. The static player, bookId and flags outlive
 * the view, so saveProgress can write both progress columns of the leshelf row without a fragment
 * instance.
 */
package com.dormezo.media;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dormezo.reader.R;
import com.dormezo.reader.data.LeBook;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.db.DBHelper;
import com.dormezo.util.Helper;
import com.dormezo.util.ImageDownLoader;

import java.io.IOException;

public class MediaFragment extends Fragment {

	private View v;
	private SeekBar seekBar;
	/**
	 * Static so that Player.stop can reset its icon; it holds the button of the most recently
	 * created view.
	 */
	public static ImageButton play;
	private TextView currentposition;
	/**
	 * Static for saveProgress; each onCreateView overwrites it with the current book.
	 */
	private static int bookId;
	private static Player player;
	public static boolean playing = false;
	public static boolean firstPlay = true;
	private LeBook book;
	/**
	 * Local file path of the book; null means there is no file, which checkUrl reports.
	 */
	private String url = null;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.le_fragment_media, container, false);
		currentposition = (TextView) v.findViewById(R.id.currenttime);
		Bundle b = getArguments();
		// The arguments must carry a serializable LeBook under the key "book", otherwise this line
		// fails.
		book = (LeBook) b.getSerializable("book");
		url = book.getLocalBookfile();
		bookId = book.getBookId();
		seekBar = (SeekBar) v.findViewById(R.id.music_progress);
		seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		// The player comes from LeReaderData, and saveProgress later compares it against
		// LeReaderData.player.
		player = LeReaderData.getPlayerInstance(book); 
		// The player's timer and handler update these two views once a second while audio plays.
		player.setSeekBar(seekBar, currentposition); // 添加进度条控件
		play = (ImageButton) v.findViewById(R.id.music_play);

		play.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// playing tracks play or pause across fragments because it is static; firstPlay stays
				// true only until the first pause.
				if (playing == false) {	
					play.setBackgroundResource(R.drawable.player_pause); 
					if(firstPlay){
						 // Before the first start, this seeks to the saved position so that
						 // playback resumes where it left off.
						 player.getProgress();
					}
					player.play();
					playing = true;
				} else {
					play.setBackgroundResource(R.drawable.player_play); 
					player.pause();
					playing = false;
					firstPlay = false;
				}
			}
		});
		v.findViewById(R.id.music_pre).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						 // Previous and next only check for a file path, and show a toast when
						 // there is none.
						 checkUrl();
					}
				});
		v.findViewById(R.id.music_next).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 checkUrl();
					}
				});
		
		v.findViewById(R.id.music_stop).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 // Stop seeks back to 0 and does not halt playback.
						 player.replay();
					}
				});
		try {
			// A failure is only printed, and the view is still returned without a duration.
			setInfo();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//如果播放器在播放,切换Fragment的按钮显示为暂停
		if(player.isplaying()){
			// This shows the shared player's real state, because the view can be recreated while
			// audio continues.
			play.setBackgroundResource(R.drawable.player_pause);
		}else{
       	    play.setBackgroundResource(R.drawable.player_play);
       }
		return v;
	}

	/**
	 * 保存播放进度
	 */
	public static void saveProgress(boolean isStop) {
		// mediaProgress gets the live position only when isStop is true; otherwise 0 is written.
		// curProgress is the percent string from the player's timer, which is null until that
		// timer has ticked during playback.
		int current = 0;
		// A player that a shelf delete has stopped and let go is no longer the shared one, so
		// nothing is read from it.
		if (player != null && player == LeReaderData.player) {
			if(isStop){
				current = player.mediaPlayer.getCurrentPosition();
			}
			SQLiteDatabase db = DBHelper.getInstance().getSqldb();
			// bookId is bound as a string, so both updates hit every leshelf row with that bookId.
			db.execSQL("update leshelf set curProgress=? where bookId=?",
					new Object[] { player.getcurProgress(),
							bookId + "" });

			db.execSQL("update leshelf set mediaProgress=? where bookId=?",
					new Object[] { current,
							bookId + "" });
		}
	}

	/**
	 * 设置播放器信息
	 * 
	 * @throws IOException
	 */
	private void setInfo() throws IOException {

		ImageView cover = (ImageView) v.findViewById(R.id.cover); // 封面

		// Only the cached bitmap under the data path is used, with the bundled cover drawable as
		// the fallback.
		ImageDownLoader mImagedownLoader = new ImageDownLoader(LeReaderData.getInstance().DataPath,null,100);
		Bitmap bitmap = mImagedownLoader.showCacheBitmap(book.thumbnail);
		if(bitmap == null){
			bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.cover);
		}
		cover.setImageBitmap(bitmap);

		TextView duration = (TextView) v.findViewById(R.id.duration); // 时间总长度


		// prepare runs synchronously, so getDuration is valid here, and getProgress seeks to the
		// saved mediaProgress as described in Player.
		if (checkUrl()) {
			player.setDataSource(url);
			player.prepare();
			player.getProgress();
			duration.setText(Helper.changeTime(player.getDuration()));
		}
	}

	private boolean checkUrl() {

		// exists turns false only for a null url.
		boolean exists = true;
		if (url == null) {
			exists = false;
		}
		if (exists == false) {
			Helper.toast(this.getActivity(), "文件不存在");
		}
		return exists;
	}
	
	// 拖动进度条
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		/**
		 * Target position in milliseconds; it is kept from the latest change and applied only when
		 * the drag ends.
		 */
		int progress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// This maps bar units to milliseconds. With a max of 100 and a 200000 ms track, a bar
			// value of 25 gives 25 * 200000 / 100 = 50000.
			this.progress = progress * player.mediaPlayer.getDuration()
					/ seekBar.getMax();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// 设置当前播放的位置
			player.mediaPlayer.seekTo(progress);
		}
	}

}
