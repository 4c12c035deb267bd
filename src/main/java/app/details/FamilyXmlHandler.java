/*
 * Writes a family's persons and pairs to an XML document through the inherited writer, and reads
 * such a document back into the owner's lists through the inherited reader. writeRecords emits a
 * root element carrying the family name, version and the current date, then one element per person
 * and per pair, with one child element per non-empty field; writeTag and writeElement build those
 * pieces. parseRecords sets up a pull parser and hands it to readFile. readFile rebuilds Person
 * and Pair objects by matching element names against the same Person.getColumnNames and
 * Pair.columnNames arrays used for writing.
 */
package app.details;

import android.net.Uri;

import ch.almetra.famtree.pro.R;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FamilyXmlHandler extends DataTransfer {

    public FamilyXmlHandler(FamilyData data, Uri file, String assetPath) {
        super(data, file, assetPath);
    }


    /**
     * Writes an opening tag with an ID attribute when id is positive, and a closing tag otherwise;
     * callers pass 0 to close, so a record's id must be positive for its element to open. For tag
     * "P" and id 7 the output is <P ID='7'> and a newline.
     */
    public final void writeTag(final OutputStreamWriter out, final String tag, final int id) throws IOException {
        if (id > 0) {
            out.write("<");
            out.write(tag);
            out.write(" ID='");
            out.write(Integer.toString(id));
            out.write("'>\n");
        } else {
            out.write("</");
            out.write(tag);
            out.write(">\n");
        }
    }

    /**
     * An empty value writes nothing, so when the file is read back that field's end tag never
     * appears and the field keeps what a new Person or Pair holds.
     */
    public final void writeElement(final OutputStreamWriter out, final String key, final String value) throws IOException {
        if (!value.isEmpty()) {
            out.write("    <");
            out.write(key);
            out.write(">");
            out.write(escapeXml(value));
            out.write("</");
            out.write(key);
            out.write(">\n");
        }
    }

    // escape characters with a special meaning in XML text and attribute values
    private static String escapeXml(final String text) {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again: "<" becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }


    /**
     * Attribute values are quoted with single quotes, which escapeXml also escapes, so a family
     * name containing an apostrophe cannot end the attribute early; the date string is written
     * unescaped.
     */
    @Override
    public void writeRecords(List<Person> persons, List<Pair> pairs) throws IOException {
        String today = AppUtils.getTodayDate();
        // header
        writer.write("<?xml version='1.0' encoding='UTF-8'?>\n");
        writer.write("<");
        writer.write(AppUtils.getString2(R.string.tag_Family));
        writer.write(" ");
        writer.write(AppUtils.getString2(R.string.tag_Name));
        writer.write("='");
        writer.write(escapeXml(owner.familyName));
        writer.write("' ");
        writer.write(AppUtils.getString2(R.string.tag_Version));
        writer.write("='");
        writer.write(escapeXml(owner.fileVersion));
        writer.write("' ");
        writer.write(AppUtils.getString2(R.string.tag_Updated));
        writer.write("='");
        writer.write(today);
        writer.write("'>\n");

        // write persons
        String[] columnNames = Person.getColumnNames();
        String[] pairColumns = Pair.columnNames();
        // count rises after each person is written and the loop stops once it exceeds
        // AppUtils.maxEntries(), so at most maxEntries()+1 persons are written; with a limit of 50
        // the loop breaks right after the 51st.
        int count = 0;
        for (Person person : persons) {
            String[] values = person.toFieldArray();

            writeTag(writer, AppUtils.getString2(R.string.tag_Person), person.personId);
            for (int i = 1; i < 15; i++) {
                // Columns 6 and 7 are left out when they hold "0", so reading the file back leaves
                // parentsId and adoptiveParentsId as a new Person sets them.
                boolean isZero = (i == 6 || i == 7) && values[i].equals("0");
                if (!isZero)
                    writeElement(writer, columnNames[i], values[i]);
            }
            writeTag(writer, AppUtils.getString2(R.string.tag_Person), 0);

            count++;
            if (count > AppUtils.maxEntries())
                break;
        }

        // write pairs
        for (Pair p : pairs) {
            String[] values = p.valuesArray();
            writeTag(writer, AppUtils.getString2(R.string.tag_Pair), p.id);
            // The pair's id goes into the ID attribute of the opening tag, and fields 1 to 4
            // become child elements.
            for (int i = 1; i < 5; i++) {
                writeElement(writer, pairColumns[i], values[i]);
            }
            writeTag(writer, AppUtils.getString2(R.string.tag_Pair), 0);
        }

        // footer
        writer.write("</");
        writer.write(AppUtils.getString2(R.string.tag_Family));
        writer.write(">\n");
    }


    /**
     * START_TAG of a person or pair creates the object, appends it to the owner's list at once and
     * makes it current, clearing the other kind so only one record is current. TEXT keeps the
     * trimmed text, and END_TAG of a field assigns it to the current record. A missing or
     * non-numeric ID makes Integer.parseInt throw NumberFormatException, which parseRecords does
     * not convert.
     */
    public void readFile(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        String[] personColumns = Person.getColumnNames();
        String[] pairColumns = Pair.columnNames();

        int eventType = xmlPullParser.getEventType();
        Person tmp = null;
        Pair tmpPair = null;
        String text = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tag = xmlPullParser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (tag.equals(AppUtils.getString2(R.string.tag_Family))) {
                        owner.familyName = xmlPullParser.getAttributeValue(null, AppUtils.getString2(R.string.tag_Name));
                        owner.fileVersion = xmlPullParser.getAttributeValue(null, AppUtils.getString2(R.string.tag_Version));
                        owner.fileUpdated = xmlPullParser.getAttributeValue(null, AppUtils.getString2(R.string.tag_Updated));

                    } else if (tag.equals(AppUtils.getString2(R.string.tag_Person))) {
                        tmpPair = null;
                        tmp = new Person();
                        owner.persons.add(tmp);
                        tmp.personId = Integer.parseInt(xmlPullParser.getAttributeValue(null, "ID"));

                    } else if (tag.equals(AppUtils.getString2(R.string.tag_Pair))) {
                        tmp = null;
                        tmpPair = new Pair();
                        owner.pairs.add(tmpPair);
                        tmpPair.id = Integer.parseInt(xmlPullParser.getAttributeValue(null, "ID"));
                    }
                    break;

                case XmlPullParser.TEXT:
                    text = xmlPullParser.getText().trim();
                    break;

                case XmlPullParser.END_TAG:
                    // person
                    if (tag.equals(personColumns[1])) {
                        tmp.firstName = text;
                    } else if (tag.equals(personColumns[2])) {
                        tmp.surName = text;
                    } else if (tag.equals(personColumns[3])) {
                        tmp.birthName = text;
                    } else if (tag.equals(personColumns[4])) {
                        tmp.nickName = text;
                    } else if (tag.equals(personColumns[12])) {
                        tmp.address = text;
                    } else if (tag.equals(personColumns[5])) {
                        tmp.gender = text.charAt(0);
                    } else if (tag.equals(personColumns[6])) {
                        if (!text.isEmpty())
                            tmp.parentsId = Integer.parseInt(text);
                    } else if (tag.equals(personColumns[7])) {
                        if (!text.isEmpty())
                            tmp.adoptiveParentsId = Integer.parseInt(text);
                    } else if (tag.equals(personColumns[8])) {
                        tmp.birthDate = text;
                    } else if (tag.equals(personColumns[9])) {
                        tmp.birthPlace = text;
                    } else if (tag.equals(personColumns[10])) {
                        tmp.deathDate = text;
                    } else if (tag.equals(personColumns[11])) {
                        tmp.deathPlace = text;
                    } else if (tag.equals(personColumns[13])) {
                        tmp.occupation = text;
                    } else if (tag.equals(personColumns[14])) {
                        // The note column is shared: it goes to the current person if there is
                        // one, otherwise to the current pair.
                        if (tmp != null)
                            tmp.note = text;
                        else if (tmpPair != null)
                            tmpPair.note = text;

                    // pair
                    } else if (tag.equals(pairColumns[1])) {
                        tmpPair.femaleId = Integer.parseInt(text);
                    } else if (tag.equals(pairColumns[2])) {
                        tmpPair.maleId = Integer.parseInt(text);
                    } else if (tag.equals(pairColumns[3])) {
                        tmpPair.status = Integer.parseInt(text);
                    }
                    break;
            }
            eventType = xmlPullParser.next();
        }
        // The limit is checked only after the whole file is read, so every person is already in
        // owner.persons when the truncation warning is thrown; the free version skips the check.
        if (!AppUtils.isFreeVersion() && owner.persons.size() > AppUtils.maxEntries()) {
            String msg = AppUtils.getString2(R.string.warn_family_truncated);
            throw new IOException (msg);
        }
    }


    @Override
    public void parseRecords() throws IOException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(reader);
            readFile(xmlPullParser);

        } catch (XmlPullParserException e) {
            // Parse errors reach callers as IOException carrying only the line number, the same
            // type as write and truncation errors.
            throw new IOException("Line number: " + e.getLineNumber());
        }
    }
}
