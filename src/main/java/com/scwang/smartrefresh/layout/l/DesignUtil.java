/*
 * Links a refresh layout to the app bars of a CoordinatorLayout: it turns nested scrolling off and
 * reports each bar's offset to the listener as expanded and collapsed flags.
 */
package com.scwang.smartrefresh.layout.l;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.listener.CoordinatorLayoutListener;

public class DesignUtil {
    public static void checkCoordinatorLayout(View content, RefreshKernel kernel, CoordinatorLayoutListener listener) {
        // Any Throwable raised inside, including a failed cast or a failure in listener setup, is
        // caught and dropped, so the caller never sees it.
        try {
            if (content instanceof CoordinatorLayout) {
                kernel.getRefreshLayout().setEnableNestedScroll(false);
                ViewGroup viewGroup = (ViewGroup) content;
                addAppBarListeners(viewGroup, listener);
            }
        } catch (Throwable e) {

        }
    }

    private static void addAppBarListeners(ViewGroup viewGroup, final CoordinatorLayoutListener listener) {
        // Only direct children are checked, from last to first, and every AppBarLayout among them
        // gets its own listener.
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof AppBarLayout) {
                AppBarLayout bar = (AppBarLayout) child;
                bar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                        // Offset 0 means fully expanded; with a scroll range of 200, an offset of
                        // -200 gives false, true.
                        listener.onCoordinatorUpdate(offset >= 0, offset + appBarLayout.getTotalScrollRange() <= 0);
                    }
                });
            }
        }
    }
}
