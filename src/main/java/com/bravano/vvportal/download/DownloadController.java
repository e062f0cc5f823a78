/*
 * Static entry points that drive book, lesson and media downloads. They hand work to the
 * DownloadManager singleton, write states and progress through DownloadDao, and notify listeners
 * through BroadcastSender broadcasts and EventBus events. Requests from scans and book lists run
 * on the application's cached executor, open the main and resource databases, and close both in
 * finally; the book-processing paths also lock on the DownloadManager instance so they run one at
 * a time. State codes are plain integers shared with DownloadDao: 1 is written on start, 2 on
 * stop, 3 on completion, 4 on waiting and 5 on lesson errors. Checks on status 3 keep finished
 * books from being changed.
 */
package com.bravano.vvportal.download;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bootstrap.BookTypeUtil;
import com.bravano.vvportal.database.dao.download.DownloadDao;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.download.event.DownloadProgressEvent;
import com.bravano.vvportal.download.event.DownloadStatusEvent;
import com.bravano.vvportal.loading.event.LoadingEvent;
import com.bravano.vvportal.network.ServerApi;
import com.bravano.vvportal.data.download.task.model.DownloadItem;
import com.bravano.vvportal.data.download.task.model.VideoDownloadItem;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.BookShelfResult;
import com.bravano.vvportal.qr.QrEvent;
import com.bravano.vvportal.qr.QrResult;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * 应当为包含DB操作的下载任务工具类
 */

public class DownloadController {

    /**
     * Same as syncDownloadsAsync with showLoading false, so the refresh happens on the executor.
     */
    public static void syncDownloads() {
        syncDownloadsAsync(false);
    }

    /**
     * Queues one book under the signed-in user's id. With no user, nothing is queued, but both
     * connections are still opened and closed. Exceptions are not caught here; they reach the
     * handler in processDownloadTask.
     */
    private static void startDownloadTask(int bookId, int groupId) {
        ResourceDatabaseConnection conRes = ResourceDatabaseManager.getInstance().openDatabase();
        DbConnection conn = DatabaseManager.getInstance().openDatabase();
        try {
            if (VVPApplication.instance.userInfo != null)
                DownloadManager.getInstance()
                        .addDownloadTask(conn, conRes, bookId, groupId,
                                VVPApplication.instance.userInfo.userId, true, false, false);
        } finally {
            ResourceDatabaseManager.getInstance().closeDatabase();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Checks connectivity on the calling thread. When offline, only the sts_14022 toast is shown
     * and the scan result is dropped.
     */
    public static void handleDownloadEvent(QrEvent evt) {
        if (ServerApi.isNetworkConnected()) {
            processDownloadTask(evt.result);
        } else {
            Toast.makeText(VVPApplication.instance, R.string.sts_14022, Toast.LENGTH_SHORT).show();
        }
    }


    public static void processDownloadTask(final QrResult result) {
        // The work runs off the caller's thread. Locking on the DownloadManager singleton makes it
        // run one at a time with processBookInfo and processDownloadResult, which lock on the same
        // object.
        VVPApplication.instance.cachedExecutor.execute(() -> {
            try {
                synchronized (DownloadManager.getInstance()) {
                    // A book result is cast to BookInfo and queued alone. Any other type is
                    // treated as a bookshelf, and its list is queued only when BookTypeUtil does
                    // not exclude it and it holds at least one book.
                    if (BookTypeUtil.isBook(result.type)) {
                        BookInfo book = (BookInfo) result;
                        startDownloadTask(book.id, book.companyId);
                    } else {
                        BookShelfResult shelfResult = (BookShelfResult) result;
                        ArrayList<BookInfo> books = shelfResult.books;
                        if (!BookTypeUtil.isExcludedFromDownload(result) && !books.isEmpty()) {
                            startListDownload(books);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Used by processBookInfo and processDownloadResult; unlike startDownloadTask, it passes no
     * user id.
     */
    private static void downloadBook(DbConnection conn, ResourceDatabaseConnection conRes, BookInfo book) {
        DownloadManager.getInstance().downloadBook(conn, conRes, book.id);
    }

    /**
     * Does nothing when no user is signed in, so the list is skipped without notice in that case.
     */
    private static void downloadBookList(DbConnection conn, ResourceDatabaseConnection conRes, ArrayList<BookInfo> list) {
        if (VVPApplication.instance.userInfo != null)
            DownloadManager.getInstance().downloadBooksForUser(conn, conRes, list, VVPApplication.instance.userInfo.userId);
    }

    /**
     * 将书本置等待
     */
    public static void markBookWaiting(ResourceDatabaseConnection conRes, int bid) {
        DownloadDao.getInstance().updateDownloadState(conRes, 4, bid, 1);
    }

    /**
     * Marks the lesson finished (state 3) and forces its progress to 100. It then posts a progress
     * event with the lesson id, -1 in the slot where updateMediaStatus puts a media id, and false
     * where that method passes true.
     */
    public static void markLessonDone(ResourceDatabaseConnection conRes, int bookId, int lessonId) {
        DownloadDao.getInstance().updateLessonState(conRes, 3, bookId, lessonId);
        DownloadDao.getInstance().updateLessonProgress(conRes, bookId, lessonId, 100);
        EventBus.getDefault().post(new DownloadProgressEvent(bookId, -1, lessonId, false));
    }

    /**
     * 更新单节媒体下载状态并发送对应广播
     */
    public static void updateMediaStatus(ResourceDatabaseConnection conRes, int status, int bookId, int mediaId) {
        // The state is saved before any notification, so listeners that read the database see the
        // new value.
        DownloadDao.getInstance().updateMediaState(conRes, status, bookId, mediaId);
        String action;
        // Statuses 1, 2, 4 and 5 map to broadcast actions; for example, 5 gives
        // lesson_download_error with KEY_BOOK_ID and KEY_MEDIA_ID. Status 3 posts an EventBus
        // progress event instead and returns without a broadcast.
        switch (status) {
            case 1:
                action = "lesson_download_start";
                break;
            case 2:
                action = "lesson_download_stop";
                break;
            case 3:
                EventBus.getDefault().post(new DownloadProgressEvent(bookId, mediaId, -1, true));
                return;
            case 4:
                action = "lesson_download_wait";
                break;
            case 5:
                action = "lesson_download_error";
                break;
            // Any other status is still written above but sends no broadcast, because the empty
            // action fails the check below.
            default:
                action = "";
                break;
        }
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            intent.putExtra("KEY_BOOK_ID", bookId);
            intent.putExtra("KEY_MEDIA_ID", mediaId);
            BroadcastSender.sendBroadcast(intent);
        }
    }

    public static void updateBookProgress(ResourceDatabaseConnection conRes, int status, int bookId, int groupId, int progress) {
        // Status 3 is what markBookDone stores together with progress 100, so a progress report
        // carrying status 3 is ignored rather than overwriting that 100.
        if (status != 3) {
            DownloadDao.getInstance().updateBookProgress(conRes, bookId, groupId, progress);
            // Notifies twice: a download_update_progress broadcast and a DownloadStatusEvent with
            // code 3.
            broadcastDownloadEvent("download_update_progress", bookId, progress);
            EventBus.getDefault().post(new DownloadStatusEvent(3, bookId, progress));
        }
    }

    /**
     * 将下载项置等待
     */
    public static void markItemWaiting(ResourceDatabaseConnection conRes, DownloadItem item) {
        // Only an item with progress 0 is touched. It gets progress 3 both in memory and in the
        // database, and failures are printed and ignored.
        if (item.progress == 0) {
            try {
                item.progress = 3;
                DownloadDao.getInstance().updateBookProgress(conRes, item.bookId, item.groupId, 3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 把下载项状态调整成正确状态（停止，已下载）
     */
    public static void resolveItemState(ResourceDatabaseConnection conRes, DownloadItem item, boolean bookStopped) {
        // Completion is read from the database, and applyItemState decides what to write.
        applyItemState(conRes, item, bookStopped, DownloadDao.getInstance().isBookDownloaded(conRes, item.bookId));
    }

    private static void applyItemState(ResourceDatabaseConnection conRes, DownloadItem item, boolean bookStopped, boolean isComplete) {
        // Completion wins over bookStopped: a downloaded book becomes state 3 with progress 100
        // even if a stop was requested. When neither holds, nothing changes.
        if (isComplete) {
            item.status = 3;
            item.progress = 100;
            markBookDone(conRes, item.bookId, item.groupId);
        } else if (bookStopped) {
            markBookStopped(conRes, item.bookId, item.groupId);
        }
    }

    /**
     * Runs on the calling thread with the caller's connection, unlike syncDownloadsAsync, which
     * opens its own connection on the executor.
     */
    public static void refreshDownloads(ResourceDatabaseConnection conRes, boolean showLoading) {
        DownloadManager.getInstance().refreshDownloads(conRes, showLoading);
    }

    /**
     * 发送单节视频下载进度广播
     */
    public static void postSingleVideoProgress(VideoDownloadItem item, float progress) {
        // Shares the lesson_download_update_progress action with updateLessonProgress but carries
        // KEY_BOOK_ID, KEY_MEDIA_ID and a float progress, so receivers of that action must check
        // which keys are present.
        Intent intent = new Intent("lesson_download_update_progress");
        intent.putExtra("KEY_BOOK_ID", item.bookId);
        intent.putExtra("KEY_MEDIA_ID", item.mediaId);
        intent.putExtra("KEY_SINGLE_VIDEO_PROGRESS", progress);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * Book-level broadcasts use KEY_DOWNLOAD_ID and KEY_DOWNLOAD_PROGRESS, unlike the lesson and
     * media keys used elsewhere in this class.
     */
    private static void broadcastDownloadEvent(String action, int bookId, int progress) {
        Intent intent = new Intent(action);
        intent.putExtra("KEY_DOWNLOAD_ID", bookId);
        intent.putExtra("KEY_DOWNLOAD_PROGRESS", progress);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * Reached only from processDownloadTask, while it holds the DownloadManager lock.
     */
    private static void startListDownload(ArrayList<BookInfo> books) {
        DbConnection conn = DatabaseManager.getInstance().openDatabase();
        ResourceDatabaseConnection conRes = ResourceDatabaseManager.getInstance().openDatabase();
        try {
            if (VVPApplication.instance.userInfo != null) {
                DownloadManager mgr = DownloadManager.getInstance();
                // If downloadBooks throws, the error is logged and the same list is retried
                // through downloadBooksForUser with the signed-in user's id.
                try {
                    mgr.downloadBooks(conn, conRes, books);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    mgr.downloadBooksForUser(conn, conRes, books, VVPApplication.instance.userInfo.userId);
                }
            }
        } finally {
            // Both connections are closed even when the fallback also throws; that exception then
            // goes up to processDownloadTask, which prints it.
            DatabaseManager.getInstance().closeDatabase();
            ResourceDatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Clamps only the upper end: 150 becomes 100, while negative values pass through. It posts a
     * LoadingEvent with code 1, where postLoadingInit uses 0.
     */
    public static void postLoadingProgress(int startType, int progress) {
        if (progress > 100) progress = 100;

        EventBus.getDefault().post(new LoadingEvent(1, startType, progress));
    }

    /**
     * Re-adds a task with the flags false, true and addToHead, where startDownloadTask passes
     * true, false, false. It does not take the DownloadManager lock that the scan paths take.
     */
    public static void resumeDownloadTask(final int bid, final int pid, final boolean addToHead) {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            DbConnection conn = DatabaseManager.getInstance().openDatabase();
            ResourceDatabaseConnection conRes = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                if (VVPApplication.instance.userInfo != null) {
                    DownloadManager.getInstance().addDownloadTask(conn, conRes, bid, pid, VVPApplication.instance.userInfo.userId, false, true, addToHead);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });

    }

    /**
     * The connections are opened only after the lock is acquired, so a task waiting for the lock
     * holds no connection.
     */
    public static void processBookInfo(final BookInfo book) {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            synchronized (DownloadManager.getInstance()) {
                DbConnection conn = DatabaseManager.getInstance().openDatabase();
                ResourceDatabaseConnection conRes = ResourceDatabaseManager.getInstance().openDatabase();
                try {
                    downloadBook(conn, conRes, book);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                    ResourceDatabaseManager.getInstance().closeDatabase();
                }
            }
        });
    }

    public static void markLessonFailed(ResourceDatabaseConnection conRes, int bookId, int lessonId) {
        DownloadDao.getInstance().updateLessonState(conRes, 5, bookId, lessonId);
        Intent intent = new Intent("lesson_download_error");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonId);
        BroadcastSender.sendBroadcast(intent);
    }

    public static void markBookStarted(ResourceDatabaseConnection conRes, int status, int bookId, int groupId) {
        // Acts only while the book is in the DownloadManager queue and not already finished
        // (status 3); otherwise nothing is written or sent.
        if (DownloadManager.getInstance().isInQueue(bookId) && status != 3) {
            DownloadDao.getInstance().updateBookState(conRes, bookId, groupId, 1);
            broadcastDownloadEvent("download_start", bookId, 0);
            EventBus.getDefault().post(new DownloadStatusEvent(1, bookId, 0));
        }
    }

    public static void removeLocalItem(ResourceDatabaseConnection conRes, DownloadItem item) {
        try {
            // Only media, course and file items are removed from the local records; other types
            // are left in place, and failures are printed and ignored.
            if (BookTypeUtil.isMediaType(item.type) || BookTypeUtil.isCourseType(item.type) || BookTypeUtil.isFileType(item.type)) {
                DownloadDao.getInstance().deleteLocalItem(conRes, item.bookId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 把选择的下载项中下载中或等待中的全部停止
     */
    public static void stopPendingDownloads(final ArrayList<BookInfo> list, final int group) {
        // Waits 500 ms on the executor thread before stopping; if interrupted, the interruption is
        // logged and the stop still goes ahead.
        VVPApplication.instance.cachedExecutor.execute(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                ErrorLogger.log(e);
            }
            ResourceDatabaseConnection conRes = ResourceDatabaseManager.getInstance().openDatabase();

            try {
                // The try wraps the whole loop, so an exception on one book leaves the books after
                // it untouched. Every book is stopped with the same group value passed in.
                for (BookInfo book : list) {
                    // Only downloading (1) or waiting (4) books are stopped.
                    if (book.downloadState == 1 || book.downloadState == 4) {
                        markBookStopped(conRes, book.id, group);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * Opens a resource connection for each call and closes it afterwards; refresh errors are
     * logged, not thrown.
     */
    public static void syncDownloadsAsync(final boolean showLoading) {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            ResourceDatabaseConnection conRes = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                DownloadManager.getInstance().refreshDownloads(conRes, showLoading);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * Posts DownloadStatusEvent code 2, the same code markBookStopped uses, so EventBus listeners
     * cannot tell an error from a stop. Broadcast receivers can tell them apart by action.
     */
    public static void broadcastError(int bookId) {
        broadcastDownloadEvent("download_error", bookId, 0);
        EventBus.getDefault().post(new DownloadStatusEvent(2, bookId, 0));
    }

    public static void postLoadingInit(int startType, int progress) {
        // The progress is capped at 100.
        if (progress > 100) progress = 100;

        EventBus.getDefault().post(new LoadingEvent(0, startType, progress));
    }

    /**
     * Differs from processDownloadTask in three ways: the type test uses isBookEvent on the whole
     * event; a single book goes through downloadBook; a list skips the isExcludedFromDownload
     * check and is queued only for a signed-in user.
     */
    public static void processDownloadResult(final QrEvent event) {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            synchronized (DownloadManager.getInstance()) {
                DbConnection conn = DatabaseManager.getInstance().openDatabase();
                ResourceDatabaseConnection conRes = ResourceDatabaseManager.getInstance().openDatabase();
                try {
                    if (BookTypeUtil.isBookEvent(event)) {
                        BookInfo book = (BookInfo) event.result;
                        downloadBook(conn, conRes, book);
                    } else {
                        BookShelfResult result = (BookShelfResult) event.result;
                        ArrayList<BookInfo> books = result.books;
                        if (!books.isEmpty()) {
                            downloadBookList(conn, conRes, books);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                    ResourceDatabaseManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Lesson broadcasts carry KEY_PARAM_COURSE_ID and KEY_PARAM_LESSON_NO, not the KEY_BOOK_ID
     * pair that updateMediaStatus sends.
     */
    public static void markLessonStarted(ResourceDatabaseConnection conRes, int bookId, int lessonId) {
        DownloadDao.getInstance().updateLessonState(conRes, 1, bookId, lessonId);
        Intent intent = new Intent("lesson_download_start");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonId);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * Uses the same checks as markBookStarted (queued and not finished) but writes state 4 and
     * sends only the download_wait broadcast, with no EventBus event.
     */
    public static void markBookQueued(ResourceDatabaseConnection conRes, int status, int bookId, int groupId) {
        if (DownloadManager.getInstance().isInQueue(bookId) && status != 3) {
            DownloadDao.getInstance().updateBookState(conRes, bookId, groupId, 4);
            broadcastDownloadEvent("download_wait", bookId, 0);
        }
    }

    public static void pauseItemDownload(ResourceDatabaseConnection conRes, DownloadItem item) {
        try {
            // Group items are paused through pauseItemGroup and single ones through pauseItem;
            // errors are printed and ignored.
            if (item.isGroup) {
                DownloadDao.getInstance().pauseItemGroup(conRes, item.bookId);
            } else {
                DownloadDao.getInstance().pauseItem(conRes, item.bookId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only hands the book id to DownloadManager on the executor; no connections are opened here.
     */
    public static void retryAsync(final int bookId) {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            try {
                DownloadManager.getInstance().retryDownload(bookId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread.
     */
    public static void stopDownload(int bookId) {
        DownloadManager.getInstance().stopDownload(bookId);
    }

    public static void markLessonStopped(ResourceDatabaseConnection conRes, int bookId, int lessonId) {
        DownloadDao.getInstance().updateLessonState(conRes, 2, bookId, lessonId);
        Intent intent = new Intent("lesson_download_stop");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonId);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * Stores the lesson progress, then broadcasts it with the lesson keys; the value is not
     * clamped here.
     */
    public static void updateLessonProgress(ResourceDatabaseConnection conRes, int bookId, int lessonId, int progress) {
        DownloadDao.getInstance().updateLessonProgress(conRes, bookId, lessonId, progress);
        Intent intent = new Intent("lesson_download_update_progress");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonId);
        intent.putExtra("KEY_PARAM_LESSON_PROGRESS", progress);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * Both connections are opened because removeDownload takes the main and the resource database.
     */
    public static void removeBookAsync(final int bookId) {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            DbConnection conn = DatabaseManager.getInstance().openDatabase();
            ResourceDatabaseConnection conRes = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                DownloadManager.getInstance().removeDownload(conn, conRes, bookId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    public static void markLessonWaiting(ResourceDatabaseConnection conRes, int bookId, int lessonId) {
        DownloadDao.getInstance().updateLessonState(conRes, 4, bookId, lessonId);
        Intent intent = new Intent("lesson_download_wait");
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonId);
        BroadcastSender.sendBroadcast(intent);
    }

    public static void markBookDone(ResourceDatabaseConnection conRes, int bookId, int groupId) {
        // Writes state 3 and progress 100 together, the pair that updateBookProgress relies on to
        // ignore late reports. It then posts DownloadStatusEvent code 4.
        DownloadDao.getInstance().updateBookState(conRes, bookId, groupId, 3);
        DownloadDao.getInstance().updateBookProgress(conRes, bookId, groupId, 100);
        broadcastDownloadEvent("download_ok", bookId, 0);
        EventBus.getDefault().post(new DownloadStatusEvent(4, bookId, 0));
    }

    public static void markBookStopped(ResourceDatabaseConnection conRes, int bookId, int groupId) {
        // A fully downloaded book is left alone, so a stop never turns a finished book back into a
        // stopped one. Otherwise, the book goes to state 2 and its items are stopped before the
        // download_stop broadcast and a DownloadStatusEvent with code 2.
        if (!DownloadDao.getInstance().isBookDownloaded(conRes, bookId)) {
            DownloadDao.getInstance().updateBookState(conRes, bookId, groupId, 2);
            DownloadDao.getInstance().stopBookItems(conRes, bookId, groupId);
            broadcastDownloadEvent("download_stop", bookId, 0);
            EventBus.getDefault().post(new DownloadStatusEvent(2, bookId, 0));
        }
    }

    public static void removeBook(ResourceDatabaseConnection conRes, int bookId, int groupId) {
        DownloadDao.getInstance().deleteBook(conRes, bookId);
    }


}
