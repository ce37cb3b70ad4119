package com.pelbelor.fep.aphone.activity.me;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbelor.fep.aphone.activity.abctime.ABCBookListActivity;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.fragment.me.MessageSysFragment;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.BackendServer;

/**
 * Messages and push: the message centre from the frame's header (its lists, badges, a message's detail, a message's
 * jump, marking read), and opened pushes jumping from the frame.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = backend("start", "msgpush");
    }

    @After
    public void tearDown() {
        stop(backend);
    }

    @Test
    public void messageCentreListsMessagesOpensOneAndMarksItRead() throws Exception {
        Activity frame = frame();
        frame.findViewById(R.id.iv_main_message).performClick();
        final Activity centre = next(frame);
        assertTrue(String.valueOf(centre), centre instanceof MessageMainActivity);
        final ListView list = systemList(centre);
        // The wait's result is not asserted. The next line fails with the actual count if three
        // rows never appear.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(3, list.getChildCount());
        assertEquals("期中考试安排", ((TextView) list.getChildAt(0).findViewById(R.id.txt_msg_title)).getText().toString());
        // The system tab's badge shows while messages are unread.
        assertEquals(View.VISIBLE, centre.findViewById(R.id.tv_system_msg_count).getVisibility());

        list.getChildAt(0).performClick();
        Activity detail = next(centre);
        assertTrue(String.valueOf(detail), detail instanceof MsgDetailActivity);
        assertEquals("下周三进行英语期中考试", ((TextView) detail.findViewById(R.id.message)).getText().toString());
        // Opening a message marks it read by its id, and its red dot then hides.
        assertTrue(waitFor(() -> sent("message/notify/readmessage").contains("\"ids\":[301]")));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.red_dot).getVisibility());

        // a message carrying a jump: JumpOpHandler opens what it names (op 20: settings)
        list.getChildAt(1).performClick();
        Activity jumped = next(centre);
        assertTrue(String.valueOf(jumped), jumped instanceof MeSettingActivity);

        // a member-renewal message (type 8) opens the pay centre and marks its kind read
        list.getChildAt(2).performClick();
        Activity pay = next(centre);
        assertEquals("https://guardian.portal.example/paycenter/index.html", pay.getIntent().getStringExtra("URL"));
        assertTrue(waitFor(() -> sent("message/notify/readallmessage").contains("\"message_type\":8")));

        // the PK tab's badge: opening the tab marks PK messages read
        assertEquals(View.VISIBLE, centre.findViewById(R.id.tv_pk_msg_count).getVisibility());
        centre.findViewById(R.id.rl_pk_msg).performClick();
        // The badge goes INVISIBLE at the tap, before the read-all request is checked.
        assertEquals(View.INVISIBLE, centre.findViewById(R.id.tv_pk_msg_count).getVisibility());
        assertTrue(waitFor(() -> sent("message/notify/readallmessage").contains("\"message_type\":5")));
    }

    /**
     * The push service (another program) delivers the notification the user opened to the app's PushReceiver;
     * the receiver hands the message to a new FrameActivity, whose JumpOpHandler opens what the message names.
     */
    @Test
    public void openedPushesJumpFromTheFrameByTheirOpType() throws Exception {
        // The frame is opened first. Each push then starts a new frame.
        frame();
        // op 13: the message's own detail
        Activity detail = next(frameFromPush("{\"id\":401,\"type\":1,\"title\":\"作业已批改\",\"content\":\"你的作业得了A\","
                + "\"jump_op\":\"{\\\"op_type\\\":13}\"}"));
        assertTrue(String.valueOf(detail), detail instanceof MsgDetailActivity);
        assertEquals("作业已批改", ((TextView) detail.findViewById(R.id.txt_msg_title)).getText().toString());
        assertTrue(waitFor(() -> sent("message/notify/readmessage").contains("\"ids\":[401]")));

        // op 14: a link, opened in the app's web page
        Activity page = next(frameFromPush("{\"id\":402,\"type\":1,\"title\":\"活动\",\"content\":\"春季活动\","
                + "\"jump_op\":\"{\\\"op_type\\\":14,\\\"redirect_url\\\":\\\"https://learner.portal.example/spring.html\\\"}\"}"));
        assertTrue(String.valueOf(page), page instanceof CommonWebViewActivity);
        assertEquals("https://learner.portal.example/spring.html", page.getIntent().getStringExtra("URL"));

        // op 34: ABC Time's picture books
        Activity books = next(frameFromPush("{\"id\":404,\"type\":1,\"title\":\"新绘本\",\"content\":\"来读吧\","
                + "\"jump_op\":\"{\\\"op_type\\\":34}\"}"));
        assertTrue(String.valueOf(books), books instanceof ABCBookListActivity);
    }

    /** A push naming a paid part (op 3, tests) meets the member gate for a free user, whose way on is the pay centre. */
    @Test
    public void pushToAPaidPartMeetsTheMemberGate() throws Exception {
        frame();
        Activity frame = frameFromPush("{\"id\":403,\"type\":1,\"title\":\"单元测试\",\"content\":\"去做题\","
                + "\"jump_op\":\"{\\\"op_type\\\":3}\"}");
        Dialog gate = null;
        // Earlier dialogs may still be listed, so the gate is the showing one with its text.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && withText(d.getWindow().getDecorView(), "免费用户还不能使用该功能哦") != null) gate = d;
        }
        assertNotNull(gate);
        withText(gate.getWindow().getDecorView(), "去开通").performClick();
        assertEquals("https://guardian.portal.example/paycenter/index.html", next(frame).getIntent().getStringExtra("URL"));
    }

    private static Activity frameFromPush(String message) {
        Application app = RuntimeEnvironment.getApplication();
        // Earlier starts are dropped so the intent read below is the one this broadcast produced.
        forgetStarted();
        // setPackage keeps delivery to the app's own receivers. The action and extra key are the
        // push library's.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.EXTRA", message));
        // Lets the receiver run before its started screen is read.
        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull("the receiver opened no screen", started);
        return open(started);
    }

    /** The bodies the backend stand-in received on this path, one a line. */
    private String sent(String path) {
        StringBuilder bodies = new StringBuilder();
        for (BackendServer.Received r : backend.received()) {
            // Every matching body is joined by newlines, so contains() matches any one of them.
            if (r.path.equals(path)) bodies.append(r.body).append('\n');
        }
        return bodies.toString();
    }

    private static ListView systemList(Activity centre) {
        for (Fragment f : ((FragmentActivity) centre).getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageSysFragment) {
                return find(f.getView(), ListView.class);
            }
        }
        // Thrown when the centre hosts no MessageSysFragment.
        throw new AssertionError("no system message page");
    }
}
