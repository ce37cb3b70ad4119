// Stand-in for PhatWare WritePad's InkView (obfuscated member names as the app calls them): a pad that draws the
// strokes written on it and, at the end of each stroke, asks the bound RecognizerService for candidate words,
// puts the best one into the ready-text view and tells the listener all of them. a() clears the ink and accepts
// input again, b() stops accepting input.
package com.phatware.android.RecoInkView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.phatware.android.Service.RecognizerService;

import java.util.ArrayList;
import java.util.List;

public class InkView extends View {
    private final List<Path> strokes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecognizerService service;
    private TextView readyText;
    private a_2 listener;
    private boolean accepting = true;

    public InkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.BLACK);
    }

    public void setService(RecognizerService service) {
        this.service = service;
    }

    public void setReadyText(TextView readyText) {
        this.readyText = readyText;
    }

    public void setOnRecognizedResultChangedListener(a_2 listener) {
        this.listener = listener;
    }

    public void a() {
        strokes.clear();
        accepting = true;
        invalidate();
    }

    public void b() {
        accepting = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!accepting) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Path path = new Path();
                path.moveTo(event.getX(), event.getY());
                strokes.add(path);
                break;
            case MotionEvent.ACTION_MOVE:
                strokes.get(strokes.size() - 1).lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (service != null) {
                    ArrayList<String> words = service.recognize(strokes);
                    if (readyText != null) {
                        readyText.setText(words.isEmpty() ? "" : words.get(0));
                    }
                    if (listener != null) {
                        listener.a(words);
                    }
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Path path : strokes) {
            canvas.drawPath(path, paint);
        }
    }

    /** Told the candidate words after each stroke. */
    public interface a_2 {
        void a(ArrayList<String> words);
    }
}
