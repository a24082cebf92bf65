/*
 * Horizontal picker for the numbers 1 to 31, built on the first layout pass because the spacers
 * need the view's own width. A visible HorizontalScrollView holds a white strip of 31 number cells
 * between two spacers, and a selection circle is centred above it. A transparent scroll view whose
 * strip has the same width is added last, so it draws on top and gets touches first. Its scroll
 * callback snaps the visible strip to whole cells and reports the number to the listener.
 * setSelectedNumber does not scroll; a task posted from init reads the value it stores.
 */
package com.ralderex.internet.speed.meter.picker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderex.internet.speed.meter.R;

public class NumberPickerView extends RelativeLayout {

    private Context context;
    private MyHorizontalScrollView fakeScrollView;
    private HorizontalScrollView scrollView;
    private LinearLayout linearLayout;
    private boolean isOnLayoutCalled = false;
    private int textViewWidth;
    private LayoutInflater inflate;
    /**
     * Holds a zero-based index after setSelectedNumber, but a pixel offset (cell width times
     * index) once onScroll has stored one.
     */
    private int selectedNumber = 1;
    private OnNumberPickerNumberChangeListener mListener;


    public NumberPickerView(Context context) {
        super(context);
        this.context = context;
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    void init() {
        inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        addView(scrollView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        linearLayout = new LinearLayout(context);
        linearLayout.setBackgroundColor(Color.WHITE);
        scrollView.addView(linearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);

        float dipUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        // Cells are 30 by 40 dp; at density 2 that is 60 by 80 px, the figures used below.
        textViewWidth = (int) (dipUnit * 30);
        int textViewHeight = (int) (dipUnit * 40);

        View emptyView = new View(context);
        emptyView.setBackgroundColor(Color.WHITE);
        // Spacer of half the view width minus half a cell: with width 300 px it is 120 px, so at
        // scroll 0 cell 1 spans 120 to 180 under the centred circle, and each further cell of
        // scroll centres the next number.
        linearLayout.addView(emptyView, getWidth() / 2 - textViewWidth / 2, textViewHeight);

        for (int i = 1; i <= 31; i++) {
            TextView numberTextView = (TextView) inflate.inflate(R.layout.text_view, null);
            numberTextView.setText("" + i);
            numberTextView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(textViewWidth, textViewHeight);

            linearLayout.addView(numberTextView, params);
        }

        View emptyView2 = new View(context);
        emptyView2.setBackgroundColor(Color.WHITE);
        emptyView2.setClickable(true);
        linearLayout.addView(emptyView2, getWidth() / 2 - textViewWidth / 2, textViewHeight);

        ImageView selectedCircle = new ImageView(context);
        selectedCircle.setImageResource(R.drawable.number_selected_drawable);
        LayoutParams selectedParams = new LayoutParams(textViewWidth, textViewHeight);
        selectedParams.addRule(CENTER_IN_PARENT, TRUE);
        addView(selectedCircle, selectedParams);


        // Invisible scroll view on top that receives the touch scrolling and drives the visible one
        LinearLayout fakeLayout = new LinearLayout(context);
        View fakeView = new View(context);
        fakeView.setBackgroundColor(Color.TRANSPARENT);
        // Its width equals the visible strip's two spacers plus 31 cells, so both scroll views
        // have the same scroll range.
        fakeLayout.addView(fakeView, (getWidth() / 2 - textViewWidth / 2) * 2 + textViewWidth * 31, textViewHeight);
        fakeScrollView = new MyHorizontalScrollView(context);
        fakeScrollView.setHorizontalScrollBarEnabled(false);
        fakeScrollView.addView(fakeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(fakeScrollView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        fakeScrollView.setOnScrollViewScrollListener(new OnScrollViewScrolListener() {
            @Override
            public void onScroll(int x) {
                // Floors x to a whole cell: with 60 px cells, x = 130 gives index 2 and offset
                // 120, and the listener gets 3.
                int selectedNewNumber = textViewWidth * (x / textViewWidth);
                // The visible strip and the listener update only when the snapped cell differs
                // from the stored value.
                if (selectedNewNumber != selectedNumber) {
                    selectedNumber = selectedNewNumber;
                    scrollView.scrollTo(selectedNewNumber, 0);
                    if (mListener!=null) {
                        mListener.onNumberChanged((x / textViewWidth) + 1);
                        Log.i("tags" , "listener");
                    }
                }
            }
        });
        // Posted so the first scroll runs after this layout pass; setSelectedNumber(5) stores 4,
        // so the overlay scrolls to 240 px, which onScroll would report as 5.
        fakeScrollView.post(new Runnable() {
            @Override
            public void run() {
                fakeScrollView.scrollTo(textViewWidth * selectedNumber, 0);
            }
        });

        Log.i("tags", textViewWidth * selectedNumber + " scroll");

    }

    public void setSelectedNumber(int number) {
        selectedNumber = number - 1;
    }


    public void setOnNumberPickerNumberChangeListener(OnNumberPickerNumberChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The flag makes init run only once; later layouts reuse the children it built.
        if (!isOnLayoutCalled) {
            isOnLayoutCalled = true;
            init();
        }
    }
}
