/*
 * Asks the ExporterMessage.aspx service to export one message, sending its id with the user id.
 * The response content is ignored; the activity is only told of completion when mFailed is not
 * set.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import org.w3c.dom.Document;

public class ExporterMessageWS extends BaseWS {
    private String messId;

    public ExporterMessageWS(ActivityBase activity, String messageId){
        super(activity);

        this.messId = messageId;
        this.mWsService = "ExporterMessage.aspx";
        this.addParameter("mid", messageId);
        // Unlike the other requests here, the user id is looked up with null instead of the
        // activity.
        this.addParameter("uid", UserId.getInstance().getUserId(null));
    }

    @Override
    public void parseWSResponse(Document root) {
        if (mFailed) return;

        mActivity.onWSCompleted(this);
    }
}
