package de.bravania.client.dms.tools.onlineexporter;

/**
 * Ein exportierter Kunde (wie {@link de.bravania.client.dms.tools.dataexport.CustomerNumberAndVin})
 */
public class CustomerNumberAndVin extends de.bravania.client.dms.tools.dataexport.CustomerNumberAndVin {
}
