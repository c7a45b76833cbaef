/*
 * Lists message groups in a RecyclerView, each row showing name, description and follower count,
 * sorted by the natural ordering of GroupeMessages. An unfiltered copy of all loaded groups backs
 * both term filtering and partial loads, while items is what the list shows. Clicking a row stores
 * the group in the static Messages.currentGroupeBuffer and then opens DetailGroupeActivity without
 * intent extras. With no group bound it opens the main menu instead, and both paths finish the
 * current activity. Load and filter methods lock the adapter instance.
 */
package com.nornero.refonte.bouteillealamer.activities.adapters;

import android.content.Intent;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import androidx.recyclerview.widget.RecyclerView;

import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.GroupeMessages;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.activities.groupes.DetailGroupeActivity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class ListeGroupesAdapter extends RecyclerView.Adapter<ListeGroupesAdapter.GroupeViewHolder> {


    private List<GroupeMessages> items = new LinkedList<>();
    private List<GroupeMessages> itemsSansFiltre = null;
    private ActivityBase act = null;
    TreeMap<String, GroupeMessages> idsGroupesAdapter = new TreeMap<>();

    public ListeGroupesAdapter(ActivityBase act) {
        this.itemsSansFiltre = new LinkedList<>();
        this.act = act;
    }

    @Override
    public GroupeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_groupe, parent, false);
        return new GroupeViewHolder(v,this.act);
    }

    /**
     * Copies the batch into both lists, so the caller's list is not kept or reordered. Only the
     * displayed list is sorted.
     */
    public void peuplerListe(List<GroupeMessages> messages) {
        synchronized (ListeGroupesAdapter.this) {
            this.items.clear();
            this.itemsSansFiltre.clear();
            this.itemsSansFiltre.addAll(messages);
            this.items.addAll(messages);
            Collections.sort(this.items);


            ListeGroupesAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Appends the batch to the unfiltered list, then rebuilds and re-sorts the displayed list,
     * dropping any active filter. Groups already loaded are not detected, so they can appear
     * twice.
     */
    public void peuplerListePartielle(List<GroupeMessages> messages) {
        synchronized (ListeGroupesAdapter.this) {
            this.itemsSansFiltre.addAll(messages);
            this.items.clear();
            this.items.addAll(this.itemsSansFiltre);

            Collections.sort(this.items);
            ListeGroupesAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Matches the name or the description, both sides lowercased. The filtered list is not sorted.
     */
    public void filtrerParTerme(String term) {
        synchronized (ListeGroupesAdapter.this) {
            List<GroupeMessages> newItems = new LinkedList<>();
            for (GroupeMessages m : this.itemsSansFiltre) {
                // Each group needs non-null name and description, since both are lowercased here.
                if ((m.nom.toLowerCase().contains(term.toLowerCase()) ||
                        m.description.toLowerCase().contains(term.toLowerCase()) )) {
                    newItems.add(m);
                }
            }
            this.items = newItems;

            ListeGroupesAdapter.this.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final GroupeViewHolder holder, int position) {
        final GroupeMessages msg = items.get(position);
        holder.setGroupe(msg);
        holder.itemView.setTag(msg);

        ListeGroupesAdapter.this.createStatusViewFromMessage(msg, holder.statutGroupe);

        ListeGroupesAdapter.this.createTextViewFromMessage(msg, holder.texteGroupe,holder.descGroupe, holder.act);



    }

    protected void createStatusViewFromMessage(GroupeMessages message, TextView textViewStatut) {
        // For example, nbMembres 12 shows " (12 followers)".
        textViewStatut.setText(" ("+new Integer(message.nbMembres).toString()+" followers)");
    }

    /**
     * Name and description are parsed as HTML. Both get the shared generic text size in pixels and
     * 3-pixel padding.
     */
    protected void createTextViewFromMessage(GroupeMessages message, TextView texteGroupe,TextView descGroupe, ActivityBase act) {
        texteGroupe.setText(Html.fromHtml(message.nom), BufferType.SPANNABLE);
        descGroupe.setText(Html.fromHtml(message.description),BufferType.SPANNABLE);
        texteGroupe.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.getResources().getDimension(R.dimen.genericTextSize));
        texteGroupe.setPadding(3, 3, 3, 3);

        descGroupe.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.getResources().getDimension(R.dimen.genericTextSize));
        descGroupe.setPadding(3, 3, 3, 3);
    }

    /**
     * Position serves as both id and view type, so holders are reused only for the same position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Keeps the group bound last so the click can hand it to the detail screen.
     */
    public static class GroupeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        GroupeMessages msg = null;

        public ActivityBase act;

        public TextView statutGroupe, texteGroupe,descGroupe;

        public GroupeViewHolder(View itemView, ActivityBase act){
            super(itemView);
            this.act = act;
            itemView.setOnClickListener(this);
            statutGroupe = (TextView) itemView.findViewById(R.id.statut_groupe);
            texteGroupe = (TextView) itemView.findViewById(R.id.texte_groupe);
            descGroupe = (TextView) itemView.findViewById(R.id.desc_groupe);
        }

        public void setGroupe(GroupeMessages message) {
            this.msg = message;
        }

        @Override
        public void onClick(View v) {
            if (msg != null) {
                // The detail screen gets the group through this static field rather than the
                // Intent, so it must be set before the activity starts.
                Messages.currentGroupeBuffer = this.msg;
                Intent myIntent = new Intent(this.act, DetailGroupeActivity.class);
                act.startActivity(myIntent);
                act.finish();
            }
            else{
                Intent myIntent = new Intent(this.act, MenuPrincipalActivity.class);
                act.startActivity(myIntent);
                act.finish();
            }


        }
    }
}
