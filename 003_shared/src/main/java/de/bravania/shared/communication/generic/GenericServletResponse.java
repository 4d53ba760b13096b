/*
 * Marker for JSON-encapsulated servlet replies; VOID is simply a null constant.
 */
package de.bravania.shared.communication.generic;

public interface GenericServletResponse extends EncapsulateedJSONData {

		GenericServletResponse VOID = null;
}
