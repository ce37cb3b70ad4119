/*
 * A title bar that inflates abctime_title_bar and wires a back button, title, book info line,
 * progress counter and submit label. setBook fills the title and the LEVEL/WORD info from a book
 * entity. showProgress, hideProgress and setSubmitVisibility toggle the right-side widgets. The
 * back button plays a sound from a SoundPool this view creates and keeps until releaseSound is
 * called. Tapping back then either calls the registered listener or finishes the hosting Activity.
 */
package com.pelbelor.fep.aphone.ui.abctime;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.gjyy.aphone.R;

public class ABCTimeTitleBar extends FrameLayout {
    @ViewInject(R.id.iv_back)
    ImageView backButton;
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_info)
    TextView infoView;
    @ViewInject(R.id.tv_submit)
    TextView submitView;
    @ViewInject(R.id.tv_progress)
    TextView progressView;

    private ABCTimeBookEntity book;
    /**
     * Created and loaded once per view in initView. The owner should call releaseSound when the
     * screen goes away.
     */
    private SoundPool soundPool;
    private int soundId;
    /**
     * When set, it replaces the default action of finishing the Activity.
     */
    private OnBackClickListener backListener;

    public void setOnBackClickListener(OnBackClickListener onBackClickListener){
        this.backListener = onBackClickListener;
    }

    public interface OnBackClickListener{
        void onBackClick(View v);
    }

    public ABCTimeTitleBar(@NonNull Context context) {
        this(context, null);
    }

    public ABCTimeTitleBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ABCTimeTitleBar(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        View contentView=LayoutInflater.from(getContext()).inflate(R.layout.abctime_title_bar, this, true);
        ViewUtils.inject(this, contentView);
        // Up to 10 sounds can play at once on the system stream. The clip is loaded here so it is
        // ready before the first tap.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundId = soundPool.load(getContext(), R.raw.back, 1);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing, not even the sound, unless the view's context is an
                // Activity.
                if (getContext() instanceof Activity) {
                    soundPool.play(soundId, 1, 1, 0, 0, 1);
                    if (backListener != null) {
                        backListener.onBackClick(v);
                    } else {
                        ((Activity) getContext()).finish();
                    }
                }
            }
        });
    }

    /**
     * Calling setTitle afterwards overrides the book name, and calling setBook after setTitle
     * overwrites the title.
     */
    public void setBook(ABCTimeBookEntity book) {
        this.book = book;
        refreshBook();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * With a null book nothing changes. Otherwise the title gets the book name, and the info line
     * reads LEVEL and WORD with the category name and word count in a light colour.
     */
    private void refreshBook() {
        if (book != null) {
            titleView.setText(book.book_name);
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/FZRuiSYJW.TTF");
            infoView.setTypeface(tf);
            infoView.setText(Html.fromHtml("LEVEL <font color='#FFFDCA'>"+ book.cat_name +"</font>"
                    +" | WORD <font color='#FFFDCA'>"+book.words_num+"</font>"));
        }
    }

    public void showProgress(int current, int all) {
        progressView.setVisibility(View.VISIBLE);
        // The current count is capped at the total. For example, current 12 of 10 shows "10 / 10",
        // and 3 of 10 shows "3 / 10".
        String content = Math.min(current, all) + " / " + all;
        SpannableString spannableString = new SpannableString(content);
        // The 18dp span covers everything before the slash, such as "3 " in "3 / 10", so only the
        // current count is enlarged.
        spannableString.setSpan(new AbsoluteSizeSpan(18, true), 0, content.indexOf("/"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        progressView.setText(spannableString);
    }

    public void hideProgress() {
        // INVISIBLE keeps the counter's space in the layout, so the other bar items do not shift.
        progressView.setVisibility(View.INVISIBLE);
    }

    public void setSubmitListener(OnClickListener listener) {
        submitView.setOnClickListener(listener);
    }

    public void setSubmitVisibility(boolean show) {
        if (show) {
            submitView.setVisibility(View.VISIBLE);
            // Pulses the label's scale from 1 down to 0.9 and back once per second, repeating
            // without end.
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(submitView, "scaleX", 1, .9f, 1);
            animator1.setRepeatCount(ObjectAnimator.INFINITE);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(submitView, "scaleY", 1, .9f, 1);
            animator2.setRepeatCount(ObjectAnimator.INFINITE);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animator1, animator2);
            set.setDuration(1000);
            set.start();
        } else {
            submitView.setVisibility(View.INVISIBLE);
        }
    }

    public void releaseSound() {
        if (soundPool != null) {
            soundPool.release();
        }
    }
}
