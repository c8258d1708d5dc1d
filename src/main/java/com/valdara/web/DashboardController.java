/*
 * Builds the admin home page. It shows the client total, license counts by state relative to
 * today, the ten newest clients and the licenses due to expire within the next 30 days.
 */
package com.valdara.web;

import com.valdara.repository.ClientRepository;
import com.valdara.repository.LicenseRepository;

import java.time.LocalDate;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class DashboardController {

    private final ClientRepository clientRepository;
    private final LicenseRepository licenseRepository;

    public DashboardController(ClientRepository clientRepository, LicenseRepository licenseRepository) {
        this.clientRepository = clientRepository;
        this.licenseRepository = licenseRepository;
    }

    @GetMapping("/")
    public String dashboard(Model model) {
        // today is taken once, so every count and list on the page uses the same date.
        LocalDate today = LocalDate.now();
        // The window runs from today to 30 days later; a run on day D queries D through D+30. The
        // same pair goes to both the count and the list, so the number shown matches the rows
        // listed.
        LocalDate soon = today.plusDays(30);

        model.addAttribute("totalClients",        clientRepository.count());
        model.addAttribute("activeCount",          licenseRepository.countActive(today));
        model.addAttribute("expiringSoonCount",    licenseRepository.countExpiringSoon(today, soon));
        model.addAttribute("expiredCount",         licenseRepository.countExpired(today));
        model.addAttribute("recentClients",        clientRepository.findTop10ByOrderByCreatedAtDesc());
        model.addAttribute("expiringSoon",         licenseRepository.findExpiringSoon(today, soon));
        return "dashboard/index";
    }
}
