/*
 * Shows a multi-page wizard: each child of the layout passed to onCreate becomes one page, shown
 * one at a time above next, previous and cancel buttons. onNext and onPrev move the current index
 * and call selectView, which shows only that page and updates the buttons. Pressing next on the
 * last page calls onFinish instead of moving. The page index is saved in onSaveInstanceState and
 * restored in onResume. Subclasses call one of the onCreate overloads with their page layout, and
 * may override the on* and is*Enabled hooks.
 */
package com.callazo.appframework;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.callazo.Utilities.R;
import com.callazo.view.CJActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class Wizard extends CJActivity
{
    private static final String CURRENT_PAGE = "current_page";
    protected FrameLayout frameLayout;
    protected int current;
    protected List<View> views = new ArrayList<>();
    protected ViewGroup content;
    protected Button nextButton, prevButton, cancelButton;
    protected TextView headerText;

    public void onCreate(Bundle icicle, int layoutRes, boolean showTitle)
    {
        super.onCreate(icicle);

        // Android requires window features to be requested before setContentView.
        if (!showTitle)
            requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wizard);

        headerText = (TextView) findViewById(R.id.headertext);
        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onNext();
            }
        });
        prevButton = (Button) findViewById(R.id.prev_button);
        prevButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onPrev();
            }
        });

        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onCancel();
            }
        });

        content = (ViewGroup) findViewById(R.id.content);
        frameLayout = (FrameLayout) LayoutInflater.from(this).inflate(layoutRes, null);

        // Children are collected first and moved afterwards, because removing them while indexing
        // would shift the remaining indexes.
        int cnt = frameLayout.getChildCount();
        for (int i = 0; i != cnt; ++i)
            views.add(frameLayout.getChildAt(i));

        for (View v : views)
        {
            // A view can have only one parent, so each page is detached from the inflated frame
            // before it joins content.
            frameLayout.removeView(v);
            content.addView(v);
        }

        current = 0;
        selectView();
    }

    public void onCreate(Bundle icicle, int layoutRes)
    {
        onCreate(icicle, layoutRes, true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // bundle is inherited from CJActivity. It is applied once and then cleared, so later
        // resumes keep the page the user is on.
        if (bundle != null)
        {
            if (bundle.containsKey(CURRENT_PAGE))
            {
                current = bundle.getInt(CURRENT_PAGE);
                selectView();
            }
            bundle = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_PAGE, current);
    }

    protected void onFinish()
    {
        finish();
    }

    protected boolean onNext()
    {
        // With three pages, next on index 2 calls onFinish and returns false instead of moving.
        if (current == views.size() - 1)
        {
            onFinish();
            return false;
        }
        ++current;
        selectView();
        return true;
    }

    protected void onCancel()
    {
        finish();
    }

    protected boolean onPrev()
    {
        if (current == 0)
            return false;
        --current;
        selectView();
        return true;
    }

    protected boolean isNextEnabled()
    {
        return true;
    }

    protected boolean isPrevEnabled()
    {
        // Previous is disabled only on the first page.
        return (current == 0) ? false : true;
    }

    protected void selectView()
    {
        for (int i = 0; i != views.size(); ++i)
        {
            if (i == current)
                views.get(i).setVisibility(View.VISIBLE);
            else
                views.get(i).setVisibility(View.GONE);
        }

        // The last page's button reads finish, matching what onNext does there.
        if (current == views.size() - 1)
            nextButton.setText(R.string.finish);
        else
            nextButton.setText(R.string.next);

        // The enable states come from the overridable hooks, so a subclass can block navigation
        // page by page.
        prevButton.setEnabled(isPrevEnabled());
        nextButton.setEnabled(isNextEnabled());
    }

}
