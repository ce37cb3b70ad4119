/*
 * Renders question text as a flowing row of text pieces and tappable blank buttons. A blank is
 * marked in the text by digits between double pipes, and each blank keeps the user's answer and
 * the right answer in maps keyed by that id. Every onMeasure pass throws away the child views and
 * rebuilds them from questionText at the new width, using remainingWidth to decide where text has
 * to break. Methods that change what a blank shows call removeAllViews, which requests a new
 * layout, and the next measure redraws from the maps. setQuestionText and setQStateEntity must
 * both run before the first measure, because addBlank reads stateEntity.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.pelbelor.fep.aphone.entity.question.QArrowEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.ui.FlowLayout;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.paper.IdExtractor;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;

/**
 * 填词专属控件
 * <p>
 * 特有的textView,和button组合起来填空的控件
 */
public class FillBlankLayout2 extends FlowLayout {

    /**
     * 题目的文本
     */
    private String questionText;

    /**
     * 对应blank的背景箭头引用
     */
    private LinkedHashMap<Integer, Button> blankButtons = new LinkedHashMap<>();

    /**
     * 用户所有答案 ,Integer为每个空格的ID
     */
    private LinkedHashMap<Integer, QArrowEntity> userAnswers = new LinkedHashMap<>();

    /**
     * 正确答案 ,Integer为每个空格的ID
     */
    private LinkedHashMap<Integer, QArrowEntity> rightAnswers = new LinkedHashMap<>();

    /**
     * 当前目标，即当前已选中的空格id
     */
    private int currentTargetId = -1;

    /**
     * 是否只读（显示正确答案）
     */
    private boolean readOnly;

    /**
     * Applied to every TextView and blank Button created during a rebuild, so changing it takes
     * effect at the next rebuild.
     */
    private int textSize = 18;

    /**
     * 一行能显示的长度
     */
    private int lineWidth;

    /**
     * 剩余能显示的长度
     */
    private int remainingWidth;

    /**
     * blank的高度
     * <p>
     * 默认给个37dp
     */
    private int blankHeight;

    /**
     * 行间距
     */
    private int lineSpacing;

    /**
     * 空格id的集合
     */
    private List<Integer> blankIds;

    /**
     * Set on every blank button; reads the blank id from the view's tag.
     */
    private View.OnClickListener blankClickHandler;

    private Context context;

    /**
     * 点击空格的监听，用条目来处理
     */
    private View.OnClickListener userBlankClickListener;

    /**
     * Read by addBlank for every blank, so it must be set before any text containing a blank is
     * rendered.
     */
    private QStateEntity stateEntity;


    /**
     * Both constructors keep the context and compute the default sizes in pixels before any
     * rendering happens.
     */
    public FillBlankLayout2(Context context) {
        super(context);
        this.context = context;
        initDimen();
    }

    public FillBlankLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initDimen();
    }

    private void initDimen() {
        // Defaults of 37dp and 7dp, converted to pixels; setLineHeight and setLineSpace overwrite
        // these with raw pixel values.
        blankHeight = DisplayUtils.dip2px(context, 37f);
        lineSpacing = DisplayUtils.dip2px(context, 7f);
        blankClickHandler = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // In read-only mode a click neither changes the selection nor reaches the outer
                // listener.
                if (!readOnly) {
                    // 点击空格时 内部逻辑处理。
                    currentTargetId = (int) v.getTag();
                    // Internal selection is updated before the outer listener runs, so that
                    // listener already sees the new getCurrentTargetId().
                    refreshSelection();
                    if (userBlankClickListener != null) {
                        userBlankClickListener.onClick(v);
                    }
                }
            }
        };
    }

    /**
     * 重新选中的点击
     */
    private void refreshSelection() {
        // Marks only the button whose id equals currentTargetId as selected; with -1 every blank
        // ends up unselected.
        Iterator<Entry<Integer, Button>> iter = blankButtons.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Integer, Button> entry = iter.next();
            int id = entry.getKey();
            Button button = entry.getValue();
            if (id == currentTargetId) {
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }
        }
    }

    /**
     * 传入题目内容
     *
     * @param questionContent
     */
    public void setQuestionText(String questionContent) {
        // Answers are wiped here, so putRightAnswer and putUserAnswer must be called after this
        // method, not before it.
        this.blankButtons.clear();
        this.userAnswers.clear();
        this.rightAnswers.clear();
        this.questionText = questionContent;

        // 获取所有的id
        blankIds = IdExtractor.extractIds(questionText);
    }

    /**
     * The question is split on newlines. A line containing a marker is cut on the double pipes,
     * for example "I ||3|| a ||4||." becomes ["I ", "3", " a ", "4", "."]; the digit-only pieces
     * become blanks and the rest go through wrapText. Null or empty text leaves the layout with no
     * children.
     */
    public void renderText(String questionText) {
        removeAllViews();
        if (!TextUtils.isEmpty(questionText)) {

            // 把每行分割
            String[] lines = questionText.split("\n");
            Pattern pattern = Pattern.compile("[|]{2}\\d+[|]{2}");// 判断是否是id的正则表达式

            for (int i = 0; i < lines.length; i++) {
                // A line without any marker becomes one full-width TextView and plays no part in
                // the width bookkeeping.
                if (pattern.matcher(lines[i]).find()) {// 如果有id

                    String[] items = lines[i].split("[|]{2}");
                    // 每行一开始都清空宽度
                    remainingWidth = lineWidth;

                    //一样的文本进行一个换行的获取
                    for (int j = 0; j < items.length; j++) {
                        // 如果是id串,添加空格
                        if (items[j].matches("\\d+")) {
                            // Integer.valueOf on a long digit run outside int range throws
                            // NumberFormatException.
                            this.addBlank(Integer.valueOf(items[j]));

                        }

                        // 如果是文本添加textView
                        else {
                            // The throwaway TextView provides a paint set to textSize, so the text
                            // is measured with the same size it will be drawn at.
                            TextView textView = createTextView();
                            TextPaint paint = textView.getPaint();
                            wrapText(items[j], paint);
                        }
                    }
                }
                // 如果没有id的行
                else {
                    TextView textView = createTextView();
                    MarginLayoutParams layoutParams = new MarginLayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = lineSpacing;
                    textView.setGravity(Gravity.LEFT);
                    textView.setLayoutParams(layoutParams);
                    textView.setText(lines[i]);
                    addView(textView);
                }
            }
        }

    }

    /**
     * 添加空格
     *
     * @param blankId
     */
    private void addBlank(int blankId) {

        // An existing button is reused for the id, so its selected state survives the rebuild that
        // every measure pass performs.
        Button button = blankButtons.get(blankId);
        if (button == null) {
            button = new Button(context);
        }
        // Three cases: editable with a user answer shows that answer at its text width; read-only
        // with a right answer shows the right answer; any other case, including read-only without
        // a right answer, shows an empty blank 80dp wide.
        MarginLayoutParams lp;
        int widthMode;

        // 如果不是只读的,且该空格已有用户答案
        if (!readOnly && getUserAnswerEntity(blankId) != null) {
            // 宽度使用wrapcontent(空格长度根据答案长度来变换)
            lp = new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
                    blankHeight);
            button.setBackgroundResource(R.drawable.question_target_fill_selector);
            widthMode = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            button.setText(getUserAnswerEntity(blankId).text.trim());
            button.setPadding(DisplayUtils.dip2px(context, 5),
                    0,
                    DisplayUtils.dip2px(context, 5),
                    0);
        }
        // 如果是只读的且有该空格答案
        else if (readOnly && getRightAnswerEntity(blankId) != null) {
            // 宽度使用wrapcontent(空格长度根据答案长度来变换)
            lp = new MarginLayoutParams(new MarginLayoutParams(
                    LayoutParams.WRAP_CONTENT, blankHeight));
            button.setBackgroundResource(R.drawable.question_target_fill_selector);
            widthMode = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            button.setText(getRightAnswerEntity(blankId).text.trim());
            button.setPadding(DisplayUtils.dip2px(context, 5),
                    0,
                    DisplayUtils.dip2px(context, 5),
                    0);
        }
        // 如果不是只读情况，且没有答案，需要用户填写。
        else {

            // 宽度使用默认宽度
            lp = new MarginLayoutParams(new MarginLayoutParams(
                    DisplayUtils.dip2px(context, 80f), blankHeight));
            button.setBackgroundResource(R.drawable.question_target_blank_selector);
            button.setText("");
            // An empty blank is measured at exactly 160 pixels, and that measured width is what
            // the bookkeeping below subtracts.
            widthMode = MeasureSpec.makeMeasureSpec(160,
                    MeasureSpec.EXACTLY);
        }

        lp.topMargin = lineSpacing;
        button.setLayoutParams(lp);
        button.setOnClickListener( blankClickHandler );

        // 显示结果时，空格不可点击
        if (stateEntity.questionSchema.equals(QSchema.Schema_Show_Result)){
            // In the result schema buttons keep their click handler but are not clickable;
            // setQStateEntity applies the same rule to buttons that already exist.
            button.setClickable( false );
        }else {
            button.setClickable( true );
        }

        // These pixel paddings replace the 5dp paddings set above in every case.
        button.setPadding(15,0,15,0);
        int heightMode = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);

        button.setTextSize(textSize);


        // 加入然后测量宽度，以便了解是否需要换行
        addView(button);
        // 即时加入，让空格得以实时存放起来。每次draw的时候，都可以拿到
        blankButtons.put(blankId, button);

        // The button is measured now, before layout, so its width can be charged against the row;
        // the tag set right after is what the click handler and selectNextBlank read back.
        button.measure(widthMode, heightMode);
        // 设置tag，便于在和用户答案或答案进行比较时，可以快速取出
        button.setTag(blankId);

        // 如果超过了
        remainingWidth = remainingWidth - button.getMeasuredWidth();

        // A blank that does not fit is counted as starting a new row. Example: lineWidth 1000,
        // remaining 100, button 160 gives -60, which becomes 840.
        if (remainingWidth < 0) {
            remainingWidth = lineWidth - button.getMeasuredWidth();
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Every measure pass rebuilds all children at the offered width, before FlowLayout
        // measures and places them.
        lineWidth = MeasureSpec.getSize(widthMeasureSpec);
        renderText(questionText);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 换行计算
     *
     * @param source
     *            源字符串
     * @param paint
     *            画笔
     */
    private void wrapText(String source, TextPaint paint) {

        // 如果不需要换行直接加最后一行
        if (paint.measureText(source) < remainingWidth) {
            // A piece that fits in what is left of the row becomes a single TextView.
            addTextLine(source);
        } else {

            // 记录空格的位置
            ArrayList<Integer> tempWidth = new ArrayList<>();

            // Collects the index of each space, then adds the end of the string as a final break
            // point; for "go to school" the list is [2, 5, 12].
            int index = -1;
            while (source.indexOf(" ", index + 1) != -1) {
                index++;
                index = source.indexOf(" ", index);
                tempWidth.add(index);
            }
            // 末尾位置也作为断点
            tempWidth.add(source.length());

            // With no spaces there is nothing to break on, so the whole piece starts a fresh row
            // even if it is wider than the line.
            if (tempWidth.size() == 1) {

                // 重新起行
                remainingWidth = lineWidth;
                addTextLine(source);
            } else {

                // 当某个空格长度溢出时换行
                for (int i = 1; i < tempWidth.size(); i++) {
                    // Finds the first break whose prefix is too wide, emits the text up to the
                    // previous break, and recurses on what follows that space. With [2, 5, 12] and
                    // "go to" too wide, "go" is emitted and "to school" is wrapped on a new row.
                    if ( paint.measureText( source.substring( 0,tempWidth.get(i) ) ) > remainingWidth) {
                        addTextLine( source.substring( 0,
                                tempWidth.get( i - 1 ) ) );
                        remainingWidth = lineWidth;
                        wrapText( source.substring( tempWidth.get( i - 1 ) + 1,
                                        source.length() ),
                                paint );
                        break;
                    }
                }
            }

        }
    }

    /**
     * 添加文本
     *
     * @param data
     *            文本数据
     */
    private void addTextLine(String data) {
        TextView textView = createTextView();

        // Text rows use blankHeight so that text and blanks line up in the same row.
        MarginLayoutParams layoutParams = new MarginLayoutParams( LayoutParams.WRAP_CONTENT,blankHeight);
        layoutParams.topMargin = lineSpacing;
        textView.setLayoutParams(layoutParams);
        textView.setText(data);
        addView(textView);
        // Measured with no constraints so its natural width can be subtracted from remainingWidth.
        textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        remainingWidth = remainingWidth - textView.getMeasuredWidth();
    }

    /**
     * 创建一个文本
     *
     * @return
     */
    private TextView createTextView() {

        TextView textView = new TextView(context);
        textView.setTextSize( textSize );
        textView.setGravity( Gravity.CENTER );
        textView.setTextColor( context.getResources()
                                      .getColor( R.color.common_txt_black ) );

        return textView;
    }

    /**
     * 设置题库的某个答案
     *
     * @param blankIndex
     * @param question
     */
    public void putRightAnswer(int blankIndex, QArrowEntity question) {
        // The key is a blank id from the text; the value is only stored here and is shown at the
        // next rebuild.
        rightAnswers.put(blankIndex, question);
    }

    /**
     * 设置用户的某个答案
     *
     * @param blankIndex
     * @param answer
     */
    public void putUserAnswer(int blankIndex, QArrowEntity answer) {
        userAnswers.put(blankIndex, answer);
    }

    /**
     * 设置用户答案给当前的选中id的空格
     *
     * @param answer
     */
    public void setCurrentTargetAnswer(QArrowEntity answer) {
        // With no blank selected, the answer is stored under -1; isAllBlanksFilled removes such
        // negative keys. removeAllViews makes the next measure redraw the blank with its new text.
        userAnswers.put(currentTargetId, answer);
        removeAllViews();
    }

    /**
     * 获取该空格的用户答案
     *
     * @param blankId
     * @return
     */
    private QArrowEntity getUserAnswerEntity(int blankId) {
        return userAnswers.get(blankId);
    }

    /**
     * 获取该空格的正确答案
     *
     * @param blankId
     * @return
     */
    private QArrowEntity getRightAnswerEntity(int blankId) {
        return rightAnswers.get(blankId);
    }

    /**
     * 开启空格,即关闭readOnly
     */
    public void enableBlanks() {
        // Both toggles drop the children so the next rebuild picks the blank style that matches
        // the new mode.
        readOnly = false;
        removeAllViews();
    }

    /* 禁用空格 readOnly */
    public void disableBlanks() {
        readOnly = true;
        removeAllViews();
    }

    public void setTextSize(int size) {
        this.textSize = size;

    }

    public void setLineHeight(int blankHeight) {
        this.blankHeight = blankHeight;
    }

    public void setLineSpace(int space) {
        this.lineSpacing = space;
    }

    /**
     * 选中下一个空格
     *
     * @return true为成功选择下一个空格，false为未成功选择下一个空格，说明可以提交了
     */
    public boolean selectNextBlank() {
        // Scans forward only, from the current blank or from the start when none is selected, and
        // selects the first blank with no user answer. Every blank that must be rendered from that
        // point on has a button; blanks before the start point keep their selection state.
        int index = blankIds.indexOf(currentTargetId);
        if (index == -1) {
            index = 0;
        }

        boolean flag = false;
        for (int i = index; i < blankIds.size(); i++) {
            Button button = blankButtons.get(blankIds.get(i));
            // 为找到下一个空格
            if ((userAnswers.get(blankIds.get(i)) == null) && !flag) {
                button.setSelected(true);

                currentTargetId = (int) button.getTag();
                flag = true;
            } else {
                button.setSelected(false);
            }
            // Until an unanswered blank is found the target is reset to -1. With ids [3, 4, 5],
            // current 3 and only 3 answered, step 0 deselects 3 and sets -1, then step 1 selects
            // 4.
            if (!flag) {
                currentTargetId = -1;
            }
        }

        return flag;
    }

    public LinkedHashMap<Integer, QArrowEntity> getUserAnswer() {
        // Returns the live map, so changes made by the caller affect this view's state.
        return userAnswers;
    }

    /**
     * Only counts are compared. Negative keys are dropped when the counts differ; for example
     * blanks [3, 4] with answers {3, 4, -1} lose -1, and 2 >= 2 returns true.
     */
    public boolean isAllBlanksFilled() {
        Logger.log("userAnswerCount:" + userAnswers.keySet().size()
                + "\nblankCount:" + blankIds.size());
        Logger.log("userAnswer:" + userAnswers.toString() + "\nblankId:"
                + blankIds.toString());
        if (userAnswers.keySet().size() != blankIds.size()) {
            Iterator<Integer> itr = userAnswers.keySet().iterator();
            while (itr.hasNext()) {
                int id = itr.next();
                // 删除id小于0的多余用户答案
                if (id < 0) {
                    itr.remove();
                }
            }
        }

        if (userAnswers.keySet().size() >= blankIds.size()) {
            return true;
        }

        return false;
    }

    /**
     * Called only for clicks that happen while not read-only, after the selection has moved to the
     * clicked blank.
     */
    public void setBlankClickListener(OnClickListener listener) {

        this.userBlankClickListener = listener;
    }

    /**
     * 清除选中项
     */
    public void clearSelection() {
        currentTargetId = -1;
        refreshSelection();
    }

    public List<Integer> getBlankIds() {
        // A copy is returned, so callers cannot change the blank order used by selectNextBlank.
        List<Integer> tempList = new ArrayList<>();
        tempList.addAll(blankIds);
        return tempList;
    }

    /**
     * 是否答案正确
     */
    public boolean isAnswerCorrect() {

        if (isAllBlanksFilled() ) {


            // Every blank must have a user answer that equals the right answer under
            // QArrowEntity.equals; the first mismatch returns false.
            for (int i = 0; i < blankIds.size(); i++) {


                int key = blankIds.get(i);

                Logger.log("userAnswers:"+userAnswers.get(key)+"\nrightAnswers:"+ rightAnswers.get( key ));
                if ((userAnswers.get(key) == null)
                        || !userAnswers.get(key).equals(rightAnswers.get(key))
                ) {
                    return false;
                }

            }

            return true;
        }

        return false;

    }

    public int getCurrentTargetId() {

        return currentTargetId;
    }

    /**
     * 获取填好结果的字符串（注意这个方法有缺陷首尾额外多了个空格）
     */
    public String getResultString() {
        // Builds HTML from the raw question text. Text pieces are copied as they are. Each blank
        // becomes the right answer, underlined and padded with &nbsp; on both sides, and wrapped
        // in a red font tag when the user answer is missing or different. For "A ||3||." with a
        // wrong answer the result is A &nbsp;<font color="#E60012"><u>…</u></font>&nbsp;. Every
        // blank needs a right answer, since its text is read.
        StringBuffer resultBuffer = new StringBuffer();
        String[] items = questionText.split("[|]{2}");
        for (int i = 0; i < items.length; i++) {
            if (items[i].matches("\\d+")) {
                resultBuffer.append("&nbsp;");
                boolean isRightFlag = true;
                if ((userAnswers.get(Integer.valueOf(items[i])) == null)
                        || !userAnswers.get(Integer.valueOf(items[i])).equals(
                        rightAnswers.get(Integer.valueOf(items[i])))) {
                    isRightFlag = false;
                    resultBuffer.append("<font color=\"#E60012\">");

                }

                resultBuffer.append("<u>");
                resultBuffer.append(rightAnswers.get(Integer.valueOf(items[i])).text.trim());
                resultBuffer.append("</u>");

                if (!isRightFlag) {
                    resultBuffer.append("</font>");
                }
                resultBuffer.append("&nbsp;");

            } else {
                resultBuffer.append(items[i]);
            }
        }
        return resultBuffer.toString();
    }

    /**
     * Updates the clickability of buttons that already exist, so a schema change takes effect
     * without a rebuild; blanks created later read the stored entity in addBlank.
     */
    public void setQStateEntity(QStateEntity stateEntity)
    {
        this.stateEntity = stateEntity;

        Iterator<Entry<Integer, Button>> iter = blankButtons.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Integer, Button> entry = iter.next();
            int id = entry.getKey();
            Button button = entry.getValue();
            if (this.stateEntity.questionSchema.equals(QSchema.Schema_Show_Result)) {
                button.setClickable(false);
            }else {
                button.setClickable(true);
            }

        }
    }
}
