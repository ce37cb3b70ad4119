// Small replacement of the (app-modified) JCVideoPlayer library's JCVideoPlayerStandard: the plain player view.
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.util.AttributeSet;

public class JCVideoPlayerStandard extends JCVideoPlayer {
    public static final int NORMAL_ORIENTATION = 0;

    public JCVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
