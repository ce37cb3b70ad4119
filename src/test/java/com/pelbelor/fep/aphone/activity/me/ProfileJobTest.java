package com.pelbelor.fep.aphone.activity.me;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.mclass.StudentInfoFragmentActivity;
import com.pelbelor.fep.aphone.fragment.me.GiftFragment;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import standin.backend.BackendServer;

/** The student's profile: from the frame's avatar, the space page (its gifts, or the retry of a refused reply), then each item of 个人资料. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = backend("profile", "account", "start");
    }

    @After
    public void tearDown() {
        stop(backend);
    }

    @Test
    public void englishNameSexAndBirthday() throws Exception {
        MeUserInfoActivity info = profile();
        info.findViewById(R.id.ll_me_realname).performClick();
        GetEnglishNameActivity name = opened(info, GetEnglishNameActivity.class);
        assertEquals("李明", text(name, R.id.et_chinese_name));
        name.findViewById(R.id.btn_get_english_name).performClick();
        // The English name arrives from the backend asynchronously, so the field is polled rather
        // than read at once.
        assertTrue(waitFor(() -> "Leo".equals(text(name, R.id.et_english_name))));
        assertTrue(body("information/userinfo/getenglishname").contains("\"chinese_name\":\"李明\""));
        name.findViewById(R.id.btn_next).performClick();
        assertTrue(waitFor(name::isFinishing));
        // Searches every received request rather than using body(), so any request carrying both
        // the nick_name key and the value Leo passes, whatever its path.
        assertTrue(backend.received().stream().anyMatch(r -> r.body.contains("\"key\":\"nick_name\"") && r.body.contains("\"value\":\"Leo\"")));
        assertEquals("李明(Leo)", text(info, R.id.tv_realname_value));

        info.findViewById(R.id.ll_me_sex).performClick();
        SetSexActivity sex = opened(info, SetSexActivity.class);
        sex.findViewById(R.id.rb_sex_man).performClick();
        assertTrue(waitFor(sex::isFinishing));
        // body() returns the last request to a path, so this reads the sex update; the birthday
        // check below reads the same path and gets the newer request.
        String sexSet = body("information/userinfo/updatestudentinfo");
        assertTrue(sexSet, sexSet.contains("\"key\":\"sex\"") && sexSet.contains("\"value\":\"1\""));
        assertEquals("男生", text(info, R.id.tv_sex_value));

        info.findViewById(R.id.ll_me_birthday).performClick();
        SetBirthdayActivity birthday = opened(info, SetBirthdayActivity.class);
        ((DatePicker) birthday.findViewById(R.id.dp_birthday)).updateDate(2010, Calendar.JANUARY, 1);
        birthday.findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(birthday::isFinishing));
        // The expected value is seconds since the epoch at local midnight on 2010-01-01 in the
        // default time zone; under UTC that is 1262304000. The milliseconds left over from
        // getInstance are dropped by the integer division by 1000.
        Calendar day = Calendar.getInstance();
        day.set(2010, Calendar.JANUARY, 1, 0, 0, 0);
        String set = body("information/userinfo/updatestudentinfo");
        assertTrue(set, set.contains("\"key\":\"birthday\"") && set.contains("\"value\":\"" + day.getTimeInMillis() / 1000 + "\""));
        assertEquals("2010-01-01", text(info, R.id.tv_birthday_value));
    }

    @Test
    public void phoneBySmsCodeAndPassword() throws Exception {
        MeUserInfoActivity info = profile();
        info.findViewById(R.id.ll_me_bind_tel).performClick();
        MeUpdateTelActivity tel = opened(info, MeUpdateTelActivity.class);
        type(tel, R.id.et_phone, "13900000009");
        tel.findViewById(R.id.btn_send_code).performClick();
        // The code request goes out asynchronously, so the test waits for its body to exist before
        // checking it, avoiding a null from body().
        assertTrue(waitFor(() -> body("message/security/applyregist") != null));
        assertTrue(body("message/security/applyregist").contains("\"type\":3"));
        type(tel, R.id.et_code, "7788");
        tel.findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(tel::isFinishing));
        String phone = body("message/security/updatephone");
        assertTrue(phone, phone.contains("\"new_phone\":\"13900000009\"") && phone.contains("\"code\":\"7788\""));
        assertEquals("13900000009", text(info, R.id.tv_bind_tel_value));

        info.findViewById(R.id.ll_me_pwd).performClick();
        MeUpdatePwdActivity pwd = opened(info, MeUpdatePwdActivity.class);
        type(pwd, R.id.et_old_pwd, "pw1234");
        type(pwd, R.id.et_new_pwd, "new_pw5");
        type(pwd, R.id.et_confirm_pwd, "new_pw5");
        pwd.findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(pwd::isFinishing));
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        String update = body("message/security/updatepassword");
        // Both the old and the new password must appear as upper-case MD5 hex, not as the plain
        // text that was typed.
        assertTrue(update, update.contains(zhl.common.utils.HashUtils.md5("new_pw5").toUpperCase())
                && update.contains(zhl.common.utils.HashUtils.md5("pw1234").toUpperCase()));
    }

    @Test
    public void interestTagsWithAnAddedOne() throws Exception {
        MeUserInfoActivity info = profile();
        info.findViewById(R.id.ll_me_hobby).performClick();
        ChooseTagActivity tags = opened(info, ChooseTagActivity.class);
        // The tag list loads from the backend, so the test waits for a known tag to appear before
        // tapping.
        assertTrue(waitFor(() -> withText(tags.getWindow().getDecorView(), "足球") != null));
        tap(tags.getWindow().getDecorView(), "足球");
        tap(tags.getWindow().getDecorView(), "+ 自定义标签");
        AddUserTagActivity add = opened(tags, AddUserTagActivity.class);
        type(add, R.id.et_input_tag, "天文");
        add.findViewById(R.id.tv_add).performClick();
        // Finishing happens synchronously on the tap, so no wait is needed here.
        assertTrue(add.isFinishing());
        // the system hands the added tag back to the tag screen
        Shadows.shadowOf(tags).receiveResult(add.getIntent(), Shadows.shadowOf(add).getResultCode(),
                Shadows.shadowOf(add).getResultIntent());
        // Receiving the result makes the tag screen show the new tag asynchronously, so it is
        // polled for.
        assertTrue(waitFor(() -> withText(tags.getWindow().getDecorView(), "天文") != null));
        assertTrue(body("information/userinfo/addinteresttag").contains("\"tag_name\":\"天文\""));
        tags.findViewById(R.id.btn_confirm).performClick();
        assertTrue(waitFor(tags::isFinishing));
        String ids = body("information/userinfo/updateuserinteresttag");
        // The first match checks only the format, a comma-separated list of digits. Each loop
        // match requires the id as a whole element. For example, "1,2,9" matches id 1, but "11,2"
        // would not, because the groups split only at commas.
        assertTrue(ids, ids.matches(".*\"tag_ids\":\"[0-9,]*\".*"));
        for (String id : new String[] {"1", "2", "9"}) {
            assertTrue(ids, ids.matches(".*\"tag_ids\":\"([0-9]+,)*" + id + "(,[0-9]+)*\".*"));
        }
        // The same whole-element pattern requires that 5 is absent from the list. A value such as
        // 15 would not trip it.
        assertFalse(ids, ids.matches(".*\"tag_ids\":\"([0-9]+,)*5(,[0-9]+)*\".*"));
    }

    @Test
    public void avatarFromTheGalleryIsCroppedAndUploaded() throws Exception {
        // the device's user allowed the app to read pictures
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MeUserInfoActivity info = profile();
        info.findViewById(R.id.ll_portrait).performClick();
        tap(dialogWindow(), "从相册选择");

        // The gallery and the crop tool are other programs: the test answers the app's requests as they would,
        // with a picture the gallery holds and the 240x240 crop written where the app asked.
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(info).getNextStartedActivityForResult();
        // getNextStartedActivityForResult consumes this request, so the next call returns the crop
        // request.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        // A 480x360 source means the 240x240 size checked later can only come from the cropped
        // file.
        writeJpeg(photo, 480, 360);
        Shadows.shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = Shadows.shadowOf(info).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop result is written to the path the app put in EXTRA_OUTPUT, which is where the
        // app reads it from.
        writeJpeg(new File(out.getPath()), 240, 240);
        Shadows.shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        assertTrue(waitFor(() -> "上传头像成功".equals(ShadowToast.getTextOfLatestToast())));
        String upload = body("information/userinfo/uploadavatar");
        String base64 = upload.replaceAll(".*\"base64_str\":\"([^\"]*)\".*", "$1").replace("\\n", "").replace("\\u003d", "=");
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT)));
        assertEquals(240, sent.getWidth());
        assertEquals(240, sent.getHeight());
        assertEquals(77, OwnApplicationLike.getUserInfo().avatar_id);
        assertEquals(backend.getBaseUrl() + "/avatar/77.jpg", OwnApplicationLike.getUserInfo().avatar_url);
    }

    @Test
    public void aRefusedSpaceReplyOffersTheRetry() throws Exception {
        stop(backend);
        backend = backend("spacerefused", "profile", "account", "start");
        StudentInfoFragmentActivity space = space();
        // Once the loading view hides, the request is over and the retry tip must be inside the
        // loading container.
        assertTrue(waitFor(() -> !space.findViewById(R.id.ll_loading).isShown()));
        assertNotNull("the retry tip", withText(space.findViewById(R.id.rl_loading), "数据请求失败，请重试"));
    }

    @Test
    public void theSpaceGiftsAreOneDpApart() throws Exception {
        stop(backend);
        backend = backend("space", "profile", "account", "start");
        StudentInfoFragmentActivity space = space();
        // The gift grid exists only after the tabs load, so gifts() may return null or an empty
        // grid at first.
        assertTrue(waitFor(() -> gifts(space) != null && gifts(space).getChildCount() > 0));
        RecyclerView gifts = gifts(space);
        // One dp in pixels is the density rounded: 1 at density 1.0, and 2 at density 1.5.
        int dp = Math.round(space.getResources().getDisplayMetrics().density);
        // The layout manager reports the bottom inset that item decorations give the first child.
        assertEquals(dp, gifts.getLayoutManager().getBottomDecorationHeight(gifts.getChildAt(0)));
    }

    /** From the launcher: the frame's avatar opens the student's space, whose edit button opens the profile. */
    private static MeUserInfoActivity profile() throws Exception {
        StudentInfoFragmentActivity space = space();
        space.findViewById(R.id.ib_edit).performClick();
        return opened(space, MeUserInfoActivity.class);
    }

    /** From the launcher: the frame's avatar opens the student's space. */
    private static StudentInfoFragmentActivity space() throws Exception {
        Activity frame = frame();
        frame.findViewById(R.id.iv_head).performClick();
        return opened(frame, StudentInfoFragmentActivity.class);
    }

    /** The gift tab's grid, once the space shows its tabs */
    private static RecyclerView gifts(StudentInfoFragmentActivity space) {
        List<Fragment> fragments = space.getSupportFragmentManager().getFragments();
        // A null fragment list is treated as empty.
        for (Fragment f : fragments == null ? Collections.<Fragment>emptyList() : fragments) {
            // Only a GiftFragment whose view has been created counts; otherwise the method returns
            // null so waitFor can retry.
            if (f instanceof GiftFragment && f.getView() != null) return f.getView().findViewById(R.id.recyclerView);
        }
        return null;
    }

    private static void writeJpeg(File file, int width, int height) throws Exception {
        // Parent folders such as DCIM are created first so ImageIO.write has a place to write.
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillOval(width / 4, height / 4, width / 2, height / 2);
        ImageIO.write(image, "jpg", file);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Returns the body of the last recorded request to the path, or null when there is none,
     * scanning the copy that received() returns.
     */
    private String body(String path) {
        String body = null;
        for (BackendServer.Received r : backend.received()) {
            if (r.path.equals(path)) body = r.body;
        }
        return body;
    }
}
