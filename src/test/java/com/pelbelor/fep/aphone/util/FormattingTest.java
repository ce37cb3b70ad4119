/*
 * Checks three display formatters: CountFormatter's count text, the score that ColorArcProgressBar
 * draws, and NumberTexts' English numbers and clock times. The arc is driven through measure,
 * layout and draw on a recording canvas, so the score checked is the text the view actually
 * paints, not a stored value.
 */
package com.pelbelor.fep.aphone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.pelbelor.fep.aphone.ui.abctime.ColorArcProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Counts on the dubbing lists, the score on the picture-book reports and the study tools' English numbers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormattingTest {

    @Test
    public void countsAboveTenThousandAreShownInWan() {
        assertEquals("0", CountFormatter.format(0));
        assertEquals("10000", CountFormatter.format(10000));
        // 12345 reads 1.23万 while 10000 stays as digits, so 万 is used only past ten thousand, here
        // with two decimals.
        assertEquals("1.23万", CountFormatter.format(12345));
    }

    @Test
    public void reportArcShowsTheWholeScoreWithinItsMaximum() {
        assertEquals("86", drawnScore(86));
        // Scores outside 0..max are clamped: 130 against a maximum of 100 draws 100, and -5 draws
        // 0.
        assertEquals("100", drawnScore(130));
        assertEquals("0", drawnScore(-5));
    }

    @Test
    public void numbersAndTimesInEnglish() {
        assertEquals("twenty-one", NumberTexts.cardinalOf(21));
        assertEquals("one hundred", NumberTexts.cardinalOf(100));
        assertEquals("twelfth", NumberTexts.ordinalOf(12));
        assertEquals("fortieth", NumberTexts.ordinalOf(40));
        assertEquals("twenty-third", NumberTexts.ordinalOf(23));
        // timeOf takes a 24-hour clock: 19 becomes seven and 0 becomes twelve, so hours are read
        // modulo twelve with 0 shown as twelve.
        assertEquals("seven o'clock", NumberTexts.timeOf(19, 0));
        assertEquals("a quarter past seven", NumberTexts.timeOf(7, 15));
        assertEquals("half past twelve", NumberTexts.timeOf(0, 30));
        // Past the half hour the phrase counts toward the next hour: 7:40 is twenty to eight.
        assertEquals("twenty to eight", NumberTexts.timeOf(7, 40));
    }

    private static String drawnScore(float score) {
        // With null attributes and an exact 200 by 200 measure and layout, the bar has a real size
        // before draw.
        ColorArcProgressBar bar = new ColorArcProgressBar(RuntimeEnvironment.getApplication(), null);
        bar.setMaxValues(100);
        bar.setCurrentValues(score);
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 200, 200);
        final List<String> texts = new ArrayList<>();
        // The anonymous Canvas records each drawText call instead of painting, so the strings come
        // back in drawing order.
        bar.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        // The unit 分 must be among the drawn texts, and the score is taken as the first string
        // drawn.
        assertTrue(texts.contains("分"));
        return texts.get(0);
    }
}
