/*
 * Maps the three kinds of changelog entry to the lowercase strings used in the XML, so JAXB can
 * read an entry's type into a constant and write it back unchanged.
 */
package de.bravania.client.dms.changelogs.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "entryType")
@XmlEnum
public enum EntryType {

    @XmlEnumValue("bugfix")
    BUGFIX("bugfix"),
    @XmlEnumValue("feature")
    FEATURE("feature"),
    @XmlEnumValue("change")
    CHANGE("change");
    private final String value;

    EntryType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Searches all constants by their XML string, case-sensitively, so "Bugfix", an unknown word
     * or null throws IllegalArgumentException.
     */
    public static EntryType fromValue(String v) {
        for (EntryType c: EntryType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
