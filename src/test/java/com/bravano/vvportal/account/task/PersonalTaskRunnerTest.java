/*
 * Sends each personal request of PersonalTaskRunner to the backend and waits for its broadcast or
 * event. The requests are activation by code alone and with a scanned code, message lists and
 * downloads, a personal action, two personal data queries, a service check and a form. All
 * broadcasts collect in one list, and awaitAction returns the first intent with the given action,
 * so each action name is awaited only once.
 */
package com.bravano.vvportal.account.task;

import static com.bravano.vvportal.account.task.StoreDataTest.awaitAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.bootstrap.QrCodeHelper;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.MsgItem;
import com.bravano.vvportal.qr.QrResult;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** Activation, actions, messages, services and forms through the backend. */
public class PersonalTaskRunnerTest extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void personalRequestsEndInTheirSuccesses() {
        launch();
        String userId = String.valueOf(app.userInfo.userId);
        List<Intent> received = receive("activate_success", "activate_fail", "qr_worker_success", "qr_worker_fail",
                "personal_user_info_success", "personal_message_message_success", "personal_message_personal_success",
                "get_service_success", "personal_buy_list_success");

        // With -1 ids and no scan result, the answer comes as activate_success or activate_fail;
        // an unknown code gives 90002 under API_RESULT.
        PersonalTaskRunner.activate("VVP-0001", -1, -1, -1, -1, null, null, null);
        awaitAction(received, "activate_success");
        PersonalTaskRunner.activate("VVP-9999", -1, -1, -1, -1, null, null, null);
        assertEquals(90002, awaitAction(received, "activate_fail").getIntExtra("API_RESULT", 0));
        // With a scanned code, the activated book is loaded and answered.
        QrResult scanned = QrCodeHelper.parseQrContent("vvp://scan?itemid=101?itemtype=1?code=VVP-0002", 0, true);
        // scanned.code is the activation code here; the refused case below reuses the same scan
        // with another code.
        PersonalTaskRunner.activate(scanned.code, 101, 7, 1, 7, "小王子", "", scanned);
        assertEquals("小王子", ((BookInfo) awaitAction(received, "qr_worker_success").getSerializableExtra("QR_DATA")).name);
        PersonalTaskRunner.activate("VVP-9999", 101, 7, 1, 7, "小王子", "", scanned);
        // With a scan, failure arrives as qr_worker_fail, and its code 90002 sits under QR_DATA
        // instead of API_RESULT.
        assertEquals(90002, awaitAction(received, "qr_worker_fail").getIntExtra("QR_DATA", 0));

        // requestMessageList and requestDataDownload answer through events, not broadcasts.
        PersonalTaskRunner.requestMessageList(true, false, 1, userId);
        MessageListEvent list = awaitEvent(MessageListEvent.class);
        assertTrue(list.success && list.data.contains("欢迎"));
        PersonalTaskRunner.requestDataDownload(false, 2, userId, true, 3, false, 0);
        MessageDataEvent data = awaitEvent(MessageDataEvent.class);
        assertTrue(data.success && data.data.contains("学习提醒"));
        // count is 3, the value passed as the fifth argument.
        assertEquals(3, data.count);

        PersonalTaskRunner.runPersonalAction(80, 1, "sign_in");
        awaitAction(received, "personal_user_info_success");
        // Query type 81 answers with personal_message_message_success and a list of MsgItem; type
        // 83 answers with personal_message_personal_success.
        PersonalTaskRunner.queryPersonalData("tag", 81, false, 7, 1);
        List<MsgItem> messages = (List<MsgItem>) awaitAction(received, "personal_message_message_success")
                .getSerializableExtra("KEY_WORKER_DATA");
        assertEquals("新书上架", messages.get(0).title);
        PersonalTaskRunner.queryPersonalData("tag", 83, false, 7, 1);
        awaitAction(received, "personal_message_personal_success");
        PersonalTaskRunner.checkServiceStatus("service", 1);
        awaitAction(received, "get_service_success");
        PersonalTaskRunner.submitPersonalForm(82, "feedback", Map.of("text", "很好"));
        // The form's answer comes as personal_buy_list_success, with 0 under KEY_WORKER_DATA.
        assertEquals(0, awaitAction(received, "personal_buy_list_success").getSerializableExtra("KEY_WORKER_DATA"));
    }
}
