/*
 * A GridView subclass whose scroll and measure overrides only call the GridView versions, so it
 * behaves like a plain GridView built from a Context.
 */
package com.zendavel.qphoto.uicomponent;

import android.content.Context;
import android.widget.GridView;

public class SlowScrollGridView extends GridView {

	public SlowScrollGridView(Context context) {

		super(context);
	}

	public void smoothScrollByOffset(int offset)
	{
		super.smoothScrollByOffset(offset);
	}
	
	public void smoothScrollToPosition(int position)
	{
		super.smoothScrollToPosition(position);	
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
