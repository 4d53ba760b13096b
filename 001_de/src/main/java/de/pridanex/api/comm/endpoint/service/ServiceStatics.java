package de.pridanex.api.comm.endpoint.service;

/**
 * Basis der Konstanten-Schnittstellen (Dienstname, Methoden-IDs, Fehlercodes) der Dienste.
 */
public interface ServiceStatics {
}
