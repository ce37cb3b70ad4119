// Small replacement of the (app-modified) JCVideoPlayer library's JCVideoPlayerManager: the player view now
// playing, and whether video sound is off.
package fm.jiecao.jcvideoplayer_lib;

public class JCVideoPlayerManager {
    static JCVideoPlayer current;
    static boolean soundOff;

    public static void setIsSoundOff(boolean isSoundOff) {
        soundOff = isSoundOff;
        if (JCMediaManager.instance().mediaPlayer != null) {
            JCMediaManager.instance().mediaPlayer.setVolume(isSoundOff ? 0f : 1f, isSoundOff ? 0f : 1f);
        }
    }
}
