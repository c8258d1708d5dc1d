/*
 * Maps one renewal as a row linked to its license. It records the expiry dates before and after,
 * the length in months, an optional amount and notes, and the time the row was saved. Apart from
 * the id and that time, the caller sets every field before saving.
 */
package com.valdara.entity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

/**
 * One renewal of a license: the expiry before and after, and what was paid (may be null).
 */
@Entity
public class LicenseRenewal {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many renewals point at one license, and this side holds the foreign key; License has no list
     * leading back to them.
     */
    @ManyToOne
    private License license;

    private LocalDate previousExpiry;
    private LocalDate newExpiry;
    private int durationMonths;
    /**
     * BigDecimal keeps the exact amount. Compare amounts with compareTo, because equals also
     * compares scale, so 150000 and 150000.00 are not equal under equals.
     */
    private BigDecimal amount;
    @Column(length = 2000)
    private String notes;
    private LocalDateTime renewedAt;

    /**
     * Sets renewedAt just before the first insert and it has no setter, so ordering renewals by
     * renewedAt follows the order they were saved.
     */
    @PrePersist
    void onCreate() {
        renewedAt = LocalDateTime.now();
    }

    public Long getId()                          { return id; }
    public License getLicense()                  { return license; }
    public void setLicense(License v)            { this.license = v; }
    public LocalDate getPreviousExpiry()         { return previousExpiry; }
    public void setPreviousExpiry(LocalDate v)   { this.previousExpiry = v; }
    public LocalDate getNewExpiry()              { return newExpiry; }
    public void setNewExpiry(LocalDate v)        { this.newExpiry = v; }
    public int getDurationMonths()               { return durationMonths; }
    public void setDurationMonths(int v)         { this.durationMonths = v; }
    public BigDecimal getAmount()                { return amount; }
    public void setAmount(BigDecimal v)          { this.amount = v; }
    public String getNotes()                     { return notes; }
    public void setNotes(String v)               { this.notes = v; }
    public LocalDateTime getRenewedAt()          { return renewedAt; }
}
