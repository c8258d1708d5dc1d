/*
 * Holds the result of a license check and is built only through the two factory methods. valid
 * always sets the flag true and the status ACTIVE, while invalid takes any status string and
 * message from the caller. The fields are private with getters only, so nothing outside this class
 * can change a built instance.
 */
package com.valdara.dto;

import java.time.LocalDate;

public class LicenseValidationResponse {

    private boolean valid;
    private String status;           // ACTIVE | EXPIRED | REVOKED | SUSPENDED | NOT_FOUND | NOT_REGISTERED | NO_LICENSE
    private String clientName;
    private LocalDate expiryDate;
    private long daysRemaining;
    private String message;

    /**
     * Leaves message null, so callers must not expect a message when the license is ACTIVE.
     */
    public static LicenseValidationResponse valid(String clientName, LocalDate expiryDate, long daysRemaining) {
        LicenseValidationResponse r = new LicenseValidationResponse();
        r.valid         = true;
        r.status        = "ACTIVE";
        r.clientName    = clientName;
        r.expiryDate    = expiryDate;
        r.daysRemaining = daysRemaining;
        return r;
    }

    /**
     * Copies each argument as given: a null clientName or expiryDate is stored unchanged.
     */
    public static LicenseValidationResponse invalid(String status, String clientName,
                                                     LocalDate expiryDate, long daysRemaining, String message) {
        LicenseValidationResponse r = new LicenseValidationResponse();
        r.valid         = false;
        r.status        = status;
        r.clientName    = clientName;
        r.expiryDate    = expiryDate;
        r.daysRemaining = daysRemaining;
        r.message       = message;
        return r;
    }

    public boolean isValid()         { return valid; }
    public String getStatus()        { return status; }
    public String getClientName()    { return clientName; }
    public LocalDate getExpiryDate() { return expiryDate; }
    public long getDaysRemaining()   { return daysRemaining; }
    public String getMessage()       { return message; }
}
