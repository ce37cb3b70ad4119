package com.pelbelor.fep.aphone.util;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.discover.WebViewActivity;
import com.pelbelor.fep.aphone.activity.me.ChooseClassActivity;
import com.pelbelor.fep.aphone.util.select.SelectActivity;
import com.pelbelor.gjyy.aphone.R;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.BackendServer;

/**
 * Customer service (the Qiyu Unicorn stand-in keeps what the app asked it to open): from the pay centre's title
 * button, a page's bridge call (the page's script is another program: the test calls the bridge as it does), the
 * school picker's "no school" help, and the notification of staff messages; the unread badges. Staff messages come
 * from the test as the service host would send them (Unicorn.receiveMessages).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceJobTest {

    private BackendServer backend;

    @After
    public void tearDown() {
        stop(backend);
    }

    @Test
    public void serviceOpensForTheUserFromThePayCentreAPageAndTheSchoolPicker() throws Exception {
        backend = backend("start", "service");
        Activity frame = frame();
        forgetStarted();
        // what the app told the service about its user
        assertTrue(Unicorn.getUserInfo().data.contains("\"value\":\"李明\""));
        assertTrue(Unicorn.getUserInfo().data.contains("\"value\":\"非会员\""));

        // the pay centre's title button
        frame.findViewById(R.id.iv_main_crown).performClick();
        Activity pay = next(frame);
        // The page title is set through the zhlWebView bridge, as the pay page's script would set
        // it, before the right title's text is read.
        script(pay.findViewById(R.id.web_view), "zhlWebView", "setTitle", "会员中心");
        assertEquals("在线客服", ((TextView) pay.findViewById(R.id.tv_RightTitle)).getText().toString());
        pay.findViewById(R.id.tv_RightTitle).performClick();
        // Each entry point reports its own screen class as the source uri; this non-member user
        // gets group 553573 and VIP level 0 from all three.
        assertOpenedFrom(CommonWebViewActivity.class, 553573, 0);

        // a page's script asks for the native service
        frame.findViewById(R.id.iv_menu_active).performClick();
        Activity discover = next(frame);
        script(discover.findViewById(R.id.web_view), "zhlWebView", "openNativeCustomerServices");
        assertOpenedFrom(WebViewActivity.class, 553573, 0);

        // joining a class: the user's school is not in the area's list, so the picker offers the service
        frame.findViewById(R.id.iv_menu_study_cricle).performClick();
        Activity choose = next(frame);
        assertTrue(String.valueOf(choose), choose instanceof ChooseClassActivity);
        choose.findViewById(R.id.btn_join_class).performClick();
        Activity picker = pick(choose, "湖南省");
        picker = pick(picker, "长沙市");
        picker = pick(picker, "芙蓉区");
        // The school list screen is expected only after the last area pick, so the test waits for
        // a recorded activity start instead of reading it at once.
        assertTrue(waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        // The school list is taken as started from the class-joining screen, not from the last
        // area picker.
        Activity schools = next(choose);
        assertTrue(String.valueOf(schools), schools instanceof SelectActivity);
        // The school request carries the code of the chosen district, 430102 for 芙蓉区.
        assertTrue(sent("resource/school/getschoolinfo").contains("\"area_code\":\"430102\""));
        ((EditText) schools.findViewById(R.id.et_search)).setText("第一中学");
        assertEquals(View.VISIBLE, schools.findViewById(R.id.rl_no_school).getVisibility());
        schools.findViewById(R.id.tv_service).performClick();
        assertOpenedFrom(SelectActivity.class, 553573, 0);
    }

    @Test
    public void staffMessagesShowOnTheBadgesAndTheirNotificationOpensTheService() throws Exception {
        // a gold member (member type 3): the service notifies them in the status bar
        backend = backend("purchased", "start");
        FrameActivity frame = (FrameActivity) frame();
        forgetStarted();
        // Two staff messages arrive while the frame is showing; both badges are expected to show
        // the count 2.
        Unicorn.receiveMessages(2);
        assertEquals(View.VISIBLE, frame.findViewById(R.id.tv_me_count).getVisibility());
        assertEquals("2", ((TextView) frame.findViewById(R.id.tv_me_count)).getText().toString());
        frame.findViewById(R.id.iv_menu_me).performClick();
        Activity me = next(frame);
        assertEquals(View.VISIBLE, me.findViewById(R.id.tv_msg_count).getVisibility());
        assertEquals("2", ((TextView) me.findViewById(R.id.tv_msg_count)).getText().toString());
        // Going back leaves the frame on top, so the notification's intent is handed to it.
        me.onBackPressed();

        // the user taps the notification: the system hands its intent to the frame on top
        NotificationManager manager = (NotificationManager) frame.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = Shadows.shadowOf(manager).getAllNotifications().get(0);
        assertEquals("赣教英语客服有新消息", Shadows.shadowOf(notification).getContentTitle().toString());
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        // The tap is delivered as a new intent to the existing frame; idling the main looper lets
        // the work it posts run before the opening is checked.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(frame, tap);
        ShadowLooper.idleMainLooper();
        // The gold member (member type 3) is reported as VIP level 2 with group 548754, unlike the
        // non-member in the first test.
        assertOpenedFrom(FrameActivity.class, 548754, 2);
        // Opening the service clears the me-tab badge; it becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, frame.findViewById(R.id.tv_me_count).getVisibility());
    }

    /**
     * Checks what Unicorn kept of the service the app opened: the title, the source uri as the
     * screen's full class name, the group id and the VIP level.
     */
    private static void assertOpenedFrom(Class<? extends Activity> screen, long group, int vipLevel) {
        assertEquals("赣教英语客服", Unicorn.getOpenedTitle());
        ConsultSource source = Unicorn.getOpenedSource();
        assertNotNull(source);
        assertEquals(screen.getName(), source.uri);
        assertEquals(group, source.groupId);
        assertEquals(vipLevel, source.vipLevel);
    }

    /** In the area/school picker the app opened from this screen, taps the row with this text. */
    private static Activity pick(Activity from, String text) throws Exception {
        assertTrue(waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Activity picker = next(from);
        assertTrue(String.valueOf(picker), picker instanceof SelectActivity);
        View row = withText(picker.getWindow().getDecorView(), text);
        assertNotNull(text, row);
        ((View) row.getParent()).performClick();
        return picker;
    }

    /**
     * Joins the bodies of every request received on this path, one per line. It gives an empty
     * string when none came, so a contains check fails instead of throwing.
     */
    private String sent(String path) {
        StringBuilder bodies = new StringBuilder();
        for (BackendServer.Received r : backend.received()) {
            if (r.path.equals(path)) bodies.append(r.body).append('\n');
        }
        return bodies.toString();
    }
}
