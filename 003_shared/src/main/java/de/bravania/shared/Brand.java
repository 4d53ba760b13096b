/*
 * Fixed set of vehicle brands, each with a display name, a one-character internal id and a
 * database number, read through three getters. The constants are not ordered by database number,
 * so ordinal() does not match getDatabaseId(): BMW sits fourth but has 45.
 */
package de.bravania.shared;

public enum Brand {

	/**
	 * The 45 database numbers run from 1 to 45 with each used once. Many constants share the
	 * internal id "?", so that id alone does not pick out one brand.
	 */
	ALFA_ROMEO("Alfa Romeo", "a", 1),
	_1A("1A", "?", 2),
	AVIA("AVIA", "?", 3),
	BMW("BMW", "B", 45),
	BOSCH("Bosch", "b", 4),
	CHRYSLER("Chrysler", "?", 5),
	CITROEN("Citroen", "c", 6),
	DAIHATSU("Daihatsu", "d", 7),
	DODGE("Dodge", "?", 8),
	EU("EU", "?", 9),
	EVOBUS("Evobus", "e", 10),
	FIAT("Fiat", "F", 11),
	FORD("Ford", "f", 12),
	FREI("Frei", "?", 13),
	HONDA("Honda", "H", 14),
	HYUNDAI("Hyundai", "h", 15),
	INFINITY("Infinity", "?", 43),
	IVECO("Iveco", "i", 16),
	JAGUAR("Jaguar", "j", 17),
	JEEP("Jeep", "?", 18),
	KIA("Kia", "k", 19),
	LACK("Lack", "?", 20),
	LADA("Lada", "?", 21),
	LANDROVER("Landrover", "l", 22),
	LANDMASCHINEN("Landmaschinen", "?", 23),
	LINCOLN("Lincoln", "?", 24),
	MAN("MAN", "A", 25),
	MASERATI("Maserati", "?", 42),
	MAZDA("Mazda", "M", 26),
	MEISTERHAFT("Meisterhaft", "?", 27),
	MERCEDES("Mercedes-Benz", "?", 28),
	MITSUBISHI("Mitsubishi", "m", 29),
	NEOPLAN("Neoplan", "?", 30),
	NFZ("NFZ", "?", 31),
	NISSAN("Nissan", "n", 32),
	OPEL("Opel", "o", 33),
	PEUGEOT("Peugeot", "p", 34),
	SEAT("Seat", "E", 35),
	SETRA("Setra", "?", 36),
	SKODA("Skoda", "K", 37),
	SSANGYONG("SsangYong", "?", 38),
	SUBARU("Subaru", "s", 39),
	SUZUKI("Suzuki", "z", 40),
	VOLVO("Volvo", "v", 41),
	TOYOTA("Toyota", "?", 44),
	;

	private String brand;
	/**
	 * Case matters in internal ids: "B" is BMW and "b" is Bosch, "F" is Fiat and "f" is Ford.
	 */
	private String internalBrandId;
	private int databaseId;

	private Brand(String brand, String internalbrandId, int databaseId) {
		this.brand = brand;
		this.internalBrandId = internalbrandId;
		this.databaseId = databaseId;
	}

	public String getBrand() {
		return this.brand;
	}

	public String getInternalBrandId() {
		return this.internalBrandId;
	}

	public int getDatabaseId() {
		return this.databaseId;
	}
}
