/*
 * Feeds a RecyclerView with BALMMessage rows, each shown as a status line plus either a
 * Glide-loaded thumbnail or formatted HTML text. peuplerListeFromMessages replaces the whole list,
 * peuplerListePartielle adds to it, and filtrerParTerme narrows it. All three rebuild items from
 * itemsSansFiltre while holding a lock on the adapter, then call notifyDataSetChanged.
 * itemsSansFiltre keeps every distinct message in arrival order, idsBouteillesAdapter indexes them
 * by id to drop duplicates, and items is the sorted or filtered subset actually displayed. Tapping
 * a row stores its message in Messages.currentMessageBuffer and opens LireActivity.
 */
package com.nornero.refonte.bouteillealamer.activities.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.BouteilleApplication;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.activities.HelloWebViewClient;
import com.nornero.refonte.bouteillealamer.activities.LireActivity;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class ListeBouteillesAdapter extends RecyclerView.Adapter<ListeBouteillesAdapter.BouteilleViewHolder> {

    /**
     * Every distinct message received since the last full repopulation, in arrival order; it is
     * never sorted and is the source for filtering.
     */
    private List<BALMMessage> itemsSansFiltre=null;
    private ActivityBase act=null;
    /**
     * Index by message id, used to keep only the first message object seen for each id.
     */
    TreeMap<String,BALMMessage> idsBouteillesAdapter=new TreeMap<String, BALMMessage>();
    /**
     * "date" sorts with BALMMessage's natural ordering, "likes" sorts by descending nbLikes; only
     * peuplerListeFromMessages reads it.
     */
    private String methodeTri="date";

    /**
     * Rows currently displayed; getItemCount and onBindViewHolder read from this list.
     */
    private List<BALMMessage> items  = new LinkedList<BALMMessage>();

    public ListeBouteillesAdapter(ActivityBase act) {
        super();
        this.itemsSansFiltre=new LinkedList<BALMMessage>();
        this.act=act;
        this.methodeTri="date";
    }
    /**
     * parLikes true selects the like-count sort used by peuplerListeFromMessages.
     */
    public ListeBouteillesAdapter(ActivityBase act,boolean parLikes) {
        super();
        this.itemsSansFiltre=new LinkedList<BALMMessage>();
        this.act=act;
        if(parLikes)
            this.methodeTri="likes";
        else
            this.methodeTri="date";
    }


    @Override
    public BouteilleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v= LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.layout_bouteille,viewGroup,false);
        BouteilleViewHolder bouteilleHolder=new BouteilleViewHolder(v,act);
        return bouteilleHolder;
    }

    /**
     * Clears all three collections, then rebuilds them from messages; the other populating and
     * filtering methods lock the same object, so they cannot interleave with this rebuild.
     */
    public void peuplerListeFromMessages(List<BALMMessage> messages)
    {
        synchronized (this) {
            this.items.clear();
            this.itemsSansFiltre.clear();
            this.idsBouteillesAdapter.clear();

            for (BALMMessage b : messages)
            {
                Log.d("dedou",b.id+" => "+b.content);
                // A repeated id keeps the first message object and only refreshes its unread flag
                // from the newer copy; the newer copy is not added.
                BALMMessage bb=idsBouteillesAdapter.get(b.id);
                if(bb!=null)
                {
                    bb.flagUnreadPreCalc=Messages.getInstance().isUnread(b);
                }
                else
                {
                    // The unread state is computed once here and cached on the message, so binding
                    // does not query Messages for each row.
                    b.flagUnreadPreCalc=Messages.getInstance().isUnread(b);
                    idsBouteillesAdapter.put(b.id,b);
                    this.itemsSansFiltre.add(b);
                }
            }
            this.items.addAll(itemsSansFiltre);
            if(methodeTri.equals("date"))
                Collections.sort(items);
            else {
                // Descending like count: for 5 and 12 likes, compareTo returns -1, negated to 1,
                // so the 12-like message comes first.
                Collections.sort(items, new Comparator<BALMMessage>() {
                    @Override
                    public int compare(BALMMessage o1, BALMMessage o2) {
                        return -(new Integer(o1.nbLikes)).compareTo(o2.nbLikes);
                    }
                });
            }
            notifyDataSetChanged();
        }

    }
    /**
     * Merges messages into the existing list without clearing it, using the same id deduplication,
     * then sorts the whole list with BALMMessage's natural ordering.
     */
    public void peuplerListePartielle(List<BALMMessage> messages)
    {
        synchronized (this) {

            for (BALMMessage b : messages)
            {
                BALMMessage bb=idsBouteillesAdapter.get(b.id);
                if(bb!=null)
                {
                    bb.flagUnreadPreCalc=Messages.getInstance().isUnread(b);
                }
                else
                {
                    b.flagUnreadPreCalc=Messages.getInstance().isUnread(b);
                    idsBouteillesAdapter.put(b.id,b);
                    this.itemsSansFiltre.add(b);
                }
            }
            this.items.clear();
            this.items.addAll(itemsSansFiltre);
            Collections.sort(items);
            notifyDataSetChanged();
        }

    }

    /**
     * Case-insensitive substring match on content against every unfiltered message; an empty term
     * matches all of them. Matches keep the arrival order of itemsSansFiltre, and the next
     * populate call replaces this filtered view.
     */
    public void filtrerParTerme(String term)
    {
        synchronized (this) {
            List<BALMMessage> nouveauItems = new LinkedList<BALMMessage>();

            for (BALMMessage b : itemsSansFiltre) {
                if (b.content.toLowerCase().contains(term.toLowerCase()))
                    nouveauItems.add(b);
            }
            this.items = nouveauItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(BouteilleViewHolder bouteilleViewHolder, int i) {

        // The position indexes into the displayed list, which is sorted or filtered.
        BALMMessage m=items.get(i);
        bouteilleViewHolder.setBouteille(m);
        bouteilleViewHolder.itemView.setTag(m);
        String couleur="";
        // Unread rows get a red status line and the rouge colour for the HTML pseudo; read rows
        // get green and vert.
        if(m.flagUnreadPreCalc)
        {
            couleur=BALMMessage.rouge;
            bouteilleViewHolder.statutBouteille.setTextColor(Color.RED);
        }
        else {
            couleur=BALMMessage.vert;
            bouteilleViewHolder.statutBouteille.setTextColor(Color.rgb(4, 180, 4));
        }

        createStatusViewFromMessage(m, bouteilleViewHolder.statutBouteille);
        boolean imageAffichee=false;

        // Photos show as thumbnails only when miniatures are enabled in preferences, and GIFs only
        // when web preview is enabled; otherwise the row falls back to text below.
        if(m.isPhoto() && PreferencesFactory.sharedInstance().getActiverMiniatures())
        {
            bouteilleViewHolder.texteBouteille.setVisibility(View.GONE);
            bouteilleViewHolder.imageBouteille.setVisibility(View.VISIBLE);
            bouteilleViewHolder.webviewBouteille.setVisibility(View.GONE);
            createImageViewFromMessage(m,bouteilleViewHolder.imageBouteille);
            imageAffichee=true;
        }
        else if(m.isGif() && PreferencesFactory.sharedInstance().isPreviewWebEnabled())
        {
            bouteilleViewHolder.texteBouteille.setVisibility(View.GONE);
            bouteilleViewHolder.imageBouteille.setVisibility(View.VISIBLE);
            bouteilleViewHolder.webviewBouteille.setVisibility(View.GONE);
            createGifViewFromMessage(m,bouteilleViewHolder.imageBouteille);
            imageAffichee=true;
        }

        // Each branch sets all three views' visibility explicitly, because a holder is rebound
        // after notifyDataSetChanged with possibly different content.
        if(!imageAffichee) {
            bouteilleViewHolder.texteBouteille.setVisibility(View.VISIBLE);
            bouteilleViewHolder.imageBouteille.setVisibility(View.GONE);
            bouteilleViewHolder.webviewBouteille.setVisibility(View.GONE);
            createTextViewFromMessage(m, bouteilleViewHolder.texteBouteille,couleur,bouteilleViewHolder.act);

        }
    }
    protected void createStatusViewFromMessage(BALMMessage message, TextView statut)
    {
        String titre="";
        // The group name is prefixed only for a non-empty groupeId other than "-1". With no group,
        // 3 comments and 7 likes, the text is " (D ,3 comms, 7 likes)", where D is the dateorg
        // value.
        if(message.groupeId!=null && !message.groupeId.equals("") &&  !message.groupeId.equals("-1"))
            titre=message.groupeNom+"\n";

        statut.setText(titre+" ("+message.dateorg+" ,"+(new Integer(message.nbComms)).toString()+" comms" +", "+(new Integer(message.nbLikes))+" likes)");
    }

    protected void createImageViewFromMessage(BALMMessage message, ImageView imageView) {
        String contenu=message.content;
        // Takes the part of content before the first ';', drops its first character and appends it
        // to the base URL: "/imgs/a.jpg;x" becomes the base URL followed by "imgs/a.jpg".
        contenu=BaseWS.getBaseUrl()+contenu.split(";")[0].substring(1);

        Glide.with(BouteilleApplication.getContext()).load(contenu).apply(BouteilleApplication.optionsGlide).into(imageView);

    }
    protected void createGifViewFromMessage(BALMMessage message, ImageView imageView) {
        String contenu=message.content;
        // GIF content is used as the load URL as it is, with no base URL prefix.
        Glide.with(BouteilleApplication.getContext()).load(contenu).apply(BouteilleApplication.optionsGlide).into(imageView);

    }
    protected void createTextViewFromMessage(BALMMessage message, TextView texte,String couleur, ActivityBase act)
    {
        String texteAAfficher="";
        // Content starting with "/imgs" shows a fixed placeholder string instead of the raw
        // content.
        if(message.content.startsWith("/imgs"))
        {
            texte.setText(Html.fromHtml(act.getResources().getString(R.string.image_sans_apercu)), TextView.BufferType.SPANNABLE);

        }
        else {
            texteAAfficher = message.content;

            // At most the first 300 characters are kept, and "..." is always appended after them
            // below.
            String texteTruncated = texteAAfficher.substring(0, Math.min(texteAAfficher.length(), 300));
            if (texteTruncated.length() < 200)
                ActivityBase.padRight(texteTruncated, 200 - texteTruncated.length());

            String texteStatutSender="";
            // A status of one character or fewer is left out; longer ones go on a second line in
            // the same colour.
            if(message.statutSender.length()>1)
            {
                texteStatutSender="</font></b><br/><font color="+couleur+">  "+message.statutSender+" ";
            }

            texte.setText(Html.fromHtml(texteTruncated + "...<br/><b><font color="+couleur+">" + message.pseudo + texteStatutSender+"</font>"), TextView.BufferType.SPANNABLE);
        }
        texte.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.getResources().getDimension(R.dimen.genericTextSize));
        texte.setPadding(3,3,3,3);

    }
    /**
     * Loads url into the WebView and writes the same text-plus-pseudo HTML as
     * createTextViewFromMessage, with an extra line break before the pseudo and no truncation.
     */
    protected void createWebViewFromMessage(String url, String texte, String pseudo, String statut, String couleur, WebView webView,TextView texteView,ActivityBase act)
    {
        webView.loadUrl(url);

        String texteStatutSender="";
        if(statut.length()>1)
        {
            texteStatutSender="</font></b><br/><font color="+couleur+">  "+statut+" ";
        }

        texteView.setText(Html.fromHtml(texte + "...<br/><br/><b><font color="+couleur+">" + pseudo + texteStatutSender+"</font>"), TextView.BufferType.SPANNABLE);

    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, not message ids.
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        // Each position gets its own view type, so RecyclerView only reuses a holder for the same
        // position.
        return i;
    }


    /**
     * Holds one row's views and the message it currently shows; the message is set on every bind,
     * so clicks act on the latest data.
     */
    public static class BouteilleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        BALMMessage msg=null;
        public TextView statutBouteille;
        public TextView texteBouteille;
        public ImageView imageBouteille;
        public WebView webviewBouteille;
        public ActivityBase act;

        public BouteilleViewHolder(View bouteilleView,ActivityBase act) {
            super(bouteilleView);

            this.act=act;
            bouteilleView.setOnClickListener(this);
            statutBouteille=(TextView)bouteilleView.findViewById(R.id.statut_bouteille);
            texteBouteille=(TextView)bouteilleView.findViewById(R.id.texte_bouteille);
            imageBouteille=(ImageView)bouteilleView.findViewById(R.id.image_bouteille);
            webviewBouteille=(WebView)bouteilleView.findViewById(R.id.webview_bouteille);
            webviewBouteille.setWebViewClient(new HelloWebViewClient());
            // JavaScript is enabled in the row WebView, with HelloWebViewClient set as its client.
            webviewBouteille.getSettings().setJavaScriptEnabled(true);
        }

        public void setBouteille(BALMMessage msg)
        {
            this.msg=msg;
        }

        @Override
        public void onClick(View v) {

            if(this.msg!=null) {

                // The chosen message reaches LireActivity through this static field, not through
                // intent extras; the list activity finishes afterwards.
                Messages.currentMessageBuffer = this.msg;
                final Intent intent = new Intent(act, LireActivity.class);
                act.startActivity(intent);
                act.finish();

            }
            else
            {
                // A row without a message sends the user back to the main menu.
                final Intent intent = new Intent(act, MenuPrincipalActivity.class);
                act.startActivity(intent);
                act.finish();
            }
        }
    }

}
