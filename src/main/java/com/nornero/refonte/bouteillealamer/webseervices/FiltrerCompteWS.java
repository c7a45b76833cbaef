/*
 * Sends a filter request to FiltrerCompte.aspx naming an account, the account to filter and a
 * comment id, along with the user id and its signature. The response is not read, and completion
 * is signalled unless mFailed is set.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;

public class FiltrerCompteWS extends BaseWS {

    public FiltrerCompteWS(ActivityBase callingActivity, String userAccountFilter, String userAccountToFilter, String commentToFilterId) {
        super(callingActivity);
        this.mWsService = "FiltrerCompte.aspx";
        // The user id goes out under "did" here, not "uid".
        this.addParameter("did", UserId.getInstance().getUserId(mActivity));
        this.addParameter("sig", UserId.getInstance().getUidSignature(mActivity));

        // Each value is URL-encoded as UTF-8 before being added. If one encoding threw, the
        // parameters after it would be missing. Every Java platform must support UTF-8, so the
        // catch is not expected to run.
        try {
            this.addParameter("uaf", URLEncoder.encode(userAccountToFilter, "UTF-8"));
            this.addParameter("caf", URLEncoder.encode(commentToFilterId, "UTF-8"));
            // "ua" carries userAccountFilter, while "uaf" above carries userAccountToFilter.
            this.addParameter("ua", URLEncoder.encode(userAccountFilter, "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            // ne devrait pas arriver
        }
    }

    @Override
    public void parseWSResponse(Document root) {
        if (mFailed) return;

        //  On ne fait rien
        mActivity.onWSCompleted(this);
    }

}
