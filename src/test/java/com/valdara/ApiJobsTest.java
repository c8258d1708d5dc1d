/*
 * Tests sign-in and the open endpoints that other programs call, using MockMvc over the full
 * application on an in-memory H2 database with no mock user. Before each test every repository is
 * emptied and licenses are created through LicenseService. The JSON bodies are checked field by
 * field with JSON paths. The static client helper builds an unsaved Client that AdminJobsTest also
 * uses.
 */
package com.valdara;

import static org.hamcrest.Matchers.nullValue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdara.entity.Announcement;
import com.valdara.entity.Client;
import com.valdara.entity.License;
import com.valdara.repository.AnnouncementRepository;
import com.valdara.repository.ClientRepository;
import com.valdara.repository.LicenseRenewalRepository;
import com.valdara.repository.LicenseRepository;
import com.valdara.service.LicenseService;

import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/** Sign-in and the endpoints that other programs call (jobs 1, 14-17). */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:valdara;DB_CLOSE_DELAY=-1")
@AutoConfigureMockMvc
class ApiJobsTest {

    @Autowired MockMvc mvc;
    @Autowired ClientRepository clientRepository;
    @Autowired LicenseRepository licenseRepository;
    @Autowired LicenseRenewalRepository renewalRepository;
    @Autowired AnnouncementRepository announcementRepository;
    @Autowired LicenseService licenseService;

    /**
     * Deletes renewals, then licenses, then clients, so no row is removed while another still
     * references it; announcements have no links and go last.
     */
    @BeforeEach
    void clean() {
        renewalRepository.deleteAll();
        licenseRepository.deleteAll();
        clientRepository.deleteAll();
        announcementRepository.deleteAll();
    }

    /**
     * Returns an unsaved Client with only a name and TIN set, so its status, credentials and
     * createdAt stay empty until a caller sets them or saves it.
     */
    static Client client(String name, String tin) {
        Client c = new Client();
        c.setBusinessName(name);
        c.setTin(tin);
        return c;
    }

    @Test
    void signInGuardsAdminPagesAndRefusesWrongPassword() throws Exception {
        // Without a session an admin page redirects to sign-in, and the pattern accepts any prefix
        // before /login.
        mvc.perform(get("/clients")).andExpect(redirectedUrlPattern("**/login"));
        // A wrong password sends the user back to the login page with the error flag.
        mvc.perform(formLogin().user("admin").password("wrong")).andExpect(redirectedUrl("/login?error"));
        mvc.perform(formLogin().user("admin").password("changeme")).andExpect(redirectedUrl("/"));
    }

    @Test
    void announcementApiShowsOnlyAnActiveMessage() throws Exception {
        // With no announcement row saved, the endpoint still answers and reports active as false.
        mvc.perform(get("/api/announcement")).andExpect(jsonPath("$.active").value(false));
        // Saved by hand as id 1, because Announcement has no generated id; the message has spaces
        // at both ends.
        Announcement a = new Announcement();
        a.setId(1L);
        a.setMessage(" Maintenance tonight ");
        a.setActive(true);
        a.setUpdatedAt(LocalDateTime.now());
        announcementRepository.save(a);
        // The message is expected to come back trimmed, and updatedAt as a JSON string.
        mvc.perform(get("/api/announcement"))
                .andExpect(jsonPath("$.active").value(true))
                .andExpect(jsonPath("$.message").value("Maintenance tonight"))
                .andExpect(jsonPath("$.updatedAt").isString());
        a.setActive(false);
        announcementRepository.save(a);
        // Once the announcement is inactive, the message is expected to be null even though the
        // row still holds it.
        mvc.perform(get("/api/announcement")).andExpect(jsonPath("$.message").value(nullValue()));
    }

    @Test
    void validateReportsEveryStatusCode() throws Exception {
        Client c = clientRepository.save(client("Acme", "T1"));
        License active = licenseService.generate(c, 12, null);
        // The key is sent in lower case while it is stored in upper case, so the lookup is
        // expected to ignore case.
        mvc.perform(get("/api/license/validate").param("key", active.getLicenseKey().toLowerCase()))
                .andExpect(jsonPath("$.valid").value(true))
                .andExpect(jsonPath("$.status").value("ACTIVE"))
                .andExpect(jsonPath("$.clientName").value("Acme"))
                .andExpect(jsonPath("$.expiryDate").value(active.getExpiryDate().toString()));
        // A -1 month license is stored ACTIVE but is past its expiry, so validation is expected to
        // report its effective status, EXPIRED.
        expectStatus(licenseService.generate(c, -1, null).getLicenseKey(), "EXPIRED");
        License revoked = licenseService.generate(c, 12, null);
        licenseService.revoke(revoked.getId());
        expectStatus(revoked.getLicenseKey(), "REVOKED");
        License suspended = licenseService.generate(c, 12, null);
        licenseService.suspend(suspended.getId());
        expectStatus(suspended.getLicenseKey(), "SUSPENDED");
        // An unknown key gives valid false with NOT_FOUND, while a blank key below gets HTTP 400
        // with MISSING.
        expectStatus("NO-SUCH-KEY", "NOT_FOUND");
        mvc.perform(get("/api/license/validate").param("key", " "))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.status").value("MISSING"));
    }

    /**
     * Checks only the valid flag and the status, for keys that must not validate.
     */
    private void expectStatus(String key, String code) throws Exception {
        mvc.perform(get("/api/license/validate").param("key", key))
                .andExpect(jsonPath("$.valid").value(false))
                .andExpect(jsonPath("$.status").value(code));
    }

    @Test
    void lookupByTinPrefersAnEffectivelyActiveLicense() throws Exception {
        Client c = clientRepository.save(client("Acme", "T1"));
        clientRepository.save(client("Beta", "T2"));
        // Acme gets three licenses, in this order: one revoked, one expired by date, and one of
        // six months. Only the last is effectively active.
        licenseService.revoke(licenseService.generate(c, 12, null).getId());
        licenseService.generate(c, -1, null);
        License good = licenseService.generate(c, 6, null);
        // The TIN is sent with spaces around it, so the lookup is expected to trim it before
        // matching.
        mvc.perform(get("/api/license/lookup").param("tin", " T1 "))
                .andExpect(jsonPath("$.status").value("ACTIVE"))
                .andExpect(jsonPath("$.expiryDate").value(good.getExpiryDate().toString()));
        // A registered client with no license gets NO_LICENSE together with its name; an unknown
        // TIN gets NOT_REGISTERED and an empty one gets 400.
        mvc.perform(get("/api/license/lookup").param("tin", "T2"))
                .andExpect(jsonPath("$.status").value("NO_LICENSE"))
                .andExpect(jsonPath("$.clientName").value("Beta"));
        mvc.perform(get("/api/license/lookup").param("tin", "T9"))
                .andExpect(jsonPath("$.status").value("NOT_REGISTERED"));
        mvc.perform(get("/api/license/lookup").param("tin", "")).andExpect(status().isBadRequest());
    }

    @Test
    void credentialsNeedAClientWithEveryCredentialStored() throws Exception {
        // Every credential except the certificate is stored, so the first request must give 404
        // even though the client exists.
        Client c = client("Acme", "T1");
        c.setDeviceNo("D1");
        c.setTaxpayerId("TP1");
        c.setPfxPassword("secret");
        c = clientRepository.save(c);
        mvc.perform(get("/internal/efris/credentials").param("tin", "T1")).andExpect(status().isNotFound());
        c.setPfxData(new byte[] {1, 2, 3});
        clientRepository.save(c);
        // Once the certificate is added, the response carries the TIN, device number, taxpayer id,
        // password and the certificate bytes under pfxBase64.
        mvc.perform(get("/internal/efris/credentials").param("tin", "T1"))
                .andExpect(jsonPath("$.tin").value("T1"))
                .andExpect(jsonPath("$.deviceNo").value("D1"))
                .andExpect(jsonPath("$.taxpayerId").value("TP1"))
                .andExpect(jsonPath("$.pfxBase64").value("AQID"))
                .andExpect(jsonPath("$.pfxPassword").value("secret"));
        mvc.perform(get("/internal/efris/credentials").param("tin", "T9")).andExpect(status().isNotFound());
        mvc.perform(get("/internal/efris/credentials").param("tin", " ")).andExpect(status().isBadRequest());
    }
}
