/*
 * Unchecked exception with a fixed message for webservice KO or error replies.
 */
package com.nornero.refonte.bouteillealamer;

public class WSStatusErrorException extends RuntimeException {
	public WSStatusErrorException() { super("Webservice returned KO or error");	}

}
