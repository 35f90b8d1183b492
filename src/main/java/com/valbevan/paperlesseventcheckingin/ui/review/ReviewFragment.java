/*
 * Shows guests from the default Realm and keeps the list in step with three inputs: an event
 * spinner, a date spinner filled for the chosen event, and a search box. Every input change ends
 * in updateResults. It rebuilds guestResults and guestResultsCheckedIn with one filter, refreshes
 * the pending and checked-in counts, and passes guestResults to the adapter. When the adapter
 * reports a row through setClick, that guest's check-in is toggled inside a Realm write, an InOut
 * entry is recorded, and the current selection is reloaded. The Realm instance is opened while
 * building the view and closed in onDestroy.
 */
package com.valbevan.paperlesseventcheckingin.ui.review;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.valbevan.paperlesseventcheckingin.Models.Control;
import com.valbevan.paperlesseventcheckingin.Models.Event;
import com.valbevan.paperlesseventcheckingin.Models.Guest;
import com.valbevan.paperlesseventcheckingin.Models.InOut;
import com.valbevan.paperlesseventcheckingin.R;
import com.valbevan.paperlesseventcheckingin.Utils.SharedViewModel;
import com.valbevan.paperlesseventcheckingin.adapters.ReviewAdapter;
import com.valbevan.paperlesseventcheckingin.onClickInterface;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists guests stored in Realm, filtered by the event spinner, the date spinner and the search
 * text, and toggles a guest's check-in when a row is long-pressed.
 */
public class ReviewFragment extends Fragment{

    EditText etSearch;
    Spinner spEvent;
    Spinner spEventDate;
    TextView tvPendingCount;
    TextView tvCheckedInCount;
    TextView tvTotalValue;
    TextView tvEntriesValue;
    TextView tvCountValue;


    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ReviewAdapter guestAdapter;
    /**
     * Both lists are rebuilt together from the same filter, so updateCount can subtract one size
     * from the other; setClick indexes guestResults by adapter position, so it must stay the list
     * the adapter was last given.
     */
    private RealmResults<Guest> guestResults, guestResultsCheckedIn;
    private Realm realm;
    private String[] fieldNames = {"itemId"};
    private Sort[] sort = {Sort.ASCENDING};
    /**
     * Used both to render event dates into the date spinner and to parse the chosen label back, so
     * a label parses to midnight of that day in the default time zone.
     */
    SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
    /**
     * Backing lists for the two spinners, cleared and refilled on each rebuild, each starting with
     * an all-entry that updateResults recognises by its text.
     */
    List<String> eventList = new ArrayList<>();
    List<String> eventDateList = new ArrayList<>();
    private MaterialButton btSequence, btPrice, btQuantity, btTotal;
    private onClickInterface onClickInterface;
    private SharedViewModel sharedViewModel;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_review, container, false);

        tvPendingCount = root.findViewById(R.id.tvPedningCount);
        tvCheckedInCount = root.findViewById(R.id.tvCheckedInCount);

        etSearch = root.findViewById(R.id.etSearch);
        spEvent = root.findViewById(R.id.spEvent);
        spEventDate = root.findViewById(R.id.spEventDate);

        etSearch.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, including the programmatic clears elsewhere in this class, reruns
                // the query under the current spinner selections.
                filter(editable.toString());
            }
        });

        // Reuses an already open instance if the view is rebuilt while the fragment lives;
        // onDestroy closes it.
        if (realm == null) realm = Realm.getDefaultInstance();

        spEvent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedItem = spEvent.getSelectedItem().toString();
                // Labels have the form id-name, so "7-Gala" gives "7"; "All Events" has no hyphen
                // and passes through whole, which updateResults checks for.
                String[] selectedEvent = selectedItem.split("-");
                String eventId = selectedEvent[0];
                String eventDate = (String) spEventDate.getSelectedItem();
                // Clearing the search also fires the TextWatcher, so the list is reloaded with an
                // empty query for this selection.
                etSearch.setText("");
                updateResults(eventId, eventDate, etSearch.getText().toString());
                // Refills the date spinner with this event's dates; the date listener below
                // reloads when a date is chosen.
                populateEventDate(eventId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spEventDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedItem = spEvent.getSelectedItem().toString();
                String[] selectedEvent = selectedItem.split("-");
                String eventId = selectedEvent[0];
                String eventDate = (String) spEventDate.getSelectedItem();
                etSearch.setText("");
                updateResults(eventId, eventDate, etSearch.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Must run before any filter call, since filter and both listeners read spEvent's selected
        // item.
        populateEvent();

        onClickInterface = new onClickInterface() {
            @Override
            public void setClick(int position) {

                // The first Control row holds the unchecking rule, which only blocks turning a
                // checked-in guest off; checking in is always allowed.
                Control control = realm.where(Control.class).findAll().first();

                if(guestResults.get(position).isCheckedIn() && !control.isUncheckingAllowed()){
                    Toast.makeText(getContext(), "Guest " + guestResults.get(position).getGuestName() + " can't be checked out", Toast.LENGTH_SHORT).show();
                } else {
                    // Realm object changes and createObject need an open write transaction,
                    // committed once the guest, its date and its InOut are all set.
                    realm.beginTransaction();
                    // position indexes the filtered guestResults, which is the list the adapter
                    // shows.
                    guestResults.get(position).setCheckedIn(!guestResults.get(position).isCheckedIn());


                    InOut inOut = realm.createObject(InOut.class);
                    inOut.setActionDate(new Date());

                    // Read after the toggle, so true here means the guest has just been checked
                    // in.
                    if (guestResults.get(position).isCheckedIn()) {
                        Toast.makeText(getContext(), "Guest " + guestResults.get(position).getGuestName() + " has been checked in", Toast.LENGTH_SHORT).show();
                        guestResults.get(position).setCheckedIngDate(new Date());
                        inOut.setCheckingIn(true);
                    } else {
                        Toast.makeText(getContext(), "Guest " + guestResults.get(position).getGuestName() + " has been checked out", Toast.LENGTH_SHORT).show();
                        // Checking out clears the check-in date, while the InOut history keeps
                        // both directions with their times.
                        guestResults.get(position).setCheckedIngDate(null);
                        inOut.setCheckingIn(false);

                    }

                    // Links the new entry to the guest, so each toggle adds one timestamped
                    // record.
                    guestResults.get(position).getInOuts().add(inOut);
                    realm.commitTransaction();
                    // Clearing the search and requerying makes the counts reflect the new state
                    // and shows the whole current event and date selection.
                    etSearch.setText("");

                    String[] selectedEvent = spEvent.getSelectedItem().toString().split("-");
                    String eventId = selectedEvent[0];
                    String eventDate = (String) spEventDate.getSelectedItem();
                    updateResults(eventId, eventDate, etSearch.getText().toString());
                }

            }
        };

        recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity().getBaseContext());

        // Starts with every guest and every checked-in guest until a spinner selection narrows
        // them.
        guestResults = realm.where(Guest.class).findAll();
        guestResultsCheckedIn = realm.where(Guest.class).equalTo("checkedIn",true).findAll();

        // The adapter starts with the same guestResults the click handler indexes; later lists
        // reach it through filterList.
        guestAdapter = new ReviewAdapter(guestResults, onClickInterface);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(guestAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        updateCount();
        return root;
    }

    /**
     * Reruns the query for the search text under the current spinner choices, splitting the event
     * id the same way as the spinner listeners.
     */
    private void filter(String text) {
        //get event id and date
        String selectedItem = spEvent.getSelectedItem().toString();
        String[] selectedEvent = selectedItem.split("-");
        String eventId = selectedEvent[0];
        String eventDate = (String) spEventDate.getSelectedItem();

        updateResults(eventId, eventDate, text);
    }

    /**
     * Pending is total minus checked in, so 10 shown with 4 checked in gives 6. Concatenating an
     * empty string turns the int into text, since setText with an int would be read as a resource
     * id.
     */
    public void updateCount(){

        //get pending count
        tvPendingCount.setText(guestResults.size()-guestResultsCheckedIn.size() + "");
        //get checked-in count
        tvCheckedInCount.setText(guestResultsCheckedIn.size() + "");
    }

    /**
     * Rebuilds the event spinner from Realm. Distinct on eventId keeps one entry per id even when
     * several Event rows share it, and each label is id-name for the listeners to split.
     */
    public void populateEvent(){

        eventList.clear();
        eventList.add("All Events");

        if (realm == null) realm = Realm.getDefaultInstance();
        RealmResults<Event> results = realm.where(Event.class).distinct("eventId").findAll();

        for (Event e : results){
            eventList.add(e.getEventId() + "-" + e.getEventName());
        }

        ArrayAdapter adapter = new ArrayAdapter(getActivity().getBaseContext(), android.R.layout.simple_list_item_1, eventList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spEvent.setAdapter(adapter);
    }

    /**
     * Lists one formatted date per Event row with this id, in the format updateResults parses
     * back; an id with no rows leaves only "All Dates".
     */
    public void populateEventDate(String eventId){

        eventDateList.clear();
        eventDateList.add("All Dates");

        RealmResults<Event> results = realm.where(Event.class).equalTo("eventId",eventId).findAll();

        for (Event e : results){
            eventDateList.add(format.format(e.getEventDate()));
        }

        ArrayAdapter adapter = new ArrayAdapter(getActivity().getBaseContext(), android.R.layout.simple_list_item_1, eventDateList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spEventDate.setAdapter(adapter);
    }

    /**
     * Builds the shown list and the checked-in list with identical filters, the second adding
     * checkedIn, so the counts agree. "All Events" ignores the date, and "All Dates" filters by
     * event only, as does a null date while the date spinner is not yet filled.
     */
    public void updateResults(String eventId, String eventDate, String query){

        //if query is empty
        if(query.equals("")){
            if(eventId.equals("All Events")){
                guestResults = realm.where(Guest.class).findAll();
                guestResultsCheckedIn = realm.where(Guest.class).equalTo("checkedIn",true).findAll();
            } else if (eventDate == null || eventDate.equals("All Dates")){
                guestResults = realm.where(Guest.class)
                        .equalTo("eventId",eventId)
                        .findAll();

                guestResultsCheckedIn = realm.where(Guest.class)
                        .equalTo("eventId",eventId)
                        .equalTo("checkedIn",true)
                        .findAll();
            } else {
                try {
                    // Parsing yields midnight of that day, so equalTo matches only guests whose
                    // eventDate is stored as exactly that instant.
                    Date date = format.parse(eventDate);

                    guestResults = realm.where(Guest.class)
                            .equalTo("eventId",eventId)
                            .equalTo("eventDate",date)
                            .findAll();

                    guestResultsCheckedIn = realm.where(Guest.class)
                            .equalTo("eventId",eventId)
                            .equalTo("eventDate",date)
                            .equalTo("checkedIn",true)
                            .findAll();
                } catch (Exception e){
                    // an unparsable date keeps the previous results
                }

            }
        } else { // if query is not empty
            if(eventId.equals("All Events")){
                // The group confines the OR to the three text fields, so a guest matches on any of
                // QR value, name or id, ANDed with the event, date and checkedIn conditions
                // outside the group.
                guestResults = realm.where(Guest.class)
                        .beginGroup()
                        .contains("qrCodeValue",query, Case.INSENSITIVE)
                        .or()
                        .contains("guestName", query, Case.INSENSITIVE)
                        .or()
                        .contains("guestId", query, Case.INSENSITIVE)
                        .endGroup()
                        .findAll();
                // Same three fields in another order; order inside the OR group does not change
                // which guests match.
                guestResultsCheckedIn = realm.where(Guest.class)
                        .equalTo("checkedIn",true)
                        .beginGroup()
                        .contains("qrCodeValue",query, Case.INSENSITIVE)
                        .or()
                        .contains("guestId", query, Case.INSENSITIVE)
                        .or()
                        .contains("guestName", query, Case.INSENSITIVE)
                        .endGroup()
                        .findAll();
            } else if (eventDate == null || eventDate.equals("All Dates")){
                guestResults = realm.where(Guest.class)
                        .equalTo("eventId",eventId)
                        .beginGroup()
                        .contains("qrCodeValue",query, Case.INSENSITIVE)
                        .or()
                        .contains("guestName", query, Case.INSENSITIVE)
                        .or()
                        .contains("guestId", query, Case.INSENSITIVE)
                        .endGroup()
                        .findAll();

                guestResultsCheckedIn = realm.where(Guest.class)
                        .equalTo("eventId",eventId)
                        .equalTo("checkedIn",true)
                        .beginGroup()
                        .contains("qrCodeValue",query, Case.INSENSITIVE)
                        .or()
                        .contains("guestId", query, Case.INSENSITIVE)
                        .or()
                        .contains("guestName", query, Case.INSENSITIVE)
                        .endGroup()
                        .findAll();
            } else {
                try {
                    Date date = format.parse(eventDate);

                    guestResults = realm.where(Guest.class)
                            .equalTo("eventId",eventId)
                            .equalTo("eventDate",date)
                            .beginGroup()
                            .contains("qrCodeValue",query, Case.INSENSITIVE)
                            .or()
                            .contains("guestName", query, Case.INSENSITIVE)
                            .or()
                            .contains("guestId", query, Case.INSENSITIVE)
                            .endGroup()
                            .findAll();

                    guestResultsCheckedIn = realm.where(Guest.class)
                            .equalTo("eventId",eventId)
                            .equalTo("eventDate",date)
                            .equalTo("checkedIn",true)
                            .beginGroup()
                            .contains("qrCodeValue",query, Case.INSENSITIVE)
                            .or()
                            .contains("guestId", query, Case.INSENSITIVE)
                            .or()
                            .contains("guestName", query, Case.INSENSITIVE)
                            .endGroup()
                            .findAll();
                } catch (Exception e){
                    // an unparsable date keeps the previous results
                }

            }
        }
        // Runs after both lists are set, so the counts describe the same filter the adapter
        // receives.
        updateCount();
        guestAdapter.filterList(guestResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Realm is still null if no view was ever created; closing pairs with the
        // getDefaultInstance call that opened it.
        if(realm != null){
            realm.close();
        }
    }
}
