/*
 * Drives the app under Robolectric through joining a class from the Me screen, checking both what
 * the screens show and the JSON bodies the BackendServer received. Each test starts its own
 * backend, and tearDown stops it after every test. The helpers chain together: chooseClass walks
 * from the frame through Me to ChooseClassActivity, classList fills the area picker and the grade
 * dialog, applyTo opens one class row's apply dialog, and body reads back what the app posted.
 */
package com.pelbelor.fep.aphone.activity.me;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.util.select.SelectActivity;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/** Joining a class from Me: by area, school and grade to the class list, or by the class number; a name first. */
@RunWith(RobolectricTestRunner.class)
public class JoinClassJobTest {

    private BackendServer backend;

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so the backend a test started does not
        // outlive it.
        stop(backend);
    }

    @Test
    public void pickAreaSchoolAndGradeThenApplyToAClassWithAMessage() throws Exception {
        backend = backend("joinclass", "start");
        ChooseClassActivity choose = chooseClass();
        classList(choose, "四年级", 4);
        View dialog = applyTo(choose, "四年级(1)班（12人）");
        // The message box comes prefilled with the student's name and the chosen class name, and
        // the test then replaces it with its own text.
        EditText message = (EditText) dialog.findViewById(R.id.et_msg);
        assertEquals("我是李明，我申请加入四年级(1)班。", message.getText().toString());
        message.setText("我是李明，四年级一班的");
        tap(dialog, "发送申请");
        // The apply request is polled for through waitFor, and only read once it has arrived, so
        // the body checks below never see null.
        assertTrue(waitFor(() -> body("group/classmanage/applyjoinclass") != null));
        String apply = body("group/classmanage/applyjoinclass");
        // The body is passed as the assertion message so that a failure prints what was actually
        // sent.
        assertTrue(apply, apply.contains("\"class_id\":71") && apply.contains("\"request_info\":\"我是李明，四年级一班的\""));
        assertTrue(apply, apply.contains("\"real_name\":\"李明\""));
        // the app then reloads the student (the stand-in's answer: no pending application)
        assertTrue(waitFor(() -> "加入成功".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void anEmptyApplicationMessageIsRefused() throws Exception {
        backend = backend("joinclass", "start");
        ChooseClassActivity choose = chooseClass();
        classList(choose, "四年级", 4);
        View dialog = applyTo(choose, "四年级(1)班（12人）");
        ((EditText) dialog.findViewById(R.id.et_msg)).setText("");
        tap(dialog, "发送申请");
        // An empty message is rejected on the client: a toast appears, the dialog stays open, and
        // no apply request is recorded, so body returns null.
        assertEquals("请填写你的申请信息", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShown());
        assertNull(body("group/classmanage/applyjoinclass"));
    }

    @Test
    public void searchTheClassNumberThenJoinWithTheTeachersName() throws Exception {
        backend = backend("joinclass", "start");
        ChooseClassActivity choose = chooseClass();
        tap(choose.getWindow().getDecorView(), "搜索班级");
        View search = dialogWindow();
        assertEquals("搜索班级", ((TextView) search.findViewById(R.id.tv_title)).getText().toString());
        ((EditText) search.findViewById(R.id.et_teacher)).setText("30715566");
        tap(search, "下一步");
        ExactSearchClassActivity found = opened(choose, ExactSearchClassActivity.class);
        // The typed class number travels as query_condition.
        assertTrue(body("group/classmanage/getclassexact").contains("\"query_condition\":\"30715566\""));
        assertNotNull(withText(found.getWindow().getDecorView(), "班级：三年级(2)班"));
        tap(found.getWindow().getDecorView(), "加入");
        View teacher = dialogWindow();
        ((EditText) teacher.findViewById(R.id.et_teacher)).setText("刘老师");
        tap(teacher, "确认加入");
        // Confirming closes the search result screen, and the join request carries the found
        // class's id.
        assertTrue(waitFor(found::isFinishing));
        assertTrue(body("group/classmanage/joinclass").contains("\"class_id\":73"));
    }

    @Test
    public void withoutARealNameTheAppAsksForItFirst() throws Exception {
        // The extra "noname" fixture comes first, so this student starts without a real name and
        // joining is gated on entering one.
        backend = backend("noname", "joinclass", "start");
        ChooseClassActivity choose = chooseClass();
        classList(choose, "三年级", 3);
        tap(choose.getWindow().getDecorView(), "加入");
        View confirm = dialogWindow();
        assertEquals("您还没有填写真实姓名，没有真实姓名是不能申请加入班级的哦。是否立即填写？",
                ((TextView) confirm.findViewById(R.id.tv_confirm_message)).getText().toString());
        tap(confirm, "确定");
        MeEditeUserinfoActivity edit = opened(choose, MeEditeUserinfoActivity.class);
        assertEquals("修改姓名", ((TextView) edit.findViewById(R.id.tv_title)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_value)).setText("李明");
        edit.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitFor(edit::isFinishing));
        String update = body("information/userinfo/updatestudentinfo");
        assertTrue(update, update.contains("\"key\":\"real_name\"") && update.contains("\"value\":\"李明\""));
        // The app's cached user info picks up the new name, not just the server.
        assertEquals("李明", OwnApplicationLike.getUserInfo().real_name);
    }

    /** From the launcher: the frame, Me, 我的班级 (the app reloads the student first). */
    private static ChooseClassActivity chooseClass() throws Exception {
        // frame opens the launcher frame, and each later step expects the next activity to have
        // been opened from the previous one.
        Activity frame = frame();
        frame.findViewById(R.id.iv_menu_me).performClick();
        MeMainActivity me = opened(frame, MeMainActivity.class);
        me.findViewById(R.id.ll_class).performClick();
        return opened(me, ChooseClassActivity.class);
    }

    /** 加入班级: province, city, district and school in the area picker, then the grade (a new one is saved first). */
    private void classList(ChooseClassActivity choose, String gradeName, int gradeId) throws Exception {
        tap(choose.getWindow().getDecorView(), "加入班级");
        pick(choose, "请选择所在省份", "江西省");
        pick(choose, "请选择所在市区", "南昌市");
        pick(choose, "请选择所在县、区", "东湖区");
        pick(choose, "请选择所在学校", "东湖小学");
        // This advances the main looper by one second so the grade dialog, shown after the school
        // pick, exists before dialogWindow looks for it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View grade = dialogWindow();
        tap(grade, gradeName);
        tap(grade, "保存");
        assertTrue(waitFor(() -> withText(choose.getWindow().getDecorView(), "四年级(1)班（12人）") != null));
        // Each picker request carries the code chosen one step earlier: province code for cities,
        // city code for districts, and area code for schools.
        assertTrue(body("resource/area/getcityinfo").contains("\"province_code\":\"360000\""));
        assertTrue(body("resource/area/getareainfo").contains("\"city_code\":\"360100\""));
        assertTrue(body("resource/school/getschoolinfo").contains("\"area_code\":\"360102\""));
        String list = body("group/classmanage/getclasslist");
        // The class list is requested for the picked school and the gradeId the caller passed, for
        // example 4 for 四年级.
        assertTrue(list, list.contains("\"school_id\":501") && list.contains("\"grade_id\":" + gradeId));
        assertEquals("东湖小学，" + gradeName, ((TextView) choose.findViewById(R.id.tv_school_name)).getText().toString());
    }

    private static void pick(Activity from, String title, String item) throws Exception {
        // Each pick expects a fresh SelectActivity and checks its title first, so pickers
        // appearing in a different order fail here with the expected title as the message.
        SelectActivity select = opened(from, SelectActivity.class);
        assertNotNull(title, withText(select.getWindow().getDecorView(), title));
        tap(select.getWindow().getDecorView(), item);
    }

    private static View applyTo(ChooseClassActivity choose, String className) {
        View row = withText(choose.getWindow().getDecorView(), className);
        // The button is looked up from the row's grandparent so that the tap hits this class's 加入
        // and not another row's.
        tap((View) row.getParent().getParent(), "加入");
        return dialogWindow();
    }

    private String body(String path) {
        String body = null;
        for (BackendServer.Received r : backend.received()) {
            // Later matches overwrite earlier ones, so this returns the last body sent to the
            // path, or null when nothing was sent.
            if (r.path.equals(path)) body = r.body;
        }
        return body;
    }
}
