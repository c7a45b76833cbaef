/*
 * Shows chat messages in a RecyclerView and handles taps on them. The list can be replaced
 * wholesale or merged incrementally by numeric id, keeping at most 300 messages with the highest
 * id first. Each row colours its date red for the current user's own messages and green for
 * others, and renders content, pseudo and optional status as black HTML. Tapping a row opens a
 * two-choice dialog. One choice starts a private conversation with the sender, carrying a quote of
 * the message through the Conversations singleton. The other filters the sender through
 * FiltrerCompteWS, which then resets the Chatbox buffer.
 */
package com.nornero.refonte.bouteillealamer.activities.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Chatbox;
import com.nornero.refonte.bouteillealamer.Buffers.Conversations;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.ChatMessage;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.activities.DetailConversationActivity;
import com.nornero.refonte.bouteillealamer.webseervices.FiltrerCompteWS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListeChatsAdapter extends RecyclerView.Adapter<ListeChatsAdapter.ChatViewHolder> {

    /**
     * The caller's list is stored by reference, so the merges below modify that same list object.
     */
    private List<ChatMessage> items;
    private ActivityBase act=null;

    public ListeChatsAdapter(List<ChatMessage> items,ActivityBase act) {
        this.items = items;
        this.act=act;
    }


    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v= LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.layout_shout,viewGroup,false);
        ChatViewHolder chatHolder=new ChatViewHolder(v,act,this);
        return chatHolder;
    }

    /**
     * Replaces the reference with messages without copying; later incremental merges add to and
     * trim that list.
     */
    public void peuplerListeFromMessages(List<ChatMessage> messages)
    {
        this.items=messages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ChatViewHolder chatViewHolder, int i) {

        ChatMessage m=items.get(i);
        chatViewHolder.setChatMessage(m);
        chatViewHolder.itemView.setTag(m);
        createStatusViewFromMessage(m, chatViewHolder.statutBouteille);
        chatViewHolder.texteBouteille.setVisibility(View.VISIBLE);
        createTextViewFromMessage(m, chatViewHolder.texteBouteille, chatViewHolder.act);

    }

    /**
     * id is the highest id already shown; 0 or less means a fresh load and clears the list first.
     * Only messages with a larger numeric id are added: with id 40 and incoming ids 39, 41 and 42,
     * only 41 and 42 are appended. A non-numeric id makes Integer.parseInt throw
     * NumberFormatException.
     */
    public void peuplerListeFromMessages(ArrayList<ChatMessage> ms, Integer id) {

        if(id<=0)
            this.items.clear();

        for(ChatMessage cm : ms)
        {
            if(Integer.parseInt(cm.id)>id)
            {
                this.items.add(cm);
            }
        }

        // Highest numeric id first, so index 0 holds the largest id.
        Collections.sort(items, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage o1, ChatMessage o2) {
                return -Integer.compare(Integer.parseInt(o1.id), Integer.parseInt(o2.id));
            }
        });
        // Trims from the end, dropping the lowest ids: with 305 items, the 5 smallest ids are
        // removed.
        while(this.items.size() > 300)
            this.items.remove(this.items.size() - 1);
        notifyDataSetChanged();
    }

    protected void createStatusViewFromMessage(ChatMessage m, TextView statut)
    {
        // Compares the sender id with the current user's id from UserId: own messages get a red
        // date, others a green one.
        if(m.idSender.equals(UserId.getInstance().getUserId(act)))
            statut.setTextColor(Color.RED);
        else
            statut.setTextColor(Color.rgb(4, 180, 4));

        statut.setText(m.date);
    }

    protected void createTextViewFromMessage(ChatMessage message, TextView textView, ActivityBase act)
    {
        String texteStatutSender="";
        // A status longer than one character is added in italics on its own line after the pseudo.
        if(message.statutSender.length()>1)
        {
            texteStatutSender="</font></b><br/> <i><font color=#000000> "+message.statutSender+" ";
        }

        // Content and pseudo are both drawn in black, separated by a blank line.
        textView.setText(Html.fromHtml("<font color=#000000>"+message.content+"</font><br/><br/><b><font color=#000000>"+message.pseudo+texteStatutSender+"</font></i>"), TextView.BufferType.SPANNABLE);
        textView.setPadding(5, 5, 5, 5);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.getResources().getDimension(R.dimen.genericTextSize));

    }

    /**
     * Keeps a reference to the owning adapter, so a tap can open the adapter's context dialog for
     * this row's message.
     */
    public static class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ListeChatsAdapter parent=null;
        ChatMessage msg=null;
        public TextView statutBouteille;
        public TextView texteBouteille;

        public ActivityBase act;

        public ChatViewHolder(View chatView,ActivityBase act,ListeChatsAdapter parent) {
            super(chatView);
            this.act=act;
            chatView.setOnClickListener(this);
            this.parent=parent;
            statutBouteille=(TextView)chatView.findViewById(R.id.statut_bouteille);
            texteBouteille=(TextView)chatView.findViewById(R.id.texte_bouteille);
        }

        public void setChatMessage(ChatMessage m)
        {
            this.msg=m;
        }

        @Override
        public void onClick(View v) {
            // Taps on a row with no bound message do nothing.
            if(this.msg!=null) {
                parent.showContextMenuMessage(this.msg);
            }
        }
    }

    protected void showContextMenuMessage(final ChatMessage c)
    {
        AlertDialog.Builder contextMenu = new AlertDialog.Builder(act);
        contextMenu.setTitle(act.getResources().getString(R.string.selectionnez));
        // Index 0 is a private message to the author and index 1 is filtering the author; the
        // click handler below branches on these positions.
        CharSequence[] items = {act.getResources().getString(R.string.message_prive_auteur),act.getResources().getString(R.string.filtrer_lauteur_de_bouteille)};
        contextMenu.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                dialog.dismiss();
                if(item == 0)
                {
                    // Stores a light-grey quoted copy of the message, tagged (CHATBOX) and
                    // followed by the upper-cased pseudo, and the recipient pseudo, in the
                    // Conversations singleton before asking for confirmation.
                    Conversations.getInstance().messageOrigineNewMp="<i><font color=#DDDDDD>(CHATBOX)<BR/>"+ Conversations.prepareForQuoteMessage(c.content)+"</font><br/><b>"+c.pseudo.toUpperCase()+"</b></i><br/><br/>";
                    Conversations.getInstance().pseudoDestMp=c.pseudo;

                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    builder.setMessage(act.getResources().getString(R.string.message_prive_a)+ " " + c.pseudo);
                    builder.setPositiveButton(act.getResources().getString(R.string.accepter), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent intent=new Intent(act,DetailConversationActivity.class);
                            // Passes the sender's id as destinataireId and an empty
                            // conversationId; the current activity is finished.
                            intent.putExtra("destinataireId", c.idSender);
                            intent.putExtra("conversationId","");
                            act.startActivity(intent);
                            act.finish();
                        }
                    });
                    builder.setNegativeButton(act.getResources().getString(R.string.non_merci),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }
                else if(item == 1)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(act);

                    alert.setTitle(act.getResources().getString(R.string.filtrer_lauteur_de_bouteille));
                    alert.setMessage(act.getResources().getString(R.string.filtrer_lauteur_de_bouteille));

                    alert.setIcon(R.drawable.signaler);

                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Filtering runs only after the user confirms with OK; Cancel closes
                            // the dialog without any call.
                            filtrerUser(c.idSender);
                            dialog.dismiss();
                        }
                    });

                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog=alert.create();
                    alertDialog.show();

                }
            }
        });
        contextMenu.show();
    }

    private void filtrerUser(final String userId)
    {
        // Without an account nothing happens and no toast is shown.
        if(!Account.getInstance().hasAccount())
            return;

        new AsyncTask<Integer, Integer, Integer>() {

            protected Integer doInBackground(Integer... args) {
                // Network call on the background thread with the account, the sender id and an
                // empty string as the last argument.
                FiltrerCompteWS ws=new FiltrerCompteWS(act, Account.getInstance().getAccount(),userId,"");
                ws.call();
                return null;
            }



            protected void onPreExecute() {

            }
            @Override
            protected void onPostExecute(Integer r) {
                // Runs on the UI thread once call returns: shows the filtre_ok toast and resets
                // the Chatbox buffer through RAZ, whatever the service answered.
                Toast.makeText(act,act.getResources().getString(R.string.filtre_ok),Toast.LENGTH_LONG).show();
                Chatbox.getInstance().RAZ();
            }

        }.execute((Integer) null);
    }

}
