/*
 * Rewrites a TextView's text so each wrapped line is widened toward the given pixel width with
 * extra spaces. splitLines measures growing candidate lines with the view's paint and breaks a
 * line when the next piece no longer fits. padWithSpaces then spreads the leftover width, counted
 * in space widths, across that broken line. The last line is added without padding, and all lines
 * are joined with single spaces before the text is set back on the view.
 */
package com.pelbelor.fep.aphone.ui.abctime;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;

public class TextJustifier {
    public static void justify(TextView textView, float width) {
        String source = textView.getText().toString();
        TextPaint paint = textView.getPaint();
        ArrayList<String> lines = splitLines(source, paint, width);
        String result = TextUtils.join(" ", lines).replaceFirst("", "");
        textView.setText(result);
    }

    private static ArrayList<String> splitLines(String source, Paint paint, float width) {
        String[] words = source.split("");
        ArrayList<String> lines = new ArrayList<>();
        String currentLine = "";
        for (String word : words) {
            // Each candidate puts a separator space before the new piece, so an accepted line
            // begins with a space.
            String testLine = currentLine + " " + word;
            float testWordWidth = paint.measureText(testLine);
            if (testWordWidth <= width) {
                currentLine = testLine;
            } else {
                int paddingCount = (int) ((width - paint.measureText(currentLine)) / paint.measureText(" "));
                String lineSource = padWithSpaces(currentLine, paddingCount);
                lines.add(lineSource);
                // The piece that did not fit starts the next line; the final line is added after
                // the loop without padding.
                currentLine = word;
            }
        }
        lines.add(currentLine);
        return lines;
    }

    private static String padWithSpaces(String lineText, int count) {
        int remainSpaceCount = count;
        String[] letters = lineText.split("");
        String resultLine = "";

        String padding = "";
        // Hands out whole rounds of one space per gap, where gaps are pieces minus one. With 4
        // pieces and 7 spaces, two rounds use 6 spaces and leave 1.
        while (letters.length > 1 && remainSpaceCount >= letters.length - 1) {
            padding += " ";
            remainSpaceCount -= (letters.length - 1);
        }

        int i = 0;
        for (String letter : letters) {
            // Leftover spaces go one each to the first pieces. In the example above the first
            // piece is followed by three spaces and every other piece by two.
            if (i < remainSpaceCount) {
                resultLine += letter + " " + padding;
            } else {
                resultLine += letter + padding;
            }
            i++;
        }

        return resultLine;
    }
}
