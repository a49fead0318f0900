/*
 * Makes a button behave like a drop-down: it shows the selected adapter item's text. A tap opens
 * the hosting BaseActivity's generic selection dialog, built from each item's toString; the chosen
 * position then becomes the selection and the listener is told. A black line is painted along the
 * bottom edge. getCount, getItemAtPosition and getSelectedItem go straight to the adapter, so
 * setAdapter must be called before them or before a tap.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;

public class ButtonSpinner extends Button {
    private BaseAdapter                         m_adapter              = null;
    private AdapterView.OnItemSelectedListener  m_onItemSelectedListener = null;
    private int                                 m_iSelectedIndex       = -1;

    private Paint mBottomLinePaint;
    private int mBottomLineHeight = 4;

    public ButtonSpinner(Context context) {
        super(context);

        initialize();
    }

    public ButtonSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public ButtonSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    public ButtonSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize();
    }

    public void setAdapter(BaseAdapter adapter) {
        m_adapter = adapter;
        // Resets the selection to the first position without notifying the listener; the text
        // stays unchanged when the adapter is empty.
        m_iSelectedIndex = 0;
        if(m_adapter.getCount() > 0)
            setText(getSelectedItem().toString());
    }

    public BaseAdapter getAdapter() {
        return m_adapter;
    }

    public void setSelection(int selection) {
        // Re-selecting the current position does nothing. Otherwise the text updates and the
        // listener receives a null parent, with the position passed as both position and id.
        if(m_iSelectedIndex != selection) {
            m_iSelectedIndex = selection;
            setText(getSelectedItem().toString());

            if(m_onItemSelectedListener != null)
                m_onItemSelectedListener.onItemSelected(null, this, m_iSelectedIndex, m_iSelectedIndex);
        }
    }

    public int getCount() {
        return m_adapter.getCount();
    }

    public Object getItemAtPosition(int position) {
        return m_adapter.getItem(position);
    }

    public Object getSelectedItem() {
        return getItemAtPosition(getSelectedItemPosition());
    }

    public int getSelectedItemPosition() {
        return m_iSelectedIndex;
    }

    private void initialize() {
        this.setOnClickListener(new OnClickListener() {
            public void onClick(View view)
            {
                onShowOptions();
            }
        });

        //Bottom line
        mBottomLinePaint = new Paint();
        mBottomLinePaint.setColor(Color.BLACK);
        mBottomLinePaint.setStrokeWidth(mBottomLineHeight);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float iWidth = this.getWidth();
        float iHeight = this.getHeight();

        // The line sits half the stroke width above the bottom so the whole stroke stays inside
        // the view: height 100 and stroke 4 give y 98, covering 96..100.
        canvas.drawLine(0, (iHeight-(mBottomLineHeight/2f)), iWidth, (iHeight-(mBottomLineHeight/2f)), mBottomLinePaint);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        m_onItemSelectedListener = onItemSelectedListener;
    }

    private void onShowOptions() {
        // When the context is not a BaseActivity itself, for example a wrapped context, a tap does
        // nothing.
        if(!(getContext() instanceof BaseActivity))
            return;

        BaseActivity act = (BaseActivity) getContext();
        ArrayList<GenericOptionList.GenericOption> arrayItems = new ArrayList<>();
        for(int i=0,j=m_adapter.getCount(); i<j; i++) {
            // Each option's id is its adapter position.
            arrayItems.add(new GenericOptionList.GenericOption(i, m_adapter.getItem(i).toString()));
        }

        act.showGenericSelection(arrayItems, null, false, new BaseActivity.SelectionDlgCallback() {
            @Override
            public void onResult(ArrayList<Object> arraySelectedObjects, boolean[] arraySelected, int iSelected) {
                // A missing or empty result leaves the selection and text as they were.
                if(arraySelectedObjects == null || arraySelectedObjects.size() <= 0) {
                    return;
                } else {
                    // iSelected is used directly as the adapter position, bypassing setSelection,
                    // so the listener fires even when the same item is picked again.
                    m_iSelectedIndex = iSelected;
                    setText(getSelectedItem().toString());

                    if(m_onItemSelectedListener != null)
                        m_onItemSelectedListener.onItemSelected(null, ButtonSpinner.this, m_iSelectedIndex, m_iSelectedIndex);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
