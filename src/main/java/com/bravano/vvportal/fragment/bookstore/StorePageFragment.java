/*
 * Builds one scrollable page of titled sections from plain text rows. The page kind given to
 * newInstance decides which broadcasts the page listens for, which requests it sends and which
 * workers it starts. Answers arrive as local broadcasts or EventBus events, are turned into Row
 * lists and stored per section title, and render rebuilds the whole list from that map each time.
 * onViewCreated must run first: it reads kind and tag and registers the receiver that
 * onDestroyView removes. EventBus registration follows onStart and onStop.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.VvpBaseFragment;
import com.bravano.vvportal.account.task.BookOpener;
import com.bravano.vvportal.account.task.BuyListWorker;
import com.bravano.vvportal.account.task.PageDataWorker;
import com.bravano.vvportal.account.task.PersonalTaskRunner;
import com.bravano.vvportal.account.task.SearchTaskRunner;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.bootstrap.ItemTypeUtil;
import com.bravano.vvportal.bootstrap.QrCodeHelper;
import com.bravano.vvportal.event.bookshelf.BookStoreDataEvent;
import com.bravano.vvportal.event.bookshelf.PersonalDataEvent;
import com.bravano.vvportal.fragment.home.HomeDataFragment;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.BookSetItem;
import com.bravano.vvportal.qr.CategoryItem;
import com.bravano.vvportal.qr.MsgItem;
import com.bravano.vvportal.qr.PurchaseItem;
import com.bravano.vvportal.qr.QrResult;
import com.bravano.vvportal.qr.ServiceEntry;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The one list screen of the pages that a home screen opens; they differ only in what they ask
 * for: the scan page, the search page, the user's page (menu), a store page and the micro
 * library's books. It asks the retained HomeDataFragment with its request broadcasts and lists the
 * answers in titled sections. A row opens what it names: a book through BookOpener, a series
 * through the host's BookSetProvider. The scanner is a device: on the scan page a plain stand-in,
 * a field for the text that a scan reads.
 */
public class StorePageFragment extends VvpBaseFragment {
    /**
     * Each page kind is also an index into TITLES, so the constants and the array must stay in the
     * same order.
     */
    public static final int SCAN = 0;
    public static final int SEARCH = 1;
    public static final int MENU = 2;
    public static final int STORE = 3;
    public static final int MICRO_LIB = 4;
    private static final int[] TITLES = {R.string.store_scan, R.string.store_search, R.string.store_menu,
            R.string.store_title, R.string.page_books};
    /** The app whose columns the store pages hold, as BuyListWorker asks for its pages. */
    private static final int APP_ID = 1542691681;

    /** A listed item: its text, and what a click opens (null: nothing). */
    private static final class Row {
        final String text;
        final Runnable open;

        Row(String text, Runnable open) {
            this.text = text;
            this.open = open;
        }
    }

    /**
     * Maps section title to rows in insertion order. Putting an existing title replaces its rows
     * but keeps its place, so after order(keywords, records, results) a results answer that
     * arrives first still renders third.
     */
    private final Map<String, List<Row>> sections = new LinkedHashMap<>();
    private int kind;
    /**
     * The request suffix: this page's broadcast actions end with it, and for STORE it must parse
     * as a decimal int because Integer.parseInt is applied to it.
     */
    private String tag;
    private LinearLayout list;
    private TextView emptyView;
    private BroadcastReceiver receiver;

    /** tag: the search's tag, or the store page's id. */
    public static StorePageFragment newInstance(int kind, String tag) {
        // Kind and tag are kept in the arguments, so a page recreated by the system gets them back
        // in onViewCreated.
        StorePageFragment fragment = new StorePageFragment();
        Bundle args = new Bundle();
        args.putInt("PAGE_KIND", kind);
        args.putString("PAGE_TAG", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // kind selects the title from TITLES, so a value outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException on the next line.
        kind = requireArguments().getInt("PAGE_KIND");
        tag = requireArguments().getString("PAGE_TAG");
        ((TextView) view.findViewById(R.id.page_title)).setText(TITLES[kind]);
        list = view.findViewById(R.id.page_list);
        emptyView = view.findViewById(R.id.page_empty);
        EditText input = view.findViewById(R.id.page_input);
        input.setHint(kind == SCAN ? R.string.page_scan_hint : R.string.page_search_hint);
        // The input bar shows only for scanning and searching, and its button then scans or
        // searches the typed text.
        view.findViewById(R.id.page_input_bar).setVisibility(kind == SCAN || kind == SEARCH ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.page_go).setOnClickListener(v -> {
            if (kind == SCAN) scan(input.getText().toString());
            else search(input.getText().toString());
        });
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Strips the page's tag off suffixed actions so onAnswer can switch on plain
                // names: tag 12 with action page_data_success12 gives page_data_success, and
                // actions without the suffix pass unchanged.
                onAnswer(tag != null && action.endsWith(tag) ? action.substring(0, action.length() - tag.length()) : action, intent);
            }
        };
        switch (kind) {
            case SCAN:
                listen("qr_worker_success", "qr_worker_fail");
                // The scan page asks for nothing up front and returns before render, so no empty
                // state is drawn until a message or an answer arrives.
                return;
            case SEARCH:
                listen("search_return_keyword", "search_return_record", "search_search_success" + tag, "search_search_fail" + tag,
                        "search_keyword_success" + tag);
                // Fixes the section order before any answer can arrive.
                order(R.string.page_keywords, R.string.page_records, R.string.page_results);
                // Asks for what the data fragment already holds; the matching answers are the
                // search_return actions registered above.
                ask("search_get_keyword", "search_get_record");
                // A fresh page also has the workers fetch what it shows, and asks again once they
                // stored it; a restored one shows what is held. The app's text, so its keywords, is Chinese.
                if (savedInstanceState == null) SearchTaskRunner.searchKeywords(90, Locale.CHINESE.getLanguage(), tag);
                break;
            case MENU:
                listen("per_return_purchase", "per_return_msg", "return_category_data", "return_service_data",
                        "get_buy_list_success", "personal_message_message_success", "get_service_success");
                order(R.string.page_purchases, R.string.page_messages, R.string.page_categories, R.string.page_services);
                // Asks for every held list at once, and each answer fills its own section whenever
                // it comes.
                ask("per_get_purchase", "per_get_msg", "BS_GET_DATA", "get_category_data", "get_service_data");
                // Only a fresh page starts the workers, and their success broadcasts make onAnswer
                // ask again for the stored lists.
                if (savedInstanceState == null) {
                    BuyListWorker.requestBuyList("menu", 0);
                    PersonalTaskRunner.queryPersonalData("menu", 81, false, -1, -1);
                    PersonalTaskRunner.checkServiceStatus("service", 1);
                }
                break;
            case STORE:
                listen("return_page_data" + tag, "page_data_success" + tag, "page_data_fail" + tag);
                // A fresh page is refreshed from the backend before it shows what is held, so that
                // no older answer of the data fragment's comes last; a restored one shows it at once.
                if (savedInstanceState == null) {
                    // tag serves as request key, page id and volley tag; the page_data_success or
                    // page_data_fail broadcast then leads to askPage.
                    PageDataWorker.getInstance().loadPageData(tag, 0, Integer.parseInt(tag), APP_ID, tag);
                } else {
                    askPage();
                }
                break;
            default:
                // Covers MICRO_LIB and any other kind, where the book set list produces one
                // section per set.
                listen("return_book_set_data", "update_item_list_success");
                ask("get_book_set_data");
        }
        // Draws whatever sections exist now. Ordered but empty sections produce no rows, so the
        // empty view shows until data comes.
        render();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the page is started, so PersonalDataEvent and BookStoreDataEvent
        // posted while it is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Paired with the listen call in onViewCreated, so each new view registers the receiver
        // again.
        BroadcastSender.unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @SuppressWarnings("unchecked")
    private void onAnswer(String answer, Intent intent) {
        // The host must be a BaseActivity, or this cast fails.
        HomeDataFragment data = ((BaseActivity) requireActivity()).getHomeDataFragment();
        switch (answer) {
            case "qr_worker_success":
                Object book = intent.getSerializableExtra("QR_DATA");
                // A scan yields either a book, which opens directly, or a QrResult whose itemId
                // opens as a series; in that case QR_ENTITY must be present and be a QrResult.
                if (book instanceof BookInfo) openBook((BookInfo) book);
                else openSeries(((QrResult) intent.getSerializableExtra("QR_ENTITY")).itemId);
                break;
            case "qr_worker_fail":
                QrResult failed = (QrResult) intent.getSerializableExtra("QR_ENTITY");
                // Without a QrResult, the failure is shown as a network error.
                showMessage(failed != null ? failed.getErrorMessageRes() : R.string.no_network);
                break;
            case "search_return_keyword":
            case "search_return_record":
                List<Row> words = new ArrayList<>();
                // Each word becomes a clickable row that runs the search again with that word.
                for (String word : (List<String>) intent.getSerializableExtra("KEY_DATA_FRAG_DATA")) {
                    words.add(new Row(word, () -> search(word)));
                }
                // Keyword and record answers share this branch, and the action's ending chooses
                // the section.
                show(answer.endsWith("keyword") ? R.string.page_keywords : R.string.page_records, words);
                break;
            case "search_search_success":
                show(R.string.page_results, bookRows((List<BookInfo>) intent.getSerializableExtra("KEY_WORKER_DATA")));
                // After each successful search, the record list is asked for again so the Records
                // section is refilled from the data fragment.
                ask("search_get_record");
                break;
            case "search_search_fail":
                // A failed search empties the results section instead of keeping the old results.
                show(R.string.page_results, new ArrayList<>());
                break;
            case "search_keyword_success":
                ask("search_get_keyword");
                break;
            // Worker successes here only trigger a new request to the data fragment, whose
            // per_return or return_service_data answer then fills the section.
            case "get_buy_list_success":
                ask("per_get_purchase");
                break;
            case "personal_message_message_success":
                ask("per_get_msg");
                break;
            case "get_service_success":
                ask("get_service_data");
                break;
            case "per_return_purchase":
                showPurchases((List<PurchaseItem>) intent.getSerializableExtra("KEY_DATA_FRAG_DATA"));
                break;
            case "per_return_msg":
                showMessages((List<MsgItem>) intent.getSerializableExtra("KEY_DATA_FRAG_DATA"));
                break;
            case "return_category_data":
                List<Row> categories = new ArrayList<>();
                // Categories are read from the data fragment's list, not from the intent, and
                // their rows have no click action.
                for (CategoryItem category : data.getCategoryList()) categories.add(new Row(category.name, null));
                show(R.string.page_categories, categories);
                break;
            case "return_service_data":
                List<Row> services = new ArrayList<>();
                // Service groups are flattened into one section, with one non-clickable row per
                // entry labelled with its serviceId.
                for (List<ServiceEntry> group : (List<List<ServiceEntry>>) intent.getSerializableExtra("KEY_DATA_FRAG_DATA")) {
                    for (ServiceEntry entry : group) services.add(new Row(getString(R.string.page_service_item, entry.serviceId), null));
                }
                show(R.string.page_services, services);
                break;
            case "return_page_data":
                // The empty title makes render draw no header above the store page's sets.
                show("", setRows(data.getPageData(Integer.parseInt(tag))));
                break;
            case "page_data_success":
            case "page_data_fail":
                // Success and failure both ask for the held page, so a failed refresh still shows
                // any cached data.
                askPage();
                break;
            case "return_book_set_data":
                // A section per set, in the sets' order, filled as each series' books arrive.
                if (data.getBookSetList() == null) break;
                // A null list leaves the old sections untouched. Otherwise every section is
                // rebuilt empty and one series request is sent per set, and sets that share a name
                // share one section.
                sections.clear();
                for (BookSetItem set : data.getBookSetList()) {
                    sections.put(set.name, new ArrayList<>());
                    BroadcastSender.sendBroadcast(new Intent("BS_SERIES_GET_DATA").putExtra("KEY_BOOKSHELF_SERIES_ID", set.id));
                }
                // Shows the empty state until onSeriesData fills the sections.
                render();
                break;
            case "update_item_list_success":
                // A changed item list is followed by a fresh request for the sets.
                ask("get_book_set_data");
                break;
        }
    }

    /** The signed-in user's messages and purchases. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonalData(PersonalDataEvent event) {
        // Only the menu page uses this event. purchaseList is iterated, so it must not be null,
        // while a null messageList leaves the shown messages as they were.
        if (kind != MENU) return;
        if (event.messageList != null) showMessages(event.messageList);
        showPurchases(event.purchaseList);
    }

    /** A set's series with its books, asked for by the micro library. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSeriesData(BookStoreDataEvent event) {
        // A series whose name matches no current section is ignored, so answers for a replaced set
        // list are dropped.
        if (kind == MICRO_LIB && sections.containsKey(event.result.name)) show(event.result.name, bookRows(event.result.books));
    }

    /** Off the main thread, as parseQrContent stores a scanned promotion, which Room refuses there. */
    private void scan(String text) {
        View view = getView();
        // A null parse result is reported back on the main thread through view.post, and other
        // results go to processQr. The page learns further outcomes only through the qr_worker
        // broadcasts registered in onViewCreated.
        VVPApplication.instance.cachedExecutor.execute(() -> {
            QrResult qrResult = QrCodeHelper.parseQrContent(text, 0, true);
            if (qrResult == null) view.post(() -> showMessage(R.string.qr_err_code_90001));
            else QrCodeHelper.processQr(qrResult, true);
        });
    }

    private void search(String keyWords) {
        // Null or empty text is ignored, and the tag passed here is the suffix that the results
        // listener expects.
        if (!TextUtils.isEmpty(keyWords)) SearchTaskRunner.runSearch(1, keyWords, tag);
    }

    private void showPurchases(List<PurchaseItem> purchases) {
        List<Row> rows = new ArrayList<>();
        for (PurchaseItem p : purchases) {
            rows.add(new Row(p.name, () -> {
                // Book types open through BookOpener with their id and type, and any other type is
                // treated as a series id.
                if (ItemTypeUtil.isBook(p.type)) BookOpener.getInstance().openBook(requireActivity(), p.id, p.type);
                else openSeries(p.id);
            }));
        }
        show(R.string.page_purchases, rows);
    }

    private void showMessages(List<MsgItem> messages) {
        List<Row> rows = new ArrayList<>();
        // Message rows are plain text with no action.
        for (MsgItem message : messages) rows.add(new Row(message.title, null));
        show(R.string.page_messages, rows);
    }

    private List<Row> bookRows(List<BookInfo> books) {
        List<Row> rows = new ArrayList<>();
        for (BookInfo book : books) rows.add(new Row(book.name, () -> openBook(book)));
        return rows;
    }

    private List<Row> setRows(List<BookSetItem> sets) {
        List<Row> rows = new ArrayList<>();
        // Sets open through the host activity with the full BookSetItem.
        for (BookSetItem set : sets) rows.add(new Row(set.name, () -> ((BaseActivity) requireActivity()).openBookSet(set)));
        return rows;
    }

    private void openBook(BookInfo book) {
        BookOpener.getInstance().openBookFromItem(requireActivity(), book);
    }

    private void openSeries(int seriesId) {
        // Only the id is set, so openBookSet receives a set whose other fields keep their
        // defaults.
        BookSetItem set = new BookSetItem();
        set.id = seriesId;
        ((BaseActivity) requireActivity()).openBookSet(set);
    }

    /**
     * Builds one filter for all the actions and registers it with the shared receiver; this is
     * called once per view.
     */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        BroadcastSender.registerReceiver(receiver, filter);
    }

    /**
     * Each action is sent as a bare broadcast with no extras.
     */
    private static void ask(String... actions) {
        for (String action : actions) BroadcastSender.sendBroadcast(new Intent(action));
    }

    private void askPage() {
        // Carries the page id, APP_ID and tag as the volley tag, and the page listens for
        // return_page_data followed by tag.
        Intent intent = new Intent("get_rec_data");
        intent.putExtra("PAGE_DATA_ID", Integer.parseInt(tag));
        intent.putExtra("CHANNEL_APP_ID", APP_ID);
        intent.putExtra("PAGE_DATA_PAGE_VOLLEY_TAG", tag);
        BroadcastSender.sendBroadcast(intent);
    }

    /** The sections in the order that they show, whichever answer comes first. */
    private void order(int... titles) {
        // Titles are stored as resolved strings, the same keys that show(int, ...) uses, so later
        // answers land in these slots.
        for (int title : titles) sections.put(getString(title), new ArrayList<>());
    }

    private void show(int title, List<Row> rows) {
        show(getString(title), rows);
    }

    private void show(String title, List<Row> rows) {
        // Replaces the section's rows as a whole and redraws everything, and a new title is added
        // at the end.
        sections.put(title, rows);
        render();
    }

    private void showMessage(int text) {
        // Reuses the empty view for messages, and the next render hides it again if any row
        // exists.
        emptyView.setText(text);
        emptyView.setVisibility(View.VISIBLE);
    }

    /** Each section with rows under its title (if it has one); the empty state when none has rows. */
    private void render() {
        // Rebuilds every row view each time instead of updating the existing ones.
        list.removeAllViews();
        for (Map.Entry<String, List<Row>> section : sections.entrySet()) {
            if (section.getValue().isEmpty()) continue;
            // Titled sections get a header row with no click action.
            if (!section.getKey().isEmpty()) addRow(section.getKey(), null).setBackgroundResource(R.color.c_f3f3f3);
            for (Row row : section.getValue()) addRow(row.text, row.open);
        }
        emptyView.setVisibility(list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private View addRow(String text, Runnable open) {
        TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_text_row, list, false);
        row.setText(text);
        // Rows without an action get no listener, so they cannot be clicked.
        if (open != null) row.setOnClickListener(v -> open.run());
        list.addView(row);
        return row;
    }
}
