/*
 * Admin form for the one announcement record, which is always kept at id 1. The GET shows the
 * stored row or a blank entity. The POST copies the submitted message and active flag onto that
 * row and stamps the time; the public announcement endpoint then reads that row.
 */
package com.valdara.web;

import com.valdara.entity.Announcement;
import com.valdara.repository.AnnouncementRepository;

import java.time.LocalDateTime;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class AnnouncementController {

    private final AnnouncementRepository announcementRepository;

    public AnnouncementController(AnnouncementRepository announcementRepository) {
        this.announcementRepository = announcementRepository;
    }

    @GetMapping("/announcements")
    public String edit(Model model) {
        // A blank Announcement lets the form render on first use, before any row exists.
        Announcement a = announcementRepository.findById(1L)
                .orElseGet(Announcement::new);
        model.addAttribute("announcement", a);
        return "announcements/form";
    }

    @PostMapping("/announcements")
    public String save(@ModelAttribute Announcement form, RedirectAttributes redirectAttributes) {
        // The stored row is loaded instead of saving the bound form directly, so only the message,
        // the active flag and the timestamp come from the request.
        Announcement a = announcementRepository.findById(1L)
                .orElseGet(Announcement::new);
        // Forcing id 1 makes the first save create the row that the public endpoint looks up.
        a.setId(1L);
        a.setMessage(form.getMessage());
        a.setActive(form.isActive());
        a.setUpdatedAt(LocalDateTime.now());
        announcementRepository.save(a);
        // A flash attribute survives the redirect, so the message shows once on the reloaded form.
        redirectAttributes.addFlashAttribute("success", "Announcement saved.");
        return "redirect:/announcements";
    }
}
