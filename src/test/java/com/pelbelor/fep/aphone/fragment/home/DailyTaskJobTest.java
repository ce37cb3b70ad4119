/*
 * Opens the home frame's daily task dialog and follows its go buttons. It asserts which screen
 * each button starts, or that the member dialog blocks it. Each test calls freshProcess() and
 * loads its own backend data sets. The first test reaches the sign-in, paper and oral screens. The
 * second, without the "tasks" data, meets the free-user dialog from both paid shortcuts and from
 * three home entries. openTasks() waits for three rows before shortcut() searches them by text.
 */
package com.pelbelor.fep.aphone.fragment.home;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static com.pelbelor.fep.aphone.StudyDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbelor.fep.aphone.activity.me.MeSignInActivity;
import com.pelbelor.fep.aphone.activity.study.PaperTestActicity;
import com.pelbelor.fep.aphone.activity.study.SpokenMainActivity;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/**
 * Daily tasks (the home frame's task icon → OralTaskDialogFragment): the "tasklist" data holds today's tasks from
 * mall.reward.getnoticelist (sign in, a paper, an oral practice); the "tasks" data grants the paper and oral purviews
 * (ZHL_EXAMINATION, ZHL_ORALTEST) and answers the sign-in; the "papers" and "spoken" data fill the screens they open.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyTaskJobTest {
    /**
     * Set inside each test, because each test needs different data sets.
     */
    private BackendServer backend;

    @After
    public void tearDown() throws Exception {
        closeScreens();
        stop(backend);
    }

    @Test
    public void theTasksLeadToSigningInAPaperAndAnOralLesson() throws Exception {
        freshProcess();
        backend = backend("tasks", "tasklist", "papers", "spoken", "start");
        Activity frame = home();

        shortcut(openTasks(frame), "每日签到").performClick();
        Activity signIn = opened(frame);
        assertTrue(String.valueOf(signIn), signIn instanceof MeSignInActivity);
        // The streak text comes from the sign-in data once it has loaded.
        assertTrue(waitFor(() -> "已连续签到2天".contentEquals(text(signIn, R.id.tv_sign_days))));
        assertNotNull(withText(signIn.findViewById(R.id.ll_sign_rules), "连续签到3天，奖励5智慧币"));
        signIn.findViewById(R.id.btn_sign_in).performClick();
        assertTrue(waitFor(() -> "今日已签到".contentEquals(text(signIn, R.id.btn_sign_in))));
        assertEquals("签到成功，获得了1智慧币", ShadowToast.getTextOfLatestToast());
        // Unlike a default value, received() throws if the submission was never sent.
        String signed = received("mall/reward/submitrewardresult");
        // The sign-in submission carries reward_type 1.
        assertTrue(signed, signed.contains("\"reward_type\":1"));

        // The task dialog is opened again after the sign-in screen, and this second list serves
        // both shortcuts below.
        ListView tasks = openTasks(frame);
        shortcut(tasks, "完成一次同步测试").performClick();
        Activity papers = opened(frame);
        assertTrue(String.valueOf(papers), papers instanceof PaperTestActicity);
        shortcut(tasks, "完成一次口语练习").performClick();
        Activity oral = opened(frame);
        assertTrue(String.valueOf(oral), oral instanceof SpokenMainActivity);
    }

    @Test
    public void aFreeUserMeetsTheGateOfEachPaidShortcutAndHomeEntry() throws Exception {
        freshProcess();
        backend = backend("tasklist", "start");
        Activity frame = home();

        ListView tasks = openTasks(frame);
        // The paper and oral shortcuts each meet the gate, and the dialog is cancelled before the
        // next click.
        for (String task : new String[]{"完成一次同步测试", "完成一次口语练习"}) {
            shortcut(tasks, task).performClick();
            meetsTheGate(frame);
        }
        // the home's paper, wrong-question and oral entries
        for (int entry : new int[]{R.id.tv_course_exam, R.id.tv_course_wrong, R.id.iv_speaking}) {
            frame.findViewById(entry).performClick();
            meetsTheGate(frame);
        }
    }

    /** The member dialog, and no screen opened; the user cancels it. */
    private static void meetsTheGate(Activity frame) throws InterruptedException {
        assertTrue(waitFor(() -> inDialog("免费用户还不能使用该功能哦") != null));
        // next(frame) returning the frame itself is taken to mean no new screen was started.
        assertSame(frame, next(frame));
        // Cancelling closes the dialog so the next click starts from the bare frame.
        inDialog("取消").performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The home frame's task icon: today's tasks, loaded. */
    private static ListView openTasks(Activity frame) throws InterruptedException {
        frame.findViewById(R.id.iv_task).performClick();
        assertTrue(waitFor(() -> inDialog("今日任务") != null));
        // The list is found under the root view of the dialog that shows the title.
        ListView list = find(inDialog("今日任务").getRootView(), ListView.class);
        // Three tasks: sign in, a paper and an oral practice.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));
        // shortcut() reads the list's child views, not its adapter, so the rows have to be laid
        // out first.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return list;
    }

    /** The go button of the task with this text. */
    private static View shortcut(ListView tasks, String task) {
        // Only rows present as children are searched; a task that is not laid out ends in the
        // AssertionError below.
        for (int i = 0; i < tasks.getChildCount(); i++) {
            View row = tasks.getChildAt(i);
            if (task.contentEquals(((TextView) row.findViewById(R.id.tv_content)).getText())) return row.findViewById(R.id.btn_go);
        }
        throw new AssertionError("no task " + task);
    }

    private String received(String path) {
        for (BackendServer.Received r : backend.received()) {
            // Returns the body of the first request recorded for the path.
            if (r.path.equals(path)) return r.body;
        }
        throw new AssertionError("not received: " + path);
    }

    private static CharSequence text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
