// Stand-in for android-gif-drawable's AnimationListener (the served aar decodes with a native library that does
// not load off-device): told each time the GIF finishes a loop.
package pl.droidsonroids.gif;

public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}
