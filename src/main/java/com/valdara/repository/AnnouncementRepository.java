/*
 * Spring Data CRUD access to Announcement entities keyed by Long id.
 */
package com.valdara.repository;

import com.valdara.entity.Announcement;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AnnouncementRepository extends JpaRepository<Announcement, Long> {
}
