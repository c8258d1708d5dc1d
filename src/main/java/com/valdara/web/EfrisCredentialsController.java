/*
 * Exposes a client's stored EFRIS credentials and certificate bytes as JSON, found by TIN. A blank
 * TIN gives 400 with a text body, an unknown or incomplete client gives 404 with an empty body,
 * and otherwise the result is 200.
 */
package com.valdara.web;

import com.valdara.dto.EfrisCredentialsResponse;
import com.valdara.entity.Client;
import com.valdara.repository.ClientRepository;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Internal endpoint returning a client's EFRIS API credentials
 * (device no / taxpayer id / certificate password) and certificate, looked up by TIN.
 * Returns 404 when the client is not found or has no credentials stored yet.
 */
@RestController
@RequestMapping("/internal/efris")
public class EfrisCredentialsController {

    private final ClientRepository clientRepository;

    public EfrisCredentialsController(ClientRepository clientRepository) {
        this.clientRepository = clientRepository;
    }

    @GetMapping("/credentials")
    public ResponseEntity<?> credentials(@RequestParam String tin) {
        // A missing parameter is rejected by Spring before this runs, because it is required. This
        // check catches empty or whitespace-only values.
        if (tin == null || tin.trim().isEmpty()) {
            return ResponseEntity.badRequest().body("TIN is required.");
        }
        // The TIN is trimmed, so a padded value such as " 123 " is looked up as "123".
        Client client = clientRepository.findByTin(tin.trim())
                .orElse(null);
        // An unknown TIN and a client failing hasEfrisCredentials give the same 404, so the
        // response does not say which one it was.
        if (client == null || !client.hasEfrisCredentials()) {
            return ResponseEntity.notFound().build();
        }
        // The TIN in the response is the stored value, not the raw request parameter.
        return ResponseEntity.ok(EfrisCredentialsResponse.of(
                client.getTin(),
                client.getDeviceNo(),
                client.getTaxpayerId(),
                client.getPfxData(),
                client.getPfxPassword()));
    }
}
