/*
 * A dialog holding a finger-drawing pad whose strokes build up in an off-screen bitmap. onCreate
 * sizes the window from the public width and height, then builds the pad, which sizes its bitmap
 * from those window attributes. Clear wipes the bitmap, OK hands the bitmap (or null if nothing
 * was touched) to the DialogListener, and Cancel hands over null. The isPaint flag is shared by
 * the pad and the OK button; touches set it and Clear resets it.
 */
package com.caldanor.cbhycp.plugins.handwrite;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.caldanor.igm.R;

public class WritePadDialog extends Dialog {

    Context context;
    PaintView mView;
    DialogListener dialogListener;
    int mColorIndex;
    static final int BACKGROUND_COLOR = Color.WHITE;
    static final int BRUSH_COLOR = Color.BLACK;
    private boolean isPaint = false;
    /**
     * These take effect only if assigned before the first show(), since onCreate copies them into
     * the window once.
     */
    public int width = 480;// 对话框宽度
    public int height = 480;// 对话框高度
    WindowManager.LayoutParams layoutParams;

    public WritePadDialog(Context context, DialogListener dialogListener) {
        super(context);
        this.context = context;
        this.dialogListener = dialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.write_pad);
        layoutParams = getWindow().getAttributes();
        layoutParams.height = height;
        layoutParams.width = width;
        getWindow().setAttributes(layoutParams);
        // The pad is built after layoutParams is filled in, because its init sizes the bitmap from
        // layoutParams.width and height.
        mView = new PaintView(context);
        FrameLayout tabletView = (FrameLayout) findViewById(R.id.tablet_view);
        tabletView.addView(mView);
        mView.requestFocus();

        Button mClear = (Button) findViewById(R.id.tablet_clear);
        mClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mView.clear();
            }
        });

        Button mOk = (Button) findViewById(R.id.tablet_ok);
        mOk.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    // Any touch on the pad sets isPaint, so even a single tap counts as drawn.
                    if (isPaint) {
                        dialogListener.refreshActivity(mView.getCachebBitmap());
                    } else {
                        dialogListener.refreshActivity(null);
                    }
                    // dismiss sits inside the try, so if the listener throws, the exception is
                    // printed and the dialog stays open.
                    WritePadDialog.this.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Button mCancel = (Button) findViewById(R.id.tablet_cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogListener.refreshActivity(null);
                WritePadDialog.this.cancel();
            }
        });
    }

    /**
     * Pad view that keeps finished strokes in cachebBitmap and the stroke in progress in path,
     * drawing both on each frame.
     */
    class PaintView extends View {
        private Paint paint;
        private Canvas cacheCanvas;
        private Bitmap cachebBitmap;
        private Path path;

        public Bitmap getCachebBitmap() {
            return cachebBitmap;
        }

        public PaintView(Context context) {
            super(context);
            init();
        }

        private float cur_x, cur_y;

        private void init() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(8);
            paint.setStyle(Paint.Style.STROKE);

            paint.setColor(BRUSH_COLOR);
            path = new Path();
            // The bitmap starts white at the dialog's size; onSizeChanged may enlarge it later.
            cachebBitmap = Bitmap.createBitmap(layoutParams.width, layoutParams.height, Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cachebBitmap);
            cacheCanvas.drawColor(BACKGROUND_COLOR);
        }

        public void clear() {
            if (cacheCanvas != null) {
                isPaint = false;
                paint.setColor(BACKGROUND_COLOR);
                // drawPaint covers the whole canvas whatever the stroke style, so the bitmap turns
                // background white; the colour is then set back to black for new strokes.
                cacheCanvas.drawPaint(paint);
                paint.setColor(Color.BLACK);
                cacheCanvas.drawColor(BACKGROUND_COLOR);
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(cachebBitmap, 0, 0, null);
            // The live path is drawn over the cached strokes, so a stroke shows while the finger
            // is still down.
            canvas.drawPath(path, paint);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            int curW = cachebBitmap != null ? cachebBitmap.getWidth() : 0;
            int curH = cachebBitmap != null ? cachebBitmap.getHeight() : 0;
            // The bitmap only grows: if it already covers w by h nothing changes. Otherwise each
            // side becomes the larger of old and new; a 972x960 bitmap in a 972x1000 view becomes
            // 972x1000, with old content copied at the origin.
            if (curW >= w && curH >= h) {
                return;
            }

            if (curW < w)
                curW = w;
            if (curH < h)
                curH = h;

            Bitmap newBitmap = Bitmap.createBitmap(curW, curH, Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas();
            newCanvas.setBitmap(newBitmap);
            if (cachebBitmap != null) {
                newCanvas.drawBitmap(cachebBitmap, 0, 0, null);
            }
            cachebBitmap = newBitmap;
            cacheCanvas = newCanvas;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            isPaint = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cur_x = x;
                    cur_y = y;
                    path.moveTo(cur_x, cur_y);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // The previous point is the control point and the new point the end, smoothing
                    // the line between move events.
                    path.quadTo(cur_x, cur_y, x, y);
                    cur_x = x;
                    cur_y = y;
                    break;

                case MotionEvent.ACTION_UP:
                    // On lift the stroke is drawn into the cache bitmap and the path emptied, so
                    // the next stroke starts fresh.
                    cacheCanvas.drawPath(path, paint);
                    path.reset();
                    break;
            }
            invalidate();
            // Returning true claims the gesture so later move and up events reach this view.
            return true;
        }

    }

}
