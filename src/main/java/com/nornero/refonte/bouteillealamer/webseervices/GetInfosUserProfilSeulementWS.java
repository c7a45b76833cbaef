/*
 * Fetches the profile information of a given account from GetInfosUserProfilSeulement.aspx. The
 * text of the first INFOS_USER element is kept in infosUser for the activity to read once it is
 * told of completion.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetInfosUserProfilSeulementWS extends BaseWS {

    /**
     * Stays empty when the call fails or the element is missing.
     */
    public String infosUser = "";

    public GetInfosUserProfilSeulementWS(ActivityBase activity, String userAccount)
    {
        super(activity);

        this.mWsService = "GetInfosUserProfilSeulement.aspx";
        this.addParameter("u", userAccount);
    }

    @Override
    public void parseWSResponse(Document root) {
        if (mFailed) return;

        NodeList nodesInfosUser = root.getElementsByTagName("INFOS_USER");

        // si pas de balise information utilisateur, erreur (vide si pas d'info utilisateur)
        if (nodesInfosUser.getLength() == 0){
            mActivity.onWSFailed(this);
            return;
        }
        else {
            Node nodeInfosUser = nodesInfosUser.item(0);
            this.infosUser = nodeInfosUser.getTextContent();
            mActivity.onWSCompleted(this);
        }
    }
}
