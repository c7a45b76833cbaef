/*
 * Shows one message held in Messages.currentMessageBuffer, along with its comments, and offers the
 * actions a reader can take on the message or on a comment. onCreate picks a display for the
 * content: a photo, a GIF, a web preview of a leading link, or HTML text. It also fills the
 * comment list from the local cache. Comments are then fetched through GetCommentaireMessageWS in
 * a loop: onResume starts it, each completion or failure posts m_refresh 20 seconds later, and
 * timerWork set to false stops the next round. The other server calls run in AsyncTasks and report
 * back through the onWS callbacks, which update the screen via runOnUiThread.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.BouteilleApplication;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Conversations;
import com.nornero.refonte.bouteillealamer.Buffers.DefiDuJour;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.Commentaire;
import com.nornero.refonte.bouteillealamer.GroupeMessages;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.TouchImageView;
import com.nornero.refonte.bouteillealamer.activities.adapters.ListeCommentairesAdapter;
import com.nornero.refonte.bouteillealamer.activities.groupes.DetailGroupeActivity;
import com.nornero.refonte.bouteillealamer.sqllite.CommentairesDAO;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.ExporterMessageWS;
import com.nornero.refonte.bouteillealamer.webseervices.FiltrerCompteWS;
import com.nornero.refonte.bouteillealamer.webseervices.GetCommentaireMessageWS;
import com.nornero.refonte.bouteillealamer.webseervices.GetInfosUserProfilSeulementWS;
import com.nornero.refonte.bouteillealamer.webseervices.LikeMessageWS;
import com.nornero.refonte.bouteillealamer.webseervices.SignalerCommentaireWS;
import com.nornero.refonte.bouteillealamer.webseervices.SignalerMalsainWS;
import com.nornero.refonte.bouteillealamer.webseervices.StopSuiviMessageWS;
import com.nornero.refonte.bouteillealamer.webseervices.SupprimerMessageWS;

import java.lang.reflect.Field;
import java.util.List;

public class LireActivity extends ActivityBase {
    final int MSG_SUIVANT = 0;
    final int MSG_SIGNALE = 1;
    final int MSG_LIKE = 2;
    /**
     * Read once, when the activity object is built, from the shared preferences singleton.
     */
    boolean isUserActif = PreferencesFactory.sharedInstance().isUserActif();
    LinearLayout zoneMessage = null;
    String msgSender = null;
    Bitmap plop = null;
    /**
     * Image view of the most recent zoom dialog; each zoom replaces it, and the save button reads
     * this field when tapped, so it always saves the image shown in the latest dialog.
     */
    TouchImageView tv = null;
    Handler mHandler;
    /**
     * Gate for the comment refresh loop: loadComments returns at once while it is false. onStop,
     * onBackPressed and goCommMessage clear it, and onResume sets it again.
     */
    Boolean timerWork = true;
    RecyclerView commentaires;
    ImageView commenter;
    TextView labelPage = null;
    Button lire, btnNext;
    TextView nocommmessage = null;
    BALMMessage msg;
    ImageView like;
    ImageView raffraichirBtn;
    TextView pgd;
    LinearLayout layout, imagePanel;
    TextView leMessage;
    TextView intituleDefi;
    ImageView imgMessage;
    WebView webview;
    TextView metadatas;
    TextView categorie;
    TextView groupe;
    ImageButton groupeImg;
    LinearLayout groupePanel;
    List<String> cats = null;
    List<String> catIds = null;
    String messageId = null;
    LinearLayout layoutComments;
    Button btnExpand;
    Button btnZoom;
    /**
     * Built in onCreate only when a message exists; onWSCompleted and onClickRefreshcomm read its
     * counts.
     */
    public ListeCommentairesAdapter adapter = null;
    ImageView mButtonContextualMenu;

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Loads msg.content itself as the image source, unlike the photo path, which uses
     * getImagePath. The request is tied to the application context rather than to this activity.
     */
    private void chargeMessageDansGifView(BALMMessage msg, ImageView imgMessage) {
        Glide.with(BouteilleApplication.getContext())
                .load(msg.content)
                .apply(BouteilleApplication.optionsGlide)
                .into(imgMessage);
    }

    protected void chargeMessageDansImageView(BALMMessage msg, ImageView img) {
        Log.d("ListMessageActivity", "Create image view from " + msg.content);
        // Full width with wrap_content height, plus adjustViewBounds, lets the view's height
        // follow the loaded image's aspect ratio.
        img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        img.setAdjustViewBounds(true);
        // TODO : sale, fusionner les fonctions charger
        String gif = msg.content;
        Glide.with(this)
                .load(msg.getImagePath())
                .apply(BouteilleApplication.optionsGlide)
                .into(img);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d ("lireActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lire);
        // The message to show is handed over through a static buffer, not through the intent, so
        // whichever screen opens this activity must fill Messages.currentMessageBuffer first.
        this.msg = Messages.currentMessageBuffer;
        this.pgd = (TextView) findViewById(R.id.pgdlire);
        this.layout = (LinearLayout) findViewById(R.id.lireLayout);
        this.commenter = (ImageView) findViewById(R.id.buttonEditerCommentaire);
        this.like = (ImageView) findViewById(R.id.buttonLike);
        this.leMessage = (TextView) findViewById(R.id.message);
        this.zoneMessage = (LinearLayout) findViewById(R.id.lireMsgComsLinearLayout);
        this.intituleDefi = (TextView) findViewById(R.id.texteDefi);
        this.imagePanel = (LinearLayout) findViewById(R.id.imagePanel);
        this.layoutComments = (LinearLayout) findViewById(R.id.layoutcomments);
        this.imgMessage = (ImageView) findViewById(R.id.imgMessage);
        this.webview = (WebView) findViewById(R.id.webview);
        this.webview.setWebViewClient(new HelloWebViewClient());
        this.webview.getSettings().setJavaScriptEnabled(true);
        this.btnExpand = (Button) findViewById(R.id.buttonExpand);
        this.nocommmessage = (TextView) findViewById(R.id.nocommentmessage);
        this.btnZoom = (Button) findViewById(R.id.zoomBot);
        this.btnNext = (Button) findViewById(R.id.nextBottle);
        this.metadatas = (TextView) findViewById(R.id.TextViewLireMetadatas);
        this.commentaires = (RecyclerView) findViewById(R.id.TextviewListComments);
        this.mButtonContextualMenu = (ImageView) findViewById(R.id.buttonContextualMenu); // TODO : Changer l'icone du menu
        this.categorie = (TextView) findViewById(R.id.catlire);
        this.groupe = (TextView) findViewById(R.id.textReceptionGroupe);
        this.groupeImg = (ImageButton) findViewById(R.id.imgReceptionGroupe);
        this.groupePanel = (LinearLayout) findViewById(R.id.groupePanel);

        layoutComments.setVisibility(View.VISIBLE);

        // Only a screen opened from "reception" offers the next-bottle button; nextMessage goes
        // back through onBackPressed, which returns to ReceptionActivity for that value.
        if (Messages.getInstance().ecranAvantLireMessage.equals("reception"))
            btnNext.setVisibility(View.VISIBLE);
        else
            btnNext.setVisibility(View.GONE);

        // With no message in the buffer there is nothing to show, so the user is sent to the main
        // menu and this activity finishes. mHandler and adapter then stay null.
        if (this.msg == null) {
            Log.d("LireActivity", "message null");
            Intent i = new Intent(LireActivity.this, MenuPrincipalActivity.class);
            startActivity(i);
            finish();
        } else {
            // Kept apart from msg because the comment dialogs and the report call read messageId.
            this.messageId = this.msg.id;

            // fond selon la categorie, retrouve par son nom
            try {
                // The background drawable is found by name at run time: a catId of "3" looks up
                // the field R.drawable.fond3. If no such drawable exists, getField throws, the
                // catch logs it, and the layout keeps its default background.
                String nomFond = "fond" + this.msg.catId;
                Field fond = R.drawable.class.getField(nomFond);
                Integer fondid = fond.getInt(null);
                this.layout.setBackgroundResource(fondid);
            } catch (Exception e) {
                Log.d("LireActivity", "fond pour categorie " + this.msg.cat);
            }

            // Zoom is offered only for photos, matching the "zoom" entry that
            // showContextMenuBouteille adds only for photos.
            if (this.msg.isPhoto()) {
                this.chargeMessageDansImageView(this.msg, this.imgMessage);
                btnZoom.setVisibility(View.VISIBLE);
            } else
                btnZoom.setVisibility(View.GONE);

            // affichage infos defi si on est en defi
            if (this.msg.catId.equals(DefiDuJour.categorieDefi)) {
                intituleDefi.setVisibility(View.VISIBLE);
                // The challenge text comes from the DefiDuJour singleton, not from the message, so
                // it shows the current challenge for any message in the challenge category.
                DefiDuJour d = DefiDuJour.getInstance();
                intituleDefi.setText(d.getEnonce());
            } else {
                intituleDefi.setVisibility(View.GONE);
            }

            // The content is shown in one of three ways: a photo in the image panel, a GIF in the
            // same panel when web previews are enabled, or text in leMessage. In the text case a
            // link may also load in the web view.
            if (this.msg.isPhoto()) {
                // si c'est une photo
                this.leMessage.setVisibility(View.GONE);
                Glide.with(BouteilleApplication.getContext())
                        .load(msg.getImagePath())
                        .apply(BouteilleApplication.optionsGlide)
                        .into(imgMessage);
                webview.setVisibility(View.GONE);
                imagePanel.setVisibility(View.VISIBLE);
            } else if (this.msg.isGif()
                    && PreferencesFactory.sharedInstance().isPreviewWebEnabled()) {
                this.leMessage.setVisibility(View.GONE);
                imagePanel.setVisibility(View.VISIBLE);
                webview.setVisibility(View.GONE);
                chargeMessageDansGifView(this.msg, this.imgMessage);
            } else {
                // sinon on tente l'analyse du texte
                this.leMessage.setVisibility(View.VISIBLE);
                imagePanel.setVisibility(View.GONE);
                // HTML is stripped and whitespace trimmed first, so a message starting with a tag
                // or a blank around a link can still be recognised by startsWith("http").
                String texte = BALMMessage.html2text(this.msg.content).trim();
                if (texte.startsWith("http") && PreferencesFactory.sharedInstance().isPreviewWebEnabled()) {
                    String complement = "";
                    int i = texte.indexOf(" ");
                    if (i > 0) {
                        complement = texte.substring(i);
                        texte = texte.substring(0, i);
                    }
                    // on essaie la preview
                    webview.setVisibility(View.VISIBLE);
                    // The preview page loads in the embedded web view. Only the remaining words,
                    // not the address, go into the text below it.
                    webview.loadUrl((texte));

                    // The text shows the complement in black, then the author pseudo in bold in
                    // the colour msg.rouge. The sender status follows on its own italic line only
                    // when it is longer than one character.
                    texte = "<font color=#000000>" + complement + "</font>" + "<br/><b>" + "<font color=" + msg.rouge + ">" + this.msg.pseudo +
                            (this.msg.statutSender.length() > 1 ? " </font></b>" + "<br/>" + "<i><font color=" + msg.rouge + "> " +
                                    this.msg.statutSender + " " : "") + "</font></i>";
                } else {
                    webview.setVisibility(View.GONE);
                    // Without a preview the raw msg.content is wrapped, not the stripped text, so
                    // its own HTML tags are kept when Html.fromHtml renders it below.
                    texte = "<font color=#000000>" + this.msg.content + "</font>" + "<br/><b>" + "<font color=" + msg.rouge + ">" + this.msg.pseudo +
                            (this.msg.statutSender.length() > 1 ? " </font></b>" + "<br/>" + "<i><font color=" + msg.rouge + "> " +
                                    this.msg.statutSender + " " : "") + "</font></i>";
                }

                // SPANNABLE keeps the text mutable, so the auto-link mask set next can add link
                // spans to it.
                this.leMessage.setText(Html.fromHtml(texte), TextView.BufferType.SPANNABLE);
                this.leMessage.setAutoLinkMask(Linkify.ALL);
            }
            // For example "dateorg, 5 likes, 2 comms", built from the counts the message carried
            // when it was buffered. Likes and comments made on this screen do not update it.
            metadatas.setText(this.msg.dateorg + ", " + this.msg.nbLikes + " likes, " + this.msg.nbComms + " comms");
            categorie.setText(this.msg.cat);
            // A group is shown only for a non-null, non-empty id other than "-1"; any of those
            // three values hides the panel and clears the text.
            if ((this.msg.groupeId != null) && (!this.msg.groupeId.isEmpty()) && (!this.msg.groupeId.equals("-1"))) {
                groupePanel.setVisibility(View.VISIBLE);
                // The resource string holds the literal placeholder "groupename", which is
                // replaced by the group name before the result is parsed as HTML.
                groupe.setText(Html.fromHtml(getResources().getString(R.string.groupedeuxpoints).replace("groupename", this.msg.groupeNom)), TextView.BufferType.SPANNABLE);
                groupe.setVisibility(View.VISIBLE);
            } else {
                groupePanel.setVisibility(View.GONE);
                groupe.setText("");
                groupe.setVisibility(View.GONE);
            }

            // Taps on a comment reach showContextMenuCommentaire through this listener, which the
            // adapter gets at construction.
            ClickListenerCommentaire clickListenerCommentaire = new ClickListenerCommentaire();
            this.adapter = new ListeCommentairesAdapter(this, -1L, clickListenerCommentaire);
            this.commentaires.setAdapter(adapter);
            this.commentaires.setLayoutManager(new LinearLayoutManager(this));

            // Chargement cache
            mHandler = new Handler();
            // Comments already stored locally are shown at once; the network fetch that onResume
            // starts comes afterwards.
            List<Commentaire> comms = CommentairesDAO.getCommentairesPourBouteille(this.messageId);
            adapter.peuplerListeFromMessages(comms);
        }

    }

    /**
     * Posted on mHandler after each fetch ends, so every run of loadComments schedules the next
     * through the onWS callbacks rather than through a fixed timer.
     */
    private final Runnable m_refresh = new Runnable() {
        public void run() {
            loadComments();
        }
    };

    /**
     * Starts one comment fetch unless timerWork is false. The progress view appears here and is
     * hidden again in onWSCompleted or onWSFailed.
     */
    public void loadComments() {
        if (timerWork == false) return;
        pgd.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The network call runs off the main thread; its result arrives only through
                // onWSCompleted or onWSFailed on this activity, passed as the callback target.
                new GetCommentaireMessageWS(LireActivity.this, msg.id).call();
                return null;
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu key opens the bottle action dialog instead of a real menu; returning
        // true reports the menu as handled.
        showContextMenuBouteille(this.msg);
        return true;
    }

    private void showAlertConnexion() {
        Log.d("menuactivity", "show alert");
        // Shown to any action that needs an account. Its single button opens the login screen and
        // finishes this one, so the reader leaves the message.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.besoin_connexion);
        builder.setCancelable(true);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(LireActivity.this, ConnexionActivity.class);
                startActivity(intent);
                finish();
            }
        });


        builder.show();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // A fetch still running when the screen stops starts no new one; onResume starts again.
        timerWork = false;
        // mHandler exists only when onCreate found a message; the catch keeps onStop from failing
        // when it was never created.
        try {
            mHandler.removeCallbacks(m_refresh);
        } catch (Exception e) {
            Log.d("loadcommentsonstop", "oups");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the loop that onStop or goCommMessage turned off, so coming back from writing
        // a comment shows the new list straight away.
        timerWork = true;
        // Hidden here so it is not left showing from an earlier fetch; loadComments shows it again
        // at once.
        pgd.setVisibility(View.INVISIBLE);
        loadComments(); // charge une fois tout de suite pour pas attendre 20s quand je reviens d'un message privé
    }

    public void onClickButtonHome(View v) {

        Intent i = new Intent(LireActivity.this, MenuPrincipalActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Toggles the comment area between visible and gone and swaps the button's drawable to match.
     * It needs an account like the other actions.
     */
    public void onClickButtonExpand(View v) {
        if (!Account.getInstance().hasAccount()) {
            this.showAlertConnexion();
        } else {
            // The area starts visible (set in onCreate), so the first tap hides it and shows the
            // collapse drawable.
            if (this.layoutComments.getVisibility() == View.VISIBLE) {
                this.layoutComments.setVisibility(View.GONE);
                btnExpand.setBackground(getResources().getDrawable(R.drawable.collapse));
            } else {
                this.layoutComments.setVisibility(View.VISIBLE);
                btnExpand.setBackground(getResources().getDrawable(R.drawable.expand));
            }
        }
    }

    public void onClickNocommentmessage(View target) {
        if (!Account.getInstance().hasAccount()) {
            this.showAlertConnexion();
        } else {
            goCommMessage(target);
        }
    }

    public void onClickButtonLike(View target) {
        if (!Account.getInstance().hasAccount()) {
            this.showAlertConnexion();
        } else {
            likeMessage();
        }
    }

    public void onClickButtonEditerCommentaire(View target) {
        if (!Account.getInstance().hasAccount()) {
            this.showAlertConnexion();
        } else {
            goCommMessage(target);
        }
    }

    public void onClickMessage(View target) {
        if (!Account.getInstance().hasAccount()) {
            this.showAlertConnexion();
        } else {
            showContextMenuBouteille(this.msg);
        }
    }

    public void onClickImgMessage(View target) {
        if (!Account.getInstance().hasAccount()) {
            this.showAlertConnexion();
        } else {
            showContextMenuBouteille(this.msg);
        }
    }

    /**
     * Shared by the three group views. It fills the static group buffer before starting
     * DetailGroupeActivity, so the buffer holds this group's id and name when that screen runs,
     * then closes this one.
     */
    private void clickGroupe(View target) {
        if (!Account.getInstance().hasAccount()) {
            this.showAlertConnexion();
        } else {
            Messages.currentGroupeBuffer = new GroupeMessages();
            Messages.currentGroupeBuffer.id = this.msg.groupeId;
            Messages.currentGroupeBuffer.nom = this.msg.groupeNom;
            Intent intent = new Intent(LireActivity.this, DetailGroupeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    public void onClickGroupePanel(View target) {
        clickGroupe(target);
    }

    public void onClickImgReceptionGroupe(View target) {
        clickGroupe(target);
    }

    public void onClickTextReceptionGroupe(View target) {
        clickGroupe(target);
    }

    public void onClickButtonContextualMenu(View target) {
        if (!Account.getInstance().hasAccount()) {
            this.showAlertConnexion();
        } else {
            showContextMenuBouteille(this.msg);
        }
    }

    /**
     * Only scrolls to the last comment already in the list; it starts no fetch. With an empty list
     * it does nothing.
     */
    public void onClickRefreshcomm(View target) {
        if (!Account.getInstance().hasAccount()) {
            this.showAlertConnexion();
        } else {
            if (adapter.getItemCount() > 0)
                commentaires.smoothScrollToPosition(adapter.getItemCount()-1);
        }
    }

    /**
     * Stops the refresh loop while the reader writes a comment; onResume restarts it on return.
     * The dialog's positive button leads to a text comment and the negative one to a photo
     * comment.
     */
    private void goCommMessage(View target) {
        timerWork = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getResources().getString(R.string.votre_commentaire));
        // Both choices pass the message id and the displayed text, which is the HTML-rendered text
        // with the pseudo, not the raw content.
        builder.setPositiveButton(getResources().getString(R.string.texte), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(LireActivity.this, CommentActivity.class);
                intent.putExtra("messageId", messageId);
                intent.putExtra("messageContent", leMessage.getText());
                startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.photo), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent(LireActivity.this, CommentPhotoActivity.class);
                intent.putExtra("messageId", messageId);
                intent.putExtra("messageContent", leMessage.getText());
                startActivity(intent);

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void onBackPressed() {
        timerWork = false;
        // Picks the screen to go back to from the name that the opening screen stored. Names not
        // listed, including null, lead to the main menu, as do "mescommentaires" and
        // "mesbouteilles".
        String name = Messages.getInstance().ecranAvantLireMessage;
        Intent a = null;
        if (name == "reception")
            a = new Intent(LireActivity.this, ReceptionActivity.class);
        else if (name == "search")
            a = new Intent(LireActivity.this, SearchActivity.class);
        else if (name == "detailgroupe")
            a = new Intent(LireActivity.this, DetailGroupeActivity.class);
        else if (name == "mescommentaires")
            a = new Intent(LireActivity.this, MenuPrincipalActivity.class);
        else if (name == "mesbouteilles")
            a = new Intent(LireActivity.this, MenuPrincipalActivity.class);
        else if (name == "topbouteilles")
            a = new Intent(LireActivity.this, TopBouteillesActivity.class);
        else if (name == "topcommentaires")
            a = new Intent(LireActivity.this, TopCommentairesActivity.class);
        else
            a = new Intent(LireActivity.this, MenuPrincipalActivity.class);
        // The previous screen is started anew and this one finished, rather than relying on the
        // back stack.
        startActivity(a);
        finish();
    }

    /**
     * Sends a request to filter the given account through FiltrerCompteWS; without an account it
     * returns silently. The confirming toast shows once call returns, without looking at the
     * outcome.
     */
    private void filtrerUser(String user) {
        if (!Account.getInstance().hasAccount()) return;
        final String userId = user;
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(Integer... params) {
                new FiltrerCompteWS(LireActivity.this, Account.getInstance().getAccount(), userId, "").call();
                return null;
            }

            protected void onPostExecute(Integer e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.filtre_ok), Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * The like button is hidden before anything else, so it stays hidden even when the early
     * return skips the call. A second tap cannot resend the like from this screen.
     */
    private void likeMessage() {
        like.setVisibility(View.GONE);
        if (!Account.getInstance().hasAccount()) return;
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(Integer... params) {
                new LikeMessageWS(LireActivity.this, msg.id).call();
                return null;
            }

            protected void onPostExecute(Integer e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cest_note), Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * The flag goes to SignalerMalsainWS unchanged: the offensive-content and author-report
     * entries pass false, the wrong-category entry passes true.
     */
    private void signalerMessage(Boolean categorie) {
        final Boolean cat = categorie;
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(Integer... params) {
                // Uses messageId, the value copied in onCreate, while the other calls read msg.id;
                // both come from the same message.
                new SignalerMalsainWS(LireActivity.this, messageId, cat).call();
                return null;
            }

            protected void onPostExecute(Integer e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.bouteille_signalee), Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * Reports a comment by id. The toast in onPostExecute and the one in onWSCompleted for
     * SignalerCommentaireWS can both appear for one report.
     */
    private void signalerCommentaire(String commentaireId) {
        final String commId = commentaireId;
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(Integer... params) {
                new SignalerCommentaireWS(LireActivity.this, commId).call();
                return null;
            }

            protected void onPostExecute(Integer e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.commentaire_signale), Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * Asks the server to stop following this message; the toast in onPostExecute says it will no
     * longer show in the followed list.
     */
    private void nePlusSuivreMessage() {
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(Integer... params) {
                new StopSuiviMessageWS(LireActivity.this, msg.id).call();
                return null;
            }

            protected void onPostExecute(Integer e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cest_note_vous_ne_verrez_plus_ces_bouteilles_dans_suivi), Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * Requests the message by email. onPostExecute is empty because the confirming toast comes
     * from onWSCompleted for ExporterMessageWS.
     */
    private void exportMessage() {
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(Integer... params) {
                new ExporterMessageWS(LireActivity.this, msg.id).call();
                return null;
            }

            protected void onPostExecute(Integer e) {
            }
        }.execute();
    }

    /**
     * Deletes the message on the server. The screen stays open; the only feedback is the toast
     * from onWSCompleted for SupprimerMessageWS.
     */
    private void supprimerMessage() {
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(Integer... params) {
                new SupprimerMessageWS(LireActivity.this, msg.id).call();
                return null;
            }

            protected void onPostExecute(Integer e) {
            }
        }.execute();
    }

    /**
     * Needs an account, unlike showContextMenuBouteille, which callers guard themselves. The
     * chosen entry leads to zoom, a private message, a comment report, filtering the author or
     * reporting the user, each non-zoom action behind a confirmation dialog.
     */
    protected void showContextMenuCommentaire(Commentaire commentaire) {
        if (!Account.getInstance().hasAccount()) {
            this.showAlertConnexion();
            return;
        }
        final Commentaire comm = commentaire;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.selectionnez));
        // sans photo, pas d'entree zoom : on decale les index
        final int offsetImage;
        // The offset maps a tapped position back to a fixed action number. Without a photo,
        // tapping the third entry (i_ = 2) gives i = 3, the filter action, the same number it has
        // in the list with zoom.
        if (commentaire.isPhoto() == false)
            offsetImage = 1;
        else
            offsetImage = 0;

        // The two arrays must keep the same order after "zoom", or the offset would send taps to
        // the wrong action.
        final CharSequence[] itemsWithPhoto = {"zoom", getResources().getString(R.string.message_prive_auteur), getResources().getString(R.string.signaler_ce_comm), getResources().getString(R.string.filtrer_auteur_comm), getResources().getString(R.string.signaler_cet_utilisateur)};
        final CharSequence[] itemsWithoutPhoto = {getResources().getString(R.string.message_prive_auteur), getResources().getString(R.string.signaler_ce_comm), getResources().getString(R.string.filtrer_auteur_comm), getResources().getString(R.string.signaler_cet_utilisateur)};
        CharSequence[] displayedItems;
        if (commentaire.isPhoto() == false)
            displayedItems = itemsWithoutPhoto;
        else
            displayedItems = itemsWithPhoto;

        builder.setItems(displayedItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i_) {
                dialog.dismiss();
                // i is always in the range of the photo list, 0 to 4, whichever array is shown.
                int i = i_ + offsetImage;

                if (i == 0) {
                    // zoom
                    final Dialog d = new Dialog(LireActivity.this);
                    // The title feature has to be requested before setContentView below, or the
                    // request fails.
                    d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    // set the custom dialog components
                    LinearLayout layout = (LinearLayout) findViewById(R.id.lireLayout);
                    // The layout is inflated with lireLayout as its parent only for its layout
                    // params; attachToRoot false keeps it out of this screen so the dialog can own
                    // it.
                    LayoutInflater li = getLayoutInflater();
                    View view = li.inflate(R.layout.image_layout, layout, false);

                    // Stored in the field so the save button's listener reads this dialog's image.
                    tv = (TouchImageView) view.findViewById(R.id.your_image);
                    Button btnRetour = (Button) view.findViewById(R.id.buttonSaveToFile);
                    btnRetour.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (LireActivity.this.tv.saveToFile() == true)
                                Toast.makeText(LireActivity.this, R.string.fichier_sauve, Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(LireActivity.this, R.string.fichier_non_sauve, Toast.LENGTH_LONG).show();
                        }
                    });
                    // The comment's image is loaded as a bitmap into the zoomable view; asBitmap
                    // keeps Glide from giving the view an animated drawable.
                    Glide.with(LireActivity.this)
                            .asBitmap()
                            .load(comm.getImagePath())
                            .apply(BouteilleApplication.optionsGlideNoAnim)
                            .into(LireActivity.this.tv);
                    d.setContentView(view);
                    d.show();

                } else if (i == 1) {
                    // message prive à l'auteur
                    Conversations.getInstance().messageOrigineNewMp = "<i><font color=#DDDDDD>(COMMENTAIRE)<BR/>" + Conversations.prepareForQuoteMessage(comm.contenu) +
                            "</font><br/><br/><b>" + comm.pseudo.toUpperCase() + "</b></i><br/><br/>";
                    // The quoted comment and recipient pseudo are left in the Conversations
                    // singleton before the conversation screen opens; the intent itself carries
                    // only the sender id and empty conversation and pseudo fields.
                    Conversations.getInstance().pseudoDestMp = comm.pseudo;
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(LireActivity.this);
                    builder2.setMessage(getResources().getString(R.string.message_prive_a) + " " + comm.pseudo);
                    builder2.setPositiveButton(getResources().getString(R.string.accepter), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(LireActivity.this, DetailConversationActivity.class);
                            // Accepting finishes this activity as well, so returning from the
                            // conversation does not come back here.
                            intent.putExtra("destinataireId", comm.idSender);
                            intent.putExtra("conversationId", "");
                            intent.putExtra("pseudoFrom", "");
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder2.setNegativeButton(getResources().getString(R.string.non_merci), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder2.show();
                } else if (i == 2) {
                    // signaler ce comm
                    AlertDialog.Builder alert_box = new AlertDialog.Builder(LireActivity.this);
                    alert_box.setTitle(getResources().getString(R.string.signaler_ce_comm));
                    alert_box.setMessage(getResources().getString(R.string.signaler_ce_comm));
                    alert_box.setIcon(R.drawable.signaler);
                    alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming passes the comment id to signalerCommentaire.
                            signalerCommentaire(comm.id);
                            dialog.dismiss();
                        }
                    });
                    alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alert_box.create().show();
                } else if (i == 3) {
                    // filtrer l'auteur du commentaire
                    AlertDialog.Builder alert_box = new AlertDialog.Builder(LireActivity.this);
                    alert_box.setTitle(getResources().getString(R.string.filtrer_auteur_comm));
                    alert_box.setMessage(getResources().getString(R.string.filtrer_auteur_comm));
                    alert_box.setIcon(R.drawable.signaler);
                    alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The filter targets the comment author's sender id, not the comment.
                            filtrerUser(comm.idSender);
                            dialog.dismiss();
                        }
                    });

                    alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alert_box.create().show();
                } else if (i == 4) {
                    // signaler cet UTILISATEUR
                    AlertDialog.Builder alert_box = new AlertDialog.Builder(LireActivity.this);
                    alert_box.setTitle(getResources().getString(R.string.signaler_cet_utilisateur));
                    alert_box.setMessage(getResources().getString(R.string.signaler_cet_utilisateur));
                    alert_box.setIcon(R.drawable.signaler);
                    alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming sends the same signalerCommentaire call with the comment
                            // id as the comment report entry.
                            signalerCommentaire(comm.id);
                            dialog.dismiss();
                        }
                    });
                    alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alert_box.create().show();
                }
            }
        });
        builder.show();
    }

    @Override
    public void openInfoMessage(String infos, ViewGroup vg) {  // TODO : a dedupliquer dans une méthode générique

        // Shows the given text in a titleless dialog built from info_layout; onWSCompleted calls
        // it with the profile text from GetInfosUserProfilSeulementWS.
        Dialog d = new Dialog(this);
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = getLayoutInflater();
        // vg supplies only the layout params; with attachToRoot false the view goes into the
        // dialog, not into vg.
        View view = li.inflate(R.layout.info_layout, vg, false);

        TextView tv = view.findViewById(R.id.your_info);
        tv.setText(infos);

        d.setContentView(view);
        d.show();
    }

    /**
     * Bottle action menu, opened by taps on the message, its image, the menu button or the options
     * key. Each action except zoom asks for confirmation before its server call or screen change.
     */
    protected void showContextMenuBouteille(BALMMessage msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.selectionnez));

        // sans photo, pas d'entree zoom : on decale les index
        final int offsetImage;
        // As in the comment menu, the offset maps positions in the shorter list to the fixed
        // action numbers 1 to 8: without a photo, the first entry (i_ = 0) is private message (i =
        // 1).
        if (msg.isPhoto() == false)
            offsetImage = 1;
        else
            offsetImage = 0;

        // Both lists hold the same entries in the same order after "zoom", which the numbering in
        // the click handler relies on.
        final CharSequence[] itemsWithPhoto = {"zoom", getResources().getString(R.string.message_prive_auteur), getResources().getString(R.string.signaler_mess_outrageant), getResources().getString(R.string.signaler_mess_mauvaise_categorie), getResources().getString(R.string.filtrer_lauteur_de_bouteille), getResources().getString(R.string.ne_plus_suivre_message), getResources().getString(R.string.supprimer_ma_bouteille), getResources().getString(R.string.recevoir_message_email), getResources().getString(R.string.signaler_lauteur_de_bouteille)};
        final CharSequence[] itemsWithoutPhoto = {getResources().getString(R.string.message_prive_auteur), getResources().getString(R.string.signaler_mess_outrageant), getResources().getString(R.string.signaler_mess_mauvaise_categorie), getResources().getString(R.string.filtrer_lauteur_de_bouteille), getResources().getString(R.string.ne_plus_suivre_message), getResources().getString(R.string.supprimer_ma_bouteille), getResources().getString(R.string.recevoir_message_email), getResources().getString(R.string.signaler_lauteur_de_bouteille)};
        CharSequence[] displayedItems;
        if (msg.isPhoto() == false)
            displayedItems = itemsWithoutPhoto;
        else
            displayedItems = itemsWithPhoto;



        builder.setItems(displayedItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i_) {
                dialog.dismiss();

                // Each action reads LireActivity.this.msg or the msg parameter; callers always
                // pass this.msg, so both are the same message.
                int i = i_ + offsetImage;
                if (i == 0) {
                    // zoom
                    zoomImage();
                } else if (i == 1) {
                    // message prive à l'auteur
                    Conversations.getInstance().messageOrigineNewMp = "<i><font color=#000000>" + Conversations.prepareForQuoteMessage(LireActivity.this.msg.content) + "</font><br/><br/><b>" + LireActivity.this.msg.pseudo.toUpperCase() + "</b></i><br/><br/>";
                    // Quoted content and pseudo are left in the Conversations singleton for the
                    // conversation screen; the sender id travels in the intent.
                    Conversations.getInstance().pseudoDestMp = LireActivity.this.msg.pseudo;
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(LireActivity.this);
                    builder2.setMessage(getResources().getString(R.string.message_prive_a) + " " + LireActivity.this.msg.pseudo);
                    builder2.setPositiveButton(getResources().getString(R.string.accepter), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(LireActivity.this, DetailConversationActivity.class);
                            // Unlike the comment menu, no "pseudoFrom" extra is set here.
                            intent.putExtra("destinataireId", msg.idSender);
                            intent.putExtra("conversationId", "");
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder2.setNegativeButton(getResources().getString(R.string.non_merci), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder2.show();
                } else if (i == 2) {
                    // signaler message outrageant
                    AlertDialog.Builder alert_box = new AlertDialog.Builder(LireActivity.this);
                    alert_box.setTitle(getResources().getString(R.string.signaler_mess_outrageant));
                    alert_box.setMessage(getResources().getString(R.string.signaler_mess_outrageant));
                    alert_box.setIcon(R.drawable.signaler);
                    alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // false marks an offensive-content report.
                            signalerMessage(false);
                            dialog.dismiss();
                        }
                    });
                    alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    alert_box.create().show();
                } else if (i == 3) {
                    // signaler mauvaise categorie
                    AlertDialog.Builder alert_box = new AlertDialog.Builder(LireActivity.this);
                    alert_box.setTitle(getResources().getString(R.string.signaler_mess_mauvaise_categorie));
                    alert_box.setMessage(getResources().getString(R.string.signaler_mess_mauvaise_categorie));
                    alert_box.setIcon(R.drawable.signaler);
                    alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // true marks a wrong-category report, the only path that passes true.
                            signalerMessage(true);
                            dialog.dismiss();
                        }
                    });
                    alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    alert_box.create().show();
                } else if (i == 4) {
                    // filtrer cet auteur de bouteille
                    AlertDialog.Builder alert_box = new AlertDialog.Builder(LireActivity.this);
                    alert_box.setTitle(getResources().getString(R.string.filtrer_lauteur_de_bouteille));
                    alert_box.setMessage(getResources().getString(R.string.filtrer_lauteur_de_bouteille));
                    alert_box.setIcon(R.drawable.signaler);
                    alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Filters the bottle author by sender id, through the same call as the
                            // comment menu.
                            filtrerUser(msg.idSender);
                            dialog.dismiss();
                        }
                    });

                    alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    alert_box.create().show();
                } else if (i == 5) {
                    // ne plus suivre ce fil
                    AlertDialog.Builder alert_box = new AlertDialog.Builder(LireActivity.this);
                    alert_box.setTitle(getResources().getString(R.string.ne_plus_suivre_message));
                    alert_box.setMessage(getResources().getString(R.string.ne_plus_suivre_message));
                    alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The confirmation dialog for this entry shows no icon, unlike the
                            // report entries.
                            nePlusSuivreMessage();
                            dialog.dismiss();
                        }
                    });

                    alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    alert_box.create().show();
                } else if (i == 6) {
                    // supprimer ce message
                    AlertDialog.Builder alert_box = new AlertDialog.Builder(LireActivity.this);
                    alert_box.setTitle(getResources().getString(R.string.supprimer_ma_bouteille));
                    alert_box.setMessage(getResources().getString(R.string.etes_vous_certain_de_supprimer_cette_bouteille));
                    alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The entry is offered for every message; the screen itself makes no
                            // ownership check before sending the delete.
                            supprimerMessage();
                            dialog.dismiss();
                        }
                    });

                    alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    alert_box.create().show();
                } else if (i == 7) {
                    // recevoir le message par email
                    AlertDialog.Builder alert_box = new AlertDialog.Builder(LireActivity.this);
                    alert_box.setTitle("question");
                    alert_box.setMessage(getResources().getString(R.string.recevoir_message_email) + " ?");
                    alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Sends the export request; the feedback toast comes from
                            // onWSCompleted.
                            exportMessage();
                            dialog.dismiss();
                        }
                    });

                    alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    alert_box.create().show();
                } else if (i == 8) {
                    // signaler lauteur
                    AlertDialog.Builder alert_box = new AlertDialog.Builder(LireActivity.this);
                    alert_box.setTitle(getResources().getString(R.string.signaler_lauteur_de_bouteille));
                    alert_box.setMessage(getResources().getString(R.string.signaler_lauteur_de_bouteille));
                    alert_box.setIcon(R.drawable.signaler);
                    alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Confirming sends signalerMessage(false), the same call as the
                            // offensive-content entry.
                            signalerMessage(false);
                            dialog.dismiss();
                        }
                    });
                    alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    alert_box.create().show();
                }
            }
        });
        builder.show();
    }

    /**
     * Next-bottle button: goes back to the previous screen by the same route as the back key.
     */
    public void nextMessage(View v) {
        onBackPressed();
    }

    /**
     * Passed to the adapter in onCreate; executer routes a tapped comment to the comment menu.
     */
    public class ClickListenerCommentaire implements com.nornero.refonte.bouteillealamer.activities.adapters.ClickListenerCommentaire {

        @Override
        public void executer(Commentaire commentaire) {
            showContextMenuCommentaire(commentaire);
        }
    }

    // zoom image
    public void zoomImage() {
        // Uses the message shown now; the dialog builds the same zoom view as the comment menu,
        // loaded from the message's image path.
        BALMMessage msgEnCours = this.msg;
        final Dialog d = new Dialog(LireActivity.this);
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // set the custom dialog components
        LinearLayout layout = (LinearLayout) findViewById(R.id.lireLayout);
        LayoutInflater li = getLayoutInflater();
        // Inflated against lireLayout only for layout params; the view goes into the dialog.
        View view = li.inflate(R.layout.image_layout, layout, false);
        // The field is replaced so the save button below acts on this dialog's image.
        tv = (TouchImageView) view.findViewById(R.id.your_image);
        Button btnRetour = (Button) view.findViewById(R.id.buttonSaveToFile);
        btnRetour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LireActivity.this.tv.saveToFile() == true)
                    Toast.makeText(LireActivity.this, R.string.fichier_sauve, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(LireActivity.this, R.string.fichier_non_sauve, Toast.LENGTH_LONG).show();
            }
        });
        // A bitmap load with no animation options keeps the zoomable view working on a still
        // image, even for a GIF message.
        Glide.with(BouteilleApplication.getContext())
                .asBitmap()
                .load(msgEnCours.getImagePath())
                .apply(BouteilleApplication.optionsGlideNoAnim)
                .into(tv);

        d.setContentView(view);
        d.show();
    }

    /**
     * Entry point for the zoom button's click attribute; it takes the View argument that click
     * handlers need.
     */
    public void zoomImage(View v) {
        zoomImage();
    }

    @Override
    public void onWSCompleted(BaseWS ws) {
        // The callback can arrive off the main thread, so each branch posts its screen changes
        // through runOnUiThread. A finished comment fetch also marks this message as read.
        if (ws instanceof GetCommentaireMessageWS) {
            Messages.getInstance().setRead(this.msg.id);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pgd.setVisibility(View.INVISIBLE);
                    // getNbComms decides whether the "no comment" text shows; the adapter count at
                    // this point reflects whatever the web service left in it.
                    if (adapter.getNbComms() == 0) nocommmessage.setVisibility(View.VISIBLE);
                    else
                        nocommmessage.setVisibility(View.GONE);
                    // One refresh pending at a time, however many fetches ended.
                    mHandler.removeCallbacks(m_refresh);
                    // 20000 ms is 20 seconds. m_refresh then calls loadComments again, which
                    // returns early if timerWork has been cleared in the meantime.
                    mHandler.postDelayed(m_refresh, 20000);
                }
            });
        }

        // Delete, report and stop-following each show the same noted toast; export shows its own
        // text.
        if (ws instanceof SupprimerMessageWS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LireActivity.this, R.string.cest_note, Toast.LENGTH_LONG).show();
                }
            });
        }

        if (ws instanceof ExporterMessageWS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LireActivity.this, R.string.conversation_exportee, Toast.LENGTH_LONG).show();
                }
            });
        }

        if (ws instanceof SignalerMalsainWS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LireActivity.this, R.string.cest_note, Toast.LENGTH_LONG).show();
                }
            });
        }

        if (ws instanceof StopSuiviMessageWS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LireActivity.this, R.string.cest_note, Toast.LENGTH_LONG).show();
                }
            });
        }

        if (ws instanceof SignalerCommentaireWS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LireActivity.this, R.string.cest_note, Toast.LENGTH_LONG).show();
                }
            });
        }

        // Profile info shorter than two characters, or null, is treated as missing and replaced by
        // the not-available string.
        if (ws instanceof GetInfosUserProfilSeulementWS) {
            final GetInfosUserProfilSeulementWS fiWs = (GetInfosUserProfilSeulementWS) ws;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((fiWs.infosUser == null) || (fiWs.infosUser.length() < 2))
                        openInfoMessage(getResources().getString(R.string.infos_non_dispo), layout);
                    else {
                        openInfoMessage(fiWs.infosUser, layout);
                    }
                }
            });
        }
    }

    @Override
    public void onWSFailed(BaseWS fWs) {
        // Any failure ends up here. The comment fetch branch keeps the refresh loop running, so a
        // network loss does not stop later fetches.
        if (fWs instanceof GetCommentaireMessageWS) {
            // A failed fetch ends its loading, and the refresh tries again later.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pgd.setVisibility(View.INVISIBLE);
                    mHandler.removeCallbacks(m_refresh);
                    mHandler.postDelayed(m_refresh, 20000);
                }
            });
        }
        // The error count comes from BaseWS and is shared across calls. Past 3 errors, a failed
        // call shows the check-internet toast, except the comment fetch, which retries on its own.
        if (BaseWS.getNbAppelsErreurs() > 3) {
            final BaseWS ws = fWs;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!(ws instanceof GetCommentaireMessageWS))
                        Toast.makeText(LireActivity.this, R.string.verifiez_internet, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onWSError(BaseWS fWs, Exception e) {
        // Any error, from any call, shows the same generic toast; the exception is not shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LireActivity.this, R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Empty: tags in this screen lead nowhere.
     */
    public void enSavoirPlusSur(String tag, String id) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled and nothing else happens; the real actions go through
        // the bottle dialog.
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true keeps the menu allowed to show, and its creation opens the bottle dialog.
        return true;
    }
}
