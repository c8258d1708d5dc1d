/*
 * Drives the admin pages through MockMvc against the full application on an in-memory H2 database,
 * acting as a mock signed-in user. Each test starts from a wiped database holding only the client
 * Acme, creates licenses through LicenseService, and posts forms with a CSRF token. It then checks
 * the model, view, redirect or stored rows. The RestTemplate bean is bound to a mock server where
 * a page fetches usage data, so those calls stay inside the test.
 */
package com.valdara;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.valdara.entity.Client;
import com.valdara.entity.ClientStatus;
import com.valdara.entity.License;
import com.valdara.entity.LicenseStatus;
import com.valdara.repository.AnnouncementRepository;
import com.valdara.repository.ClientRepository;
import com.valdara.repository.LicenseRenewalRepository;
import com.valdara.repository.LicenseRepository;
import com.valdara.service.LicenseService;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

/** The admin screens (jobs 2-13), as a signed-in admin. */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:valdara;DB_CLOSE_DELAY=-1")
@AutoConfigureMockMvc
@WithMockUser
class AdminJobsTest {

    @Autowired MockMvc mvc;
    /**
     * This is the RestTemplate bean from the context, which lets MockRestServiceServer intercept
     * the requests a page makes through it.
     */
    @Autowired RestTemplate restTemplate;
    @Autowired ClientRepository clientRepository;
    @Autowired LicenseRepository licenseRepository;
    @Autowired LicenseRenewalRepository renewalRepository;
    @Autowired AnnouncementRepository announcementRepository;
    @Autowired LicenseService licenseService;

    /**
     * Recreated before every test, so its id differs from test to test.
     */
    Client acme;

    /**
     * Deletes children before parents, because renewals reference licenses and licenses reference
     * clients; the reverse order would break the foreign keys. Announcements are not cleared here.
     */
    @BeforeEach
    void clean() {
        renewalRepository.deleteAll();
        licenseRepository.deleteAll();
        clientRepository.deleteAll();
        // Acme has an empty TIN, so only its name can match a search; tests that need a TIN set
        // one.
        acme = clientRepository.save(ApiJobsTest.client("Acme", ""));
    }

    @Test
    void dashboardCountsLicensesByEffectiveStatus() throws Exception {
        // Licenses of 12, 0 and -1 months: the 0-month one expires today and still counts as
        // active, while the -1 one is stored ACTIVE but is past its expiry.
        licenseService.generate(acme, 12, null);
        License soon = licenseService.generate(acme, 0, null);
        licenseService.generate(acme, -1, null);
        // Expected counts: two active (the 12- and 0-month licenses), one expiring soon (the one
        // ending today), one expired by date, and one client.
        mvc.perform(get("/"))
                .andExpect(model().attribute("totalClients", 1L))
                .andExpect(model().attribute("activeCount", 2L))
                .andExpect(model().attribute("expiringSoonCount", 1L))
                .andExpect(model().attribute("expiredCount", 1L))
                .andExpect(model().attribute("recentClients", hasSize(1)))
                .andExpect(model().attribute("expiringSoon", hasSize(1)))
                .andExpect(content().string(containsString(soon.getLicenseKey())));
    }

    @Test
    void clientListPagesByNameAndSearchesNameOrTin() throws Exception {
        // Saved in reverse, from 21 down to 1, so the page contents can only come out right if the
        // list is sorted by name, not by insertion order or id.
        for (int i = 21; i >= 1; i--) {
            clientRepository.save(ApiJobsTest.client(String.format("Shop %02d", i), "TIN" + i));
        }
        // With Acme there are 22 clients, and the first page holds 20 of them.
        mvc.perform(get("/clients"))
                .andExpect(model().attribute("page", hasProperty("content", hasSize(20))))
                .andExpect(content().string(containsString("Shop 01")));
        // Pages are numbered from zero. Sorted by name, page 0 holds Acme and Shop 01 to Shop 19,
        // and page 1 holds only Shop 20 and Shop 21.
        mvc.perform(get("/clients").param("page", "1"))
                .andExpect(content().string(containsString("Shop 21")))
                .andExpect(content().string(not(containsString("Shop 19"))));
        // Lower-case 'acm' finds Acme, which shows the match ignores case.
        mvc.perform(get("/clients").param("q", "acm")).andExpect(content().string(containsString("Acme")));
        // Only TIN7 contains 'tin7', since TIN17 has a 1 in between; Acme's empty TIN and its name
        // match nothing.
        mvc.perform(get("/clients").param("q", "tin7"))
                .andExpect(content().string(containsString("Shop 07")))
                .andExpect(content().string(not(containsString("Acme"))));
    }

    @Test
    void addClientSavesItActiveWithItsCertificateOrShowsTheFormAgain() throws Exception {
        // A blank name fails @NotBlank, so the form view comes back with a field error instead of
        // a redirect.
        mvc.perform(multipart("/clients/new").param("businessName", " ").with(csrf()))
                .andExpect(view().name("clients/form"))
                .andExpect(model().attributeHasFieldErrors("client", "businessName"));
        // perform runs before the argument of andExpect is evaluated, so findByTin sees the client
        // this request has just saved.
        mvc.perform(multipart("/clients/new")
                        .file(new MockMultipartFile("pfxFile", "c.pfx", "application/x-pkcs12", new byte[] {7, 8}))
                        .param("businessName", "Beta").param("tin", "T2").param("pfxPassword", "pw").with(csrf()))
                .andExpect(redirectedUrl("/clients/" + clientRepository.findByTin("T2").get().getId()));
        Client beta = clientRepository.findByTin("T2").get();
        // No status was posted, yet the new client is expected to be ACTIVE.
        assertEquals(ClientStatus.ACTIVE, beta.getStatus());
        assertArrayEquals(new byte[] {7, 8}, beta.getPfxData());
        assertEquals("pw", beta.getPfxPassword());
    }

    @Test
    void editKeepsStoredCertificateAndPasswordWhenLeftEmpty() throws Exception {
        acme.setPfxData(new byte[] {1});
        acme.setPfxPassword("old");
        clientRepository.save(acme);
        // The edit sends no file and an empty password, so the stored certificate and password are
        // expected to stay while name, TIN and status change.
        mvc.perform(multipart("/clients/" + acme.getId() + "/edit")
                        .param("businessName", "Acme Ltd").param("tin", "T1").param("pfxPassword", "")
                        .param("status", "INACTIVE").with(csrf()))
                .andExpect(redirectedUrl("/clients/" + acme.getId()));
        Client saved = clientRepository.findById(acme.getId()).get();
        assertEquals("Acme Ltd", saved.getBusinessName());
        assertEquals("T1", saved.getTin());
        assertEquals(ClientStatus.INACTIVE, saved.getStatus());
        assertEquals("old", saved.getPfxPassword());
        assertArrayEquals(new byte[] {1}, saved.getPfxData());
    }

    @Test
    void detailShowsLicensesRenewalsAndUsageNewestDayFirst() throws Exception {
        // The usage request is keyed on this TIN.
        acme.setTin("T1");
        clientRepository.save(acme);
        License license = licenseService.generate(acme, 12, null);
        // A one-month renewal with a note and no amount, which gives the single renewal row
        // checked below.
        licenseService.renew(license.getId(), 1, null, "paid");
        // verify below fails if the scripted request was never sent.
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
        // The mock answers oldest day first, with counts 3 then 5, and the model is expected to
        // list them newest first, 5 then 3.
        server.expect(requestTo("http://localhost:8081/usage?tin=T1&days=30")).andRespond(withSuccess(
                "{\"daily\":[{\"date\":\"2026-12-01\",\"count\":3},{\"date\":\"2026-12-02\",\"count\":5}]}",
                MediaType.APPLICATION_JSON));
        mvc.perform(get("/clients/" + acme.getId()))
                .andExpect(model().attribute("currentLicense", hasProperty("id", is(license.getId()))))
                .andExpect(model().attribute("renewals", hasSize(1)))
                .andExpect(model().attribute("usageReport", hasProperty("daily",
                        contains(hasProperty("count", is(5L)),
                                 hasProperty("count", is(3L))))))
                .andExpect(content().string(containsString(license.getLicenseKey())));
        server.verify();

        // reset clears the earlier expectation so that the next request can be scripted to fail.
        server.reset();
        // A server error is expected to leave usageReport null and show a no-data message, instead
        // of failing the page.
        server.expect(requestTo("http://localhost:8081/usage?tin=T1&days=30")).andRespond(withServerError());
        mvc.perform(get("/clients/" + acme.getId()))
                .andExpect(model().attribute("usageReport", nullValue()))
                .andExpect(content().string(containsString("No usage data")));
        // A TIN of only whitespace is expected to give no report, and no request is scripted for
        // it.
        acme.setTin(" ");
        clientRepository.save(acme);
        mvc.perform(get("/clients/" + acme.getId())).andExpect(model().attribute("usageReport", nullValue()));
    }

    @Test
    void statusIsSaved() throws Exception {
        // The response is not checked, only the stored status.
        mvc.perform(post("/clients/" + acme.getId() + "/status").param("status", "SUSPENDED").with(csrf()));
        assertEquals(ClientStatus.SUSPENDED, clientRepository.findById(acme.getId()).get().getStatus());
    }

    @Test
    void generateIssuesAnUpperCaseKeyRunningTheGivenMonths() throws Exception {
        mvc.perform(post("/clients/" + acme.getId() + "/license/generate").param("months", "6").with(csrf()))
                .andExpect(flash().attribute("success", containsString("License generated")));
        License license = licenseRepository.findByClientId(acme.getId()).get(0);
        assertEquals(license.getLicenseKey().toUpperCase(), license.getLicenseKey());
        assertEquals(36, license.getLicenseKey().length());
        // The expiry is counted from today in calendar months, so the expected date moves with the
        // day the test runs.
        assertEquals(LocalDate.now().plusMonths(6), license.getExpiryDate());
        assertEquals(LicenseStatus.ACTIVE, license.getStatus());
    }

    @Test
    void renewExtendsTheExpiryAndRecordsTheRenewal() throws Exception {
        // The license expires two months ahead, so it is still running and renewal should extend
        // it from its current expiry.
        License license = licenseService.generate(acme, 2, null);
        mvc.perform(post("/clients/license/" + license.getId() + "/renew").param("clientId", acme.getId().toString())
                .param("months", "3").param("amount", "150000").with(csrf()))
                .andExpect(redirectedUrl("/clients/" + acme.getId()));
        // Expected expiry is the current expiry plus three months (now plus 2, then plus 3), not
        // today plus three.
        assertEquals(LocalDate.now().plusMonths(2).plusMonths(3), licenseRepository.findById(license.getId()).get().getExpiryDate());
        // compareTo ignores scale, so an amount stored as 150000.00 still passes.
        assertEquals(0, new BigDecimal("150000").compareTo(
                renewalRepository.findByLicenseIdOrderByRenewedAtDesc(license.getId()).get(0).getAmount()));
    }

    @Test
    void suspendRevokeAndReactivateSetTheStatus() throws Exception {
        License license = licenseService.generate(acme, 12, null);
        // Each action is posted in turn to the same license, so reactivate is tested on a license
        // the revoke step has just left REVOKED.
        String[] actions = {"suspend", "revoke", "reactivate"};
        LicenseStatus[] expected = {LicenseStatus.SUSPENDED, LicenseStatus.REVOKED, LicenseStatus.ACTIVE};
        for (int i = 0; i < actions.length; i++) {
            mvc.perform(post("/clients/license/" + license.getId() + "/" + actions[i])
                    .param("clientId", acme.getId().toString()).with(csrf()))
                    .andExpect(redirectedUrl("/clients/" + acme.getId()));
            assertEquals(expected[i], licenseRepository.findById(license.getId()).get().getStatus());
        }
    }

    @Test
    void renewalStartsFromTodayWhenExpiredAndLeavesARevokedLicenseRevoked() {
        // Expired two months ago and then suspended, so renewal must count from today and set the
        // status back to ACTIVE.
        License expired = licenseService.generate(acme, -2, null);
        licenseService.suspend(expired.getId());
        License renewed = licenseService.renew(expired.getId(), 1, null, null);
        assertEquals(LocalDate.now().plusMonths(1), renewed.getExpiryDate());
        assertEquals(LicenseStatus.ACTIVE, renewed.getStatus());
        // A revoked license stays REVOKED after renewal, unlike the suspended one above.
        License revoked = licenseService.generate(acme, 1, null);
        licenseService.revoke(revoked.getId());
        assertEquals(LicenseStatus.REVOKED, licenseService.renew(revoked.getId(), 1, null, null).getStatus());
    }

    @Test
    void announcementIsSavedAsRowOne() throws Exception {
        mvc.perform(post("/announcements").param("message", "Update ready").param("active", "true").with(csrf()))
                .andExpect(redirectedUrl("/announcements"));
        assertEquals("Update ready", announcementRepository.findById(1L).get().getMessage());
        mvc.perform(get("/announcements")).andExpect(content().string(containsString("Update ready")));
        // This post omits active, which is expected to be stored as false, as an unchecked
        // checkbox would send it.
        mvc.perform(post("/announcements").param("message", "Update ready").with(csrf()));
        assertEquals(false, announcementRepository.findById(1L).get().isActive());
    }
}
