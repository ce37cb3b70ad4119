package com.pelbelor.fep.aphone.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbelor.fep.aphone.entity.UserPurviewEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The purchase gate every paid job rests on: only the keys of the purview reply (request 61) are held. */
@RunWith(RobolectricTestRunner.class)
public class CoursePurviewTest {

    /**
     * A reply entry holding only its code.
     */
    private static UserPurviewEntity purview(String code) {
        UserPurviewEntity entity = new UserPurviewEntity();
        entity.code = code;
        return entity;
    }

    @Test
    public void onlyKeysOfTheReplyAreHeld() {
        // no purview data at all: nothing is granted
        assertFalse(CoursePurview.hasPurview("ZHL_DUB"));
        assertFalse(CoursePurview.isCourseEnabled(1));

        List<UserPurviewEntity> reply = Arrays.asList(purview("ZHL_DUB"), purview("ZHL_EARLY_READING"));
        // Only codes in the saved list are held. Related keys such as ZHL_DUB_EVALUATION are still
        // refused.
        CoursePurview.savePurviews(reply);
        assertTrue(CoursePurview.hasPurview("ZHL_DUB"));
        assertTrue(CoursePurview.isCourseEnabled(1));        // course type 1 = ZHL_EARLY_READING
        assertFalse(CoursePurview.hasPurview("ZHL_DUB_EVALUATION"));
        assertFalse(CoursePurview.hasPurview("ZHL_ORALTEST"));
        assertFalse(CoursePurview.isCourseEnabled(2));

        // a later reply replaces the held keys
        CoursePurview.savePurviews(new ArrayList<UserPurviewEntity>());
        assertFalse(CoursePurview.hasPurview("ZHL_DUB"));
    }
}
