/*
 * Shows a fill-in-the-blank question and collects the user's answers. bindQuestion stores the
 * question and its state, then loadData builds the screen: it splits the comma-separated correct
 * answers, renders the trunk (image, plain or HTML text, optional audio horn) and adds one
 * FillBlankLayout per arrow, giving each its correct answers by blank id. Every block shares one
 * OnCheckChangeListener, which recomputes canSubmit and the next button's enabled state.
 * showUserAnswer loads saved JSON answers into the blocks, getUserAnswerString serializes the
 * current input back to JSON, and getUserAnswerView builds a cached result panel. bindQuestion
 * must run before the other overrides, since they read questionInfo, questionDetail and
 * blockViews.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.entity.question.QDetailEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackListener;
import com.pelbelor.gjyy.aphone.R;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * 填空题
 */
public class GapFillingView extends QuestionView{

    /**
     * Every constructor inflates the layout and injects the annotated views, so those fields are
     * set before bindQuestion is called.
     */
    public GapFillingView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
    }

    public GapFillingView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public GapFillingView(final Context context) {
        super(context);
        inflateLayout(context);
    }

    /**
     * Uses the context-only constructor, so no XML attributes or style apply.
     */
    public static GapFillingView create(final Context context) {
        GapFillingView view = new GapFillingView(context);
        return view;
    }

    /**
     * These four views are filled in by ViewUtils.inject in inflateLayout and stay null until it
     * runs.
     */
    @ViewInject(R.id.sdv_trunk_image)  private SimpleDraweeView imageView;
    @ViewInject(R.id.tv_trunk_content) private TextView         contentView;
    @ViewInject(R.id.ll_arrows)        private LinearLayout     arrowsLayout;
    @ViewInject(R.id.btn_next)         private Button           nextButton;
    /**
     * Holds one block per arrow, in arrow order. Index i here matches child i+1 of answerLayout in
     * getUserAnswerView.
     */
    private ArrayList<FillBlankLayout>              blockViews = new ArrayList<>();
    private QDetailEntity                           questionDetail;

    /**
     * Correct answers in blank order. A blank with id n takes answers[n-1].
     */
    private String[]                                answers;
    /**
     * Starts empty in loadData, is replaced by the parsed list in showUserAnswer, and is rebuilt
     * from the blocks in getUserAnswerString.
     */
    private ArrayList<QUserAnswerEntity.GapFillingAnswer>             userAnswers;
    private QStateEntity stateEntity;
    /**
     * Recomputed by checkListener on each change, or taken from a saved answer in showUserAnswer.
     */
    private boolean canSubmit;
    private OnCheckChangeListener checkListener;
    private LinearLayout answerLayout;


    private PlaybackListener        playerListener;
    private MediaPlayerController   audioPlayer;
    private AnimationDrawable       audioAnimation;
    private QInfoEntity             questionInfo;


    // 是否是单词填空
    private boolean isWordFilling = false;

    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.question_gap_filling_view, this, true);
        ViewUtils.inject(this);
    }

    @Override
    public void bindQuestion(QInfoEntity ent, QStateEntity stateEntity){
        // The state is stored before loadData because renderArrows passes it to each block and
        // init passes it to setupButton.
        this.stateEntity = stateEntity;
        questionInfo = ent;
        loadData();
        init();
    }

    @Override
    public QInfoEntity getQuestionInfo(){
        return questionInfo;
    }

    @Override
    public void init() {
        // Whenever the arrows area gains focus, the soft keyboard is hidden. onClick requests that
        // focus, so tapping the area outside the blanks dismisses the keyboard.
        arrowsLayout.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    //隐藏系统的输入框
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(arrowsLayout.getWindowToken(), 0);
                }
            }
        });
        arrowsLayout.setOnClickListener(this);

        //进来后隐藏系统的输入框
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(arrowsLayout.getWindowToken(), 0);

        setupButton(nextButton, stateEntity);
        // Disabled after setupButton, so the button starts off whatever setupButton set.
        // checkListener or showUserAnswer turns it on later.
        nextButton.setEnabled(false);
    }

    @Override
    public void loadData() {

        questionDetail = questionInfo.getQuestionDetail();
        userAnswers = new ArrayList<>();
        // Implemented once and shared by all blocks. canSubmit becomes true only when every block
        // reports isComplete; with no blocks it is true. In the Schema_Show_Result schema the
        // button is left as it is.
        checkListener = new OnCheckChangeListener() {
            @Override
            public void onCheckChanged() {
                //判断每一空是否都填完，控制下一题按钮是否可以点击
                canSubmit = true;
                for(int i=0; i<blockViews.size(); i++){
                    if(!blockViews.get(i).isComplete()){
                        canSubmit = false;
                        break;
                    }
                }
                if(!stateEntity.questionSchema.equals(QSchema.Schema_Show_Result)){
                    nextButton.setEnabled(canSubmit);
                }
            }
        };
        // The trimmed answer string is split on commas, and the elements keep their inner spaces:
        // "a, b" gives "a" and " b".
        answers = questionInfo.answer.trim().split(",");

        // Counts as word filling only if there is exactly one arrow and every answer is at most
        // one character after trimming. For example "c,a,t" gives true, while "cat,dog" gives
        // false.
        if( questionDetail.arrows != null && questionDetail.arrows.size() == 1) {
            isWordFilling = true;

            for(int i = 0; i < answers.length; i ++) {
                if(answers[i].trim().length() > 1){
                    isWordFilling = false;
                    break;
                }
            }
        }
        // renderTrunk runs first, so an HTML web view added to arrowsLayout sits above the blank
        // blocks.
        renderTrunk();
        renderArrows();
    }


    private void renderTrunk() {

        // img_url and audio_url are used directly with isEmpty, so they must not be null.
        if( questionDetail.trunk.img_url.isEmpty() ){
            imageView.setVisibility(GONE);
        }else{
            ImageLoader.display(imageView, ImageLoader.toUri(questionDetail.trunk.img_url));
        }

        // 这里判断是不是html文本，若是使用web，特殊处理
        if(questionDetail.trunk.isHtmlText()) {
            // For HTML trunks the text view becomes only a play-audio label when audio exists, and
            // is hidden otherwise. The HTML goes into a web view capped at the screen height minus
            // 200dp.
            if(! questionDetail.trunk.audio_url.isEmpty()){
                contentView.setText("播放音频");
                ((LinearLayout.LayoutParams)contentView.getLayoutParams()).setMargins(
                        0, 0, 0, DisplayUtils.dip2px(getContext(), 8));
            } else {
                contentView.setVisibility(GONE);
            }
            LimitedHeightWebView htmlView = new LimitedHeightWebView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, DisplayUtils.dip2px(getContext(), 40));
            htmlView.setMaxHeight(DisplayUtils.getScreenHeight(getContext()) - DisplayUtils.dip2px(getContext(), 200));
            htmlView.setLayoutParams(params);
            arrowsLayout.addView(htmlView);
            htmlView.loadData(questionDetail.trunk.content,"text/html;charset=UTF-8",null);
            htmlView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        } else {
            contentView.setText(questionDetail.trunk.content);
        }

        // A non-null audioAnimation is the marker that the trunk has audio: playAudio and the
        // player callbacks check it.
        if( questionDetail.trunk.audio_url.isEmpty() ) {
            audioAnimation = null;
            contentView.setCompoundDrawables(null, null, null, null);
        } else {
            StateListDrawable img = (StateListDrawable) getResources().getDrawable(R.drawable.horn_medium_selector);
            // The animation is taken from the selector's current child before the state changes.
            // Setting the selected state and then an empty state leaves the selector back in its
            // initial appearance.
            audioAnimation = (AnimationDrawable) img.getCurrent();
            img.setBounds(0, 0, DisplayUtils.dip2px(getContext(),42), DisplayUtils.dip2px(getContext(),42));
            contentView.setCompoundDrawables(img, null, null, null);
            contentView.setOnClickListener(this);
            img.setState(new int[]{android.R.attr.state_selected});
            img.setState(new int[0]);//这里状态一定要恢复初始
        }
    }

    /**
     * 初始化音频播放器
     */
    private void setupAudioPlayer(){
        // The player is a shared instance. Its listener is replaced each time this runs, so
        // callbacks reach the view that played last. On pause and on completion the horn animation
        // stops and returns to its first frame, while onStop does nothing.
        audioPlayer = MediaPlayerController.getInstance();
        playerListener = new PlaybackListener() {

            @Override public void onStart() {
                if (audioAnimation != null) {
                    audioAnimation.start();
                }

            }

            @Override public void onPause() {
                if (audioAnimation != null) {
                    audioAnimation.stop();
                    audioAnimation.selectDrawable(0);
                }

            }

            @Override public void onStop() { }

            @Override
            public void onComplete() {
                if (audioAnimation != null) {
                    audioAnimation.stop();
                    audioAnimation.selectDrawable(0);
                }
            }
        };
        audioPlayer.setListener(playerListener);
    }

    public void renderArrows(){

        // With no arrows no blocks exist. In that case isCorrect returns true and checkListener
        // would set canSubmit to true.
        if( questionDetail.arrows == null || questionDetail.arrows.size() == 0 ){
            return ;
        }

        // One params object is shared by all blocks, so each block gets the same full width and a
        // 10dp bottom margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.bottomMargin = DisplayUtils.dip2px(getContext(),10);
        // For each arrow, the block is configured with the word-filling flag, text, listener and
        // state, and only then given its correct answers, using the blank ids the block reports.
        for (int i=0; i<questionDetail.arrows.size(); i++) {
            FillBlankLayout blockView = new FillBlankLayout(getContext());
            blockView.setIsWordFilling(isWordFilling);
            blockView.setLayoutParams(params);
            blockView.setQuestionText(questionDetail.arrows.get(i).text.trim());
            blockView.setCheckQuestion(checkListener);
            blockView.setQStateEntity(stateEntity);
            blockViews.add(blockView);
            setRightAnswers(blockView);
            arrowsLayout.addView(blockView);
        }

    }

    /**
     * Blank ids are 1-based into answers, so id 3 takes answers[2]. An id greater than
     * answers.length throws ArrayIndexOutOfBoundsException.
     */
    private void setRightAnswers(FillBlankLayout blockView){
        List<Integer> ids = blockView.getBlankIds();
        for(int i=0; i<ids.size(); i++){
            blockView.setCorrectAnswer(ids.get(i), answers[ids.get(i)-1]);
        }
    }

    /**
     * Passes each saved answer whose oid belongs to this block. Answers for other blocks are
     * ignored, and a block with no blanks receives nothing.
     */
    private void setUserAnswers(FillBlankLayout blockView){
        List<Integer> ids = blockView.getBlankIds();
        for(int i = 0; i< userAnswers.size(); i++){
            if(ids.size() > 0){
                QUserAnswerEntity.GapFillingAnswer ques = userAnswers.get(i);
                if(ids.contains(ques.oid)){
                    blockView.setUserAnswer(ques.oid, ques.input_text);
                }
            }
        }
    }

    @Override
    public void showUserAnswer(QUserAnswerEntity userAnswerEntity) {
        // Takes the saved can_submit flag when an entity is given; otherwise the current value is
        // kept.
        canSubmit = userAnswerEntity != null ? userAnswerEntity.can_submit : canSubmit;
        if( userAnswerEntity != null && !DisplayUtils.isEmpty(userAnswerEntity.answer)){
            // If parsing fails, the exception is only printed and userAnswers keeps its previous
            // list, so the blocks show no saved input.
            Type type = new TypeToken< ArrayList<QUserAnswerEntity.GapFillingAnswer> >(){}.getType();
            try{
                userAnswers = Response.getGson().fromJson(userAnswerEntity.answer.toString(), type);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            for (int i=0; i<blockViews.size(); i++){
                setUserAnswers(blockViews.get(i));
                blockViews.get(i).showUserAnswers();

            }
        }
        // The button follows the saved flag directly, without the schema check used in
        // checkListener.
        if( userAnswerEntity != null ){
            nextButton.setEnabled(userAnswerEntity.can_submit);
        }
    }

    @Override
    public void clearState() {
        // Asks every block to show its correct answers.
        for(int i=0; i<blockViews.size(); i++){
            blockViews.get(i).showCorrectAnswers();
        }
    }

    @Override
    public int getDegree() {
        return questionInfo.degree_value;
    }

    @Override
    public boolean canSubmit() {
        return canSubmit;
    }

    @Override
    public boolean isCorrect(){
        // True only if every block reports isAllCorrect. With no blocks the result is true.
        for (int i = 0; i < blockViews.size(); i++){
            if(blockViews.get(i).isAllCorrect() == false){
                return false;
            }
        }
        return true;
    }

    @Override
    public String getUserAnswerString() {
        // Rebuilt from scratch in block order, then in each map's insertion order. Empty input
        // becomes a single space, and runs of whitespace collapse to one space: "a  \n b" becomes
        // "a b".
        userAnswers.clear();
        for(int i=0; i<blockViews.size(); i++){
            LinkedHashMap<Integer, String> blocks = blockViews.get(i).getUserAnswer();
            Set<Integer> keys = blocks.keySet();
            for (Integer key: keys) {
                QUserAnswerEntity.GapFillingAnswer ans = new QUserAnswerEntity.GapFillingAnswer();
                ans.oid = key;
                if(TextUtils.isEmpty(blocks.get(key))){
                    ans.input_text = " ";
                }else {
                    String input = blocks.get(key).replaceAll("\\s+", " ");
                    ans.input_text = input;
                }
                userAnswers.add(ans);
            }
        }
        return Response.getGson().toJson(userAnswers);
    }

    @Override
    public View getUserAnswerView() {
        // Built only once and then cached. Child 0 is the header, children 1 to n hold one line
        // per block, and the analysis heading and text follow. Later calls only refresh the texts
        // and visibility.
        if(answerLayout == null){
            answerLayout = new LinearLayout(getContext());
            answerLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = DisplayUtils.dip2px(getContext(), 8);
            TextView header = createAnswerTextView(lp);
            header.setTextSize(18);
            header.setText("正确答案是 ：");
            answerLayout.addView(header);

            for(int i=0; i<blockViews.size(); i++){
                TextView textView = createAnswerTextView(lp);
                answerLayout.addView(textView);
            }
            TextView analysisHead = createAnswerTextView(lp);
            analysisHead.setText("解析:");
            analysisHead.setTextSize(18);
            analysisHead.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            answerLayout.addView(analysisHead);

            TextView analysisTextView = createAnswerTextView(lp);
            analysisTextView.setText(questionInfo.analysis);
            answerLayout.addView(analysisTextView);

            if(TextUtils.isEmpty(questionInfo.analysis)){
                analysisHead.setVisibility(GONE);
                analysisTextView.setVisibility(GONE);
            }
        }

        boolean correct = isCorrect();
        for(int i=0; i<blockViews.size(); i++){
            // Relies on the fixed child layout above and on blockViews not changing after the
            // first build.
            TextView textView = (TextView)answerLayout.getChildAt(i+1);
            if(! correct){
                textView.setText(Html.fromHtml(blockViews.get(i).getResultString()));
                textView.setVisibility(VISIBLE);
            }else {
                textView.setVisibility(GONE);//全对的时候，隐藏对应的答案
            }

        }
        // The header is hidden when everything is correct. The analysis stays visible whenever it
        // is non-empty.
        int flag = correct ? GONE: VISIBLE;
        answerLayout.getChildAt(0).setVisibility(flag);

        return answerLayout;
    }

    /**
     * Every answer text view shares the params it is given, with black text at size 16.
     */
    private TextView createAnswerTextView(LinearLayout.LayoutParams lp) {
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(lp);
        textView.setTextColor(getResources().getColor(R.color.common_txt_black));
        textView.setTextSize(16);
        return textView;
    }

    @Override
    public void onClick(View v) {
        // contentView gets this listener only when the trunk has audio, so the second case only
        // happens then.
        switch (v.getId()){
            case R.id.ll_arrows:
                v.requestFocus();
                break;
            case R.id.tv_trunk_content:
                playAudio();
                break;
        }
    }

    @Override
    public void playAudio() {
        // Does nothing when the trunk has no audio. setupAudioPlayer runs on every play so that
        // this view's listener is the one attached to the shared player.
        if( audioAnimation != null ){
            setupAudioPlayer();
            audioPlayer.playStream(questionDetail.trunk.audio_url, null, 1000);
        }
    }

    @Override
    public void setState(QStateEntity stateEntity) {
        // Pushes the new state to every block. The next button is not refreshed here.
        this.stateEntity = stateEntity;
        for (int i=0; i<blockViews.size(); i++){
            blockViews.get(i).setQStateEntity(this.stateEntity);
        }
    }

    /**
     * Implemented once in loadData and given to every block through setCheckQuestion.
     */
    interface OnCheckChangeListener{
        void onCheckChanged();
    }
}
