/*
 * Asks the ExportConversationEmail.aspx service to export one conversation, identified by the
 * "groupe" parameter and sent with the user id and its signature. The response body is not read,
 * so the only result is the completion callback, which is skipped when mFailed is set.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import org.w3c.dom.Document;

public class ExporterConversationMailWS extends BaseWS {

    private String conversationId;
    private String destinataireId = null;

    public ExporterConversationMailWS(ActivityBase activity, String conversationId){
        super(activity);

        this.mWsService = "ExportConversationEmail.aspx";
        this.addParameter("uid", UserId.getInstance().getUserId(activity));
        this.addParameter("sig", UserId.getInstance().getUidSignature(activity));
        this.addParameter("groupe", conversationId);

        this.conversationId = conversationId;
    }

    @Override
    public void parseWSResponse(Document root) {
        if (mFailed) return;

        mActivity.onWSCompleted(this);
    }
}
