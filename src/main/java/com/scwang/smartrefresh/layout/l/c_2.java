package com.scwang.smartrefresh.layout.l;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.listener.CoordinatorLayoutListener;

public class c_2 {
    public static void a(View v, RefreshKernel h, CoordinatorLayoutListener listener) {
        try {
            if (v instanceof CoordinatorLayout) {
                h.getRefreshLayout().setEnableNestedScroll(false);
                ViewGroup viewGroup = (ViewGroup) v;
                a(viewGroup, listener);
            }
        } catch (Throwable e) {

        }
    }

    private static void a(ViewGroup viewGroup, final CoordinatorLayoutListener listener) {
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof AppBarLayout) {
                AppBarLayout bar = (AppBarLayout) child;
                bar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                        listener.onCoordinatorUpdate(offset >= 0, offset + appBarLayout.getTotalScrollRange() <= 0);
                    }
                });
            }
        }
    }
}
