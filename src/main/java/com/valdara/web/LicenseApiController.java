/*
 * Offers two GET lookups that return the same LicenseValidationResponse shape, one by license key
 * and one by client TIN. Both trim their input and answer 400 with a "MISSING" invalid response
 * when it is blank. Otherwise they delegate to LicenseService and return 200 with whatever result
 * the service produces.
 */
package com.valdara.web;

import com.valdara.dto.LicenseValidationResponse;
import com.valdara.service.LicenseService;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Public REST endpoint for validating license keys.
 */
@RestController
@RequestMapping("/api/license")
public class LicenseApiController {

    private final LicenseService licenseService;

    public LicenseApiController(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    /**
     * GET /api/license/validate?key=...
     */
    @GetMapping("/validate")
    public ResponseEntity<LicenseValidationResponse> validate(@RequestParam String key) {
        // Spring already rejects an absent key because it is required. This branch covers empty or
        // whitespace-only keys.
        if (key == null || key.trim().isEmpty()) {
            return ResponseEntity.badRequest()
                    .body(LicenseValidationResponse.invalid(
                            "MISSING", null, null, 0L, "License key is required."));
        }
        // Any non-blank key gets HTTP 200, even an invalid or expired one. The validity outcome
        // travels in the response body.
        return ResponseEntity.ok(licenseService.validate(key.trim()));
    }

    /**
     * GET /api/license/lookup?tin=...
     *
     * Validates the license tied to this client TIN. Same response shape as /validate.
     */
    @GetMapping("/lookup")
    public ResponseEntity<LicenseValidationResponse> lookup(@RequestParam String tin) {
        // Same blank check as validate, with the same MISSING code, so clients can treat both
        // endpoints alike.
        if (tin == null || tin.trim().isEmpty()) {
            return ResponseEntity.badRequest()
                    .body(LicenseValidationResponse.invalid("MISSING", null, null, 0L, "TIN is required."));
        }
        // The TIN is trimmed before the service resolves it to a license.
        return ResponseEntity.ok(licenseService.validateByTin(tin.trim()));
    }
}
