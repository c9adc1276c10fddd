/*
 * Feeds a RecyclerView from its own list of server entries, filling each row from one entry and
 * passing row clicks and on-screen visibility to a Listener. setItems replaces the whole list, and
 * notifyServerChanged redraws just the row of one entry. Binding stores the entry on its holder so
 * the attach and detach callbacks can report which server scrolled into or out of view. The second
 * constructor builds a default listener and fills the list from the hosting MainActivity.
 */
package com.meldarex.mobile.launcher.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.MainActivity;
import com.meldarex.mobile.launcher.data.FavoritesInfo;
import com.meldarex.mobile.launcher.util.SAMPServerInfo;

import java.util.ArrayList;
import java.util.List;

public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ViewHolder>
{
    /**
     * Selection comes from a row click. Visibility comes from row attach and detach, so a server
     * may be reported visible and hidden many times while scrolling.
     */
    public interface Listener
    {
        void onServerSelected(SAMPServerInfo serverInfo);
        void onFavoriteToggle(SAMPServerInfo serverInfo);
        void onServerVisible(SAMPServerInfo serverInfo);
        void onServerHidden(SAMPServerInfo serverInfo);
    }

    private final Context context;
    private final Listener listener;
    /**
     * Filled by copying the caller's items, so later changes to the caller's list show only after
     * another setItems call.
     */
    private final ArrayList<SAMPServerInfo> servers = new ArrayList<>();

    public ServerAdapter(Context context, Listener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The default listener reacts only to selection, and only when the context is an Activity; its
     * other callbacks do nothing.
     */
    public ServerAdapter(Context context, int legacyFlags)
    {
        this(context, new Listener()
        {
            @Override
            public void onServerSelected(SAMPServerInfo serverInfo)
            {
                if(context instanceof Activity)
                {
                    new ServerInformationFragment((Activity) context, serverInfo, null).show();
                }
            }

            @Override
            public void onFavoriteToggle(SAMPServerInfo serverInfo)
            {
            }

            @Override
            public void onServerVisible(SAMPServerInfo serverInfo)
            {
            }

            @Override
            public void onServerHidden(SAMPServerInfo serverInfo)
            {
            }
        });

        // Any other context starts with an empty list until setItems is called.
        if(context instanceof MainActivity)
        {
            setItems(((MainActivity) context).getServerList());
        }
    }

    public void setItems(List<SAMPServerInfo> items)
    {
        servers.clear();
        // A null list is treated as empty, which clears every row.
        if(items != null)
        {
            servers.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void notifyServerChanged(SAMPServerInfo serverInfo)
    {
        // Matching goes through SAMPServerInfo equality; an entry not in the list is ignored.
        int index = servers.indexOf(serverInfo);
        if(index >= 0)
        {
            // The payload reaches no payload-aware bind here, so the row is fully rebound through
            // onBindViewHolder.
            notifyItemChanged(index, "query");
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        SAMPServerInfo serverInfo = servers.get(position);
        // The favorite flag is re-read from FavoritesInfo on every bind rather than kept from
        // earlier.
        serverInfo.setFavorite(FavoritesInfo.IsServerExists(context, 0, 0, serverInfo.getAddress(), serverInfo.getPort(), false));

        holder.password.setVisibility(serverInfo.getHasPassword() ? View.VISIBLE : View.GONE);
        // A blank name falls back to the host and port, e.g. port 7777 gives "host:7777".
        holder.serverName.setText(nonEmpty(serverInfo.getServerName(), serverInfo.getAddress() + ":" + serverInfo.getPort()));
        // With 12 of 50 players this shows "12/50"; a maximum of zero or less shows a dash.
        holder.online.setText(serverInfo.getMaxPlayerCount() > 0 ? serverInfo.getCurrentPlayerCount() + "/" + serverInfo.getMaxPlayerCount() : "\u2014");
        holder.address.setText(serverInfo.getAddress() + ":" + serverInfo.getPort());

        String mode = nonEmpty(serverInfo.getServerMode(), "SA-MP");
        // A reported mode of "Android" is shown as the default "SA-MP".
        if("Android".equals(mode))
        {
            mode = "SA-MP";
        }
        String language = serverInfo.getLanguage();
        String modeText = "Modo: " + mode;
        // The language follows a middle dot only when it is not blank, e.g. "Modo: SA-MP ·
        // <language>".
        if(language != null && !language.trim().isEmpty())
        {
            modeText += " \u00b7 " + language;
        }
        holder.mode.setText(modeText);

        boolean online = serverInfo.getServerStatus() == SAMPServerInfo.Status.ONLINE;
        // Only ONLINE gets the success color; every other status uses the muted color.
        holder.status.setColorFilter(context.getColor(online ? R.color.sampgo_success : R.color.sampgo_text_muted));
        holder.layout.setOnClickListener(v -> listener.onServerSelected(serverInfo));
        // Lets the attach and detach callbacks know which server this recycled row now shows.
        holder.boundServer = serverInfo;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder)
    {
        super.onViewAttachedToWindow(holder);
        // A holder not yet bound has no entry, so nothing is reported.
        if(holder.boundServer != null)
        {
            listener.onServerVisible(holder.boundServer);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder)
    {
        if(holder.boundServer != null)
        {
            listener.onServerHidden(holder.boundServer);
        }
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Whitespace-only text counts as empty, but non-blank text is returned untrimmed.
     */
    private static String nonEmpty(String value, String fallback)
    {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    @Override
    public int getItemCount()
    {
        return servers.size();
    }

    /**
     * Looks up the row's child views once so that each bind reuses them.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder
    {
        final ConstraintLayout layout;
        final ImageView status;
        final ImageView password;
        final TextView serverName;
        final TextView online;
        final TextView address;
        final TextView mode;
        SAMPServerInfo boundServer;

        ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            layout = itemView.findViewById(R.id.server_item_layout);
            status = itemView.findViewById(R.id.server_status_icon);
            password = itemView.findViewById(R.id.password);
            serverName = itemView.findViewById(R.id.textView6);
            online = itemView.findViewById(R.id.online_text);
            address = itemView.findViewById(R.id.textView16);
            mode = itemView.findViewById(R.id.textView18);
        }
    }
}
