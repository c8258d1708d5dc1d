/*
 * Spring Data access to license renewal records.
 */
package com.valdara.repository;

import com.valdara.entity.LicenseRenewal;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LicenseRenewalRepository extends JpaRepository<LicenseRenewal, Long> {
    /**
     * Derived query returning a license's renewal history, newest renewal first.
     */
    List<LicenseRenewal> findByLicenseIdOrderByRenewedAtDesc(Long licenseId);
}
