/*
 * Fetches the comments on one message that are newer than the last one already loaded, and saves
 * them to the local store. It also updates the in-memory "last comment id" map and appends the
 * comments to the list adapter of the calling LireActivity. The constructor chooses the "from" id:
 * it uses the in-memory map first and falls back to the database. parseWSResponse then raises that
 * id to the highest one received, so the next request starts after it.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.Commentaire;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.activities.LireActivity;
import com.nornero.refonte.bouteillealamer.sqllite.CommentairesDAO;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetCommentaireMessageWS extends BaseWS {
    /**
     * Cleared at the start of each parse, so it holds only the comments from the latest response.
     */
    protected List<Commentaire> retour = new LinkedList<>();

    /**
     * Starting point sent as "from". It is raised during parsing to the largest comment id seen.
     */
    Long lastCommentId = -1L;
    String mId = "";

    // Nombre de commentaires renvoye par l'adapter apres ajout
    public Integer nbCommsTotal = 0;

    public List<Commentaire> getRetour()
    {
        return retour;
    }

    /**
     * mid must be numeric, since Long.parseLong throws NumberFormatException otherwise.
     */
    public GetCommentaireMessageWS(ActivityBase activity, String mid){
        super(activity);
        if (Messages.getInstance().derniersCommsIdMessage.containsKey(Long.parseLong(mid))) {
            this.lastCommentId = Messages.getInstance().derniersCommsIdMessage.get(Long.parseLong(mid));
        } else {
            this.lastCommentId = CommentairesDAO.getIdLastCommForMessage(mid);
        }

        String derniercomm =  this.lastCommentId.toString();
        this.mId = mid;

        this.mWsService = "GetCommentairesMessage.aspx";
        this.addParameter("mid", mid);
        this.addParameter("from", derniercomm);
        // The account parameter is only sent when one exists.
        if (Account.getInstance().hasAccount())
            this.addParameter("ua", Account.getInstance().getAccount());
    }

    @Override
    public void parseWSResponse(Document root) {
        if (mFailed) return;

        NodeList nodes = root.getElementsByTagName("COMMENT");
        retour.clear();

        // The comments are walked from the last element to the first, so retour holds them in
        // reverse of the server order.
        for (int i=nodes.getLength()-1; i>=0; i--) {
            Node commentaireNode = nodes.item(i);

            Commentaire comment = getCommentFromNode(commentaireNode);

            Long commId = Long.parseLong(comment.id);
            // Keeps the maximum: starting from 10 with ids 11, 13 and 12, lastCommentId ends at 13
            // whatever the order.
            if (commId > lastCommentId) {
                lastCommentId = commId;

            }

            retour.add(comment);
        }

        // The comments are persisted before the new last id is stored, and both are saved before
        // the map entry is updated.
        CommentairesDAO.persisteCommentairesPourBouteille(mId, retour);
        CommentairesDAO.updateIdDernierCommChargeBouteille(mId, lastCommentId, false);

        Messages.getInstance().derniersCommsIdMessage.put(Long.parseLong(mId), lastCommentId);

        // Actualise le listview des messages
        mActivity.runOnUiThread(new Runnable() {
            // runOnUiThread posts this when called off the UI thread. In that case nbCommsTotal
            // may still hold its earlier value when onWSCompleted runs below. The cast requires
            // the calling activity to be a LireActivity.
            @Override
            public void run() {
                // ajoute les nouveaux com a la liste et actualise le listview
                nbCommsTotal = ((LireActivity) mActivity).adapter.peuplerListePartielle(retour);
            }
        });

        mActivity.onWSCompleted(this);
    }

    /**
     * Node names are matched case-insensitively. Any child not listed leaves the matching field at
     * its default.
     */
    private static Commentaire getCommentFromNode(Node commentaireNode) {
        Commentaire commentaire = new Commentaire();

        NodeList sousNodes = commentaireNode.getChildNodes();
        for (int j=0; j<sousNodes.getLength(); j++) {
            Node node = sousNodes.item(j);
            if (node.getNodeName().equalsIgnoreCase("ID")) commentaire.id = node.getTextContent();
            // CONTENT holds the pseudo and the text together. extractPseudoAndContent fills the
            // two builders with the separate parts.
            if (node.getNodeName().equalsIgnoreCase("CONTENT")) {
                StringBuilder pseudo = new StringBuilder();
                StringBuilder texte = new StringBuilder();
                BALMMessage.extractPseudoAndContent(node.getTextContent(), pseudo, texte);
                commentaire.pseudo = pseudo.toString();
                commentaire.contenu = texte.toString();
            }
            if (node.getNodeName().equalsIgnoreCase("SENDER_GROUP_ID")) commentaire.senderGroupId = node.getTextContent();
            if (node.getNodeName().equalsIgnoreCase("SENDER")) commentaire.idSender = node.getTextContent();
            if (node.getNodeName().equalsIgnoreCase("STATUT_SENDER")) commentaire.statutSender = node.getTextContent();
            if (node.getNodeName().equalsIgnoreCase("DATE")) commentaire.date = node.getTextContent();
            // The flag is true when the text starts with "Y".
            if (node.getNodeName().equalsIgnoreCase("FROM_MESSAGE_CREATOR")) commentaire.isFromMessageCreator = node.getTextContent().startsWith("Y");
        }

        return commentaire;
    }


}
