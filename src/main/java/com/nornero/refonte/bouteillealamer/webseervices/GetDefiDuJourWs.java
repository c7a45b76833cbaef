/*
 * Fetches the daily challenge statement from ThemeEphemere.aspx in the preferred language. The
 * text of the first THEME element is stored in the DefiDuJour buffer.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.DefiDuJour;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetDefiDuJourWs extends BaseWS {

	public GetDefiDuJourWs(ActivityBase activity)
	{
        super(activity);

        this.mWsService = "ThemeEphemere.aspx";
		this.addParameter("lang", PreferencesFactory.sharedInstance().getLanguage());
	}
	
	@Override
	public void parseWSResponse(Document root) {
        if (mFailed) return;

        NodeList nodes = root.getElementsByTagName("THEME");
		// A response with no THEME element counts as a failure, and the stored statement is left
		// unchanged.
		if (nodes.getLength() == 0) {
			mActivity.onWSFailed(this);
			return;
		}

        Node themeNode = nodes.item(0);
		// getTextContent joins all text under the element. Any further THEME elements are ignored.
		DefiDuJour.getInstance().setEnonce(themeNode.getTextContent());
		mActivity.onWSCompleted(this);
	}
}
