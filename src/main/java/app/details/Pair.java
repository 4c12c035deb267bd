package app.details;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Family: The two partners (mother and father), their status, a note and their children.
 */
public class Pair {


	/**
	 * The order must match valuesArray. toInsertSql assumes exactly five entries in both arrays.
	 */
	public static String[] columnNames() {
		return new String[]{"ID", "FemaleID", "MaleID", "Status", "Note"};
	}

	public static String createTableSql() {
		final String[] cols = columnNames();
		// Gives "(ID INTEGER PRIMARY KEY,FemaleID INTEGER,MaleID INTEGER,Status INTEGER,Note
		// TEXT)".
		StringBuilder sb = new StringBuilder("(").append(cols[0]).append(" INTEGER PRIMARY KEY,");
		sb.append(cols[1]).append(" INTEGER,");
		sb.append(cols[2]).append(" INTEGER,");
		sb.append(cols[3]).append(" INTEGER,");
		sb.append(cols[4]).append(" TEXT)");
		return sb.toString();
	}

	public int id;
	public int femaleId;
	public int maleId;
	public int status;
	public String note = "";
	public Person mother;
	public Person father;
	// Reference list of children.
	public List<Person> children = new ArrayList<>();

	/**
	 * Get the partner of the given person in this family.
	 * @param aPerson The person (mother or father).
	 * @return The father if aPerson is the female partner, else the mother.
	 */
	public Person spouseOf(Person aPerson) {
		final Person pSpouse;
		// Any other person, including one who is not in this family, gets the mother.
		if(aPerson.personId == femaleId ) pSpouse = father;
		else pSpouse = mother;
		return pSpouse;
	}

	/**
	 * Generate the values of this family as insert command for an SQL Database.
	 * @param aWithColNames True to include the column names in the SQL text, false if only the field values are included.
	 * @return SQL text.
	 */
	public StringBuilder toInsertSql(boolean aWithColNames) {
		int i= 0;
		final String[] mCols = columnNames();
		final String[] mVals = valuesArray();
		final StringBuilder sb = new StringBuilder();
		if(aWithColNames) {
			sb.append(" (");
			for(i= 0; i < 5; i++) {
				if(i > 0) sb.append(",");
				sb.append(mCols[i]);
			}
			sb.append(") ");
		}
		sb.append(" VALUES(");
		for(i= 0; i < 5; i++) {
			if(i > 0) sb.append(",");
			// Every value goes through quoteSql, the numbers as well.
			sb.append(AppUtils.quoteSql(mVals[i]));
		}
		sb.append(")");
		return sb;
	}

	public String[] valuesArray() {
		return new String[] { Integer.toString(id), Integer.toString(femaleId), Integer.toString(maleId),
				Integer.toString(status), note };
	}

	/**
	 * Get a string with the symbol of the status of this family.
	 * @return Status symbol.
	 */
	public String statusSymbol() {
		String  s;
		// Status 1 means married, 2 means divorced, and any other value means an unmarried
		// partnership.
		if(status == 1) s = "\u26AD\uFE0E"; // Marriage symbol.
		else if(status == 2) s = "\u26AE\uFE0E"; // Divorce symbol.
		else s = "\u26AF\uFE0E"; // Unmarried partnership symbol.
		return s;
	}

	/**
	 * Compares families by their IDs.
	 */
	public static class IdComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			final Pair l1 = (Pair)o1;
			final Pair l2 = (Pair)o2;
			final int s1 = l1.id;
			final int s2 = l2.id;
			// Compares explicitly instead of subtracting, so ids near the int limits cannot
			// overflow.
			return (s1 < s2 ? -1 : (s1 > s2 ? 1 : 0));
		}
	}

} // Pair.
