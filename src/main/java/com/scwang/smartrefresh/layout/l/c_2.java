package com.scwang.smartrefresh.layout.l;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.scwang.smartrefresh.layout.e.h_2;
import com.scwang.smartrefresh.layout.k.a_2;

public class c_2 {
    public static void a(View v, h_2 h, a_2 listener) {
        try {
            if (v instanceof CoordinatorLayout) {
                h.a().a(false);
                ViewGroup viewGroup = (ViewGroup) v;
                a(viewGroup, listener);
            }
        } catch (Throwable e) {

        }
    }

    private static void a(ViewGroup viewGroup, final a_2 listener) {
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof AppBarLayout) {
                AppBarLayout bar = (AppBarLayout) child;
                bar.a(new AppBarLayout.d_2() {
                    @Override
                    public void a(AppBarLayout appBarLayout, int offset) {
                        listener.a(offset >= 0, offset + appBarLayout.getTotalScrollRange() <= 0);
                    }
                });
            }
        }
    }
}
