/*
 * Keeps a pool of preloaded ads filled by ad calls that price discovery picks, and answers load
 * requests from that pool or from the next ad to arrive. Every public method only posts a message
 * to an unbounded channel, and one coroutine takes the messages in order and runs their handlers
 * one at a time, so the store, timers, streaks and state change only inside those handlers. Timers
 * and adapter callbacks report back the same way, by posting LoadResult, ExpiryCheck or
 * GraceExpired messages. startNewLoad is the central loop that decides whether another ad call may
 * start, and most handlers end by calling it. shutdown closes the channel, which ends the loop
 * once the queued messages are handled.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallResult
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.rawToEcpm
import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.Fuzzer
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import com.elvelin.inventory.navidad.core.yieldoptimizer.toLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.toPreciseLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.AdCacheRetriever
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.SimpleRetriever
import java.math.BigDecimal
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * The clock defaults to SystemClock.elapsedRealtime, a monotonic time in milliseconds, so cache
 * ages and show intervals do not jump when the wall clock changes. Passing null for the EMA store
 * is allowed and is handed straight to TimeoutGraceEma.
 */
class AdCacher(
    private var configuration: CacherConfiguration,
    private var priceDiscovery: PriceDiscovery,
    private val adLoader: AdLoader,
    private val appLifecycleProvider: AppLifecycleProvider,
    private var adapterFactories: Map<String, () -> AdAdapter>,
    private val retriever: AdCacheRetriever = SimpleRetriever(),
    private val cachedAdObserver: CachedAdObserver = CachedAdObserver { _, _, _ -> },
    private val purgedAdObserver: PurgedAdObserver = PurgedAdObserver { _, _ -> },
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    parentScope: CoroutineScope,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val adUnit: AdUnits? = null,
    timeoutGraceEmaStore: TimeoutGraceEma.Store? = null,
) {
    // The first 8 characters of a random UUID; here it only goes into logId to tell instances
    // apart in the log.
    internal val id = UUID.randomUUID().toString().take(8)

    private val logId = if (adUnit != null) "id=$id, adUnit=$adUnit" else "id=$id"
    // The result is true only for interstitial, rewarded, splash and hot-splash units; a null
    // adUnit gives null, which is not equal to true, so the flag is false.
    private val isFullpageAdUnit = adUnit?.type?.isAnyOf(
        AdTypes.INTERSTITIAL, AdTypes.REWARDED, AdTypes.SPLASH, AdTypes.HOT_SPLASH
    ) == true

    // The SupervisorJob is a child of the parent's Job, so cancelling the parent scope cancels
    // every coroutine here, while a failing timer coroutine does not cancel its siblings or the
    // parent.
    private val scope = CoroutineScope(
        parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]),
    )

    // With an unlimited buffer, trySend fails only once the channel is closed, so the public
    // methods never block or lose messages before shutdown.
    private val channel = Channel<CacherMessage>(Channel.UNLIMITED)

    private val store = AdCacheStore(configuration.adCalls)

    // The handler is given the scope, the main dispatcher and the message channel, and holds the
    // callback of the current load request.
    private val callbackHandler = CallbackHandler(scope, mainDispatcher, channel, logId)

    private var state: CacherState = CacherState.Initialized
    // One load-timeout job per ad call id; the id is also the key that cancelAdCallTimeout
    // removes.
    private val adCallTimeoutJobs = mutableMapOf<String, Job>()
    private var graceTimerJob: Job? = null
    // One expiry job per cached ad call id; a new timer for the same id cancels the old one first.
    private val expiryTimerJobs = mutableMapOf<String, Job>()

    // The generic streak counts every failure in a row, whatever its price; the small streak
    // counts only failures whose requested price was at most noFill.epsilon. Both are reset by a
    // fill, a new load request and a reconfigure.
    private var noFillStreakGeneric = 0
    private var noFillStreakSmall = 0
    private var lastLoadError: A11AdLoadError? = null
    // A null floor from load is stored here as zero, because price discovery and price rounding
    // need a number.
    private var lastFloorPrice: BigDecimal = BigDecimal.ZERO
    private var publisherFloorPrice: BigDecimal? = null  // raw value as set by publisher
    // The starting value comes from the provider; later changes arrive only as ForegroundChanged
    // messages.
    private var isForeground: Boolean = appLifecycleProvider.isStarted()
    private val timeoutGraceEma: TimeoutGraceEma = TimeoutGraceEma(now, timeoutGraceEmaStore)

    private var lifecycleJob: Job? = null
    private var shuttingDown = false

    init {
        logInternal("init: $logId, " +
            "adCalls=${configuration.adCalls.size}, " +
            "capacity=${configuration.adCacheCapacity}, " +
            "maxConcurrent=${configuration.maxConcurrentAdCalls}, " +
            "timeoutGrace=${configuration.timeoutGrace.toLogString()}, " +
            "timeoutGraceSigma=${configuration.timeoutGraceSigma}, " +
            "timeoutGraceEmaFactor=${configuration.timeoutGraceEmaFactor}, " +
            "timeoutGraceEmaAlpha=${configuration.timeoutGraceEmaAlpha}, " +
            "timeoutGraceEmaMax=${configuration.timeoutGraceEmaMax.toLogString()}, " +
            "notificationTimeout=${configuration.notificationTimeout.toLogString()}, " +
            "noFill=${configuration.noFill}, " +
            "updateOn=${configuration.updateOn}"
        )

        // The single consumer of the channel. The for loop ends when the channel is closed and its
        // buffer is empty, so messages queued before shutdown are still handled.
        scope.launch {
            for (msg in channel) {
                handle(msg)
            }
        }

        // ON_START and ON_STOP are turned into messages, so the foreground flag changes only on
        // the message loop; this job is cancelled in handleShutdown.
        lifecycleJob = scope.launch {
            appLifecycleProvider.events.collect { event ->
                when (event) {
                    Lifecycle.Event.ON_START -> channel.trySend(CacherMessage.ForegroundChanged(true))
                    Lifecycle.Event.ON_STOP -> channel.trySend(CacherMessage.ForegroundChanged(false))
                    else -> Unit
                }
            }
        }
    }

    private fun handle(msg: CacherMessage) {
        when (msg) {
            is CacherMessage.Load -> handleLoad(msg)
            is CacherMessage.Deactivate -> handleDeactivate(msg)
            // A show request only feeds the show-interval EMA that later sizes the grace timer.
            CacherMessage.ShowRequested -> recordShowInterval()
            is CacherMessage.MarkShown -> handleMarkShown(msg)
            is CacherMessage.CachedAdConsumed -> handleCachedAdConsumed(msg)
            is CacherMessage.MarkRevenue -> handleMarkRevenue(msg)
            is CacherMessage.LoadResult -> handleLoadResult(msg)
            is CacherMessage.Reconfigure -> handleReconfigure(msg)
            is CacherMessage.ForegroundChanged -> handleForegroundChanged(msg)

            CacherMessage.ExpiryCheck -> handleExpiryCheck()
            CacherMessage.GraceExpired -> handleGraceExpired()
            CacherMessage.NotificationTimeoutExpired -> handleNotificationTimeout()
            CacherMessage.Shutdown -> handleShutdown()
        }
    }

    // The new configuration, price discovery and adapter factories take effect before the load
    // attempt at the end, so the next selection already uses the new ad call pool.
    private fun handleReconfigure(msg: CacherMessage.Reconfigure) {
        if (shuttingDown) return
        configuration = msg.configuration
        priceDiscovery = msg.priceDiscovery
        adapterFactories = msg.adapterFactories
        store.updatePool(configuration.adCalls)
        logInternal("handleReconfigure: $logId, " +
            "adCalls=${configuration.adCalls.size}, " +
            "capacity=${configuration.adCacheCapacity}, " +
            "maxConcurrent=${configuration.maxConcurrentAdCalls}, " +
            "timeoutGrace=${configuration.timeoutGrace.toLogString()}, " +
            "timeoutGraceSigma=${configuration.timeoutGraceSigma}, " +
            "timeoutGraceEmaFactor=${configuration.timeoutGraceEmaFactor}, " +
            "timeoutGraceEmaAlpha=${configuration.timeoutGraceEmaAlpha}, " +
            "timeoutGraceEmaMax=${configuration.timeoutGraceEmaMax.toLogString()}, " +
            "notificationTimeout=${configuration.notificationTimeout.toLogString()}, " +
            "noFill=${configuration.noFill}, " +
            "updateOn=${configuration.updateOn}"
        )
        // A reconfigure clears the streaks, so a cacher asleep from no-fills tries again.
        noFillStreakSmall = 0
        noFillStreakGeneric = 0
        // Clearing the last error means that a later sleep on no-fill streaks reports NoFill and
        // not an error from the old configuration.
        lastLoadError = null
        wakeAndLoad()
    }

    // The Sleeping state is lifted before startNewLoad, which then sets whatever state its guards
    // choose.
    private fun wakeAndLoad() {
        if (shuttingDown) return
        if (state == CacherState.Sleeping) state = CacherState.Loading
        startNewLoad()
    }

    // Expired ads are purged first so a stale ad is never handed out. Then the floor and streaks
    // are reset, the callback is armed, a cached ad is delivered at once if there is one, and
    // loading is restarted to refill the pool.
    private fun handleLoad(msg: CacherMessage.Load) {
        purgeExpired()

        // lastFloorPrice gets zero for a null floor, but publisherFloorPrice keeps the null, so
        // the loader can tell no floor from a floor of zero.
        val floorPrice = msg.floorPrice ?: BigDecimal.ZERO
        lastFloorPrice = floorPrice
        publisherFloorPrice = msg.floorPrice  // preserve raw value

        noFillStreakSmall = 0
        noFillStreakGeneric = 0
        lastLoadError = null

        // The callback is started before dispatchCachedAd so an ad already in the pool can be
        // delivered to it right away.
        callbackHandler.start(msg.callback, configuration.notificationTimeout)

        val cached = retriever.pickAd(store.getCachedSnapshot())
        if (cached != null) {
            dispatchCachedAd(cached)
        }

        // startNewLoad stops while graceTimerJob is set, so the grace timer is cancelled first to
        // let a new request start an ad call at once.
        cancelGraceTimer()
        if (state == CacherState.Initialized ||
            state == CacherState.Sleeping ||
            state == CacherState.LoadingGrace) {
            state = CacherState.Loading
        }
        logInternal("load will startNewLoad: $logId")
        startNewLoad()
    }

    private fun handleForegroundChanged(msg: CacherMessage.ForegroundChanged) {
        if (shuttingDown) return
        // Repeated events with the same value are ignored. Going to the background starts nothing;
        // in-flight calls go on, and the next startNewLoad only marks the state Backgrounded.
        if (isForeground == msg.isForeground) return
        isForeground = msg.isForeground
        logInternal("foregroundChanged: $logId, isForeground=$isForeground")
        if (isForeground) {
            purgeExpired()
            // If we were in Backgrounded state, restore to Loading
            if (state == CacherState.Backgrounded) {
                state = CacherState.Loading
            }
            // Resume any stuck work
            startNewLoad()
        }
    }

    // Runs one selected ad call: it creates an adapter, marks the call pending, arms the timers
    // and starts the load through adLoader.
    private fun enqueueAdCall(selection: Selection) {
        val (adCall, requestedPrice, floorForLoader) = selection
        val factory = adapterFactories[adCall.id]
        val adapter = factory?.invoke()

        // A missing factory or adapter counts as a failure at the requested price. This bumps the
        // streaks that startNewLoad checks before its next selection, since no pending call was
        // added.
        if (adapter == null) {
            logInternalE("enqueueAdCall: $logId, no adapter created for adCallID=${adCall.id}")
            recordNoFill(requestedPrice)
            return
        }

        val activeCall = ActiveAdCall(adCall, requestedPrice, adapter)
        // Once the call is pending it counts toward maxConcurrentAdCalls and is the only state in
        // which its result is accepted.
        store.acquire(activeCall)

        startAdCallTimeout(adCall, adapter)

        // Grace timer: restarted on every enqueued ad call
        if (configuration.timeoutGrace > Duration.ZERO) {
            // Restarting the grace timer makes the next pass of the startNewLoad loop return at
            // the grace check, so with a positive grace at most one call starts per pass and the
            // next waits for GraceExpired or a new load request.
            startGraceTimer()
        }

        logInternal("enqueueAdCall: $logId, adCallID=${adCall.id}, callType=${adCall.callType}, floorForLoader=$floorForLoader")
        // Each call gets a new LoaderRouter, which sends the adapter's result back as a LoadResult
        // message.
        adLoader.load(
            adapter,
            adCall,
            floorForLoader,
            LoaderRouter(),
            priceDiscovery.makeEventData(),
            publisherFloorPrice,
        )
    }

    // Results are matched by adapter instance, not by id. For example, after a timeout has
    // released call "a", a late adLoaded from that adapter is no longer pending, so it is ignored
    // and only its adapter is cleaned up.
    private fun handleLoadResult(msg: CacherMessage.LoadResult) {
        // Check pending by adapter instance identity, not adCallID.
        if (!store.isPendingByIdentity(msg.adapter)) {
            logInternalE("adLoadResult: $logId, adCallID=${msg.adCallId} not pending (by identity), ignoring")
            adLoader.cleanup(msg.adapter)
            return
        }

        // Cancelling the timeout here keeps a timeout from firing for a call that has already
        // answered; a timeout message that is already queued fails the identity check.
        cancelAdCallTimeout(msg.adCallId)

        when (val outcome = msg.outcome) {
            is CacherMessage.LoadResult.Outcome.Loaded -> {
                val fillPriceRaw = outcome.fillPrice
                // Only a positive raw fill price is converted to eCPM; null, zero or negative
                // prices give null.
                val fillPriceEcpm = if (fillPriceRaw != null && fillPriceRaw.signum() > 0) rawToEcpm(fillPriceRaw) else null
                // A null result from cacheAd skips the expiry timer, the price-discovery update
                // and the storage push, but the streaks are still reset and the callback still
                // gets the ad.
                val cached = store.cacheAd(msg.adCallId, outcome.adInfo, fillPriceEcpm, now())
                logInternal("adLoaded: $logId, adCallID=${msg.adCallId}, " +
                    "fillPriceRaw=${fillPriceRaw.toLogString()}, " +
                    "fillPriceEcpm=${fillPriceEcpm.toLogString()}, " +
                    "effectivePrice=${cached?.effectivePrice().toLogString()}")

                if (cached != null) {
                    startExpiryTimer(cached)

                    // When updatesOnLoad is off, price discovery learns about a fill only through
                    // markAdRevenue.
                    if (configuration.updateOn.updatesOnLoad) {
                        priceDiscovery.update(
                            msg.adCallId,
                            cached.requestedPrice,
                            AdCallResult.Fill(fillPriceEcpm)
                        )
                    } else {
                        logInternal("adLoaded: $logId, adCallID=${msg.adCallId}, updateOn=${configuration.updateOn}, skipping PD update")
                    }

                    // The retriever picks the best ad in the pool, which need not be the one that
                    // just loaded.
                    val candidate = retriever.pickAd(store.getCachedSnapshot())
                    if (candidate != null) {
                        pushCachedAdToStorage(candidate)  // storage/persistence, not callbacks
                    }
                }
                noFillStreakSmall = 0
                noFillStreakGeneric = 0
                lastLoadError = null
                // The callback gets the newly loaded ad and its adapter, not the retriever's pick.
                callbackHandler.dispatchLoaded(outcome.adInfo, msg.adapter)
                logInternal("adLoaded will startNewLoad: $logId")
            }
            is CacherMessage.LoadResult.Outcome.Failed -> {
                handleFailedOutcome(msg, outcome.error, isCacherTimeout = false)
            }
            CacherMessage.LoadResult.Outcome.Timeout -> {
                // This outcome comes only from the cacher's own load timer, so the loader is told
                // of the timeout before cleanup.
                handleFailedOutcome(msg, AdLoaderError.Timeout, isCacherTimeout = true)
            }
        }

        // Every outcome, including an ignored duplicate, leaves this point only after a new load
        // attempt, so a freed slot is refilled.
        wakeAndLoad()
    }

    // Only a NoFill error updates price discovery; timeouts and other errors count toward the
    // streaks but teach price discovery nothing.
    private fun handleFailedOutcome(
        msg: CacherMessage.LoadResult,
        error: AdLoaderError,
        isCacherTimeout: Boolean,
    ) {
        logInternal("adLoadFailed: $logId, adCallID=${msg.adCallId}, error=$error")

        // The call is released whatever the error, which frees its slot for the next selection.
        val active = store.release(msg.adCallId)
        if (active != null && error is AdLoaderError.NoFill) {
            priceDiscovery.update(msg.adCallId, active.requestedPrice, AdCallResult.NoFill)
        }

        if (isCacherTimeout) {
            // Tell the loader the cacher timed this load out before cleaning up.
            adLoader.notifyLoadTimeout(msg.adapter)
        }
        adLoader.cleanup(msg.adapter)
        // With epsilon 0.05, a failure at 0.03 raises both streaks; a following failure at 1.00,
        // or with no active call (null price), raises the generic streak and resets the small one
        // to 0.
        recordNoFill(active?.requestedPrice)
        lastLoadError = error.toA11Error()
        logInternal("adLoadFailed: $logId, " +
            "noFillStreakSmall=$noFillStreakSmall, noFillStreakGeneric=$noFillStreakGeneric")
        logInternal("adLoadFailed will startNewLoad: $logId")
    }

    private fun handleMarkShown(msg: CacherMessage.MarkShown) {
        // A null result means the id is neither cached nor can be marked shown, for example after
        // it was consumed.
        val shown = store.markShown(msg.adCallId)
        if (shown == null) {
            logInternal("markAdShown: $logId, adCallID=${msg.adCallId} not in cache (possibly already consumed), ignoring")
            return
        }
        // A shown ad no longer gets an expiry timer, so it is never purged by an expiry check.
        cancelExpiryTimer(msg.adCallId)
        // Per-show slot: free up, but don't load until close (handleCachedAdConsumed)
        logInternal("markAdShown: $logId, slot freed, not loading until close")
    }

    // Fullpage ads already shown, or marked shown now, stay in the shown set: the next best ad is
    // pushed to storage and no load starts. Other ads are removed from the cached set, or else
    // from the shown set, and loading restarts.
    private fun handleCachedAdConsumed(msg: CacherMessage.CachedAdConsumed) {
        // Fullpage ads free their slot on show; loading waits until close.
        if (isFullpageAdUnit && (store.isShown(msg.adCallId) || store.markShown(msg.adCallId) != null)) {
            cancelExpiryTimer(msg.adCallId)
            logInternal("cachedAdConsumed: $logId, adCallID=${msg.adCallId}, consumed on show, slot freed, not loading until close")
            val candidate = retriever.pickAd(store.getCachedSnapshot())
            if (candidate != null) pushCachedAdToStorage(candidate)
            return
        }
        // An id is looked up in the cached set first and then in the shown set, so either place
        // can release it.
        var released = store.cacheRemove(msg.adCallId)
        if (released == null) {
            released = store.shownRemove(msg.adCallId)
        }
        logInternal("cachedAdConsumed: $logId, adCallID=${msg.adCallId}, released=${released != null}")
        val candidate = retriever.pickAd(store.getCachedSnapshot())
        if (candidate != null) {
            pushCachedAdToStorage(candidate)
        }
        // Only an actual removal restarts loading, so a repeated consumed message for the same id
        // starts no extra ad call.
        if (released != null) {
            cancelExpiryTimer(msg.adCallId)
            logInternal("cachedAdConsumed will startNewLoad: $logId")
            wakeAndLoad()
        }
    }

    // Gives price discovery the real revenue of a shown ad instead of the fill price, and only
    // when the configuration asks for revenue updates.
    private fun handleMarkRevenue(msg: CacherMessage.MarkRevenue) {
        if (!configuration.updateOn.updatesOnAdRevenue) {
            logInternal("markAdRevenue: $logId, adCallID=${msg.adCallId}, updateOn=${configuration.updateOn}, skipping PD update")
            return
        }
        val revenueRaw = msg.revenue
        // A zero or negative revenue is sent as a fill with a null eCPM.
        val revenueEcpm = if (revenueRaw.signum() > 0) rawToEcpm(revenueRaw) else null
        // The requested price is the price the call was made at, which price discovery needs to
        // match the result with its request.
        val requested = store.requestedPriceForFilled(msg.adCallId)
        if (requested == null) {
            logInternalE("markAdRevenue: $logId, adCallID=${msg.adCallId} has no recorded requested price, ignoring")
            return
        }
        logInternal("markAdRevenue: $logId, adCallID=${msg.adCallId}, requestedPrice=${requested.toLogString()}, revenueEcpm=${revenueEcpm.toLogString()}")
        priceDiscovery.update(msg.adCallId, requested, AdCallResult.Fill(revenueEcpm))
    }

    // Removes the call from the pending, cached and shown sets, cleans up its adapter if it was
    // still loading, and then reloads to replace it.
    private fun handleDeactivate(msg: CacherMessage.Deactivate) {
        val activeCall = store.release(msg.adCallId)
        val cachedAd = store.cacheRemove(msg.adCallId)
        val shownAd = store.shownRemove(msg.adCallId)
        cancelExpiryTimer(msg.adCallId)

        if (activeCall != null) {
            cancelAdCallTimeout(msg.adCallId)
            adLoader.cleanup(activeCall.adapter)
        }

        if (activeCall == null && cachedAd == null && shownAd == null) {
            logInternal("deactivateAdCall: $logId, adCallID not found (possibly already consumed)")
        }

        val candidate = retriever.pickAd(store.getCachedSnapshot())
        if (candidate != null) {
            pushCachedAdToStorage(candidate)
        }

        // Runs on the message loop after the removal and before the reload; the flag says whether
        // another cached ad could be pushed to storage.
        msg.onProcessed(candidate != null)

        logInternal("deactivateAdCall will startNewLoad: $logId")
        wakeAndLoad()
    }

    // --- Timer expiry handlers (fired by timer coroutines via channel) ---

    private fun handleExpiryCheck() {
        // The timer message carries no id, so each check purges every expired ad and reloads only
        // if at least one was removed.
        val purged = purgeExpired()
        if (purged > 0) {
            logInternal("expiryCheck purged=$purged, will startNewLoad: $logId")
            wakeAndLoad()
        }
    }

    private fun handleGraceExpired() {
        // Clearing the job lets the grace guard in startNewLoad pass; the state goes from
        // LoadingGrace to Loading.
        graceTimerJob = null
        if (state == CacherState.LoadingGrace) {
            state = CacherState.Loading
        }
        logInternal("startGraceTimer will startNewLoad: $logId")
        startNewLoad()
    }

    private fun handleNotificationTimeout() {
        // Does nothing if the callback has already been answered or cancelled.
        if (!callbackHandler.isPending()) return
        // A cached ad that arrived during the wait is delivered; otherwise the caller gets a
        // timeout.
        val candidate = retriever.pickAd(store.getCachedSnapshot())
        if (candidate != null) {
            dispatchCachedAd(candidate)
        } else {
            // No cached ad: report the timeout.
            callbackHandler.dispatchFailed(A11AdLoadError.Timeout)
        }
    }

    // Runs only once. It stops the lifecycle, timer and callback jobs, cleans up adapters still
    // loading and closes the channel. Handlers that could start loads check shuttingDown and
    // return early.
    private fun handleShutdown() {
        if (shuttingDown) return
        shuttingDown = true

        lifecycleJob?.cancel()
        lifecycleJob = null

        cancelGraceTimer()
        for (job in adCallTimeoutJobs.values) job.cancel()
        adCallTimeoutJobs.clear()

        for (job in expiryTimerJobs.values) job.cancel()
        expiryTimerJobs.clear()

        callbackHandler.cancel()

        // The pending snapshot is iterated, so cleanup does not iterate the store's own
        // collection.
        for (call in store.pendingSnapshot()) {
            adLoader.cleanup(call.adapter)
        }

        channel.close()
    }

    // --- Helpers ---

    private fun dispatchCachedAd(cached: CachedAd) {
        // The ad is pushed to storage before it is given to the callback.
        pushCachedAdToStorage(cached)
        callbackHandler.dispatchLoaded(cached.adInfo, cached.adapter)
    }

    private fun pushCachedAdToStorage(cached: CachedAd) {
        // The consume lambda only posts CachedAdConsumed, so whoever holds the ad may call it from
        // any thread.
        cachedAdObserver.onAdCached(cached.adapter, cached.effectivePrice()) {
            channel.trySend(CacherMessage.CachedAdConsumed(cached.adCall.id))
        }
    }

    // Removes every cached ad whose isExpired is true at one shared timestamp, cleans up its
    // adapter, tells the purge observer and returns how many ads were removed. For example, an ad
    // cached at 10000 ms and purged at 70000 ms is reported with ageMs 60000.
    private fun purgeExpired(): Int {
        val nowMillis = now()
        val expired = store.getCachedSnapshot().filter { it.isExpired(nowMillis) }
        for (cached in expired) {
            store.cacheRemove(cached.adCall.id)
            cancelExpiryTimer(cached.adCall.id)
            adLoader.cleanup(cached.adapter)
            val ageMs = nowMillis - cached.cachedAtMillis
            logInternal("adCachePurge: $logId, adCallID=${cached.adCall.id}, ageMs=$ageMs, maxAge=${cached.adCall.maxAge.toLogString()}")
            purgedAdObserver.onAdPurged(cached.adapter, ageMs)
        }
        return expired.size
    }

    private fun startExpiryTimer(cached: CachedAd) {
        val callId = cached.adCall.id
        expiryTimerJobs[callId]?.cancel()
        expiryTimerJobs[callId] = scope.launch {
            // The timer only wakes the loop; isExpired in purgeExpired decides what is actually
            // removed.
            delay(cached.adCall.maxAge)
            channel.trySend(CacherMessage.ExpiryCheck)
        }
    }

    private fun cancelExpiryTimer(adCallId: String) {
        expiryTimerJobs.remove(adCallId)?.cancel()
    }

    // The guards run in a fixed order, and each one that returns also sets the state. Background
    // is checked first, then a full pool, which sleeps without failing the callback, then
    // exhausted streaks, the grace timer and the concurrency cap. Only then is a new call
    // selected.
    private fun startNewLoad() {
        if (shuttingDown) return
        logInternal("startNewLoad: $logId, " +
            "pendingAdCalls=${store.pendingSize}, " +
            "cachedAdCalls=${store.cachedSize}, " +
            "cachedAds=${store.cachedSummary()}, " +
            "storageCapacity=${configuration.adCacheCapacity}, " +
            "noFillStreaks=$noFillStreakSmall/$noFillStreakGeneric, " +
            "graceTimerActive=${graceTimerJob != null}")
        while (true) {
            if (!isForeground) {
                logInternal("startNewLoad: $logId, skipping, app backgrounded")
                state = CacherState.Backgrounded
                return
            }
            // For example, with capacity 2 and 2 ads cached the cacher sleeps until a consume,
            // deactivate, purge or reconfigure wakes it.
            if (store.cachedSize >= configuration.adCacheCapacity) {
                logInternal("startNewLoad: $logId, skipping, storage at capacity")
                state = CacherState.Sleeping
                return
            }

            // For example, with sleepAfterNoFillsGeneric 3, the third failure in a row stops
            // loading; only a fill, a new load request or a reconfigure resets the streak.
            if (noFillStreakSmall >= configuration.noFill.sleepAfterNoFillsEpsilon ||
                noFillStreakGeneric >= configuration.noFill.sleepAfterNoFillsGeneric) {
                logInternal("startNewLoad: $logId, no-fill streaks exhausted (small=$noFillStreakSmall/${configuration.noFill.sleepAfterNoFillsEpsilon}, epsilon=${configuration.noFill.epsilon.toLogString()}, generic=$noFillStreakGeneric/${configuration.noFill.sleepAfterNoFillsGeneric})")
                // A waiting caller is failed only when there is no cached ad to give it, and gets
                // the last load error if there is one.
                if (callbackHandler.isPending() && store.isCacheEmpty()) {
                    callbackHandler.dispatchFailed(lastLoadError ?: A11AdLoadError.NoFill)
                }
                state = CacherState.Sleeping
                return
            }

            if (graceTimerJob != null) {
                logInternal("startNewLoad: $logId, skipping, grace timer active")
                state = CacherState.LoadingGrace
                return
            }

            // At the cap the state stays Loading; the next LoadResult frees a slot and calls back
            // into this loop.
            if (store.pendingSize >= configuration.maxConcurrentAdCalls) {
                logInternal("startNewLoad: $logId, skipping, max concurrent calls reached")
                state = CacherState.Loading
                return
            }

            // The context is built from the store and reflects the calls already pending or
            // cached, including one just enqueued in an earlier pass.
            val selection = selectNextAdCall(makePriceDiscoveryContext())
            if (selection == null) {
                logInternal("startNewLoad: $logId, no ad call available")
                if (callbackHandler.isPending() && store.isCacheEmpty()) {
                    callbackHandler.dispatchFailed(A11AdLoadError.NoFill)
                }
                state = CacherState.Sleeping
                return
            }

            logInternal("startNewLoad: $logId, selected adCallID=${selection.adCall.id}, price=${selection.requestedPrice.toLogString()}")
            // The loop repeats until a guard returns, so several calls can start in one pass when
            // no grace timer is used.
            enqueueAdCall(selection)
            state = CacherState.Loading
            // Loop continues, potentially loading more concurrently
        }
    }

    private fun makePriceDiscoveryContext(): PriceDiscoveryContext {
        val context = store.toPriceDiscoveryContext()
        logInternal("makePriceDiscoveryContext: $logId, context=$context")
        return context
    }

    private fun selectNextAdCall(context: PriceDiscoveryContext): Selection? {
        // A null from price discovery means no call is available, which sleeps the cacher in
        // startNewLoad.
        val (adCall, price) = priceDiscovery.next(context, lastFloorPrice) ?: return null
        return makeSelection(adCall, price)
    }

    // Non-dynamic calls keep the price and pass no floor to the loader. Dynamic calls are rounded
    // by AdPriceRounding against the last floor and minSettingFloorPriceThreshold, which may
    // change the requested price and may leave floorForLoader null.
    private fun makeSelection(adCall: AdCall, price: BigDecimal): Selection {
        if (adCall.callType !is AdCallType.Dynamic) {
            return Selection(adCall, price, null)
        }
        val minSettingFloorPriceThreshold = configuration.minSettingFloorPriceThreshold
        val resolution = AdPriceRounding.resolveRequestPrice(
            price, lastFloorPrice, minSettingFloorPriceThreshold,
        )
        if (resolution.requestedPrice.compareTo(price) != 0) {
            logInternal("makeSelection: $logId, adCallID=${adCall.id}, floorPrice=${lastFloorPrice.toLogString()}, ${price.toLogString()} -> ${resolution.requestedPrice.toLogString()}")
        }
        if (resolution.floorForLoader == null) {
            logInternal("makeSelection: $logId, adCallID=${adCall.id}, price=${price.toLogString()} below mSFPT=${minSettingFloorPriceThreshold.toLogString()}, not setting floor price on ad call")
        }
        return Selection(adCall, resolution.requestedPrice, resolution.floorForLoader)
    }

    // The generic streak always grows; the small streak grows only for a price at most epsilon and
    // is reset otherwise, so it counts a run of failures at tiny prices only.
    private fun recordNoFill(requestedPrice: BigDecimal?) {
        noFillStreakGeneric++
        if (requestedPrice != null && requestedPrice <= configuration.noFill.epsilon) {
            noFillStreakSmall++
        } else {
            noFillStreakSmall = 0
        }
    }

    // The three shown error cases map one to one, and a general error keeps the loader error
    // inside Failed.
    private fun AdLoaderError.toA11Error(): A11AdLoadError = when (this) {
        AdLoaderError.NoFill -> A11AdLoadError.NoFill
        AdLoaderError.Timeout -> A11AdLoadError.Timeout
        is AdLoaderError.Error -> A11AdLoadError.Failed(this)
    }

    // --- Timeout sources ---

    private fun startAdCallTimeout(adCall: AdCall, adapter: AdAdapter) {
        // Restarting for the same id cancels the earlier timer, so only one timeout is in flight
        // per ad call.
        adCallTimeoutJobs[adCall.id]?.cancel()

        logInternal("startAdCallTimeout: $logId, adCallID=${adCall.id}, duration=${adCall.loadTimeout.toLogString()}")
        adCallTimeoutJobs[adCall.id] = scope.launch {
            delay(adCall.loadTimeout)
            // The timeout carries the adapter, so it passes the identity check only while this
            // attempt is still pending.
            channel.trySend(
                CacherMessage.LoadResult(
                    adCall.id,
                    adapter,
                    CacherMessage.LoadResult.Outcome.Timeout,
                )
            )
        }
    }

    private fun cancelAdCallTimeout(adCallId: String) {
        adCallTimeoutJobs.remove(adCallId)?.cancel()
    }

    // The base comes from the show-interval EMA and the configuration, and is then fuzzed with
    // timeoutGraceSigma, so each ad call gets a different wait.
    private fun startGraceTimer() {
        graceTimerJob?.cancel()
        val base = timeoutGraceEma.graceBase(configuration)
        val fuzzed = fuzzTimeoutGrace(base, configuration.timeoutGraceSigma)
        logInternal("startGraceTimer: $logId, " +
            "duration=${fuzzed.toPreciseLogString()}, " +
            "base=${base.toPreciseLogString()}, " +
            "configured=${configuration.timeoutGrace.toPreciseLogString()}, " +
            "sigma=${configuration.timeoutGraceSigma}, " +
            "emaFactor=${configuration.timeoutGraceEmaFactor}, " +
            "ema=${timeoutGraceEma.effectiveShowIntervalSecs(configuration)}s")
        graceTimerJob = scope.launch {
            delay(fuzzed)
            channel.trySend(CacherMessage.GraceExpired)
        }
    }

    private fun cancelGraceTimer() {
        logInternal("cancelGraceTimer: $logId")
        graceTimerJob?.cancel()
        graceTimerJob = null
    }

    private fun recordShowInterval() {
        // A null sample, or one over the limit, records nothing else; the discarded flag only
        // changes the log text.
        val sample = timeoutGraceEma.recordShow(configuration) ?: return
        val reason = if (sample.discarded) ", over max, skipped" else ""
        logInternal("showInterval: $logId, interval=${sample.intervalSecs}s$reason, ema=${sample.emaSecs}s")
    }

    // --- Public API (thread-safe, send to channel) ---

    fun load(floorPrice: BigDecimal?, callback: AdLoadCallback) {
        logInternal("load: $logId, floorPrice=${floorPrice.toLogString()}, callbackTimeout=${configuration.notificationTimeout.toLogString()}")
        channel.trySend(CacherMessage.Load(floorPrice, callback))
    }

    // onProcessed defaults to a no-op, and it is called on the message loop, not on the caller's
    // thread.
    fun deactivateAdCall(adCallId: String, onProcessed: (hasReplacement: Boolean) -> Unit = {}) {
        logInternal("deactivateAdCall: $logId, adCallID=$adCallId")
        channel.trySend(CacherMessage.Deactivate(adCallId, onProcessed))
    }

    fun markAdRevenue(adCallId: String, revenue: BigDecimal) {
        logInternal("markAdRevenue: $logId, adCallID=$adCallId, revenue=${revenue.toLogString()}")
        channel.trySend(CacherMessage.MarkRevenue(adCallId, revenue))
    }

    fun markAdShown(adCallId: String) {
        logInternal("markAdShown: $logId, adCallID=$adCallId")
        channel.trySend(CacherMessage.MarkShown(adCallId))
    }

    fun markShowRequested() {
        logInternal("markShowRequested: $logId")
        channel.trySend(CacherMessage.ShowRequested)
    }

    fun reconfigure(
        configuration: CacherConfiguration,
        priceDiscovery: PriceDiscovery,
        adapterFactories: Map<String, () -> AdAdapter>,
    ) {
        logInternal("reconfigure: $logId")
        // All three values are swapped together on the message loop, so no handler sees a mix of
        // old and new settings.
        channel.trySend(CacherMessage.Reconfigure(configuration, priceDiscovery, adapterFactories))
    }

    fun shutdown() {
        logInternal("shutdown: $logId")
        // Messages already queued still run before the shutdown; anything sent after the channel
        // is closed is dropped by trySend.
        channel.trySend(CacherMessage.Shutdown)
    }

    // --- Adapter callback sink ---

    private inner class LoaderRouter : AdLoaderCallback {
        /**
         * Both callbacks only turn the adapter's answer into a LoadResult message, so the adapter
         * may call them from any thread.
         */
        override fun adLoaded(adCallId: String, adInfo: AdInfo, fillPrice: BigDecimal?, adapter: AdAdapter) {
            channel.trySend(
                CacherMessage.LoadResult(
                    adCallId,
                    adapter,
                    CacherMessage.LoadResult.Outcome.Loaded(adInfo, fillPrice),
                )
            )
        }

        override fun adLoadFailed(adCallId: String, error: AdLoaderError, adapter: AdAdapter) {
            channel.trySend(
                CacherMessage.LoadResult(
                    adCallId,
                    adapter,
                    CacherMessage.LoadResult.Outcome.Failed(error),
                )
            )
        }
    }

    // floorForLoader is null when no floor should be set on the ad call; requestedPrice is the
    // price recorded and reported to price discovery.
    private data class Selection(
        val adCall: AdCall,
        val requestedPrice: BigDecimal,
        val floorForLoader: BigDecimal?,
    )

    private fun logInternal(log: String) {
        YoLog.d("AdCacher", log)
    }

    private fun logInternalE(log: String) {
        YoLog.e("AdCacher", log)
    }

    companion object {
        /**
         * Passed as the third argument to Fuzzer.logNormal in fuzzTimeoutGrace.
         */
        const val TIMEOUT_GRACE_MAX_FUZZ_PERCENT = 0.5

        /** Fuzzes a timeout-grace base with a bounded log-normal draw.
         * A `null` σ disables fuzzing (returns `base` unchanged). */
        internal fun fuzzTimeoutGrace(
            base: Duration,
            sigma: Double?,
        ): Duration {
            if (sigma == null) return base
            val fuzzed = Fuzzer.logNormal(
                base.toDouble(DurationUnit.SECONDS),
                sigma,
                TIMEOUT_GRACE_MAX_FUZZ_PERCENT,
            )
            // The fuzzed value goes through seconds as a Double, so fractional seconds are kept in
            // the returned Duration.
            return fuzzed.toDuration(DurationUnit.SECONDS)
        }
    }
}
