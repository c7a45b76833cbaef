/*
 * Binds a list of private messages to RecyclerView rows. Each row gets a status line with the
 * date, prefixed by "[NEW !]" when the message id is above the last-read id. Below it goes either
 * a server image, an animated GIF loaded from a web link, or HTML text with the sender's
 * pseudonym. A message sent from the account read at construction is coloured red, any other
 * green. add and addAll put new messages at the top of the caller's own list, and addAll also
 * moves the unread threshold. Clicking a row whose content starts with "/imgs" opens a zoomable
 * image dialog with a save button.
 */
package com.nornero.refonte.bouteillealamer.activities.adapters;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.BouteilleApplication;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.MessagePrive;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.TouchImageView;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import java.util.List;

public class ListeMessagesPrivesAdapter extends RecyclerView.Adapter<ListeMessagesPrivesAdapter.MPViewHolder> {


    /**
     * Same list object the caller passed in, not a copy, so add and addAll also change the
     * caller's list.
     */
    private List<MessagePrive> items;
    private ActivityBase act = null;
    /**
     * Read once in the constructor, so a later account change is not seen by this adapter.
     */
    private String userAccount = null;


    /**
     * Messages whose numeric id is greater than this get the "[NEW !]" prefix; with the default
     * Long.MAX_VALUE no message is marked. Must not be null, because createStatusView unboxes it.
     */
    Long idDernierMPNonLu = Long.MAX_VALUE;

    public ListeMessagesPrivesAdapter(List<MessagePrive> items, ActivityBase act) {
        this.items = items;
        this.act = act;
        userAccount = Account.getInstance().getAccount();
    }


    public void setIdDernierMPNonLu(Long idDernierMPNonLu) {
        this.idDernierMPNonLu = idDernierMPNonLu;
    }


    @Override
    public MPViewHolder onCreateViewHolder(ViewGroup parent,
                                           int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_message_prive, parent, false);


        return new MPViewHolder(v, act);
    }


    /**
     * Swaps the list reference and redraws every row; later add calls change this new list.
     */
    public void peuplerListeFromMessages(List<MessagePrive> messagess) {
        items = messagess;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Uses mContent unchanged as the full URL, unlike createImageView, which prepends the server
     * base URL.
     */
    protected void createGifViewFromMessage(MessagePrive mp, ImageView view) {

        String content = "" + mp.mContent;

        String fullurl = content;
        Glide.with(act).load(fullurl).apply(BouteilleApplication.optionsGlide).into(view);

    }

    @Override
    public void onBindViewHolder(final MPViewHolder holder, int position) {
        final MessagePrive mp = items.get(position);

        // Holders are recycled, so the message used by the click handler must be reset on every
        // bind.
        holder.setMP(mp);

        holder.itemView.setTag(mp);

        String couleurTexte;
        int couleurStatut;
        // mCompteSender must not be null. Own messages get red text and status; others get green,
        // rgb(4, 180, 4).
        if (mp.mCompteSender.equals(userAccount)) {
            couleurTexte = BALMMessage.rouge;
            couleurStatut = Color.RED;
            holder.statutBouteille.setTextColor(Color.RED);
        } else {
            couleurStatut = Color.rgb(4, 180, 4);
            couleurTexte = BALMMessage.vert;
            holder.statutBouteille.setTextColor(Color.rgb(4, 180, 4));
        }

        createStatusView(mp, holder.statutBouteille, couleurStatut);

        if (mp.mContent.startsWith("/imgs/")) {//cas des images
            holder.texteBouteille.setVisibility(View.GONE);
            holder.imageBouteille.setVisibility(View.VISIBLE);
            createImageView(mp, holder.imageBouteille);

        } else {
            PreferencesFactory pf = PreferencesFactory.sharedInstance();
            if ((mp.mContent.startsWith("http")) && (mp.mContent.endsWith(".gif")) && (pf.isPreviewWebEnabled())) {
                holder.texteBouteille.setVisibility(View.GONE);
                holder.imageBouteille.setVisibility(View.VISIBLE);
                createGifViewFromMessage(mp, holder.imageBouteille);
            } else {
                holder.texteBouteille.setVisibility(View.VISIBLE);
                holder.imageBouteille.setVisibility(View.GONE);
                createTextView(mp, holder.texteBouteille, couleurTexte, holder.act);
            }

        }

    }


    protected void createStatusView(MessagePrive mp,
                                    TextView textStatut,
                                    int couleurStatut) {
        String displayText = "";

        // mId is parsed as an int, so a non-numeric id throws NumberFormatException. With a
        // threshold of 41, id "42" gives "[NEW !]   " followed by mDate, and id "41" gives only
        // the date.
        if ((idDernierMPNonLu < Integer.valueOf(mp.mId).intValue())) {
            displayText = "[NEW !]   ";
        }
        displayText += mp.mDate;
        textStatut.setText(displayText);
        textStatut.setTextColor(couleurStatut);


    }

    protected void createImageView(MessagePrive mp, ImageView image) {

        String content = "" + mp.mContent;

        // substring(1) drops the leading "/", so "/imgs/a.jpg" is loaded from the base URL
        // followed by "imgs/a.jpg".
        String fullurl = BaseWS.getBaseUrl() + content.substring(1);


        Glide.with(act).load(fullurl).apply(BouteilleApplication.optionsGlide).into(image);

    }

    protected void createTextView(MessagePrive mp, TextView view, String couleur, ActivityBase act) {

        String texte = "";

        // onBindViewHolder sends only content not starting with "/imgs/" here, so the fallback
        // text is reached for content that starts with "/imgs" but not "/imgs/".
        if (!mp.mContent.startsWith("/imgs")) {

            // mContent is put into the HTML as it is, so any tags it contains are rendered. The
            // bold pseudonym follows on a new line, and the italic status is added only when
            // statutSender has more than one character.
            texte = mp.mContent +
                    "<br/>" +
                    "<b><font color=" + couleur + ">" + mp.pseudo +
                    (mp.statutSender.length() > 1 ? "</font></b><br/><i><font color=" + couleur + ">  " + mp.statutSender + " " : "") +
                    "</font></i>";
            view.setText(Html.fromHtml(texte), TextView.BufferType.SPANNABLE);
        } else {
            view.setText(Html.fromHtml(act.getResources().getString(R.string.image_sans_apercu)), TextView.BufferType.SPANNABLE);
        }
        // getDimension already returns pixels, so the size is applied as COMPLEX_UNIT_PX.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.getResources().getDimension(R.dimen.genericTextSize));
        view.setPadding(3, 3, 3, 3);
    }

    /**
     * The position argument is not used: the message always goes to index 0, the top of the list.
     */
    public void add(final MessagePrive mp, int position) {
        // Locks only against concurrent add and addAll on this adapter; RecyclerView still needs
        // the notify calls on the UI thread.
        synchronized (this) {
            items.add(0, mp);
            notifyItemInserted(0);
        }
    }

    public void addAll(List<MessagePrive> mpsIn, Long idDernierMP) {
        synchronized (this) {

            // The threshold is set before the redraw, so the rebuilt rows use the new value. mpsIn
            // keeps its order at the head of the list.
            idDernierMPNonLu = idDernierMP;

            items.addAll(0, mpsIn);

            notifyDataSetChanged();
        }
    }


    public static class MPViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {


        public ActivityBase act;

        public TextView statutBouteille;
        public TextView texteBouteille;
        public ImageView imageBouteille;

        /**
         * Null until setMP; onBindViewHolder sets it before the row is shown.
         */
        MessagePrive msg = null;

        public void setMP(MessagePrive m) {

            msg = m;
        }

        public MPViewHolder(View v, ActivityBase act) {
            super(v);
            this.act = act;
            v.setOnClickListener(this);
            statutBouteille = (TextView) v.findViewById(R.id.statut_bouteille);
            texteBouteille = (TextView) v.findViewById(R.id.texte_bouteille);
            imageBouteille = (ImageView) v.findViewById(R.id.image_bouteille);


        }

        @Override
        public void onClick(View v) {
            // Unlike the bind logic, this check ignores case.
            if (msg.mContent.toLowerCase().startsWith("/imgs")) {
                final Dialog dialog = new Dialog(act);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                View imageView = act.getLayoutInflater().inflate(R.layout.image_layout,
                        (LinearLayout) act.findViewById(R.id.detailConversationGlobalLayout), false);

                dialog.setContentView(imageView);

                final TouchImageView touchImage = imageView.findViewById(R.id.your_image);
                Button saveBtn = imageView.findViewById(R.id.buttonSaveToFile);

                saveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (touchImage.saveToFile()) {
                            Toast.makeText(act, R.string.fichier_sauve, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(act, R.string.fichier_non_sauve, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                Log.d("glide", "zoom mp " + msg.getImagePath());
                // asBitmap gives the TouchImageView a decoded bitmap for zooming and for its
                // saveToFile button.
                Glide.with(act).
                        asBitmap().
                        apply(BouteilleApplication.optionsGlide).
                        load(msg.getImagePath()).
                        into(touchImage);


                dialog.show();

            }
        }
    }


}
