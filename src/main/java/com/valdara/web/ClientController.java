/*
 * Admin screens for clients under /clients. It offers a paged search, create and edit forms with
 * an optional certificate upload, and a detail page. The detail page combines the client's
 * licenses, the current license's renewals and a 30-day usage report. POST actions hand license
 * lifecycle changes to LicenseService, and each one ends with a redirect carrying a flash message,
 * so a browser refresh does not resubmit. Client lookups go through findClient, which throws for
 * an unknown id instead of rendering an empty page.
 */
package com.valdara.web;

import com.valdara.dto.EfrisUsageReport;
import com.valdara.entity.Client;
import com.valdara.entity.ClientStatus;
import com.valdara.entity.License;
import com.valdara.entity.LicenseStatus;
import com.valdara.repository.ClientRepository;
import com.valdara.repository.LicenseRenewalRepository;
import com.valdara.repository.LicenseRepository;
import com.valdara.service.EfrisUsageClient;
import com.valdara.service.LicenseService;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;

import javax.validation.Valid;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/clients")
public class ClientController {

    private final ClientRepository clientRepository;
    private final LicenseRepository licenseRepository;
    private final LicenseRenewalRepository renewalRepository;
    private final LicenseService licenseService;
    /**
     * Source of the per-day usage report on the detail page, keyed by the client's TIN.
     */
    private final EfrisUsageClient usageClient;

    public ClientController(ClientRepository clientRepository,
                            LicenseRepository licenseRepository,
                            LicenseRenewalRepository renewalRepository,
                            LicenseService licenseService,
                            EfrisUsageClient usageClient) {
        this.clientRepository = clientRepository;
        this.licenseRepository = licenseRepository;
        this.renewalRepository = renewalRepository;
        this.licenseService = licenseService;
        this.usageClient = usageClient;
    }

    // ── list ──────────────────────────────────────────────────────────────────

    @GetMapping
    public String list(@RequestParam(defaultValue = "") String q,
                       @RequestParam(defaultValue = "0") int page,
                       Model model) {
        // Page size is fixed at 20 and sorted by businessName. The page index is zero-based, so
        // page=2 shows rows 41 to 60. An empty q is passed to search unchanged.
        Page<Client> clients = clientRepository.search(q,
                PageRequest.of(page, 20, Sort.by("businessName").ascending()));
        model.addAttribute("page", clients);
        model.addAttribute("q", q);
        return "clients/list";
    }

    // ── new client ────────────────────────────────────────────────────────────

    @GetMapping("/new")
    public String newForm(Model model) {
        // An empty Client gives the form fields something to bind to when creating.
        model.addAttribute("client", new Client());
        return "clients/form";
    }

    @PostMapping("/new")
    public String create(@Valid @ModelAttribute Client client,
                         BindingResult result,
                         @RequestParam(required = false) MultipartFile pfxFile,
                         RedirectAttributes ra) throws IOException {
        // On validation errors the form is shown again with the bound values and errors. Nothing
        // is saved and the upload is not read.
        if (result.hasErrors()) return "clients/form";
        // New clients always start ACTIVE, whatever status the form carried.
        client.setStatus(ClientStatus.ACTIVE);
        // Certificate bytes are set before save so they are stored in the same write.
        applyEfrisCredentials(client, pfxFile);
        clientRepository.save(client);
        ra.addFlashAttribute("success", "Client added successfully.");
        // The id is read after save, once the saved entity carries it.
        return "redirect:/clients/" + client.getId();
    }

    // ── edit client ───────────────────────────────────────────────────────────

    @GetMapping("/{id}/edit")
    public String editForm(@PathVariable Long id, Model model) {
        model.addAttribute("client", findClient(id));
        return "clients/form";
    }

    @PostMapping("/{id}/edit")
    public String update(@PathVariable Long id,
                         @Valid @ModelAttribute Client form,
                         BindingResult result,
                         @RequestParam(required = false) MultipartFile pfxFile,
                         RedirectAttributes ra) throws IOException {
        // As in create, errors re-render the form with the submitted values, and the stored client
        // is not touched.
        if (result.hasErrors()) return "clients/form";
        // The stored entity is edited field by field. Anything not copied below, such as stored
        // certificate bytes, keeps its value.
        Client client = findClient(id);
        client.setBusinessName(form.getBusinessName());
        client.setContactName(form.getContactName());
        client.setContactPhone(form.getContactPhone());
        client.setContactEmail(form.getContactEmail());
        client.setAddress(form.getAddress());
        client.setTin(form.getTin());
        client.setDeviceNo(form.getDeviceNo());
        client.setTaxpayerId(form.getTaxpayerId());
        client.setNotes(form.getNotes());
        client.setStatus(form.getStatus());
        // A blank password field keeps the stored password, so the edit form need not show it
        // again.
        if (form.getPfxPassword() != null && !form.getPfxPassword().isEmpty()) {
            client.setPfxPassword(form.getPfxPassword());
        }
        // A new upload replaces the stored certificate. No upload leaves it as it is.
        applyEfrisCredentials(client, pfxFile);
        clientRepository.save(client);
        ra.addFlashAttribute("success", "Client updated.");
        // The redirect uses the path id, not any id bound into the form.
        return "redirect:/clients/" + id;
    }

    // ── detail ────────────────────────────────────────────────────────────────

    @GetMapping("/{id}")
    public String detail(@PathVariable Long id, Model model) {
        // findClient runs first, so an unknown id fails before any license or usage lookup.
        Client client = findClient(id);
        model.addAttribute("client", client);
        model.addAttribute("licenses", licenseRepository.findByClientId(id));
        // The current license is the first one, in repository order, whose effective status is
        // ACTIVE. If none is active, current is null.
        License current = licenseRepository.findByClientId(id).stream()
                .filter(l -> l.getEffectiveStatus() == LicenseStatus.ACTIVE)
                .findFirst().orElse(null);
        model.addAttribute("currentLicense", current);
        // renewals is only added when a current license exists, so the view must handle the
        // attribute being absent.
        if (current != null) {
            model.addAttribute("renewals",
                    renewalRepository.findByLicenseIdOrderByRenewedAtDesc(current.getId()));
        }
        // Asks for 30 days of counts by TIN. The result may be null, and the view receives it
        // either way.
        EfrisUsageReport usageReport = usageClient.dailyCounts(client.getTin(), 30);
        // Reverses the daily list in place, flipping the order the usage client returned. The null
        // checks cover a missing report or a missing list.
        if (usageReport != null && usageReport.getDaily() != null) {
            Collections.reverse(usageReport.getDaily());
        }
        model.addAttribute("usageReport", usageReport);
        return "clients/detail";
    }

    // ── license actions ───────────────────────────────────────────────────────

    @PostMapping("/{id}/license/generate")
    public String generateLicense(@PathVariable Long id,
                                   @RequestParam(defaultValue = "12") int months,
                                   @RequestParam(required = false) String notes,
                                   RedirectAttributes ra) {
        Client client = findClient(id);
        // months defaults to 12 when not posted. The flash message shows the generated key and its
        // expiry.
        License license = licenseService.generate(client, months, notes);
        ra.addFlashAttribute("success", "License generated: " + license.getLicenseKey()
                + " (expires " + license.getExpiryDate() + ")");
        return "redirect:/clients/" + id;
    }

    /**
     * For the license actions, clientId only builds the redirect target back to the detail page.
     * The change itself is keyed by licenseId alone.
     */
    @PostMapping("/license/{licenseId}/revoke")
    public String revokeLicense(@PathVariable Long licenseId,
                                 @RequestParam Long clientId,
                                 RedirectAttributes ra) {
        licenseService.revoke(licenseId);
        ra.addFlashAttribute("warning", "License revoked.");
        return "redirect:/clients/" + clientId;
    }

    @PostMapping("/license/{licenseId}/suspend")
    public String suspendLicense(@PathVariable Long licenseId,
                                  @RequestParam Long clientId,
                                  RedirectAttributes ra) {
        // Suspension is delegated entirely to the service, and the result is flashed as a warning.
        licenseService.suspend(licenseId);
        ra.addFlashAttribute("warning", "License suspended.");
        return "redirect:/clients/" + clientId;
    }

    @PostMapping("/license/{licenseId}/reactivate")
    public String reactivateLicense(@PathVariable Long licenseId,
                                     @RequestParam Long clientId,
                                     RedirectAttributes ra) {
        // Reactivation goes through the service. This controller does not check the license's
        // current state.
        licenseService.reactivate(licenseId);
        ra.addFlashAttribute("success", "License reactivated.");
        return "redirect:/clients/" + clientId;
    }

    @PostMapping("/license/{licenseId}/renew")
    public String renewLicense(@PathVariable Long licenseId,
                                @RequestParam Long clientId,
                                @RequestParam(defaultValue = "12") int months,
                                @RequestParam(required = false) BigDecimal amount,
                                @RequestParam(required = false) String notes,
                                RedirectAttributes ra) {
        // amount and notes are optional and may be null. The returned license supplies the new
        // expiry for the flash message.
        License license = licenseService.renew(licenseId, months, amount, notes);
        ra.addFlashAttribute("success", "License renewed — new expiry: " + license.getExpiryDate());
        return "redirect:/clients/" + clientId;
    }

    // ── status toggle ─────────────────────────────────────────────────────────

    @PostMapping("/{id}/status")
    public String toggleStatus(@PathVariable Long id,
                                @RequestParam ClientStatus status,
                                RedirectAttributes ra) {
        Client client = findClient(id);
        // The posted status is applied as given. A value that matches no ClientStatus constant
        // fails conversion before this method runs.
        client.setStatus(status);
        clientRepository.save(client);
        ra.addFlashAttribute("success", "Client status updated.");
        return "redirect:/clients/" + id;
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private void applyEfrisCredentials(Client client, MultipartFile pfxFile) throws IOException {
        // A replacement .pfx upload is only applied when one is provided; otherwise
        // any existing certificate is left untouched.
        if (pfxFile != null && !pfxFile.isEmpty()) {
            // getBytes reads the whole upload into memory. An IOException propagates out of create
            // or update.
            client.setPfxData(pfxFile.getBytes());
        }
    }

    /**
     * Every by-id page and action shares this lookup. It throws IllegalArgumentException for an
     * unknown id.
     */
    private Client findClient(Long id) {
        return clientRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Client not found: " + id));
    }
}
