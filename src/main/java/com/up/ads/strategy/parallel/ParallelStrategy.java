/*
 * Loads ads for one placement by requesting its configured adapters in parallel groups and then
 * picking a ready adapter when one is asked for. setConfig sorts the config's adapters into
 * groups: items sharing a positive groupId form one group, items with priority 0 or less go into
 * one unplaced group, and maxParallel decides which groups start ready and which wait. LoadTask
 * runs requestAdapters, which requests the first item of each ready group plus every unplaced item
 * through AdapterManager with one shared RewardCallback. The callback's failure path promotes
 * waiting groups, moves on to the next item in a group and schedules retries, while bid callbacks
 * run an auction whose returned order getAdapter tries first.
 */
package com.up.ads.strategy.parallel;

import android.content.Context;
import android.text.TextUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.Adapter;
import com.up.ads.adapter.model.AdTypes;
import com.up.ads.adapter.model.AdapterItem;
import com.up.ads.adapter.model.AdapterNames;
import com.up.ads.common.util.SdkManager;
import com.up.ads.common.util.SdkUtils;
import com.up.ads.constants.FeatureKeys;
import com.up.ads.net.AuctionClient;
import com.up.ads.net.callback.AuctionCallback;
import com.up.ads.core.config.AdapterConfig;
import com.up.ads.core.config.PlacementConfig;
import com.up.ads.core.load.LoadConfig;
import com.up.ads.strategy.config.TaggedStrategyConfig;
import com.up.ads.strategy.manager.AdapterManager;
import com.up.ads.strategy.manager.RewardCallback;
import com.up.ads.tool.LogHelper;
import com.up.channel.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParallelStrategy implements LoadStrategy {
    private PlacementConfig strategyConfig;
    /**
     * Static, so it is shared by every instance: it counts requests started but not yet finished,
     * and the stagger delay in requestAdapters grows as it rises.
     */
    private static final AtomicInteger pendingCount = new AtomicInteger();
    private RewardCallback callback;
    private static AdapterManager adapterManager = AdapterManager.getInstance();
    /**
     * Snapshot of the config's adapter list, in config order; getAdapter's fallback pass and
     * containsAdapter read it.
     */
    private List<AdapterItem> configAdapters;

    private LoadTask loadTask;
    /**
     * Maps each item to the group it was placed in by setConfig; loadAdapter and releaseAdapter
     * use it to keep each group's pending list current.
     */
    private Map<AdapterItem, AdapterGroup> groupByAdapter = new HashMap<>();
    /**
     * Holds items with priority 0 or less; every one of them is requested on each round, outside
     * the maxParallel limit.
     */
    private AdapterGroup unplacedGroup;
    private List<AdapterGroup> readyGroups = Collections.synchronizedList(new ArrayList<AdapterGroup>());
    private List<AdapterGroup> waitingGroups = Collections.synchronizedList(new ArrayList<AdapterGroup>());
    /**
     * Number of groups allowed to load at once: negative means all groups, zero means no grouped
     * items at all, positive caps the ready list.
     */
    private int maxParallel;
    /**
     * Adapter key to the retry count last stored for it; onLoaded removes the entry so a later
     * failure retries from zero.
     */
    private Map<String, Integer> retryCounts = new ConcurrentHashMap<>();
    /**
     * Adapter keys in the order returned by the last auction response; getAdapter tries them first
     * when auctions are enabled.
     */
    private List<String> serverOrder = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Time the last request round began; rewarded-video rounds within 60 seconds of it are
     * skipped.
     */
    private volatile long lastLoadTime;
    private List<String> loadingNames = Collections.synchronizedList(new ArrayList<String>());
    private List<String> failedNames = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set for the whole of a request round, stagger sleeps included, so a second round that starts
     * meanwhile returns at once.
     */
    private AtomicBoolean requesting = new AtomicBoolean(false);
    /**
     * Held weakly so a bound Activity context can still be collected; the load task falls back to
     * the SDK context when it is gone.
     */
    private WeakReference<Context> boundContext;

    /**
     * Needs UPAdsSdk.getContext() to be available, because the callback is built from its
     * application context right away.
     */
    public ParallelStrategy() {
        this.configAdapters = Collections.synchronizedList(new ArrayList<AdapterItem>());
        if (callback == null) this.createCallback(UPAdsSdk.getContext().getApplicationContext());
        if (loadTask == null) this.initLoadTask();
    }

    private void initLoadTask() {
        if (this.loadTask == null) this.loadTask = new LoadTask(new Runnable() {
            public void run() {
                // Resolve the context on each run, since the weak reference may have been cleared
                // since bindContext.
                Context bound = boundContext != null ? boundContext.get() : null;
                requestAdapters(bound != null ? bound : UPAdsSdk.getContext());
            }
        });
    }

    @Override
    public void bindContext(Context context) {
        this.boundContext = new WeakReference<>(context);
    }


    @Override
    public void setConfig(PlacementConfig config) {
        // Passing the same config object again is a no-op, so existing groups, retry counts and
        // pending state survive.
        if (this.strategyConfig != config) {
            this.strategyConfig = config;
            // Clears the round flag so a new round under the new config is not blocked by the old
            // one.
            this.requesting.set(false);
            // Group and retry state is reset under the readyGroups lock, the same lock
            // collectReadyAdapters and collectPendingAdapters take.
            synchronized (this.readyGroups) {
                if (this.configAdapters != null) {
                    this.configAdapters.clear();
                }

                this.readyGroups.clear();
                this.waitingGroups.clear();
                if (this.groupByAdapter != null) {
                    this.groupByAdapter.clear();
                }

                this.retryCounts.clear();
            }

            this.unplacedGroup = null;
            // A null config cancels and drops the load task; load, preload and getAdapter build a
            // new one when next needed.
            if (this.strategyConfig == null) {
                this.maxParallel = 0;
                if (this.loadTask != null) {
                    SdkUtils.cancel(this.loadTask);
                    this.loadTask = null;
                }

            } else {
                this.configAdapters = this.strategyConfig.getAdapters();
                if (this.configAdapters == null) {
                    this.configAdapters = new ArrayList<>();
                }

                this.maxParallel = this.strategyConfig.getMaxParallel();
                HashMap<Integer, AdapterGroup> groupMap = new HashMap<>();
                ArrayList<AdapterGroup> groups = new ArrayList<>();

                AdapterGroup group;
                // Groups are added in the order their first item appears in the config, which
                // decides which groups become ready first.
                for (AdapterItem item : this.configAdapters) {
                    group = this.getOrCreateGroup(item, groupMap);
                    if (item.priority > 0) {
                        if (!groups.contains(group)) {
                            groups.add(group);
                        }
                    } else {
                        // Priority 0 or less takes the item out of the group getOrCreateGroup just
                        // put it in and moves it to the shared unplaced group.
                        if (this.unplacedGroup == null) {
                            this.unplacedGroup = new AdapterGroup();
                        }

                        this.unplacedGroup.addItem(item);
                        group.items.remove(item);
                        // If that left the group empty, the item's mapping is dropped, so
                        // loadAdapter records no pending entry for it.
                        if (group.items.size() == 0) {
                            this.groupByAdapter.remove(item);
                        }
                    }
                }

                synchronized (this.readyGroups) {
                    if (groups.size() > 0) {
                        // Example: with five groups and maxParallel 2, groups 0 and 1 become ready
                        // and groups 2 to 4 wait, in that order, for onFailed to promote them.
                        if (this.maxParallel < 0) {
                            this.readyGroups.addAll(groups);
                        } else if (this.maxParallel > 0) {
                            int count = Math.min(this.maxParallel, groups.size());
                            this.readyGroups.addAll(groups.subList(0, count));
                            if (count < groups.size()) {
                                this.waitingGroups = new ArrayList<>(groups.subList(this.maxParallel, groups.size()));
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Items with the same positive groupId share one group in config order; an item with groupId 0
     * or less gets a group of its own. Example: groupIds 3, 0, 3 give two groups, [first, third]
     * and [second].
     */
    private AdapterGroup getOrCreateGroup(AdapterItem item, Map<Integer, AdapterGroup> groupMap) {
        AdapterGroup group;
        if (item.groupId > 0) {
            group = groupMap.get(item.groupId);
            if (group == null) {
                group = new AdapterGroup();
                groupMap.put(item.groupId, group);
            }
        } else {
            group = new AdapterGroup();
        }

        group.addItem(item);
        this.groupByAdapter.put(item, group);
        return group;
    }

    /**
     * Configs tagged "boot" skip the staggered timing in preload and requestAdapters.
     */
    private boolean isBootConfig() {
        return this.strategyConfig instanceof TaggedStrategyConfig && ((TaggedStrategyConfig) this.strategyConfig).getTag().equals("boot");
    }

    @Override
    public HashSet getLoadedAdapterIds() {
        // Dereferences the current config directly, so a non-null config must be set first; the
        // result holds network names of items whose loaded adapter is ready.
        ArrayList<AdapterItem> configAdapters = this.strategyConfig.getAdapters();
        HashSet loadedAdapterIds = new HashSet<>();
        for (AdapterItem adapterItem : configAdapters) {
            Adapter adapter = adapterManager.getLoadedAdapter(adapterItem.getKey());
            if (adapter != null) {
                if (adapter.isReady()) loadedAdapterIds.add(adapterItem.networkName);
            }
        }
        return loadedAdapterIds;
    }

    @Override
    public void load(Context context) {
        LogHelper.i("ParallelRequestStrategy load is called: " + this.strategyConfig.getName());
        if (this.loadTask == null) this.initLoadTask();
        // A running task is left alone; otherwise any delayed post from preload is cancelled and
        // replaced by an immediate one.
        if (!this.loadTask.isRunning()) {
            SdkUtils.cancel(this.loadTask);
            SdkUtils.post(this.loadTask);
        }

    }

    @Override
    public void preload(Context context) {
        LogHelper.i("ParallelRequestStrategy preload is called: " + this.strategyConfig.getName());
        // Time already passed since SDK init counts toward the ad type's preload delay, and the
        // config's own delay is added on top. Example: type delay 3000 ms, 1000 ms since init,
        // config delay 500 ms gives 2000 + 500 = 2500 ms.
        long delay = System.currentTimeMillis() - UPAdsSdk.getInitTimestamp();
        delay = Math.max(LoadConfig.getInstance().getPreloadDelay(this.strategyConfig.getAdType()) - delay, 0L);
        delay += this.strategyConfig.getPreloadDelay();
        if (this.loadTask == null) {
            this.initLoadTask();
        }

        if (AdapterConfig.getInstance().staggerLoading && !this.isBootConfig()) {
            if (!this.loadTask.isRunning()) {
                SdkUtils.cancel(this.loadTask);
                // Random jitter spreads placements apart: 0 to 599 ms when no delay was left, 0 to
                // 299 ms otherwise.
                delay += new Random().nextInt(delay < 1L ? 600 : 300);
                // Marks the task as waiting; isRunning still returns false for this state, so a
                // later load may cancel it and post it at once.
                this.loadTask.markPending();
                SdkUtils.postDelayed(this.loadTask, delay);
            }
        } else if (!this.loadTask.isRunning()) {
            SdkUtils.cancel(this.loadTask);
            this.loadTask.markPending();
            SdkUtils.postDelayed(this.loadTask, delay);
        }

    }

    @Override
    public Adapter getAdapter(Context context, String networkName, boolean reload) {
        if (adapterManager == null) {
            adapterManager = AdapterManager.getInstance();
        }

        Map<String, Adapter> loadedAdapters = adapterManager.getLoadedAdapters();
        // With nothing loaded there is nothing to pick; reload only starts a new round and the
        // caller gets null.
        if (loadedAdapters == null || loadedAdapters.isEmpty()) {
            if (reload) {
                if (this.loadTask == null) {
                    this.initLoadTask();
                }

                if (!this.loadTask.isRunning()) {
                    SdkUtils.cancel(this.loadTask);
                    SdkUtils.post(this.loadTask);
                }
            }

            return null;
        } else {
            /* 优先按服务端返回的顺序选取 */
            Adapter selected = null;
            // Tier one, used only with auctions enabled: the first key in the auction order whose
            // adapter is ready wins, with selection source 4.
            try {
                if (AdapterConfig.getInstance().auctionEnabled) {
                    ArrayList<String> serverOrder = new ArrayList<>(this.serverOrder);
                    Adapter found = null;
                    if (!serverOrder.isEmpty()) {
                        for (String name : serverOrder) {
                            Adapter adapter = loadedAdapters.get(name);
                            if (adapter != null) {
                                // Adapters that are loaded but no longer ready are dropped from
                                // the map returned by getLoadedAdapters while searching, in all
                                // three tiers.
                                if (!adapter.isReady()) {
                                    loadedAdapters.remove(name);
                                    continue;
                                }

                                found = adapter;
                                adapter.restoreForPreload();
                                break;
                            }
                        }
                    }

                    if (found != null) {
                        found.setSelectionSource(4);
                    }

                    selected = found;
                }
            } catch (Throwable e) {
                // Any error in a tier means no pick from it, so selection falls through to the
                // next tier.
                selected = null;
            }

            /* 其次选取指定联盟 */
            if (selected == null && networkName != null) {
                try {
                    ArrayList<AdapterItem> matchingItems = new ArrayList<>();
                    if (this.configAdapters != null) {
                        ArrayList<AdapterItem> configAdapters = new ArrayList<>(this.configAdapters);
                        if (!configAdapters.isEmpty()) {
                            for (AdapterItem adapterItem : configAdapters) {
                                // Tier two matches by exact network name and may match several
                                // items; the first ready one in config order wins, with source 2.
                                if (adapterItem.networkName.equals(networkName)) {
                                    matchingItems.add(adapterItem);
                                }
                            }
                        }
                    }

                    Adapter found = null;
                    if (!matchingItems.isEmpty()) {
                        for (AdapterItem adapterItem : matchingItems) {
                            String adapterKey = adapterItem.getKey();
                            Adapter adapter = loadedAdapters.get(adapterKey);
                            if (adapter != null) {
                                if (!adapter.isReady()) {
                                    loadedAdapters.remove(adapterKey);
                                    continue;
                                }

                                found = adapter;
                                adapter.restoreForPreload();
                                break;
                            }

                            // Reached only when the key has no loaded adapter, so this removal
                            // changes nothing in the map.
                            loadedAdapters.remove(adapterKey);
                        }
                    }

                    if (found != null) {
                        found.setSelectionSource(2);
                    }

                    selected = found;
                } catch (Throwable e) {
                    selected = null;
                }
            }

            /* 最后按配置顺序选取任意可用的联盟 */
            Adapter result = null;
            try {
                // Tier three takes the first ready adapter in config order regardless of network,
                // with source 3.
                if (selected == null && this.configAdapters != null) {
                    ArrayList<AdapterItem> configAdapters = new ArrayList<>(this.configAdapters);
                    if (!configAdapters.isEmpty()) {
                        for (AdapterItem adapterItem : configAdapters) {
                            String adapterKey = adapterItem.getKey();
                            Adapter adapter = loadedAdapters.get(adapterKey);
                            if (adapter == null) {
                                continue;
                            }

                            if (!adapter.isReady()) {
                                loadedAdapters.remove(adapterKey);
                                continue;
                            }

                            adapter.restoreForPreload();
                            selected = adapter;
                            break;
                        }
                    }

                    if (selected != null) {
                        selected.setSelectionSource(3);
                    }
                }

                result = selected;
            } catch (Throwable e) {
            }

            // The reload round is started after selection, so the adapter just picked is returned
            // before new loads begin.
            if (reload) {
                if (this.loadTask == null) {
                    this.initLoadTask();
                }

                if (!this.loadTask.isRunning()) {
                    SdkUtils.cancel(this.loadTask);
                    SdkUtils.post(this.loadTask);
                }
            }

            return result;
        }
    }

    /**
     * Callbacks use this to ignore results for keys that are no longer in the current config after
     * setConfig replaced it.
     */
    private boolean containsAdapter(String key) {
        synchronized (this.configAdapters) {
            ArrayList<AdapterItem> configAdapters = new ArrayList<>(this.configAdapters);
            for (AdapterItem adapterItem : configAdapters) {
                if (adapterItem.getKey().equals(key)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * One item per ready group, its first in config order, plus every unplaced item. Example:
     * ready groups [A, B] and [C] with unplaced [D, E] give A, C, D, E.
     */
    private ArrayList<AdapterItem> collectReadyAdapters() {
        synchronized (this.readyGroups) {
            ArrayList<AdapterItem> items = new ArrayList<>();

            AdapterItem item;
            for (AdapterGroup group : this.readyGroups) {
                item = group.getNext(null);
                if (item != null && !items.contains(item)) {
                    items.add(item);
                }
            }

            if (this.unplacedGroup != null) {
                items.addAll(this.unplacedGroup.items);
            }

            return items;
        }
    }

    /**
     * Every item requested so far from each ready group; onBid reports these to the auction.
     */
    private ArrayList<AdapterItem> collectPendingAdapters() {
        synchronized (this.readyGroups) {
            ArrayList<AdapterItem> items = new ArrayList<>();

            for (AdapterGroup group : this.readyGroups) {
                if (group.pending.size() > 0) {
                    items.addAll(group.pending);
                }
            }

            return items;
        }
    }

    /**
     * Returns without a round when there is no context or no network, when a state-restricted
     * config finds a state other than the required one, or when a rewarded-video round began
     * within the last 60 seconds.
     */
    private void requestAdapters(final Context context) {
        if (context != null) {
            try {
                if (Util.isNetworkAvailable(context)) {
                    String state = SdkManager.getState(UPAdsSdk.getContext());
                    if (this.strategyConfig.isStateRestricted() && !state.equals(FeatureKeys.REQUIRED_STATE)) {
                        return;
                    }

                    if (this.strategyConfig.getAdType().equals(AdTypes.REWARDVIDEO) && System.currentTimeMillis() - this.lastLoadTime <= 60000L) {
                        return;
                    }

                    // The round runs off the calling thread because the stagger step sleeps
                    // between adapters.
                    SdkUtils.execute(new Runnable() {
                        public void run() {
                            if (!requesting.compareAndSet(false, true)) {
                                return;
                            }
                            try {
                                final ArrayList<AdapterItem> items = collectReadyAdapters();
                                if (items != null && !items.isEmpty()) {
                                    LogHelper.i(strategyConfig.getName() + ": 开始请求联盟广告，位于加载队列中的联盟数: " + items.size());
                                    // Set before any load starts, so the 60-second rewarded-video
                                    // window counts from the start of this round.
                                    lastLoadTime = System.currentTimeMillis();
                                    int index = 0;

                                    for (AdapterItem adapterItem : items) {
                                        loadAdapter(context, adapterItem);
                                        if (AdapterConfig.getInstance().staggerLoading && !isBootConfig()) {
                                            /* 错开各联盟的请求时间，待完成的请求越多间隔越长 */
                                            try {
                                                pendingCount.incrementAndGet();
                                                // Delay after the n-th adapter is 600 ms plus 100 ms
                                                // per earlier adapter, with a second added for every
                                                // five pending requests above ten. Example: third
                                                // adapter (index 2) with 15 pending: extra = (5/5 +
                                                // 0.2) * 1000 = 1200, so 800 + 1200 = 2000 ms.
                                                long baseDelay = index * 100 + 600;
                                                long serialTime;
                                                if (pendingCount.get() <= 10) {
                                                    serialTime = baseDelay;
                                                } else {
                                                    int extraCount = pendingCount.get() - 10;
                                                    int extraDelay = (int) ((extraCount / 5.0F + 0.2F) * 1000.0F);
                                                    serialTime = baseDelay + extraDelay;
                                                }

                                                // The index only advances in the stagger path, so
                                                // without staggering adapters are requested back to
                                                // back.
                                                ++index;
                                                Thread.sleep(serialTime);
                                            } catch (Throwable e) {
                                            }
                                        }
                                    }
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                // Released in finally so an exception inside the round cannot
                                // leave every later round blocked.
                                requesting.set(false);
                            }

                        }
                    });
                }
            } catch (Throwable e) {
            }
        }
    }

    private void loadAdapter(Context context, AdapterItem adapterItem) {
        if (adapterItem != null) {
            try {
                // With no network the item is skipped silently and is not recorded as pending.
                if (Util.isNetworkAvailable(context)) {
                    if (adapterManager == null) {
                        adapterManager = AdapterManager.getInstance();
                    }

                    // The item is marked pending in its group before the load starts, so a bid
                    // arriving quickly still finds it in collectPendingAdapters.
                    AdapterGroup group = this.groupByAdapter.get(adapterItem);
                    if (group != null) {
                        group.addPending(adapterItem);
                    }

                    adapterManager.loadAdapter(context, this.strategyConfig, adapterItem, this.callback);
                }
            } catch (Throwable e) {
            }

        }
    }

    private void createCallback(final Context context) {
        this.callback = new RewardCallback<AdapterItem>() {
            @Override
            public void onLoaded(AdapterItem adapterItem) {
                try {
                    String key = adapterItem.getKey();
                    // Results for keys no longer in the config are ignored, so a replaced config
                    // is not touched.
                    if (!containsAdapter(key)) return;
                    Adapter adapter = AdapterManager.getInstance().getLoadedAdapter(key);
                    // Reported as loaded but missing from the manager's loaded map, so it is
                    // handled as a failure instead.
                    if (adapter == null) {
                        onFailed(adapterItem, key + " from loaded map is null");
                        return;
                    }

                    pendingCount.decrementAndGet();
                    // Clearing the count lets a later failure of this adapter start its retries
                    // from zero and count as a first failure in onFailed.
                    retryCounts.remove(key);

                } catch (Throwable e) {
                }

            }

            @Override
            public void onFailed(final AdapterItem adapterItem, final String reason) {
                SdkUtils.post(new Runnable() {
                    public void run() {
                        try {
                            String key = adapterItem.getKey();
                            if (!containsAdapter(key)) {
                                return;
                            }

                            // Guarded so the shared pending count does not go below zero.
                            if (pendingCount.get() > 0) pendingCount.decrementAndGet();

                            /* 当前广告是否尚未进入重试 */
                            boolean notRetried = true;
                            // An item with no entry or an entry of 0 counts as failing for the
                            // first time; only such failures can promote a waiting group.
                            if (retryCounts.containsKey(key)) {
                                Integer retryCnt = retryCounts.get(key);
                                if (retryCnt != 0)
                                    notRetried = false;
                            }

                            /* 如果有空闲名额，且当前广告尚未重试，那么补充一个新的组到 readyGroups 中 */
                            if (maxParallel > 0 && notRetried && waitingGroups != null && !waitingGroups.isEmpty()) {
                                // Counts ready adapters across the whole config; a new group is
                                // admitted only while fewer than maxParallel are ready. Example:
                                // maxParallel 2 with one ready adapter gives 1 < 2, so the first
                                // waiting group is moved to ready and its first item is loaded.
                                int loadedCnt = 0;
                                if (configAdapters != null) {
                                    ArrayList<AdapterItem> list = new ArrayList<>(configAdapters);
                                    if (!list.isEmpty()) {
                                        Adapter adapter = null;
                                        Map<String, Adapter> loadedAdapters = adapterManager.getLoadedAdapters();
                                        for (AdapterItem item : list) {
                                            adapter = loadedAdapters.get(item.getKey());
                                            if (adapter != null && adapter.isReady()) {
                                                loadedCnt += 1;
                                            }
                                        }
                                    }
                                }

                                if (loadedCnt < maxParallel) {
                                    AdapterGroup group = waitingGroups.get(0);
                                    if (group != null) {
                                        final AdapterItem nextItem = group.getNext(null);
                                        readyGroups.add(group);
                                        waitingGroups.remove(0);
                                        if (nextItem != null) SdkUtils.execute(new Runnable() {
                                            public void run() {
                                                loadAdapter(context, nextItem);
                                            }
                                        });
                                    }
                                }
                            }

                            /* 尝试加载同组的下一个广告 */
                            AdapterGroup currentGroup = groupByAdapter.get(adapterItem);
                            if (currentGroup != null && currentGroup.items.size() > 0) {
                                Map<String, Adapter> loaded = adapterManager.getLoadedAdapters();
                                Adapter adapter = null;
                                boolean hasReady = false;
                                // If any item in the failed item's group is already ready, the
                                // group needs no further loads.
                                for (AdapterItem item : currentGroup.items) {
                                    adapter = loaded.get(item.getKey());
                                    if (adapter != null && adapter.isReady()) {
                                        hasReady = true;
                                        break;
                                    }
                                }

                                // Moves on to the item after the failed one in config order; null
                                // means the failed item was last or is not in the group.
                                final AdapterItem nextItem = currentGroup.getNext(adapterItem);
                                if (!hasReady && nextItem != null) {
                                    String adapterKey = nextItem.getKey();
                                    // Storing 1 marks the next item as already tried, so this path
                                    // loads it only once, and a later failure of it retries
                                    // starting from count 1.
                                    if (!retryCounts.containsKey(adapterKey)) {
                                        retryCounts.put(adapterKey, 1);
                                        SdkUtils.execute(new Runnable() {
                                            public void run() {
                                                loadAdapter(context, nextItem);
                                            }
                                        });
                                    }
                                }
                            }

                            // This reason skips retries for the failed item; the group and
                            // promotion steps above have already run.
                            if (!reason.equals("adapter_factory_return_null")) {
                                scheduleRetry(context, adapterItem);
                            }

                        } catch (Throwable e) {
                        }

                    }
                });
            }

            @Override
            public void onBid(final AdapterItem adapterItem, final double price, final String payload, final String extra) {
                LogHelper.i(adapterItem.networkName + "             " + payload);
                // Bids are ignored unless auctions are enabled; the report waits for the
                // configured auction delay so more pending adapters can finish loading.
                if (AdapterConfig.getInstance().auctionEnabled) {
                    long delay = LoadConfig.getInstance().getAuctionDelay();
                    SdkUtils.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                if (adapterManager == null) {
                                    adapterManager = AdapterManager.getInstance();
                                }

                                boolean ready = false;
                                String requestFeature = "";
                                // Only rewarded video and interstitial map to a feature name; any
                                // other ad type sends an empty one.
                                if (strategyConfig.getAdType().equals(AdTypes.REWARDVIDEO)) {
                                    requestFeature = FeatureKeys.REWARD_VIDEO_AUCTION;
                                }
                                if (strategyConfig.getAdType().equals(AdTypes.INTERSTITIAL)) {
                                    requestFeature = FeatureKeys.INTERSTITIAL_AUCTION;
                                }

                                Adapter adapter = null;
                                Map<String, Adapter> loadedAdapterMap = adapterManager.getLoadedAdapters();
                                JSONObject jsonObject = null;
                                JSONArray reportArray = new JSONArray();

                                ArrayList<AdapterItem> pendingItems = collectPendingAdapters();

                                for (AdapterItem item : pendingItems) {

                                    adapter = loadedAdapterMap.get(item.getKey());
                                    if (adapter != null && adapter.isReady()) {
                                        ready = true;
                                    } else {
                                        ready = false;
                                    }
                                    // Only the item that sent this bid carries its price; every
                                    // other reported item gets -1.
                                    double fillPrice = -1;
                                    if (item.getKey().equals(adapterItem.getKey())) {
                                        fillPrice = price;
                                    }
                                    jsonObject = new JSONObject();
                                    jsonObject.put(FeatureKeys.KEY_SORT_INDEX, item.sortIndex);
                                    jsonObject.put(FeatureKeys.KEY_READY, ready);
                                    jsonObject.put(FeatureKeys.KEY_PRICE, fillPrice);
                                    jsonObject.put(FeatureKeys.KEY_ADAPTER_KEY, item.getKey());
                                    jsonObject.put(FeatureKeys.KEY_NETWORK, item.networkName);
                                    jsonObject.put(FeatureKeys.KEY_EXTRA, extra);
                                    if (ready && adapter != null) {
                                        jsonObject.put(FeatureKeys.KEY_BID_INFO, adapter.getBidInfo());
                                    }
                                    // Every item whose network name contains Facebook's name gets
                                    // this bid's payload as bid info, replacing any value set just
                                    // above.
                                    if (item.networkName.contains(AdapterNames.FACEBOOK.getName())) {
                                        jsonObject.put(FeatureKeys.KEY_BID_INFO, payload);
                                    }
                                    reportArray.put(jsonObject);
                                }

                                AuctionClient.requestAuction(requestFeature, reportArray.toString(), new AuctionCallback() {
                                    @Override
                                    public void onSuccess(Object response) {
                                        handleResponse((String) response);
                                    }

                                    public void handleResponse(String response) {
                                        try {
                                            // The order is cleared before parsing, so a malformed
                                            // response leaves it empty or partial and getAdapter
                                            // falls back to its later tiers.
                                            serverOrder.clear();
                                            JSONArray array = new JSONArray(response);

                                            for (int i = 0; i < array.length(); ++i) {
                                                serverOrder.add(array.getString(i));
                                            }

                                            // For a Facebook bid, the bid wins its auction when it is
                                            // the first server entry, and is told it lost otherwise.
                                            if (adapterItem.networkName.contains(AdapterNames.FACEBOOK.getName())) {
                                                if (serverOrder != null && !serverOrder.isEmpty()) {
                                                    String first = serverOrder.get(0);
                                                    if (first.equals(adapterItem.getKey())) {
                                                        adapterManager.setAuctionResult(first, true);
                                                    } else {
                                                        adapterManager.setAuctionResult(adapterItem.getKey(), false);
                                                    }
                                                }
                                            }

                                        } catch (Throwable e) {
                                            // A parse error takes the failure path, so the bidding
                                            // adapter is told it lost.
                                            this.onFailed(new Exception(e.getMessage()));
                                        }

                                    }

                                    @Override
                                    public void onFailed(Exception e) {
                                        adapterManager.setAuctionResult(adapterItem.getKey(), false);
                                    }
                                });
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                        }
                    }, delay);
                }

            }
        };
    }

    /**
     * Retries an item until its stored count reaches the configured maximum, waiting a delay
     * chosen by the current count. Example: with a maximum of 3, retries run at counts 0, 1 and 2,
     * storing 1, 2 and 3, and then stop.
     */
    private void scheduleRetry(final Context context, final AdapterItem adapterItem) {
        final String key = adapterItem.getKey();
        int maxRetry = LoadConfig.getInstance().getMaxRetryCount();
        Integer retryCount;
        if (this.retryCounts.get(key) != null) {
            retryCount = this.retryCounts.get(key);
        } else {
            retryCount = 0;
        }
        if (retryCount >= maxRetry) {
            return;
        }
        long delay = LoadConfig.getInstance().getRetryDelay(retryCount);
        int nextCount = retryCount + 1;
        SdkUtils.postDelayed(new Runnable() {
            public void run() {
                // The count is stored only when the delayed run finds a network, so a retry
                // skipped for lack of network does not use up an attempt.
                if (Util.isNetworkAvailable(context)) {
                    retryCounts.put(key, nextCount);
                    SdkUtils.execute(new Runnable() {
                        public void run() {
                            loadAdapter(context, adapterItem);
                            // The count is incremented after the load starts, as in the stagger
                            // loop in requestAdapters.
                            pendingCount.incrementAndGet();
                        }
                    });
                }
            }
        }, delay);
    }

    @Override
    public void releaseAdapter(final Adapter adapter, final String name) {
        // Cleanup is posted rather than run inline, so it happens after any callback work already
        // queued by SdkUtils.post.
        SdkUtils.post(new Runnable() {
            public void run() {
                if (adapter != null && adapter.getAdapterInfo() != null && adapter.getAdapterInfo().getKey() != null) {
                    AdapterManager.getInstance().removeAdapter(adapter.getAdapterInfo().getKey());
                    // Takes the adapter out of its group's pending list, so the next auction
                    // report no longer includes it.
                    AdapterGroup currentGroup = groupByAdapter.get(adapter.getAdapterInfo());
                    if (currentGroup != null) currentGroup.removePending(adapter.getAdapterInfo());
                }

                if (adapter != null && !TextUtils.isEmpty(name)) {
                    if (!loadingNames.isEmpty()) loadingNames.remove(name);
                    if (!failedNames.isEmpty()) failedNames.remove(name);
                }

            }
        });
    }

    /* 可以并发请求的一组联盟 */
    private class AdapterGroup {
        /**
         * items holds the group's items in config order, pending the ones requested so far.
         */
        ArrayList<AdapterItem> items = new ArrayList<>(1);
        /**
         * Items requested so far for this group, without duplicates; addPending and removePending
         * keep it, and onBid reports it.
         */
        ArrayList<AdapterItem> pending = new ArrayList<>(1);

        /* 返回列表中指定联盟的下一个联盟，参数为 null 时返回列表第一个联盟 */
        AdapterItem getNext(AdapterItem item) {
            // An item not found in the list gives index -1, so getNext then returns null as it
            // does for the last item.
            if (items.size() > 0) {
                if (item == null) {
                    return items.get(0);
                } else {
                    AdapterItem match = findMatch(items, item);
                    int index = items.indexOf(match);
                    if (index >= 0 && index + 1 < items.size()) {
                        return items.get(index + 1);
                    }
                }
            }

            return null;
        }

        void addItem(AdapterItem item) {
            items.add(item);
        }

        /**
         * Duplicates are detected by equals or by matching key, so a separate instance with the
         * same key is not added twice.
         */
        void addPending(AdapterItem item) {
            if (item == null) {
                return;
            }

            AdapterItem itemInList = findMatch(pending, item);
            if (itemInList == null) {
                pending.add(item);
            }
        }

        void removePending(AdapterItem item) {
            if (item == null) {
                return;
            }

            AdapterItem match = findMatch(pending, item);
            if (match != null) {
                pending.remove(match);
            }
        }

        /* 查找 list 列表中是否有该联盟，如果有，返回列表中的该联盟，否则返回null */
        private AdapterItem findMatch(ArrayList<AdapterItem> list, AdapterItem item) {
            // Equality is tried first and key comparison second, so items that are not equal but
            // share a key still match.
            int index = list.indexOf(item);

            if (index < 0) {
                for (AdapterItem currentItem : list) {
                    if (currentItem.getKey().equals(item.getKey()))
                        return currentItem;
                }
                return null;
            } else {
                return list.get(index);
            }
        }
    }

    private class LoadTask implements Runnable {
        private Runnable task;
        /**
         * 0 idle, 1 running, 2 posted and waiting.
         */
        volatile int state;

        LoadTask(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                // State returns to 0 in finally even if markPending was called while this run was
                // in progress.
                state = 1;
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                state = 0;
            }
        }

        void markPending() {
            state = 2;
        }

        /**
         * Only the running state counts; a task that is posted and waiting reports false, which
         * lets load and preload cancel and repost it.
         */
        boolean isRunning() {
            return state == 1;
        }
    }
}
