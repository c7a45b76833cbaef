/*
 * One-method callback interface that receives the Commentaire an action applies to.
 */
package com.nornero.refonte.bouteillealamer.activities.adapters;

import com.nornero.refonte.bouteillealamer.Commentaire;

public interface ClickListenerCommentaire {
    public void executer(Commentaire comm);
}
