/*
 * Holds one person's record in the family tree: text fields, a gender code, ids of the parent and
 * adoptive parent pairs, and links to partnerships and parent families. It formats names and year
 * suffixes for lists and labels, maps itself to a 15-column SQL table and insert statement, and
 * offers comparators for sorting. getColumnNames, getCreateTableSql, toFieldArray and toInsertSql
 * depend on the same column order, so a new field must go into all four at the same position.
 */
package app.details;

import app.util.StringUtils;

import ch.almetra.famtree.pro.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Person {
    /**
     * Not filled here; SortByDisplayName calls compareTo on it, so it must be set on every person
     * being compared.
     */
    public String displayName;
    public int personId = 0;
    public String firstName = "";
    public String surName = "";
    public String birthName = "";
    public String nickName = "";
    /**
     * The details list treats 'F' and 'M' as female and male; any other character, including this
     * default, counts as other.
     */
    public char gender = 'X';
    /**
     * 0 means no parents recorded, and the details list hides a zero id.
     */
    public int parentsId = 0;
    public int adoptiveParentsId = 0;
    public String birthDate = "";
    public String birthPlace = "";
    public String deathDate = "";
    public String deathPlace = "";
    public String address = "";
    public String occupation = "";
    public String note = "";
    /**
     * Partnerships in which this person is one of the partners; the details list walks them to
     * find partners and children.
     */
    public List<Pair> families = new ArrayList<>();
    /**
     * May be null; the details list reads the parent's parentFamily to find grandparents.
     */
    public Pair parentFamily;
    public Pair adoptiveFamily;
    public boolean expanded = false;

    /**
     * Joins first name and surname, adds a dash and the birth name as further words when the birth
     * name is set and differs from the surname, then appends the birth and death year suffix.
     */
    public StringBuilder buildFullName() {
        StringBuilder sb = appendNames();
        if (!birthName.isEmpty() && !birthName.equals(surName)) {
            AppUtils.appendWord(sb, "-");
            AppUtils.appendWord(sb, birthName);
        }
        return sb.append(appendDates());
    }

    /**
     * Fixed column order shared by table creation, field export and inserts.
     */
    public static String[] getColumnNames() {
        return new String[]{"ID", "FirstName", "SurName", "BirthName", "NickName",
                "Gender", "ParentsID", "AdoptiveParentsID", "BirthDate", "BirthPlace",
                "DeathDate", "DeathPlace", "Address", "Occupation", "Note"};
    }

    public static String getCreateTableSql() {
        String[] names = getColumnNames();
        StringBuilder sql = StringUtils.startBuilder("(");
        // ID is the primary key and the two parent ids are integers; every other column is text,
        // and the last column is passed to finishBuilder separately together with " TEXT)".
        return StringUtils.finishBuilder(sql.append(names[0]).append(" INTEGER PRIMARY KEY,")
                .append(names[1]).append(" TEXT,")
                .append(names[2]).append(" TEXT,")
                .append(names[3]).append(" TEXT,")
                .append(names[4]).append(" TEXT,")
                .append(names[5]).append(" TEXT,")
                .append(names[6]).append("  INTEGER,")
                .append(names[7]).append("  INTEGER,")
                .append(names[8]).append(" TEXT,")
                .append(names[9]).append(" TEXT,")
                .append(names[10]).append(" TEXT,")
                .append(names[11]).append(" TEXT,")
                .append(names[12]).append(" TEXT,")
                .append(names[13]).append(" TEXT,"), names[14], " TEXT)");
    }

    /**
     * Returns the partner of this person in the given family
     *
     * @param family the family
     * @return the partner of this person
     */
    public Person getPartner(Pair family) {
        // Compares this person's id with the pair's female id. For person 5 in a pair whose
        // femaleId is 5, it returns the father; in any other case it returns the mother, even when
        // this person belongs to neither side.
        return personId == family.femaleId ? family.father : family.mother;
    }

    /**
     * Lays out the name for a list sorted by the given tag, putting surname, first name or birth
     * name first, then adds the year suffixes; an unknown tag yields only the years. With surname
     * Muster, birth name Meier and first name Anna, the surname tag gives "Muster - Meier Anna"
     * and the birth-name tag gives "Meier=Muster Anna".
     */
    public StringBuilder formatNameByTag(String sortingTag) {
        StringBuilder sb = new StringBuilder();
        if(sortingTag.equals(AppUtils.getString2(R.string.tag_SurName))) {
            sb.append(surName);
            if (!birthName.isEmpty() && !birthName.equals(surName))
                sb.append(" - ").append(birthName);
            if (!firstName.isEmpty())
                sb.append(" ").append(firstName);
        } else if (sortingTag.equals(AppUtils.getString2(R.string.tag_FirstName))) {
            sb.append(firstName).append(" ").append(surName);
            if(!birthName.isEmpty() && !birthName.equals(surName))
                sb.append(" - ").append(birthName);
        } else if (sortingTag.equals(AppUtils.getString2(R.string.tag_BirthName))) {
            if (!birthName.isEmpty()) {
                if (!surName.equals(birthName))
                    sb.append(birthName).append("=").append(surName);
                else
                    sb.append(surName);
            } else
                sb.append(surName);
            if (!firstName.isEmpty())
                sb.append(" ").append(firstName);
        }

        if (!birthDate.isEmpty())
            sb.append(" *").append(AppUtils.yearOf(birthDate));
        if (!deathDate.isEmpty())
            sb.append(" \u2020").append(AppUtils.yearOf(deathDate));
        return sb;
    }

    /**
     * Returns the column list and VALUES part of an sql insert statement for the person
     *
     * @param includeColumnNames include the column names
     * @return the insert sql part
     */
    public StringBuilder toInsertSql(boolean includeColumnNames) {
        // 15 matches the length of both getColumnNames and toFieldArray; names and values are
        // paired by index.
        int columnCount = 15;
        String[] columnNames = getColumnNames();
        String[] values = toFieldArray();
        StringBuilder sb = new StringBuilder();
        if (includeColumnNames) {
            sb.append(" (");
            for (int i = 0; i < columnCount; i++) {
                if (i > 0)
                    sb.append(",");
                sb.append(columnNames[i]);
            }
            sb.append(") ");
        }
        sb.append(" VALUES(");
        for (int i = 0; i < columnCount; i++) {
            if (i > 0)
                sb.append(",");
            // Every value, the numeric ids included, goes through AppUtils.quoteSql.
            sb.append(AppUtils.quoteSql(values[i]));
        }
        return sb.append(")");
    }

    /**
     * Copies the data fields from a source person to this one
     *
     * @param source person to copy
     */
    public void copyFrom(Person source) {
        // Only descriptive fields are copied; personId, the parent ids, families, family links,
        // displayName and expanded keep their current values.
        firstName = source.firstName;
        surName = source.surName;
        birthName = source.birthName;
        nickName = source.nickName;
        gender = source.gender;
        birthDate = source.birthDate;
        birthPlace = source.birthPlace;
        deathDate = source.deathDate;
        deathPlace = source.deathPlace;
        address = source.address;
        occupation = source.occupation;
        note = source.note;
    }

    /**
     * @return an array of the object's fields
     */
    public String[] toFieldArray() {
        // Same order as getColumnNames; numbers and the gender character are turned into strings.
        return new String[]{Integer.toString(personId), firstName, surName, birthName, nickName,
                Character.toString(gender), Integer.toString(parentsId), Integer.toString(adoptiveParentsId),
                birthDate, birthPlace, deathDate, deathPlace, address, occupation, note};
    }

    public StringBuilder appendNames() {
        StringBuilder sb = new StringBuilder();
        AppUtils.appendWord(sb, firstName);
        AppUtils.appendWord(sb, surName);
        return sb;
    }

    /**
     * An empty date adds no suffix, so a person with no dates gets an empty builder.
     */
    public StringBuilder appendDates() {
        StringBuilder sb = new StringBuilder();
        if (!birthDate.isEmpty())
            sb.append(" *").append(AppUtils.yearOf(birthDate));
        if (!deathDate.isEmpty())
            sb.append(" \u2020").append(AppUtils.yearOf(deathDate));
        return sb;
    }

    public static class SortByDisplayName implements Comparator {
        public int compare(Object p1, Object p2) {
            // A case-sensitive String comparison. Any element that is not a Person throws
            // ClassCastException.
            return ((Person) p1).displayName.compareTo(((Person) p2).displayName);
        }
    }

    public static class SortByBirthDate implements Comparator {
        public int compare(Object p1, Object p2) {
            // Compares the date strings character by character, so an empty date sorts before any
            // set date.
            return ((Person) p1).birthDate.compareTo(((Person) p2).birthDate);
        }
    }

    public static class SortById implements Comparator {
        public int compare(Object m1, Object m2) {
            int x = ((Person) m1).personId;
            int y = ((Person) m2).personId;
            // Explicit comparisons instead of subtraction avoid int overflow when large ids of
            // opposite sign are compared.
            return x < y ? -1 : (x > y ? 1 : 0);
        }
    }
}
