/*
 * One book on the shelf or in the store: its catalogue data, its reading position and its local
 * files. It travels between screens in Bundles, so it is Serializable.
 */
package com.dormezo.reader.data;

import com.dormezo.util.Helper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Public fields and accessors reach the same state, and getProgress copies the reading-position
 * fields out of it.
 */
public class LeBook implements Serializable {
	/**
	 * Fixed, so a book written into a Bundle reads back under the same class version.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so all screens of the process share it and it is not written out with any serialized
	 * book.
	 */
	public static List<LeBook> lstrecommendBook = new ArrayList<LeBook>();

	public int bookId;
	public String name;
	public int typeId;
	public String introduce;
	public String author;
	public String path;
	public int price;
	public String imagePath;
	public String thumbnail;
	public int charIndex;
	public int curPageIndex;
	public int elementIndex;
	public int paragraphIndex;
	public int totalPageCount;
	public String curProgress;
	public int mediaProgress;
	public String localBookfile;
	public String localCoverfile;
	public String bookFile;
	public long recentTime;
	private int status;

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public int getCurPageIndex() {
		return curPageIndex;
	}

	public int getTotalPageCount() {
		return totalPageCount;
	}

	public String getCurProgress() {
		return curProgress;
	}

	public String getLocalBookfile() {
		return localBookfile;
	}

	public void setLocalBookfile(String localBookfile) {
		this.localBookfile = localBookfile;
	}

	public String getBookFile() {
		return bookFile;
	}

	public long getRecentTime() {
		return recentTime;
	}

	public void setRecentTime(long recentTime) {
		this.recentTime = recentTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getMediaProgress() {
		return mediaProgress;
	}

	/**
	 * The position the reader opens at; the file name is the local copy of the book.
	 */
	public LeReadProgress getProgress() {
		// Each call builds a new LeReadProgress, so changing it does not change this book.
		LeReadProgress progress = new LeReadProgress();
		// The file named is localBookfile, not bookFile or path.
		progress.bookFilename = localBookfile;
		progress.paragraphIndex = paragraphIndex;
		progress.elementIndex = elementIndex;
		progress.charIndex = charIndex;
		progress.curPageIndex = curPageIndex;
		progress.totalPageCount = totalPageCount;
		progress.curProgress = curProgress;
		return progress;
	}

	public boolean isDownloaded() {
		// False when no local file is recorded or when the recorded file is gone, for example
		// after deleteBookData.
		return localBookfile != null && new File(localBookfile).exists();
	}

	public void deleteBookData() {
		// Helper.deleteFile skips null paths and missing files, so a book that was never
		// downloaded passes through; the path fields keep their values.
		Helper.deleteFile(localBookfile);
		Helper.deleteFile(localCoverfile);
	}
}
