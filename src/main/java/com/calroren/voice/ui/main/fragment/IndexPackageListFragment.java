/*
 * Shows one category's packages as a three-column grid with pull-to-refresh and load-more, and
 * publishes a tapped package on the "package_clicked" LiveEventBus channel.
 * fetchPackageListInCatergory asks RxRemoteDataFetcher for a page. On success it tells the adapter
 * to load the first page or the next one. FetchStratgyManager keeps per-category state: whether
 * the first page was fetched and which page is last. onCreate must build the adapter before
 * onCreateView uses it, and onAttach creates the ad loader that showAd needs. Type 1 packages can
 * require a rewarded video first, when the SpUtil flag is set and the user is not VIP.
 */
package com.calroren.voice.ui.main.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pinode.serveradapter.UserCenter;
import cn.pinode.serveradapter.model.LoginData;

import com.calroren.voice.ShopActivity;
import com.calroren.voice.base.RecyclerViewUtil;
import com.calroren.voice.config.TTAdManagerHolder;
import com.calroren.voice.http.FetchStratgyManager;
import com.calroren.voice.http.RxRemoteDataFetcher;
import com.calroren.voice.util.DensityUtil;
import com.calroren.voice.util.SpUtil;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.qmuiteam.qmui.skin.QMUISkinManager;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.xuankong.voice.R;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * One instance serves one category, whose id comes from the arguments set by newInstance.
 */
public class IndexPackageListFragment extends Fragment {
    private RecyclerView cardListView;
    public SmartRefreshLayout smartRefreshLayout;
    public Context context;
    public IndexCardAdapter indexCardAdapter;
    /**
     * Stays 0 until onCreate reads the argument; every fetch and FetchStratgyManager lookup uses
     * this value.
     */
    public int categoryId = 0;
    private int dateFetchStatus = 1;
    /**
     * Time in milliseconds of the last accepted pull-to-refresh. It starts at 0, so the first
     * refresh always passes the 10-second check.
     */
    public long lastForceRefresh = 0;
    /**
     * Built in onAttach; showAd calls it without a null check, so ads can only load while
     * attached.
     */
    private TTAdNative mTTAdNative;
    private TTRewardVideoAd mttRewardVideoAd;
    private String mVerticalCodeId;
    private String mHorizontalCodeId;
    private boolean mIsExpress = true; //是否请求模板广告
    private boolean mIsLoaded = false; //视频是否加载完成


    /**
     * Type 1 packages may go through the ad dialog; any other type is published right away.
     */
    private RecyclerViewUtil.OnItemClickListener onItemClickListener = new RecyclerViewUtil.OnItemClickListener() {
        @Override
        public void onItemClick(int position, View v) {
            // 付费类型的包：开启了广告且非VIP时，先弹窗提示观看广告
            if(indexCardAdapter.getPackageEntity(position).type == 1){
                    // The dialog appears only when SpUtil.getSp is true and the user is not VIP;
                    // otherwise the package is published without an ad.
                    if(SpUtil.getSp(context)&&!SpUtil.getVip(context)){
                        showDialog(context,position);
                    }else {
                        LiveEventBus.get("package_clicked").post(indexCardAdapter.getPackageEntity(position));
                    }
            }else {
                LiveEventBus.get("package_clicked").post(indexCardAdapter.getPackageEntity(position));
            }

        }
    };


    /**
     * The "去广告" action opens ShopActivity and does not publish the package. The positive action
     * closes the dialog first, then starts loading the ad.
     */
    private  void showDialog(Context context,int position){
        QMUIDialog.MessageDialogBuilder messageDialogBuilder = new QMUIDialog.MessageDialogBuilder(context);
        messageDialogBuilder.setTitle("观看完广告就可以使用了")
                .setMessage("确定要使用吗？？")
                .setSkinManager(QMUISkinManager.defaultInstance(context))
                .addAction("去广告", (dialog, index) -> {
                    startActivity(new Intent(context, ShopActivity.class));
                    dialog.dismiss();
                })
                .addAction(0, "确定", QMUIDialogAction.ACTION_PROP_POSITIVE, (dialog, index) -> {
                    dialog.dismiss();
                   showAd(position);

                })
                .create().show();
    }

    /**
     * The package is published from two callbacks: when the ad fails to load and when the shown ad
     * closes. The entity is looked up by position at that moment, not when the dialog opened.
     */
    private void showAd(int position){
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("945451674")
                .setSupportDeepLink(true)
                .setRewardName("金币") //奖励的名称
                .setRewardAmount(3)  //奖励的数量
                .setExpressViewAcceptedSize(500,500) //期望模板广告view的size,单位dp
                .setUserID("user123")//用户id,必传参数
                .setMediaExtra("media_extra") //附加参数，可选
                .setOrientation(TTAdConstant.VERTICAL) //必填参数，期望视频的播放方向：TTAdConstant.HORIZONTAL 或 TTAdConstant.VERTICAL
                .build();
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // A load failure still hands over the package, so a missing ad never blocks the
                // user.
                LiveEventBus.get("package_clicked").post(indexCardAdapter.getPackageEntity(position));
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                mttRewardVideoAd = ttRewardVideoAd;
                mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {

                    }

                    @Override
                    public void onAdVideoBarClick() {

                    }

                    @Override
                    public void onAdClose() {
                        // Publishing happens on close whether the video finished or was skipped;
                        // the reward-verify callback is not consulted.
                        LiveEventBus.get("package_clicked").post(indexCardAdapter.getPackageEntity(position));
                    }

                    @Override
                    public void onVideoComplete() {

                    }

                    @Override
                    public void onVideoError() {

                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {

                    }

                    @Override
                    public void onSkippedVideo() {

                    }
                });
                //展示广告，并传入广告展示的场景
                mttRewardVideoAd.showRewardVideoAd(getActivity(), TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
                // The field is cleared right after showing, so it holds an ad only inside this
                // load callback.
                mttRewardVideoAd = null;

            }

            @Override
            public void onRewardVideoCached() {

            }
        });
    }

    /**
     * The argument key spelling "categroyId" must match the key onCreate reads.
     */
    public static IndexPackageListFragment newInstance(int categoryId)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("categroyId", categoryId);
		IndexPackageListFragment instance = new IndexPackageListFragment();
		instance.setArguments(bundle);

        return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Needs arguments; a fragment created without newInstance has none and fails here.
		categoryId = args.getInt("categroyId");
		indexCardAdapter = new IndexCardAdapter(categoryId);

        // Redraws every card whenever the user center reports changed login data.
        UserCenter.getInstance(getContext()).setWatchers(new UserCenter.Watcher() {
            @Override
            public void onUserInforChanged(LoginData loginData) {
                indexCardAdapter.notifyDataSetChanged();
            }
        });
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept until onDetach clears it; the click path and the fetch error toast use this
        // reference.
        this.context = context;

        //创建TTAdNative对象,createAdNative(Context context) banner广告context需要传入Activity对象
        TTAdManager ttAdManager = TTAdManagerHolder.get();
        //(可选，强烈建议在合适的时机调用):申请部分权限，如read_phone_state,防止获取不了imei时候，下载类广告没有填充的问题。
        TTAdManagerHolder.get().requestPermissionIfNecessary(context);
        // Creates the ad loader from the attached context, which showAd later uses.
        mTTAdNative = ttAdManager.createAdNative(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_index_package_list_fragment, container, false);

        smartRefreshLayout = rootView.findViewById(R.id.fragment_index_smart_refresh_layout);
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                Log.e("calroren", "OnRefreshListener");
                long now = System.currentTimeMillis();
                // Example: a refresh accepted at t=0 followed by another at t=5000 gives 5000 <
                // 10000, so the second is finished as failed with a toast. lastForceRefresh is not
                // updated on rejection, so the window counts from the last accepted refresh.
                if (now - lastForceRefresh < 10000) {
                    refreshLayout.finishRefresh(false);
                    Toast.makeText(getContext(), "您的操作太过频繁，请稍后再试", Toast.LENGTH_SHORT).show();
                    return;
                }
                lastForceRefresh = now;

                fetchPackageListInCatergory(categoryId, 1);

            }
        });
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Page 0 means nothing has been loaded yet, so load-more ends as failed without a
                // request.
                int page = indexCardAdapter.getCurrentLoadedPage();
                if (page == 0) {
                    refreshLayout.finishLoadMore(false);
                    return;
                }
                // Once the recorded last page is reached, the footer switches to no-more-data and
                // no fetch is made.
                if (FetchStratgyManager.getInstance().getPackageListLastPage(categoryId) == page) {
                    refreshLayout.setNoMoreData(true);
                    return;
                }

                // loadMore returning false means the adapter has nothing more to show locally, so
                // the next page is fetched. True means it grew from data it already had.
                boolean needFetch = !indexCardAdapter.loadMore();
                if (needFetch) {
                    fetchPackageListInCatergory(categoryId, page + 1);
                } else {
                    refreshLayout.finishLoadMore(true);
                }
            }
        });

        cardListView = rootView.findViewById(R.id.fragment_index_recycler);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 3);
        Size size = DensityUtil.getDevicePx(getActivity());
        int itemGap = DensityUtil.dip2px(getContext(), 15);
        int borderGap = itemGap / 4;

        // Example: if the screen is 1080px wide and dip2px gives 45 for itemGap, borderGap = 45/4
        // = 11 by integer division. Then itemWidth = (1080 − 90 − 66) / 3 = 308.
        int itemWidth = (size.getWidth() - (itemGap * 2) - (borderGap * 6)) / 3;
        indexCardAdapter.setItemWidth(itemWidth);
        // The decoration uses the same borderGap as the width formula, plus a 16dp value, so the
        // cards fit the computed width.
        cardListView.addItemDecoration(new IndexCardItemDecoration(borderGap, DensityUtil.dip2px(getActivity(), 16)));
        cardListView.setLayoutManager(mLayoutManager);
        cardListView.setAdapter(indexCardAdapter);

        RecyclerViewUtil util = new RecyclerViewUtil(getActivity(), cardListView);
        util.setOnItemClickListener(onItemClickListener);

        // 首次触发加载数据
        indexCardAdapter.loadFirstPage();

        // The adapter's loadFirstPage above only fills the grid from what it can load now. The
        // network request for page 1 starts in onResume.
        Log.e("calroren", "IndexPackageListFragment onCreateView categoryId is" + categoryId);
        return rootView;
    }


    /**
     * Called from onResume. It skips the request once FetchStratgyManager marks page 1 as fetched
     * for this category. After a failed fetch the status is reset to NONE, so the next resume
     * tries again.
     */
    private void fetchFirstPageDataIfNeed() {
        if (!FetchStratgyManager.getInstance().isPackageListFirstPageFetched(categoryId)) {
            fetchPackageListInCatergory(categoryId, 1);
        }
    }

    public void reloadData() {
    }

    @Override
    public void onResume() {
        super.onResume();

        fetchFirstPageDataIfNeed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The emitted object is ignored. Each success just asks the adapter to load the first page or
     * the next one, then ends the matching refresh or load-more animation.
     */
    public void fetchPackageListInCatergory(int categroyId, final int page) {
        RxRemoteDataFetcher.getInstance().fetchPackageListInCategory(categroyId, page)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object obj) {
                        // Only a page 1 success marks the first page as fetched; later pages do
                        // not touch that status.
                        if (page == 1) {
                            indexCardAdapter.loadFirstPage();
                            smartRefreshLayout.finishRefresh(true);

                            FetchStratgyManager.getInstance().setPackageListFirstPageFetchStatus(categroyId, FetchStratgyManager.FetchStatus.FETCHED_SUCCEED);
                        } else {
                            indexCardAdapter.loadMore();
                            smartRefreshLayout.finishLoadMore(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // context is null after onDetach, so no toast is shown for a request that
                        // finishes after detaching.
                        if (context != null) {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        if (page == 1) {
                            smartRefreshLayout.finishRefresh(false);
                            // Resetting to NONE lets fetchFirstPageDataIfNeed request page 1 again
                            // on the next onResume.
                            FetchStratgyManager.getInstance().setPackageListFirstPageFetchStatus(categroyId, FetchStratgyManager.FetchStatus.NONE);
                        } else {
                            smartRefreshLayout.finishLoadMore(false);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
