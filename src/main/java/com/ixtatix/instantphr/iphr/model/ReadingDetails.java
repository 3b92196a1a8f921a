/*
 * Mutable description of one reading line: its order, label, value, unit, notes, type and source.
 */
package com.ixtatix.instantphr.iphr.model;

public class ReadingDetails {
    private int sequence;
    private String label;
    private String value;
    private String unit;
    private String notes;
    private String type;
    private String source;

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The display value is an alias for value. getDisplayValue and setDisplayValue use the same
     * field as getValue and setValue, so each pair sees the other's changes.
     */
    public String getDisplayValue() {
        return getValue();
    }

    public void setDisplayValue(String value) {
        setValue(value);
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Notes can be stored, but this class offers no getter for them.
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
