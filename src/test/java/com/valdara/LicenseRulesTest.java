/*
 * Unit tests of the License date rules on unsaved objects, with no Spring context or database.
 * Each test builds licenses from a status and an expiry date relative to today.
 */
package com.valdara;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdara.entity.License;
import com.valdara.entity.LicenseStatus;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class LicenseRulesTest {

    /**
     * Only the status and expiry are set, since the rules under test read nothing else.
     */
    static License license(LicenseStatus status, LocalDate expiry) {
        License l = new License();
        l.setStatus(status);
        l.setExpiryDate(expiry);
        return l;
    }

    @Test
    void activePastItsExpiryIsEffectivelyExpiredButExpiryDayIsStillActive() {
        LocalDate today = LocalDate.now();
        assertEquals(LicenseStatus.EXPIRED, license(LicenseStatus.ACTIVE, today.minusDays(1)).getEffectiveStatus());
        assertEquals(LicenseStatus.ACTIVE, license(LicenseStatus.ACTIVE, today).getEffectiveStatus());
        // A suspended license past its expiry stays SUSPENDED, since only ACTIVE turns into
        // EXPIRED.
        assertEquals(LicenseStatus.SUSPENDED, license(LicenseStatus.SUSPENDED, today.minusDays(1)).getEffectiveStatus());
    }

    @Test
    void daysRemainingIsZeroOnTheExpiryDayAndNegativeAfter() {
        LocalDate today = LocalDate.now();
        assertEquals(0, license(LicenseStatus.ACTIVE, today).getDaysRemaining());
        assertEquals(10, license(LicenseStatus.ACTIVE, today.plusDays(10)).getDaysRemaining());
        assertEquals(-3, license(LicenseStatus.ACTIVE, today.minusDays(3)).getDaysRemaining());
    }
}
