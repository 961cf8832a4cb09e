/*
 * Checks that HomeActivity starts on HomeFragment and that each drawer entry in a fixed table puts
 * its own fragment on screen. It also checks that signing in as another account, or signing out,
 * while the activity is up updates its currentUser.
 */
package com.raven.fieldforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.firebase.auth.FirebaseAuth;
import com.raven.fieldforce.fragments.AttendanceReportFragment;
import com.raven.fieldforce.fragments.GroupAttendanceFragment;
import com.raven.fieldforce.fragments.HomeFragment;
import com.raven.fieldforce.fragments.InformationFragment;
import com.raven.fieldforce.fragments.LocationSummaryFragment;
import com.raven.fieldforce.fragments.MemberRequestsFragment;
import com.raven.fieldforce.fragments.OrganizationsFragment;
import com.raven.fieldforce.fragments.ProfileFragment;
import com.raven.fieldforce.fragments.SettingsFragment;
import com.raven.fieldforce.fragments.SummaryFragment;
import com.raven.fieldforce.fragments.WeeklyHolidayFragment;
import com.raven.fieldforce.fragments.YearlyHolidayFragment;

import org.junit.Test;

public class HomeActivityTest extends AppTest {

    @Test
    public void drawerEntriesOpenTheirScreens() {
        signUp("Rahim");
        createOrganization("Acme");
        HomeActivity home = launchHome();
        assertEquals(HomeFragment.class, shown(home).getClass());

        // Each pair is a drawer menu id and the fragment class it must show; the table ends with
        // Home, so the loop also checks the way back to the start screen.
        Object[][] entries = {
                {R.id.navOrganizations, OrganizationsFragment.class},
                {R.id.navDashboard, GroupAttendanceFragment.class},
                {R.id.navAttendanceReport, AttendanceReportFragment.class},
                {R.id.navSummary, SummaryFragment.class},
                {R.id.navLocationSummary, LocationSummaryFragment.class},
                {R.id.navWeeklyHoliday, WeeklyHolidayFragment.class},
                {R.id.navYearlyHoliday, YearlyHolidayFragment.class},
                {R.id.navProfile, ProfileFragment.class},
                {R.id.navRequests, MemberRequestsFragment.class},
                {R.id.navSettings, SettingsFragment.class},
                {R.id.navAboutUs, InformationFragment.class},
                {R.id.navHome, HomeFragment.class},
        };
        for (Object[] entry : entries) {
            // Triggers the menu item as the drawer would, then idles before reading which fragment
            // is shown.
            home.navigationView.getMenu().performIdentifierAction((Integer) entry[0], 0);
            idle();
            assertEquals(entry[1], shown(home).getClass());
        }
    }

    @Test
    public void signingInOrOutWhileHomeIsUpRefreshesItsUser() {
        signUp("Rahim");
        HomeActivity home = launchHome();

        // A second account signs up while the first activity is still up; the activity's
        // currentUser must follow to the new uid without a relaunch.
        String other = signUp("Karim");
        assertEquals(other, home.currentUser.getUid());
        // Signing out must clear currentUser once the pending work has run.
        FirebaseAuth.getInstance().signOut();
        idle();
        assertNull(home.currentUser);
    }
}
