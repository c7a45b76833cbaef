/*
 * Shows private conversations in a RecyclerView with unread ones first, and within each group the
 * largest last-message id first. The unread state comes from the Buffers.Conversations singleton
 * and decides both the sort and the row colours. An unfiltered copy of everything loaded backs the
 * term filter and partial loads, while items holds what is displayed. Each row shows the first
 * message's date over either an image thumbnail or truncated text. A click opens the
 * conversation's detail screen, or the main menu if no conversation is bound, and finishes the
 * current activity either way.
 */
package com.nornero.refonte.bouteillealamer.activities.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.BouteilleApplication;
import com.nornero.refonte.bouteillealamer.Conversation;
import com.nornero.refonte.bouteillealamer.MessagePrive;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.activities.DetailConversationActivity;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/* Adapteur pour affichage de liste de conversations*/

public class ListeConversationsAdapter extends RecyclerView.Adapter<ListeConversationsAdapter.ConversationViewHolder> {

    /**
     * The displayed list. After a full load it is the caller's own list object, and after
     * filtering it is a new list.
     */
    private List<Conversation> items = new LinkedList<>();
    /**
     * Every conversation loaded since the last full load, in arrival order. It is never sorted, so
     * filtered results keep load order.
     */
    private List<Conversation> itemsSansFiltre = null;
    private ActivityBase act = null;

    public ListeConversationsAdapter(ActivityBase act) {
        this.itemsSansFiltre = new LinkedList<>();
        this.act = act;
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_conversation, parent, false);
        return new ConversationViewHolder(v, this.act);
    }

    /**
     * Adopts the caller's list as items and sorts it in place, so the caller's list is reordered
     * too. It is copied into itemsSansFiltre before sorting so the unsorted order survives.
     */
    public void peuplerListeFromMessages(List<Conversation> messages) {
        synchronized (ListeConversationsAdapter.this) {
            this.items = messages;
            this.itemsSansFiltre.clear();
            for (Conversation m : this.items) {
                this.itemsSansFiltre.add(m);
            }
            final ListeConversationsAdapter parent = this;
            // Unread maps to 1 and read to 0, and the result is negated so unread comes first.
            // With equal status, ids are compared and negated, so the larger comes first. Example:
            // unread id 5 precedes read id 9, while read ids 5 and 9 give 9 first.
            Collections.sort(this.items, new Comparator<Conversation>() {
                @Override
                public int compare(Conversation lhs, Conversation rhs) {
                    boolean lu = com.nornero.refonte.bouteillealamer.Buffers.Conversations.getInstance().isUnread(lhs);
                    boolean ru = com.nornero.refonte.bouteillealamer.Buffers.Conversations.getInstance().isUnread(rhs);
                    int cmp;
                    if (lu == ru)
                        cmp = lhs.getDateDernierMPId().compareTo(rhs.getDateDernierMPId());
                    else
                        cmp = (lu ? parent.UN : parent.ZERO).compareTo(ru ? parent.UN : parent.ZERO);
                    return -cmp;
                }
            });

            ListeConversationsAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Matches on the first message's content, both sides lowercased. An empty term keeps every
     * conversation. The result is not re-sorted and keeps the unfiltered load order.
     */
    public void filtrerParTerme(String term) {
        synchronized (ListeConversationsAdapter.this) {
            List<Conversation> newItems = new LinkedList<>();
            for (Conversation m : this.itemsSansFiltre) {
                if (m.getFirstMessage().mContent.toLowerCase().contains(term.toLowerCase())) {
                    newItems.add(m);
                }
            }
            this.items = newItems;
            ListeConversationsAdapter.this.notifyDataSetChanged();
        }
    }


    /**
     * Appends the batch to the unfiltered list, rebuilds items from it and re-sorts, so any active
     * filter is dropped. Conversations already present are not detected and would appear twice.
     * When items is still the caller's list from a full load, clearing it also empties that list
     * in the caller.
     */
    public void peuplerListePartielles(List<Conversation> messages) {
        synchronized (ListeConversationsAdapter.this) {
            this.itemsSansFiltre.addAll(messages);
            this.items.clear();
            this.items.addAll(this.itemsSansFiltre);
            final ListeConversationsAdapter parent = this;
            Collections.sort(this.items, new Comparator<Conversation>() {
                @Override
                public int compare(Conversation lhs, Conversation rhs) {
                    boolean lu = com.nornero.refonte.bouteillealamer.Buffers.Conversations.getInstance().isUnread(lhs);
                    boolean ru = com.nornero.refonte.bouteillealamer.Buffers.Conversations.getInstance().isUnread(rhs);
                    int cmp;
                    if (lu == ru)
                        cmp = lhs.getDateDernierMPId().compareTo(rhs.getDateDernierMPId());
                    else
                        cmp = (lu ? parent.UN : parent.ZERO).compareTo(ru ? parent.UN : parent.ZERO);
                    return -cmp;
                }
            });

            ListeConversationsAdapter.this.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Boxed ranks the comparators use to order unread before read.
     */
    final Integer UN = 1;
    final Integer ZERO = 0;

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {
        final Conversation msg = items.get(position);
        holder.setConversation(msg);
        holder.itemView.setTag(msg);
        String couleurHexaTxt;
        int colorInt;
        // Unread rows are red and read rows green. The int colours the date, and the hex string
        // colours the HTML text.
        if (com.nornero.refonte.bouteillealamer.Buffers.Conversations.getInstance().isUnread(msg)) {
            couleurHexaTxt = BALMMessage.rouge;
            colorInt = Color.RED;
            holder.statutBouteille.setTextColor(Color.RED);
        } else {
            colorInt = Color.rgb(4, 180, 4);
            couleurHexaTxt = BALMMessage.vert;
            holder.statutBouteille.setTextColor(Color.rgb(4, 180, 4));
        }
        ListeConversationsAdapter.this.createStatusView(msg, holder.statutBouteille,colorInt);

        //image : on la montre en miniature si les miniatures sont activees
        if (msg.getFirstMessage().mContent.startsWith("/imgs/") && PreferencesFactory.sharedInstance().getActiverMiniatures()) {
            holder.texteBouteille.setVisibility(View.GONE);
            holder.imageBouteille.setVisibility(View.VISIBLE);
            createImageView(msg, holder.imageBouteille);
        } else {
            holder.texteBouteille.setVisibility(View.VISIBLE);
            holder.imageBouteille.setVisibility(View.GONE);
            createTextView(msg, holder.texteBouteille, couleurHexaTxt, holder.act);
        }
    }

    /**
     * The status line is the first message's date.
     */
    protected void createStatusView(Conversation message, TextView textViewStatut, int couleurStatut) {
        textViewStatut.setText(message.getFirstMessage().mDate);
        textViewStatut.setTextColor(couleurStatut);
    }

    protected void createImageView(Conversation message, ImageView iv) {

        String picstring = message.getFirstMessage().mContent;
        String url = null;
        // Drops the content's leading slash and appends the rest to the web-service base URL. For
        // example, "/imgs/a.jpg" becomes the base followed by "imgs/a.jpg".
        url = BaseWS.getBaseUrl() + picstring.substring(1);
        Glide.with(BouteilleApplication.getContext())
                .load(url)
                .apply(BouteilleApplication.optionsGlide)
                .into(iv);
    }

    protected void createGifViewFromMessage(Conversation message, ImageView iv) {
        String url = message.getFirstMessage().mContent;
        Glide.with(BouteilleApplication.getContext())
                .load(url)
                .apply(BouteilleApplication.optionsGlideNoAnim)
                .into(iv);
    }


    /**
     * Text shows at most the first 300 characters of the first message in black, always followed
     * by "...". For example, a 450-character message shows 300 characters plus "...". The pseudo
     * follows in bold colour, and the sender status appears on an italic line only when it has
     * more than one character.
     */
    protected void createTextView(Conversation message, TextView texteBouteille, String couleurHexaTxt, ActivityBase act) {
        MessagePrive msg = message.getFirstMessage();
        String vTexte;
        if (msg.mContent.startsWith("/imgs")) {
            texteBouteille.setText(Html.fromHtml(act.getResources().getString(R.string.image_sans_apercu)), BufferType.SPANNABLE);
        } else {
            String partie1 = "<font color=#000000>" + msg.mContent.substring(0, Math.min(msg.mContent.length(), 300));
            if (partie1.length() < 200) {
                padRight(partie1, 200 - partie1.length());
            }
            partie1 += "...</font>";

            vTexte = (partie1
                    + "<br/>"
                    + "<b><font color=" + couleurHexaTxt + ">"
                    + msg.pseudo
                    + (msg.statutSender.length() > 1 ? ("</font></b>" + "<br/><i><font color=" + couleurHexaTxt + ">  " + msg.statutSender + " ") : "")
                    + "</font></i>");
            texteBouteille.setText(Html.fromHtml(vTexte), BufferType.SPANNABLE);
        }
        texteBouteille.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.getResources().getDimension(R.dimen.genericTextSize));
        texteBouteille.setPadding(3, 3, 3, 3);
    }


    /**
     * Left-justifies s in a field of n characters with trailing spaces. For example,
     * padRight("ab", 5) gives "ab   ", and a string already n long or longer comes back unchanged.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Holds the conversation bound last for the click handler.
     */
    public static class ConversationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Conversation msg = null;
        public ActivityBase act;

        public TextView statutBouteille, texteBouteille;
        public ImageView imageBouteille;

        public ConversationViewHolder(View itemView, ActivityBase act) {
            super(itemView);
            this.act = act;
            itemView.setOnClickListener(this);
            statutBouteille = (TextView) itemView.findViewById(R.id.statut_bouteille);
            texteBouteille = (TextView) itemView.findViewById(R.id.texte_bouteille);
            imageBouteille = (ImageView) itemView.findViewById(R.id.image_bouteille);
        }

        public void setConversation(Conversation message) {
            this.msg = message;
        }

        @Override
        public void onClick(View v) {


            if (msg != null) {
                // The detail screen receives the conversation id as the "conversationId" extra,
                // and the list activity is finished.
                Intent myIntent = new Intent(this.act, DetailConversationActivity.class);
                myIntent.putExtra("conversationId", this.msg.getId());
                act.startActivity(myIntent);
                act.finish();
            } else {
                Intent myIntent = new Intent(this.act, MenuPrincipalActivity.class);
                act.startActivity(myIntent);
                act.finish();
            }
        }
    }
}
