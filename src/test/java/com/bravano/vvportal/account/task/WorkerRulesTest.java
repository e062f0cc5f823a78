/*
 * Fires every background loader against a backend that cannot answer and checks that each one
 * sends its own fail broadcast, then checks the per-type request throttle and the stored newest
 * message time. runAllAndFail registers the receivers before it starts any loader. It waits for
 * one broadcast per action and returns the intents keyed by action, so each failure test can read
 * the QR worker's error extra. The message test runs the same query repeatedly and checks that the
 * stored time decides what the next query gets back.
 */
package com.bravano.vvportal.account.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.bootstrap.QrCodeHelper;
import com.bravano.vvportal.network.ServerApi;
import com.bravano.vvportal.prefs.AppPrefs;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** The rules jobs 8, 9, 10 and 23 rest on: their fail broadcasts, the request throttle and the message time. */
public class WorkerRulesTest extends AppTest {

    /** Runs every loader and waits for each one's fail broadcast; returns them by action. */
    private static Map<String, Intent> runAllAndFail() {
        // The twelve actions pair with the loader calls below. The set assertion fails if any
        // loader sends a different action or sends nothing.
        String[] actions = {"get_buy_list_fail", "get_page_data_fail", "page_data_failF", "more_failF", "search_search_failF",
                "search_keyword_failF", "personal_user_info_fail", "personal_message_message_fail",
                "personal_message_personal_fail", "get_service_fail", "personal_buy_list_fail", "qr_worker_fail"};
        // The receivers are registered before any loader starts, so a failure that arrives at once
        // is still recorded.
        List<Intent> received = receive(actions);
        BuyListWorker.requestBuyList("tag", 0);
        BuyListWorker.requestPageData("1");
        PageDataWorker.getInstance().loadPageData("1", 0, 5, 1542691681, "F");
        MoreDataWorker.loadMoreData("F", "201");
        SearchTaskRunner.runSearch(1, "童话", "F");
        SearchTaskRunner.searchKeywords(90, "zh", "F");
        PersonalTaskRunner.runPersonalAction(80, 1, "sign_in");
        // The two queries differ only in type, 81 and 83. The test expects each of them to end in
        // its own personal-message fail action.
        PersonalTaskRunner.queryPersonalData("tag", 81, false, 7, 1);
        PersonalTaskRunner.queryPersonalData("tag", 83, false, 7, 1);
        PersonalTaskRunner.checkServiceStatus("service", 1);
        PersonalTaskRunner.submitPersonalForm(82, "feedback", Map.of("text", "很好"));
        // The code carries itemid=101 and itemtype=1, separated by '?'. The code is parsed first,
        // and the parsed result then goes to processQr, which ends in qr_worker_fail.
        QrCodeHelper.processQr(QrCodeHelper.parseQrContent("vvp://scan?itemid=101?itemtype=1", 0, true), true);
        // This waits only for the count. If a duplicate broadcast reaches the count while another
        // action is missing, the set check below catches it.
        await("every fail broadcast", () -> received.size() == actions.length);
        assertEquals(Set.of(actions), received.stream().map(Intent::getAction).collect(Collectors.toSet()));
        // The set assertion above allows each action only once, so toMap never meets a duplicate
        // key.
        return received.stream().collect(Collectors.toMap(Intent::getAction, i -> i));
    }

    @Test
    public void offlineEveryLoaderSendsItsFailBroadcast() {
        launch();
        goOffline();
        // When offline, the QR worker puts Integer.MIN_VALUE in QR_DATA instead of a server code.
        // The default of 0 makes a missing extra fail the check.
        assertEquals(Integer.MIN_VALUE, runAllAndFail().get("qr_worker_fail").getIntExtra("QR_DATA", 0));
    }

    @Test
    public void aServerFailCodeSendsTheFailBroadcasts() {
        launch();
        // A token the backend never issued: every request is refused with 4003.
        app.appInfo.token = "forged.token";
        // These are the same fail broadcasts as offline, but this time QR_DATA carries the
        // server's refusal code.
        assertEquals(4003, runAllAndFail().get("qr_worker_fail").getIntExtra("QR_DATA", 0));
        List<Intent> received = receive("activate_fail");
        // activate reports through its own fail action and puts the code in API_RESULT rather than
        // QR_DATA.
        PersonalTaskRunner.activate("VVP-0001", -1, -1, -1, -1, null, null, null);
        assertEquals(4003, awaitBroadcast(received).getIntExtra("API_RESULT", 0));
    }

    @Test
    public void shouldRequestLetsOneRequestOfATypeThroughInFiveMinutes() {
        // A second call of the same type inside the window is refused, while type 4 still passes,
        // so each type is throttled separately. No launch() is needed because only ServerApi is
        // called.
        assertTrue(ServerApi.shouldRequest(null, 9));
        assertFalse(ServerApi.shouldRequest(null, 9));
        assertTrue(ServerApi.shouldRequest(null, 4));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void messagesAreAskedFromTheNewestTimeHeld() {
        launch();
        List<Intent> received = receive("personal_message_message_success");
        PersonalTaskRunner.queryPersonalData("tag", 81, false, 7, 1);
        await("the messages", () -> received.size() == 1);
        // The first query returns both messages and stores the newest message time for user 1.
        assertEquals(2, ((List<Object>) received.get(0).getSerializableExtra("KEY_WORKER_DATA")).size());
        assertEquals(1700086400L, AppPrefs.getMsgTime(1));
        // This repeated query starts from the stored time, so it gets an empty list back.
        PersonalTaskRunner.queryPersonalData("tag", 81, false, 7, 1);
        await("the messages again", () -> received.size() == 2);
        assertEquals(List.of(), received.get(1).getSerializableExtra("KEY_WORKER_DATA"));
        // The download path reports through a MessageDataEvent, whose JSON payload holds an empty
        // data array.
        PersonalTaskRunner.requestDataDownload(false, 1, String.valueOf(app.userInfo.userId), false, 0, false, 0);
        assertTrue(awaitEvent(MessageDataEvent.class).data.contains("\"data\":[]"));
        // ignoreOld asks for all of them again.
        PersonalTaskRunner.queryPersonalData("tag", 81, true, 7, 1);
        await("all messages", () -> received.size() == 3);
        assertEquals(2, ((List<Object>) received.get(2).getSerializableExtra("KEY_WORKER_DATA")).size());
        // Fetching everything again leaves the stored time at the same newest value.
        assertEquals(1700086400L, AppPrefs.getMsgTime(1));
    }
}
