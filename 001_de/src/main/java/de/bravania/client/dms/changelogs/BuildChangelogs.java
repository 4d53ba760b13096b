package de.bravania.client.dms.changelogs;

import de.bravania.client.dms.changelogs.xml.ChangelogDef;

import java.text.SimpleDateFormat;

/**
 * Klasse zur Beschreibung der Änderungsinformationen pro Build
 *
 *
 */
class BuildChangelogs {

    /**
     * Simple Formatter
     */
    private static SimpleDateFormat format = new SimpleDateFormat("dd. MMMM yyyy");

    /**
     * Versionsnummer des Builds
     */
    private long build;

    /**
     * Zeigt an, ob die Änderungen schon als gelesen betrachtet wurden oder noch
     * nicht
     */
    private boolean seen = false;

    /**
     * Änderungsinformationen Details
     */
    private ChangelogDef changelogsBuild;

    /**
     * Get the value of build
     *
     * @return the build
     */
    public long getBuild() {
        return build;
    }

    /**
     * Set the value of build
     *
     * @param build the build to set
     */
    public void setBuild(long build) {
        this.build = build;
    }

    /**
     * Get the value of seen
     *
     * @return the seen
     */
    public boolean isSeen() {
        return seen;
    }

    /**
     * Set the value of seen
     *
     * @param seen the seen to set
     */
    public void setSeen(boolean seen) {
        // Set by ChangelogFrame when the list is built. Entries with false are drawn bold and get
        // the " (neu)" suffix.
        this.seen = seen;
    }

    /**
     * Get the value of changelogsBuild
     *
     * @return the changelogsBuild
     */
    public ChangelogDef getChangelogsBuild() {
        return changelogsBuild;
    }

    /**
     * Set the value of changelogsBuild
     *
     * @param changelogsBuild the changelogsBuild to set
     */
    public void setChangelogsBuild(ChangelogDef changelogsBuild) {
        this.changelogsBuild = changelogsBuild;
    }

    @Override
    public String toString() {
        // Shown as the combo box entry: build number, release date as "dd. MMMM yyyy" with the
        // month name in the default locale, then " (neu)" while unseen. Both changelogsBuild and
        // its release date must be set, or this throws NullPointerException.
        return "" + build + " (" + format.format(changelogsBuild.getReleaseDate().toGregorianCalendar().getTime()) + ")" + (seen ? "" : " (neu)");
    }

}
