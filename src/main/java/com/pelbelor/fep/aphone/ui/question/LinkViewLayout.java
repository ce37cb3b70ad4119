/*
 * Shows a matching question as two columns, with text targets on one side and arrow images on the
 * other, and draws a colored straight line for each target–arrow pair the user joins by tapping
 * one of each. bind() must run first: it stores the question detail and state and creates the
 * child views. Each onLayout then stores a connection point on every child as a tag, and every
 * link re-reads those points before onDraw paints them. onClick, chooseColor and connectSelected
 * share the current selection and its color. setUserAnswer rebuilds links from saved JSON, and
 * getUserAnswer and isAnswerCorrect read them back out.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.entity.question.QArrowEntity;
import com.pelbelor.fep.aphone.entity.question.QDetailEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QTargetEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity.TargetAnswer;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 连线题界面
 */
public class LinkViewLayout extends LinearLayout implements View.OnClickListener {

    // view tag R.id.target_link_point

    private int defaultColor;
    /**
     * Palette of five line colors handed out by chooseColor; setUserAnswer cycles through it by
     * answer index.
     */
    private int[] colors;
    /**
     * Color for the current selection; 0 means none is chosen yet, which makes chooseColor pick a
     * new one.
     */
    private int selectedColor;

    /**
     * Child views in the order of detail.targets and detail.arrows; each carries its entity as the
     * plain tag and its connection Point under R.id.target_link_point.
     */
    private ArrayList<TextView> targetViews = new ArrayList<TextView>();
    private ArrayList<SimpleDraweeView> arrowViews = new ArrayList<SimpleDraweeView>();

    @ViewInject(R.id.ll_targets)
    private LinearLayout targetsLayout;
    @ViewInject(R.id.ll_arrows)
    private LinearLayout arrowsLayout;

    /**
     * Offsets of the two column containers inside this layout, added to child coordinates so
     * points are in this view's drawing space.
     */
    private int targetsLeft;
    private int targetsTop;
    private int arrowsLeft;
    private int arrowsTop;

    /**
     * The current half-made pair; connectSelected links them once both are non-null.
     */
    private TextView selectedTarget;
    private SimpleDraweeView selectedArrow;

    private QDetailEntity detail;

    private Paint paint;

    /**
     * Finished lines; connectSelected keeps at most one line per target point and one per arrow
     * point.
     */
    private ArrayList<Link> links;

    /**
     * One drawn line between a target and an arrow; start and end are the Point objects stored on
     * the views, so they must be re-read whenever onLayout replaces those tags.
     */
    class Link {
        public int index;
        public Point start;
        public Point end;
        public int color;
        public QTargetEntity target;
        public QArrowEntity arrow;
        public Path path = new Path();

        public Link() {
        }

        /**
         * Reuses one Path per link, rebuilding a straight segment from start to end on each call.
         */
        public Path getPath() {
            path.reset();
            path.moveTo(start.x, start.y);
            path.lineTo(end.x, end.y);
            return path;
        }

        /**
         * Finds the views whose entity tag equals this link's target and arrow and takes their
         * layout points; if no view matches, or the views have not been laid out yet, start or end
         * keeps its old value or stays null.
         */
        public void refreshPoints() {
            for (int i = 0; i < targetViews.size(); i++) {
                if (targetViews.get(i).getTag().equals(target)) {
                    start = (Point) targetViews.get(i).getTag(R.id.target_link_point);
                }
            }

            for (int j = 0; j < arrowViews.size(); j++) {
                if (arrowViews.get(j).getTag().equals(arrow)) {
                    end = (Point) arrowViews.get(j).getTag(R.id.target_link_point);
                }
            }
        }
    }

    public LinkViewLayout(Context context) {
        super(context);
        initView(context);
    }

    public LinkViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @SuppressLint("NewApi")
    public LinkViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Inflates the two-column layout and injects targetsLayout and arrowsLayout, which onLayout
     * and the add methods rely on.
     */
    public void initView(Context context) {
        inflate(getContext(), R.layout.question_link_layout, this);
        ViewUtils.inject(this);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // Line width is 6 px and is not scaled by screen density.
        paint.setStrokeWidth(6);

        colors = new int[5];
        defaultColor = 0xffffffff;
        colors[0] = 0xff77d300;
        colors[1] = 0xffff6c00;
        colors[2] = 0xffffe400;
        colors[3] = 0xff00b7ee;
        colors[4] = 0xff8797cb;

        // A LinearLayout skips onDraw by default; without this the links would never be painted.
        setWillNotDraw(false);

        links = new ArrayList<Link>();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Recomputes every connection point after each layout pass. Example: a target with right
        // 300 and top 0 and height 130, inside a container at left 20 and top 40, gets the point
        // (320, 105).
        targetsLeft = targetsLayout.getLeft();
        targetsTop = targetsLayout.getTop();

        arrowsLeft = arrowsLayout.getLeft();
        arrowsTop = arrowsLayout.getTop();

        for (int i = 0; i < targetViews.size(); i++) {
            TextView view = targetViews.get(i);
            Point p = new Point();
            p.x = (view.getRight() + targetsLeft);
            p.y = view.getTop() + view.getHeight() / 2 + targetsTop;
            view.setTag(R.id.target_link_point, p);
        }

        for (int i = 0; i < arrowViews.size(); i++) {
            SimpleDraweeView view = arrowViews.get(i);
            Point p = new Point();
            // Arrows connect at their left edge and targets at their right edge, so the lines
            // cross the gap between the columns.
            p.x = (view.getLeft() + arrowsLeft);
            p.y = view.getTop() + view.getHeight() / 2 + arrowsTop;
            view.setTag(R.id.target_link_point, p);
        }

        // New Point objects were just stored, so existing links must re-read them or they would
        // keep drawing at their old positions.
        for (int i = 0; i < links.size(); i++) {
            links.get(i).refreshPoints();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each link is drawn in its own color with the shared stroke paint.
        for (int i = 0; i < links.size(); i++) {
            paint.setColor(links.get(i).color);
            if (links.get(i).getPath() != null) {
                canvas.drawPath(links.get(i).getPath(), paint);
            }
        }
    }

    private QStateEntity state;

    /**
     * Must run before any click or setUserAnswer, since those use detail, state and the child
     * views created here; a second call appends another set of views.
     */
    public void bind(QDetailEntity detail, QStateEntity state) {
        this.detail = detail;
        this.state = state;
        addArrowViews();
        addTargetViews();
    }

    public void setQState(QStateEntity state) {
        this.state = state;
    }

    private void addTargetViews() {

        // No target views are added when targets is null or empty.
        if (detail.targets != null && detail.targets.size() > 0) {
            for (int i = 0; i < detail.targets.size(); i++) {
                QTargetEntity target = detail.targets.get(i);

                TextView targetView = new TextView(getContext());
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.bottomMargin = DisplayUtils.dip2px(getContext(), 15);
                targetView.setLayoutParams(params);
                targetView.setMinHeight(DisplayUtils.dip2px(getContext(), 130));
                targetView.setTextColor(getResources().getColor(R.color.common_txt_black));
                targetView.setBackgroundResource(R.drawable.question_link_text_bg);
                // mutate() gives this view its own drawable state, so later setColor calls recolor
                // only this target.
                GradientDrawable gd = (GradientDrawable) targetView.getBackground().mutate();
                gd.setColor(defaultColor);
                targetView.setGravity(Gravity.CENTER);

                // Without text, the target shows its numeric id in a larger font.
                if (!DisplayUtils.isEmpty(target.text)) {
                    targetView.setText(target.text);
                    targetView.setTextSize(16);
                } else {
                    targetView.setText("" + target.id);
                    targetView.setTextSize(22);
                }
                // Link.refreshPoints and connectSelected read this entity tag back.
                targetView.setTag(target);

                targetViews.add(targetView);
                targetsLayout.addView(targetView);

                targetView.setOnClickListener(this);
            }
        }
    }

    private void addArrowViews() {

        if (detail.arrows != null && detail.arrows.size() > 0) {
            for (int i = 0; i < detail.arrows.size(); i++) {
                QArrowEntity arrow = detail.arrows.get(i);

                SimpleDraweeView arrowView = new SimpleDraweeView(getContext());
                arrowView.setBackgroundColor(getResources().getColor(com.velvalix.booksdk.R.color.white));
                LayoutParams arrowParams = new LayoutParams(DisplayUtils.dip2px(getContext(),
                        130), DisplayUtils.dip2px(getContext(), 130));
                arrowParams.bottomMargin = DisplayUtils.dip2px(getContext(), 15);
                arrowView.setLayoutParams(arrowParams);

                // Unselected arrows get a 1 px border in defaultColor; onClick widens it to 6 in
                // the selection color.
                RoundingParams roundingParams = RoundingParams.fromCornersRadius(getResources()
                        .getDimensionPixelSize(R.dimen.question_round));
                roundingParams.setBorder(defaultColor, 1.0f);
                roundingParams.setRoundAsCircle(false);
                roundingParams.setOverlayColor(getResources().getColor(R.color.question_gray_bg));
                GenericDraweeHierarchy hierarchy = arrowView.getHierarchy();
                hierarchy.setFadeDuration(300);
                hierarchy.setRoundingParams(roundingParams);
                hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                arrowView.setHierarchy(hierarchy);

                arrowView.setImageURI(ImageLoader.toUri(arrow.img_url));

                arrowView.setTag(arrow);
                arrowViews.add(arrowView);
                arrowsLayout.addView(arrowView);

                arrowView.setOnClickListener(this);

            }
        }
    }

    @Override
    public void onClick(View v) {

        // No selection is possible while results are shown; state must be set by bind or setQState
        // before any click.
        if(state.questionSchema.equals(QSchema.Schema_Show_Result))
        {
            return;
        }

        if (v instanceof TextView) {
            // Tapping the already selected target again deselects it and restores its white
            // background.
            if (selectedTarget != null && selectedTarget.equals(v)) {

                selectedTarget = null;
                selectedColor = 0;
                GradientDrawable gd = (GradientDrawable) v.getBackground();
                gd.setColor(defaultColor);
                return;
            }

            // Switching to a different target drops the old color, so chooseColor picks one for
            // the new view.
            if (selectedTarget != null && !selectedTarget.equals(v)) {
                selectedColor = 0;
            }

            selectedTarget = (TextView) v;

            chooseColor(selectedTarget);

            // Every target is reset first, so only one target stays highlighted.
            for (int i = 0; i < targetViews.size(); i++) {
                GradientDrawable gd = (GradientDrawable) targetViews.get(i).getBackground();
                gd.setColor(defaultColor);
            }

            GradientDrawable gd = (GradientDrawable) v.getBackground();
            gd.setColor(selectedColor);

        } else if (v instanceof SimpleDraweeView) {

            // The same toggle and recolor rules as for targets, applied to the arrow border.
            if (selectedArrow != null && selectedArrow.equals(v)) {
                selectedArrow = null;
                selectedColor = 0;

                RoundingParams params = ((SimpleDraweeView) v).getHierarchy().getRoundingParams();
                params.setBorder(defaultColor, 1);
                params.setRoundAsCircle(false);
                ((SimpleDraweeView) v).getHierarchy().setRoundingParams(params);
                return;
            }

            if (selectedArrow != null && !selectedArrow.equals(v)) {
                selectedColor = 0;
            }

            selectedArrow = (SimpleDraweeView) v;

            chooseColor(selectedArrow);

            for (int i = 0; i < arrowViews.size(); i++) {
                RoundingParams params = arrowViews.get(i).getHierarchy().getRoundingParams();
                if (v.equals(arrowViews.get(i))) {
                    params.setBorder(selectedColor, 6);
                } else {
                    params.setBorder(defaultColor, 1.0f);
                }
                params.setRoundAsCircle(false);
                arrowViews.get(i).getHierarchy().setRoundingParams(params);
            }
        }

        connectSelected();
    }

    /**
     * Keeps selectedColor if it is already non-zero. Otherwise, if the view is already an endpoint
     * of a link, it reuses that link's color. If not, it picks the first palette color that no
     * counted link uses.
     */
    public void chooseColor(View targetOrArrow) {

        if (selectedColor == 0) {
            ArrayList<Integer> using = new ArrayList<Integer>();
            Point p = (Point) targetOrArrow.getTag(R.id.target_link_point);
            for (Link link : links) {
                if (link.start.equals(p) || link.end.equals(p)) {
                    selectedColor = link.color;
                    return;
                } else {
                    using.add(link.color);
                }
            }

            // 已有上限
            if (using.size() >= colors.length) {
                // With five or more links, only the colors of the newest remainder count as used.
                // Example: 7 links give removeCount 7 - 2 = 5, leaving the last 2 colors; with
                // exactly 5 links the list empties and colors[0] is picked.
                int removeCount = using.size() - using.size() % colors.length;
                for (int i = 0; i < removeCount; i++) {
                    using.remove(0);
                }
            }

            for (int i = 0; i < colors.length; i++) {
                if (!using.contains(colors[i])) {
                    selectedColor = colors[i];
                    return;
                }
            }
            return;
        }
    }

    /**
     * Acts only once both a target and an arrow are selected.
     */
    private void connectSelected() {

        if (selectedTarget != null && selectedArrow != null) {
            Point startPoint = (Point) selectedTarget.getTag(R.id.target_link_point);
            Point endPoint = (Point) selectedArrow.getTag(R.id.target_link_point);

            Iterator<Link> iterator = links.iterator();
            while (iterator.hasNext()) {
                Link link = iterator.next();
                // Drops any link that already uses this target or this arrow, so each side keeps
                // at most one line and linking again replaces the old one.
                if (link.start.equals(startPoint) || link.end.equals(endPoint)) {
                    iterator.remove();
                }
            }


            Link link = new Link();
            link.start = startPoint;
            link.end = endPoint;
            link.target = (QTargetEntity) selectedTarget.getTag();
            link.arrow = (QArrowEntity) selectedArrow.getTag();
            link.color = selectedColor;
            links.add(link);
            // The highlight stays for 50 ms, then the selection is cleared; the invalidate in this
            // runnable is the only redraw requested for the new line.
            this.postDelayed(new Runnable() {

                @Override
                public void run() {

                    // Checked again because a tap during the 50 ms delay can clear the selection.
                    if (selectedTarget != null && selectedArrow != null) {

                        GradientDrawable gd = (GradientDrawable) selectedTarget.getBackground();
                        gd.setColor(defaultColor);

                        RoundingParams params = (selectedArrow.getHierarchy()).getRoundingParams();
                        params.setBorder(defaultColor, 1);
                        params.setRoundAsCircle(false);
                        (selectedArrow.getHierarchy()).setRoundingParams(params);

                        selectedTarget = null;
                        selectedArrow = null;
                        selectedColor = 0;
                        invalidate();
                    }
                }
            }, 50);


            // setNextButton must have been called before the first link is completed; the button
            // is enabled only when the link count reaches the arrow count.
            nextButton.setEnabled(isAllLinked());
        }

    }

    /**
     * Compares counts only: true as soon as there are as many lines as arrows.
     */
    public boolean isAllLinked() {
        if (links.size() == detail.arrows.size()) {
            return true;
        }
        return false;
    }

    /**
     * Correct means isAllLinked holds and every link joins a target and an arrow with equal ids.
     */
    public boolean isAnswerCorrect() {
        if (isAllLinked()) {
            for (int i = 0; i < links.size(); i++) {
                if (links.get(i).arrow.id != links.get(i).target.id) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * One entry per link, in the order the links were made, with oid set to the target id and
     * match to the arrow id; setUserAnswer reads the same shape.
     */
    public ArrayList<TargetAnswer> getUserAnswer() {

        ArrayList<TargetAnswer> answers = new ArrayList<TargetAnswer>();

        for (int i = 0; i < links.size(); i++) {
            TargetAnswer link = new TargetAnswer();
            link.oid = links.get(i).target.id;
            link.match = links.get(i).arrow.id;
            answers.add(link);
        }
        return answers;
    }

    /**
     * Replaces all links with those in the JSON; bind must have run so the ids can be resolved
     * against detail.
     */
    public void setUserAnswer(String jsonString) {

        ArrayList<TargetAnswer> userAnswer = new ArrayList<TargetAnswer>();
        if (!TextUtils.isEmpty(jsonString)) {
            TypeToken<ArrayList<TargetAnswer>> token = new TypeToken<ArrayList<QUserAnswerEntity.TargetAnswer>>() {
            };
            try {
                // On a parse error the empty list stays, so all links are simply cleared.
                userAnswer = Response.getGson().fromJson(jsonString, token.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        links.clear();

        if (userAnswer != null && userAnswer.size() > 0) {
            for (int i = 0; i < userAnswer.size(); i++) {
                Link link = new Link();
                // Colors follow the entry index, so a skipped entry still uses up its color, and
                // the sixth entry reuses colors[0].
                link.color = colors[i % colors.length];
                link.arrow = findArrow(userAnswer.get(i).match);
                link.target = findTarget(userAnswer.get(i).oid);
                // Entries whose ids match no target or arrow in detail are dropped.
                if (link.arrow == null || link.target == null) {
                    continue;
                }
                // Before the first layout the views carry no points yet; the next onLayout fills
                // them in.
                link.refreshPoints();
                links.add(link);
            }
        }
        invalidate();
    }

    /**
     * Linear search by id that returns the first match, or null when none matches; findArrow does
     * the same over arrows.
     */
    private QTargetEntity findTarget(int oid) {
        QTargetEntity result = null;
        for (int i = 0; i < detail.targets.size(); i++) {
            if (detail.targets.get(i).id == oid) {
                result = detail.targets.get(i);
                break;
            }
        }
        return result;
    }

    private QArrowEntity findArrow(int match) {
        QArrowEntity result = null;
        for (int i = 0; i < detail.arrows.size(); i++) {
            if (detail.arrows.get(i).id == match) {
                result = detail.arrows.get(i);
                break;
            }
        }
        return result;
    }

    private Button nextButton;

    public void setNextButton(Button nextButton) {
        this.nextButton = nextButton;
    }
}
