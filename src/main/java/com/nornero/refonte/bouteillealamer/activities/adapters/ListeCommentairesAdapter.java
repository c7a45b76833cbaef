/*
 * Feeds a RecyclerView with comments, drawing each row as a coloured "comm. N (date)" header over
 * an image thumbnail, a GIF preview or HTML text with the author's pseudo. The adapter remembers
 * the highest comment id it has seen. Full loads replace the list, and partial loads only prepend
 * comments newer than that id, numbering them as they go. A long press stores the sender group id
 * and rebinds every row so that group's headers get a green background. A short click hands the
 * comment to the listener given at construction. The load methods and the highlight method all
 * lock the adapter instance.
 */
package com.nornero.refonte.bouteillealamer.activities.adapters;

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
import com.nornero.refonte.bouteillealamer.Commentaire;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.util.LinkedList;
import java.util.List;

public class ListeCommentairesAdapter extends RecyclerView.Adapter<ListeCommentairesAdapter.CommentaireViewHolder> {

    private List<Commentaire> items = new LinkedList<>();
    private ActivityBase act = null;
    private ClickListenerCommentaire listenerClickCommentaire;
    private String idSenderASurligner =null;


    /**
     * Highest comment id seen so far. It starts at the constructor argument, and both load methods
     * only ever raise it.
     */
    private Long dernierCommVuId = -1L;

    public ListeCommentairesAdapter(ActivityBase act, Long dernierCommVuId, ClickListenerCommentaire listenerClickCommentaire) {
        this.act = act;
        this.listenerClickCommentaire = listenerClickCommentaire;
        this.dernierCommVuId = dernierCommVuId;

    }

    /**
     * Rebinds every row because any row may change its highlight. Passing null clears all
     * highlights, since onBindViewHolder then falls to the transparent branch for every row.
     */
    public synchronized void surligneCommentairesDe(String id) {
        idSenderASurligner = id;
        ListeCommentairesAdapter.this.notifyDataSetChanged();
    }

    public int getNbComms() {return items.size();}

    @Override
    public CommentaireViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_commentaire, parent, false);
        return new CommentaireViewHolder(v, this.act, this.listenerClickCommentaire,this);
    }

    /**
     * Replaces all items in the caller's order and lifts dernierCommVuId to the largest id in the
     * batch. Ids must parse as longs, or Long.parseLong throws NumberFormatException. The existing
     * num values of the comments are kept.
     */
    public void peuplerListeFromMessages(List<Commentaire> messages) {
        synchronized (ListeCommentairesAdapter.this) {
            this.items.clear();
            for (Commentaire m : messages) {
                Long id = Long.parseLong(m.id);
                if (id > this.dernierCommVuId) this.dernierCommVuId = id;
                this.items.add(m);
            }

            ListeCommentairesAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Keeps only comments newer than the maximum seen before this call and inserts each at the
     * top. Each comment gets num = current count + 1 before its insertion. Example: 5 items, last
     * seen 10, batch ids 12 then 11 gives 12 num 6 and then 11 num 7, so the list starts 11, 12.
     * Returns the new total.
     */
    public Integer peuplerListePartielle(List<Commentaire> messages) {
        synchronized (ListeCommentairesAdapter.this) {
            // The snapshot makes the cut-off independent of batch order. Comparing against the
            // live field would drop 11 once 12 has raised it to 12.
            Long dernierCommVuIdCopie =this.dernierCommVuId ;

            for (Commentaire m : messages) {
                Long id = Long.parseLong(m.id);
                if (id <= dernierCommVuIdCopie) continue;
                if (id > this.dernierCommVuId) this.dernierCommVuId = id;
                m.num = this.items.size()+1;
                this.items.add(0,m);
            }
            ListeCommentairesAdapter.this.notifyDataSetChanged();

            return this.items.size();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(CommentaireViewHolder holder, int position) {
        final Commentaire msg = items.get(position);
        holder.setCommentaire(msg);

        // Green background only when a highlight is active and this comment's sender group matches
        // it. Otherwise the header is made transparent again.
        if ( idSenderASurligner!=null && msg.senderGroupId.equals(idSenderASurligner)) {
            holder.statutBouteille.setBackgroundColor(Color.argb(200, 0, 150, 0));
        } else {
            holder.statutBouteille.setBackgroundColor(Color.TRANSPARENT);
        }

        String couleurHexaTxt;
        holder.itemView.setTag(msg);
        // Comments from the message creator are red and all others green. The hex string feeds the
        // HTML font tags, while setTextColor takes the int.
        if (msg.isFromMessageCreator) {
            couleurHexaTxt = BALMMessage.rouge;
            holder.statutBouteille.setTextColor(Color.RED);
        } else {
            couleurHexaTxt = BALMMessage.vert;
            holder.statutBouteille.setTextColor(Color.rgb(4, 180, 4));
        }
        ListeCommentairesAdapter.this.createStatusViewFromCommentaire(msg, holder.statutBouteille, couleurHexaTxt);

        //gif ou image, on le montre en miniature
        String contenu = msg.contenu;
        // Content starting with "/imgs/" is treated as a server image and always shown as a
        // thumbnail. An http URL ending in ".gif" is previewed only when the web-preview
        // preference is on; any other content falls to text. Each branch sets both views'
        // visibility because a reused holder may have shown the other kind.
        if (contenu.startsWith("/imgs/")) {
            holder.texteBouteille.setVisibility(View.GONE);
            holder.imageBouteille.setVisibility(View.VISIBLE);
            createImageViewFromMessage(msg, holder.imageBouteille);
        } else if (contenu.endsWith(".gif") && contenu.startsWith("http") && PreferencesFactory.sharedInstance().isPreviewWebEnabled()) {
            holder.texteBouteille.setVisibility(View.GONE);
            holder.imageBouteille.setVisibility(View.VISIBLE);
            createGifViewFromMessage(msg, holder.imageBouteille);
        } else {
            holder.texteBouteille.setVisibility(View.VISIBLE);
            holder.imageBouteille.setVisibility(View.GONE);
            createTextViewFromMessage(msg, holder.texteBouteille, couleurHexaTxt, holder.act);
        }

    }

    /**
     * Builds the header as HTML in the row colour, for example "comm. 3 ( date )" in bold.
     */
    protected void createStatusViewFromCommentaire(Commentaire commentaire, TextView textViewStatut, String couleurHexaTxt) {
        textViewStatut.setText(Html.fromHtml(new StringBuilder()
                .append("<font color=" + couleurHexaTxt + ">")
                .append("<b> comm. ")
                .append(new Integer(commentaire.num).toString())
                .append(" ( ")
                .append(commentaire.date)
                .append(" )")
                .append("</b>")
                .append("</font>")
                .toString()), BufferType.SPANNABLE);
    }

    /**
     * The URL comes from getImagePath rather than the raw content, and the image loads with the
     * shared Glide options on the application context.
     */
    protected void createImageViewFromMessage(Commentaire message, ImageView iv) {
        String picstring =message.contenu;
        String url = message.getImagePath();
        Glide.with(BouteilleApplication.getContext())
                .load(url)
                .apply(BouteilleApplication.optionsGlide)
                .into(iv);
    }

    /**
     * The content itself is the GIF URL.
     */
    protected void createGifViewFromMessage(Commentaire message, ImageView iv) {
        String url = message.contenu;

        Glide.with(BouteilleApplication.getContext())
                .load(url)
                .apply(BouteilleApplication.optionsGlide)
                .into(iv);
    }


    /**
     * onBindViewHolder sends content starting with "/imgs/" to the image branch, so this
     * placeholder covers other content that starts with "/imgs". The normal text is the content,
     * then the pseudo in bold colour. The sender status appears on its own italic line only when
     * it has more than one character.
     */
    protected void createTextViewFromMessage(Commentaire message, TextView texteBouteille, String couleurHexaTxt, ActivityBase act) {
        if (message.contenu.startsWith("/imgs")) {
            texteBouteille.setText(Html.fromHtml(act.getResources().getString(R.string.image_sans_apercu)), BufferType.SPANNABLE);
        } else {
            texteBouteille.setText(Html.fromHtml(new StringBuilder()
                    .append(message.contenu)
                    .append("<br/>")
                    .append("<b><font color=" + couleurHexaTxt + ">")
                    .append(message.pseudo)
                    .append(message.statutSender.length() > 1 ? (" </font></b>" + "<br/><i><font color=" + couleurHexaTxt + "> " + message.statutSender + " ") : "")
                    .append("</font></i>")
                    .toString()), BufferType.SPANNABLE);
        }

        texteBouteille.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.getResources().getDimension(R.dimen.genericTextSize));
        texteBouteille.setPadding(3, 3, 3, 3);
        texteBouteille.setEms(10);
    }


    /**
     * Row id and view type are both the position. Each position therefore has its own view type,
     * and RecyclerView reuses a holder only for that same position.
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
     * Keeps the comment bound last so clicks can act on it. A long press returns true to consume
     * the event, so no click follows it; with no comment bound it returns false.
     */
    public static class CommentaireViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        Commentaire msg = null;
        ListeCommentairesAdapter parent;
        public ActivityBase act;
        private ClickListenerCommentaire listenerCommentaire;

        public TextView statutBouteille, texteBouteille;
        public ImageView imageBouteille;

        public CommentaireViewHolder(View itemView, ActivityBase act, ClickListenerCommentaire listenerCommentaire,ListeCommentairesAdapter parent) {
            super(itemView);
            this.parent=parent;
            this.act = act;
            this.listenerCommentaire = listenerCommentaire;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            statutBouteille = (TextView) itemView.findViewById(R.id.statut_bouteille);
            texteBouteille = (TextView) itemView.findViewById(R.id.texte_bouteille);
            imageBouteille = (ImageView) itemView.findViewById(R.id.image_bouteille);
        }

        public void setCommentaire(Commentaire message) {
            this.msg = message;
        }

        @Override
        public void onClick(View v) {


            if (msg != null) {
                this.listenerCommentaire.executer(msg);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (msg != null) {
                this.parent.surligneCommentairesDe(msg.senderGroupId);
                return true;
            } else {
                return false;
            }

        }
    }
}
