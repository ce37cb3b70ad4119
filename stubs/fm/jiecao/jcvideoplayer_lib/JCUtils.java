// Small replacement of the (app-modified) JCVideoPlayer library's JCUtils: the playback position saved per video
// url (kept in SharedPreferences, resumed from on the next start).
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.content.SharedPreferences;

public class JCUtils {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("JCVD_PROGRESS", Context.MODE_PRIVATE);
    }

    static void saveProgress(Context context, String url, int position) {
        prefs(context).edit().putInt(url, position).apply();
    }

    static int getSavedProgress(Context context, String url) {
        return prefs(context).getInt(url, 0);
    }

    public static void clearSavedProgress(Context context, String url) {
        prefs(context).edit().remove(url).apply();
    }
}
