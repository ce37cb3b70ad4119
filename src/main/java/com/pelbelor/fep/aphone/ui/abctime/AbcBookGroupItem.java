/*
 * A shelf cell for one book. It shows the cover, name, new badge, read or unread border and lock
 * icon, and it decides what a tap does. setData binds a book: an unlocked book logs a CLICK_BOOK
 * event and opens the book info screen by id. A locked book shows a loading dialog and requests
 * the member product for its cid, with this view as the RequestCallback. onSuccess opens the buy
 * dialog and logs a BUY_DIALOG event, and both callbacks hide the loading dialog and toast any
 * error.
 */
package com.pelbelor.fep.aphone.ui.abctime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.activity.abctime.ABCTimeBookInfoActivity;
import com.pelbelor.fep.aphone.dialog.AbcBuyLevelDialog;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcPayProductEntity;
import com.pelbelor.fep.aphone.entity.oss.OssEvent;
import com.pelbelor.fep.aphone.entity.oss.OssEventEntity;
import com.pelbelor.fep.aphone.ui.ScaleImageView;
import com.pelbelor.fep.aphone.util.OssUploadHelper;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * abc时光机课本item包裹内容
 */
public class AbcBookGroupItem extends RelativeLayout implements RequestCallback {
    @ViewInject(R.id.iv_book_cover)
    private SimpleDraweeView bookCover;
    @ViewInject(R.id.tv_book_name)
    private ABCTimeTextView nameView;
    @ViewInject(R.id.iv_book_new)
    private ImageView newBadge;
    @ViewInject(R.id.iv_book_bg)
    private ScaleImageView bookBg;
    @ViewInject(R.id.iv_book_bg_lock)
    private ImageView lockIcon;

    /**
     * This runs during construction, so the view's context must be a BaseActivity, or a
     * ClassCastException is thrown. It serves as the dialog host, the request executor and the
     * source of toasts.
     */
    private BaseActivity host = (BaseActivity) getContext();
    private AbcBuyLevelDialog buyDialog;
    /**
     * Set by setData and read later by showBuyDialog, so a purchase prompt always refers to the
     * most recently bound book.
     */
    private ABCTimeBookEntity book;

    public AbcBookGroupItem(Context context) {
        super(context);
        initView();
    }

    public AbcBookGroupItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AbcBookGroupItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_book_cover, this, true);
        ViewUtils.inject(this);
    }

    private void showBuyDialog(AbcPayProductEntity product) {

        // The dialog gets both the product returned by the server and the current book.
        // Orientation 0 is passed through as given.
        buyDialog = new AbcBuyLevelDialog.Builder()
                .setProduct(product)
                .setBook(book)
                .setOrientation(0)
                .build();
        buyDialog.showDialog(host);
        // The event carries the product's category id and name rather than the book's.
        OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.BUY_DIALOG, "1", book.id + "", book.book_name, null, null, product.cat_id + "", product.cat_name, book.scene));
    }

    /**
     * description: 向子view填充数据
     */
    public void setData(final ABCTimeBookEntity data) {
        this.book = data;
        // Each call replaces the tap listener, so a reused cell takes the behaviour of the book it
        // now shows. A lock value of exactly 1 counts as locked.
        if (data.lock == 1) {
            lockIcon.setVisibility(View.VISIBLE);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.showLoadingDialog();
                    // The reply arrives in onSuccess or onFailure below, matched by request type.
                    host.execute(RequestFactory.create(ApiRegistry.GET_ABC_MEMBER_PRODUCT_REQUEST, data.cid), AbcBookGroupItem.this);
                }
            });
        } else {
            lockIcon.setVisibility(View.GONE);
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.CLICK_BOOK, "1", data.id + "", data.book_name, null, null, data.cid + "", data.cat_name, data.scene));
                    ABCTimeBookInfoActivity.startByBookId(getContext(), data.id);
                }
            });
        }
        // Any nonzero is_new shows the badge. An is_read of 0 picks the unread border, and any
        // other value the read one.
        if (data.is_new == 0) {
            newBadge.setVisibility(View.GONE);
        } else {
            newBadge.setVisibility(View.VISIBLE);
        }
        if (data.is_read == 0) {
            bookBg.setBackgroundResource(R.drawable.abc_no_read_book_boder);
        } else {
            bookBg.setBackgroundResource(R.drawable.abc_read_book_boder);
        }
        this.nameView.setText(data.book_name);
        bookCover.setImageURI(ImageLoader.toUri(data.pic));
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Hides the loading dialog shown by the locked-book tap before anything else, including
        // error cases.
        host.hideLoadingDialog();
        if (response.isSuccess()) {
            switch (request.getType()) {
                // Only the member product request is handled, and any other successful type is
                // ignored. The response data is cast to AbcPayProductEntity.
                case ApiRegistry.GET_ABC_MEMBER_PRODUCT_REQUEST:
                    showBuyDialog((AbcPayProductEntity) response.getData());
                    break;
            }
        } else {
            host.toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        host.hideLoadingDialog();
        // A transport failure hides the loading dialog and shows its message as a toast.
        host.toast(errorMsg);
    }
}
