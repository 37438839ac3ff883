/*
 * Robolectric tests of the package grid as hosted by VoiceMakeUpActivity. The fetch singletons and
 * the page cache are reset by reflection before and after each test, and the user is signed out.
 * Then the screen is resumed and the test waits for the expected number of cards. The helpers pull
 * to refresh or load more with two seconds of looper time either side, look up a laid-out card,
 * and find a view by exact text. The tests cover paging to the end, refusing a too-frequent
 * refresh, recovering from a fetch error, and ad or VIP gating of paid packages.
 */
package com.calroren.voice.ui.main.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import cn.pinode.serveradapter.TestVip;
import cn.pinode.serveradapter.UserCenter;
import cn.pinode.serveradapter.model.LoginData;
import com.calroren.voice.*;
import com.calroren.voice.data.*;
import com.calroren.voice.http.*;
import com.calroren.voice.util.SpUtil;
import com.calroren.voice.voicemakeup.VoiceMakeUpActivity;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.xuankong.voice.R;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import okhttp3.OkHttpClient;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class IndexPackageListFragmentTest {
    /**
     * No file exists at this path; the screen needs the extra for its status text.
     */
    private final ActivityController<VoiceMakeUpActivity> controller = Robolectric.buildActivity(VoiceMakeUpActivity.class, new Intent().putExtra("filePath", "/none/a.wav"));
    private IndexPackageListFragment fragment;

    /**
     * Opens a private field for reading or writing through reflection.
     */
    private static Field field(Class<?> c, String n) throws Exception {
        Field f = c.getDeclaredField(n);
        f.setAccessible(true);
        return f;
    }

    @Before
    @After
    public void reset() throws Exception {
        // Clearing the singleton instances makes the next getInstance build fresh ones, and
        // clearing packagePages drops cached pages.
        field(FetchStratgyManager.class, "instance").set(null, null);
        field(RxRemoteDataFetcher.class, "instance").set(null, null);
        ((Map<?, ?>) field(DataManager.class, "packagePages").get(DataManager.getInstance())).clear();
        TestVip.set(null);
    }

    private void resume(int cards) throws Exception {
        // setup resumes the screen, which starts the first-page fetch; the grid sits in the
        // activity's container.
        fragment = (IndexPackageListFragment) controller.setup().get().getSupportFragmentManager().findFragmentById(R.id.voice_make_up_container);
        Wait.until(() -> fragment.indexCardAdapter.getItemCount() == cards);
    }

    private void pull(boolean more) {
        idle();
        // More pulls up for the next page; otherwise the list pulls down to refresh.
        if (more) fragment.smartRefreshLayout.autoLoadMore(); else fragment.smartRefreshLayout.autoRefresh();
        idle();
    }

    private static void idle() {
        // Advances the looper's clock by 2 s and runs everything that falls due, such as the
        // refresh animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private View card(int position) {
        // The position must be laid out, or findViewHolderForAdapterPosition returns null.
        return ((RecyclerView) fragment.getView().findViewById(R.id.fragment_index_recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given text.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void firstPageOnResumeThenLoadMoreUpToTheLastPage() throws Exception {
        // Six cards come on resume, one load more brings the count to 9, and the next load more
        // finds no page and marks the footer as out of data.
        resume(6);
        assertEquals("萝莉音", fragment.indexCardAdapter.getPackageEntity(0).name);
        assertEquals("磁性男声", fragment.indexCardAdapter.getPackageEntity(5).name);
        pull(true);
        Wait.until(() -> fragment.indexCardAdapter.getItemCount() == 9);
        pull(true);
        assertEquals(true, field(SmartRefreshLayout.class, "mFooterNoMoreData").get(fragment.smartRefreshLayout));
    }

    @Test
    public void secondRefreshWithinTenSecondsIsRefused() throws Exception {
        resume(6);
        // The first refresh passes, and the second comes only a few seconds of looper time later,
        // within the ten-second limit.
        pull(false);
        Wait.until(() -> !fragment.smartRefreshLayout.isRefreshing());
        assertNull(ShadowToast.getTextOfLatestToast());
        pull(false);
        assertEquals("您的操作太过频繁，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fetchErrorShowsToastAndLeavesFirstPageToFetchAgain() throws Exception {
        Field client = field(RxRemoteDataFetcher.class, "client");
        // Every request now fails inside the interceptor, so the error message reaches the toast.
        client.set(RxRemoteDataFetcher.getInstance(), new OkHttpClient.Builder().addInterceptor(c -> {
            throw new IOException("网络不通");
        }).build());
        resume(0);
        Wait.until(() -> "网络不通".equals(ShadowToast.getTextOfLatestToast()));
        // A failed fetch leaves the first page marked as unfetched, so resuming with a working
        // client loads the six cards.
        assertFalse(FetchStratgyManager.getInstance().isPackageListFirstPageFetched(0));
        client.set(RxRemoteDataFetcher.getInstance(), new OkHttpClient());
        controller.pause().resume();
        Wait.until(() -> fragment.indexCardAdapter.getItemCount() == 6);
    }

    @Test
    public void paidPackageAsksForAdUnlessVip() throws Exception {
        List<PackageEntity> posted = new ArrayList<>();
        LiveEventBus.get("package_clicked", PackageEntity.class).observeForever(posted::add);
        // Turns the ad switch on, which paid cards rely on before they offer an ad.
        SpUtil.saveSp(controller.get(), true);
        resume(6);
        idle();
        // Card 2 carries the paid marker, and clicking it opens a dialog. "去广告" leads to
        // ShopActivity, while "确定" ends with that package (id 3) posted.
        assertEquals(View.VISIBLE, card(2).findViewById(R.id.index_card_paid).getVisibility());
        card(2).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "去广告").performClick();
        assertEquals(ShopActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        card(2).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        Wait.until(() -> posted.size() == 1 && posted.get(0).id == 3);

        // After VIP is set and the user info refreshes, the paid marker is hidden and card 5 posts
        // id 6 at once.
        TestVip.set(new LoginData(true));
        UserCenter.getInstance(null).updateUserInfo();
        idle();
        assertEquals(View.GONE, card(2).findViewById(R.id.index_card_paid).getVisibility());
        card(5).performClick();
        assertEquals(6, posted.get(1).id);
    }
}
