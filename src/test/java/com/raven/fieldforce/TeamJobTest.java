package com.raven.fieldforce;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.utils.PreferenceStore;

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
 * Base of the team, member and invitation job tests: the ways through the screens that the users
 * of these jobs take (the drawer, a row's popup menu, a list popup) and the geocoder's answers.
 */
@Config(shadows = TeamJobTest.GeocoderAnswers.class)
public abstract class TeamJobTest extends AppTest {

    /**
     * The host's geocoder: answers every position with {@link #byPosition} and every name with
     * {@link #byName}, whichever Geocoder asks (GeocodeTask makes its own).
     */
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

    @Before
    public void clearGeocoder() {
        GeocoderAnswers.byPosition.clear();
        GeocoderAnswers.byName.clear();
    }

    public static Address address(String line, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    public static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The row at the position in the shown screen's list. */
    public static View row(HomeActivity home, int position) {
        RecyclerView list = shown(home).getView().findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("no row " + position, row);
        return row;
    }

    /** Opens the row's popup menu and picks the entry with that title. */
    public static void popup(View row, String title) {
        row.findViewById(R.id.popupMenu).performClick();
        idle();
        pick(title);
    }

    /** Picks the entry with that text in the list popup that opened last (a menu, a place list). */
    public static void pick(String text) {
        ListView list = latestPopupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String itemText = item instanceof Address ? ((Address) item).getAddressLine(0) : String.valueOf(item);
            if (text.equals(itemText)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    public static ListView latestPopupList() {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            ListView list = findList(WindowManagerGlobal.getInstance().getRootView(names[i]));
            if (list != null) {
                return list;
            }
        }
        throw new AssertionError("no popup list");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Drawer, Organizations, the organization's popup, the team list. */
    public static void openTeams(HomeActivity home, int organizationRow) {
        home.navigationView.getMenu().performIdentifierAction(R.id.navOrganizations, 0);
        idle();
        popup(row(home, organizationRow), home.getString(R.string.team_list));
    }

    /** Signs out as HomeActivity's "Sign out" does. */
    public static void signOut() {
        FirebaseAuth.getInstance().signOut();
        PreferenceStore.clearPreferences();
        HomeActivity.organizations.clear();
        HomeActivity.requests.clear();
    }

    public static String email() {
        return FirebaseAuth.getInstance().getCurrentUser().getEmail();
    }

    /** Signs out, then logs in with the email account as LoginFragment does. */
    public static void switchTo(String email) {
        signOut();
        FirebaseAuth.getInstance().signInWithCredential(EmailAuthProvider.getCredential(email, "secret1"));
        FirestoreRepository repository = new FirestoreRepository();
        repository.getUserInfo(null);
        idle();
        repository.writeUserInfo(false, null);
        idle();
    }

    /** The stored fields of the document at the path ("users/{id}"), null when there is none. */
    public static Map<String, Object> document(String path) {
        String[] parts = path.split("/");
        DocumentReference reference = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            reference = reference.collection(parts[i]).document(parts[i + 1]);
        }
        return reference.get().getResult().getData();
    }

    /** The documents of the collection at the path whose field has the value. */
    public static List<DocumentSnapshot> where(String path, String field, Object value) {
        String[] parts = path.split("/");
        CollectionReference collection = FirebaseFirestore.getInstance().collection(parts[0]);
        for (int i = 1; i < parts.length; i += 2) {
            collection = collection.document(parts[i]).collection(parts[i + 1]);
        }
        return collection.whereEqualTo(field, value).get().getResult().getDocuments();
    }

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

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Sets the time in the picker that the view opens, and confirms it. */
    public static void pickTime(HomeActivity home, int viewId, int hour, int minute) {
        click(home, viewId);
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sets the date (month 0-11) in the picker that the view opens, and confirms it. */
    public static void pickDate(HomeActivity home, int viewId, int year, int month, int day) {
        click(home, viewId);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
