/*
 * Keeps a growing list of packages for one category, filled only from pages that DataManager
 * already holds. Pages are fetched through RxRemoteDataFetcher; loadFirstPage or loadMore then
 * appends them and notifies the RecyclerView. Each card shows the name and cover, and a paid mark
 * for paid packages when the user is not VIP.
 */
package com.calroren.voice.ui.main.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calroren.voice.data.DataManager;
import com.calroren.voice.data.PackageEntity;
import com.calroren.voice.util.SpUtil;
import com.xuankong.voice.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pages of one category that RxRemoteDataFetcher stored in DataManager, from page 1 up to
 * the current loaded page.
 */
public class IndexCardAdapter extends RecyclerView.Adapter<IndexCardAdapter.CardHolder> {
    private final int categoryId;
    private final List<PackageEntity> packages = new ArrayList<>();
    /**
     * Pages are counted from 1; 0 means nothing is loaded.
     */
    private int currentLoadedPage = 0;
    /**
     * This is the width given to cards. setItemWidth affects only holders created after the call,
     * since the width is applied in onCreateViewHolder.
     */
    private int itemWidth = ViewGroup.LayoutParams.MATCH_PARENT;

    public IndexCardAdapter(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public int getCurrentLoadedPage() {
        return currentLoadedPage;
    }

    /**
     * position is an index into the loaded list, as given by the RecyclerView.
     */
    public PackageEntity getPackageEntity(int position) {
        return packages.get(position);
    }

    /**
     * This starts over. If page 1 is not stored yet, the list stays empty and the page count stays
     * 0, so a later loadMore asks for page 1.
     */
    public void loadFirstPage() {
        packages.clear();
        currentLoadedPage = 0;
        List<PackageEntity> page = DataManager.getInstance().getPackageListPage(categoryId, 1);
        if (page != null) {
            packages.addAll(page);
            currentLoadedPage = 1;
        }
        notifyDataSetChanged();
    }

    /**
     * Adds the next page when it is already stored; false when it still has to be fetched.
     */
    public boolean loadMore() {
        // This asks for the page after the last loaded one, for example page 3 when two pages are
        // loaded. The count moves only when that page exists.
        List<PackageEntity> page = DataManager.getInstance().getPackageListPage(categoryId, currentLoadedPage + 1);
        if (page == null) {
            return false;
        }
        packages.addAll(page);
        currentLoadedPage++;
        notifyDataSetChanged();
        return true;
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_index_card, parent, false);
        // This overrides the width from the item layout with the configured width.
        view.getLayoutParams().width = itemWidth;
        return new CardHolder(view);
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        PackageEntity entity = packages.get(position);
        holder.name.setText(entity.name);
        // The placeholder shows while the image loads and again if loading fails.
        Glide.with(holder.cover).load(entity.cover).placeholder(R.mipmap.blank_banner).error(R.mipmap.blank_banner).into(holder.cover);
        // The mark needs type 1 and a non-VIP user, so a type 1 package seen by a VIP has it
        // hidden.
        boolean paidMark = entity.type == 1 && !SpUtil.getVip(holder.itemView.getContext());
        // Visibility is set on every bind because holders are reused for other items.
        holder.paid.setVisibility(paidMark ? View.VISIBLE : View.GONE);
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView name;
        final TextView paid;

        CardHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.index_card_cover);
            name = itemView.findViewById(R.id.index_card_name);
            paid = itemView.findViewById(R.id.index_card_paid);
        }
    }
}
