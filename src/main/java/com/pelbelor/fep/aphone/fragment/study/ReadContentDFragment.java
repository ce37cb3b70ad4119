/*
 * Left-side dialog that lists a textbook's table of contents and jumps to a chosen page. The first
 * onCreateDialog loads the entries from ContentDao, sorts them by natural_code and rebuilds them
 * into a depth-first flattened tree in treeNodes. That tree backs a ListView with a header row.
 * show() records the current page, and every onCreateDialog scrolls to and highlights the entry
 * that covers it. Tapping a row posts an IndexEvent with that entry's zero-based page and
 * dismisses the dialog.
 */
package com.pelbelor.fep.aphone.fragment.study;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.config.GradeLevel;
import com.pelbelor.fep.aphone.config.VolumeType;
import com.pelbelor.fep.aphone.dao.ContentDao;
import com.pelbelor.fep.aphone.entity.ContentEntity;
import com.pelbelor.fep.aphone.event.IndexEvent;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import zhl.common.base.BaseDialogFragment;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;

public class ReadContentDFragment extends BaseDialogFragment {
    @ViewInject(R.id.tlv)
    ListView contentList;

    @ViewInject(R.id.empty_view)
    TextView emptyView;

    private Dialog dialog;

    private ContentTreeAdapter adapter;
    private int bookVersion;
    private int grade;
    private int subject;
    private int textbookId;
    private List<ContentEntity> treeNodes = new ArrayList<>();
    /**
     * A working pool that takeChildren empties as nodes are placed. An entry whose parent chain
     * never reaches id 1 stays here and is never listed.
     */
    private List<ContentEntity> pendingContents = new ArrayList<>();

    /**
     * A one-based page number, set by show.
     */
    private int selectedCode = 0;

    /**
     * @return fragment
     */
    public static ReadContentDFragment newInstance(int bookVersion, int grade, int subject, int textbookId) {
        ReadContentDFragment fragment = new ReadContentDFragment();

        Bundle bundle = new Bundle();
        // The keys are positional, and onCreate reads them back in the same order.
        bundle.putInt("argument_0", bookVersion);
        bundle.putInt("argument_1", grade);
        bundle.putInt("argument_2", subject);
        bundle.putInt("argument_3", textbookId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookVersion = getArguments().getInt("argument_0");
        grade = getArguments().getInt("argument_1");
        subject = getArguments().getInt("argument_2");
        textbookId = getArguments().getInt("argument_3");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.log("onCreateDialog", "onCreateDialog");
        // The dialog and its list are built only once. Later calls reuse them and only recompute
        // the scroll position and highlight below.
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            dialog.setContentView(R.layout.read_menu_content_tree);
            dialog.getWindow().setGravity(Gravity.LEFT);
            dialog.setCanceledOnTouchOutside(true);

            dialog.getWindow().getAttributes().height = DisplayUtils.getScreenHeight(getActivity());
            // The window is full screen height, half screen width and anchored to the left edge.
            dialog.getWindow().getAttributes().width = (int) (DisplayUtils.getScreenWidth(getActivity()) * 0.5);
            dialog.getWindow().setWindowAnimations(R.style.anim_slide_leftin_leftout);

            // contentList and emptyView are injected from the decor view, so they exist only after
            // this line.
            ViewUtils.inject(this, dialog.getWindow().getDecorView());

            initComponentEvent();
            initComponentValue();
        }
        // The walk stops at the first node whose natural_code is past the page, then steps back
        // one. For codes 1, 5, 9 and selectedCode 6 it counts 1 and 5, stops at 9 and gives 1, the
        // row with code 5. If no node is past the page the loop ends at size and is pulled back to
        // the last row. An empty tree skips this block, and in that case adapter was never
        // created.
        if (treeNodes != null && treeNodes.size() > 0) {
            int index = 0;
            for (ContentEntity tc : treeNodes) {
                if (tc.natural_code > selectedCode) {
                    index -= 1;
                    break;
                }
                index++;
            }
            if (index == treeNodes.size()) {
                index -= 1;
            }
            // The selected row is placed 200 px below the top of the list.
            contentList.setSelectionFromTop(index, 200);
            // When the first entry is already past the page, index is -1, which matches no row, so
            // nothing is highlighted.
            if (treeNodes.get(0).natural_code > selectedCode) {
                adapter.selectedPosition = index;
            } else {
                adapter.selectedPosition = index;

            }
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void initComponentEvent() {

    }

    public void show(FragmentActivity activity, int selectedCode) {
        // The + 1 turns the zero-based page into a natural page, and the click handlers subtract
        // it again when posting.
        this.selectedCode = selectedCode + 1;//自然页从1开始，index从0开始
        super.showDialog(activity);
    }

    @Override
    public void initComponentValue() {

        emptyView.setVisibility(View.GONE);
        // 查询目录列表
        List<ContentEntity> list = ContentDao.getInstance().findByKeys(bookVersion, grade, subject, textbookId, 12);
        if (list == null || list.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            contentList.setVisibility(View.GONE);
            return;
        }


        pendingContents.addAll(list);

        // Sorting ascending by natural_code makes takeChildren return each parent's children in
        // page order. The subtraction compare is fine for ordinary page numbers.
        Collections.sort(pendingContents, new Comparator() {
            @Override
            public int compare(Object obj1, Object obj2) {
                return compareByCode((ContentEntity) obj1, (ContentEntity) obj2);
            }

            public int compareByCode(ContentEntity obj1, ContentEntity obj2) {
                return obj1.natural_code - obj2.natural_code;
            }
        });

        // Entries whose parent_id is 1 are the top level. Starting from level 0 gives them level 1
        // and their children level 2.
        buildTree(null, 0);

        adapter = new ContentTreeAdapter();
        TextView header_view = (TextView) (View.inflate(getActivity(), R.layout.read_menu_header, null));
        header_view.setText(GradeLevel.fromCode(bookVersion).getLabel() + VolumeType.fromCode(grade).getLabel());
        contentList.addHeaderView(header_view, null, false);
        contentList.setAdapter(adapter);
    }

    /**
     * Builds the tree in pre-order: a node is appended, then its whole subtree, so each chapter is
     * directly followed by its sections.
     */
    private void buildTree(ContentEntity rootChild, int level) {
        List<ContentEntity> children;
        if (rootChild != null) {
            rootChild.level = level;
            treeNodes.add(rootChild);
            children = takeChildren(rootChild.id);

        } else {
            children = takeChildren(1);
        }

        if (children.size() > 0) {
            for (int i = 0; i < children.size(); i++) {
                ContentEntity child = children.get(i);
                buildTree(child, level + 1);
            }
        }
    }


    /**
     * Matching entries are removed from the pool while scanning, and i advances only on a miss
     * because removal shifts the next entry into slot i. Because matches are removed, each entry
     * is placed at most once.
     */
    private List<ContentEntity> takeChildren(int id) {
        List<ContentEntity> children = new ArrayList<ContentEntity>();
        for (int i = 0; i < pendingContents.size(); ) {
            ContentEntity child = pendingContents.get(i);
            if (child.parent_id == id) {
                children.add(child);
                pendingContents.remove(i);
            } else {
                i++;
            }
        }

        return children;
    }

    class ContentTreeAdapter extends BaseAdapter {

        /**
         * This is an adapter position; -1 highlights no row.
         */
        int selectedPosition = 0;

        public Object getItem(int position) {
            return getContent(position);
        }

        public int getCount() {
            return treeNodes.size();
        }

        public ContentEntity getContent(int position) {
            return treeNodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return treeNodes.get(position).id;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ContentTreeViewHolder holder = null;

            // A view holder pattern: each recycled row keeps its injected views in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.read_menu_content_tree_item, null);
                holder = new ContentTreeViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ContentTreeViewHolder) convertView.getTag();
            }

            final ContentEntity content = getContent(position);
            // Top-level rows use the title layout. Deeper rows use the chapter layout, indented 40
            // px per level, so level 2 gets 80 px.
            if (content.parent_id == 1)
            {
                holder.titleLayout.setVisibility(View.VISIBLE);
                holder.chapterLayout.setVisibility(View.GONE);
                holder.titleView.setText(content.content);
                holder.pageLabel.setText(content.manual_code);


                // The page label and dot appear on a top-level row only when the next row is also
                // top level or this is the last row, that is, when the entry has no children
                // listed under it.
                if (position == getCount() - 1 || (position < getCount() - 1 && getContent(position + 1).parent_id == 1)) {
                    holder.pageLabel.setVisibility(View.VISIBLE);
                    holder.pointIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.pageLabel.setVisibility(View.GONE);
                    holder.pointIcon.setVisibility(View.GONE);
                }


            }
            else
            {
                holder.titleLayout.setVisibility(View.GONE);
                holder.chapterLayout.setVisibility(View.VISIBLE);
                holder.chapterTitle.setText(content.content);
                holder.chapterTitle.setPadding(40 * content.level, holder.chapterTitle.getPaddingTop(), 0, holder.chapterTitle.getPaddingBottom());
                holder.chapterPage.setText(content.manual_code);
            }

            // Both layouts are recolored whichever one is visible, so a recycled row does not keep
            // colors from its earlier position.
            if (position == selectedPosition)
            {
                holder.titleView.setTextColor(getResources().getColor(R.color.common_txt_orange));
                holder.chapterTitle.setTextColor(getResources().getColor(R.color.common_txt_orange));
                holder.chapterPoint.setBackgroundResource(R.drawable.read_content_point_aph);
                holder.pointIcon.setBackgroundResource(R.drawable.read_content_point_aph);

                holder.chapterPage.setTextColor(getResources().getColor(R.color.common_txt_orange));
                holder.pageLabel.setTextColor(getResources().getColor(R.color.common_txt_orange));
            }
            else
            {
                holder.titleView.setTextColor(getResources().getColor(R.color.common_title_bg_color));
                holder.chapterTitle.setTextColor(getResources().getColor(R.color.common_txt_black));
                holder.chapterPoint.setBackgroundResource(R.drawable.read_content_point);
                holder.pointIcon.setBackgroundResource(R.drawable.read_content_point);

                holder.chapterPage.setTextColor(getResources().getColor(R.color.common_txt_black));
                holder.pageLabel.setTextColor(getResources().getColor(R.color.common_txt_black));
            }

            holder.chapterLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // natural_code - 1 turns the natural page back into the zero-based index the
                    // reader uses.
                    EventBus.getDefault().post(new IndexEvent(getContent(position).natural_code - 1));
                    ReadContentDFragment.this.dismissAllowingStateLoss();
                }
            });

            holder.titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new IndexEvent(getContent(position).natural_code - 1));
                    ReadContentDFragment.this.dismissAllowingStateLoss();
                }
            });

            return convertView;
        }

        public class ContentTreeViewHolder {
            @ViewInject(R.id.ll_title)
            private LinearLayout titleLayout;

            @ViewInject(R.id.title)
            private TextView titleView;

            @ViewInject(R.id.chapter_ll)
            private LinearLayout chapterLayout;

            @ViewInject(R.id.chapter_title)
            private TextView chapterTitle;

            @ViewInject(R.id.iv_point)
            private ImageView chapterPoint;

            @ViewInject(R.id.chapter_page)
            private TextView chapterPage;

            @ViewInject(R.id.title_page)
            com.pelbelor.fep.aphone.ui.normal.TextView pageLabel;

            @ViewInject(R.id.iv_title_point)
            ImageView pointIcon;
        }
    }


}
