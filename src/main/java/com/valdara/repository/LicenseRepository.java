/*
 * Spring Data queries over licenses, used for key lookup, per-client listing and counts by expiry
 * date.
 */
package com.valdara.repository;

import com.valdara.entity.License;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface LicenseRepository extends JpaRepository<License, Long> {

    /**
     * Exact match: LicenseService upper-cases keys both when generating and before looking them
     * up.
     */
    Optional<License> findByLicenseKey(String licenseKey);

    List<License> findByClientId(Long clientId);

    /** ACTIVE licenses expiring between today and the threshold, soonest first. */
    @Query("SELECT l FROM License l WHERE l.status = 'ACTIVE' AND l.expiryDate >= :today AND l.expiryDate <= :threshold ORDER BY l.expiryDate ASC")
    List<License> findExpiringSoon(@Param("today") LocalDate today, @Param("threshold") LocalDate threshold);

    /**
     * Counts licenses still stored as ACTIVE whose expiry date has already passed.
     */
    @Query("SELECT COUNT(l) FROM License l WHERE l.status = 'ACTIVE' AND l.expiryDate < :today")
    long countExpired(@Param("today") LocalDate today);

    /**
     * A license expiring today counts here and not in countExpired.
     */
    @Query("SELECT COUNT(l) FROM License l WHERE l.status = 'ACTIVE' AND l.expiryDate >= :today")
    long countActive(@Param("today") LocalDate today);

    /**
     * Uses the same inclusive window as findExpiringSoon, so it equals that list's size.
     */
    @Query("SELECT COUNT(l) FROM License l WHERE l.status = 'ACTIVE' AND l.expiryDate >= :today AND l.expiryDate <= :threshold")
    long countExpiringSoon(@Param("today") LocalDate today, @Param("threshold") LocalDate threshold);
}
