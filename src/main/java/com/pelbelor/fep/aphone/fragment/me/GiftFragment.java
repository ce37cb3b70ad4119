/*
 * Loads a user's gifts by uid and shows them in a three-column grid, with one cell for each unit
 * of every gift's number. newInstance stores uid in the arguments and onCreate reads it back.
 * onCreateView injects the views and runs initComponentValue, which sets up the grid and sends the
 * request. onSuccess then rebuilds the gifts list that the adapter was built on.
 */
package com.pelbelor.fep.aphone.fragment.me;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.adapter.GiftAdapter;
import com.pelbelor.fep.aphone.entity.mclass.MyGiftEntity;
import com.pelbelor.fep.aphone.util.GridSpacingItemDecoration;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseFragment;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

public class GiftFragment extends BaseFragment implements RequestCallback {

    @ViewInject(R.id.recyclerView)
    RecyclerView recyclerView;

    /**
     * Stays 0 when the fragment has no arguments.
     */
    private long uid;
    private static final String ARG_UID = "UID";

    /**
     * Set in onAttach, which runs before onCreateView, so it is available when initComponentValue
     * builds the grid.
     */
    private Context context;

    private GiftAdapter adapter;
    private List<MyGiftEntity> gifts;


    public static GiftFragment newInstance(long uid) {
        GiftFragment fragment = new GiftFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_UID, uid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            uid = getArguments().getLong(ARG_UID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gift, container, false);
        ViewUtils.inject(this, view);
        initComponentEvent();
        initComponentValue();

        return view;
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        // 1dp of spacing converted to pixels; the 3 must match the layout manager's span count.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(DisplayUtils.dip2px(context, 1.0F), 3));

        gifts = new ArrayList<>();
        // The adapter keeps this list, so onSuccess edits it in place instead of replacing it.
        adapter = new GiftAdapter(context, gifts);
        recyclerView.setAdapter(adapter);
        execute(RequestFactory.create(ApiRegistry.MY_GIFT_REQUEST, uid), this);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onSuccess(Request request, Response response) {
        List<MyGiftEntity> temp = (List<MyGiftEntity>) response.getData();
        // Null data leaves the grid unchanged; response.isSuccess is not checked.
        if (temp == null) {
            return;
        }
        gifts.clear();
        // 每件礼物按数量重复展示
        for (int i = 0; i < temp.size(); i++) {
            MyGiftEntity myGiftEntity = temp.get(i);
            // A gift with number 3 adds the same object three times, giving three cells; number 0
            // or below adds none.
            for (int j = 0; j < myGiftEntity.number; j++) {
                gifts.add(myGiftEntity);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Failures are ignored and the grid stays as it was.
     */
    @Override
    public void onFailure(Request request, String errorMsg) {

    }
}
