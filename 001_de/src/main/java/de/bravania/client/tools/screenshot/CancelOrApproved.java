package de.bravania.client.tools.screenshot;

/**
 * Rückgabe eines Auswahldialogs: abgebrochen oder bestätigt. Solange nichts bestätigt wurde, gilt er als abgebrochen.
 */
class CancelOrApproved {

	boolean dialogCanceled = true;
}
