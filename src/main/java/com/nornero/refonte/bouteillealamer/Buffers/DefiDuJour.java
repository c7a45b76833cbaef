/*
 * Singleton holding the text of the current challenge and the time it was last set; setEnonce
 * updates both, and getInstance reports through isFreshInit whether it created the instance.
 */
package com.nornero.refonte.bouteillealamer.Buffers;

import java.util.Date;

public class DefiDuJour {

    public static String categorieDefi = "12";

    public Date dateDernierChargement = null;

    public void setEnonce(String enonce) {
        this.enonce = enonce;
        // Stamped with the current time on every call, even when the text is unchanged.
        dateDernierChargement = new Date();
    }

    public String getEnonce() {
        return enonce;
    }

    private String enonce = "";

    public Boolean isFreshInit = true;
    private static DefiDuJour ourInstance;

    public static DefiDuJour getInstance() {
        if (ourInstance == null) {
            ourInstance = new DefiDuJour();
            ourInstance.isFreshInit = true;
        } else
            ourInstance.isFreshInit = false;
        return ourInstance;
    }

    public static void forceNouvelleInstance() {
        ourInstance = new DefiDuJour();
        ourInstance.isFreshInit = false;
    }

    private DefiDuJour() {

    }




}
