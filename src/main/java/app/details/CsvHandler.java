/*
 * Imports and exports a family as separator-delimited text. parseRecords reads the whole input
 * into one buffer and splits it into records of values, honouring quotes. It turns rows tagged
 * Family, Person or Pair into the owner's info fields, persons and pairs, and collects rows it
 * could not use into one warning dialog. writeRecords emits an upper-case header row plus data
 * rows for each of the three kinds, passing every data value through escapeField so parseRecords
 * can split it back. Both sides use the separator read from preferences when the handler is built.
 */
package app.details;

import android.net.Uri;

import ch.almetra.famtree.pro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CsvHandler extends DataTransfer
{
    private static final String COMMA = ",";

    /**
     * First character of the stored separator preference, comma when the key is absent; parsing
     * and writing both use it, so an export read back with a different setting splits differently.
     */
    public final char separator;

    public CsvHandler(FamilyData ownerRef, Uri uri, String assetPath)
    {
        super(ownerRef, uri, assetPath);

        separator = AppUtils.preferences.getString("key_csv_separator", COMMA)
                .charAt(0);
    }

    @Override
    public void parseRecords() throws IOException
    {
        // read all lines from reader
        String line;
        // Every line is re-terminated with \n, so a non-empty buffer always ends in a newline and
        // the last unquoted value is closed by it like any other.
        StringBuilder buffer = new StringBuilder();
        while((line = reader.readLine()) != null)
        {
            buffer.append(line);
            buffer.append("\n");
        }

        List<String> ignoredLines = new ArrayList<>();
        // Counts records rather than physical lines, so after a quoted value spanning a line break
        // the reported number falls behind the line in the file.
        int lineNumber = 0;
        int startIndex = 0;
        // parse all records
        while (startIndex < buffer.length())
        {
            // parse one record
            lineNumber++;
            int recordStart = startIndex;
            List<String> values = new ArrayList<>();
            int endIndex = buffer.length();
            StringBuilder valueBuffer = new StringBuilder();
            boolean endOfRecord = false;
            while (!endOfRecord)
            {
                if (startIndex >= endIndex)
                {
                    // Last value is blank?
                    if (buffer.charAt(endIndex - 1) == ',')
                    {
                        // store value
                        values.add("");
                    }
                    break;
                }

                // A separator where a value should start yields an empty value, e.g. a,,b gives a,
                // an empty value, then b.
                if (buffer.charAt(startIndex) == separator)
                {
                    // store empty value
                    values.add("");
                    valueBuffer.setLength(0);
                    startIndex++;
                }
                else if (buffer.charAt(startIndex) == '"')
                {
                    // quoted value, an unterminated one is dropped
                    while (++startIndex < endIndex)
                    {
                        if (buffer.charAt(startIndex) == '"')
                        {
                            // doubled quote stands for one quote
                            if (++startIndex < endIndex && buffer.charAt(startIndex) == '"')
                            {
                                valueBuffer.append('"');
                                continue;
                            }
                            // store value
                            values.add(valueBuffer.toString());
                            valueBuffer.setLength(0);
                            if (startIndex < endIndex)
                            {
                                // A separator right after the closing quote is consumed and the
                                // record goes on; a newline or the buffer end ends the record.
                                if (buffer.charAt(startIndex) == separator)
                                {
                                    startIndex++;
                                    break;
                                }
                                // further text after the closing quote is a new value
                                if (buffer.charAt(startIndex) != '\n')
                                {
                                    break;
                                }
                                startIndex++;
                            }
                            endOfRecord = true;
                            break;
                        }
                        valueBuffer.append(buffer.charAt(startIndex));
                    }
                }
                else
                {
                    // An unquoted value runs to the next separator or newline and that terminator
                    // is consumed; only a newline ends the record, so with a comma separator x,y\n
                    // gives two values and stops after y.
                    while (startIndex < endIndex && buffer.charAt(startIndex) != separator && buffer.charAt(startIndex) != '\n')
                    {
                        valueBuffer.append(buffer.charAt(startIndex));
                        startIndex++;
                    }
                    // store value
                    values.add(valueBuffer.toString());
                    valueBuffer.setLength(0);
                    if (startIndex < endIndex)
                    {
                        startIndex++;
                        if (buffer.charAt(startIndex - 1) == '\n') endOfRecord = true;
                    }
                }
            }

            // handle value list (= parsed line)
            boolean finished = true;
            final String[] vs = values.toArray(new String[0]);
            // The list is empty only when no value was stored, such as a record that starts with
            // an unterminated quoted value; it is then reported as ignored.
            if (vs.length >= 1)
            {
                // A first value matching none of the three tags leaves finished true, so such
                // rows, including the upper-case header rows writeRecords emits, are skipped
                // without a warning.
                if (vs[0].equals("Family"))
                {
                    // Info values start after the tag at index 1; the owner's result decides
                    // whether the row counts as used.
                    finished = owner.loadInfoFields(vs, 1);
                }
                else if (vs[0].equals("Person"))
                {
                    final Person person = new Person();
                    // A person needs the tag plus at least 15 values, and extra values are
                    // ignored; an id that parses to 0 or less marks the row unused.
                    if (vs.length - 1 >= 15)
                    {
                        person.personId = AppUtils.parseIntOrDefault(vs[1], 0);
                        person.firstName = vs[2];
                        person.surName = vs[3];
                        person.birthName = vs[4];
                        person.nickName = vs[5];
                        person.gender = vs[6].length() > 0 ? vs[6].charAt(0) : 'X';
                        person.parentsId = AppUtils.parseIntOrDefault(vs[7], 0);
                        person.adoptiveParentsId = AppUtils.parseIntOrDefault(vs[8], 0);
                        person.birthDate = vs[9];
                        person.birthPlace = vs[10];
                        person.deathDate = vs[11];
                        person.deathPlace = vs[12];
                        person.address = vs[13];
                        person.occupation = vs[14];
                        person.note = vs[15];

                        finished = person.personId > 0;
                    }
                    else
                    {
                        finished = false;
                    }
                    // The person is added even when the row was short or lacked a valid id; the
                    // row is then only reported as ignored.
                    owner.persons.add(person);
                }
                else if (vs[0].equals("Pair"))
                {
                    final Pair pair = new Pair();
                    if (vs.length - 1 < 5)
                    {
                        finished = false;
                    }
                    else
                    {
                        pair.id = AppUtils.parseIntOrDefault(vs[1], 0);
                        pair.femaleId = AppUtils.parseIntOrDefault(vs[2], 0);
                        pair.maleId = AppUtils.parseIntOrDefault(vs[3], 0);
                        pair.status = AppUtils.parseIntOrDefault(vs[4], 0);
                        pair.note = vs[5];
                    }
                    // As with persons, a short row still adds a pair left with its default fields.
                    owner.pairs.add(pair);
                }
            }
            else
            {
                finished = false;
            }

            if (!finished)
            {
                // The warning shows the record's raw text, trimmed and cut to at most 30
                // characters, e.g. "7: Person,abc...".
                line = buffer.substring(recordStart, startIndex).trim();
                int len = line.length();
                if (len > 30) len = 30;
                ignoredLines.add(lineNumber + ": " + line.substring(0, len) + "...");
            }

        }

        StringBuilder sb = new StringBuilder();
        for (String entry : ignoredLines)
        {
            sb.append(entry);
            sb.append("\n");
        }

        if (sb.length() > 0)
        {
            // show warning: line ignored
            AppUtils.createMessageDialog(R.string.s_ignored_lines,
                        sb.toString()).show();
        }
    }

    public final String escapeField(String value)
    {
        // Quoting is needed for a line break, a quote or the separator; quotes are doubled first,
        // so with a comma separator a"b,c becomes "a""b,c".
        boolean need_quote = value.indexOf("\n") >= 0;

        if (value.indexOf("\"") >= 0)
        {
            need_quote = true;
            value = value.replaceAll("\"", "\"\"");
        }

        if (value.indexOf(separator) >= 0)
        {
            need_quote = true;
        }

        if(need_quote)
        {
            value = '"' + value + '"';
        }

        return value;
    }

    @Override
    public void writeRecords(List<Person> personList, List<Pair> pairList) throws IOException
    {
        StringBuilder buf = new StringBuilder();
        // Header rows write the first 5, 15 and 5 column names unescaped, so the name arrays need
        // at least that many entries.
        String[] infoArray = FamilyData.infoColumns();

        // write info header
        buf.append("FAMILY");
        for (int i = 0; i < 5; i++)
        {
            buf.append(separator);
            buf.append(infoArray[i]);
        }
        buf.append("\n");
        writer.write(buf.toString());
        buf.setLength(0);

        // write info record
        buf.append(AppUtils.getString2(R.string.tag_Family));
        String[] infoValues = owner.infoValues();
        infoValues[4] = AppUtils.getTodayDate();  // set today's date
        for (int i = 0; i < 5; i++)
        {
            String field = escapeField(infoValues[i]);
            buf.append(separator);
            buf.append(field);
        }
        buf.append("\n");
        writer.write(buf.toString());

        // write person list, use columnNames just as header
        String[] personColumns = Person.getColumnNames();
        buf.setLength(0);
        buf.append("PERSON");
        for (int i = 0; i < 15; i++)
        {
            buf.append(separator);
            buf.append(personColumns[i]);
        }
        buf.append("\n");
        writer.write(buf.toString());

        for(Person y : personList)
        {
            buf.setLength(0);
            buf.append(AppUtils.getString2(R.string.tag_Person));
            String[] values = y.toFieldArray();
            // Fifteen fields after the tag match the 15 values parseRecords requires after a
            // Person tag.
            for(int i = 0; i < 15; i++)
            {
                String field = escapeField(values[i]);
                buf.append(separator);
                buf.append(field);
            }
            buf.append("\n");
            writer.write(buf.toString());
        }

        // write pair list
        buf.setLength(0);
        String[] pairColumns = Pair.columnNames();
        buf.append("PAIR");
        for (int i = 0; i < 5; i++)
        {
            buf.append(separator);
            buf.append(pairColumns[i]);
        }
        buf.append("\n");
        writer.write(buf.toString());

        for(Pair y : pairList)
        {
            buf.setLength(0);
            buf.append(AppUtils.getString2(R.string.tag_Pair));
            String[] values = y.valuesArray();
            // Five fields after the tag match the minimum parseRecords accepts for a Pair.
            for(int i = 0; i < 5; i++)
            {
                String field = escapeField(values[i]);
                buf.append(separator);
                buf.append(field);
            }
            buf.append("\n");
            writer.write(buf.toString());
        }
    }

}
