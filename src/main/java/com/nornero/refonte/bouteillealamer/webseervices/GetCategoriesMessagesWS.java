/*
 * Loads the message categories for a language from GetCategoriesMessages.aspx and replaces the
 * shared Categories buffer with them. Each CATEGORIE element gives one id and name pair. After
 * that, the enabled state is read again for the new list.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import android.util.Log;

import com.nornero.refonte.bouteillealamer.Buffers.Categories;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetCategoriesMessagesWS extends BaseWS {

    /**
     * Uses the language stored in the preferences.
     */
    public GetCategoriesMessagesWS(ActivityBase callingActiviy){
        super(callingActiviy);
        this.mWsService = "GetCategoriesMessages.aspx";
        this.addParameter("lang", PreferencesFactory.sharedInstance().getLanguage());
    }

    // Permet de demander les categories dans une langue donnee
    public GetCategoriesMessagesWS(ActivityBase callingActiviy, String lang){
        super(callingActiviy);
        this.mWsService = "GetCategoriesMessages.aspx";
        this.addParameter("lang", lang);
    }

    @Override
    public void parseWSResponse(Document root) {
        NodeList nodes = root.getElementsByTagName("CATEGORIE");
        Log.d("BALMServer", "remplirCategories Nb cats retrouvees " + nodes.getLength());

        // An empty answer fails before raz runs, so the categories already loaded stay in place.
        if (nodes.getLength() == 0) {
            mActivity.onWSFailed(this);
            return;
        }

        // The buffer is cleared before the loop so the server list replaces the old one instead of
        // being appended to it.
        Categories.getInstance().raz();

        for (int i=0; i<nodes.getLength(); i++) {
            Node categorieNode = nodes.item(i);
            NodeList sousNodes = categorieNode.getChildNodes();

            // A category missing its ID or NAME child is still added, with an empty string for
            // that value.
            String id = "";
            String name = "";

            for (int j=0; j<sousNodes.getLength(); j++) {
                Node node = sousNodes.item(j);

                if (node.getNodeName().equals("ID")) id = node.getTextContent();
                if (node.getNodeName().equals("NAME")) name = node.getTextContent();
            }

            Categories.getInstance().addCat(id, name);
        }

        // Runs only after every category is added, so the enabled flags are applied to the
        // complete new list.
        Categories.getInstance().lireCatEnabled();

        // The buffer is filled before mFailed is checked, so only the completion callback depends
        // on it.
        if (!mFailed) {
            mActivity.onWSCompleted(this);
        }
    }

}
