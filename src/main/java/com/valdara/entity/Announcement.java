/*
 * Maps one database row holding a message, an active flag and the time of the last change. The
 * caller must set the id, because nothing generates it.
 */
package com.valdara.entity;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * The one announcement, always stored as row 1 (no generated id).
 */
@Entity
public class Announcement {

    @Id
    private Long id;

    @Lob
    private String message;
    private boolean active;
    private LocalDateTime updatedAt;

    public Long getId()                          { return id; }
    public void setId(Long id)                   { this.id = id; }
    public String getMessage()                   { return message; }
    public void setMessage(String v)             { this.message = v; }
    public boolean isActive()                    { return active; }
    public void setActive(boolean v)             { this.active = v; }
    public LocalDateTime getUpdatedAt()          { return updatedAt; }
    public void setUpdatedAt(LocalDateTime v)    { this.updatedAt = v; }
}
