package com.valdara.service;

import com.valdara.dto.EfrisUsageReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Calls the EFRIS server's usage endpoint to fetch submission counts
 * for a client TIN.
 */
@Service
public class EfrisUsageClient {

    private static final Logger log = LoggerFactory.getLogger(EfrisUsageClient.class);

    private final RestTemplate restTemplate;
    private final String baseUrl;

    public EfrisUsageClient(RestTemplate restTemplate,
                            @Value("${efris.api.base-url}") String baseUrl) {
        this.restTemplate = restTemplate;
        this.baseUrl      = baseUrl;
    }

    /**
     * Returns daily invoice submission counts for the given TIN.
     * Returns null if the TIN is blank or the request fails.
     */
    public EfrisUsageReport dailyCounts(String tin, int days) {
        // A blank TIN returns early without a network call; callers must treat null as no data.
        if (tin == null || tin.trim().isEmpty()) return null;
        try {
            // queryParam encodes the trimmed TIN. baseUrl must be an absolute http(s) URL,
            // otherwise fromHttpUrl throws, which is caught below.
            String url = UriComponentsBuilder
                .fromHttpUrl(baseUrl + "/usage")
                .queryParam("tin",  tin.trim())
                .queryParam("days", days)
                .toUriString();

            return restTemplate.getForObject(url, EfrisUsageReport.class);
        } catch (Exception e) {
            // Any failure is logged and turned into null, so the caller gets no exception from
            // this call; the untrimmed TIN goes into the log.
            log.warn("Could not fetch EFRIS usage report for tin {}: {}", tin, e.getMessage());
            return null;
        }
    }
}
