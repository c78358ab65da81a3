/*
 * PhoneEntry holds one contact record as thirteen string fields plus an integer status, and
 * converts it to and from a line of tab-terminated fields. parseLine fills the fields in a fixed
 * order, and toLine writes them back in that same order. An entry built with a Common keeps it as
 * owner, and updateState stamps that owner's lastModified time. An entry built from a line has no
 * owner.
 */
package quarivia;

public class PhoneEntry {
    /**
     * These number the field positions from 1. parseLine uses KIND_1 through KIND_14 as its case
     * labels and KIND_14 as the bound after which it stops reading.
     */
    public final static int KIND_1 = 1;
    public final static int KIND_2 = 2;
    public final static int KIND_3 = 3;
    public final static int KIND_4 = 4;
    public final static int KIND_5 = 5;
    public final static int KIND_6 = 6;
    public final static int KIND_7 = 7;
    public final static int KIND_8 = 8;
    public final static int KIND_9 = 9;
    public final static int KIND_10 = 10;
    public final static int KIND_11 = 11;
    public final static int KIND_12 = 12;
    public final static int KIND_13 = 13;
    public final static int KIND_14 = 14;
    public final static int KIND_15 = 15;
    public final static int KIND_16 = 16;

    /**
     * A field keeps its default when the line ends before that field's closing tab.
     */
    public String name = "Unknown";
    public String speedDial = "";
    public String number = "";
    public String sipAddress = "";
    public String group = "";
    public String email = "";
    public String extra2 = "";
    public String extra3 = "";
    public String label = "";
    public String extra4 = "";
    public String extra5 = "";
    public String note = "";
    public String extra6 = "";
    /**
     * Status is the fourteenth field and is converted through Common.strToInt.
     */
    int status = 0;

    Common owner = null;

    public PhoneEntry(Common owner) {
        this.owner = owner;
    }

    /**
     * The result of parseLine is discarded here, so an invalid line still gives an entry, with
     * defaults in the fields that were never read.
     */
    public PhoneEntry(String entryLine) {
        this.parseLine(entryLine);
    }

    // Parses tab-terminated fields; the entry is valid once the number field has been read.
    public boolean parseLine(String line) {
        // Short lines are rejected before any field is touched. The shortest accepted valid line
        // is three tabs, which sets name, speedDial and number to empty strings.
        if (line.length() < 3) {
            return false;
        }
        // A line whose last field lost its closing tab (the API trims its parameters) is read
        // whole.
        if (line.charAt(line.length() - 1) != '\t') {
            // For example, "Bob\t12\t555" becomes "Bob\t12\t555\t", so the number is assigned and
            // the line counts as valid.
            line = line + '\t';
        }
        boolean valid = false;
        StringBuilder sb = new StringBuilder();
        int fieldIndex = 0;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\t') {
                // fieldIndex counts the tabs seen so far, so the nth tab closes field n.
                fieldIndex++;
                // A fifteenth tab stops parsing and ignores any further fields. By then valid is
                // already true.
                if (fieldIndex > KIND_14) {
                    return valid;
                }
                switch (fieldIndex) {
                    case KIND_1:
                        name = sb.toString();
                        break;
                    case KIND_2:
                        speedDial = sb.toString();
                        break;
                    case KIND_3:
                        number = sb.toString();
                        // Validity needs only the third tab to be reached, so an empty number
                        // still counts as valid.
                        valid = true;
                        break;
                    case KIND_4:
                        sipAddress = sb.toString();
                        break;
                    case KIND_5:
                        group = sb.toString();
                        break;
                    case KIND_6:
                        email = sb.toString();
                        break;
                    case KIND_7:
                        extra2 = sb.toString();
                        break;
                    case KIND_8:
                        extra3 = sb.toString();
                        break;
                    case KIND_9:
                        label = sb.toString();
                        break;
                    case KIND_10:
                        extra4 = sb.toString();
                        break;
                    case KIND_11:
                        extra5 = sb.toString();
                        break;
                    case KIND_12:
                        note = sb.toString();
                        break;
                    case KIND_13:
                        extra6 = sb.toString();
                        break;
                    case KIND_14:
                        status = Common.strToInt(sb.toString());
                        break;
                }
                // Clearing the buffer starts the next field empty, so two tabs in a row give an
                // empty string.
                sb.setLength(0);
            }
            else {
                // A field is assigned when its closing tab is reached.
                sb.append(line.charAt(i));
            }
        }

        // With fewer than three tabs this is false, even though name and speedDial may already
        // have been overwritten.
        return valid;
    }

    /**
     * Every field is followed by a tab, so parseLine reads the strings back as written, provided
     * none of them contains a tab.
     */
    public String toLine() {
        StringBuilder sb = new StringBuilder();

        sb.append(name).append('\t');
        sb.append(speedDial).append('\t');
        sb.append(number).append('\t');
        sb.append(sipAddress).append('\t');
        sb.append(group).append('\t');
        sb.append(email).append('\t');
        sb.append(extra2).append('\t');
        sb.append(extra3).append('\t');
        sb.append(label).append('\t');
        sb.append(extra4).append('\t');
        sb.append(extra5).append('\t');
        sb.append(note).append('\t');
        sb.append(extra6).append('\t');
        sb.append(Common.IntToStr(status)).append('\t');

        return sb.toString();
    }

    /**
     * This only records a modification time on the owning Common, and does nothing when there is no
     * owner.
     */
    void updateState() {
        if (owner != null) {
            owner.lastModified = Common.now();
        }
    }
}
