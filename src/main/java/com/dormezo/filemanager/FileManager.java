/*
 * Activity that lets the user pick .txt and .epub files from a FileBrowser view and add them to
 * the book shelf. FileBrowser reports taps through onDirItemClick and onFileItemClick, which keep
 * booklist, the two button labels and the bottom bar's visibility in step. The search button runs
 * SearchThread, which walks mPath recursively into filelist, hands the result to fileBrowser and
 * posts a message to mHandler; the handler refreshes the view and closes the progress dialog. The
 * add button copies each selected book that is not already on the shelf into LeReaderData's
 * shelfData.
 */
package com.dormezo.filemanager;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormezo.reader.LeBaseActivity;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeBook;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.db.ConfigDao;
import com.dormezo.reader.main.LeMainFgActivity;
import com.dormezo.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileManager extends LeBaseActivity implements OnFileBrowserListener {

    private FileBrowser fileBrowser;
    private Button native_add;//导入书架
    private Button native_choose;//全选
    private LinearLayout fl_2;
    /**
     * Books the user has selected; entries are located by index through search().
     */
    private List<LeBook> booklist = new ArrayList<LeBook>();
    /**
     * Scan results; the scan thread holds this list's lock while filling it.
     */
    private List<File> filelist = new ArrayList<File>();
    /**
     * Total number of selectable files, as reported by FileBrowser; reaching it switches the
     * select button to "取消".
     */
    public int book_count;// 总共多少本书籍
    private ProgressDialog dialog = null;
    /**
     * Directory the next scan starts from, replaced whenever a directory is opened.
     */
    private String mPath = "/mnt/sdcard/";
    private boolean searching = false;// 搜索状态

    @Override
    public void onDirItemClick(String path) {
        mPath = path;
    }

    @Override
    public void onFileItemClick(String filename, String path, boolean ischecked, int book_count) {
        this.book_count = book_count;
        if (ischecked) {
            if (search(filename, path) < 0) {
                LeBook lebook = new LeBook();
                lebook.setLocalBookfile(path);
                lebook.setName(filename);
                lebook.setBookId(ConfigDao.counter(FileManager.this));
                booklist.add(lebook);
                native_add.setText("导入书架(" + booklist.size() + ")");
                if (booklist.size() == book_count) {
                    native_choose.setText("取消");
                }
            }
        } else if (search(filename, path) >= 0) {
            // search is called again to get the index; remove(int) removes by position.
            booklist.remove(search(filename, path));
            native_choose.setText("全选");
            native_add.setText("导入书架(" + booklist.size() + ")");
        }

        // The bar shows only while something is selected, and the label is recomputed here so it
        // matches the count whichever branch ran.
        if (booklist.size() != 0) {
            fl_2.setVisibility(View.VISIBLE);

            if (booklist.size() == book_count) {
                native_choose.setText("取消");
            } else {
                native_choose.setText("全选");
            }
        } else {
            fl_2.setVisibility(View.GONE);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.le_activity_filemanager);
        ConfigDao.getNBId(FileManager.this);
        fileBrowser = (FileBrowser) findViewById(R.id.filebrowser);
        fileBrowser.setOnFileBrowserListener(this);

        fl_2 = (LinearLayout) findViewById(R.id.layout_2);
        // Hidden until the first file is selected.
        fl_2.setVisibility(View.GONE);
        inithead();
    }

    protected void inithead() {
        Button native_back = (Button) findViewById(R.id.native_back);
        native_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FileManager.this, LeMainFgActivity.class);
                startActivity(intent);
            }
        });
        TextView native_search = (TextView) findViewById(R.id.native_search);
        native_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The scan runs only with external storage mounted; otherwise the click does
                // nothing.
                if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                    searching = true;
                    final SearchThread th = new SearchThread();
                    th.start();
                    dialog = new ProgressDialog(FileManager.this);
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog.setMessage("扫描中，请稍后..");
                    // Stop clears the thread's flag; the directory walk still finishes, but its
                    // result is not posted.
                    dialog.setButton("停止", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            th.setStopState();
                            dialog.dismiss();
                        }
                    });
                    // Back cannot close the dialog; only Stop or the handler does.
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        });
        native_add = (Button) findViewById(R.id.native_add);
        native_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                for (int i = 0; i < booklist.size(); i++) {
                    // Files whose path is already on the shelf are skipped, so pressing add twice
                    // does not duplicate books.
                    if (!LeReaderData.getInstance().shelfData.ExistBook(booklist.get(i).getLocalBookfile())) {
                        LeReaderData.getInstance().shelfData.addBook(booklist.get(i));
                    }
                }

                Helper.toast(FileManager.this, "已添加到书架");
                ConfigDao.saveNBId(FileManager.this);
            }
        });
        native_choose = (Button) findViewById(R.id.native_choose);
        native_choose.setOnClickListener(all_listener);
    }

    private View.OnClickListener all_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's current label decides the action, so every path that changes the
            // selection must also set this label.
            if (native_choose.getText().equals("全选")) {
                // Rebuilds booklist from every entry FileBrowser holds, replacing earlier picks.
                copyTobooklist();
                fileBrowser.setAllChecked();
                native_add.setText("导入书架(" + booklist.size() + ")");
                native_choose.setText("取消");
            } else {
                fileBrowser.setAllUnChecked();
                booklist.clear();
                native_add.setText("导入书架");
                native_choose.setText("全选");
                fl_2.setVisibility(View.GONE);
            }
            // Redraws the list with the new check states.
            fileBrowser.viewChange();
        }
    };

    private void copyTobooklist() {
        booklist.clear();
        for (int i = 0; i < fileBrowser.inf_getSize(); i++) {
            LeBook lebook = new LeBook();
            lebook.setLocalBookfile(fileBrowser.inf_File(i).getPath());
            lebook.setName(fileBrowser.inf_File(i).getName());
            lebook.setBookId(ConfigDao.counter(FileManager.this));
            booklist.add(lebook);
        }
    }

    /**
     * Linear scan matching both name and path; returns the first matching index, or -1 when none
     * matches or the list is empty.
     */
    public int search(String filename, String path) {
        int num = -1;
        if (booklist.size() != 0) {
            for (int i = 0; i < booklist.size(); i++) {
                if (booklist.get(i).getName().equals(filename) && booklist.get(i).getLocalBookfile().equals(path)) {
                    num = i;
                    break;
                }
            }
        }
        return num;
    }

    class SearchThread extends Thread {
        /**
         * Cleared by Stop; checked before the scan result is handed to the view.
         */
        private boolean isRun = true;

        public SearchThread() {
            this.isRun = true;
        }

        public void setStopState() {
            isRun = false;
        }

        /**
         * Hands filelist to the browser and posts it the same way the end of run does, only while
         * not stopped.
         */
        public void sendmessage() {
            if (isRun) {
                fileBrowser.inf_clearlist();
                Message msg = new Message();
                msg.obj = fileBrowser.setfileList(filelist);
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void run() {
            // One scan at a time walks the list: a new scan waits for a stopped one to finish.
            synchronized (filelist) {
                if (isRun) {
                    // Each scan starts from an empty list.
                    filelist.clear();
                    File path = new File(mPath);
                    // listFiles returns null for an unreadable or missing directory; getFileName
                    // then returns false, nothing is posted and the dialog stays until Stop.
                    File[] files = path.listFiles();
                    if (getFileName(files)) {
                        if (isRun) {
                            fileBrowser.inf_clearlist();
                            Message msg = new Message();
                            msg.obj = fileBrowser.setfileList(filelist);
                            // The Handler was created on the main thread, so the view refresh
                            // happens there rather than on this thread.
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            }
        }
    }

    // 递归扫描目录，收集书籍文件
    private boolean getFileName(File[] files) {
        // The result is true whenever the top-level array is non-null; results of the recursive
        // calls are ignored. Example: a.txt, sub/b.epub and c.pdf yield filelist [a.txt, b.epub].
        boolean done = false;
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    getFileName(file.listFiles());
                } else {
                    String fileName = file.getName();
                    if (BookFormat(fileName)) {
                        filelist.add(file);
                    }
                }
            }
            done = true;
        }
        return done;
    }

    /**
     * Case-sensitive suffix check, so "notes.TXT" is rejected.
     */
    public boolean BookFormat(String fileName) {
        boolean b = false;
        if (fileName.endsWith(".txt") || fileName.endsWith(".epub")) {
            b = true;
        }
        return b;
    }

    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is read as a Boolean; false leaves the dialog open.
            if ((Boolean) msg.obj) {
                fileBrowser.viewChange();
                dialog.dismiss();
            }
            super.handleMessage(msg);
        }
    };
    
    public void setOnFileBrowserListener(OnFileBrowserListener listener) {
        this.onFileBrowserListener = listener;
    }


    private OnFileBrowserListener onFileBrowserListener;
}
