/*
 * Opens books and shelf items in the matching screen, and runs the background database and file
 * work that goes with reading them. Open requests branch on item type: micro-lib items are looked
 * up off the main thread and started with their own extras, multimedia courses load the book and
 * its lessons and post a BookDetailEvent, and other types start ViewerLoadingActivity after
 * posting a playback event. Before a launch, the book and lesson for BookActivity are staged in
 * its static pending fields. The singleton also holds the current book session, which
 * setCurrentBook fills and clearBookSession tears down. It keeps a five-value last-read record in
 * AppPrefs that resumeLastBook uses to reopen a book read within the last 24 hours.
 */
package com.bravano.vvportal.account.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;

import androidx.core.util.Pair;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.bookstore.event.BookDetailEvent;
import com.bravano.vvportal.bootstrap.BookFileUtil;
import com.bravano.vvportal.bootstrap.ItemTypeUtil;
import com.bravano.vvportal.database.BookOpenRecorder;
import com.bravano.vvportal.database.ClassroomDatabase;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.database.dao.BookRecordDao;
import com.bravano.vvportal.database.dao.PendingBookDao;
import com.bravano.vvportal.database.dao.book.BookStoreQuery;
import com.bravano.vvportal.database.dao.resource.BookResourceDao;
import com.bravano.vvportal.database.dao.resource.LessonDao;
import com.bravano.vvportal.download.DownloadController;
import com.bravano.vvportal.download.NoteHighlightManager;
import com.bravano.vvportal.download.lesson.LessonPageQuery;
import com.bravano.vvportal.epubx.activity.model.EpubChapter;
import com.bravano.vvportal.epubx.activity.model.EpubPosition;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.helper.FileCacheUtil;
import com.bravano.vvportal.helper.NoteHelper;
import com.bravano.vvportal.loading.ViewerLoadingActivity;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.multimedia.event.NowPlayingItemChangedEvent;
import com.bravano.vvportal.multimedia.event.StartMultimediaReadingEvent;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.multimedia.model.DownloadTaskList;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.BookShelfResult;
import com.bravano.vvportal.qr.PageSize;
import com.bravano.vvportal.qr.ShelfEntry;
import com.bravano.vvportal.qr.ShelfItem;
import com.bravano.vvportal.reader.data.lesson.model.CommentHighlight;
import com.bravano.vvportal.reader.data.lesson.model.LessonPage;
import com.bravano.vvportal.record.ReadRecorder;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookOpener {
    /**
     * The current book session. -1 means no session; setCurrentBook writes these fields and
     * clearBookSession reads them to decide what to stop.
     */
    private int bookId = -1;
    private int subBookId = -1;
    private int bookType = -1;

    /**
     * volatile makes a thread that reads a non-null instance also see it fully built, which the
     * unlocked first check in getInstance relies on.
     */
    private volatile static BookOpener instance;

    private BookOpener() {
        super();
    }

    public static BookOpener getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both passed the outer check from each building one.
        if (instance == null) {
            synchronized (BookOpener.class) {
                if (instance == null) {
                    instance = new BookOpener();
                }
            }
        }
        return instance;
    }

    /**
     * Micro-lib types go to MicroLibActivity with IS_PURE set to false, and every other type goes
     * to the loading screen. Callers add the book extras afterwards, mostly through launchBook.
     */
    private Intent createOpenIntent(Activity act, int bookType) {
        Intent intent;
        if (ItemTypeUtil.isMicroLib(bookType)) {
            intent = new Intent(act, MicroLibActivity.class);
            intent.putExtra("IS_PURE", false);
        } else {
            intent = new Intent(act, ViewerLoadingActivity.class);
        }
        return intent;
    }

    /**
     * 打开书
     */
    public void openBook(Activity bookShelfActivity, int bookID, int bookType) {
        // Passing null book and task clears any staged BookActivity values. This path goes through
        // openBookWithRecord, which launches with recording off.
        openBookWithRecord(bookShelfActivity, bookID, bookType, null, null);
    }

    public void openBookFromItem(Activity bookShelfActivity, BookInfo book) {
        // The BookInfo must be non-null; its id, type, cid, cidf and idf are passed to startBook
        // unchanged.
        startBook(bookShelfActivity, book.id, book.type, book.cid, book.cidf, book.idf);
    }

    public void openBookFromItemAt(Activity bookShelfActivity, BookInfo book, int lessonId, boolean openMediaPlaylist) {
        // Same as openBookFromItem, but the lesson id and playlist flag reach the viewer through
        // openBookLesson.
        openBookByType(bookShelfActivity, book.id, book.cid, book.cidf, book.idf, book.type, lessonId, openMediaPlaylist);
    }

    public void openBookWithRecord(Activity bookShelfActivity, int bookId, int bookType, BookInfo book, DownloadTask task) {
        // The staged values are set before the type check, so they are set on the micro-lib path
        // too. That path later clears them again in startMicroLibBook, which stages nulls before
        // launching.
        BookOpener.setBookActivityParams(book, task);
        if (ItemTypeUtil.isMicroLib(bookType)) {
            openBookAsync(bookShelfActivity, bookId);
        } else {
            // With no signed-in user nothing opens. When a book does open here, launchBook gets
            // recording off with cid 0 and empty identifiers, so BookOpenRecorder is not called.
            if (VVPApplication.instance.userInfo != null) {
                postMultimediaEvent(bookId, bookType);
                Intent intent = createOpenIntent(bookShelfActivity, bookType);
                launchBook(bookShelfActivity, intent, bookId, bookType, false, 0, "", "");
            }
        }
    }

    public void startBook(Activity bookShelfActivity, int bookId, int bookTypeIndex, int cid, String cidf, String idf) {
        // Three routes: micro-lib items are looked up and opened off the main thread, multimedia
        // courses only post a detail event, and every other type opens the viewer with the open
        // recorded.
        if (ItemTypeUtil.isMicroLib(bookTypeIndex)) {
            openBookAsync(bookShelfActivity, bookId);
        } else if (ItemTypeUtil.isMultimediaCourse(bookTypeIndex)) {
            postBookLoadedEvent(bookShelfActivity, bookId);
        } else {
            if (VVPApplication.instance.userInfo != null) {
                postMultimediaEvent(bookId, bookTypeIndex);
                Intent intent = createOpenIntent(bookShelfActivity, bookTypeIndex);
                // Clears any book or lesson staged by an earlier openBookWithRecord, so
                // BookActivity does not pick up stale values.
                setBookActivityParams(null, null);
                launchBook(bookShelfActivity, intent, bookId, bookTypeIndex, true, cid, cidf, idf);
            }
        }
    }

    public void openBookByType(Activity bookShelfActivity, int bookId, int cid, String cidf, String idf, int bookTypeInd, int lessonId, boolean openMediaPlaylist) {
        // Same branching as startBook, except that the viewer case also carries the lesson id and
        // playlist flag.
        if (ItemTypeUtil.isMicroLib(bookTypeInd)) {
            openBookAsync(bookShelfActivity, bookId);
        } else if (ItemTypeUtil.isMultimediaCourse(bookTypeInd)) {
            postBookLoadedEvent(bookShelfActivity, bookId);
        } else {
            openBookLesson(bookShelfActivity, bookId, cid, cidf, idf, bookTypeInd, lessonId, openMediaPlaylist);
        }
    }

    public void resumeLastBook(Activity bookShelfActivity) {
        // Reading prefs and querying the databases run on the shared cached executor, so the
        // caller's thread is not blocked.
        VVPApplication.instance.cachedExecutor.execute(() -> {
            List<Integer> list = AppPrefs.getLastRead();
            // five values are stored: book, type, access time, position, lesson
            if (list == null || list.size() != 5)
                return;
            int bookId = list.get(0);
            int bookType = list.get(1);
            int accessTime = list.get(2);
            // Access time is in epoch seconds, and 60*60*24 is 86400. For example, a record saved
            // at 1000 and read at 87400 differs by 86400 and is dropped, while one read at 87399
            // is reopened. A record cleared by resetAccessLog has book id -1 and is always
            // skipped.
            if (bookId == -1 || bookType == -1 || (int) (System.currentTimeMillis() / 1000) - accessTime >= 60 * 60 * 24) {
                return;
            }

            BookInfo bookInfo = null;
            DownloadTask task = null;

            int position = list.get(3);
            int lessonId = list.get(4);
            // Book and lesson are looked up only when both position and lesson were saved.
            // Otherwise the book opens with null staged values.
            if (position != -1 && lessonId != -1) {
                DbConnection dbConnection = DatabaseManager.getInstance().openDatabase();
                ResourceDatabaseConnection resourceDatabaseConnection = ResourceDatabaseManager.getInstance().openDatabase();
                try {
                    bookInfo = BookStoreQuery.getInstance().getBook(dbConnection, resourceDatabaseConnection, bookId);

                    // Picks the first returned lesson whose id matches the saved one. If none
                    // matches, task stays null and only the book is staged.
                    List<DownloadTask> downloadTaskList = LessonDao.getInstance().queryLessons(resourceDatabaseConnection, bookId, 10, false, false).tasks;
                    for (DownloadTask task1 : downloadTaskList) {
                        if (task1.lessonId == lessonId) {
                            task = task1;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A failed lookup is printed and the book is still opened with whatever values
                    // were found before the failure.
                    e.printStackTrace();
                } finally {
                    // Each openDatabase call above is paired with a closeDatabase here, so the
                    // connections are released even when the query throws.
                    DatabaseManager.getInstance().closeDatabase();
                    ResourceDatabaseManager.getInstance().closeDatabase();
                }
            }

            // This runs on the executor thread, not the UI thread.
            openBookWithRecord(bookShelfActivity, bookId, bookType, bookInfo, task);
        });
    }

    /**
     * No-op without a signed-in user. The lesson id and playlist flag ride on the intent alongside
     * the book id and type that launchBook adds.
     */
    public void openBookLesson(Activity bookShelfActivity, int bookId, int cid, String cidf, String idf, int bookTypeIndex, int lessonId, boolean openMediaPlaylist) {
        if (VVPApplication.instance.userInfo != null) {
            postMultimediaEvent(bookId, bookTypeIndex);
            Intent intent = createOpenIntent(bookShelfActivity, bookTypeIndex);
            intent.putExtra("KEY_BOOK_LESSON_ID", lessonId);
            intent.putExtra("KEY_OPEN_MEDIA_PLAYLIST", openMediaPlaylist);
            setBookActivityParams(null, null);
            launchBook(bookShelfActivity, intent, bookId, bookTypeIndex, true, cid, cidf, idf);
        }
    }

    /**
     * Static hand-off to BookActivity. Whatever is set here stays until the next call, so passing
     * nulls is how a launch avoids reusing an earlier book or lesson.
     */
    public static void setBookActivityParams(BookInfo bookInfo, DownloadTask task) {
        BookActivity.pendingBookInfo = bookInfo;
        BookActivity.pendingLesson = task;
    }

    private void launchBook(Activity bookShelfActivity, Intent intent, int bookId, int bookTypeIndex, boolean needRecord, int cid, String cidf, String idf) {
        // The viewer receives the book id and type under these keys, and every launch path in this
        // class goes through here.
        intent.putExtra("KEY_BOOK_ID", bookId);
        intent.putExtra("KEY_BOOK_TYPE", bookTypeIndex);
        bookShelfActivity.startActivity(intent);
        // Recording happens after startActivity and reads userInfo.userId. Every caller in this
        // class checks that userInfo is non-null before getting here.
        if (needRecord) {
            BookOpenRecorder.record(VVPApplication.instance.userInfo.userId, bookId, 1, cid, cidf, idf, null);
        }
    }

    private void startMicroLibBook(
            Activity bookShelfActivity, int bookId, int bookTypeIndex, String idf, int cid,
            String cidf, String bookName) {
        // Runs on the io scheduler thread from openBookAsync. Setting the current book with
        // sub-book -1 lets clearBookSession later stop downloads and clear cache for this book.
        VVPApplication.setPendingPosition(bookId, true);
        setCurrentBook(bookId, -1, bookTypeIndex);

        postMultimediaEvent(bookId, bookTypeIndex);

        Intent intent = createOpenIntent(bookShelfActivity, bookTypeIndex);
        intent.putExtra("KEY_MICRO_LIB_BOOK_ID", bookId);
        // Epoch seconds at launch time.
        intent.putExtra("KEY_MICRO_LIB_BV", System.currentTimeMillis() / 1000L);
        intent.putExtra("KEY_MICRO_LIB_BOOK_IDF", idf);
        intent.putExtra("KEY_MICRO_LIB_BOOK_CID", cid);
        intent.putExtra("KEY_MICRO_LIB_BOOK_CIDF", cidf);
        intent.putExtra("KEY_MICRO_LIB_BOOK_NAME", bookName);
        BookOpener.setBookActivityParams(null, null);
        launchBook(bookShelfActivity, intent, bookId, bookTypeIndex, true, cid, cidf, idf);
    }

    /**
     * The book's stored type, not the caller's, picks the intent and extras. If the book is not
     * found, nothing opens, and errors are only logged. Without a signed-in user, no lookup runs.
     */
    @SuppressLint("CheckResult")
    private void openBookAsync(Activity activity, int bookId) {
        if (VVPApplication.instance.userInfo != null) {
            Completable.create(emitter -> {
                DbConnection dbConnection = DatabaseManager.getInstance().openDatabase();
                ResourceDatabaseConnection resourceDatabaseConnection = ResourceDatabaseManager.getInstance().openDatabase();
                try {
                    BookInfo bookInfo = BookStoreQuery.getInstance().getBook(dbConnection, resourceDatabaseConnection, bookId);
                    if (bookInfo != null) {
                        startMicroLibBook(activity, bookId, bookInfo.type, bookInfo.idf, bookInfo.cid, bookInfo.cidf, bookInfo.name);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                    ResourceDatabaseManager.getInstance().closeDatabase();
                }
            }).subscribeOn(Schedulers.io()).subscribe(() -> {
            }, ErrorLogger::log);
        }
    }

    private void postBookLoadedEvent(Activity activity, int bookId) {
        // The book and its lessons are read on the io scheduler, and the result is delivered on
        // the main thread. The lesson query uses the type from the loaded book.
        Single.create((SingleOnSubscribe<Pair<BookInfo, DownloadTaskList>>) emitter -> {
            DbConnection dbConnection = DatabaseManager.getInstance().openDatabase();
            ResourceDatabaseConnection resourceDatabaseConnection = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                BookInfo bookInfo = BookStoreQuery.getInstance().getBook(dbConnection, resourceDatabaseConnection, bookId);
                DownloadTaskList downloadTaskList = LessonDao.getInstance().queryLessons(resourceDatabaseConnection, bookId, bookInfo.type, false, false);
                emitter.onSuccess(new Pair<>(bookInfo, downloadTaskList));
            } catch (Exception e) {
                // An exception here is printed and no value is emitted, so the subscriber below
                // posts nothing.
                e.printStackTrace();
            } finally {
                DatabaseManager.getInstance().closeDatabase();
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(bookInfoDownloadTaskListPair -> {
            if (bookInfoDownloadTaskListPair != null) {
                BookInfo bookInfo = bookInfoDownloadTaskListPair.first;
                DownloadTaskList downloadTaskList = bookInfoDownloadTaskListPair.second;

                // Only a BookStoreActivity caller gets the detail event. For any other activity
                // the loaded data is dropped.
                if (activity instanceof BookStoreActivity) {
                    EventBus.getDefault().post(new BookDetailEvent(bookInfo, downloadTaskList, null, -1, -1, -1));
                }
            }
        }, ErrorLogger::log);
    }

    /*为指定页数的page根据差集着色
     * */
    public Bitmap drawRectsOnBitmap(Bitmap bitmap, RectF pdfRect, HashMap<Integer, RectF> rectHashMap, ArrayList<Integer> singlePointIdsInTheCollection) {
        // Scale from PDF units to bitmap pixels, taken from widths only, so heights use the same
        // factor. For a 600-wide PDF rect and a 1200-pixel bitmap the ratio is 2.0, and a rect at
        // left 10 is drawn from pixel 20. The bitmap is drawn on in place and the same object is
        // returned, so it must be mutable.
        float pdfWidth = pdfRect.width();
        double ratio = bitmap.getWidth() / pdfWidth;

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (Map.Entry<Integer, RectF> e : rectHashMap.entrySet()) {
            RectF rectF = e.getValue();

            int color;
            //在差集中的标注为minuend
            boolean minuend = null != singlePointIdsInTheCollection && singlePointIdsInTheCollection.contains(e.getKey());

            if (minuend) {
                color = Color.RED;
            } else {
                color = Color.YELLOW;
            }

            paint.setColor(color);
            // setColor also replaces the alpha with the color's own, so the translucency has to be
            // set after it on each pass.
            paint.setAlpha(138);
            // The scaled edges are truncated toward zero by the int casts. For example, 10.7 * 2.0
            // = 21.4 is drawn at pixel 21.
            canvas.drawRect((int) (rectF.left * ratio), (int) (rectF.top * ratio), (int) (rectF.right * ratio), (int) (rectF.bottom * ratio), paint);
        }
        return bitmap;
    }

    public PageSize getPageSize(ResourceDatabaseConnection resourceDatabaseConnection, int lessonId) {
        // Returns null with no signed-in user, 0 by 0 when the lesson has no page record, and the
        // stored page size otherwise.
        PageSize pageSize = null;
        if (VVPApplication.instance.userInfo != null) {
            LessonPage lesson = LessonPageQuery.getInstance().getLessonPage(resourceDatabaseConnection, lessonId, VVPApplication.instance.userInfo.userId);
            if (lesson != null) {
                pageSize = new PageSize(lesson.pageWidth, lesson.pageHeight);
            } else {
                pageSize = new PageSize(0, 0);
            }
        }
        return pageSize;
    }

    /**
     * 删除整个目录的缓存（包含子目录）
     */
    public void clearCache(int bookId) {
        // The cache directory is resolved on the caller's thread, but the recursive delete runs on
        // the executor. Failures are only printed.
        File file = FileCacheUtil.getMediaCacheFile(bookId);
        VVPApplication.instance.cachedExecutor.execute(() -> {
            try {
                FileCacheUtil.deleteRecursively(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void clearCache() {
        // Same as the per-book overload, but it deletes the system log media cache directory.
        File file = FileCacheUtil.getSystemLogMediaCacheFile();
        VVPApplication.instance.cachedExecutor.execute(() -> {
            try {
                FileCacheUtil.deleteRecursively(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void updateReadRecord(int bookId, int lessonId) {
        // Each executor task opens its own resource connection and closes it in finally, the same
        // pattern the later write methods follow.
        VVPApplication.instance.cachedExecutor.execute(() -> {
            ResourceDatabaseConnection resourceDatabaseConnection = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                LessonDao.getInstance().updateReadRecord(resourceDatabaseConnection, bookId, lessonId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    public void resetBookFile(int serialId, String localFileName) {
        // Both steps run in one task and in this order: the file record is deleted first, then the
        // local file name is set for the same serial id. If the delete throws, the name is not
        // set.
        VVPApplication.instance.cachedExecutor.execute(() -> {
            ResourceDatabaseConnection resourceDatabaseConnection = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                LessonDao.getInstance().deleteFileRecord(resourceDatabaseConnection, serialId);
                LessonDao.getInstance().setFileName(resourceDatabaseConnection, serialId, localFileName);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    void saveRecord(int index, BookInfo book, DownloadTask lesson, DownloadTaskList lessonList) {
        // Both recordings share one executor task, so the lesson is always recorded before the
        // lesson list.
        VVPApplication.instance.cachedExecutor.execute(() -> {
            ReadRecorder.recordLesson(book, lesson, index);
            ReadRecorder.recordLessonList(book, lesson, lessonList);
        });
    }

    public void stopBookMedia(ShelfEntry info) {
        // A single-book entry removes one book from playback. Any other entry is cast to
        // BookShelfResult, and every book it contains is removed.
        if (ItemTypeUtil.isSingleBook(info.type)) {
            MultimediaService.removeBook(info.item.id);
        } else {
            List<BookInfo> list = ((BookShelfResult) info.item).books;
            for (BookInfo m : list) {
                MultimediaService.removeBook(m.id);
            }
        }
    }

    public void saveReadingProgress(int bookId, int lessonId, float index, int localPage, boolean isPage, String percent, long speed) {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            ResourceDatabaseConnection resourceDatabaseConnection = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                // Upsert by lookup: a null or empty stored progress inserts a new row, and
                // anything else updates the existing one with the same keys.
                String existProgress = LessonDao.getInstance().queryProgress(resourceDatabaseConnection, bookId, lessonId, index, localPage, isPage);
                if (existProgress == null || existProgress.isEmpty()) {
                    LessonDao.getInstance().insertProgress(resourceDatabaseConnection, bookId, lessonId, index, localPage, isPage, percent, speed);
                } else {
                    LessonDao.getInstance().updateProgress(resourceDatabaseConnection, bookId, lessonId, index, localPage, isPage, percent, speed);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    public void updateBookStatus(int bookId, int lessonId, int status) {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            ResourceDatabaseConnection resourceDatabaseConnection = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                // The DAO takes the lesson id before the book id, the reverse of this method's
                // parameter order.
                LessonDao.getInstance().updateStatus(resourceDatabaseConnection, lessonId, bookId, status);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    public void logBookAccess(int bookId, int bookType, int position, int lessonId) {
        // Writes the five values resumeLastBook reads back: book, type, access time in epoch
        // seconds, position and lesson.
        AppPrefs.saveLastRead(bookId, bookType, (int) (System.currentTimeMillis() / 1000L), position, lessonId);
    }

    public void refreshNoteHighlights(int bookId, int lessonId, boolean isPDF, int size, int bookType, boolean needNotSelectLastPosition) {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            ResourceDatabaseConnection resourceDatabaseConnection = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                // The split result is read by position: bookmarks, shares, multi-comment ids and
                // single-comment ids. Only the single-comment ids are resolved to highlight rows
                // here.
                ArrayList<ArrayList<Integer>> result = NoteHelper.splitNoteIds(bookId, lessonId, isPDF, size);
                ArrayList<Integer> bookmarkList = result.get(0);
                ArrayList<Integer> shareList = result.get(1);
                ArrayList<Integer> multiCommentList = result.get(2);
                ArrayList<Integer> singleCommentList = result.get(3);
                ArrayList<CommentHighlight> commentHighlightList = LessonDao.getInstance().queryCommentHighlights(resourceDatabaseConnection, bookId, singleCommentList);

                // The manager is refreshed only when at least one list has entries. For example, 0
                // bookmarks, 0 shares, 0 multi comments and 2 highlights sum to 2, so it
                // refreshes.
                if (bookmarkList.size() + shareList.size() + multiCommentList.size() + commentHighlightList.size() > 0) {
                    NoteHighlightManager.getInstance().refreshHighlights(bookId, bookType, needNotSelectLastPosition, bookmarkList, shareList, multiCommentList, commentHighlightList);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * The caller owns the connection, and it is not closed here. One try covers the whole loop, so
     * an exception stops deletion of the remaining books. Room refuses the main thread, so the
     * classroom rows are deleted on the executor.
     */
    public void deleteBookRecords(ResourceDatabaseConnection resourceDatabaseConnection, ShelfEntry info) {
        ClassroomDatabase classroomDatabase = ClassroomDatabase.getInstance(VVPApplication.instance);
        BookRecordDao bookRecordDao = classroomDatabase.bookRecordDao();
        PendingBookDao pendingBookDao = classroomDatabase.pendingBookDao();

        // Same single-or-shelf split as stopBookMedia. For a shelf entry, the books are read from
        // the BookShelfResult the item is cast to.
        boolean single = ItemTypeUtil.isSingleBook(info.type);
        try {
            if (single) {
                BookResourceDao.deleteBook(resourceDatabaseConnection, info.item.id);
                deleteClassroomRecords(bookRecordDao, pendingBookDao, VVPApplication.instance.userInfo.userId, info.item);
            } else {
                List<BookInfo> list = ((BookShelfResult) info.item).books;
                for (ShelfItem m : list) {
                    // Resource rows are deleted synchronously on the caller's thread, while each
                    // book's classroom rows are queued as a separate executor task.
                    BookResourceDao.deleteBook(resourceDatabaseConnection, m.id);
                    deleteClassroomRecords(bookRecordDao, pendingBookDao, VVPApplication.instance.userInfo.userId, m);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private static void deleteClassroomRecords(BookRecordDao bookRecordDao, PendingBookDao pendingBookDao, int userId, ShelfItem m) {
        // Both deletes share one task. If removing the book record throws, the pending-book row
        // for that id is left in place.
        VVPApplication.instance.cachedExecutor.execute(() -> {
            try {
                bookRecordDao.delete(userId, m.id, m.cid);
                pendingBookDao.deleteByBookId(m.id);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        });
    }

    /**
     * 把当前的epub 标识写入resource.db
     */
    public void saveEpubPosition(EpubPosition epubPosition, int lessonId, int bookId) {
        // Runs on the executor with a connection opened and closed inside the task, so callers may
        // call it from the main thread.
        VVPApplication.instance.cachedExecutor.execute(() -> {
            ResourceDatabaseConnection resourceDatabaseConnection = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                LessonDao.getInstance().saveEpubPosition(resourceDatabaseConnection, lessonId, epubPosition, bookId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    public void deleteFile(String path) {
        // The path is deleted recursively on the executor. Failures are logged, not thrown.
        VVPApplication.instance.cachedExecutor.execute(() -> {
            try {
                File file = new File(path);
                FileCacheUtil.deleteRecursively(file);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        });
    }

    public void updateEpubItemTitle(ArrayList<EpubChapter> epubChapters, int chapterIndex, String modifiedTitle, int bookId, int lessonId) {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            ResourceDatabaseConnection resourceDatabaseConnection = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                // An index outside the list throws, and the exception is logged. The title is
                // changed on the shared chapter object itself, on the executor thread, before it
                // is saved.
                final EpubChapter item = epubChapters.get(chapterIndex);
                if (item == null) {
                    return;
                }
                item.title = modifiedTitle;
                LessonDao.getInstance().updateEpubChapter(resourceDatabaseConnection, bookId, item, lessonId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });
    }


    public void clearBookSession() {
        // Only runs when a session was set. The type picks what to stop: multimedia types stop the
        // sub-book download and clear the book's media cache, EPUB stops nothing, and all other
        // types stop the PDF media service and the book's download.
        if (subBookId != -1 || bookId != -1) {
            if (ItemTypeUtil.isAudioBook(bookType) || ItemTypeUtil.isVideoBook(bookType) || ItemTypeUtil.isMultimediaCourse(bookType)) {
                if (subBookId != -1) DownloadController.stopDownload(subBookId);
                if (bookId != -1) BookOpener.getInstance().clearCache(bookId);
            } else if (ItemTypeUtil.isEpub(bookType)) {
                // nothing to stop for this book type
            } else {
                VVPApplication.instance.stopService(new Intent(VVPApplication.instance, PDFMediaService.class));
                DownloadController.stopDownload(bookId);
            }

            // Common teardown for every type: empty the app cache directory, reset app flags,
            // broadcast a delayed viewer quit, and clear the last-read record. The session fields
            // are reset last.
            BookOpener.getInstance().deleteFile(VVPApplication.instance.getCacheDir().getAbsolutePath());
            VVPApplication.instance.resetFlags();
            BroadcastSender.sendQuitViewerDelayed();

            resetAccessLog();

            setCurrentBook(-1, -1, -1);
        }
    }

    public void resetAccessLog() {
        // Writing book id -1 makes resumeLastBook skip this record.
        AppPrefs.saveLastRead(-1, -1, (int) (System.currentTimeMillis() / 1000), -1, -1);
    }

    public void setCurrentBook(int bookId, int subBookId, int bookType) {
        // clearBookSession later uses these values to decide what to stop. Passing -1 for all
        // three marks that no session is active.
        this.bookId = bookId;
        this.subBookId = subBookId;
        this.bookType = bookType;
    }

    public void postMultimediaEvent(int bookId, int bookType) {
        Object event;
        // For multimedia types, nothing is posted when nothing is playing. A start-reading event
        // is posted when the playing item is this book, and a now-playing-changed event otherwise.
        // Every other type always posts now-playing-changed.
        if (ItemTypeUtil.isAudioBook(bookType) || ItemTypeUtil.isVideoBook(bookType) || ItemTypeUtil.isMultimediaCourse(bookType)) {
            ShelfItem item = MultimediaService.getCurrentItem();
            if (item == null) return;
            event = item.id == bookId ?
                    new StartMultimediaReadingEvent() :
                    new NowPlayingItemChangedEvent();
        } else {
            event = new NowPlayingItemChangedEvent();
        }
        EventBus.getDefault().post(event);
    }

    public void updateReadingState(int bookId, int lessonId, int reading) {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            ResourceDatabaseConnection resourceDatabaseConnection = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                // As with updateBookStatus, the DAO takes the lesson id before the book id.
                LessonDao.getInstance().updateReadingState(resourceDatabaseConnection, lessonId, bookId, reading);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    public void startIntentOnUi(Activity bookShelfActivity, final Intent intent, int serialNumber) {
        // The pending fields are updated on the caller's thread before the UI post, so they change
        // even when intent is null and nothing starts.
        VVPApplication.setPendingPosition(serialNumber, true);
        VVPApplication.instance.pendingBookId = -1;

        VVPApplication.instance.pendingOpen = false;

        bookShelfActivity.runOnUiThread(() -> {
            if (intent != null) {
                // From Lollipop on, the activity starts with a scene transition built from the
                // calling activity. Older versions start it plainly.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(bookShelfActivity);
                    bookShelfActivity.startActivity(intent, options.toBundle());
                } else {
                    bookShelfActivity.startActivity(intent);
                }
            }
        });
    }

    public void removeBookFilesLocked(ShelfEntry info, boolean isLock) {
        // When isLock is set, deletion holds the note-highlight manager's lock, so it does not
        // overlap other code that synchronizes on that object.
        if (isLock) {
            Object lock = NoteHighlightManager.getInstance().getLock();
            synchronized (lock) {
                removeBookFiles(info);
            }
        } else {
            removeBookFiles(info);
        }
    }

    private void removeBookFiles(ShelfEntry info) {
        // One try covers the whole loop, so a failure stops deletion of the remaining books'
        // files. The failure is logged.
        try {
            if (ItemTypeUtil.isSingleBook(info.type)) {
                BookFileUtil.deleteBookFiles(info.item.id);
            } else {
                List<BookInfo> list = ((BookShelfResult) info.item).books;
                for (int i = 0; i < list.size(); i++) {
                    BookFileUtil.deleteBookFiles(list.get(i).id);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void resumePendingBook(Activity bookShelfActivity) {
        int pendingId = VVPApplication.instance.pendingBookId;
        // The pending id is cleared before opening, so each pending book is opened at most once.
        // Only ids above zero are opened.
        VVPApplication.instance.pendingBookId = -1;
        if (pendingId > 0) {
            openBook(bookShelfActivity, pendingId, 1);
        }
    }
}
