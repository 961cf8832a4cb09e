/*
 * Tests the Organizations screen and the screens it opens. These cover row colours and popup
 * entries by the user's role, creating and renaming an organization, sharing the user id, naming
 * admins, super admins and team admins, and closing the app while a screen still waits for data.
 * The static helpers, also used by HolidaysTest, make accounts, teams, invitations and memberships
 * through FirestoreRepository, find list rows, pick popup entries and read Firestore documents.
 * Each repository call acts as the account signed in at that moment, so join switches accounts in
 * a fixed order.
 */
package com.raven.fieldforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.fragments.AdminsFragment;
import com.raven.fieldforce.fragments.MemberRequestsFragment;
import com.raven.fieldforce.fragments.MembersFragment;
import com.raven.fieldforce.fragments.SuperAdminFragment;
import com.raven.fieldforce.fragments.TeamAdminFragment;
import com.raven.fieldforce.fragments.TeamListFragment;
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.models.Request;
import com.raven.fieldforce.models.Team;
import com.raven.fieldforce.models.User;
import com.raven.fieldforce.utils.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrganizationsTest extends AppTest {

    @Test
    public void myOrganizationsShowMyRoleInEach() {
        // Mina is made first; Omar is signed up last, so he is the account that creates the
        // organization and invites her.
        User mina = newUser("Mina");
        newUser("Omar");
        Organization omars = createOrganization(unique("Omar Co "));
        invite(mina, omars, createTeam(omars, "Sales"));
        switchTo(mina.userEmail);

        HomeActivity home = launchHome();
        open(home, R.id.navOrganizations);
        assertTrue(text(home, R.id.welcomeMessage).contains("Mina"));
        assertEquals(mina.userId, text(home, R.id.userId));
        Spanned status = (Spanned) ((TextView) home.findViewById(R.id.statusMessage)).getText();
        // The status line carries a clickable span; the first one must cover exactly "TAP HERE",
        // and clicking it opens the requests screen while Mina's invitation waits.
        ClickableSpan tapHere = status.getSpans(0, status.length(), ClickableSpan.class)[0];
        assertEquals("TAP HERE", status.subSequence(status.getSpanStart(tapHere), status.getSpanEnd(tapHere)).toString());
        tapHere.onClick(home.findViewById(R.id.statusMessage));
        idle();
        assertEquals(MemberRequestsFragment.class, shown(home).getClass());

        Organization minas = createOrganization(unique("Mina Co "));
        // Mina now owns one organization and, after accepting, is a plain member of Omar's.
        acceptInvitations();
        open(home, R.id.navOrganizations);
        View own = row(home, minas.organizationName);
        View member = row(home, omars.organizationName);
        // Row backgrounds are plain colours, compared with the resolved colour resources; owner
        // rows and plain-member rows differ.
        assertEquals(color(R.color.ownerOrganizationBG), ((ColorDrawable) own.getBackground()).getColor());
        assertEquals(color(R.color.justMemberOrganizationBG), ((ColorDrawable) member.getBackground()).getColor());
        own.findViewById(R.id.popupMenu).performClick();
        // choose(null) lists the popup entries without tapping one; an owner gets four entries.
        assertEquals(Arrays.asList("Edit organization", "Super admin list", "Admin list", "Team list"), choose(null));
        // A plain member's row has no popup, and tapping it opens the member list, not the team
        // list an admin gets.
        assertEquals(View.INVISIBLE, member.findViewById(R.id.popupMenu).getVisibility());
        member.performClick();
        idle();
        assertEquals(MembersFragment.class, shown(home).getClass());
    }

    @Test
    public void adminAndSuperAdminRowsOfferTheirLists() {
        signUp("Omar");
        String ownerEmail = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        Organization org = createOrganization(unique("Omar Co "));
        User mina = join("Mina", org, createTeam(org, "Sales"));
        // Made an admin directly through the repository while Omar is signed in.
        new FirestoreRepository().saveAsAdmin(org.organizationId, mina.userId, null);
        switchTo(mina.userEmail);
        HomeActivity home = launchHome();
        open(home, R.id.navOrganizations);
        View row = row(home, org.organizationName);
        assertEquals(color(R.color.adminOrganizationBG), ((ColorDrawable) row.getBackground()).getColor());
        row.findViewById(R.id.popupMenu).performClick();
        assertEquals(Arrays.asList("Admin list", "Team list"), choose(null));
        row.performClick();
        idle();
        assertEquals(TeamListFragment.class, shown(home).getClass());

        // Omar is signed in again to grant super admin rights, then Mina's home is relaunched so
        // it loads the new role.
        switchTo(ownerEmail);
        new FirestoreRepository().saveAsSuperAdmin(org.organizationId, mina.userId, null);
        switchTo(mina.userEmail);
        home = launchHome();
        open(home, R.id.navOrganizations);
        row = row(home, org.organizationName);
        assertEquals(color(R.color.superAdminOrganizationBG), ((ColorDrawable) row.getBackground()).getColor());
        row.findViewById(R.id.popupMenu).performClick();
        // A super admin gets every owner entry except Edit organization.
        assertEquals(Arrays.asList("Super admin list", "Admin list", "Team list"), choose(null));
    }

    @Test
    public void createOrganization() {
        String uid = signUp("Nadia");
        HomeActivity home = launchHome();
        open(home, R.id.navOrganizations);
        click(home, R.id.addNewFAB);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.organizationName);
        // Saving with an empty name keeps the dialog open and puts the required-field error on the
        // name.
        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals(home.getString(R.string.this_field_is_required), name.getError().toString());
        String orgName = unique("Nadia Traders ");
        name.setText(orgName);
        dialog.findViewById(R.id.positiveButton).performClick();
        idle();

        row(home, orgName);
        // Nadia belongs to no other organization, so the first entry of the activity's list is the
        // new one.
        DocumentSnapshot stored = document("organizations", HomeActivity.organizations.get(0).organizationId);
        assertEquals(orgName, stored.getString("organizationName"));
        assertEquals(uid, stored.getString("ownerId"));
        // The new organization lists its owner as its only member and is added to the owner's user
        // document.
        assertEquals(Arrays.asList(uid), stored.get("members"));
        assertTrue(((List<?>) document("users", uid).get("organizations")).contains(stored.getId()));
        // Once the user owns an organization, the add button is hidden.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.addNewFAB).getVisibility());
    }

    @Test
    public void renameOrganization() {
        signUp("Rafi");
        Organization org = createOrganization(unique("Rafi Shop "));
        HomeActivity home = launchHome();
        open(home, R.id.navOrganizations);
        row(home, org.organizationName).findViewById(R.id.popupMenu).performClick();
        choose("Edit organization");
        // The edit dialog opens filled with the current name.
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.organizationName);
        assertEquals(org.organizationName, name.getText().toString());
        String newName = unique("Rafi Stores ");
        name.setText(newName);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        idle();

        assertEquals(newName, document("organizations", org.organizationId).getString("organizationName"));
        row(home, newName);
    }

    @Test
    public void shareMyUserId() {
        String uid = signUp("Sumi");
        HomeActivity home = launchHome();
        open(home, R.id.navOrganizations);
        click(home, R.id.userId);
        // Tapping the user id starts a share intent whose text ends with the uid.
        Intent sent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(uid));
    }

    @Test
    public void makeMemberAnAdmin() {
        signUp("Omar");
        Organization org = createOrganization(unique("Omar Co "));
        User mina = join("Mina", org, createTeam(org, "Sales"));
        HomeActivity home = launchHome();
        open(home, R.id.navOrganizations);
        row(home, org.organizationName).findViewById(R.id.popupMenu).performClick();
        choose("Admin list");
        assertEquals(AdminsFragment.class, shown(home).getClass());

        click(home, R.id.addNewButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Saving with nothing picked only shows a toast.
        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals(home.getString(R.string.please_select_a_member), ShadowToast.getTextOfLatestToast());
        // Position 0 of the dialog's spinner is not a member; here position 1 is Mina.
        select(dialog, 1);
        dialog.findViewById(R.id.positiveButton).performClick();
        idle();

        // Admin rights are written on both sides: in the organization's admins and in the user's
        // admins.
        assertTrue(((List<?>) document("organizations", org.organizationId).get("admins")).contains(mina.userId));
        assertTrue(((List<?>) document("users", mina.userId).get("admins")).contains(org.organizationId));
        row(home, "Mina");
    }

    @Test
    public void promoteAdminToSuperAdmin() {
        signUp("Omar");
        Organization org = createOrganization(unique("Omar Co "));
        User mina = join("Mina", org, createTeam(org, "Sales"));
        new FirestoreRepository().saveAsAdmin(org.organizationId, mina.userId, null);
        HomeActivity home = launchHome();
        open(home, R.id.navOrganizations);
        row(home, org.organizationName).findViewById(R.id.popupMenu).performClick();
        choose("Super admin list");
        assertEquals(SuperAdminFragment.class, shown(home).getClass());

        click(home, R.id.addNewButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        select(dialog, 1);
        dialog.findViewById(R.id.positiveButton).performClick();
        idle();

        // The same two-sided write as for admins, this time to superAdmins.
        assertTrue(((List<?>) document("organizations", org.organizationId).get("superAdmins")).contains(mina.userId));
        assertTrue(((List<?>) document("users", mina.userId).get("superAdmins")).contains(org.organizationId));
        row(home, "Mina");
    }

    @Test
    public void addTeamAdmins() {
        signUp("Omar");
        Organization org = createOrganization(unique("Omar Co "));
        Team team = createTeam(org, "Sales");
        User mina = join("Mina", org, team);
        join("Rafi", org, team);

        HomeActivity home = launchHome();
        open(home, R.id.navOrganizations);
        // The owner's row opens the team list, and the Sales row's popup leads to the team admin
        // screen.
        row(home, org.organizationName).performClick();
        idle();
        assertEquals(TeamListFragment.class, shown(home).getClass());
        row(home, "Sales").findViewById(R.id.popupMenu).performClick();
        choose("Team admin list");
        assertEquals(TeamAdminFragment.class, shown(home).getClass());
        for (String name : new String[] {"Mina", "Rafi"}) {
            click(home, R.id.addNewButton);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog names the team it adds to; saving without a pick shows a toast and keeps
            // the dialog open.
            assertEquals(team.teamName, ((TextView) dialog.findViewById(R.id.teamName)).getText().toString());
            dialog.findViewById(R.id.positiveButton).performClick();
            assertEquals(home.getString(R.string.please_select_a_member), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            Spinner spinner = dialog.findViewById(R.id.spinner);
            // Position 0 is skipped, as it holds no User; the loop selects the entry with the
            // matching name wherever the list places it.
            for (int i = 1; i < spinner.getCount(); i++) {
                if (name.equals(((User) spinner.getItemAtPosition(i)).userName)) {
                    select(dialog, i);
                }
            }
            dialog.findViewById(R.id.positiveButton).performClick();
            idle();
            assertTrue(!dialog.isShowing());
            View row = row(home, name);
            // The designation shown is Supervisor, the text invite gives every invitation.
            assertEquals("Supervisor", ((TextView) row.findViewById(R.id.userDesignation)).getText().toString());
        }
        assertEquals(mina.userEmail, ((TextView) row(home, "Mina").findViewById(R.id.userEmail)).getText().toString());

        switchTo(mina.userEmail);
        home = launchHome();
        open(home, R.id.navOrganizations);
        View row = row(home, org.organizationName);
        // A team admin's row has its own colour and still no popup.
        assertEquals(color(R.color.teamAdminOrganizationBG), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.popupMenu).getVisibility());
    }

    @Test
    public void closeTeamAdminsBeforeTheMembersArrive() {
        signUp("Omar");
        Organization org = createOrganization(unique("Omar Co "));
        createTeam(org, "Sales");
        // Built through a controller so the test can drive pause, stop and destroy itself.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        HomeActivity home = controller.get();
        open(home, R.id.navOrganizations);
        row(home, org.organizationName).performClick();
        idle();
        row(home, "Sales").findViewById(R.id.popupMenu).performClick();
        idle();

        // "Team admin list": the screen opens and asks for the members; the app closes before they arrive.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Position 3 of the team popup is Team admin list; the item is clicked without idling, so
        // the members query stays outstanding.
        menu.performItemClick(null, 3, 3);
        // Only the fragment transaction is run, not the other queued work, so the screen is up
        // while its data has not arrived.
        home.getSupportFragmentManager().executePendingTransactions();
        assertEquals(TeamAdminFragment.class, shown(home).getClass());
        // The activity is destroyed, then idle delivers the members; the test passes as long as
        // nothing throws.
        controller.pause().stop().destroy();
        idle();
    }

    // --- accounts and membership, made as the app makes them (shared with HolidaysTest) ---

    static User newUser(String name) {
        // Signing out first makes signUp create a fresh account even when another is signed in;
        // the User returned is the one PreferenceStore holds after that sign-up.
        signOut();
        signUp(name);
        return PreferenceStore.getUser();
    }

    static Team createTeam(Organization org, String name) {
        // Saved with no callback; the same Team object is returned, and invite later reads its
        // teamId.
        Team team = new Team();
        team.organizationId = org.organizationId;
        team.teamName = name;
        new FirestoreRepository().saveTeam(team, null);
        idle();
        return team;
    }

    /** The signed-in owner invites the user into the team. */
    static void invite(User user, Organization org, Team team) {
        // Sends the invitation as the signed-in account, with Supervisor as the designation text
        // and no callback; the invitee must then accept it as themselves.
        new FirestoreRepository().requestMember(false, org.organizationId, org.organizationName, org.ownerName,
                team.teamId, team.teamName, null, "Supervisor", user, null);
        idle();
    }

    /** The signed-in user accepts every waiting invitation, as MemberRequestsFragment does. */
    static void acceptInvitations() {
        // Errors from loading the requests are ignored, so a failed load leaves the memberships
        // unchanged and only later assertions notice.
        new FirestoreRepository().getRequests(new FirestoreRepository.RequestCallback() {
            @Override
            public void onSuccess(ArrayList<Request> requests) {
                for (Request request : requests) {
                    new FirestoreRepository().acceptMemberRequest(request, null);
                }
            }

            @Override
            public void onError(String error) {
            }
        });
        idle();
        // Acceptances are started inside the callback, so idle runs before this sync.
        new FirestoreRepository().sync((FirestoreRepository.SyncCallback) null);
        idle();
    }

    /** A new user joins the signed-in owner's team; the owner is signed in again afterwards. */
    static User join(String name, Organization org, Team team) {
        // Read before newUser signs the new account in; after that call the current user is the
        // newcomer.
        String ownerEmail = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        User user = newUser(name);
        switchTo(ownerEmail);
        invite(user, org, team);
        // The invitee accepts as themselves, then the owner is signed back in for the caller.
        switchTo(user.userEmail);
        acceptInvitations();
        switchTo(ownerEmail);
        return user;
    }

    // --- the screen ---

    static void open(HomeActivity home, int navId) {
        home.navigationView.getMenu().performIdentifierAction(navId, 0);
        idle();
    }

    static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The row of the shown list that holds the text. */
    static View row(HomeActivity home, String text) {
        // Only the list's current child views are searched, so a row that is not laid out is not
        // found.
        ViewGroup list = home.findViewById(R.id.recyclerView);
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // findViewsWithText matches contained text without regard to case, so "Sales" would
            // also match a row reading "Sales team"; the first child holding a match is returned.
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Taps the entry of the popup menu shown last (none for null); returns the entries it offers. */
    static List<String> choose(String entry) {
        // Idles first so that the popup opened by the caller's click is showing.
        idle();
        // The application's latest popup window is the menu; its content is a ListView of the
        // entries.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            entries.add(String.valueOf(menu.getItemAtPosition(i)));
        }
        if (entry != null) {
            int position = entries.indexOf(entry);
            // A missing entry fails the test with the offered entries in the message.
            assertTrue(entry + " not in " + entries, position >= 0);
            // Clicks with no view, passing the entry's position and id as the list itself would.
            menu.performItemClick(null, position, menu.getItemIdAtPosition(position));
            idle();
        }
        return entries;
    }

    static void select(Dialog dialog, int position) {
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(position);
        idle();
    }

    static int color(int res) {
        // Resolves the resource to a colour int, the form that ColorDrawable.getColor returns, so
        // the two can be compared.
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), res);
    }

    static DocumentSnapshot document(String collection, String id) {
        return FirebaseFirestore.getInstance().collection(collection).document(id).get().getResult();
    }
}
