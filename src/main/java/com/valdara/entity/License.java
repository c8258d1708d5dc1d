/*
 * Maps a license key issued to a client, with start and expiry dates, a stored status, notes and
 * an activation time. getEffectiveStatus and getDaysRemaining compare the expiry date with today's
 * date from the system clock. Their results therefore change from day to day without any save.
 */
package com.valdara.entity;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class License {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This is the owning side of the client link: its column holds the foreign key that
     * Client.licenses is mapped by.
     */
    @ManyToOne
    private Client client;

    /**
     * The database requires every saved license to have a key and no two licenses to share one.
     */
    @Column(unique = true, nullable = false)
    private String licenseKey;

    private LocalDate startDate;
    private LocalDate expiryDate;

    @Enumerated(EnumType.STRING)
    private LicenseStatus status;

    @Column(length = 2000)
    private String notes;
    private LocalDateTime activatedAt;

    /**
     * A license stored as ACTIVE whose expiry date has passed is EXPIRED; otherwise the stored
     * status. Matches LicenseRepository.countActive / countExpired.
     */
    public LicenseStatus getEffectiveStatus() {
        // An ACTIVE license must have an expiry date, or this throws NullPointerException.
        // isBefore is strict, so on the expiry day itself the license still counts as ACTIVE.
        if (status == LicenseStatus.ACTIVE && expiryDate.isBefore(LocalDate.now())) {
            return LicenseStatus.EXPIRED;
        }
        return status;
    }

    /** Days from today to the expiry date: 0 on the last day, negative once past. */
    public long getDaysRemaining() {
        // Counts whole days: an expiry ten days ahead gives 10 and one three days ago gives -3. A
        // null expiry date throws.
        return ChronoUnit.DAYS.between(LocalDate.now(), expiryDate);
    }

    public Long getId()                          { return id; }
    public Client getClient()                    { return client; }
    public void setClient(Client v)              { this.client = v; }
    public String getLicenseKey()                { return licenseKey; }
    public void setLicenseKey(String v)          { this.licenseKey = v; }
    public LocalDate getStartDate()              { return startDate; }
    public void setStartDate(LocalDate v)        { this.startDate = v; }
    public LocalDate getExpiryDate()             { return expiryDate; }
    public void setExpiryDate(LocalDate v)       { this.expiryDate = v; }
    public LicenseStatus getStatus()             { return status; }
    public void setStatus(LicenseStatus v)       { this.status = v; }
    public String getNotes()                     { return notes; }
    public void setNotes(String v)               { this.notes = v; }
    public LocalDateTime getActivatedAt()        { return activatedAt; }
    public void setActivatedAt(LocalDateTime v)  { this.activatedAt = v; }
}
