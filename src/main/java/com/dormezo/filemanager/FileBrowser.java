/*
 * A list of the folders and the .txt and .epub files of one folder, starting at the external
 * storage folder. A folder row opens that folder, the first row leads back up, and a file row
 * toggles its check box; the listener hears of both.
 */
package com.dormezo.filemanager;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows come in a fixed order: the up row when upRows() gives 1, then each folder in dirs, then
 * each file in files. onItemClick and the adapter both subtract upRows() from a position to map it
 * into that order. Example: in a folder that has a parent, with 2 folders and 3 files, position 0
 * is "..", positions 1 and 2 are the folders, and positions 3 to 5 are files 0 to 2.
 */
public class FileBrowser extends ListView implements AdapterView.OnItemClickListener {
	/**
	 * Null after setfileList, so upRows gives 0 and the list holds only the given files.
	 */
	private File currentDir;
	private List<File> dirs = new ArrayList<File>();
	private List<File> files = new ArrayList<File>();
	/**
	 * Files whose check box is ticked; browse and setfileList both empty it through inf_clearlist.
	 */
	private Set<File> checked = new HashSet<File>();
	private OnFileBrowserListener onFileBrowserListener;
	private BaseAdapter adapter = new FileAdapter();

	public FileBrowser(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(adapter);
		setOnItemClickListener(this);
		browse(Environment.getExternalStorageDirectory());
	}

	public void setOnFileBrowserListener(OnFileBrowserListener listener) {
		onFileBrowserListener = listener;
	}

	/**
	 * When listFiles gives null, as for a folder that cannot be read, the folder shows as empty
	 * but the up row stays.
	 */
	private void browse(File dir) {
		currentDir = dir;
		inf_clearlist();
		File[] list = dir.listFiles();
		if (list != null) {
			// Sorting before the split keeps folders and files each in File's natural order.
			Arrays.sort(list);
			for (File file : list) {
				if (file.isDirectory()) {
					dirs.add(file);
				} else if (file.getName().endsWith(".txt") || file.getName().endsWith(".epub")) {
					// Only names ending exactly in .txt or .epub are kept; the match is
					// case-sensitive.
					files.add(file);
				}
			}
		}
		viewChange();
	}

	// The up row is there while a folder with a parent is browsed, not for a scan's results.
	private int upRows() {
		return (currentDir != null && currentDir.getParentFile() != null) ? 1 : 0;
	}

	/**
	 * Shows exactly the given files, as a scan found them.
	 */
	public boolean setfileList(List<File> list) {
		currentDir = null;
		inf_clearlist();
		files.addAll(list);
		return true;
	}

	public void inf_clearlist() {
		dirs.clear();
		files.clear();
		checked.clear();
	}

	public int inf_getSize() {
		return files.size();
	}

	public File inf_File(int i) {
		return files.get(i);
	}

	public void setAllChecked() {
		// Because checked is a set, a file that is already ticked is not added twice; the rows
		// redraw only on viewChange.
		checked.addAll(files);
	}

	public void setAllUnChecked() {
		checked.clear();
	}

	public void viewChange() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// An index of -1 means the up row, which exists only when upRows() is 1.
		int index = position - upRows();
		if (index < 0) {
			browse(currentDir.getParentFile());
			notifyDir();
		} else if (index < dirs.size()) {
			browse(dirs.get(index));
			notifyDir();
		} else {
			File file = files.get(index - dirs.size());
			// HashSet.add returns false when the file was already ticked, so a second tap removes
			// it, and isChecked holds the new state.
			boolean isChecked = checked.add(file);
			if (!isChecked) {
				checked.remove(file);
			}
			viewChange();
			if (onFileBrowserListener != null) {
				// The last argument is the number of files listed, not the number ticked.
				onFileBrowserListener.onFileItemClick(file.getName(), file.getPath(), isChecked,
						files.size());
			}
		}
	}

	/**
	 * It runs after browse, so currentDir already holds the folder just opened.
	 */
	private void notifyDir() {
		if (onFileBrowserListener != null) {
			onFileBrowserListener.onDirItemClick(currentDir.getPath());
		}
	}

	class FileAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return upRows() + dirs.size() + files.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int index = position - upRows();
			// A negative index, the up row, also lands here and is labelled "..".
			if (index < dirs.size()) {
				TextView row = new TextView(getContext());
				row.setPadding(16, 24, 16, 24);
				row.setText(index < 0 ? ".." : dirs.get(index).getName() + "/");
				return row;
			}
			File file = files.get(index - dirs.size());
			CheckBox row = new CheckBox(getContext());
			// Because the box takes neither focus nor clicks, the tap reaches the ListView's item
			// click, and its tick comes only from checked.
			row.setFocusable(false);
			row.setClickable(false);
			row.setText(file.getName());
			row.setChecked(checked.contains(file));
			return row;
		}
	}
}
