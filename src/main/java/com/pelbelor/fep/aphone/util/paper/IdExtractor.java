/*
 * Pulls every integer wrapped in double bars out of a string, in order; for example
 * "a||12||b||7||" gives [12, 7].
 */
package com.pelbelor.fep.aphone.util.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdExtractor {
    public static List<Integer> extractIds(String content) {
        List<Integer> ids = new ArrayList<>();
        Pattern pattern = Pattern.compile("[|]{2}\\d+[|]{2}");
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            // A run with too many digits for an int makes Integer.valueOf throw
            // NumberFormatException.
            String idStr = matcher.group().replace("||", "");
            Integer id = Integer.valueOf(idStr);
            ids.add(id);
        }
        return ids;
    }

}
