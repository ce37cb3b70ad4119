/*
 * Wraps one LottieAnimationView: it loads an animation from a file, a JSON string, a resource id
 * or a path string and starts playback, and it forwards play, pause and resume. The constructor
 * registers this object as the view's animator listener, which is how the start, end, cancel and
 * repeat callbacks update state and show toasts. getState returns the most recent of those events.
 */
package com.pelbelor.fep.aphone.util;

import android.animation.Animator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.JsonReader;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.StringReader;

public class LottieAnimController implements Animator.AnimatorListener {

    /**
     * 状态
     */
    public enum AnimState{
        START,          //开始
        END,            //结束
        CANCLE,         //取消
        REPEAT,          //重复
        /**
         * Initial value, kept until the first animator callback arrives.
         */
        STATE_IDE,     //空状态
    }

    private static final int MODE_ONE = 1;
    private static final int MODE_TWO = 2;
    private static final int MODE_THREE = 3;
    private static final int MODE_FOUR = 4;

    private LottieAnimationView animationView;

    private Context context;

    private AnimState state = AnimState.STATE_IDE;

    public LottieAnimController(Context context,LottieAnimationView animationView){
        this.context = context;
        this.animationView = animationView;
        // Without this registration the callbacks below would never run and state would stay
        // STATE_IDE.
        this.animationView.addAnimatorListener(this);
    }

    /**
     * 通过输入流加载动画
     * 通过输入流将动画解析成一个LottieComposition对象
     *
     * @param path 动画资源路径
     */
    public void loadFromFile(String path) {
        File file = new File(path);
        FileInputStream inputStream = null;
        // A missing file and a failed open both leave inputStream null and show the same toast, so
        // no parse is started.
        if (file.exists()) {
            try {
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (inputStream == null) {
            Toast.makeText(context, "动画资源不存在", Toast.LENGTH_SHORT).show();
        } else {
            // Parsing completes in the listener, which sets the composition and plays it; the
            // composition is marked nullable and is passed on unchanged.
            LottieComposition.Factory.fromInputStream(inputStream, new OnCompositionLoadedListener() {
                @Override
                public void onCompositionLoaded(@Nullable LottieComposition composition) {
                    animationView.setComposition(composition);
                    animationView.playAnimation();
                }
            });
        }
    }

    /**
     * 通过JSON加载动画
     *
     * @param json 动画JSON
     */
    public void loadFromJson(String json) {
        // json.toString() returns the same string. The reader parses it, and the result plays as
        // soon as it is loaded.
        LottieComposition.Factory.fromJsonReader(new JsonReader(new StringReader(json.toString())), new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(@Nullable LottieComposition composition) {
                animationView.setComposition(composition);
                animationView.playAnimation();
            }
        });
    }

    /**
     * 直接设置动画
     *
     * @param animRes 动画资源
     */
    public void setAnimationRes(int animRes) {
        // Setting and playing happen together, so each call also starts playback of the new
        // animation.
        animationView.setAnimation(animRes);
        animationView.playAnimation();

    }

    /**
     * 直接设置动画
     *
     * @param path 动画资源
     */
    public void setAnimationPath(String path) {
        animationView.setAnimation(path);
        animationView.playAnimation();
    }

    public void play() {
        animationView.playAnimation();

    }

    public void pause() {
        animationView.pauseAnimation();
    }

    public void resume() {
        // Continues from where pause stopped, whereas play starts playback over.
        animationView.resumeAnimation();

    }


    @Override
    public void onAnimationStart(Animator animation) {
        Toast.makeText(context, "开始", Toast.LENGTH_SHORT).show();
        state = AnimState.START;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Toast.makeText(context, "结束", Toast.LENGTH_SHORT).show();
        state = AnimState.END;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        Toast.makeText(context, "取消", Toast.LENGTH_SHORT).show();
        state = AnimState.CANCLE;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // Repeats change state without a toast, unlike the other three callbacks.
        state = AnimState.REPEAT;
    }

    /**
     * 动画状态
     * @return 当前动画状态
     */
    public AnimState getState() {
        // Reflects the most recent callback; because Android calls onAnimationEnd after
        // onAnimationCancel, a cancelled animation ends up as END.
        return this.state;
    }

}
