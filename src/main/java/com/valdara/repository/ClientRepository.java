/*
 * Spring Data repository for Client, with lookup by TIN, the ten newest clients, and a paged
 * search on name or TIN. Spring builds the first two queries from the method names.
 */
package com.valdara.repository;

import com.valdara.entity.Client;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ClientRepository extends JpaRepository<Client, Long> {

    /**
     * The Optional is empty when no client has this TIN, and the call fails when more than one
     * does.
     */
    Optional<Client> findByTin(String tin);

    List<Client> findTop10ByOrderByCreatedAtDesc();

    /** Every client when q is empty, else those whose business name or TIN contains q, any case. */
    @Query("SELECT c FROM Client c WHERE :q = '' OR LOWER(c.businessName) LIKE LOWER(CONCAT('%', :q, '%'))"
            + " OR LOWER(c.tin) LIKE LOWER(CONCAT('%', :q, '%'))")
    Page<Client> search(@Param("q") String q, Pageable pageable);
}
