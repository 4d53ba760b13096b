package de.bravania.installer;

/**
 * Build-Nummern vor und nach der Installation
 */
public class BuildInformations {

	private final int oldBuild;
	private final int newBuild;

	/**
	 * @param oldBuild Build des installierten Clients, 0 wenn keiner installiert war
	 * @param newBuild Build des Installers
	 */
	public BuildInformations(int oldBuild, int newBuild) {
		this.oldBuild = oldBuild;
		this.newBuild = newBuild;
	}

	public int getOldBuild() {
		return oldBuild;
	}

	public int getNewBuild() {
		return newBuild;
	}
}
