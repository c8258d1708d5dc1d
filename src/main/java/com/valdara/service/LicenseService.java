package com.valdara.service;

import com.valdara.dto.LicenseValidationResponse;
import com.valdara.entity.Client;
import com.valdara.entity.License;
import com.valdara.entity.LicenseRenewal;
import com.valdara.entity.LicenseStatus;
import com.valdara.repository.ClientRepository;
import com.valdara.repository.LicenseRenewalRepository;
import com.valdara.repository.LicenseRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Core service for license operations.
 *
 * <h3>Business Rules</h3>
 * <ul>
 *   <li>A new license starts today and runs for durationMonths months</li>
 *   <li>Renewing extends from the current expiry (or from today if already expired)</li>
 *   <li>License keys are upper-cased random UUIDs</li>
 * </ul>
 */
@Service
public class LicenseService {

    private final LicenseRepository        licenseRepository;
    private final LicenseRenewalRepository renewalRepository;
    private final ClientRepository         clientRepository;

    public LicenseService(LicenseRepository licenseRepository,
                          LicenseRenewalRepository renewalRepository,
                          ClientRepository clientRepository) {
        this.licenseRepository = licenseRepository;
        this.renewalRepository = renewalRepository;
        this.clientRepository  = clientRepository;
    }

    /**
     * Generates a new license for a client.
     *
     * @param client         Owning client
     * @param durationMonths Number of months from today
     * @param notes          Optional admin notes
     * @return Persisted License with generated UUID key
     */
    @Transactional
    public License generate(Client client, int durationMonths, String notes) {
        License license = new License();
        license.setClient(client);
        // Upper-casing here matches validate, which upper-cases the key before its lookup.
        license.setLicenseKey(UUID.randomUUID().toString().toUpperCase());
        license.setStartDate(LocalDate.now());
        // plusMonths clamps to the month end: 31 January plus 1 month gives 28 or 29 February.
        // Zero months gives an expiry of today.
        license.setExpiryDate(LocalDate.now().plusMonths(durationMonths));
        license.setStatus(LicenseStatus.ACTIVE);
        license.setNotes(notes);
        license.setActivatedAt(LocalDateTime.now());
        return licenseRepository.save(license);
    }

    /**
     * Manually revokes a license — prevents it from working even if not expired.
     */
    @Transactional
    public void revoke(Long licenseId) {
        License license = findById(licenseId);
        // The current status is not checked, so revoking an already revoked or expired license is
        // accepted.
        license.setStatus(LicenseStatus.REVOKED);
        licenseRepository.save(license);
    }

    /**
     * Suspends a license — temporarily disables without revoking permanently.
     */
    @Transactional
    public void suspend(Long licenseId) {
        License license = findById(licenseId);
        license.setStatus(LicenseStatus.SUSPENDED);
        licenseRepository.save(license);
    }

    /**
     * Sets ACTIVE from any state, including REVOKED. The expiry date is not touched, so a license
     * past its date stays past it.
     */
    @Transactional
    public void reactivate(Long licenseId) {
        License license = findById(licenseId);
        license.setStatus(LicenseStatus.ACTIVE);
        // Keeps the first activation time; only a license never activated gets one now.
        if (license.getActivatedAt() == null) {
            license.setActivatedAt(LocalDateTime.now());
        }
        licenseRepository.save(license);
    }

    /**
     * Renews a license by extending its expiry by the given months.
     * Extension starts from current expiry if still valid, or from today if expired.
     */
    @Transactional
    public License renew(Long licenseId, int additionalMonths, BigDecimal amount, String notes) {
        License license = findById(licenseId);

        // Read before setExpiryDate so the renewal record keeps the old date.
        LocalDate previousExpiry = license.getExpiryDate();
        // Example: expiry 10 March, today 1 April, 2 months gives 1 June; an expiry of 10 May
        // gives 10 July. An expiry of today extends from itself.
        LocalDate base = previousExpiry.isBefore(LocalDate.now()) ? LocalDate.now() : previousExpiry;
        LocalDate newExpiry = base.plusMonths(additionalMonths);

        license.setExpiryDate(newExpiry);
        // REVOKED is not reset here, so a revoked license gets the later date but stays revoked.
        if (license.getStatus() == LicenseStatus.EXPIRED
                || license.getStatus() == LicenseStatus.SUSPENDED) {
            license.setStatus(LicenseStatus.ACTIVE);
        }
        licenseRepository.save(license);

        LicenseRenewal renewal = new LicenseRenewal();
        renewal.setLicense(license);
        renewal.setPreviousExpiry(previousExpiry);
        renewal.setNewExpiry(newExpiry);
        renewal.setDurationMonths(additionalMonths);
        renewal.setAmount(amount);
        renewal.setNotes(notes);
        renewalRepository.save(renewal);

        return license;
    }

    /**
     * Validates a license key.
     *
     * @return LicenseValidationResponse with valid flag and details
     */
    public LicenseValidationResponse validate(String key) {
        // Upper-cased to match stored keys; a null key throws NullPointerException.
        License license = licenseRepository.findByLicenseKey(key.toUpperCase())
                .orElse(null);

        if (license == null) {
            return LicenseValidationResponse.invalid(
                "NOT_FOUND", null, null, 0, "License key not recognised.");
        }

        // Decisions use the effective status, not the stored one.
        LicenseStatus effective = license.getEffectiveStatus();
        long daysRemaining = license.getDaysRemaining();
        String clientName  = license.getClient().getBusinessName();
        LocalDate expiry   = license.getExpiryDate();

        if (effective == LicenseStatus.ACTIVE) {
            return LicenseValidationResponse.valid(clientName, expiry, daysRemaining);
        }
        if (effective == LicenseStatus.EXPIRED) {
            return LicenseValidationResponse.invalid(
                "EXPIRED", clientName, expiry, daysRemaining,
                "License expired on " + expiry + ". Please contact your vendor to renew.");
        }
        if (effective == LicenseStatus.REVOKED) {
            return LicenseValidationResponse.invalid(
                "REVOKED", clientName, expiry, daysRemaining,
                "License has been revoked. Please contact your vendor.");
        }
        // SUSPENDED
        return LicenseValidationResponse.invalid(
            "SUSPENDED", clientName, expiry, daysRemaining,
            "License is currently suspended. Please contact your vendor.");
    }

    /**
     * Validates by TIN — looks up the client by TIN, picks one of their
     * licenses and validates its key.
     */
    public LicenseValidationResponse validateByTin(String tin) {
        // A null tin throws NullPointerException. The lookup uses the trimmed TIN, but the message
        // shows the raw input.
        Client client = clientRepository.findByTin(tin.trim()).orElse(null);
        if (client == null) {
            return LicenseValidationResponse.invalid(
                "NOT_REGISTERED", null, null, 0,
                "No client account found for TIN " + tin +
                ". Contact your vendor to register.");
        }

        // Take the first effectively ACTIVE license, otherwise the first license
        License best = null;
        // Without an ACTIVE license, which one is reported depends on the iteration order of
        // getLicenses().
        for (License l : client.getLicenses()) {
            if (l.getEffectiveStatus() == LicenseStatus.ACTIVE) { best = l; break; }
            if (best == null) best = l;
        }

        if (best == null) {
            return LicenseValidationResponse.invalid(
                "NO_LICENSE", client.getBusinessName(), null, 0,
                "No license has been issued for this account. Contact your vendor.");
        }

        // Re-reads the license by key through validate, so this method reports the same status
        // codes and messages as a key check.
        return validate(best.getLicenseKey());
    }

    public License findById(Long id) {
        return licenseRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("License not found: " + id));
    }
}
