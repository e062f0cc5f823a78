/*
 * Retained data store for the home screens. It listens for request broadcasts, runs each query on
 * the application's cached executor against the main database (and, for most requests, the
 * resource database), and answers with a reply broadcast or an EventBus event. Category, book set
 * and page results are kept in fields, and their replies carry only flags, so listeners read the
 * data back through the getters; the other replies carry the data itself. setRetainInstance keeps
 * this object across activity recreation, so these caches and the setter-held state outlive the
 * activity, and the receiver stays registered until onDestroy.
 */
package com.bravano.vvportal.fragment.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import androidx.core.util.Pair;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.VvpBaseFragment;
import com.bravano.vvportal.database.dao.book.BookStoreQuery;
import com.bravano.vvportal.database.dao.query.PersonalDataQuery;
import com.bravano.vvportal.database.dao.query.SearchQuery;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.event.bookshelf.BookStoreDataEvent;
import com.bravano.vvportal.event.bookshelf.PersonalDataEvent;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.data.MicroLibItem;
import com.bravano.vvportal.microlib.search.SearchRecord;
import com.bravano.vvportal.provider.BookSetProvider;
import com.bravano.vvportal.provider.CategoryProvider;
import com.bravano.vvportal.provider.SearchProvider;
import com.bravano.vvportal.provider.ServiceProvider;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.BookSetItem;
import com.bravano.vvportal.qr.BookShelfResult;
import com.bravano.vvportal.qr.BookshelfData;
import com.bravano.vvportal.qr.CategoryItem;
import com.bravano.vvportal.qr.MsgItem;
import com.bravano.vvportal.qr.PageConfig;
import com.bravano.vvportal.qr.PurchaseItem;
import com.bravano.vvportal.qr.ServiceEntry;
import com.bravano.vvportal.qr.UserSession;
import com.bravano.vvportal.helper.BroadcastSender;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeDataFragment extends VvpBaseFragment {
    /**
     * Written by the category query task on a pool thread and read through getCategoryList. While
     * this is null or empty, a request always queries, even when it asks for cached data.
     */
    private List<CategoryItem> categoryList;
    private List<BookSetItem> recList;
    private List<MicroLibItem> microLibItems;
    /**
     * Each of these maps starts empty rather than null.
     */
    private List<SearchRecord> searchResultList = new ArrayList<>();
    private Map<String, Map<String, List<MicroLibItem>>> microLibItemsByKey = new HashMap<>();
    /**
     * countMap and flagMap can be set to null through their setters. Their getters then recreate
     * an empty map, and clearMaps skips a null one.
     */
    private Map<String, Integer> countMap = new HashMap<>();
    private Map<String, Boolean> flagMap = new HashMap<>();
    private Bitmap cachedBitmap;
    /**
     * Page results keyed by page id. Every access synchronizes on the map object itself, because
     * the query task stores into it from a pool thread.
     */
    private SparseArray<ArrayList<BookSetItem>> pageDataMap;
    private HashMap<String, SparseIntArray> tagPositions;
    private SparseIntArray positionMap;
    /**
     * Replaced wholesale by the book set task. A null or empty value makes handleBookSetRequest
     * query again.
     */
    private ArrayList<BookSetItem> bookSetList;
    private ArrayList<BookInfo> serviceList;
    private ArrayList<BookInfo> serviceGroupList;
    private PageConfig pageConfig;
    private DataReceiver dataReceiver;
    private BookshelfData bookshelfData;
    private BookSetProvider bookSetProvider;
    private CategoryProvider categoryProvider;
    private SearchProvider searchProvider;
    private ServiceProvider serviceProvider;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageDataMap = new SparseArray<>();
        tagPositions = new HashMap<>();

        // Keeps this instance, its caches and its registered receiver across activity recreation.
        // onCreate, and so registerReceivers, runs once per instance rather than once per
        // activity.
        setRetainInstance(true);

        // Registering here ties the receiver to the retained lifetime. It is unregistered in
        // onDestroy with the same DataReceiver instance.
        registerReceivers();
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();

        dataReceiver = new DataReceiver();

        // These ten request actions match the ten cases dispatched by DataReceiver. Reply actions
        // such as return_category_data are not listened for here.
        filter.addAction("get_book_set_data");
        filter.addAction("get_rec_data");
        filter.addAction("get_category_data");
        filter.addAction("get_service_data");
        filter.addAction("BS_GET_DATA");
        filter.addAction("BS_SERIES_GET_DATA");
        filter.addAction("per_get_purchase");
        filter.addAction("per_get_msg");
        filter.addAction("search_get_keyword");
        filter.addAction("search_get_record");

        BroadcastSender.registerReceiver(dataReceiver, filter);
    }

    /**
     * Dispatches each request action to its handler. Handlers read intent extras on the receiving
     * thread and do the database work on the cached executor, so onReceive returns without waiting
     * for queries.
     */
    class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent without an action is ignored, as is any action not in the switch.
            if (action != null) {
                switch (action) {
                    case "get_service_data":
                        handleServiceRequest(intent);
                        break;
                    case "get_book_set_data":
                        handleBookSetRequest(intent);
                        break;
                    case "get_rec_data":
                        handleRecRequest(intent);
                        break;
                    case "get_category_data":
                        handleCategoryRequest(intent);
                        break;
                    case "BS_GET_DATA":
                        handlePersonalDataRequest(intent);
                        break;
                    case "BS_SERIES_GET_DATA":
                        handleSeriesRequest(intent);
                        break;
                    case "per_get_purchase":
                        handlePurchaseRequest(intent);
                        break;
                    case "per_get_msg":
                        handleMessageRequest(intent);
                        break;
                    case "search_get_keyword":
                        loadSearchKeywords();
                        break;
                    case "search_get_record":
                        loadSearchRecords();
                        break;
                }
            }

        }
    }


    /**
     * Loads the saved search record strings and broadcasts them as search_return_record. If the
     * query throws, the error is logged and no reply is sent.
     */
    private void loadSearchRecords() {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            // Opened per task and closed in finally. Every worker task here pairs each open with
            // one closeDatabase, even when the query throws.
            DbConnection dbHelper = DatabaseManager.getInstance().openDatabase();
            try {
                ArrayList<String> resultList = BookStoreQuery.getInstance().getSearchRecordList(dbHelper);
                sendSearchRecords(resultList);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * The list goes in under KEY_DATA_FRAG_DATA, the extra key shared by every reply here that
     * carries data.
     */
    private void sendSearchRecords(ArrayList<String> resultList) {
        Intent broadcastIntent = new Intent("search_return_record");
        broadcastIntent.putExtra("KEY_DATA_FRAG_DATA", resultList);
        BroadcastSender.sendBroadcast(broadcastIntent);
    }

    /**
     * Same flow as loadSearchRecords, but for the keyword list, replying with
     * search_return_keyword.
     */
    private void loadSearchKeywords() {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            DbConnection dbHelper = DatabaseManager.getInstance().openDatabase();
            try {
                ArrayList<String> resultList = BookStoreQuery.getInstance().getSearchKeywordList(dbHelper);
                sendSearchKeywords(resultList);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    private void sendSearchKeywords(ArrayList<String> resultList) {
        Intent broadcastIntent = new Intent("search_return_keyword");
        broadcastIntent.putExtra("KEY_DATA_FRAG_DATA", resultList);
        BroadcastSender.sendBroadcast(broadcastIntent);
    }

    /**
     * whetherScrollToTop is echoed unchanged from the request's own WHETHER_SCROLL_RV extra. The
     * message, purchase and service replies do the same.
     */
    private void sendMsgData(ArrayList<MsgItem> messageList, boolean whetherScrollToTop) {
        Intent broadcastIntent = new Intent("per_return_msg");
        broadcastIntent.putExtra("KEY_DATA_FRAG_DATA", messageList);
        broadcastIntent.putExtra("WHETHER_SCROLL_RV", whetherScrollToTop);
        BroadcastSender.sendBroadcast(broadcastIntent);
    }

    private void sendPurchaseData(ArrayList<PurchaseItem> purchaseList, boolean whetherScrollToTop) {
        Intent broadcastIntent = new Intent("per_return_purchase");
        broadcastIntent.putExtra("KEY_DATA_FRAG_DATA", purchaseList);
        broadcastIntent.putExtra("WHETHER_SCROLL_RV", whetherScrollToTop);
        BroadcastSender.sendBroadcast(broadcastIntent);
    }


    private void sendServiceData(ArrayList<ArrayList<ServiceEntry>> serviceGroup, boolean whetherScrollToTop) {
        Intent broadcastIntent = new Intent("return_service_data");
        broadcastIntent.putExtra("KEY_DATA_FRAG_DATA", serviceGroup);
        broadcastIntent.putExtra("WHETHER_SCROLL_RV", whetherScrollToTop);
        BroadcastSender.sendBroadcast(broadcastIntent);
    }

    //发送推荐数据
    private void sendPageData(boolean whetherClearPagerPosition, boolean whetherScrollToTop, String pageTag) {
        // The page tag is appended to the action, so each page gets its own reply; with tag "home"
        // the action is return_page_datahome. Only flags are sent, and the page list is read with
        // getPageData.
        Intent broadcastIntent = new Intent("return_page_data" + pageTag);
        broadcastIntent.putExtra("WHETHER_SCROLL_RV", whetherScrollToTop);
        broadcastIntent.putExtra("WHETHER_CLEAR_PAGER_POSITION", whetherClearPagerPosition);
        BroadcastSender.sendBroadcast(broadcastIntent);
    }

    //发送分类数据
    private void sendCategoryData(boolean whetherScrollToTop) {
        // No list is attached. The listener reads the stored categoryList through getCategoryList.
        Intent broadcastIntent = new Intent("return_category_data");
        broadcastIntent.putExtra("WHETHER_SCROLL_RV", whetherScrollToTop);
        BroadcastSender.sendBroadcast(broadcastIntent);
    }

    //发送书集数据
    private void sendBookSetData(boolean whetherClearPagerPosition, boolean whetherScrollToTop) {
        // No list is attached. The listener reads the stored bookSetList through getBookSetList.
        Intent broadcastIntent = new Intent("return_book_set_data");
        broadcastIntent.putExtra("WHETHER_CLEAR_PAGER_POSITION", whetherClearPagerPosition);
        broadcastIntent.putExtra("WHETHER_SCROLL_RV", whetherScrollToTop);
        BroadcastSender.sendBroadcast(broadcastIntent);
    }

    /**
     * Without a logged-in user, no query runs and no reply is sent. The user id and type are read
     * before the task is submitted, so the query uses the user as of the request even if userInfo
     * changes meanwhile.
     */
    private void handleMessageRequest(Intent intent) {
        if (VVPApplication.instance.userInfo != null) {
            int userId = VVPApplication.instance.userInfo.userId;
            int userType = VVPApplication.instance.userInfo.userType;
            boolean scrollToTop = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);
            VVPApplication.instance.cachedExecutor.execute(() -> {
                DbConnection dbHelper = DatabaseManager.getInstance().openDatabase();
                ResourceDatabaseConnection resourceDbHelper = ResourceDatabaseManager.getInstance().openDatabase();
                try {
                    ArrayList<MsgItem> messageList = BookStoreQuery.getInstance().getMessageList(dbHelper, resourceDbHelper, userId, userType);
                    sendMsgData(messageList, scrollToTop);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                    ResourceDatabaseManager.getInstance().closeDatabase();
                }
            });
        }
    }

    /**
     * Unlike the message request, this one has no user check and queries the purchase list on
     * every request.
     */
    private void handlePurchaseRequest(Intent intent) {
        boolean scrollToTop = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);
        VVPApplication.instance.cachedExecutor.execute(() -> {
            DbConnection dbHelper = DatabaseManager.getInstance().openDatabase();
            ResourceDatabaseConnection resourceDbHelper = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                ArrayList<PurchaseItem> purchaseList = SearchQuery.getInstance().getPurchaseList(dbHelper, resourceDbHelper);
                sendPurchaseData(purchaseList, scrollToTop);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    private void handleSeriesRequest(Intent intent) {
        // A missing series id defaults to -1, and such a request is dropped without a reply.
        int seriesId = intent.getIntExtra("KEY_BOOKSHELF_SERIES_ID", -1);
        boolean payStatus = intent.getBooleanExtra("KEY_BOOKSHELF_SERIES_PAY_STATUS", false);
        if (seriesId != -1) {
            loadSeriesData(seriesId, payStatus);
        }
    }

    /**
     * Fetches the keyword list first and passes it into the bookshelf query for this series. The
     * result is posted as a BookStoreDataEvent on the default EventBus rather than broadcast, so
     * only EventBus subscribers receive it.
     */
    private void loadSeriesData(int seriesId, boolean seriesPayStatus) {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            DbConnection dbHelper = DatabaseManager.getInstance().openDatabase();
            ResourceDatabaseConnection resourceDbHelper = ResourceDatabaseManager.getInstance().openDatabase();

            try {
                ArrayList<String> keywordList = SearchQuery.getInstance().getKeywordList(dbHelper);
                BookShelfResult bookShelfResult = BookStoreQuery.getInstance().getBookShelfResult(dbHelper, resourceDbHelper, seriesId, true, seriesPayStatus, keywordList, true, -1);

                BookStoreDataEvent event = new BookStoreDataEvent(bookShelfResult);
                EventBus.getDefault().post(event);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });

    }

    private void handlePersonalDataRequest(Intent intent) {
        // KEY_BS_UPDATE_FLAG defaults to false and is passed into the PersonalDataEvent untouched.
        boolean updateForLoginOut = intent.getBooleanExtra("KEY_BS_UPDATE_FLAG", false);
        loadPersonalData(updateForLoginOut);
    }

    private void loadPersonalData(boolean updateFlag) {
        // Only the user id is captured before the task runs. With no user, nothing is queried or
        // posted.
        UserSession userInfo = VVPApplication.instance.userInfo;
        if (userInfo != null) {
            int userID = userInfo.userId;
            VVPApplication.instance.cachedExecutor.execute(() -> {
                DbConnection dbHelper = DatabaseManager.getInstance().openDatabase();
                ResourceDatabaseConnection resourceDbHelper = ResourceDatabaseManager.getInstance().openDatabase();
                try {
                    Pair<ArrayList<MsgItem>, ArrayList<PurchaseItem>> data = PersonalDataQuery.getInstance().getPersonalData(dbHelper, resourceDbHelper, userID);
                    ArrayList<MsgItem> messageList = data.first;
                    // The message list may be null, and sorting is skipped then. The comparator
                    // orders times from largest to smallest: 100, 300, 200 become 300, 200, 100.
                    // The purchase list is passed on as returned.
                    if (messageList != null) {
                        // newest first
                        Collections.sort(messageList, (lhs, rhs) -> Long.compare(rhs.time, lhs.time));
                    }
                    ArrayList<PurchaseItem> purchaseList = data.second;
                    EventBus.getDefault().post(new PersonalDataEvent(updateFlag, messageList, purchaseList));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                    ResourceDatabaseManager.getInstance().closeDatabase();
                }
            });
        }
    }

    private void handleCategoryRequest(Intent intent) {
        // WHETHER_GET_DB_DATA defaults to true. Only a request that sets it to false can be
        // answered from the cache, and only when categoryList holds items.
        boolean whetherGetDbData = intent.getBooleanExtra("WHETHER_GET_DB_DATA", true);
        boolean scrollToTop = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);
        if (whetherGetDbData || categoryList == null || categoryList.isEmpty()) {
            VVPApplication.instance.cachedExecutor.execute(() -> {
                DbConnection dbHelper = DatabaseManager.getInstance().openDatabase();
                try {
                    // Assigned before the reply broadcast is sent. On a failed query the old list
                    // stays and no reply goes out.
                    categoryList = BookStoreQuery.getInstance().getCategoryList(dbHelper, -1);
                    sendCategoryData(scrollToTop);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                }
            });
        } else {
            // Cache hit: replies straight from the receiving thread without touching the database.
            sendCategoryData(scrollToTop);
        }
    }

    private void handleBookSetRequest(Intent intent) {
        boolean whetherGetDbData = intent.getBooleanExtra("WHETHER_GET_DB_DATA", true);
        boolean clearPagerPosition = intent.getBooleanExtra("WHETHER_CLEAR_PAGER_POSITION", false);
        boolean scrollToTop = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);
        // A request with WHETHER_GET_DB_DATA false while bookSetList has items replies at once.
        // The same request with a null or empty list still queries.
        if (whetherGetDbData || bookSetList == null || bookSetList.isEmpty()) {
            VVPApplication.instance.cachedExecutor.execute(() -> {
                DbConnection dbHelper = DatabaseManager.getInstance().openDatabase();
                ResourceDatabaseConnection resourceDbHelper = ResourceDatabaseManager.getInstance().openDatabase();
                try {
                    bookSetList = BookStoreQuery.getInstance().getBookSetList(dbHelper, resourceDbHelper, 5);
                    sendBookSetData(clearPagerPosition, scrollToTop);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                    ResourceDatabaseManager.getInstance().closeDatabase();
                }
            });
        } else {
            sendBookSetData(clearPagerPosition, scrollToTop);
        }
    }

    private void handleRecRequest(Intent intent) {
        final boolean whetherGetDbData = intent.getBooleanExtra("WHETHER_GET_DB_DATA", true);
        final boolean clearPagerPosition = intent.getBooleanExtra("WHETHER_CLEAR_PAGER_POSITION", false);
        final boolean scrollToTop = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);
        final String tag = intent.getStringExtra("PAGE_DATA_PAGE_VOLLEY_TAG");
        final int pageId = intent.getIntExtra("PAGE_DATA_ID", -1);
        final int channelAppId = intent.getIntExtra("CHANNEL_APP_ID", -1);

        ArrayList<BookSetItem> pageData;
        // Read under the map lock, since a pool task may be storing a page at the same moment.
        synchronized (pageDataMap) {
            pageData = pageDataMap.get(pageId);
        }

        if (whetherGetDbData || pageData == null || pageData.isEmpty()) {
            // A page id of -1, the default when PAGE_DATA_ID is absent, gets neither a query nor a
            // reply.
            if (pageId != -1) {
                VVPApplication.instance.cachedExecutor.execute(() -> {
                    DbConnection dbHelper = DatabaseManager.getInstance().openDatabase();
                    ResourceDatabaseConnection resourceDbHelper = ResourceDatabaseManager.getInstance().openDatabase();
                    try {
                        // channelAppId defaults to -1 when its extra is absent and is passed to
                        // the query as is.
                        ArrayList<BookSetItem> pageItems = BookStoreQuery.getInstance().getPageData(dbHelper, resourceDbHelper, pageId, channelAppId);
                        synchronized (pageDataMap) {
                            // Overwrites any earlier list for this page id. The reply goes out
                            // only after the store, and getPageData takes the same lock, so it
                            // then returns the new list.
                            pageDataMap.put(pageId, pageItems);
                        }
                        sendPageData(clearPagerPosition, scrollToTop, tag);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        DatabaseManager.getInstance().closeDatabase();
                        ResourceDatabaseManager.getInstance().closeDatabase();
                    }
                });
            }
        } else {
            sendPageData(clearPagerPosition, scrollToTop, tag);
        }
    }

    /**
     * Always submits a task. The user check happens inside it, so without a user the database is
     * still opened and closed, but nothing is sent.
     */
    private void handleServiceRequest(Intent intent) {
        boolean scrollToTop = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);
        VVPApplication.instance.cachedExecutor.execute(() -> {
            DbConnection dbHelper = DatabaseManager.getInstance().openDatabase();
            try {
                if (VVPApplication.instance.userInfo != null) {
                    ArrayList<ArrayList<ServiceEntry>> serviceGroup = BookStoreQuery.getInstance().getServiceGroupList(dbHelper, VVPApplication.instance.userInfo.userId);
                    sendServiceData(serviceGroup, scrollToTop);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Stops new requests from reaching this fragment. Tasks already on the executor still run
        // and can still send replies.
        BroadcastSender.unregisterReceiver(dataReceiver);

        super.onDestroy();
    }

    public List<CategoryItem> getCategoryList() {
        return categoryList;
    }

    public ArrayList<BookSetItem> getBookSetList() {
        return bookSetList;
    }

    public void setBookSetProvider(BookSetProvider bookSetProvider) {
        this.bookSetProvider = bookSetProvider;
    }

    public void setCategoryProvider(CategoryProvider categoryProvider) {
        this.categoryProvider = categoryProvider;
    }

    public void setSearchProvider(SearchProvider searchProvider) {
        this.searchProvider = searchProvider;
    }

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public BookSetProvider getBookSetProvider() {
        return bookSetProvider;
    }

    public CategoryProvider getCategoryProvider() {
        return categoryProvider;
    }

    public BookshelfData getBookshelfData() {
        return bookshelfData;
    }

    public ServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    public void setBookshelfData(BookshelfData bookshelfData) {
        this.bookshelfData = bookshelfData;
    }

    public ArrayList<BookInfo> getServiceList() {
        return serviceList;
    }

    public void setServiceList(ArrayList<BookInfo> serviceList) {
        this.serviceList = serviceList;
    }

    /**
     * clearCachedBitmap only drops the reference; the Bitmap itself is not recycled here.
     */
    public void setCachedBitmap(Bitmap cachedBitmap) {
        this.cachedBitmap = cachedBitmap;
    }

    public Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    public void clearCachedBitmap() {
        this.cachedBitmap = null;
    }

    public SearchProvider getSearchProvider() {
        return searchProvider;
    }

    public ArrayList<BookInfo> getServiceGroupList() {
        return serviceGroupList;
    }

    public void setServiceGroupList(ArrayList<BookInfo> serviceGroupList) {
        this.serviceGroupList = serviceGroupList;
    }

    /**
     * Returns null for a page id that has never been stored.
     */
    public ArrayList<BookSetItem> getPageData(int id) {
        // Page queries store into the cache from pool threads.
        synchronized (pageDataMap) {
            return pageDataMap.get(id);
        }
    }

    public void setRecList(List<BookSetItem> recList) {
        this.recList = recList;
    }

    public List<BookSetItem> getRecList() {
        return recList;
    }

    /**
     * tagPositions and pageDataMap are created in onCreate. Calling this or getTagPositions before that
     * throws NullPointerException.
     */
    public void putTagPositions(String key, SparseIntArray map) {
        tagPositions.put(key, map);
    }

    public SparseIntArray getTagPositions(String key) {
        return tagPositions.get(key);
    }

    public void setPageConfig(PageConfig pageConfig) {
        this.pageConfig = pageConfig;
    }

    public PageConfig getPageConfig() {
        return pageConfig;
    }

    public void setPositionMap(SparseIntArray positionMap) {
        this.positionMap = positionMap;
    }

    public SparseIntArray getPositionMap() {
        return positionMap;
    }

    public void setMicrolibItems(List<MicroLibItem> microLibItems) {
        this.microLibItems = microLibItems;
    }

    public List<MicroLibItem> getMicrolibItems() {
        return microLibItems;
    }

    /**
     * Recreates the map if setFlagMap was given null, so this getter never returns null.
     */
    public Map<String, Boolean> getFlagMap() {
        if (flagMap == null) {
            flagMap = new HashMap<>();
        }
        return flagMap;
    }

    /**
     * Recreates the map if setCountMap was given null, so this getter never returns null.
     */
    public Map<String, Integer> getCountMap() {
        if (countMap == null) {
            countMap = new HashMap<>();
        }
        return countMap;
    }

    public void setCountMap(Map<String, Integer> countMap) {
        this.countMap = countMap;
    }

    public void setFlagMap(Map<String, Boolean> flagMap) {
        this.flagMap = flagMap;
    }

    /**
     * Replaces any map already stored under the key.
     */
    public void putMicroLibItems(Map<String, List<MicroLibItem>> items, String key) {
        microLibItemsByKey.put(key, items);
    }

    /**
     * On a miss, an empty map is created and stored under the key. Entries the caller adds to the
     * returned map are therefore kept for later lookups.
     */
    public Map<String, List<MicroLibItem>> getItemsByKey(String key) {
        Map<String, List<MicroLibItem>> map = microLibItemsByKey.get(key);
        if (map == null) {
            map = new HashMap<>();
            microLibItemsByKey.put(key, map);
        }
        return map;
    }

    public List<SearchRecord> getSearchResultList() {
        return searchResultList;
    }

    public void setSearchResultList(List<SearchRecord> searchResultList) {
        this.searchResultList = searchResultList;
    }

    /**
     * Clears the micro-lib, count and flag maps in place, so references already handed out by the
     * getters see them empty. Page, category, book set and the other cached fields are left as
     * they are.
     */
    public void clearMaps() {
        if (microLibItemsByKey != null) {
            microLibItemsByKey.clear();
        }
        if (countMap != null) {
            countMap.clear();
        }
        if (flagMap != null) {
            flagMap.clear();
        }

    }
}
