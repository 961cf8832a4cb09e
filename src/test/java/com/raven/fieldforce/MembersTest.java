/*
 * Tests the team members screen from the owner's side; openMembers reaches a team's member list
 * through the drawer. The tests seed accounts and invitations through TeamJobTest helpers and
 * FirestoreRepository: pending, denied and accepted. They then check the listed rows, and the
 * invite dialog's searches by email, phone and user id. They also cover adding a designation and
 * resending a denied invitation, including a resend that fails on the server.
 */
package com.raven.fieldforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.hbb20.CountryCodePicker;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.fragments.MembersFragment;
import com.raven.fieldforce.models.Designation;
import com.raven.fieldforce.models.Request;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MembersTest extends TeamJobTest {

    /** Drawer, Organizations, the organization's Teams, the team's "Member list". */
    private static HomeActivity openMembers() {
        HomeActivity home = launchHome();
        // openTeams(home, 0) and row(home, 0) take the first organization and then its first team.
        openTeams(home, 0);
        popup(row(home, 0), home.getString(R.string.member_list));
        assertEquals(MembersFragment.class, shown(home).getClass());
        return home;
    }

    /** The list's rows by name. */
    private static Map<String, View> rows(HomeActivity home) {
        // Keyed by the name shown in each row, so two rows with one name would leave only the
        // later one.
        Map<String, View> rows = new HashMap<>();
        RecyclerView list = shown(home).getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.put(text(row(home, i), R.id.userName), row(home, i));
        }
        return rows;
    }

    /**
     * Types the query into the dialog's search field, taps its search button and idles, so the
     * result is on screen for the caller.
     */
    private static void search(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.searchView)).setText(text);
        dialog.findViewById(R.id.searchButton).performClick();
        idle();
    }

    @Test
    public void membersAndPendingInvitations() {
        // Three invitees are made first, each signed out before the next signs up; Rana's
        // invitation stays pending, Mita's is denied, and Kazi accepts his own while signed in as
        // Kazi.
        String rana = signUp("Rana");
        String ranaEmail = email();
        signOut();
        String mita = signUp("Mita");
        signOut();
        String kazi = signUp("Kazi");
        String kaziEmail = email();
        ownerWithTeam("North");
        invite(rana);
        new FirestoreRepository().denyMemberRequest(invite(mita), null);
        invite(kazi);
        switchTo(kaziEmail);
        new FirestoreRepository().acceptMemberRequest(requestTo(kazi), null);
        idle();
        // The owner is signed in again to view the list that Kazi's acceptance changed.
        switchTo(ownerEmail);

        HomeActivity home = openMembers();

        Map<String, View> rows = rows(home);
        // Exactly the three invitees are listed; the owner is not among these rows.
        assertEquals(3, rows.size());
        assertEquals("Engineer", text(rows.get("Kazi"), R.id.userDesignation));
        // An accepted member shows a designation and no status text, while pending and denied rows
        // show their status strings.
        assertEquals(View.GONE, rows.get("Kazi").findViewById(R.id.userApprovalStatus).getVisibility());
        assertEquals(ranaEmail, text(rows.get("Rana"), R.id.userEmail));
        assertEquals(home.getString(R.string.pending), text(rows.get("Rana"), R.id.userApprovalStatus));
        assertEquals(home.getString(R.string.denied), text(rows.get("Mita"), R.id.userApprovalStatus));
        assertEquals(View.VISIBLE, home.findViewById(R.id.addNewButton).getVisibility());
    }

    @Test
    public void inviteUserFoundByEmailPhoneOrUserId() {
        signUp("Rana");
        String ranaEmail = email();
        signOut();
        String mita = signUp("Mita");
        // A ten-digit local number: "17" followed by a random value from 10000000 to 99999998, so
        // it is unlikely to match another account's number.
        String localNumber = "17" + (10000000 + new Random().nextInt(89999999));
        // the number of a phone account, as writeUserInfo writes it
        FirebaseFirestore.getInstance().collection("users").document(mita)
                .update(Collections.singletonMap("userPhoneNumber", "+880" + localNumber));
        signOut();
        String kazi = signUp("Kazi");
        ownerWithTeam("North");
        HomeActivity home = openMembers();

        click(home, R.id.addNewButton);
        Dialog dialog = latestDialog();
        View screen = dialog.getWindow().getDecorView();
        // The short query is refused with the minimum-characters message in memberSearchStatus.
        search(dialog, "abc");
        assertEquals(home.getString(R.string.please_insert_minimum_three_character), text(screen, R.id.memberSearchStatus));
        search(dialog, ranaEmail);
        assertEquals("Rana", text(screen, R.id.userName));
        Spinner searchType = dialog.findViewById(R.id.searchTypeSp);
        // Position 1 of the search type spinner is the phone search and position 2 the user id
        // search, as the queries that follow show.
        searchType.setSelection(1);
        idle();
        ((CountryCodePicker) dialog.findViewById(R.id.countryCodePicker)).setCountryForNameCode("BD");
        search(dialog, localNumber);
        assertEquals("Mita", text(screen, R.id.userName));
        searchType.setSelection(2);
        idle();
        search(dialog, kazi);
        assertEquals("Kazi", text(screen, R.id.userName));

        // The dialog now holds Kazi, the last user found; without a designation, saving only shows
        // a toast.
        dialog.findViewById(R.id.positiveButton).performClick();
        idle();
        assertEquals(home.getString(R.string.please_select_a_designation), ShadowToast.getTextOfLatestToast());
        ((Spinner) dialog.findViewById(R.id.designationSp)).setSelection(1);
        idle();
        dialog.findViewById(R.id.positiveButton).performClick();
        idle();

        assertEquals(home.getString(R.string.request_submitted_successfully), ShadowToast.getTextOfLatestToast());
        Request request = requestTo(kazi);
        assertEquals(0, request.approvalStatus);
        assertEquals(team.teamId, request.teamId);
        assertEquals("Engineer", request.designationName);
        assertEquals(organization.ownerId, request.requestedByUserId);
        // The list itself updates to show Kazi as pending.
        assertEquals(home.getString(R.string.pending), text(rows(home).get("Kazi"), R.id.userApprovalStatus));
    }

    @Test
    public void addDesignation() {
        ownerWithTeam("North");
        HomeActivity home = openMembers();
        click(home, R.id.addNewButton);
        Dialog memberDialog = latestDialog();

        // The add-designation button opens a second dialog over the member dialog, which is kept
        // so its spinner can be checked afterwards.
        memberDialog.findViewById(R.id.addDesignationBtn).performClick();
        idle();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.addDesignation)).setText("Surveyor");
        dialog.findViewById(R.id.positiveButton).performClick();
        idle();

        assertEquals(1, where("organizations/" + organization.organizationId + "/designations", "designationName", "Surveyor").size());
        Spinner designations = memberDialog.findViewById(R.id.designationSp);
        // The spinner grew from two entries to three, with the new designation last, at position
        // 2.
        assertEquals(3, designations.getAdapter().getCount());
        assertEquals("Surveyor", ((Designation) designations.getAdapter().getItem(2)).designationName);
    }

    @Test
    public void resendDeniedInvitation() {
        String mita = signUp("Mita");
        ownerWithTeam("North");
        new FirestoreRepository().denyMemberRequest(invite(mita), null);
        idle();
        HomeActivity home = openMembers();

        // Mita is the only listed row, so row 0 is her denied invitation.
        popup(row(home, 0), home.getString(R.string.resend_request));

        assertEquals(home.getString(R.string.request_submitted_successfully_again), ShadowToast.getTextOfLatestToast());
        Request request = requestTo(mita);
        // Resending puts the same request back to pending, status 0.
        assertEquals(0, request.approvalStatus);
        assertEquals(home.getString(R.string.pending), text(row(home, 0), R.id.userApprovalStatus));
    }

    @Test
    public void failedResendStopsLoading() {
        String mita = signUp("Mita");
        ownerWithTeam("North");
        Request request = invite(mita);
        new FirestoreRepository().denyMemberRequest(request, null);
        idle();
        HomeActivity home = openMembers();
        // The invitation is deleted on the server meanwhile, so the resend's update fails.
        FirebaseFirestore.getInstance().collection("memberRequests").document(request.requestId).delete();

        popup(row(home, 0), home.getString(R.string.resend_request));

        // The error dialog's message starts with Firestore's NOT_FOUND code for the deleted
        // document.
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("NOT_FOUND"));
        // Every dialog shown during the test is checked, so a progress dialog left open after the
        // failed resend fails the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }
}
