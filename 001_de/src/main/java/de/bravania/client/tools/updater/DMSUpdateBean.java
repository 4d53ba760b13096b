/*
 * Data holder for a pending DMS update as reported by the server: version and build, whether it
 * can be hot deployed, estimated install duration in minutes, release date, size and description.
 * Each field has a getter and a setter with no checks, so unset numbers read as 0, the flag as
 * false and objects as null.
 */
package de.bravania.client.tools.updater;

import java.util.Date;

/**
 * Angaben des Servers zu einem anstehenden DMS-Update.
 */
public class DMSUpdateBean {

	private String version;
	private int build;
	private boolean hotDeployment;
	private int deploymentDuration;
	private Date releaseDate;
	/**
	 * Kept as a long, so the size can exceed the int range.
	 */
	private long updateSize;
	private String description;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getBuild() {
		return build;
	}

	public void setBuild(int build) {
		this.build = build;
	}

	public boolean isHotDeployment() {
		return hotDeployment;
	}

	public void setHotDeployment(boolean hotDeployment) {
		this.hotDeployment = hotDeployment;
	}

	/** Geschätzte Installationsdauer in Minuten */
	public int getDeploymentDuration() {
		return deploymentDuration;
	}

	public void setDeploymentDuration(int deploymentDuration) {
		this.deploymentDuration = deploymentDuration;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Date releaseDate) {
		// The Date is stored as passed, so later changes to that object show here.
		this.releaseDate = releaseDate;
	}

	public long getUpdateSize() {
		return updateSize;
	}

	public void setUpdateSize(long updateSize) {
		this.updateSize = updateSize;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
