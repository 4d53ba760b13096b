/*
 * Maps contract kinds to the claim-type strings of the remote claim service and back.
 */
package de.bravania.client.dms.tools.dat3;

/**
 * Vorgangsarten der DAT (myClaim-ClaimType).
 */
public enum ContractType {
	Fahrzeuginstandsetzung("vro_calculation"),
	Bewertung("vro_valuation"),
	Fahrzeuginstandsetzung_Extern(null);

	private final String claimType;

	private ContractType(String claimType) {
		this.claimType = claimType;
	}

	public String getClaimType() {
		return claimType;
	}

	public static ContractType findValue(String claimType) {
		for (ContractType type : values()) {
			// Matching ignores case; the constant with a null claim type is never found, and a
			// null or unknown argument yields null.
			if (type.claimType != null && type.claimType.equalsIgnoreCase(claimType))
				return type;
		}
		return null;
	}
}
