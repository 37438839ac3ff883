/*
 * Gives each child view a click listener as it attaches and removes it on detach. The adapter
 * position is looked up at click time, so it stays right after items move. The listener field is
 * also read then, so it may be set after construction.
 */
package com.calroren.voice.base;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a tap on an item view of the RecyclerView into onItemClick(position, view).
 */
public class RecyclerViewUtil {
    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    private OnItemClickListener onItemClickListener;

    public RecyclerViewUtil(Context context, final RecyclerView recyclerView) {
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // This replaces any click listener the item view already had.
                view.setOnClickListener(v -> {
                    int position = recyclerView.getChildAdapterPosition(v);
                    // NO_POSITION, for example for a view whose item was just removed, is ignored,
                    // as is a click before a listener is set.
                    if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(position, v);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
