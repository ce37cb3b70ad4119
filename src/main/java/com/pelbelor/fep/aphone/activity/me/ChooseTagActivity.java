package com.pelbelor.fep.aphone.activity.me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.hobbytag.BlueTagAdapter;
import com.pelbelor.fep.aphone.hobbytag.RandomColorTagAdapter;
import com.pelbelor.fep.aphone.entity.me.HobbyTagEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zhl.common.base.BaseActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;

/**
 * Lets the user pick up to MAX_TAG_COUNT tags across both layouts and submits their ids. Custom
 * tags sit behind a fixed "add" entry at index 0.
 */
public class ChooseTagActivity extends BaseActivity implements RequestCallback
{

    @ViewInject(R.id.tv_back)
    TextView backView;

    @ViewInject(R.id.tag_hint)
    TextView tagHintView;

    @ViewInject(R.id.tfl_system_tag)
    TagFlowLayout systemTagLayout;

    @ViewInject(R.id.tfl_custom_tag)
    TagFlowLayout customTagLayout;

    @ViewInject(R.id.btn_confirm)
    Button confirmButton;

    @ViewInject(R.id.rl_loading)
    RequestLoadingView loadingView;

    /**
     * 用户标签
     */
    private List<HobbyTagEntity> customTags;

    /**
     * 系统标签
     */
    private List<HobbyTagEntity> systemTags;

    /**
     * 系统标签适配器
     */
    private RandomColorTagAdapter systemAdapter;

    /**
     * 自定义标签适配器
     */
    private BlueTagAdapter customAdapter;

    /**
     * 用户添加的最大标签数量
     */
    private static final int MAX_TAG_COUNT = 10;




    public static void start(Context context)
    {
        Intent intent = new Intent(context,ChooseTagActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_tag);
        ViewUtils.inject(this);

        initComponentEvent();
        initComponentValue();

        loadingView.showLoading("正在加载标签资源，请稍候...");
        // The tag lists stay empty until this request's result fills them in onTagsLoaded.
        execute(RequestFactory.create(ApiRegistry.INTEREST_TAG_LIST),this);
    }

    @Override
    public void initComponentEvent()
    {
        super.initComponentEvent();

        backView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        loadingView.init(new RequestLoadingView.OnRetryListener()
        {
            @Override
            public void onRetry()
            {
                loadingView.showLoading("正在加载标签资源，请稍候...");
                execute(RequestFactory.create(ApiRegistry.INTEREST_TAG_LIST),ChooseTagActivity.this);
            }
        });
    }

    @Override
    public void initComponentValue()
    {
        super.initComponentValue();

        initTagViews();
        confirmButton.setText(R.string.confirm_modify);
    }

    /**
     * 标签控件初始化
     */
    private void initTagViews()
    {
        // 系统标签
        systemTags = new ArrayList<>();
        systemAdapter = new RandomColorTagAdapter(systemTags,this);
        systemTagLayout.setAdapter(systemAdapter);
        systemTagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener()
        {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent)
            {
                boolean result = true;

                // 已选标签总数量
                int selectNumber = systemTagLayout.getSelectedList().size() + customTagLayout.getSelectedList().size();
                // 标签总数不满，可自由操作
                if (selectNumber < MAX_TAG_COUNT)
                {
                    // A tag already in the selected list counts as a deselect; any other counts as
                    // a select.
                    if (!systemTagLayout.getSelectedList().contains(position))
                    {
                        updateHint(selectNumber + 1);
                    }
                    else
                    {
                        updateHint(selectNumber - 1);
                    }
                }
                // 标签数量已满，只能取消已选中的
                else
                {
                    if (systemTagLayout.getSelectedList().contains(position))
                    {
                        updateHint(selectNumber - 1);
                    }
                    else
                    {
                        toast(getString(R.string.more_add_ren_tag,MAX_TAG_COUNT));
                        // False is returned only when the click would exceed the limit.
                        result = false;
                    }
                }

                return result;
            }
        });

        // 自定义标签
        customTags = new ArrayList<>();
        // Index 0 is the "add" entry. Every real custom tag index is therefore offset by one.
        customTags.add(new HobbyTagEntity("+ 自定义标签"));
        customAdapter = new BlueTagAdapter(customTags,this);
        customTagLayout.setAdapter(customAdapter);
        customTagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener()
        {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent)
            {
                boolean result = true;

                // 已选标签总数量
                int selectNumber = systemTagLayout.getSelectedList().size() + customTagLayout.getSelectedList().size();
                // The "add" entry only opens AddUserTagActivity. It always returns false.
                if (position == 0)
                {
                    // 标签总数不满，添加自定义标签
                    if (selectNumber < MAX_TAG_COUNT)
                    {
                        AddUserTagActivity.start(ChooseTagActivity.this);
                        result = false;
                    }
                    // 标签数量已满，不能添加自定义标签
                    else
                    {
                        toast(getString(R.string.more_add_ren_tag,MAX_TAG_COUNT));
                        result = false;
                    }
                }
                else
                {
                    // 标签总数不满，可自由操作
                    if (selectNumber < MAX_TAG_COUNT)
                    {
                        if (!customTagLayout.getSelectedList().contains(position))
                        {
                            updateHint(selectNumber + 1);
                        }
                        else
                        {
                            updateHint(selectNumber - 1);
                        }
                    }
                    else
                    {
                        if (customTagLayout.getSelectedList().contains(position))
                        {
                            updateHint(selectNumber - 1);
                        }
                        else
                        {
                            toast(getString(R.string.more_add_ren_tag,MAX_TAG_COUNT));
                            result = false;
                        }
                    }
                }

                return result;
            }
        });
    }

    /**
     * 更新已选标签数量提示
     */
    private void updateHint(int selectNumber)
    {
        // Three ranges: at or over the limit, none selected, or in between. With 3 selected, the
        // last branch gets 3 and 7.
        if (selectNumber >= MAX_TAG_COUNT)
        {
            tagHintView.setText(getString(R.string.add_max_limit,MAX_TAG_COUNT));
        }
        else if (selectNumber == 0)
        {
            tagHintView.setText(getString(R.string.add_max_tag_hint,MAX_TAG_COUNT));
        }
        else
        {
            tagHintView.setText(getString(R.string.add_tag_hint,selectNumber,MAX_TAG_COUNT - selectNumber));
        }
    }

    /**
     * 通过标签名选中标签
     * @return 标签是否存在，存在返回true
     */
    private boolean selectTagByName(String tag_name)
    {
        // 已选标签总数
        int selectNumber = systemTagLayout.getSelectedList().size() + customTagLayout.getSelectedList().size();

        for (int i = 0;i < systemTags.size();i++)
        {
            if (tag_name.equals(systemTags.get(i).tag_name))
            {
                Set<Integer> selectSystemIndexes = systemTagLayout.getSelectedList();
                // 该标签未选中，需选中
                if (!selectSystemIndexes.contains(i))
                {
                    selectSystemIndexes.add(i);
                    // The modified set is pushed back through the adapter so the layout redraws
                    // the selection.
                    systemTagLayout.getAdapter().setSelectedList(selectSystemIndexes);
                    updateHint(selectNumber + 1);
                }
                return true;
            }
        }

        for (int i = 0;i < customTags.size();i++)
        {
            if (tag_name.equals(customTags.get(i).tag_name))
            {
                Set<Integer> selectCustomIndexes = customTagLayout.getSelectedList();
                // 该标签未选中，需选中
                if (!selectCustomIndexes.contains(i))
                {
                    selectCustomIndexes.add(i);
                    customTagLayout.getAdapter().setSelectedList(selectCustomIndexes);
                    updateHint(selectNumber + 1);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * 添加自定义标签，选中后的操作
     */
    private void addCustomTag(HobbyTagEntity newTag)
    {
        // 已选标签总数
        int selectNumber = systemTagLayout.getSelectedList().size() + customTagLayout.getSelectedList().size();
        updateHint(selectNumber + 1);

        // 在自定义标签第一个备选标签后面加入该标签
        customTags.add(1,newTag);

        // 重新设置已选择的索引
        TagAdapter tagAdapter = customTagLayout.getAdapter();
        Set<Integer> selectIndexes = customTagLayout.getSelectedList();
        Set<Integer> newSetIndexes = new HashSet<>();
        for (Integer selectIndex : selectIndexes)
        {
            // Old selections shift with their tags, e.g. {1,3} becomes {2,4}. Adding the new tag
            // gives {1,2,4}.
            newSetIndexes.add(selectIndex + 1);
        }
        // 新加标签为已选中状态
        newSetIndexes.add(1);
        tagAdapter.setSelectedList(newSetIndexes);
    }

    /**
     * 加载标签回调
     */
    public void onTagsLoaded(List<HobbyTagEntity> tagEntities)
    {
        // 系统标签数据
        List<HobbyTagEntity> tempSystemTags = new ArrayList<>();
        // 自定义标签数据
        List<HobbyTagEntity> tempCustomTags = new ArrayList<>();
        // 系统标签已选中的index
        Set<Integer> selectSystemIndexes = new HashSet<>();
        // 自定义标签已选中的index
        Set<Integer> selectCustomIndexes = new HashSet<>();

        for (HobbyTagEntity entity : tagEntities)
        {
            // 系统标签
            if (entity.source == 0)
            {
                // 加入备选标签，默认是未选中
                tempSystemTags.add(entity);
                // 判断是否为已选中
                if (entity.if_select == 1)
                {
                    // indexOf finds the first equal element, so the index is that of the first
                    // match in the list.
                    selectSystemIndexes.add(tempSystemTags.indexOf(entity));
                }
            }
            // 自定义标签
            else if (entity.source == 1)
            {
                tempCustomTags.add(entity);
                if (entity.if_select == 1)
                {
                    selectCustomIndexes.add(tempCustomTags.indexOf(entity));
                }
            }
        }

        // 构建系统标签
        systemTags.addAll(tempSystemTags);
        if (selectSystemIndexes.size() > 0)
        {
            systemAdapter.setSelectedList(selectSystemIndexes);
        }
        else
        {
            systemAdapter.notifyDataChanged();
        }

        // 构建自定义标签
        customTags.addAll(tempCustomTags);
        // Indexes were counted without the "add" entry, so each is shifted by one. Temp index 0
        // becomes layout index 1.
        if (tempCustomTags.size() > 0)
        {
            // 第一个添加标签
            Set<Integer> addSelectCustomIndexes = new HashSet<>();
            for (Integer selectCustomIndex : selectCustomIndexes)
            {
                addSelectCustomIndexes.add(selectCustomIndex + 1);
            }
            selectCustomIndexes.clear();
            selectCustomIndexes.addAll(addSelectCustomIndexes);
            customAdapter.setSelectedList(selectCustomIndexes);
        }
        else
        {
            customAdapter.notifyDataChanged();
        }

        // 已选标签总数
        int selectNumber = selectSystemIndexes.size() + selectCustomIndexes.size();
        updateHint(selectNumber);
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);

        switch (v.getId())
        {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_confirm:
                submitTags();
                break;
        }
    }

    private void submitTags()
    {
        // Ids are joined with commas. For ids 3 and 7 the loop builds "3,7," and the trailing
        // comma is cut below.
        String tagIds = "";
        Set<Integer> selectSystemIndexes = systemTagLayout.getSelectedList();
        for (Integer selectSystemIndex : selectSystemIndexes)
        {
            // if_select is set only on the in-memory entities.
            systemTags.get(selectSystemIndex).if_select = 1;
            tagIds += systemTags.get(selectSystemIndex).tag_id + ",";
        }
        Set<Integer> selectCustomIndexes = customTagLayout.getSelectedList();
        for (Integer selectCustomIndex : selectCustomIndexes)
        {
            customTags.get(selectCustomIndex).if_select = 1;
            tagIds += customTags.get(selectCustomIndex).tag_id + ",";
        }

        // An empty string means nothing was selected in either layout, so no request is sent.
        if (!TextUtils.isEmpty(tagIds))
        {
            tagIds = tagIds.substring(0,tagIds.length() - 1);
            showLoadingDialog();
            execute(RequestFactory.create(ApiRegistry.UPDATE_INTEREST_TAG,tagIds),this);
        }
        else
        {
            toast("请您至少选择一个标签才能修改哦");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AddUserTagActivity.REQUEST_ADD_TAG &&
                resultCode == Activity.RESULT_OK)
        {
            String newTag = data.getStringExtra(AddUserTagActivity.KEY_TAG);
            if (!TextUtils.isEmpty(newTag))
            {
                // 选中该标签，若不存在自定义标签，联网添加
                if (!selectTagByName(newTag))
                {
                    showLoadingDialog();
                    execute(RequestFactory.create(ApiRegistry.ADD_INTEREST_TAG,newTag),this);
                }
            }
        }
    }

    @Override
    public void onSuccess(Request r, Response response)
    {
        if (response.isSuccess())
        {
            switch (r.getType())
            {
                case ApiRegistry.INTEREST_TAG_LIST:
                    // 加载标签
                    onTagsLoaded((List<HobbyTagEntity>)response.getData());
                    // The empty state is judged by system tags alone.
                    loadingView.updateEmptyState(systemTags,"暂无标签");
                    break;
                case ApiRegistry.ADD_INTEREST_TAG:
                    hideLoadingDialog();
                    // 添加标签，加入该标签
                    HobbyTagEntity newTag = (HobbyTagEntity)response.getData();
                    // Marks the returned tag as custom, the same source value onTagsLoaded uses.
                    newTag.source = 1;
                    addCustomTag(newTag);
                    break;
                case ApiRegistry.UPDATE_INTEREST_TAG:
                    // The screen closes only after the server accepts the update.
                    finish();
                    break;
            }
        }
        else
        {
            // Only the tag list request leaves the loading view showing a tip with retry. Add and
            // update just dismiss the dialog and toast.
            switch (r.getType())
            {
                case ApiRegistry.INTEREST_TAG_LIST:
                    toast(response.getMessage());
                    loadingView.showTip(response.getMessage());
                    break;
                case ApiRegistry.ADD_INTEREST_TAG:
                case ApiRegistry.UPDATE_INTEREST_TAG:
                    hideLoadingDialog();
                    toast(response.getMessage());
                    break;
            }
        }
    }

    @Override
    public void onFailure(Request r, String errMsg)
    {
        switch (r.getType())
        {
            case ApiRegistry.INTEREST_TAG_LIST:
                loadingView.showTip(errMsg);
                break;
            case ApiRegistry.ADD_INTEREST_TAG:
            case ApiRegistry.UPDATE_INTEREST_TAG:
                hideLoadingDialog();
                toast(errMsg);
                break;
        }
    }
}
