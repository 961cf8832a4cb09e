package com.raven.fieldforce;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.models.Designation;
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.models.Request;
import com.raven.fieldforce.models.Team;
import com.raven.fieldforce.models.User;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the team, member and invitation job tests: the owner's team and invitations as the app
 * saves them, switching accounts, and the ways through the screens (rows, popups, pickers).
 */
@Config(shadows = TeamJobTest.GeocoderAnswers.class)
public abstract class TeamJobTest extends AppTest {

    /** The host's geocoder, whichever Geocoder asks (GeocodeTask makes its own). */
    @Implements(Geocoder.class)
    public static class GeocoderAnswers {
        public static final List<Address> byPosition = new ArrayList<>();
        public static final List<Address> byName = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return new ArrayList<>(byPosition.subList(0, Math.min(maxResults, byPosition.size())));
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return new ArrayList<>(byName.subList(0, Math.min(maxResults, byName.size())));
        }
    }

    protected Organization organization;
    protected Team team;
    protected Designation designation;
    protected String ownerEmail;

    @Before
    public void clearGeocoder() {
        GeocoderAnswers.byPosition.clear();
        GeocoderAnswers.byName.clear();
    }

    /** Signs "Owner" up with an organization, a team and a designation "Engineer", saved as the app saves them. */
    protected Team ownerWithTeam(String teamName) {
        signOut();
        signUp("Owner");
        ownerEmail = email();
        organization = createOrganization(unique("Org"));
        team = new Team();
        team.organizationId = organization.organizationId;
        team.teamName = teamName;
        new FirestoreRepository().saveTeam(team, null);
        designation = new Designation();
        designation.organizationId = organization.organizationId;
        designation.designationName = "Engineer";
        new FirestoreRepository().saveDesignation(false, designation, null);
        idle();
        return team;
    }

    /** The signed-in owner invites the user to the team, as the add-member dialog does. */
    protected Request invite(String userId) {
        User user = where("users", "userId", userId).get(0).toObject(User.class);
        new FirestoreRepository().requestMember(false, organization.organizationId, organization.organizationName,
                organization.ownerName, team.teamId, team.teamName, designation.designationId,
                designation.designationName, user, null);
        idle();
        return requestTo(userId);
    }

    public static Request requestTo(String userId) {
        return where("memberRequests", "requestedToUserId", userId).get(0).toObject(Request.class);
    }

    public static String email() {
        return FirebaseAuth.getInstance().getCurrentUser().getEmail();
    }

    private static CollectionReference collection(String path) {
        String[] parts = path.split("/");
        CollectionReference collection = FirebaseFirestore.getInstance().collection(parts[0]);
        for (int i = 1; i < parts.length; i += 2) {
            collection = collection.document(parts[i]).collection(parts[i + 1]);
        }
        return collection;
    }

    /** The documents of the collection at the path ("a/{id}/b") whose field has the value. */
    public static List<DocumentSnapshot> where(String path, String field, Object value) {
        return collection(path).whereEqualTo(field, value).get().getResult().getDocuments();
    }

    /** The stored fields of the document at the path ("a/{id}/b/{id}"). */
    public static Map<String, Object> document(String path) {
        int slash = path.lastIndexOf('/');
        return collection(path.substring(0, slash)).document(path.substring(slash + 1)).get().getResult().getData();
    }

    public static Address address(String line, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** The row at the position in the shown screen's list. */
    public static View row(HomeActivity home, int position) {
        RecyclerView list = shown(home).getView().findViewById(R.id.recyclerView);
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("no row " + position, row);
        return row;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Drawer, Organizations, the organization's popup, "Team list". */
    public static void openTeams(HomeActivity home, int organizationRow) {
        home.navigationView.getMenu().performIdentifierAction(R.id.navOrganizations, 0);
        idle();
        popup(row(home, organizationRow), home.getString(R.string.team_list));
    }

    /** Opens the row's popup menu and picks the entry with that title. */
    public static void popup(View row, String title) {
        row.findViewById(R.id.popupMenu).performClick();
        idle();
        pick(title);
    }

    /** Picks the entry with that text in the list that opened last (a menu, a chooser, a place list). */
    public static void pick(String text) {
        ListView list = null;
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int i = windows.length - 1; list == null; i--) {
            list = findList(WindowManagerGlobal.getInstance().getRootView(windows[i]));
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (text.equals(item instanceof Address ? ((Address) item).getAddressLine(0) : String.valueOf(item))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    private static ListView findList(View view) {
        for (int i = 0; view instanceof ViewGroup && !(view instanceof ListView) && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return view instanceof ListView ? (ListView) view : null;
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Sets the time in the picker that the view opens, and confirms it. */
    public static void pickTime(HomeActivity home, int viewId, int hour, int minute) {
        click(home, viewId);
        ((TimePickerDialog) latestDialog()).updateTime(hour, minute);
        confirm();
    }

    /** Sets the date (month 0-11) in the picker that the view opens, and confirms it. */
    public static void pickDate(HomeActivity home, int viewId, int year, int month, int day) {
        click(home, viewId);
        ((DatePickerDialog) latestDialog()).updateDate(year, month, day);
        confirm();
    }

    private static void confirm() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Idles until the background work (a GeocodeTask) has shown its result. */
    public static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
