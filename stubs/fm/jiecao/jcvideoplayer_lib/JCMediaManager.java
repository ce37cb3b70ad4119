// Small replacement of the (app-modified) JCVideoPlayer library's JCMediaManager: holds the one
// android.media.MediaPlayer that the video player views play through.
package fm.jiecao.jcvideoplayer_lib;

import android.media.MediaPlayer;

public class JCMediaManager {
    private static final JCMediaManager INSTANCE = new JCMediaManager();

    public MediaPlayer mediaPlayer;

    public static JCMediaManager instance() {
        return INSTANCE;
    }

    void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
