/*
 * Tests of the class (学习圈) screens reached from the frame: the coin, PK and star boards, praise,
 * PK from a board, gifts, class news and members, and claiming a name on the roster. classMain
 * starts the backend with the given data folders ("mclass" and "start" if none are given), opens
 * home, taps the class button and waits until the gold board shows its rows. board finds a board's
 * fragment by its rankType, and row finds a pupil's list row below the podium, scrolling if
 * needed. received counts the requests to a path, and body returns the first body or fails.
 */
package com.pelbelor.fep.aphone.activity.mclass;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static com.pelbelor.fep.aphone.StudyDriver.home;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbelor.fep.aphone.StudyDriver;
import com.pelbelor.fep.aphone.activity.me.ChooseClassActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenPkActivity;
import com.pelbelor.fep.aphone.entity.mclass.GiftEntity;
import com.pelbelor.fep.aphone.fragment.mclass.MclassBillboardFragment;
import com.pelbelor.fep.aphone.fragment.mclass.MclassBillboardFragment.BillboardType;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/** The class (学习圈) jobs from the frame's class button, against the stand-in on src/test/resources/mclass. */
@RunWith(RobolectricTestRunner.class)
public class ClassJobTest {
    /**
     * Assigned either in the test itself or by classMain, and stopped in tearDown.
     */
    private BackendServer backend;

    @After
    public void tearDown() {
        stop(backend);
    }

    @Test
    public void notInAClassTheClassButtonLeadsToChoosingOne() throws Exception {
        // Only the "start" data, so the user belongs to no class.
        backend = backend("start");
        Activity frame = home();
        // Home has asked for the student info twice by the time it settles; tapping the class
        // button adds the third request checked below.
        assertTrue(waitFor(() -> received("information/userinfo/getstudentinfo") == 2));
        tap(frame.findViewById(R.id.iv_menu_study_cricle));
        Activity next = next(frame);
        assertTrue(String.valueOf(next), next instanceof ChooseClassActivity);
        // the class button asks for the user's class again as it leads on
        assertTrue(waitFor(() -> received("information/userinfo/getstudentinfo") == 3));
        // No board is requested for a user without a class.
        assertEquals(0, received("group/classmanage/getclassgoldranking"));
    }

    @Test
    public void homeNoticesJumpToTheBoardsByCoinsPkAndStarsAndToTheClassNews() throws Exception {
        backend = backend("mclass", "start");
        Activity frame = home();
        // the course home's notice carries jump op 17 (班级)
        assertTrue(waitFor(() -> withText(frame.findViewById(R.id.ll_notice), "班级榜已更新，快去看看") != null));
        // The notice is tapped like a user would, which opens the class screen.
        tap(frame.findViewById(R.id.ll_notice));
        Activity cls = next(frame);
        assertTrue(String.valueOf(cls), cls instanceof ClassMainActivity);
        assertTrue(waitFor(() -> board(cls, BillboardType.RANK_GOLD_ALL) != null
                && withText(board(cls, BillboardType.RANK_GOLD_ALL), "孙强") != null));
        View gold = board(cls, BillboardType.RANK_GOLD_ALL);
        // The first place on the podium shows its coin total in the tip; a pupil ranked fifth is
        // found in the list below the podium.
        assertEquals("班号：8801", text(gold, R.id.tv_class_code));
        assertEquals("张伟", text(gold.findViewById(R.id.rl_gold), R.id.tv_billboard_user_name));
        assertEquals("900", text(gold.findViewById(R.id.rl_gold), R.id.tv_billboard_tip));
        assertEquals("5", text(row(gold, "周红"), R.id.tv_billboard_ranking));
        // the update time comes by its own request (144), which may answer after the board
        assertTrue(waitFor(() -> "每周一 08:00 更新".equals(text(gold, R.id.tv_update))));

        // a board of three or fewer: the podium holds them, nothing follows, so the divider under it goes
        tap(cls.findViewById(R.id.tv_class_week_pk));
        // The PK board loads when its tab is tapped, so the test polls for it.
        assertTrue(waitFor(() -> board(cls, BillboardType.RANK_PK_WEEK) != null
                && withText(board(cls, BillboardType.RANK_PK_WEEK), "孙强") != null));
        View pk = board(cls, BillboardType.RANK_PK_WEEK);
        assertTrue(cls.findViewById(R.id.tv_class_week_pk).isSelected());
        assertEquals("5胜1负", text(pk.findViewById(R.id.rl_gold), R.id.tv_billboard_tip));
        assertEquals("2胜4负", text(pk.findViewById(R.id.rl_sliver), R.id.tv_billboard_tip));
        // The bronze slot shows no name, so this board holds fewer than three pupils.
        assertFalse(pk.findViewById(R.id.rl_bronze).findViewById(R.id.tv_billboard_user_name).isShown());
        // The view at index 2 under the podium's parent is the divider that goes when nothing
        // follows the podium.
        assertEquals(View.GONE, ((ViewGroup) pk.findViewById(R.id.ll_podium).getParent()).getChildAt(2).getVisibility());
        // With no list under the podium, the board invites classmates instead.
        assertNotNull(withText(pk, "邀请同学加入班级"));

        tap(cls.findViewById(R.id.tv_class_week_star));
        assertTrue(waitFor(() -> board(cls, BillboardType.RANK_STAR_ALL) != null
                && withText(board(cls, BillboardType.RANK_STAR_ALL), "周红") != null));
        View star = board(cls, BillboardType.RANK_STAR_ALL);
        // Star counts are shown with a leading "×".
        assertEquals("×12", text(star.findViewById(R.id.rl_gold), R.id.tv_billboard_tip));
        assertEquals("×2", text(row(star, "张伟"), R.id.tv_billboard_tip));

        // All three board requests name class 501, the user's class.
        assertTrue(body("group/classmanage/getclassgoldranking").contains("\"class_id\":501"));
        assertTrue(body("group/classmanage/getclasspkranking").contains("\"class_id\":501"));
        assertTrue(body("group/classmanage/getstarrankbyclassid").contains("\"class_id\":501"));

        // back home, the next notice (after 5 s) carries jump op 16 (班级消息)
        tap(cls.findViewById(R.id.ib_back));
        assertTrue(cls.isFinishing());
        // Five seconds of looper time brings the next notice in rotation.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNotNull(withText(frame.findViewById(R.id.ll_notice), "你有新的班级动态"));
        tap(frame.findViewById(R.id.ll_notice));
        Activity news = next(frame);
        assertTrue(String.valueOf(news), news instanceof ClassMessageActivity);
    }

    @Test
    public void praiseAPupil() throws Exception {
        Activity cls = classMain();
        // The praise count is read from the chosen pupil's row below the podium.
        TextView praise = (TextView) row(board(cls, BillboardType.RANK_GOLD_ALL), "孙强").findViewById(R.id.tv_billboard_prise_count);
        assertEquals("7", praise.getText().toString());
        tap(praise);
        // The count rises from 7 to 8 and the view is selected right away, before the request is
        // confirmed.
        assertEquals("8", praise.getText().toString());
        assertTrue(praise.isSelected());
        // Exactly one praise request is expected, naming the praised pupil's user id 2003.
        assertTrue(waitFor(() -> received("oral/spokenmanager/submituserpraise") == 1));
        String body = body("oral/spokenmanager/submituserpraise");
        assertTrue(body, body.contains("\"user_id\":2003") && body.contains("\"type\":1") && body.contains("\"sub_type\":1"));
    }

    /** PK一下 on a pupil's avatar: the server names a lesson of both, which SpokenPkActivity plays against that pupil. */
    @Test
    public void pkAPupilFromTheBoard() throws Exception {
        // The folder list replaces the defaults, adding the PK and spoken-lesson data.
        Activity cls = classMain("classpk", "spokenpk", "mclass", "spoken", "start");
        row(board(cls, BillboardType.RANK_GOLD_ALL), "孙强").findViewById(R.id.sdv_billboard_icon).performClick();
        // Tapping the avatar opens a popup window, and its PK button is taken from the latest
        // popup Robolectric tracks.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_pk).performClick();
        assertTrue(waitFor(() -> received("oral/spokenmanager/getpkcourseid") == 1));
        assertTrue(body("oral/spokenmanager/getpkcourseid").contains("\"be_pk_user_id\":2003"));
        // The confirmation dialog appears only after the lesson id has come back.
        assertTrue(waitFor(() -> StudyDriver.inDialog("我要PK") != null));
        StudyDriver.inDialog("我要PK").performClick();
        Activity pk = next(cls);
        assertTrue(String.valueOf(pk), pk instanceof SpokenPkActivity);
        String match = body("oral/spokenmanager/lessonoralpk");
        // The PK request names the chosen pupil and the lesson 901 from the data.
        assertTrue(match, match.contains("\"be_pk_uid\":2003") && match.contains("\"lesson_id\":901"));
        closeAll();
    }

    @Test
    public void giveAGift() throws Exception {
        Dialog gifts = giftDialogFor("孙强");
        choose(gifts, "鲜花");
        tap(gifts.findViewById(R.id.bt_gift));
        assertTrue(waitFor(() -> received("mall/gift/givegift") == 1));
        String body = body("mall/gift/givegift");
        assertTrue(body, body.contains("\"get_uid\":2003") && body.contains("\"gift_id\":11") && body.contains("\"type\":1"));
        // The success message comes in a new dialog, not in the gift dialog.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != gifts
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "赠送成功") != null));
    }

    @Test
    public void giveWithNoGiftChosen() throws Exception {
        Dialog gifts = giftDialogFor("孙强");
        tap(gifts.findViewById(R.id.bt_gift));
        // Without a chosen gift, only a toast appears and no request is sent.
        assertEquals("当前没有选中礼物哦", ShadowToast.getTextOfLatestToast());
        assertEquals(0, received("mall/gift/givegift"));
    }

    @Test
    public void giveAGiftDearerThanMyCoins() throws Exception {
        Dialog gifts = giftDialogFor("孙强");
        choose(gifts, "城堡");
        tap(gifts.findViewById(R.id.bt_gift));
        // A gift dearer than the 5 coins shown is refused before any request.
        assertEquals("智慧币不足，无法购买赠送哦", ShadowToast.getTextOfLatestToast());
        assertEquals(0, received("mall/gift/givegift"));
    }

    @Test
    public void classNewsAndItsMembers() throws Exception {
        Activity cls = classMain();
        tap(cls.findViewById(R.id.tv_dynamic));
        Activity news = next(cls);
        assertTrue(String.valueOf(news), news instanceof ClassMessageActivity);
        View root = news.getWindow().getDecorView();
        // The gift message loads asynchronously, so the test polls for it.
        assertTrue(waitFor(() -> withText(root, "送给你一朵鲜花") != null));
        // itemOf climbs from the message text to its row, whose accept button reads 收入囊中.
        assertEquals("收入囊中", text(itemOf(withText(root, "送给你一朵鲜花"), R.id.bt_accept), R.id.bt_accept));
        // The class message tab shows the praise message.
        tap(news.findViewById(R.id.rl_message_class));
        assertTrue(waitFor(() -> withText(root, "给你点了赞") != null));

        tap(news.findViewById(R.id.iv_class));
        Activity members = next(news);
        assertTrue(String.valueOf(members), members instanceof StudentsActivity);
        ListView list = members.findViewById(R.id.lv_student);
        // Waits for at least three entries; the teacher comes first.
        assertTrue(waitFor(() -> list.getAdapter().getCount() >= 3));
        assertEquals("王老师", text(list.getChildAt(0), R.id.tv_name));
        assertNotNull(withText(list, "孙强"));
        assertTrue(body("group/classmanage/getstudentlist").contains("\"class_id\":501"));
    }

    @Test
    public void claimMyNameOnTheRoster() throws Exception {
        Activity cls = classMain();
        // The claim tip shows once the class screen has learned the user's roster state.
        assertTrue(waitFor(() -> cls.findViewById(R.id.tv_tip_msg).getVisibility() == View.VISIBLE));
        tap(cls.findViewById(R.id.tv_tip_msg));
        Activity roster = next(cls);
        assertTrue(String.valueOf(roster), roster instanceof BindRealnameActivity);
        View root = roster.findViewById(R.id.vp_students);
        assertTrue(waitFor(() -> withText(root, "李华") != null));
        ((EditText) roster.findViewById(R.id.et_search_name)).setText("李明");
        tap(roster.findViewById(R.id.ib_search));
        // The search narrows the roster: the other name goes and the searched name stays.
        assertTrue(waitFor(() -> withText(root, "李华") == null && withText(root, "李明") != null));
        tap(itemOf(withText(root, "李明"), R.id.bt_bind).findViewById(R.id.bt_bind));
        // Claiming asks for confirmation in a dialog.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm));
        assertTrue(waitFor(() -> withText(root, "已认领") != null));
        assertTrue(body("ketangbao/class/claimroster").contains("\"sid\":4001"));
        // back on the class screen the claim tip is gone
        assertEquals(View.GONE, cls.findViewById(R.id.tv_tip_msg).getVisibility());
    }

    /**
     * Opens the gift dialog from a pupil's row and waits until the user's gifts have been asked
     * for once and the dialog's grid exists; the dialog shows 5 coins.
     */
    private Dialog giftDialogFor(String pupil) throws Exception {
        Activity cls = classMain();
        tap(row(board(cls, BillboardType.RANK_GOLD_ALL), pupil).findViewById(R.id.iv_billboard_gift));
        assertTrue(waitFor(() -> received("mall/gift/getmygift") == 1 && gridOf(ShadowDialog.getLatestDialog()) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("我的智慧币:5", text(dialog.getWindow().getDecorView(), R.id.tv_user_coin));
        return dialog;
    }

    private static GridView gridOf(Dialog dialog) {
        // Null-safe so it can be polled before any dialog exists; returns the first GridView under
        // the dialog's decor view.
        return dialog == null ? null : find(dialog.getWindow().getDecorView(), GridView.class);
    }

    /** As a user: taps this gift in the shop's grid. */
    private static void choose(Dialog dialog, String gift) {
        // Finds the gift by its GiftEntity name in the adapter, then clicks the child view at the
        // same index, so every gift must be laid out from the top of the grid; otherwise the test
        // fails.
        GridView grid = gridOf(dialog);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (gift.equals(((GiftEntity) grid.getAdapter().getItem(i)).name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                return;
            }
        }
        fail("no gift " + gift);
    }

    private Activity classMain(String... folders) throws Exception {
        // With no folders, the "mclass" and "start" data are loaded.
        backend = backend(folders.length > 0 ? folders : new String[]{"mclass", "start"});
        Activity frame = home();
        tap(frame.findViewById(R.id.iv_menu_study_cricle));
        Activity cls = next(frame);
        assertTrue(String.valueOf(cls), cls instanceof ClassMainActivity);
        assertTrue(waitFor(() -> board(cls, BillboardType.RANK_GOLD_ALL) != null
                && withText(board(cls, BillboardType.RANK_GOLD_ALL), "孙强") != null));
        return cls;
    }

    /** The board of this type (the pager keeps its neighbours). */
    private static View board(Activity cls, BillboardType type) {
        // The pager keeps its neighbouring boards alive, so several board fragments exist at once
        // and the type picks one; null until that fragment exists, which is why callers poll.
        for (Fragment f : ((FragmentActivity) cls).getSupportFragmentManager().getFragments()) {
            if (f instanceof MclassBillboardFragment && ((MclassBillboardFragment) f).rankType == type) return f.getView();
        }
        return null;
    }

    /** The list row of this pupil under the podium (scrolling down to it as a user would). */
    private static View row(View board, String pupil) {
        ListView list = board.findViewById(R.id.lv_coin_list);
        // Two passes: the rows laid out now, then again after scrolling to the last item and
        // idling 100 ms so the list lays out again; the error follows if neither pass finds the
        // pupil.
        for (int attempt = 0; attempt < 2; attempt++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View name = list.getChildAt(i).findViewById(R.id.tv_billboard_user_name);
                // Rows holding the podium are skipped, so only the list entries below it match.
                if (name != null && list.getChildAt(i).findViewById(R.id.ll_podium) == null
                        && pupil.contentEquals(((TextView) name).getText())) return list.getChildAt(i);
            }
            list.setSelection(list.getCount() - 1);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        throw new AssertionError("no row " + pupil);
    }

    /** The list or grid item holding this text and a view of this id. */
    private static View itemOf(View text, int id) {
        View item = text;
        while (item.findViewById(id) == null) item = (View) item.getParent();
        return item;
    }

    /**
     * Counts every request to the path, 0 if there were none, so tests can expect an exact number.
     */
    private int received(String path) {
        int n = 0;
        for (BackendServer.Received r : backend.received()) if (r.path.equals(path)) n++;
        return n;
    }

    private String body(String path) {
        // Returns the first body for the path, and fails the test when the path was never
        // requested.
        for (BackendServer.Received r : backend.received()) if (r.path.equals(path)) return r.body;
        throw new AssertionError("not received: " + path);
    }
}
