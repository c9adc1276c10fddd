/*
 * Shows game servers in three tabs: stored favourites, the full directory and the directory's
 * hosted subset. The directory list belongs to MainActivity and is refilled through
 * ServerDirectoryRepository. Favourites come from FavoritesInfo and are matched to directory
 * entries, to cached query results or to offline placeholders. Every search, filter, sort or tab
 * change goes through refreshDisplayedServers, which rebuilds the adapter's items from scratch.
 * Rows the adapter reports as visible get a background ping, and a selected server gets a fuller
 * query; both take LauncherQueryGovernor leases and publish on the UI thread only while the query
 * generation still matches.
 */
package com.meldarex.mobile.launcher.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.MainActivity;
import com.meldarex.mobile.launcher.adapters.ServerAdapter;
import com.meldarex.mobile.launcher.adapters.ServerInformationFragment;
import com.meldarex.mobile.launcher.data.FavoriteServerData;
import com.meldarex.mobile.launcher.data.FavoritesInfo;
import com.meldarex.mobile.launcher.data.ServerDirectoryRepository;
import com.meldarex.mobile.launcher.util.BackgroundTexture;
import com.meldarex.mobile.launcher.util.LauncherQueryGovernor;
import com.meldarex.mobile.launcher.util.LauncherQueryPolicy;
import com.meldarex.mobile.launcher.util.SAMPServerInfo;
import com.meldarex.mobile.launcher.util.SampQueryAPI;
import com.meldarex.mobile.launcher.util.ServerEndpoint;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServersFragment extends Fragment implements ServerAdapter.Listener {
    /**
     * These indices follow the order in which onCreateView adds the tabs, so tab.getPosition() can
     * be compared with them directly.
     */
    private static final int TAB_FAVORITES = 0;
    private static final int TAB_INTERNET = 1;
    private static final int TAB_HOSTED = 2;

    private ServerAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar loading;
    private View emptyState;
    private TextView emptyTitle;
    private TextView emptyMessage;
    private TextView resultCount;
    private EditText search;
    private Button retry;
    private CheckBox filterNonEmpty;
    private CheckBox filterUnpassworded;
    private CheckBox filterOpenMp;
    private CheckBox filterKnownPing;
    private Spinner sort;
    /**
     * Reset to false in onDestroyView, so a recreated view again skips the spinner's first
     * callback.
     */
    private boolean sortReady;
    private int activeTab = TAB_INTERNET;
    /**
     * Chooses the error empty state and whether the retry button appears; cleared at the start of
     * every reload.
     */
    private boolean directoryLoadFailed;
    /**
     * directoryStale and directoryTimestamp come from the repository callback and add the
     * local-copy note and its date to the result count.
     */
    private boolean directoryStale;
    private long directoryTimestamp;
    private ServerDirectoryRepository directoryRepository;
    /**
     * Latest queried object per endpoint key for favourites, read when favourites are rebuilt; it
     * is only touched on the UI thread.
     */
    private final Map<String, SAMPServerInfo> favoriteQueryCache = new HashMap<>();
    /**
     * Maps endpoint key to governor lease for background pings that are running; check-then-put
     * sequences also lock on this map so they are atomic.
     */
    private final Map<String, Long> visibleQueriesInFlight =
            Collections.synchronizedMap(new HashMap<>());
    /**
     * Every open query socket, so onDestroyView can close them all; guarded by its own lock.
     */
    private final Set<SampQueryAPI> activeQueries = new HashSet<>();
    /**
     * Sockets of running visible pings keyed by endpoint, so onServerHidden can close one early;
     * guarded by the attachedServerKeys lock together with that set.
     */
    private final Map<String, SampQueryAPI> visibleQueries = new HashMap<>();
    /**
     * Endpoint keys of rows the adapter currently reports as visible; a ping starts and its result
     * is applied only while its key is here.
     */
    private final Set<String> attachedServerKeys = new HashSet<>();
    private ExecutorService visibleQueryExecutor;
    private ExecutorService selectedQueryExecutor;
    private LauncherQueryGovernor queryGovernor;
    /**
     * Captured when a query is scheduled and checked again before its result is published;
     * incremented on each view creation and destruction, so work from an earlier view no longer
     * matches.
     */
    private int queryGeneration;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_servers, container, false);
        BackgroundTexture.applyMonochrome(view.findViewById(R.id.server_background_texture));
        recyclerView = view.findViewById(R.id.server_recycler);
        loading = view.findViewById(R.id.server_loading);
        emptyState = view.findViewById(R.id.server_empty_state);
        emptyTitle = view.findViewById(R.id.server_empty_title);
        emptyMessage = view.findViewById(R.id.server_empty_message);
        resultCount = view.findViewById(R.id.server_result_count);
        search = view.findViewById(R.id.server_search);
        retry = view.findViewById(R.id.server_retry);
        filterNonEmpty = view.findViewById(R.id.server_filter_nonempty);
        filterUnpassworded = view.findViewById(R.id.server_filter_unpassworded);
        filterOpenMp = view.findViewById(R.id.server_filter_openmp);
        filterKnownPing = view.findViewById(R.id.server_filter_ping);
        sort = view.findViewById(R.id.server_sort);

        // Spinner positions 0 to 3 are passed straight to serverComparator as its mode.
        ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(requireContext(),
                R.layout.lsrp_spinner_item,
                new String[] {"Nombre", "Jugadores", "Ping", "Modo"});
        sortAdapter.setDropDownViewResource(R.layout.lsrp_spinner_dropdown_item);
        sort.setAdapter(sortAdapter);
        sort.setSelection(0, false);
        sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView,
                                       int position, long id) {
                // The first callback comes from attaching the listener, not from the user.
                if (sortReady) refreshDisplayedServers();
                sortReady = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        CompoundButton.OnCheckedChangeListener refreshListener =
                (button, checked) -> refreshDisplayedServers();
        filterNonEmpty.setOnCheckedChangeListener(refreshListener);
        filterUnpassworded.setOnCheckedChangeListener(refreshListener);
        filterOpenMp.setOnCheckedChangeListener(refreshListener);
        filterKnownPing.setOnCheckedChangeListener(refreshListener);
        directoryRepository = new ServerDirectoryRepository(requireContext());
        // The query machinery is created per view and torn down in onDestroyView.
        queryGeneration++;
        queryGovernor = new LauncherQueryGovernor();
        visibleQueryExecutor = Executors.newFixedThreadPool(2);
        selectedQueryExecutor = Executors.newSingleThreadExecutor();

        adapter = new ServerAdapter(requireContext(), this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        TabLayout tabs = view.findViewById(R.id.tabLayout_servers);
        tabs.removeAllTabs();
        tabs.addTab(tabs.newTab().setText("Favoritos"));
        // Internet is selected to match activeTab's initial TAB_INTERNET; the listener is added
        // afterwards, so this selection does not trigger it.
        tabs.addTab(tabs.newTab().setText("Internet"), true);
        tabs.addTab(tabs.newTab().setText("Hosted"));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                activeTab = tab.getPosition();
                refreshDisplayedServers();
                // Opening a directory tab while the shared list is still empty starts a load;
                // favourites can be shown without the directory.
                if (activeTab != TAB_FAVORITES && directory().isEmpty()) reloadDirectory();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a tab acts as a refresh: favourites drop their cached query results,
                // and directory tabs reload.
                if (tab.getPosition() == TAB_FAVORITES) refreshFavoriteQueries();
                else reloadDirectory();
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshDisplayedServers();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        view.findViewById(R.id.server_refresh).setOnClickListener(
                button -> {
                    if (activeTab == TAB_FAVORITES) refreshFavoriteQueries();
                    else reloadDirectory();
                });
        view.findViewById(R.id.server_add).setOnClickListener(button -> showAddServer());
        retry.setOnClickListener(button -> reloadDirectory());

        // Draws the current state first; a load starts only when MainActivity holds no servers
        // yet, so a recreated view reuses the existing list.
        refreshDisplayedServers();
        if (directory().isEmpty()) reloadDirectory();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) MainActivity.hideKeyboard(requireActivity());
        // Recomputes the list on each resume from the current directory and the stored favourites.
        refreshDisplayedServers();
    }

    private ArrayList<SAMPServerInfo> directory() {
        // Returns MainActivity's own list, which is changed in place, so both directory tabs and
        // the favourites lookup see the same server objects.
        return ((MainActivity) requireActivity()).getServerList();
    }

    private void reloadDirectory() {
        // A refresh already in progress is not started a second time, and calls made after
        // teardown find directoryRepository null and stop here.
        if (!isAdded() || directoryRepository == null || directoryRepository.isLoading()) return;
        directoryLoadFailed = false;
        // The spinner is shown before refreshing so refreshDisplayedServers treats an empty
        // directory as loading rather than showing the empty-state panel.
        loading.setVisibility(View.VISIBLE);
        refreshDisplayedServers();
        directoryRepository.refresh(new ServerDirectoryRepository.Callback() {
            @Override
            public void onLoaded(ArrayList<SAMPServerInfo> servers, boolean cached, long updatedAt) {
                // Callbacks that arrive after the view is destroyed are dropped, because the view
                // fields are null by then.
                if (!isAdded() || getView() == null) return;
                // The list is cleared and refilled rather than replaced, so MainActivity keeps
                // returning the same instance.
                directory().clear();
                directory().addAll(servers);
                loading.setVisibility(View.GONE);
                directoryLoadFailed = false;
                // A cached result marks the list stale, which adds the local-copy note and update
                // time to the count text.
                directoryStale = cached;
                directoryTimestamp = updatedAt;
                refreshDisplayedServers();
            }

            @Override
            public void onError(String message) {
                if (!isAdded() || getView() == null) return;
                loading.setVisibility(View.GONE);
                directoryLoadFailed = true;
                refreshDisplayedServers();
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void refreshDisplayedServers() {
        // Listeners can fire during setup or after teardown; without an adapter there is nothing
        // to fill.
        if (!isAdded() || adapter == null) return;
        List<SAMPServerInfo> source = sourceForActiveTab();
        // Example: a search text of "  Roleplay " becomes "roleplay" and matches as a substring of
        // name, address, mode or language in any letter case.
        String query = search == null ? "" :
                search.getText().toString().trim().toLowerCase(Locale.ROOT);
        ArrayList<SAMPServerInfo> filtered = new ArrayList<>();
        for (SAMPServerInfo server : source) {
            String name = server.getServerName() == null ? "" : server.getServerName();
            String address = server.getAddress() == null ? "" : server.getAddress();
            String mode = server.getServerMode() == null ? "" : server.getServerMode();
            String language = server.getLanguage() == null ? "" : server.getLanguage();
            // Each checked filter drops servers that fail it: no players, password set, not
            // open.mp, or an unknown ping (negative, as offline placeholders have).
            if (filterNonEmpty != null && filterNonEmpty.isChecked()
                    && server.getCurrentPlayerCount() <= 0) continue;
            if (filterUnpassworded != null && filterUnpassworded.isChecked()
                    && server.getHasPassword()) continue;
            if (filterOpenMp != null && filterOpenMp.isChecked()
                    && !server.isUsingOpenMp()) continue;
            if (filterKnownPing != null && filterKnownPing.isChecked()
                    && server.getPing() < 0) continue;
            if (!query.isEmpty()
                    && !name.toLowerCase(Locale.ROOT).contains(query)
                    && !address.toLowerCase(Locale.ROOT).contains(query)
                    && !mode.toLowerCase(Locale.ROOT).contains(query)
                    && !language.toLowerCase(Locale.ROOT).contains(query)) continue;
            filtered.add(server);
        }
        // With no spinner, mode 0 sorts by name.
        Collections.sort(filtered, serverComparator(
                sort == null ? 0 : sort.getSelectedItemPosition()));
        adapter.setItems(filtered);
        // Example: one match shows "1 servidor"; zero or twelve matches show "0 servidores" or "12
        // servidores".
        String count = filtered.size() == 1 ? "1 servidor" : filtered.size() + " servidores";
        // The stale suffix shows only on directory tabs, and the date is omitted while the
        // timestamp is 0 or below.
        if (directoryStale && activeTab != TAB_FAVORITES) {
            count += " · copia local";
            if (directoryTimestamp > 0) {
                count += " · " + DateFormat.getDateTimeInstance(
                        DateFormat.SHORT, DateFormat.SHORT).format(new Date(directoryTimestamp));
            }
        }
        resultCount.setText(count);

        // During the first directory load the list stays in place, empty, instead of the
        // empty-state panel.
        boolean stableLoading = activeTab != TAB_FAVORITES && directory().isEmpty()
                && loading.getVisibility() == View.VISIBLE;
        boolean empty = filtered.isEmpty() && !stableLoading;
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
        // Retry appears only for an empty directory tab after a failed load with no search text,
        // because a search miss has its own message.
        retry.setVisibility(empty && activeTab != TAB_FAVORITES && directoryLoadFailed
                && query.isEmpty() ? View.VISIBLE : View.GONE);
        if (!empty) return;
        // Messages are chosen in priority order: search miss, no favourites, load failure, empty
        // hosted list, then the generic case.
        if (!query.isEmpty()) {
            emptyTitle.setText("No encontramos resultados");
            emptyMessage.setText("Probá con otro nombre, modo o dirección.");
        } else if (activeTab == TAB_FAVORITES) {
            emptyTitle.setText("Todavía no tenés favoritos");
            emptyMessage.setText("Agregá un servidor o guardalo desde su ficha.");
        } else if (directoryLoadFailed) {
            emptyTitle.setText("No se pudo cargar la lista");
            emptyMessage.setText("Revisá tu conexión y tocá Reintentar.");
        } else if (activeTab == TAB_HOSTED) {
            emptyTitle.setText("No hay servidores Hosted disponibles");
            emptyMessage.setText("La lista oficial no tiene destacados en este momento.");
        } else {
            emptyTitle.setText("No hay servidores para mostrar");
            emptyMessage.setText("Actualizá la lista para volver a intentar.");
        }
    }

    /**
     * Mode follows the spinner positions: 1 sorts by player count descending, 2 by ping ascending,
     * 3 by game mode, and any other value by name.
     */
    static Comparator<SAMPServerInfo> serverComparator(int mode) {
        Comparator<SAMPServerInfo> selected;
        if (mode == 1) {
            selected = (first, second) -> Integer.compare(
                    second.getCurrentPlayerCount(), first.getCurrentPlayerCount());
        } else if (mode == 2) {
            // Unknown pings sort last: a ping of -1 compares as Integer.MAX_VALUE, so a server
            // with ping 40 comes before it.
            selected = (first, second) -> Integer.compare(
                    first.getPing() >= 0 ? first.getPing() : Integer.MAX_VALUE,
                    second.getPing() >= 0 ? second.getPing() : Integer.MAX_VALUE);
        } else if (mode == 3) {
            // safe turns null into an empty string, so servers without a mode sort first in
            // case-insensitive order.
            selected = (first, second) -> safe(first.getServerMode())
                    .compareToIgnoreCase(safe(second.getServerMode()));
        } else {
            selected = (first, second) -> safe(first.getServerName())
                    .compareToIgnoreCase(safe(second.getServerName()));
        }
        // Ties fall back to the lowercased host:port key, which gives equal entries a fixed order
        // across rebuilds.
        return selected.thenComparing(server -> endpointKey(safe(server.getAddress()),
                server.getPort()));
    }

    /**
     * Internet takes the whole directory and Hosted keeps only entries typed Official.HOSTED; a
     * new list is returned, so later filtering never changes the shared one.
     */
    private List<SAMPServerInfo> sourceForActiveTab() {
        if (activeTab == TAB_FAVORITES) return buildFavoriteServers();
        ArrayList<SAMPServerInfo> result = new ArrayList<>();
        for (SAMPServerInfo server : directory()) {
            if (activeTab == TAB_INTERNET || server.getType() == SAMPServerInfo.Official.HOSTED) {
                result.add(server);
            }
        }
        return result;
    }

    /**
     * For each stored favourite, the directory entry wins, then the cached query result, then an
     * offline placeholder. The chosen object is flagged as favourite, which also marks the shared
     * directory entry.
     */
    private List<SAMPServerInfo> buildFavoriteServers() {
        ArrayList<SAMPServerInfo> result = new ArrayList<>();
        for (FavoriteServerData favorite : FavoritesInfo.getServerList(requireContext())) {
            String key = endpointKey(favorite.ip, favorite.port);
            SAMPServerInfo server = findInDirectory(favorite.ip, favorite.port);
            if (server == null) server = favoriteQueryCache.get(key);
            if (server == null) server = offlineFavorite(favorite.ip, favorite.port);
            server.setFavorite(true);
            result.add(server);
        }
        return result;
    }

    private SAMPServerInfo findInDirectory(String ip, int port) {
        for (SAMPServerInfo server : directory()) {
            // Host is compared without regard to case and port exactly, matching endpointKey's
            // lowercasing; the first match is returned.
            if (ip.equalsIgnoreCase(server.getAddress()) && port == server.getPort()) {
                return server;
            }
        }
        return null;
    }

    /**
     * The placeholder is named host:port and has ping -1 and OFFLINE status, so the known-ping
     * filter hides it and the ping sort puts it last.
     */
    private static SAMPServerInfo offlineFavorite(String ip, int port) {
        SAMPServerInfo server = new SAMPServerInfo();
        server.setAddress(ip);
        server.setPort(port);
        server.setServerName(ip + ":" + port);
        server.setServerMode("Sin respuesta");
        server.setLanguage("");
        server.setPing(-1);
        server.setType(SAMPServerInfo.Official.CUSTOM);
        server.setServerStatus(SAMPServerInfo.Status.OFFLINE);
        return server;
    }

    private void refreshFavoriteQueries() {
        // Without the cache, favourites missing from the directory show as placeholders until a
        // later visible ping stores a result again.
        favoriteQueryCache.clear();
        refreshDisplayedServers();
    }

    private void scheduleVisiblePing(SAMPServerInfo server) {
        // Copies of the executor and governor are taken first because onDestroyView nulls the
        // fields; a null or shut-down executor means the view is gone.
        ExecutorService executor = visibleQueryExecutor;
        if (executor == null || executor.isShutdown()) return;
        int generation = queryGeneration;
        LauncherQueryGovernor governor = queryGovernor;
        if (governor == null) return;
        // The policy decides whether a ping may run in this context; favourites and ordinary rows
        // use different contexts.
        LauncherQueryPolicy.Context context = server.getFavorite()
                ? LauncherQueryPolicy.Context.VISIBLE_FAVORITE
                : LauncherQueryPolicy.Context.VISIBLE_ROW;
        EnumSet<LauncherQueryGovernor.Type> permitted =
                LauncherQueryPolicy.queriesFor(context);
        if (!permitted.contains(LauncherQueryGovernor.Type.PING)) return;

        String ip = server.getAddress();
        int port = server.getPort();
        String endpoint = endpointKey(ip, port);
        long lease;
        // Check, acquire and record happen under one lock, so two visible callbacks for one
        // endpoint cannot both start a ping; a refused tryAcquire skips the ping entirely.
        synchronized (visibleQueriesInFlight) {
            if (visibleQueriesInFlight.containsKey(endpoint)) return;
            if (!governor.tryAcquire(endpoint, LauncherQueryGovernor.Type.PING,
                    SystemClock.elapsedRealtime(), false)) return;
            lease = governor.lease(endpoint, LauncherQueryGovernor.Type.PING);
            visibleQueriesInFlight.put(endpoint, lease);
        }
        executor.execute(() -> {
            int ping = queryVisiblePing(endpoint, ip, port);
            // The lease ties this completion to the acquire that started the ping; the success and
            // failure flags follow the sign of the ping.
            governor.completeIfCurrent(endpoint, LauncherQueryGovernor.Type.PING, lease,
                    ping >= 0, ping < 0, SystemClock.elapsedRealtime());
            synchronized (visibleQueriesInFlight) {
                // The two-argument remove deletes the entry only if it still holds this lease, so
                // a newer ping for the same endpoint keeps its record.
                visibleQueriesInFlight.remove(endpoint, lease);
            }
            // After detach there is no activity to post to, and the result is dropped.
            Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(() -> {
                // The UI step checks the generation and that the row is still attached before it
                // changes the shared server object.
                if (!canPublishQuery(generation)) return;
                synchronized (attachedServerKeys) {
                    if (!attachedServerKeys.contains(endpoint)) return;
                }
                // A failed ping keeps the previous ping and status but still notifies the adapter.
                if (ping >= 0) {
                    server.setPing(ping);
                    server.setServerStatus(SAMPServerInfo.Status.ONLINE);
                }
                // Caching the favourite lets buildFavoriteServers show this result after the next
                // rebuild when the server is not in the directory.
                if (server.getFavorite()) favoriteQueryCache.put(endpoint, server);
                adapter.notifyServerChanged(server);
            });
        });
    }

    private void scheduleSelectedQuery(SAMPServerInfo selectedServer, Runnable afterQuery) {
        // Follows the same lifecycle guards as scheduleVisiblePing, using the single-thread
        // executor, so selected-server queries run one at a time.
        ExecutorService executor = selectedQueryExecutor;
        if (executor == null || executor.isShutdown()) return;
        int generation = queryGeneration;
        LauncherQueryGovernor governor = queryGovernor;
        if (governor == null) return;
        String ip = selectedServer.getAddress();
        int port = selectedServer.getPort();
        String endpoint = endpointKey(ip, port);
        EnumSet<LauncherQueryGovernor.Type> permitted = LauncherQueryPolicy.queriesFor(
                LauncherQueryPolicy.Context.SELECTED_SERVER);
        EnumSet<LauncherQueryGovernor.Type> allowed =
                EnumSet.noneOf(LauncherQueryGovernor.Type.class);
        Map<LauncherQueryGovernor.Type, Long> leases = new HashMap<>();
        long now = SystemClock.elapsedRealtime();
        // Each type allowed for a selected server is acquired separately with one timestamp; the
        // last flag is true here and false for visible pings. Only granted types are queried, each
        // with its own lease.
        for (LauncherQueryGovernor.Type type : permitted) {
            if (governor.tryAcquire(endpoint, type, now, true)) {
                allowed.add(type);
                leases.put(type, governor.lease(endpoint, type));
            }
        }
        // When every type is refused nothing runs and afterQuery is never called, so the dialog
        // keeps the data it opened with.
        if (allowed.isEmpty()) return;
        executor.execute(() -> {
            QueryResult result = queryServer(ip, port, allowed);
            long completedAt = SystemClock.elapsedRealtime();
            for (LauncherQueryGovernor.Type type : allowed) {
                // Success per type comes from QueryResult.succeeded, so a reply with info but no
                // ping completes INFO as success and PING as failure.
                boolean success = result.succeeded(type);
                governor.completeIfCurrent(endpoint, type, leases.get(type), success,
                        !success, completedAt);
            }
            Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(() -> {
                if (!canPublishQuery(generation)) return;
                // Passing true keeps the existing name, mode and language when the reply leaves
                // them blank.
                applyQueryResult(selectedServer, result, true);
                if (afterQuery != null) afterQuery.run();
                refreshDisplayedServers();
            });
        });
    }

    private boolean canPublishQuery(int generation) {
        // Hands the captured and current generation plus the attachment, view and adapter state to
        // LauncherQueryPolicy.canPublish, which decides whether a result may touch the UI.
        return LauncherQueryPolicy.canPublish(generation, queryGeneration, isAdded(),
                getView() != null, adapter != null);
    }

    /**
     * Info, ping and rules run one after another on the same socket, each only if allowed; skipped
     * parts stay null or -1, and finally closes the socket even if a call throws.
     */
    private QueryResult queryServer(String ip, int port,
            EnumSet<LauncherQueryGovernor.Type> allowed) {
        SampQueryAPI api = registerQuery(ip, port);
        try {
            String[] info = allowed.contains(LauncherQueryGovernor.Type.INFO)
                    ? api.queryInfo() : null;
            int ping = allowed.contains(LauncherQueryGovernor.Type.PING)
                    ? api.ping() : -1;
            Map<String, String> rules = allowed.contains(LauncherQueryGovernor.Type.RULES)
                    ? api.queryRules() : null;
            return new QueryResult(info, ping, rules);
        } finally {
            unregisterQuery(api);
        }
    }

    private int queryVisiblePing(String endpoint, String ip, int port) {
        SampQueryAPI api = new SampQueryAPI(ip, port);
        // The socket is registered under the attached lock so onServerHidden can close it
        // mid-ping; a row already hidden gets -1 before any ping is sent.
        synchronized (attachedServerKeys) {
            if (!attachedServerKeys.contains(endpoint)) {
                api.close();
                return -1;
            }
            visibleQueries.put(endpoint, api);
        }
        synchronized (activeQueries) {
            activeQueries.add(api);
        }
        try {
            return api.ping();
        } finally {
            // The two-argument remove leaves a socket that another ping registered for the same
            // endpoint.
            synchronized (attachedServerKeys) {
                visibleQueries.remove(endpoint, api);
            }
            unregisterQuery(api);
        }
    }

    /**
     * Tracked sockets are the ones onDestroyView closes; each must be released through
     * unregisterQuery.
     */
    private SampQueryAPI registerQuery(String ip, int port) {
        SampQueryAPI api = new SampQueryAPI(ip, port);
        synchronized (activeQueries) {
            activeQueries.add(api);
        }
        return api;
    }

    private void unregisterQuery(SampQueryAPI api) {
        synchronized (activeQueries) {
            activeQueries.remove(api);
        }
        api.close();
    }

    /**
     * Info needs at least six fields: password flag, players, max players, name, mode and
     * language; shorter replies are ignored and only ping and rules apply.
     */
    private static void applyQueryResult(SAMPServerInfo server, QueryResult result,
                                  boolean updateIdentity) {
        if (server == null || result == null) return;
        if (result.info != null
                && result.info.length >= 6) {
            // Only the exact string "1" marks a password.
            server.setHasPassword("1".equals(result.info[0]));
            server.setCurrentPlayerCount(parseCount(result.info[1]));
            server.setMaxPlayerCount(parseCount(result.info[2]));
            server.setServerName(updateIdentity
                    ? nonEmpty(result.info[3], server.getServerName())
                    : result.info[3]);
            server.setServerMode(updateIdentity
                    ? nonEmpty(result.info[4], server.getServerMode())
                    : result.info[4]);
            server.setLanguage(updateIdentity
                    ? nonEmpty(result.info[5], server.getLanguage())
                    : result.info[5]);
            server.setServerStatus(SAMPServerInfo.Status.ONLINE);
        }
        if (result.ping >= 0) {
            server.setPing(result.ping);
            server.setServerStatus(SAMPServerInfo.Status.ONLINE);
        }
        if (result.rules != null) {
            server.setRulesSummary(formatRules(result.rules));
            String version = result.rules.get("version");
            String allowedClients = result.rules.get("allowed_clients");
            // The open.mp flag is set when the version contains "omp" in any case or
            // allowed_clients is non-blank; this method only sets it and never clears it.
            if ((version != null && version.toLowerCase(Locale.ROOT).contains("omp"))
                    || (allowedClients != null && !allowedClients.trim().isEmpty())) {
                server.setUsingOpenMp(true);
            }
        }
    }

    /**
     * At most six rules are joined, and no new one starts once the text reaches 300 characters.
     * Example: at 290 characters a 60-character rule is still added, giving about 350, and the
     * result is cut to 320.
     */
    private static String formatRules(Map<String, String> rules) {
        if (rules == null || rules.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        int visible = 0;
        for (Map.Entry<String, String> rule : rules.entrySet()) {
            if (visible >= 6 || builder.length() >= 300) break;
            if (builder.length() > 0) builder.append(" · ");
            builder.append(rule.getKey()).append(": ").append(rule.getValue());
            visible++;
        }
        return builder.length() <= 320 ? builder.toString() : builder.substring(0, 320);
    }

    private static String nonEmpty(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /**
     * Example: "25" gives 25, "-3" gives 0, and "abc" or null gives 0 through
     * NumberFormatException.
     */
    private static int parseCount(String value) {
        try {
            return Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Example: hosts "Host" and "host" on port 7777 both give "host:7777", so lookups ignore host
     * case.
     */
    private static String endpointKey(String host, int port) {
        return host.toLowerCase(Locale.ROOT) + ":" + port;
    }

    private void showAddServer() {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.alertdialog_addserver, null, false);
        dialog.setContentView(dialogView);
        EditText host = dialogView.findViewById(R.id.server_host);
        EditText portField = dialogView.findViewById(R.id.server_port_input);
        dialogView.findViewById(R.id.server_close).setOnClickListener(
                button -> dialog.dismiss());
        dialogView.findViewById(R.id.server_add).setOnClickListener(
                button -> {
                    ServerEndpoint endpoint;
                    try {
                        endpoint = ServerEndpoint.parse(
                                host.getText().toString(), portField.getText().toString());
                    } catch (IllegalArgumentException error) {
                        host.setError(error.getMessage());
                        return;
                    }
                    FavoritesInfo.AddServer(
                            requireContext(), 0, 0, endpoint.getHost(), endpoint.getPort());
                    FavoritesInfo.Save(requireContext());
                    dialog.dismiss();
                    Toast.makeText(requireContext(), "Servidor guardado en Favoritos",
                            Toast.LENGTH_SHORT).show();
                    // Selecting favourites rebuilds the list through the tab listener; if
                    // favourites was already selected, the reselect path clears the cache and
                    // refreshes.
                    TabLayout tabs = requireView().findViewById(R.id.tabLayout_servers);
                    TabLayout.Tab favorites = tabs.getTabAt(TAB_FAVORITES);
                    if (favorites != null) favorites.select();
                });
        dialog.show();
    }

    @Override
    public void onServerSelected(SAMPServerInfo server) {
        // The dialog opens at once with the current data and can ask this fragment to rebuild; the
        // background query later calls its refreshServerData.
        ServerInformationFragment dialog = new ServerInformationFragment(
                requireActivity(), server, this::refreshDisplayedServers);
        dialog.show();
        scheduleSelectedQuery(server, dialog::refreshServerData);
    }

    @Override
    public void onServerVisible(SAMPServerInfo server) {
        // The key is added before scheduling because both the worker and the UI step require it to
        // be present.
        synchronized (attachedServerKeys) {
            attachedServerKeys.add(endpointKey(server.getAddress(), server.getPort()));
        }
        scheduleVisiblePing(server);
    }

    @Override
    public void onServerHidden(SAMPServerInfo server) {
        String endpoint = endpointKey(server.getAddress(), server.getPort());
        // The in-flight entry is removed first so a later visible callback can start a new ping;
        // the running socket is closed, and the governor's background ping is cancelled only if
        // one was recorded.
        Long lease = visibleQueriesInFlight.remove(endpoint);
        SampQueryAPI query;
        synchronized (attachedServerKeys) {
            attachedServerKeys.remove(endpoint);
            query = visibleQueries.remove(endpoint);
        }
        if (query != null) query.close();
        if (lease != null && queryGovernor != null) {
            queryGovernor.cancelBackground(endpoint, LauncherQueryGovernor.Type.PING);
        }
    }

    @Override
    public void onFavoriteToggle(SAMPServerInfo server) {
        // The flag is read back from storage after saving, so it matches the stored state
        // whichever branch ran.
        if (FavoritesInfo.IsServerExists(
                requireContext(), 0, 0, server.getAddress(), server.getPort(), false)) {
            FavoritesInfo.RemoveServer(
                    requireContext(), server.getAddress(), server.getPort());
        } else {
            FavoritesInfo.AddServer(
                    requireContext(), 0, 0, server.getAddress(), server.getPort());
        }
        FavoritesInfo.Save(requireContext());
        server.setFavorite(FavoritesInfo.IsServerExists(
                requireContext(), 0, 0, server.getAddress(), server.getPort(), false));
        refreshDisplayedServers();
    }

    @Override
    public void onDestroyView() {
        // Bumped first, so UI posts queued by workers still running fail the generation check.
        queryGeneration++;
        if (directoryRepository != null) directoryRepository.cancel();
        // shutdownNow interrupts the workers; their sockets are closed below through
        // activeQueries.
        if (visibleQueryExecutor != null) visibleQueryExecutor.shutdownNow();
        if (selectedQueryExecutor != null) selectedQueryExecutor.shutdownNow();
        visibleQueryExecutor = null;
        selectedQueryExecutor = null;
        visibleQueriesInFlight.clear();
        synchronized (attachedServerKeys) {
            attachedServerKeys.clear();
            visibleQueries.clear();
        }
        synchronized (activeQueries) {
            for (SampQueryAPI query : activeQueries) query.close();
            activeQueries.clear();
        }
        if (queryGovernor != null) queryGovernor.cancelAll();
        // A null governor makes both scheduling methods return early if they are called after
        // teardown.
        queryGovernor = null;
        // With the views nulled, the adapter == null and isAdded guards stop late callbacks from
        // touching them.
        adapter = null;
        recyclerView = null;
        loading = null;
        emptyState = null;
        emptyTitle = null;
        emptyMessage = null;
        resultCount = null;
        search = null;
        retry = null;
        filterNonEmpty = null;
        filterUnpassworded = null;
        filterOpenMp = null;
        filterKnownPing = null;
        sort = null;
        sortReady = false;
        directoryRepository = null;
        super.onDestroyView();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Holds one query's parts; null info or rules and a negative ping mean that part was not
     * requested or failed.
     */
    private static final class QueryResult {
        final String[] info;
        final int ping;
        final Map<String, String> rules;

        QueryResult(String[] info, int ping, Map<String, String> rules) {
            this.info = info;
            this.ping = ping;
            this.rules = rules;
        }

        /**
         * Any type other than PING or INFO is judged by whether rules arrived.
         */
        boolean succeeded(LauncherQueryGovernor.Type type) {
            if (type == LauncherQueryGovernor.Type.PING) return ping >= 0;
            if (type == LauncherQueryGovernor.Type.INFO) return info != null;
            return rules != null;
        }

        boolean timedOut() {
            // True only when all three parts are missing.
            return info == null && ping < 0 && rules == null;
        }
    }
}
