/*
 * Follows an invitation from the invitee's side. A shared helper makes Rana's account, has the
 * owner set up team North and invite her, then signs Rana in and opens her requests screen. The
 * tests then read the invitation row, accept it or deny it, and check the stored request and
 * memberships.
 */
package com.raven.fieldforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.raven.fieldforce.fragments.MemberRequestsFragment;
import com.raven.fieldforce.fragments.MembersFragment;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class InvitationsTest extends TeamJobTest {

    /**
     * Rana's uid, set by invitedUserOpensRequests and read by each test to find her request and
     * documents.
     */
    private String invitee;

    /** Rana is invited to the owner's team as an Engineer, then signs in and opens her requests. */
    private HomeActivity invitedUserOpensRequests() {
        invitee = signUp("Rana");
        // Taken right after Rana signs up, before the owner's account is set up, so it is her
        // address.
        String inviteeEmail = email();
        ownerWithTeam("North");
        invite(invitee);
        switchTo(inviteeEmail);
        HomeActivity home = launchHome();
        home.navigationView.getMenu().performIdentifierAction(R.id.navRequests, 0);
        idle();
        assertEquals(MemberRequestsFragment.class, shown(home).getClass());
        return home;
    }

    @Test
    public void invitedUserSeesTheInvitation() {
        HomeActivity home = invitedUserOpensRequests();

        View row = row(home, 0);
        assertEquals("North (" + organization.organizationName + ") as a Engineer", text(row, R.id.organizationName));
        assertEquals("Requested by Owner", text(row, R.id.requestedByUserName));
    }

    @Test
    public void acceptInvitationToJoinTheOrganizationAndTeam() {
        HomeActivity home = invitedUserOpensRequests();

        row(home, 0).findViewById(R.id.positiveButton).performClick();
        idle();

        // Accepting sets approval status 1 and adds Rana in four places: the organization's
        // members, the team's members, and the teams and designations of her user document.
        assertEquals(1, requestTo(invitee).approvalStatus);
        assertTrue(((List<?>) document("organizations/" + organization.organizationId).get("members")).contains(invitee));
        assertTrue(((List<?>) document("organizations/" + organization.organizationId + "/teams/" + team.teamId).get("members")).contains(invitee));
        Map<String, Object> user = document("users/" + invitee);
        assertTrue(((List<?>) user.get("teams")).contains(team.teamId));
        // Her designation is stored as one string: the organization id, the designation id and the
        // name Engineer, joined by #####.
        assertTrue(((List<?>) user.get("designations")).contains(
                organization.organizationId + "#####" + designation.designationId + "#####Engineer"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.statusMessage).getVisibility());

        home.navigationView.getMenu().performIdentifierAction(R.id.navOrganizations, 0);
        idle();
        assertEquals(organization.organizationName, text(row(home, 0), R.id.organizationName));
        row(home, 0).performClick();
        idle();
        assertEquals(MembersFragment.class, shown(home).getClass());
        assertEquals("Owner", text(row(home, 0), R.id.userName));
        // As a plain member she sees the owner listed but no add button.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.addNewButton).getVisibility());
    }

    @Test
    public void denyInvitation() {
        HomeActivity home = invitedUserOpensRequests();

        row(home, 0).findViewById(R.id.negativeButton).performClick();
        idle();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // A denied request is stored with approval status -1.
        assertEquals(-1, requestTo(invitee).approvalStatus);
        assertEquals(View.VISIBLE, home.findViewById(R.id.statusMessage).getVisibility());
    }
}
