package de.bravania.client.message;

/**
 * Eintrag der Kontaktliste: ein Kontakt oder die Überschrift einer Firma
 */
public interface ContactListItem {

}
