/*
 * Creates a small spinning progress bar that sizes itself to a square of 25 density-independent
 * pixels, so on a display density of 2.0 it is 50 by 50 pixels, using LinearLayout parameters.
 */
package com.minolin.app;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class ProgressBarSmall extends ProgressBar {
    
    public ProgressBarSmall(Context context) 
    {
        super(context,null,android.R.attr.progressBarStyleSmall);
        float density = context.getResources().getDisplayMetrics().density;
        int widthSmall = (int)(25 * density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthSmall,widthSmall);
        setLayoutParams(params);
    }
}
