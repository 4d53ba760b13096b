package de.bravania.shared.basedata;

/** Art eines Kunden */
public enum CustomerType {
	PRIVAT, GESCHAEFT
}
