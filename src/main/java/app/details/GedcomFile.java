/*
 * Reads and writes family-tree data in the GEDCOM line format, where each line holds a level
 * number, a tag and an optional value. Parsing first splits every input line into a Line, then
 * walks the lines with one LineCursor. Each level-0 record goes to a branch that fills Person and
 * Pair objects in owner and marks each consumed line as used. After the walk, ids are shifted to a
 * one-based scheme, note references are expanded from xrefNotes, and unused lines are reported in
 * a dialog. Writing emits a header, a submitter, one INDI per person, one FAM per pair and a
 * trailer, with dates converted by formatDate.
 */
package app.details;

import android.net.Uri;

import ch.almetra.famtree.pro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Uses the reader, writer and owner members inherited from DataTransfer.
 */
public class GedcomFile extends DataTransfer
{
    //from the GEDCOM specification
    public static final String[] monthNames = {
            "JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"
    };

    public final int parseIntBetween(String text, String search1, String search2)
    {
        int pos = search1.isEmpty()? 0 : text.indexOf(search1);
        String result = "";
        if(pos >= 0)
        {
            pos += search1.length();
            int pos2 = search2.isEmpty()? text.length() : text.indexOf(search2, pos);
            if(pos2 >= 0)
                result = text.substring(pos, pos2);
        }
        result = result.trim();
        int ret = 0;
        if(!result.isEmpty())
        {
            // A non-numeric id such as "@Ix@" falls back to 0, the same value a genuine zero id
            // gives.
            try
            {
                ret = Integer.parseInt(result);
            }
            catch(Exception ignore) {}
        }
        return ret;
    }

    /**
     * Set while parsing when any INDI or FAM id reads as 0. After the walk they decide whether ids
     * are shifted up by one, because 0 is what an unset parent link ends up as.
     */
    public boolean individualIdsFromZero = false;
    public boolean familyIdsFromZero = false;

    @Override
    public void parseRecords() throws Exception
    {
        //read all the raw lines
        List<Line> list = new ArrayList<>();
        String text;
        // Every line becomes a Line that keeps its zero-based index for the later report. A
        // byte-order mark at the start of the first line is dropped so that its level parses.
        for(int i=0; (text = reader.readLine()) != null; i++)
        {
            if(i == 0 && text.startsWith("\uFEFF"))
                text = text.substring(1);
            Line line = new Line(i, text);
            list.add(line);
        }
        // An empty input returns before lines, the flags or owner are touched.
        if(list.isEmpty())
            return;
        lines = list.toArray(new Line[0]);
        individualIdsFromZero = false;
        familyIdsFromZero = false;
        LineCursor lc = new LineCursor(lines);
        Line line;
        // Each branch below must leave the cursor on the first line after its record, because this
        // loop only advances by itself for lines whose level is not 0. Lines with level -1 (blank
        // or single-token) also end any record and are then skipped here.
        while(lc.current() != null)
        {
            line = lc.current();
            if(line.level != 0)
            {
                //not a record line, left unused
                lc.next();
                continue;
            }
            //a main record line, always contains the record type
            if(line.tag.equals("HEAD"))
            {
                //file header metadata
                line = lc.current();
                line.used = true;
                // Consumes header sub-lines at any depth. VERS is taken wherever it appears, so
                // with several VERS lines the last one ends up in fileVersion. Tags not listed
                // stay unused and appear in the report.
                while(true)
                {
                    lc.next();
                    line = lc.current();
                    if(line == null || line.level <= 0)
                        break;
                    if(line.tag.equals("SOUR"))
                        line.used = true;
                    else if(line.tag.equals("NAME"))
                        line.used = true;
                    else if(line.tag.equals("FILE"))
                    {
                        owner.familyName = line.value;
                        line.used = true;
                    }
                    else if(line.tag.equals("DATE"))
                    {
                        owner.fileUpdated = parseDate(line.value);
                        line.used = true;
                    }
                    else if(line.tag.equals("GEDC"))
                        line.used = true;
                    else if(line.tag.equals("CHAR"))
                        line.used = true;
                    else if(line.tag.equals("VERS"))
                    {
                        owner.fileVersion = line.value;
                        line.used = true;
                    }
                    else if(line.tag.equals("CORP") || line.tag.equals("FORM"))
                        line.used = true;
                }
                continue;
            }
            if(line.value.equals("INDI"))
            {
                //individual record
                Person obj = new Person();
                line = lc.current();
                // For "0 @I12@ INDI" the tag is "@I12@" and the id is 12. Both parent links start
                // at -1 to mean none, and the final pass turns -1 into 0.
                obj.personId = parseIntBetween(line.tag, "@I", "@");
                obj.parentsId = -1;
                obj.adoptiveParentsId = -1;
                // A zero id marks the individual ids as zero-based for the final shift.
                if(obj.personId == 0)
                    individualIdsFromZero = true;
                owner.persons.add(obj);
                line.used = true;
                lc.next();
                // Every branch advances the cursor itself, so this loop only reads the current
                // line and stops at the next level-0 line or at the end.
                while(true)
                {
                    line = lc.current();
                    if(line == null || line.level <= 0)
                        break;
                    if(line.tag.equals("NAME"))
                    {
                        int level = line.level;
                        line.used = true;
                        // Reads the sub-lines deeper than NAME. A SURN fills surName while surName
                        // is still empty, and fills birthName after that, which is how the
                        // birth-name NAME written by writeRecords is restored. Other sub-tags stay
                        // unused.
                        while(true)
                        {
                            lc.next();
                            line = lc.current();
                            if(line == null || line.level <= level)
                                break;
                            if(line.tag.equals("SURN"))
                            {
                                if(obj.surName.isEmpty())
                                    obj.surName = line.value;
                                else
                                    obj.birthName = line.value;
                                line.used = true;
                            }
                            else if(line.tag.equals("GIVN"))
                            {
                                obj.firstName = line.value;
                                line.used = true;
                            }
                            else if(line.tag.equals("NICK"))
                            {
                                obj.nickName = line.value;
                                line.used = true;
                            }
                            else if(line.tag.equals("TYPE"))
                                line.used = true;
                        }
                    }
                    else if(line.tag.equals("SEX"))
                    {
                        // Only M and F are stored. An empty value or any other letter leaves
                        // gender as it was.
                        char gender = line.value.length() > 0? line.value.charAt(0) : 'X';
                        if(gender == 'M' || gender == 'F')
                            obj.gender = gender;
                        line.used = true;
                        lc.next();
                    }
                    else if(line.tag.equals("FAMC"))
                    {
                        // The family id is read from the raw line, so "1 FAMC @F7@" gives 7. The
                        // next line is peeked: it is consumed only when it is PEDI adopted, and
                        // the id then goes to adoptiveParentsId. Otherwise the peeked line is left
                        // for the loop.
                        int famId = parseIntBetween(line.raw, "@F", "@");
                        line.used = true;
                        lc.next();
                        line = lc.current();
                        boolean adopted = line != null
                                && line.tag.equals("PEDI")
                                && line.value.equalsIgnoreCase("ADOPTED");
                        if(!adopted)
                            obj.parentsId = famId;
                        else
                        {
                            obj.adoptiveParentsId = famId;
                            line.used = true;
                            lc.next();
                        }
                    }
                    else if(line.tag.equals("ADOP"))
                        skipSubtree(lc, true);
                    else if(line.tag.equals("FAMS"))
                    {
                        line.used = true;
                        lc.next();
                    }
                    else if(line.tag.equals("BIRT"))
                    {
                        // Every sub-line of BIRT is marked used, including ones that are not read.
                        // DATE and PLAC are picked up at any depth below it, and the date is
                        // converted to YYYY-MM-DD by parseDate.
                        int level = line.level;
                        while(true)
                        {
                            line.used = true;
                            lc.next();
                            line = lc.current();
                            if(line == null || line.level <= level)
                                break;
                            if(line.tag.equals("DATE"))
                                obj.birthDate = parseDate(line.value);
                            else if(line.tag.equals("PLAC"))
                                obj.birthPlace = line.value;
                        }
                    }
                    else if(line.tag.equals("DEAT"))
                    {
                        // Same walk as BIRT, filling the death date and place.
                        int level = line.level;
                        while(true)
                        {
                            line.used = true;
                            lc.next();
                            line = lc.current();
                            if(line == null || line.level <= level)
                                break;
                            if(line.tag.equals("DATE"))
                                obj.deathDate = parseDate(line.value);
                            else if(line.tag.equals("PLAC"))
                                obj.deathPlace = line.value;
                        }
                    }
                    else if(line.tag.equals("RESI") || line.tag.equals("ADDR"))
                    {
                        // The RESI or ADDR line's own value is always taken; after it, only
                        // sub-lines with address or contact tags are taken and marked used. A
                        // newline goes before a taken value only once the builder has text. So "1
                        // RESI", "2 ADDR", "3 ADR1 Main St 1", "3 ADR2 Flat 2" give "Main St
                        // 1\nFlat 2".
                        StringBuilder builder = new StringBuilder();
                        line = lc.current();
                        int level = line.level;
                        boolean relevant = true;
                        while(true)
                        {
                            if(relevant)
                            {
                                builder.append(line.value);
                                line.used = true;
                            }
                            lc.next();
                            line = lc.current();
                            if(line == null || line.level <= level)
                                break;
                            relevant =
                                    line.tag.equals("ADDR") ||
                                    line.tag.equals("CONT") ||
                                    line.tag.startsWith("ADR") ||
                                    line.tag.equals("CITY") ||
                                    line.tag.equals("STAE") ||
                                    line.tag.equals("POST") ||
                                    line.tag.equals("CTRY") ||
                                    line.tag.equals("PHON") ||
                                    line.tag.equals("FAX") ||
                                    line.tag.equals("EMAIL") ||
                                    line.tag.equals("WWW");
                            if(relevant && builder.length() > 0)
                                builder.append("\n");
                        }
                        String value = builder.toString();
                        // Several RESI or ADDR blocks on one person are joined with a newline.
                        if(!obj.address.isEmpty())
                            obj.address += "\n";
                        obj.address += value;
                    }
                    else if(line.tag.equals("OCCU"))
                    {
                        // readText leaves the cursor after the OCCU line and its CONT lines.
                        String value = readText(lc);
                        if(!obj.occupation.isEmpty())
                            obj.occupation += "\n";
                        obj.occupation += value;
                    }
                    else if(line.tag.equals("NOTE"))
                    {
                        // A NOTE value may be an xref such as "@N1@"; it is kept as text here and
                        // replaced by resolveXrefs after the walk.
                        String value = readText(lc);
                        if(!obj.note.isEmpty())
                            obj.note += "\n";
                        obj.note += value;
                    }
                    else
                    {
                        //unknown tag, left unused
                        lc.next();
                    }
                }
                continue;
            }
            if(line.value.equals("FAM"))
            {
                //couple record
                Pair obj = new Pair();
                line = lc.current();
                // For "0 @F3@ FAM" the id is 3, and a zero id marks family ids as zero-based.
                obj.id = parseIntBetween(line.tag, "@F", "@");
                if(obj.id == 0)
                    familyIdsFromZero = true;
                owner.pairs.add(obj);
                line.used = true;
                lc.next();
                while(true)
                {
                    line = lc.current();
                    if(line == null || line.level <= 0)
                        break;
                    // Recognised tags fall through to the shared mark-and-advance at the end of
                    // the loop. NOTE and unknown tags advance the cursor themselves and continue,
                    // so they are not advanced twice.
                    if(line.tag.equals("HUSB"))
                        obj.maleId = parseIntBetween(line.raw, "@I", "@");
                    else if(line.tag.equals("WIFE"))
                        obj.femaleId = parseIntBetween(line.raw, "@I", "@");
                    else if(line.tag.equals("MARR"))
                    {
                        // MARR Y sets status 1, and any other MARR value keeps the current status.
                        // DIV sets 2, so the result depends on order when both appear.
                        int status = line.value.equals("Y")? 1 : 0;
                        if(status != 0)
                            obj.status = status;
                    }
                    else if(line.tag.equals("DIV"))
                        obj.status = 2;
                    else if(line.tag.equals("NOTE"))
                    {
                        String value = readText(lc);
                        if(!obj.note.isEmpty())
                            obj.note += "\n";
                        obj.note += value;
                        continue;
                    }
                    else if(!line.tag.equals("CHIL") && !line.tag.equals("TYPE"))
                    {
                        //unknown tag, left unused
                        lc.next();
                        continue;
                    }
                    line.used = true;
                    lc.next();
                }
                continue;
            }
            // Shared notes look like "0 @N1@ NOTE text". The tag is the xref, and the value
            // without its first five characters ("NOTE ") is the first text line. A value of just
            // "NOTE" gives empty text.
            if(line.value.startsWith("NOTE"))
            {
                //free text of the note is either the rest of the line or
                //a continuation line after that; collect it in a map of
                //known xrefs
                StringBuilder builder = new StringBuilder();
                line = lc.current();
                int level = line.level;
                String xref = line.tag;
                String value = line.value.length() >= 5? line.value.substring(5) : "";
                while(true)
                {
                    builder.append(value);
                    line.used = true;
                    lc.next();
                    line = lc.current();
                    //sub-lines other than CONT are left unused
                    while(line != null && line.level > level && !line.tag.equals("CONT"))
                    {
                        lc.next();
                        line = lc.current();
                    }
                    if(line == null || line.level <= level)
                        break;
                    builder.append("\n");
                    value = line.value;
                }
                // Stored under the xref so that resolveXrefs can replace references to it in
                // person and pair notes.
                xrefNotes.put(xref, builder.toString());
                continue;
            }
            // Only a record whose tag is exactly @SUBM@ lands here. It is skipped without marking,
            // so its lines remain unused.
            if(line.tag.equals("@SUBM@"))
            {
                //submitter record (skip)
                skipSubtree(lc, false);
                continue;
            }
            // Reading stops at the trailer, so any lines after it stay unused and appear in the
            // report.
            if(line.tag.equals("TRLR"))
            {
                //trailer line; flag used and exit
                lc.next();
                line.used = true;
                break;
            }
            //some other record line, skip
            skipSubtree(lc, false);
        }
        //convert zero-based IDs to the app's one-based scheme
        if(individualIdsFromZero)
        {
            for(Person person : owner.persons)
                person.personId++;
            for(Pair pair : owner.pairs)
            {
                pair.femaleId++;
                pair.maleId++;
            }
        }
        else
        {
            for(Person person : owner.persons)
            {
                if(person.personId == -1)
                    person.personId = 0;
            }
        }
        // Family ids are shifted the same way. A parent link of -1 (none) becomes 0 instead of
        // being shifted, so no family is 0 in both cases.
        if(familyIdsFromZero)
        {
            for(Pair pair : owner.pairs)
                pair.id++;
            for(Person person : owner.persons)
            {
                if(person.parentsId == -1)
                    person.parentsId = 0;
                else
                    person.parentsId++;
                if(person.adoptiveParentsId == -1)
                    person.adoptiveParentsId = 0;
                else
                    person.adoptiveParentsId++;
            }
        }
        else
        {
            for(Person person : owner.persons)
            {
                if(person.parentsId == -1)
                    person.parentsId = 0;
                if(person.adoptiveParentsId == -1)
                    person.adoptiveParentsId = 0;
            }
        }
        //postprocess: replace any xrefs in notes
        for(Person person : owner.persons)
        {
            if(!person.note.isEmpty() && person.note.contains("@"))
                person.note = resolveXrefs(person.note);
        }
        for(Pair pair : owner.pairs)
        {
            if(!pair.note.isEmpty() && pair.note.contains("@"))
                pair.note = resolveXrefs(pair.note);
        }
        //list lines that were ignored
        StringBuilder builder = new StringBuilder();
        Set<String> ignored = new HashSet<>();
        for(Line entry : lines)
        {
            if(entry.used)
                continue;
            int lineNumber = entry.index + 1;
            String usableTag = entry.tag;
            if(usableTag.startsWith("_"))
                ignored.add(usableTag);
            else
            {
                String usable = entry.raw;
                builder.append(lineNumber + ": " + usable);
                builder.append("\n");
            }
        }
        if(ignored.size() > 0)
        {
            builder.append(AppUtils.getString2(R.string.s_non_standard_tags));
            builder.append(":\n");
            for(String entry : ignored)
            {
                builder.append(entry);
                builder.append("\n");
            }
        }
        String usable = builder.toString();
        // The dialog appears only when something was left unused.
        if(usable.length() > 0)
        {
            AppUtils.createMessageDialog(R.string.s_ignored_lines, usable).show();
        }
    }

    //concatenates a long text possibly extended by CONT lines
    public final String readText(LineCursor lc)
    {
        // Starts with the current line's value and appends each directly following deeper CONT
        // line after a newline. The first deeper line that is not CONT, or any line at the same or
        // a lower level, stops it and leaves the cursor there. The starting line and each appended
        // CONT line are marked used.
        StringBuilder builder = new StringBuilder();
        Line line = lc.current();
        int level = line.level;
        builder.append(line.value);
        while(true)
        {
            line.used = true;
            lc.next();
            line = lc.current();
            if(line == null || line.level <= level)
                break;
            if(!line.tag.equals("CONT"))
                break;
            builder.append("\n");
            builder.append(line.value);
        }
        return builder.toString();
    }

    public void skipSubtree(LineCursor lc, boolean setUsed)
    {
        // Moves the cursor past the current line and all deeper lines after it, stopping at the
        // next line of the same or a lower level, or past the end. With setUsed, the skipped lines
        // are marked used so they stay out of the report.
        Line line = lc.current();
        if(setUsed)
            line.used = true;
        int startLevel = line.level;
        while(true)
        {
            lc.next();
            line = lc.current();
            if(line == null || line.level <= startLevel)
                break;
            if(setUsed)
                line.used = true;
        }
    }

    /**
     * One parsed input line. level stays -1, and tag and value stay empty, when the line has fewer
     * than two whitespace-separated tokens, such as a blank line.
     */
    public static class Line
    {
        /**
         * Zero-based position in the file; the report adds one.
         */
        public int index;
        public String raw;
        public int level;
        public String tag;
        public String value;
        /**
         * Set by whichever code consumes the line; lines left false are listed after parsing.
         */
        public boolean used;

        public Line(int index, String text)
        {
            this.index = index;
            raw = text;
            level = -1;
            tag = "";
            value = "";
            used = false;
            // The limit of 3 keeps the spaces inside the value: "2 PLAC New Town, Some Land" gives
            // level 2, tag PLAC and value "New Town, Some Land". A first token that is not a
            // number makes Integer.parseInt throw, and the exception propagates out of
            // parseRecords.
            String split[] = text.split("\\s+", 3);
            if(split.length >= 2)
            {
                level = Integer.parseInt(split[0]);
                tag = split[1];
                value = split.length >= 3? split[2].trim() : "";
            }
        }
    }

    /**
     * A forward-only position over the array shared by all parsing branches. current returns null
     * once past the end, which is the end test every loop uses.
     */
    public static class LineCursor
    {
        public Line[] lines;
        public int pos;

        public LineCursor(Line[] lines)
        {
            this.lines = lines;
            pos = 0;
        }

        public Line current()
        {
            return pos < lines.length? lines[pos] : null;
        }

        public void next()
        {
            pos++;
        }
    }

    public Map<String, String> xrefNotes = new HashMap<>();
    /**
     * Every parsed line, kept after the walk for the unused-line report.
     */
    public Line[] lines;

    @Override
    public void writeRecords(List<Person> persons, List<Pair> pairs) throws Exception
    {
        //conversion of the date format
        String updated = formatDate(AppUtils.getTodayDate());
        //file header metadata
        writer.write("0 HEAD\n");
        writer.write("1 SOUR com.example.famtree\n");
        writer.write("2 NAME " + AppUtils.getString2(R.string.app_name) + " \n");
        writer.write("2 VERS 1.8-27\n");
        writer.write("2 CORP www.vendor.example \n");
        // The family name goes into FILE, which parseRecords reads back into familyName.
        writer.write("1 FILE " + owner.familyName + "\n");
        writer.write("1 DATE " + updated + "\n");
        writer.write("1 SUBM @SUBM@\n");
        writer.write("1 GEDC\n");
        writer.write("2 VERS 5.5.1\n");
        writer.write("2 FORM LINEAGE-LINKED\n");
        writer.write("1 CHAR UTF-8\n");
        //submitter record (@SUBM@)
        writer.write("0 @SUBM@ SUBM\n");
        writer.write("1 NAME Unknown\n");
        //individual records
        String birthName;
        for(Person person : persons)
        {
            // Person ids are written as stored, so a file read with zero-based ids is written back
            // one-based.
            writer.write("0 @I" + person.personId + "@ INDI\n");
            // The name line carries the given name and the slashed surname. It is followed by SURN
            // and GIVN because parseRecords reads only these sub-tags.
            writer.write("1 NAME " + person.firstName + " /" + person.surName + "/\n");
            writer.write("2 SURN " + person.surName + "\n");
            if(!person.firstName.isEmpty())
                writer.write("2 GIVN " + person.firstName + "\n");
            if(!person.nickName.isEmpty())
                writer.write("2 NICK " + person.nickName + "\n");
            // A birth name becomes a second NAME with TYPE birth. On reading, its SURN goes to
            // birthName once surName is filled.
            birthName = person.birthName;
            if(!birthName.isEmpty())
            {
                writer.write("1 NAME /" + birthName + "/\n");
                writer.write("2 SURN " + birthName + "\n");
                writer.write("2 TYPE birth\n");
            }
            // X, the app's value for unknown gender, is written as U.
            char gender = person.gender;
            if(gender == 'X')
                gender = 'U';
            writer.write("1 SEX " + gender + "\n");
            boolean haveBirth = !person.birthDate.isEmpty() || !person.birthPlace.isEmpty();
            if(haveBirth)
            {
                writer.write("1 BIRT\n");
                if(!person.birthDate.isEmpty())
                {
                    String birthDate = person.birthDate;
                    String formatted = formatDate(birthDate);
                    writer.write("2 DATE " + formatted + "\n");
                }
                if(!person.birthPlace.isEmpty())
                    writer.write("2 PLAC " + person.birthPlace + "\n");
            }
            boolean haveDeath = !person.deathDate.isEmpty() || !person.deathPlace.isEmpty();
            if(haveDeath)
            {
                writer.write("1 DEAT\n");
                if(!person.deathDate.isEmpty())
                {
                    String deathDate = person.deathDate;
                    String formatted = formatDate(deathDate);
                    writer.write("2 DATE " + formatted + "\n");
                }
                if(!person.deathPlace.isEmpty())
                    writer.write("2 PLAC " + person.deathPlace + "\n");
            }
            // Only positive ids are written, since 0 means no parents. The adoptive family gets a
            // PEDI adopted line, which parseRecords needs to tell it apart from the birth family.
            if(person.parentsId > 0)
                writer.write("1 FAMC @F" + person.parentsId + "@\n");
            if(person.adoptiveParentsId > 0)
            {
                writer.write("1 FAMC @F" + person.adoptiveParentsId + "@\n");
                writer.write("2 PEDI adopted\n");
            }
            for(Pair pair : person.families)
                writer.write("1 FAMS @F" + pair.id + "@\n");
            // The first two address lines go to ADR1 and ADR2, and the third and any later lines
            // are joined with ", " into ADR3. So "a\nb\nc\nd" writes ADR1 a, ADR2 b and ADR3 "c,
            // d".
            if(!person.address.isEmpty())
            {
                //split into the address lines
                String addr = person.address;
                writer.write("1 RESI \n");
                writer.write("2 ADDR \n");
                String[] parts = addr.split("\n");
                int num = 0;
                if(parts.length > 0)
                    writer.write("3 ADR1 " + parts[num++] + "\n");
                if(num < parts.length)
                    writer.write("3 ADR2 " + parts[num++] + "\n");
                if(num < parts.length)
                {
                    writer.write("3 ADR3 ");
                    writer.write(parts[num++]);
                    while(num < parts.length)
                    {
                        writer.write(", ");
                        writer.write(parts[num++]);
                    }
                    writer.write("\n");
                }
            }
            if(!person.occupation.isEmpty())
                writeTagged(1, "OCCU", person.occupation);
            if(!person.note.isEmpty())
                writeTagged(1, "NOTE", person.note);
        }
        //couple records
        for(Pair pair : pairs)
        {
            // The spouse ids come from the mother and father Person objects, not from femaleId and
            // maleId.
            writer.write("0 @F" + pair.id + "@ FAM\n");
            writer.write("1 WIFE @I" + pair.mother.personId + "@\n");
            writer.write("1 HUSB @I" + pair.father.personId + "@\n");
            // Status 1 writes MARR Y and status 2 writes DIV with a TYPE line; other values write
            // neither.
            if(pair.status == 1)
                writer.write("1 MARR Y\n");
            else if(pair.status == 2)
            {
                writer.write("1 DIV\n");
                writer.write("2 TYPE DIV\n");
            }
            // parseRecords only marks CHIL lines used and links children through FAMC.
            for(Person child : pair.children)
                writer.write("1 CHIL @I" + child.personId + "@\n");
            if(!pair.note.isEmpty())
                writeTagged(1, "NOTE", pair.note);
        }
        // parseRecords stops reading at this trailer.
        writer.write("0 TRLR\n");
    }

    //writes multi-line text as a GEDCOM tag followed by CONT lines
    public final void writeTagged(int level, String tag, String text) throws IOException
    {
        // Writes the first text line on the tag line and each further line as CONT one level
        // deeper, the form readText joins back. For "a\nb" at level 1 with NOTE, the output is "1
        // NOTE a" and "2 CONT b". Callers pass only non-empty text.
        StringBuilder builder = new StringBuilder();
        String[] split = text.split("\n");
        builder.append(level);
        builder.append(" ");
        builder.append(tag);
        builder.append(" ");
        builder.append(split[0]);
        builder.append("\n");
        writer.write(builder.toString());
        for(int i = 1; i < split.length; i++)
        {
            builder.setLength(0);
            builder.append(level + 1);
            builder.append(" ");
            builder.append("CONT");
            builder.append(" ");
            builder.append(split[i]);
            builder.append("\n");
            writer.write(builder.toString());
        }
    }

    public final String resolveXrefs(String raw)
    {
        // Each line starting with @ is replaced by the note stored under exactly that line, or
        // dropped if no note is known. Other lines are kept, and dropped lines leave no gap in the
        // rejoined text.
        String[] parts = raw.split("\n");
        StringBuilder builder = new StringBuilder();
        for(String part : parts)
        {
            String usable = part.startsWith("@") ? xrefNotes.get(part) : part;
            if(usable == null)
                continue;
            if(builder.length() > 0)
                builder.append("\n");
            builder.append(usable);
        }
        return builder.toString();
    }

    /**
     * Turns YYYY-MM-DD into the GEDCOM DD MON YYYY form, leaving out a day or month of 00:
     * YYYY-03-00 gives "MAR YYYY", and YYYY-00-00 gives only the year. Text of four to nine
     * characters is cut to its first four, and shorter text gives an empty string. A month part
     * that is not a number makes Integer.parseInt throw.
     */
    public final String formatDate(String text)
    {
        String result = "";
        if(text.length() >= 10)
        {
            String year = text.substring(0, 4);
            String month = text.substring(5, 7);
            String day = text.substring(8, 10);
            if(!day.equals("00"))
                result += day + " ";
            int monthNumber = Integer.parseInt(month);
            if(monthNumber >= 1)
                result += monthNames[monthNumber - 1] + " ";
            result += year;
        }
        else if(text.length() >= 4)
            result = text.substring(0, 4);
        return result;
    }

    /**
     * Reverses formatDate for full dates: "5 MAR YYYY" becomes "YYYY-03-05", with day and month
     * padded to two digits. With three or more parts and an unknown month name the result is
     * empty. With fewer parts the first part is returned as it is, so a bare year stays a year and
     * empty text stays empty.
     */
    public final String parseDate(String text)
    {
        String result;
        String[] parts = text.split(" ");
        if(parts.length >= 3)
        {
            int index = Arrays.asList(monthNames).indexOf(parts[1]);
            if(index >= 0)
            {
                String day = parts[0];
                String month = String.valueOf(index + 1);
                String year = parts[2];
                result = year;
                day = day.length() >= 2 ? day : "0" + day;
                month = month.length() >= 2 ? month : "0" + month;
                result += "-";
                result += month;
                result += "-";
                result += day;
            }
            else
                result = "";
        }
        else
            result = parts[0];
        return result;
    }

    public GedcomFile(FamilyData owner, Uri uri, String assetPath)
    {
        // owner is the FamilyData that parsing fills and whose familyName and lists are written.
        super(owner, uri, assetPath);
    }
}
