/*
 * Screen for creating a new person or editing the current one, with a second panel for picking a
 * related person from the family list. The fragment switches between an edit mode and a select
 * mode: the parent and partner buttons call showSelectPerson with a callback, and confirming a
 * choice runs that callback and returns to editing. Saving reads every field into a fresh Person
 * and validates it. It then either inserts the person with their parent and partner pairs, or
 * updates the current person and syncs their pair rows by female and male id. Partner rows live
 * both in the container layout and in partnerRows, which the save step walks, and both Cancel and
 * the back button go through handleAction.
 */
package app.details;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import app.common.util.errors.ErrorMessages;

import ch.almetra.famtree.MainActivity;
import ch.almetra.famtree.pro.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EditPersonFragment extends Fragment {
	
	/**
	 * Mode values for the mode field; setMode switches the visible panel and the save item's title
	 * between them.
	 */
	private static final int MODE_EDIT = 1;
	private static final int MODE_SELECT = 2;

	/**
	 * One partner entry on screen: the stored relation it came from (null for a blank row), the
	 * chosen partner, and its name, status and note views.
	 */
	public static class PartnerRow {
		public Pair relation;
		public Person person;
		public TextView nameView; 
		public RadioGroup statusGroup; 
		public TextView noteView;

		/**
		 * Maps a stored pair status to a radio button position: 1 selects the first button, 2 the
		 * second, and any other value, including 0, the third. handleAction applies the reverse
		 * mapping when saving.
		 */
		public void setStatus(int status) {
			int statusButtonIndex = 2;
			if(status == 1) {
				statusButtonIndex = 0;
			} else if(status == 2) {
				statusButtonIndex = 1;
			}
			((RadioButton)statusGroup.getChildAt(statusButtonIndex)).setChecked(true);
		}
	};
	
	// true: new Person, false: edit existing person
	public boolean isNewPerson;
	
	/**
	 * Starts in edit mode; only setMode changes it.
	 */
	public int mode = MODE_EDIT;
	
	public View rootView;
	public ViewGroup editPanel;
	public ViewGroup selectPanel;
	// the birth and death date, each entered in 3 fields
	public EditText[] yearFields = new EditText[2];
	/**
	 * Index 0 holds the birth fields and index 1 the death fields; onCreateView assigns them
	 * according to the order in AppUtils.dateFormat.
	 */
	public EditText[] monthFields = new EditText[2];
	public EditText[] dayFields = new EditText[2];
	// the list with all the couples
	public List<PartnerRow> partnerRows;

	// only used for selecting a person:
	public ListView alphabetList;
	/**
	 * Stays null when the family has no persons.
	 */
	public PersonAdapter familyAdapter;
	public ListView familyList;
	
	/**
	 * Set by onCreateOptionsMenu; setMode needs it to retitle the save item, so setMode must not
	 * run before the menu exists.
	 */
	public Menu menu;

	// when selecting a person, this indicates which person is currently selected
	public Person selectedPerson;

	public MainActivity activity;

	/**
	 * Callback stored by showSelectPerson and run when a selection is confirmed with the save
	 * action in select mode.
	 */
	public Runnable onSelected;
	
	/**
	 * Reads whether a new person is being created from the int argument key_new_person, where 1
	 * means new and a missing argument means edit. It then sets the title and registers the
	 * fragment with the activity, and creates partnerRows here, before onCreateView fills it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainActivity)getActivity();
		if(getArguments() != null) {
			isNewPerson = getArguments().getInt("key_new_person", 0) == 1;
		}
		activity.setTitle(AppUtils.getString2(isNewPerson ? R.string.label_new_person : R.string.s_edit_person));

		activity.setEditPersonFragment(this, isNewPerson);
		setHasOptionsMenu(true);
		partnerRows = new ArrayList<>();

		// Back presses are routed to the cancel action, so in select mode they return to the edit
		// panel and in edit mode they discard changes.
		OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				handleAction(R.id.action_edit_cancel);
			}
		};
		requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
	}
	
	/**
	 * Runs the save and cancel actions for both the menu and the back button, hiding the keyboard
	 * first. Returns true for those two ids and false for any other, letting onOptionsItemSelected
	 * pass the item on.
	 */
	public final boolean handleAction(int itemId) {
		hideKeyboard();
		if(itemId == R.id.action_edit_save) {
			if(mode == MODE_EDIT) {
				// Collects a validation message; each failing check overwrites it, so only the
				// last failure is shown, and nothing is written while it is non-empty.
				String err = "";
				Person newCurrentPerson = new Person();
				// copy the ID from current person. If a new Person
				// is created, a new ID will later be assigned.
				newCurrentPerson.personId = isNewPerson ? activity.family.maxPersonId + 1 : activity.getCurrentPerson().personId;
				newCurrentPerson.surName = readText(R.id.edit_surname);
				if(newCurrentPerson.surName.isEmpty()) {
					err = getString(R.string.err_surname);
				}
				newCurrentPerson.firstName = readText(R.id.edit_firstname);
				newCurrentPerson.birthName = readText(R.id.edit_birthname);
				newCurrentPerson.nickName = readText(R.id.edit_nickname);
				// Gender defaults to X when neither the male nor the female button is checked.
				char gender = 'X';
				switch(((RadioGroup)rootView.findViewById(R.id.edit_gender)).getCheckedRadioButtonId()) {
				case R.id.edit_gender_male:
					gender = 'M';
					break;
				case R.id.edit_gender_female:
					gender = 'F';
					break;
				}
				newCurrentPerson.gender = gender;
				Person motherPerson = getPersonTag(R.id.edit_mother_text);
				Person fatherPerson = getPersonTag(R.id.edit_father_text);
				// Parents must be given both or neither; one alone is an error, and the same
				// person as both is an error as well.
				if((motherPerson == null && fatherPerson != null) || (motherPerson != null && fatherPerson == null)) {
					err = getString(R.string.err_parents);
				} else if(motherPerson != null && fatherPerson != null) {
					if(motherPerson.personId == fatherPerson.personId) {
						err = getString(R.string.err_parents_equal);
					}
					// The pair is built even when the two ids are equal; the error message still
					// stops the save.
					newCurrentPerson.parentFamily = new Pair();
					newCurrentPerson.parentFamily.femaleId = motherPerson.personId;
					newCurrentPerson.parentFamily.maleId = fatherPerson.personId;
					newCurrentPerson.parentFamily.mother = motherPerson;
					newCurrentPerson.parentFamily.father = fatherPerson;
				}

				Person adoptiveMotherPerson = getPersonTag(R.id.edit_adoptive_mother_text);
				Person adoptiveFatherPerson = getPersonTag(R.id.edit_adoptive_father_text);
				// Adoptive parents follow the same both-or-neither rule as the birth parents.
				if((adoptiveMotherPerson == null && adoptiveFatherPerson != null) || (adoptiveMotherPerson != null && adoptiveFatherPerson == null)) {
					err = getString(R.string.err_adoptive_parents);
				} else if(adoptiveMotherPerson != null && adoptiveFatherPerson != null) {
					if(adoptiveMotherPerson.personId == adoptiveFatherPerson.personId) {
						err = getString(R.string.err_parents_equal);
					}
					newCurrentPerson.adoptiveFamily = new Pair();
					newCurrentPerson.adoptiveFamily.femaleId = adoptiveMotherPerson.personId;
					newCurrentPerson.adoptiveFamily.maleId = adoptiveFatherPerson.personId;
					newCurrentPerson.adoptiveFamily.mother = adoptiveMotherPerson;
					newCurrentPerson.adoptiveFamily.father = adoptiveFatherPerson;
				}

				// readDate returns null for an invalid date and an empty string when all three
				// fields are blank, so a blank date passes.
				newCurrentPerson.birthDate = readDate(0);
				if(newCurrentPerson.birthDate == null) {
					err = getString(R.string.err_birthdate);
				}
				newCurrentPerson.birthPlace = readText(R.id.edit_birthplace);
				newCurrentPerson.deathDate = readDate(1);
				if(newCurrentPerson.deathDate == null) {
					err = getString(R.string.err_deathdate);
				}
				newCurrentPerson.deathPlace = readText(R.id.edit_deathplace);
				newCurrentPerson.address = readText(R.id.edit_address);
				newCurrentPerson.occupation = readText(R.id.edit_occupation);
				newCurrentPerson.note = readText(R.id.edit_note);
				// Rows without a chosen partner are skipped.
				for(PartnerRow row : partnerRows) {
					if(row.person != null) {
						Pair pair = new Pair();
						// The edited person goes on the female side when female or when the
						// partner's gender is X; otherwise the partner is the mother, so a male
						// person with a female partner stores the partner as mother.
						if((newCurrentPerson.gender == 'F') || (row.person.gender == 'X')) {
							pair.femaleId = newCurrentPerson.personId;
							pair.mother = newCurrentPerson;
							pair.maleId = row.person.personId;
							pair.father = row.person;
						} else {
							pair.femaleId = row.person.personId;
							pair.mother = row.person;
							pair.maleId = newCurrentPerson.personId;
							pair.father = newCurrentPerson;
						}

						// Finds the checked status button by position; with none checked the index
						// reaches 3, which maps to status 0 like the third button. Positions 0 and
						// 1 map to statuses 1 and 2, reversing setStatus.
						int selectedStatusIndex = 0;
						while(selectedStatusIndex < 3 &&
								!((RadioButton)row.statusGroup.getChildAt(selectedStatusIndex)).isChecked()) {
							selectedStatusIndex++;
						}
						pair.status = selectedStatusIndex == 0 ? 1 :
								(selectedStatusIndex == 1 ? 2 : 0);
						pair.note = row.noteView.getText().toString().trim();
						newCurrentPerson.families.add(pair);						
					}
				}
				// On any error a dialog is shown and true is returned, leaving the fragment in
				// edit mode with the input intact.
				if(!err.isEmpty()) {
					AppUtils.createMessageDialog(R.string.s_alert,
							err).show();
					return true;					
				}
				if(isNewPerson) {
					FamilyData family = activity.family;
					FamilyDbHelper dbHelper = FamilyDbHelper.getInstance(family.activity);
					// Increments maxPersonId to claim the id; it equals the provisional id set
					// above, so pairs already built for partners point to this person.
					int newPersonId = ++family.maxPersonId;
					newCurrentPerson.personId = newPersonId;
					newCurrentPerson.parentsId = 0;
					if(newCurrentPerson.parentFamily != null) {
						Pair pair = newCurrentPerson.parentFamily;
						// An existing pair with the same mother and father ids is reused; only a
						// new combination gets a fresh pair id and a database row.
						int index = family.indexOfPair(pair.femaleId, pair.maleId);
						if(index >= 0) {
							pair = family.pairs.get(index);
						} else {
							pair.id = family.nextPairId();
							dbHelper.insertPair(pair);
						}
						newCurrentPerson.parentsId = pair.id;
					}
					newCurrentPerson.adoptiveParentsId = 0;
					if(newCurrentPerson.adoptiveFamily != null) {
						Pair pair = newCurrentPerson.adoptiveFamily;
						int index = family.indexOfPair(pair.femaleId, pair.maleId);
						if(index >= 0) {
							pair = family.pairs.get(index);
						} else {
							pair.id = family.nextPairId();
							dbHelper.insertPair(pair);
						}
						newCurrentPerson.adoptiveParentsId = pair.id;
					}
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					// The person row is inserted after the parent pairs are resolved, so parentsId
					// and adoptiveParentsId already hold their pair ids.
					String sql_stmt = "INSERT INTO Person " + newCurrentPerson.toInsertSql(false);
					try {
						db.execSQL(sql_stmt);
					} catch(SQLException exc) {
						ErrorMessages.showError(R.string.err_database, new StringBuilder(), " insertPerson");
					}
					// Every partner pair of a new person is new, so each one gets a fresh id and
					// is inserted.
					for(int i = 0; i < newCurrentPerson.families.size(); i++) {
						Pair pair = newCurrentPerson.families.get(i);
						pair.id = family.nextPairId();
						dbHelper.insertPair(pair);
					}
					// Reloads the family with the new person's id and adds that id to the
					// activity's history.
					family.activity.loadFamily(newCurrentPerson.personId,false);
					family.activity.history.addEntry(newCurrentPerson.personId);
				} else {
					Person oldPerson = activity.getCurrentPerson();
					FamilyData family = activity.family;
					FamilyDbHelper dbHelper = FamilyDbHelper.getInstance(family.activity);
					// Parent links are resolved to pair ids on the existing person object; having
					// no parents sets the link to 0.
					if(newCurrentPerson.parentFamily == null) {
						oldPerson.parentsId = 0;
					} else {
						Pair parentPair;
						int index = family.indexOfPair(
								newCurrentPerson.parentFamily.femaleId, newCurrentPerson.parentFamily.maleId);
						if(index >= 0) {
							parentPair = family.pairs.get(index);
						} else {
							newCurrentPerson.parentFamily.id = family.nextPairId();
							dbHelper.insertPair(newCurrentPerson.parentFamily);
							parentPair = newCurrentPerson.parentFamily;
						}
						oldPerson.parentsId = parentPair.id;
					}
					if(newCurrentPerson.adoptiveFamily == null) {
						oldPerson.adoptiveParentsId = 0;
					} else {
						Pair adoptiveParentPair;
						int index = family.indexOfPair(
								newCurrentPerson.adoptiveFamily.femaleId, newCurrentPerson.adoptiveFamily.maleId);
						if(index >= 0) {
							adoptiveParentPair = family.pairs.get(index);
						} else {
							newCurrentPerson.adoptiveFamily.id = family.nextPairId();
							dbHelper.insertPair(newCurrentPerson.adoptiveFamily);
							adoptiveParentPair = newCurrentPerson.adoptiveFamily;
						}
						oldPerson.adoptiveParentsId = adoptiveParentPair.id;
					}
					oldPerson.copyFrom(newCurrentPerson);
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					String stmt = "UPDATE " + "Person" + " SET ";
					String[] names = Person.getColumnNames();
					String[] values = oldPerson.toFieldArray();
					StringBuilder sb = new StringBuilder();
					// Builds name=value assignments for the first 15 columns, joined by commas,
					// with each value passed through AppUtils.quoteSql; the column name array and
					// the value array must line up and hold at least 15 entries.
					for(int i = 0; i < 15; i++) {
						if(i > 0) {
							sb.append(",");
						}
						String value = AppUtils.quoteSql(values[i]);
						sb.append(names[i]).append("=").append(value);
					}
					stmt += sb + " WHERE ID=" + oldPerson.personId;
					try {
						db.execSQL(stmt);
					} catch(SQLException exc) {
						ErrorMessages.showError(R.string.err_database, new StringBuilder(), " updatePerson");
					}
					
					// Existing pairs are matched to edited ones by female and male id: a match
					// keeps its id and takes the new status and note, while an unmatched old pair
					// is deleted. The loop after this one inserts edited pairs that had no old
					// match.
					List<Pair> oldFamilies = oldPerson.families;
					List<Pair> newFamilies = newCurrentPerson.families;
					for(int i = 0; i < oldFamilies.size(); i++) {
						Pair pair = oldFamilies.get(i);
						int index = family.findPairIndex(newFamilies, pair.femaleId, pair.maleId);
						if(index >= 0) {
							Pair newPair = newFamilies.get(index);
							// overwrite the modifiable part
							pair.status = newPair.status;
							pair.note = newPair.note;
							SQLiteDatabase pairDb = dbHelper.getWritableDatabase();
							String pairStmt = "UPDATE " + "Pair" + " SET ";
							String[] pairNames = Pair.columnNames();
							String[] pairValues = pair.valuesArray();
							StringBuilder pairSb = new StringBuilder();
							// Writes the first 5 pair columns back, in the same name=value form as
							// the person update.
							for(int i1 = 0; i1 < 5; i1++) {
								if(i1 > 0) {
									pairSb.append(",");
								}
								String value = AppUtils.quoteSql(pairValues[i1]);
								pairSb.append(pairNames[i1]).append("=").append(value);
							}
							pairStmt += pairSb + " WHERE ID=" + pair.id;
							try {
								pairDb.execSQL(pairStmt);
							} catch(SQLException exc) {
								ErrorMessages.showError(R.string.err_database, new StringBuilder(), " updatePair");
							}
						} else {
							dbHelper.deletePair(pair.id);
						}
					}
					for(int i = 0; i < newFamilies.size(); i++) {
						Pair pair = newFamilies.get(i);
						int index = family.findPairIndex(oldFamilies, pair.femaleId, pair.maleId);
						if(index < 0) {
							pair.id = family.nextPairId();
							dbHelper.insertPair(pair);
						}
					}
					family.activity.loadFamily(oldPerson.personId,false);
				}
				// Runs for both the new and the existing person once saving has finished; a
				// validation error returned earlier never reaches it.
				activity.restoreView();
			} else if(mode == MODE_SELECT) {
				// In select mode the save action confirms the choice; with nothing selected it
				// does nothing and stays in select mode.
				if(selectedPerson != null) {
					if(isNewPerson) {
						onSelected.run();
						setMode(MODE_EDIT);
					} else if(selectedPerson.personId != activity.getCurrentPerson().personId) {
						onSelected.run();
						setMode(MODE_EDIT);
					} else {
						String errMsg = AppUtils.getString2(R.string.err_impossible_relation);
						AppUtils.createMessageDialog(R.string.s_error,
								errMsg).show();
					}
				}
			}
			return true;
		} else if(itemId == R.id.action_edit_cancel) {
			if(mode == MODE_EDIT) {
				// Cancelling an edit sets the current person again and restores the view without
				// writing any field.
				Person currentPerson = activity.getCurrentPerson();
				activity.setCurrentPerson(currentPerson,true);
				activity.restoreView();
			} else if(mode == MODE_SELECT) {
				// Cancelling a selection clears the choice and returns to the edit panel without
				// running onSelected.
				selectedPerson = null;
				setMode(MODE_EDIT);
			}
			return true;
		}
		return false;
	}

	/**
	 * Hides the soft keyboard only when some view has focus, since the window token comes from
	 * that view.
	 */
	public void hideKeyboard() {
		InputMethodManager inputMgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View currFocus = activity.getCurrentFocus();
		if(currFocus != null) {
			inputMgr.hideSoftInputFromWindow(currFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}		
	}
	
	/**
	 * Inflates the layout and hides the selection panel and the previous and next buttons. It
	 * fills the fields from the current person, or with defaults for a new one, then wires the
	 * edit, clear and add-partner buttons and the selection lists.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.edit_fragment, container, false);
		editPanel = (ViewGroup)rootView.findViewById(R.id.edit_panel);
		selectPanel = (ViewGroup)rootView.findViewById(R.id.edit_select_panel);
		selectPanel.setVisibility(View.GONE);
		activity.previousButton.setVisibility(View.GONE);
		activity.nextButton.setVisibility(View.GONE);
		activity.deleteButton.setVisibility(View.VISIBLE);

		((TextView) rootView.findViewById(R.id.edit_birthdate_label)).setText(AppUtils.getString2(R.string.label_birthdate) + " (" + AppUtils.dateLabel + ")");
		((TextView) rootView.findViewById(R.id.edit_deathdate_label)).setText(AppUtils.getString2(R.string.label_deathdate) + " (" + AppUtils.dateLabel + ")");
		EditText birthDay = (EditText)rootView.findViewById(R.id.edit_birthdate_1);
		EditText birthMonth = (EditText)rootView.findViewById(R.id.edit_birthdate_2);
		EditText birthYear = (EditText)rootView.findViewById(R.id.edit_birthdate_3);
		EditText deathDay = (EditText)rootView.findViewById(R.id.edit_deathdate_1);
		EditText deathMonth = (EditText)rootView.findViewById(R.id.edit_deathdate_2);
		EditText deathYear = (EditText)rootView.findViewById(R.id.edit_deathdate_3);
		// The three date inputs are fixed screen positions whose roles follow the first letter of
		// AppUtils.dateFormat: M means month then day then year, D means day then month then year,
		// and anything else is read as year, month, day. The local names only describe positions.
		if(AppUtils.dateFormat.startsWith("M")) {
			monthFields[0] = birthDay;
			dayFields[0] = birthMonth;
			yearFields[0] = birthYear;
			monthFields[1] = deathDay;
			dayFields[1] = deathMonth;
			yearFields[1] = deathYear;
		} else if(AppUtils.dateFormat.startsWith("D")) {
			dayFields[0] = birthDay;
			monthFields[0] = birthMonth;
			yearFields[0] = birthYear;
			dayFields[1] = deathDay;
			monthFields[1] = deathMonth;
			yearFields[1] = deathYear;
		} else {
			yearFields[0] = birthDay;
			monthFields[0] = birthMonth;
			dayFields[0] = birthYear;
			yearFields[1] = deathDay;
			monthFields[1] = deathMonth;
			dayFields[1] = deathYear;
		}
		// The character at index 3 of AppUtils.dateFormat is shown between the date inputs.
		char dateSep = AppUtils.dateFormat.charAt(3);
		TextView birthSep1 = (TextView)rootView.findViewById(R.id.edit_birthdate_sep_1);
		TextView birthSep2 = (TextView)rootView.findViewById(R.id.edit_birthdate_sep_2);
		birthSep1.setText(String.valueOf(dateSep));
		birthSep2.setText(String.valueOf(dateSep));
		TextView deathSep1 = (TextView)rootView.findViewById(R.id.edit_deathdate_sep_1);
		TextView deathSep2 = (TextView)rootView.findViewById(R.id.edit_deathdate_sep_2);
		deathSep1.setText(String.valueOf(dateSep));
		deathSep2.setText(String.valueOf(dateSep));

		Person currentPerson = activity.getCurrentPerson();
		if(isNewPerson) {
			((RadioGroup)rootView.findViewById(R.id.edit_gender)).check(R.id.edit_gender_other);
			setDateFields(0,"");
			setDateFields(1,"");
		} else if(currentPerson != null) {
			setTextById(R.id.edit_surname,currentPerson.surName);
			setTextById(R.id.edit_firstname,currentPerson.firstName);
			setTextById(R.id.edit_birthname,currentPerson.birthName);
			setTextById(R.id.edit_nickname,currentPerson.nickName);
			RadioGroup genderGroup = (RadioGroup)rootView.findViewById(R.id.edit_gender);
			int radioButtonId = currentPerson.gender == 'F' ? R.id.edit_gender_female : (currentPerson.gender == 'M' ? R.id.edit_gender_male : R.id.edit_gender_other); 
			genderGroup.check(radioButtonId);
			// setPersonField also stores each parent as the text view's tag, which getPersonTag
			// reads back when saving.
			if(currentPerson.parentFamily != null) {
				setPersonField(R.id.edit_mother_text,currentPerson.parentFamily.mother);
				setPersonField(R.id.edit_father_text,currentPerson.parentFamily.father);
			}
			if(currentPerson.adoptiveFamily != null) {
				setPersonField(R.id.edit_adoptive_mother_text,currentPerson.adoptiveFamily.mother);
				setPersonField(R.id.edit_adoptive_father_text,currentPerson.adoptiveFamily.father);
			}
			setDateFields(0,currentPerson.birthDate);
			setDateFields(1,currentPerson.deathDate);
			setTextById(R.id.edit_birthplace,currentPerson.birthPlace);
			setTextById(R.id.edit_deathplace,currentPerson.deathPlace);
			setTextById(R.id.edit_address,currentPerson.address);
			setTextById(R.id.edit_occupation,currentPerson.occupation);
			setTextById(R.id.edit_note,currentPerson.note);
			// Each existing pair becomes a partner row filled with that relation's partner, status
			// and note.
			for(Pair pair : currentPerson.families) {
				addPartnerRow(pair);
			}
		}
		ImageButton motherEditButton = (ImageButton)editPanel.findViewById(R.id.edit_mother_edit);
		motherEditButton.setOnClickListener(new MotherEditListener(this, motherEditButton, currentPerson));
		((ImageButton)editPanel.findViewById(R.id.edit_mother_clear)).setOnClickListener(new MotherClearListener(this));
		ImageButton fatherEditButton = (ImageButton)editPanel.findViewById(R.id.edit_father_edit);
		fatherEditButton.setOnClickListener(new FatherEditListener(this, fatherEditButton, currentPerson));
		((ImageButton)editPanel.findViewById(R.id.edit_father_clear)).setOnClickListener(new FatherClearListener(this));
		ImageButton adoptiveMotherEditButton = (ImageButton)editPanel.findViewById(R.id.edit_adoptive_mother_edit);
		adoptiveMotherEditButton.setOnClickListener(new AdoptiveMotherEditListener(this, adoptiveMotherEditButton, currentPerson));
		((ImageButton)editPanel.findViewById(R.id.edit_adoptive_mother_clear)).setOnClickListener(new AdoptiveMotherClearListener(this));
		ImageButton adoptiveFatherEditButton = (ImageButton)editPanel.findViewById(R.id.edit_adoptive_father_edit);
		adoptiveFatherEditButton.setOnClickListener(new AdoptiveFatherEditListener(this, adoptiveFatherEditButton, currentPerson));
		((ImageButton)editPanel.findViewById(R.id.edit_adoptive_father_clear)).setOnClickListener(new AdoptiveFatherClearListener(this));
		Button addPartnerButton = (Button)editPanel.findViewById(R.id.edit_add_partner_btn);
		addPartnerButton.setOnClickListener(new PartnerClickListener(this, addPartnerButton));

		// Without loaded family data the alphabet list is not set up and the person list shows the
		// empty view instead.
		if(activity.family != null) {
			// initialize the alphabet
			alphabetList = (ListView)rootView.findViewById(R.id.alphabet_list);
			ArrayAdapter<String> gridAdapter = new ArrayAdapter<String>(activity, R.layout.alphabet_list_item, activity.family.initials);
			alphabetList.setAdapter(gridAdapter);
			alphabetList.setOnItemClickListener(new PersonSpinnerListener(this));
		}
		familyList = (ListView)rootView.findViewById(R.id.family_list);
		if(activity.family == null) {
			View emptyList = rootView.findViewById(R.id.empty_element);
			familyList.setEmptyView(emptyList);
		} else {
			List<Person> persons = activity.family.persons;
			// With no persons familyAdapter stays null, so the list is given no adapter.
			if(persons.size() > 0) {
				familyAdapter = new PersonAdapter(requireContext(), persons);
			}
			familyList.setAdapter(familyAdapter);
			familyList.setOnItemClickListener(new SelectedPersonListener(this));
		}
		return rootView;
	}
	
	// entered when partner, mother,... are selected
	public static void showSelectPerson(EditPersonFragment fragment, int targetId,
			Person selectedPerson, Runnable onSelected) {
		// Switches to select mode and stores the callback, so that confirming with save runs
		// onSelected. The title reads the target, then 'of', then the edited person's names or the
		// new-person label; the second line shows the preselected person, or nothing when it is
		// null.
		fragment.hideKeyboard();
		fragment.activity.personTitle.setVisibility(View.GONE);
		fragment.setMode(MODE_SELECT);
		fragment.onSelected = onSelected;
		String targetString = AppUtils.getString2(targetId);
		String ofString = AppUtils.getString2(R.string.s_of);
		String titleString = fragment.isNewPerson ? AppUtils.getString2(R.string.label_new_person) : fragment.activity.getCurrentPerson().appendNames().toString();
		TextView tv = (TextView)fragment.selectPanel.findViewById(R.id.edit_select_title);
		tv.setText(targetString + " " + ofString + " " + titleString);
		tv = (TextView)fragment.selectPanel.findViewById(R.id.edit_selected_person);
		tv.setText(selectedPerson == null ? "" : selectedPerson.appendNames().toString());
	}
	
	/**
	 * Shows a person's names and keeps the person itself as the view's tag; null clears both.
	 */
	public final void setPersonField(int viewId, Person person) {
		TextView textView = (TextView)rootView.findViewById(viewId);
		String s = person == null ? "" : person.appendNames().toString();
		textView.setText(s);
		textView.setTag(person);
	}
	
	/**
	 * Splits an ISO yyyy-MM-dd string by fixed positions, so partial dates also work: 1950-03
	 * fills year 1950 and month 03 and leaves the day hint DD, and an empty string sets only
	 * hints. The date must not be null.
	 */
	public final void setDateFields(int cntr,String date) {
		// date is given as yyyy-MM-dd
		String year = "";
		String month = "";
		String day = "";
		if(date.length() >= 4) {
			year = date.substring(0,4);
		}
		if(date.length() >= 7) {
			month = date.substring(5,7);
		}
		if(date.length() >= 10) {
			day = date.substring(8,10);
		}
		// Empty parts get a hint instead of text, and any text already in that field is left
		// unchanged.
		if(day.isEmpty()) {
			dayFields[cntr].setHint("DD");
		} else {
			dayFields[cntr].setText(day);
		}
		if(month.isEmpty()) {
			monthFields[cntr].setHint("MM");
		} else {
			monthFields[cntr].setText(month);
		}
		if(year.isEmpty()) {
			yearFields[cntr].setHint("YYYY");
		} else {
			yearFields[cntr].setText(year);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menu_edit, menu);
		this.menu = menu;
	}

	/**
	 * Passes the item to handleAction; for ids it does not handle, the superclass runs but false
	 * is returned regardless.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(handleAction(item.getItemId())) {
			return true;
		}
		super.onOptionsItemSelected(item);
		return false;
	}
	
	public final void setTextById(int viewId, String text) {
		((TextView)rootView.findViewById(viewId)).setText(text);
	}

	/**
	 * Reads one date row (0 birth, 1 death) into ISO form. All three fields empty gives an empty
	 * string, and a year alone gives just the year padded to four digits, e.g. 7 becomes 0007. A
	 * missing year with month or day, or only one of month and day, gives null.
	 */
	public final String readDate(int cntr) {
		String year = yearFields[cntr].getText().toString().trim();
		String month = monthFields[cntr].getText().toString().trim();
		String day = dayFields[cntr].getText().toString().trim();
		
		if(year.isEmpty()) {
			if(month.isEmpty() && day.isEmpty()) {
				return "";
			}
			return null;
		}
		// store as ISO format: yyyy-MM-dd
		if(year.length() == 1) {
			year = "000" + year;
		} else if(year.length() == 2) {
			year = "00" + year;
		} else if(year.length() == 3) {
			year = "0" + year;
		}
		if(month.isEmpty() && day.isEmpty()) {
			return year;
		}
		if(month.isEmpty() || day.isEmpty()) {
			return null;
		}
		// Month and day get a leading zero, so 1950, 3, 9 becomes 1950-03-09, which a strict
		// parser then checks; an impossible date such as 1950-02-30 fails and yields null.
		String date = year + "-" + (month.length() == 1 ? ("0" + month) : month) +
				"-" + (day.length() == 1 ? ("0" + day) : day);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		df.setLenient(false);
		try {
			df.parse(date);
		} catch (ParseException exc) {
			return null;
		}
		return date;
	}
	
	public final Person getPersonTag(int viewId) {
		return (Person)((TextView)rootView.findViewById(viewId)).getTag();		
	}
	
	public final String readText(int viewId) {
		return ((TextView)rootView.findViewById(viewId)).getText().toString().trim();
	}
	
	/**
	 * Does nothing when already in the requested mode; otherwise swaps the visible panel, the
	 * activity title and the save item's title between OK and Save.
	 */
	public final void setMode(int aMode) {
		if(aMode == mode) { return; }
		MenuItem item = null; 
		if(aMode == MODE_SELECT) {
			selectPanel.setVisibility(View.VISIBLE);
			editPanel.setVisibility(View.GONE);
			activity.setTitle(AppUtils.getString2(R.string.s_select_person));
			item = menu.findItem(R.id.action_edit_save);
			item.setTitle(AppUtils.getString2(R.string.s_ok));
			mode = MODE_SELECT;
		} else if(aMode == MODE_EDIT) {
			selectPanel.setVisibility(View.GONE);
			editPanel.setVisibility(View.VISIBLE);
			activity.setTitle(AppUtils.getString2(isNewPerson ? R.string.label_new_person : R.string.s_edit_person));
			item = menu.findItem(R.id.action_edit_save);
			item.setTitle(AppUtils.getString2(R.string.s_save));
			mode = MODE_EDIT;
		}
	}
	
	/**
	 * Adds a partner row to the screen and to partnerRows, with its own edit and clear listeners.
	 * A null relation gives an empty row with the third status button checked. Otherwise the
	 * partner is the relation's spouse of the current person, and the status and note are copied.
	 */
	public final PartnerRow addPartnerRow(Pair relation) {
		LayoutInflater inflater = LayoutInflater.from(requireContext());
		LinearLayout container = (LinearLayout)rootView.findViewById(R.id.edit_partners_container);
		final LinearLayout partnerLayout = (LinearLayout)inflater.inflate(R.layout.edit_partner, editPanel, false);
		container.addView(partnerLayout);
		PartnerRow row = new PartnerRow();
		partnerRows.add(row);
		row.relation = relation;
		row.person = null;
		row.nameView = (TextView)partnerLayout.findViewWithTag("tag_partner_name");
		row.statusGroup = (RadioGroup)partnerLayout.findViewWithTag("tag_partner_status");
		row.noteView = (TextView)partnerLayout.findViewWithTag("tag_partner_note");
		ImageButton editButton = (ImageButton)partnerLayout.findViewWithTag("tag_partner_edit");
		editButton.setOnClickListener(new PartnerEditListener(this, row, partnerLayout, row.statusGroup));
		
		ImageButton clearButton = (ImageButton)partnerLayout.findViewWithTag("tag_partner_clear");
		clearButton.setOnClickListener(new PartnerClearListener(this, row, container, partnerLayout));
		
		if(relation == null) {
			row.setStatus(0);
		} else {
			row.person = relation.spouseOf(activity.getCurrentPerson());
			row.nameView.setText(row.person.appendNames().toString());
			row.setStatus(relation.status);
			row.noteView.setText(relation.note);
		}
		return row;
	}

}
