package com.selderel.termio.di

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Root dependency graph: a live RelayClient-backed graph, or the mock/demo graph in local-only runs. */
class AppContainer(
    context: Context,
    useMock: Boolean = false,
    // Demo mode: offline fixtures, demo-isolated prefs files and wallpaper.
    val demoMode: Boolean = false,
    // Test/preview-only pane injection for the mock path (demo and live modes ignore it).
    mockPanes: List<com.selderel.termio.model.PaneEntry>? = null,
    // Test/preview-only daemon list for the mock path.
    mockDaemons: List<com.selderel.termio.model.DaemonEntry>? = null,
    // Debug switch: the mock billing client reports billing as unavailable.
    debugBillingUnavailable: Boolean = false,
    // Test/preview-only task-board injection for the mock path (demo and live modes ignore it).
    mockTaskSource: com.selderel.termio.store.TaskSource? = null,
    // Test/preview-only inbox injection, same contract.
    mockInboxSource: com.selderel.termio.store.InboxSource? = null,
) {
    // Debug and launch-route overrides set by the host.
    var initialTab: Int = 0
    var debugProjectsRoute: String? = null
    var debugSettingsRoute: String? = null
    var debugForceOnboarding: Boolean = false
    var debugOnboardingStep: Int = 0
    var debugSkipOnboarding: Boolean = false
    /**
     * The mock image resolvers read this on every resolve, so setting it after construction takes
     * effect on the next image load.
     */
    var debugImageOffline: Boolean = false
    /**
     * The mock subscription source reads this and debugPaywallTier through lambdas, so they can be
     * set after construction.
     */
    var debugPaywallActive: Boolean = false
    var debugPaywallTier: String? = null
    var debugShowPaywall: Boolean = false

    // Local-only runs never build a live relay client.
    private val localOnly: Boolean = runtimeIsLocalOnly(demoMode, useMock)

    /** Demo mode keeps its own prefs files so demo data never mixes with live data. */
    private fun prefsName(liveName: String): String = if (demoMode) "${liveName}_demo" else liveName

    /**
     * Created first because nearly every store below registers with it or takes it, so one account
     * reset reaches them all.
     */
    val coordinator: com.selderel.termio.store.AccountResetCoordinator =
        com.selderel.termio.store.AccountResetCoordinator()

    /** The root-owned persisted bearer. Local-only mode has no token store. */
    private val authTokenStore: com.selderel.termio.store.AuthTokenStore? =
        if (localOnly) null else com.selderel.termio.store.AuthTokenStore.create(context.applicationContext)

    /** Relay region selection. */
    private val regionPrefs = context.getSharedPreferences(prefsName("termio_region"), Context.MODE_PRIVATE)
    /**
     * Declared before relayApi, because the live branch reads its resolved base URL.
     */
    val regionStore = com.selderel.termio.store.RegionStore(regionPrefs)

    /**
     * The chosen relay API: a mock client for local-only runs, otherwise a real token-aware
     * RelayClient bound to the root `AuthTokenStore`.
     */
    val relayApi: com.selderel.termio.network.RelayApi =
        selectRuntimeDependency(
            localOnly = localOnly,
            local = { com.selderel.termio.network.MockRelayClient(mockLogin = if (demoMode) "Demo reviewer" else "rex (mock)") },
            live = {
                com.selderel.termio.network.RelayClient(
                    baseUrl = com.selderel.termio.network.Endpoints.parseBase(regionStore.resolvedRelayBaseUrl),
                    tokenStore = authTokenStore!!,
                    clientDeviceIdStore = com.selderel.termio.store.ClientDeviceIdStore.create(context),
                    pairingSigner = com.selderel.termio.security.DevicePairingKey.loadOrCreate(),
                    pairingCodeStore = com.selderel.termio.store.PairingCodeStore.create(context),
                )
            },
        )

    val bootstrapStore: com.selderel.termio.store.BootstrapStore =
        com.selderel.termio.store.BootstrapStore(relayApi, coordinator)

    /** Owner tag for on-device account data. */
    private val accountPrefs = context.getSharedPreferences(prefsName("termio_account"), Context.MODE_PRIVATE)

    /** The account lifecycle root. `authTokenStore` is null in local-only mode: nothing was ever persisted. */
    val appState = com.selderel.termio.store.AppState(
        relayApi = relayApi,
        bootstrapStore = bootstrapStore,
        coordinator = coordinator,
        localDataOwner = com.selderel.termio.store.LocalDataOwnerStore.backedBy(accountPrefs),
        hasStoredCredential = { authTokenStore?.token()?.isNotBlank() ?: false },
    )

    // Non-null only when the live relay client backs relayApi.
    private val relayClient: com.selderel.termio.network.RelayClient? = relayApi as? com.selderel.termio.network.RelayClient

    init {
        // A 401 from the live client forces a logout of the account root. appState is declared
        // above this block, so it is already built.
        relayClient?.onUnauthorized = { appState.forceLogout() }
        // In local-only runs this passes null, so telemetry is configured with no client.
        com.selderel.termio.telemetry.TelemetryClient.configure(relayClient)
        // Fire-and-forget upload of any crash left on disk by the previous session.
        relayClient?.let { com.selderel.termio.crash.CrashReporter.flushPending(context, it) }
        // Reports the previous process's abnormal exits as recorded by the OS.
        relayClient?.let { com.selderel.termio.crash.CrashReporter.reportExitReasons(context, it) }
        // Called in every mode, with null when local-only. The pending-crash flush and exit-reason
        // report above run only with a live client.
        com.selderel.termio.crash.CrashReporter.configure(relayClient)
    }

    /** Pane-scoped persisted state (hidden panes, names, MRU, order). */
    private val panePrefs = context.getSharedPreferences(prefsName("termio_panes"), Context.MODE_PRIVATE)

    /**
     * The four pane stores, the relay daemon store and the draft store all share panePrefs. Their
     * keys must stay distinct within that one file.
     */
    val hiddenPaneStore: com.selderel.termio.store.HiddenPaneStore = com.selderel.termio.store.HiddenPaneStore(panePrefs)

    val paneNameStore: com.selderel.termio.store.PaneNameStore = com.selderel.termio.store.PaneNameStore(panePrefs)

    val paneMruStore: com.selderel.termio.store.PaneMRUStore = com.selderel.termio.store.PaneMRUStore(panePrefs)

    val paneOrderStore: com.selderel.termio.store.PaneOrderStore = com.selderel.termio.store.PaneOrderStore(panePrefs)

    /** Daemons: relay-backed when live, otherwise the mock daemon list. */
    val daemonStore: com.selderel.termio.store.DaemonStore = relayClient
        ?.let { com.selderel.termio.store.DaemonStore.relayBacked(it, coordinator = coordinator, prefs = panePrefs) }
        ?: com.selderel.termio.store.DaemonStore(
            loader = { (mockDaemons ?: com.selderel.termio.ui.panes.MockDaemonFixtures.daemons).sortedBy { it.machineName } },
            coordinator = coordinator,
        )

    val paneStore: com.selderel.termio.store.PaneStore = com.selderel.termio.store.PaneStore(
        source = when {
            // relayClient is a private val with no custom getter, so the null check smart-casts it
            // here and in the other `when` branches.
            relayClient != null -> com.selderel.termio.store.RelayPaneSource(relayClient)
            else -> com.selderel.termio.ui.panes.MockPaneSource(
                if (demoMode) com.selderel.termio.demo.DemoFixtures.panes else mockPanes ?: com.selderel.termio.ui.panes.MockPaneFixtures.panes,
                connectedMachineName = if (demoMode) "Demo Mac (local sample)" else "Mock Mac",
            )
        },
        coordinator = coordinator,
        hasPairedMac = { bootstrapStore.state.value.hasPairedDaemon },
        // Pane reads are gated while the active daemon is offline.
        isDaemonKnownOffline = { daemonStore.isActiveDaemonOffline },
    )

    /** Demo → `DemoFixtures`'s canned statuses; the mock fallback keeps the fixture map. */
    val paneStatusStore: com.selderel.termio.store.PaneStatusStore = com.selderel.termio.store.PaneStatusStore(
        source = when {
            relayClient != null -> com.selderel.termio.store.RelayPaneStatusSource(relayClient)
            else -> com.selderel.termio.ui.panes.MockPaneStatusSource(
                if (demoMode) com.selderel.termio.demo.DemoFixtures.paneStatuses else com.selderel.termio.ui.panes.MockPaneFixtures.statuses,
            )
        },
    )

    /** Sidebar/list interaction seam. */
    val paneActions: com.selderel.termio.store.PaneActions =
        if (relayClient != null) com.selderel.termio.store.RelayPaneActions(relayClient, paneStore) else com.selderel.termio.ui.panes.MockPaneActions(demoMode)

    /** Entitlement gate, persisted in its own prefs file. */
    private val entitlementPrefs = context.getSharedPreferences(prefsName("termio_entitlement"), Context.MODE_PRIVATE)

    val entitlementGateStore: com.selderel.termio.store.EntitlementGateStore =
        com.selderel.termio.store.EntitlementGateStore(coordinator, entitlementPrefs)

    /** Target grants, read through the live client when there is one. */
    val targetGrantStore: com.selderel.termio.store.TargetGrantStore =
        com.selderel.termio.store.TargetGrantStore(relayClient)

    /** Awaiting state: live → RelayAwaitingSource; otherwise the mock source. */
    val paneAwaitingStore: com.selderel.termio.store.PaneAwaitingStore = com.selderel.termio.store.PaneAwaitingStore(
        source = when {
            relayClient != null -> com.selderel.termio.store.RelayAwaitingSource(relayClient)
            else -> com.selderel.termio.ui.panes.MockAwaitingSource()
        },
        coordinator = coordinator,
        targetGrantStore = targetGrantStore,
        entitlementGate = entitlementGateStore,
    )

    /** Local project mirrors (aliases + Projects order) share one SharedPreferences. */
    private val projectPrefs = context.getSharedPreferences(prefsName("termio_projects"), Context.MODE_PRIVATE)
    /**
     * Aliases and order share projectPrefs with sessionsStore.
     */
    val projectAliasStore: com.selderel.termio.store.ProjectAliasStore = com.selderel.termio.store.ProjectAliasStore(projectPrefs)
    val projectOrderStore: com.selderel.termio.store.ProjectOrderStore = com.selderel.termio.store.ProjectOrderStore(projectPrefs)

    /** Sessions board (Crews view): own read (RelayClient or the canned MockSessionsSource) + action seams. */
    private val sessionsSource: com.selderel.termio.store.SessionsSource = when {
        relayClient != null -> com.selderel.termio.store.RelaySessionsSource(relayClient)
        else -> com.selderel.termio.ui.crews.MockSessionsSource(
            board = if (demoMode) com.selderel.termio.demo.DemoFixtures.sessions else null,
        )
    }

    /** Sessions actions: Relay in live mode; Mock/Demo keep local behaviour. */
    private val crewActions: com.selderel.termio.store.CrewActions =
        if (relayClient != null) com.selderel.termio.store.RelayCrewActions(relayClient) else com.selderel.termio.ui.crews.MockCrewActions(demoMode)

    /** Sessions board read model. Projects/Sessions order and aliases stay local mirrors. */
    val sessionsStore: com.selderel.termio.store.SessionsStore =
        com.selderel.termio.store.SessionsStore(sessionsSource, crewActions, projectPrefs, coordinator)

    /** Inbox: live RelayClient, demo fixtures, or the injected/mock source. */
    val inboxStore: com.selderel.termio.store.InboxStore =
        com.selderel.termio.store.InboxStore(
            when {
                relayClient != null -> com.selderel.termio.store.RelayInboxSource(relayClient)
                // Demo is checked before the injected source, so an injected inbox source is
                // ignored in demo mode.
                demoMode -> com.selderel.termio.demo.DemoInboxSource()
                else -> mockInboxSource ?: com.selderel.termio.ui.inbox.MockInboxSource()
            },
            coordinator,
        )

    private val fileSource: com.selderel.termio.store.FileSource =
        if (relayClient != null) com.selderel.termio.store.RelayFileSource(relayClient) else com.selderel.termio.ui.inbox.MockFileSource()

    /**
     * The cache directory name does not go through prefsName, so demo and live share the same
     * inbox-files directory.
     */
    val fileInboxStore: com.selderel.termio.store.FileInboxStore = com.selderel.termio.store.FileInboxStore(
        source = fileSource,
        storageDir = File(context.filesDir, "inbox-files"),
        coordinator = coordinator,
    )

    val notificationsStore: com.selderel.termio.store.NotificationsStore = com.selderel.termio.store.NotificationsStore(
        if (relayClient != null) com.selderel.termio.store.RelayNotificationsSource(relayClient) else com.selderel.termio.ui.inbox.MockNotificationsSource(),
    )

    /** Read-only task board: live → RelayTaskSource; mock → the injected source or MockTaskSource;
     *  demo → DemoTaskSource. */
    val taskBoardStore: com.selderel.termio.store.TaskBoardStore = com.selderel.termio.store.TaskBoardStore(
        source = when {
            relayClient != null -> com.selderel.termio.store.RelayTaskSource(relayClient)
            // The live branch comes first, and demo falls to the last branch, so an injected task
            // source is used only in plain mock runs.
            !demoMode -> mockTaskSource ?: com.selderel.termio.store.MockTaskSource()
            else -> com.selderel.termio.demo.DemoTaskSource()
        },
        coordinator = coordinator,
    )

    /** Bytes downloader seam: the live client's [RelayClient.downloadFile], or `null` when no live
     *  relay is wired (mock fixtures have no bytes). A failed download yields `null`. */
    val downloadFile: (suspend (String) -> ByteArray?)? =
        relayClient?.let { client ->
            val fn: suspend (String) -> ByteArray? = { rel -> runCatching { client.downloadFile(rel).data }.getOrNull() }
            // The typed local gives the lambda a suspend function type, which `let` alone would
            // not infer.
            fn
        }

    /** The one authenticated Coil `ImageLoader` (bearer via BearerAuthInterceptor). Built for every mode. */
    val authedImageLoader: coil.ImageLoader = coil.ImageLoader.Builder(context.applicationContext)
        .okHttpClient(com.selderel.termio.ui.image.BearerAuthInterceptor.client { authTokenStore?.token() })
        .diskCachePolicy(coil.request.CachePolicy.ENABLED)
        .memoryCachePolicy(coil.request.CachePolicy.ENABLED)
        .respectCacheHeaders(false)
        .crossfade(true)
        .build()

    /** The active relay base URL; `null` on the mock path. */
    val relayBaseUrl: String? = relayClient?.let {
        // Read once at construction. A region changed later is not reflected here until a new
        // container is built.
        regionStore.resolvedRelayBaseUrl
    }

    /** Resolves an image path to an image model for Coil. Live → the auth-gated relay image URL;
     *  mock/demo → generated PNG bytes, or an unreachable URL while [debugImageOffline] is set. */
    val imageModelResolver: com.selderel.termio.ui.image.ImageModelResolver =
        if (relayClient != null) com.selderel.termio.ui.image.ImageModelResolver { relativePath ->
                relayClient.imageUrl(relativePath).toString()
            }
        else com.selderel.termio.ui.image.ImageModelResolver { _ ->
            if (debugImageOffline) "https://10.255.255.1/offline.png" else mockImageBytes
        }

    val attachmentModelResolver: com.selderel.termio.ui.image.ImageModelResolver =
        if (relayClient != null) com.selderel.termio.ui.image.ImageModelResolver { token -> relayClient.attachmentUrl(token).toString() }
        else com.selderel.termio.ui.image.ImageModelResolver { _ -> if (debugImageOffline) "https://10.255.255.1/offline.png" else mockImageBytes }
    /**
     * On the mock path, thumbnails use the full-size attachment resolver, so both return the same
     * placeholder.
     */
    val attachmentThumbnailModelResolver: com.selderel.termio.ui.image.ImageModelResolver =
        if (relayClient != null) com.selderel.termio.ui.image.ImageModelResolver { token -> relayClient.attachmentThumbnailUrl(token).toString() }
        else attachmentModelResolver

    /** Lazily-generated small PNG bytes for the no-relay mock path: a teal placeholder image. Built once. */
    private val mockImageBytes: ByteArray by lazy {
        // 180 × 120 ARGB_8888 is 86,400 bytes of raw pixels before PNG encoding. Being lazy, it is
        // built on the first mock resolve, not at construction.
        val bmp = android.graphics.Bitmap.createBitmap(180, 120, android.graphics.Bitmap.Config.ARGB_8888)
        bmp.eraseColor(android.graphics.Color.rgb(0x2D, 0xD4, 0xBF))   // brand teal
        java.io.ByteArrayOutputStream().use {
            // PNG is lossless, so the quality value 100 is ignored.
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
            it.toByteArray()
        }
    }

    // ── Subscription / paywall ──────────────────────────────────
    private val billingClient: com.selderel.termio.store.billing.BillingClientWrapper =
        if (localOnly) com.selderel.termio.store.billing.MockBillingClient(connected = !debugBillingUnavailable) else com.selderel.termio.store.billing.RealBillingClient(context.applicationContext)

    // Mock path: paywall state comes from the debug overrides.
    private val subscriptionSource: com.selderel.termio.store.SubscriptionSource =
        if (relayClient != null) {
            com.selderel.termio.store.RelaySubscriptionSource(relayClient, context.packageName)
        } else {
            com.selderel.termio.ui.subscription.MockSubscriptionSource(
                active = { debugPaywallActive },
                tier = { debugPaywallTier },
            )
        }

    // Play Billing flag gate: live reads relayClient.featureFlags("android"); a failure or a missing
    // flag reads false. Without a live client the flag is always false.
    val subscriptionStore: com.selderel.termio.store.SubscriptionStore =
        com.selderel.termio.store.SubscriptionStore(
            billing = billingClient,
            source = subscriptionSource,
            packageName = context.packageName,
            coordinator = coordinator,
            playBillingEnabled = {
                if (relayClient == null) {
                    false
                } else {
                    // Only a flag value equal to true enables Play Billing. A missing key (null),
                    // a non-boolean value or a thrown read all give false.
                    runCatching { relayClient?.featureFlags("android")?.get("android_play_billing") == true }
                        .getOrElse { false }
                }
            },
        )

    /** Trial fact store: local-only modes have no entitlement source. */
    val trialEntitlementStore: com.selderel.termio.store.TrialEntitlementStore =
        com.selderel.termio.store.TrialEntitlementStore(
            source = relayClient?.let { client -> com.selderel.termio.di.TrialEntitlementSource(client) },
            prefs =
                context.getSharedPreferences(
                    "trial_entitlement",
                    Context.MODE_PRIVATE,
                ),
            coordinator = coordinator,
            com.selderel.termio.store.EntitlementCatalog.unknown(context),
        )

    /** Per-paneId [SnapshotStore] cache: [snapshotStoreFor] returns the cached store when one exists
     *  and only constructs + caches on a miss, so re-entering a pane reuses the store while a
     *  different pane gets its own read. */
    private val snapshotStoreCache: MutableMap<String, com.selderel.termio.store.SnapshotStore> = LinkedHashMap()

    /** Last-known terminal content that survives pane/store teardown, so a reopened pane is seeded
     *  while the live read lands. */
    private val snapshotContentCache: com.selderel.termio.store.SnapshotCache =
        com.selderel.termio.store.SnapshotCache(coordinator)

    init {
        // An account change closes and drops every cached pane store.
        coordinator.registerDataWiper {
            // Each store is closed before the map is cleared, so no live pump outlives the account
            // change. LeakWatch then expects each closed store to become unreachable.
            for (store in snapshotStoreCache.values) {
                store.close()
                com.selderel.termio.util.LeakWatch.watch(store, "SnapshotStore closed on account change should be GC-able")
            }
            snapshotStoreCache.clear()
        }
    }

    /** Drop the cached store for [paneId], closing it so its live pump stops. */
    fun evictSnapshotStore(paneId: String) {
        // remove() returns null for an unknown paneId, so evicting a pane with no cached store
        // does nothing.
        snapshotStoreCache.remove(paneId)?.let {
            it.close()
            com.selderel.termio.util.LeakWatch.watch(it, "SnapshotStore evicted for pane=$paneId should be GC-able")
        }
    }

    /**
     * getOrPut builds a store only on a miss, so the first caller's `daemonId` lambda stays bound
     * to the cached store. Demo and mock stores are built with `live = false`, with no paywall
     * hook and no shared content cache.
     */
    fun snapshotStoreFor(paneId: String, daemonId: () -> Int?): com.selderel.termio.store.SnapshotStore =
        snapshotStoreCache.getOrPut(paneId) {
            when {
                relayClient != null -> com.selderel.termio.store.SnapshotStore(
                    source = com.selderel.termio.store.RelaySnapshotSource(relayClient, paneId, daemonId),
                    paneId = paneId,
                    coordinator = coordinator,
                    onPaywall = { error -> subscriptionStore.presentPaywallIfNeeded(error) },
                    daemonId = daemonId,
                    snapshotCache = snapshotContentCache,
                )
                demoMode -> com.selderel.termio.store.SnapshotStore(
                    source = com.selderel.termio.demo.DemoTerminalSource(),
                    paneId = paneId,
                    coordinator = coordinator,
                    heartbeatEnabled = false,
                )
                else -> com.selderel.termio.store.SnapshotStore(
                    source = com.selderel.termio.ui.terminal.MockTerminalSource(),
                    paneId = paneId,
                    coordinator = coordinator,
                    heartbeatEnabled = false,
                )
            }
        }

    /** Per-pane message drafts — shared across chat instances for the pane. */
    val messageDraftStore: com.selderel.termio.store.MessageDraftStore = com.selderel.termio.store.MessageDraftStore(panePrefs)

    /** Chat cache: a Room-backed MessageStore for the live relay; an in-memory cache seeded with
     *  fixtures for local-only modes. */
    val messageCache: com.selderel.termio.store.MessageCache =
        if (relayClient != null) {
            com.selderel.termio.store.MessageStore.create(context.applicationContext)
        } else {
            com.selderel.termio.store.InMemoryMessageCache(
                when {
                    demoMode ->
                        com.selderel.termio.demo.DemoFixtures.conversationEntries
                    else -> com.selderel.termio.ui.panes.MockConvoFixtures.entries
                },
            )
        }

    /**
     * Only a cache that implements AccountScopedStore is wiped on account change. The in-memory
     * mock cache keeps its fixtures.
     */
    init {
        // An account-scoped cache joins the reset coordinator so its rows are wiped on account change;
        // the in-memory cache is not registered.
        (messageCache as? com.selderel.termio.store.AccountScopedStore)?.let(coordinator::register)
    }

    private val conversationSource: com.selderel.termio.store.ConversationSource = when {
        relayClient != null -> com.selderel.termio.store.RelayConversationSource(relayClient)
        else -> com.selderel.termio.ui.panes.MockConversationSource(demoMode)
    }

    /** Durable outbox: the Room queue for the live path. Non-null exactly when [relayClient] is. */
    val outbox: com.selderel.termio.store.RoomOutbox? =
        if (relayClient != null) {
            // Takes the coordinator so the queued entries follow account resets.
            com.selderel.termio.store.RoomOutbox.create(context.applicationContext, coordinator)
        } else {
            null
        }

    /** Foreground drainer: replays the outbox against [relayClient]. Non-null exactly when the
     *  [outbox] is (live only). */
    val outboxDrainer: com.selderel.termio.store.OutboxDrainer? =
        if (relayClient != null && outbox != null) {
            // outbox is non-null exactly when relayClient is, so this condition holds only on the
            // live path.
            com.selderel.termio.store.OutboxDrainer(
                outbox = outbox,
                sender = object : com.selderel.termio.store.OutboxDrainer.OutboxSender {
                    @Throws(com.selderel.termio.network.RelayError::class)
                    override suspend fun send(
                        paneId: String,
                        text: String,
                        images: List<ByteArray>,
                        entryUuid: String,
                        daemonId: Int?,
                    ) {
                        // A text-only entry uses plain send. With images, one MIME type is passed
                        // per image; three images give three "image/jpeg" entries.
                        if (images.isEmpty()) {
                            // The check at the top of this branch proves relayClient is non-null,
                            // so `!!` cannot throw. "C-m" (Ctrl-M, a carriage return) is sent
                            // after the text.
                            relayClient!!.send(paneId, text, entryUuid, "C-m", daemonId)
                        } else {
                            // Images go up as JPEG, with the text as caption.
                            relayClient!!.uploadImages(
                                paneId,
                                images,
                                List(images.size) { "image/jpeg" },
                                text,
                                entryUuid,
                                daemonId,
                            )
                        }
                    }
                },
            )
        } else {
            null
        }

    /**
     * The queue is opened and normalized before the first drain, in the same coroutine, so the
     * drain never sees an unnormalized queue. This runs only on the live path, because both values
     * are non-null exactly then.
     */
    init {
        // Startup drain off the main thread: open and normalize the queue, then replay it.
        val box = outbox
        val drainer = outboxDrainer
        if (box != null && drainer != null) {
            // The scope is not kept anywhere, so this job cannot be cancelled from the container.
            // SupervisorJob keeps a failure here from affecting any other job.
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)
                .launch {
                    box.openAndNormalize()
                    drainer.drain()
                }
        }
    }

    /** Placeholder image attachment for the mock/demo composer; null when a live relay is wired. */
    val mockComposerAttachment: ByteArray? =
        if (relayClient == null) {
            // 64 × 64 ARGB_8888 is 16,384 bytes of raw pixels. It is built eagerly at
            // construction, only when no live relay is wired.
            val bitmap = android.graphics.Bitmap.createBitmap(
                64,
                64,
                android.graphics.Bitmap.Config.ARGB_8888,
            )
            bitmap.eraseColor(android.graphics.Color.rgb(0x2D, 0xD4, 0xBF))
            java.io.ByteArrayOutputStream().use { output ->
                bitmap.compress(
                    android.graphics.Bitmap.CompressFormat.PNG,
                    100,
                    output,
                )
                output.toByteArray()
            }
        } else null

    /** Chat stores, one per paneId — entering the same pane reuses the store. */
    private val conversationStores: java.util.concurrent.ConcurrentHashMap<String, com.selderel.termio.store.ConversationStore> =
        java.util.concurrent.ConcurrentHashMap()

    /**
     * Without a live outbox this returns at once. Otherwise it starts a detached IO drain and
     * returns without waiting for it.
     */
    fun drainOutbox() {
        val drainer = outboxDrainer ?: return
        kotlinx.coroutines.CoroutineScope(
            kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO,
        ).launch {
            drainer.drain()
        }
    }

    /**
     * A pane's chat store, created on first use and cached per `paneId` — `putIfAbsent` keeps two
     * concurrent first-visits from minting duplicate stores.
     * `daemonId` lets the transcript read against the correct daemon; `daemonIdForDelivery`
     * supplies the daemon at send time.
     */
    fun conversationStoreFor(
        paneId: String,
        daemonId: Int?,
        daemonIdForDelivery: () -> Int? = { daemonId },
    ): com.selderel.termio.store.ConversationStore {
        // A cached store keeps the daemonId and delivery lambda it was first created with. A later
        // call for the same paneId with another daemonId still returns that store.
        conversationStores[paneId]?.let { return it }
        val created =
            com.selderel.termio.store.ConversationStore(
                paneId = paneId,
                source = conversationSource,
                cache = messageCache,
                daemonId = daemonId,
                coordinator = coordinator,
                outbox = outbox,
                messageHistoryLimit = terminalPrefs.getInt("messageHistoryLimit", 4),
                daemonIdForDelivery = daemonIdForDelivery,
            )
        // putIfAbsent returns the store already mapped if another caller won the race. In that
        // case the `created` instance is dropped unused and every caller gets the same store.
        return conversationStores.putIfAbsent(paneId, created) ?: created
    }

    /** Loads the pending agent questions for [panes] in [scope] after login. */
    fun hydratePendingAgentAsksOnLogin(scope: CoroutineScope, panes: List<com.selderel.termio.model.PaneEntry>) {
        // Runs in the caller's scope, so it is cancelled with that scope.
        scope.launch {
            HydratePendingAgentAsksOnLogin(panes, this@AppContainer)(scope)
        }
    }

    /** Terminal display and advanced-settings prefs. */
    private val terminalPrefs = context.getSharedPreferences(prefsName("termio_terminal"), Context.MODE_PRIVATE)

    init {
        // Loaded once at construction; later pref edits are not re-read here.
        com.selderel.termio.store.StatusFooterConfig.load(terminalPrefs)
    }

    /**
     * Seeded once from prefs when the container is built. From then on only the setter below
     * changes it.
     */
    private val _showTerminalControlKeysFlow = MutableStateFlow(com.selderel.termio.store.TerminalDisplayPrefs.showTerminalControlKeys(terminalPrefs))

    val showTerminalControlKeysFlow: StateFlow<Boolean> = _showTerminalControlKeysFlow

    private val _controlKeyBarCollapsedFlow = MutableStateFlow(com.selderel.termio.store.TerminalDisplayPrefs.controlKeyBarCollapsed(terminalPrefs))

    val controlKeyBarCollapsedFlow: StateFlow<Boolean> = _controlKeyBarCollapsedFlow

    /**
     * The theme store persists to its own `SharedPreferences` file and loads the wallpaper
     * image from internal storage.
     */
    private val themePrefs = context.getSharedPreferences(prefsName("termio_theme"), Context.MODE_PRIVATE)

    // Demo owns an isolated wallpaper file. In demo, seed the Lake wallpaper and turn it on app-wide.
    private val themeWallpaperFile: File =
        File(context.filesDir,
            if (demoMode) "terminal-wallpaper-demo.img" else "terminal-wallpaper.img",
        )
    /**
     * This must run before themeStore is built below, so the store finds the seeded wallpaper file
     * and prefs on its first read. It runs on every demo construction and overwrites the demo
     * wallpaper file each time. A missing asset throws out of the constructor, unlike the
     * default-wallpaper read below.
     */
    init {
        if (demoMode) {
            context.assets.open("wallpapers/default_wallpaper_lake.jpg").use { input ->
                themeWallpaperFile.outputStream().use { input.copyTo(it) }
            }
            // apply() updates the in-memory prefs at once and writes to disk later, so ThemeStore
            // sees these keys right away.
            themePrefs.edit()
                .putString("claudeBridge.wallpaperGalleryId", "lake")
                .putBoolean("claudeBridge.wallpaperInitialized", true)
                .putBoolean("claudeBridge.applyBackgroundAppWide", true)
                .apply()
        }
    }

    // The default wallpaper bytes come from the first gallery option; null when the asset can't be read.
    val themeStore: com.selderel.termio.store.ThemeStore =
        com.selderel.termio.store.ThemeStore(themePrefs, themeWallpaperFile, coordinator = coordinator) {
            // first() throws on an empty gallery list. That throw and any asset read error are
            // caught here, so the default wallpaper is null instead.
            runCatching { context.assets.open(com.selderel.termio.store.ThemeStore.galleryOptions.first().assetPath).use { it.readBytes() } }.getOrNull()
        }

    /** App language, kept in its own prefs file (shared by live and demo). */
    val languageManager: com.selderel.termio.i18n.LanguageManager =
        com.selderel.termio.i18n.LanguageManager(context.getSharedPreferences("termio_language", Context.MODE_PRIVATE))

    /** Connection latency (RTT); samples only through a live client. */
    val latencyStore: com.selderel.termio.store.LatencyStore =
        com.selderel.termio.store.LatencyStore({ relayClient?.pingConnection() }, terminalPrefs)

    /**
     * These stores share the terminal prefs file, which is isolated per demo mode through
     * prefsName.
     */
    val agentRootSyncStore: com.selderel.termio.store.AgentRootSyncStore =
        com.selderel.termio.store.AgentRootSyncStore(terminalPrefs)

    val onboardingStore: com.selderel.termio.store.OnboardingStore =
        com.selderel.termio.store.OnboardingStore(terminalPrefs)

    val debugModeStore: com.selderel.termio.store.DebugModeStore =
        com.selderel.termio.store.DebugModeStore(terminalPrefs)

    /** Pairing code for the Mac: a fixed mock code without a live client; the expiry falls back to
     *  ten minutes from now when the relay's expiry can't be parsed. */
    val generatePairToken: suspend () -> com.selderel.termio.ui.pairing.PairToken = {
        val client = relayClient
        if (client == null) {
            // A fixed mock code that expires 600_000 ms (ten minutes) from now.
            com.selderel.termio.ui.pairing.PairToken("ABCD1234", System.currentTimeMillis() + 600_000L)
        } else {
            val result = client.daemonPairCodeInit()
            // If the relay's expiry can't be parsed, the countdown falls back to now + 600_000 ms,
            // i.e. ten minutes.
            com.selderel.termio.ui.pairing.PairToken(
                result.shortCode,
                com.selderel.termio.ui.pairing.PairCountdown.parseExpiry(result.expiresAt) ?: (600_000L + System.currentTimeMillis()),
            )
        }
    }

    /** Claims a scanned QR pairing token. On success the bootstrap reloads and, unless the Mac was
     *  already paired, marks the pairing as just completed; the result says whether it was already paired. */
    val claimQrPairToken: suspend (String) -> Result<Boolean> = { token ->
        val client = relayClient
        if (client == null) {
            // Without a client nothing is claimed, yet the result reports success with "not
            // already paired".
            Result.success(false)
        } else {
            // Only the claim call is wrapped. If the bootstrap reload or the pairing mark throws,
            // that error escapes this lambda instead of becoming a failed Result.
            runCatching { client.daemonPairQRClaim(token) }
                .onSuccess { claim ->
                    bootstrapStore.load()
                    // `!= true` treats a null alreadyPaired the same as false: the pairing counts
                    // as new and is marked just completed.
                    if (claim.alreadyPaired != true) {
                        bootstrapStore.markJustCompletedPairing()
                    }
                }
                .map { it.alreadyPaired == true }
        }
    }

    /** Pairing token status; unknown or failed reads count as "valid". A "consumed" token reloads
     *  the bootstrap and marks the pairing as just completed. */
    val checkPairTokenStatus: suspend (String) -> String = { token ->
        val client = relayClient
        if (client == null) {
            "valid"
        } else {
            // A failed read or a null status both fall back to "valid", so the pairing UI keeps
            // waiting instead of failing.
            val status = runCatching { client.daemonPairTokenStatus(token) }.getOrNull()?.status ?: "valid"
            // The match is exact and case-sensitive; only "consumed" triggers the reload and the
            // pairing mark.
            if (status == "consumed") {
                bootstrapStore.load()
                bootstrapStore.markJustCompletedPairing()
            }
            status
        }
    }

    /** Counts local wipes: the signed-in root binds and starts its account work again after each. */
    val localWipes = MutableStateFlow(0)

    /** Settings actions that need the relay; null seams without a live client. */
    val settingsActions: com.selderel.termio.ui.settings.SettingsActions =
        com.selderel.termio.ui.settings.SettingsActions(
            relayClient?.let { client ->
                val fn: suspend (String, String, List<ByteArray>) -> Unit = { category, message, images ->
                    SettingsActionsFeedbackFn(client)(category, message, images)
                }
                // Typed local so the lambda is a suspend function; without a client this seam is
                // null.
                fn
            },
            relayClient?.let { client ->
                val fn: suspend () -> Unit = { client.deleteAccount() }
                // Same as the feedback seam: suspend-typed, and null without a client.
                fn
            },
            wipeLocalStore = {
                coordinator.reset()
                localWipes.value++
                // The reset leaves the bootstrap loading; loading it again shows the signed-in app.
                kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)
                    .launch { bootstrapStore.load() }
            },
            exportMessages = relayClient?.let { client ->
                val fn: suspend () -> String = { SettingsActionsExportFn(client)() }
                fn
            },
        )

    val pushManager: com.selderel.termio.push.PushManager = com.selderel.termio.push.PushManager.require()

    /** Re-runs the relay latency race for the current region; failures are ignored. */
    suspend fun refreshRelayLatencyWinner() {
        // Without a live client there is no race to run. Any failure in the race is swallowed, and
        // the current selection stays.
        if (relayClient == null) return
        runCatching { com.selderel.termio.store.RelayLatencyRacer.refresh(regionPrefs) }
    }

    /** Agent root path from terminal prefs; empty when unset. */
    val agentRootPath: String get() = terminalPrefs.getString("agentRootPath", "") ?: ""

    val initialSelectedPaneId: String? get() = terminalPrefs.getString("selectedPaneId", null)

    fun persistSelectedPaneId(id: String?) {
        val editor = terminalPrefs.edit()
        // A null id removes the key, so initialSelectedPaneId reads null again. apply() writes to
        // disk asynchronously.
        if (id == null) {
            editor.remove("selectedPaneId")
        } else {
            editor.putString("selectedPaneId", id)
        }
        editor.apply()
    }

    fun markLastOpenedPane(id: String) {
        sessionsStore.markLastOpenedPane(id)
    }

    /**
     * Defaults to true when the key was never written.
     */
    val focusMacOnSelect: Boolean get() = terminalPrefs.getBoolean("focusMacOnSelect", true)

    /** Ask User Question card gate, read from the terminal prefs. */
    val askUserQuestionCardsEnabled: Boolean get() = com.selderel.termio.store.AskUserQuestionCardPrefs.enabled(terminalPrefs)

    /** Whether the terminal header is shown. */
    val showTerminalHeader: Boolean get() = com.selderel.termio.store.TerminalDisplayPrefs.showTerminalHeader(terminalPrefs)

    /** App-wide control-key strip switch. [showTerminalControlKeys] is a getter/setter pair, not a plain
     *  stored `var`: it has the [_showTerminalControlKeysFlow] twin the Settings UI subscribes to, so
     *  the setter writes both the backing pref and the flow. */
    var showTerminalControlKeys: Boolean
        get() = _showTerminalControlKeysFlow.value
        set(value) {
            // The pref is written before the flow so that observers reacting to the new value read
            // a matching pref. The getter reads only the flow, which was seeded once from prefs at
            // construction.
            terminalPrefs.edit().putBoolean("claudeBridge.showTerminalControlKeys", value).apply()
            _showTerminalControlKeysFlow.value = value
        }

    /** The collapsed state of the control-key tray. [controlKeyBarCollapsedFlow] mirrors its writes
     *  so the bar recomposes the instant it toggles. The setter writes both the backing pref and the flow. */
    var controlKeyBarCollapsed: Boolean
        get() = _controlKeyBarCollapsedFlow.value
        set(value) {
            // Same pattern as the control-keys setter: persist first, then publish. A pref changed
            // elsewhere is not seen by the getter.
            com.selderel.termio.store.TerminalDisplayPrefs.setControlKeyBarCollapsed(terminalPrefs, value)
            _controlKeyBarCollapsedFlow.value = value
        }

    /** Whether the floating terminal controls are enabled. */
    val showFloatingControls: Boolean get() = com.selderel.termio.store.TerminalDisplayPrefs.floatingControlsEnabled()

    /**
     * Read fresh from prefs on every access, like fitWidthEnabled.
     */
    val scrollDiagnosticsEnabled: Boolean get() = com.selderel.termio.store.TerminalDisplayPrefs.scrollDiagnosticsEnabled(terminalPrefs)

    val fitWidthEnabled: Boolean get() = com.selderel.termio.store.TerminalDisplayPrefs.fitWidthEnabled(terminalPrefs)

    /** Default for real-terminal sizing, read fresh from the terminal prefs. */
    val realTerminalDefault: Boolean get() = com.selderel.termio.store.TerminalDisplayPrefs.realTerminalDefault(terminalPrefs)

    /** Raw prefs handle to the advanced-settings toggles — the terminal prefs file. */
    val advancedPrefs: SharedPreferences get() = terminalPrefs

    /** Region-resolved endpoints. */
    val installerUrl get() = regionStore.macInstallerUrl

    val privacyUrl get() = regionStore.privacyUrl

    val supportUrl get() = regionStore.supportUrl

    val termsUrl get() = regionStore.termsUrl

    /** Wires the cross-device appearance sync through the live client. Mock/demo bind nothing. */
    fun bindAppearanceSync(scope: CoroutineScope) {
        // Appearance sync reads a live relay endpoint, so mock/demo does not bind it.
        val client = relayClient ?: return
        themeStore.bindAppearanceSync(
            scope = scope,
            get = { BindAppearanceSyncGet(client)() },
            put = { appearance -> BindAppearanceSyncPut(client)(appearance) },
            deviceId = client.deviceId(),
        )
    }

    /** Agent Root sync (project order, terminal font size) through the live client.
     *  Mock/demo stays local-only, matching appearance sync. */
    fun bindAgentRootSync(scope: CoroutineScope) {
        // Mock and demo return here before the listener is set, so project order changes stay
        // local.
        val client = relayClient ?: return
        // The change listener is installed before sync is bound, so an order change made right
        // after binding still reaches the sync store.
        projectOrderStore.orderDidChange = agentRootSyncStore::projectOrderChanged
        agentRootSyncStore.bindSync(
            scope = scope,
            get = { BindAgentRootSyncGetPrefs(client)() },
            put = { payload -> BindAgentRootSyncPutPrefs(client)(payload) },
            applyFontSize = { fontSize ->
                themeStore.setTerminalFontSize(fontSize.toFloat())
            },
            applyProjectOrder = projectOrderStore::applyRemote,
        )
    }

    /** Wires the push registrar to the relay. Returns false when no live relay is wired. */
    fun wirePushRegistrar(): Boolean {
        // The registrar is attached only with a live client. The return value tells the caller
        // whether push registration was wired.
        val registeredClient = relayClient ?: return false
        pushManager.attachRegistrar { deviceToken -> AppContainerWirePushRegistrar(registeredClient)(deviceToken) }
        return true
    }

}
