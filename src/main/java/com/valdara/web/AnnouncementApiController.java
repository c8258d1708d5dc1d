/*
 * Serves the single announcement stored under id 1 as JSON. Every unusable state collapses into
 * one inactive shape, so callers only need to check the first flag.
 */
package com.valdara.web;

import com.valdara.dto.AnnouncementResponse;
import com.valdara.entity.Announcement;
import com.valdara.repository.AnnouncementRepository;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Public endpoint exposing the current admin announcement, if one is active.
 */
@RestController
public class AnnouncementApiController {

    private final AnnouncementRepository announcementRepository;

    public AnnouncementApiController(AnnouncementRepository announcementRepository) {
        this.announcementRepository = announcementRepository;
    }

    @GetMapping("/api/announcement")
    public AnnouncementResponse get() {
        // Only row 1 is ever read. A missing row becomes null and falls into the inactive branch
        // below.
        Announcement a = announcementRepository.findById(1L).orElse(null);
        // Whitespace-only messages count as empty. For example, a message of "  " with active true
        // still returns (false, null, null).
        if (a == null || !a.isActive() || a.getMessage() == null || a.getMessage().trim().isEmpty()) {
            return new AnnouncementResponse(false, null, null);
        }
        // updatedAt is sent in its toString form, or as null when it was never set.
        String updatedAt = a.getUpdatedAt() != null ? a.getUpdatedAt().toString() : null;
        return new AnnouncementResponse(true, a.getMessage().trim(), updatedAt);
    }
}
