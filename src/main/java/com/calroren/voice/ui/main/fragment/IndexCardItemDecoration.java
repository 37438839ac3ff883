/*
 * Gives every card in a RecyclerView the same fixed offsets, whatever its position or the adapter
 * state.
 */
package com.calroren.voice.ui.main.fragment;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * gap around each card's sides, bottomSpace below it.
 */
public class IndexCardItemDecoration extends RecyclerView.ItemDecoration {
    private final int gap;
    private final int bottomSpace;

    public IndexCardItemDecoration(int gap, int bottomSpace) {
        this.gap = gap;
        this.bottomSpace = bottomSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Offsets of neighbouring items add up. With gap 8, two cards side by side sit 16 px
        // apart, and each card sits bottomSpace + gap below the card above it.
        outRect.set(gap, gap, gap, bottomSpace);
    }
}
