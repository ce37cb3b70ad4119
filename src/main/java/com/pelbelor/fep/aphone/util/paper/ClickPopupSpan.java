/*
 * Marks a stretch of text as black and underlined, and shows a popup with a fixed note when that
 * stretch is tapped. The constructor stores the range, the note and the anchor view. On each click
 * the span works out where its text sits in the tapped view's layout. It builds the popup once, on
 * first use, and then each tap either shows it just under that line or dismisses it if it is
 * already open.
 */
package com.pelbelor.fep.aphone.util.paper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

public class ClickPopupSpan extends ClickableSpan {
    private TextView popupText;
    private PopupWindow popupWindow;
    private int getEnd;
    /**
     * The field named getEnd holds the start offset passed to the constructor; end holds the end
     * offset.
     */
    private int end;
    private String text;
    private Context context;
    private TextView anchorView;

    public ClickPopupSpan( int start, int end,String text,Context context,TextView textView){
        this.getEnd = start;
        this.end = end;
        this.text = text;
        this.context = context;
        this.anchorView = textView;
    }
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(Color.BLACK);
        ds.setUnderlineText(true);
    }
    private void createPopup() {
        // Inflated with a null parent, so the WRAP_CONTENT size given to the PopupWindow below
        // sets the popup's size.
        View contentView = LayoutInflater.from(context).inflate(R.layout.lispopwondow_view, null);
        popupText = (TextView)contentView.findViewById(R.id.tv_lisPopwindow);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        // Being focusable with outside touch on lets a tap outside the popup dismiss it, alongside
        // the toggle in onClick.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popwindow_rounded_coners_bg));
    }
    public int getStart(){
        // Returns the start offset, which is stored in the field named getEnd.
        return getEnd;
    }
    public int getEnd(){
        return end;
    }
    @Override
    public void onClick(View widget) {
        TextView textView = (TextView) widget;
        Layout layout = textView.getLayout();
        Rect rect = new Rect();
        final int offset = end;
        // The line is taken from the end offset, so a span that wraps places its popup under the
        // line where it ends.
        int line = layout.getLineForOffset(offset);
        layout.getLineBounds(line, rect);
        // The x offset is the horizontal position of the span's start offset in the layout.
        final float primaryHorizontal = layout.getPrimaryHorizontal(getEnd);
        final float secondaryHorizontal = layout.getSecondaryHorizontal(end);
        if (popupWindow == null) {
            createPopup();
        }
        if(!popupWindow.isShowing()){
            popupText.setText(text);
            // showAsDropDown puts the popup at the anchor's bottom plus the y offset, so
            // subtracting the anchor height moves the reference point to its top, and adding
            // rect.bottom drops the popup just under the tapped line: with a 300px anchor and a
            // line bottom of 120, yoff is -180 and the popup's top sits 120px below the anchor's
            // top.
            popupWindow.showAsDropDown(anchorView,(int)primaryHorizontal,rect.bottom-anchorView.getHeight());
        }else {
            popupWindow.dismiss();
        }
    }
}
