/*
 * Base class for reader screens that loads a book's item list, tracks the current item and offers
 * to jump to reading positions synced from elsewhere. onCreate clears the databases, registers a
 * receiver for pay, login and quit broadcasts, and keeps the ViewerTask in a DataFragment found by
 * tag. It reuses a task that fragment still holds and starts a new one only when there is none.
 * The task reports through onItemsLoaded, which picks the starting item, and onPageReady, which
 * publishes the current task and record into BookActivity's static fields. syncRecords and
 * syncMediaRecords compare synced records with pending ones and show turn-page dialogs, whose
 * shared callback moves the reader.
 */
package com.bravano.vvportal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.epubx.activity.EPubXActivity;
import com.bravano.vvportal.sync.BookRecordSet;
import com.bravano.vvportal.fragment.dialog.MessageDialogFragment;
import com.bravano.vvportal.bootstrap.AppModeChecker;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.callback.MessageCallbackAdapter;
import com.bravano.vvportal.multimedia.MediaListUtils;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.multimedia.model.DownloadTaskList;
import com.bravano.vvportal.multimedia.model.MediaSession;
import com.bravano.vvportal.network.BookLoader;
import com.bravano.vvportal.network.ServerApi;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.pdf.ReadingRecord;
import com.bravano.vvportal.prefs.EpubPrefs;
import com.bravano.vvportal.reader.OpenRequest;
import com.bravano.vvportal.reader.data.DataFragment;
import com.bravano.vvportal.reader.task.ViewerTask;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.BookSetItem;
import com.bravano.vvportal.qr.BookShelfResult;
import com.bravano.vvportal.qr.ReadRecord;
import com.bravano.vvportal.record.MediaRecord;
import com.bravano.vvportal.record.PageRecord;
import com.bravano.vvportal.account.task.BookOpener;
import com.bravano.vvportal.account.task.DialogLauncher;
import com.bravano.vvportal.viewer.questionbank.data.model.QuestionAnswer;

import java.util.HashMap;
import java.util.List;

abstract public class ViewerActivity extends BaseActivity implements ViewerTask.Listener {
    abstract public void setupLayout();

    abstract public int[] getTabIds();

    /**
     * Both are read from the launch intent in onCreate and are -1 when the extra is absent; bookId
     * is also the id loadItems passes to ViewerTask.
     */
    public int bookId;
    public int bookType;
    /**
     * The same task is also stored in the DataFragment; releaseViewerTask clears both references
     * together.
     */
    protected ViewerTask viewerTask;
    protected BookInfo book;
    /**
     * Set from a task's id and read by onPageReady as an index into book.downloadTaskList.tasks;
     * it stays 0, the first item, when no lesson matches on first load.
     */
    protected int position;
    /**
     * Set only by showBought and kept across re-creation through the saved state; it switches the
     * title to the bought form.
     */
    private boolean bought;
    // Re-created by the system: position and bought come from the saved state.
    private boolean restored;

    private DataFragment dataFragment;

    public DataFragment getDataFragment() {
        return dataFragment;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as this
     * screen.
     */
    private ViewerReceiver payReceiver;

    protected void registerPayReceiver() {
        payReceiver = new ViewerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("viewer_book_pay_success");
        filter.addAction("viewer_login_notify");
        filter.addAction("quit_viewer");
        BroadcastSender.registerReceiver(payReceiver, filter);
    }

    /**
     * Dispatches the three actions registered in registerPayReceiver; an intent with no action is
     * ignored.
     */
    class ViewerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case "viewer_book_pay_success":
                    // Missing extras arrive as -1 and are passed on unchanged, so onPayItemSuccess
                    // must tolerate them.
                    int id = intent.getIntExtra("KEY_DETAIL_ITEM_ID", -1);
                    int type = intent.getIntExtra("KEY_DETAIL_ITEM_TYPE", -1);
                    onPayItemSuccess(id, type);
                    break;
                case "viewer_login_notify":
                    onLoginNotify();
                    break;
                case "quit_viewer":
                    finish();
                    break;
            }
        }
    }

    abstract protected void onPayItemSuccess(int id, int type);

    abstract protected void onLoginNotify();

    abstract protected void onViewerTouch();

    protected void refreshApp() {
        VVPApplication.instance.resetFlags();
    }

    public void setNightMode(boolean on) {
        EpubPrefs.setNightMode(on);
    }

    /**
     * A BookActivity first runs prepareForExit, before releaseResources tears down the reader; the
     * viewerClosed flag is set last.
     */
    public void closeBook() {
        if (this instanceof BookActivity) {
            ((BookActivity)this).prepareForExit();
        }

        releaseResources();

        VVPApplication.instance.viewerClosed = true;
    }

    /**
     * Needs the DataFragment attached in onCreate; calling it before that would throw on the null
     * fragment.
     */
    public void releaseViewerTask() {
        getDataFragment().setViewerTask(null);
        viewerTask = null;
    }

    /**
     * Does not finish the screen itself. A manual close also clears BookOpener's current book to
     * -1 for all three values. The listener is detached before cancelling, so the cancelled task
     * no longer calls back into this screen.
     */
    protected void finishViewer(boolean isManualClose) {
        if (isManualClose) {
            BookOpener.getInstance().setCurrentBook(-1, -1, -1);
        }

        unbindViewerTask();
        cancelViewerTask();

        BroadcastSender.sendQuitViewerDelayed();
        BookOpener.getInstance().resetAccessLog();
    }

    protected void exitViewer() {
        finishViewer(true);
    }

    private void cancelViewerTask() {
        if (viewerTask != null) {
            viewerTask.cancel(true);
        }
        releaseViewerTask();
    }

    /**
     * The fragment is looked up by tag first, so a re-created screen reuses the existing one. The
     * field is assigned at once, even though commit is applied later, so getDataFragment works
     * right after this call.
     */
    private void attachDataFragment() {
        FragmentManager fm = getSupportFragmentManager();
        dataFragment = (DataFragment) fm.findFragmentByTag("TAG_FRAG_VIEWER_DATA");
        if (dataFragment == null) {
            dataFragment = new DataFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(dataFragment, "TAG_FRAG_VIEWER_DATA");
            ft.commit();
        }
    }

    /**
     * viewerTask stays null when the fragment is new or holds no task, and onCreate then starts
     * one through loadItems.
     */
    private void bindViewerTask() {
        viewerTask = dataFragment.getViewerTask();
        if (viewerTask != null) {
            viewerTask.setListener(this);
        }
    }

    private void unbindViewerTask() {
        if (viewerTask != null) {
            viewerTask.setListener(null);
        }
    }

    /**
     * turnPageListener belongs to this instance, so turn-page dialogs the fragment manager
     * restores after re-creation get it set again here.
     */
    private void registerTurnPageListeners() {
        FragmentManager fm = getSupportFragmentManager();
        MessageDialogFragment dialogFragment = (MessageDialogFragment) fm.findFragmentByTag("FRAG_TAG_TURN_PAGE");
        if (dialogFragment != null) {
            dialogFragment.setCallback(turnPageListener);
        }

        dialogFragment = (MessageDialogFragment) fm.findFragmentByTag("FRAG_TAG_TURN_PAGE_MEDIA");
        if (dialogFragment != null) {
            dialogFragment.setCallback(turnPageListener);
        }
    }

    /**
     * At most one such dialog is shown: if one already exists under the tag, this returns without
     * replacing it or its record.
     */
    private void showTurnPageDialog(PageRecord record) {
        FragmentManager fm = getSupportFragmentManager();
        MessageDialogFragment dialogFragment = (MessageDialogFragment) fm.findFragmentByTag("FRAG_TAG_TURN_PAGE");
        if (dialogFragment == null) {
            String title = getString(R.string.pdf_turn_page_dialog_title);

            String msg = "";
            // The progress is rounded to the nearest whole number, so 12.6 becomes 13 and 12.4
            // becomes 12.
            int num = Math.round(record.progress);
            // PDF pages and type 4 use the page message. EPUB chapters take the chapter title from
            // the EPubXActivity catalog, or a fallback label built around the number. Any other
            // record leaves the message empty.
            if (record.isPdfPage() || record.type == 4) {
                msg = getString(R.string.pdf_turn_page_dialog_pdf, num);
            } else if (record.isEpubChapter()) {
                String chapterTitle = null;
                if (this instanceof EPubXActivity) {
                    EPubXActivity epubActivity = (EPubXActivity) this;
                    chapterTitle = epubActivity.getCatalog().getChapterTitle(num);
                }
                msg = getString(R.string.pdf_turn_page_dialog_epub,
                        TextUtils.isEmpty(chapterTitle)
                                ? "\u7b2c" + num + "\u7ae0"
                                : chapterTitle);
            }

            // The record is attached to the dialog so that turnPageListener can read it back from
            // the clicked view's tag.
            dialogFragment = MessageDialogFragment.newInstance("FRAG_TAG_TURN_PAGE", title, msg, getString(R.string.sts_14028), getString(R.string.sts_14027), true, true);
            dialogFragment.setRecord(record);
            dialogFragment.show(fm, "FRAG_TAG_TURN_PAGE");
            dialogFragment.setCallback(turnPageListener);
        }
    }

    /**
     * The media title is looked up only when this screen is a MultimediaActivity and its task list
     * has the resource. Otherwise mediaTitle stays null and is passed to the format as is.
     */
    private void showMediaTurnPageDialog(MediaRecord record, PageRecord pageRecord) {
        FragmentManager fm = getSupportFragmentManager();
        MessageDialogFragment dialogFragment = (MessageDialogFragment) fm.findFragmentByTag("FRAG_TAG_TURN_PAGE_MEDIA");
        if (dialogFragment == null) {
            String title = getString(R.string.pdf_turn_page_dialog_title_media);

            String msg;
            int mediaId = record.mediaId;
            String mediaTitle = null;
            MultimediaActivity multimediaActivity = null;
            if (this instanceof MultimediaActivity) {
                multimediaActivity = (MultimediaActivity) this;
            }

            if (multimediaActivity != null) {
                DownloadTask task = MediaListUtils.findByResource(multimediaActivity.getTaskList(), mediaId);
                if (task != null) mediaTitle = task.title;
            }

            msg = getString(R.string.pdf_turn_page_dialog_media, mediaTitle);
            dialogFragment = MessageDialogFragment.newInstance("FRAG_TAG_TURN_PAGE_MEDIA", title, msg, getString(R.string.sts_14028), getString(R.string.sts_14027), true, true);
            // Both records ride on the dialog; the page record may be null when syncMediaRecords
            // found no matching page.
            dialogFragment.setMediaRecord(record, pageRecord);
            dialogFragment.show(fm, "FRAG_TAG_TURN_PAGE_MEDIA");
            dialogFragment.setCallback(turnPageListener);
        }
    }

    /**
     * Runs off the main thread on the app's cached executor, so onCreate does not wait for both
     * databases to be cleared.
     */
    protected void resetCaches() {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            DatabaseManager.getInstance().clearAll();
            ResourceDatabaseManager.getInstance().clearAll();
        });
    }

    /**
     * The close is queued, not awaited, so onDestroy returns before the databases are closed.
     */
    protected void releaseDatabases() {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            DatabaseManager.getInstance().closeDatabase();
            ResourceDatabaseManager.getInstance().closeDatabase();
        });
    }

    /**
     * Every touch event, including moves, calls onViewerTouch before normal dispatch; the dispatch
     * result is returned unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        onViewerTouch();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The page id is used as a resource id to find the task to move to.
     */
    protected void onTurnPage(PageRecord record) {
        moveToItem(record.pageId);
    }

    /**
     * Only the media id decides the target; the page record is passed along for subclasses that
     * override this.
     */
    protected void onMediaTurnPage(MediaRecord mediaRecord, PageRecord pageRecord) {
        moveToItem(mediaRecord.mediaId);
    }

    /**
     * Moves the reader to the item of this resource id, which becomes the current page and lesson.
     */
    protected void moveToItem(int resourceId) {
        // Needs book to be loaded. If no task has this resource id, position and the shown page
        // stay as they were.
        DownloadTask task = MediaListUtils.findByResource(book.downloadTaskList, resourceId);
        if (task != null) {
            position = task.id;
            onPageReady();
        }
    }

    /**
     * Without a network nothing opens and the app flags stay unchanged. With one, mode 4 with a
     * shelf result opens that result, anything else opens the book info, and then both flags are
     * set.
     */
    protected void openBookFromShelf(BookInfo bookInfo, BookShelfResult shelfResult) {
        if (ServerApi.isNetworkConnected()) {
            if (AppModeChecker.isMode4() && shelfResult != null) {
                openShelfResult(shelfResult, "");
            } else {
                openBookInfo(bookInfo, "");
            }

            VVPApplication app = VVPApplication.instance;
            app.bookOpenedFromViewer = true;
            app.viewerClosed = true;
        } else {
            showNoNetwork();
        }
    }

    /**
     * Book sets are not opened from the reader; this override does nothing.
     */
    @Override
    protected void openBookSet(BookSetItem bookSetItem, BookShelfResult shelfResult, boolean fromPremium) {

    }

    protected void openBookAtTime(BookInfo bookInfo, long timestamp) {
        BookLoader.getInstance().loadBook(bookInfo, timestamp);
    }

    /**
     * Shows the book's title and items. The first load opens on the lesson asked for, else on the
     * lesson that BookOpener left pending for this book, else on the first; a reload, and a
     * re-created screen, stay.
     */
    @Override
    public void onItemsLoaded(BookInfo book, Object data, int paymentId, boolean isQuestionBankOpen,
                              HashMap<Integer, Boolean> questionPayStatusMap, HashMap<String, QuestionAnswer> answerMap) {
        // A null book is ignored, leaving any earlier book and title on screen.
        if (book == null) return;
        // The start item is chosen only on the first load of a freshly created screen; reloads and
        // restores keep the current position.
        if (this.book == null && !restored) {
            int lessonId = getIntent().getIntExtra("KEY_BOOK_LESSON_ID", -1);
            // BookActivity's pending lesson is used only when the intent gives no lesson and the
            // pending book is this bookId.
            if (lessonId == -1 && BookActivity.pendingBookInfo != null && BookActivity.pendingBookInfo.id == bookId && BookActivity.pendingLesson != null) {
                lessonId = BookActivity.pendingLesson.lessonId;
            }
            // The loop does not stop at a match, so the last matching task wins. For example,
            // lessonId 7 held by the task with id 3 sets position to 3.
            for (DownloadTask task : book.downloadTaskList.tasks) {
                if (task.lessonId == lessonId) position = task.id;
            }
        }
        this.book = book;
        showTitle();
        showItems(book);
    }

    /**
     * Needs book to be set; every caller checks or sets it first.
     */
    private void showTitle() {
        ((TextView) findViewById(R.id.viewer_title)).setText(bought ? getString(R.string.viewer_bought, book.name) : book.name);
    }

    /**
     * A purchase of this book made from the reader shows it as bought.
     */
    protected void showBought(int id) {
        // Purchases of other books, and any that arrive before the items load, are ignored.
        if (id == bookId && book != null) {
            bought = true;
            showTitle();
        }
    }

    /**
     * Starts the task that loads the book's items, in place of any earlier one.
     */
    protected void loadItems() {
        // An earlier task is cancelled and replaced. The new one is stored in the fragment and
        // given its listener before execute, so no callback is missed.
        if (viewerTask != null) viewerTask.cancel(true);
        viewerTask = new ViewerTask(bookId);
        getDataFragment().setViewerTask(viewerTask);
        viewerTask.setListener(this);
        viewerTask.execute();
    }

    /**
     * The first synced media record is compared with the session's pending media. Both must map to
     * tasks that are ready or completed, and the synced record must be newer. Then it becomes the
     * pending media and a dialog offers it. For example, pending timestamp 100 and record 150 show
     * the dialog; 200 against 150 does not.
     */
    public void syncMediaRecords(BookRecordSet brs, MediaSession mediaSession, DownloadTaskList taskList, DownloadTask currentTask) {
        if (mediaSession != null) {
            List<MediaRecord> mediaRecords = brs.mediaRecords;
            if (mediaRecords.size() > 0) {
                MediaRecord record = mediaRecords.get(0);
                DownloadTask pendingTask = null;
                DownloadTask recordTask = null;
                List<DownloadTask> tasks = taskList.tasks;
                for (DownloadTask task : tasks) {
                    // With no pending media, pendingTask stays null, so the check below fails
                    // before pendingMedia is read.
                    if (mediaSession.pendingMedia != null && task.resourceId == mediaSession.pendingMedia.mediaId) {
                        pendingTask = task;
                    }

                    if (task.resourceId == record.mediaId) {
                        recordTask = task;
                    }

                    // Stops scanning once both tasks are found.
                    if (pendingTask != null && recordTask != null) {
                        break;
                    }
                }

                if (pendingTask != null && recordTask != null
                        && (pendingTask.isReady() || pendingTask.isCompleted())
                        && (recordTask.isReady() || recordTask.isCompleted())) {
                    if (mediaSession.pendingMedia.timestamp < record.timestamp) {
                        mediaSession.pendingMedia = record;
                        PageRecord pageRecord = null;
                        List<PageRecord> records = brs.records;
                        for (PageRecord r : records) {
                            if (r.pageId == record.mediaId) {
                                pageRecord = r;
                                break;
                            }
                        }
                        showMediaTurnPageDialog(mediaSession.pendingMedia, pageRecord);
                    }
                }
            }

            // With any non-null session, both pending values are cleared after every sync, whether
            // or not a dialog was shown.
            mediaSession.pendingMedia = null;
            mediaSession.pendingPage = null;
        }
    }

    /**
     * When media records exist, the page record matching the first one is used; otherwise the
     * first page record. A pending page record is offered when nothing is pending yet or it is
     * newer. The pending record is cleared at the end of every call.
     */
    public void syncRecords(BookRecordSet brs, OpenRequest request) {
        List<PageRecord> records = brs.records;
        if (records.size() > 0) {
            MediaRecord mediaRecord = null;
            List<MediaRecord> mediaRecords = brs.mediaRecords;
            if (mediaRecords.size() > 0) {
                mediaRecord = mediaRecords.get(0);
            }

            PageRecord pageRecord = null;
            if (mediaRecord != null) {
                for (PageRecord r : records) {
                    if (mediaRecord.mediaId == r.pageId) {
                        pageRecord = r;
                        break;
                    }
                }
            } else {
                pageRecord = records.get(0);
            }

            if (pageRecord != null && pageRecord.isPending()) {
                if (OpenRequest.pendingRecord == null || OpenRequest.pendingRecord.timestamp < pageRecord.timestamp) {
                    OpenRequest.pendingRecord = pageRecord;
                    showTurnPageDialog(OpenRequest.pendingRecord);
                }
            }
        }

        OpenRequest.pendingRecord = null;
    }

    /**
     * Same flow as openBookFromShelf, except that a BookActivity first prepares for exit. Outside
     * the mode 4 shelf path, request.readRecord must be non-null, and the paid flag comes from its
     * order.
     */
    public void handleOpenRequest(OpenRequest request) {
        if (ServerApi.isNetworkConnected()) {
            if (this instanceof BookActivity) {
                ((BookActivity)this).prepareForExit();
            }

            if (AppModeChecker.isMode4() && request.shelfResult != null) {
                openShelfResult(request.shelfResult, "", false);
            } else {
                ReadRecord readRecord = request.readRecord;
                openRecord(readRecord, "", readRecord.order != null && readRecord.order.isPaid());
            }

            VVPApplication app = VVPApplication.instance;
            app.bookOpenedFromViewer = true;
            app.viewerClosed = true;
        } else {
            showNoNetwork();
        }
    }

    /**
     * Order matters: the fragment must be attached before binding. bookId must be read before
     * loadItems, which passes it to the new task.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resetCaches();
        registerPayReceiver();
        attachDataFragment();
        registerTurnPageListeners();
        bindViewerTask();
        bookId = getIntent().getIntExtra("KEY_BOOK_ID", -1);
        bookType = getIntent().getIntExtra("KEY_BOOK_TYPE", -1);
        // A non-null saved state marks re-creation, which restores position and bought and stops
        // onItemsLoaded from choosing a start item.
        restored = savedInstanceState != null;
        if (restored) {
            position = savedInstanceState.getInt("KEY_POSITION");
            bought = savedInstanceState.getBoolean("KEY_BOUGHT");
        }
        if (viewerTask == null) loadItems();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onSaveInstanceState detaches the task; a reader that comes back without being re-created
        // attaches to it again here (onCreate binds a new or re-created one).
        bindViewerTask();
    }

    /**
     * The receiver is unregistered before the base teardown.
     */
    @Override
    protected void onDestroy() {
        BroadcastSender.unregisterReceiver(payReceiver);
        releaseDatabases();

        super.onDestroy();
    }

    /**
     * The current page is ready: the stand-in shows its name, and it is kept as the current page
     * and lesson.
     */
    @Override
    public void onPageReady() {
        // Returns without changes before the book loads or when position is past the list end.
        if (book == null || position >= book.downloadTaskList.tasks.size()) return;
        // These static fields are shared with BookActivity and are read again in
        // onSaveInstanceState to log the access.
        BookActivity.currentTask = book.downloadTaskList.tasks.get(position);
        BookActivity.currentRecord = new ReadingRecord();
        BookActivity.currentRecord.position = position;
        ((TextView) findViewById(R.id.viewer_page)).setText(BookActivity.currentTask.title);
    }

    /**
     * Does not call the superclass. The book is closed first and then the viewer is finished as a
     * manual close.
     */
    @Override
    public void onBackPressed() {
        closeBook();
        exitViewer();
    }

    public void dismissAllDialogs() {
        DialogLauncher.dismissShareDialog(getSupportFragmentManager());
    }

    /**
     * position and bought are saved here and read back in onCreate when the screen is re-created.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_POSITION", position);
        outState.putBoolean("KEY_BOUGHT", bought);

        // Detaches the listener so the task does not call back into an instance that may be
        // recreated; onRestart attaches it again if this instance comes back.
        unbindViewerTask();

        // -1 stands in for the position or lesson id when there is no current record or task.
        BookOpener.getInstance().logBookAccess(bookId, bookType, BookActivity.currentRecord == null ? -1 : BookActivity.currentRecord.position, BookActivity.currentTask == null ? -1 : BookActivity.currentTask.lessonId);
    }

    /**
     * Reads the records that the dialogs stored in the clicked view's tags. A missing or
     * mismatched tag raises an exception that is printed and ignored, so the reader does not move.
     */
    private MessageDialogFragment.MessageCallback turnPageListener = new MessageCallbackAdapter() {
        @Override
        public void onAction(String tag, View view) {
            switch (tag) {
                case "FRAG_TAG_TURN_PAGE":
                    try {
                        PageRecord pageRecord = (PageRecord) view.getTag(R.id.alert_material_record);
                        onTurnPage(pageRecord);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "FRAG_TAG_TURN_PAGE_MEDIA":
                    try {
                        MediaRecord mediaRecord = (MediaRecord) view.getTag(R.id.alert_material_record_media);
                        PageRecord pageRecord = (PageRecord) view.getTag(R.id.alert_material_record);
                        onMediaTurnPage(mediaRecord, pageRecord);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
}
