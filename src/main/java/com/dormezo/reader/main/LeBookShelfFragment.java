/*
 * Shows the user's book shelf as a grid backed by the shared LeReaderData shelf data, where the
 * final cell leads to the book store. Tapping a book opens it if its local file exists or offers
 * to download it, and long-pressing offers deletion. Shelf sync, file download and thumbnail
 * loading all report back through mHandler, keyed by message codes that the code in this class
 * passes when it starts them. Each resume opens a book handed over by LeMainFgActivity, applies
 * any pending reading progress to the matching book, and reloads the shelf before the adapter
 * redraws. Media playback progress arrives separately through the static Handler, which stores it
 * in a static field and refreshes the static adapter.
 */
package com.dormezo.reader.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dormezo.filemanager.FileManager;
import com.dormezo.media.DownloadProgressListener;
import com.dormezo.reader.LeMessageHandler;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeBook;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.data.LeShelfData;
import com.dormezo.reader.fragment.FragmentId;
import com.dormezo.rt.RtProgressDialog;
import com.dormezo.util.Helper;
import com.dormezo.util.HttpMsgHandler;
import com.dormezo.util.ImageDownLoader;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

/**
 * A fragment that also listens for download progress. The static adapter, the media progress
 * string and the static Handler are shared by all instances, while the progress dialog, the
 * message handler and the image loader belong to each instance.
 */
@SuppressLint("HandlerLeak")
public class LeBookShelfFragment extends Fragment implements
        DownloadProgressListener {

    /**
     * Holds the latest media progress text delivered through the static Handler. getView shows it
     * for the audio book of the shared player once it differs from its initial value, and
     * otherwise falls back to the book's stored progress.
     */
    private static String mediaProgressText = "00.00";
    /**
     * The only message code the static Handler acts on; all other codes are ignored.
     */
    public static final int MEDIAPROGRESS = 1000;

    private View view;
    private GridView mBookShelf;

    /**
     * Created lazily in startDownload and set back to null by the finish and failure messages.
     * Because of the null checks, progress messages that arrive after the dialog is gone are
     * dropped.
     */
    private RtProgressDialog mDownProgressDialog = null;

    /**
     * Built lazily around mHandler, so the download it starts reports back through the same
     * handler that updates the dialog.
     */
    private LeMessageHandler messageHandler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.le_fragment_bookshelf, container,
                false);

        // Looked up in the hosting activity rather than in this fragment's layout. It is final so
        // the item click listener can check it and switch to the store.
        final RadioButton book_store = (RadioButton) getActivity()
                .findViewById(R.id.bookstore);

        TextView tv_bookTitle = (TextView) view.findViewById(R.id.tv_head);
        tv_bookTitle.setText("\u6211\u7684\u4e66\u67b6");

        Button btn_rightTop = (Button) view.findViewById(R.id.btn_shelf);
        // Syncs only when a network is connected and the user is logged in; a logged-out user gets
        // no feedback. The result comes back to mHandler as code 211, which reloads and redraws the
        // shelf and shows a toast.
        btn_rightTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (Helper.isNetworkConnected(getActivity())) {
                    if (LeReaderData.getInstance().user.isLogin()) {
                        // A fresh LeShelfData is loaded and synced here, not the singleton's
                        // shelfData.
                        LeShelfData leShelfData = new LeShelfData();
                        leShelfData.loadData();
                        leShelfData.syncShelfBook(mHandler, 211);
                    }
                } else {
                    Toast.makeText(getActivity(), "\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mBookShelf = (GridView) view.findViewById(R.id.fg_bookShelf);
        mAdapter = new ShelfAdapter();
        mBookShelf.setAdapter(mAdapter);
        // Positions from getBookCount() - 1 upward are the add-book cell, the same rule getView
        // uses. Checking and pressing the store button moves the user there instead of opening a
        // book.
        mBookShelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                if (position >= LeReaderData.getInstance().shelfData
                        .getBookCount() - 1) {
                    book_store.setChecked(true);
                    book_store.setPressed(true);
                } else {
                    LeBook book = LeReaderData.getInstance().shelfData
                            .getBook(position);
                    // The last book is recorded before openBook, so it is set even when openBook
                    // only prompts for a download.
                    LeReaderData.getInstance().shelfData.setLastBook(book
                            .getBookFile());
                    openBook(getActivity(), book);
                }

            }
        });

        mBookShelf
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0,
                            View arg1, int position, long arg3) {
                        // getBook is called for every position, the add-book cell included. A
                        // bookId of -100 gets a toast instead of the delete dialog.
                        final LeBook book = LeReaderData.getInstance().shelfData
                                .getBook(position);
                        if (book.bookId != -100) {

                            String strDelPrompt = "\u786e\u5b9a\u8981\u5220\u9664\u300a" + book.name + "\u300b\u5417\uff1f";

                            LayoutInflater inflater = getActivity()
                                    .getLayoutInflater();
                            final View deldialog = inflater.inflate(
                                    R.layout.le_delete_dialog, null);

                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                    getActivity());

                            // The checkbox in the custom dialog view decides whether the book's
                            // local copy is also removed through the two-argument delBook.
                            final CheckBox deletelocal = (CheckBox) deldialog
                                    .findViewById(R.id.localbookcheck);
                            alert.setTitle("")
                                    .setMessage(strDelPrompt)
                                    .setView(deldialog)
                                    .setPositiveButton(
                                            "\u786e\u5b9a",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // Deletion order: remove the book from the shelf,
                                                    // stop any audio player, optionally remove the local
                                                    // copy, delete the DAO row by id, then reload and
                                                    // redraw. The adapter reads shelfData directly, so
                                                    // loadData must run before notifyDataSetChanged.
                                                    LeReaderData
                                                            .getInstance().shelfData
                                                            .delBook(book);
                                                    if (book.getLocalBookfile() != null) {

                                                        if (book.getLocalBookfile()
                                                                .contains(
                                                                        ".mp3")) {
                                                            // For mp3 files the player returned for this book is
                                                            // stopped, reset, cleared and let go, so playback of a
                                                            // deleted audio book ends and the next audio screen
                                                            // builds a new player.
                                                            LeReaderData
                                                                    .getPlayerInstance(
                                                                            book).mediaPlayer
                                                                    .stop();
                                                            LeReaderData
                                                                    .getPlayerInstance(
                                                                            book).mediaPlayer
                                                                    .reset();
                                                            LeReaderData
                                                                    .getPlayerInstance(
                                                                            book).mediaPlayer = null;
                                                            LeReaderData.releasePlayerInstance();

                                                        }
                                                        // The local copy is removed only when the book has a
                                                        // local file path and the box is checked.
                                                        if (deletelocal
                                                                .isChecked()) {
                                                            LeReaderData
                                                                    .getInstance().shelfData
                                                                    .delBook(
                                                                            book.bookId,
                                                                            book);
                                                        }
                                                    }
                                                    // The DAO row is deleted whatever the checkbox state
                                                    // is.
                                                    LeReaderData
                                                            .getInstance().shelfData.shelfDao
                                                            .delete(book
                                                                    .getBookId());
                                                    dialog.dismiss();
                                                    LeReaderData
                                                            .getInstance().shelfData
                                                            .loadData();
                                                    mAdapter.notifyDataSetChanged();
                                                    Toast.makeText(getActivity(),
                                                            "\u6210\u529f\u5220\u9664\u56fe\u4e66", Toast.LENGTH_SHORT).show();
                                                }
                                            })
                                    .setNegativeButton(
                                            "\u53d6\u6d88",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                            // setCancelable(false) still takes effect because show() builds a new
                            // dialog from the builder's current settings. The back key cannot
                            // close it, so the user must press one of the two buttons.
                            alert.create();
                            alert.setCancelable(false);

                            alert.show();

                        } else {
                            Toast.makeText(getActivity(), "\u4e66\u67b6\u7a7a\u4e86\u54df,\u5feb\u53bb\u4e66\u57ce\u6dfb\u52a0\u4e66\u6765\u9605\u8bfb\u5427", Toast.LENGTH_SHORT)
                                    .show();
                        }

                        // Returning true consumes the long press, so the item click listener does
                        // not also fire.
                        return true;
                    }
                });
        return view;
    }

    /**
     * Dispatches results by msg.what: 10 is download progress, 11 download finished, 12 download
     * failure, 211 and 212 shelf sync results, and 100 a thumbnail now in the image cache.
     */
    public Handler mHandler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HttpMsgHandler.DownProgress:
                if (mDownProgressDialog != null) {
                    // arg1 is the current length and arg2 the total, and the maximum is reset on
                    // every message. For example, arg1 512 with arg2 2048 fills the bar a quarter.
                    int nCurLen = msg.arg1;
                    int nTotalLen = msg.arg2;
                    mDownProgressDialog.setMax(nTotalLen);
                    mDownProgressDialog.setProgress(nCurLen);
                }
                break;

            case HttpMsgHandler.DownError:
                if (mDownProgressDialog != null) {
                    mDownProgressDialog.dismiss();
                    mDownProgressDialog = null;
                    // The failure toast appears only if a dialog was still showing.
                    Toast.makeText(getActivity(), "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef", Toast.LENGTH_SHORT).show();

                }
                break;

            case HttpMsgHandler.DownComplete:
                if (mDownProgressDialog != null) {
                    mDownProgressDialog.dismiss();
                    mDownProgressDialog = null;
                }

                // msg.obj carries the URL the download was started with, which is used to find the
                // book again.
                LeBook book = LeReaderData.getInstance().shelfData
                        .getBookByUrl((String) msg.obj);
                // localBookfile is rebuilt from the last path segment, as in startDownload. For
                // example, a path of "books/abc.txt" splits into ["books", "abc.txt"], giving
                // DataPath + "abc.txt".
                String[] arr = book.getPath().split("/");
                if (arr != null && arr.length > 0) {
                    book.localBookfile = LeReaderData.getInstance().DataPath
                            + arr[arr.length - 1];
                }
                LeReaderData.getInstance().shelfData.shelfDao.update(book);

                LeReaderData.getInstance().shelfData
                        .setLastBook(book.localBookfile);
                // The book opens only when a read plugin exists, even though open sends mp3 files
                // to an activity and does not use the plugin for them.
                if (LeReaderData.getInstance().readBookPlugin != null) {
                    open(book);
                }
                break;

            case 211:
                LeReaderData.getInstance().shelfData.loadData();
                mAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), "\u66f4\u65b0\u6210\u529f", Toast.LENGTH_SHORT).show();
                break;
            case 212:
                if (msg.obj != null) {
                    LeMessageHandler.LoginResp loginResp = (LeMessageHandler.LoginResp) msg.obj;
                    // The toast appears only for this exact pret and perrcode pair; any other
                    // response is ignored.
                    if (loginResp.pret == 0 && loginResp.perrcode == 1000) {
                        Helper.toast(LeReaderData.getInstance().context, "\u60a8\u5c1a\u672a\u767b\u5f55\u6216\u767b\u5f55\u5df2\u8d85\u65f6\uff0c\u91cd\u65b0\u767b\u5f55\u53ef\u4ee5\u5728\u4e91\u7aef\u4fdd\u5b58\u9605\u8bfb\u8fdb\u5ea6\uff0c\u65b9\u4fbf\u60a8\u4e0b\u6b21\u7ee7\u7eed\u9605\u8bfb\u5466\uff5e");

                      }
                }
                break;
            case 20:
                break;

            case 100:
                // msg.obj is the thumbnail URL. getView tags the cover view with URL + "iv", so
                // this finds the cell currently showing that book. A recycled cell has a new tag,
                // so a stale result finds nothing and is skipped.
                String imgUrl = (String) msg.obj;

                if (imgUrl != null && imgUrl.length() > 0) {
                    ImageView imgView = (ImageView) mBookShelf
                            .findViewWithTag(imgUrl + "iv");
                    if (imgView != null) {
                        Bitmap bitmap = mImagedownLoader
                                .showCacheBitmap(imgUrl);

                        if (bitmap != null) {
                            imgView.setImageBitmap(bitmap);
                            TextView nameView = (TextView) mBookShelf
                                    .findViewWithTag(imgUrl + "tv");
                            if (nameView != null) {
                                nameView.setText("");
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * A plain holder for an anchor string, a user id and a book list. The constructor stores the
     * given list reference as is.
     */
    public static class shelf {
        String anchor;
        int userid = 0;
        List<LeBook> client_books;

        public shelf(String anchor, int userId, List<LeBook> list) {
            this.userid = userId;
            this.anchor = anchor;
            this.client_books = list;
        }

        public String getAnchor() {
            return anchor;
        }

        public void setAnchor(String anchor) {
            this.anchor = anchor;
        }

        public int getUserId() {
            return userid;
        }

        public void setUserId(int userId) {
            this.userid = userId;
        }

        public List<LeBook> getClient_books() {
            return client_books;
        }

        public void setClient_books(List<LeBook> client_books) {
            this.client_books = client_books;
        }

    }

    @Override
    @SuppressLint("SdCardPath")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, so the add-local-book item would
        // not appear.
        setHasOptionsMenu(true);

    }

    /**
     * A book opens directly only when localBookfile is non-empty and the file exists. In that case
     * nothing happens if there is no read plugin. Otherwise a non-cancelable dialog asks the user
     * to download, and startDownload runs on confirmation.
     */
    void openBook(Activity fromActivity, final LeBook book) {
        if (book.localBookfile != null && book.localBookfile.length() > 0
                && new File(book.localBookfile).exists()) {
            if (LeReaderData.getInstance().readBookPlugin != null) {
                LeReaderData.getInstance().shelfData
                        .setLastBook(book.localBookfile);
                open(book);
            }
        } else {
            // The book has not been downloaded yet: offer to download it
            AlertDialog.Builder alert = new AlertDialog.Builder(fromActivity);
            alert.setTitle("")
                    .setMessage(
                            "\u9700\u8981\u5148\u4e0b\u8f7d\u300a" + book.getName()
                                    + "\u300b\u624d\u80fd\u9605\u8bfb\uff0c\u4e0b\u8f7d\u540e\u53ef\u4ee5\u79bb\u7ebf\u9605\u8bfb\uff0c\u73b0\u5728\u5c31\u4e0b\u8f7d\u5427")
                    .setPositiveButton("\u7acb\u5373\u4e0b\u8f7d",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    startDownload(book);
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton("\u53d6\u6d88",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            });

            alert.create();
            alert.setCancelable(false);

            alert.show();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // The pending URL is cleared before opening, so a later resume does not open the same book
        // again.
        String strBookUrl = LeMainFgActivity.self.getReadingBookUrl();
        if (strBookUrl != null && strBookUrl.length() > 0) {
            LeMainFgActivity.self.setReadingBookUrl(null);
            LeBook book = LeReaderData.getInstance().shelfData
                    .getBookByUrl(strBookUrl);
            openBook(getActivity(), book);
        }

        // Pending reading progress is copied into the book matching the last book file, saved,
        // re-sorted and synced with code 212. It is then cleared so it is applied only once.
        if (LeReaderData.getInstance().shelfData.lastReadProgress != null) {
            String strLastBook = LeReaderData.getInstance().shelfData
                    .getLastBook();
            LeBook bookshelf = LeReaderData.getInstance().shelfData
                    .getBookByFile(strLastBook);
            if (bookshelf != null) {
                bookshelf.paragraphIndex = LeReaderData.getInstance().shelfData.lastReadProgress.paragraphIndex;
                bookshelf.elementIndex = LeReaderData.getInstance().shelfData.lastReadProgress.elementIndex;
                bookshelf.charIndex = LeReaderData.getInstance().shelfData.lastReadProgress.charIndex;
                bookshelf.curPageIndex = LeReaderData.getInstance().shelfData.lastReadProgress.curPageIndex;
                bookshelf.totalPageCount = LeReaderData.getInstance().shelfData.lastReadProgress.totalPageCount;
                bookshelf.curProgress = LeReaderData.getInstance().shelfData.lastReadProgress.curProgress;
                bookshelf.setRecentTime(System.currentTimeMillis());

                // A status of 1 is kept; every other status becomes 2.
                if (bookshelf.getStatus() != 1) {
                    bookshelf.setStatus(2);
                }

                LeReaderData.getInstance().shelfData.shelfDao
                        .updateBook(bookshelf);
                LeReaderData.getInstance().shelfData.loadData();
                LeReaderData.getInstance().shelfData.sort();

                // The sync result arrives as code 212, where a specific login response shows a
                // toast.
                LeReaderData.getInstance().shelfData.syncShelfBook(mHandler,
                        212);

            }
            LeReaderData.getInstance().shelfData.lastReadProgress = null;
        }

        // The shelf is reloaded on every resume, so changes made while the fragment was not
        // visible appear before the grid redraws.
        LeReaderData.getInstance().shelfData.loadData();
        mAdapter.notifyDataSetChanged();
    }

    LeMessageHandler getMessageHandler() {
        if (messageHandler == null) {
            messageHandler = new LeMessageHandler(mHandler);
        }
        return messageHandler;
    }

    /**
     * localBookfile is set and saved before the download starts, so the DAO and the code 11
     * handler agree on the target file. The dialog starts at 0 of 100 until the first progress
     * message sets the real maximum. The download reports back through mHandler.
     */
    public void startDownload(final LeBook book) {
        String[] arr = book.path.split("/");
        if (arr != null && arr.length > 0) {
            book.localBookfile = LeReaderData.getInstance().DataPath
                    + arr[arr.length - 1];
            LeReaderData.getInstance().shelfData.shelfDao.updateBook(book);
        }

        if (mDownProgressDialog == null)
            mDownProgressDialog = new RtProgressDialog(getActivity());

        mDownProgressDialog.setMessage("\u6b63\u5728\u4e0b\u8f7d\u56fe\u4e66\u6570\u636e...");
        mDownProgressDialog.setMax(100);
        mDownProgressDialog.setProgress(0);
        mDownProgressDialog.setCancelable(false);
        mDownProgressDialog.show();

        getMessageHandler().downloadUpdateFile(book.getPath(),
                new File(book.localBookfile));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 1 is matched in onOptionsItemSelected.
        menu.add(0, 1, 0, "\u6dfb\u52a0\u672c\u5730\u4e66\u7c4d");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
            // Opens FileManager; the result of the super call is still returned afterwards.
            Intent intent = new Intent(getActivity(), FileManager.class);
            startActivity(intent);

            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Keeps no copy of the books. Every call reads LeReaderData's shelfData, so the count and
     * items follow whatever loadData last produced.
     */
    class ShelfAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return LeReaderData.getInstance().shelfData.getBookCount();
        }

        @Override
        public Object getItem(int arg0) {
            return LeReaderData.getInstance().shelfData.getBook(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // The item id is simply the position.
            return arg0;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View contentView, ViewGroup arg2) {
            // A recycled view is reused as is. New cells are inflated with the application context
            // and no parent.
            if (contentView == null) {
                contentView = LayoutInflater.from(
                        getActivity().getApplicationContext()).inflate(
                        R.layout.le_bookshelf_list_item, null);
            }

            ImageView imgView = (ImageView) contentView.findViewById(R.id.book_iv);
            TextView bookNameView = (TextView) contentView.findViewById(R.id.book_name);
            TextView bookProgressView = (TextView) contentView.findViewById(R.id.book_progress);

            if (position >= LeReaderData.getInstance().shelfData.getBookCount() - 1) {
                imgView.setImageResource(R.drawable.addbook);// the last cell is the "add book" entry
                imgView.setTag(null);
                bookNameView.setText("");
                bookProgressView.setText("");

            } else {
                LeBook book = LeReaderData.getInstance().shelfData.getBook(position);

                if (imgView != null) {
                    // These tags let mHandler's code 100 branch find the cell when the thumbnail
                    // arrives. They are rewritten on every bind, and the add-book cell drops its
                    // image tag, so recycled cells never keep a previous book's tag.
                    imgView.setTag(book.thumbnail + "iv");
                }
                if (bookNameView != null) {
                    bookNameView.setTag(book.thumbnail + "tv");

                }

                // Created on the first real book cell. It reports finished thumbnails to mHandler
                // with code 100.
                if (mImagedownLoader == null)
                    mImagedownLoader = new ImageDownLoader(
                            LeReaderData.getInstance().DataPath, mHandler,
                            100);

                // curPage is a double so the division is not done in integers. For example, page 3
                // of 12 gives 0.25, which the formatter renders as "25.00%". Both values must be
                // non-zero, which also avoids dividing by zero.
                double curPage = book.getCurPageIndex();
                int totalPage = book.getTotalPageCount();
                if (curPage != 0 && totalPage != 0) {

                    double progress = curPage / totalPage;
                    DecimalFormat df1 = new DecimalFormat("0.00%");
                    String result = df1.format(progress);
                    // curProgress is overwritten and written to the DAO only when it is already
                    // non-null, and that happens on every bind of the cell.
                    if (book.curProgress != null) {
                        book.curProgress = result;
                        LeReaderData.getInstance().shelfData.shelfDao
                                .updateBook(book);
                    }
                    bookProgressView.setText(result);

                } else {

                    // Without page data, the playing mp3 shows the media progress, other mp3 paths
                    // the book's stored progress. Any other path clears the text.
                    if (book.getPath()!= null) {
                        if (book.getPath().contains(".mp3")) {
                            if (!"00.00".equals(mediaProgressText) && LeReaderData.player != null
                                    && LeReaderData.player.book.getBookId() == book.getBookId()) {
                                bookProgressView.setText(mediaProgressText + "%");
                            } else {
                                bookProgressView.setText(book.getCurProgress()+ "%");
                            }
                        } else {
                            bookProgressView.setText("");
                        }

                    }else{
                        bookProgressView.setText("");

                    }


                }

                // Only the image cache is checked here. Without a cached bitmap, a non-null name
                // gets the default cover, decoded from resources on each bind.
                Bitmap bitmap = null;

                if (book.thumbnail != null)

                    bitmap = mImagedownLoader.showCacheBitmap(book.thumbnail);

                if (bitmap != null) {

                    if (imgView != null) {
                        imgView.setImageBitmap(bitmap);
                    }

                    if (bookNameView != null) {
                        bookNameView.setText(book.name);
                    }

                } else {

                    if (bookNameView != null) {
                        bookNameView.setText(book.name);
                        if (book.name != null) {
                            if (imgView != null) {

                                Bitmap bmpDefault = BitmapFactory
                                        .decodeResource(getResources(),
                                                R.drawable.book_cover_txt);
                                imgView.setImageBitmap(bmpDefault);
                            }
                        } else {
                            imgView.setImageBitmap(null);
                        }
                    }

                }

            }

            return contentView;
        }
    }

    /**
     * Static so the static Handler can refresh the grid. It is assigned in onCreateView.
     */
    public static ShelfAdapter mAdapter;
    private ImageDownLoader mImagedownLoader;

    // Receives media playback progress and refreshes the shelf
    public static Handler mediaProgressHandler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is expected to be the progress string. The adapter is then told to redraw,
            // so audio book cells pick up the new value in getView.
            switch (msg.what) {
            case MEDIAPROGRESS:
                mediaProgressText = (String) msg.obj;
                mAdapter.notifyDataSetChanged();

                break;
            default:
                break;
            }
        }
    };

    /**
     * mp3 files go to LeFrameFgActivity with the book serialized in a bundle and flg set to 11.
     * Other books go to the read plugin with their saved progress. getLocalBookfile must be
     * non-null here, and the callers shown check the plugin before calling.
     */
    public void open(LeBook book) {

        if (book.getLocalBookfile().contains(".mp3")) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("book", book);
            intent.putExtra("flg", FragmentId.MEDIA);
            intent.putExtra("bundle", bundle);
            intent.setClass(getActivity(), LeFrameFgActivity.class);

            getActivity().startActivity(intent);

        } else {
            LeReaderData.getInstance().readBookPlugin.openBook(getActivity(),
                    book.localBookfile, book.getProgress());

        }

    }

    @Override
    public void onDownloadSize(int size) {

    }

    @Override
    public void mediaProgress(int progress) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
