/*
 * Builds and shows a scrolling list about the activity's current person. It starts with that
 * person's own non-empty fields, then lists partners, children, in-laws and grandchildren. Next
 * come the shown parent pair with siblings and their families, then each parent's parents with
 * their children. Every section is flattened into Row objects that a DetailAdapter renders, and
 * tapping a row that carries a person makes that person current and rebuilds the list. The
 * fragment registers with MainActivity in onCreate, and populateList needs that activity reference
 * and the list view found in onCreateView.
 */
package app.details;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import ch.almetra.famtree.MainActivity;
import ch.almetra.famtree.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows the details of the current person and its relatives.
 */

public class DetailsFragment extends Fragment {

    /**
     * Set in onCreate; populateList and openPerson use it to read and change the current person.
     */
    public MainActivity activity;
    /**
     * Found in onCreateView; populateList sets a new adapter on it each time it runs.
     */
    public ListView listView;
    /**
     * Replaced on every populateList call with an adapter over the freshly built rows.
     */
    public DetailAdapter adapter;

	/**
	 * Builds styled text for one person: the name on a gender-coloured background, italic unless
	 * aUnderlined is true, the id in grey parentheses, birth and death years, a gender sign, the
	 * numeric personId and an optional trailing text. For example, Anna Muster with id "12", a
	 * birth year of 1950, gender F, personId 12 and an empty aPretext gives "Anna Muster (12)
	 * *1950 ♀12", with no space before the final number.
	 */
	public SpannableStringBuilder formatPerson(final Person p, final String id, boolean aUnderlined, final String aPretext) {
		final SpannableStringBuilder sb = new SpannableStringBuilder();
		final BackgroundColorSpan mCss = new BackgroundColorSpan(AppUtils.sexColor(p.gender));
		final ForegroundColorSpan mCsID = new ForegroundColorSpan(AppUtils.getColor(R.color.grey_text)); // grey meta-font

		final String name = p.firstName + ' ' + p.surName;
		final String personID = "(" + id + ")";

		// appendSpan returns the start and end of the appended name, and the italic span reuses
		// them so it covers exactly the name.
		final int[] mEnd = AppUtils.appendSpan(sb, name, mCss, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if(!aUnderlined) sb.setSpan(new StyleSpan(Typeface.ITALIC), mEnd[0], mEnd[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		sb.append(" ");
		AppUtils.appendSpan(sb, personID, mCsID, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Empty dates add nothing, so a person without dates gets no star or dagger.
		if(!p.birthDate.isEmpty()) sb.append(" *").append(AppUtils.yearOf(p.birthDate));
		if(!p.deathDate.isEmpty()) sb.append(" \u2020").append(AppUtils.yearOf(p.deathDate));
		// The text presentation selector U+FE0E keeps the signs from rendering as coloured emoji;
		// any gender other than F or M gets a circle.
		sb.append(" ").append(p.gender == 'F' ? "\u2640\uFE0E" : (p.gender == 'M' ? "\u2642\uFE0E" : "\u25CB\uFE0E"));

		sb.append(Integer.toString(p.personId));
		if(!aPretext.isEmpty()) sb.append(" ").append(aPretext);
		return sb;
	}

  /**
   * This fragment view data structure.
   */
  public static class Row {
      /** The person to show information about in this row. */
      public Person person = null;
      /** A text entry in this row. */
      public String title = "", prefix = "", name = "", value="", text="";
      /** True if the row is selectable. */
	  public boolean selectable = true;
      /** Type of the row. */
      public int rowType = 0;
  } // Row.

	/**
	 * Rebuilds the whole row list from scratch for the current person and installs it, or returns
	 * without touching the list when there is no current person. The order of the blocks below is
	 * the order shown on screen.
	 */
	public final void populateList() {
		final Person pCurrent = activity.getCurrentPerson();
		if(pCurrent == null) return; // No current person.
		// The parent pair shown for the current person; when it is null, the parent, sibling and
		// grandparent blocks are all skipped.
		final Pair pair = activity.currentPair();
		final List<Row> rows = new ArrayList<>();
		Row l;
		int numFam, numCh, numGrandCh, i, j, k, n, num;
		Pair fam, childFam;
		Person pPartner, child, gCh, spouse;
        final char genderCurrent = pCurrent.gender;
		// Current person:
		l = new Row();
		// Section title rows carry only a title and no person, so tapping them does nothing.
		l.title = AppUtils.getString2(R.string.s_current_person);
		rows.add(l);
        String sGender = AppUtils.getString2(genderCurrent == 'F' ? R.string.label_gender_female : (genderCurrent == 'M' ? R.string.label_gender_male : R.string.label_gender_other)); // "female", "male" or "other"
        // Number rows are dropped when the value is 0 and text rows when the text is empty, so
        // only filled fields appear; a text field yields a label row followed by a value row.
        addNumberRow(rows, "ID", pCurrent.personId);
		addTextRow(rows, AppUtils.getString2(R.string.label_firstname), pCurrent.firstName);
        addTextRow(rows, AppUtils.getString2(R.string.label_surname), pCurrent.surName);
        addTextRow(rows, AppUtils.getString2(R.string.label_birthname), pCurrent.birthName);
        addTextRow(rows, AppUtils.getString2(R.string.label_nickname), pCurrent.nickName);
        addTextRow(rows, AppUtils.getString2(R.string.label_gender), sGender);
        addNumberRow(rows, AppUtils.getString2(R.string.label_parents_id), pCurrent.parentsId);
        addNumberRow(rows, AppUtils.getString2(R.string.label_adoptive_parents_id), pCurrent.adoptiveParentsId);
        addTextRow(rows, AppUtils.getString2(R.string.label_birthdate), AppUtils.formatDate(pCurrent.birthDate));
        addTextRow(rows, AppUtils.getString2(R.string.label_birthplace), pCurrent.birthPlace);
        addTextRow(rows, AppUtils.getString2(R.string.label_deathdate), AppUtils.formatDate(pCurrent.deathDate));
        addTextRow(rows, AppUtils.getString2(R.string.label_deathplace), pCurrent.deathPlace);
        addTextRow(rows, AppUtils.getString2(R.string.label_address), pCurrent.address);
        addTextRow(rows, AppUtils.getString2(R.string.label_occupation), pCurrent.occupation);
        addTextRow(rows, AppUtils.getString2(R.string.label_note), pCurrent.note);
		// Descendants:
		numFam = pCurrent.families.size();
		// Descendants block: the current person first, then for each partnership the partner, an
		// optional note row, each child, each child's partner and that partnership's children.
		if(numFam > 0) {
			l = new DetailsFragment.Row();
			l.title = AppUtils.getString2(R.string.detail_descendants);
			rows.add(l);
			l = new DetailsFragment.Row();
			l.person = pCurrent;
			l.value = AppUtils.getString2(R.string.p_main_person);
			rows.add(l);
			for(i = 0; i < numFam; i ++) {
				fam = pCurrent.families.get(i);
				// pPartner.gender is read with no null check, so this path relies on each family
				// of the current person having both partners set.
				pPartner = pCurrent.getPartner(fam);
				l = new DetailsFragment.Row();
				l.prefix = fam.statusSymbol();
				l.person = pPartner;
				// Partner rows are flagged not selectable for the adapter; text holds the status
				// symbol followed by the family id.
				l.selectable = false;
				l.value = AppUtils.pickBySex(pPartner.gender, R.string.p_wife, R.string.p_husband, R.string.p_partner);
				l.text = l.prefix + fam.id;
				rows.add(l);
				// A family note gets its own row with no person and a single space as prefix.
				if(!fam.note.isEmpty()) {
					l = new DetailsFragment.Row();
					l.prefix = " ";
					l.person = null;
					l.value = fam.note;
					rows.add(l);
				}
				// Add rows of children:
				numCh = fam.children.size();
				for(j = 0; j < numCh; j ++) {
					child = fam.children.get(j);
					l = new DetailsFragment.Row();
					// Children carry a right-pointing triangle in the prefix; deeper levels put a
					// space in the prefix and move the marker or status symbol into name instead.
					l.prefix = "\u25B8";
					l.person = child;
					l.value = AppUtils.pickBySex(child.gender, R.string.p_daughter, R.string.p_son, R.string.p_child);
					rows.add(l);
					// Each of the child's partnerships adds an in-law row, then that partnership's
					// children as grandchildren.
					num = child.families.size();
					if(num > 0) {
						for(k = 0; k < num; k ++) {
							// Add in-laws:
							childFam = child.families.get(k);
							pPartner = child.getPartner(childFam);
							l = new DetailsFragment.Row();
							final String symbol = childFam.statusSymbol();
							l.prefix = " ";
							l.name = symbol;
							l.person = pPartner;
							l.selectable = false;
							l.value = AppUtils.pickBySex(pPartner.gender, R.string.p_daughter_in_law, R.string.p_son_in_law, R.string.p_child_in_law);
							l.text = symbol + childFam.id;
							rows.add(l);
							// Add rows of grandchildren:
							numGrandCh = childFam.children.size();
							for(n = 0; n < numGrandCh; n ++) {
								l = new DetailsFragment.Row();
								l.prefix = " ";
								l.name = "\u25B8";
								gCh = childFam.children.get(n); // Grandchild of the current person.
								l.person = gCh;
								l.value = AppUtils.pickBySex(gCh.gender, R.string.p_granddaughter, R.string.p_grandson, R.string.p_grandchild);
								rows.add(l);
							}
						} // to add in-laws.
					}
				} // to children.
			}
		}
		// When the shown pair is the adoptive parents, a title row marks the following tree as the
		// adoptive one.
		if(pair != null && (pCurrent.adoptiveParentsId == pair.id)) { // The shown parents are the adoptive parents.
			l = new DetailsFragment.Row();
			l.title = AppUtils.getString2(R.string.s_adoptive_tree);
			rows.add(l);
		}
		// Parents + siblings:
		final Person mPa;
		final Person mMa;
		Person pChref;
		// Parents block: the mother row first, then the father row carrying the pair's status
		// symbol and id, then each child of the pair.
		if(pair != null) {
			mPa = pair.father;
			mMa = pair.mother;
			l = new DetailsFragment.Row();
			l.person = pCurrent;
			l.title = AppUtils.getString2(R.string.detail_parents_siblings);
			rows.add(l);
			l = new DetailsFragment.Row();
			l.person = mMa;
			// Both parent rows take their label from the person's own stored gender, not from the
			// mother or father slot of the pair.
			l.value = AppUtils.pickBySex(mMa.gender, R.string.p_mother, R.string.p_father, R.string.p_parent);
			rows.add(l);
			l = new DetailsFragment.Row();
			l.prefix = pair.statusSymbol();
			l.person = mPa;
			l.value = AppUtils.pickBySex(mPa.gender, R.string.p_mother, R.string.p_father, R.string.p_parent);
			l.text = l.prefix + pair.id;
			rows.add(l);
			numCh = pair.children.size();
			for(i = 0; i < numCh; i ++) {
				l = new DetailsFragment.Row();
				pChref = pair.children.get(i); // Parents-children reference.
				child = pChref;
				l.prefix = "\u25B8";
				l.person = pChref;
				l.value = AppUtils.pickBySex(child.gender, R.string.p_sister, R.string.p_brother, R.string.p_sibling);
				// The current person is also a child of this pair, so that row is relabelled as
				// the main person instead of a sibling.
				if(pChref.personId == pCurrent.personId) l.value = AppUtils.getString2(R.string.p_main_person);
				rows.add(l);
				if(pChref.personId != pCurrent.personId) { // Only add the spouse and children of siblings who are not the current person.
					final List<Pair> crFamList = pChref.families;
					// Each sibling partnership adds a sibling-in-law row, then its children as
					// nephews and nieces.
					numFam = crFamList.size();
					for(j = 0; j < numFam; j ++) {
						l = new DetailsFragment.Row();
						fam = crFamList.get(j); // Family reference of the child.
						l.prefix = " ";
						spouse = pChref.getPartner(fam);
						l.person = spouse;
						l.name = fam.statusSymbol();
						l.value = AppUtils.pickBySex(spouse.gender, R.string.p_sister_in_law, R.string.p_brother_in_law, R.string.p_sibling_in_law);
						l.text = l.name + fam.id;
						rows.add(l);
						final List<Person> crFamChList = fam.children; // Reference list of nephews and nieces.
						numGrandCh = crFamChList.size();
						for(k = 0; k < numGrandCh; k ++) {
							l = new DetailsFragment.Row();
							gCh = crFamChList.get(k); // Nephew or niece.
							l.prefix = " ";
							l.name = "\u25B8";
							l.person = gCh;
							l.value = AppUtils.pickBySex(gCh.gender, R.string.p_niece, R.string.p_nephew, R.string.p_sibling_child);
							rows.add(l);
						}
					} // to sibling's families.
				}
			} // to siblings.
		} else {
		    // Without a pair both parents are null; the grandparent blocks below also need the
		    // pair, so they are skipped too.
		    mPa = null;
		    mMa = null;
        }
		// Maternal grandparents and their children:
		final Pair maternal = (pair != null && pair.mother != null) ? pair.mother.parentFamily : null; // Parents (mother's).
		// Maternal block: grandmother, grandfather with the status symbol and id, then the
		// grandparents' children, where the current person's own parent gets a parent label
		// instead of aunt or uncle.
		if(maternal != null) {
			final Person mMA = maternal.mother; // Grandmother.
			final Person mMB = maternal.father; // Grandfather.
			l = new DetailsFragment.Row();
			l.title = AppUtils.getString2(R.string.detail_grandmother_ancestors);  // Grandparent family of mother.
			rows.add(l);
			l = new DetailsFragment.Row();
			l.person = mMA; // = mother.parentFamily.mother.
			l.value = AppUtils.pickBySex(mMA.gender, R.string.p_grandmother, R.string.p_grandfather, R.string.p_grandparent);
			rows.add(l);
			l = new DetailsFragment.Row();
			l.prefix = maternal.statusSymbol();
			l.person = mMB; // = mother.parentFamily.father.
			l.value = AppUtils.pickBySex(mMB.gender, R.string.p_grandmother, R.string.p_grandfather, R.string.p_grandparent);
			l.text = l.prefix + maternal.id;
			rows.add(l);
			numCh = maternal.children.size();
			for(i = 0; i < numCh; i ++) {
				l = new DetailsFragment.Row();
				l.prefix = "\u25B8";
				final Person aunt = maternal.children.get(i);
				l.person = aunt;
				l.value = AppUtils.pickBySex(aunt.gender, R.string.p_aunt, R.string.p_uncle, R.string.p_parent_sibling);
				// maternal is non-null only when pair exists, so mPa and mMa hold the pair's
				// parents here; a child whose id matches either one is labelled as a parent.
				if(aunt.personId == mPa.personId) // Father.
					l.value = AppUtils.pickBySex(aunt.gender, R.string.p_mother, R.string.p_father, R.string.p_parent);
				else if(aunt.personId == mMa.personId) // Mother.
					l.value = AppUtils.pickBySex(aunt.gender, R.string.p_mother, R.string.p_father, R.string.p_parent);
				rows.add(l);
			}
		}
		// Paternal grandparents and their children:
		final Pair paternal = (pair != null && pair.father != null) ? pair.father.parentFamily : null; // Parents (father's).
		// Paternal block, built the same way as the maternal one but from the father's parent
		// family.
		if(paternal != null) {
			final Person mPA = paternal.mother; // Grandmother.
			final Person mPB = paternal.father; // Grandfather.
			l = new DetailsFragment.Row();
			l.title = AppUtils.getString2(R.string.detail_grandfather_ancestors);  // Grandparent family of father.
			rows.add(l);
			l = new DetailsFragment.Row();
			l.person = mPA; // = father.parentFamily.mother.
			l.value = AppUtils.pickBySex(mPA.gender, R.string.p_grandmother, R.string.p_grandfather, R.string.p_grandparent);
			rows.add(l);
			l = new DetailsFragment.Row();
			l.prefix = paternal.statusSymbol();
			l.person = mPB; // = father.parentFamily.father.
			l.value = AppUtils.pickBySex(mPB.gender, R.string.p_grandmother, R.string.p_grandfather, R.string.p_grandparent);
			l.text = l.prefix + paternal.id;
			rows.add(l);
			numCh = paternal.children.size();
			for(i = 0; i < numCh; i ++) {
				l = new DetailsFragment.Row();
				l.prefix = "\u25B8";
				final Person uncle = paternal.children.get(i);
				l.person = uncle;
				l.value = AppUtils.pickBySex(uncle.gender, R.string.p_aunt, R.string.p_uncle, R.string.p_parent_sibling);
				if(uncle.personId == mPa.personId || uncle.personId == mMa.personId) // Father or mother.
					l.value = AppUtils.pickBySex(uncle.gender, R.string.p_mother, R.string.p_father, R.string.p_parent);
				rows.add(l);
			}
		}
        // requireContext throws if the fragment is not attached, so the list can only be rebuilt
        // while the fragment is attached.
        adapter = new DetailAdapter(requireContext(), rows, this);
		listView.setAdapter(adapter);
		// The click listener is set again on every rebuild; rows without a person, such as titles,
		// field rows and notes, are ignored.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { // Opens the clicked person.
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				final Row r = (Row)adapterView.getItemAtPosition(position);
				final Person p = r.person; // May be null.
                // openPerson repopulates this list, so a tap replaces the whole view with the
                // picked person's details.
                if(p != null) openPerson(p, true);
			}
		});
	}

    /**
     * Inflates the view of this fragment and fills the details list.
     * @param inflater Object to inflate any views in the fragment.
     * @param container The parent view of the fragment's UI.
     * @param bundle The saved state, may be null.
     * @return The view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.details_fragment, container, false);
        listView = (ListView)view.findViewById(R.id.detail_list);
        // listView must be assigned before populateList, which installs the adapter on it.
        populateList();
        return view;
    }

    /**
     * Open the person p: Notify the main activity and refresh the list.
     * @param p The person to open.
     * @param aRefresh Passed on to the main activity.
     */
    public void openPerson(final Person p, boolean aRefresh) {
        // The activity is updated first because populateList reads the current person back from
        // it.
        activity.setCurrentPerson(p, aRefresh);
		populateList();
    }

    /**
     * Adds one label row with the number after a space, e.g. "ID 42"; a value of 0 is treated as
     * absent and adds nothing.
     */
    public final void addNumberRow(List<Row> aRows, String aLabel, int aNumber) {
        if(aNumber != 0) {
			Row l = new Row();
			// rowType 1 marks a label row and 2 a value row; relative rows keep the default 0.
			l.rowType = 1;
			l.prefix = aLabel + " " + String.valueOf(aNumber);
			aRows.add(l);
        }
    }

    /**
     * Adds a label row followed by a value row, so label Occupation with text Baker gives two
     * rows; an empty text adds none. A null text throws, so callers pass the empty-string defaults
     * of Person.
     */
    public final void addTextRow(List<Row> aRows, String aLabel, String aInfoText) {
		if(!aInfoText.isEmpty()) {
			Row l = new Row();
			l.rowType = 1;
			l.prefix = aLabel;
			aRows.add(l);
			l = new Row();
			l.rowType = 2;
			l.name = aInfoText;
			aRows.add(l);
		}
    }

    /**
     * Registers this fragment with the main activity.
     * @param bundle The saved state, may be null.
     */
    @Override
    public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The host must be a MainActivity or the cast throws. Registering here, before
		// onCreateView, lets the activity reach this fragment and makes activity ready for the
		// first populateList.
		activity = (MainActivity)getActivity();
		activity.setDetailsFragment(this);
    }

} // DetailsFragment.
