/*
 * Maps a client business as a JPA entity: contact and tax details, a status, the uploaded
 * certificate bytes with their password, a creation time set on first insert, and the licenses
 * that point back to it. hasEfrisCredentials checks the credential fields together; the other
 * members are plain accessors.
 */
package com.valdara.entity;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.validation.constraints.NotBlank;

/**
 * A business that files invoices with EFRIS, with the credentials its middleware uses.
 */
@Entity
public class Client {

    /**
     * The database's identity column assigns this on insert, so it stays null until the entity is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Bean Validation rejects null, empty and whitespace-only names, and the message is attached
     * to this field's error.
     */
    @NotBlank(message = "Business name is required.")
    private String businessName;
    private String contactName;
    private String contactPhone;
    private String contactEmail;
    private String address;
    private String tin;
    private String deviceNo;
    private String taxpayerId;
    /**
     * Widens the column to 2000 characters from the JPA default of 255.
     */
    @Column(length = 2000)
    private String notes;

    /**
     * Stored as the constant's name, so renaming a constant breaks existing rows, while reordering
     * the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private ClientStatus status;

    private String pfxPassword;
    /**
     * Stored in a large-object column; the getter and setter hand over the array itself, so
     * changing it changes the entity.
     */
    @Lob
    private byte[] pfxData;   // the .pfx certificate file as uploaded

    private LocalDateTime createdAt;

    /**
     * This is the inverse side, because License.client owns the foreign key, so adding to this
     * list alone saves no link.
     */
    @OneToMany(mappedBy = "client")
    private List<License> licenses = new ArrayList<>();

    /**
     * JPA calls this just before the first insert, and that is the only place createdAt gets a
     * value, since it has no setter.
     */
    @PrePersist
    void onCreate() {
        createdAt = LocalDateTime.now();
    }

    /** True only when everything the EFRIS middleware needs is stored. */
    public boolean hasEfrisCredentials() {
        // All four parts are required: a non-empty certificate, a non-empty password, and a device
        // number and taxpayer id that are not just whitespace. Only the password is not trimmed,
        // so a password made of spaces passes.
        return pfxData != null && pfxData.length > 0
                && pfxPassword != null && !pfxPassword.isEmpty()
                && deviceNo != null && !deviceNo.trim().isEmpty()
                && taxpayerId != null && !taxpayerId.trim().isEmpty();
    }

    public Long getId()                          { return id; }
    public void setId(Long id)                   { this.id = id; }
    public String getBusinessName()              { return businessName; }
    public void setBusinessName(String v)        { this.businessName = v; }
    public String getContactName()               { return contactName; }
    public void setContactName(String v)         { this.contactName = v; }
    public String getContactPhone()              { return contactPhone; }
    public void setContactPhone(String v)        { this.contactPhone = v; }
    public String getContactEmail()              { return contactEmail; }
    public void setContactEmail(String v)        { this.contactEmail = v; }
    public String getAddress()                   { return address; }
    public void setAddress(String v)             { this.address = v; }
    public String getTin()                       { return tin; }
    public void setTin(String v)                 { this.tin = v; }
    public String getDeviceNo()                  { return deviceNo; }
    public void setDeviceNo(String v)            { this.deviceNo = v; }
    public String getTaxpayerId()                { return taxpayerId; }
    public void setTaxpayerId(String v)          { this.taxpayerId = v; }
    public String getNotes()                     { return notes; }
    public void setNotes(String v)               { this.notes = v; }
    public ClientStatus getStatus()              { return status; }
    public void setStatus(ClientStatus v)        { this.status = v; }
    public String getPfxPassword()               { return pfxPassword; }
    public void setPfxPassword(String v)         { this.pfxPassword = v; }
    public byte[] getPfxData()                   { return pfxData; }
    public void setPfxData(byte[] v)             { this.pfxData = v; }
    public LocalDateTime getCreatedAt()          { return createdAt; }
    public List<License> getLicenses()           { return licenses; }
}
