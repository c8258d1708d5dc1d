/*
 * Plain carrier for an announcement's active flag, message and update time as text, all set at
 * construction.
 */
package com.valdara.dto;

public class AnnouncementResponse {
    public boolean active;
    public String  message;
    public String  updatedAt;

    public AnnouncementResponse(boolean active, String message, String updatedAt) {
        this.active    = active;
        this.message   = message;
        this.updatedAt = updatedAt;
    }
}
